/**
 * Decodes the game's own image format and draws the held weapon. An image is: u16 LE width, u16 LE
 * height, u16 LE field 2, u8 palette size n (0 = 256), n*3 bytes R,G,B, then width*height
 * palette indices row by row, top row first.
 */
class SpriteDecoder {
	/** The palette as 0xRRGGBB. */
	static int[] decodePalette(byte[] raw) {
		// A byte cannot hold 256, so a palette size of 0 stands for it.
		int n = raw[6] & 0xff;
		if (n == 0) {
			n = 256;
		}
		int[] palette = new int[n];
		for (int i = 0, p = 7; i < n; i++, p += 3) {
			palette[i] = (raw[p] & 0xff) << 16 | (raw[p + 1] & 0xff) << 8 | raw[p + 2] & 0xff;
		}
		return palette;
	}

	/** All the indices, or with cut the w*h rectangle at x,y. */
	static byte[] decodeImage(byte[] raw, boolean cut, int x, int y, int w, int h) {
		int width = readShort(raw, (byte) 0);
		int n = raw[6] & 0xff;
		// Indices start after the header and palette: with 16 colours they start at 7 + 48 = 55.
		int start = 7 + (n == 0 ? 256 : n) * 3;
		if (!cut) {
			x = 0;
			y = 0;
			w = width;
			h = readShort(raw, (byte) 1);
		}
		byte[] pixels = new byte[w * h];
		for (int row = 0; row < h; row++) {
			// Each source row starts width bytes after the one before. Nothing is clipped, so the
			// rectangle must lie inside the image.
			System.arraycopy(raw, start + (y + row) * width + x, pixels, row * w, w);
		}
		return pixels;
	}

	/** Header field number field: 0 width, 1 height, 2 field 2. */
	static int readShort(byte[] raw, byte field) {
		return ActionHandler.readInt(raw[field * 2], raw[field * 2 + 1]);
	}

	/** Keeps every index inside the first 2^bits palette entries. */
	static void maskIndices(byte[] pixels, int bits) {
		// bits 4 gives mask 15, indices 0..15.
		int mask = (1 << bits) - 1;
		for (int i = pixels.length - 1; i >= 0; i--) {
			pixels[i] = (byte) (pixels[i] & mask);
		}
	}

	/**
	 * Weapon sprite frame with its left column at x and its top row at 178 - (height * y >> 8)
	 * (y 256 = raised, 0 = out of sight); index 0 is transparent; clipped to 320x178.
	 */
	static void drawWeapon(int[] screen, int frame, int x, int y) {
		byte[] image = GameWorld.weaponImages[frame];
		int[] palette = GameWorld.weaponPalettes[frame];
		int w = GameWorld.weaponSizes[frame][0];
		int h = GameWorld.weaponSizes[frame][1];
		// y is the shown share of the height in 256ths: y 128 on an 80-row frame gives top 138.
		int top = 178 - (h * y >> 8);
		int x0 = Math.max(x, 0);
		int x1 = Math.min(x + w, 320);
		int y1 = Math.min(top + h, 178);
		for (int row = Math.max(top, 0); row < y1; row++) {
			// src starts x0 - x texels into the row, so a weapon cut at the left edge keeps its
			// columns.
			for (int col = x0, src = (row - top) * w + x0 - x, o = row * 320 + x0; col < x1; col++) {
				int index = image[src++] & 0xff;
				if (index != 0) {
					screen[o] = palette[index];
				}
				o++;
			}
		}
	}
}

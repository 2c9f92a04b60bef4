/** Decodes the game's own texture and sprite format and draws the held weapon. */
class SpriteDecoder {
	static int[] decodeFrames(byte[] raw) {
		return new int[0];
	}

	static byte[] decodeImage(byte[] raw, boolean cut, int x, int y, int w, int h) {
		return new byte[0];
	}

	static int readShort(byte[] raw, byte field) {
		return 0;
	}

	static void shade(byte[] pixels, int bits) {
	}

	static void drawWeapon(int[] screen, int frame, int x, int y) {
	}
}

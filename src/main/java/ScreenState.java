/**
 * The software rasterizer: draws into GameWorld.screenBuffer (320 wide, rows 0..177 shown,
 * 0xRRGGBB). Triangles come from Link.clip with screenX/screenY set; one scanline routine fills
 * them flat, blended or with an affine-mapped texture, lit by a shade where 256 or more leaves the
 * colours as they are. Particles and effect sprites are placed by projecting their world point.
 */
class ScreenState {
	static int flags;
	static int pixelsDrawn;

	private static final int WIDTH = 320;
	private static final int HEIGHT = 178;
	// state of the triangle fill draws next
	private static int colour;
	private static byte[] texels;
	private static int[] palette;
	private static int sideBits;
	private static int uvShift;
	private static int light;
	private static final Box point = new Box();

	static void drawFlatTriangle(Box a, Box b, Box c, boolean blend) {
		// lastTexture is used as a grey level here: 0x010101 copies it into R, G and B, so 0x80
		// gives 0x808080.
		colour = lit(GameWorld.lastTexture * 0x010101, GameWorld.shade);
		fill(a, b, c, blend ? 1 : 0);
	}

	static void drawTexturedTriangle(Box a, Box b, Box c) {
		texture(7, GameWorld.shade);
		fill(a, b, c, 2);
	}

	static void drawLitTriangle(Box a, Box b, Box c) {
		texture(7, GameWorld.shade);
		fill(a, b, c, 2);
	}

	static void drawActorTriangle(Box a, Box b, Box c) {
		int s = GameWorld.actors[0].light;
		// Actors are drawn no darker than 70/256 of full colour, whatever the player's light.
		texture(8, s < 70 ? 70 : s);
		// Only actor triangles add to pixelsDrawn.
		pixelsDrawn += fill(a, b, c, 2);
	}

	/** A square about 4 world units wide, at least one pixel, in colour p[11]. */
	static void drawParticle(int[] p, int[][] planes) {
		if (!project(p[0], p[1], p[2], planes)) {
			return;
		}
		// 4 world units are 64 view units
		int size = (int) (64L * GameWorld.scale / point.viewZ);
		if (size < 1) {
			size = 1;
		}
		int left = point.screenX - (size >> 1);
		int top = point.screenY - (size >> 1);
		int x0 = Math.max(left, 0);
		int x1 = Math.min(left + size, WIDTH);
		int y1 = Math.min(top + size, HEIGHT);
		int[] buf = GameWorld.screenBuffer;
		for (int y = Math.max(top, 0); y < y1; y++) {
			for (int o = y * WIDTH + x0, end = y * WIDTH + x1; o < end; o++) {
				buf[o] = p[11];
			}
		}
	}

	/** Effect sprite frame centred on the world point, cutRects[frame][4] * 2 world units wide. */
	static void drawEffect(int frame, int x, int y, int z, int[][] planes) {
		if (!project(x, y, z, planes)) {
			return;
		}
		short[] rect = GameWorld.cutRects[frame];
		byte[] image = GameWorld.effectImages[frame];
		int[] pal = GameWorld.effectPalette;
		int w = rect[2];
		int h = rect[3];
		// world units * 2 * 16 view units
		int dw = (int) ((long) rect[4] * 32 * GameWorld.scale / point.viewZ);
		if (dw < 1) {
			dw = 1;
		}
		// The height follows the frame's aspect: w 16, h 32 and dw 10 give dh 20.
		int dh = (int) ((long) dw * h / w);
		if (dh < 1) {
			dh = 1;
		}
		int left = point.screenX - (dw >> 1);
		int top = point.screenY - (dh >> 1);
		// These are 16.16 source steps per screen pixel: w 16 over dw 32 gives 0x8000, half a
		// texel.
		int stepX = (w << 16) / dw;
		int stepY = (h << 16) / dh;
		int x0 = Math.max(left, 0);
		int x1 = Math.min(left + dw, WIDTH);
		int y1 = Math.min(top + dh, HEIGHT);
		int[] buf = GameWorld.screenBuffer;
		for (int row = Math.max(top, 0); row < y1; row++) {
			// Source rows and columns are measured from the unclipped top and left, so a sprite
			// cut at the screen edge keeps its offset.
			int src = ((row - top) * stepY >> 16) * w;
			for (int col = x0, o = row * WIDTH + x0; col < x1; col++, o++) {
				int index = image[src + ((col - left) * stepX >> 16)] & 0xff;
				// Index 0 is transparent.
				if (index != 0) {
					buf[o] = pal[index];
				}
			}
		}
	}

	/** Projects a world point (16.16) into point; false when it is outside one of the planes. */
	private static boolean project(int x, int y, int z, int[][] planes) {
		Box b = point;
		b.worldX = x;
		b.worldY = y;
		b.worldZ = z;
		ActionHandler.projectBox(b);
		// Only planes 0..4 are tested. The point must lie strictly on the positive side of each,
		// and the products are taken in long because 16.16 times 16.16 overflows int.
		for (int i = 0; i < 5; i++) {
			int[] q = planes[i];
			if ((long) q[0] * b.viewX + (long) q[1] * b.viewY + (long) q[2] * b.viewZ <= 0) {
				return false;
			}
		}
		ActionHandler.projectToScreen(b);
		return true;
	}

	/** Texture lastTexture for fill; repeatBits 7 for uv 128 per repeat, 8 for 256. */
	private static void texture(int repeatBits, int s) {
		texels = GameWorld.textureImages[GameWorld.lastTexture];
		palette = GameWorld.texturePalettes[GameWorld.lastTexture];
		int bits = 0;
		// The side is the smallest power of two whose square holds the texels: 4096 texels give
		// bits 6, a 64x64 texture.
		while (1 << (bits << 1) < texels.length) {
			bits++;
		}
		sideBits = bits;
		// uv are carried with 12 fraction bits
		uvShift = 12 + repeatBits - bits;
		light = s;
	}

	private static int lit(int c, int s) {
		if (s >= 256) {
			return c;
		}
		// Red and blue are scaled in one multiply and green in another; the masks drop bits
		// spilling between channels. With s below 256 the product fits 32 bits read unsigned by
		// >>>. 0x808080 at s 128 gives 0x404040.
		return (c & 0xff00ff) * s >>> 8 & 0xff00ff | (c & 0xff00) * s >>> 8 & 0xff00;
	}

	/**
	 * Fills the triangle: mode 0 flat colour, 1 colour averaged with the buffer, 2 texture. Rows
	 * y0 <= y < y2 and columns from ceil(left edge) to below ceil(right edge), so triangles that
	 * share an edge neither overlap nor leave a gap. Returns the pixels written.
	 */
	private static int fill(Box a, Box b, Box c, int mode) {
		Box t;
		// Three compare-swaps sort the corners by screenY: a is the top corner and c the bottom
		// one.
		if (a.screenY > b.screenY) {
			t = a;
			a = b;
			b = t;
		}
		if (b.screenY > c.screenY) {
			t = b;
			b = c;
			c = t;
		}
		if (a.screenY > b.screenY) {
			t = a;
			a = b;
			b = t;
		}
		int x0 = a.screenX, y0 = a.screenY, x1 = b.screenX, y1 = b.screenY, x2 = c.screenX, y2 = c.screenY;
		long area = (long) (x1 - x0) * (y2 - y0) - (long) (x2 - x0) * (y1 - y0);
		// A zero-area triangle draws nothing. The check also guarantees y2 != y0, so the slope
		// divisions below never divide by zero.
		if (area == 0) {
			return 0;
		}
		// uv gradients over the screen, 12 fraction bits
		int dudx = 0, dudy = 0, dvdx = 0, dvdy = 0;
		if (mode == 2) {
			long u1 = b.texU - a.texU, u2 = c.texU - a.texU, v1 = b.texV - a.texV, v2 = c.texV - a.texV;
			// The uv gradients are solved over the two edge vectors, shifted up by 12 before
			// dividing so 12 fraction bits survive.
			dudx = (int) ((u1 * (y2 - y0) - u2 * (y1 - y0) << 12) / area);
			dudy = (int) ((u2 * (x1 - x0) - u1 * (x2 - x0) << 12) / area);
			dvdx = (int) ((v1 * (y2 - y0) - v2 * (y1 - y0) << 12) / area);
			dvdy = (int) ((v2 * (x1 - x0) - v1 * (x2 - x0) << 12) / area);
		}
		int[] buf = GameWorld.screenBuffer;
		byte[] tex = texels;
		int[] pal = palette;
		int bits = sideBits, shift = uvShift, mask = (1 << bits) - 1, s = light;
		// Both colours have each channel's low bit cleared, so (a + b) >> 1 averages every channel
		// without one channel's bits reaching the next.
		int col = mode == 1 ? colour & 0xfefefe : colour;
		int count = 0;
		// The long edge runs from a to c as 16.16 x per row; each half pairs it with that half's
		// short edge.
		long longSlope = ((long) (x2 - x0) << 16) / (y2 - y0);
		for (int half = 0; half < 2; half++) {
			int ya = half == 0 ? y0 : y1, yb = half == 0 ? y1 : y2;
			int xa = half == 0 ? x0 : x1, xb = half == 0 ? x1 : x2;
			// A flat top or flat bottom has no rows in that half.
			if (yb == ya) {
				continue;
			}
			long slope = ((long) (xb - xa) << 16) / (yb - ya);
			int end = Math.min(yb, HEIGHT);
			for (int y = Math.max(ya, 0); y < end; y++) {
				// Edges are computed for each row from their start rather than stepped, so rows
				// clipped above 0 cost nothing.
				long e1 = ((long) x0 << 16) + longSlope * (y - y0);
				long e2 = ((long) xa << 16) + slope * (y - ya);
				// Adding 0xffff before the shift rounds up: 10.25 gives 11, while 10.0 stays 10.
				int left = (int) ((Math.min(e1, e2) + 0xffff) >> 16);
				int right = (int) ((Math.max(e1, e2) + 0xffff) >> 16);
				if (left < 0) {
					left = 0;
				}
				if (right > WIDTH) {
					right = WIDTH;
				}
				if (left >= right) {
					continue;
				}
				count += right - left;
				int o = y * WIDTH + left;
				int stop = y * WIDTH + right;
				if (mode == 0) {
					while (o < stop) {
						buf[o++] = col;
					}
				} else if (mode == 1) {
					for (; o < stop; o++) {
						buf[o] = (buf[o] & 0xfefefe) + col >> 1;
					}
				} else {
					// uv at the row's first pixel is computed from corner a and the gradients, not
					// carried over from the row above.
					int u = (int) (((long) a.texU << 12) + (long) dudx * (left - x0) + (long) dudy * (y - y0));
					int v = (int) (((long) a.texV << 12) + (long) dvdx * (left - x0) + (long) dvdy * (y - y0));
					while (o < stop) {
						// mask wraps u and v, so the texture repeats across the triangle; v
						// selects the row, bits wide.
						int c2 = pal[tex[(v >> shift & mask) << bits | u >> shift & mask] & 0xff];
						buf[o++] = lit(c2, s);
						u += dudx;
						v += dvdx;
					}
				}
			}
		}
		return count;
	}
}

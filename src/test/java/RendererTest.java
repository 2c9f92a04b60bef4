/*
 * Checks the building blocks of the renderer on hand-made input. View-space triangles are clipped
 * against planes and portal edges and projected to screen columns and rows. Flat, textured, lit
 * and actor triangles are filled into screenBuffer under the current shade. The image decoder
 * reads a palette and a pixel block. Each test starts from a fresh buffer and scale, so no drawing
 * carries over.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The clipping (Link) and rasterizing (ScreenState) rules the renderer rests on, and the image format. */
public class RendererTest {
	/**
	 * Five planes given as {x, y, z} coefficients; a point is kept when the sum with its view
	 * coordinates is not negative. For the left plane, 320·(−50) + 160·100 = 0, which is the cut
	 * at viewX −50 for depth 100.
	 */
	static final int[][] VIEW = { { 0, 0, 1 }, { 0, -320, 90 }, { 0, 320, 90 }, { 320, 0, 160 }, { -320, 0, 160 } };

	/**
	 * Ten slots each, because clipping a triangle against several planes can add vertices.
	 */
	Box[] in = boxes(10);
	Box[] out = boxes(10);

	static Box[] boxes(int n) {
		Box[] b = new Box[n];
		for (int i = 0; i < n; i++) {
			b[i] = new Box();
		}
		return b;
	}

	static void set(Box b, int x, int y, int z, int u, int v) {
		b.viewX = x;
		b.viewY = y;
		b.viewZ = z;
		b.texU = u;
		b.texV = v;
	}

	static Box screen(int x, int y, int u, int v) {
		Box b = new Box();
		b.screenX = (short) x;
		b.screenY = (short) y;
		b.texU = u;
		b.texV = v;
		return b;
	}

	@Before
	public void setUp() {
		// A buffer of 320 columns by 182 rows, with scale 320 setting the projection: screenX =
		// 160 + viewX·320/viewZ and screenY = 90 − viewY·320/viewZ.
		GameWorld.screenBuffer = new int[58240];
		GameWorld.scale = 320;
	}

	@Test
	public void clipKeepsCutsOrDropsTriangles() {
		set(in[0], 0, 0, 100, 0, 0);
		set(in[1], 25, 0, 100, 0, 0);
		set(in[2], 0, 20, 200, 0, 0);
		assertEquals(3, Link.clip(out, in, VIEW));
		// Worked: (0,0,100) projects to (160,90), (25,0,100) gives x 240, and (0,20,200) gives y
		// 90 − 32 = 58.
		assertEquals(160, out[0].screenX);
		assertEquals(90, out[0].screenY);
		assertEquals(240, out[1].screenX);
		assertEquals(58, out[2].screenY);
		// crossing the left plane (viewX > -50 at depth 100): cut at screen column 0
		set(in[0], -200, 0, 100, 0, 0);
		set(in[1], 20, 0, 100, 128, 0);
		set(in[2], 20, 10, 100, 128, 0);
		int n = Link.clip(out, in, VIEW);
		assertEquals(4, n);
		int cuts = 0;
		for (int i = 0; i < n; i++) {
			assertTrue(out[i].screenX >= 0);
			if (out[i].viewX == -50 && out[i].viewY == 0) {
				assertEquals(0, out[i].screenX);
				// The cut lies 150/220 of the way from u 0 to u 128, which is about 87.3, so 88 is
				// within 1.
				assertEquals(88, out[i].texU, 1);
				cuts++;
			}
		}
		assertEquals(1, cuts);
		// crossing the near plane: cut at viewZ 0 halfway, texU halfway
		int[][] near = { { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 } };
		set(in[0], 0, 0, -100, 0, 0);
		set(in[1], 10, 0, 100, 200, 0);
		set(in[2], -10, 0, 100, 200, 0);
		// One vertex behind the eye cuts off a corner, leaving four vertices; the cut point is
		// halfway, so u is 200/2 = 100.
		assertEquals(4, Link.clip(out, in, near));
		assertEquals(0, out[0].viewZ);
		assertEquals(100, out[0].texU);
		// behind the eye and beside the window: nothing left
		set(in[0], 0, 0, -100, 0, 0);
		set(in[1], 10, 0, -100, 0, 0);
		set(in[2], 0, 10, -50, 0, 0);
		assertEquals(0, Link.clip(out, in, VIEW));
		set(in[0], -500, 0, 100, 0, 0);
		set(in[1], -400, 0, 100, 0, 0);
		set(in[2], -400, 50, 100, 0, 0);
		assertEquals(0, Link.clip(out, in, VIEW));
	}

	@Test
	public void portalEdgeClips() {
		set(in[0], -100, -100, 100, 0, 0);
		set(in[1], 100, -100, 100, 0, 0);
		set(in[2], 100, 100, 100, 0, 0);
		set(in[3], -100, 100, 100, 0, 0);
		// left bound 80: keeps screenX > 80, i.e. viewX > -25
		assertEquals(4, Link.clipLeft(out, in, 80, 4));
		for (int i = 0; i < 4; i++) {
			assertTrue(out[i].viewX >= -25);
		}
		// findTarget hands clipTop the bottom distance: keeps screenY < 90 + 32, i.e. viewY > -10
		assertEquals(4, Link.clipTop(out, in, 32, 4));
		for (int i = 0; i < 4; i++) {
			assertTrue(out[i].viewY >= -10);
		}
		// and clipBottom the top distance: keeps viewY < 10
		assertEquals(4, Link.clipBottom(out, in, 32, 4));
		for (int i = 0; i < 4; i++) {
			assertTrue(out[i].viewY <= 10);
		}
		assertEquals(0, Link.clipRight(out, in, -400, 4));
	}

	@Test
	public void flatTriangleFillsInsideItsEdgesLit() {
		GameWorld.lastTexture = 100;
		GameWorld.shade = 128;
		ScreenState.drawFlatTriangle(screen(10, 10, 0, 0), screen(30, 10, 0, 0), screen(10, 30, 0, 0), false);
		int[] buf = GameWorld.screenBuffer;
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 40; x++) {
				// Edges are half-open: the left and top are filled, while the right and bottom are
				// not, so the hypotenuse row y holds x < 30 − (y − 10).
				boolean inside = x >= 10 && y >= 10 && y < 30 && x < 30 - (y - 10);
				// The flat value 100 is put in each channel and scaled by shade/256: 100·128/256 =
				// 50 = 0x32.
				assertEquals(x + "," + y, inside ? 0x323232 : 0, buf[y * 320 + x]);
			}
		}
		// a huge triangle stays inside rows 0..177
		GameWorld.shade = 256;
		// Clipping to 320×178 means the far corner row 177 is filled while rows 178 and on stay 0.
		ScreenState.drawFlatTriangle(screen(-300, -300, 0, 0), screen(900, -300, 0, 0), screen(160, 900, 0, 0), false);
		assertEquals(0x646464, buf[0]);
		assertEquals(0x646464, buf[177 * 320 + 319]);
		for (int i = 178 * 320; i < buf.length; i++) {
			assertEquals(0, buf[i]);
		}
	}

	@Test
	public void texturedTriangleSamplesThroughPalette() {
		GameWorld.textureImages = new byte[][] { { 0, 1, 2, 3 } };
		GameWorld.texturePalettes = new int[][] { { 0x0000ff, 0x00ff00, 0xff0000, 0xffffff } };
		GameWorld.lastTexture = 0;
		GameWorld.shade = 256;
		ScreenState.drawTexturedTriangle(screen(0, 0, 0, 0), screen(64, 0, 128, 0), screen(0, 64, 0, 128));
		int[] buf = GameWorld.screenBuffer;
		// Pixel (10,5) reads entry 0, (40,5) entry 1 and (5,40) entry 2, so the four bytes act as
		// a 2×2 image split halfway along each axis.
		assertEquals(0x0000ff, buf[5 * 320 + 10]);
		assertEquals(0x00ff00, buf[5 * 320 + 40]);
		assertEquals(0xff0000, buf[40 * 320 + 5]);
		GameWorld.shade = 128;
		ScreenState.drawLitTriangle(screen(0, 0, 0, 0), screen(64, 0, 128, 0), screen(0, 64, 0, 128));
		// Shade 128 halves green 0xff to 0x7f.
		assertEquals(0x007f00, buf[5 * 320 + 40]);
		// actors: uv 256 per repeat, light never below 70, pixels counted
		GameWorld.actors = new Player[] { new Player() };
		ScreenState.pixelsDrawn = 0;
		ScreenState.drawActorTriangle(screen(0, 0, 0, 0), screen(64, 0, 256, 0), screen(0, 64, 0, 256));
		// The actor's light is lifted to at least 70/256 even with no shade set.
		assertEquals(0xff * 70 >> 8, buf[5 * 320 + 40] >> 8);
		// Rows 0 to 63 hold 64 − y pixels each, which sums 64 + 63 + … + 1 = 2080.
		assertEquals(64 * 65 / 2, ScreenState.pixelsDrawn);
	}

	@Test
	public void decodesTheImageFormat() {
		// A 7-byte header, then 2 palette entries of 3 bytes, then 12 pixel bytes for a 4×3 image.
		byte[] raw = new byte[7 + 6 + 12];
		raw[0] = 4;
		raw[2] = 3;
		raw[6] = 2;
		raw[7] = (byte) 0xff;
		raw[11] = (byte) 0x80;
		for (int i = 0; i < 12; i++) {
			raw[13 + i] = (byte) i;
		}
		assertArrayEquals(new int[] { 0xff0000, 0x008000 }, SpriteDecoder.decodePalette(raw));
		// Reading bytes 1 and 2 (0, 3) as 3 shows the shorts are big-endian.
		assertEquals(3, SpriteDecoder.readShort(raw, (byte) 1));
		assertEquals(12, SpriteDecoder.decodeImage(raw, false, 0, 0, 0, 0).length);
		// Cropping 2×2 at (1,1) from rows 0–3, 4–7 and 8–11 leaves 5, 6, 9, 10.
		assertArrayEquals(new byte[] { 5, 6, 9, 10 }, SpriteDecoder.decodeImage(raw, true, 1, 1, 2, 2));
	}
}

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.PriorityQueue;

import javax.imageio.ImageIO;

/**
 * The data tool: writes the game's placeholder resources (levels lvl0..17 and dm1, shapes o/oN,
 * unit models unN, textures w/wN, weapon sprites fpN, the effect atlas u0 with its table cu, the
 * tables oi, cc and ccc, the PNG images and silent music) into the resource root given as its
 * argument. Levels grow from a small table per level: key points on a 400-unit grid, joined by
 * routed corridors, merged into box rooms with portals cut in the shared walls.
 * Run from the project root: java tools/MakeData.java src/main/resources
 */
public class MakeData {
	static File root;

	public static void main(String[] args) throws Exception {
		root = new File(args.length > 0 ? args[0] : "src/main/resources");
		textures();
		shapes();
		units();
		sprites();
		tables();
		images();
		for (int i = 0; i < 6; i++) {
			// A Standard MIDI file with one track that holds only an end-of-track event, after a
			// delta of 96 ticks.
			save("mm" + i + ".mid", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0,
					0, 0, 4, 96, (byte) 0xff, 0x2f, 0 });
		}
		// The static level field is set here because quad reads it to pick textures. Entry 18 is
		// written as dm1.
		for (level = 0; level < LEVELS.length; level++) {
			level(level < 18 ? "lvl" + level : "dm1", LEVELS[level]);
		}
	}

	/** Little-endian 16-bit and byte writer. */
	static class Out extends ByteArrayOutputStream {
		/**
		 * Only the low 16 bits are kept: -16 is written as f0 ff.
		 */
		Out s(int v) {
			write(v & 0xff);
			write(v >> 8 & 0xff);
			return this;
		}

		Out b(int v) {
			write(v & 0xff);
			return this;
		}
	}

	static void save(String name, byte[] data) throws IOException {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	// ---- textures and sprites: u16 w, h, field 2, u8 palette size, palette, indices ----

	/** Texture id and colour: 0..9 rooms, 10..22 shapes, 24..33 units, 40..41 sky. */
	static final int[] TEX = { 0, 0x8c8c8c, 1, 0x6e5a46, 2, 0x505560, 3, 0x5a7850, 4, 0x5a6e96, 5, 0xb4a078, 6, 0x965a50,
			7, 0x707880, 8, 0x786e64, 9, 0x3c3c46, 10, 0xa07840, 11, 0x8890a0, 12, 0xfff0a0, 13, 0x40ff60, 14, 0x40e0ff,
			15, 0x906850, 16, 0x605850, 17, 0xff8040, 18, 0xffd040, 19, 0x80ff40, 20, 0x40c0ff, 21, 0xc060ff, 22, 0xff4060,
			24, 0x9c8c5a, 25, 0xd0a080, 26, 0x3c3c3c, 27, 0x4060a0, 28, 0x6c7440, 29, 0x3c6440, 30, 0xb0b8c0, 31, 0xb03030,
			32, 0x9c5a32, 33, 0x50463c, 40, 0x78a8e0, 41, 0x4c6040 };

	static byte[] sprite(int w, int h, int[] palette, byte[] pixels) {
		Out o = new Out();
		o.s(w).s(h).s(0).b(palette.length);
		for (int c : palette) {
			o.b(c >> 16).b(c >> 8).b(c);
		}
		o.write(pixels, 0, pixels.length);
		return o.toByteArray();
	}

	/** 64x64 flat colour with a darker 2-pixel border. */
	static void textures() throws IOException {
		for (int i = 0; i < TEX.length; i += 2) {
			byte[] p = new byte[64 * 64];
			for (int k = 0; k < p.length; k++) {
				int x = k & 63, y = k >> 6;
				p[k] = (byte) (x < 2 || y < 2 || x > 61 || y > 61 ? 1 : 0);
			}
			// The border colour halves each channel, and the mask clears the bit carried in from
			// the next channel: 0x8c8c8c gives 0x464646.
			save("w/w" + TEX[i], sprite(64, 64, new int[] { TEX[i + 1], TEX[i + 1] >> 1 & 0x7f7f7f }, p));
		}
	}

	/** Fills [x0,x1)x[y0,y1) with colour c inside a 1-pixel outline of colour 1. */
	static void rect(byte[] p, int w, int x0, int y0, int x1, int y1, int c) {
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				p[y * w + x] = (byte) (x == x0 || y == y0 || x == x1 - 1 || y == y1 - 1 ? 1 : c);
			}
		}
	}

	static final int[] GUN_W = { 64, 64, 80, 80, 88, 96, 96, 96, 96 }, GUN_H = { 64, 60, 70, 80, 80, 90, 90, 84, 78 },
			BARREL = { 0, 8, 12, 10, 14, 18, 20, 20, 20 }, ACCENT = { 0, 0x806040, 0x604020, 0x405060, 0x305030, 0x803030,
					0x404080, 0x404080, 0x404080 };
	/** cu: x, y, w, h, world size / 2 of effect frames 0..12 in u0 (smoke, explosion, spark, glow). */
	static final int[][] CUT = { { 0, 0, 16, 16, 12 }, { 16, 0, 24, 24, 18 }, { 40, 0, 32, 32, 26 }, { 72, 0, 16, 16, 16 },
			{ 88, 0, 24, 24, 26 }, { 0, 32, 32, 32, 40 }, { 32, 32, 32, 32, 50 }, { 112, 0, 8, 8, 4 }, { 120, 0, 8, 8, 6 },
			{ 64, 32, 16, 16, 10 }, { 80, 32, 16, 16, 12 }, { 96, 32, 16, 16, 14 }, { 112, 32, 16, 16, 16 } };

	/** Weapon sprites fp0..fp8 (barrel up at the top centre) and the effect atlas u0; index 0 is clear. */
	static void sprites() throws IOException {
		for (int i = 0; i < 9; i++) {
			int w = GUN_W[i], h = GUN_H[i], cx = w / 2;
			byte[] p = new byte[w * h];
			if (i == 0) {
				rect(p, w, cx - 4, 0, cx + 4, h * 6 / 10, 4);
			} else {
				// The barrel's top starts at 12 for weapon 7 and at 6 for weapon 8, and at 0 for
				// the rest.
				rect(p, w, cx - BARREL[i] / 2, i > 6 ? (9 - i) * 6 : 0, cx + BARREL[i] / 2, h * 6 / 10, 3);
				rect(p, w, cx - w * 3 / 10, h * 45 / 100, cx + w * 3 / 10, h * 8 / 10, 2);
				rect(p, w, cx - w * 3 / 10 + 3, h * 55 / 100, cx + w * 3 / 10 - 3, h * 62 / 100, 6);
			}
			rect(p, w, cx - w / 8, h * 75 / 100, cx + w / 6, h, 5);
			save("fp" + i, sprite(w, h, new int[] { 0xff00ff, 0x101010, 0x404850, 0x6c7480, 0xb0b8c0, 0xc89070, ACCENT[i] }, p));
		}
		byte[] p = new byte[128 * 64];
		for (int i = 0; i < 13; i++) {
			// A disc of radius w / 2 - 1 centred in its cell. Frame 0 (16 wide) gives r = 7
			// centred at (8, 8).
			int r = CUT[i][2] / 2 - 1, cx = CUT[i][0] + r + 1, cy = CUT[i][1] + r + 1;
			for (int y = -r; y <= r; y++) {
				for (int x = -r; x <= r; x++) {
					int d = x * x + y * y;
					if (d <= r * r) {
						// Points with d > (r - 2)^2 are the outer ring. Frames 0..2 are grey, 3..6
						// fire (alternating inner colours 4 and 5), 7..8 spark, and 9..12 glow.
						p[(cy + y) * 128 + cx + x] = (byte) (d > (r - 2) * (r - 2) ? (i < 3 ? 1 : i < 7 ? 6 : i < 9 ? 9 : 11)
								: i < 3 ? 2 : i < 7 ? 4 + (i - 3) % 2 : i < 9 ? 8 : 10);
					}
				}
			}
		}
		save("u0", sprite(128, 64, new int[] { 0, 0x505050, 0x909090, 0xc0c0c0, 0xe04020, 0xff9020, 0xffe040, 0xffffff,
				0xffff80, 0xffffff, 0x40e0ff, 0xc0ffff }, p));
	}

	/** cc on c0/c1: srcX, srcY, w, h, dx, dy, sheet of ids 0..9, and each one's colour. */
	static final int[][] CC = { { 0, 0, 40, 20, 0, 0, 0 }, { 40, 0, 40, 20, 0, 0, 0 }, { 80, 0, 40, 20, 0, 0, 0 },
			{ 0, 20, 40, 20, 0, 0, 0 }, { 40, 20, 40, 20, 0, 0, 0 }, { 80, 20, 40, 20, 0, 0, 0 }, { 0, 40, 10, 10, 0, 0, 0 },
			{ 10, 40, 8, 6, 0, 0, 0 }, { 0, 0, 40, 26, 0, 0, 1 }, { 40, 0, 60, 26, 0, 0, 1 } };
	static final int[] CC_RGB = { 0x30a040, 0x60e070, 0xb03030, 0xf06060, 0x3050b0, 0x6090f0, 0xf0e040, 0x40e0ff,
			0xe09030, 0x902020 };

	static void tables() throws IOException {
		Out o = new Out();
		for (int[] r : CUT) {
			o.b(r[0]).b(r[1]).b(r[2]).b(r[3]).b(r[4]).b(0);
		}
		save("cu", o.toByteArray());
		o = new Out();
		for (int[] r : CC) {
			for (int v : r) {
				o.b(v);
			}
		}
		save("cc", o.toByteArray());
		// ccc: muzzle flashes 0..4 (drawn for weapon 5..1) over the barrel tip
		o = new Out();
		for (int i = 0; i < 5; i++) {
			// The five 24x24 flash frames lie side by side as drawn in ccu. dx centres each on
			// weapon 5 - i: weapon 5 (96 wide) gives 36. -16 is stored as the byte f0.
			o.b(i * 24).b(0).b(24).b(24).b(GUN_W[5 - i] / 2 - 12).b(-16);
		}
		save("ccc", o.toByteArray());
		// oi: solid, full-bright, disabled, passable per object type 0..119
		byte[] oi = new byte[480];
		for (int t : new int[] { 9, 10, 14, 20, 23 }) {
			oi[t * 4] = 1;
		}
		for (int t : new int[] { 5, 12, 14, 33 }) {
			oi[t * 4 + 1] = 1;
		}
		for (int t : new int[] { 1, 2, 3, 5, 6, 11, 12, 24, 25, 26, 27, 28, 29, 33 }) {
			oi[t * 4 + 3] = 1;
		}
		save("oi", oi);
	}

	static BufferedImage image(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		box(img.createGraphics(), 0, 0, w, h, rgb);
		return img;
	}

	static void box(Graphics2D g, int x, int y, int w, int h, int rgb) {
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
		// Half-brightness outline, drawn one pixel in so it stays inside the box.
		g.setColor(new Color(rgb >> 1 & 0x7f7f7f));
		g.drawRect(x, y, w - 1, h - 1);
	}

	static void png(String name, BufferedImage img) throws IOException {
		ImageIO.write(img, "png", new File(root, name + ".png"));
	}

	/** Plain boxes; the soft keys get a white tick, cross or arrow. */
	static void images() throws IOException {
		png("lz", image(200, 80, 0x406080));
		png("nl", image(200, 30, 0x508040));
		png("or", image(320, 240, 0x203048));
		png("or_f", image(200, 60, 0x605030));
		for (int i = 0; i < 4; i++) {
			png("or_f" + i, image(120, 60, 0x307030 + i * 0x101008));
		}
		png("il0", image(200, 80, 0x604060));
		BufferedImage[] sheets = { new BufferedImage(120, 50, BufferedImage.TYPE_INT_ARGB),
				new BufferedImage(100, 26, BufferedImage.TYPE_INT_ARGB) };
		for (int i = 0; i < CC.length; i++) {
			int[] r = CC[i];
			Graphics2D g = sheets[r[6]].createGraphics();
			box(g, r[0], r[1], r[2], r[3], CC_RGB[i]);
			g.setColor(Color.white);
			// Each icon is centred on the cell's top-left 40x20 area. The line table holds x1, y1,
			// x2, y2 offsets per stroke.
			int x = r[0] + 20, y = r[1] + 10;
			int[] lines = i < 2 ? new int[] { -6, 0, -2, 4, -2, 4, 6, -4 } : i < 4 ? new int[] { -5, -5, 5, 5, -5, 5, 5, -5 }
					: i < 6 ? new int[] { -6, 0, 6, 0, 2, -4, 6, 0, 2, 4, 6, 0 } : new int[0];
			for (int k = 0; k < lines.length; k += 4) {
				g.drawLine(x + lines[k], y + lines[k + 1], x + lines[k + 2], y + lines[k + 3]);
			}
		}
		png("c0", sheets[0]);
		png("c1", sheets[1]);
		BufferedImage flash = new BufferedImage(120, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = flash.createGraphics();
		for (int i = 0; i < 5; i++) {
			g.setColor(new Color(0xff9020));
			g.fillOval(i * 24 + 1, 1, 22, 22);
			g.setColor(new Color(0xffff80));
			g.fillOval(i * 24 + 6 + i / 2, 6 + i / 2, 12 - i, 12 - i);
		}
		png("ccu", flash);
	}

	// ---- meshes: shapes o/oN and unit models unN ----

	/** Box-built mesh: vertices {x, y, z, part}, faces {a, b, c, texture, half of its quad}. */
	static class Mesh {
		ArrayList<int[]> v = new ArrayList<>(), f = new ArrayList<>();

		/** Adds a box whose faces are wound so their normals point out. */
		Mesh box(double x0, double x1, double y0, double y1, double z0, double z1, int tex, int part) {
			int base = v.size();
			for (int i = 0; i < 8; i++) {
				v.add(new int[] { (int) Math.round((i & 1) == 0 ? x0 : x1), (int) Math.round((i & 2) == 0 ? y0 : y1),
						(int) Math.round((i & 4) == 0 ? z0 : z1), part });
			}
			for (int[] q : new int[][] { { 0, 4, 6, 2 }, { 1, 3, 7, 5 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 2, 3, 1 },
					{ 4, 5, 7, 6 } }) {
				int[] a = v.get(base + q[0]), c = v.get(base + q[2]);
				double[] n = normal(a, v.get(base + q[1]), c);
				// a + c is twice the centre of the side (a and c are opposite corners) and the
				// bound sums are twice the box centre, so a positive dot product means the normal
				// points away from the box and the winding is kept.
				double out = n[0] * (a[0] + c[0] - x0 - x1) + n[1] * (a[1] + c[1] - y0 - y1) + n[2] * (a[2] + c[2] - z0 - z1);
				// Otherwise the quad is reversed (0, 3, 2, 1) so that its normal points out.
				int[] k = out > 0 ? q : new int[] { q[0], q[3], q[2], q[1] };
				f.add(new int[] { base + k[0], base + k[1], base + k[2], tex, 0 });
				// The last field tells faces() which half of the quad this triangle is, so it
				// picks uv corners 0,1,2 or 0,2,3.
				f.add(new int[] { base + k[0], base + k[2], base + k[3], tex, 1 });
			}
			return this;
		}
	}

	/** Unit normal of triangle a, b, c ((b - a) x (c - a)). */
	static double[] normal(int[] a, int[] b, int[] c) {
		double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2], wx = c[0] - a[0], wy = c[1] - a[1], wz = c[2] - a[2];
		double nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
		double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
		return l == 0 ? new double[] { 0, 0, 1 } : new double[] { nx / l, ny / l, nz / l };
	}

	/** The six bounds (max x, y, z, min x, y, z) and the face lists shared by shapes and units. */
	static Out bounds(Out o, ArrayList<int[]> v) {
		int[] mx = { -99999, -99999, -99999 }, mn = { 99999, 99999, 99999 };
		for (int[] p : v) {
			for (int k = 0; k < 3; k++) {
				mx[k] = Math.max(mx[k], p[k]);
				mn[k] = Math.min(mn[k], p[k]);
			}
		}
		return o.s(mx[0]).s(mx[1]).s(mx[2]).s(mn[0]).s(mn[1]).s(mn[2]);
	}

	static void faces(Out o, Mesh m, boolean indices) {
		for (int[] f : m.f) {
			if (indices) {
				o.s(f[0]).s(f[1]).s(f[2]);
			} else {
				o.s(0).s(f[4] == 0 ? 1 : 2).s(f[4] == 0 ? 2 : 3);
			}
		}
	}

	/** The shape of each object type as boxes: x0, x1, y0, y1, z0, z1, texture (120 = flat). */
	static final int[][][] SHAPES = new int[34][][];
	static {
		SHAPES[1] = new int[][] { { -4, 4, -4, 4, 0, 8, 16 } };
		SHAPES[2] = new int[][] { { -6, 6, -6, 6, 0, 10, 16 } };
		SHAPES[3] = new int[][] { { -8, 8, -3, 3, 0, 5, 16 } };
		SHAPES[5] = new int[][] { { -80, 80, -80, 80, 0, 6, 13 }, { -10, 10, -10, 10, 6, 120, 13 } };
		SHAPES[6] = new int[][] { { -30, 30, -30, 30, 0, 2, 120 } };
		SHAPES[9] = new int[][] { { -25, 25, -25, 25, 0, 20, 11 }, { -12, 12, -12, 12, 20, 70, 14 } };
		SHAPES[10] = new int[][] { { -30, 30, -30, 30, 0, 60, 10 } };
		SHAPES[11] = new int[][] { { 0, 150, -6, 6, 0, 200, 15 } };
		SHAPES[12] = new int[][] { { -150, 0, -6, 6, 0, 200, 15 } };
		SHAPES[14] = new int[][] { { -5, 5, -5, 5, 0, 140, 11 }, { -15, 15, -15, 15, 140, 165, 12 } };
		SHAPES[20] = new int[][] { { -100, 100, -100, 100, 0, 300, 11 } };
		SHAPES[23] = new int[][] { { -40, 40, -40, 40, 0, 80, 10 } };
		for (int t = 24; t < 30; t++) {
			SHAPES[t] = new int[][] { { -20, 20, -8, 8, 0, 14, t - 7 }, { -3, 3, -24, -8, 6, 12, t - 7 } };
		}
		SHAPES[33] = new int[][] { { -4000, 4000, -4000, 4000, -1500, 3000, 40 } };
	}

	/** o/oN: bounds, 4 unused fields, counts, vertices, faces, normals x10000, uv (percent), textures. */
	static void shapes() throws IOException {
		for (int t = 0; t < SHAPES.length; t++) {
			if (SHAPES[t] == null) {
				continue;
			}
			Mesh m = new Mesh();
			for (int[] b : SHAPES[t]) {
				m.box(b[0], b[1], b[2], b[3], b[4], b[5], b[6], 0);
			}
			if (t == 33) {
				// Faces 8 and 9 are the two halves of the fifth quad in box(), the z0 side.
				m.f.get(8)[3] = m.f.get(9)[3] = 41; // the sky's bottom is ground
			}
			Out o = bounds(new Out(), m.v).s(0).s(0).s(0).s(0).s(m.v.size()).s(m.f.size()).s(4);
			for (int[] p : m.v) {
				o.s(p[0]).s(p[1]).s(p[2]);
			}
			faces(o, m, true);
			for (int[] f : m.f) {
				double[] n = normal(m.v.get(f[0]), m.v.get(f[1]), m.v.get(f[2]));
				o.s((int) Math.round(n[0] * 10000)).s((int) Math.round(n[1] * 10000)).s((int) Math.round(n[2] * 10000));
			}
			faces(o.s(0).s(0).s(99).s(0).s(99).s(99).s(0).s(99), m, false);
			for (int[] f : m.f) {
				o.b(f[3]);
			}
			save("o/o" + t, o.toByteArray());
		}
	}

	/** Humanoid of scale s looking along -Y: legs (parts 1, 2), torso and head (0), arms (3, 4). */
	static Mesh human(double s, int body, int head, int legs) {
		Mesh m = new Mesh().box(-11 * s, -3 * s, -5 * s, 5 * s, 0, 32 * s, legs, 1).box(3 * s, 11 * s, -5 * s, 5 * s, 0,
				32 * s, legs, 2);
		m.box(-13 * s, 13 * s, -7 * s, 7 * s, 32 * s, 56 * s, body, 0).box(-6 * s, 6 * s, -6 * s, 6 * s, 56 * s, 70 * s, head, 0);
		return m.box(-19 * s, -13 * s, -4 * s, 4 * s, 34 * s, 56 * s, body, 3).box(13 * s, 19 * s, -4 * s, 4 * s, 34 * s,
				56 * s, body, 4);
	}

	/** Hip and shoulder heights per unit type (pivots of the leg and arm swings). */
	static final double[] HIP = { 0, 32, 55, 0, 0, 32 * 2.8, 32 * 1.08, 0 }, SHOULDER = { 0, 54, 80, 0, 0, 54 * 2.8,
			54 * 1.08, 0 };

	/** 1 soldier, 2 walker, 3 turret (barrel part 6), 4 drone (wings 7, 8), 5 boss, 6 trooper, 7 machine (arm 5). */
	static Mesh unitMesh(int t) {
		if (t == 1 || t == 5 || t == 6) {
			return t == 1 ? human(1, 24, 25, 26) : t == 5 ? human(2.8, 31, 25, 26) : human(1.08, 27, 26, 26);
		}
		if (t == 2) {
			return new Mesh().box(-30, -12, -12, 12, 0, 55, 26, 1).box(12, 30, -12, 12, 0, 55, 26, 2)
					.box(-36, 36, -26, 26, 55, 98, 28, 0).box(-14, 14, -32, -6, 90, 110, 28, 0)
					.box(-46, -36, -34, 14, 66, 86, 26, 3).box(36, 46, -34, 14, 66, 86, 26, 4);
		}
		if (t == 3) {
			return new Mesh().box(-20, 20, -20, 20, 0, 20, 29, 0).box(-15, 15, -15, 15, 20, 40, 29, 0)
					.box(-4, 4, -45, -15, 26, 34, 26, 6);
		}
		if (t == 4) {
			return new Mesh().box(-20, 20, -20, 20, 20, 40, 30, 0).box(-45, -20, -8, 8, 28, 32, 30, 7)
					.box(20, 45, -8, 8, 28, 32, 30, 8).box(-6, 6, -26, -20, 26, 34, 26, 0);
		}
		Mesh m = new Mesh().box(-200, 200, -150, 150, 0, 60, 33, 0).box(-160, 160, -100, 100, 60, 380, 32, 0)
				.box(-80, 80, 0, 100, 380, 480, 33, 0);
		for (int k = 0; k < 6; k++) {
			m.box(-35, 35, -165, -95, 400 + 60 * k, 460 + 60 * k, k % 2 == 0 ? 32 : 33, 5);
		}
		return m;
	}

	/** Turns (y, z) of p about (py, pz) around the X axis by a degrees. */
	static void rotX(double[] p, double py, double pz, double a) {
		double c = Math.cos(Math.toRadians(a)), s = Math.sin(Math.toRadians(a)), y = p[1] - py, z = p[2] - pz;
		p[1] = py + y * c - z * s;
		p[2] = pz + y * s + z * c;
	}

	/** Machine arm angle: 0 = up, 90 = forward (-Y); frames 9..21 sweep from up to down. */
	static double armAngle(int f) {
		return f >= 9 && f <= 21 ? 10 + (f - 9) * 160 / 12.0 : 170;
	}

	/** Vertices of frame f: 0 stand, 1..4 walk, 10, 11 attack, 12..16 falling back to a corpse. */
	static ArrayList<int[]> pose(int t, Mesh m, int f) {
		// Walk frames 1..4 swing the legs 25, 0, -25 and 0 degrees, in opposite directions for the
		// two legs.
		double walk = f >= 1 && f <= 4 ? new double[] { 25, 0, -25, 0 }[f - 1] : 0;
		// Frames 12..16 tilt the whole body by -18 degrees per frame, down to -90, which lays it
		// on its back (+Y). Type 7 never falls.
		double arms = f == 10 ? -90 : f == 11 ? -75 : 0, fall = f >= 12 && f <= 16 && t != 7 ? -18 * (f - 11) : 0, low = 0;
		ArrayList<double[]> out = new ArrayList<>();
		for (int[] v : m.v) {
			double[] p = { v[0], v[1], v[2] };
			if (v[3] == 1 || v[3] == 2) {
				rotX(p, 0, HIP[t], v[3] == 1 ? walk : -walk);
			} else if (v[3] == 3 || v[3] == 4) {
				// Arms swing at 0.6 of the walk, opposite to the leg on the same side. -90 brings
				// a hanging arm forward along -Y.
				rotX(p, 0, SHOULDER[t], arms != 0 ? arms : (v[3] == 3 ? -0.6 : 0.6) * walk);
			} else if (v[3] == 5) {
				rotX(p, -130, 400, armAngle(f));
			} else if (v[3] == 6) {
				p[1] += f == 11 ? 6 : 0;
			} else if (v[3] > 6) {
				// Odd frames tilt wing tips by up to 6: -6 at x = -45 and +6 at x = 45.
				p[2] += (v[0] < 0 ? -1 : 1) * (f % 2 == 1 ? 6 : 0) * Math.abs(v[0]) / 45.0;
			}
			rotX(p, 0, 0, fall);
			low = Math.min(low, p[2]);
			out.add(p);
		}
		ArrayList<int[]> r = new ArrayList<>();
		for (double[] p : out) {
			// Lifting by -low puts the lowest vertex back at z = 0.
			r.add(new int[] { (int) Math.round(p[0]), (int) Math.round(p[1]), (int) Math.round(p[2] - low) });
		}
		return r;
	}

	/** unN: bounds, counts, 24 frames of vertices, faces, byte normals per frame, uv (per mille), textures. */
	static void units() throws IOException {
		for (int t = 1; t < 8; t++) {
			Mesh m = unitMesh(t);
			Out o = bounds(new Out(), m.v).s(m.v.size()).s(m.f.size()).s(4).s(24);
			ArrayList<ArrayList<int[]>> frames = new ArrayList<>();
			for (int f = 0; f < 24; f++) {
				// Unlisted frames repeat the standing pose. Type 7 also uses frames 9..21 for its
				// arm.
				boolean shown = f <= 4 || f >= 10 && f <= 16 || t == 7 && f >= 9 && f <= 21;
				frames.add(pose(t, m, shown ? f : 0));
				for (int[] p : frames.get(f)) {
					o.s(p[0]).s(p[1]).s(p[2]);
				}
			}
			faces(o, m, true);
			for (ArrayList<int[]> v : frames) {
				for (int[] f : m.f) {
					double[] n = normal(v.get(f[0]), v.get(f[1]), v.get(f[2]));
					o.b((int) Math.round(n[0] * 127)).b((int) Math.round(n[1] * 127)).b((int) Math.round(n[2] * 127));
				}
			}
			faces(o.s(0).s(0).s(999).s(0).s(999).s(999).s(0).s(999), m, false);
			for (int[] f : m.f) {
				o.s(f[3]);
			}
			save("un" + t, o.toByteArray());
		}
		System.out.println("type-7 arm segment centres (y,z), frames 9..21:");
		for (int f = 9; f <= 21; f++) {
			double a = Math.toRadians(armAngle(f));
			for (int k = 0; k < 6; k++) {
				// This uses the same rotation as pose: each segment's centre sits at the pivot's y
				// and 60k + 30 above it.
				System.out.print(Math.round(-130 - Math.sin(a) * (60 * k + 30)) + "," + Math.round(400 + Math.cos(a) * (60 * k + 30))
						+ (k < 5 ? ", " : "\n"));
			}
		}
	}

	// ---- levels ----

	/**
	 * Per level: G floor,height starts a group (a walkable area); S x,y,yaw the start (room 0);
	 * P x,y a key point (3x3-cell room, routed from the group's previous point); Q x,y the same
	 * without enemies or pickups; T room,x,y a key point whose room gets that index;
	 * B x0,y0,x1,y1,room,height an explicit room (-1 = any index, height 0 = the group's);
	 * A type,x,y[,index] an actor; O type,x,y[,index[,yaw]] an object; R x,y a lift; E types of the
	 * enemies put at key points; M enemies per point; W pickups up to weapon n; N least room count;
	 * K open sky (roofless rooms); Y a sky object; D the survival spares (inactive enemies of
	 * types 1, 2, 6 and pickups for spawnUnit and dropPickup).
	 */
	static final String[] LEVELS = {
			"G0,300 B-2200,-1000,1000,1000,0,400 S0,0,90 O10,-1400,-500 O10,-1400,500 O14,-1700,0 O10,-900,-250 O23,-1000,300 O24,-600,100 O6,-500,-400 O14,-1700,-650 O14,-1700,650",
			"G0,260 S-8819,1900,0 P-8819,1140 P-9054,204 P-5442,-5340 P-1943,59 P600,600 R-2300,-400 E1 W2",
			"G0,260 S-1200,3400,0 P-1200,2250 T45,-2800,2250 P1600,2250 G-300,240 P-1533,-2156 P-740,-1471 Q-1200,-1046 E1,3 W2 N46",
			"G0,260 S3000,500,180 T5,3000,4900 P3226,6936 T18,3000,10000 P3000,12000 E1,4 W3 N19",
			"G0,300 B1000,2600,3800,4200,1,0 S7074,-1500,180 P7074,-469 P1800,2400 P2400,3400 P2400,5200 O14,1300,3900,0 O14,3500,3900,13 O23,2700,3200 R3400,3000 E1,6 W3",
			"G0,420 S0,0,0 T34,0,-1600 P2528,-6436 T53,2400,-9600 A5,2400,-9900 E1,6 W4 N54",
			"G0,260 S-1349,-8000,180 T5,-1349,-6730 T11,3760,-492 P3760,2000 E6,2 W4 N45",
			"G0,300 B-1400,-1800,1400,1800,0,600 S0,-1000,180 A7,0,900,1 O5,11,1,0 T1,2800,0 T2,2800,2000 T3,2800,4000 T4,4800,4000 T5,4800,2000 E1 W4",
			"G0,400 S-1600,-1165,270 P-750,-1165 P4457,-1605 G0,400 P7050,7234 P7050,3784 G0,400 Q1757,494 P857,1260 P-4650,-115 G0,400 Q-10050,484 P-8400,2134 P-5700,-4165 G0,400 P-2550,-8965 P0,-8965 K Y E4,6 W5",
			"G0,400 S-4500,-2500,90 P-7574,-968 G0,400 P-2324,6061 P-8182,4599 G0,400 P11325,9081 P6817,4863 G0,400 Q6517,-5000 P7117,-500 P12217,399 G0,400 P4425,-9498 Q4432,-13214 K Y E2,6 W5",
			"G0,300 S-3000,-3000,0 P-5899,-874 T10,-5432,4508 T11,1500,4500 T12,8497,-327 P-1673,1081 O9,-5200,4300,51 O9,1500,4800,52 O9,8300,-100,64 R1900,4900 Y E1,2,4 W5",
			"G0,300 B-1400,200,1400,2600,1,500 S0,-3000,180 P0,-1400 T8,-1600,-1400 T9,1600,-1400 P0,1400 P0,3600 A5,0,1800,1 E6 W5",
			"G0,400 S-2000,-5787,90 P-3890,-5787 G0,400 P4963,1109 P-5236,1109 G0,400 P8713,-4740 P8713,-2870 K Y E2,4 W6",
			"G0,260 S2800,-2500,90 T5,1000,-2500 G0,260 P-1200,-2275 Q-1200,2556 G0,260 P600,2207 P2922,1478 E3,6 W6",
			"G0,260 S0,0,270 P3000,0 P3000,4876 P6150,4876 R3300,-300 E1,2,6 W6",
			"G0,300 B4200,12600,7800,15400,29,700 S0,0,180 P0,4000 P3000,4000 P3000,8000 P6000,8000 P6000,11000 P6000,14000 O5,6000,14500,8 A5,6000,13600,13 E1,2,3,4,6 M2 W6",
			"G0,260 S0,0,180 P0,2000 T3,0,4000 P0,6000 O11,-150,4000,7 O12,150,4000,8 E1 W6",
			"G0,260 S0,0,180 P0,3000 P3000,3000 P3000,6000 P0,6000 R3300,3300 E6,2 W6",
			"G0,250 B-1400,-2600,4200,2600,0,1100 B-1000,2600,-600,4200,11,0 B600,2600,1000,4200,12,0 B-3400,1400,-1400,1800,13,0 B4200,-1800,5800,-1400,16,0 B2600,-4200,3000,-2600,18,0 S0,0,0 O24,1400,-400 O25,1400,400 D" };

	/** Grid cell (cells are centred on multiples of 400), grid size and origin offset in cells. */
	static final int C = 400, N = 96, H = 48;
	static final int[] DX = { 1, 0, -1, 0 }, DY = { 0, 1, 0, -1 };
	/** Inward normals of the six room planes: x0 wall, x1 wall, y0 wall, y1 wall, floor, ceiling. */
	static final int[][] NORM = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
	static final int[] WALL = { 8, 0, 3, 4, 6 }, FLOOR = { 1, 5, 7 }, CEIL = { 2, 9 };
	static int level, piece;
	static int[][] cellGroup, cellRegion;
	/** Regions (painting units): group, tag, height, block (1) or corridor (0). */
	static ArrayList<int[]> regions;
	static ArrayList<Room> rooms;

	/** A box room; holes {side, from, to, z0, z1} are the portals cut in its walls. */
	static class Room {
		int x0, y0, x1, y1, f, c, group, tag, index;
		int[] planes = new int[6];
		boolean open;
		ArrayList<int[]> holes = new ArrayList<>(), v = new ArrayList<>(), faces = new ArrayList<>();

		Room(int x0, int y0, int x1, int y1, int f, int c, int group, int tag) {
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
			this.f = f;
			this.c = c;
			this.group = group;
			this.tag = tag;
		}
	}

	/**
	 * Cell k covers world [(k - 48) * 400 - 200, (k - 48) * 400 + 200): 0 and 199 give 48, 200
	 * gives 49, -201 gives 47. Indices 0..95 span -19400 up to 19000.
	 */
	static int cell(int v) {
		return Math.floorDiv(v + C / 2, C) + H;
	}

	/** A new block region: the free cells around cell (x, y) within r, or of the world rectangle a. */
	static void paint(int g, int x, int y, int r, int[] a, int tag, int height) {
		regions.add(new int[] { g, tag, height, 1 });
		// The rectangle's upper bounds are exclusive (a[2] - 1). B-2200,-1000,1000,1000 gives
		// cells 43..50 on x, exactly -2200..1000, so explicit rooms only come out exact when their
		// edges lie on multiples of 400 offset by 200.
		for (int i = a == null ? x - r : cell(a[0]); i <= (a == null ? x + r : cell(a[2] - 1)); i++) {
			for (int j = a == null ? y - r : cell(a[1]); j <= (a == null ? y + r : cell(a[3] - 1)); j++) {
				// Only free cells are claimed: the first region to paint a cell keeps it, and a
				// region left with no cells produces no room.
				if (cellGroup[i][j] == 0) {
					cellGroup[i][j] = g;
					cellRegion[i][j] = regions.size() - 1;
				}
			}
		}
	}

	/** Cost of a corridor step into a cell: free (dearer beside another group), or its own. */
	static int cost(int g, int x, int y, int ra, int rb) {
		// The outer ring of cells is refused, which also keeps the 3x3 neighbour scan below inside
		// the grid.
		if (x < 1 || y < 1 || x >= N - 1 || y >= N - 1) {
			return -1;
		}
		// A free cell costs 3, or 9 when it touches a cell of another group, which keeps groups
		// from running into one another.
		if (cellGroup[x][y] == 0) {
			for (int i = -1; i <= 1; i++) {
				for (int j = -1; j <= 1; j++) {
					if (cellGroup[x + i][y + j] != 0 && cellGroup[x + i][y + j] != g) {
						return 9;
					}
				}
			}
			return 3;
		}
		int r = cellRegion[x][y];
		// In its own group, a corridor may cross only the two end regions or other corridors;
		// other block regions of the group are obstacles, and other groups' cells always are.
		return cellGroup[x][y] != g ? -1 : r == ra || r == rb || regions.get(r)[3] == 0 ? 1 : -1;
	}

	/** Joins two key points of group g by the cheapest corridor of grid cells (turns cost extra). */
	static void route(int g, int[] p, int[] q, int height) {
		// Dijkstra over states (cell, direction of entry), numbered (x * N + y) * 4 + d, so a turn
		// can be charged when the next step changes direction.
		int sx = cell(p[0]), sy = cell(p[1]), tx = cell(q[0]), ty = cell(q[1]), end = -1;
		int ra = cellRegion[sx][sy], rb = cellRegion[tx][ty];
		int[] dist = new int[N * N * 4], prev = new int[N * N * 4];
		Arrays.fill(dist, Integer.MAX_VALUE);
		PriorityQueue<int[]> queue = new PriorityQueue<>((a, b) -> a[0] - b[0]);
		// The start is seeded in all four directions at cost 0, so the first step never pays for a
		// turn.
		for (int d = 0; d < 4; d++) {
			dist[(sx * N + sy) * 4 + d] = 0;
			prev[(sx * N + sy) * 4 + d] = -1;
			queue.add(new int[] { 0, (sx * N + sy) * 4 + d });
		}
		while (!queue.isEmpty() && end < 0) {
			int[] e = queue.poll();
			int s = e[1], x = (s >> 2) / N, y = (s >> 2) % N;
			// A stale queue entry, already beaten by a cheaper path, is skipped.
			if (e[0] > dist[s]) {
				continue;
			}
			end = x == tx && y == ty ? s : -1;
			for (int d = 0; d < 4; d++) {
				int k = cost(g, x + DX[d], y + DY[d], ra, rb);
				// A step costs the cell's price plus 4 on a turn: five straight free cells cost
				// 15, and one bend makes it 19.
				int ns = ((x + DX[d]) * N + y + DY[d]) * 4 + d, nc = e[0] + k + (d != (s & 3) ? 4 : 0);
				if (k >= 0 && nc < dist[ns]) {
					dist[ns] = nc;
					prev[ns] = s;
					queue.add(new int[] { nc, ns });
				}
			}
		}
		if (end < 0) {
			throw new RuntimeException("no route to " + q[0] + "," + q[1]);
		}
		// The corridor is a new region, flag 0. Only free cells on the path join it, so the rooms
		// it passes through keep their own region.
		regions.add(new int[] { g, -1, height, 0 });
		for (int s = end; s >= 0; s = prev[s]) {
			int x = (s >> 2) / N, y = (s >> 2) % N;
			if (cellGroup[x][y] == 0) {
				cellGroup[x][y] = g;
				cellRegion[x][y] = regions.size() - 1;
			}
		}
	}

	static boolean free(boolean[][] used, int r, int x, int y) {
		return x < N && y < N && cellRegion[x][y] == r && !used[x][y];
	}

	/** The walkable room holding (x, y) at least m units inside its walls, or null. */
	static Room roomAt(int x, int y, int m) {
		for (Room r : rooms) {
			if (r.group > 0 && x >= r.x0 + m && x <= r.x1 - m && y >= r.y0 + m && y <= r.y1 - m) {
				return r;
			}
		}
		return null;
	}

	static void level(String name, String spec) throws IOException {
		cellGroup = new int[N][N];
		cellRegion = new int[N][N];
		for (int[] column : cellRegion) {
			Arrays.fill(column, -1);
		}
		regions = new ArrayList<>();
		rooms = new ArrayList<>();
		ArrayList<int[]> groups = new ArrayList<>(), lifts = new ArrayList<>(), actors = new ArrayList<>(),
				objects = new ArrayList<>();
		ArrayList<ArrayList<int[]>> chains = new ArrayList<>();
		int[] start = null, enemies = {}, opt = new int[128];
		opt['M'] = 1;
		for (String t : spec.split(" ")) {
			char op = t.charAt(0);
			int[] a = new int[0];
			if (t.length() > 1) {
				a = Arrays.stream(t.substring(1).split(",")).mapToInt(Integer::parseInt).toArray();
			}
			// g is the 1-based number of the latest group, and 0 marks a free cell. height is that
			// group's second value.
			int g = groups.size(), height = g > 0 ? groups.get(g - 1)[1] : 0;
			if (op == 'G') {
				groups.add(a);
				chains.add(new ArrayList<>());
			} else if (op == 'B') {
				// a[4] is the room index, and height 0 takes the group's height.
				paint(g, 0, 0, 0, a, a[4], a[5] > 0 ? a[5] : height);
			} else if ("SPQT".indexOf(op) >= 0) {
				int[] p = op == 'T' ? new int[] { a[1], a[2], op } : new int[] { a[0], a[1], op };
				int x = cell(p[0]), y = cell(p[1]);
				if (cellGroup[x][y] != 0 && cellGroup[x][y] != g) {
					throw new RuntimeException(name + ": point " + t + " lies in another group");
				}
				// A point claims the free cells of its 3x3 block. S tags room 0, T tags its given
				// number, and P and Q stay untagged.
				paint(g, x, y, 1, null, op == 'S' ? 0 : op == 'T' ? a[0] : -1, height);
				chains.get(g - 1).add(p);
				start = op == 'S' ? a : start;
			} else if (op == 'A' || op == 'O') {
				(op == 'A' ? actors : objects).add(new int[] { a[1], a[2], a[0], a.length > 3 ? a[3] : -1,
						a.length > 4 ? a[4] : 0, op == 'A' ? 1 : 0 });
			} else if (op == 'R') {
				lifts.add(a);
			} else if (op == 'D') {
				for (int i = 0; i < 13; i++) {
					// 13 spare actors (six of type 21, three of 22, four of 26) on x -800..3400, y
					// ±1000, and 12 pickups of types 74..79 at y ±2200.
					actors.add(new int[] { i % 7 * 700 - 800, i % 2 * 2000 - 1000, i < 6 ? 21 : i < 9 ? 22 : 26, -1, 0, 1 });
					if (i < 12) {
						objects.add(new int[] { i % 6 * 500 - 800, i < 6 ? -2200 : 2200, 74 + i % 6, -1, 0, 0 });
					}
				}
			} else if (op == 'E') {
				enemies = a;
			} else {
				// Any other letter is an option, 1 when given no number. M starts at 1.
				opt[op] = a.length > 0 ? a[0] : 1;
			}
		}
		for (int g = 0; g < chains.size(); g++) {
			for (int i = 1; i < chains.get(g).size(); i++) {
				route(g + 1, chains.get(g).get(i - 1), chains.get(g).get(i), groups.get(g)[1]);
			}
		}
		// each region becomes the largest rectangles of its cells, one room each
		boolean[][] used = new boolean[N][N];
		for (int r = 0; r < regions.size(); r++) {
			while (true) {
				int bx = -1, by = 0, bw = 0, bh = 0;
				for (int x = 0; x < N; x++) {
					for (int y = 0; y < N; y++) {
						// For each corner, the width grows while the row stays free, and the
						// height grows while every cell of the next row is free. The largest area
						// found wins.
						for (int w = 1; free(used, r, x + w - 1, y); w++) {
							int h = 1;
							for (boolean ok = true; ok; h += ok ? 1 : 0) {
								for (int i = 0; i < w && ok; i++) {
									ok = free(used, r, x + i, y + h);
								}
							}
							if (w * h > bw * bh) {
								bx = x;
								by = y;
								bw = w;
								bh = h;
							}
						}
					}
				}
				if (bx < 0) {
					break;
				}
				for (int i = 0; i < bw * bh; i++) {
					// The cells taken are marked so that the next rectangle of the region cannot
					// overlap them. The loop stops when no free cell of the region is left.
					used[bx + i % bw][by + i / bw] = true;
				}
				int[] reg = regions.get(r);
				int x0 = (bx - H) * C - C / 2, y0 = (by - H) * C - C / 2, f = groups.get(reg[0] - 1)[0];
				Room room = new Room(x0, y0, x0 + bw * C, y0 + bh * C, f, f + reg[2], reg[0], reg[1]);
				room.open = opt['K'] > 0;
				for (Room o : rooms) {
					// A tagged region must become exactly one rectangle, and a tag may appear only
					// once in the level.
					if (room.tag >= 0 && o.tag == room.tag) {
						throw new RuntimeException(name + ": room " + room.tag + " is not one rectangle");
					}
				}
				rooms.add(room);
			}
		}
		// indices: tagged rooms at their number, the rest in order, then small unconnected padding
		ArrayList<Room> slots = new ArrayList<>();
		for (Room r : rooms) {
			// The slot list grows to the N option or to the highest tag + 1. Untagged rooms (tag
			// -1) never enlarge it.
			while (slots.size() < Math.max(opt['N'], r.tag + 1)) {
				slots.add(null);
			}
			if (r.tag >= 0) {
				slots.set(r.tag, r);
			}
		}
		for (Room r : rooms) {
			// Untagged rooms fill the first gap, or are appended when there is none.
			if (r.tag < 0 && slots.indexOf(null) < 0) {
				slots.add(r);
			} else if (r.tag < 0) {
				slots.set(slots.indexOf(null), r);
			}
		}
		for (int i = 0; i < slots.size(); i++) {
			if (slots.get(i) == null) {
				// Gaps become 200-unit rooms of group 0, spaced 300 apart along y 15800..16000.
				// roomAt never returns them and they never get portals.
				slots.set(i, new Room(-16000 + i * 300, 15800, -15800 + i * 300, 16000, 0, 200, 0, -1));
			}
			slots.get(i).index = i;
		}
		rooms = slots;
		for (int[] l : lifts) {
			Room r = roomAt(l[0], l[1], 100);
			// A lift room needs at least 600 of headroom.
			r.c = Math.max(r.c, r.f + 600);
			// Type 20 is a 300-tall box lifted by -300, so its top lies flush with the floor.
			objects.add(new int[] { l[0], l[1], 20, -1, 0, -300 });
		}
		// portals where two rooms of one group share a wall, widest first, only between rooms not
		// yet joined: the portal walk visits each link once a frame, so the rooms must form a tree
		ArrayList<int[]> links = new ArrayList<>(), wide = new ArrayList<>();
		for (Room a : rooms) {
			for (Room b : rooms) {
				int z0 = Math.max(a.f, b.f), z1 = Math.min(a.c, b.c);
				// These conditions sit in the loop test, so a pair that fails them runs no
				// iterations: the rooms must share a group above 0 and overlap by at least 100 in
				// height.
				for (int axis = 1; axis < 3 && a.group > 0 && a.group == b.group && z1 - z0 >= 100; axis++) {
					int lo = axis == 1 ? Math.max(a.y0, b.y0) : Math.max(a.x0, b.x0);
					int hi = axis == 1 ? Math.min(a.y1, b.y1) : Math.min(a.x1, b.x1);
					// Only the pair whose first room's high wall touches the second's low wall
					// matches, so each shared wall is recorded once even though both orders are
					// tried.
					if ((axis == 1 ? a.x1 == b.x0 : a.y1 == b.y0) && hi > lo) {
						wide.add(new int[] { axis, axis == 1 ? a.x1 : a.y1, lo, hi, z0, z1, a.index, b.index });
					}
				}
			}
		}
		// List.sort is stable, so walls of equal width keep their discovery order.
		wide.sort((p, q) -> (q[3] - q[2]) - (p[3] - p[2]));
		int[] joined = new int[rooms.size()];
		for (int i = 0; i < joined.length; i++) {
			joined[i] = i;
		}
		for (int[] l : wide) {
			int a = joined[l[6]], b = joined[l[7]];
			if (a != b) {
				for (int i = 0; i < joined.length; i++) {
					// b's whole set is relabelled to a; a link between rooms already joined would
					// close a loop and is skipped.
					joined[i] = joined[i] == b ? a : joined[i];
				}
				links.add(l);
				// Axis 1 cuts a's x1 wall (side 1) and b's x0 wall (side 0); axis 2 cuts the y1
				// and y0 walls (sides 3 and 2).
				rooms.get(l[6]).holes.add(new int[] { l[0] * 2 - 1, l[2], l[3], l[4], l[5] });
				rooms.get(l[7]).holes.add(new int[] { l[0] * 2 - 2, l[2], l[3], l[4], l[5] });
			}
		}
		// objects and actors: the table's, lifts, the sky, then enemies and pickups at key points
		if (opt['Y'] > 0) {
			objects.add(new int[] { start[0], start[1], 33, -1, 0, 35 });
		}
		int k = 0, pickups = 0, points = 0;
		for (ArrayList<int[]> chain : chains) {
			for (int[] p : chain) {
				if (p[2] != 'P' && p[2] != 'T') {
					continue;
				}
				points++;
				for (int j = 0; j < opt['M'] && enemies.length > 0; j++, k++) {
					// The first enemy at a point stands at (+160, +180) and the others at (-160,
					// +180). When near finds no spot the enemy is skipped, but k still moves on,
					// so the type cycle stays in step.
					int[] at = near(p, j == 0 ? 160 : -160, 180);
					int type = enemies[k % enemies.length];
					if (at != null) {
						// Odd positions in the cycle get the type + 10. Type 4 stands 60 above the
						// floor and the rest stand 1 above it.
						actors.add(new int[] { at[0], at[1], type + (k % 2 == 1 ? 10 : 0), -1, 0, type == 4 ? 60 : 1 });
					}
				}
				int[] at = near(p, -170, -150);
				// Only key points P and T count, so pickups go to the 1st, 3rd, 5th and later such
				// points, cycling through types 24 .. 24 + W - 1.
				if (opt['W'] > 0 && points % 2 == 1 && at != null) {
					objects.add(new int[] { at[0], at[1], 24 + pickups++ % opt['W'], -1, 0, 0 });
				}
			}
		}
		ArrayList<int[]> objectList = order(objects, 0, 6), actorList = order(actors, 1, 31), lights = new ArrayList<>();
		// point lights spread over every walkable room, at most 1600 units apart
		for (Room r : rooms) {
			int nx = (r.x1 - r.x0 + 1599) / 1600, ny = (r.y1 - r.y0 + 1599) / 1600;
			for (int i = 0; i < nx * ny && r.group > 0; i++) {
				// Lights sit at the centres of an nx by ny grid: a room 3200 wide gives nx = 2 and
				// lights at x0 + 800 and x0 + 2400, each 150 above the floor.
				lights.add(new int[] { r.x0 + (r.x1 - r.x0) * (2 * (i % nx) + 1) / (2 * nx),
						r.y0 + (r.y1 - r.y0) * (2 * (i / nx) + 1) / (2 * ny), r.f + 150 });
			}
		}
		// step = ceil(count / 120), and only every step-th light is written: 250 lights give step
		// 3 and 84 written.
		int step = (lights.size() + 119) / 120;
		// the stream GameWorld.loadLevel reads
		Out o = new Out().s(0);
		// The start stands 1 above its room's floor. Yaw is mirrored: 90 becomes 270, 270 becomes
		// 90, and 0 stays 0.
		o.s(start[0]).s(start[1]).s(roomAt(start[0], start[1], 0).f + 1).s(0).s((360 - start[2]) % 360);
		// 18 is the count of normal components that follow (6 normals of 3).
		o.s(rooms.size()).s(18);
		for (int[] n : NORM) {
			o.s(n[0] * 10000).s(n[1] * 10000).s(n[2] * 10000);
		}
		ArrayList<Integer> uv = new ArrayList<>();
		for (Room r : rooms) {
			build(r, uv);
		}
		o.s(uv.size());
		for (int v : uv) {
			o.s(v);
		}
		for (Room r : rooms) {
			o.s(r.x1).s(r.y1).s(r.c).s(r.x0).s(r.y0).s(r.f).s(r.v.size()).s(r.faces.size());
			for (int[] v : r.v) {
				o.s(v[0]).s(v[1]).s(v[2]);
			}
			for (int[] f : r.faces) {
				o.s(f[0]).s(f[1]).s(f[2]);
			}
			o.s(6);
			for (int p = 0; p < 6; p++) {
				o.s(p).s(r.planes[p]);
			}
			for (int[] f : r.faces) {
				o.s(f[3]).s(f[4]).s(f[5]);
			}
			// First every face's texture byte is written, then every face's light byte.
			for (int i = 0; i < r.faces.size() * 2; i++) {
				o.b(r.faces.get(i % r.faces.size())[6 + i / r.faces.size()]);
			}
		}
		if (links.size() > 127) {
			throw new RuntimeException(name + ": too many portals");
		}
		o.s(links.size());
		for (int[] l : links) {
			for (int c = 0; c < 4; c++) {
				int u = (c & 1) == 0 ? l[2] : l[3];
				// Corner c takes lo or hi from bit 0 and z0 or z1 from c < 2: (lo, z0), (hi, z0),
				// (lo, z1), (hi, z1).
				o.s(l[0] == 1 ? l[1] : u).s(l[0] == 1 ? u : l[1]).s(c < 2 ? l[4] : l[5]);
			}
			// The normal points along +x or +y, from the first room into the second. Room numbers
			// are stored 1-based.
			o.s(l[0] == 1 ? 10000 : 0).s(l[0] == 2 ? 10000 : 0).s(0).s(l[6] + 1).s(l[7] + 1);
		}
		for (int pass = 0; pass < 2; pass++) {
			ArrayList<int[]> list = pass == 0 ? objectList : actorList;
			o.s(list.size());
			for (Room r : rooms) {
				int n = 0;
				for (int[] b : list) {
					n += b[0] == r.index ? 1 : 0;
				}
				o.s(n);
				for (int[] b : list) {
					if (b[0] == r.index && pass == 0) {
						// Yaw is mirrored as for the start. Type 14 gets 255 in this field and all
						// other types get 200.
						o.s(b[2]).s(b[3]).s(b[6]).s((360 - b[5]) % 360).s(0).s(b[4]).s(b[4] == 14 ? 255 : 200).s(0);
					} else if (b[0] == r.index) {
						o.s(b[2]).s(b[3]).s(b[6]).s(b[4]).s(0);
					}
				}
			}
		}
		o.s((lights.size() + step - 1) / step);
		for (int i = 0; i < lights.size(); i += step) {
			o.s(lights.get(i)[0]).s(lights.get(i)[1]).s(lights.get(i)[2]);
		}
		save(name, o.s(0).toByteArray());
		System.out.println(name + ": " + rooms.size() + " rooms, " + links.size() + " portals, " + objectList.size()
				+ " objects, " + actorList.size() + " actors, " + (lights.size() + step - 1) / step + " lights, start "
				+ start[0] + "," + start[1] + " in room " + roomAt(start[0], start[1], 0).index);
	}

	/** A spot near key point p, inside a walkable room, 60 units from its walls. */
	static int[] near(int[] p, int dx, int dy) {
		for (int[] d : new int[][] { { dx, dy }, { -dx, dy }, { dx, -dy }, { -dx, -dy }, { 0, 0 } }) {
			if (roomAt(p[0] + d[0], p[1] + d[1], 60) != null) {
				return new int[] { p[0] + d[0], p[1] + d[1] };
			}
		}
		return null;
	}

	/**
	 * Orders items {x, y, type, index, yaw, z above the floor} by room as the file stores them; an
	 * item with an index lands at exactly that place: others of earlier rooms that would push it
	 * are dropped, and gaps are filled with filler items of the given type (objects 6, actors 31).
	 * Returns {room, wanted, x, y, type, yaw, z} records.
	 */
	static ArrayList<int[]> order(ArrayList<int[]> items, int first, int filler) {
		ArrayList<int[]> wanted = new ArrayList<>(), result = new ArrayList<>();
		ArrayList<LinkedList<int[]>> rest = new ArrayList<>();
		for (int i = 0; i < rooms.size(); i++) {
			rest.add(new LinkedList<>());
		}
		for (int[] b : items) {
			Room r = roomAt(b[0], b[1], 0);
			int[] e = { r.index, b[3], b[0], b[1], b[2], b[4], r.f + b[5] };
			if (b[3] >= 0) {
				wanted.add(e);
			} else {
				rest.get(r.index).add(e);
			}
		}
		wanted.sort((a, b) -> a[1] - b[1]);
		// pos is the item's place in the file. Objects count from 0 and actors from 1.
		int pos = first, w = 0;
		for (Room r : rooms) {
			for (; w < wanted.size() && wanted.get(w)[0] == r.index; w++, pos++) {
				// Before a wanted item, its room's unindexed items fill the places up to its
				// index, and filler items fill any the room cannot supply.
				for (; pos < wanted.get(w)[1]; pos++) {
					int[] e = rest.get(r.index).poll();
					result.add(e != null ? e : new int[] { r.index, -1, r.x0 + 60 + pos % 5 * 50, r.y0 + 60, filler, 0,
							r.f + (filler == 31 ? 1 : 0) });
				}
				// pos has already passed the index, so an earlier room pushed the item out of its
				// place.
				if (pos > wanted.get(w)[1]) {
					throw new RuntimeException("item " + wanted.get(w)[1] + " cannot be placed");
				}
				result.add(wanted.get(w));
			}
			// After the wanted items, the room's remaining items are added only up to the next
			// wanted index; the rest are dropped.
			for (int limit = w < wanted.size() ? wanted.get(w)[1] : 9999; !rest.get(r.index).isEmpty() && pos < limit; pos++) {
				result.add(rest.get(r.index).poll());
			}
		}
		// A wanted item whose index order disagrees with the room order is never reached.
		if (w < wanted.size()) {
			throw new RuntimeException("items out of room order");
		}
		return result;
	}

	/**
	 * Walls (cut around the portal holes), floor and ceiling of a room, with their uv pairs, in
	 * pieces of a world grid (400 units, coarser when the room would pass 138 faces or vertices).
	 */
	static void build(Room r, ArrayList<Integer> uv) {
		int mark = uv.size();
		int[] walls = { r.x0, r.x1, r.y0, r.y1 };
		// The piece size doubles (400, 800, ...) until the room fits in 138 faces and 138
		// vertices. Each retry discards this room's uv pairs so that indices stay packed.
		for (piece = 400; r.faces.isEmpty() || r.faces.size() > 138 || r.v.size() > 138; piece *= 2) {
			r.v.clear();
			r.faces.clear();
			while (uv.size() > mark) {
				uv.remove(uv.size() - 1);
			}
			for (int s = 0; s < 4; s++) {
				int at = s < 2 ? r.y0 : r.x0;
				ArrayList<int[]> holes = new ArrayList<>();
				for (int[] h : r.holes) {
					if (h[0] == s) {
						holes.add(h);
					}
				}
				holes.sort((a, b) -> a[1] - b[1]);
				// Around each hole, in order along the wall: the wall before it at full height,
				// the part above the hole, then the part below. A part of zero height adds no
				// faces.
				for (int[] h : holes) {
					quad(r, s, walls[s], at, h[1], r.f, r.c, uv);
					quad(r, s, walls[s], h[1], h[2], h[4], r.c, uv);
					quad(r, s, walls[s], h[1], h[2], r.f, h[3], uv);
					at = h[2];
				}
				quad(r, s, walls[s], at, s < 2 ? r.y1 : r.x1, r.f, r.c, uv);
			}
			quad(r, 4, r.f, r.x0, r.x1, r.y0, r.y1, uv);
			// Open-sky rooms have no ceiling, but group-0 padding rooms always keep theirs.
			if (!r.open || r.group == 0) {
				quad(r, 5, r.c, r.x0, r.x1, r.y0, r.y1, uv);
			}
		}
		// At most 138 faces, which the loop above guarantees.
		boolean[] pinned = new boolean[138];
		for (int p = 0; p < 6; p++) {
			r.planes[p] = plane(r, p, pinned);
		}
	}

	/**
	 * The rectangle u0..u1 x v0..v1 of plane n (0..3 walls: u along the wall, v = z; 4, 5 floor
	 * and ceiling: u = x, v = y) at the given coordinate, as triangles facing into the room; uv
	 * repeats every 128 units and stays non-negative.
	 */
	static void quad(Room r, int n, int at, int u0, int u1, int v0, int v1, ArrayList<Integer> uv) {
		// au and av are the axes that u and v run along. bu and bv round u0 and v0 down to a
		// multiple of 128, so uv starts at 0..99 and never goes negative.
		int au = n < 2 ? 1 : 0, av = n < 4 ? 2 : 1, bu = Math.floorDiv(u0, 128) * 128, bv = Math.floorDiv(v0, 128) * 128;
		// Textures cycle by group + level, so neighbouring groups and levels differ.
		int s = r.group + level, tex = n < 4 ? WALL[s % 5] : n == 4 ? FLOOR[s % 3] : CEIL[s % 2];
		// The offset r.index * 37 % 40 - 20 falls in -20..19; index 1 gives +17.
		int light = (n < 2 ? 210 : n < 4 ? 170 : n == 4 ? 140 : 100) + r.index * 37 % 40 - 20;
		for (int a = u0, a1; a < u1; a = a1) {
			// Pieces break on world multiples of piece, with floorDiv for negatives: with u0 =
			// -600 and piece 400 the first piece is -600..-400, then -400..0.
			a1 = Math.min(u1, Math.floorDiv(a + piece, piece) * piece);
			for (int b = v0, b1; b < v1; b = b1) {
				b1 = Math.min(v1, Math.floorDiv(b + piece, piece) * piece);
				int[][] p = new int[4][3];
				for (int i = 0; i < 4; i++) {
					p[i][n / 2] = at;
					p[i][au] = i == 1 || i == 2 ? a1 : a;
					p[i][av] = i < 2 ? b : b1;
				}
				double[] d = normal(p[0], p[1], p[2]);
				// A quad whose normal disagrees with the plane's inward normal is walked as 0, 3,
				// 2, 1.
				boolean flip = d[0] * NORM[n][0] + d[1] * NORM[n][1] + d[2] * NORM[n][2] < 0;
				int[] id = new int[4];
				for (int i = 0; i < 4; i++) {
					int[] q = p[flip ? (4 - i) % 4 : i];
					id[i] = -1;
					for (int j = 0; j < r.v.size(); j++) {
						// A corner already stored is reused, so neighbouring quads share vertices.
						id[i] = Arrays.equals(r.v.get(j), q) ? j : id[i];
					}
					if (id[i] < 0) {
						r.v.add(q);
						id[i] = r.v.size() - 1;
					}
					// 128 units map to 100: a corner at 300 with bu 256 gives 34.
					uv.add((q[au] - bu) * 100 / 128);
					uv.add((q[av] - bv) * 100 / 128);
				}
				// u is the global index of this quad's first uv pair, counted across all rooms.
				int u = uv.size() / 2 - 4;
				r.faces.add(new int[] { id[0], id[1], id[2], u, u + 1, u + 2, tex, light });
				r.faces.add(new int[] { id[0], id[2], id[3], u, u + 2, u + 3, tex, light });
			}
		}
	}

	/** A face whose first vertex lies on plane p (an unreferenced face is turned so, if needed). */
	static int plane(Room r, int p, boolean[] pinned) {
		int axis = p / 2, value = new int[] { r.x0, r.x1, r.y0, r.y1, r.f, r.c }[p];
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < r.faces.size(); i++) {
				int[] f = r.faces.get(i);
				// Pass 0 takes a face whose first vertex already lies on the plane. Pass 1 rotates
				// an unpinned face so that such a vertex comes first.
				for (int k = 0; k < (pass == 0 ? 1 : 3); k++) {
					if (r.v.get(f[k])[axis] == value && (pass == 0 || !pinned[i])) {
						pinned[i] = true;
						int[] g = f.clone();
						for (int j = 0; j < 3; j++) {
							// The rotation keeps the winding and moves the uv indices with their
							// vertices. Pinned faces are never rotated, because an earlier plane
							// relies on their first vertex.
							f[j] = g[(j + k) % 3];
							f[j + 3] = g[(j + k) % 3 + 3];
						}
						return i;
					}
				}
			}
		}
		throw new RuntimeException("no face on plane " + p);
	}
}

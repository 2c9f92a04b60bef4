/**
 * A portal between two rooms (999 = outside): its four corners, the axis of its normal
 * (1/2/3 = X/Y/Z) and the per-frame visited flag; also the clipping the renderer does. A point is
 * inside a camera-space plane {a,b,c} when a*viewX + b*viewY + c*viewZ > 0; the clips copy and
 * interpolate only view coordinates and texU/texV, never world coordinates.
 */
class Link {
	Box[] corners = new Box[4];
	short roomA;
	short roomB;
	int axis;
	boolean visited;

	// scratch polygons for the passes of clip, so no pass writes into the array it reads
	private static final Box[] passA = new Box[10];
	/**
	 * Each of the five planes adds at most one point, so a triangle grows to at most 8, which fits
	 * 10.
	 */
	private static final Box[] passB = new Box[10];

	static {
		for (int i = 0; i < 10; i++) {
			passA[i] = new Box();
			passB[i] = new Box();
		}
	}

	/**
	 * Clips the triangle in[0..2] against the five view planes into out and sets the screen
	 * position of every point left. Returns the point count, 0 when nothing is inside.
	 */
	static int clip(Box[] out, Box[] in, int[][] planes) {
		Box[] src = in;
		int count = 3;
		for (int p = 0; p < 5; p++) {
			int[] q = planes[p];
			int outside = 0;
			for (int i = 0; i < count; i++) {
				if (side(src[i], q[0], q[1], q[2]) <= 0) {
					outside++;
				}
			}
			// A point exactly on a plane counts as outside, so a triangle touching the plane only
			// along an edge is dropped.
			if (outside == count) {
				return 0;
			}
			// only planes that cut the polygon need a pass
			if (outside > 0) {
				// Passes alternate between the two scratch arrays.
				Box[] dst = src == passA ? passB : passA;
				count = clipPlane(dst, src, count, q[0], q[1], q[2]);
				src = dst;
			}
		}
		for (int i = 0; i < count; i++) {
			// When no plane cut the triangle, src is still in and is copied into out.
			if (src != out) {
				copy(out[i], src[i]);
			}
			ActionHandler.projectToScreen(out[i]);
		}
		return count;
	}

	/** Keeps the part right of the column 160 - bound. */
	static int clipLeft(Box[] out, Box[] in, int bound, int count) {
		// The plane scale*viewX + bound*viewZ > 0 means viewX * scale / viewZ > -bound, that is,
		// screen x > 160 - bound.
		return clipPlane(out, in, count, GameWorld.scale, 0, bound);
	}

	/** Keeps the part left of the column 160 + bound. */
	static int clipRight(Box[] out, Box[] in, int bound, int count) {
		return clipPlane(out, in, count, -GameWorld.scale, 0, bound);
	}

	/** GameWorld.findTarget passes the bottom distance here: keeps the part above the row 90 + bound. */
	static int clipTop(Box[] out, Box[] in, int bound, int count) {
		// scale*viewY + bound*viewZ > 0 means 90 - viewY * scale / viewZ < 90 + bound.
		return clipPlane(out, in, count, 0, GameWorld.scale, bound);
	}

	/** GameWorld.findTarget passes the top distance here: keeps the part below the row 90 - bound. */
	static int clipBottom(Box[] out, Box[] in, int bound, int count) {
		return clipPlane(out, in, count, 0, -GameWorld.scale, bound);
	}

	private static long side(Box p, int a, int b, int c) {
		return (long) a * p.viewX + (long) b * p.viewY + (long) c * p.viewZ;
	}

	private static void copy(Box to, Box from) {
		to.viewX = from.viewX;
		to.viewY = from.viewY;
		to.viewZ = from.viewZ;
		to.texU = from.texU;
		to.texV = from.texV;
	}

	/** One Sutherland-Hodgman pass of the polygon in[0..count-1] against {a,b,c} into out. */
	private static int clipPlane(Box[] out, Box[] in, int count, int a, int b, int c) {
		int n = 0;
		// Starting from the last point closes the polygon. count must be at least 1.
		Box prev = in[count - 1];
		long prevSide = side(prev, a, b, c);
		for (int i = 0; i < count; i++) {
			Box cur = in[i];
			long curSide = side(cur, a, b, c);
			if (curSide > 0 != prevSide > 0) {
				// the cut is always measured from the inside point, so shared edges cut alike
				if (curSide > 0) {
					// num / den is the fraction of the way from the inside point to the crossing,
					// between 0 and 1.
					cut(out[n++], cur, prev, curSide, curSide - prevSide);
				} else {
					cut(out[n++], prev, cur, prevSide, prevSide - curSide);
				}
			}
			if (curSide > 0) {
				copy(out[n++], cur);
			}
			prev = cur;
			prevSide = curSide;
		}
		return n;
	}

	/** to = p + (q - p) * num / den. */
	private static void cut(Box to, Box p, Box q, long num, long den) {
		to.viewX = p.viewX + (int) ((q.viewX - p.viewX) * num / den);
		to.viewY = p.viewY + (int) ((q.viewY - p.viewY) * num / den);
		to.viewZ = p.viewZ + (int) ((q.viewZ - p.viewZ) * num / den);
		to.texU = p.texU + (int) ((q.texU - p.texU) * num / den);
		to.texV = p.texV + (int) ((q.texV - p.texV) * num / den);
	}
}

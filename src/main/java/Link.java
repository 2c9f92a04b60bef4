/**
 * A portal between two rooms (999 = outside): its four corners, the axis of its normal
 * (1/2/3 = X/Y/Z) and the per-frame visited flag; also the clipping the renderer does.
 */
class Link {
	Box[] corners = new Box[4];
	short roomA;
	short roomB;
	int axis;
	boolean visited;

	static int clip(Box[] out, Box[] in, int[][] planes) {
		return 0;
	}

	static int clipLeft(Box[] out, Box[] in, int bound, int count) {
		return 0;
	}

	static int clipRight(Box[] out, Box[] in, int bound, int count) {
		return 0;
	}

	static int clipTop(Box[] out, Box[] in, int bound, int count) {
		return 0;
	}

	static int clipBottom(Box[] out, Box[] in, int bound, int count) {
		return 0;
	}
}

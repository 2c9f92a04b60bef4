/** The software rasterizer: draws into GameWorld.screenBuffer (320 wide, rows 0..177 shown). */
class ScreenState {
	static int flags;
	static int pixelsDrawn;

	static void drawFlatTriangle(Box a, Box b, Box c, boolean blend) {
	}

	static void drawTexturedTriangle(Box a, Box b, Box c) {
	}

	static void drawLitTriangle(Box a, Box b, Box c) {
	}

	static void drawActorTriangle(Box a, Box b, Box c) {
	}

	static void drawParticle(int[] particle, int[][] planes) {
	}

	static void drawEffect(int frame, int x, int y, int z, int[][] planes) {
	}
}

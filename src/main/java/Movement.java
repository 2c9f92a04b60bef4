/** Walking, gravity, walls, portals, solid objects and lifts; the difficulty in mode. */
class Movement {
	static byte mode;

	static void move(Player actor) {
	}

	static void steer(Player actor, int x, int y, int a, int b) {
	}

	static boolean collides(Player a, Player b) {
		return false;
	}
}

/**
 * Cutscenes and the back key after a popup. A level script starts a cutscene by setting cutscene
 * (level 10 does it at three spots; target is what it would look at, the scripts only set -1: none).
 * From the next frame it is active: LizardCanvas holds the actors, draws letterbox bars and ignores
 * held keys, and Session drives the camera (GameWorld.updateCamera leaves it alone): it rises a
 * little over the player's eyes and turns once around in FRAMES frames (about 3.5 s), then ends by
 * itself. While it runs pending is set, so the back key reaches handle(), which ends it earlier.
 */
class Session {
	static final int FRAMES = 45;
	static boolean cutscene;
	static boolean active;
	static boolean pending;
	static int target;
	// frames the running cutscene has shown
	static int frame;

	/** Starts the cutscene a script asked for. */
	static void begin() {
		// A request made while a cutscene runs is ignored; cutscene stays set until handle()
		// clears it.
		if (cutscene && !active) {
			active = true;
			pending = true;
			frame = 0;
		}
	}

	/** Moves the camera of a running cutscene: 8 degrees a frame, up to 11 units up and back. */
	static void step() {
		if (!active) {
			return;
		}
		Player player = GameWorld.actors[0];
		frame++;
		// 2293760 is 35 << 16, 35 units above the feet.
		int eye = player.posZ + 2293760;
		// The camera rises half a unit a frame up to frame 22 and then sinks back; 22 << 15 is 11
		// units.
		int z = eye + (Math.min(frame, FRAMES - frame) << 15);
		// It stays 4 units under the ceiling, but never goes below the eye.
		int top = GameWorld.rooms[player.room].maxZ - 262144;
		if (z > top) {
			z = Math.max(top, eye);
		}
		GameWorld.cameraRoom = player.room;
		GameWorld.cameraPos[0] = player.posX;
		GameWorld.cameraPos[1] = player.posY;
		GameWorld.cameraPos[2] = z;
		// 45 frames of 8 degrees are 360, one full turn.
		GameWorld.cameraYaw = (GameWorld.cameraYaw + 8) % 360;
		if (frame >= FRAMES) {
			handle();
		}
	}

	static void load(int level) {
		reset();
	}

	/** No cutscene, nothing pending. */
	static void reset() {
		cutscene = false;
		active = false;
		pending = false;
		frame = 0;
	}

	static void release() {
		reset();
	}

	/** The back key: clears pending and ends a running cutscene, the view back where it was. */
	static void handle() {
		pending = false;
		if (active) {
			// This undoes the 8 * frame degrees turned, kept in 0..359 because % can be negative.
			GameWorld.cameraYaw = ((GameWorld.cameraYaw - 8 * frame) % 360 + 360) % 360;
			cutscene = false;
			active = false;
		}
	}
}

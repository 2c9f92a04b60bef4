/** The cutscenes of a level and the back key after a popup. */
class Session {
	static boolean cutscene;
	static boolean active;
	static boolean pending;
	static int target;

	static void begin() {
	}

	static void end() {
	}

	static void load(int level) {
	}

	static void reset() {
	}

	static void release() {
	}

	static void handle() {
		pending = false;
	}
}

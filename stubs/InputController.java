import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside purchase and activation overlay. It answers unpaid: the game stays
 * restricted. It draws nothing and takes no keys.
 */
class InputController {
	static void init(LizardCanvas canvas, BitmapFont font) {
	}

	/** Unpaid: the game stays restricted whatever it held before. */
	static boolean latch(boolean restricted) {
		return true;
	}

	static boolean shouldExit() {
		return false;
	}

	static boolean skipRequested(boolean allowed) {
		return false;
	}

	static boolean isBusy() {
		return false;
	}

	static boolean isMenuPending() {
		return false;
	}

	static boolean paintOverlay(Graphics g) {
		return false;
	}

	static boolean consumeKey(int code) {
		return false;
	}

	static boolean consumeRelease(int code) {
		return false;
	}

	static void clear() {
	}
}

/** Runs the MIDlet in this JVM with MicroEmulator's display-less runner and types keys into it. */
class GameHarness {
	static void start() throws Exception {
		if (NET_Lizard.canvas == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "NET_Lizard" });
			waitFor("the canvas", () -> NET_Lizard.canvas != null);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + " state=" + MenuScreen.state + "/" + MenuScreen.lastState + " screen=" + LizardCanvas.screenState + " key=" + NET_Lizard.canvas.lastKey);
	}

	/** A key pressed and released as the phone reports it (-1..-7, 35, 42, 48..57). */
	static void press(int key) throws Exception {
		NET_Lizard.canvas.keyPressed(key);
		Thread.sleep(120);
		NET_Lizard.canvas.keyReleased(key);
		Thread.sleep(120);
	}
}

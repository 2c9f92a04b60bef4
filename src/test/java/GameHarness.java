/** Runs the MIDlet in this JVM with MicroEmulator's display-less runner and types keys into it. */
class GameHarness {
	static void start() throws Exception {
		if (NET_Lizard.canvas == null) {
			// Runs once per JVM: the canvas is static, so later tests reuse the running MIDlet.
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "NET_Lizard" });
			waitFor("the canvas", () -> NET_Lizard.canvas != null);
		}
	}

	/** From a first launch through the intro and "No" to the sound question to the main menu. */
	static void toMainMenu() throws Exception {
		start();
		// Key 53, the 5 key, is pressed only while the intro's progress is within 102..124.
		waitFor("the intro", () -> LizardCanvas.frames != null && MenuScreen.progress > 101 && MenuScreen.progress < 125);
		press(53);
		waitFor("the sound question", () -> !LizardCanvas.loading && MenuScreen.lastState == 0);
		press(53);
		waitFor("the main menu", () -> MenuScreen.lastState == 1);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// 600 polls of 50 ms, about 30 seconds before the test fails.
		for (int i = 0; i < 600; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + " in menu state " + MenuScreen.state + " last " + MenuScreen.lastState + " loading " + LizardCanvas.loading + " progress " + MenuScreen.progress + " key " + NET_Lizard.canvas.lastKey);
	}

	/** A key pressed and released as the phone reports it (-1..-7, 35, 42, 48..57). */
	static void press(int key) throws Exception {
		NET_Lizard.canvas.keyPressed(key);
		// The pauses let the game loop see the key down and then up.
		Thread.sleep(120);
		NET_Lizard.canvas.keyReleased(key);
		Thread.sleep(120);
	}

	/** Moves the highlight down to a row of the open menu and opens it. */
	static void select(int row) throws Exception {
		// There is no time limit here: a row the highlight never reaches keeps this loop running.
		while (MenuScreen.selected != row) {
			press(-2);
		}
		press(53);
	}

	/** The menu row showing a text. */
	static int row(String text) {
		for (int i = 0; i < MenuScreen.entryCount; i++) {
			if (MenuScreen.items[i].startsWith(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Plays on until the level is loaded, then holds the loop as hiding the screen does. */
	static void holdLevel(int level) throws Exception {
		waitFor("level " + level, () -> LizardCanvas.gameState == level && !MenuScreen.transitioning && !LizardCanvas.paused);
		Thread.sleep(300);
		NET_Lizard.canvas.hideNotify();
		Thread.sleep(200);
	}
}

import javax.microedition.lcdui.Canvas;

/** A full-screen 320x240 canvas; key codes reach LizardCanvas as -1..-7 and the digit, * and # codes. */
public abstract class GameScreen extends Canvas {
	GameScreen() {
		setFullScreenMode(true);
	}

	static int translateKey(int key) {
		// Key codes pass through unchanged.
		return key;
	}
}

import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the canvas once and ends the program on exit. */
public class NET_Lizard extends MIDlet {
	static LizardCanvas canvas;
	static NET_Lizard midlet;

	protected void startApp() {
		// startApp runs again after every resume; the null check keeps one canvas and one game.
		if (canvas == null) {
			midlet = this;
			canvas = new LizardCanvas();
			canvas.startGame();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	static void exit() {
		midlet.notifyDestroyed();
	}
}

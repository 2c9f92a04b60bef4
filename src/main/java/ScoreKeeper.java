/** Music, sound and vibration through MMAPI. */
class ScoreKeeper {
	static javax.microedition.media.Player player;
	static int volume;
	static int refresh;

	static void init(LizardCanvas canvas) {
	}

	static void refresh() {
	}

	static void playTrack(String name, int slot) {
	}

	static void stopTrack(int slot) {
	}

	static void playLevel(int level) {
	}

	static void stop() {
	}

	static void resume() {
	}

	static void preload() {
	}
}

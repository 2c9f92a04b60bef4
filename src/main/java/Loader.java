/** Feeds the acceleration sensor (JSR-256) to LizardCanvas.setView. */
class Loader {
	static void load() {
	}
}

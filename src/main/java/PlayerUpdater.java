/** The enemies' animation: state and step to the model frame shown. */
class PlayerUpdater {
	static void update(Player actor) {
	}
}

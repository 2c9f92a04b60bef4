/**
 * The enemies' animation: state and animStep to the model frame shown. Frames 5..9 are never
 * shown, except by the type-7 machine (0 at rest, 9..21 through its sweep in state 2).
 */
class PlayerUpdater {
	static void update(Player actor) {
		if (actor.type == 7) {
			if (actor.state == 2) {
				actor.frame = 9 + actor.animStep;
				// animStep 0..12 gives frames 9..21; after 13 steps the sweep ends and the machine
				// rests.
				if (++actor.animStep > 12) {
					actor.state = 0;
					actor.animStep = 0;
				}
			} else {
				actor.frame = 0;
			}
		} else if (actor.state == 4 || actor.state == 6) {
			// dying from animStep -1: 12..16, then the corpse; the boss staggers in state 4 (12..14)
			actor.animStep++;
			actor.frame = Math.min(12 + actor.animStep, actor.type == 5 && actor.state == 4 ? 14 : 16);
		} else if (actor.dead) {
			// the turret has no death animation
			actor.frame = 0;
		} else if (actor.animStep >= 100) {
			// an attack (trigger sets 100): 10, 10, 11, 11
			actor.frame = actor.animStep < 102 ? 10 : 11;
			if (++actor.animStep > 103) {
				actor.animStep = 0;
			}
		} else if (actor.moveDir[0] != 0 || actor.moveDir[1] != 0) {
			// Walking cycles animStep through 0..7, so each of frames 1..4 shows for two ticks.
			actor.animStep = actor.animStep + 1 & 7;
			actor.frame = 1 + (actor.animStep >> 1);
		} else {
			actor.frame = 0;
		}
	}
}

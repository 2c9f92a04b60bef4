import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Music, sound and vibration through MMAPI. One player plays one MIDI track at a time (/mm0.mid ..
 * /mm5.mid); slot 0 is the only slot the callers use. soundMode is the sound mode LizardCanvas
 * sets before playing: 0 = music mode (tracks loop), -1 = sound-effects mode (a track plays once,
 * as the shots do). volumeLevel is the volume 0..100 in tens (save byte 0, default 60). Every call
 * catches its failures, so the game runs on where there is no audio device.
 */
class ScoreKeeper {
	static javax.microedition.media.Player player;
	static int soundMode;
	static int volumeLevel = 60;
	/** The track the player holds. */
	private static String track;

	/** Creates the player of the first track, unstarted; player is set even when that fails. */
	static void init(LizardCanvas canvas) {
		try {
			// Only realized here, not started, so a player exists before the first playTrack or
			// refresh.
			player = Manager.createPlayer(ScoreKeeper.class.getResourceAsStream("/mm0.mid"), "audio/midi");
			player.realize();
		} catch (Exception e) {
			try {
				// The tone device is used only when no MIDI player was created, so the later calls
				// still have a player to act on.
				if (player == null) {
					player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
				}
			} catch (Exception e2) {
			}
		}
	}

	/** Applies volumeLevel to the player's volume. */
	static void refresh() {
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevel);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the track name from its beginning, looping in music mode; the player is replaced only
	 * when the track changes (shots replay the same one).
	 */
	static void playTrack(String name, int slot) {
		stopTrack(slot);
		try {
			if (!name.equals(track)) {
				stop();
				player = Manager.createPlayer(ScoreKeeper.class.getResourceAsStream(name), "audio/midi");
				player.realize();
				player.prefetch();
				track = name;
			}
			player.setMediaTime(0);
			// -1 loops without end in music mode; 1 plays the track once.
			player.setLoopCount(soundMode == 0 ? -1 : 1);
			// Applied on every start, because a newly created player does not carry the previous
			// player's volume.
			refresh();
			player.start();
		} catch (Exception e) {
		}
	}

	static void stopTrack(int slot) {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Plays the track of level n, mapped as LizardCanvas.playMusic does: (n - 1) % 6, level 16 ->
	 * track 5. Level 0 has no track: the music playing goes on.
	 */
	static void playLevel(int n) {
		// Levels 1..6 give tracks 0..5 and level 7 gives 0 again; level 0 gives -1, so nothing is
		// started.
		int track = (n - 1) % 6;
		if (n == 16) {
			track = 5;
		}
		if (track >= 0) {
			playTrack("/mm" + track + ".mid", 0);
		}
	}

	/** At exit: stops and frees the player. */
	static void stop() {
		stopTrack(0);
		try {
			// Cleared so the next playTrack builds a new player instead of restarting the closed
			// one.
			track = null;
			player.close();
		} catch (Exception e) {
		}
	}

	/** Music switched off: silences the track playing. */
	static void silence() {
		stopTrack(0);
	}

	/** The player was hit with vibration on: a short vibration. */
	static void vibrate() {
		try {
			// Display.vibrate takes milliseconds.
			Display.getDisplay(NET_Lizard.midlet).vibrate(150);
		} catch (Exception e) {
		}
	}
}

/*
 * Covers three platform paths. Sound calls run without audio, and a menu row steps the volume. A
 * cutscene is started by walking onto a spot and ended by a timer or the back key. The tilt
 * reading comes from a file through the sensor connection and Loader.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** Volume steps and sound calls, cutscenes, and the tilt sensor stand-in through Loader. */
public class PlatformTest {

	@Test
	public void volumeStepsAndSoundCallsNeverThrow() {
		// With no argument the player must still be set, so every later sound call has an object
		// to act on.
		ScoreKeeper.init(null);
		assertNotNull("player set even without audio", ScoreKeeper.player);
		ScoreKeeper.soundMode = -1;
		ScoreKeeper.playLevel(3);
		ScoreKeeper.soundMode = 0;
		ScoreKeeper.playLevel(16);
		ScoreKeeper.playTrack("/mm0.mid", 0);
		ScoreKeeper.refresh();
		ScoreKeeper.stopTrack(0);
		ScoreKeeper.silence();
		ScoreKeeper.vibrate();
		ScoreKeeper.stop();
		assertNotNull(ScoreKeeper.player);

		// a type-1 row (Volume) selected; in the menu with no level reached, turning music on plays nothing
		MenuScreen.state = 0;
		MenuScreen.entryTypes = new byte[] { 1 };
		MenuScreen.selected = 0;
		LizardCanvas.gameState = 0;
		LizardCanvas.maxLevel = 0;
		LizardCanvas.musicEnabled = true;
		ScoreKeeper.volumeLevel = 90;
		// Volume moves in steps of 10 and wraps: from 90, Up gives 100, then 0 with music off,
		// then 10 and 20 with music on again. Down from 20 retraces 10, 0, 100, 90.
		int[] up = { 100, 0, 10, 20 };
		boolean[] upOn = { true, false, true, true };
		for (int i = 0; i < up.length; i++) {
			MenuScreen.incrementValue();
			assertEquals(up[i], ScoreKeeper.volumeLevel);
			assertEquals(upOn[i], LizardCanvas.musicEnabled);
		}
		int[] down = { 10, 0, 100, 90 };
		boolean[] downOn = { true, false, true, true };
		for (int i = 0; i < down.length; i++) {
			MenuScreen.decrementValue();
			assertEquals(down[i], ScoreKeeper.volumeLevel);
			assertEquals(downOn[i], LizardCanvas.musicEnabled);
		}
	}

	@Test
	public void cutsceneRunsHoldsAndEnds() throws Exception {
		PlayTest.newGame();
		GameWorld.loadStage(10);
		Player player = GameWorld.actors[0];
		int yaw = GameWorld.cameraYaw;

		// level 10's first spot starts it and enables the emitter above object 51
		player.posX = -5432 << 16;
		player.posY = 4508 << 16;
		ActionHandler.resetPlayer(player);
		int frames = 0;
		while (frames < 200) {
			PlayTest.frames(1);
			// The first frame is never taken as the end, because the session may only start during
			// it.
			if (frames > 0 && !Session.active) {
				break;
			}
			frames++;
			if (frames == 10) {
				assertTrue(Session.cutscene);
				assertTrue("back key goes to Session", Session.pending);
				assertEquals(player.posX, GameWorld.cameraPos[0]);
				assertTrue("camera risen", GameWorld.cameraPos[2] > player.posZ + (35 << 16));
				assertTrue("camera turned", GameWorld.cameraYaw != yaw);
			}
		}
		// The session ends by itself while the loop counts between 30 and 60 frames, and the
		// camera yaw is restored afterwards.
		assertTrue("held about 3 s, then ended by itself: " + frames, frames >= 30 && frames <= 60);
		assertFalse(Session.cutscene);
		assertFalse(Session.pending);
		assertEquals(yaw, GameWorld.cameraYaw);
		assertFalse(GameWorld.objects[51].disabled);
		boolean shown = false;
		for (int[] effect : GameWorld.effectSlots) {
			shown |= effect[4] > 0 && effect[3] == 6;
		}
		assertTrue("the emitter's effect shows", shown);
		int x = player.posX;
		int y = player.posY;
		// Five steps forward that change the position show the cutscene no longer holds the
		// player.
		for (int i = 0; i < 5; i++) {
			GameWorld.moveForward();
			PlayTest.frames(1);
		}
		assertTrue("play goes on", player.posX != x || player.posY != y);

		// the back key ends the next one earlier
		player.posX = GameWorld.objects[52].posX;
		player.posY = GameWorld.objects[52].posY;
		ActionHandler.resetPlayer(player);
		PlayTest.frames(6);
		assertTrue(Session.active);
		// With menu state 0, onBack routes the back key to the running session and ends it at
		// once.
		MenuScreen.state = 0;
		MenuScreen.onBack();
		assertFalse(Session.active);
		assertFalse(Session.cutscene);
		assertFalse(Session.pending);
		assertEquals(yaw, GameWorld.cameraYaw);
		// One more frame must not start the session again from the same spot.
		PlayTest.frames(1);
		assertFalse(Session.active);
	}

	@Test
	public void tiltSettingReachesTheView() throws Exception {
		File file = File.createTempFile("tilt", ".txt");
		// The sensor connection reads this file on each poll, so rewriting it changes the tilt
		// while the game runs.
		System.setProperty("lizard.tilt", file.getPath());
		write(file, "490 -2000 981");
		Class.forName("javax.microedition.sensor.DataListener");
		Loader.load();
		waitFor(199, -400);
		write(file, "-300 100 0");
		waitFor(-122, 40);
		// With the file gone, every read gives 0 0 0 and the view returns to the centre.
		file.delete();
		waitFor(0, 0);
	}

	static void write(File file, String text) throws Exception {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	/** The view reaches x, y (give or take 1) within 3 s. */
	static void waitFor(int x, int y) throws Exception {
		// Polls at most 60 times, 50 ms apart, which is the 3 s in the comment above.
		for (int i = 0; i < 60 && (Math.abs(LizardCanvas.viewX - x) > 1 || Math.abs(LizardCanvas.viewY - y) > 1); i++) {
			Thread.sleep(50);
		}
		assertEquals(x, LizardCanvas.viewX, 1);
		assertEquals(y, LizardCanvas.viewY, 1);
	}
}

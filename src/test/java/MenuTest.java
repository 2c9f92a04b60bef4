import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up to the main menu, the menus, and a setting that outlives the program. */
public class MenuTest {
	static void select(int row) throws Exception {
		while (MenuScreen.selected != row) {
			GameHarness.press(-2);
		}
		GameHarness.press(53);
	}

	@Test
	public void startsToTheMainMenuAndKeepsAChangedSettingForTheNextStart() throws Exception {
		GameHarness.start();
		GameHarness.waitFor("the intro", () -> LizardCanvas.frames != null && MenuScreen.progress < 125);
		assertTrue("first launch writes the defaults", RecordStore.data[13] == 1 && ScoreKeeper.refresh == 60);
		GameHarness.press(53);
		GameHarness.waitFor("the sound question", () -> !LizardCanvas.loading && MenuScreen.lastState == 0);
		assertEquals(LizardCanvas.texts[15], LizardCanvas.texts[MenuScreen.menuId]);
		GameHarness.press(53);
		GameHarness.waitFor("the main menu", () -> MenuScreen.lastState == 1);
		assertEquals("New game", MenuScreen.items[0]);
		assertEquals("Exit", MenuScreen.items[MenuScreen.entryCount - 1]);
		GameHarness.press(-1);
		assertEquals("Up wraps to the last row", MenuScreen.entryCount - 1, MenuScreen.selected);

		select(4);
		GameHarness.waitFor("Options", () -> MenuScreen.lastState == 3);
		assertEquals(LizardCanvas.texts[16], MenuScreen.items[0]);
		// "No" to the sound question set the volume to 0; Right turns it up to 10 and music on
		GameHarness.press(-4);
		assertEquals(10, ScoreKeeper.refresh);
		assertTrue(LizardCanvas.musicEnabled);
		GameHarness.waitFor("the music to start", () -> ScoreKeeper.player != null && LizardCanvas.screenState == -1);
		GameHarness.press(35);
		GameHarness.waitFor("the main menu again", () -> MenuScreen.lastState == 1);

		select(MenuScreen.entryCount - 1);
		GameHarness.waitFor("the exit question", () -> MenuScreen.lastState == 8);
		select(1);
		GameHarness.waitFor("the end of the game loop", () -> !NET_Lizard.canvas.gameThread.isAlive());

		// the next start reads the saved array back from RMS
		java.util.Arrays.fill(RecordStore.data, (byte) 0);
		ScoreKeeper.refresh = 0;
		RecordStore.loadPending = true;
		GameWorld.setupSoundAndFlags(false, true);
		assertFalse(LizardCanvas.firstLaunch);
		assertEquals(10, ScoreKeeper.refresh);
	}
}

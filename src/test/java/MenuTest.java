/*
 * Starts the game, walks the main menu, Help, About and Options by key, and then exits. A volume
 * and a tilt setting changed on the way must come back when the saved array is read again. The
 * harness and the game share static state, so each check relies on the screens reached before it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up to the main menu, the menus, and a setting that outlives the program. */
public class MenuTest {
	@Test
	public void startsToTheMainMenuAndKeepsAChangedSettingForTheNextStart() throws Exception {
		GameHarness.start();
		GameHarness.waitFor("the intro", () -> LizardCanvas.frames != null && MenuScreen.progress > 101 && MenuScreen.progress < 125);
		// A first launch writes its defaults into the record array before the menu shows.
		assertTrue("first launch writes the defaults", RecordStore.data[13] == 1 && ScoreKeeper.volumeLevel == 60);
		GameHarness.toMainMenu();
		assertEquals(LizardCanvas.texts[14], LizardCanvas.texts[MenuScreen.titleId]);
		assertEquals("New game", MenuScreen.items[0]);
		assertEquals("Exit", MenuScreen.items[MenuScreen.entryCount - 1]);
		GameHarness.press(-1);
		assertEquals("Up wraps to the last row", MenuScreen.entryCount - 1, MenuScreen.selected);
		GameHarness.select(GameHarness.row("Help"));
		GameHarness.waitFor("Help", () -> MenuScreen.lastState == 14 && MenuScreen.listMode);
		GameHarness.press(-2);
		assertEquals("Down scrolls the text", 1, MenuScreen.scrollOffset);
		GameHarness.press(35);
		GameHarness.waitFor("the main menu", () -> MenuScreen.lastState == 1);
		GameHarness.select(GameHarness.row("About"));
		GameHarness.waitFor("About", () -> MenuScreen.lastState == 15 && MenuScreen.listMode);
		assertEquals("the text fits", MenuScreen.entryCount, MenuScreen.visibleRows);
		// Drawing the About list into an off-screen 320×240 image must not throw when all its rows
		// fit.
		MenuScreen.drawTextList(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
		GameHarness.press(-7);
		GameHarness.waitFor("the main menu", () -> MenuScreen.lastState == 1);

		GameHarness.select(GameHarness.row("Options"));
		GameHarness.waitFor("Options", () -> MenuScreen.lastState == 3);
		assertEquals(LizardCanvas.texts[16], MenuScreen.items[0]);
		// "No" to the sound question set the volume to 0; Right turns it up to 10 and music on
		GameHarness.press(-4);
		assertEquals(10, ScoreKeeper.volumeLevel);
		assertTrue(LizardCanvas.musicEnabled);
		// Music starts only after the menu hands control back, hence the wait rather than an
		// immediate check.
		GameHarness.waitFor("the music to start", () -> ScoreKeeper.player != null && LizardCanvas.screenState == -1);
		GameHarness.select(GameHarness.row(LizardCanvas.texts[30]));
		assertFalse("5 on the Tilt row turns tilt off", LizardCanvas.tiltControl);
		GameHarness.press(35);
		GameHarness.waitFor("the main menu again", () -> MenuScreen.lastState == 1);
		// cameraPos values change only if the backdrop pans, and without tilt nothing else moves
		// it.
		int start = GameWorld.cameraPos[1];
		Thread.sleep(500);
		assertNotEquals("without tilt the level-0 backdrop pans by itself", start, GameWorld.cameraPos[1]);

		GameHarness.select(MenuScreen.entryCount - 1);
		GameHarness.waitFor("the exit question", () -> MenuScreen.lastState == 8);
		GameHarness.select(1);
		// Exiting ends the game thread, which happens only after the settings have been written.
		GameHarness.waitFor("the end of the game loop", () -> !NET_Lizard.canvas.gameThread.isAlive());

		// the next start reads the saved array back from RMS
		java.util.Arrays.fill(RecordStore.data, (byte) 0);
		// The volume is zeroed so that reading 10 afterwards can only come from the stored array.
		ScoreKeeper.volumeLevel = 0;
		// Without this flag the load is skipped and the cleared array would stand.
		RecordStore.loadPending = true;
		GameWorld.setupSoundAndFlags(false, true);
		assertFalse(LizardCanvas.firstLaunch);
		assertEquals(10, ScoreKeeper.volumeLevel);
		assertFalse(LizardCanvas.tiltControl);
	}
}

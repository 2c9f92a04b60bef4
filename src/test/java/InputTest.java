/*
 * Drives the running game through touch and key input and checks what each gesture does. A tap
 * ends the intro and answers nothing on the sound question. A tap on a menu row selects it and a
 * second tap opens it. A tap in the right soft-key area goes back, and the buy row leaves the game
 * restricted. After a new game, the held level is paused under the in-game menu. Every step starts
 * from the state the one before left on the shared canvas.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Touch on the menus, the unpaid buy row, and hiding the game during play. */
public class InputTest {
	/**
	 * Press and release at one point, with a sleep after each so the game loop runs between the
	 * two events.
	 */
	static void tap(int x, int y) throws Exception {
		NET_Lizard.canvas.pointerPressed(x, y);
		Thread.sleep(150);
		NET_Lizard.canvas.pointerReleased(x, y);
		Thread.sleep(150);
	}

	@Test
	public void touchTheBuyRowAndHiding() throws Exception {
		GameHarness.start();
		GameHarness.waitFor("the intro", () -> LizardCanvas.frames != null && MenuScreen.progress > 101 && MenuScreen.progress < 125);
		tap(160, 120);
		GameHarness.waitFor("a tap ends the intro", () -> !LizardCanvas.loading && MenuScreen.lastState == 0);
		assertEquals("and selects nothing on the sound question", 0, MenuScreen.selected);
		GameHarness.press(53);
		GameHarness.waitFor("the main menu", () -> MenuScreen.lastState == 1);
		int options = GameHarness.row("Options");
		// The centre of the Options row: rows start at listTop and are counted from the first row
		// shown, so with scrollOffset 0, row 2 lands at listTop + 2.5 rowHeight.
		int y = MenuScreen.listTop + (options - MenuScreen.scrollOffset) * MenuScreen.rowHeight + MenuScreen.rowHeight / 2;
		tap(160, y);
		assertEquals("a first tap selects the row", options, MenuScreen.selected);
		assertEquals(1, MenuScreen.lastState);
		tap(160, y);
		GameHarness.waitFor("a second tap opens it", () -> MenuScreen.lastState == 3);
		tap(300, 225);
		GameHarness.waitFor("the right soft-key area goes back", () -> MenuScreen.lastState == 1);

		GameHarness.select(GameHarness.row(LizardCanvas.texts[4]));
		Thread.sleep(300);
		assertTrue("buying leaves the game restricted", LizardCanvas.cheatEntered);
		assertEquals(LizardCanvas.texts[4], MenuScreen.items[GameHarness.row(LizardCanvas.texts[4])]);

		GameHarness.select(0);
		GameHarness.waitFor("Difficulty", () -> MenuScreen.lastState == 5);
		GameHarness.select(0);
		GameHarness.holdLevel(1);
		assertTrue(MenuScreen.visible && LizardCanvas.paused);
		GameHarness.waitFor("the in-game menu", () -> MenuScreen.lastState == 2);
		assertEquals(LizardCanvas.texts[3], MenuScreen.items[0]);
		// A running clock would move within 300 ms, so an unchanged elapsedTime shows the pause
		// holds.
		int time = LizardCanvas.elapsedTime;
		Thread.sleep(300);
		assertEquals("paused", time, LizardCanvas.elapsedTime);
	}
}

/*
 * Covers the survival record table in two ways. A hand-written table checks the ranking directly.
 * A played run checks the reset, the waves, the name grid after a death and a restart when the
 * time ranks nowhere. The table lives in the shared record array, written and read by the record
 * and name helpers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Survival: waves, a record entered with the name grid, a time that ranks nowhere, the reset. */
public class SurvivalTest {
	/**
	 * Row r takes 12 bytes from 330 + 12r: a 10-byte name padded with zeros, then the minutes and
	 * the seconds.
	 */
	static void record(int row, String name, int minutes, int seconds) {
		for (int k = 0; k < 10; k++) {
			RecordStore.data[330 + row * 12 + k] = (byte) (k < name.length() ? name.charAt(k) : 0);
		}
		RecordStore.data[340 + row * 12] = (byte) minutes;
		RecordStore.data[341 + row * 12] = (byte) seconds;
	}

	static String name(int row) {
		// trim drops the zero padding, since String.trim removes every char up to a space.
		return new String(RecordStore.data, 330 + row * 12, 10).trim();
	}

	@Test
	public void longerTimesRankHigherAndTheLastRecordDrops() {
		for (int row = 0; row < 5; row++) {
			record(row, "r" + row, 10 - 2 * row, 0);
		}
		// 5:30 falls between the 6- and 4-minute rows, so it goes in at row 3 and the 2-minute
		// record drops off.
		LizardCanvas.gameTime = 5 * 60000 + 30000;
		// With false the call only tells whether the time would rank; with true it writes the row.
		assertTrue(MenuScreen.recordScore(false));
		MenuScreen.nameBuffer = "new";
		MenuScreen.recordScore(true);
		assertEquals("r0 r1 r2 new r3", name(0) + " " + name(1) + " " + name(2) + " " + name(3) + " " + name(4));
		assertEquals(5, RecordStore.data[340 + 3 * 12]);
		assertEquals(30, RecordStore.data[341 + 3 * 12]);
		LizardCanvas.gameTime = 60000;
		assertFalse("one minute beats no record", MenuScreen.recordScore(false));
	}

	static void die(int millis) throws Exception {
		LizardCanvas.elapsedTime = millis;
		GameWorld.killPlayer(GameWorld.actors[0]);
		// Waits at most 80 frames for either a respawn or the name grid (state 18).
		for (int i = 0; i < 80 && GameWorld.actors[0].dead && MenuScreen.state != 18; i++) {
			PlayTest.frames(1);
		}
	}

	@Test
	public void survivalRecordsAndTheirReset() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.select(GameHarness.row("Options"));
		GameHarness.waitFor("Options", () -> MenuScreen.lastState == 3);
		GameHarness.select(GameHarness.row("Reset records"));
		GameHarness.waitFor("the question", () -> MenuScreen.lastState == 9);
		GameHarness.select(1);
		GameHarness.waitFor("the cleared title", () -> MenuScreen.lastState == 16);
		assertEquals("", name(0));
		GameHarness.press(53);
		GameHarness.waitFor("Options", () -> MenuScreen.lastState == 3);
		GameHarness.press(35);

		GameHarness.waitFor("the main menu", () -> MenuScreen.lastState == 1);
		GameHarness.select(GameHarness.row("Survival"));
		GameHarness.holdLevel(1);
		assertTrue(LizardCanvas.survivalMode);
		Player first = GameWorld.actors[1];
		int active = 0;
		PlayTest.frames(1);
		for (Player actor : GameWorld.actors) {
			active += actor.active ? 1 : 0;
		}
		PlayTest.frames(60);
		int later = 0;
		for (Player actor : GameWorld.actors) {
			later += actor.active ? 1 : 0;
		}
		assertTrue("a wave arrives", later > active || first.active);

		// 125000 ms is 2 min 5 s, the values checked in bytes 340 and 341 below.
		die(125000);
		assertEquals("the name grid", 18, MenuScreen.state);
		// These presses enter the name "ab" on the grid, as the check that follows shows.
		GameHarness.press(53);
		GameHarness.press(-4);
		GameHarness.press(53);
		GameHarness.press(35);
		GameHarness.waitFor("the records", () -> MenuScreen.lastState == 19);
		assertEquals("ab", name(0));
		assertEquals(2, RecordStore.data[340]);
		assertEquals(5, RecordStore.data[341]);
		// Clearing the array and forcing a load proves the row came back from storage, not from
		// memory.
		java.util.Arrays.fill(RecordStore.data, (byte) 0);
		RecordStore.loadPending = true;
		RecordStore.load();
		assertEquals("the records are saved", "ab", name(0));

		GameHarness.press(53);
		GameHarness.holdLevel(1);
		Player before = GameWorld.actors[0];
		// With every row at least 2 minutes, a 1 s death ranks nowhere, so the arena restarts at
		// state 2 instead of the grid.
		for (int row = 1; row < 5; row++) {
			record(row, "long", 50, 0);
		}
		die(1000);
		assertNotSame("the arena restarts", before, GameWorld.actors[0]);
		assertEquals(2, MenuScreen.state);
	}
}

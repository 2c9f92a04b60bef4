/*
 * Starts one new game on the first difficulty and runs a series of play checks against it. The
 * checks draw level 1, walk into a wall, shoot an enemy, take a weapon pickup, die and respawn,
 * and load a level whose exit saves. The method-name order fixes the run order, and each test
 * takes over the player, room and level the one before left. The frames helper steps the loop by
 * hand, so every result is exact to the frame.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, level 1 drawn, and play: walking, shooting, a pickup, dying, and an exit that saves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Also called from PlatformTest to reach a running level the same way.
	 */
	@BeforeClass
	public static void newGame() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.select(0);
		GameHarness.waitFor("Difficulty", () -> MenuScreen.lastState == 5);
		GameHarness.select(0);
		GameHarness.holdLevel(1);
	}

	/** The frames the game loop runs while it plays (LizardCanvas.runFrame without its pacing). */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Runs the tick, recoil, portal walk and render in the order the game loop uses, so
			// each call matches one played frame.
			NET_Lizard.canvas.tick();
			GameWorld.tickRecoil();
			GameWorld.walkPortals(GameWorld.fullViewBounds, GameWorld.cameraRoom);
			GameWorld.renderScene(GameWorld.portalStack);
		}
	}

	static Player player() {
		return GameWorld.actors[0];
	}

	@Test
	public void aLevelIsLoadedAndDrawn() {
		assertEquals(0, Movement.difficulty);
		assertTrue(GameWorld.actorCount > 1 && GameWorld.objectCount > 0 && GameWorld.links.length > 0);
		// A marker colour no wall uses shows any pixel the frame leaves unwritten within the
		// 320×178 view.
		java.util.Arrays.fill(GameWorld.screenBuffer, 0x123456);
		frames(1);
		java.util.HashSet<Integer> colours = new java.util.HashSet<Integer>();
		for (int i = 0; i < 320 * 178; i++) {
			colours.add(GameWorld.screenBuffer[i]);
		}
		assertFalse("every pixel of the view is drawn", colours.contains(0x123456));
		assertTrue("walls, floor and ceiling in several shades", colours.size() > 8);
		assertTrue("the held weapon shows at the bottom", GameWorld.overlayY > 100 && GameWorld.overlayY < 178);
		// portals of the camera's room that lead outside (room 999) are walked but not drawn
		Link[] links = GameWorld.links;
		// Both room ids of each link are kept so that the level can be put back after the rewrite
		// below.
		short[] rooms = new short[links.length * 2];
		for (int i = 0; i < links.length; i++) {
			rooms[2 * i] = links[i].roomA;
			rooms[2 * i + 1] = links[i].roomB;
			if (links[i].roomA == GameWorld.cameraRoom) {
				links[i].roomB = 999;
			}
			if (links[i].roomB == GameWorld.cameraRoom) {
				links[i].roomA = 999;
			}
		}
		// One frame is drawn with the rewritten links, then the originals are restored for the
		// tests that follow.
		frames(1);
		for (int i = 0; i < links.length; i++) {
			links[i].roomA = rooms[2 * i];
			links[i].roomB = rooms[2 * i + 1];
		}
	}

	@Test
	public void bWalkingStopsAtAWall() {
		GameWorld.cameraYaw = 90;
		int last = Integer.MAX_VALUE;
		// Five steps per round, for up to 300 rounds, until a round leaves posX unchanged.
		for (int i = 0; i < 300 && player().posX != last; i++) {
			last = player().posX;
			for (int k = 0; k < 5; k++) {
				GameWorld.moveForward();
				frames(1);
			}
		}
		assertEquals("stopped", last, player().posX);
		Room room = GameWorld.rooms[player().room];
		// Positions are 16.16 fixed point, so 15 << 16 is 15 units; this allows one unit of slack
		// on the 16.
		assertTrue("16 units off the wall", player().posX - room.minX >= 15 << 16);
	}

	@Test
	public void cShotsKillAnEnemyThatBreaksUp() {
		Player enemy = null;
		for (Player actor : GameWorld.actors) {
			if (actor.type == 1 && actor.active && !actor.dead) {
				enemy = actor;
			}
		}
		Room room = GameWorld.rooms[player().room];
		// The enemy is placed 150 units toward lower X, the direction yaw 90 walked in the
		// previous test.
		player().posX = room.centerX;
		player().posY = room.centerY;
		enemy.posX = room.centerX - (150 << 16);
		enemy.posY = room.centerY;
		enemy.posZ = player().posZ;
		enemy.room = player().room;
		GameWorld.cameraYaw = 90;
		GameWorld.cameraPitch = 270;
		for (int i = 0; i < 200 && !enemy.dead; i++) {
			// Health is refilled each shot so that return fire cannot end the test first.
			player().health = 100;
			GameWorld.fireWeapon();
			frames(1);
		}
		assertTrue(enemy.dead);
		assertEquals(1, GameWorld.killCount);
		for (int i = 0; i < 100 && enemy.active; i++) {
			frames(1);
		}
		assertFalse("broken up", enemy.active);
		assertTrue("smoke and debris", GameWorld.activeParticles > 0);
		frames(60);
		assertFalse("story levels bring no waves back", enemy.active);
	}

	@Test
	public void dWalkingOverAWeaponTakesIt() {
		GameObject pickup = null;
		for (GameObject object : GameWorld.objects) {
			// Weapon pickups are types 24 to 29, and slot = type − 23 maps them to slots 1 to 6.
			if (object.active && object.type > 23 && object.type < 30) {
				pickup = object;
			}
		}
		int slot = pickup.type - 23;
		player().posX = pickup.posX;
		player().posY = pickup.posY;
		player().room = pickup.room;
		frames(12);
		assertFalse(pickup.active);
		assertEquals(1, GameWorld.unlockFlags[slot]);
		assertEquals(GameWorld.maxAmmo[slot], GameWorld.ammo[slot]);
		assertEquals("switched to it", slot, GameWorld.currentMode);
	}

	@Test
	public void eDeathFadesAndRestartsTheLevel() throws Exception {
		Player dead = player();
		GameWorld.killPlayer(dead);
		frames(5);
		assertTrue("the view darkens", GameWorld.brightness < 255);
		// Waits up to 100 frames for the respawn to put a new actor in slot 0.
		for (int i = 0; i < 100 && GameWorld.actors[0] == dead; i++) {
			frames(1);
		}
		assertNotSame(dead, player());
		assertFalse(player().dead);
		assertEquals(100, player().health);
		NET_Lizard.canvas.hideNotify();
	}

	@Test
	public void fAnExitAdvancesAndSavesTheProgress() throws Exception {
		GameWorld.loadStage(14);
		// This spot on level 14 triggers the exit on the first frame, which moves gameState to 15.
		player().posX = 6150 << 16;
		player().posY = 4876 << 16;
		ActionHandler.resetPlayer(player());
		frames(1);
		assertEquals(15, LizardCanvas.gameState);
		NET_Lizard.canvas.hideNotify();
		// The reached level is written to bytes 17 and 19 of the record array.
		assertEquals(15, RecordStore.data[17]);
		assertEquals(15, RecordStore.data[19]);
		// Setting the state directly returns to the main menu, which now offers Continue at row 1.
		MenuScreen.state = 1;
		GameHarness.waitFor("the main menu", () -> MenuScreen.lastState == 1);
		assertEquals(LizardCanvas.texts[3], MenuScreen.items[1]);
		assertEquals(LizardCanvas.texts[6], MenuScreen.items[2]);
		GameHarness.select(1);
		GameHarness.holdLevel(15);
		assertEquals("Continue opens the saved level", 15, LizardCanvas.gameState);
	}
}

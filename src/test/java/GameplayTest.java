/*
 * These tests build a tiny world by hand and call the movement, hit, particle and animation
 * routines directly, with no canvas running. world() runs before each test and rewrites the static
 * GameWorld fields the routines share, so no test depends on another. Each test then checks
 * positions, rooms, health, frames or the particle count.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Movement, the shot sweep and the particle rows in a hand-built world: two 400x400x200 box rooms
 * side by side (x 0..400 and 400..800) joined by a portal at x = 400, y 150..250, z 0..150.
 */
public class GameplayTest {
	private Player player;
	private Player enemy;

	/**
	 * There are only two vertices, the minimum corner at offset 0 and the maximum at offset 3.
	 * Each positive normal rests on the minimum corner and each negative one on the maximum, so
	 * every normal faces into the box.
	 */
	private static Room room(int x0, int x1) {
		Room room = new Room();
		room.vertices = new short[] { (short) x0, 0, 0, (short) x1, 400, 200 };
		room.vertexCount = 2;
		// +x, -x, +y, -y walls, floor, ceiling: (normal offset, vertex offset)
		room.planes = new int[] { 0, 0, 3, 3, 6, 0, 9, 3, 12, 0, 15, 3 };
		room.portals = new byte[] { 0 };
		room.portalCount = 1;
		return room;
	}

	/**
	 * Whole-unit coordinates become 16.16. Health starts at the type's maximum, and facing is the
	 * unit vector along -y.
	 */
	private static Player actor(int type, int x, int y, int z) {
		Player actor = new Player();
		actor.type = (byte) type;
		actor.posX = x << 16;
		actor.posY = y << 16;
		actor.posZ = z << 16;
		actor.health = GameWorld.maxHealth[type];
		actor.facing[1] = -65536;
		return actor;
	}

	@Before
	public void world() {
		// The particle and effect counters are zeroed because earlier tests leave their static
		// values behind.
		GameWorld.allocBuffers();
		GameWorld.scratchA = new int[70];
		GameWorld.vectorA = new int[70];
		GameWorld.activeParticles = 0;
		GameWorld.activeEffects = 0;
		int u = 65536;
		// There are six unit normals of three ints each, so the plane offsets 0, 3, ..., 15 land
		// on +x, -x, +y, -y, +z and -z.
		GameWorld.planeNormals = new int[] { u, 0, 0, -u, 0, 0, 0, u, 0, 0, -u, 0, 0, 0, u, 0, 0, -u };
		GameWorld.rooms = new Room[] { room(0, 400), room(400, 800) };
		Link link = new Link();
		int[][] corners = { { 150, 0 }, { 250, 0 }, { 150, 150 }, { 250, 150 } };
		for (int k = 0; k < 4; k++) {
			link.corners[k] = new Box();
			link.corners[k].worldX = 400 << 16;
			link.corners[k].worldY = corners[k][0] << 16;
			link.corners[k].worldZ = corners[k][1] << 16;
		}
		link.roomA = 0;
		link.roomB = 1;
		link.axis = 1;
		GameWorld.links = new Link[] { link };
		GameWorld.objects = new GameObject[0];
		GameWorld.objectCount = 0;
		player = actor(0, 100, 200, 0);
		enemy = actor(1, 300, 200, 0);
		enemy.index = 1;
		GameWorld.actors = new Player[] { player, enemy };
		GameWorld.actorCount = 2;
		GameWorld.lineOfSight = new byte[2];
	}

	/**
	 * moveDir is set again before every Movement.move call, one call per frame.
	 */
	private void walk(int dx, int dy, int frames) {
		for (int i = 0; i < frames; i++) {
			player.moveDir[0] = dx;
			player.moveDir[1] = dy;
			Movement.move(player);
		}
	}

	/**
	 * A row counts as live when element 6 is non-zero, which is how the tests check that
	 * activeParticles stays in step.
	 */
	private static int liveRows() {
		int live = 0;
		for (int[] row : GameWorld.particles) {
			live += row[6] != 0 ? 1 : 0;
		}
		return live;
	}

	@Test
	public void wallsStopTheWalkAtTheRadius() {
		walk(-65536, 0, 20);
		// The walk stops 16 units short of the wall at x 0, and on the other side at 400 - 16 =
		// 384.
		assertEquals(16, player.posX >> 16);
		assertEquals(0, player.room);
		// beside the portal the wall at x = 400 holds too
		player.posX = 360 << 16;
		player.posY = 50 << 16;
		walk(65536, 0, 5);
		assertEquals(384, player.posX >> 16);
		assertEquals(0, player.room);
	}

	@Test
	public void portalCrossingChangesTheRoom() {
		// Three frames carry the player from 370 to 430, 20 units a frame, past the portal at 400.
		// Four frames back give 430 - 80 = 350, which is in room 0 again.
		player.posX = 370 << 16;
		walk(65536, 0, 3);
		assertEquals(1, player.room);
		assertEquals(430, player.posX >> 16);
		ActionHandler.resetPlayer(player);
		assertEquals(1, player.room);
		walk(-65536, 0, 4);
		assertEquals(0, player.room);
	}

	@Test
	public void gravityLandsOnTheFloor() {
		player.posZ = 100 << 16;
		walk(0, 0, 30);
		assertEquals(0, player.posZ);
		assertEquals(0, player.velocity[2]);
	}

	@Test
	public void boxHitFindsTheEntryPoint() {
		// These coordinates are plain integers, not 16.16.
		Box target = new Box();
		Box from = new Box();
		Box to = new Box();
		target.worldX = 200;
		target.worldY = 200;
		target.size = 256;
		from.worldX = 50;
		from.worldY = 200;
		from.worldZ = 40;
		from.viewX = 65536;
		to.worldX = 306;
		to.worldY = 200;
		to.worldZ = 40;
		assertTrue(ActionHandler.boxHit(target, ActionHandler.hitTypes[1], from, to));
		// The ray from x 50 to 306 is cut back to 176, where it first meets the box centred at
		// 200.
		assertEquals(176, to.worldX);
		// over its head, too short, or behind a nearer hit: misses
		to.worldX = 306;
		from.worldZ = 100;
		to.worldZ = 100;
		assertFalse(ActionHandler.boxHit(target, ActionHandler.hitTypes[1], from, to));
		from.worldZ = 40;
		to.worldZ = 40;
		target.size = 100;
		assertFalse(ActionHandler.boxHit(target, ActionHandler.hitTypes[1], from, to));
		target.size = 256;
		to.worldX = 150;
		assertFalse(ActionHandler.boxHit(target, ActionHandler.hitTypes[1], from, to));
	}

	@Test
	public void shotSweepsIntoAnEnemyAndDamagesIt() {
		int[] origin = { 100 << 16, 200 << 16, 40 << 16 };
		int[] spec = { 0, 0, 8, 5, 20 << 8 | 3, 0xffff00 };
		ActionHandler.spawnEffect(origin, new int[] { 65536, 0, 0 }, spec);
		assertEquals(256 << 16, GameWorld.particles[0][3]);
		// A single update sweeps the shot into the enemy. It wounds the enemy without killing it
		// and frees the row, whose element 6 drops to 0.
		GameWorld.updateParticles();
		assertTrue(enemy.health < 52 && enemy.health > 0);
		assertEquals(0, GameWorld.particles[0][6]);
		assertEquals(liveRows(), GameWorld.activeParticles);
	}

	@Test
	public void anEnemyShotFromTheNextRoomPassesThePortalButNotTheWall() {
		// y 200 is inside the portal's span of 150..250, while y 50 is beside it, so only the
		// first shot should reach the player.
		int[] ys = { 200, 50 };
		for (int y : ys) {
			player.posX = 330 << 16;
			player.posY = y << 16;
			player.health = 100;
			enemy.posX = 560 << 16;
			enemy.posY = y << 16;
			enemy.room = 1;
			enemy.facing[0] = -65536;
			enemy.facing[1] = 0;
			GameWorld.spawnShot(enemy, (byte) 0);
			GameWorld.updateParticles();
			GameWorld.updateParticles();
			assertEquals("hit only through the portal", y == 200, player.health < 100);
		}
	}

	@Test
	public void activeParticlesCountsTheLiveRows() {
		// 120 spawn calls leave exactly 50 live rows.
		for (int i = 0; i < 60; i++) {
			GameWorld.spawnSpark(200 << 16, 200 << 16, 100 << 16, 0);
			GameWorld.spawnSmoke(200 << 16, 200 << 16, 100 << 16, 0, false);
		}
		assertEquals(50, GameWorld.activeParticles);
		assertEquals(50, liveRows());
		for (int i = 0; i < 20; i++) {
			GameWorld.updateParticles();
			assertEquals(liveRows(), GameWorld.activeParticles);
		}
	}

	@Test
	public void deadEnemyFallsAndBreaksUp() {
		enemy.dead = true;
		enemy.health = 0;
		enemy.state = 4;
		enemy.animStep = -1;
		// State 4 from animStep -1 steps the frame through min(12 + animStep, 16). After eight
		// updates animStep is 7, and min(19, 16) gives the corpse frame 16.
		for (int i = 0; i < 8; i++) {
			ActionHandler.tick(enemy);
			GameWorld.tickPlayerDeath(enemy);
			PlayerUpdater.update(enemy);
		}
		assertEquals(16, enemy.frame);
		for (int i = 0; i < 10; i++) {
			ActionHandler.tick(enemy);
			GameWorld.tickPlayerDeath(enemy);
		}
		assertFalse(enemy.active);
		assertEquals(liveRows(), GameWorld.activeParticles);
	}
}

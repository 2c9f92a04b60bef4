/**
 * Walking, gravity, walls, portals, solid objects and lifts for every actor, and the difficulty
 * (0..2). An actor is a point at its feet kept RADIUS units off the walls of its convex room; it
 * changes room when it passes a portal plane inside the portal's rectangle, steps up to STEP
 * units and stands on the floor (planes facing up), on solid objects and on lifts.
 */
class Movement {
	static byte difficulty;
	/** Walking speed in units a frame by actor type. */
	private static final int[] SPEED = { 20, 8, 6, 0, 10, 9, 10, 0 };
	private static final int RADIUS = 16;
	private static final int STEP = 24;
	private static final int HEIGHT = 60;
	/**
	 * Falling speed grows by 3 units a frame, up to 60 units a frame.
	 */
	private static final int GRAVITY = 3 << 16;
	private static final int MAX_FALL = 60 << 16;
	private static final int[] pos = new int[3];

	static void move(Player actor) {
		// the type-7 machine stands where it was placed (its hit parts are fixed, see machinePartCentres)
		if (!actor.active || actor.type == 7) {
			return;
		}
		int[] p = pos;
		int speed = actor.dead ? 0 : SPEED[actor.type];
		// moveDir is 16.16. A unit direction times speed 8 moves 8 units.
		p[0] = actor.posX + actor.moveDir[0] * speed;
		p[1] = actor.posY + actor.moveDir[1] * speed;
		// The player's direction is cleared each frame, so input has to set it every frame.
		if (actor.type == 0) {
			actor.moveDir[0] = 0;
			actor.moveDir[1] = 0;
		}
		// flyers hover until they die
		if (actor.dead || actor.type != 4) {
			actor.velocity[2] -= GRAVITY;
			if (actor.velocity[2] < -MAX_FALL) {
				actor.velocity[2] = -MAX_FALL;
			}
		}
		p[2] = actor.posZ + actor.velocity[2];
		// other actors and solid objects stop the walk (sliding along an object's side)
		Player[] list = GameWorld.actors;
		for (int i = 0; i < GameWorld.actorCount; i++) {
			Player other = list[i];
			if (other != actor && other.active && !other.dead && other.type != 7 && other.room == actor.room
					&& !collides(actor, other) && near(p[0], p[1], p[2], other)) {
				p[0] = actor.posX;
				p[1] = actor.posY;
				break;
			}
		}
		// This is tested only when the old position is clear. Keeping the old y is tried first,
		// then the old x, so the actor slides along the side.
		if (!blocked(actor.room, actor.posX, actor.posY, actor.posZ) && blocked(actor.room, p[0], p[1], actor.posZ)) {
			if (!blocked(actor.room, p[0], actor.posY, actor.posZ)) {
				p[1] = actor.posY;
			} else if (!blocked(actor.room, actor.posX, p[1], actor.posZ)) {
				p[0] = actor.posX;
			} else {
				p[0] = actor.posX;
				p[1] = actor.posY;
			}
		}
		// inside the walls; a point that passed a portal plane inside its rectangle is in the next
		// room (never outside), and is held by that room's walls
		clamp(actor, p);
		Room room = GameWorld.rooms[actor.room];
		for (int k = 0; k < room.portalCount; k++) {
			Link link = GameWorld.links[room.portals[k]];
			int next = link.roomA == actor.room ? link.roomB : link.roomA;
			int axis = link.axis - 1;
			if (next == 999 || axis < 0) {
				continue;
			}
			int plane = ActionHandler.coord(link.corners[0], axis);
			int old = axis == 0 ? actor.posX : axis == 1 ? actor.posY : actor.posZ;
			if ((old < plane) != (p[axis] < plane) && inRect(link, p)) {
				actor.room = (short) next;
				break;
			}
		}
		// The second pass applies the walls of the room just entered.
		clamp(actor, p);
		stand(actor, p);
		actor.posX = p[0];
		actor.posY = p[1];
		actor.posZ = p[2];
	}

	/**
	 * Keeps p inside the wall planes of the actor's room: floors (normal mostly up) and ceilings
	 * hold the feet, walls keep RADIUS off. A plane holding a portal the point is in is open.
	 */
	private static void clamp(Player actor, int[] p) {
		Room room = GameWorld.rooms[actor.room];
		int[] n = GameWorld.planeNormals;
		int[] planes = room.planes;
		short[] v = room.vertices;
		for (int i = 0; i < planes.length; i += 2) {
			int k = planes[i];
			int w = planes[i + 1];
			if (door(actor.room, k, w, p)) {
				continue;
			}
			long d = (p[0] - ((long) v[w] << 16)) * n[k] + (p[1] - ((long) v[w + 1] << 16)) * n[k + 1]
					+ (p[2] - ((long) v[w + 2] << 16)) * n[k + 2] >> 16;
			// 46341 is 65536 times cos 45. Normals within 45 degrees of vertical are floors or
			// ceilings.
			if (n[k + 2] > 46341 || n[k + 2] < -46341) {
				if (d < 0) {
					// Moving by -d / nz vertically puts the feet on the plane.
					p[2] += (int) (-d * 65536 / n[k + 2]);
					// Only velocity heading into the plane is stopped.
					if (n[k + 2] > 0 ? actor.velocity[2] < 0 : actor.velocity[2] > 0) {
						actor.velocity[2] = 0;
					}
				}
			} else if (d < RADIUS << 16) {
				// The point is pushed along the normal until it is RADIUS units off the wall.
				d = (RADIUS << 16) - d;
				p[0] += (int) (d * n[k] >> 16);
				p[1] += (int) (d * n[k + 1] >> 16);
			}
		}
	}

	/** True when plane (normal k, vertex w) of the room holds a portal to a room whose rectangle holds p. */
	private static boolean door(int index, int k, int w, int[] p) {
		Room room = GameWorld.rooms[index];
		for (int j = 0; j < room.portalCount; j++) {
			Link link = GameWorld.links[room.portals[j]];
			int axis = link.axis - 1;
			// The portal must lie on this wall: the normal is mostly along the portal's axis
			// (60000 is about 0.92), and the vertex is within 2 units of the portal plane.
			if (axis >= 0 && link.roomA != 999 && link.roomB != 999 && Math.abs(GameWorld.planeNormals[k + axis]) > 60000
					&& Math.abs((ActionHandler.coord(link.corners[0], axis) >> 16) - room.vertices[w + axis]) <= 2
					&& inRect(link, p)) {
				return true;
			}
		}
		return false;
	}

	/** p within the portal's rectangle; for wall portals the height tested is STEP above the feet. */
	private static boolean inRect(Link link, int[] p) {
		for (int b = 0; b < 3; b++) {
			if (b != link.axis - 1) {
				// Feet down to STEP below the portal's bottom, and no higher than STEP below its
				// top, count as within.
				int v = b == 2 ? p[2] + (STEP << 16) : p[b];
				if (v < ActionHandler.cornerMin(link, b) || v > ActionHandler.cornerMax(link, b)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Stands the feet on the top of a solid object or lift below them (up to STEP higher than before). */
	private static void stand(Player actor, int[] p) {
		Room room = GameWorld.rooms[actor.room];
		for (int i = room.objectStart; i < room.objectEnd; i++) {
			GameObject object = GameWorld.objects[i];
			boolean lift = object.type == 20 || object.type == 21;
			if (!object.active || !object.solid && !lift || !within(object, p[0], p[1], 0)) {
				continue;
			}
			// lifts keep absolute minZ/maxZ (tickLifts, tickDoors), other objects relative ones
			int top = lift ? object.maxZ : object.posZ + object.maxZ;
			// The actor lands only if it was no more than STEP below the top, ends no more than
			// STEP above it, and is not rising.
			if (actor.posZ >= top - (STEP << 16) && p[2] <= top + (STEP << 16) && actor.velocity[2] <= 0) {
				p[2] = top;
				actor.velocity[2] = 0;
			}
		}
	}

	/** A solid object of the room stands in the way of feet at (x, y, z). */
	private static boolean blocked(int index, int x, int y, int z) {
		Room room = GameWorld.rooms[index];
		for (int i = room.objectStart; i < room.objectEnd; i++) {
			GameObject object = GameWorld.objects[i];
			if (!object.active || !object.solid || !within(object, x, y, RADIUS)) {
				continue;
			}
			boolean lift = object.type == 20 || object.type == 21;
			int top = lift ? object.maxZ : object.posZ + object.maxZ;
			int bottom = lift ? object.minZ : object.posZ + object.minZ;
			// A top within STEP of the feet does not block; stand steps onto it.
			if (z < top - (STEP << 16) && z + (HEIGHT << 16) > bottom) {
				return true;
			}
		}
		return false;
	}

	/** (x, y) inside the object's bounds (turned with it) widened by margin units. */
	private static boolean within(GameObject object, int x, int y, int margin) {
		int angle = (object.yaw + object.spin) % 360;
		if (angle < 0) {
			angle += 360;
		}
		long cos = ActionHandler.cosTable[angle];
		long sin = ActionHandler.sinTable[angle];
		long dx = (long) x - object.posX >> 16;
		long dy = (long) y - object.posY >> 16;
		// The offset is turned back by the object's angle into its own axes.
		long lx = dx * cos + dy * sin >> 16;
		long ly = dy * cos - dx * sin >> 16;
		return lx >= (object.minX >> 16) - margin && lx <= (object.maxX >> 16) + margin
				&& ly >= (object.minY >> 16) - margin && ly <= (object.maxY >> 16) + margin;
	}

	/** Turns the actor to face (x, y) at once; the turn parameters are not needed. */
	static void steer(Player actor, int x, int y, int a, int b) {
		actor.targetX = x;
		actor.targetY = y;
		// Shifting by 8 leaves 8.8 values, so the sum of squares fits a long. The loop takes its
		// integer square root.
		long dx = (long) x - actor.posX >> 8;
		long dy = (long) y - actor.posY >> 8;
		long length = 0;
		long square = dx * dx + dy * dy;
		for (long bit = 1L << 30; bit > 0; bit >>= 1) {
			if ((length + bit) * (length + bit) <= square) {
				length += bit;
			}
		}
		// On the target itself the length is 0 and the old facing stays.
		if (length != 0) {
			// dx and length share the 8.8 scale, so the result is a 16.16 unit vector.
			actor.facing[0] = (int) (dx * 65536 / length);
			actor.facing[1] = (int) (dy * 65536 / length);
		}
	}

	/** The two actors overlap: within 40 units across and 80 up. */
	static boolean collides(Player a, Player b) {
		return near(a.posX, a.posY, a.posZ, b);
	}

	private static boolean near(int x, int y, int z, Player b) {
		long dx = (long) x - b.posX >> 16;
		long dy = (long) y - b.posY >> 16;
		// The height test is within 80 units, above or below.
		return dx * dx + dy * dy < 40 * 40 && Math.abs((long) z - b.posZ >> 16) < 80;
	}
}

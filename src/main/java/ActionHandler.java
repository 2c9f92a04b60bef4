/**
 * Shared game rules: the sine tables and readInt, the camera transforms the renderer uses, the
 * particle rows, the shot sweep and the actors' behaviour.
 */
class ActionHandler {
	/**
	 * Both tables are 16.16 (65536 is 1.0) and have 361 entries, so index 360 is valid as well as
	 * 0. For example, sinTable[30] is 32768.
	 */
	static final int[] sinTable = new int[361];
	static final int[] cosTable = new int[361];
	/** View coordinates are in 1/16 of a world unit: 16.16 values are shifted right by this. */
	static final int VIEW_SHIFT = 12;
	private static final int[] point = new int[3];

	static {
		for (int a = 0; a <= 360; a++) {
			sinTable[a] = (int) Math.round(Math.sin(Math.toRadians(a)) * 65536);
			cosTable[a] = (int) Math.round(Math.cos(Math.toRadians(a)) * 65536);
		}
	}

	/** Unsigned 16-bit little-endian value. */
	static int readInt(byte lo, byte hi) {
		return (lo & 0xff) | (hi & 0xff) << 8;
	}

	static int randomRange(int n) {
		// The result is 0..n-1. The remainder of a negative nextInt is negative, and abs folds it
		// back. n must not be 0.
		return Math.abs(GameWorld.rng.nextInt() % n);
	}

	/** Sorts keys[lo..hi] ascending and moves order[] along with them; hi may be -1. */
	static void sortRange(int[] keys, int[] order, int lo, int hi) {
		// Insertion sort. The strict > keeps equal keys in their order. With hi = lo - 1 the loop
		// never runs.
		for (int i = lo + 1; i <= hi; i++) {
			int key = keys[i];
			int item = order[i];
			int j = i - 1;
			while (j >= lo && keys[j] > key) {
				keys[j + 1] = keys[j];
				order[j + 1] = order[j];
				j--;
			}
			keys[j + 1] = key;
			order[j + 1] = item;
		}
	}

	/** The 16.16 unit view vector: pitch 270 is level, 180 straight up and 359 down; yaw 0 looks along -Y. */
	static void setAngles(int[] v, int pitch, int yaw) {
		// Brings any angle into 0..359 so it can index the tables. For example, -90 becomes 270.
		pitch = (pitch % 360 + 360) % 360;
		yaw = (yaw % 360 + 360) % 360;
		// The product of two 16.16 values needs 32 fraction bits, so it is formed in a long and
		// shifted back.
		v[0] = (int) ((long) sinTable[yaw] * sinTable[pitch] >> 16);
		v[1] = (int) ((long) cosTable[yaw] * sinTable[pitch] >> 16);
		v[2] = -cosTable[pitch];
	}

	/** Deflects a unit vector at random, by up to about spread / 200 per axis. */
	static void addSpread(int[] v, int spread) {
		for (int i = 0; i < 3; i++) {
			// nextInt() % (spread + 1) lies in -spread..spread, and 328 is about 65536 / 200. With
			// spread 10 an axis moves by up to 3280, about 0.05. spread must be at least 0.
			v[i] += GameWorld.rng.nextInt() % (spread + 1) * 328;
		}
	}

	/**
	 * Camera space of a point given as its 16.16 offset from the eye (camera minus point), as
	 * isOutsideView computes it: x to the right, y up, z the depth.
	 */
	private static void toView(long dx, long dy, long dz, int[] out, int at) {
		int yaw = GameWorld.cameraYaw;
		int pitch = GameWorld.cameraPitch;
		// The first turn is about the vertical axis by yaw, the second about the sideways axis by
		// pitch.
		long rotX = dx * cosTable[yaw] - dy * sinTable[yaw] >> 16;
		long rotY = dx * sinTable[yaw] + dy * cosTable[yaw] >> 16;
		long rotZ = dz * cosTable[pitch] - rotY * sinTable[pitch] >> 16;
		long depth = dz * sinTable[pitch] + rotY * cosTable[pitch] >> 16;
		// Shifting by VIEW_SHIFT turns 16.16 into 1/16 units. For example, 65536 becomes 16.
		out[at] = (int) (rotX >> VIEW_SHIFT);
		out[at + 1] = (int) (depth >> VIEW_SHIFT);
		out[at + 2] = (int) (rotZ >> VIEW_SHIFT);
	}

	/** Room vertices in whole world units to camera space in GameWorld.viewVertices. */
	static void transformVertices(short[] v, int count) {
		int[] eye = GameWorld.cameraPos;
		int[] out = GameWorld.viewVertices;
		// Output slot i belongs to input vertex i, so viewVertices must hold count * 3 ints.
		for (int i = count * 3 - 3; i >= 0; i -= 3) {
			// The vertex moves to 16.16 in a long so that eye minus vertex cannot wrap.
			toView(eye[0] - ((long) v[i] << 16), eye[1] - ((long) v[i + 1] << 16), eye[2] - ((long) v[i + 2] << 16), out, i);
		}
	}

	/**
	 * An object's shape turned by yaw + spin about the vertical axis and placed at its position,
	 * to camera space in viewVertices; the turned face normals go to faces[13..15].
	 */
	static void transformObject(GameObject object) {
		int angle = (object.yaw + object.spin) % 360;
		if (angle < 0) {
			angle += 360;
		}
		int cos = cosTable[angle];
		int sin = sinTable[angle];
		short[] v = object.vertices;
		int[] eye = GameWorld.cameraPos;
		int[] out = GameWorld.viewVertices;
		for (int i = v.length - 3; i >= 0; i -= 3) {
			// A short vertex times a 16.16 cosine is already 16.16, so only z still needs
			// shifting.
			long x = (long) v[i] * cos - (long) v[i + 1] * sin;
			long y = (long) v[i] * sin + (long) v[i + 1] * cos;
			toView(eye[0] - object.posX - x, eye[1] - object.posY - y, eye[2] - object.posZ - ((long) v[i + 2] << 16), out, i);
		}
		short[] faces = object.faces;
		// Each face is 16 shorts. The stored normal is at 10..12, and the turned copy goes to
		// 13..15.
		for (int f = faces.length - 16; f >= 0; f -= 16) {
			faces[f + 13] = (short) (faces[f + 10] * cos - faces[f + 11] * sin >> 16);
			faces[f + 14] = (short) (faces[f + 10] * sin + faces[f + 11] * cos >> 16);
			faces[f + 15] = faces[f + 12];
		}
	}

	/**
	 * An actor's current frame turned to its facing (the model looks along its local -Y) and
	 * placed at its feet, to camera space in viewVertices; the frame's normals go to faces[13..15].
	 */
	static void transformPlayer(Player actor) {
		// facing is a 16.16 unit vector, as steer sets it. The local vertex (0, -1) maps to (fx,
		// fy).
		short[] v = actor.vertexFrames[actor.frame];
		byte[] normals = actor.normalFrames[actor.frame];
		long fx = actor.facing[0];
		long fy = actor.facing[1];
		int[] eye = GameWorld.cameraPos;
		int[] out = GameWorld.viewVertices;
		for (int i = v.length - 3; i >= 0; i -= 3) {
			long x = -fy * v[i] - fx * v[i + 1];
			long y = fx * v[i] - fy * v[i + 1];
			toView(eye[0] - actor.posX - x, eye[1] - actor.posY - y, eye[2] - actor.posZ - ((long) v[i + 2] << 16), out, i);
		}
		short[] faces = actor.faces;
		for (int f = 0, n = 0; f < faces.length; f += 16, n += 3) {
			// The frame normals are bytes. Multiplying by the 16.16 facing and shifting keeps the
			// byte scale.
			faces[f + 13] = (short) (-fy * normals[n] - fx * normals[n + 1] >> 16);
			faces[f + 14] = (short) (fx * normals[n] - fy * normals[n + 1] >> 16);
			faces[f + 15] = normals[n + 2];
		}
	}

	/** Face indices into GameWorld.sortedFaces by ascending depth of their three vertices. */
	static void sortFacesByDepth(short[] faces, int[] transformed) {
		// Faces are 16 shorts each. The first three hold vertex offsets into transformed, and +2
		// picks the coordinate projectToScreen divides by.
		int count = faces.length >> 4;
		int[] depth = GameWorld.faceDepths;
		int[] order = GameWorld.sortedFaces;
		for (int f = 0; f < count; f++) {
			int base = f << 4;
			// The sum of three is used rather than the mean; it orders faces the same way with no
			// division.
			depth[f] = transformed[faces[base] + 2] + transformed[faces[base + 1] + 2] + transformed[faces[base + 2] + 2];
			order[f] = f;
		}
		// With no faces hi is -1 and nothing is sorted.
		sortRange(depth, order, 0, count - 1);
	}

	/** World (16.16) to camera space. */
	static void projectBox(Box box) {
		int[] eye = GameWorld.cameraPos;
		int[] out = point;
		// Box world coordinates are already 16.16 here, so they are not shifted.
		toView((long) eye[0] - box.worldX, (long) eye[1] - box.worldY, (long) eye[2] - box.worldZ, out, 0);
		box.viewX = out[0];
		box.viewY = out[1];
		box.viewZ = out[2];
	}

	/** Camera space to the screen: the centre of the 320x180 view is 160,90. */
	static void projectToScreen(Box box) {
		// A depth of 0 or less is treated as 1, which keeps the division defined and its sign
		// fixed.
		int z = box.viewZ > 0 ? box.viewZ : 1;
		box.screenX = (short) (160 + divideRounded((long) box.viewX * GameWorld.scale, z));
		// Screen rows grow downward while view y grows up, hence the subtraction.
		box.screenY = (short) (90 - divideRounded((long) box.viewY * GameWorld.scale, z));
	}

	/** a / b to the nearest whole number (b > 0), so points on the view's edges land on its edge pixels. */
	private static long divideRounded(long a, int b) {
		// Adding half of b before the truncating division rounds half away from zero. For example,
		// 7/2 gives 4 and -7/2 gives -4.
		return (a < 0 ? a - (b >> 1) : a + (b >> 1)) / b;
	}

	// ---- particles, shots and actors (gameplay) ----

	/**
	 * Hit volume of each actor type around the point sweepShot passes (the feet; the centre of a
	 * type-7 part): half width, bottom and top, in units. Entry 3 also serves the type-7 parts,
	 * entry 7 those parts at the end of the sweep.
	 */
	static int[][] hitTypes = { { 20, 0, 60 }, { 24, 0, 80 }, { 48, 0, 150 }, { 40, -40, 40 }, { 32, -40, 30 },
			{ 48, 0, 160 }, { 24, 0, 80 }, { 64, -64, 64 } };
	/**
	 * World (y, z) centres of the six parts of the type-7 machine for its frames 9..21. sweepShot
	 * puts them at x = 0, so the machine stands at (0, 900) facing -y.
	 */
	static short[][] machinePartCentres = new short[13][12];
	/** By actor type: attack range and the distance kept to the player in units, frames between attacks. */
	private static final int[] RANGE = { 0, 240, 2500, 1500, 2000, 2500, 2000, 3000 };
	/**
	 * Index 0 is the player. COOLDOWN is scaled by (4 - difficulty) / 2, so 12 becomes 24, 18 or
	 * 12 at difficulty 0, 1 or 2.
	 */
	private static final int[] KEEP = { 0, 150, 700, 0, 500, 300, 150, 0 };
	private static final int[] COOLDOWN = { 0, 12, 22, 26, 16, 14, 10, 30 };
	/** Frames spent in the current phase of the type-5 boss (5 and 7). */
	private static int phaseTimer;

	static {
		// The machine stands at (0, 900). Rows are frames 9..21: three boxes on its body, and three
		// on its arm, which turns from up (10 degrees) to down (170) about its shoulder at y 770, z 400.
		for (int r = 0; r < 13; r++) {
			short[] row = machinePartCentres[r];
			// This runs from 10 at row 0 to 170 at row 12 in steps of 40/3, truncated. Row 1 gives
			// 23.
			int angle = 10 + r * 40 / 3;
			for (int k = 0; k < 3; k++) {
				// The reach is 90, 210 and 330 units out along the arm.
				int reach = 90 + 120 * k;
				row[2 * k] = 900;
				row[2 * k + 1] = (short) (120 + 100 * k);
				// Row 0, k 0: sin 10 is 11380 and cos 10 is 64540, so y = 770 - 15 = 755 and z =
				// 400 + 88 = 488.
				row[2 * k + 6] = (short) (770 - (reach * sinTable[angle] >> 16));
				row[2 * k + 7] = (short) (400 + (reach * cosTable[angle] >> 16));
			}
		}
	}

	/** A moving effect or shot: its velocity is dir << (spec[2] & 0xff). */
	static void spawnEffect(int[] origin, int[] dir, int[] spec) {
		int[] p = claim(origin, spec);
		if (p != null) {
			// Only the low byte is the shift. The whole spec[2] is also kept in p[8]. Shift 4
			// makes a 16.16 unit direction 16 units a frame.
			int shift = spec[2] & 0xff;
			p[3] = dir[0] << shift;
			p[4] = dir[1] << shift;
			p[5] = dir[2] << shift;
		}
	}

	/** Acid spit (kind -2) and debris (-2000..-2002): dir stays the unit velocity, [8] the step. */
	static void spawnSpriteEffect(int[] origin, int[] dir, int[] spec) {
		int[] p = claim(origin, spec);
		if (p != null) {
			p[3] = dir[0];
			p[4] = dir[1];
			p[5] = dir[2];
		}
	}

	/** Fills the first free particle row (life 0) from spec, or returns null when all 50 are live. */
	private static int[] claim(int[] origin, int[] spec) {
		// A spec with no life takes no row.
		if (spec[3] <= 0) {
			return null;
		}
		// Row layout: 0..2 position, 3..5 velocity, 6 life (0 is free), 7 the room, 8..11 from
		// spec. GameWorld.particles must have 50 rows.
		for (int i = 0; i < 50; i++) {
			int[] p = GameWorld.particles[i];
			if (p[6] == 0) {
				p[0] = origin[0];
				p[1] = origin[1];
				p[2] = origin[2];
				p[6] = spec[3];
				p[7] = spec[1];
				p[8] = spec[2];
				p[9] = spec[0];
				p[10] = spec[4];
				p[11] = spec[5];
				GameWorld.activeParticles++;
				return p;
			}
		}
		return null;
	}

	/** True while a debris particle is inside its room; one that went through a portal changes room. */
	static boolean updateParticleRoom(int[] particle) {
		int room = particle[7];
		if (inside(room, particle[0], particle[1], particle[2])) {
			return true;
		}
		Room area = GameWorld.rooms[room];
		for (int k = 0; k < area.portalCount; k++) {
			Link link = GameWorld.links[area.portals[k]];
			int other = link.roomA == room ? link.roomB : link.roomA;
			// 999 is outside and has no walls to test.
			if (other != 999 && inside(other, particle[0], particle[1], particle[2])) {
				particle[7] = other;
				return true;
			}
		}
		return false;
	}

	/**
	 * The segment from from.world (units) along the unit direction from.view (16.16), target.size
	 * units long but never past to, against the volume hitType at target.world. On a hit the
	 * entry point goes to to.world, so the next test only finds nearer hits.
	 */
	static boolean boxHit(Box target, int[] hitType, Box from, Box to) {
		int[] start = { from.worldX, from.worldY, from.worldZ };
		int[] dir = { from.viewX, from.viewY, from.viewZ };
		// Across x and y the volume is square around the centre. Along z it spans centre + bottom
		// to centre + top.
		int[] low = { target.worldX - hitType[0], target.worldY - hitType[0], target.worldZ + hitType[1] };
		int[] high = { target.worldX + hitType[0], target.worldY + hitType[0], target.worldZ + hitType[2] };
		// distances along the segment in 16.16 units
		long enter = 0;
		long exit = (long) target.size << 16;
		// The dot product of a units offset with a 16.16 direction gives the distance to `to` in
		// 16.16, on the same scale as exit.
		long end = (long) (to.worldX - from.worldX) * dir[0] + (long) (to.worldY - from.worldY) * dir[1]
				+ (long) (to.worldZ - from.worldZ) * dir[2];
		if (end < exit) {
			exit = end;
		}
		for (int i = 0; i < 3; i++) {
			// A segment parallel to this slab hits only if it already lies within it.
			if (dir[i] == 0) {
				if (start[i] < low[i] || start[i] > high[i]) {
					return false;
				}
				continue;
			}
			// Shifting a units difference by 32 and dividing by the 16.16 direction gives a 16.16
			// distance. For example, 100 with dir 65536 gives 100 << 16.
			long a = ((long) (low[i] - start[i]) << 32) / dir[i];
			long b = ((long) (high[i] - start[i]) << 32) / dir[i];
			enter = Math.max(enter, Math.min(a, b));
			exit = Math.min(exit, Math.max(a, b));
			if (enter > exit) {
				return false;
			}
		}
		// A 16.16 direction times a 16.16 distance carries 32 fraction bits, so >> 32 leaves whole
		// units.
		to.worldX = start[0] + (int) (dir[0] * enter >> 32);
		to.worldY = start[1] + (int) (dir[1] * enter >> 32);
		to.worldZ = start[2] + (int) (dir[2] * enter >> 32);
		return true;
	}

	/** The portal of room (not lastLink) whose rectangle the segment from-to (16.16) crosses, or -1. */
	static int findLink(int room, Box from, Box to, int lastLink) {
		Room area = GameWorld.rooms[room];
		for (int k = 0; k < area.portalCount; k++) {
			int index = area.portals[k];
			Link link = GameWorld.links[index];
			// An axis of 0 marks a link with no plane, which is skipped.
			int axis = link.axis - 1;
			if (index == lastLink || axis < 0) {
				continue;
			}
			long plane = coord(link.corners[0], axis);
			long f = coord(from, axis);
			long t = coord(to, axis);
			// Both ends on one side means the segment does not cross the plane. This also
			// guarantees t - f is not 0 below.
			if ((f < plane) == (t < plane)) {
				continue;
			}
			// where the segment meets the portal plane, as a 16.16 fraction of its length
			long u = (plane - f << 16) / (t - f);
			boolean within = true;
			for (int b = 0; b < 3; b++) {
				if (b != axis) {
					long v = coord(from, b) + ((coord(to, b) - coord(from, b)) * u >> 16);
					within &= v >= cornerMin(link, b) && v <= cornerMax(link, b);
				}
			}
			if (within) {
				return index;
			}
		}
		return -1;
	}

	/** If the segment from-to (16.16) leaves the room through a wall plane, to becomes the exit point. */
	static int hitWall(int room, Box from, Box to) {
		Room area = GameWorld.rooms[room];
		int[] planes = area.planes;
		int best = -1;
		// One more than 1.0 in 16.16, so any crossing (u at most 65536) replaces it.
		long bestU = 65537;
		for (int p = 0; p < planes.length; p += 2) {
			long a = side(area, p, from.worldX, from.worldY, from.worldZ);
			long b = side(area, p, to.worldX, to.worldY, to.worldZ);
			// Only crossings from inside to outside count. Since a - b > 0 the division is safe,
			// and the nearest plane wins.
			if (a >= 0 && b < 0) {
				long u = (a << 16) / (a - b);
				if (u < bestU) {
					bestU = u;
					best = p >> 1;
				}
			}
		}
		if (best >= 0) {
			to.worldX = from.worldX + (int) ((to.worldX - (long) from.worldX) * bestU >> 16);
			to.worldY = from.worldY + (int) ((to.worldY - (long) from.worldY) * bestU >> 16);
			to.worldZ = from.worldZ + (int) ((to.worldZ - (long) from.worldZ) * bestU >> 16);
		}
		return best;
	}

	/** Signed distance (16.16) of a 16.16 point from wall plane p of the room; inside is positive. */
	private static long side(Room area, int p, int x, int y, int z) {
		// planes holds pairs of (offset into planeNormals, offset into vertices).
		int[] n = GameWorld.planeNormals;
		int normal = area.planes[p];
		int vertex = area.planes[p + 1];
		short[] v = area.vertices;
		return (x - ((long) v[vertex] << 16)) * n[normal] + (y - ((long) v[vertex + 1] << 16)) * n[normal + 1]
				+ (z - ((long) v[vertex + 2] << 16)) * n[normal + 2] >> 16;
	}

	/** Inside every wall plane of the room, within a unit. */
	private static boolean inside(int room, int x, int y, int z) {
		Room area = GameWorld.rooms[room];
		for (int p = 0; p < area.planes.length; p += 2) {
			// The tolerance is one unit (65536) outside a plane.
			if (side(area, p, x, y, z) < -65536) {
				return false;
			}
		}
		return true;
	}

	/** World coordinate 0/1/2 (x/y/z) of a box; coord, cornerMin and cornerMax also serve Movement. */
	static int coord(Box box, int axis) {
		return axis == 0 ? box.worldX : axis == 1 ? box.worldY : box.worldZ;
	}

	/** Smallest and largest coordinate of a portal's corners along an axis. */
	static int cornerMin(Link link, int axis) {
		int min = coord(link.corners[0], axis);
		for (int k = 1; k < 4; k++) {
			min = Math.min(min, coord(link.corners[k], axis));
		}
		return min;
	}

	static int cornerMax(Link link, int axis) {
		int max = coord(link.corners[0], axis);
		for (int k = 1; k < 4; k++) {
			max = Math.max(max, coord(link.corners[k], axis));
		}
		return max;
	}

	/** The room holding the actor's feet (the old one if it still does, none found keeps it); stops its fall. */
	static void resetPlayer(Player actor) {
		// The test point is 8 units above the feet, so feet resting on the floor count as inside.
		int z = actor.posZ + (8 << 16);
		if (!inside(actor.room, actor.posX, actor.posY, z)) {
			for (int r = 0; r < GameWorld.rooms.length; r++) {
				if (inside(r, actor.posX, actor.posY, z)) {
					actor.room = (short) r;
					break;
				}
			}
		}
		actor.velocity[0] = 0;
		actor.velocity[1] = 0;
		actor.velocity[2] = 0;
	}

	static void initPlayer(Player actor) {
		actor.state = 0;
		actor.animStep = 0;
		actor.frame = 0;
		actor.alerted = false;
		actor.moveTimer = COOLDOWN[actor.type];
		actor.targetX = actor.posX;
		actor.targetY = actor.posY;
	}

	/** The type-7 machine: when the player is in reach it sweeps (frames 9..21), firing on the way. */
	static void perform(Player actor, int unused) {
		Player player = GameWorld.actors[0];
		if (actor.dead || !actor.active) {
			return;
		}
		// State 2 is the sweep. Beams fire at steps 3 and 9 and low beams at 6 and 12, with the
		// side flag alternating.
		if (actor.state == 2) {
			int step = actor.animStep;
			if (step == 3 || step == 9) {
				GameWorld.spawnBeam(actor, player, step == 3);
			}
			if (step == 6 || step == 12) {
				GameWorld.spawnLowBeam(actor, player, step == 6);
			}
		} else if (actor.moveTimer > 0) {
			actor.moveTimer--;
		} else if (sees(actor, player) && distance2(actor, player) < (long) RANGE[7] * RANGE[7]) {
			actor.state = 2;
			actor.animStep = 0;
			actor.moveTimer = COOLDOWN[7] * (4 - Movement.difficulty) >> 1;
		}
	}

	/**
	 * A live enemy: waits until it notices the player (see tick) or is hit, then turns to the
	 * player, walks up to its keeping distance and attacks within its range. animStep 100..103
	 * shows the attack frames.
	 */
	static void trigger(Player actor, int unused) {
		// States 4 and 6 are the death states that tick sets.
		if (actor.state == 4 || actor.state == 6) {
			return;
		}
		int type = actor.type;
		Player player = GameWorld.actors[0];
		if (!actor.alerted) {
			// An unalerted actor stays put until it is spawned or has lost health. The player
			// noticing it goes through alert in tick().
			if (!actor.spawned && actor.health >= GameWorld.maxHealth[type]) {
				actor.moveDir[0] = 0;
				actor.moveDir[1] = 0;
				return;
			}
			alert(actor);
		}
		Movement.steer(actor, player.posX, player.posY, 0, 0);
		long distance = distance2(actor, player);
		boolean seen = sees(actor, player);
		// Type 3 and phase 7 never walk. Others close in while the player is out of sight or
		// beyond KEEP.
		if (type != 3 && actor.state != 7 && (!seen || distance > (long) KEEP[type] * KEEP[type])) {
			actor.moveDir[0] = actor.facing[0];
			actor.moveDir[1] = actor.facing[1];
		} else {
			actor.moveDir[0] = 0;
			actor.moveDir[1] = 0;
		}
		if (actor.moveTimer > 0) {
			actor.moveTimer--;
			return;
		}
		// sees only checks room adjacency, not a line of sight.
		if (!seen || distance > (long) RANGE[type] * RANGE[type]) {
			return;
		}
		int cooldown = COOLDOWN[type] * (4 - Movement.difficulty) >> 1;
		boolean right = (GameWorld.rng.nextInt() & 1) == 0;
		boolean close = distance < 240 * 240;
		switch (type) {
			case 1:
				GameWorld.spawnShot(actor, (byte) 0);
				break;
			case 2:
				GameWorld.spawnBeam(actor, player, right);
				break;
			case 3:
				GameWorld.spawnHit(actor, player);
				break;
			case 4:
				GameWorld.spawnLowBeam(actor, player, right);
				break;
			case 5:
				// phase 7 stands and fires fast; phase 5 attacks more often than phase 1
				if (actor.state == 7) {
					GameWorld.spawnBeam(actor, player, right);
					cooldown = 8;
				} else if (close) {
					GameWorld.spawnShot(actor, (byte) 1);
				} else {
					GameWorld.spawnBeam(actor, player, right);
				}
				if (actor.state == 5) {
					cooldown = cooldown * 3 >> 2;
				}
				break;
			default:
				if (close) {
					GameWorld.spawnShot(actor, (byte) 1);
				} else {
					GameWorld.spawnLowBeam(actor, player, right);
				}
				break;
		}
		actor.moveTimer = cooldown;
		// animStep 100 starts the attack frames.
		actor.animStep = 100;
	}

	private static void alert(Player actor) {
		actor.alerted = true;
		actor.idle = false;
		// The first attack comes after half a cooldown. For type 2 that is 11 frames.
		actor.moveTimer = COOLDOWN[actor.type] >> 1;
	}

	/** Same room as the player, or one portal away. */
	private static boolean sees(Player actor, Player player) {
		if (actor.room == player.room) {
			return true;
		}
		Room area = GameWorld.rooms[actor.room];
		for (int k = 0; k < area.portalCount; k++) {
			Link link = GameWorld.links[area.portals[k]];
			if (link.roomA == player.room || link.roomB == player.room) {
				return true;
			}
		}
		return false;
	}

	/** Squared horizontal distance in units. */
	private static long distance2(Player a, Player b) {
		// Each difference is shifted to whole units before squaring.
		long dx = (long) b.posX - a.posX >> 16;
		long dy = (long) b.posY - a.posY >> 16;
		return dx * dx + dy * dy;
	}

	/**
	 * Every frame for every actor: dead enemies fall into their death animation and break up once
	 * overkilled; the type-5 boss goes from its stagger (state 4) to phase 5, and from 5 to the
	 * shielded phase 7 and back.
	 */
	static void tick(Player actor) {
		if (!actor.active || actor.type == 0 || actor.type == 7) {
			return;
		}
		if (actor.dead) {
			actor.moveDir[0] = 0;
			actor.moveDir[1] = 0;
			// Type 3 keeps its state when dead. The others start the state-4 animation once.
			if (actor.type != 3 && actor.state != 4 && actor.state != 6) {
				actor.state = 4;
				actor.animStep = -1;
			}
			// This is called every frame while the actor is dead.
			GameWorld.explode(actor);
			return;
		}
		if (actor.type == 5) {
			// phaseTimer is static, so all type-5 actors share one timer.
			phaseTimer++;
			// && binds before ||. Phase 5 lasts over 90 frames, and phase 7 over 25.
			if (actor.state == 4 && actor.animStep >= 8 || actor.state == 7 && phaseTimer > 25) {
				actor.state = 5;
				phaseTimer = 0;
			} else if (actor.state == 5 && phaseTimer > 90) {
				actor.state = 7;
				phaseTimer = 0;
			}
		}
	}

	/**
	 * Once a frame: the player dies at 0 health, and the actor at tickCounter looks for the
	 * player (same or next room, within 2000 units, in front of it or within 400; idle ones only
	 * within 800).
	 */
	static void tick() {
		Player player = GameWorld.actors[0];
		if (!player.dead && player.health <= 0) {
			GameWorld.killPlayer(player);
		}
		int i = GameWorld.tickCounter;
		// Index 0 is the player. Only the actor at tickCounter is tested this frame.
		if (player.dead || i <= 0 || i >= GameWorld.actorCount) {
			return;
		}
		Player actor = GameWorld.actors[i];
		if (!actor.active || actor.dead || actor.alerted || actor.type == 7 || !sees(actor, player)) {
			return;
		}
		long distance = distance2(actor, player);
		long reach = actor.idle ? 800 : 2000;
		// The dot product of the offset in units with the 16.16 facing is positive when the player
		// is in front.
		long front = (long) (player.posX - actor.posX >> 16) * actor.facing[0]
				+ (long) (player.posY - actor.posY >> 16) * actor.facing[1];
		// Idle actors notice within 800 units. Behind them, the player is noticed only within 400.
		if (distance < reach * reach && (front > 0 || distance < 400 * 400)) {
			alert(actor);
		}
	}
}

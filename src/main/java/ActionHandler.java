/**
 * Shared game rules: the sine tables and readInt, the camera transforms the renderer uses, the
 * particle rows, the shot sweep and the actors' behaviour.
 */
class ActionHandler {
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
		return Math.abs(GameWorld.rng.nextInt() % n);
	}

	/** Sorts keys[lo..hi] ascending and moves order[] along with them; hi may be -1. */
	static void sortRange(int[] keys, int[] order, int lo, int hi) {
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
		pitch = (pitch % 360 + 360) % 360;
		yaw = (yaw % 360 + 360) % 360;
		v[0] = (int) ((long) sinTable[yaw] * sinTable[pitch] >> 16);
		v[1] = (int) ((long) cosTable[yaw] * sinTable[pitch] >> 16);
		v[2] = -cosTable[pitch];
	}

	/** Deflects a unit vector at random, by up to about spread / 200 per axis. */
	static void addSpread(int[] v, int spread) {
		for (int i = 0; i < 3; i++) {
			v[i] += GameWorld.rng.nextInt() % (spread + 1) * 328;
		}
	}

	/**
	 * Camera space of a point given as its 16.16 offset from the eye (camera minus point), as
	 * isOccluded computes it: x to the right, y up, z the depth.
	 */
	private static void toView(long dx, long dy, long dz, int[] out, int at) {
		int yaw = GameWorld.cameraYaw;
		int pitch = GameWorld.cameraPitch;
		long rotX = dx * cosTable[yaw] - dy * sinTable[yaw] >> 16;
		long rotY = dx * sinTable[yaw] + dy * cosTable[yaw] >> 16;
		long rotZ = dz * cosTable[pitch] - rotY * sinTable[pitch] >> 16;
		long depth = dz * sinTable[pitch] + rotY * cosTable[pitch] >> 16;
		out[at] = (int) (rotX >> VIEW_SHIFT);
		out[at + 1] = (int) (depth >> VIEW_SHIFT);
		out[at + 2] = (int) (rotZ >> VIEW_SHIFT);
	}

	/** Room vertices in whole world units to camera space in GameWorld.tempInts. */
	static void transformVertices(short[] v, int count) {
		int[] eye = GameWorld.cameraPos;
		int[] out = GameWorld.tempInts;
		for (int i = count * 3 - 3; i >= 0; i -= 3) {
			toView(eye[0] - ((long) v[i] << 16), eye[1] - ((long) v[i + 1] << 16), eye[2] - ((long) v[i + 2] << 16), out, i);
		}
	}

	/**
	 * An object's shape turned by yaw + spin about the vertical axis and placed at its position,
	 * to camera space in tempInts; the turned face normals go to faces[13..15].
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
		int[] out = GameWorld.tempInts;
		for (int i = v.length - 3; i >= 0; i -= 3) {
			long x = (long) v[i] * cos - (long) v[i + 1] * sin;
			long y = (long) v[i] * sin + (long) v[i + 1] * cos;
			toView(eye[0] - object.posX - x, eye[1] - object.posY - y, eye[2] - object.posZ - ((long) v[i + 2] << 16), out, i);
		}
		short[] faces = object.faces;
		for (int f = faces.length - 16; f >= 0; f -= 16) {
			faces[f + 13] = (short) (faces[f + 10] * cos - faces[f + 11] * sin >> 16);
			faces[f + 14] = (short) (faces[f + 10] * sin + faces[f + 11] * cos >> 16);
			faces[f + 15] = faces[f + 12];
		}
	}

	/**
	 * An actor's current frame turned to its facing (the model looks along its local -Y) and
	 * placed at its feet, to camera space in tempInts; the frame's normals go to faces[13..15].
	 */
	static void transformPlayer(Player actor) {
		short[] v = actor.vertexFrames[actor.frame];
		byte[] normals = actor.normalFrames[actor.frame];
		long fx = actor.facing[0];
		long fy = actor.facing[1];
		int[] eye = GameWorld.cameraPos;
		int[] out = GameWorld.tempInts;
		for (int i = v.length - 3; i >= 0; i -= 3) {
			long x = -fy * v[i] - fx * v[i + 1];
			long y = fx * v[i] - fy * v[i + 1];
			toView(eye[0] - actor.posX - x, eye[1] - actor.posY - y, eye[2] - actor.posZ - ((long) v[i + 2] << 16), out, i);
		}
		short[] faces = actor.faces;
		for (int f = 0, n = 0; f < faces.length; f += 16, n += 3) {
			faces[f + 13] = (short) (-fy * normals[n] - fx * normals[n + 1] >> 16);
			faces[f + 14] = (short) (fx * normals[n] - fy * normals[n + 1] >> 16);
			faces[f + 15] = normals[n + 2];
		}
	}

	/** Face indices into GameWorld.indexBuf by ascending depth of their three vertices. */
	static void rotateAll(short[] faces, int[] transformed) {
		int count = faces.length >> 4;
		int[] depth = GameWorld.scratchB;
		int[] order = GameWorld.indexBuf;
		for (int f = 0; f < count; f++) {
			int base = f << 4;
			depth[f] = transformed[faces[base] + 2] + transformed[faces[base + 1] + 2] + transformed[faces[base + 2] + 2];
			order[f] = f;
		}
		sortRange(depth, order, 0, count - 1);
	}

	/** World (16.16) to camera space. */
	static void projectBox(Box box) {
		int[] eye = GameWorld.cameraPos;
		int[] out = point;
		toView((long) eye[0] - box.worldX, (long) eye[1] - box.worldY, (long) eye[2] - box.worldZ, out, 0);
		box.viewX = out[0];
		box.viewY = out[1];
		box.viewZ = out[2];
	}

	/** Camera space to the screen: the centre of the 320x180 view is 160,90. */
	static void unprojectBox(Box box) {
		int z = box.viewZ > 0 ? box.viewZ : 1;
		box.screenX = (short) (160 + (long) box.viewX * GameWorld.scale / z);
		box.screenY = (short) (90 - (long) box.viewY * GameWorld.scale / z);
	}

	// ---- particles, shots and actors (gameplay) ----

	static int[][] hitTypes = new int[8][];
	static short[][] pairTable = new short[13][12];

	static void spawnEffect(int[] origin, int[] dir, int[] spec) {
	}

	static void spawnSpriteEffect(int[] origin, int[] dir, int[] spec) {
	}

	static boolean clampSpec(int[] particle) {
		return true;
	}

	static boolean boxHit(Box target, int[] hitType, Box from, Box to) {
		return false;
	}

	static int findLink(int room, Box from, Box to, int lastLink) {
		return -1;
	}

	static int hitWall(int room, Box from, Box to) {
		return -1;
	}

	static void resetPlayer(Player actor) {
	}

	static void initPlayer(Player actor) {
	}

	static void perform(Player actor, int unused) {
	}

	static void trigger(Player actor, int unused) {
	}

	static void tick(Player actor) {
	}

	static void tick() {
	}
}

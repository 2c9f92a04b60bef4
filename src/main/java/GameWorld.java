/*
 * Runs a fixed-point first-person shooter: level data, portal rendering, effects, particles,
 * shots, damage, weapons, camera and saving, all kept in static fields shared by the methods.
 * stageLoad-style calls (loadStage, loadLevel, loadShapes, loadUnitModels, loadTables) read
 * RecordStore records into rooms, links, objects, actors and textures, setting the used* flags so
 * that only needed assets are read. Each frame, updateCamera places the camera, walkPortals fills
 * portalStack with one clip window per visible room, and renderScene draws those rooms and their
 * sorted contents into screenBuffer. Shots and debris are rows in particles that updateParticles
 * moves; shots sweep through rooms with prepareSweep and sweepShot, and hits reach damagePlayer.
 * Positions are 16.16 fixed point (whole units shifted left by 16), and angles are whole degrees
 * that index the sin and cos tables.
 */
import java.util.Random;

public class GameWorld {
	/**
	 * Nine palettes, one per weapon sprite sheet, filled by initSprites.
	 */
	static int[][] weaponPalettes;
	/**
	 * Decoded pixel indices of the nine weapon sprite sheets, drawn by SpriteDecoder.drawWeapon.
	 */
	static byte[][] weaponImages;
	/**
	 * Counts up in tickEnergy; each time it reaches 17 the player gains one health point.
	 * damagePlayer pushes it negative to hold regeneration off.
	 */
	static short regenTimer;
	/**
	 * Flat x,y,z triples of plane normals in 16.16, scaled from the record's ten-thousandths; room
	 * plane entries hold offsets into this array.
	 */
	static int[] planeNormals;
	/**
	 * Frame lists by effect kind. addEffect sets a slot's life to the row length + 1 and
	 * drawSortedEntries draws frames[kind][life - 1], so a row plays from its last entry to its
	 * first. For kind 0 the life starts at 5, becomes 4 before the first draw and shows frames 6,
	 * 5, 4, 3.
	 */
	private static final int[][] effectFrames;
	/**
	 * Shape definitions by object type (50 entries); only the types marked in usedShapes are
	 * loaded, the rest stay null.
	 */
	static ShapeDef[] shapeDefs;
	/**
	 * Static level objects, grouped by room through each room's objectStart and objectEnd.
	 */
	static GameObject[] objects;
	/**
	 * Portals; each joins roomA and roomB, and a side of 999 leads outside the level.
	 */
	static Link[] links;
	static Room[] rooms;
	/**
	 * Shared geometry and animation per actor type 0 to 7; syncUnits hands the same arrays to
	 * every actor of that type.
	 */
	static UnitModel[] unitModels;
	/**
	 * Actor 0 is the player, who the camera follows and who fires the weapons; the rest are
	 * enemies loaded per room.
	 */
	static Player[] actors;
	/**
	 * Light level used by the triangle drawers for the faces about to be drawn; set per object,
	 * per room face, or to 256 for the sky.
	 */
	static int shade;
	static byte textureCount;
	/**
	 * Reserve rounds per weapon mode 0 to 6; magazines holds the rounds loaded in each, which
	 * tryFire takes from first.
	 */
	static byte[] ammo;
	static byte[] magazines;
	/**
	 * Frame offsets added to the sprite frame of mode 6, indexed by recoilOffset.
	 */
	static final byte[] weapon6FrameSteps;
	/**
	 * Seven x,y sprite positions for mode 0, indexed by recoilOffset, which for mode 0 starts at
	 * fireRates[0] = 6.
	 */
	static final short[] weapon0Poses;
	/**
	 * Five x,y sprite positions for mode 6, indexed by recoilOffset, which for mode 6 starts at
	 * fireRates[6] = 5.
	 */
	static final short[] weapon6Poses;
	/**
	 * Height above the feet, in whole units, of the point projected by updateLineOfSight, by actor
	 * type.
	 */
	static final byte[] aimHeights;
	/**
	 * One entry per actor: 0 when not seen, else the 1, 2 or 3 written by updateLineOfSight during
	 * the last draw.
	 */
	static byte[] lineOfSight;
	/**
	 * True on levels 7, 11 and 15, set in loadStage.
	 */
	static boolean showBossBar;
	/**
	 * Weapon switch countdown: cycleWeapon sets 8, tickWeaponSwitch counts it down and swaps
	 * currentMode when it reaches 4.
	 */
	static byte switchTimer;
	/**
	 * Weapon that currentMode becomes at the switch midpoint.
	 */
	static int selectedSlot;
	/**
	 * 65536 / i for i from 1 to 480 (entry 0 stays 0); moveDebris uses it to normalise a vector of
	 * known length without dividing.
	 */
	static int[] reciprocalTable;
	/**
	 * One row of six unsigned bytes per effect sprite rectangle, read from the "cu" record; the
	 * first four values cut frames out of the effect sheet.
	 */
	static short[][] cutRects;
	/**
	 * Recoil ticks after each shot per weapon mode; fireWeapon will not fire again until
	 * tickRecoil has brought recoilOffset back to 0.
	 */
	static final byte[] fireRates;
	/**
	 * 320-wide ARGB frame buffer of 58240 ints (182 rows); the full-screen passes touch only its
	 * first 56960 ints, the top 178 rows.
	 */
	static int[] screenBuffer;
	/**
	 * 262144 / i for i from 1 to 44799, with entry 0 left at 0.
	 */
	static int[] divTable;
	/**
	 * Survival spawn phase 0 to 5, advancing every 30 seconds in updateWaves and wrapping after
	 * three minutes.
	 */
	static short wavePhase;
	/**
	 * Index of the next free int in portalStack; every record is five ints, so records start at
	 * multiples of 5.
	 */
	static int portalStackTop;
	/**
	 * Portal records (top, bottom, left, right extents, room). It holds 200 ints, which is 40
	 * records per frame.
	 */
	static int[] portalStack;
	/**
	 * Set by fireWeapon for weapons that use ammo; while set, objects and room faces near shotX,
	 * shotY are brightened and the player's light is full.
	 */
	static boolean burstActive;
	/**
	 * True only while both pressure points in tickDoors are held down.
	 */
	static boolean platesPressed;
	/**
	 * Output polygon of Link.clip, ten boxes; vertexBoxes holds the input triangle.
	 */
	static Box[] boxes;
	/**
	 * Shared scratch: spawn methods fill it as the six-value spec passed to spawnEffect, and
	 * collectVisible uses it for distances. loadStage sizes it after the actor and object counts
	 * are known.
	 */
	static int[] scratchA;
	static int[] faceDepths;
	static Box[] vertexBoxes;
	/**
	 * Texture index of the face being drawn; values of 50 and above are drawn flat instead of
	 * textured.
	 */
	static int lastTexture;
	/**
	 * Shared scratch: spawn origin for the spawn methods, and the draw order list filled by
	 * collectVisible.
	 */
	static int[] vectorA;
	/**
	 * Face order filled by ActionHandler.sortFacesByDepth, read from the last entry down.
	 */
	static int[] sortedFaces;
	static byte killCount;
	/**
	 * Health on spawn by actor type; type 0, the player, gets 100, which tickEnergy also uses as
	 * the cap.
	 */
	static final short[] maxHealth;
	static int lightCount;
	/**
	 * Light positions as x,y,z triples in whole units; lightCount triples are valid.
	 */
	static short[] lightPositions;
	/**
	 * Aiming toggle; while on, updateAutoAim does nothing and tilt steering also moves the pitch.
	 */
	static boolean aiming;
	/**
	 * Set while a level loads so loadShapes, loadTables and loadUnitModels read only what the
	 * level uses; released after loadTables.
	 */
	static boolean[] usedShapes;
	static boolean[] usedTextures;
	static boolean[] usedUnitTypes;
	/**
	 * Ticks between spawns in the even (A) and odd (B) wave phases; updateWaves lowers both by 5
	 * every minute once nextSpeedUpTime passes, never below 0.
	 */
	static byte spawnDelayA;
	static byte spawnDelayB;
	/**
	 * Reserve cap per weapon mode, applied on pickup.
	 */
	static final byte[] maxAmmo;
	/**
	 * Magazine size per weapon mode; modes 0 and 6 are 0 because they use no ammo.
	 */
	static final byte[] refillAmounts;
	/**
	 * Camera-space vertices, three ints each, written by the transform calls and indexed by the
	 * face records' vertex offsets.
	 */
	static int[] viewVertices;
	static byte spawnTimer;
	static boolean swayIncreasing;
	/**
	 * Level text, one array of wrapped lines per entry, loaded by loadStrings.
	 */
	static String[][] labels;
	public static Random rng = new Random();
	/**
	 * Elapsed seconds at which the spawn delays next shrink; resetLevelState starts it at 180 and
	 * updateWaves adds 60 each time.
	 */
	static short nextSpeedUpTime;
	/**
	 * Wave phase of the last survival reward; a kill drops a reward only when the current phase
	 * differs.
	 */
	static byte lastRewardPhase;
	static byte rewardCounter;
	/**
	 * First index of objects in the shared draw-order index space, equal to actors.length.
	 */
	static int objectBase;
	/**
	 * Reused object through which drawSortedEntries draws debris particles with their shape.
	 */
	static GameObject tempObject;
	static int frameCounter;
	static int tickCounter;
	/**
	 * Index of the first object of type 33 to 36, drawn around the camera; -1 when the level has
	 * none.
	 */
	static byte skyObject;
	static short objectCount;
	/**
	 * Projection distance in pixels; screen x = 160 + x × 320 / z.
	 */
	static int scale;
	static int scaleFixed;
	/**
	 * Top stop of each lift, in whole units: the lift's loaded z + 300.
	 */
	static short[] objectHeights;
	/**
	 * Per-room state. Rooms holding a type 20 object start at 1; tickLifts and tickDoors rewrite
	 * non-negative entries each tick, and negative entries are left alone.
	 */
	static byte[] roomStates;
	static int[][] texturePalettes;
	static int[] pathBuf;
	static int[] effectPalette;
	/**
	 * Clip planes for the whole view: the near plane and four side planes whose constants 90, 91,
	 * 160 and 161 are the distances from the screen centre (160, 90) to each edge.
	 */
	static final int[][] fullViewPlanes;
	/**
	 * Trigger positions per level, one x,y pair (whole units) for each flag pair in triggers.
	 */
	static final short[][] triggerPositions;
	/**
	 * Top, bottom, left and right extents of the whole view, used as the first clip window of
	 * walkPortals.
	 */
	static final int[] fullViewBounds;
	static byte[] levelData;
	/**
	 * Extra shot spread from rapid fire, 0 to 20; jitterWeapon raises it and tickWeaponOffsets
	 * lowers it by one a tick.
	 */
	static byte spread;
	/**
	 * Spread added per shot by weapon mode.
	 */
	static final byte[] spreadKicks;
	/**
	 * Ticks left in a reload; tryFire sets 20 and tickReload counts down.
	 */
	static byte reloadTimer;
	static final int[] animTable;
	/**
	 * Even index into spawnPosB; updateWaves advances it by 2 before each spawn, giving 2, 4, 6,
	 * 8, 0.
	 */
	static byte spawnCursor;
	/**
	 * Three x,y spawn points (whole units) for types 6 and 2.
	 */
	static final short[] spawnPosA;
	/**
	 * Five x,y spawn points (whole units) for type 1.
	 */
	static final short[] spawnPosB;
	static int cameraRoom;
	static byte skyRoom;
	static short roomCount;
	/**
	 * Weapon sway angle, advanced by 6 degrees a tick in rotateTimer so a full cycle takes 60
	 * ticks.
	 */
	static short orbitAngle;
	/**
	 * Key-driven turn speeds in degrees a frame, decayed in updateCamera.
	 */
	static int pitchSpeed;
	static int yawSpeed;
	/**
	 * Tilt-driven turn speeds in 16.16 degrees a frame, each held within ±17 degrees.
	 */
	static int tiltPitchSpeed;
	static int tiltYawSpeed;
	/**
	 * Camera pitch in degrees; 270 is level, updateCamera eases back toward it and keeps it within
	 * 180 to 359.
	 */
	static int cameraPitch;
	static int cameraYaw;
	/**
	 * Camera position in 16.16; also the eye point that shots are fired from.
	 */
	static int[] cameraPos;
	static boolean enabled = true;
	/**
	 * Fifty particle rows of 12 ints, laid out as updateParticles describes.
	 */
	static int[][] particles;
	/**
	 * First index of particles in the draw-order index space, 15 after effectBase.
	 */
	static int particleBase;
	/**
	 * Shot colour per weapon mode as 0xRRGGBB.
	 */
	static final int[] colors;
	/**
	 * Recoil countdown; while non-zero fireWeapon refuses to fire and it picks the pose of modes 0
	 * and 6.
	 */
	static byte recoilOffset;
	/**
	 * Damage per weapon mode, packed into bits 8 to 15 of the shot spec by fireWeapon.
	 */
	static final byte[] weaponDamage;
	/**
	 * Enemy shot damage, indexed by the effect number the enemy spawn methods choose.
	 */
	static final byte[] enemyShotDamage;
	/**
	 * Value fireWeapon passes as spec[2] for each weapon mode.
	 */
	static final byte[] shotSpeedShifts;
	/**
	 * Value fireWeapon passes as spec[3] for each weapon mode.
	 */
	static final byte[] shotLifetimes;
	/**
	 * Number of particle rows with a life above 0; updateParticles and sweepShot lower it as rows
	 * end.
	 */
	static short activeParticles;
	/**
	 * Set when any link has 999 on one side.
	 */
	static boolean hasOutsideLink;
	/**
	 * True on levels 8, 9 and 12, where the sky is drawn in every room.
	 */
	static boolean skyInAllRooms;
	/**
	 * 1 when a weapon mode is available; mode 0 is always forced to 1.
	 */
	static byte[] unlockFlags;
	/**
	 * Weapon the switch cycle is pointing at.
	 */
	static byte selectedWeapon;
	/**
	 * Base x,y of the weapon sprite per mode.
	 */
	static final short[] weaponOffsets;
	/**
	 * Sideways and vertical kick of the weapon sprite, added to its base position.
	 */
	static byte aimX;
	static byte aimY;
	/**
	 * First index of effect slots in the draw-order index space, right after the objects.
	 */
	static int effectBase;
	/**
	 * Fifteen effect rows: x, y, z, kind, remaining life, room.
	 */
	static int[][] effectSlots;
	/**
	 * Number of effect slots with a life of 1 or more.
	 */
	static short activeEffects;
	/**
	 * Set when a trigger or boss hit starts a menu mode.
	 */
	static boolean hudDirty;
	/**
	 * Room texture coordinates as u,v pairs scaled by 128 / 100; room faces hold offsets into it.
	 */
	static short[] texCoords;
	/**
	 * Per level, pairs of (armed flag, mode for MenuScreen.startMode); checkTriggers clears the
	 * flag so each fires once, and resetLevelState re-arms them.
	 */
	static byte[][] triggers;
	/**
	 * Decoded texture pixels, 51 entries, only used ones filled.
	 */
	static byte[][] textureImages;
	static byte[][] effectImages;
	/**
	 * Set by the turn keys each frame and cleared at the end of updateCamera, so a held key must
	 * set it again every frame for slow decay.
	 */
	static boolean yawKeyHeld;
	static boolean pitchKeyHeld;
	/**
	 * Length of actors including the player.
	 */
	static short actorCount;
	/**
	 * Shared direction vector passed to the spawn calls.
	 */
	static int[] effectDirection;
	/**
	 * Set by the move methods, read and cleared by updateBob.
	 */
	static boolean walking;
	/**
	 * Head bob height in whole units; bobStep is its ±4 step.
	 */
	static byte bobPhase;
	static byte bobStep;
	/**
	 * Weapon mode in hand, indexing every per-mode table.
	 */
	static int currentMode;
	/**
	 * Weapon sprite headers, three values per sheet; only rows 0 to 8 are filled.
	 */
	static short[][] weaponSizes;
	/**
	 * Screen brightness; 255 means no fade, lower values make renderScene call fadeScreen.
	 */
	static short brightness;
	/**
	 * Top-left corner of the drawn weapon sprite.
	 */
	static short overlayX;
	/**
	 * Player position when the last ammo weapon fired, the centre of the lighting burst.
	 */
	static int shotX;
	static short overlayY;
	static int shotY;
	static int shotZ;

	static {
		animTable = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 2, 0,
				1, 2, 0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 1, 2, 3, 4, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 0, 1, 2, 3, 1, 2, 3,
				4, 5, 6, 0, 1, 2, 1, 2, 3, 4, 5, 6, 7, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 0 };
		// Equal to the screen width, so a point at depth 320 moves one pixel per unit.
		scale = 320;
		scaleFixed = scale << 16;
		// Whole screen extents: 90 up, 91 down, 160 left, 161 right of the centre.
		fullViewBounds = new int[] { 90, 91, 160, 161 };
		fullViewPlanes = new int[][] { { 0, 0, scale }, { 0, -scale, 90 }, { 0, scale, 91 }, { scale, 0, 160 },
				{ -scale, 0, 161 } };
		cameraRoom = 0;
		// -1 means no sky room until loadLevel finds one.
		skyRoom = -1;
		frameCounter = 0;
		portalStackTop = 0;
		effectFrames = new int[][] { { 3, 4, 5, 6 }, { 7, 8 }, { 0, 1, 2 }, { 1, 2 }, { 0, 1 }, { 0, 2 },
				{ 12, 11, 10, 9 } };
		currentMode = 0;
		selectedWeapon = 0;
		selectedSlot = 0;
		burstActive = false;
		// Per weapon mode, the recoil ticks after a shot.
		fireRates = new byte[] { 6, 5, 5, 2, 3, 4, 5 };
		// Only mode 0 is available at start.
		unlockFlags = new byte[] { 1, 0, 0, 0, 0, 0, 0 };
		magazines = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
		ammo = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
		// Modes 0 and 6 have no magazine; fireWeapon lets them fire without tryFire.
		refillAmounts = new byte[] { 0, 9, 5, 30, 30, 10, 0 };
		maxAmmo = new byte[] { 0, 72, 50, 120, 120, 50, 0 };
		spreadKicks = new byte[] { 0, 2, 4, 5, 6, 7, 0 };
		recoilOffset = 0;
		aimX = 0;
		aimY = 0;
		spread = 0;
		// Seven x,y pairs, one per weapon mode.
		weaponOffsets = new short[] { 128, 256, 160, 256, 128, 256, 128, 256, 128, 256, 128, 256, 128, 256 };
		weapon0Poses = new short[] { 128, 128, 150, 180, 200, 200, 220, 220, 256, 240, 0, 130, 70, 130 };
		weapon6Poses = new short[] { 128, 256, 64, 200, 0, 256, 230, 256, 256, 256 };
		weapon6FrameSteps = new byte[] { 0, 2, 2, 2, 1 };
		bobPhase = 0;
		bobStep = 4;
		orbitAngle = 0;
		aiming = false;
		shotSpeedShifts = new byte[] { 8, 10, 10, 11, 11, 11, 8 };
		colors = new int[] { 0, 16776960, 16776960, 16776960, 16776960, 255, 0 };
		shotLifetimes = new byte[] { 2, 5, 7, 6, 8, 8, 2 };
		weaponDamage = new byte[] { 20, 10, 30, 20, 30, 60, 127 };
		enemyShotDamage = new byte[] { 0, 22, 20, 30, 10, 5, 30 };
		// Indexed by actor type 0 to 7.
		maxHealth = new short[] { 100, 52, 150, 100, 80, 2000, 100, 2500 };
		aimHeights = new byte[] { 0, 0, 30, 0, 0, 0, 0, 0 };
		brightness = 255;
		killCount = 0;
		// Eighteen rows, one per level, each a list of (armed, mode) pairs.
		triggers = new byte[][] { { 1, 3, 1, 4, 1, 5, 1, 7 }, { 1, 0 }, { 1, 1 }, { 1, 1, 1, 2, 1, 3, 1, 4 }, { 1, 1 },
				{ 1, 0, 1, 1 }, { 0 }, { 0 }, { 0 }, { 1, 1 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
		triggerPositions = new short[][] { { -8819, 1140, -9054, 204, -5442, -5340, -1943, 59 }, { -740, -1471 },
				{ 3226, 6936 }, { 1643, 3441, 3146, 3441, 7074, -469, 1800, 2400 }, { 2528, -6436 },
				{ -1349, -6730, 3760, -492 }, { 0 }, { 0 }, { 0 }, { -5899, -874 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
				{ 0 }, { 0 }, { 0 } };
		hudDirty = false;
		regenTimer = 0;
		lastRewardPhase = 0;
		spawnCursor = 0;
		wavePhase = 0;
		spawnTimer = 0;
		// Starting spawn delays; resetLevelState restores these values.
		spawnDelayA = 50;
		spawnDelayB = 30;
		spawnPosB = new short[] { -2898, 1500, -900, 4037, 900, 4039, 5285, -1500, 2700, -4014 };
		spawnPosA = new short[] { 2100, -1800, 3600, 0, 0, 1500 };
		swayIncreasing = false;
		yawSpeed = 0;
		pitchSpeed = 0;
		yawKeyHeld = false;
		pitchKeyHeld = false;
		tiltPitchSpeed = 0;
		tiltYawSpeed = 0;
	}

	/**
	 * Claims the first free effect slot, where [4] is below 1. At most 15 run at once, which
	 * matches effectSlots' 15 rows. The count is raised before the search, so the loop always
	 * finds a free row while the count is below 15.
	 */
	public static final void addEffect(int x, int y, int z, byte kind, short room) {
		if (activeEffects >= 15) {
			return;
		}
		int[][] slots = effectSlots;
		int done = 0;
		int slot = 0;
		// Raising the count here is what tickEffects and collectVisible rely on: they stop after
		// activeEffects live slots.
		activeEffects++;
		while (done == 0) {
			if (slots[slot][4] >= 1) {
				slot++;
				continue;
			}
			slots[slot][0] = x;
			slots[slot][1] = y;
			slots[slot][2] = z;
			slots[slot][3] = kind;
			// Remaining life is the effect's frame count + 1. tickEffects decrements it before
			// the first draw.
			slots[slot][4] = effectFrames[kind].length + 1;
			// The room decides where the effect is drawn; collectVisible only lists effects whose
			// room matches.
			slots[slot][5] = room;
			break;
		}
	}

	/**
	 * Particles are 12-int rows: [0..2] position, [3..5] velocity, [6] life, [7] room, [8] speed
	 * or step data, [9] kind, [10] spin for debris, damage and flags for shots, [11] colour. When
	 * a life reaches 0, the active count drops. Kinds at or below -2000 are debris moved by
	 * moveDebris; everything else goes through moveParticle.
	 */
	public static final void updateParticles() {
		int[][] list = particles;
		// All 50 rows are scanned; dead rows (life 0) are skipped.
		for (int i = 49; i >= 0; i--) {
			int[] particle = list[i];
			if (particle[6] != 0) {
				// Life drops before the move, so a row spawned with life n moves n - 1 times; the
				// tick that brings it to 0 ends it without moving.
				particle[6]--;
				if (particle[6] == 0)
					activeParticles--;
				else if (particle[9] <= -2000)
					moveDebris(particle);
				else
					moveParticle(particle);
			}
		}
	}

	/**
	 * Steps every live effect by one frame. Only activeEffects live rows are counted, so the
	 * scan stops after the last one without reading the whole table. When a life reaches 0, the
	 * count shrinks and the same slot is not counted.
	 */
	public static final void tickEffects() {
		int[][] slots = effectSlots;
		int counted = 0;
		int slot = 0;
		while (counted < activeEffects) {
			// Empty slots are skipped without being counted.
			if (slots[slot][4] < 1) {
				slot++;
				continue;
			}
			slots[slot][4]--;
			// A slot whose life falls to 0 frees itself here; the slot index is not advanced, so
			// the next loop pass sees it as empty and moves on.
			if (slots[slot][4] < 1) {
				activeEffects--;
				continue;
			}
			counted++;
			slot++;
		}
	}

	/**
	 * Sweeps one shot segment, clip[0] to clip[1] in whole units, against the actors in its room,
	 * crossing portals until it hits an actor, hits a wall or stops inside a room. An actor hit
	 * spawns sparks and effects, ends the particle and calls damagePlayer; a wall hit spawns
	 * flashes and an impact effect. clip[2] is reused as the actor test box.
	 */
	static void sweepShot(int[] shot, Box[] clip) {
		int hit = 0;
		Player[] actorList = actors;
		Box target = clip[2];
		Box from = clip[0];
		Box to = clip[1];
		int searching = 1;
		// Bits 8 to 15 of shot[8] name the shooter's actor index, which is skipped so a shot never
		// hits its own shooter.
		int owner = (shot[8] & 0xff00) >> 8;
		int room = shot[7];
		int link = -1;
		int victim = 0;
		int size;
		// For kind -2 the low byte of shot[8] is the box size itself; for other kinds it is a
		// shift, so a low byte of 3 gives a size of 8.
		if (shot[9] == -2) {
			size = shot[8] & 0xff;
		} else {
			size = 1 << (shot[8] & 0xff);
		}

		// The loop ends only through a return: on a hit, a wall, no portal, or a room of 999.
		while (searching != 0) {
			if (room == 999)
				return;
			for (int i = 0; i < actorCount; i++) {
				// Only live, active actors in the shot's current room are tested.
				if (actorList[i].room != room || actorList[i].dead || owner == i || !actorList[i].active)
					continue;
				Player actor = actorList[i];
				// Actor positions are 16.16, the test box uses whole units.
				target.worldX = actor.posX >> 16;
				target.worldY = actor.posY >> 16;
				target.worldZ = actor.posZ >> 16;
				target.size = size;
				// Type 7 is tested as six separate boxes. Their offsets come from machinePartCentres
				// rows picked by animation frame: frame 9 or below uses row 0, frame 21 and above uses
				// row 12, and frames in between use row frame - 9.
				if (actor.type == 7) {
					for (int part = 0; part < 6; part++) {
						if (actor.frame <= 9) {
							target.worldY = ActionHandler.machinePartCentres[0][part << 1];
							target.worldX = 0;
							target.worldZ = ActionHandler.machinePartCentres[0][(part << 1) + 1];
						} else if (actor.frame >= 21) {
							target.worldY = ActionHandler.machinePartCentres[12][part << 1];
							target.worldX = 0;
							target.worldZ = ActionHandler.machinePartCentres[12][(part << 1) + 1];
						} else {
							target.worldY = ActionHandler.machinePartCentres[actor.frame - 9][part << 1];
							target.worldX = 0;
							target.worldZ = ActionHandler.machinePartCentres[actor.frame - 9][(part << 1) + 1];
						}
						// Hit type row 7 is used once the frame reaches 21, row 3 before that.
						if (ActionHandler.boxHit(target, ActionHandler.hitTypes[actor.frame >= 21 ? 7 : 3], from, to)) {
							hit = 1;
							victim = i;
						}
					}
					// Type 7 is fully handled by its parts and is not tested again as one box.
					continue;
				}
				// If several actors are hit in one sweep, the last one in index order becomes the
				// victim.
				if (ActionHandler.boxHit(target, ActionHandler.hitTypes[actor.type], from, to)) {
					hit = 1;
					victim = i;
				}
			}
			if (hit != 0) {
				// Hit coordinates go back to 16.16 for the spawn calls and the effect slots.
				to.worldX <<= 16;
				to.worldY <<= 16;
				to.worldZ <<= 16;
				for (int n = 0; n < 7; n++)
					spawnSpark(to.worldX, to.worldY, to.worldZ, room);
				if ((shot[10] & 0xff) == 4) {
					addEffect(to.worldX, to.worldY, to.worldZ, (byte) 0, (short) room);
				}
				// Victim 0 is the player, who also gets an effect of kind 2 at the hit point.
				if (victim == 0)
					addEffect(to.worldX, to.worldY, to.worldZ, (byte) 2, (short) room);
				// Lowering the count and zeroing the life together keeps activeParticles equal to
				// the number of live rows.
				activeParticles--;
				shot[6] = 0;
				damagePlayer(actorList[victim], shot, to);
				return;
			}
			from.worldX <<= 16;
			from.worldY <<= 16;
			from.worldZ <<= 16;
			to.worldX <<= 16;
			to.worldY <<= 16;
			to.worldZ <<= 16;
			// The link crossed last time is passed in as well; both points are in 16.16 for
			// findLink and hitWall.
			link = ActionHandler.findLink(room, from, to, link);
			if (link == -1) {
				// The room reached is stored back in the particle so its next move starts there.
				shot[7] = room;
				if (ActionHandler.hitWall(room, from, to) != -1) {
					for (int n = 0; n < 7; n++)
						spawnFlash(to.worldX, to.worldY, to.worldZ, room);
					addEffect(to.worldX, to.worldY, to.worldZ, (byte) ((shot[10] & 0xff) == 4 ? 0 : 1),
							(short) room);
					activeParticles--;
					shot[6] = 0;
					return;
				}
				// No wall and no portal on the segment: the shot flies on.
				return;
			}
			// Crossing a link moves the sweep into the room on its other side.
			if (links[link].roomA == room)
				room = links[link].roomB;
			else
				room = links[link].roomA;
			// Back to whole units for the actor tests in the new room.
			from.worldX >>= 16;
			from.worldY >>= 16;
			from.worldZ >>= 16;
			to.worldX >>= 16;
			to.worldY >>= 16;
			to.worldZ >>= 16;
		}
	}

	/**
	 * Auto-aim pitch assist. Among live actors seen last frame (lineOfSight > 0), the nearest by
	 * Manhattan distance decides whether pitch moves up or down by one degree. Every entry is
	 * cleared, so a target only counts for the frame in which it was drawn. Returns true while the
	 * aiming toggle is on, or when some target was found; this stops updateCamera from easing
	 * pitch back to level.
	 */
	private static final boolean updateAutoAim() {
		if (aiming) {
			return true;
		}
		Player[] actorList = actors;
		Player player = actorList[0];
		int nearest = 0;
		byte direction = 0;
		boolean found = false;
		// Starts at 1 to skip the player.
		for (int i = 1; i < actorCount; i++) {
			if (!actorList[i].dead && lineOfSight[i] >= 1) {
				Player other = actorList[i];
				int distance = Math.abs(other.posX - player.posX) + Math.abs(other.posY - player.posY)
						+ Math.abs(other.posZ - player.posZ);
				// The first seen actor sets the baseline; a later one replaces it only if strictly
				// closer, so ties keep the lower index.
				if (!found) {
					nearest = distance;
					direction = lineOfSight[i];
					found = true;
					lineOfSight[i] = 0;
					continue;
				}
				if (distance < nearest) {
					nearest = distance;
					direction = lineOfSight[i];
				}
			}
			lineOfSight[i] = 0;
		}
		// An entry of 3 (near the centre row) leaves pitch unchanged but still counts as found,
		// which keeps updateCamera from easing pitch to 270.
		if (direction == 1)
			cameraPitch++;
		if (direction == 2)
			cameraPitch--;
		return found;
	}

	/**
	 * Puts an enemy of the given type at (x, y, z) in 16.16 and returns whether one was placed.
	 * First choice is an inactive slot, or a corpse whose death countdown in tickPlayerDeath has
	 * passed -55; failing that, any slot of that type not touching the player is moved, even a
	 * living one. No actor is created here, so the level's own roster of each type limits how many
	 * can exist at once.
	 */
	public static final boolean spawnUnit(int type, int x, int y, int z) {
		Player[] actorList = actors;
		// Index 0 is the player and is never reused.
		for (int i = 1; i < actorCount; i++) {
			Player actor = actorList[i];
			if (!actor.active || actor.health < -55) {
				if (actor.type == type) {
					actor.dead = false;
					actor.active = true;
					actor.health = maxHealth[type];
					actor.state = 0;
					actor.animStep = 0;
					actor.frame = 0;
					actor.spawned = true;
					actor.idle = false;
					actor.posX = x;
					actor.posY = y;
					actor.posZ = z;
					effectDirection[0] = 0;
					effectDirection[1] = 0;
					effectDirection[2] = 0;
					actor.velocity[0] = 0;
					actor.velocity[1] = 0;
					actor.velocity[2] = 0;
					ActionHandler.resetPlayer(actor);
					// The revived unit is turned toward the player through Movement.steer, then
					// moveDir is cleared so it starts standing still.
					Movement.steer(actor, actors[0].posX, actors[0].posY, 40, 10);
					actor.moveDir[0] = 0;
					actor.moveDir[1] = 0;
					return true;
				}
			}
		}
		for (int i = 1; i < actorCount; i++) {
			Player actor = actorList[i];
			// Second pass: a slot is taken even while alive, as long as it does not collide with
			// the player.
			if (actor.type == type && !Movement.collides(actor, actors[0])) {
				actor.health = maxHealth[type];
				actor.posX = x;
				actor.posY = y;
				actor.posZ = z;
				effectDirection[0] = 0;
				effectDirection[1] = 0;
				effectDirection[2] = 0;
				actor.velocity[0] = 0;
				actor.velocity[1] = 0;
				actor.velocity[2] = 0;
				ActionHandler.resetPlayer(actor);
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the camera once a frame. A dead player's camera sinks 2 units a frame toward the feet
	 * while pitch drops 5 degrees a frame; a living player outside a cutscene is followed at eye
	 * height, with bob and auto-aim. Key turn speeds then decay, tilt speeds decay and pick up the
	 * new tilt, and the angles are wrapped or clamped. The key-held flags are cleared last.
	 */
	static final void updateCamera() {
		Player player = actors[0];
		if (player.dead) {
			if (cameraPos[2] > player.posZ) {
				// 131072 is 2 units in 16.16.
				cameraPos[2] -= 131072;
			}
			// The clamp at the end stops this at 180.
			cameraPitch -= 5;
		} else {
			if (!Session.cutscene) {
				cameraRoom = player.room;
				cameraPos[0] = player.posX;
				cameraPos[1] = player.posY;
				// 2293760 is 35 units in 16.16, the eye height above the feet.
				cameraPos[2] = player.posZ + 2293760;
				updateBob();
				if (!updateAutoAim()) {
					// Pitch moves 2 degrees a frame toward 270 without overshoot: 265, 267, 269,
					// 270.
					if (cameraPitch < 270) {
						cameraPitch += 2;
						if (cameraPitch > 270) {
							cameraPitch = 270;
						}
					}
					if (cameraPitch > 270) {
						cameraPitch -= 2;
						if (cameraPitch < 270) {
							cameraPitch = 270;
						}
					}
				}
			}
		}
		// A held key lets speed fall by 1 a frame; a released one by 8, stopping at 0. Released at
		// 20: 12, 4, 0.
		if (yawSpeed > 0) {
			if (yawKeyHeld)
				yawSpeed--;
			else {
				yawSpeed -= 8;
				if (yawSpeed < 0) {
					yawSpeed = 0;
				}
			}
		}
		if (yawSpeed < 0) {
			if (yawKeyHeld) {
				yawSpeed++;
			} else {
				yawSpeed += 8;
				if (yawSpeed > 0) {
					yawSpeed = 0;
				}
			}
		}
		if (pitchSpeed > 0) {
			if (pitchKeyHeld) {
				pitchSpeed--;
			} else {
				pitchSpeed -= 8;
				if (pitchSpeed < 0) {
					pitchSpeed = 0;
				}
			}
		}
		if (pitchSpeed < 0) {
			if (pitchKeyHeld) {
				pitchSpeed++;
			} else {
				pitchSpeed += 8;
				if (pitchSpeed > 0) {
					pitchSpeed = 0;
				}
			}
		}
		// Speeds still decay during a cutscene but do not turn the camera.
		if (!Session.cutscene) {
			cameraYaw += yawSpeed;
			cameraPitch += pitchSpeed;
		}
		// tilt steering from the device sensors
		if (LizardCanvas.sensorsAvailable && LizardCanvas.tiltControl && !Session.cutscene) {
			if (tiltPitchSpeed > 0) {
				// 131072 is 2 degrees in 16.16, the per-frame decay of tilt speed.
				tiltPitchSpeed -= 131072;
				if (tiltPitchSpeed < 0) {
					tiltPitchSpeed = 0;
				}
			}
			if (tiltPitchSpeed < 0) {
				tiltPitchSpeed += 131072;
				if (tiltPitchSpeed > 0) {
					tiltPitchSpeed = 0;
				}
			}
			if (tiltYawSpeed > 0) {
				tiltYawSpeed -= 131072;
				if (tiltYawSpeed < 0) {
					tiltYawSpeed = 0;
				}
			}
			if (tiltYawSpeed < 0) {
				tiltYawSpeed += 131072;
				if (tiltYawSpeed > 0) {
					tiltYawSpeed = 0;
				}
			}
			// The view centre is shifted into 16.16 so a tenth of a percent of it still counts.
			int tiltX = LizardCanvas.viewX << 16;
			int tiltY = LizardCanvas.viewY << 16;
			// While aiming, the offset is measured from the pointer instead of the centre, and
			// only then does the vertical offset steer pitch.
			if (aiming) {
				int deltaY = tiltY - (LizardCanvas.pointerY << 16);
				tiltX -= LizardCanvas.pointerX << 16;
				tiltPitchSpeed += 10 * deltaY / 1000;
			}
			// Speed grows by 1/100 of the offset: an offset of 50 units adds 0.5 degree (32768) a
			// frame.
			tiltYawSpeed += -(10 * tiltX) / 1000;
			// 1114112 is 17 degrees in 16.16, the top speed either way.
			if (tiltPitchSpeed > 1114112) {
				tiltPitchSpeed = 1114112;
			}
			if (tiltPitchSpeed < -1114112) {
				tiltPitchSpeed = -1114112;
			}
			if (tiltYawSpeed > 1114112) {
				tiltYawSpeed = 1114112;
			}
			if (tiltYawSpeed < -1114112) {
				tiltYawSpeed = -1114112;
			}
			// Only whole degrees reach the angles; the fraction stays in the speed.
			cameraYaw += tiltYawSpeed >> 16;
			cameraPitch += tiltPitchSpeed >> 16;
		}
		// One step of wrapping is enough because no frame turns by 360 or more.
		if (cameraYaw < 0) {
			cameraYaw += 360;
		}
		if (cameraYaw >= 360) {
			cameraYaw -= 360;
		}
		// Pitch is clamped, not wrapped: it stays within 180 to 359.
		if (cameraPitch >= 360) {
			cameraPitch = 359;
		}
		if (cameraPitch < 180) {
			cameraPitch = 180;
		}
		yawKeyHeld = false;
		pitchKeyHeld = false;
	}

	/**
	 * Flips aiming mode unless the player is dead, and re-centres the pointer on the view so tilt
	 * steering starts from rest.
	 */
	static void toggleAiming() {
		// Before a level is loaded actors is null, and only the pointer reset below happens.
		if (actors != null) {
			if (!actors[0].dead) {
				aiming = !aiming;
			}
		}
		LizardCanvas.pointerX = LizardCanvas.viewX;
		LizardCanvas.pointerY = LizardCanvas.viewY;
		tiltPitchSpeed = 0;
		tiltYawSpeed = 0;
	}

	/**
	 * Starts a weapon switch; it is ignored while reloading or already switching. A negative slot
	 * cycles to the next unlocked weapon. Otherwise the cycle moves forward to the given slot.
	 * Both stop after 12 tries, so if nothing matches the loop still ends. The change takes effect
	 * in tickWeaponSwitch when switchTimer reaches 4.
	 */
	public static final void cycleWeapon(byte slot) {
		int tries = 0;
		if (reloadTimer != 0 || switchTimer != 0) {
			return;
		}
		switchTimer = 8;
		// A negative slot means cycle to the next unlocked weapon, wrapping from 6 to 0: from 6
		// with only mode 0 unlocked it stops at 0.
		if (slot < 0) {
			do {
				selectedWeapon++;
				if (selectedWeapon > 6) {
					selectedWeapon = 0;
				}
			} while (unlockFlags[selectedWeapon] != 1 && ++tries != 12);
			selectedSlot = selectedWeapon;
		} else {
			// A given slot is reached even if it is locked; from 2 to 5 takes three steps.
			do {
				selectedWeapon++;
				if (selectedWeapon > 6) {
					selectedWeapon = 0;
				}
			} while (selectedWeapon != slot && ++tries != 12);
			selectedSlot = selectedWeapon;
		}
	}

	/**
	 * True when the object's bounding sphere lies wholly outside one of the five view planes.
	 * cullHorizontal and cullVertical, set in loadShapes, give the margin for each shape.
	 */
	private static final boolean isOutsideView(int[][] planes, GameObject object) {
		ShapeDef shape = shapeDefs[object.type];
		// The offset from object to camera is rotated by yaw and then pitch, the same rotation the
		// renderer applies to vertices.
		int rotX = (int) ((long) (cameraPos[0] - object.posX) * ActionHandler.cosTable[cameraYaw]
				- (long) (cameraPos[1] - object.posY) * ActionHandler.sinTable[cameraYaw] >> 16);
		int rotY = (int) ((long) (cameraPos[0] - object.posX) * ActionHandler.sinTable[cameraYaw]
				+ (long) (cameraPos[1] - object.posY) * ActionHandler.cosTable[cameraYaw] >> 16);
		int rotZ = (int) ((long) (cameraPos[2] - object.posZ) * ActionHandler.cosTable[cameraPitch]
				- (long) rotY * ActionHandler.sinTable[cameraPitch] >> 16);
		int depth = (int) ((long) (cameraPos[2] - object.posZ) * ActionHandler.sinTable[cameraPitch]
				+ (long) rotY * ActionHandler.cosTable[cameraPitch] >> 16);
		// The rotated values are 16.16 and are compared in whole units.
		int sideX = rotX >> 16;
		int sideY = depth >> 16;
		int sideZ = rotZ >> 16;
		// inside all five view planes means visible
		if ((long) sideZ * planes[0][2] > 0L
				&& (long) sideY * planes[1][1] + (long) sideZ * planes[1][2] > -shape.cullVertical
				&& (long) sideY * planes[2][1] + (long) sideZ * planes[2][2] > -shape.cullVertical
				&& (long) sideX * planes[3][0] + (long) sideZ * planes[3][2] > -shape.cullHorizontal
				&& (long) sideX * planes[4][0] + (long) sideZ * planes[4][2] > -shape.cullHorizontal)
			return false;
		// Outside any one plane culls the object; a sphere partly inside is kept because each side
		// test allows the shape's margin.
		return true;
	}

	/**
	 * Tints the top 178 rows: each channel becomes (c + k) × 53 / 256 with k = 219, 144 and 43 for
	 * red, green and blue. Red 0 becomes 45 and red 255 becomes 98, so the image is both darkened
	 * and pulled toward one hue.
	 */
	static final void applyTint() {
		int[] pixels = screenBuffer;
		// 56960 is 320 × 178 pixels.
		int count = 56960;
		int weight = 53;
		int addR = 219 * weight;
		int addG = 144 * weight;
		int addB = 43 * weight;
		while (--count >= 0) {
			int color = pixels[count];
			pixels[count] = ((color & 0xff0000) >> 16) * weight + addR >> 8 << 16
					| ((color & 0xff00) >> 8) * weight + addG >> 8 << 8
					| (color & 0xff) * weight + addB >> 8;
		}
	}

	/**
	 * Spawns a spark at a 16.16 point: a particle with spec kind 1, a random pitch of 180 to 270
	 * and any yaw, and a red level of 70 to 240 as its colour.
	 */
	public static final void spawnSpark(int x, int y, int z, int room) {
		// nextInt() % 91 lies in -90 to 90, so its absolute value gives 0 to 90 degrees.
		ActionHandler.setAngles(effectDirection, Math.abs(rng.nextInt() % 91) + 180, Math.abs(rng.nextInt() % 360));
		int[] spec = scratchA;
		int[] origin = vectorA;
		origin[0] = x;
		origin[1] = y;
		origin[2] = z;
		spec[0] = 1;
		spec[1] = room;
		spec[2] = Math.abs(rng.nextInt() & 1) + 4;
		spec[3] = 5;
		spec[4] = 3;
		int level = Math.abs(rng.nextInt() & 0xff) + 70;
		if (level > 240) {
			level = 240;
		}
		spec[5] = level << 16;
		ActionHandler.spawnEffect(origin, effectDirection, spec);
	}

	/**
	 * Spawns a hit flash: spec kind 2, red at full with green 100 to 255, so colours run from red
	 * to yellow.
	 */
	public static final void spawnFlash(int x, int y, int z, int room) {
		ActionHandler.setAngles(effectDirection, Math.abs(rng.nextInt() % 91) + 180, Math.abs(rng.nextInt() % 360));
		int[] spec = scratchA;
		int[] origin = vectorA;
		origin[0] = x;
		origin[1] = y;
		origin[2] = z;
		spec[0] = 2;
		spec[1] = room;
		spec[2] = Math.abs(rng.nextInt() % 2) + 4;
		spec[3] = 10;
		spec[4] = 2;
		int level = Math.abs(rng.nextInt() & 0xff) + 100;
		if (level > 255) {
			level = 255;
		}
		spec[5] = 0xff0000 | level << 8;
		ActionHandler.spawnEffect(origin, effectDirection, spec);
	}

	/**
	 * Spawns a smoke chunk as debris: spec kind -2000 to -2002, which drawSortedEntries turns into
	 * shapes 1 to 3, the shapes allocExtra marks as used. A large chunk always uses -2002, shape
	 * 3.
	 */
	public static final void spawnSmoke(int x, int y, int z, int room, boolean large) {
		ActionHandler.setAngles(effectDirection, Math.abs(rng.nextInt() % 91) + 180, Math.abs(rng.nextInt() % 360));
		int[] spec = scratchA;
		int[] origin = vectorA;
		origin[0] = x;
		origin[1] = y;
		origin[2] = z;
		spec[0] = -2000 - Math.abs(rng.nextInt() % 3);
		if (large)
			spec[0] = -2002;
		spec[1] = room;
		spec[2] = 100;
		spec[3] = 400;
		// Random starting spin of 0 to 358 degrees.
		spec[4] = Math.abs(rng.nextInt() % 359);
		spec[5] = 16777215;
		ActionHandler.spawnSpriteEffect(origin, effectDirection, spec);
	}

	/**
	 * Spawns a puff that stays in place: spec kind 3, no direction, full blue with green 70 to
	 * 240.
	 */
	public static final void spawnPuff(int x, int y, int z, int room) {
		int[] spec = scratchA;
		int[] origin = vectorA;
		effectDirection[0] = 0;
		effectDirection[1] = 0;
		effectDirection[2] = 0;
		origin[0] = x;
		origin[1] = y;
		origin[2] = z;
		spec[0] = 3;
		spec[1] = room;
		spec[2] = Math.abs(rng.nextInt() & 1) + 4;
		spec[3] = 3;
		spec[4] = 3;
		int level = Math.abs(rng.nextInt() & 0xff) + 70;
		if (level > 240) {
			level = 240;
		}
		spec[5] = level << 8 | 0xff;
		ActionHandler.spawnEffect(origin, effectDirection, spec);
	}

	/**
	 * Spawns a splash with no direction: spec kind 5, full red with green 128 to 255.
	 */
	public static final void spawnSplash(int x, int y, int z, int room) {
		int[] spec = scratchA;
		int[] origin = vectorA;
		effectDirection[0] = 0;
		effectDirection[1] = 0;
		effectDirection[2] = 0;
		origin[0] = x;
		origin[1] = y;
		origin[2] = z;
		spec[0] = 5;
		spec[1] = room;
		spec[2] = Math.abs(rng.nextInt() & 1) + 4;
		spec[3] = 4;
		spec[4] = 3;
		int level = Math.abs(rng.nextInt() & 0xff);
		if (level < 128) {
			level = 128;
		}
		spec[5] = 0xff0000 | level << 8;
		ActionHandler.spawnEffect(origin, effectDirection, spec);
	}

	/**
	 * Spawns a trail puff with no direction: spec kind 4, length in spec[3], full green with red
	 * up to 160.
	 */
	public static final void spawnTrail(int x, int y, int z, int room, int length) {
		int[] spec = scratchA;
		int[] origin = vectorA;
		effectDirection[0] = 0;
		effectDirection[1] = 0;
		effectDirection[2] = 0;
		origin[0] = x;
		origin[1] = y;
		origin[2] = z;
		spec[0] = 4;
		spec[1] = room;
		spec[2] = Math.abs(rng.nextInt() & 1) + 4;
		spec[3] = length;
		spec[4] = 3;
		int level = Math.abs(rng.nextInt() & 0xff);
		if (level > 160) {
			level = 160;
		}
		spec[5] = level << 16 | 0xff00;
		ActionHandler.spawnEffect(origin, effectDirection, spec);
	}

	/**
	 * Places an inactive pickup of the given type at the actor and returns whether one was found.
	 * Callers pass lastRewardPhase + 25, giving types 25 to 30, and 30 is folded to 24: phase 5
	 * drops type 24.
	 */
	public static final boolean dropPickup(int type, Player actor) {
		if (type >= 30) {
			type = 24;
		}
		GameObject[] list = objects;
		for (int i = 0; i < objectCount; i++) {
			if (list[i].type != type || list[i].active)
				continue;
			// Nothing drops in rooms 11, 12, 13, 16 and 18, the rooms where updateWaves pushes
			// actors along a fixed direction.
			if (actor.room == 18 || actor.room == 16 || actor.room == 13 || actor.room == 12 || actor.room == 11)
				continue;
			list[i].active = true;
			list[i].posX = actor.posX;
			list[i].posY = actor.posY;
			list[i].posZ = actor.posZ;
			list[i].room = actor.room;
			return true;
		}
		return false;
	}

	/**
	 * Scales green and blue of the top 178 rows by level / 256, and red too unless the player is
	 * dead; a dead player keeps full red, which leaves a red picture. Level 128 turns a channel of
	 * 200 into 100.
	 */
	static final void fadeScreen(short level) {
		if (level > 255) {
			level = 255;
			brightness = 255;
		}
		if (level < 0) {
			level = 0;
			brightness = 0;
		}
		int count = 56960;
		int[] pixels = screenBuffer;
		short redLevel = level;
		int redShift = 8;
		// redLevel 1 with shift 0 multiplies red by 1, leaving it as it was.
		if (actors[0].dead) {
			redLevel = 1;
			redShift = 0;
		}
		while (--count >= 0) {
			int color = pixels[count];
			pixels[count] = ((color & 0xff0000) >> 16) * redLevel >> redShift << 16
					| ((color & 0xff00) >> 8) * level >> 8 << 8
					| (color & 0xff) * level >> 8;
		}
		// Each call while alive lifts brightness by one, so the fade that renderScene starts
		// clears by itself within 255 frames.
		if (redShift != 0 && brightness < 255) {
			brightness++;
		}
	}

	/**
	 * Averages every pixel in rows firstRow to firstRow + rowCount - 1 with a fixed tint colour,
	 * channel by channel; rows are 320 pixels wide.
	 */
	static final void blendRows(int firstRow, int rowCount) {
		int end = (firstRow + rowCount) * 320;
		int[] pixels = screenBuffer;
		int tint = 13002497;
		for (int i = 320 * firstRow; i < end; i++) {
			int color = pixels[i];
			// Each channel is summed in place and shifted right by one more than its position,
			// which halves the sum without carrying into the next channel.
			pixels[i] = ((color & 0xff0000) + (tint & 0xff0000) >> 17 << 16)
					+ ((color & 0xff00) + (tint & 0xff00) >> 9 << 8)
					+ ((color & 0xff) + (tint & 0xff) >> 1);
		}
	}

	/**
	 * Drops the level arrays so the garbage collector can reclaim them.
	 */
	public static final void clearLevelRefs() {
		levelData = null;
		texCoords = null;
		roomStates = null;
		objectHeights = null;
		planeNormals = null;
		rooms = null;
		lightPositions = null;
	}

	/**
	 * Frees animation frames that types 1, 2, 3, 5 and 6 do not use. Actors hold the same frame
	 * arrays as their unit model after syncUnits, so the actor loop and the model block clear the
	 * same slots; afterwards these frames are null and must not be selected for these types.
	 */
	public static final void dropUnusedFrames() {
		for (int i = 0; i < actorCount; i++) {
			switch (actors[i].type) {
				case 1:
					actors[i].vertexFrames[7] = null;
					actors[i].normalFrames[7] = null;
					break;
				case 2:
					actors[i].vertexFrames[7] = null;
					actors[i].normalFrames[7] = null;
					actors[i].vertexFrames[9] = null;
					actors[i].normalFrames[9] = null;
					break;
				case 3:
					actors[i].vertexFrames[5] = null;
					actors[i].normalFrames[5] = null;
					break;
				case 5:
					actors[i].vertexFrames[9] = null;
					actors[i].normalFrames[9] = null;
					break;
				case 6:
					actors[i].vertexFrames[7] = null;
					actors[i].normalFrames[7] = null;
					break;
				default:
					break;
			}
		}
		// Model frames are only cleared for types the level uses; other unitModels entries are
		// null.
		if (usedUnitTypes[1]) {
			unitModels[1].vertexFrames[7] = null;
			unitModels[1].normalFrames[7] = null;
		}
		if (usedUnitTypes[2]) {
			unitModels[2].vertexFrames[7] = null;
			unitModels[2].normalFrames[7] = null;
			unitModels[2].vertexFrames[9] = null;
			unitModels[2].normalFrames[9] = null;
		}
		if (usedUnitTypes[3]) {
			unitModels[3].vertexFrames[5] = null;
			unitModels[3].normalFrames[5] = null;
		}
		if (usedUnitTypes[5]) {
			unitModels[5].vertexFrames[9] = null;
			unitModels[5].normalFrames[9] = null;
		}
		if (usedUnitTypes[6]) {
			unitModels[6].vertexFrames[7] = null;
			unitModels[6].normalFrames[7] = null;
		}
	}

	/**
	 * Frees every level resource in a fixed order, reporting progress from 10 to 101, then asks
	 * for garbage collection.
	 */
	public static final void releaseAll() {
		releaseScreenBuffer();
		MenuScreen.game.setProgress(10);
		releaseUsedFlags();
		MenuScreen.game.setProgress(20);
		releaseBuffers();
		MenuScreen.game.setProgress(30);
		clearLevelRefs();
		MenuScreen.game.setProgress(40);
		releaseShapes();
		MenuScreen.game.setProgress(50);
		releaseUnitModels();
		MenuScreen.game.setProgress(60);
		Session.release();
		MenuScreen.game.setProgress(70);
		releaseTextures();
		MenuScreen.game.setProgress(80);
		releaseTempObject();
		releaseLabels();
		MenuScreen.game.setProgress(90);
		Session.release();
		MenuScreen.game.setProgress(100);
		MenuScreen.game.setProgress(101);
		System.gc();
	}

	public static final void releaseUsedFlags() {
		usedTextures = null;
		usedShapes = null;
		usedUnitTypes = null;
	}

	/**
	 * Drops the per-frame scratch buffers made by allocBuffers and by loadStage.
	 */
	public static final void releaseBuffers() {
		sortedFaces = null;
		faceDepths = null;
		vectorA = null;
		scratchA = null;
		portalStack = null;
		vertexBoxes = null;
		boxes = null;
		reciprocalTable = null;
		divTable = null;
		viewVertices = null;
		cameraPos = null;
		effectDirection = null;
		particles = null;
		effectSlots = null;
		lineOfSight = null;
		pathBuf = null;
	}

	public static final void releaseTempObject() {
		tempObject = null;
	}

	static final void releaseLabels() {
		labels = null;
	}

	public static final void releaseShapes() {
		shapeDefs = null;
		objects = null;
	}

	public static final void releaseScreenBuffer() {
		screenBuffer = null;
	}

	public static final void releaseTextures() {
		textureImages = null;
		texturePalettes = null;
		effectPalette = null;
		effectImages = null;
		cutRects = null;
	}

	public static final void releaseUnitModels() {
		unitModels = null;
		actors = null;
	}

	/**
	 * Runs survival spawning each tick. wavePhase changes every 30 seconds through six phases; the
	 * spawn delays drop by 5 every minute once 180 seconds have passed. When spawnTimer runs out,
	 * it is reset from delay A in even phases or B in odd ones, the spawn point advances, and type
	 * 1 spawns, joined by type 6 from phase 2 and type 2 from phase 4. Then actors in rooms 11,
	 * 12, 13, 16 and 18 get a fixed unit moveDir.
	 */
	public static final void updateWaves() {
		int seconds = LizardCanvas.elapsedTime / 1000;
		// elapsedTime is in milliseconds; 95 seconds gives phase 95 / 30 % 6 = 3.
		wavePhase = (short) (seconds / 30 % 6);
		if (seconds > nextSpeedUpTime) {
			nextSpeedUpTime += 60;
			spawnDelayA -= 5;
			spawnDelayB -= 5;
			if (spawnDelayA < 0)
				spawnDelayA = 0;
			if (spawnDelayB < 0)
				spawnDelayB = 0;
		}
		// With a delay of 0 the timer lands at 0 or below each tick, so units spawn every tick.
		if (--spawnTimer <= 0) {
			switch (wavePhase) {
				case 0:
					spawnTimer = spawnDelayA;
					spawnCursor += 2;
					if (spawnCursor > 9)
						spawnCursor = 0;
					// 3801088 is z = 58 units; 64225280, used below, is 980 units.
					spawnUnit(1, spawnPosB[spawnCursor] << 16, spawnPosB[spawnCursor + 1] << 16, 3801088);
					break;
				case 1:
					spawnTimer = spawnDelayB;
					spawnCursor += 2;
					if (spawnCursor > 9)
						spawnCursor = 0;
					spawnUnit(1, spawnPosB[spawnCursor] << 16, spawnPosB[spawnCursor + 1] << 16, 3801088);
					break;
				case 2:
					spawnTimer = spawnDelayA;
					spawnCursor += 2;
					if (spawnCursor > 9)
						spawnCursor = 0;
					spawnUnit(1, spawnPosB[spawnCursor] << 16, spawnPosB[spawnCursor + 1] << 16, 3801088);
					// The second point set has three pairs: cursor 2 gives 2 % 3 = 2, the pair at
					// index 4, (0, 1500).
					spawnUnit(6, spawnPosA[spawnCursor % 3 << 1] << 16, spawnPosA[(spawnCursor % 3 << 1) + 1] << 16,
							64225280);
					break;
				case 3:
					spawnTimer = spawnDelayB;
					spawnCursor += 2;
					if (spawnCursor > 9)
						spawnCursor = 0;
					spawnUnit(1, spawnPosB[spawnCursor] << 16, spawnPosB[spawnCursor + 1] << 16, 3801088);
					spawnUnit(6, spawnPosA[spawnCursor % 3 << 1] << 16, spawnPosA[(spawnCursor % 3 << 1) + 1] << 16,
							64225280);
					break;
				case 4:
					spawnTimer = spawnDelayA;
					spawnCursor += 2;
					if (spawnCursor > 9)
						spawnCursor = 0;
					spawnUnit(1, spawnPosB[spawnCursor] << 16, spawnPosB[spawnCursor + 1] << 16, 3801088);
					spawnUnit(6, spawnPosA[spawnCursor % 3 << 1] << 16, spawnPosA[(spawnCursor % 3 << 1) + 1] << 16,
							64225280);
					spawnUnit(2, spawnPosA[spawnCursor % 3 << 1] << 16, spawnPosA[(spawnCursor % 3 << 1) + 1] << 16,
							64225280);
					break;
				case 5:
					spawnTimer = spawnDelayB;
					spawnCursor += 2;
					if (spawnCursor > 9)
						spawnCursor = 0;
					spawnUnit(1, spawnPosB[spawnCursor] << 16, spawnPosB[spawnCursor + 1] << 16, 3801088);
					spawnUnit(6, spawnPosA[spawnCursor % 3 << 1] << 16, spawnPosA[(spawnCursor % 3 << 1) + 1] << 16,
							64225280);
					spawnUnit(2, spawnPosA[spawnCursor % 3 << 1] << 16, spawnPosA[(spawnCursor % 3 << 1) + 1] << 16,
							64225280);
					break;
				default:
					break;
			}
		}
		// The player is included, so standing in these rooms also sets the player's moveDir.
		for (Player actor : actors) {
			switch (actor.room) {
				case 11:
				case 12:
					actor.moveDir[0] = 0;
					actor.moveDir[1] = -65536;
					break;
				case 13:
					actor.moveDir[0] = 65536;
					actor.moveDir[1] = 0;
					break;
				case 16:
					actor.moveDir[0] = -65536;
					actor.moveDir[1] = 0;
					break;
				case 18:
					actor.moveDir[0] = 0;
					actor.moveDir[1] = 65536;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Recursive portal walk. For every portal of room that findTarget accepts, the narrowed window
	 * it pushed on portalStack is read back and the room behind is walked with it. The visited flag
	 * on each link stops the walk from looping between two rooms.
	 */
	public static final void walkPortals(int[] bounds, int room) {
		// Allocated per call because each level of recursion needs its own window while deeper
		// calls run.
		int[] subBounds = new int[4];
		int count = rooms[room].portalCount;
		int[] stack = portalStack;
		// walk visible portals recursively, narrowing the clip window
		while (--count >= 0) {
			// findTarget returns -1 for a visited or fully clipped portal, which is then skipped.
			int next = findTarget(bounds, rooms[room].portals[count], stack, room);
			if (next >= 0) {
				// In a room whose roomStates entry is 1 or negative (lift rooms, see tickLifts), both
				// of that room's first two portals are marked visited so the walk does not enter
				// through them.
				if (next < 999 && (roomStates[next] == 1 || roomStates[next] < 0)) {
					links[rooms[next].portals[0]].visited = true;
					links[rooms[next].portals[1]].visited = true;
				}
				// findTarget just pushed its record at portalStackTop, so the newest record always
				// starts 5 ints below it.
				int top = portalStackTop - 5;
				subBounds[0] = stack[top];
				subBounds[1] = stack[top + 1];
				subBounds[2] = stack[top + 2];
				subBounds[3] = stack[top + 3];
				// A portal into room 999 leads outside: its record is marked -1 and not walked
				// further.
				if (stack[top + 4] == 999) {
					stack[top + 4] = -1;
					continue;
				}
				walkPortals(subBounds, next);
			}
		}
	}

	/**
	 * Draws one frame from the portal records collected by walkPortals. Every link's visited flag
	 * is cleared first so the next walk starts fresh. Records are replayed from the newest down,
	 * which draws the farthest rooms first. The camera's own room is drawn last with the full
	 * view.
	 */
	public static final void renderScene(int[] stack) {
		// Local planes: only column 2, the plane constants, is rewritten from each record; the
		// near plane constant stays 1.
		int[][] planes = { { 0, 0, 1 }, { 0, -scale, 0 }, { 0, scale, 0 }, { scale, 0, 0 }, { -scale, 0, 0 } };
		Link[] portalList = links;
		for (int i = links.length - 1; i >= 0; i--) {
			portalList[i].visited = false;
		}
		// On level 10 in room 0 the sky is drawn once with the full view, before any room;
		// renderCameraView skips it in that case.
		if (LizardCanvas.gameState == 10 && cameraRoom == 0) {
			renderObject(objects[skyObject], fullViewPlanes);
		}
		// Records are read newest first, so rooms found deepest in the walk are drawn before the
		// nearer ones that cover them.
		for (int i = portalStackTop - 5; i >= 0; i -= 5) {
			// A record whose room walkPortals set to -1 leads outside and has nothing to draw.
			if (stack[i + 4] < 0)
				continue;
			planes[1][2] = stack[i];
			planes[2][2] = stack[i + 1];
			planes[3][2] = stack[i + 2];
			planes[4][2] = stack[i + 3];
			renderCameraView(stack[i + 4], planes);
		}
		// The camera's own room is drawn last and with the full view.
		renderCameraView(cameraRoom, fullViewPlanes);
		// The portal stack is emptied here, so walkPortals must run again before the next
		// renderScene.
		portalStackTop = 0;
		// The weapon is drawn on top of the scene, except on level 0, in cutscenes or after death.
		if (LizardCanvas.gameState != 0 && !Session.cutscene && !actors[0].dead)
			drawHeldWeapon();
		// A brightness below 255 keeps fading the finished frame each call until fadeScreen brings
		// it back to 255.
		if (brightness != 255) {
			fadeScreen(brightness);
		}
	}

	/**
	 * Draws the sorted list from collectVisible back to front. One index space holds four kinds of
	 * entries: actors from 0, static objects from objectBase, projectile effects from
	 * effectBase (15 slots), and particles from particleBase. The order in which the ranges
	 * are tested depends on these bases increasing.
	 */
	private static final void drawSortedEntries(int[][] planes, int count) {
		int[][] effects = effectSlots;
		int[][] particleList = particles;
		int[][] frames = effectFrames;
		GameObject[] objectList = objects;
		int[] transformed = viewVertices;
		Box[] triangle = vertexBoxes;
		Box[] clipped = boxes;
		Box first = triangle[0];
		Box second = triangle[1];
		Box third = triangle[2];
		Box origin = clipped[0];
		// order and the distances in scratchA come from collectVisible and are used before
		// anything else writes those shared arrays.
		int[] order = vectorA;
		int[] faceOrder = sortedFaces;
		int particleStart = particleBase;
		boolean bright = false;
		int yawCos = ActionHandler.cosTable[cameraYaw];
		int yawSin = ActionHandler.sinTable[cameraYaw];
		int pitchCos = ActionHandler.cosTable[cameraPitch];
		int pitchSin = ActionHandler.sinTable[cameraPitch];
		int isActor = 0;
		// The list is read from its last entry down, drawing farther entries first.
		for (int i = count - 1; i >= 0; i--) {
			int index;
			short[] faces;
			int faceCount;
			if (order[i] >= particleStart) {
				index = order[i] - particleStart;
				// Kinds above -2000 are sprites, drawn only when their colour is non-zero.
				if (particleList[index][9] > -2000) {
					if (particleList[index][11] != 0)
						ScreenState.drawParticle(particleList[index], planes);
					continue;
				}
				GameObject debris = tempObject;
				// Debris kinds map to shapes: -2000 gives shape 1 and -2002 gives shape 3.
				debris.type = (byte) (-particleList[index][9] - 2000 + 1);
				debris.faces = shapeDefs[debris.type].faces;
				debris.vertices = shapeDefs[debris.type].vertices;
				faces = debris.faces;
				// Face records are 16 shorts each.
				faceCount = shapeDefs[debris.type].faces.length >> 4;
				debris.posX = particleList[index][0];
				debris.posY = particleList[index][1];
				debris.posZ = particleList[index][2];
				debris.spin = particleList[index][10];
				ActionHandler.transformObject(debris);
				isActor = 0;
			} else {
				if (order[i] >= effectBase) {
					int slot = order[i] - effectBase;
					// Frame index is life - 1, matching the countdown described at effectFrames.
					ScreenState.drawEffect(frames[effects[slot][3]][effects[slot][4] - 1], effects[slot][0],
							effects[slot][1], effects[slot][2], planes);
					continue;
				}
				if (order[i] >= objectBase) {
					index = order[i] - objectBase;
					GameObject object = objectList[index];
					// Types 33 to 36 are the object chosen as skyObject in loadLevel. Those are
					// drawn separately by renderObject, so they are skipped here.
					if (object.type > 32 && object.type < 37) {
						continue;
					}
					bright = object.fullBright;
					faces = object.faces;
					faceCount = object.faces.length >> 4;
					// Culled before the transform so hidden objects cost only the sphere test.
					if (isOutsideView(planes, object)) {
						continue;
					}
					ActionHandler.transformObject(object);
					// Object light is the base; the burst adds light that fades with distance from
					// the shot.
					shade = object.light;
					if (burstActive) {
						int dx = shotX - object.posX >> 16;
						int dy = shotY - object.posY >> 16;
						// Falloff is distance² / 4096 in whole units: at 512 units it is 64,
						// adding 191; from about 1022 units it reaches 255 and adds nothing.
						int falloff = (int) (65536L * (dx * dx + dy * dy) >> 28);
						if (falloff > 255) {
							falloff = 255;
						}
						shade += 255 - falloff;
						if (shade > 255) {
							shade = 255;
						}
					}
					isActor = 0;
				} else {
					index = order[i];
					faces = actors[index].faces;
					faceCount = actors[index].faces.length >> 4;
					ActionHandler.transformPlayer(actors[index]);
					bright = false;
					isActor = 1;
				}
			}
			// Fills sortedFaces; faces are then taken from the last entry down.
			ActionHandler.sortFacesByDepth(faces, transformed);
			for (int face = faceCount - 1; face >= 0; face--) {
				int base = faceOrder[face] << 4;
				short normalX = faces[base + 13];
				short normalY = faces[base + 14];
				short normalZ = faces[base + 15];
				// Normal slots 13 to 15 are rotated by yaw then pitch and written back into the
				// face record before the back-face test.
				faces[base + 13] = (short) (normalX * yawCos - normalY * yawSin >> 16);
				faces[base + 14] = (short) (normalX * yawSin + normalY * yawCos >> 16);
				faces[base + 15] = (short) (normalZ * pitchCos - faces[base + 14] * pitchSin >> 16);
				faces[base + 14] = (short) (normalZ * pitchSin + faces[base + 14] * pitchCos >> 16);
				int vertex = faces[base];
				// back-face test against the rotated normal
				if ((long) faces[base + 13] * transformed[vertex] + (long) faces[base + 14] * transformed[vertex + 1]
						+ (long) faces[base + 15] * transformed[vertex + 2] > 0L) {
					first.viewX = transformed[vertex];
					vertex++;
					first.viewY = transformed[vertex];
					vertex++;
					first.viewZ = transformed[vertex];
					int vertex2 = faces[base + 1];
					second.viewX = transformed[vertex2];
					vertex2++;
					second.viewY = transformed[vertex2];
					vertex2++;
					second.viewZ = transformed[vertex2];
					int vertex3 = faces[base + 2];
					third.viewX = transformed[vertex3];
					vertex3++;
					third.viewY = transformed[vertex3];
					vertex3++;
					third.viewZ = transformed[vertex3];
					// Skipping three vertex offsets reaches the six texture coordinates in slots 3
					// to 8; the texture is in slot 9.
					base += 3;
					first.texU = faces[base];
					base++;
					first.texV = faces[base];
					base++;
					second.texU = faces[base];
					base++;
					second.texV = faces[base];
					base++;
					third.texU = faces[base];
					base++;
					third.texV = faces[base];
					base++;
					// Link.clip returns the clipped polygon's point count, which is drawn as a fan
					// from clipped[0]. Five points give n = 3 and the triangles (0,3,4), (0,2,3)
					// and (0,1,2).
					int points = Link.clip(clipped, triangle, planes);
					int n = points - 1;
					if (points != 0) {
						lastTexture = faces[base];
						// Textures of 50 and above are flat-filled; otherwise the face is drawn
						// full-bright, as an actor, or lit by shade.
						if (lastTexture >= 50) {
							n--;
							while (--n >= 0) {
								ScreenState.drawFlatTriangle(origin, clipped[n + 1], clipped[n + 2], false);
							}
							continue;
						}
						if (bright) {
							n--;
							while (--n >= 0) {
								ScreenState.drawTexturedTriangle(origin, clipped[n + 1], clipped[n + 2]);
							}
							continue;
						}
						if (isActor != 0) {
							n--;
							while (--n >= 0) {
								ScreenState.drawActorTriangle(origin, clipped[n + 1], clipped[n + 2]);
							}
							continue;
						}
						n--;
						while (--n >= 0) {
							ScreenState.drawLitTriangle(origin, clipped[n + 1], clipped[n + 2]);
						}
					}
				}
			}
			// Actors are checked for line of sight right after their own faces are drawn.
			if (isActor != 0) {
				updateLineOfSight(index);
			}
			// Reset after every entry so that updateLineOfSight, run next for an actor, only sees the
			// pixels that actor produced.
			ScreenState.pixelsDrawn = 0;
		}
	}

	/**
	 * Draws an object centred on the camera with full light (shade 256) and no back-face test, as
	 * used for the sky object. Its position is overwritten with cameraPos each call, so it moves
	 * with the camera.
	 */
	public static final void renderObject(GameObject object, int[][] planes) {
		int[] transformed = viewVertices;
		int[] faceOrder = sortedFaces;
		short[] faces = object.faces;
		int faceCount = object.faces.length >> 4;
		Box[] triangle = vertexBoxes;
		Box first = triangle[0];
		Box second = triangle[1];
		Box third = triangle[2];
		Box[] clipped = boxes;
		shade = 256;
		object.posX = cameraPos[0];
		object.posY = cameraPos[1];
		object.posZ = cameraPos[2];
		ActionHandler.transformObject(object);
		ActionHandler.sortFacesByDepth(faces, transformed);
		for (int face = faceCount - 1; face >= 0; face--) {
			int base = faceOrder[face] << 4;
			int vertex = faces[base];
			first.viewX = transformed[vertex];
			vertex++;
			first.viewY = transformed[vertex];
			vertex++;
			first.viewZ = transformed[vertex];
			int vertex2 = faces[base + 1];
			second.viewX = transformed[vertex2];
			vertex2++;
			second.viewY = transformed[vertex2];
			vertex2++;
			second.viewZ = transformed[vertex2];
			int vertex3 = faces[base + 2];
			third.viewX = transformed[vertex3];
			vertex3++;
			third.viewY = transformed[vertex3];
			vertex3++;
			third.viewZ = transformed[vertex3];
			base += 3;
			first.texU = faces[base];
			base++;
			first.texV = faces[base];
			base++;
			second.texU = faces[base];
			base++;
			second.texV = faces[base];
			base++;
			third.texU = faces[base];
			base++;
			third.texV = faces[base];
			base++;
			// Here the texture is read before clipping, so lastTexture is set even for faces
			// clipped away.
			lastTexture = faces[base];
			int points = Link.clip(clipped, triangle, planes);
			int n = points - 1;
			if (points > 0) {
				if (lastTexture >= 50) {
					n--;
					while (--n >= 0) {
						ScreenState.drawFlatTriangle(clipped[0], clipped[n + 1], clipped[n + 2], false);
					}
					continue;
				}
				n--;
				while (--n >= 0) {
					ScreenState.drawTexturedTriangle(clipped[0], clipped[n + 1], clipped[n + 2]);
				}
			}
		}
	}

	/**
	 * Clamps a portal window to the screen extents, draws the sky when this room needs it, then
	 * the room's faces and finally its sorted contents on top.
	 */
	private static final void renderCameraView(int room, int[][] planes) {
		if (planes[1][2] > 90) {
			planes[1][2] = 90;
		}
		if (planes[2][2] > 90) {
			planes[2][2] = 90;
		}
		if (planes[3][2] > 160) {
			planes[3][2] = 160;
		}
		if (planes[4][2] > 160) {
			planes[4][2] = 160;
		}
		// Rooms see the sky when they are skyRoom or on levels where skyInAllRooms is set, except
		// in the level 10 case renderScene already drew.
		if ((LizardCanvas.gameState != 10 || cameraRoom != 0) && (room == skyRoom || skyInAllRooms)) {
			renderObject(objects[skyObject], planes);
		}
		drawRoomFaces(room, planes);
		drawSortedEntries(planes, collectVisible(room));
	}

	/**
	 * Draws a room's faces in file order. Each face is seven shorts: three vertex offsets (already
	 * multiplied by 3), three texture coordinate offsets (multiplied by 2), and the light and
	 * texture packed into slot 6.
	 */
	private static final void drawRoomFaces(int room, int[][] planes) {
		short[] vertices = rooms[room].vertices;
		short[] faces = rooms[room].faces;
		int end = rooms[room].faceCount * 7;
		Box[] triangle = vertexBoxes;
		Box[] clipped = boxes;
		Box first = triangle[0];
		Box second = triangle[1];
		Box third = triangle[2];
		Box origin = clipped[0];
		short[] uv = texCoords;
		// Fills viewVertices with the room's camera-space vertices before any face is read.
		ActionHandler.transformVertices(vertices, rooms[room].vertexCount);
		int[] transformed = viewVertices;
		// Burst centre in whole units, matching the room vertex units.
		int flashX = shotX >> 16;
		int flashY = shotY >> 16;
		for (int face = 0; face < end; face += 7) {
			int vertex = faces[face];
			first.viewX = transformed[vertex];
			vertex++;
			first.viewY = transformed[vertex];
			vertex++;
			first.viewZ = transformed[vertex];
			int vertex2 = faces[face + 1];
			second.viewX = transformed[vertex2];
			vertex2++;
			second.viewY = transformed[vertex2];
			vertex2++;
			second.viewZ = transformed[vertex2];
			int vertex3 = faces[face + 2];
			third.viewX = transformed[vertex3];
			vertex3++;
			third.viewY = transformed[vertex3];
			vertex3++;
			third.viewZ = transformed[vertex3];
			int uv1 = faces[face + 3];
			first.texU = uv[uv1];
			uv1++;
			first.texV = uv[uv1];
			int uv2 = faces[face + 4];
			second.texU = uv[uv2];
			uv2++;
			second.texV = uv[uv2];
			int uv3 = faces[face + 5];
			third.texU = uv[uv3];
			uv3++;
			third.texV = uv[uv3];
			int points = Link.clip(clipped, triangle, planes);
			if (points > 0) {
				// The face's stored light, already at least 70, is the base shade.
				shade = (faces[face + 6] & 0xff00) >> 8;
				if (burstActive) {
					shade = fadeShadeSimple(flashX - vertices[faces[face]], flashY - vertices[faces[face] + 1], shade);
				}
				// On level 4 faces are also lit by objects 0 and 13, the same two sources
				// updatePlayerLight uses.
				if (LizardCanvas.gameState == 4) {
					shade = shadeFor(vertices, faces, face, shade, objects[0]);
					shade = shadeFor(vertices, faces, face, shade, objects[13]);
				}
			}
			int n = points - 1;
			if (points > 0) {
				lastTexture = faces[face + 6] & 0xff;
				// Note the order: below 50 is textured here, and everything else flat-filled.
				if (lastTexture < 50) {
					n--;
					while (--n >= 0) {
						ScreenState.drawTexturedTriangle(origin, clipped[n + 1], clipped[n + 2]);
					}
					continue;
				}
				n--;
				while (--n >= 0) {
					ScreenState.drawFlatTriangle(origin, clipped[n + 1], clipped[n + 2], false);
				}
			}
		}
	}

	/**
	 * Sets lineOfSight for an actor that put pixels on screen: 1 if its marker point is at least 5
	 * px below the centre row 90, 2 if at least 5 px above, 3 otherwise. updateAutoAim reads
	 * this to nudge the pitch toward the nearest one. Types 4 and 7 are never tracked.
	 */
	private static final void updateLineOfSight(int index) {
		if (ScreenState.pixelsDrawn == 0) {
			return;
		}
		Player actor = actors[index];
		if (actor.type == 4 || actor.type == 7) {
			return;
		}
		Box point = new Box();
		point.worldX = actor.posX;
		point.worldY = actor.posY;
		// aimHeights gives the height, in world units, above the actor's feet that is used as the
		// aim point. It is non-zero only for type 2.
		point.worldZ = actor.posZ + (aimHeights[actor.type] << 16);
		ActionHandler.projectBox(point);
		if (point.viewZ <= 0) {
			return;
		}
		// Perspective projection about the screen centre: if viewY is -1/32 of viewZ, screenY is
		// 90 + 10 = 100, which gives a 1.
		point.screenX = (short) (160L + (long) point.viewX * scale / point.viewZ);
		point.screenY = (short) (90L - (long) point.viewY * scale / point.viewZ);
		lineOfSight[index] = 3;
		if (point.screenY - 5 >= 90) {
			lineOfSight[index] = 1;
		}
		if (point.screenY + 5 <= 90) {
			lineOfSight[index] = 2;
		}
	}

	/**
	 * Draws the held weapon. Its position comes from a per-mode base plus kick, and recoil picks
	 * fixed poses for modes 0 and 6. While switching, it is raised to |4 - switchTimer| × 64 of
	 * 256, so it is hidden at the midpoint. The sway runs at 2× and 3× orbitAngle so the
	 * figure-eight does not repeat too soon.
	 */
	public static final void drawHeldWeapon() {
		int frame = currentMode;
		// Base position for the mode plus the current kick.
		int x = weaponOffsets[currentMode << 1] + aimX;
		int y = weaponOffsets[(currentMode << 1) + 1] + aimY;
		if (currentMode == 0) {
			// Mode 0 replaces the base with a recoil pose, so its kick is not shown.
			x = weapon0Poses[recoilOffset << 1];
			y = weapon0Poses[(recoilOffset << 1) + 1];
		}
		if (currentMode == 6) {
			// Mode 6 also advances the sprite frame with recoil.
			frame += weapon6FrameSteps[recoilOffset];
			x = weapon6Poses[recoilOffset << 1];
			y = weapon6Poses[(recoilOffset << 1) + 1];
		}
		int drawY;
		if (switchTimer > 0) {
			// While switching, drawY is how much of the sprite shows, out of 256: timer 8 gives
			// 256, 6 gives 128, 4 gives 0.
			drawY = Math.abs(4 - switchTimer) << 6;
		} else {
			// Bob lowers the weapon by 4 per unit of bobPhase.
			drawY = y - (bobPhase << 2);
		}
		// Sway runs at two and three times the sway angle, so each needs wrapping back under 360;
		// three times can need it twice.
		int swayX = orbitAngle << 1;
		int swayY = orbitAngle * 3;
		if (swayX >= 360) {
			swayX -= 360;
		}
		if (swayY >= 360) {
			swayY -= 360;
			if (swayY >= 360) {
				swayY -= 360;
			}
		}
		// The sway adds 1 to 25 pixels sideways and takes 1 to 25 off the height.
		int screenX = x + (13 + (ActionHandler.sinTable[swayX] * 12 >> 16));
		int screenY = drawY - (13 + (ActionHandler.cosTable[swayY] * 12 >> 16));
		if (screenX < 0) {
			screenX = 0;
		}
		if (screenX > 256) {
			screenX = 256;
		}
		if (screenY < 0) {
			screenY = 0;
		}
		if (screenY > 256) {
			screenY = 256;
		}
		overlayX = (short) screenX;
		// The visible fraction of the sprite's height rises from row 178: 256 shows the whole
		// sheet, 0 hides it.
		overlayY = (short) (178 - (weaponSizes[frame][1] * screenY >> 8));
		SpriteDecoder.drawWeapon(screenBuffer, frame, screenX, screenY);
	}

	/**
	 * Frees everything, loads stage 0 when a level is available, and moves the menu to state 15,
	 * recreating the secondary font.
	 */
	static final void start() {
		MenuScreen.transitioning = true;
		MenuScreen.progress = 0;
		releaseAll();
		LizardCanvas.releaseSecondaryFont();
		if (LizardCanvas.levelLoaded) {
			loadStage(0);
		}
		MenuScreen.state = 15;
		MenuScreen.transitioning = false;
		LizardCanvas.releaseSecondaryFont();
		LizardCanvas.createSecondaryFont();
	}

	/**
	 * Blocking ending sequence. Each frame adds five effects in room 19, renders the scene and,
	 * once fade is 0 or more, blends the picture toward white, holding each frame to about 77 ms.
	 * fade runs -100, -93, …, 250, 257, so about 15 frames pass before any blending.
	 */
	static final void fadeOut() {
		MenuScreen.visible = false;
		LizardCanvas.paused = false;
		int[] pixels = screenBuffer;
		int fade = -100;
		while (true) {
			long frameStart = System.currentTimeMillis();
			// -55705600 is z = -850 units.
			for (int i = 0; i < 5; i++) {
				int y = 13000 + ActionHandler.randomRange(1500) << 16;
				addEffect(-1200 + ActionHandler.randomRange(2400) << 16, y, -55705600, (byte) 0, (short) 19);
			}
			tickEffects();
			updateCamera();
			walkPortals(fullViewBounds, cameraRoom);
			renderScene(portalStack);
			int count = 56960;
			int addR = 255 * fade;
			int addG = 255 * fade;
			int addB = 255 * fade;
			// 257 is clamped to 255; that frame is blended and the loop returns below.
			if (fade > 255) {
				fade = 255;
			}
			if (fade >= 0) {
				while (--count >= 0) {
					int color = pixels[count];
					// Each channel becomes (c × (255 - fade) + 255 × fade) / 256.
					pixels[count] = ((color & 0xff0000) >> 16) * (255 - fade) + addR >> 8 << 16
							| ((color & 0xff00) >> 8) * (255 - fade) + addG >> 8 << 8
							| (color & 0xff) * (255 - fade) + addB >> 8;
				}
			}
			if (fade == 255) {
				MenuScreen.visible = true;
				LizardCanvas.paused = true;
				return;
			}
			fade += 7;
			NET_Lizard.canvas.repaint();
			NET_Lizard.canvas.serviceRepaints();
			long elapsed = System.currentTimeMillis() - frameStart;
			// Sleeps for the rest of a 77 ms frame; slower frames run without waiting.
			if (elapsed < 77L) {
				try {
					Thread.sleep(77L - elapsed);
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Takes one round from the current mode's magazine and returns true. An empty magazine is
	 * refilled from the reserve instead: the shot is lost, a 20-tick reload starts and false is
	 * returned; with no reserve left it returns false at once.
	 */
	public static final boolean tryFire() {
		int mode = currentMode;
		if (magazines[mode] == 0) {
			if (ammo[mode] == 0) {
				return false;
			}
			// A reserve smaller than a full magazine is loaded whole: mode 1 with 5 in reserve
			// gets 5 in the magazine and 0 left.
			if (refillAmounts[mode] > ammo[mode]) {
				magazines[mode] = ammo[mode];
				ammo[mode] = 0;
			} else {
				ammo[mode] -= refillAmounts[mode];
				magazines[mode] = refillAmounts[mode];
			}
			reloadTimer = 20;
			return false;
		}
		magazines[mode]--;
		return true;
	}

	/**
	 * Collects weapon pickups, object types 24 to 29, within 290 units Manhattan distance of the
	 * player (19005440 is 290 in 16.16).
	 */
	public static final void collectPickups() {
		Player player = actors[0];
		int x = player.posX;
		int y = player.posY;
		int z = player.posZ;
		short end = rooms[player.room].objectEnd;
		GameObject[] list = objects;
		// Survival checks every object; other modes only the player's room range from loadLevel.
		if (LizardCanvas.survivalMode) {
			for (int i = 0; i < objectCount; i++) {
				GameObject object = list[i];
				if (object.active && object.type > 23 && object.type < 30
						&& Math.abs(object.posX - x) + Math.abs(object.posY - y) + Math.abs(object.posZ - z) < 19005440) {
					markUnlocked(object);
				}
			}
			return;
		}
		for (int i = rooms[player.room].objectStart; i < end; i++) {
			GameObject object = list[i];
			if (object.active && object.type > 23 && object.type < 30
					&& Math.abs(object.posX - x) + Math.abs(object.posY - y) + Math.abs(object.posZ - z) < 19005440) {
				markUnlocked(object);
			}
		}
	}

	/**
	 * Counts a dead actor's health down by one a tick to -600, then deactivates it; spawnUnit may
	 * reuse it once health is below -55.
	 */
	static void tickPlayerDeath(Player actor) {
		if (actor.dead && actor.health > -600) {
			actor.health--;
			if (actor.health <= -600) {
				actor.active = false;
			}
		}
	}

	/**
	 * Marks an actor dead, records the time, turns aiming off, and lowers positive health to 0.
	 */
	static void killPlayer(Player actor) {
		LizardCanvas.gameTime = LizardCanvas.elapsedTime;
		actor.dead = true;
		aiming = false;
		if (actor.health > 0)
			actor.health = 0;
	}

	/**
	 * Applies a shot's damage: the byte at bits 8 to 15 of shot[10], plus 1 to 16 at random (a
	 * flat 5 against others at difficulty 2). The player takes a quarter at difficulty 0 and a half
	 * at 1, but never under 6. Each actor type then handles death in its own way.
	 */
	static void damagePlayer(Player actor, int[] shot, Box hitPoint) {
		// Base damage is bits 8 to 15 of shot[10]; fireWeapon puts the weapon damage there through
		// spec[4].
		int damage = (shot[10] & 0xff00) >> 8;
		if (Movement.difficulty == 2 && actor.type != 0) {
			damage += 5;
		} else {
			damage += Math.abs(rng.nextInt() & 0xf) + 1;
		}
		switch (actor.type) {
			case 0:
				LizardCanvas.vibrate();
				if (MenuScreen.godMode)
					return;
				// At difficulty 0 a shot of 22 + 1 to 16 (23 to 38) becomes 5 to 9, then the floor
				// of 6 gives 6 to 9.
				if (Movement.difficulty == 0) {
					damage >>= 2;
				}
				if (Movement.difficulty == 1) {
					damage >>= 1;
				}
				if (damage < 6) {
					damage = 6;
				}
				actor.health -= damage;
				if (actor.health <= 0) {
					actor.health = 0;
					killPlayer(actor);
				}
				// regenTimer is the regeneration counter used by tickEnergy. A hit lowers it by 80, to
				// no less than -80, which holds regeneration off for up to 97 ticks.
				regenTimer -= 80;
				if (regenTimer < -80)
					regenTimer = -80;
				break;
			case 1:
				// On higher difficulties an unalerted type 1 turns toward the player when hit.
				if (Movement.difficulty > 0 && !actor.alerted)
					snapToPlayer(actor);
				actor.health -= damage;
				if (actor.health <= 0) {
					killCount++;
					// On a kill in survival mode, at most one reward per spawn phase is placed at the
					// victim: dropPickup with lastRewardPhase + 25 picks which one.
					if (LizardCanvas.survivalMode && lastRewardPhase != wavePhase && dropPickup(lastRewardPhase + 25, actor)) {
						lastRewardPhase = (byte) wavePhase;
					}
					actor.dead = true;
					actor.state = 4;
					actor.animStep = -1;
					explode(actor);
				}
				break;
			case 2:
				// Type 2 turns toward the player only when shooter index 0, the player, fired the
				// shot.
				if ((shot[8] & 0xff00) >> 8 == 0) {
					snapToPlayer(actor);
				}
				actor.health -= damage;
				if (actor.health <= 0) {
					if (LizardCanvas.survivalMode && lastRewardPhase != wavePhase && dropPickup(lastRewardPhase + 25, actor)) {
						lastRewardPhase = (byte) wavePhase;
					}
					killCount++;
					actor.dead = true;
					actor.state = 4;
					actor.animStep = -1;
					explode(actor);
				}
				break;
			case 3:
				actor.health -= damage;
				if (actor.health <= 0) {
					actor.dead = true;
				}
				break;
			case 4:
				actor.health -= damage;
				if (actor.health <= 0) {
					actor.dead = true;
					explode(actor);
				}
				break;
			case 5:
				// On level 5 type 5 cannot be killed: each hit takes one health, and every eighth
				// step starts menu mode 0 and restores full health.
				if (LizardCanvas.gameState == 5) {
					actor.health--;
					if ((actor.health & 7) == 1) {
						MenuScreen.startMode((byte) 0);
						hudDirty = true;
						actor.health = maxHealth[actor.type];
					}
					return;
				}
				if (actor.state != 4 && actor.state != 7) {
					// In state 5 below 200 health, only weapon mode 6 can still hurt it.
					if (actor.health < 200 && actor.state == 5 && currentMode != 6)
						return;
					actor.health -= damage;
					// Dropping under a quarter of its health moves it to state 4.
					if (actor.health < maxHealth[5] >> 2 && actor.state != 5) {
						actor.animStep = -1;
						actor.state = 4;
					}
					if (actor.health < 0 && actor.state == 5) {
						actor.dead = true;
						actor.state = 6;
						actor.animStep = -1;
					}
					break;
				}
				return;
			case 6:
				actor.health -= damage;
				if (actor.health <= 0) {
					killCount++;
					if (LizardCanvas.survivalMode && lastRewardPhase != wavePhase && dropPickup(lastRewardPhase + 25, actor)) {
						lastRewardPhase = (byte) wavePhase;
					}
					actor.dead = true;
					actor.state = 4;
					actor.animStep = -1;
					explode(actor);
				}
				snapToPlayer(actor);
				break;
			case 7:
				actor.health -= damage;
				if (actor.health <= 0) {
					actor.dead = true;
					actor.state = 4;
					actor.animStep = -1;
					explode(actor);
				}
				// Type 7 smokes on every hit that leaves its health a multiple of 4.
				if ((actor.health & 3) == 0) {
					spawnSmoke(hitPoint.worldX, hitPoint.worldY, hitPoint.worldZ, actor.room, false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Removes an actor with smoke and explosion effects once its health is low enough; a dead
	 * actor above the threshold stays in place with dead set. Type 7 always goes; types 3 and 5
	 * never go through here.
	 */
	static void explode(Player actor) {
		switch (actor.type) {
			case 1:
				// Type 1 needs health below -10, so only overkill blows it apart.
				if (actor.health < -10) {
					int count = Math.abs(rng.nextInt() & 1) + 3;
					actor.active = false;
					for (int i = 0; i < count; i++) {
						spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, false);
					}
					spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, true);
					if (Math.abs(rng.nextInt() & 1) == 1) {
						addEffect(actor.posX, actor.posY, actor.posZ + 524288, (byte) 2, actor.room);
					}
					addEffect(actor.posX, actor.posY, actor.posZ, (byte) 2, actor.room);
				}
				break;
			case 2:
				if (actor.health < -50) {
					actor.active = false;
					for (int i = 0; i < 8; i++) {
						spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, true);
					}
					addEffect(actor.posX, actor.posY, actor.posZ + 1048576, (byte) 2, actor.room);
					addEffect(actor.posX, actor.posY + 1048576, actor.posZ, (byte) 2, actor.room);
					addEffect(actor.posX + 1048576, actor.posY, actor.posZ, (byte) 2, actor.room);
					addEffect(actor.posX, actor.posY, actor.posZ, (byte) 2, actor.room);
				}
				break;
			case 4:
				if (actor.health < -40) {
					actor.active = false;
					for (int i = 0; i < 3; i++) {
						spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, true);
					}
					for (int i = 0; i < 3; i++) {
						spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, false);
					}
					addEffect(actor.posX, actor.posY, actor.posZ, (byte) 2, actor.room);
					addEffect(actor.posX, actor.posY, actor.posZ + 1048576, (byte) 2, actor.room);
				}
				break;
			case 6:
				if (actor.health < -40) {
					actor.active = false;
					for (int i = 0; i < 6; i++) {
						spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, true);
					}
					addEffect(actor.posX, actor.posY, actor.posZ, (byte) 2, actor.room);
					addEffect(actor.posX, actor.posY, actor.posZ + 1048576, (byte) 2, actor.room);
				}
				break;
			case 7:
				actor.active = false;
				for (int i = 0; i < 5; i++) {
					addEffect(actor.posX, actor.posY, actor.posZ + (150 * i << 16), (byte) 2, actor.room);
					addEffect(actor.posX, actor.posY, actor.posZ + (100 * i << 16), (byte) 2, actor.room);
					spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, true);
					spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, true);
					spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, true);
					spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, true);
					spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, false);
					spawnSmoke(actor.posX, actor.posY, actor.posZ, actor.room, false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the player's light from the level lights, each adding 255 minus distance² / 16384 in
	 * whole units; at 1000 units that is 255 - 61 = 194. The sum is capped at 255, and during a
	 * burst the light is simply 255.
	 */
	public static final void updatePlayerLight() {
		int end = lightCount * 3;
		Player player = actors[0];
		short[] lights = lightPositions;
		int x = actors[0].posX >> 16;
		int y = actors[0].posY >> 16;
		int z = actors[0].posZ >> 16;
		if (burstActive) {
			player.light = 255;
			return;
		}
		player.light = 0;
		for (int i = 0; i < end; i += 3) {
			int dx = x - lights[i];
			int dy = y - lights[i + 1];
			int dz = z - lights[i + 2];
			int falloff = (int) (65536L * (dx * dx + dy * dy + dz * dz) >> 30);
			if (falloff > 255) {
				falloff = 255;
			}
			player.light += 255 - falloff;
			if (player.light > 255) {
				player.light = 255;
				break;
			}
			// Inside the loop a running total below 20 is raised to 30.
			if (player.light < 20)
				player.light = 30;
		}
		if (player.light < 0) {
			player.light = 0;
		}
		// On level 4, objects 0 and 13 also light the player, with falloff distance² / 4096 over x
		// and y only.
		if (LizardCanvas.gameState == 4) {
			int dx = x - (objects[0].posX >> 16);
			int dy = y - (objects[0].posY >> 16);
			int falloff = (int) (65536L * (dx * dx + dy * dy) >> 28);
			if (falloff > 255)
				falloff = 255;
			player.light += 255 - falloff;
			if (player.light > 255)
				player.light = 255;
			if (player.light < 20)
				player.light = 20;
			int dx2 = x - (objects[13].posX >> 16);
			int dy2 = y - (objects[13].posY >> 16);
			int falloff2 = (int) (65536L * (dx2 * dx2 + dy2 * dy2) >> 28);
			if (falloff2 > 255)
				falloff2 = 255;
			player.light += 255 - falloff2;
			if (player.light > 255)
				player.light = 255;
			if (player.light < 20)
				player.light = 30;
		}
	}

	/**
	 * Loads the nine weapon sprite sheets and their three-value headers into weaponSizes rows 0 to
	 * 8.
	 */
	public static final void initSprites() {
		weaponImages = new byte[9][];
		weaponPalettes = new int[9][];
		weaponSizes = new short[27][3];
		for (int i = 0; i < 9; i++) {
			byte[] raw = RecordStore.instance.readBytes(new StringBuffer().append("fp").append(i).toString(), -1);
			weaponPalettes[i] = SpriteDecoder.decodePalette(raw);
			weaponImages[i] = SpriteDecoder.decodeImage(raw, false, 0, 0, 0, 0);
			weaponSizes[i][0] = (short) SpriteDecoder.readShort(raw, (byte) 0);
			weaponSizes[i][1] = (short) SpriteDecoder.readShort(raw, (byte) 1);
			weaponSizes[i][2] = (short) SpriteDecoder.readShort(raw, (byte) 2);
		}
	}

	/**
	 * Reads the "cu" record as rows of six unsigned bytes and returns the number of rows.
	 */
	private static final int loadCutRects() {
		byte[] raw = RecordStore.instance.readBytes("cu", -1);
		int count = raw.length / 6;
		short result = (short) count;
		cutRects = new short[count][6];
		for (int i = 0; i < count; i++) {
			int base = i * 6;
			for (int k = 0; k < 6; k++) {
				cutRects[i][k] = raw[base + k];
				// Bytes are signed in Java; adding 256 restores 0 to 255.
				if (cutRects[i][k] < 0) {
					cutRects[i][k] += 256;
				}
			}
		}
		return result;
	}

	/**
	 * Reads a level record into the level arrays, in order: extra level data, camera position and
	 * angles, plane normals, texture coordinates, rooms, links, objects per room, actors per room,
	 * lights and one unused value. Most values are two bytes through ActionHandler.readInt;
	 * per-face texture and light values are single bytes. Needs cameraPos and the used* flags
	 * allocated first, which loadStage and resetAll do.
	 */
	public static final void loadLevel(int level) {
		// pos starts at -2 because every read first advances it by 2.
		int pos = -2;
		byte[] raw;
		if (!LizardCanvas.survivalMode) {
			raw = RecordStore.instance.readBytes(new StringBuffer().append("lvl").append(level).toString(), -1);
		} else {
			raw = RecordStore.instance.readBytes(new StringBuffer().append("dm").append(level).toString(), -1);
		}
		pos += 2;
		int dataLength = ActionHandler.readInt(raw[pos], raw[pos + 1]);
		if (dataLength != 0) {
			levelData = new byte[dataLength];
		}
		for (int i = 0; i < dataLength; i++) {
			pos += 2;
			levelData[i] = (byte) ActionHandler.readInt(raw[pos], raw[pos + 1]);
		}
		pos += 2;
		// Positions are stored in whole units and shifted to 16.16.
		cameraPos[0] = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
		pos += 2;
		cameraPos[1] = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
		pos += 2;
		cameraPos[2] = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
		pos += 2;
		cameraPitch = ActionHandler.readInt(raw[pos], raw[pos + 1]);
		pos += 2;
		cameraYaw = ActionHandler.readInt(raw[pos], raw[pos + 1]);
		// Angles above 361 are negative 16-bit values: 65446 becomes -90.
		if (cameraYaw > 361) {
			cameraYaw -= 65536;
		}
		if (cameraPitch > 361) {
			cameraPitch -= 65536;
		}
		// Yaw is mirrored into the internal convention: 90 becomes 270 and -90 becomes 90.
		if (cameraYaw < 0) {
			cameraYaw = -cameraYaw;
		} else {
			cameraYaw = 360 - cameraYaw;
		}
		if (cameraYaw == 360) {
			cameraYaw = 0;
		}
		// Pitch is measured from 270, so a stored 0 becomes level.
		if (cameraPitch < 0) {
			cameraPitch = 270 + cameraPitch;
		} else {
			cameraPitch = 270 - cameraPitch;
		}
		if (cameraPitch == 360) {
			cameraPitch = 0;
		}
		pos += 2;
		roomCount = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
		pos += 2;
		int normalCount = ActionHandler.readInt(raw[pos], raw[pos + 1]);
		planeNormals = new int[normalCount];
		for (int i = 0; i < normalCount; i += 3) {
			pos += 2;
			// Normals are stored in ten-thousandths: 5000 becomes 32768, a half in 16.16.
			planeNormals[i] = (int) (65536 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 10000L);
			pos += 2;
			planeNormals[i + 1] = (int) (65536 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 10000L);
			pos += 2;
			planeNormals[i + 2] = (int) (65536 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 10000L);
		}
		pos += 2;
		int uvCount = ActionHandler.readInt(raw[pos], raw[pos + 1]);
		texCoords = new short[uvCount];
		for (int i = 0; i < uvCount; i += 2) {
			pos += 2;
			// Coordinates are scaled by 128 / 100: 50 becomes 64.
			texCoords[i] = (short) (128 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 100L);
			pos += 2;
			texCoords[i + 1] = (short) (128 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 100L);
		}
		rooms = new Room[roomCount];
		roomStates = new byte[roomCount];
		for (int i = 0; i < roomCount; i++) {
			rooms[i] = new Room();
		}
		for (int i = 0; i < roomCount; i++) {
			pos += 2;
			// Each room's bounding box, followed by its vertex and face counts.
			rooms[i].maxX = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
			pos += 2;
			rooms[i].maxY = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
			pos += 2;
			rooms[i].maxZ = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
			pos += 2;
			rooms[i].minX = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
			pos += 2;
			rooms[i].minY = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
			pos += 2;
			rooms[i].minZ = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
			pos += 2;
			int vertexTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
			pos += 2;
			int faceTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
			rooms[i].vertices = new short[vertexTotal * 3];
			rooms[i].vertexCount = vertexTotal;
			rooms[i].faces = new short[faceTotal * 7];
			rooms[i].faceCount = faceTotal;
			for (int k = 0; k < vertexTotal; k++) {
				pos += 2;
				rooms[i].vertices[k * 3] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
				pos += 2;
				rooms[i].vertices[k * 3 + 1] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
				pos += 2;
				rooms[i].vertices[k * 3 + 2] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
			}
			short[] faceData = rooms[i].faces;
			for (int k = 0; k < faceTotal; k++) {
				int base = k * 7;
				pos += 2;
				// Vertex indices are multiplied by 3 so they address x directly in the flat vertex
				// and view arrays.
				rooms[i].faces[base] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 3);
				pos += 2;
				rooms[i].faces[base + 1] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 3);
				pos += 2;
				rooms[i].faces[base + 2] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 3);
			}
			pos += 2;
			int planeTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
			// Plane pairs: a normal offset into planeNormals (times 3) and the first vertex offset
			// of a face, a point on that plane.
			rooms[i].planes = new int[planeTotal * 2];
			for (int k = 0; k < planeTotal; k++) {
				pos += 2;
				rooms[i].planes[k * 2] = ActionHandler.readInt(raw[pos], raw[pos + 1]) * 3;
				pos += 2;
				rooms[i].planes[k * 2 + 1] = faceData[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 7];
			}
			// Room centre in x and y, from the bounding box.
			rooms[i].centerX = rooms[i].maxX + rooms[i].minX >> 1;
			rooms[i].centerY = rooms[i].maxY + rooms[i].minY >> 1;
			for (int k = 0; k < faceTotal; k++) {
				int base = k * 7;
				pos += 2;
				// Texture coordinate indices are multiplied by 2 to address u in texCoords.
				rooms[i].faces[base + 3] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2);
				pos += 2;
				rooms[i].faces[base + 4] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2);
				pos += 2;
				rooms[i].faces[base + 5] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2);
			}
			// The cursor switches to one byte per face: this step moves to the second byte of the
			// last two-byte value, so the loop's first step reaches the first texture byte.
			pos++;
			for (int k = 0; k < faceTotal; k++) {
				pos++;
				int texture = raw[pos];
				if (texture < 0) {
					texture += 256;
				}
				rooms[i].faces[k * 7 + 6] = (short) texture;
				if (rooms[i].faces[k * 7 + 6] < 50) {
					// Only real textures, below 50, are marked for loading.
					usedTextures[rooms[i].faces[k * 7 + 6]] = true;
				}
			}
			for (int k = 0; k < faceTotal; k++) {
				pos++;
				// The light is the low 8 bits of the value read at this byte, raised to at least
				// 70.
				int light = ActionHandler.readInt(raw[pos], raw[pos + 1]) & 0xff;
				if (light < 70)
					light = 70;
				int texture = rooms[i].faces[k * 7 + 6] & 0xff;
				// Room face slot 6 packs the light in its high byte (at least 70) and the texture
				// in its low byte. drawRoomFaces unpacks it in the same layout.
				rooms[i].faces[k * 7 + 6] = (short) (light << 8 | texture);
			}
			// Steps back one byte so the next two-byte read starts right after the last light
			// byte.
			pos--;
		}
		pos += 2;
		int linkTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
		links = new Link[linkTotal];
		for (int i = 0; i < linkTotal; i++) {
			links[i] = new Link();
			links[i].corners[0] = new Box();
			links[i].corners[1] = new Box();
			links[i].corners[2] = new Box();
			links[i].corners[3] = new Box();
		}
		for (int i = 0; i < linkTotal; i++) {
			for (int k = 0; k < 4; k++) {
				pos += 2;
				links[i].corners[k].worldX = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				links[i].corners[k].worldY = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				links[i].corners[k].worldZ = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
			}
			pos += 2;
			int normalX = (int) (65536 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 10000L);
			pos += 2;
			int normalY = (int) (65536 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 10000L);
			pos += 2;
			int normalZ = (int) (65536 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 10000L);
			pos += 2;
			// Room numbers are stored 1-based; a stored 1000 becomes 999, outside.
			links[i].roomA = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) - 1);
			pos += 2;
			links[i].roomB = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) - 1);
			if (links[i].roomA == 999 || links[i].roomB == 999) {
				hasOutsideLink = true;
			}
			// The axis is the first non-zero normal component; findTarget measures portal distance
			// along it.
			if (normalX != 0) {
				links[i].axis = 1;
			} else if (normalY != 0) {
				links[i].axis = 2;
			} else if (normalZ != 0) {
				links[i].axis = 3;
			}
		}
		for (int i = 0; i < linkTotal; i++) {
			if (links[i].roomA < 999) {
				// Each link joins the portal list of both its rooms, stored as a byte.
				rooms[links[i].roomA].portals[rooms[links[i].roomA].portalCount] = (byte) i;
				rooms[links[i].roomA].portalCount++;
			}
			if (links[i].roomB < 999) {
				rooms[links[i].roomB].portals[rooms[links[i].roomB].portalCount] = (byte) i;
				rooms[links[i].roomB].portalCount++;
			}
		}
		pos += 2;
		objectCount = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
		objects = new GameObject[objectCount];
		objectHeights = new short[objectCount];
		for (int i = 0; i < objectCount; i++) {
			objects[i] = new GameObject();
		}
		int objectIndex = 0;
		for (int room = 0; room < roomCount; room++) {
			pos += 2;
			int roomObjects = ActionHandler.readInt(raw[pos], raw[pos + 1]);
			rooms[room].objectStart = (short) objectIndex;
			rooms[room].objectEnd = (short) (objectIndex + roomObjects);
			for (int k = 0; k < roomObjects; k++) {
				objects[objectIndex].room = (short) room;
				pos += 2;
				objects[objectIndex].posX = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				objects[objectIndex].posY = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				objects[objectIndex].posZ = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				objects[objectIndex].yaw = ActionHandler.readInt(raw[pos], raw[pos + 1]);
				pos += 2;
				objects[objectIndex].spin = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
				// Spin and yaw above 360 are negative 16-bit values turned positive, then yaw is
				// mirrored like the camera's.
				if (objects[objectIndex].spin > 360) {
					objects[objectIndex].spin = 65536 - objects[objectIndex].spin;
				}
				if (objects[objectIndex].yaw > 360) {
					objects[objectIndex].yaw = 65536 - objects[objectIndex].yaw;
				}
				if (objects[objectIndex].spin < 0) {
					objects[objectIndex].spin = 360 + objects[objectIndex].spin;
				}
				if (objects[objectIndex].yaw < 0) {
					objects[objectIndex].yaw = 360 + objects[objectIndex].yaw;
				} else {
					objects[objectIndex].yaw = 360 - objects[objectIndex].yaw;
				}
				if (objects[objectIndex].yaw == 360) {
					objects[objectIndex].yaw = 0;
				}
				pos += 2;
				objects[objectIndex].type = (byte) ActionHandler.readInt(raw[pos], raw[pos + 1]);
				// A type above 50 marks an object that starts inactive; 50 is taken off to get its
				// type.
				if (objects[objectIndex].type > 50) {
					objects[objectIndex].type -= 50;
					objects[objectIndex].active = false;
				}
				// Type 20 is a lift: its room starts in state 1 and its top stop is 300 units
				// above its loaded height.
				if (objects[objectIndex].type == 20) {
					roomStates[room] = 1;
					objectHeights[objectIndex] = (short) ((objects[objectIndex].posZ >> 16) + 300);
				}
				usedShapes[objects[objectIndex].type] = true;
				pos += 2;
				objects[objectIndex].light = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
				// Types 14 and 15 are always at full light.
				if (objects[objectIndex].type == 14 || objects[objectIndex].type == 15)
					objects[objectIndex].light = 255;
				if (objects[objectIndex].light < 0) {
					objects[objectIndex].light += 256;
				}
				objects[objectIndex].light &= 0xff;
				if (objects[objectIndex].light < 70) {
					objects[objectIndex].light = 70;
				}
				pos += 2;
				objectIndex++;
			}
		}
		skyRoom = -1;
		skyObject = -1;
		// The first object of type 33 to 36 becomes the sky.
		for (int i = 0; i < objectCount; i++) {
			if (objects[i].type > 32 && objects[i].type < 37) {
				skyRoom = (byte) objects[i].room;
				skyObject = (byte) i;
				break;
			}
		}
		// shrink each room's portal list to its real length
		for (int i = 0; i < rooms.length; i++) {
			byte[] oldPortals = rooms[i].portals;
			rooms[i].portals = null;
			int portalTotal = rooms[i].portalCount;
			rooms[i].portals = new byte[portalTotal];
			for (int k = 0; k < portalTotal; k++) {
				rooms[i].portals[k] = oldPortals[k];
			}
		}
		pos += 2;
		// One more than the stored count, for the player at index 0.
		actorCount = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) + 1);
		lineOfSight = new byte[actorCount];
		actors = new Player[actorCount];
		for (int i = 0; i < actorCount; i++) {
			actors[i] = new Player();
			actors[i].index = (byte) i;
		}
		int actorIndex = 1;
		// The player starts at the camera position from the record.
		actors[0].posX = cameraPos[0];
		actors[0].posY = cameraPos[1];
		actors[0].posZ = cameraPos[2];
		for (int room = 0; room < roomCount; room++) {
			pos += 2;
			int roomActors = ActionHandler.readInt(raw[pos], raw[pos + 1]);
			for (int k = 0; k < roomActors; k++) {
				pos += 2;
				actors[actorIndex].posX = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				actors[actorIndex].posY = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				actors[actorIndex].posZ = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				actors[actorIndex].type = (byte) ActionHandler.readInt(raw[pos], raw[pos + 1]);
				int type = actors[actorIndex].type;
				// The stored type carries start flags: above 30 dead, inactive and idle; 21 to 30
				// inactive and idle; 11 to 20 idle. 23 becomes an idle, inactive type 3.
				if (type > 30) {
					actors[actorIndex].idle = true;
					actors[actorIndex].active = false;
					actors[actorIndex].dead = true;
					actors[actorIndex].health = 0;
					type -= 30;
				} else if (type > 20) {
					type -= 20;
					actors[actorIndex].idle = true;
					actors[actorIndex].active = false;
				} else if (type > 10) {
					type -= 10;
					actors[actorIndex].idle = true;
				}
				actors[actorIndex].type = (byte) type;
				usedUnitTypes[type] = true;
				pos += 2;
				int angle = ActionHandler.readInt(raw[pos], raw[pos + 1]);
				if (angle > 360) {
					angle -= 65536;
				}
				int heading;
				if (angle < 0) {
					heading = -angle;
				} else {
					heading = 360 - angle;
				}
				if (heading == 360) {
					heading = 0;
				}
				// Facing is (-sin, -cos) of the heading, the same convention moveForward uses for
				// the player.
				actors[actorIndex].facing[0] = -ActionHandler.sinTable[heading];
				actors[actorIndex].facing[1] = -ActionHandler.cosTable[heading];
				actors[actorIndex].lookDir[0] = -ActionHandler.sinTable[heading];
				actors[actorIndex].lookDir[1] = -ActionHandler.cosTable[heading];
				actors[actorIndex].room = (short) room;
				actorIndex++;
			}
		}
		for (int i = 0; i < actors.length; i++) {
			// Every actor's health is set from its type here.
			actors[i].health = maxHealth[actors[i].type];
		}
		pos += 2;
		byte lightTotal = (byte) ActionHandler.readInt(raw[pos], raw[pos + 1]);
		lightCount = lightTotal;
		lightPositions = new short[lightTotal * 3];
		for (int i = 0; i < lightTotal; i++) {
			pos += 2;
			lightPositions[i * 3] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
			pos += 2;
			lightPositions[i * 3 + 1] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
			pos += 2;
			lightPositions[i * 3 + 2] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
		}
		pos += 2;
		// The last value is read and not used.
		ActionHandler.readInt(raw[pos], raw[pos + 1]);
		cameraRoom = 0;
		// After init, the player's room becomes the camera room. The camera is placed 35 units
		// above the player.
		for (int i = actorCount - 1; i >= 0; i--) {
			ActionHandler.resetPlayer(actors[i]);
			ActionHandler.initPlayer(actors[i]);
			if (i == 0) {
				cameraRoom = actors[i].room;
				ActionHandler.setAngles(actors[i].lookDir, cameraPitch, cameraYaw);
				cameraPos[0] = actors[0].posX;
				cameraPos[1] = actors[0].posY;
				cameraPos[2] = actors[0].posZ + 2293760;
			}
		}
		actors[0].room = (short) cameraRoom;
	}

	/**
	 * Loads a level and everything it needs, reporting progress to the menu. The order matters:
	 * buffers and flags before loadLevel, which writes cameraPos and the used flags; scratch
	 * arrays after it, when the counts are known; allocExtra before loadShapes so debris shapes
	 * load; shapes and unit models before loadTables, because both mark textures; flags released
	 * last. Level 0 skips the title image, extras, session, sprites and strings.
	 */
	public static final void loadStage(int level) {
		// The sky shows in every room on levels 8, 9 and 12.
		if (level != 8 && level != 9 && level != 12) {
			skyInAllRooms = false;
		} else {
			skyInAllRooms = true;
		}
		if (level != 7 && level != 11 && level != 15) {
			showBossBar = false;
		} else {
			showBossBar = true;
		}
		if (level != 0) {
			MenuScreen.loadTitleImage();
		}
		LizardCanvas.gameState = (byte) level;
		allocScreenBuffer();
		MenuScreen.game.setProgress(10);
		allocFlags();
		MenuScreen.game.setProgress(15);
		allocBuffers();
		MenuScreen.game.setProgress(25);
		loadLevel(level);
		MenuScreen.game.setProgress(40);
		LizardCanvas.playLevelMusic(level);
		// Room for every actor and object plus 15 effect slots and 50 particles, the most
		// collectVisible can list.
		vectorA = new int[65 + actorCount + objectCount];
		scratchA = new int[65 + actorCount + objectCount];
		if (level != 0) {
			allocExtra();
		}
		loadShapes();
		MenuScreen.game.setProgress(50);
		loadUnitModels();
		MenuScreen.game.setProgress(60);
		dropUnusedFrames();
		MenuScreen.game.setProgress(62);
		if (!LizardCanvas.survivalMode) {
			if (level != 0) {
				Session.load(level);
			}
		} else {
			Session.load(0);
		}
		MenuScreen.game.setProgress(70);
		// Needs actors and objectCount to set the draw-order bases.
		resetLevelState(level);
		if (level != 0) {
			initSprites();
		}
		loadTables(level);
		MenuScreen.game.setProgress(90);
		releaseUsedFlags();
		if (level != 0) {
			loadStrings(level);
		}
		MenuScreen.game.setProgress(100);
		// God mode unlocks and fills weapons 1 to 6.
		if (MenuScreen.godMode) {
			for (int i = 1; i < 7; i++) {
				magazines[i] = refillAmounts[i];
				ammo[i] = maxAmmo[i];
				unlockFlags[i] = 1;
			}
		}
		System.gc();
		MenuScreen.game.setProgress(101);
	}

	/**
	 * Gives each enemy its type's shared frames and faces; the arrays are shared, not copied, so
	 * changes to a model's frame slots reach every actor of that type.
	 */
	public static final void syncUnits() {
		for (int i = 1; i < actors.length; i++) {
			actors[i].normalFrames = unitModels[actors[i].type].normalFrames;
			actors[i].vertexFrames = unitModels[actors[i].type].vertexFrames;
			actors[i].faces = unitModels[actors[i].type].faces;
		}
	}

	/**
	 * Sizes match the index ranges: textures 0 to 50, shapes 0 to 49, unit types 0 to 7.
	 */
	public static final void allocFlags() {
		usedTextures = new boolean[51];
		usedShapes = new boolean[50];
		usedUnitTypes = new boolean[8];
	}

	/**
	 * Allocates the per-frame scratch arrays and fills the two division tables.
	 */
	public static final void allocBuffers() {
		sortedFaces = new int[138];
		faceDepths = new int[138];
		portalStack = new int[200];
		vertexBoxes = new Box[10];
		boxes = new Box[10];
		for (int i = 0; i < 10; i++) {
			vertexBoxes[i] = new Box();
			boxes[i] = new Box();
		}
		// Index 0 stays 0 in both tables.
		reciprocalTable = new int[481];
		for (int i = 1; i < 481; i++) {
			reciprocalTable[i] = 65536 / i;
		}
		divTable = new int[44800];
		for (int i = 1; i < 44800; i++) {
			divTable[i] = 262144 / i;
		}
		// 414 ints hold 138 vertices of three values.
		viewVertices = new int[414];
		cameraPos = new int[3];
		effectDirection = new int[3];
		// Fifty particle rows of 12 ints and fifteen effect rows of 6 ints.
		particles = new int[50][12];
		effectSlots = new int[15][6];
		pathBuf = new int[128];
	}

	/**
	 * Marks shapes 1 to 3, used by debris, and creates the object debris is drawn through.
	 */
	public static final void allocExtra() {
		usedShapes[1] = true;
		usedShapes[2] = true;
		usedShapes[3] = true;
		tempObject = new GameObject();
	}

	/**
	 * Loads the level's text from row level - 1 of the "tg" strings and wraps each line to 240
	 * pixels with font 0.
	 */
	static final void loadStrings(int level) {
		level--;
		String[] lines = RecordStore.instance.readStrings("tg", 61)[level];
		labels = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			labels[i] = RecordStore.instance.wrapText(lines[i], LizardCanvas.fonts[0], 240, true);
		}
	}

	/**
	 * Reads each used shape from its "o/o" record into 16-short face records: slots 0 to 2 vertex
	 * offsets, 3 to 8 texture coordinates, 9 texture, 10 to 12 normals as signed bytes. Then
	 * applies the four per-type flag bytes from "oi" to every object and gives each object its
	 * shape's arrays and bounds.
	 */
	private static final void loadShapes() {
		shapeDefs = new ShapeDef[50];
		for (int type = 0; type < 50; type++) {
			if (usedShapes[type]) {
				int pos = -2;
				byte[] raw = RecordStore.instance.readBytes(new StringBuffer().append("o/o").append(type).toString(), -1);
				shapeDefs[type] = new ShapeDef();
				pos += 2;
				shapeDefs[type].maxX = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				shapeDefs[type].maxY = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				shapeDefs[type].maxZ = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				shapeDefs[type].minX = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				shapeDefs[type].minY = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				shapeDefs[type].minZ = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				// The bounding radius comes from the box's max corner: (30, 40, 0) gives 50, so
				// cullHorizontal is 50 × 8 × 320 × 2 = 256000 and cullVertical is 50 × 2 × 180 =
				// 18000.
				int extentX = shapeDefs[type].maxX >> 16;
				int extentY = shapeDefs[type].maxY >> 16;
				int extentZ = shapeDefs[type].maxZ >> 16;
				int squared = extentX * extentX + extentY * extentY + extentZ * extentZ;
				// integer square root, one bit at a time
				int bit = 65536;
				int root = 0;
				while ((bit >>= 1) > 0) {
					if ((root + bit) * (root + bit) <= squared)
						root += bit;
				}
				shapeDefs[type].cullHorizontal = (root << 3) * 320 << 1;
				shapeDefs[type].cullVertical = (root << 1) * 180;
				// Five header values are skipped.
				pos += 2;
				pos += 2;
				pos += 2;
				pos += 2;
				pos += 2;
				int vertexTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
				pos += 2;
				int faceTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
				pos += 2;
				int uvTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
				shapeDefs[type].vertexCount = vertexTotal;
				shapeDefs[type].vertices = new short[vertexTotal * 3];
				shapeDefs[type].faces = new short[faceTotal * 16];
				int uvLength = uvTotal * 2;
				int[] uv = new int[uvLength];
				for (int i = 0; i < vertexTotal; i++) {
					pos += 2;
					shapeDefs[type].vertices[i * 3] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
					pos += 2;
					shapeDefs[type].vertices[i * 3 + 1] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
					pos += 2;
					shapeDefs[type].vertices[i * 3 + 2] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
				}
				for (int i = 0; i < faceTotal; i++) {
					pos += 2;
					shapeDefs[type].faces[i * 16] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 3);
					pos += 2;
					shapeDefs[type].faces[i * 16 + 1] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 3);
					pos += 2;
					shapeDefs[type].faces[i * 16 + 2] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 3);
				}
				for (int i = 0; i < faceTotal; i++) {
					pos += 2;
					int normalX = (int) (65536 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 10000L);
					// A full-length normal of 10000 becomes 65536 here and then 127.
					shapeDefs[type].faces[i * 16 + 10] = (byte) (normalX * 127L >> 16);
					pos += 2;
					int normalY = (int) (65536 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 10000L);
					shapeDefs[type].faces[i * 16 + 11] = (byte) (normalY * 127L >> 16);
					pos += 2;
					int normalZ = (int) (65536 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 10000L);
					shapeDefs[type].faces[i * 16 + 12] = (byte) (normalZ * 127L >> 16);
				}
				for (int i = 0; i < uvLength; i += 2) {
					pos += 2;
					uv[i] = (int) (128 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 100L);
					pos += 2;
					uv[i + 1] = (int) (128 * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 100L);
				}
				for (int i = 0; i < faceTotal; i++) {
					pos += 2;
					// Each pair of texture coordinates is chosen by one stored index, read once
					// for u and once for v.
					shapeDefs[type].faces[i * 16 + 3] = (short) uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2];
					shapeDefs[type].faces[i * 16 + 4] = (short) uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2 + 1];
					pos += 2;
					shapeDefs[type].faces[i * 16 + 5] = (short) uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2];
					shapeDefs[type].faces[i * 16 + 6] = (short) uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2 + 1];
					pos += 2;
					shapeDefs[type].faces[i * 16 + 7] = (short) uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2];
					shapeDefs[type].faces[i * 16 + 8] = (short) uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2 + 1];
				}
				// From here texture numbers are single bytes.
				pos += 2;
				for (int i = 0; i < faceTotal; i++) {
					shapeDefs[type].faces[i * 16 + 9] = raw[pos];
					if (shapeDefs[type].faces[i * 16 + 9] < 50) {
						usedTextures[shapeDefs[type].faces[i * 16 + 9]] = true;
					}
					pos++;
				}
			}
		}
		byte[] flags = RecordStore.instance.readBytes("oi", -1);
		for (int i = 0; i < objects.length; i++) {
			GameObject object = objects[i];
			// Each type has four flag bytes: solid, full-bright, disabled and passable.
			if (object.type < 120) {
				int base = object.type << 2;
				if (flags[base] == 1) {
					object.solid = true;
				}
				if (flags[base + 1] == 1) {
					object.fullBright = true;
				}
				if (flags[base + 2] == 1) {
					object.disabled = true;
				}
				if (flags[base + 3] == 1) {
					object.passable = true;
				}
				ShapeDef shape = shapeDefs[object.type];
				object.vertices = shape.vertices;
				object.faces = shape.faces;
				object.maxX = shape.maxX;
				object.minX = shape.minX;
				object.maxY = shape.maxY;
				object.minY = shape.minY;
				object.maxZ = shape.maxZ;
				object.minZ = shape.minZ;
			}
		}
		// On level 10 every type 9 object starts disabled; tickLifts only runs type 9 objects that
		// are not.
		if (LizardCanvas.gameState == 10) {
			for (int i = 0; i < objectCount; i++) {
				if (objects[i].type == 9) {
					objects[i].disabled = true;
				}
			}
			return;
		}
	}

	/**
	 * Restores settings and the saved weapon record for the current level from RecordStore.data. On
	 * first launch, defaults are written instead.
	 */
	static final void setupSoundAndFlags(boolean loadMode, boolean restoreSettings) {
		RecordStore.loadPending = true;
		RecordStore.load();
		if (!LizardCanvas.firstLaunch) {
			if (restoreSettings) {
				ScoreKeeper.volumeLevel = RecordStore.data[0];
				if (RecordStore.data[1] == 1) {
					// Byte 1 is the tilt flag; byte 2 and byte 12 are stored inverted, so 1 means
					// smooth turning and vibration are off.
					LizardCanvas.tiltControl = true;
				} else {
					LizardCanvas.tiltControl = false;
				}
				if (RecordStore.data[2] == 1) {
					LizardCanvas.smoothTurn = false;
				} else {
					LizardCanvas.smoothTurn = true;
				}
				LizardCanvas.turnSpeed = RecordStore.data[11];
				if (RecordStore.data[12] == 0) {
					LizardCanvas.vibrationOn = true;
				} else {
					LizardCanvas.vibrationOn = false;
				}
				if (RecordStore.data[16] == 1) {
					LizardCanvas.vibrationEnabled = true;
				} else {
					LizardCanvas.vibrationEnabled = false;
				}
			}
			if (!loadMode) {
				// When not restoring a saved game, byte 17 chooses the level; level 0 is turned
				// into 1 so the record offset below is never negative.
				LizardCanvas.gameState = RecordStore.data[17];
			}
			if (LizardCanvas.gameState == 0) {
				LizardCanvas.gameState = 1;
			}
			Movement.difficulty = RecordStore.data[18];
			LizardCanvas.maxLevel = RecordStore.data[19];
			// each level keeps an 18-byte weapon record starting at offset 20
			int pos = 20 + 18 * (LizardCanvas.gameState - 1);
			int bit = 1;
			// Each weapon record holds difficulty, an unlock bitmask with bit i for weapon i,
			// seven magazines, seven reserves, the selected weapon and the mode: 18 bytes. Level 3
			// starts at offset 56, and its difficulty byte replaces the one from byte 18.
			Movement.difficulty = RecordStore.data[pos];
			pos++;
			for (int i = 0; i < 7; i++) {
				if ((RecordStore.data[pos] & bit) != 0) {
					unlockFlags[i] = 1;
				} else {
					unlockFlags[i] = 0;
				}
				bit <<= 1;
			}
			pos++;
			for (int i = 0; i < 7; i++) {
				magazines[i] = RecordStore.data[pos];
				pos++;
			}
			for (int i = 0; i < 7; i++) {
				ammo[i] = RecordStore.data[pos];
				pos++;
			}
			// Weapon 0 is always available whatever the record says.
			unlockFlags[0] = 1;
			selectedWeapon = RecordStore.data[pos];
			pos++;
			currentMode = RecordStore.data[pos];
			return;
		}
		writeDefaults();
	}

	/**
	 * 58240 ints are 182 rows of 320.
	 */
	public static final void allocScreenBuffer() {
		screenBuffer = new int[58240];
	}

	/**
	 * Loads every used texture from its "w/w" record, then on levels other than 0 the effect sheet
	 * "/u0", cut into frames by the "cu" rectangles.
	 */
	public static final void loadTables(int level) {
		textureCount = 0;
		textureImages = new byte[51][];
		texturePalettes = new int[51][];
		for (int i = 0; i < 51; i++) {
			if (usedTextures[i]) {
				textureCount++;
				// A texture that fails to load stays null.
				try {
					byte[] raw = RecordStore.instance.readBytes(new StringBuffer().append("w/w").append(i).toString(), -1);
					texturePalettes[i] = SpriteDecoder.decodePalette(raw);
					textureImages[i] = SpriteDecoder.decodeImage(raw, false, 0, 0, 0, 0);
					// maskIndices is called with 8 for textures 0 to 6 and 7 for the others.
					if (i > 6) {
						SpriteDecoder.maskIndices(textureImages[i], 7);
					} else {
						SpriteDecoder.maskIndices(textureImages[i], 8);
					}
				} catch (Exception ignored) {
				}
			}
		}
		if (level == 0)
			return;
		effectImages = new byte[91][];
		byte[] raw = RecordStore.instance.readBytes("/u0", -1);
		int count = loadCutRects();
		effectPalette = SpriteDecoder.decodePalette(raw);
		for (int i = 0; i < count; i++) {
			effectImages[i] = SpriteDecoder.decodeImage(raw, true, cutRects[i][0], cutRects[i][1], cutRects[i][2],
					cutRects[i][3]);
		}
		MenuScreen.loadFrames();
	}

	/**
	 * Reads each used unit type from its "un" record: bounds, one vertex array per animation
	 * frame, faces with vertex offsets, per-frame face normals as bytes, texture coordinates
	 * scaled by 256 / 1000, and a texture per face that is marked for loading. Ends with
	 * syncUnits.
	 */
	private static final void loadUnitModels() {
		unitModels = new UnitModel[8];
		for (int type = 0; type < 8; type++) {
			if (usedUnitTypes[type]) {
				int pos = -2;
				byte[] raw = RecordStore.instance.readBytes(new StringBuffer().append("un").append(type).toString(), -1);
				unitModels[type] = new UnitModel();
				UnitModel model = unitModels[type];
				pos += 2;
				model.maxX = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				model.maxY = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				model.maxZ = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				model.minX = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				model.minY = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				model.minZ = ActionHandler.readInt(raw[pos], raw[pos + 1]) << 16;
				pos += 2;
				int vertexTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
				pos += 2;
				int faceTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
				pos += 2;
				int uvTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
				pos += 2;
				int frameTotal = ActionHandler.readInt(raw[pos], raw[pos + 1]);
				model.vertexFrames = new short[frameTotal][];
				model.normalFrames = new byte[frameTotal][];
				model.vertexCount = vertexTotal;
				for (int frame = 0; frame < frameTotal; frame++) {
					model.normalFrames[frame] = new byte[faceTotal * 3];
					model.vertexFrames[frame] = new short[vertexTotal * 3];
				}
				model.faces = new short[faceTotal * 16];
				int uvLength = uvTotal * 2;
				short[] uv = new short[uvLength];
				for (int frame = 0; frame < frameTotal; frame++) {
					for (int v = 0; v < vertexTotal; v++) {
						pos += 2;
						model.vertexFrames[frame][v * 3] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
						pos += 2;
						model.vertexFrames[frame][v * 3 + 1] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
						pos += 2;
						model.vertexFrames[frame][v * 3 + 2] = (short) ActionHandler.readInt(raw[pos], raw[pos + 1]);
					}
				}
				int faceEnd = faceTotal * 16;
				for (int face = 0; face < faceEnd; face += 16) {
					pos += 2;
					// Vertex indices times 3, like the shapes.
					model.faces[face] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 3);
					pos += 2;
					model.faces[face + 1] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 3);
					pos += 2;
					model.faces[face + 2] = (short) (ActionHandler.readInt(raw[pos], raw[pos + 1]) * 3);
				}
				int normalEnd = faceTotal * 3;
				// The cursor switches to one byte per value for the normals, the same way as
				// loadLevel, and steps back one byte after.
				pos++;
				for (int frame = 0; frame < frameTotal; frame++) {
					for (int n = 0; n < normalEnd; n += 3) {
						pos++;
						model.normalFrames[frame][n] = raw[pos];
						pos++;
						model.normalFrames[frame][n + 1] = raw[pos];
						pos++;
						model.normalFrames[frame][n + 2] = raw[pos];
					}
				}
				pos--;
				for (int i = 0; i < uvLength; i += 2) {
					pos += 2;
					uv[i] = (short) (256L * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 1000L);
					pos += 2;
					uv[i + 1] = (short) (256L * ActionHandler.readInt(raw[pos], raw[pos + 1]) / 1000L);
				}
				for (int face = 0; face < faceEnd; face += 16) {
					pos += 2;
					model.faces[face + 3] = uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2];
					model.faces[face + 4] = uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2 + 1];
					pos += 2;
					model.faces[face + 5] = uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2];
					model.faces[face + 6] = uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2 + 1];
					pos += 2;
					model.faces[face + 7] = uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2];
					model.faces[face + 8] = uv[ActionHandler.readInt(raw[pos], raw[pos + 1]) * 2 + 1];
				}
				for (int face = 0; face < faceEnd; face += 16) {
					pos += 2;
					model.faces[face + 9] = (byte) ActionHandler.readInt(raw[pos], raw[pos + 1]);
					usedTextures[model.faces[face + 9]] = true;
				}
			}
		}
		syncUnits();
	}

	/**
	 * Sets the player's move direction to (sin, cos) of the camera yaw, opposite to moveForward,
	 * and flags walking for the head bob.
	 */
	static final void moveBackward() {
		actors[0].moveDir[0] = ActionHandler.sinTable[cameraYaw];
		actors[0].moveDir[1] = ActionHandler.cosTable[cameraYaw];
		walking = true;
	}

	/**
	 * The two strafe directions are the forward direction turned by a right angle each way.
	 */
	static final void strafeLeft() {
		actors[0].moveDir[0] = ActionHandler.cosTable[cameraYaw];
		actors[0].moveDir[1] = -ActionHandler.sinTable[cameraYaw];
		walking = true;
	}

	static final void strafeRight() {
		actors[0].moveDir[0] = -ActionHandler.cosTable[cameraYaw];
		actors[0].moveDir[1] = ActionHandler.sinTable[cameraYaw];
		walking = true;
	}

	static final void moveForward() {
		actors[0].moveDir[0] = -ActionHandler.sinTable[cameraYaw];
		actors[0].moveDir[1] = -ActionHandler.cosTable[cameraYaw];
		walking = true;
	}

	/**
	 * Applies per-level rules to the player once a tick, chosen by gameState: teleports when the
	 * player comes within 300 units (Manhattan, whole units) of a point, walls that clamp posY
	 * while a room's state is -1, deaths below a floor height, level exits, and on level 16 two
	 * swinging gates. After advanceLevel every level array is reloaded, so those branches return
	 * at once.
	 */
	static final void handleStage() {
		Player player = actors[0];
		switch (LizardCanvas.gameState) {
			case 2:
				// Reaching room 45 on level 2 sends the player back to a fixed point facing yaw
				// 180.
				if (cameraRoom == 45) {
					effectDirection[0] = 0;
					effectDirection[1] = 0;
					effectDirection[2] = 0;
					player.posX = -100466688;
					player.posY = -141295616;
					player.posZ = -16384000;
					cameraYaw = 180;
					ActionHandler.resetPlayer(player);
				}
				// Near (-1200, -1046) the player is moved to a fixed point.
				if (Math.abs((player.posX >> 16) + 1200) + Math.abs((player.posY >> 16) + 1046) < 150) {
					player.posX = -78643200;
					player.posY = 147456000;
					player.posZ = 9830400;
					ActionHandler.resetPlayer(player);
				}
				break;
			case 3:
				// While room 5 or 18 is in state -1, posY is held within a band.
				if (roomStates[5] == -1) {
					if (player.posY > 371916800) {
						player.posY = 371916800;
					}
					if (player.posY < 270336000) {
						player.posY = 270336000;
					}
				}
				if (roomStates[18] == -1) {
					if (player.posY > 706150400) {
						player.posY = 706150400;
					}
					if (player.posY < 604569600) {
						player.posY = 604569600;
					}
				}
				break;
			case 4:
				// Until both pressure points are held, the player cannot pass the posY limit.
				if (!platesPressed && player.posY > 267059200)
					player.posY = 267059200;
				break;
			case 5:
				if (roomStates[53] == -1 && (cameraRoom == 34 && player.posY > -67174400)) {
					player.posY = -67174400;
				}
				// Falling below z = -1050 kills the player.
				if (player.posZ >> 16 < -1050)
					killPlayer(actors[0]);
				break;
			case 6: {
				Player[] actorList = actors;
				for (int i = 1; i < actorCount; i++) {
					Player other = actorList[i];
					if (!other.dead && other.active) {
						// In these rooms live enemies are faced and pushed along +x, in the next
						// set along -x.
						if (other.room == 5 || other.room == 11 || other.room == 27 || other.room == 33) {
							other.facing[1] = 0;
							other.facing[0] = 65536;
							other.moveDir[0] = 65536;
						}
						if (other.room == 44 || other.room == 40 || other.room == 25) {
							other.facing[1] = 0;
							other.facing[0] = -65536;
							other.moveDir[0] = -65536;
						}
					}
				}
				break;
			}
			case 7: {
				int x = player.posX >> 16;
				int y = player.posY >> 16;
				// Past room 2 on level 7 the camera looks straight up to pitch 359, and some rooms
				// push the player along y.
				if (cameraRoom > 2) {
					cameraPitch = 359;
				}
				if (cameraRoom == 5 || cameraRoom == 3) {
					player.moveDir[1] = -65536;
				}
				if (cameraRoom == 1) {
					player.moveDir[1] = 65536;
				}
				// With object 0 active, reaching near (11, 1) ends the level.
				if (objects[0].active && Math.abs(x - 11) + Math.abs(y - 1) < 300) {
					advanceLevel();
				}
				break;
			}
			case 8: {
				int x = player.posX >> 16;
				int y = player.posY >> 16;
				effectDirection[0] = 0;
				effectDirection[1] = 0;
				effectDirection[2] = 0;
				// -39321600 is z = -600 units.
				if (player.posZ < -39321600)
					killPlayer(actors[0]);
				if (Math.abs(x - 1757) + Math.abs(y - 494) < 300 || Math.abs(x + 10050) + Math.abs(y - 484) < 300) {
					player.posX = -49152000;
					player.posY = -76349440;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x - 4457) + Math.abs(y + 1605) < 300) {
					player.posX = 462028800;
					player.posY = 474087424;
					player.posZ = 6422528;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x - 7050) + Math.abs(y - 3784) < 300) {
					player.posX = 56164352;
					player.posY = 82575360;
					player.posZ = 13959168;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x + 4650) + Math.abs(y + 115) < 300) {
					player.posX = -550502400;
					player.posY = 139853824;
					player.posZ = 13631488;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x + 5700) + Math.abs(y + 4165) < 300) {
					player.posX = -167116800;
					player.posY = -587530240;
					player.posZ = 14417920;
					ActionHandler.resetPlayer(player);
				}
				break;
			}
			case 9: {
				int x = player.posX >> 16;
				int y = player.posY >> 16;
				effectDirection[0] = 0;
				effectDirection[1] = 0;
				effectDirection[2] = 0;
				if (player.posZ < -39321600)
					killPlayer(actors[0]);
				if (Math.abs(x + 7574) + Math.abs(y + 968) < 300) {
					player.posX = -152305664;
					player.posY = 397213696;
					player.posZ = 13107200;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x + 8182) + Math.abs(y - 4599) < 300) {
					player.posX = 742195200;
					player.posY = 595132416;
					player.posZ = 13107200;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x - 6817) + Math.abs(y - 4863) < 300 || Math.abs(x - 4432) + Math.abs(y + 13214) < 300) {
					player.posX = 466419712;
					player.posY = -32768000;
					player.posZ = 13107200;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x - 6517) + Math.abs(y + 5000) < 300) {
					player.posX = 289996800;
					player.posY = -622460928;
					player.posZ = 13107200;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x - 12217) + Math.abs(y - 399) < 300) {
					advanceLevel();
					return;
				}
				break;
			}
			case 10:
				// Each of these points starts a cutscene once: clearing disabled keeps it from
				// firing again.
				if (objects[51].disabled
						&& Math.abs((player.posX >> 16) + 5432) + Math.abs((player.posY >> 16) - 4508) < 350) {
					objects[51].disabled = false;
					Session.cutscene = true;
					Session.target = -1;
				}
				if (objects[52].disabled && Math.abs(player.posX - objects[52].posX >> 16)
						+ Math.abs(player.posY - objects[52].posY >> 16) < 360) {
					objects[52].disabled = false;
					Session.cutscene = true;
					Session.target = -1;
				}
				if (objects[64].disabled
						&& Math.abs((player.posX >> 16) - 8497) + Math.abs((player.posY >> 16) + 327) < 360) {
					objects[64].disabled = false;
					Session.cutscene = true;
					Session.target = -1;
				}
				if (Math.abs((player.posX >> 16) + 1673) + Math.abs((player.posY >> 16) - 1081) < 360) {
					advanceLevel();
					return;
				}
				if (player.posZ < -26214400) {
					killPlayer(actors[0]);
				}
				break;
			case 11:
				if (roomStates[8] == -1 && roomStates[9] == -1 && actors[0].posY < 8192000)
					actors[0].posY = 8192000;
				break;
			case 12: {
				int x = player.posX >> 16;
				int y = player.posY >> 16;
				effectDirection[0] = 0;
				effectDirection[1] = 0;
				effectDirection[2] = 0;
				if (Math.abs(x + 3890) + Math.abs(y + 5787) < 300) {
					player.posX = 325255168;
					player.posY = 72679424;
					player.posZ = 13107200;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x + 5236) + Math.abs(y - 1109) < 300) {
					player.posX = 571015168;
					player.posY = -310640640;
					player.posZ = 13107200;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x - 8713) + Math.abs(y + 2870) < 300) {
					advanceLevel();
					return;
				}
				if (player.posZ < -39321600)
					killPlayer(actors[0]);
				break;
			}
			case 13: {
				int x = player.posX >> 16;
				int y = player.posY >> 16;
				effectDirection[0] = 0;
				effectDirection[1] = 0;
				effectDirection[2] = 0;
				if (cameraRoom == 5) {
					player.posX = -78643200;
					player.posY = -149094400;
					cameraYaw = 180;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x + 1200) + Math.abs(y - 2556) < 300) {
					player.posX = 39321600;
					player.posY = 144637952;
					ActionHandler.resetPlayer(player);
				}
				if (Math.abs(x - 2922) + Math.abs(y - 1478) < 300) {
					advanceLevel();
					return;
				}
				break;
			}
			case 14: {
				int x = player.posX >> 16;
				int y = player.posY >> 16;
				effectDirection[0] = 0;
				effectDirection[1] = 0;
				effectDirection[2] = 0;
				if (Math.abs(x - 6150) + Math.abs(y - 4876) < 300) {
					advanceLevel();
					return;
				}
				break;
			}
			case 15:
				if (cameraRoom == 29 && actors[0].posY < 840499200) {
					actors[0].posY = 840499200;
				}
				if (objects[8].active
						&& Math.abs((player.posX >> 16) - 6000) + Math.abs((player.posY >> 16) - 14500) < 300) {
					advanceLevel();
					return;
				}
				break;
			case 16:
				// Objects 7 and 8 swing 10 degrees a tick in opposite directions; object 7's light
				// records which way. With light set, object 7's yaw falls to 314 and light becomes
				// 0; then it rises to 359 and light becomes 1.
				if (objects[7].light != 0) {
					objects[7].yaw -= 10;
					objects[8].yaw += 10;
					if (objects[7].yaw < 314) {
						objects[7].yaw = 314;
						objects[8].yaw = 45;
						objects[7].light = 0;
					}
					break;
				}
				objects[7].yaw += 10;
				objects[8].yaw -= 10;
				if (objects[7].yaw > 359) {
					objects[7].yaw = 359;
					objects[8].yaw = 0;
					objects[7].light = 1;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Adds a light that fades with the squared distance (dx, dy) in whole units: 255 - distance² /
	 * 4096 is added to base, capped at 255. At distance 0 the result is 255.
	 */
	static final int fadeShadeSimple(int dx, int dy, int base) {
		int falloff = (int) (65536L * (dx * dx + dy * dy) >> 28);
		if (falloff > 255)
			falloff = 255;
		int result = base + (255 - falloff);
		if (result > 255) {
			result = 255;
		}
		return result;
	}

	/**
	 * Like fadeShadeSimple, using the distance in x and y from the light object to the centre of
	 * the face's three vertices.
	 */
	static final int shadeFor(short[] vertices, short[] faces, int face, int base, GameObject light) {
		int dx = (light.posX >> 16) - (vertices[faces[face]] + vertices[faces[face + 1]] + vertices[faces[face + 2]]) / 3;
		int dy = (light.posY >> 16)
				- (vertices[faces[face] + 1] + vertices[faces[face + 1] + 1] + vertices[faces[face + 2] + 1]) / 3;
		int falloff = (int) (65536L * (dx * dx + dy * dy) >> 28);
		if (falloff > 255)
			falloff = 255;
		int result = base + (255 - falloff);
		if (result > 255) {
			result = 255;
		}
		return result;
	}

	/**
	 * Moves to the next level: raises maxLevel for levels up to 15, frees everything, resets
	 * weapons after the last level (17), saves unless the bonus or god mode is on, and loads the
	 * new stage. Saving after releaseAll still works because the weapon arrays it writes are never
	 * released.
	 */
	static final void advanceLevel() {
		LizardCanvas.gameState++;
		if (LizardCanvas.maxLevel < LizardCanvas.gameState && LizardCanvas.gameState < 16) {
			LizardCanvas.maxLevel = LizardCanvas.gameState;
		}
		MenuScreen.transitioning = true;
		MenuScreen.progress = 0;
		releaseAll();
		MenuScreen.transitioning = false;
		if (LizardCanvas.gameState == 17) {
			resetWeapons();
		}
		if (!MenuScreen.hasBonus && !MenuScreen.godMode) {
			saveProgress(true, false);
		}
		MenuScreen.visible = true;
		MenuScreen.transitioning = true;
		MenuScreen.progress = 0;
		loadStage(LizardCanvas.gameState);
		MenuScreen.transitioning = false;
		MenuScreen.state = 2;
		LizardCanvas.paused = false;
		MenuScreen.visible = false;
	}

	/**
	 * Prepares one particle move. Kinds -1 and -8 leave a puff or splash at the current point.
	 * Kind -2 moves its whole stride here: it sweeps, moves, leaves trail puffs, bends the stride
	 * with normalizeSpec and returns false. Any other kind gets a one-velocity segment in clip[0]
	 * and clip[1] and returns true, so the caller sweeps and moves it.
	 */
	static final boolean prepareSweep(int[] shot) {
		int kind = shot[9];
		Box[] clip = boxes;
		int steps = shot[8] & 0xff;
		if (kind == -1) {
			spawnPuff(shot[0], shot[1], shot[2], shot[7]);
		}
		if (kind == -8) {
			spawnSplash(shot[0], shot[1], shot[2], shot[7]);
		}
		// For kind -2 the low byte of shot[8] is the number of velocity steps in one move.
		if (kind == -2) {
			spawnTrail(shot[0], shot[1], shot[2], shot[7], 5);
			Box from = clip[0];
			from.worldX = shot[0] >> 16;
			from.worldY = shot[1] >> 16;
			from.worldZ = shot[2] >> 16;
			from.viewX = shot[3];
			from.viewY = shot[4];
			from.viewZ = shot[5];
			Box to = clip[1];
			// Segment ends in whole units; the start also carries the velocity in its view fields.
			to.worldX = shot[0] + shot[3] * steps >> 16;
			to.worldY = shot[1] + shot[4] * steps >> 16;
			to.worldZ = shot[2] + shot[5] * steps >> 16;
			Box target = clip[2];
			target.worldX = 0;
			target.worldY = 0;
			target.worldZ = 0;
			sweepShot(shot, clip);
			shot[0] += shot[3] * steps;
			shot[1] += shot[4] * steps;
			shot[2] += shot[5] * steps;
			for (int i = 0; i < 5; i++) {
				spawnTrail(shot[0] + ((rng.nextInt() & 0x1f) << 16), shot[1] + ((rng.nextInt() & 0x1f) << 16),
						shot[2] + ((rng.nextInt() & 0x1f) << 16), shot[7], 2);
			}
			// Re-aims the stride, adding a fall, for the next tick.
			normalizeSpec(shot);
			return false;
		}
		Box from = clip[0];
		from.worldX = shot[0] >> 16;
		from.worldY = shot[1] >> 16;
		from.worldZ = shot[2] >> 16;
		// For the other kinds the velocity is stored shifted down by the low byte of shot[8].
		from.viewX = shot[3] >> steps;
		from.viewY = shot[4] >> steps;
		from.viewZ = shot[5] >> steps;
		Box to = clip[1];
		to.worldX = shot[0] + shot[3] >> 16;
		to.worldY = shot[1] + shot[4] >> 16;
		to.worldZ = shot[2] + shot[5] >> 16;
		Box target = clip[2];
		target.worldX = 0;
		target.worldY = 0;
		target.worldZ = 0;
		return true;
	}

	/**
	 * Runs the level's moving parts once a tick. Enabled type 9 objects loop their light through
	 * 252 to 255 and spawn an effect kind 6 three units above their top on each 252, one every
	 * four ticks. Lifts (types 20 and 21) rise 20 units a tick (1310720) while the player is
	 * within 450 units, up to their top stop, and otherwise sink to 300 units below it. The lift
	 * box is always 300 units tall (19660800).
	 */
	public static final void tickLifts() {
		Player player = actors[0];
		int x = player.posX;
		int y = player.posY;
		GameObject[] list = objects;
		for (int i = 0; i < objectCount; i++) {
			GameObject object = list[i];
			if (object.type == 9 && !object.disabled) {
				if (object.light < 252) {
					object.light = 252;
				}
				if (object.light == 252) {
					addEffect(object.posX, object.posY, object.posZ + object.maxZ + 196608, (byte) 6, object.room);
				}
				object.light++;
				if (object.light == 256) {
					object.light = 252;
				}
			}
			// lifts rise while the player stands close
			if (object.type == 20 || object.type == 21) {
				int dx = object.posX - x >> 16;
				int dy = object.posY - y >> 16;
				// A negative roomStates entry leaves the room's value untouched. Non-negative rooms are
				// reset to 0 each tick and set to 1 when a lift reaches the bottom.
				if (roomStates[object.room] >= 0)
					roomStates[object.room] = 0;
				// 202500 is 450², the squared range in whole units.
				if (dx * dx + dy * dy < 202500 && roomStates[object.room] >= 0) {
					object.posZ += 1310720;
					if (object.posZ >> 16 > objectHeights[i]) {
						object.posZ = objectHeights[i] << 16;
						object.minZ = object.posZ;
						object.maxZ = object.posZ + 19660800;
					} else {
						object.minZ = object.posZ;
						object.maxZ = object.minZ + 19660800;
					}
				} else {
					// A lift with top stop 400 rests between z = 100 and 400; reaching the bottom
					// sets its room to 1.
					object.posZ -= 1310720;
					if (object.posZ >> 16 < objectHeights[i] - 300) {
						object.posZ = (objectHeights[i] << 16) - 19660800;
						object.minZ = object.posZ;
						object.maxZ = object.posZ + 19660800;
						if (roomStates[object.room] >= 0) {
							roomStates[object.room] = 1;
						}
					} else {
						object.minZ = object.posZ;
						object.maxZ = object.minZ + 19660800;
					}
				}
			}
		}
	}

	/**
	 * Two pressure points, pressed by the player or a type 23 object. With one pressed, lifts sink
	 * to a quarter of their top stop. With both, they rise and platesPressed is set, which opens the
	 * barrier checked in handleStage.
	 */
	public static final void tickDoors() {
		Player player = actors[0];
		GameObject[] list = objects;
		int firstPressed = 0;
		int secondPressed = 0;
		// The two points are (1650, 3450) and (3150, 3450), each pressed within 300 units
		// Manhattan distance.
		if (Math.abs((player.posX >> 16) - 1650) + Math.abs((player.posY >> 16) - 3450) < 300) {
			firstPressed = 1;
		}
		if (Math.abs((player.posX >> 16) - 3150) + Math.abs((player.posY >> 16) - 3450) < 300) {
			secondPressed = 1;
		}
		for (int i = 0; i < objectCount; i++) {
			GameObject object = list[i];
			if (object.type == 23) {
				if (Math.abs((object.posX >> 16) - 1650) + Math.abs((object.posY >> 16) - 3450) < 300) {
					firstPressed = 1;
				}
				if (Math.abs((object.posX >> 16) - 3150) + Math.abs((object.posY >> 16) - 3450) < 300) {
					secondPressed = 1;
				}
			}
		}
		byte pressed = (byte) (firstPressed + secondPressed);
		if (pressed == 2) {
			platesPressed = true;
		} else {
			platesPressed = false;
		}
		for (int i = 0; i < objectCount; i++) {
			GameObject object = list[i];
			if (object.type == 20 || object.type == 21) {
				if (roomStates[object.room] >= 0)
					roomStates[object.room] = 0;
				if (pressed != 0 && roomStates[object.room] >= 0) {
					// With one point pressed, a lift above a quarter of its top stop sinks and
					// below it rises, so it settles near that quarter.
					if (pressed == 1 && object.posZ >> 16 > objectHeights[i] >> 2) {
						object.posZ -= 1310720;
					} else {
						object.posZ += 1310720;
						if (pressed == 2 && object.posZ >> 16 > objectHeights[i]) {
							object.posZ = objectHeights[i] << 16;
							object.minZ = object.posZ;
							object.maxZ = object.posZ + 19660800;
						} else {
							object.minZ = object.posZ;
							object.maxZ = object.minZ + 19660800;
						}
					}
				} else {
					object.posZ -= 1310720;
					if (object.posZ >> 16 < objectHeights[i] - 300) {
						object.posZ = (objectHeights[i] << 16) - 19660800;
						object.minZ = object.posZ;
						object.maxZ = object.posZ + 19660800;
					} else if (object.posZ >> 16 < objectHeights[i] - 300) {
						object.posZ = (objectHeights[i] << 16) - 19660800;
						object.minZ = object.posZ;
						object.maxZ = object.posZ + 19660800;
					} else {
						object.minZ = object.posZ;
						object.maxZ = object.minZ + 19660800;
					}
				}
			}
		}
	}

	/**
	 * While alive, the player gains one health point every 17 ticks, up to 100.
	 */
	static final void tickEnergy() {
		if (!actors[0].dead) {
			regenTimer++;
			if (regenTimer >= 17) {
				regenTimer = 0;
				actors[0].health++;
				if (actors[0].health > 100)
					actors[0].health = 100;
			}
		}
	}

	/**
	 * Kicks the weapon sprite upward by 16 to 31 pixels and sideways by another 16 to 31 in a
	 * random direction, within ±40 / ±30. It also adds the weapon's spread, capped at 20.
	 * tickWeaponOffsets brings these back by 5 and 1 a frame.
	 */
	public static final void jitterWeapon() {
		aimY += -Math.abs(rng.nextInt() & 0xf) - 16;
		if (aimY < -40)
			aimY = -40;
		if (aimY > 40)
			aimY = 40;
		int sign = 1;
		if ((rng.nextInt() & 1) == 0) {
			sign = -1;
		}
		aimX += sign * ((rng.nextInt() & 0xf) + 16);
		if (aimX < -30) {
			aimX = -30;
		}
		if (aimX > 30) {
			aimX = 30;
		}
		spread += spreadKicks[currentMode];
		if (spread > 20) {
			spread = 20;
		}
	}

	/**
	 * During a reload switchTimer climbs to 4 and holds, keeping the weapon hidden. Once the
	 * reload ends, tickWeaponSwitch lowers it from 4 to 0 without changing currentMode, because
	 * the swap only happens when the timer reaches 4 from above.
	 */
	static final void tickReload() {
		if (reloadTimer > 0) {
			reloadTimer--;
			switchTimer++;
			if (switchTimer >= 4) {
				switchTimer = 4;
			}
		}
	}

	/**
	 * Resets the counters of a level that has just been loaded and sets the draw-order bases.
	 * Needs actors and objectCount from loadLevel.
	 */
	public static final void resetLevelState(int level) {
		LizardCanvas.gameTime = 0;
		spawnDelayA = 50;
		spawnDelayB = 30;
		spawnTimer = 0;
		spawnCursor = 0;
		wavePhase = 0;
		lastRewardPhase = 0;
		LizardCanvas.elapsedTime = 0;
		// The spawn delays first shrink after 180 seconds.
		nextSpeedUpTime = 180;
		if (level != 0) {
			// Re-arms every trigger of this level.
			int pairs = triggers[level - 1].length >> 1;
			for (int i = 0; i < pairs; i++) {
				triggers[level - 1][i << 1] = 1;
			}
		}
		rewardCounter = 0;
		// Draw-order index space: actors, then objects, then 15 effect slots, then particles.
		objectBase = actors.length;
		effectBase = (short) (objectBase + objectCount);
		particleBase = (short) (effectBase + 15);
		if (level != 0) {
			Session.reset();
		}
		aiming = false;
		activeEffects = 0;
		activeParticles = 0;
		effectDirection = new int[3];
		reloadTimer = 0;
		switchTimer = 0;
		brightness = 255;
		killCount = 0;
		regenTimer = 0;
	}

	/**
	 * Restarts the current level in place: drops rooms, links, actors, shapes and objects, clears
	 * the effect and particle tables, and reloads the level and its shapes. Unit models and
	 * textures are kept from the earlier load and reattached through syncUnits. The level's saved
	 * weapon record is restored, not the settings; survival first clears the weapons.
	 */
	public static final void resetAll(int level) {
		MenuScreen.transitioning = true;
		MenuScreen.progress = 0;
		if (LizardCanvas.survivalMode)
			resetWeapons();
		rooms = null;
		MenuScreen.game.setProgress(10);
		links = null;
		MenuScreen.game.setProgress(20);
		actors = null;
		MenuScreen.game.setProgress(40);
		shapeDefs = null;
		MenuScreen.game.setProgress(50);
		objects = null;
		MenuScreen.game.setProgress(60);
		effectDirection = null;
		effectSlots = null;
		effectDirection = new int[3];
		particles = new int[50][12];
		effectSlots = new int[15][6];
		allocFlags();
		MenuScreen.game.setProgress(65);
		// The used flags are fresh, so loadShapes reads every shape this level needs again.
		loadLevel(level);
		MenuScreen.game.setProgress(70);
		allocExtra();
		loadShapes();
		MenuScreen.game.setProgress(80);
		syncUnits();
		MenuScreen.game.setProgress(90);
		dropUnusedFrames();
		resetLevelState(level);
		MenuScreen.game.setProgress(100);
		setupSoundAndFlags(true, false);
		MenuScreen.game.setProgress(101);
		LizardCanvas.gameState = (byte) level;
		MenuScreen.transitioning = false;
		LizardCanvas.paused = false;
		MenuScreen.visible = false;
	}

	/**
	 * Advances the sway angle 6 degrees a tick, wrapping at 360.
	 */
	static final void rotateTimer() {
		orbitAngle += 6;
		if (orbitAngle >= 360) {
			orbitAngle -= 360;
		}
	}

	/**
	 * Writes the settings (with saveSettings) and the current level's weapon record (with
	 * saveLevel) to RecordStore.data, then saves. The highest level reached is capped at 15.
	 */
	static final void saveProgress(boolean saveLevel, boolean saveSettings) {
		if (saveSettings) {
			RecordStore.data[0] = (byte) ScoreKeeper.volumeLevel;
			RecordStore.data[1] = LizardCanvas.tiltControl ? (byte) 1 : (byte) 0;
			// Bytes 2 and 12 are stored inverted, the same way setupSoundAndFlags reads them.
			RecordStore.data[2] = LizardCanvas.smoothTurn ? (byte) 0 : (byte) 1;
			RecordStore.data[11] = LizardCanvas.turnSpeed;
			RecordStore.data[12] = LizardCanvas.vibrationOn ? (byte) 0 : (byte) 1;
			RecordStore.data[13] = LizardCanvas.firstLaunch ? (byte) 0 : (byte) 1;
			if (LizardCanvas.musicEnabled) {
				RecordStore.data[15] = 1;
			} else {
				RecordStore.data[15] = 0;
			}
			if (LizardCanvas.vibrationEnabled) {
				RecordStore.data[16] = 1;
			} else {
				RecordStore.data[16] = 0;
			}
		}
		RecordStore.data[19] = (byte) LizardCanvas.maxLevel;
		if (RecordStore.data[19] > 15)
			RecordStore.data[19] = 15;
		if (saveLevel) {
			RecordStore.data[17] = LizardCanvas.gameState;
			RecordStore.data[18] = Movement.difficulty;
			int bit = 1;
			// Same 18-byte record layout that setupSoundAndFlags reads back.
			int pos = 20 + 18 * (LizardCanvas.gameState - 1);
			RecordStore.data[pos] = Movement.difficulty;
			pos++;
			RecordStore.data[pos] = 0;
			for (int i = 0; i < 7; i++) {
				RecordStore.data[pos] |= unlockFlags[i] == 0 ? 0 : bit;
				bit <<= 1;
			}
			pos++;
			for (int i = 0; i < 7; i++) {
				RecordStore.data[pos] = magazines[i];
				pos++;
			}
			for (int i = 0; i < 7; i++) {
				RecordStore.data[pos] = ammo[i];
				pos++;
			}
			RecordStore.data[pos] = selectedWeapon;
			pos++;
			RecordStore.data[pos] = (byte) currentMode;
		}
		RecordStore.savePending = true;
		RecordStore.save();
	}

	/**
	 * Moves a camera back and forth along y between ±700 units (45875200) and turns it to match:
	 * yaw = 90 - 70 × y / 700, so y = 700 faces yaw 20 and y = -700 faces yaw 160. With tilt
	 * control, the tilt moves it; otherwise it sweeps 10 units a tick and reverses at each end.
	 */
	static final void updateCameraSway() {
		if (LizardCanvas.sensorsAvailable && LizardCanvas.tiltControl) {
			// 5242880 is 80 units: the move is 80 units times viewX / 1000.
			cameraPos[1] += 5242880 * LizardCanvas.viewX / 1000;
			if (cameraPos[1] >= 45875200) {
				cameraPos[1] = 45875200;
			}
			if (cameraPos[1] <= -45875200) {
				cameraPos[1] = -45875200;
			}
			cameraYaw = -(70 * (cameraPos[1] >> 16) / 700) + 90;
		} else {
			if (swayIncreasing) {
				cameraPos[1] += 655360;
				if (cameraPos[1] >= 45875200) {
					cameraPos[1] = 45875200;
					swayIncreasing = !swayIncreasing;
				}
			} else {
				cameraPos[1] -= 655360;
				if (cameraPos[1] <= -45875200) {
					cameraPos[1] = -45875200;
					swayIncreasing = !swayIncreasing;
				}
			}
			cameraYaw = -(70 * (cameraPos[1] >> 16) / 700) + 90;
		}
		if (cameraYaw < 0)
			cameraYaw += 360;
		if (cameraYaw >= 360)
			cameraYaw -= 360;
	}

	/**
	 * Makes an enemy turn toward the player's current position and stop, clearing its movement and
	 * timer.
	 */
	static void snapToPlayer(Player actor) {
		actor.targetX = actors[0].posX;
		actor.targetY = actors[0].posY;
		Movement.steer(actor, actor.targetX, actor.targetY, 50, 10);
		actor.moveDir[0] = 0;
		actor.moveDir[1] = 0;
		actor.moveTimer = 0;
	}

	/**
	 * Picks which room lies behind portal linkIndex as seen from fromRoom and pushes a 5-int
	 * record onto stack at portalStackTop: four clip extents (top, bottom, left, right distances from
	 * the screen centre 160,90), then the room index. Returns that room, or -1 if the portal was
	 * already visited this frame or is clipped away entirely.
	 */
	private static final int findTarget(int[] bounds, int linkIndex, int[] stack, int fromRoom) {
		Link portal = links[linkIndex];
		if (links[linkIndex].visited)
			return -1;
		Box[] corners = vertexBoxes;
		Box[] clipped = boxes;
		int[] eye = cameraPos;
		// The corners are taken in this order for the clipping chain.
		corners[0] = portal.corners[3];
		corners[1] = portal.corners[1];
		corners[2] = portal.corners[0];
		corners[3] = portal.corners[2];
		int distance = portal.axis;
		// a portal close to the camera is passed through without clipping
		switch (distance) {
			case 1:
				if (Math.max(corners[0].worldY, Math.max(corners[1].worldY, corners[2].worldY)) > eye[1]
						&& Math.max(corners[0].worldZ, Math.max(corners[1].worldZ, corners[2].worldZ)) > eye[2]) {
					// Distance is measured along the portal's axis, and only when the camera lies
					// below the portal's largest corner coordinates on the other two axes;
					// otherwise 9830401 forces clipping.
					distance = Math.abs(eye[distance - 1] - corners[0].worldX);
					break;
				}
				distance = 9830401;
				break;
			case 2:
				if (Math.max(corners[0].worldX, Math.max(corners[1].worldX, corners[2].worldX)) > eye[0]
						&& Math.max(corners[0].worldZ, Math.max(corners[1].worldZ, corners[2].worldZ)) > eye[2]) {
					distance = Math.abs(eye[distance - 1] - corners[0].worldY);
					break;
				}
				distance = 9830401;
				break;
			case 3:
				if (Math.max(corners[0].worldY, Math.max(corners[1].worldY, corners[2].worldY)) > eye[1]
						&& Math.max(corners[0].worldX, Math.max(corners[1].worldX, corners[2].worldX)) > eye[0]) {
					distance = Math.abs(eye[distance - 1] - corners[0].worldZ);
					break;
				}
				distance = 9830401;
				break;
			// An axis of 0, a link with a zero normal, keeps distance 0 and is always passed
			// through unclipped.
			default:
				break;
		}
		// 9830400 is 150 units: a portal this close keeps the current window instead of narrowing
		// it.
		if (distance <= 9830400) {
			portal.visited = true;
			stack[portalStackTop] = bounds[0];
			stack[portalStackTop + 1] = bounds[1];
			stack[portalStackTop + 2] = bounds[2];
			stack[portalStackTop + 3] = bounds[3];
			if (portal.roomA == fromRoom) {
				stack[portalStackTop + 4] = portal.roomB;
				portalStackTop += 5;
				return portal.roomB;
			}
			stack[portalStackTop + 4] = portal.roomA;
			portalStackTop += 5;
			return portal.roomA;
		}
		// Far portals are projected and clipped against the current window, left, right, top and
		// bottom; the passes swap between the two buffers, and any pass that leaves no points
		// hides the portal.
		for (int i = 3; i >= 0; i--) {
			ActionHandler.projectBox(corners[i]);
		}
		int leftCount = Link.clipLeft(clipped, corners, bounds[2], 4);
		if (leftCount == 0) {
			return -1;
		}
		int rightCount = Link.clipRight(corners, clipped, bounds[3], leftCount);
		if (rightCount == 0) {
			return -1;
		}
		int topCount = Link.clipTop(clipped, corners, bounds[1], rightCount);
		if (topCount == 0) {
			return -1;
		}
		int bottomCount = Link.clipBottom(corners, clipped, bounds[0], topCount);
		if (bottomCount == 0) {
			return -1;
		}
		for (int i = bottomCount - 1; i >= 0; i--) {
			ActionHandler.projectToScreen(corners[i]);
		}
		short maxY = corners[0].screenY;
		short minY = corners[0].screenY;
		short maxX = corners[0].screenX;
		short minX = corners[0].screenX;
		for (int i = bottomCount - 1; i > 0; i--) {
			if (maxX < corners[i].screenX)
				maxX = corners[i].screenX;
			if (minX > corners[i].screenX)
				minX = corners[i].screenX;
			if (maxY < corners[i].screenY)
				maxY = corners[i].screenY;
			if (minY > corners[i].screenY)
				minY = corners[i].screenY;
		}
		// The window is the projected bounds as distances from the centre: minY 40 gives a top
		// extent of 50, and the other three sides are widened by one pixel.
		stack[portalStackTop] = 90 - minY;
		stack[portalStackTop + 1] = maxY - 90 + 1;
		stack[portalStackTop + 2] = 160 - minX + 1;
		stack[portalStackTop + 3] = maxX - 160 + 1;
		if (portal.roomA == fromRoom) {
			stack[portalStackTop + 4] = portal.roomB;
			portalStackTop += 5;
			portal.visited = true;
			return portal.roomB;
		}
		stack[portalStackTop + 4] = portal.roomA;
		portalStackTop += 5;
		portal.visited = true;
		return portal.roomA;
	}

	public static final void tickRecoil() {
		if (recoilOffset > 0) {
			recoilOffset--;
		}
	}

	/**
	 * Fires the selected weapon when no recoil, switch or reload is running. Modes 0 and 6 use no
	 * ammo. Damage goes in bits 8 to 15 of spec[4] and the low byte is 3, or 4 for mode 5.
	 * sweepShot and damagePlayer read these fields back.
	 */
	public static final void fireWeapon() {
		if (recoilOffset == 0 && switchTimer == 0 && reloadTimer == 0) {
			if (currentMode != 0 && currentMode != 6 && !tryFire()) {
				return;
			}
			LizardCanvas.playShotSound(currentMode);
			// The recoil time doubles as the time between shots.
			recoilOffset = fireRates[currentMode];
			ActionHandler.setAngles(effectDirection, cameraPitch, cameraYaw);
			// Spread from rapid fire widens the direction before jitterWeapon adds this shot's
			// kick.
			ActionHandler.addSpread(effectDirection, spread);
			jitterWeapon();
			int[] spec = scratchA;
			spec[0] = 0;
			spec[1] = actors[0].room;
			spec[2] = shotSpeedShifts[currentMode];
			spec[3] = shotLifetimes[currentMode];
			int damage = weaponDamage[currentMode] << 8 | 3;
			if (currentMode == 5) {
				damage = weaponDamage[currentMode] << 8 | 4;
			}
			spec[4] = damage;
			spec[5] = colors[currentMode];
			// Shots leave from the eye point, not the player's feet.
			ActionHandler.spawnEffect(cameraPos, effectDirection, spec);
			if (currentMode != 0 && currentMode != 6) {
				// Only ammo weapons light up the area around the shooter.
				shotX = actors[0].posX;
				shotY = actors[0].posY;
				shotZ = actors[0].posZ;
				burstActive = true;
			}
		}
	}

	/**
	 * Moves one debris particle: shot[3..5] is its direction and shot[8] its speed in whole units.
	 * The move gets a fall of 16 units (1048576), is renormalised to a new direction and speed up
	 * to 100, bounces off the room's wall planes and settles once the speed drops below 3. A speed
	 * of 0 means settled, and nothing more happens.
	 */
	static void moveDebris(int[] shot) {
		if (shot[8] == 0) {
			return;
		}
		int[] normals = planeNormals;
		int room = shot[7];
		// A direction of (0.6, 0.8, 0) at speed 50 gives a move of (30, 40, 0).
		int moveX = shot[3] * shot[8];
		int moveY = shot[4] * shot[8];
		int moveZ = shot[5] * shot[8];
		int unitX = moveX >> 16;
		int unitY = moveY >> 16;
		int unitZ = moveZ >> 16;
		int fallZ = moveZ - 1048576;
		int squared = unitX * unitX + unitY * unitY + unitZ * unitZ;
		int root = 0;
		int bit = 65536;
		while ((bit >>= 1) > 0) {
			if ((root + bit) * (root + bit) <= squared)
				root += bit;
		}
		if (root > 100)
			root = 100;
		// The speed is the integer square root of the move; reciprocalTable turns it into a
		// divisor. A zero-length move gives root 0 and table entry 0, so direction and speed
		// become 0.
		int inverse = reciprocalTable[root];
		shot[3] = (int) ((long) moveX * inverse >> 16);
		shot[4] = (int) ((long) moveY * inverse >> 16);
		shot[5] = (int) ((long) fallZ * inverse >> 16);
		if (root > 100) {
			shot[8] = 100;
		} else {
			shot[8] = root;
		}
		int steps = shot[8];
		int nextX = shot[0] + shot[3] * steps;
		int nextY = shot[1] + shot[4] * steps;
		int nextZ = shot[2] + shot[5] * steps;
		Room area = rooms[room];
		int[] planes = area.planes;
		short[] vertices = area.vertices;
		// bounce off every wall plane the next position lies behind
		for (int p = planes.length - 2; p >= 0; p -= 2) {
			// For every plane the next point lies behind, the point is pushed out along the
			// normal, the direction is reflected as d - 2(n·d)n and the speed is halved.
			int normal = planes[p];
			int vertex = planes[p + 1];
			long side = (long) ((nextX >> 16) - vertices[vertex]) * normals[normal]
					+ (long) ((nextY >> 16) - vertices[vertex + 1]) * normals[normal + 1]
					+ (long) ((nextZ >> 16) - vertices[vertex + 2]) * normals[normal + 2];
			if (side < 0L) {
				nextX = (int) (nextX + -(side >> 16) * normals[normal]);
				nextY = (int) (nextY + -(side >> 16) * normals[normal + 1]);
				nextZ = (int) (nextZ + -(side >> 16) * normals[normal + 2]);
				long dot = (long) normals[normal] * shot[3] + (long) normals[normal + 1] * shot[4]
						+ (long) normals[normal + 2] * shot[5] >> 16 << 1;
				shot[3] = (int) (shot[3] - (normals[normal] * dot >> 16));
				shot[4] = (int) (shot[4] - (normals[normal + 1] * dot >> 16));
				shot[5] = (int) (shot[5] - (normals[normal + 2] * dot >> 16));
				shot[8] >>= 1;
			}
		}
		// Settled debris is pushed fully inside the room, its room is updated, and its speed is
		// set to 0.
		if (shot[8] < 3) {
			pushInsideRoom(shot);
			ActionHandler.updateParticleRoom(shot);
			shot[8] = 0;
			return;
		}
		shot[0] = nextX;
		shot[1] = nextY;
		shot[2] = nextZ;
		// On levels 8 to 12, debris for which updateParticleRoom returns false gets life 1, so
		// updateParticles ends it on the next tick.
		if (LizardCanvas.gameState > 7 && LizardCanvas.gameState < 13 && !ActionHandler.updateParticleRoom(shot)) {
			shot[6] = 1;
		}
	}

	/**
	 * Fires a beam from one side of the shooter at the target: it starts 90 units ahead, 68 units
	 * to one side and 30 units up (1966080), and points straight at the target. Kind -8 leaves a
	 * splash each move.
	 */
	public static final void spawnBeam(Player shooter, Player target, boolean rightSide) {
		int[] spec = scratchA;
		int[] origin = vectorA;
		int side = 68;
		if (!rightSide) {
			side = -68;
		}
		// facing is a 16.16 unit vector, so 90 × facing is 90 units in 16.16.
		origin[0] = 90 * shooter.facing[0] - side * shooter.facing[1] + shooter.posX;
		origin[1] = 90 * shooter.facing[1] + side * shooter.facing[0] + shooter.posY;
		origin[2] = shooter.posZ + 1966080;
		int dx = origin[0] - target.posX >> 16;
		int dy = origin[1] - target.posY >> 16;
		int dz = origin[2] - target.posZ >> 16;
		int squared = dx * dx + dy * dy + dz * dz;
		int root = 0;
		int bit = 65536;
		while ((bit >>= 1) > 0) {
			if ((root + bit) * (root + bit) <= squared)
				root += bit;
		}
		if (root == 0)
			root = 1;
		// The unit direction is the offset divided by its integer length; a length of 0 is raised
		// to 1 to avoid dividing by zero.
		effectDirection[0] = -dx * 65536 / root;
		effectDirection[1] = -dy * 65536 / root;
		effectDirection[2] = -dz * 65536 / root;
		spec[0] = -8;
		spec[1] = shooter.room;
		// The shooter's index goes in the high byte, so sweepShot will not hit the shooter.
		spec[2] = shooter.index << 8 | 8;
		spec[3] = 32;
		spec[4] = enemyShotDamage[2] << 8 | 2;
		spec[5] = 16776960;
		ActionHandler.spawnEffect(origin, effectDirection, spec);
	}

	/**
	 * Fires a level shot straight ahead, 128 units in front of the shooter and 10 units up. The
	 * kind picks its damage: 0 uses enemyShotDamage[1], 1 uses [6], 2 uses [5].
	 */
	public static final void spawnShot(Player shooter, byte kind) {
		int[] spec = scratchA;
		int[] origin = vectorA;
		effectDirection[0] = shooter.facing[0];
		effectDirection[1] = shooter.facing[1];
		effectDirection[2] = 0;
		origin[0] = shooter.posX + effectDirection[0] * 128;
		origin[1] = shooter.posY + effectDirection[1] * 128;
		origin[2] = shooter.posZ + 655360;
		spec[0] = -1024;
		spec[1] = shooter.room;
		spec[2] = shooter.index << 8 | 7;
		spec[3] = 2;
		int effect = 1;
		if (kind == 1) {
			effect = 6;
		}
		if (kind == 2) {
			effect = 5;
		}
		spec[4] = enemyShotDamage[effect] << 8 | 3;
		spec[5] = 0;
		ActionHandler.spawnEffect(origin, effectDirection, spec);
	}

	/**
	 * Fires a kind -2 shot from 61 units ahead and 82 units up (5373952) at a point 150 units
	 * (9830400) above the target's feet.
	 */
	public static final void spawnHit(Player shooter, Player target) {
		int[] spec = scratchA;
		int[] origin = vectorA;
		origin[0] = 61 * shooter.facing[0] + shooter.posX;
		origin[1] = 61 * shooter.facing[1] + shooter.posY;
		origin[2] = shooter.posZ + 5373952;
		int dx = origin[0] - target.posX >> 16;
		int dy = origin[1] - target.posY >> 16;
		int dz = origin[2] - (target.posZ + 9830400) >> 16;
		int squared = dx * dx + dy * dy + dz * dz;
		int root = 0;
		int bit = 65536;
		while ((bit >>= 1) > 0) {
			if ((root + bit) * (root + bit) <= squared)
				root += bit;
		}
		if (root == 0)
			root = 1;
		effectDirection[0] = -dx * 65536 / root;
		effectDirection[1] = -dy * 65536 / root;
		effectDirection[2] = -dz * 65536 / root;
		spec[0] = -2;
		spec[1] = shooter.room;
		// For kind -2 the low byte is the stride in steps, here 0x78 = 120, which normalizeSpec
		// keeps at most.
		spec[2] = shooter.index << 8 | 0x78;
		spec[3] = 12;
		spec[4] = 3;
		spec[5] = 65280;
		ActionHandler.spawnSpriteEffect(origin, effectDirection, spec);
	}

	/**
	 * Like spawnBeam but 80 units to the side and 40 units (2621440) below the shooter; kind -1
	 * leaves a puff on each move.
	 */
	public static final void spawnLowBeam(Player shooter, Player target, boolean rightSide) {
		int[] spec = scratchA;
		int[] origin = vectorA;
		int side = 80;
		if (!rightSide) {
			side = -80;
		}
		origin[0] = 90 * shooter.facing[0] - side * shooter.facing[1] + shooter.posX;
		origin[1] = 90 * shooter.facing[1] + side * shooter.facing[0] + shooter.posY;
		origin[2] = shooter.posZ - 2621440;
		int dx = origin[0] - target.posX >> 16;
		int dy = origin[1] - target.posY >> 16;
		int dz = origin[2] - target.posZ >> 16;
		int squared = dx * dx + dy * dy + dz * dz;
		int root = 0;
		int bit = 65536;
		while ((bit >>= 1) > 0) {
			if ((root + bit) * (root + bit) <= squared)
				root += bit;
		}
		if (root == 0)
			root = 1;
		effectDirection[0] = -dx * 65536 / root;
		effectDirection[1] = -dy * 65536 / root;
		effectDirection[2] = -dz * 65536 / root;
		spec[0] = -1;
		spec[1] = shooter.room;
		spec[2] = shooter.index << 8 | 7;
		spec[3] = 54;
		spec[4] = 3;
		spec[5] = 255;
		ActionHandler.spawnEffect(origin, effectDirection, spec);
	}

	/**
	 * Returns the weapon kick by 5 a tick on each axis toward 0, and lowers spread by one.
	 */
	public static final void tickWeaponOffsets() {
		if (aimX > 0) {
			aimX -= 5;
			if (aimX < 0)
				aimX = 0;
		}
		if (aimX < 0) {
			aimX += 5;
			if (aimX > 0)
				aimX = 0;
		}
		if (aimY > 0) {
			aimY -= 5;
			if (aimY < 0)
				aimY = 0;
		}
		if (aimY < 0) {
			aimY += 5;
			if (aimY > 0)
				aimY = 0;
		}
		if (spread > 0)
			spread--;
	}

	/**
	 * Lists everything in a room that must be drawn, with its Manhattan distance from the camera,
	 * then sorts by distance and returns the count. order gets indices in the shared space: actors
	 * (not the player), objects from objectBase, effect slots and particles. Effects and particles
	 * are found by counting up to activeEffects and activeParticles, so those counts must match
	 * the live rows.
	 */
	private static final int collectVisible(int room) {
		int[] order = vectorA;
		int[] distance = scratchA;
		int camX = cameraPos[0];
		int camY = cameraPos[1];
		int camZ = cameraPos[2];
		int count = 0;
		int[][] effects = effectSlots;
		int[][] particleList = particles;
		int seenEffects = 0;
		int effectSlot = 0;
		// Stops before index 0: the player is never drawn.
		for (int i = actorCount - 1; i > 0; i--) {
			Player actor = actors[i];
			if (actor.active && room == actor.room) {
				order[count] = i;
				distance[count] = Math.abs(actor.posX - camX) + Math.abs(actor.posY - camY)
						+ Math.abs(actor.posZ - camZ);
				count++;
			}
		}
		for (int i = 0; i < objectCount; i++) {
			GameObject object = objects[i];
			if (object.active && object.room == room) {
				order[count] = i + objectBase;
				distance[count] = Math.abs(object.posX - camX) + Math.abs(object.posY - camY)
						+ Math.abs(object.posZ - camZ);
				count++;
			}
		}
		int base = objectBase + objectCount;
		while (seenEffects < activeEffects) {
			if (effects[effectSlot][4] == 0) {
				effectSlot++;
				continue;
			}
			if (effects[effectSlot][5] == room) {
				order[count] = effectSlot + base;
				distance[count] = Math.abs(effects[effectSlot][0] - camX) + Math.abs(effects[effectSlot][1] - camY)
						+ Math.abs(effects[effectSlot][2] - camZ);
				count++;
			}
			seenEffects++;
			effectSlot++;
		}
		base += 15;
		int seenParticles = 0;
		int particleSlot = 0;
		while (seenParticles < activeParticles) {
			if (particleList[particleSlot][6] == 0) {
				particleSlot++;
				continue;
			}
			if (particleList[particleSlot][7] == room) {
				order[count] = particleSlot + base;
				distance[count] = Math.abs(particleList[particleSlot][0] - camX)
						+ Math.abs(particleList[particleSlot][1] - camY)
						+ Math.abs(particleList[particleSlot][2] - camZ);
				count++;
			}
			seenParticles++;
			particleSlot++;
		}
		// With nothing listed the range is 0 to -1.
		ActionHandler.sortRange(distance, order, 0, count - 1);
		return count;
	}

	/**
	 * Fires each armed trigger of the current level once when the player comes within 350 units of
	 * it, starting its menu mode. Nothing fires during a cutscene or on level 0.
	 */
	static void checkTriggers() {
		if (Session.cutscene) {
			return;
		}
		if (LizardCanvas.gameState - 1 < 0)
			return;
		int level = LizardCanvas.gameState - 1;
		int count = triggers[level].length >> 1;
		byte[] flags = triggers[level];
		short[] points = triggerPositions[level];
		for (int i = 0; i < count; i++) {
			if (flags[i << 1] != 0 && Math.abs(points[i << 1] - (actors[0].posX >> 16))
					+ Math.abs(points[(i << 1) + 1] - (actors[0].posY >> 16)) < 350) {
				flags[i << 1] = 0;
				MenuScreen.startMode(flags[(i << 1) + 1]);
				hudDirty = true;
			}
		}
	}

	/** After the ending every level is listed in Select level. */
	static final void showLevels() {
		MenuScreen.hasBonus = true;
	}

	/**
	 * Shows the menu in state 18 with an empty name, pausing the game.
	 */
	static final void showDeathScreen() {
		MenuScreen.visible = true;
		LizardCanvas.paused = true;
		MenuScreen.state = 18;
		MenuScreen.nameBuffer = "";
	}

	/**
	 * Writes first-launch settings and five default high-score names, then saves the settings.
	 */
	static final void writeDefaults() {
		LizardCanvas.vibrationEnabled = true;
		LizardCanvas.maxLevel = 0;
		LizardCanvas.firstLaunch = false;
		ScoreKeeper.volumeLevel = 60;
		LizardCanvas.gameState = 1;
		LizardCanvas.turnSpeed = 0;
		// Names start at byte 330 and are 12 bytes apart.
		int pos = 330;
		String name = "Anon Gamer";
		int length = name.length();
		// five default high-score names, 12 bytes apart
		for (int i = 0; i < 5; i++) {
			for (int k = 0; k < length; k++) {
				int code = name.charAt(k);
				// Codes of 848 and above are shifted down by 848 so each character fits one byte.
				if (code >= 848) {
					code -= 848;
				}
				RecordStore.data[pos + k] = (byte) code;
			}
			pos += 12;
		}
		LizardCanvas.tiltControl = true;
		saveProgress(false, true);
	}

	/**
	 * Takes a weapon pickup: type 24 to 29 gives slot 1 to 6. A new weapon is unlocked with a full
	 * magazine and full reserve and the switch to it starts; cycleWeapon ignores that while a
	 * switch or reload is running.
	 */
	public static final void markUnlocked(GameObject pickup) {
		pickup.active = false;
		int slot = pickup.type - 23;
		if (unlockFlags[slot] == 0) {
			unlockFlags[slot] = 1;
			magazines[slot] = refillAmounts[slot];
			ammo[slot] = maxAmmo[slot];
			cycleWeapon((byte) slot);
		} else {
			// A known weapon gains four magazines' worth, capped: mode 1 with 50 in reserve gets
			// 50 + 36, capped at 72.
			int total = ammo[slot] + (refillAmounts[slot] << 2);
			if (total > maxAmmo[slot]) {
				total = maxAmmo[slot];
			}
			ammo[slot] = (byte) total;
		}
	}

	/**
	 * switchTimer runs 8 down to 0. The weapon drawn changes at 4, the midpoint, while drawHeldWeapon
	 * shows it lowest.
	 */
	static final void tickWeaponSwitch() {
		if (switchTimer > 0 && reloadTimer == 0) {
			switchTimer--;
			if (switchTimer == 4) {
				currentMode = selectedSlot;
			}
		}
	}

	/**
	 * Turns pickups (types 24 to 29) and types 8 and 14 by 5 degrees a tick.
	 */
	public static final void spinPickups() {
		GameObject[] list = objects;
		for (int i = 0; i < objectCount; i++) {
			GameObject object = list[i];
			if (object.type > 23 && object.type < 30 || object.type == 8 || object.type == 14) {
				object.spin += 5;
				if (object.spin > 359) {
					object.spin -= 360;
				}
			}
		}
	}

	/**
	 * Each call adds step + 2 to pitch speed, up to 5 << step: with step 1, +3 per call up to 10.
	 */
	static final void setPitchBoostUp(int step) {
		pitchKeyHeld = true;
		pitchSpeed += step + 2;
		if (pitchSpeed > 5 << step) {
			pitchSpeed = 5 << step;
		}
	}

	/**
	 * With smooth turning, speed builds up to 5 << step and, while below that limit, yaw also
	 * turns by step at once. Without it speed stays, so each call turns yaw by step directly.
	 */
	static final void setYawBoostLeft(int step) {
		yawKeyHeld = true;
		if (LizardCanvas.smoothTurn) {
			yawSpeed -= step + 1;
		}
		if (yawSpeed < -5 << step) {
			yawSpeed = -5 << step;
		} else {
			cameraYaw -= step;
			if (cameraYaw < 0)
				cameraYaw += 360;
		}
	}

	static final void setYawBoostRight(int step) {
		yawKeyHeld = true;
		if (LizardCanvas.smoothTurn) {
			yawSpeed += step + 1;
		}
		if (yawSpeed > 5 << step) {
			yawSpeed = 5 << step;
		} else {
			cameraYaw += step;
			if (cameraYaw > 359) {
				cameraYaw -= 360;
			}
		}
	}

	static final void setPitchBoostDown(int step) {
		pitchKeyHeld = true;
		pitchSpeed -= step + 2;
		if (pitchSpeed < -5 << step) {
			pitchSpeed = -5 << step;
		}
	}

	/**
	 * Moves one non-debris particle. Positive kinds drift: 3 rises and 4 sinks, by 8 and 16 units
	 * a tick. Kinds 1 and 2 fall and are pushed back inside the room's wall planes; kind 2 also
	 * darkens by 20 per channel and falls twice as fast. Kinds 0 and below, or -1024, are shots:
	 * prepareSweep prepares the sweep, then sweepShot resolves hits.
	 */
	static void moveParticle(int[] shot) {
		int[] normals = planeNormals;
		Box[] clip = boxes;
		int kind = shot[9];
		if (kind > 0) {
			if (kind > 2) {
				if (shot[9] == 3)
					shot[2] += 524288;
				if (shot[9] == 4)
					shot[2] -= 1048576;
				return;
			}
			if (kind == 2) {
				int red = ((shot[11] & 0xff0000) >> 16) - 20;
				if (red < 0)
					red = 0;
				int green = ((shot[11] & 0xff00) >> 8) - 20;
				if (green < 0)
					green = 0;
				shot[11] = red << 16 | green << 8;
				// Kind 2 loses 20 red and 20 green a tick and falls twice as fast.
				shot[5] -= 524288;
			}
			// Subtracting 8 units from the z velocity each tick is the fall.
			shot[5] -= 524288;
			Room area = rooms[shot[7]];
			int[] planes = area.planes;
			short[] vertices = area.vertices;
			// Kinds 1 and 2 are pushed out of any wall plane they are behind or on, before this
			// tick's move.
			for (int p = planes.length - 2; p >= 0; p -= 2) {
				int normal = planes[p];
				int vertex = planes[p + 1];
				long side = (long) ((shot[0] >> 16) - vertices[vertex]) * normals[normal]
						+ (long) ((shot[1] >> 16) - vertices[vertex + 1]) * normals[normal + 1]
						+ (long) ((shot[2] >> 16) - vertices[vertex + 2]) * normals[normal + 2];
				if (side <= 0L) {
					shot[0] = (int) (shot[0] + (-side * normals[normal] >> 16));
					shot[1] = (int) (shot[1] + (-side * normals[normal + 1] >> 16));
					shot[2] = (int) (shot[2] + (-side * normals[normal + 2] >> 16));
				}
			}
		}
		// prepareSweep returns false after it has already moved a kind -2 shot itself, so the common
		// step below must be skipped for it.
		if (kind <= 0 || kind == -1024) {
			if (!prepareSweep(shot))
				return;
			sweepShot(shot, clip);
		}
		// Every kind that reaches here moves by its velocity once.
		shot[0] += shot[3];
		shot[1] += shot[4];
		shot[2] += shot[5];
	}

	/**
	 * Pushes a particle's point out of every wall plane of its room that it lies behind or on,
	 * along the plane normal by its depth. A point 5 units behind a wall ends up on it.
	 */
	static void pushInsideRoom(int[] shot) {
		int[] normals = planeNormals;
		Room area = rooms[shot[7]];
		int[] planes = area.planes;
		short[] vertices = area.vertices;
		for (int p = planes.length - 2; p >= 0; p -= 2) {
			int normal = planes[p];
			int vertex = planes[p + 1];
			long side = (long) ((shot[0] >> 16) - vertices[vertex]) * normals[normal]
					+ (long) ((shot[1] >> 16) - vertices[vertex + 1]) * normals[normal + 1]
					+ (long) ((shot[2] >> 16) - vertices[vertex + 2]) * normals[normal + 2];
			if (side <= 0L) {
				shot[0] = (int) (shot[0] + (-side * normals[normal] >> 16));
				shot[1] = (int) (shot[1] + (-side * normals[normal + 1] >> 16));
				shot[2] = (int) (shot[2] + (-side * normals[normal + 2] >> 16));
			}
		}
	}

	/**
	 * Re-aims a kind -2 shot: its stride is direction × steps, 8 units of fall are added, and the
	 * result becomes the new unit direction and step count, capped at 120. The shooter byte of
	 * shot[8] is kept.
	 */
	static void normalizeSpec(int[] shot) {
		int steps = shot[8] & 0xff;
		int dx = shot[3] * steps >> 16;
		int dy = shot[4] * steps >> 16;
		int dz = shot[5] * steps >> 16;
		// A direction of (1, 0, 0) over 120 steps gives (120, 0, -8), length 120, so the shot
		// keeps its stride and slowly curves down.
		dz -= 8;
		int squared = dx * dx + dy * dy + dz * dz;
		int root = 0;
		int bit = 65536;
		while ((bit >>= 1) > 0) {
			if ((root + bit) * (root + bit) <= squared)
				root += bit;
		}
		if (root == 0)
			root = 1;
		shot[3] = dx * 65536 / root;
		shot[4] = dy * 65536 / root;
		shot[5] = dz * 65536 / root;
		if (root > 120) {
			root = 120;
		}
		shot[8] = (shot[8] & 0xff00) >> 8 << 8 | root;
	}

	/**
	 * Moves the head bob and raises the camera by bobPhase units. While walking, the phase bounces
	 * between its bounds: 4, 8, 12, 16 reflected to 8, 4, 0 reflected to 8, so walking runs 4, 8,
	 * 12, 8, 4, 8. Standing still lowers it by 4 a tick to 0.
	 */
	static final void updateBob() {
		if (walking) {
			bobPhase += bobStep;
			if (16 <= bobPhase || bobPhase <= 0) {
				bobStep = (byte) -bobStep;
				bobPhase += bobStep << 1;
			}
			walking = false;
		} else {
			if (bobStep < 0)
				bobStep = (byte) -bobStep;
			if (bobPhase > 0)
				bobPhase -= bobStep;
			if (bobPhase < 0)
				bobPhase = 0;
		}
		cameraPos[2] += bobPhase << 16;
	}

	/**
	 * Takes away weapons 1 to 6 and their rounds and returns to mode 0.
	 */
	static void resetWeapons() {
		for (int i = 1; i < 7; i++) {
			unlockFlags[i] = 0;
			magazines[i] = 0;
			ammo[i] = 0;
		}
		currentMode = 0;
	}
}

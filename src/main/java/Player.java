/**
 * An actor: the player in slot 0, enemies after it. Positions are 16.16 with Z at the feet;
 * facing and moveDir are 16.16 unit vectors in the XY plane.
 */
class Player {
	int posX;
	int posY;
	int posZ;
	int targetX;
	int targetY;
	short room;
	byte type;
	byte index;
	boolean active = true;
	boolean dead;
	boolean idle;
	boolean spawned;
	boolean alerted;
	short health;
	int state;
	/**
	 * Dying starts animStep at -1, and an attack runs it through 100..103, as PlayerUpdater reads
	 * it.
	 */
	int animStep;
	int frame;
	int light;
	int moveTimer;
	int[] velocity = new int[3];
	int[] moveDir = new int[2];
	int[] facing = new int[2];
	int[] lookDir = new int[3];
	short[] faces;
	short[][] vertexFrames;
	byte[][] normalFrames;
}

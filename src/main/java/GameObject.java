/** A placed object of a level: its shape, position (16.16), rotation and flags from "oi". */
class GameObject {
	int posX;
	int posY;
	int posZ;
	int yaw;
	int spin;
	short room;
	byte type;
	boolean active = true;
	boolean disabled;
	boolean fullBright;
	boolean solid;
	boolean passable;
	short light;
	short[] vertices;
	short[] faces;
	/**
	 * Bounds are 16.16 offsets from the position, except for lifts (types 20, 21), whose minZ and
	 * maxZ are absolute.
	 */
	int maxX;
	int maxY;
	int maxZ;
	int minX;
	int minY;
	int minZ;
}

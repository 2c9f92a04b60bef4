/**
 * One convex room of a level: its bounds, vertices, faces (7 shorts each), wall planes (pairs of
 * a normal offset into GameWorld.planeNormals and a vertex offset), its portals and its objects.
 */
class Room {
	int maxX;
	int maxY;
	int maxZ;
	int minX;
	int minY;
	int minZ;
	int centerX;
	int centerY;
	short[] vertices;
	int vertexCount;
	short[] faces;
	int faceCount;
	int[] planes;
	/**
	 * Room for 128 entries; only the first portalCount are in use.
	 */
	byte[] portals = new byte[128];
	int portalCount;
	short objectStart;
	short objectEnd;
}

/** An animated unit model unN: one vertex array and one byte-normal array per frame, shared faces. */
class UnitModel {
	int maxX;
	int maxY;
	int maxZ;
	int minX;
	int minY;
	int minZ;
	int vertexCount;
	/**
	 * One array per animation frame, indexed by frame number, all sharing faces.
	 */
	short[][] vertexFrames;
	byte[][] normalFrames;
	short[] faces;
}

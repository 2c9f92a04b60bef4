/** A static shape o/oN: bounds, vertices and faces of 16 shorts, with its cull margins. */
class ShapeDef {
	int maxX;
	int maxY;
	int maxZ;
	int minX;
	int minY;
	int minZ;
	int cullHorizontal;
	int cullVertical;
	int vertexCount;
	short[] vertices;
	/**
	 * There is no face count field; the number of faces is faces.length / 16.
	 */
	short[] faces;
}

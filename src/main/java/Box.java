/** A point as the renderer and the shot sweep pass it on: world, camera-space and screen coordinates. */
class Box {
	int worldX;
	int worldY;
	int worldZ;
	int viewX;
	int viewY;
	int viewZ;
	int texU;
	int texV;
	/**
	 * The segment length in units that boxHit tests from this point.
	 */
	int size;
	short screenX;
	short screenY;
}

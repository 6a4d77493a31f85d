/*
 * A point on the track, with an index.
 */
public class TrackPoint {

    private float posX = 0;
    private float posY = 0;
    public int index = 0;

    /**
     * Point constructor
     *@param name unused
     *@param x coordinate in the game
     *@param y coordinate in the game
     *@param i index
     *
     */
    public TrackPoint(String name, float x, float y, int i) {
        // The name argument is not stored.
        posX = x;
        posY = y;
        index = i;
    }

    /**
     *
     *@return posX
     *
     */
    public final float getPosX() {
        return posX;
    }

    /**
     *
     *@return posY
     *
     */
    public final float getPosY() {
        return posY;
    }

    /**
     * Leaves the position at the origin and the index at 0.
     */
    public TrackPoint() {
    }
}

/*
 * Stand-in for the JSR-184 Mobile 3D Graphics API (javax.microedition.m3g): no implementation is
 * served for the host and a renderer is not rebuilt. These classes keep the scene state the game
 * uses and draw no geometry. Only the members that the game calls are here.
 */
package javax.microedition.m3g;

public abstract class Object3D {

    int userID;

    /**
     * Returns this object or the first object reachable from it with the given user ID.
     */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] references = references();
        for (int i = 0; i < references.length; i++) {
            Object3D found = references[i] == null ? null : references[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The objects this one refers to, which find searches in turn. */
    Object3D[] references() {
        return new Object3D[0];
    }
}

/*
 * Stand-in for JSR-184's Transformable (see Object3D): keeps translation, scale and orientation.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private final float[] translation = new float[3];
    private final float[] scaling = {1, 1, 1};
    /** Orientation as a unit quaternion: x, y, z, w. */
    private final float[] orientation = {0, 0, 0, 1};

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float sx, float sy, float sz) {
        scaling[0] = sx;
        scaling[1] = sy;
        scaling[2] = sz;
    }

    public void scale(float sx, float sy, float sz) {
        setScale(scaling[0] * sx, scaling[1] * sy, scaling[2] * sz);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        System.arraycopy(rotation(angle, ax, ay, az), 0, orientation, 0, 4);
    }

    /** Rotates the current orientation by the given one from the left: R * this. */
    public void preRotate(float angle, float ax, float ay, float az) {
        multiply(rotation(angle, ax, ay, az), orientation.clone());
    }

    /** Rotates the current orientation by the given one from the right: this * R. */
    public void postRotate(float angle, float ax, float ay, float az) {
        multiply(orientation.clone(), rotation(angle, ax, ay, az));
    }

    private void multiply(float[] a, float[] b) {
        orientation[0] = a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1];
        orientation[1] = a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0];
        orientation[2] = a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3];
        orientation[3] = a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2];
    }

    private static float[] rotation(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0 || length == 0) {
            return new float[] {0, 0, 0, 1};
        }
        double half = Math.toRadians(angle) / 2;
        float s = (float) Math.sin(half) / length;
        return new float[] {ax * s, ay * s, az * s, (float) Math.cos(half)};
    }
}

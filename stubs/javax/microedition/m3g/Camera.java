/*
 * Stand-in for JSR-184's Camera (see Object3D): keeps its perspective.
 */
package javax.microedition.m3g;

public class Camera extends Node {

    float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective = new float[] {fovy, aspectRatio, near, far};
    }
}

/*
 * Stand-in for JSR-184's Node (see Object3D): keeps the rendering flag and the parent.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    boolean renderingEnabled = true;
    Group parent;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }
}

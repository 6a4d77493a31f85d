/*
 * Stand-in for JSR-184's World (see Object3D): keeps the active camera and the background.
 */
package javax.microedition.m3g;

public class World extends Group {

    Camera activeCamera;
    Background background;

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setActiveCamera(Camera camera) {
        this.activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}

/*
 * Stand-in for JSR-184's Light (see Object3D): keeps mode, colour and intensity.
 */
package javax.microedition.m3g;

public class Light extends Node {

    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;
    public static final int SPOT = 131;

    int mode = DIRECTIONAL;
    int color = 0xFFFFFF;
    float intensity = 1;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}

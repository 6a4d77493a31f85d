/*
 * Stand-in for JSR-184's Background (see Object3D): keeps colour, image and image modes.
 */
package javax.microedition.m3g;

public class Background extends Object3D {

    public static final int BORDER = 32;
    public static final int REPEAT = 33;

    int color;
    Image2D image;
    int imageModeX = BORDER;
    int imageModeY = BORDER;

    public void setColor(int argb) {
        color = argb;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setImageMode(int modeX, int modeY) {
        imageModeX = modeX;
        imageModeY = modeY;
    }
}

/*
 * Stand-in for JSR-184's Image2D (see Object3D): keeps format and size, no pixels.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int RGBA = 100;

    int format;
    int width;
    int height;

    Image2D(int format, Object image) {
        this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
    }

    Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }
}

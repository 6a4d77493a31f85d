/*
 * Stand-in for JSR-184's Texture2D (see Object3D): keeps its image.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    Image2D image;

    public void setImage(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    Object3D[] references() {
        return new Object3D[] {image};
    }
}

/*
 * Stand-in for JSR-184's Appearance (see Object3D): keeps only its textures.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {

    Texture2D[] textures = new Texture2D[0];

    Object3D[] references() {
        return textures;
    }
}

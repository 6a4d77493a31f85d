/*
 * Stand-in for JSR-184's Mesh (see Object3D): keeps only its appearances, no geometry.
 */
package javax.microedition.m3g;

public class Mesh extends Node {

    Appearance[] appearances = new Appearance[0];

    Object3D[] references() {
        return appearances;
    }
}

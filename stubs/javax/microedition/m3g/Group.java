/*
 * Stand-in for JSR-184's Group (see Object3D): keeps its children.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child.parent != null) {
            throw new IllegalArgumentException("node already has a parent");
        }
        children.addElement(child);
        child.parent = this;
    }

    /** A null child, or one that is not a child of this group, is ignored. */
    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    Object3D[] references() {
        Object3D[] nodes = new Object3D[children.size()];
        children.copyInto(nodes);
        return nodes;
    }
}

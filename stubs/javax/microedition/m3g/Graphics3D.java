/*
 * Stand-in for JSR-184's Graphics3D (see Object3D): render fills the bound target's viewport with
 * the world's background colour (black without a background) and draws no geometry.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps one shared instance bound to a Graphics target, and render only fills the viewport with
 * the world's background colour, while JSR-184 draws the meshes seen by the active camera and uses
 * the depth buffer flag and hints that this stub ignores.
 */
public class Graphics3D {

    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;

    private static Graphics3D instance;

    private Graphics target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        Graphics g = (Graphics) target;
        this.target = g;
        setViewport(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void render(World world) {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
        int color = target.getColor();
        target.setColor(world.background == null ? 0 : world.background.color & 0xFFFFFF);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setColor(color);
    }

    public void releaseTarget() {
        target = null;
    }
}

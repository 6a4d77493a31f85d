/*
 * Shows a slowly rotating 3D vehicle so the player can choose one before a game mode starts.
 * initCanvas must run after construction: it builds the scene from a box model, pulls vehicle
 * groups out of three model files, adds a camera, an ambient light and a background, then starts
 * the render thread. keyPressed and the render loop share flags: a LEFT or RIGHT key changes
 * selectedIndex, clears navigationReady and sets changePending, and the loop then swaps the
 * visible model and sets navigationReady again. FIRE stops the loop and passes the parity of
 * selectedIndex to the midlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

public final class CarSelectCanvas extends GameCanvas implements Runnable {

    /**
     * loadScene is the world that gets rendered; loadedWorld only briefly holds each model file's
     * world while a group is taken out of it.
     */
    private World loadScene, loadedWorld;
    private Graphics3D graphics3D;
    private Display display;
    private Font font;
    private Group carModelA, carModelB, carModelC, currentCar, selectedCar;
    private Camera camera;
    private int selectedIndex = 0;
    /**
     * Set back to true only by the render loop once it has swapped models, so LEFT and RIGHT
     * presses in between are ignored.
     */
    private boolean navigationReady = true;
    private boolean changePending = false;
    private RunMidlet midlet;
    private boolean stopped = false;
    private boolean disposePending = false;
    private String gameMode = "";

    public CarSelectCanvas(RunMidlet midlet, Display display, String gameMode) {
        super(false);
        this.display = display;
        this.midlet = midlet;
        this.gameMode = gameMode;
    }

    /**
     * Must be called once before any key handling, since it creates the models and starts the
     * thread that renders them. If a model file fails to load, its group stays null and the calls
     * below that use it throw.
     */
    public final void initCanvas() {
        display.setCurrent(this);
        setFullScreenMode(true);
        try {
            loadScene = (World) Loader.load("/Images/box.m3g")[0];
            // find looks up a node by its user ID; node 11 is taken out of the box scene before
            // the vehicles are added.
            loadScene.removeChild((Mesh) loadScene.find(11));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            loadedWorld = (World) Loader.load("/Images/Vehical/car.m3g")[0];
            // The group is detached from its loaded world first, because an M3G node may have only
            // one parent when it is added to loadScene.
            carModelA = (Group) loadedWorld.find(38);
            loadedWorld.removeChild(carModelA);
            loadedWorld = null;
            loadScene.addChild(carModelA);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            loadedWorld = (World) Loader.load("/Images/Vehical/car/car.m3g")[0];
            carModelB = (Group) loadedWorld.find(38);
            loadedWorld.removeChild(carModelB);
            loadedWorld = null;
            loadScene.addChild(carModelB);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            loadedWorld = (World) Loader.load("/Images/Vehical/3new.m3g")[0];
            carModelC = (Group) loadedWorld.find(33);
            loadedWorld.removeChild(carModelC);
            loadedWorld = null;
            loadScene.addChild(carModelC);
            // scale multiplies the group's existing scale by 14, while A and B get an absolute
            // scale of 1.5 below.
            carModelC.scale(14, 14, 14);
        } catch (IOException e) {
            e.printStackTrace();
        }
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        camera = new Camera();
        // 60-degree field of view, the screen's aspect ratio, near plane 0.1 and far plane 10.
        camera.setPerspective(60.0f, (float) getWidth() / (float) getHeight(), 0.1f, 10);
        camera.setTranslation(0, -1, 0);
        loadScene.addChild(camera);
        Light l = new Light();
        l.setMode(Light.AMBIENT);
        l.setIntensity(3.0f);
        loadScene.addChild(l);
        carModelA.setTranslation(-5, -1, 3.8999984f);
        carModelC.setTranslation(-5, -1, 3.8999984f);
        carModelB.setTranslation(-5, -1, 3.8999984f);
        carModelA.setScale(1.5f, 1.5f, 1.5f);
        carModelB.setScale(1.5f, 1.5f, 1.5f);
        // Model B is shown first and the other two are hidden, matching selectedIndex 0.
        currentCar = carModelB;
        selectedCar = carModelB;
        carModelC.setRenderingEnable(false);
        carModelA.setRenderingEnable(false);
        Background bg = new Background();
        Image2D img = loadImage("/Images/back1.png");
        if (img != null) {
            bg.setImage(img);
        } else {
            // Used when back1.png cannot be loaded, since loadImage returns null on any failure.
            bg.setColor(0xBFFE);
        }
        loadScene.setBackground(bg);
        System.gc();
        Thread thread1 = new Thread(this);
        thread1.start();
    }

    public final void run() {
        Graphics gc = getGraphics();
        while (!stopped) {
            if (changePending) {
                // Only parity matters: an even index shows model B and an odd one shows model C.
                int selector = selectedIndex % 2;
                changePending = false;
                switch (selector) {
                    case 0:
                        selectedCar = carModelB;
                        currentCar.setRenderingEnable(false);
                        selectedCar.setRenderingEnable(true);
                        currentCar = selectedCar;
                        navigationReady = true;
                        break;
                    case 1:
                        selectedCar = carModelC;
                        currentCar.setRenderingEnable(false);
                        selectedCar.setRenderingEnable(true);
                        currentCar = selectedCar;
                        navigationReady = true;
                        break;

                }
            }
            // Each pass turns every model 2 degrees about the Y axis and then sleeps at least 100
            // ms, so a full turn takes at least 180 passes, or 18 seconds.
            carModelA.preRotate(2.0f, 0.0f, 1.0f, 0.0f);
            carModelC.preRotate(2.0f, 0.0f, 1.0f, 0.0f);
            carModelB.preRotate(2.0f, 0.0f, 1.0f, 0.0f);
            gc.setFont(font);
            try {
                graphics3D = Graphics3D.getInstance();
                // The finally block releases the target even when rendering throws, so the next
                // pass can bind again.
                graphics3D.bindTarget(gc, true, Graphics3D.ANTIALIAS | Graphics3D.DITHER | Graphics3D.TRUE_COLOR);
                graphics3D.render(loadScene);
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Error in render loop ");
            } finally {
                graphics3D.releaseTarget();
            }
            gc.setColor(0xFF0000);
            flushGraphics();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // stopped is set together with this flag, so after this pass the loop test ends the
            // thread and the nulled models are not drawn again.
            if (disposePending) {
                loadScene = null;
                loadedWorld = null;
                graphics3D = null;
                font = null;
                carModelA = null;
                camera = null;
                carModelC = null;
                carModelB = null;
                currentCar = null;
                selectedCar = null;
            }
        }
    }

    private static Image2D loadImage(String path) {
        Image2D image = null;
        try {
            image = (Image2D) Loader.load(path)[0];
        } catch (Exception exception) {
            System.out.println("Cannot make image from " + path);
        }
        return image;
    }

    public final void keyPressed(int keyCode) {
        int gamekey = getGameAction(keyCode);
        System.out.println(gamekey + "   " + keyCode);
        // LEFT counts up while the index is at most 3, so it runs 0 to 4 and then wraps to 0.
        // Going from 4 to 0 keeps the parity even, so model B stays in view.
        if (navigationReady && gamekey == LEFT) {
            if (selectedIndex <= 3) {
                selectedIndex++;
            } else {
                selectedIndex = 0;
            }
            navigationReady = false;
            changePending = true;
        } else if (navigationReady && gamekey == RIGHT) {
            // RIGHT counts down and wraps from 0 to 2; both are even, so that step also leaves
            // model B showing.
            if (selectedIndex <= 0) {
                selectedIndex = 2;
            } else {
                selectedIndex--;
            }
            navigationReady = false;
            changePending = true;
        } else if (gamekey == FIRE) {

            System.out.println("fire  press");
            stopped = true;
            disposePending = true;
            if (gameMode.equals("cm")) {
                midlet.startModeSelect(selectedIndex % 2, "cm", 0);
            } else if (gameMode.equals("hpsm")) {
                midlet.startModeSelect(selectedIndex % 2, "hpsm", 0);
            }
        }
    }
}

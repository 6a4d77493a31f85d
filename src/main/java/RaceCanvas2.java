import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

public final class RaceCanvas2
extends GameCanvas
implements Runnable
{
    private Graphics3D graphics3D;
    private World world;
    private Camera camera;
    private float heading;
    private Background background;
    private Light leftLight;
    private Light centerLight;
    private Light rightLight;
    private float posx;
    private float posy;
    private float posz;
    private float lookAhead;
    private Group carGroup;
    private Group arrowGroup;
    private float[] targetPos;
    private float targetDistance;
    private Mesh directionMesh;
    private float arrowOffset;
    private float speed;
    private float accel;
    private float maxAccel;
    private int screenWidth;
    private int screenHeight;
    private float sinHeading;
    private float cosHeading;
    private Graphics graphics;
    private Sprite gaugeSprite;
    private Sprite speedSprite;
    private Sprite timerSprite;
    private int frameCount;
    private boolean stopped;
    /** The thread of the running game loop. */
    private volatile Thread gameThread;
    private Vehicle[] vehicles;
    private Random random;
    private int targetIndex;
    private int lastTargetIndex;
    private int hitPenalty;
    private int fuel;
    private int health;
    private boolean targetReached;
    private int refillAmount;
    private int repairAmount;
    private World loadedWorld;
    private float[][] turnPoints;
    private float[][] obstacles;
    private boolean paused;
    private boolean collided;
    private RunMidlet midlet;
    private int smokeFrame;
    private boolean smokeToggle;
    private boolean smokeEnabled;
    private boolean debugMode;
    private int loopCounter;
    private int area;
    private boolean gameOver;
    private BitmapFont hud;

    /**
     * Loads the world for area 0, 1 or 2 and builds the car, markers, traffic and collision tables
     * for it. It then draws the first frame and starts the game thread. Any other area leaves
     * world, vehicles and obstacles null, and the run loop and render use them without checks.
     */
    public RaceCanvas2(RunMidlet midlet, boolean soundOn, int area) throws IOException {
        // Passing false keeps keyPressed events coming alongside getKeyStates polling, and the
        // soft-key handling in keyPressed depends on them.
        super(false);
        this.heading = 0.0f;
        this.lookAhead = 1.8f;
        this.accel = 0.01f;
        this.maxAccel = 0.01f;
        this.speed = 0.0f;
        this.frameCount = 0;
        this.lastTargetIndex = 20;
        this.hitPenalty = 10;
        this.fuel = 5000;
        this.health = 100;
        this.smokeToggle = true;
        this.smokeEnabled = true;
        this.debugMode = false;
        this.loopCounter = 0;
        this.area = 0;
        this.gameOver = false;
        this.hud = new BitmapFont();
        this.midlet = midlet;
        this.area = area;
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight cover
        // the whole display.
        this.setFullScreenMode(true);
        this.graphics3D = Graphics3D.getInstance();
        this.graphics = this.getGraphics();
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.targetPos = new float[3];
        this.refillAmount = 1000;
        this.repairAmount = 1000;
        this.hitPenalty <<= 1;
        this.random = new Random();
        Font.getFont(64, 0, 8);
        final RaceCanvas2 canvas5 = this;
        final Image2D backImage = loadImage("/Images/back1tex.png");
        canvas5.background = new Background();
        if (backImage != null) {
            canvas5.background.setImage(backImage);
            // 32 and 33 are Background.BORDER and REPEAT: the image is not tiled horizontally and
            // repeats vertically.
            canvas5.background.setImageMode(32, 33);
        }
        else {
            canvas5.background.setColor(11393254);
        }
        try {
            if (canvas5.area == 0) {
                canvas5.world = (World)Loader.load("/Images/map/Area1.m3g")[0];
            }
            else if (canvas5.area == 1) {
                canvas5.world = (World)Loader.load("/Images/map/Area2.m3g")[0];
            }
            else if (canvas5.area == 2) {
                canvas5.world = (World)Loader.load("/Images/map/Area3.m3g")[0];
            }
        }
        catch (IOException ex10) {
            final IOException e2 = ex10;
            ((Throwable)e2).printStackTrace();
        }
        final RaceCanvas2 canvas3 = this;
        // A failed load leaves world null and skips camera and light setup.
        if (canvas3.world != null) {
            canvas3.camera = canvas3.world.getActiveCamera();
            // 45° vertical field of view, the screen's aspect ratio, near plane 0.1 and far plane
            // 15, so geometry more than 15 units away is clipped. A 240×320 screen gives an aspect
            // of 0.75.
            canvas3.camera.setPerspective(45.0f, (float)canvas3.screenWidth / canvas3.screenHeight, 0.1f, 15.0f);
            // posx, posy and posz are still 0 here because loadModels has not run yet. The run
            // loop repositions the camera every frame.
            canvas3.camera.setTranslation(canvas3.posx, canvas3.posy + 0.3f, canvas3.posz + 0.5f);
            canvas3.world.setBackground((Background)canvas3.background);
            final RaceCanvas2 canvas2 = canvas3;
            (canvas3.leftLight = new Light()).setMode(129);
            canvas2.leftLight.setColor(16777200);
            canvas2.leftLight.setIntensity(6.0f);
            canvas2.leftLight.preRotate(60.0f, 0.0f, 1.0f, 0.0f);
            canvas2.world.addChild(canvas2.leftLight);
            (canvas2.centerLight = new Light()).setMode(129);
            canvas2.centerLight.setColor(16777200);
            canvas2.centerLight.setIntensity(6.0f);
            canvas2.centerLight.preRotate(0.0f, 0.0f, 1.0f, 0.0f);
            canvas2.world.addChild(canvas2.centerLight);
            (canvas2.rightLight = new Light()).setMode(129);
            canvas2.rightLight.setColor(16777200);
            canvas2.rightLight.setIntensity(6.0f);
            canvas2.rightLight.preRotate(-60.0f, 0.0f, 1.0f, 0.0f);
            canvas2.world.addChild(canvas2.rightLight);
            System.gc();
        }
        final RaceCanvas2 canvas6 = this;
        // The HUD sprites are anchored to the bottom-right corner. The speed dial is cut into
        // 50×40 frames and the timer into 30×20 frames.
        canvas6.gaugeSprite = new Sprite(Image.createImage("/Images/gauges.png"));
        canvas6.gaugeSprite.setPosition(canvas6.screenWidth - canvas6.gaugeSprite.getWidth(), canvas6.screenHeight - canvas6.gaugeSprite.getHeight());
        canvas6.speedSprite = new Sprite(Image.createImage("/Images/arrors.png"), 50, 40);
        canvas6.speedSprite.setPosition(canvas6.screenWidth - 42, canvas6.screenHeight - 46);
        canvas6.timerSprite = new Sprite(Image.createImage("/Images/arrore.png"), 30, 20);
        canvas6.timerSprite.setPosition(canvas6.screenWidth - 74, canvas6.screenHeight - 20);
        // loadModels needs world and sets posx and posz from the car's start, so it runs before
        // anything reads the position.
        canvas6.loadModels();
        final RaceCanvas2 canvas7 = canvas6;
        // Areas 0 and 2 have four vehicles and area 1 has three. pickNextTarget needs at least
        // two. The first target is index 0.
        if (canvas7.area == 0) {
            (canvas7.vehicles = new Vehicle[4])[0] = new Vehicle(canvas7.world, "bus", -25.562527f, 0.13f, -30.229437f, -91.513f, 0.8f, 2);
            canvas7.vehicles[1] = new Vehicle(canvas7.world, "lorry", -4.0930295f, 0.13f, 27.763506f, -90.27f, 0.8f, 2);
            canvas7.vehicles[2] = new Vehicle(canvas7.world, "bus", -24.954842f, 0.13f, 21.036312f, 179.84f, 0.8f, 3);
            canvas7.vehicles[3] = new Vehicle(canvas7.world, "lorry", -28.235504f, 0.13f, 40.141266f, -90.27f, 0.8f, 2);
        }
        else if (canvas7.area == 1) {
            (canvas7.vehicles = new Vehicle[3])[0] = new Vehicle(canvas7.world, "bus", -18.376726f, 0.13f, -2.0628f, -91.513f, 0.8f, 2);
            canvas7.vehicles[1] = new Vehicle(canvas7.world, "lorry", 4.655457f, 0.13f, -27.53028f, 180.0f, 0.8f, 3);
            canvas7.vehicles[2] = new Vehicle(canvas7.world, "threewheel", 3.724064f, 0.13f, 34.48266f, 3.588f, 0.5f, 4);
        }
        else if (canvas7.area == 2) {
            (canvas7.vehicles = new Vehicle[4])[0] = new Vehicle(canvas7.world, "bus", -26.99f, 0.13f, -32.0f, -91.513f, 0.8f, 2);
            canvas7.vehicles[1] = new Vehicle(canvas7.world, "lorry", -23.08096f, 0.13f, 24.753363f, -90.27f, 0.8f, 2);
            canvas7.vehicles[2] = new Vehicle(canvas7.world, "bus", -0.9752418f, 0.13f, -27.816f, 179.84f, 0.8f, 3);
            canvas7.vehicles[3] = new Vehicle(canvas7.world, "threewheel", -1.718241f, 0.13f, 30.9575f, 3.588f, 0.5f, 4);
        }
        // Entry 0 is the outer map boundary; every other entry is a blocked area
        // {minX, maxX, minZ, maxZ} whose turn point the car is pushed away from.
        final RaceCanvas2 canvas8 = this;
        if (canvas8.area == 0) {
            canvas8.obstacles = new float[21][4];
            canvas8.obstacles[0] = new float[] { -26.023f, 28.5626f, -42.9934f, 41.51f };
            canvas8.obstacles[1] = new float[] { -24.7f, -15.9f, 22.4f, 39.98f };
            canvas8.obstacles[2] = new float[] { -27.21f, -15.9f, 17.737f, 21.096f };
            canvas8.obstacles[3] = new float[] { -14.69f, -4.428f, 22.4f, 39.98f };
            canvas8.obstacles[4] = new float[] { -14.645f, -5.1826f, 16.121f, 21.04f };
            canvas8.obstacles[5] = new float[] { -17.011f, -5.205f, 4.701f, 16.07f };
            canvas8.obstacles[6] = new float[] { -2.918f, 28.802f, 29.069f, 41.75f };
            canvas8.obstacles[7] = new float[] { -3.595f, 5.94533f, 6.248f, 27.4803f };
            canvas8.obstacles[8] = new float[] { 7.4824f, 24.374f, 6.248f, 27.5011f };
            canvas8.obstacles[9] = new float[] { 25.946f, 28.902f, 16.304f, 27.495f };
            canvas8.obstacles[10] = new float[] { 24.155f, 28.055f, 6.2925f, 14.763f };
            canvas8.obstacles[11] = new float[] { -17.007f, 16.9968f, -14.5465f, 4.699f };
            canvas8.obstacles[12] = new float[] { 18.538f, 28.9025f, -11.163f, 4.699f };
            canvas8.obstacles[13] = new float[] { -26.1336f, -24.294f, -43.574f, 17.9451f };
            canvas8.obstacles[14] = new float[] { -22.72f, -18.56306f, 0.5562f, 16.0742f };
            canvas8.obstacles[15] = new float[] { -22.72f, -18.56306f, -29.032f, -1.0468f };
            canvas8.obstacles[16] = new float[] { -18.795f, -1.7945f, -29.032f, -15.8254f };
            canvas8.obstacles[17] = new float[] { -0.23392f, 27.02488f, -29.032f, -12.496f };
            canvas8.obstacles[18] = new float[] { -25.5f, -1.7835f, -43.2334f, -30.5995f };
            canvas8.obstacles[19] = new float[] { -0.214954f, 15.2721f, -41.437f, -30.599f };
            canvas8.obstacles[20] = new float[] { 16.8943f, 28.9626f, -43.2334f, -30.599f };
            // turnPoints is indexed in step with obstacles and must be the same length. The
            // obstacle loop never reads entry 0.
            canvas8.turnPoints = new float[21][2];
            canvas8.turnPoints[0] = new float[] { -20.696f, 27.9f };
            canvas8.turnPoints[1] = new float[] { -20.696f, 27.9f };
            canvas8.turnPoints[2] = new float[] { -19.696f, 19.3f };
            canvas8.turnPoints[3] = new float[] { -8.99f, 35.57f };
            canvas8.turnPoints[4] = new float[] { -11.872f, 17.356f };
            canvas8.turnPoints[5] = new float[] { -12.108f, 12.594f };
            canvas8.turnPoints[6] = new float[] { 12.697f, 37.525f };
            canvas8.turnPoints[7] = new float[] { 3.225f, 14.3f };
            canvas8.turnPoints[8] = new float[] { 15.237f, 15.463f };
            canvas8.turnPoints[9] = new float[] { 28.024f, 21.316f };
            canvas8.turnPoints[10] = new float[] { 25.19f, 8.96f };
            canvas8.turnPoints[11] = new float[] { -8.7702f, -8.327f };
            canvas8.turnPoints[12] = new float[] { 23.764f, -4.6379f };
            canvas8.turnPoints[13] = new float[] { -26.26f, 1.708f };
            canvas8.turnPoints[14] = new float[] { -20.7732f, 12.016f };
            canvas8.turnPoints[15] = new float[] { -20.8979f, -9.8962f };
            canvas8.turnPoints[16] = new float[] { -8.1354f, -23.451f };
            canvas8.turnPoints[17] = new float[] { 11.983f, -17.8269f };
            canvas8.turnPoints[18] = new float[] { -13.521f, -35.886f };
            canvas8.turnPoints[19] = new float[] { 9.018f, -34.99f };
            canvas8.turnPoints[20] = new float[] { 24.0675f, -36.3231f };
        }
        else if (canvas8.area == 1) {
            canvas8.obstacles = new float[20][4];
            canvas8.obstacles[0] = new float[] { -20.0203f, 24.28805f, -31.537f, 32.7806f };
            canvas8.obstacles[1] = new float[] { -18.5028f, -5.1244f, 13.04849f, 31.2265f };
            canvas8.obstacles[2] = new float[] { -3.43737f, 3.554643f, 13.04849f, 31.2265f };
            canvas8.obstacles[3] = new float[] { 5.07695f, 24.28805f, 28.10925f, 31.2265f };
            canvas8.obstacles[4] = new float[] { 5.06036f, 22.7664f, 16.8696f, 26.4496f };
            canvas8.obstacles[5] = new float[] { -20.3603f, -14.1461f, -4.9241f, 11.48579f };
            canvas8.obstacles[6] = new float[] { -12.615f, -8.27081f, -0.853018f, 11.5318f };
            canvas8.obstacles[7] = new float[] { -6.7155f, 3.525795f, -0.7859f, 11.5318f };
            canvas8.obstacles[8] = new float[] { 5.0769f, 13.772f, -0.7815f, 15.3915f };
            canvas8.obstacles[9] = new float[] { 15.3117f, 22.773f, -0.7815f, 15.3915f };
            canvas8.obstacles[10] = new float[] { -6.7066f, 3.59049f, -20.285f, -2.31225f };
            canvas8.obstacles[11] = new float[] { -12.604f, -8.2257f, -8.59726f, -2.31225f };
            canvas8.obstacles[12] = new float[] { -18.5151f, -8.2257f, -20.273f, -6.6288f };
            canvas8.obstacles[13] = new float[] { -22.0203f, 3.54047f, -33.537f, -21.807f };
            canvas8.obstacles[14] = new float[] { 5.0531f, 11.23068f, -20.2711f, -8.6816f };
            canvas8.obstacles[15] = new float[] { 5.0531f, 22.764f, -6.9773f, -2.27692f };
            canvas8.obstacles[16] = new float[] { 12.7534f, 22.764f, -14.641f, -5.402f };
            canvas8.obstacles[17] = new float[] { 12.7534f, 18.143f, -30.026f, -16.1464f };
            canvas8.obstacles[18] = new float[] { 19.6561f, 25.528f, -31.537f, -16.13249f };
            canvas8.obstacles[19] = new float[] { 5.034377f, 18.01f, -30.026f, -21.8172f };
            canvas8.turnPoints = new float[20][2];
            canvas8.turnPoints[0] = new float[] { 0.696f, 27.9f };
            canvas8.turnPoints[1] = new float[] { -14.354f, 23.87f };
            canvas8.turnPoints[2] = new float[] { -1.1539f, 21.2795f };
            canvas8.turnPoints[3] = new float[] { 14.92f, 31.96f };
            canvas8.turnPoints[4] = new float[] { 15.45f, 21.544f };
            canvas8.turnPoints[5] = new float[] { -16.785f, 3.7002f };
            canvas8.turnPoints[6] = new float[] { -10.288f, 4.2652f };
            canvas8.turnPoints[7] = new float[] { -2.246f, 6.0733f };
            canvas8.turnPoints[8] = new float[] { 10.525492f, 8.3133f };
            canvas8.turnPoints[9] = new float[] { 18.8368f, 6.6613f };
            canvas8.turnPoints[10] = new float[] { 0.85912f, -9.7133f };
            canvas8.turnPoints[11] = new float[] { -11.0817f, -5.026f };
            canvas8.turnPoints[12] = new float[] { -13.461f, -16.944f };
            canvas8.turnPoints[13] = new float[] { -6.6582f, -27.28386f };
            canvas8.turnPoints[14] = new float[] { 7.0536f, -14.7354f };
            canvas8.turnPoints[15] = new float[] { 9.987f, -4.80443f };
            canvas8.turnPoints[16] = new float[] { 16.42f, -12.151f };
            canvas8.turnPoints[17] = new float[] { 14.3923f, -20.395f };
            canvas8.turnPoints[18] = new float[] { 23.77595f, -18.95039f };
            canvas8.turnPoints[19] = new float[] { 10.029f, -27.0198f };
        }
        else if (canvas8.area == 2) {
            canvas8.obstacles = new float[29][4];
            canvas8.obstacles[0] = new float[] { -26.751f, 52.3426f, -32.899f, 31.823f };
            canvas8.obstacles[1] = new float[] { -21.3379f, -1.9531f, 25.8606f, 30.2551f };
            canvas8.obstacles[2] = new float[] { -0.4672532f, 10.92456f, 25.8606f, 30.2551f };
            canvas8.obstacles[3] = new float[] { 12.4122f, 26.1034f, 25.8606f, 30.2551f };
            canvas8.obstacles[4] = new float[] { -21.3576f, -8.4434f, 12.2238f, 24.108f };
            canvas8.obstacles[5] = new float[] { -6.89345f, -1.9531f, 16.889f, 24.108f };
            canvas8.obstacles[6] = new float[] { -0.4672532f, 10.92456f, 16.889f, 24.108f };
            canvas8.obstacles[7] = new float[] { 12.4586f, 26.08195f, 16.889f, 24.108f };
            canvas8.obstacles[8] = new float[] { -27.751f, -22.8751f, -6.1053f, 33.823f };
            canvas8.obstacles[9] = new float[] { -21.34783f, -8.435f, 5.77924f, 10.67468f };
            canvas8.obstacles[10] = new float[] { -21.34783f, -16.67491f, -6.06718f, 7.0079f };
            canvas8.obstacles[11] = new float[] { -6.8907f, -1.98637f, 0.365193f, 15.3195f };
            canvas8.obstacles[12] = new float[] { -15.15653f, -2.0094f, 0.365193f, 4.24579f };
            canvas8.obstacles[13] = new float[] { -15.15653f, -2.0094f, -11.477f, -1.1733f };
            canvas8.obstacles[14] = new float[] { -25.189f, -3.72831f, -11.7877f, -7.61783f };
            canvas8.obstacles[15] = new float[] { -7.80033f, -2.0094f, -16.14684f, -11.4877f };
            canvas8.obstacles[16] = new float[] { -25.189f, -9.24224f, -19.68218f, -13.5213f };
            canvas8.obstacles[17] = new float[] { -25.189f, -2.03426f, -31.3331f, -17.9335f };
            canvas8.obstacles[18] = new float[] { -0.4812083f, 19.92632f, -2.218f, 15.298361f };
            canvas8.obstacles[19] = new float[] { 21.43129f, 28.0f, -33.0f, 15.298361f };
            canvas8.obstacles[20] = new float[] { -0.469649f, 5.4764f, -20.04795f, -3.749951f };
            canvas8.obstacles[21] = new float[] { 13.983176f, 19.9003f, -26.4259f, -14.61519f };
            canvas8.obstacles[22] = new float[] { 5.40993f, 28.0f, -33.0f, -27.9969f };
            canvas8.obstacles[23] = new float[] { 7.016202f, 19.9163f, -13.0651f, -3.753237f };
            canvas8.obstacles[24] = new float[] { 7.016202f, 12.409275f, -20.01065f, -12.691f };
            canvas8.obstacles[25] = new float[] { -0.455858f, 12.44312f, -26.417f, -21.77359f };
            canvas8.obstacles[26] = new float[] { -0.455858f, 3.92976f, -31.35604f, -26.0f };
            canvas8.obstacles[27] = new float[] { 27.6884f, 53.0f, -34.0f, 24.1927f };
            canvas8.obstacles[28] = new float[] { 27.6884f, 50.6252f, 25.79134f, 30.21215f };
            canvas8.turnPoints = new float[29][2];
            canvas8.turnPoints[0] = new float[] { 0.696f, 27.9f };
            canvas8.turnPoints[1] = new float[] { -14.8852f, 27.7523f };
            canvas8.turnPoints[2] = new float[] { 4.1296f, 28.681f };
            canvas8.turnPoints[3] = new float[] { 20.553f, 27.7337f };
            canvas8.turnPoints[4] = new float[] { -14.10148f, 19.83551f };
            canvas8.turnPoints[5] = new float[] { -4.05243f, 21.42224f };
            canvas8.turnPoints[6] = new float[] { 4.68034f, 20.59314f };
            canvas8.turnPoints[7] = new float[] { 19.01125f, 22.17546f };
            canvas8.turnPoints[8] = new float[] { -26.412f, 7.0652f };
            canvas8.turnPoints[9] = new float[] { -13.6108f, 8.1384f };
            canvas8.turnPoints[10] = new float[] { -18.62394f, 0.1322f };
            canvas8.turnPoints[11] = new float[] { -3.9203f, 8.3907f };
            canvas8.turnPoints[12] = new float[] { -8.44024f, 1.61506f };
            canvas8.turnPoints[13] = new float[] { -8.26514f, -5.9742f };
            canvas8.turnPoints[14] = new float[] { -18.067f, -9.4148f };
            canvas8.turnPoints[15] = new float[] { -4.13862f, -12.187f };
            canvas8.turnPoints[16] = new float[] { -18.0404f, -15.907f };
            canvas8.turnPoints[17] = new float[] { -12.063f, -27.43871f };
            canvas8.turnPoints[18] = new float[] { 7.96665f, 5.72636f };
            canvas8.turnPoints[19] = new float[] { 23.5381f, -7.80323f };
            canvas8.turnPoints[20] = new float[] { 2.5552f, -13.3f };
            canvas8.turnPoints[21] = new float[] { 17.4197f, -21.6584f };
            canvas8.turnPoints[22] = new float[] { 16.1833f, -30.90991f };
            canvas8.turnPoints[23] = new float[] { 13.6665f, -8.273f };
            canvas8.turnPoints[24] = new float[] { 9.6338f, -16.821f };
            canvas8.turnPoints[25] = new float[] { 6.4795f, -24.3989f };
            canvas8.turnPoints[26] = new float[] { 1.60633f, -29.0128f };
            canvas8.turnPoints[27] = new float[] { 32.8909f, 6.5963f };
            canvas8.turnPoints[28] = new float[] { 40.0231f, 27.9693f };
        }
        // The first frame is drawn before the thread starts. render reads vehicles[targetIndex],
        // so vehicles must already be set.
        this.render();
        new Thread(this).start();
    }

    /**
     * Game loop: input, speed and steering, movement, boundary and obstacle checks, traffic hits,
     * target update, render, then station services. It runs until stopped is set by time-out,
     * damage, pause or exit. Resuming from pause starts a new thread on this method, which waits
     * for the loop it replaces to end: that one stops at its next check.
     */
    public final void run() {
        try {
            final Thread previous;
            synchronized (this) {
                previous = this.gameThread;
                this.gameThread = Thread.currentThread();
            }
            if (previous != null && previous != Thread.currentThread()) {
                previous.join();
            }
            while (!this.stopped && this.gameThread == Thread.currentThread()) {
                final long startTime = System.currentTimeMillis();
                ++this.frameCount;
                final RaceCanvas2 canvas3 = this;
                int actionFinish;
                // Any key state other than UP alone counts as coasting. So UP held together with a
                // turn still loses accel/2 here and gains accel below, a net gain of accel/2 per
                // frame. This step uses the accel left from the previous frame, because accel is
                // only recomputed afterwards.
                if ((actionFinish = (canvas3.getKeyStates() | 0x0)) != 2) {
                    if (canvas3.speed > 0.0f) {
                        canvas3.speed -= canvas3.accel / 2.0f;
                    }
                    else if (canvas3.speed < -0.01) {
                        canvas3.speed += canvas3.accel / 3.0f;
                    }
                    else {
                        // Small reverse speeds settle at exactly zero instead of swinging across
                        // it.
                        canvas3.speed = 0.0f;
                    }
                }
                // Acceleration falls off in bands of maxAccel (0.01): 0.02 below 0.15, 0.015 below
                // 0.3, 0.01 below 0.48, 0.0075 below 0.7, 0.005 below 0.98, and none above that.
                // Forward speed therefore tops out near 0.985. Negative speeds fall in the first
                // band.
                if (canvas3.speed < 0.15) {
                    canvas3.accel = canvas3.maxAccel * 2.0f;
                }
                else if (canvas3.speed < 0.3) {
                    canvas3.accel = canvas3.maxAccel * 1.5f;
                }
                else if (canvas3.speed < 0.48) {
                    canvas3.accel = canvas3.maxAccel;
                }
                else if (canvas3.speed < 0.7) {
                    canvas3.accel = canvas3.maxAccel * 0.75f;
                }
                else if (canvas3.speed < 0.98) {
                    canvas3.accel = canvas3.maxAccel * 0.5f;
                }
                else {
                    canvas3.accel = 0.0f;
                }
                // The dial shows one frame per 0.1 of speed. A speed of exactly 0.9 matches no
                // branch and keeps the previous frame. Negative speeds show frame 0.
                if (canvas3.speed < 0.1) {
                    canvas3.speedSprite.setFrame(0);
                }
                else if (canvas3.speed < 0.2) {
                    canvas3.speedSprite.setFrame(1);
                }
                else if (canvas3.speed < 0.3) {
                    canvas3.speedSprite.setFrame(2);
                }
                else if (canvas3.speed < 0.4) {
                    canvas3.speedSprite.setFrame(3);
                }
                else if (canvas3.speed < 0.5) {
                    canvas3.speedSprite.setFrame(4);
                }
                else if (canvas3.speed < 0.6) {
                    canvas3.speedSprite.setFrame(5);
                }
                else if (canvas3.speed < 0.7) {
                    canvas3.speedSprite.setFrame(6);
                }
                else if (canvas3.speed < 0.8) {
                    canvas3.speedSprite.setFrame(7);
                }
                else if (canvas3.speed < 0.9) {
                    canvas3.speedSprite.setFrame(8);
                }
                else if (canvas3.speed > 0.9) {
                    canvas3.speedSprite.setFrame(9);
                }
                // The timer gauge runs down every 500 frames; time is up after six steps.
                switch (canvas3.frameCount / 500) {
                    case 0: {
                        canvas3.timerSprite.setFrame(5);
                        break;
                    }
                    case 1: {
                        canvas3.timerSprite.setFrame(4);
                        break;
                    }
                    case 2: {
                        canvas3.timerSprite.setFrame(3);
                        break;
                    }
                    case 3: {
                        canvas3.timerSprite.setFrame(2);
                        break;
                    }
                    case 4: {
                        canvas3.timerSprite.setFrame(1);
                        break;
                    }
                    case 5: {
                        canvas3.timerSprite.setFrame(0);
                        break;
                    }
                    // Frame 3000 ends the race; with every frame taking at least 100 ms, that is
                    // at least 300 seconds. stopped only ends the loop after the rest of this
                    // iteration has run. gameOver triggers the teardown at the bottom.
                    case 6: {
                        canvas3.stopped = true;
                        Thread.sleep(2000L);
                        canvas3.midlet.displayGameOverScreen(canvas3.fuel, 2, 3);
                        canvas3.gameOver = true;
                        System.gc();
                        break;
                    }
                }
                // The camera uses the sine and cosine from the previous frame, so it trails this
                // frame's steering by one frame. Forward motion is along (-sin, -cos), so adding
                // lookAhead along (+sin, +cos) puts the camera 1.8 units behind the car and 0.3
                // above it.
                final Camera camera = canvas3.camera;
                final float camX = canvas3.posx + canvas3.lookAhead * canvas3.sinHeading;
                final float camY = canvas3.posy + 0.3f;
                final float camZ = canvas3.posz + canvas3.lookAhead * canvas3.cosHeading;
                camera.setTranslation(camX, camY, camZ);
                canvas3.camera.setOrientation((float)canvas3.heading, 0.0f, 1.0f, 0.0f);
                final RaceCanvas2 canvas4 = canvas3;
                // The key bits are the GameCanvas masks: 0x4 is LEFT, 0x20 RIGHT, 0x2 UP and 0x40
                // DOWN. LEFT raises the heading and RIGHT lowers it. Going forward below 0.2, the
                // car turns 5° a frame; faster, it turns 7 + 3 × speed degrees, e.g. 8.5° at 0.5.
                // Reversing faster than -0.03 turns 8° the opposite way, and between -0.03 and 0
                // steering does nothing.
                if ((actionFinish & 0x4) != 0x0) {
                    if (canvas4.speed > 0.0f) {
                        if (canvas4.speed < 0.2f) {
                            canvas4.heading += 5.0f;
                        }
                        else {
                            canvas4.heading += canvas4.speed * 3.0f;
                            canvas4.heading += 7.0f;
                        }
                    }
                    else if (canvas4.speed < -0.03f) {
                        canvas4.heading -= 8.0f;
                    }
                }
                else if ((actionFinish & 0x20) != 0x0) {
                    if (canvas4.speed > 0.0f) {
                        if (canvas4.speed < 0.2f) {
                            canvas4.heading -= 5.0f;
                        }
                        else {
                            canvas4.heading -= canvas4.speed * 3.0f;
                            canvas4.heading -= 7.0f;
                        }
                    }
                    else if (canvas4.speed < -0.03f) {
                        canvas4.heading += 8.0f;
                    }
                }
                final RaceCanvas2 canvas5 = canvas3;
                final double toRadians = Math.toRadians(canvas3.heading);
                canvas5.sinHeading = (float)Math.sin(toRadians);
                canvas3.cosHeading = (float)Math.cos(Math.toRadians(canvas3.heading));
                final RaceCanvas2 canvas6 = canvas3;
                if ((actionFinish & 0x2) != 0x0) {
                    canvas6.speed += canvas6.accel;
                }
                else {
                    final RaceCanvas2 canvas7 = canvas6;
                    // While moving forward, DOWN brakes by 0.05 a frame (5 × maxAccel). At zero or
                    // below it reverses by accel (0.02 in that band) while speed × 100 stays above
                    // -30, so reverse tops out between -0.30 and -0.32.
                    if ((actionFinish & 0x40) != 0x0) {
                        if (canvas7.speed > 0.0f) {
                            canvas7.speed -= canvas7.maxAccel * 5.0f;
                        }
                        else if (canvas7.speed * 100.0f > -30.0f) {
                            canvas7.speed -= canvas7.accel;
                        }
                    }
                }
                final RaceCanvas2 canvas8 = canvas3;
                // Heading 0 moves toward -z. Each frame the car moves speed units along (-sin,
                // -cos).
                canvas8.posz -= canvas3.speed * canvas3.cosHeading;
                final RaceCanvas2 canvas9 = canvas3;
                canvas9.posx -= canvas3.speed * canvas3.sinHeading;
                // setOrientation replaces the whole rotation every frame. The 10° tilts that
                // postRotate adds below therefore last only for the frame in which they are
                // applied.
                canvas3.carGroup.setTranslation(canvas3.posx, canvas3.posy, canvas3.posz);
                canvas3.carGroup.setOrientation((float)canvas3.heading - 90.0f, 0.0f, 1.0f, 0.0f);
                int collision = 0;
                // obstacles[0] is the drivable area, and leaving it is the boundary case. The car
                // may run up to 0.25 past an edge, tilting while within 0.2 of it. Beyond 0.25 it
                // is put back 0.24 outside the edge, stopped and flagged: in area 0, posx -26.4
                // becomes -26.023 - 0.25 + 0.01 = -26.263. Only one axis is corrected per frame
                // because the checks are chained with else.
                if (canvas3.posx < canvas3.obstacles[0][0] || canvas3.posx > canvas3.obstacles[0][1] || canvas3.posz > canvas3.obstacles[0][3] || canvas3.posz < canvas3.obstacles[0][2]) {
                    System.out.println("...............Boundry");
                    if (canvas3.posx > canvas3.obstacles[0][1] && canvas3.posx < canvas3.obstacles[0][1] + 0.2f) {
                        canvas3.carGroup.postRotate(10.0f, canvas3.cosHeading, 0.0f, canvas3.sinHeading);
                    }
                    else if (canvas3.posx < canvas3.obstacles[0][0] && canvas3.posx > canvas3.obstacles[0][0] - 0.2f) {
                        canvas3.carGroup.postRotate(-10.0f, canvas3.cosHeading, 0.0f, canvas3.sinHeading);
                    }
                    if (canvas3.posz < canvas3.obstacles[0][2] && canvas3.posz > canvas3.obstacles[0][2] - 0.2f) {
                        canvas3.carGroup.postRotate(10.0f, canvas3.sinHeading, 0.0f, canvas3.cosHeading);
                    }
                    else if (canvas3.posz > canvas3.obstacles[0][3] && canvas3.posz < canvas3.obstacles[0][3] + 0.2f) {
                        canvas3.carGroup.postRotate(-10.0f, canvas3.sinHeading, 0.0f, canvas3.cosHeading);
                    }
                    if (canvas3.posx < canvas3.obstacles[0][0] - 0.25f) {
                        canvas3.posx = canvas3.obstacles[0][0] - 0.25f;
                        final RaceCanvas2 canvas10 = canvas3;
                        canvas10.posx += 0.01f;
                        // Speed is zeroed here, before the shared damage step below, so a boundary
                        // hit costs no health.
                        canvas3.speed = 0.0f;
                        collision = 1;
                        canvas3.collided = true;
                        canvas3.midlet.vibrate(10);
                    }
                    else if (canvas3.posx > canvas3.obstacles[0][1] + 0.25f) {
                        canvas3.posx = canvas3.obstacles[0][1] + 0.25f;
                        final RaceCanvas2 canvas11 = canvas3;
                        canvas11.posx -= 0.01f;
                        canvas3.speed = 0.0f;
                        collision = 1;
                        canvas3.collided = true;
                        canvas3.midlet.vibrate(10);
                    }
                    else if (canvas3.posz < canvas3.obstacles[0][2] - 0.25f) {
                        canvas3.posz = canvas3.obstacles[0][2] - 0.25f;
                        final RaceCanvas2 canvas12 = canvas3;
                        canvas12.posz += 0.01f;
                        canvas3.speed = 0.0f;
                        collision = 1;
                        canvas3.collided = true;
                        canvas3.midlet.vibrate(10);
                    }
                    else if (canvas3.posz > canvas3.obstacles[0][3] + 0.25f) {
                        canvas3.posz = canvas3.obstacles[0][3] + 0.25f;
                        final RaceCanvas2 canvas13 = canvas3;
                        canvas13.posz -= 0.01f;
                        canvas3.speed = 0.0f;
                        collision = 1;
                        canvas3.collided = true;
                        canvas3.midlet.vibrate(10);
                    }
                }
                // Entries from 1 on are blocked rectangles. Inside one, the car tilts within 0.2
                // of an edge and loses accel/10 of speed each frame. It only counts as a collision
                // when the car is more than 0.25 inside every edge; the car then steps 0.05 on
                // both axes, deeper into the quadrant around the turn point that it is already in.
                for (int i = 1; i < canvas3.obstacles.length; ++i) {
                    if (canvas3.posx > canvas3.obstacles[i][0] && canvas3.posx < canvas3.obstacles[i][1] && canvas3.posz < canvas3.obstacles[i][3] && canvas3.posz > canvas3.obstacles[i][2]) {
                        if (canvas3.posx > canvas3.obstacles[i][0] && canvas3.posx < canvas3.obstacles[i][0] + 0.2f) {
                            canvas3.carGroup.postRotate(10.0f, canvas3.cosHeading, 0.0f, canvas3.sinHeading);
                        }
                        else if (canvas3.posx < canvas3.obstacles[i][1] && canvas3.posx > canvas3.obstacles[i][1] - 0.2f) {
                            canvas3.carGroup.postRotate(-10.0f, canvas3.cosHeading, 0.0f, canvas3.sinHeading);
                        }
                        if (canvas3.posz < canvas3.obstacles[i][3] && canvas3.posz > canvas3.obstacles[i][3] - 0.2f) {
                            canvas3.carGroup.postRotate(10.0f, canvas3.sinHeading, 0.0f, canvas3.cosHeading);
                        }
                        else if (canvas3.posz > canvas3.obstacles[i][2] && canvas3.posz < canvas3.obstacles[i][2] + 0.2f) {
                            canvas3.carGroup.postRotate(-10.0f, canvas3.sinHeading, 0.0f, canvas3.cosHeading);
                        }
                        if (canvas3.speed > 0.0f) {
                            canvas3.speed -= canvas3.accel / 10.0f;
                        }
                        else if (canvas3.speed < -0.01) {
                            canvas3.speed += canvas3.accel / 10.0f;
                        }
                        if (canvas3.posx > canvas3.obstacles[i][0] + 0.25f && canvas3.posx < canvas3.obstacles[i][1] - 0.25f && canvas3.posz > canvas3.obstacles[i][2] + 0.25f && canvas3.posz < canvas3.obstacles[i][3] - 0.25f) {
                            canvas3.collided = true;
                            if (canvas3.posx > canvas3.turnPoints[i][0]) {
                                if (canvas3.posz > canvas3.turnPoints[i][1]) {
                                    canvas3.posx += 0.05f;
                                    canvas3.posz += 0.05f;
                                    collision = 1;
                                }
                                else {
                                    final RaceCanvas2 canvas14 = canvas3;
                                    canvas14.posx += 0.05f;
                                    final RaceCanvas2 canvas15 = canvas3;
                                    canvas15.posz -= 0.05f;
                                    collision = 1;
                                }
                            }
                            else {
                                if (canvas3.posz > canvas3.turnPoints[i][1]) {
                                    final RaceCanvas2 canvas16 = canvas3;
                                    canvas16.posx -= 0.05f;
                                    final RaceCanvas2 canvas17 = canvas3;
                                    canvas17.posz += 0.05f;
                                    collision = 1;
                                }
                                else {
                                    final RaceCanvas2 canvas18 = canvas3;
                                    canvas18.posx -= 0.05f;
                                    final RaceCanvas2 canvas19 = canvas3;
                                    canvas19.posz -= 0.05f;
                                    collision = 1;
                                }
                            }
                        }
                    }
                }
                // Damage is the speed left after obstacle friction times 10, truncated, so a hit
                // at 0.5 costs 5 health. The check that ends the game on health is in
                // checkCollisions, which runs later in this frame, so this loss counts at once.
                if (collision == 1) {
                    final RaceCanvas2 canvas20 = canvas3;
                    canvas20.health = (int)(canvas20.health - Math.abs(canvas3.speed * 10.0f));
                    canvas3.speed = 0.0f;
                    canvas3.midlet.vibrate(10);
                }
                final RaceCanvas2 canvas21 = canvas3;
                // arrowOffset comes out as 0 in loadModels, so the direction mesh sits straight
                // above the car at height 0.7.
                canvas21.directionMesh.setTranslation(canvas3.posx - canvas3.arrowOffset * canvas3.sinHeading, 0.7f, canvas3.posz - canvas3.arrowOffset * canvas3.cosHeading);
                // Point the direction arrow at the current target.
                final RaceCanvas2 canvas22 = canvas3;
                // targetPos still holds the marker position read in the previous frame, because it
                // is refreshed only after checkCollisions. On the first frame it is the origin.
                float arrowAngle = (float)Math.abs(DriveCanvas.arcsineDegrees((canvas3.targetPos[0] - canvas3.posx) / Math.sqrt((canvas3.targetPos[0] - canvas3.posx) * (canvas3.targetPos[0] - canvas3.posx) + (canvas3.targetPos[2] - canvas3.posz) * (canvas3.targetPos[2] - canvas3.posz))));
                if (canvas3.targetPos[0] < canvas3.posx) {
                    if (canvas3.posz < canvas3.targetPos[2]) {
                        arrowAngle = 180.0f - arrowAngle;
                    }
                }
                else if (canvas3.posz > canvas3.targetPos[2]) {
                    arrowAngle = 360.0f - arrowAngle;
                }
                else {
                    arrowAngle += 180.0f;
                }
                canvas22.directionMesh.setOrientation(arrowAngle, 0.0f, 1.0f, 0.0f);
                // The three directional lights follow the car. The side lights sit at the car with
                // heading ±60°. The centre light is placed like the camera, 1.8 units behind and
                // 0.5 up, but with this frame's heading.
                canvas3.leftLight.setOrientation(canvas3.heading + 60.0f, 0.0f, 1.0f, 0.0f);
                canvas3.leftLight.setTranslation(canvas3.posx, canvas3.posy, canvas3.posz);
                canvas3.rightLight.setOrientation(canvas3.heading - 60.0f, 0.0f, 1.0f, 0.0f);
                canvas3.rightLight.setTranslation(canvas3.posx, canvas3.posy, canvas3.posz);
                canvas3.centerLight.setOrientation(canvas3.heading, 0.0f, 1.0f, 0.0f);
                final RaceCanvas2 canvas23 = canvas3;
                canvas23.centerLight.setTranslation(canvas3.posx + canvas3.lookAhead * canvas3.sinHeading, canvas3.posy + 0.5f, canvas3.posz + canvas3.lookAhead * canvas3.cosHeading);
                System.out.println(String.valueOf(String.valueOf(new StringBuffer().append(canvas3.posx).append(" ").append(canvas3.posy).append(" ").append(canvas3.posz).append(" - ").append(canvas3.speed))));
                System.gc();
                this.checkCollisions();
                final RaceCanvas2 canvas24 = this;
                // The distance shown on the HUD is measured in the x-z plane to the marker, which
                // sits 0.8 short of the vehicle in z.
                canvas24.arrowGroup.getTranslation(canvas24.targetPos);
                canvas24.targetDistance = (float)Math.sqrt((canvas24.posx - canvas24.targetPos[0]) * (canvas24.posx - canvas24.targetPos[0]) + (canvas24.posz - canvas24.targetPos[2]) * (canvas24.posz - canvas24.targetPos[2]));
                // Reaching the target pays 500 fuel and picks a different vehicle. The marker
                // placed here is moved again below, with the 0.8 z offset.
                if (canvas24.targetReached) {
                    canvas24.targetReached = false;
                    try {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException ex) {
                        final InterruptedException e2 = ex;
                        ((Throwable)e2).printStackTrace();
                    }
                    canvas24.fuel += 500;
                    canvas24.targetIndex = canvas24.pickNextTarget();
                    canvas24.arrowGroup.setTranslation(canvas24.vehicles[canvas24.targetIndex].posX, 2.01f, canvas24.vehicles[canvas24.targetIndex].posZ);
                }
                // A target that has left the outer boundary is swapped for another vehicle.
                if (canvas24.vehicles[canvas24.targetIndex].posX < canvas24.obstacles[0][0] || canvas24.vehicles[canvas24.targetIndex].posX > canvas24.obstacles[0][1] || canvas24.vehicles[canvas24.targetIndex].posZ > canvas24.obstacles[0][3] || canvas24.vehicles[canvas24.targetIndex].posZ < canvas24.obstacles[0][2]) {
                    canvas24.targetIndex = canvas24.pickNextTarget();
                }
                canvas24.arrowGroup.setTranslation(canvas24.vehicles[canvas24.targetIndex].posX, 2.01f, canvas24.vehicles[canvas24.targetIndex].posZ - 0.8f);
                this.render();
                // Refuel station: once the timer is low, standing still here resets it for a fee.
                final RaceCanvas2 canvas25 = this;
                // Timer frames 2 to 0 show from frame 1500 on, so the refuel is offered only in
                // the second half of the race. Stopping (speed 0 or reversing) within 1.0 of the
                // station in area 0, or within 0.9 in the others, sets frameCount back to 1, which
                // refills the timer, at a cost of refillAmount (1000). Fuel only has to be above
                // 0, so 500 still buys a full timer and is then clamped to 0. The 1 s sleep
                // freezes the game during the refill.
                if (canvas25.timerSprite.getFrame() <= 2) {
                    if (canvas25.area == 0) {
                        if (Math.sqrt((canvas25.posx - -13.745f) * (canvas25.posx - -13.745f) + (canvas25.posz - 23.6f) * (canvas25.posz - 23.6f)) <= 1.0 && canvas25.speed <= 0.0f) {
                            if (canvas25.fuel > 0) {
                                System.out.println("-------------refil-------------");
                                canvas25.frameCount = 1;
                                canvas25.fuel -= canvas25.refillAmount;
                                try {
                                    Thread.sleep(1000L);
                                }
                                catch (InterruptedException ex2) {
                                    final InterruptedException e3 = ex2;
                                    ((Throwable)e3).printStackTrace();
                                }
                            }
                            if (canvas25.fuel < 0) {
                                canvas25.fuel = 0;
                            }
                        }
                    }
                    else if (canvas25.area == 1) {
                        // 0.8999999761581421 is the float 0.9f widened to double.
                        if (Math.sqrt((canvas25.posx - -5.27f) * (canvas25.posx - -5.27f) + (canvas25.posz - -2.481f) * (canvas25.posz - -2.481f)) <= 0.8999999761581421 && canvas25.speed <= 0.0f) {
                            if (canvas25.fuel > 0) {
                                System.out.println("-------------refil-------------");
                                canvas25.frameCount = 1;
                                canvas25.fuel -= canvas25.refillAmount;
                                try {
                                    Thread.sleep(1000L);
                                }
                                catch (InterruptedException ex3) {
                                    final InterruptedException e4 = ex3;
                                    ((Throwable)e4).printStackTrace();
                                }
                            }
                            if (canvas25.fuel < 0) {
                                canvas25.fuel = 0;
                            }
                        }
                    }
                    else if (canvas25.area == 2 && Math.sqrt((canvas25.posx - 19.62f) * (canvas25.posx - 19.62f) + (canvas25.posz - -2.001f) * (canvas25.posz - -2.001f)) <= 0.8999999761581421 && canvas25.speed <= 0.0f) {
                        if (canvas25.fuel > 0) {
                            System.out.println("-------------refil-------------");
                            canvas25.frameCount = 1;
                            canvas25.fuel -= canvas25.refillAmount;
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException ex4) {
                                final InterruptedException e5 = ex4;
                                ((Throwable)e5).printStackTrace();
                            }
                        }
                        if (canvas25.fuel < 0) {
                            canvas25.fuel = 0;
                        }
                    }
                }
                // Repair station: when badly damaged, standing still here restores health for a fee.
                final RaceCanvas2 canvas26 = this;
                // Below 50 health, stopping within the same radii of the repair point sets health
                // to exactly 75 at a cost of repairAmount (1000). The same fuel rule and 1 s pause
                // apply as for refuelling.
                if (canvas26.health < 50) {
                    if (canvas26.area == 0) {
                        if (Math.sqrt((canvas26.posx - -18.76f) * (canvas26.posx - -18.76f) + (canvas26.posz - 11.311f) * (canvas26.posz - 11.311f)) <= 1.0 && canvas26.speed <= 0.0f) {
                            if (canvas26.fuel > 0) {
                                System.out.println("-------------damage fil-------------");
                                canvas26.health = 75;
                                canvas26.fuel -= canvas26.repairAmount;
                                try {
                                    Thread.sleep(1000L);
                                }
                                catch (InterruptedException ex5) {
                                    final InterruptedException e6 = ex5;
                                    ((Throwable)e6).printStackTrace();
                                }
                            }
                            if (canvas26.fuel < 0) {
                                canvas26.fuel = 0;
                            }
                        }
                    }
                    else if (canvas26.area == 1) {
                        if (Math.sqrt((canvas26.posx - 2.972f) * (canvas26.posx - 2.972f) + (canvas26.posz - -0.5664f) * (canvas26.posz - -0.5664f)) <= 0.8999999761581421 && canvas26.speed <= 0.0f) {
                            if (canvas26.fuel > 0) {
                                System.out.println("-------------damage fil-------------");
                                canvas26.health = 75;
                                canvas26.fuel -= canvas26.repairAmount;
                                try {
                                    Thread.sleep(1000L);
                                }
                                catch (InterruptedException ex6) {
                                    final InterruptedException e7 = ex6;
                                    ((Throwable)e7).printStackTrace();
                                }
                            }
                            if (canvas26.fuel < 0) {
                                canvas26.fuel = 0;
                            }
                        }
                    }
                    else if (canvas26.area == 2 && Math.sqrt((canvas26.posx - 19.27172f) * (canvas26.posx - 19.27172f) + (canvas26.posz - -12.843f) * (canvas26.posz - -12.843f)) <= 0.8999999761581421 && canvas26.speed <= 0.0f) {
                        if (canvas26.fuel > 0) {
                            System.out.println("-------------damage fil-------------");
                            canvas26.health = 75;
                            canvas26.fuel -= canvas26.repairAmount;
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException ex7) {
                                final InterruptedException e8 = ex7;
                                ((Throwable)e8).printStackTrace();
                            }
                        }
                        if (canvas26.fuel < 0) {
                            canvas26.fuel = 0;
                        }
                    }
                }
                // This fixed 100 ms sleep is already longer than the 30 ms frame budget. timeSpent
                // is therefore at least 100, and the loop yields below instead of waiting.
                Thread.sleep(100L);
                final long timeSpent;
                if ((timeSpent = System.currentTimeMillis() - startTime) < 30L) {
                    synchronized (this) {
                        this.wait(30L - timeSpent);
                    }
                }
                else {
                    Thread.yield();
                }
                // Teardown after a game over. stopped is already true, so the loop exits right
                // after this.
                if (this.gameOver) {
                    final RaceCanvas2 canvas27 = this;
                    canvas27.graphics3D = null;
                    canvas27.world = null;
                    canvas27.camera = null;
                    canvas27.background = null;
                    canvas27.leftLight = null;
                    canvas27.centerLight = null;
                    canvas27.rightLight = null;
                    canvas27.carGroup = null;
                    canvas27.arrowGroup = null;
                    canvas27.directionMesh = null;
                    canvas27.graphics = null;
                    canvas27.gaugeSprite = null;
                    canvas27.speedSprite = null;
                    canvas27.timerSprite = null;
                    canvas27.vehicles = null;
                    canvas27.random = null;
                    canvas27.loadedWorld = null;
                    canvas27.obstacles = null;
                    canvas27.turnPoints = null;
                    System.gc();
                }
            }
        }
        catch (Exception ex8) {
            final Exception e9 = ex8;
            ((Throwable)e9).printStackTrace();
        }
    }

    /**
     * Takes the car, the target marker and the direction arrow out of their own files by user ID
     * and moves them into world. Each one is removed from its loaded world first, because an M3G
     * node can have only one parent. A failed load is printed and leaves that field null.
     */
    private void loadModels() {
        final float[] carPosition = new float[3];
        try {
            this.loadedWorld = (World)Loader.load("/Images/Vehical/car.m3g")[0];
            this.carGroup = (Group)this.loadedWorld.find(38);
            this.loadedWorld.removeChild(this.carGroup);
            this.loadedWorld = null;
            this.world.addChild(this.carGroup);
            this.carGroup.scale(0.5f, 0.5f, 0.5f);
            if (this.area == 0) {
                this.carGroup.setTranslation(-24.9631f, 0.13f, 36.95556f);
            }
            else if (this.area == 1) {
                this.carGroup.setTranslation(-3.7264392f, 0.13f, 25.12f);
            }
            else if (this.area == 2) {
                this.carGroup.setTranslation(-0.6781078f, 0.13f, 21.23535f);
            }
        }
        catch (IOException ex) {
            final IOException e2 = ex;
            ((Throwable)e2).printStackTrace();
        }
        try {
            this.loadedWorld = (World)Loader.load("/Images/object/arrow.m3g")[0];
            this.arrowGroup = (Group)this.loadedWorld.find(18);
            this.loadedWorld.removeChild(this.arrowGroup);
            this.loadedWorld = null;
            this.world.addChild(this.arrowGroup);
            // Starts at y -20, far below the car's height of 0.13, until the run loop places it
            // over a target.
            this.arrowGroup.setTranslation(-25.67f, -20.0f, 36.16f);
            this.arrowGroup.scale(0.14f, 0.4f, 0.14f);
        }
        catch (IOException ex2) {
            final IOException e3 = ex2;
            ((Throwable)e3).printStackTrace();
        }
        try {
            this.loadedWorld = (World)Loader.load("/Images/object/directionArrow.m3g")[0];
            this.directionMesh = (Mesh)this.loadedWorld.find(11);
            this.loadedWorld.removeChild(this.directionMesh);
            this.loadedWorld = null;
            this.world.addChild(this.directionMesh);
            this.directionMesh.setTranslation(-25.67f, 2.01f, 36.16f);
            this.directionMesh.scale(0.14f, 0.2f, 0.14f);
            // This scale multiplies the previous one, giving 0.07, 0.34 and 0.0462.
            this.directionMesh.scale(0.5f, 1.7f, 0.33f);
        }
        catch (IOException ex3) {
            final IOException e4 = ex3;
            ((Throwable)e4).printStackTrace();
        }
        // The car's start translation becomes the player position. posy is fixed at 0.13, the
        // height the vehicles are placed at.
        this.carGroup.getTranslation(carPosition);
        this.posx = carPosition[0];
        this.posy = 0.13f;
        this.posz = carPosition[2];
        // posx and posz were just copied from carPosition, so this distance is 0.
        this.arrowOffset = (float)Math.sqrt((carPosition[0] - this.posx) * (carPosition[0] - this.posx) + (carPosition[2] - this.posz) * (carPosition[2] - this.posz));
        System.gc();
    }

    /**
     * Draws the 3D world, then the 2D overlay (smoke after a hit, gauges, text, health bar and
     * minimap), and flushes it to the screen. Rendering exceptions are swallowed. releaseTarget in
     * finally frees the Graphics for the 2D drawing that follows.
     */
    private void render() throws IOException {
        try {
            this.graphics3D.bindTarget(this.graphics);
            this.graphics3D.render(this.world);
        }
        catch (Exception ex3) {}
        finally {
            this.graphics3D.releaseTarget();
        }
        // Smoke animation after a hit, advancing every second frame.
        if (this.collided) {
            // smokeToggle flips on each call, so smokeFrame rises every second frame. Reaching 4
            // clears collided and resets the frame to 0. A new hit during the animation continues
            // it rather than restarting it.
            if (this.smokeToggle) {
                this.smokeToggle = false;
                ++this.smokeFrame;
            }
            else {
                this.smokeToggle = true;
            }
            if (this.smokeFrame < 4) {
                switch (this.smokeFrame) {
                    case 0: {
                        // Anchor 33 is HCENTER | BOTTOM, so the smoke is centred horizontally, 20
                        // px above the bottom edge.
                        this.graphics.drawImage(Image.createImage("/Images/object/smoke/1.png"), this.screenWidth / 2, this.screenHeight - 20, 33);
                        break;
                    }
                    case 1: {
                        this.graphics.drawImage(Image.createImage("/Images/object/smoke/2.png"), this.screenWidth / 2, this.screenHeight - 20, 33);
                        break;
                    }
                    case 2: {
                        this.graphics.drawImage(Image.createImage("/Images/object/smoke/3.png"), this.screenWidth / 2, this.screenHeight - 20, 33);
                        break;
                    }
                    default: {
                        this.graphics.drawImage(Image.createImage("/Images/object/smoke/3.png"), this.screenWidth / 2, this.screenHeight - 10, 33);
                        break;
                    }
                }
            }
            else {
                this.collided = false;
                this.smokeFrame = 0;
            }
        }
        this.gaugeSprite.paint(this.graphics);
        this.speedSprite.paint(this.graphics);
        this.timerSprite.paint(this.graphics);
        // Fuel is shown with an "rs" prefix; it is what targets pay and stations charge. Speed is
        // shown as speed × 100, so 0.45 reads 45.
        this.hud.drawText(3, new StringBuffer().append("rs ").append(this.fuel).toString(), this.graphics, 3, this.getHeight() - 30);
        this.hud.drawText(6, String.valueOf(new StringBuffer().append(" ").append(Math.abs((int)(this.speed * 100.0f)))), this.graphics, this.getWidth() - 35, this.getHeight() - 14);
        this.hud.drawText(6, String.valueOf(new StringBuffer().append("target ").append((int)this.targetDistance).append("m")), this.graphics, 40, this.getHeight() - 40);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.health < 25) {
            this.graphics.setColor(16711680);
            // The health bar is one pixel per point, 100 wide at full health, and drawn red below
            // 25.
            this.graphics.fillRect(3, this.getHeight() - 10, this.health, 4);
            this.graphics.setColor(16777215);
        }
        else {
            this.graphics.fillRect(3, this.getHeight() - 10, this.health, 4);
        }
        // Minimap with the player's and the target's positions.
        if (this.area == 0) {
            // Anchor 20 is TOP | LEFT.
            this.graphics.drawRect(2, this.screenHeight - 78, 27, 42);
            this.graphics.drawImage(Image.createImage("/Images/object/map1.png"), 2, this.screenHeight - 78, 20);
            // Area 0 maps world units at 1/2 scale around x 15, y screenHeight - 57. The start
            // point (-24.96, 36.96) lands at (2, screenHeight - 39), inside the 27×42 frame drawn
            // from screenHeight - 78. Areas 1 and 2 use 2/3 scale.
            this.graphics.drawRect((int)(15.0f + this.posx / 2.0f), (int)(this.screenHeight - 57 + this.posz / 2.0f), 2, 2);
            this.graphics.setColor(16711680);
            this.graphics.drawRect((int)(15.0f + this.vehicles[this.targetIndex].posX / 2.0f), (int)(this.getHeight() - 57 + this.vehicles[this.targetIndex].posZ / 2.0f), 2, 2);
        }
        else if (this.area == 1) {
            this.graphics.drawRect(2, this.screenHeight - 78, 29, 42);
            this.graphics.drawImage(Image.createImage("/Images/object/map2.png"), 2, this.screenHeight - 78, 20);
            this.graphics.drawRect((int)(16.0f + this.posx * 2.0f / 3.0f), (int)(this.screenHeight - 57 + this.posz * 2.0f / 3.0f), 2, 2);
            this.graphics.setColor(16711680);
            this.graphics.drawRect((int)(16.0f + this.vehicles[this.targetIndex].posX * 2.0f / 3.0f), (int)(this.getHeight() - 57 + this.vehicles[this.targetIndex].posZ * 2.0f / 3.0f), 2, 2);
        }
        else if (this.area == 2) {
            this.graphics.drawRect(2, this.screenHeight - 78, 35, 42);
            this.graphics.drawImage(Image.createImage("/Images/object/map3.png"), 2, this.screenHeight - 78, 20);
            this.graphics.drawRect((int)(19.0f + this.posx * 2.0f / 3.0f), (int)(this.screenHeight - 57 + this.posz * 2.0f / 3.0f), 2, 2);
            this.graphics.setColor(16711680);
            this.graphics.drawRect((int)(19.0f + this.vehicles[this.targetIndex].posX * 2.0f / 3.0f), (int)(this.getHeight() - 57 + this.vehicles[this.targetIndex].posZ * 2.0f / 3.0f), 2, 2);
        }
        this.graphics.setColor(16777215);
        this.graphics.setColor(232, 232, 232);
        this.flushGraphics();
    }

    // Picks a random vehicle other than the current target.
    private int pickNextTarget() {
        // Needs at least two vehicles, otherwise this loop never ends. The outgoing target is kept
        // in lastTargetIndex, which checkCollisions handles differently.
        this.lastTargetIndex = this.targetIndex;
        boolean continueSearching = true;
        while (continueSearching) {
            this.targetIndex = this.random.nextInt(this.vehicles.length);
            if (this.targetIndex != this.lastTargetIndex) {
                continueSearching = false;
            }
        }
        return this.targetIndex;
    }

    /**
     * Checks the car against each vehicle. The previous target gets only a fixed box of ±0.15,
     * which costs 5 health and pushes the car back 0.2. Every other vehicle goes through
     * moveAndCollide; a hit pushes the car back 0.25 and, if that vehicle is the current target,
     * marks it reached. lastTargetIndex starts at 20, which matches no vehicle, so all vehicles
     * use moveAndCollide until the first target is reached.
     */
    private void checkCollisions() throws InterruptedException {
        int collision = 0;
        for (int i = 0; i < this.vehicles.length; ++i) {
            if (i == this.lastTargetIndex) {
                if (this.vehicles[i].posX + 0.15f > this.posx && this.vehicles[i].posX - 0.15f < this.posx && this.vehicles[i].posZ + 0.15f > this.posz && this.vehicles[i].posZ - 0.15f < this.posz) {
                    collision = 1;
                    this.health -= 5;
                    // Adding along (+sin, +cos) moves the car backwards relative to its heading.
                    this.posx += 0.2f * this.sinHeading;
                    this.posz += 0.2f * this.cosHeading;
                    this.collided = true;
                }
            }
            else if (this.vehicles[i].moveAndCollide(this.posx, this.posz)) {
                this.posx += 0.25f * this.sinHeading;
                this.posz += 0.25f * this.cosHeading;
                this.collided = true;
                collision = 1;
                if (i == this.targetIndex) {
                    this.targetReached = true;
                }
                this.midlet.vibrate(10);
            }
        }
        if (collision == 1) {
            // Any hit also costs speed × 20 health, truncated, e.g. 8 at speed 0.4, on top of any
            // 5 taken above.
            this.health = (int)(this.health - Math.abs(this.speed * 20.0f));
            this.speed = 0.0f;
            this.midlet.vibrate(10);
        }
        // Health of exactly 0 does not end the game. The second argument to displayGameOverScreen
        // is 3 here and 2 on time-out.
        if (this.health < 0) {
            this.stopped = true;
            Thread.sleep(2000L);
            this.midlet.displayGameOverScreen(this.fuel, 3, 3);
            this.gameOver = true;
            System.gc();
        }
    }

    /**
     * Loads an M3G image resource and returns null on any failure, so the caller can fall back to
     * a plain colour.
     */
    private static Image2D loadImage(final String path) {
        Image2D result = null;
        try {
            result = (Image2D)Loader.load(path)[0];
        }
        catch (Exception ex) {
            System.out.println(String.valueOf(new StringBuffer().append("Cannot make image from ").append(path)));
        }
        return result;
    }

    /**
     * Soft-key handling: -11 stops the game and drops the scene, -7 toggles pause, and -6 while
     * paused drops the scene and calls backToMenu(0).
     */
    protected final void keyPressed(final int keyCode) {
        System.out.println(String.valueOf(new StringBuffer().append("key presed   ").append(keyCode)));
        if (keyCode == -11) {
            this.stopped = true;
            this.graphics3D = null;
            this.world = null;
            this.camera = null;
            this.background = null;
            this.leftLight = null;
            this.centerLight = null;
            this.rightLight = null;
            this.carGroup = null;
            this.arrowGroup = null;
            this.directionMesh = null;
            this.maxAccel = this.accel;
            this.graphics = null;
            this.gaugeSprite = null;
            this.speedSprite = null;
            this.timerSprite = null;
            this.vehicles = null;
            this.random = null;
            this.loadedWorld = null;
            this.obstacles = null;
            this.turnPoints = null;
            System.gc();
        }
        if (keyCode == -7) {
            if (!this.paused) {
                // Setting stopped ends the running loop after its current frame. Resuming starts a
                // fresh thread, which takes over once that one has returned.
                this.stopped = true;
                this.paused = true;
                this.graphics.setColor(0);
                try {
                    this.graphics.drawImage(Image.createImage("/Images/screen.png"), 0, 0, 20);
                }
                catch (IOException ex) {
                    final IOException e2 = ex;
                    ((Throwable)e2).printStackTrace();
                }
                this.graphics.setFont(Font.getFont(64, 1, 16));
                this.graphics.drawString("PAUSE", this.getWidth() / 2 - 20, this.getHeight() / 2, 20);
                this.graphics.setFont(Font.getFont(64, 0, 8));
                this.graphics.drawString("Continue", this.getWidth() - 30, this.getHeight() - 10, 20);
                this.graphics.drawString("Exit", 0, this.getHeight() - 10, 20);
                this.flushGraphics();
                this.graphics.setColor(16777215);
            }
            else {
                this.stopped = false;
                this.paused = false;
                new Thread(this).start();
            }
        }
        if (this.paused) {
            final RaceCanvas2 canvas2 = this;
            if (keyCode == -6) {
                canvas2.stopped = true;
                canvas2.graphics3D = null;
                canvas2.world = null;
                canvas2.camera = null;
                canvas2.background = null;
                canvas2.leftLight = null;
                canvas2.centerLight = null;
                canvas2.rightLight = null;
                canvas2.carGroup = null;
                canvas2.arrowGroup = null;
                canvas2.directionMesh = null;
                canvas2.graphics = null;
                canvas2.gaugeSprite = null;
                canvas2.speedSprite = null;
                canvas2.timerSprite = null;
                canvas2.vehicles = null;
                canvas2.random = null;
                canvas2.loadedWorld = null;
                canvas2.obstacles = null;
                canvas2.turnPoints = null;
                System.gc();
                canvas2.midlet.backToMenu(0);
            }
        }
    }
}

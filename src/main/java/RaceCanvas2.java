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

/**
 * Extends GameCanvas so the loop can poll getKeyStates and draw off-screen before flushGraphics,
 * and implements Runnable so this same object is the body of every game-loop thread, including
 * those started on resume.
 */
public final class RaceCanvas2
extends GameCanvas
implements Runnable
{
    private Graphics3D graphics3D;
    private World world;
    private Camera camera;
    /**
     * Yaw in degrees about the Y axis, with no wrap-around; steering changes it each frame, and
     * the camera, car model, lights and movement direction are all derived from it.
     */
    private float heading;
    private Background background;
    private Light leftLight;
    private Light centerLight;
    private Light rightLight;
    /**
     * The car's world position; posy is set to 0.13 in loadModels and stays there, while posx and
     * posz change with driving, clamping and collision pushes.
     */
    private float posx;
    private float posy;
    private float posz;
    /**
     * Distance from the car to the camera and the centre light along the heading; with the signs
     * used in run this puts both 1.8 units behind the car.
     */
    private float lookAhead;
    private Group carGroup;
    private Group arrowGroup;
    /**
     * Filled from the target marker's translation each frame and read by the arrow-angle step of
     * the following frame.
     */
    private float[] targetPos;
    private float targetDistance;
    private Mesh directionMesh;
    private float arrowOffset;
    /**
     * Speed in world units per frame, positive forward and negative in reverse; accel is
     * recomputed every frame from the speed band as a multiple of maxAccel.
     */
    private float speed;
    private float accel;
    private float maxAccel;
    private int screenWidth;
    private int screenHeight;
    /**
     * Sine and cosine of heading, cached once per frame after steering and reused for movement,
     * the camera of the next frame, lights and collision pushes.
     */
    private float sinHeading;
    private float cosHeading;
    private Graphics graphics;
    private Sprite gaugeSprite;
    private Sprite speedSprite;
    private Sprite timerSprite;
    /**
     * Frame counter that drives the timer gauge in steps of 500; the refuel step sets it back to
     * 1.
     */
    private int frameCount;
    private boolean stopped;
    /** The thread of the running game loop. */
    private volatile Thread gameThread;
    private Vehicle[] vehicles;
    private Random random;
    /**
     * Index into vehicles of the vehicle the marker follows; lastTargetIndex starts at 20, which
     * matches no vehicle slot, so until the first pick every vehicle goes through moveAndCollide.
     */
    private int targetIndex;
    private int lastTargetIndex;
    /**
     * Starts at 10 and is doubled to 20 in the constructor.
     */
    private int hitPenalty;
    /**
     * Money shown as "rs" on the HUD: starts at 5000, gains 500 per reached target, costs 1000 per
     * refuel or repair, is clamped to 0 after a service, and is passed to the midlet at game over.
     */
    private int fuel;
    /**
     * Starts at 100; hits lower it, repair sets it to 75, and a value below 0 ends the game. It is
     * also the health bar's width in pixels.
     */
    private int health;
    /**
     * Set by checkCollisions when the current target is hit and cleared by run after it pays the
     * reward and picks a new target.
     */
    private boolean targetReached;
    private int refillAmount;
    private int repairAmount;
    private World loadedWorld;
    private float[][] turnPoints;
    private float[][] obstacles;
    private boolean paused;
    /**
     * Set on any crash or hit; render plays the smoke animation while it is true and clears it
     * when the animation ends.
     */
    private boolean collided;
    private RunMidlet midlet;
    /**
     * smokeFrame selects the smoke image, and smokeToggle makes it advance on every second render
     * call.
     */
    private int smokeFrame;
    private boolean smokeToggle;
    private boolean smokeEnabled;
    private boolean debugMode;
    private int loopCounter;
    private int area;
    private boolean gameOver;
    private BitmapFont hud;

    /**
     * Builds the whole scene for area 0, 1 or 2 and starts the game loop; an IOException from
     * loading the sprite images propagates to the caller.
     */
    public RaceCanvas2(RunMidlet midlet, boolean soundOn, int area) throws IOException {
        // GameCanvas(false) keeps key events enabled, so keyPressed still receives the soft keys
        // while run polls getKeyStates.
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
        // Full-screen mode is set before getWidth and getHeight are read, so the cached screen
        // size and every HUD position derived from it cover the whole display.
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
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // loadImage returns null on any load failure, and the branch below then gives the
        // background a plain colour instead of an image.
        final Image2D backImage = loadImage("/Images/back1tex.png");
        this.background = new Background();
        if (backImage != null) {
            this.background.setImage(backImage);
            // The image is not tiled horizontally and repeats vertically.
            this.background.setImageMode(Background.BORDER, Background.REPEAT);
        }
        else {
            this.background.setColor(0xADD8E6);
        }
        // Only areas 0, 1 and 2 load a world; camera setup, loadModels and run use world and
        // camera without null checks, so area must be one of these values.
        try {
            if (this.area == 0) {
                this.world = (World)Loader.load("/Images/map/Area1.m3g")[0];
            }
            else if (this.area == 1) {
                this.world = (World)Loader.load("/Images/map/Area2.m3g")[0];
            }
            else if (this.area == 2) {
                this.world = (World)Loader.load("/Images/map/Area3.m3g")[0];
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        if (this.world != null) {
            this.camera = this.world.getActiveCamera();
            // The camera comes from the loaded file, but its projection is replaced: 45° vertical
            // field of view, aspect from the screen, and near and far planes at 0.1 and 15, so
            // geometry more than 15 units from the camera is clipped.
            this.camera.setPerspective(45.0f, (float)this.screenWidth / this.screenHeight, 0.1f, 15.0f);
            // posx, posy and posz are still 0 here because loadModels has not run yet; the first
            // frame of run replaces this placement.
            this.camera.setTranslation(this.posx, this.posy + 0.3f, this.posz + 0.5f);
            this.world.setBackground(this.background);
            // Three directional lights with the same colour and intensity start 60° to one side,
            // straight ahead and 60° to the other about the Y axis; run re-aims and moves them
            // from heading every frame.
            this.leftLight = new Light();
            this.leftLight.setMode(Light.DIRECTIONAL);
            this.leftLight.setColor(0xFFFFF0);
            this.leftLight.setIntensity(6.0f);
            this.leftLight.preRotate(60.0f, 0.0f, 1.0f, 0.0f);
            this.world.addChild(this.leftLight);
            this.centerLight = new Light();
            this.centerLight.setMode(Light.DIRECTIONAL);
            this.centerLight.setColor(0xFFFFF0);
            this.centerLight.setIntensity(6.0f);
            this.centerLight.preRotate(0.0f, 0.0f, 1.0f, 0.0f);
            this.world.addChild(this.centerLight);
            this.rightLight = new Light();
            this.rightLight.setMode(Light.DIRECTIONAL);
            this.rightLight.setColor(0xFFFFF0);
            this.rightLight.setIntensity(6.0f);
            this.rightLight.preRotate(-60.0f, 0.0f, 1.0f, 0.0f);
            this.world.addChild(this.rightLight);
            System.gc();
        }
        // The gauge image sits flush in the bottom-right corner, with the speed sprite (50×40
        // frames) and timer sprite (30×20 frames) placed over it; run chooses their frames each
        // frame.
        this.gaugeSprite = new Sprite(Image.createImage("/Images/gauges.png"));
        this.gaugeSprite.setPosition(this.screenWidth - this.gaugeSprite.getWidth(), this.screenHeight - this.gaugeSprite.getHeight());
        this.speedSprite = new Sprite(Image.createImage("/Images/arrors.png"), 50, 40);
        this.speedSprite.setPosition(this.screenWidth - 42, this.screenHeight - 46);
        this.timerSprite = new Sprite(Image.createImage("/Images/arrore.png"), 30, 20);
        this.timerSprite.setPosition(this.screenWidth - 74, this.screenHeight - 20);
        // loadModels needs world to exist already, since it adds the car and markers to it, and it
        // sets posx and posz from the car's start point.
        this.loadModels();
        // Each area creates three or four traffic vehicles; pickNextTarget needs at least two to
        // stop looping, and run reads vehicles[targetIndex] from the first frame on, with
        // targetIndex starting at 0.
        if (this.area == 0) {
            this.vehicles = new Vehicle[4];
            this.vehicles[0] = new Vehicle(this.world, "bus", -25.562527f, 0.13f, -30.229437f, -91.513f, 0.8f, 2);
            this.vehicles[1] = new Vehicle(this.world, "lorry", -4.0930295f, 0.13f, 27.763506f, -90.27f, 0.8f, 2);
            this.vehicles[2] = new Vehicle(this.world, "bus", -24.954842f, 0.13f, 21.036312f, 179.84f, 0.8f, 3);
            this.vehicles[3] = new Vehicle(this.world, "lorry", -28.235504f, 0.13f, 40.141266f, -90.27f, 0.8f, 2);
        }
        else if (this.area == 1) {
            this.vehicles = new Vehicle[3];
            this.vehicles[0] = new Vehicle(this.world, "bus", -18.376726f, 0.13f, -2.0628f, -91.513f, 0.8f, 2);
            this.vehicles[1] = new Vehicle(this.world, "lorry", 4.655457f, 0.13f, -27.53028f, 180.0f, 0.8f, 3);
            this.vehicles[2] = new Vehicle(this.world, "threewheel", 3.724064f, 0.13f, 34.48266f, 3.588f, 0.5f, 4);
        }
        else if (this.area == 2) {
            this.vehicles = new Vehicle[4];
            this.vehicles[0] = new Vehicle(this.world, "bus", -26.99f, 0.13f, -32.0f, -91.513f, 0.8f, 2);
            this.vehicles[1] = new Vehicle(this.world, "lorry", -23.08096f, 0.13f, 24.753363f, -90.27f, 0.8f, 2);
            this.vehicles[2] = new Vehicle(this.world, "bus", -0.9752418f, 0.13f, -27.816f, 179.84f, 0.8f, 3);
            this.vehicles[3] = new Vehicle(this.world, "threewheel", -1.718241f, 0.13f, 30.9575f, 3.588f, 0.5f, 4);
        }
        // Entry 0 is the outer map boundary; every other entry is a blocked area
        // {minX, maxX, minZ, maxZ} whose turn point the car is pushed away from.
        if (this.area == 0) {
            // obstacles and turnPoints have the same length in each area, because the obstacle
            // loop in run reads turnPoints[i] for each box index i from 1 upwards.
            this.obstacles = new float[21][4];
            this.obstacles[0] = new float[] { -26.023f, 28.5626f, -42.9934f, 41.51f };
            this.obstacles[1] = new float[] { -24.7f, -15.9f, 22.4f, 39.98f };
            this.obstacles[2] = new float[] { -27.21f, -15.9f, 17.737f, 21.096f };
            this.obstacles[3] = new float[] { -14.69f, -4.428f, 22.4f, 39.98f };
            this.obstacles[4] = new float[] { -14.645f, -5.1826f, 16.121f, 21.04f };
            this.obstacles[5] = new float[] { -17.011f, -5.205f, 4.701f, 16.07f };
            this.obstacles[6] = new float[] { -2.918f, 28.802f, 29.069f, 41.75f };
            this.obstacles[7] = new float[] { -3.595f, 5.94533f, 6.248f, 27.4803f };
            this.obstacles[8] = new float[] { 7.4824f, 24.374f, 6.248f, 27.5011f };
            this.obstacles[9] = new float[] { 25.946f, 28.902f, 16.304f, 27.495f };
            this.obstacles[10] = new float[] { 24.155f, 28.055f, 6.2925f, 14.763f };
            this.obstacles[11] = new float[] { -17.007f, 16.9968f, -14.5465f, 4.699f };
            this.obstacles[12] = new float[] { 18.538f, 28.9025f, -11.163f, 4.699f };
            this.obstacles[13] = new float[] { -26.1336f, -24.294f, -43.574f, 17.9451f };
            this.obstacles[14] = new float[] { -22.72f, -18.56306f, 0.5562f, 16.0742f };
            this.obstacles[15] = new float[] { -22.72f, -18.56306f, -29.032f, -1.0468f };
            this.obstacles[16] = new float[] { -18.795f, -1.7945f, -29.032f, -15.8254f };
            this.obstacles[17] = new float[] { -0.23392f, 27.02488f, -29.032f, -12.496f };
            this.obstacles[18] = new float[] { -25.5f, -1.7835f, -43.2334f, -30.5995f };
            this.obstacles[19] = new float[] { -0.214954f, 15.2721f, -41.437f, -30.599f };
            this.obstacles[20] = new float[] { 16.8943f, 28.9626f, -43.2334f, -30.599f };
            this.turnPoints = new float[21][2];
            this.turnPoints[0] = new float[] { -20.696f, 27.9f };
            this.turnPoints[1] = new float[] { -20.696f, 27.9f };
            this.turnPoints[2] = new float[] { -19.696f, 19.3f };
            this.turnPoints[3] = new float[] { -8.99f, 35.57f };
            this.turnPoints[4] = new float[] { -11.872f, 17.356f };
            this.turnPoints[5] = new float[] { -12.108f, 12.594f };
            this.turnPoints[6] = new float[] { 12.697f, 37.525f };
            this.turnPoints[7] = new float[] { 3.225f, 14.3f };
            this.turnPoints[8] = new float[] { 15.237f, 15.463f };
            this.turnPoints[9] = new float[] { 28.024f, 21.316f };
            this.turnPoints[10] = new float[] { 25.19f, 8.96f };
            this.turnPoints[11] = new float[] { -8.7702f, -8.327f };
            this.turnPoints[12] = new float[] { 23.764f, -4.6379f };
            this.turnPoints[13] = new float[] { -26.26f, 1.708f };
            this.turnPoints[14] = new float[] { -20.7732f, 12.016f };
            this.turnPoints[15] = new float[] { -20.8979f, -9.8962f };
            this.turnPoints[16] = new float[] { -8.1354f, -23.451f };
            this.turnPoints[17] = new float[] { 11.983f, -17.8269f };
            this.turnPoints[18] = new float[] { -13.521f, -35.886f };
            this.turnPoints[19] = new float[] { 9.018f, -34.99f };
            this.turnPoints[20] = new float[] { 24.0675f, -36.3231f };
        }
        else if (this.area == 1) {
            this.obstacles = new float[20][4];
            this.obstacles[0] = new float[] { -20.0203f, 24.28805f, -31.537f, 32.7806f };
            this.obstacles[1] = new float[] { -18.5028f, -5.1244f, 13.04849f, 31.2265f };
            this.obstacles[2] = new float[] { -3.43737f, 3.554643f, 13.04849f, 31.2265f };
            this.obstacles[3] = new float[] { 5.07695f, 24.28805f, 28.10925f, 31.2265f };
            this.obstacles[4] = new float[] { 5.06036f, 22.7664f, 16.8696f, 26.4496f };
            this.obstacles[5] = new float[] { -20.3603f, -14.1461f, -4.9241f, 11.48579f };
            this.obstacles[6] = new float[] { -12.615f, -8.27081f, -0.853018f, 11.5318f };
            this.obstacles[7] = new float[] { -6.7155f, 3.525795f, -0.7859f, 11.5318f };
            this.obstacles[8] = new float[] { 5.0769f, 13.772f, -0.7815f, 15.3915f };
            this.obstacles[9] = new float[] { 15.3117f, 22.773f, -0.7815f, 15.3915f };
            this.obstacles[10] = new float[] { -6.7066f, 3.59049f, -20.285f, -2.31225f };
            this.obstacles[11] = new float[] { -12.604f, -8.2257f, -8.59726f, -2.31225f };
            this.obstacles[12] = new float[] { -18.5151f, -8.2257f, -20.273f, -6.6288f };
            this.obstacles[13] = new float[] { -22.0203f, 3.54047f, -33.537f, -21.807f };
            this.obstacles[14] = new float[] { 5.0531f, 11.23068f, -20.2711f, -8.6816f };
            this.obstacles[15] = new float[] { 5.0531f, 22.764f, -6.9773f, -2.27692f };
            this.obstacles[16] = new float[] { 12.7534f, 22.764f, -14.641f, -5.402f };
            this.obstacles[17] = new float[] { 12.7534f, 18.143f, -30.026f, -16.1464f };
            this.obstacles[18] = new float[] { 19.6561f, 25.528f, -31.537f, -16.13249f };
            this.obstacles[19] = new float[] { 5.034377f, 18.01f, -30.026f, -21.8172f };
            this.turnPoints = new float[20][2];
            this.turnPoints[0] = new float[] { 0.696f, 27.9f };
            this.turnPoints[1] = new float[] { -14.354f, 23.87f };
            this.turnPoints[2] = new float[] { -1.1539f, 21.2795f };
            this.turnPoints[3] = new float[] { 14.92f, 31.96f };
            this.turnPoints[4] = new float[] { 15.45f, 21.544f };
            this.turnPoints[5] = new float[] { -16.785f, 3.7002f };
            this.turnPoints[6] = new float[] { -10.288f, 4.2652f };
            this.turnPoints[7] = new float[] { -2.246f, 6.0733f };
            this.turnPoints[8] = new float[] { 10.525492f, 8.3133f };
            this.turnPoints[9] = new float[] { 18.8368f, 6.6613f };
            this.turnPoints[10] = new float[] { 0.85912f, -9.7133f };
            this.turnPoints[11] = new float[] { -11.0817f, -5.026f };
            this.turnPoints[12] = new float[] { -13.461f, -16.944f };
            this.turnPoints[13] = new float[] { -6.6582f, -27.28386f };
            this.turnPoints[14] = new float[] { 7.0536f, -14.7354f };
            this.turnPoints[15] = new float[] { 9.987f, -4.80443f };
            this.turnPoints[16] = new float[] { 16.42f, -12.151f };
            this.turnPoints[17] = new float[] { 14.3923f, -20.395f };
            this.turnPoints[18] = new float[] { 23.77595f, -18.95039f };
            this.turnPoints[19] = new float[] { 10.029f, -27.0198f };
        }
        else if (this.area == 2) {
            this.obstacles = new float[29][4];
            this.obstacles[0] = new float[] { -26.751f, 52.3426f, -32.899f, 31.823f };
            this.obstacles[1] = new float[] { -21.3379f, -1.9531f, 25.8606f, 30.2551f };
            this.obstacles[2] = new float[] { -0.4672532f, 10.92456f, 25.8606f, 30.2551f };
            this.obstacles[3] = new float[] { 12.4122f, 26.1034f, 25.8606f, 30.2551f };
            this.obstacles[4] = new float[] { -21.3576f, -8.4434f, 12.2238f, 24.108f };
            this.obstacles[5] = new float[] { -6.89345f, -1.9531f, 16.889f, 24.108f };
            this.obstacles[6] = new float[] { -0.4672532f, 10.92456f, 16.889f, 24.108f };
            this.obstacles[7] = new float[] { 12.4586f, 26.08195f, 16.889f, 24.108f };
            this.obstacles[8] = new float[] { -27.751f, -22.8751f, -6.1053f, 33.823f };
            this.obstacles[9] = new float[] { -21.34783f, -8.435f, 5.77924f, 10.67468f };
            this.obstacles[10] = new float[] { -21.34783f, -16.67491f, -6.06718f, 7.0079f };
            this.obstacles[11] = new float[] { -6.8907f, -1.98637f, 0.365193f, 15.3195f };
            this.obstacles[12] = new float[] { -15.15653f, -2.0094f, 0.365193f, 4.24579f };
            this.obstacles[13] = new float[] { -15.15653f, -2.0094f, -11.477f, -1.1733f };
            this.obstacles[14] = new float[] { -25.189f, -3.72831f, -11.7877f, -7.61783f };
            this.obstacles[15] = new float[] { -7.80033f, -2.0094f, -16.14684f, -11.4877f };
            this.obstacles[16] = new float[] { -25.189f, -9.24224f, -19.68218f, -13.5213f };
            this.obstacles[17] = new float[] { -25.189f, -2.03426f, -31.3331f, -17.9335f };
            this.obstacles[18] = new float[] { -0.4812083f, 19.92632f, -2.218f, 15.298361f };
            this.obstacles[19] = new float[] { 21.43129f, 28.0f, -33.0f, 15.298361f };
            this.obstacles[20] = new float[] { -0.469649f, 5.4764f, -20.04795f, -3.749951f };
            this.obstacles[21] = new float[] { 13.983176f, 19.9003f, -26.4259f, -14.61519f };
            this.obstacles[22] = new float[] { 5.40993f, 28.0f, -33.0f, -27.9969f };
            this.obstacles[23] = new float[] { 7.016202f, 19.9163f, -13.0651f, -3.753237f };
            this.obstacles[24] = new float[] { 7.016202f, 12.409275f, -20.01065f, -12.691f };
            this.obstacles[25] = new float[] { -0.455858f, 12.44312f, -26.417f, -21.77359f };
            this.obstacles[26] = new float[] { -0.455858f, 3.92976f, -31.35604f, -26.0f };
            this.obstacles[27] = new float[] { 27.6884f, 53.0f, -34.0f, 24.1927f };
            this.obstacles[28] = new float[] { 27.6884f, 50.6252f, 25.79134f, 30.21215f };
            this.turnPoints = new float[29][2];
            this.turnPoints[0] = new float[] { 0.696f, 27.9f };
            this.turnPoints[1] = new float[] { -14.8852f, 27.7523f };
            this.turnPoints[2] = new float[] { 4.1296f, 28.681f };
            this.turnPoints[3] = new float[] { 20.553f, 27.7337f };
            this.turnPoints[4] = new float[] { -14.10148f, 19.83551f };
            this.turnPoints[5] = new float[] { -4.05243f, 21.42224f };
            this.turnPoints[6] = new float[] { 4.68034f, 20.59314f };
            this.turnPoints[7] = new float[] { 19.01125f, 22.17546f };
            this.turnPoints[8] = new float[] { -26.412f, 7.0652f };
            this.turnPoints[9] = new float[] { -13.6108f, 8.1384f };
            this.turnPoints[10] = new float[] { -18.62394f, 0.1322f };
            this.turnPoints[11] = new float[] { -3.9203f, 8.3907f };
            this.turnPoints[12] = new float[] { -8.44024f, 1.61506f };
            this.turnPoints[13] = new float[] { -8.26514f, -5.9742f };
            this.turnPoints[14] = new float[] { -18.067f, -9.4148f };
            this.turnPoints[15] = new float[] { -4.13862f, -12.187f };
            this.turnPoints[16] = new float[] { -18.0404f, -15.907f };
            this.turnPoints[17] = new float[] { -12.063f, -27.43871f };
            this.turnPoints[18] = new float[] { 7.96665f, 5.72636f };
            this.turnPoints[19] = new float[] { 23.5381f, -7.80323f };
            this.turnPoints[20] = new float[] { 2.5552f, -13.3f };
            this.turnPoints[21] = new float[] { 17.4197f, -21.6584f };
            this.turnPoints[22] = new float[] { 16.1833f, -30.90991f };
            this.turnPoints[23] = new float[] { 13.6665f, -8.273f };
            this.turnPoints[24] = new float[] { 9.6338f, -16.821f };
            this.turnPoints[25] = new float[] { 6.4795f, -24.3989f };
            this.turnPoints[26] = new float[] { 1.60633f, -29.0128f };
            this.turnPoints[27] = new float[] { 32.8909f, 6.5963f };
            this.turnPoints[28] = new float[] { 40.0231f, 27.9693f };
        }
        // One frame is drawn before the loop starts, so the canvas shows the scene and HUD while
        // the thread is starting.
        this.render();
        // The loop runs on its own thread; run records that thread in gameThread before looping.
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
            // The read and the write of gameThread happen together under the canvas lock, so each
            // new loop thread learns which thread it replaces.
            final Thread previous;
            synchronized (this) {
                previous = this.gameThread;
                this.gameThread = Thread.currentThread();
            }
            // Joining waits until the older loop has left its while loop, which it does because
            // gameThread no longer names it or because stopped was set when pausing.
            if (previous != null && previous != Thread.currentThread()) {
                previous.join();
            }
            // A thread whose gameThread entry has been taken over leaves after its current frame,
            // even if stopped has been cleared again.
            while (!this.stopped && this.gameThread == Thread.currentThread()) {
                // startTime covers the whole frame, including the fixed 100 ms sleep near the end.
                final long startTime = System.currentTimeMillis();
                ++this.frameCount;
                int keyStates;
                // Any key state other than UP alone, including UP together with LEFT or RIGHT,
                // first lets speed decay using the accel left from the previous frame: forward
                // speed loses half of it, reverse speed faster than -0.01 gains a third, and
                // anything from -0.01 to 0 snaps to 0. Example: at 0.4 with accel 0.01 and no key,
                // speed becomes 0.395.
                if ((keyStates = this.getKeyStates()) != UP_PRESSED) {
                    if (this.speed > 0.0f) {
                        this.speed -= this.accel / 2.0f;
                    }
                    else if (this.speed < -0.01) {
                        this.speed += this.accel / 3.0f;
                    }
                    else {
                        this.speed = 0.0f;
                    }
                }
                // accel is chosen from the current speed: 0.02 below 0.15, 0.015 below 0.3, 0.01
                // below 0.48, 0.0075 below 0.7, 0.005 below 0.98, and 0 from 0.98 on, so holding
                // UP cannot push forward speed past about 0.985. Negative speeds fall in the first
                // band.
                if (this.speed < 0.15) {
                    this.accel = this.maxAccel * 2.0f;
                }
                else if (this.speed < 0.3) {
                    this.accel = this.maxAccel * 1.5f;
                }
                else if (this.speed < 0.48) {
                    this.accel = this.maxAccel;
                }
                else if (this.speed < 0.7) {
                    this.accel = this.maxAccel * 0.75f;
                }
                else if (this.speed < 0.98) {
                    this.accel = this.maxAccel * 0.5f;
                }
                else {
                    this.accel = 0.0f;
                }
                // The speed sprite shows one frame per 0.1 of speed, from frame 0 below 0.1 up to
                // frame 9 above 0.9; reverse speeds show frame 0.
                if (this.speed < 0.1) {
                    this.speedSprite.setFrame(0);
                }
                else if (this.speed < 0.2) {
                    this.speedSprite.setFrame(1);
                }
                else if (this.speed < 0.3) {
                    this.speedSprite.setFrame(2);
                }
                else if (this.speed < 0.4) {
                    this.speedSprite.setFrame(3);
                }
                else if (this.speed < 0.5) {
                    this.speedSprite.setFrame(4);
                }
                else if (this.speed < 0.6) {
                    this.speedSprite.setFrame(5);
                }
                else if (this.speed < 0.7) {
                    this.speedSprite.setFrame(6);
                }
                else if (this.speed < 0.8) {
                    this.speedSprite.setFrame(7);
                }
                else if (this.speed < 0.9) {
                    this.speedSprite.setFrame(8);
                }
                else if (this.speed > 0.9) {
                    this.speedSprite.setFrame(9);
                }
                // The timer gauge runs down every 500 frames; time is up after six steps.
                switch (this.frameCount / 500) {
                    case 0: {
                        this.timerSprite.setFrame(5);
                        break;
                    }
                    case 1: {
                        this.timerSprite.setFrame(4);
                        break;
                    }
                    case 2: {
                        this.timerSprite.setFrame(3);
                        break;
                    }
                    case 3: {
                        this.timerSprite.setFrame(2);
                        break;
                    }
                    case 4: {
                        this.timerSprite.setFrame(1);
                        break;
                    }
                    case 5: {
                        this.timerSprite.setFrame(0);
                        break;
                    }
                    // Time is up once frameCount reaches 3000. stopped ends the loop only after
                    // this frame, so the rest of the frame still runs; the 2 s sleep holds this
                    // thread before fuel, 2 and 3 are passed to displayGameOverScreen, while
                    // checkCollisions passes 3 and 3 when health runs out.
                    case 6: {
                        this.stopped = true;
                        Thread.sleep(2000L);
                        this.midlet.displayGameOverScreen(this.fuel, 2, 3);
                        // gameOver makes the end of this frame drop the scene references.
                        this.gameOver = true;
                        System.gc();
                        break;
                    }
                }
                // The camera uses heading, sinHeading and cosHeading from the previous frame,
                // since steering updates them only further down. Adding the lookAhead terms puts
                // it 1.8 units behind the car, because forward motion subtracts those same terms,
                // and 0.3 above it.
                final float camX = this.posx + this.lookAhead * this.sinHeading;
                final float camY = this.posy + 0.3f;
                final float camZ = this.posz + this.lookAhead * this.cosHeading;
                this.camera.setTranslation(camX, camY, camZ);
                // Rotating the camera by heading about Y turns its default -Z view direction to
                // (-sin, 0, -cos), which is the direction in which the car moves.
                this.camera.setOrientation(this.heading, 0.0f, 1.0f, 0.0f);
                // LEFT raises the heading and RIGHT lowers it. Going forward below 0.2, the
                // car turns 5° a frame; faster, it turns 7 + 3 × speed degrees, e.g. 8.5° at 0.5.
                // Reversing faster than -0.03 turns 8° the opposite way, and between -0.03 and 0
                // steering does nothing.
                if ((keyStates & LEFT_PRESSED) != 0) {
                    if (this.speed > 0.0f) {
                        if (this.speed < 0.2f) {
                            this.heading += 5.0f;
                        }
                        else {
                            this.heading += this.speed * 3.0f;
                            this.heading += 7.0f;
                        }
                    }
                    else if (this.speed < -0.03f) {
                        this.heading -= 8.0f;
                    }
                }
                else if ((keyStates & RIGHT_PRESSED) != 0) {
                    if (this.speed > 0.0f) {
                        if (this.speed < 0.2f) {
                            this.heading -= 5.0f;
                        }
                        else {
                            this.heading -= this.speed * 3.0f;
                            this.heading -= 7.0f;
                        }
                    }
                    else if (this.speed < -0.03f) {
                        this.heading += 8.0f;
                    }
                }
                // Sine and cosine are computed once per frame, right after steering, and are used
                // for this frame's movement, collision pushes and lights and for next frame's
                // camera.
                this.sinHeading = (float)Math.sin(Math.toRadians(this.heading));
                this.cosHeading = (float)Math.cos(Math.toRadians(this.heading));
                // UP adds accel after any decay above. With UP held together with a turn key the
                // decay still applies, so the net gain is accel minus half the previous accel; at
                // speed 0.5 with accel 0.0075 that is +0.00375 a frame.
                if ((keyStates & UP_PRESSED) != 0) {
                    this.speed += this.accel;
                }
                else {
                    // DOWN while moving forward brakes by 0.05 a frame (five times maxAccel) on
                    // top of the decay, so from 0.5 the car is at or below 0 within ten frames.
                    if ((keyStates & DOWN_PRESSED) != 0) {
                        if (this.speed > 0.0f) {
                            this.speed -= this.maxAccel * 5.0f;
                        }
                        else if (this.speed * 100.0f > -30.0f) {
                            this.speed -= this.accel;
                        }
                    }
                }
                // Forward motion runs along (-sin, -cos): at heading 0 the car moves towards -Z,
                // and at heading 90 with speed 0.5 posx drops by 0.5 per frame.
                this.posz -= this.speed * this.cosHeading;
                this.posx -= this.speed * this.sinHeading;
                this.carGroup.setTranslation(this.posx, this.posy, this.posz);
                // The car model is turned 90° less than heading. setOrientation replaces the
                // previous orientation, so the 10° tilts from postRotate below last only until the
                // next frame.
                this.carGroup.setOrientation(this.heading - 90.0f, 0.0f, 1.0f, 0.0f);
                // collision marks a clamp at the outer box or a crash deep inside an inner box,
                // and it triggers the shared health loss and stop further down.
                int collision = 0;
                if (this.posx < this.obstacles[0][0] || this.posx > this.obstacles[0][1] || this.posz > this.obstacles[0][3] || this.posz < this.obstacles[0][2]) {
                    System.out.println("...............Boundry");
                    // Up to 0.2 outside a side of the outer box, the car model is tilted 10° about
                    // a horizontal axis built from the heading; the X and Z sides are checked
                    // separately, so a corner can tilt on both axes.
                    if (this.posx > this.obstacles[0][1] && this.posx < this.obstacles[0][1] + 0.2f) {
                        this.carGroup.postRotate(10.0f, this.cosHeading, 0.0f, this.sinHeading);
                    }
                    else if (this.posx < this.obstacles[0][0] && this.posx > this.obstacles[0][0] - 0.2f) {
                        this.carGroup.postRotate(-10.0f, this.cosHeading, 0.0f, this.sinHeading);
                    }
                    if (this.posz < this.obstacles[0][2] && this.posz > this.obstacles[0][2] - 0.2f) {
                        this.carGroup.postRotate(10.0f, this.sinHeading, 0.0f, this.cosHeading);
                    }
                    else if (this.posz > this.obstacles[0][3] && this.posz < this.obstacles[0][3] + 0.2f) {
                        this.carGroup.postRotate(-10.0f, this.sinHeading, 0.0f, this.cosHeading);
                    }
                    // Beyond 0.25 outside, only the first side found in this else-if order is
                    // corrected: that coordinate is put back to 0.24 outside the edge and speed is
                    // zeroed. Example in area 0: posx -26.3 is below -26.023 - 0.25 = -26.273 and
                    // becomes -26.263. Because speed is already 0 when the shared collision step
                    // runs, a boundary clamp costs no health.
                    if (this.posx < this.obstacles[0][0] - 0.25f) {
                        this.posx = this.obstacles[0][0] - 0.25f;
                        this.posx += 0.01f;
                        this.speed = 0.0f;
                        collision = 1;
                        this.collided = true;
                        this.midlet.vibrate(10);
                    }
                    else if (this.posx > this.obstacles[0][1] + 0.25f) {
                        this.posx = this.obstacles[0][1] + 0.25f;
                        this.posx -= 0.01f;
                        this.speed = 0.0f;
                        collision = 1;
                        this.collided = true;
                        this.midlet.vibrate(10);
                    }
                    else if (this.posz < this.obstacles[0][2] - 0.25f) {
                        this.posz = this.obstacles[0][2] - 0.25f;
                        this.posz += 0.01f;
                        this.speed = 0.0f;
                        collision = 1;
                        this.collided = true;
                        this.midlet.vibrate(10);
                    }
                    else if (this.posz > this.obstacles[0][3] + 0.25f) {
                        this.posz = this.obstacles[0][3] + 0.25f;
                        this.posz -= 0.01f;
                        this.speed = 0.0f;
                        collision = 1;
                        this.collided = true;
                        this.midlet.vibrate(10);
                    }
                }
                // Inner boxes start at index 1, and a box counts only while the car is strictly
                // inside it.
                for (int i = 1; i < this.obstacles.length; ++i) {
                    if (this.posx > this.obstacles[i][0] && this.posx < this.obstacles[i][1] && this.posz < this.obstacles[i][3] && this.posz > this.obstacles[i][2]) {
                        // Within 0.2 of an inner edge the car is tilted as at the outer boundary,
                        // and any speed is trimmed by a tenth of accel, so the outer 0.25 band of
                        // each box slows the car without stopping it.
                        if (this.posx > this.obstacles[i][0] && this.posx < this.obstacles[i][0] + 0.2f) {
                            this.carGroup.postRotate(10.0f, this.cosHeading, 0.0f, this.sinHeading);
                        }
                        else if (this.posx < this.obstacles[i][1] && this.posx > this.obstacles[i][1] - 0.2f) {
                            this.carGroup.postRotate(-10.0f, this.cosHeading, 0.0f, this.sinHeading);
                        }
                        if (this.posz < this.obstacles[i][3] && this.posz > this.obstacles[i][3] - 0.2f) {
                            this.carGroup.postRotate(10.0f, this.sinHeading, 0.0f, this.cosHeading);
                        }
                        else if (this.posz > this.obstacles[i][2] && this.posz < this.obstacles[i][2] + 0.2f) {
                            this.carGroup.postRotate(-10.0f, this.sinHeading, 0.0f, this.cosHeading);
                        }
                        if (this.speed > 0.0f) {
                            this.speed -= this.accel / 10.0f;
                        }
                        else if (this.speed < -0.01) {
                            this.speed += this.accel / 10.0f;
                        }
                        // More than 0.25 inside on all four sides counts as a crash: the car is
                        // pushed 0.05 on both X and Z, away from the box's turn point on each
                        // axis. For example, with posx above and posz below turnPoints[i], posx
                        // rises and posz falls by 0.05. The push repeats every frame while the car
                        // stays that deep.
                        if (this.posx > this.obstacles[i][0] + 0.25f && this.posx < this.obstacles[i][1] - 0.25f && this.posz > this.obstacles[i][2] + 0.25f && this.posz < this.obstacles[i][3] - 0.25f) {
                            this.collided = true;
                            if (this.posx > this.turnPoints[i][0]) {
                                if (this.posz > this.turnPoints[i][1]) {
                                    this.posx += 0.05f;
                                    this.posz += 0.05f;
                                    collision = 1;
                                }
                                else {
                                    this.posx += 0.05f;
                                    this.posz -= 0.05f;
                                    collision = 1;
                                }
                            }
                            else {
                                if (this.posz > this.turnPoints[i][1]) {
                                    this.posx -= 0.05f;
                                    this.posz += 0.05f;
                                    collision = 1;
                                }
                                else {
                                    this.posx -= 0.05f;
                                    this.posz -= 0.05f;
                                    collision = 1;
                                }
                            }
                        }
                    }
                }
                // Health falls by ten times the absolute speed at the moment of impact, truncated
                // to int: 100 at speed 0.35 gives (int)96.5 = 96. Boundary clamps zero the speed
                // first, so only inner-box crashes cost health here.
                if (collision == 1) {
                    this.health = (int)(this.health - Math.abs(this.speed * 10.0f));
                    this.speed = 0.0f;
                    this.midlet.vibrate(10);
                }
                // arrowOffset is 0 (see loadModels), so the direction mesh hangs 0.7 up, directly
                // above the car.
                this.directionMesh.setTranslation(this.posx - this.arrowOffset * this.sinHeading, 0.7f, this.posz - this.arrowOffset * this.cosHeading);
                // Point the direction arrow at the current target.
                // targetPos still holds the marker position read in the previous frame, because it
                // is refreshed only after checkCollisions. On the first frame it is the origin.
                float arrowAngle = (float)Math.abs(DriveCanvas.arcsineDegrees((this.targetPos[0] - this.posx) / Math.sqrt((this.targetPos[0] - this.posx) * (this.targetPos[0] - this.posx) + (this.targetPos[2] - this.posz) * (this.targetPos[2] - this.posz))));
                // The absolute value returned by DriveCanvas.arcsineDegrees is moved into one of
                // four ranges by the signs of the offsets: a target at lower x and higher z gives
                // 180 - a, lower x and not higher z keeps a, equal or higher x with lower z gives
                // 360 - a, and otherwise a + 180.
                if (this.targetPos[0] < this.posx) {
                    if (this.posz < this.targetPos[2]) {
                        arrowAngle = 180.0f - arrowAngle;
                    }
                }
                else if (this.posz > this.targetPos[2]) {
                    arrowAngle = 360.0f - arrowAngle;
                }
                else {
                    arrowAngle += 180.0f;
                }
                this.directionMesh.setOrientation(arrowAngle, 0.0f, 1.0f, 0.0f);
                // The two side lights stay 60° on either side of the heading and move with the
                // car; the centre light points along the heading from the camera's spot behind the
                // car, 0.5 above the car's height.
                this.leftLight.setOrientation(this.heading + 60.0f, 0.0f, 1.0f, 0.0f);
                this.leftLight.setTranslation(this.posx, this.posy, this.posz);
                this.rightLight.setOrientation(this.heading - 60.0f, 0.0f, 1.0f, 0.0f);
                this.rightLight.setTranslation(this.posx, this.posy, this.posz);
                this.centerLight.setOrientation(this.heading, 0.0f, 1.0f, 0.0f);
                this.centerLight.setTranslation(this.posx + this.lookAhead * this.sinHeading, this.posy + 0.5f, this.posz + this.lookAhead * this.cosHeading);
                System.out.println(this.posx + " " + this.posy + " " + this.posz + " - " + this.speed);
                System.gc();
                // checkCollisions runs after the car's move, so its hit tests and pushes use this
                // frame's position; it may set targetReached, change health, and end the game.
                this.checkCollisions();
                // The marker's translation is read before this frame moves it again, so targetPos
                // and the targetDistance shown on the HUD trail the target vehicle by one frame.
                this.arrowGroup.getTranslation(this.targetPos);
                this.targetDistance = (float)Math.sqrt((this.posx - this.targetPos[0]) * (this.posx - this.targetPos[0]) + (this.posz - this.targetPos[2]) * (this.posz - this.targetPos[2]));
                // A reached target pays 500 fuel and switches to a different vehicle; the 100 ms
                // sleep lengthens this frame.
                if (this.targetReached) {
                    this.targetReached = false;
                    try {
                        Thread.sleep(100L);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    this.fuel += 500;
                    this.targetIndex = this.pickNextTarget();
                    this.arrowGroup.setTranslation(this.vehicles[this.targetIndex].posX, 2.01f, this.vehicles[this.targetIndex].posZ);
                }
                // If the current target vehicle has left the outer box, another one is picked;
                // only one new pick is made per frame, so a second out-of-bounds choice is handled
                // next frame.
                if (this.vehicles[this.targetIndex].posX < this.obstacles[0][0] || this.vehicles[this.targetIndex].posX > this.obstacles[0][1] || this.vehicles[this.targetIndex].posZ > this.obstacles[0][3] || this.vehicles[this.targetIndex].posZ < this.obstacles[0][2]) {
                    this.targetIndex = this.pickNextTarget();
                }
                // The marker follows the target vehicle every frame at height 2.01, offset 0.8
                // towards -Z, and this replaces the placement made in the reached-target branch.
                this.arrowGroup.setTranslation(this.vehicles[this.targetIndex].posX, 2.01f, this.vehicles[this.targetIndex].posZ - 0.8f);
                // render draws this frame before the station checks, so a refuel or repair shows
                // up in the next frame's HUD.
                this.render();
                // Refuel station: once the timer is low, standing still here resets it for a fee.
                // Timer frames 2 to 0 show from frame 1500 on, so the refuel is offered only in
                // the second half of the race. Stopping (speed 0 or reversing) within 1.0 of the
                // station in area 0, or within 0.9 in the others, sets frameCount back to 1, which
                // refills the timer, at a cost of refillAmount (1000). Fuel only has to be above
                // 0, so 500 still buys a full timer and is then clamped to 0. The 1 s sleep
                // freezes the game during the refill.
                if (this.timerSprite.getFrame() <= 2) {
                    if (this.area == 0) {
                        if (Math.sqrt((this.posx - -13.745f) * (this.posx - -13.745f) + (this.posz - 23.6f) * (this.posz - 23.6f)) <= 1.0 && this.speed <= 0.0f) {
                            if (this.fuel > 0) {
                                System.out.println("-------------refil-------------");
                                this.frameCount = 1;
                                this.fuel -= this.refillAmount;
                                try {
                                    Thread.sleep(1000L);
                                }
                                catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (this.fuel < 0) {
                                this.fuel = 0;
                            }
                        }
                    }
                    else if (this.area == 1) {
                        if (Math.sqrt((this.posx - -5.27f) * (this.posx - -5.27f) + (this.posz - -2.481f) * (this.posz - -2.481f)) <= 0.9f && this.speed <= 0.0f) {
                            if (this.fuel > 0) {
                                System.out.println("-------------refil-------------");
                                this.frameCount = 1;
                                this.fuel -= this.refillAmount;
                                try {
                                    Thread.sleep(1000L);
                                }
                                catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (this.fuel < 0) {
                                this.fuel = 0;
                            }
                        }
                    }
                    else if (this.area == 2 && Math.sqrt((this.posx - 19.62f) * (this.posx - 19.62f) + (this.posz - -2.001f) * (this.posz - -2.001f)) <= 0.9f && this.speed <= 0.0f) {
                        if (this.fuel > 0) {
                            System.out.println("-------------refil-------------");
                            this.frameCount = 1;
                            this.fuel -= this.refillAmount;
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (this.fuel < 0) {
                            this.fuel = 0;
                        }
                    }
                }
                // Repair station: when badly damaged, standing still here restores health for a fee.
                // Below 50 health, stopping within the same radii of the repair point sets health
                // to exactly 75 at a cost of repairAmount (1000). The same fuel rule and 1 s pause
                // apply as for refuelling.
                if (this.health < 50) {
                    if (this.area == 0) {
                        if (Math.sqrt((this.posx - -18.76f) * (this.posx - -18.76f) + (this.posz - 11.311f) * (this.posz - 11.311f)) <= 1.0 && this.speed <= 0.0f) {
                            if (this.fuel > 0) {
                                System.out.println("-------------damage fil-------------");
                                this.health = 75;
                                this.fuel -= this.repairAmount;
                                try {
                                    Thread.sleep(1000L);
                                }
                                catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (this.fuel < 0) {
                                this.fuel = 0;
                            }
                        }
                    }
                    else if (this.area == 1) {
                        if (Math.sqrt((this.posx - 2.972f) * (this.posx - 2.972f) + (this.posz - -0.5664f) * (this.posz - -0.5664f)) <= 0.9f && this.speed <= 0.0f) {
                            if (this.fuel > 0) {
                                System.out.println("-------------damage fil-------------");
                                this.health = 75;
                                this.fuel -= this.repairAmount;
                                try {
                                    Thread.sleep(1000L);
                                }
                                catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (this.fuel < 0) {
                                this.fuel = 0;
                            }
                        }
                    }
                    else if (this.area == 2 && Math.sqrt((this.posx - 19.27172f) * (this.posx - 19.27172f) + (this.posz - -12.843f) * (this.posz - -12.843f)) <= 0.9f && this.speed <= 0.0f) {
                        if (this.fuel > 0) {
                            System.out.println("-------------damage fil-------------");
                            this.health = 75;
                            this.fuel -= this.repairAmount;
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (this.fuel < 0) {
                            this.fuel = 0;
                        }
                    }
                }
                // Each frame sleeps 100 ms. Because that sleep is counted in timeSpent, the
                // shorter wait is reached only if the sleep returns early; otherwise the thread
                // yields. Each frame therefore takes roughly 100 ms or more, and the 3000 frames
                // before time-out last at least about 300 s.
                Thread.sleep(100L);
                final long timeSpent = System.currentTimeMillis() - startTime;
                if (timeSpent < 30L) {
                    // Object.wait must be called while holding this object's monitor, or it throws
                    // IllegalMonitorStateException; this is the same lock run uses when swapping
                    // gameThread.
                    synchronized (this) {
                        this.wait(30L - timeSpent);
                    }
                }
                else {
                    Thread.yield();
                }
                // After a game over the scene references are dropped, and the loop then ends
                // because stopped was set together with gameOver.
                if (this.gameOver) {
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
            }
        }
        catch (Exception ex) {
            // Any exception, including InterruptedException from the sleeps or the join, ends this
            // loop thread after its stack trace is printed.
            ex.printStackTrace();
        }
    }

    /**
     * Loads the player car, the target marker and the direction arrow from separate M3G files,
     * detaches each node from its file's world and adds it to world, which must already be set.
     * Each load has its own try, so a failed file is reported and the others are still attempted.
     */
    private void loadModels() {
        final float[] carPosition = new float[3];
        try {
            this.loadedWorld = (World)Loader.load("/Images/Vehical/car.m3g")[0];
            // The car node is looked up by its M3G user ID. It is removed from the loaded world
            // first because an M3G node can have only one parent, and addChild rejects a node that
            // already has one.
            this.carGroup = (Group)this.loadedWorld.find(38);
            this.loadedWorld.removeChild(this.carGroup);
            this.loadedWorld = null;
            this.world.addChild(this.carGroup);
            // Scale 0.5 is applied on top of the scale stored in the file, and the start
            // translation then depends on area.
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
            ex.printStackTrace();
        }
        try {
            this.loadedWorld = (World)Loader.load("/Images/object/arrow.m3g")[0];
            this.arrowGroup = (Group)this.loadedWorld.find(18);
            this.loadedWorld.removeChild(this.arrowGroup);
            this.loadedWorld = null;
            this.world.addChild(this.arrowGroup);
            // The marker starts at y -20, far below the car's height of 0.13, until run first
            // moves it onto the target vehicle; it is scaled to 0.14 × 0.4 × 0.14.
            this.arrowGroup.setTranslation(-25.67f, -20.0f, 36.16f);
            this.arrowGroup.scale(0.14f, 0.4f, 0.14f);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            this.loadedWorld = (World)Loader.load("/Images/object/directionArrow.m3g")[0];
            this.directionMesh = (Mesh)this.loadedWorld.find(11);
            this.loadedWorld.removeChild(this.directionMesh);
            this.loadedWorld = null;
            this.world.addChild(this.directionMesh);
            this.directionMesh.setTranslation(-25.67f, 2.01f, 36.16f);
            this.directionMesh.scale(0.14f, 0.2f, 0.14f);
            // scale multiplies the current scale, so the two calls leave the mesh at 0.07 × 0.34 ×
            // 0.0462.
            this.directionMesh.scale(0.5f, 1.7f, 0.33f);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // posx and posz start at the car's translation, which is the area's start point; posy is
        // fixed at the 0.13 used by every start point and vehicle.
        this.carGroup.getTranslation(carPosition);
        this.posx = carPosition[0];
        this.posy = 0.13f;
        this.posz = carPosition[2];
        // posx and posz were just copied from carPosition, so this distance is 0 and run places
        // the direction mesh straight above the car.
        this.arrowOffset = (float)Math.sqrt((carPosition[0] - this.posx) * (carPosition[0] - this.posx) + (carPosition[2] - this.posz) * (carPosition[2] - this.posz));
        System.gc();
    }

    /**
     * Draws the 3D world first, then overlays the smoke, gauges, text, health bar and minimap with
     * the same Graphics, and shows everything with flushGraphics. It is called once by the
     * constructor and once per frame by run.
     */
    private void render() throws IOException {
        try {
            // bindTarget and releaseTarget are paired through finally, so the Graphics is freed
            // for 2D drawing even when rendering throws; rendering errors are discarded.
            this.graphics3D.bindTarget(this.graphics);
            this.graphics3D.render(this.world);
        }
        catch (Exception ex) {}
        finally {
            this.graphics3D.releaseTarget();
        }
        // Smoke animation after a hit, advancing every second frame.
        if (this.collided) {
            // smokeFrame is raised before drawing, so after the first hit image 2 shows for two
            // calls, then image 3 for two, then image 3 drawn 10 px lower for two, before
            // smokeFrame 4 resets the effect. The reset leaves smokeToggle false, so the next hit
            // starts by drawing image 1. Each image is loaded from resources on every call.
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
                        // The smoke is centred horizontally, 20 px above the bottom edge.
                        this.graphics.drawImage(Image.createImage("/Images/object/smoke/1.png"), this.screenWidth / 2, this.screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }
                    case 1: {
                        this.graphics.drawImage(Image.createImage("/Images/object/smoke/2.png"), this.screenWidth / 2, this.screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }
                    case 2: {
                        this.graphics.drawImage(Image.createImage("/Images/object/smoke/3.png"), this.screenWidth / 2, this.screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }
                    default: {
                        this.graphics.drawImage(Image.createImage("/Images/object/smoke/3.png"), this.screenWidth / 2, this.screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }
                }
            }
            else {
                this.collided = false;
                this.smokeFrame = 0;
            }
        }
        // The sprite frames were chosen in run, and painting them after the 3D render keeps them
        // on top of the scene.
        this.gaugeSprite.paint(this.graphics);
        this.speedSprite.paint(this.graphics);
        this.timerSprite.paint(this.graphics);
        // Fuel is shown as "rs" followed by the amount, speed as |speed × 100| truncated (0.47
        // shows 47), and the marker distance in whole units followed by "m".
        this.hud.drawText(3, "rs " + this.fuel, this.graphics, 3, this.getHeight() - 30);
        this.hud.drawText(6, " " + Math.abs((int)(this.speed * 100.0f)), this.graphics, this.getWidth() - 35, this.getHeight() - 14);
        this.hud.drawText(6, "target " + (int)this.targetDistance + "m", this.graphics, 40, this.getHeight() - 40);
        // The clip is reset to the full screen before the health bar and minimap, so a clip left
        // by the drawing above cannot cut them off.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The health bar is health pixels wide and 4 high near the bottom-left corner and turns
        // red below 25; at 75 health it is 75 px wide and drawn in the current colour.
        if (this.health < 25) {
            this.graphics.setColor(0xFF0000);
            this.graphics.fillRect(3, this.getHeight() - 10, this.health, 4);
            this.graphics.setColor(0xFFFFFF);
        }
        else {
            this.graphics.fillRect(3, this.getHeight() - 10, this.health, 4);
        }
        // Minimap with the player's and the target's positions.
        if (this.area == 0) {
            // In area 0 the map shows world X and Z at half scale around the pixel origin (15,
            // height - 57); the start point (-24.96, 36.96) lands at about (2, height - 39).
            this.graphics.drawRect(2, this.screenHeight - 78, 27, 42);
            this.graphics.drawImage(Image.createImage("/Images/object/map1.png"), 2, this.screenHeight - 78, Graphics.TOP | Graphics.LEFT);
            // The player's square is drawn in whatever colour is current at this point, and the
            // target's square in red.
            this.graphics.drawRect((int)(15.0f + this.posx / 2.0f), (int)(this.screenHeight - 57 + this.posz / 2.0f), 2, 2);
            this.graphics.setColor(0xFF0000);
            this.graphics.drawRect((int)(15.0f + this.vehicles[this.targetIndex].posX / 2.0f), (int)(this.getHeight() - 57 + this.vehicles[this.targetIndex].posZ / 2.0f), 2, 2);
        }
        else if (this.area == 1) {
            // Areas 1 and 2 use two-thirds scale with origins at x 16 and 19; for example, area
            // 1's start (-3.73, 25.12) maps to about (13, height - 41).
            this.graphics.drawRect(2, this.screenHeight - 78, 29, 42);
            this.graphics.drawImage(Image.createImage("/Images/object/map2.png"), 2, this.screenHeight - 78, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawRect((int)(16.0f + this.posx * 2.0f / 3.0f), (int)(this.screenHeight - 57 + this.posz * 2.0f / 3.0f), 2, 2);
            this.graphics.setColor(0xFF0000);
            this.graphics.drawRect((int)(16.0f + this.vehicles[this.targetIndex].posX * 2.0f / 3.0f), (int)(this.getHeight() - 57 + this.vehicles[this.targetIndex].posZ * 2.0f / 3.0f), 2, 2);
        }
        else if (this.area == 2) {
            this.graphics.drawRect(2, this.screenHeight - 78, 35, 42);
            this.graphics.drawImage(Image.createImage("/Images/object/map3.png"), 2, this.screenHeight - 78, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawRect((int)(19.0f + this.posx * 2.0f / 3.0f), (int)(this.screenHeight - 57 + this.posz * 2.0f / 3.0f), 2, 2);
            this.graphics.setColor(0xFF0000);
            this.graphics.drawRect((int)(19.0f + this.vehicles[this.targetIndex].posX * 2.0f / 3.0f), (int)(this.getHeight() - 57 + this.vehicles[this.targetIndex].posZ * 2.0f / 3.0f), 2, 2);
        }
        // The last colour set carries into the next call, where the health bar at 25 or more and
        // the player's square are drawn with it.
        this.graphics.setColor(0xFFFFFF);
        this.graphics.setColor(232, 232, 232);
        this.flushGraphics();
    }

    // Picks a random vehicle other than the current target.
    private int pickNextTarget() {
        // The old target is kept as lastTargetIndex, which checkCollisions handles separately. The
        // draw repeats until it differs from the old target, so it ends only when there are at
        // least two vehicles; each area creates three or four, and with four each draw succeeds
        // with chance 3/4.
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
     * Moves the traffic and tests it against the car; run calls it once per frame after the car
     * has moved. It updates health, pushes the car back, marks targetReached, and ends the game
     * when health drops below 0.
     */
    private void checkCollisions() throws InterruptedException {
        int collision = 0;
        for (int i = 0; i < this.vehicles.length; ++i) {
            // The previous target is not passed to moveAndCollide; it is only tested with a box of
            // ±0.15 around it, which costs a flat 5 health and pushes the car 0.2 back against its
            // heading.
            if (i == this.lastTargetIndex) {
                if (this.vehicles[i].posX + 0.15f > this.posx && this.vehicles[i].posX - 0.15f < this.posx && this.vehicles[i].posZ + 0.15f > this.posz && this.vehicles[i].posZ - 0.15f < this.posz) {
                    collision = 1;
                    this.health -= 5;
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
                // Hitting the current target is how it is reached; run then pays 500 fuel and
                // chooses the next one.
                if (i == this.targetIndex) {
                    this.targetReached = true;
                }
                this.midlet.vibrate(10);
            }
        }
        // Any hit adds a loss of 20 × |speed|, twice the rate used for obstacle crashes in run; a
        // hit at 0.6 costs 12, after which speed is 0.
        if (collision == 1) {
            this.health = (int)(this.health - Math.abs(this.speed * 20.0f));
            this.speed = 0.0f;
            this.midlet.vibrate(10);
        }
        // Health of exactly 0 keeps the game running, and only a negative value ends it: after a 2
        // s pause fuel, 3 and 3 go to the midlet. The rest of run's frame still executes before
        // the loop ends.
        if (this.health < 0) {
            this.stopped = true;
            Thread.sleep(2000L);
            this.midlet.displayGameOverScreen(this.fuel, 3, 3);
            this.gameOver = true;
            System.gc();
        }
    }

    /**
     * Loads an M3G file and returns its first object as an Image2D, or null when loading, indexing
     * or the cast fails, so callers must handle null.
     */
    private static Image2D loadImage(final String path) {
        Image2D result = null;
        try {
            result = (Image2D)Loader.load(path)[0];
        }
        catch (Exception ex) {
            System.out.println("Cannot make image from " + path);
        }
        return result;
    }

    /**
     * Soft-key handling: -11 stops the game and drops the scene, -7 toggles pause, and -6 while
     * paused drops the scene and calls backToMenu(0).
     */
    protected final void keyPressed(final int keyCode) {
        System.out.println("key presed   " + keyCode);
        // -11 sets stopped and drops the scene references without calling the midlet; run leaves
        // its loop at the next check.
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
        // Entering pause draws a static pause screen over the last frame and flushes it. stopped
        // is set first, so the loop thread does not draw over the screen once its current frame is
        // done.
        if (keyCode == -7) {
            if (!this.paused) {
                // Setting stopped ends the running loop after its current frame. Resuming starts a
                // fresh thread, which takes over once that one has returned.
                this.stopped = true;
                this.paused = true;
                this.graphics.setColor(0);
                try {
                    this.graphics.drawImage(Image.createImage("/Images/screen.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                // The pause screen uses system fonts: large bold for PAUSE, and small plain for
                // the soft-key hints, "Continue" at the right and "Exit" at the left.
                this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                this.graphics.drawString("PAUSE", this.getWidth() / 2 - 20, this.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.graphics.drawString("Continue", this.getWidth() - 30, this.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawString("Exit", 0, this.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
                this.flushGraphics();
                this.graphics.setColor(0xFFFFFF);
            }
            else {
                // Resuming clears both flags and then starts a new thread, whose run waits for the
                // old loop to finish before its own loop begins.
                this.stopped = false;
                this.paused = false;
                new Thread(this).start();
            }
        }
        // -6 acts only while paused; because stopped is already set, it drops the scene references
        // before handing control back to the midlet.
        if (this.paused) {
            if (keyCode == -6) {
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
                this.midlet.backToMenu(0);
            }
        }
    }
}

/*
 * Runs one session of a 3D taxi driving game on an M3G scene. The constructor loads a map world,
 * lights, HUD sprites, the car, passenger and arrow models, traffic, a list of places and
 * rectangular collision zones, then starts a PollingTask thread and the frame loop. Each pass of
 * run reads keys, updates speed, heading and position, resolves boundary, building and vehicle
 * contact, handles pickups and drop-offs along the route, and calls render. A peer device shares
 * the game over the input and output streams: the server builds the route and sends it, sendState
 * writes this car's position, and receiveUpdate applies the peer's messages. The flags stopped,
 * paused and finished coordinate the frame loop, the key handler and the link, and shutdown closes
 * the link.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Implements Runnable so this same instance is the body of the frame-loop thread. A resume after a
 * pause starts another Thread on this object, and run hands control from the old loop to the new
 * one.
 */
public final class TaxiCanvas2 extends GameCanvas implements Runnable {
    
    /**
     * Graphics3D singleton; render binds it to the canvas Graphics for each 3D pass and releases
     * it in a finally block.
     */
    private Graphics3D graphics3D = null;
    
    private World world = null;
    private Camera camera = null;
    /**
     * Car yaw in degrees about the Y axis. It is not reduced modulo 360 and feeds the camera, the
     * lights, the car and the passenger orientation.
     */
    private float heading = 0;
    private Background background = null;
    private Light leftLight = null,centerLight = null;
    private Light rightLight = null;
    
    /**
     * Player car position in world units. Only X and Z change while driving; carY stays at the
     * ride height 0.13 set by loadModels or by the jail reset in handleCollisions.
     */
    private float carZ = 0;
    private float carY = 0,carX = 0;
    /**
     * Distance the camera trails behind the car along the heading vector; the centre light uses
     * the same offset.
     */
    private float cameraOffset = 1.8f;
    private Group car = null,passenger = null;
    private Group arrow = null;
    /**
     * Holds the passenger's translation, refreshed each frame after handleCollisions. The arrow
     * bearing uses the value from the previous frame, and the very first frame sees the zeros of
     * the new array.
     */
    private float[] targetPosition = null;
    private float distanceToTarget = 0;
    private Mesh directionArrow = null;
    /**
     * Per-frame speed step. run recomputes it from baseAcceleration every frame by speed tier, so
     * between frames it holds the tier of the last frame.
     */
    private float acceleration = 0.01f;
    /**
     * Reference step of 0.01 that the tiers multiply; braking removes five times this per frame.
     */
    private float baseAcceleration = acceleration;
    /**
     * Signed speed in world units per frame. Positive moves along minus the heading vector,
     * negative reverses, and the HUD shows its absolute value times 100.
     */
    private float speed = 0;
    private float arrowOffset;
    private float arrowAngle = 0;
    
    private int width, height;
    /**
     * Counts arrivals at the passenger. Odd counts are pickups and even counts are drop-offs,
     * which is how run decides whether to pay and where to put the passenger and the marker.
     */
    private int arrivalCount = 0;
    /**
     * Sine and cosine of heading, recomputed after the turn input each frame; the camera update
     * earlier in the frame still uses the previous frame's pair.
     */
    private float sinHeading;
    private float cosHeading;
    private Graphics graphics;
    
    private Sprite gaugesSprite;
    private Sprite speedGauge;
    private int frameCount = 0;
    
    private Sprite turnIndicator;
    /**
     * Ends the frame loop at its next check. Pause, finishRace, disconnected and shutdown set it;
     * resume clears it.
     */
    private boolean stopped;
    /**
     * Points of interest for the current map, built by setupRoute. Route entries and targetIndex
     * index into it, and each point's Y coordinate is used as world Z.
     */
    private TrackPoint[] places;
    private Vehicle[] vehicles;
    private Random random;
    /**
     * Index into places of the current goal. It starts at 0, which matches where loadModels puts
     * the first passenger.
     */
    private int targetIndex;
    /**
     * Money paid per whole unit of straight-line distance on a drop-off.
     */
    private int scorePerMeter = 10;
    private int money = 5000;
    /**
     * Health points. render draws it as a bar that many pixels wide, red below 25.
     */
    private int health = 100;
    private VehicleSprite[] trafficCars;
    private boolean soundEnabled;
    private int vehicleType;
    
    /**
     * Set by a traffic-car hit. For 10 seconds after penaltyStart, render shows the traffic cars
     * on the minimap with a countdown and blinking lamps, and handleCollisions can send the player
     * back to the start.
     */
    private boolean penaltyActive;
    private long penaltyStart = 0;
    /**
     * Advances once per render while a penalty runs; its value modulo 4 picks the lamp pattern.
     */
    private int blinkCounter = 0;
    /**
     * The peer's car model, moved only by receiveUpdate.
     */
    private Group otherCar = null;
    
    private InputStream audioStream;
    /**
     * Thread currently allowed to run the frame loop. It is volatile so a change made by another
     * thread is seen by the running loop at its next check.
     */
    private volatile Thread loopThread;
    /**
     * Number of trips asked for; the server builds a route of routeLength times two plus two
     * entries.
     */
    private int routeLength;
    /**
     * Set when the player's position falls inside a traffic car; handleCollisions takes 2 health
     * for it and clears it in the same call.
     */
    private boolean crashed;
    private boolean serverMode;
    /**
     * Place indices visited in order and consumed through routeIndex. The server generates it; the
     * client receives it in receiveUpdate.
     */
    private int[] route;
    private InputStream input;
    private OutputStream output;
    /**
     * Last position received from the peer, in whole units; used to place otherCar and to test
     * contact with it.
     */
    private float targetX;
    private float targetZ;
    private int routeIndex = 0;
    /**
     * Temporary holder for a freshly loaded model file, cleared after each node is taken from it.
     */
    private World loadedWorld;
    /**
     * Per-map rectangles as {minX, maxX, minZ, maxZ}. Entry 0 is the outer boundary the car must
     * stay inside, and every other entry is a blocked area the car is pushed out of.
     */
    private float[][] zones;
    /**
     * One {x, z} point per zone. A car deep inside zone i is pushed away from point i, quadrant by
     * quadrant; entry 0 is never read, because the boundary check does not push.
     */
    private float[][] zoneCenters;
    /**
     * Set on a frame with forward speed and a turn key, and cleared in the same frame after the
     * car model is tilted by 5 degrees. The left key sets turnRightPending and the right key sets
     * turnLeftPending.
     */
    private boolean turnRightPending;
    private boolean turnLeftPending;
    private boolean paused;
    /**
     * Set once the game is over. The frame loop then drops its scene references, and readInt and
     * disconnected use it to stay quiet about a link that was closed on purpose.
     */
    boolean finished = false;
    /**
     * Selects map 0, 1 or 2. Every per-map table in this class has exactly these three cases and
     * leaves its data unset for any other value.
     */
    private int mapIndex = 0;
    private BitmapFont textRenderer = new BitmapFont();
    private boolean showLabels;
    /**
     * Texture of the passenger model, found in its model file; each new pickup swaps its image for
     * one of four pictures.
     */
    private Texture2D passengerTexture;
    
    /**
     * Builds the whole scene before any frame runs, and the order matters. world must exist before
     * loadModels attaches to it, setupRoute must come before the first render because render reads
     * places[targetIndex], and zones must be filled before the loop thread reads them on its first
     * frame. A mapType outside 0 to 2 leaves world and the per-map tables null.
     */
    public TaxiCanvas2(RunMidlet midlet, InputStream in, OutputStream out, int routeLength, boolean serverMode, boolean soundEnabled, int vehicleType, int mapType, boolean showLabels) throws IOException
    {
        // Passing true suppresses key events for game-action keys, so steering is read only
        // through getKeyStates while keyPressed still receives other key codes.
        super(true);
        
        this.midlet = midlet;
        this.routeLength = routeLength;
        this.serverMode = serverMode;
        this.input = in;
        this.output = out;
        this.mapIndex = mapType;
        this.soundEnabled = soundEnabled;
        this.vehicleType = vehicleType;
        
        setFullScreenMode(true);
        graphics3D = Graphics3D.getInstance();
        // getGraphics returns the off-screen buffer that both the 3D pass and the HUD draw into;
        // flushGraphics copies it to the display.
        graphics = getGraphics();
        width = getWidth();
        height = getHeight();
        targetPosition = new float[3];
        this.showLabels = showLabels;
        random = new Random();
        
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        // loadImage returns null on any failure, which selects the plain colour fill below.
        Image2D backImage = loadImage("/Images/back1tex.png");
        
        // Background
        background = new Background();
        if (backImage != null) 
        {
            background.setImage(backImage);
            // Border mode on X and repeat mode on Y for the background image.
            background.setImageMode(Background.BORDER, Background.REPEAT);
        } 
        else 
        {
            background.setColor(0x00ADD8E6);
        }
        
        try 
        {
            // Loader.load returns every root object in the file, and the world is taken as the
            // first one. An IOException is only printed, which leaves world null and skips the
            // camera and light setup.
            if (mapIndex == 0) 
            {
                world = (World) Loader.load("/Images/map/Area1.m3g")[0];
            } 
            else if (mapIndex == 1) 
            {
                world = (World) Loader.load("/Images/map/Area2.m3g")[0];
            } 
            else if (mapIndex == 2) 
            {
                world = (World) Loader.load("/Images/map/Area3.m3g")[0];
            }
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
 
        // Camera and lights
        if (world != null) 
        {
            // The map file's own active camera is reused; only its projection and position are
            // overwritten here.
            camera = world.getActiveCamera();
            // 45-degree field of view with the screen's aspect ratio, a near plane of 0.1 and a
            // far plane of 15, so scenery more than 15 units from the camera is clipped.
            camera.setPerspective(45.0f, (float) width / (float) height, 0.1f, 15.0f);
            // carX, carY and carZ are still zero here because loadModels has not run yet; the
            // first frame of run moves the camera behind the car.
            camera.setTranslation(carX, carY + 0.3f, carZ + 0.5f);
            world.setBackground(background);
            
            // Three directional lights aimed 60 degrees left, straight ahead and 60 degrees right;
            // run re-aims them every frame to follow the heading.
            leftLight = new Light();
            leftLight.setMode(Light.DIRECTIONAL);
            leftLight.setColor(0x00FFFFF0);
            leftLight.setIntensity(6.0f);
            leftLight.preRotate(60, 0, 1, 0);
            world.addChild(leftLight);
            
            centerLight = new Light();
            centerLight.setMode(Light.DIRECTIONAL);
            centerLight.setColor(0x00FFFFF0);
            centerLight.setIntensity(6.0f);
            centerLight.preRotate(0, 0, 1, 0);
            world.addChild(centerLight);
            
            rightLight = new Light();
            rightLight.setMode(Light.DIRECTIONAL);
            rightLight.setColor(0x00FFFFF0);
            rightLight.setIntensity(6.0f);
            rightLight.preRotate(-60, 0, 1, 0);
            world.addChild(rightLight);
            
            System.gc();
        }
 
 // Gauges
gaugesSprite = new Sprite(Image.createImage("/Images/gauges.png"));
// Anchors the gauge panel to the bottom-right corner of the screen.
gaugesSprite.setPosition(width - gaugesSprite.getWidth(), height - gaugesSprite.getHeight());

// Sprite sheet of 50 by 40 pixel frames; run picks one from the speed each frame.
speedGauge = new Sprite(Image.createImage("/Images/arrors.png"), 50, 40);
speedGauge.setPosition(width - 42, height - 46);

// Sprite sheet of 30 by 20 pixel frames; run keeps it on frame 5.
turnIndicator = new Sprite(Image.createImage("/Images/arrore.png"), 30, 20);
turnIndicator.setPosition(width - 74, height - 20);
 
 // Models and route
loadModels();
 
 // Traffic vehicles for the map
if (mapIndex == 0) 
{
    // Each Vehicle gets the world, a model name, a start X, Y and Z and further numbers that the
    // Vehicle class interprets. The Y of 0.13 matches the player's ride height.
    vehicles = new Vehicle[4];
    vehicles[0] = new Vehicle(world, "bus", -25.562527f, 0.13f, -30.229437f, -91.513f, 0.8f, 2);
    vehicles[1] = new Vehicle(world, "lorry", -4.0930295f, 0.13f, 27.763506f, -90.27f, 0.8f, 2);
    vehicles[2] = new Vehicle(world, "bus", -24.954842f, 0.13f, 21.036312f, 179.84f, 0.8f, 3);
    vehicles[3] = new Vehicle(world, "lorry", -28.235504f, 0.13f, 40.141266f, -90.27f, 0.8f, 2);

    trafficCars = new VehicleSprite[1];
    // Each VehicleSprite is followed by a loadModel call. handleCollisions and render later read
    // its posX and posZ.
    trafficCars[0] = new VehicleSprite(world, "car", -25.57771f, 0.13f, 26.483572f, 0.5f, 179.423f);
    trafficCars[0].loadModel();
}
else if (mapIndex == 1) 
{
    vehicles = new Vehicle[3];
    vehicles[0] = new Vehicle(world, "bus", -18.376726f, 0.13f, -2.0628f, -91.513f, 0.8f, 2);
    vehicles[1] = new Vehicle(world, "lorry", 4.655457f, 0.13f, -27.53028f, 180f, 0.8f, 3);
    vehicles[2] = new Vehicle(world, "threewheel", 3.724064f, 0.13f, 34.48266f, 3.588f, 0.5f, 4);

    trafficCars = new VehicleSprite[2];
    trafficCars[0] = new VehicleSprite(world, "car", -5.70395f, 0.13f, 13.17775f, 0.5f, 179.35f);
    trafficCars[0].loadModel();
    trafficCars[1] = new VehicleSprite(world, "bike", -12.935681f, 0.13f, 9.642f, 0.5f, 0.00000f);
    trafficCars[1].loadModel();
}
else if (mapIndex == 2) 
{
    vehicles = new Vehicle[4];
    vehicles[0] = new Vehicle(world, "bus", -26.99f, 0.13f, -32.00f, -91.513f, 0.8f, 2);
    vehicles[1] = new Vehicle(world, "lorry", -23.08096f, 0.13f, 24.753363f, -90.27f, 0.8f, 2);
    vehicles[2] = new Vehicle(world, "bus", -0.9752418f, 0.13f, -27.816f, 179.84f, 0.8f, 3);
    vehicles[3] = new Vehicle(world, "threewheel", -1.718241f, 0.13f, 30.9575f, 3.588f, 0.5f, 4);

    trafficCars = new VehicleSprite[2];
    trafficCars[0] = new VehicleSprite(world, "car", -3.0007002f, 0.13f, 15.6527f, 0.5f, 179.423f);
    trafficCars[0].loadModel();
    trafficCars[1] = new VehicleSprite(world, "bike", 9.437098f, 0.13f, 25.4885f, 0.5f, 91.9952f);
    trafficCars[1].loadModel();
}

// In server mode setupRoute also writes the route to the peer, so the route is sent before the
// frame loop starts.
setupRoute();
render();
 
 // Building zones for the map
if (mapIndex == 0) 
{
    // On map 0 the outer boundary spans X from -26.023 to 28.5626 and Z from -42.9934 to 41.51.
    zones = new float[21][4];
    zones[0] = new float[]{-26.023f, 28.5626f, -42.9934f, 41.51f};
    zones[1] = new float[]{-24.7f, -15.9f, 22.4f, 39.98f};
    zones[2] = new float[]{-27.21f, -15.9f, 17.737f, 21.096f};
    zones[3] = new float[]{-14.69f, -4.428f, 22.4f, 39.98f};
    zones[4] = new float[]{-14.645f, -5.1826f, 16.121f, 21.04f};
    zones[5] = new float[]{-17.011f, -5.205f, 4.701f, 16.07f};
    zones[6] = new float[]{-2.918f, 28.802f, 29.069f, 41.75f};
    zones[7] = new float[]{-3.595f, 5.945333f, 6.248f, 27.4803f};
    zones[8] = new float[]{7.4824f, 24.374f, 6.248f, 27.5011f};
    zones[9] = new float[]{25.946f, 28.902f, 16.304f, 27.495f};
    zones[10] = new float[]{24.155f, 28.055f, 6.2925f, 14.763f};
    zones[11] = new float[]{-17.007f, 16.9968f, -14.5465f, 4.699f};
    zones[12] = new float[]{18.538f, 28.9025f, -11.163f, 4.699f};
    zones[13] = new float[]{-26.1336f, -24.294f, -43.574f, 17.9451f};
    zones[14] = new float[]{-22.72f, -18.56306f, 0.5562f, 16.0742f};
    zones[15] = new float[]{-22.72f, -18.56306f, -29.032f, -1.0468f};
    zones[16] = new float[]{-18.795f, -1.7945f, -29.032f, -15.8254f};
    zones[17] = new float[]{-0.23392f, 27.02488f, -29.032f, -12.496f};
    zones[18] = new float[]{-25.5f, -1.7835f, -43.2334f, -30.5995f};
    zones[19] = new float[]{-0.214954f, 15.2721f, -41.437f, -30.599f};
    zones[20] = new float[]{16.8943f, 28.9626f, -43.2334f, -30.599f};
 
    // Push reference points for the zones above, index for index.
    zoneCenters = new float[21][2];
    zoneCenters[0] = new float[]{-20.696f, 27.9f};
    zoneCenters[1] = new float[]{-20.696f, 27.9f};
    zoneCenters[2] = new float[]{-19.696f, 19.3f};
    zoneCenters[3] = new float[]{-8.99f, 35.57f};
    zoneCenters[4] = new float[]{-11.872f, 17.356f};
    zoneCenters[5] = new float[]{-12.108f, 12.594f};
    zoneCenters[6] = new float[]{12.697f, 37.525f};
    zoneCenters[7] = new float[]{3.225f, 14.3f};
    zoneCenters[8] = new float[]{15.237f, 15.463f};
    zoneCenters[9] = new float[]{28.024f, 21.316f};
    zoneCenters[10] = new float[]{25.19f, 8.96f};
    zoneCenters[11] = new float[]{-8.7702f, -8.327f};
    zoneCenters[12] = new float[]{23.764f, -4.6379f};
    zoneCenters[13] = new float[]{-26.26f, 1.708f};
    zoneCenters[14] = new float[]{-20.7732f, 12.016f};
    zoneCenters[15] = new float[]{-20.8979f, -9.8962f};
    zoneCenters[16] = new float[]{-8.1354f, -23.451f};
    zoneCenters[17] = new float[]{11.983f, -17.8269f};
    zoneCenters[18] = new float[]{-13.521f, -35.886f};
    zoneCenters[19] = new float[]{9.018f, -34.99f};
    zoneCenters[20] = new float[]{24.0675f, -36.3231f};
} 
else if (mapIndex == 1) 
{
    // Map 1 has 20 zones, with entry 0 again the outer boundary.
    zones = new float[20][4];
    zones[0] = new float[]{-20.0203f, 24.28805f, -31.537f, 32.7806f};
    zones[1] = new float[]{-18.5028f, -5.1244f, 13.04849f, 31.2265f};
    zones[2] = new float[]{-3.43737f, 3.554643f, 13.04849f, 31.2265f};
    zones[3] = new float[]{5.07695f, 24.28805f, 28.10925f, 31.2265f};
    zones[4] = new float[]{5.06036f, 22.7664f, 16.8696f, 26.4496f};
    zones[5] = new float[]{-20.3603f, -14.1461f, -4.9241f, 11.48579f};
    zones[6] = new float[]{-12.615f, -8.27081f, -0.853018f, 11.5318f};
    zones[7] = new float[]{-6.7155f, 3.525795f, -0.7859f, 11.5318f};
    zones[8] = new float[]{5.0769f, 13.772f, -0.7815f, 15.3915f};
    zones[9] = new float[]{15.3117f, 22.773f, -0.7815f, 15.3915f};
    zones[10] = new float[]{-6.7066f, 3.59049f, -20.285f, -2.31225f};
    zones[11] = new float[]{-12.604f, -8.2257f, -8.59726f, -2.31225f};
    zones[12] = new float[]{-18.5151f, -8.2257f, -20.273f, -6.6288f};
    zones[13] = new float[]{-22.0203f, 3.54047f, -33.537f, -21.807f};
    zones[14] = new float[]{5.0531f, 11.23068f, -20.2711f, -8.6816f};
    zones[15] = new float[]{5.0531f, 22.764f, -6.9773f, -2.27692f};
    zones[16] = new float[]{12.7534f, 22.764f, -14.641f, -5.402f};
    zones[17] = new float[]{12.7534f, 18.143f, -30.026f, -16.1464f};
    zones[18] = new float[]{19.6561f, 25.528f, -31.537f, -16.13249f};
    zones[19] = new float[]{5.034377f, 18.01f, -30.026f, -21.8172f};
 
    zoneCenters = new float[20][2];
    zoneCenters[0] = new float[]{0.696f, 27.9f};
    zoneCenters[1] = new float[]{-14.354f, 23.87f};
    zoneCenters[2] = new float[]{-1.1539f, 21.2795f};
    zoneCenters[3] = new float[]{14.92f, 31.96f};
    zoneCenters[4] = new float[]{15.45f, 21.544f};
    zoneCenters[5] = new float[]{-16.785f, 3.7002f};
    zoneCenters[6] = new float[]{-10.288f, 4.2652f};
    zoneCenters[7] = new float[]{-2.246f, 6.0733f};
    zoneCenters[8] = new float[]{10.525492f, 8.3133f};
    zoneCenters[9] = new float[]{18.8368f, 6.6613f};
    zoneCenters[10] = new float[]{0.85912f, -9.7133f};
    zoneCenters[11] = new float[]{-11.0817f, -5.026f};
    zoneCenters[12] = new float[]{-13.461f, -16.944f};
    zoneCenters[13] = new float[]{-6.6582f, -27.28386f};
    zoneCenters[14] = new float[]{7.0536f, -14.7354f};
    zoneCenters[15] = new float[]{9.987f, -4.80443f};
    zoneCenters[16] = new float[]{16.42f, -12.151f};
    zoneCenters[17] = new float[]{14.3923f, -20.395f};
    zoneCenters[18] = new float[]{23.77595f, -18.95039f};
    zoneCenters[19] = new float[]{10.029f, -27.0198f};
} 
else if (mapIndex == 2) 
{
    // Map 2 has 29 zones, with entry 0 again the outer boundary.
    zones = new float[29][4];
    zones[0] = new float[]{-26.751f, 52.3426f, -32.899f, 31.823f};
    zones[1] = new float[]{-21.3379f, -1.9531f, 25.8606f, 30.2551f};
    zones[2] = new float[]{-0.4672532f, 10.92456f, 25.8606f, 30.2551f};
    zones[3] = new float[]{12.4122f, 26.1034f, 25.8606f, 30.2551f};
    zones[4] = new float[]{-21.3576f, -8.4434f, 12.2238f, 24.108f};
    zones[5] = new float[]{-6.89345f, -1.9531f, 16.889f, 24.108f};
    zones[6] = new float[]{-0.4672532f, 10.92456f, 16.889f, 24.108f};
    zones[7] = new float[]{12.4586f, 26.08195f, 16.889f, 24.108f};
    zones[8] = new float[]{-27.751f, -22.8751f, -6.1053f, 33.823f};
    zones[9] = new float[]{-21.34783f, -8.435f, 5.77924f, 10.67468f};
    zones[10] = new float[]{-21.34783f, -16.67491f, -6.06718f, 7.0079f};
    zones[11] = new float[]{-6.8907f, -1.98637f, 0.365193f, 15.3195f};
    zones[12] = new float[]{-15.15653f, -2.0094f, 0.365193f, 4.24579f};
    zones[13] = new float[]{-15.15653f, -2.0094f, -11.477f, -1.1733f};
    zones[14] = new float[]{-25.189f, -3.72831f, -11.7877f, -7.61783f};
    zones[15] = new float[]{-7.80033f, -2.0094f, -16.14684f, -11.4877f};
    zones[16] = new float[]{-25.189f, -9.24224f, -19.68218f, -13.5213f};
    zones[17] = new float[]{-25.189f, -2.03426f, -31.3331f, -17.9335f};
    zones[18] = new float[]{-0.4812083f, 19.92632f, -2.218f, 15.298361f};
    zones[19] = new float[]{21.43129f, 28.0f, -33.0f, 15.298361f};
    zones[20] = new float[]{-0.469649f, 5.4764f, -20.04795f, -3.749951f};
    zones[21] = new float[]{13.983176f, 19.9003f, -26.4259f, -14.61519f};
    zones[22] = new float[]{5.40993f, 28.0f, -33.0f, -27.9969f};
    zones[23] = new float[]{7.016202f, 19.9163f, -13.0651f, -3.753237f};
    zones[24] = new float[]{7.016202f, 12.409275f, -20.01065f, -12.691f};
    zones[25] = new float[]{-0.455858f, 12.44312f, -26.417f, -21.77359f};
    zones[26] = new float[]{-0.455858f, 3.92976f, -31.35604f, -26.0f};
    zones[27] = new float[]{27.6884f, 53.0f, -34.0f, 24.1927f};
    zones[28] = new float[]{27.6884f, 50.6252f, 25.79134f, 30.21215f};
 
    zoneCenters = new float[29][2];
    zoneCenters[0] = new float[]{0.696f, 27.9f};
    zoneCenters[1] = new float[]{-14.8852f, 27.7523f};
    zoneCenters[2] = new float[]{4.1296f, 28.681f};
    zoneCenters[3] = new float[]{20.553f, 27.7337f};
    zoneCenters[4] = new float[]{-14.10148f, 19.83551f};
    zoneCenters[5] = new float[]{-4.05243f, 21.42224f};
    zoneCenters[6] = new float[]{4.68034f, 20.59314f};
    zoneCenters[7] = new float[]{19.01125f, 22.17546f};
    zoneCenters[8] = new float[]{-26.412f, 7.0652f};
    zoneCenters[9] = new float[]{-13.6108f, 8.1384f};
    zoneCenters[10] = new float[]{-18.62394f, 0.1322f};
    zoneCenters[11] = new float[]{-3.9203f, 8.3907f};
    zoneCenters[12] = new float[]{-8.44024f, 1.61506f};
    zoneCenters[13] = new float[]{-8.26514f, -5.9742f};
    zoneCenters[14] = new float[]{-18.067f, -9.4148f};
    zoneCenters[15] = new float[]{-4.13862f, -12.187f};
    zoneCenters[16] = new float[]{-18.0404f, -15.907f};
    zoneCenters[17] = new float[]{-12.063f, -27.43871f};
    zoneCenters[18] = new float[]{7.96665f, 5.72636f};
    zoneCenters[19] = new float[]{23.5381f, -7.80323f};
    zoneCenters[20] = new float[]{2.5552f, -13.3f};
    zoneCenters[21] = new float[]{17.4197f, -21.6584f};
    zoneCenters[22] = new float[]{16.1833f, -30.90991f};
    zoneCenters[23] = new float[]{13.6665f, -8.273f};
    zoneCenters[24] = new float[]{9.6338f, -16.821f};
    zoneCenters[25] = new float[]{6.4795f, -24.3989f};
    zoneCenters[26] = new float[]{1.60633f, -29.0128f};
    zoneCenters[27] = new float[]{32.8909f, 6.5963f};
    zoneCenters[28] = new float[]{40.0231f, 27.9693f};
}
 
 // Polling and the game loop
new Thread(new PollingTask(this)).start();
// loopThread is assigned before start, so run finds its own thread already stored and skips the
// join.
loopThread = new Thread(this);
loopThread.start();
}
    
    /**
     * Runs the frame loop until stopped is set or another thread takes over loopThread. Each pass
     * applies coasting friction, picks the acceleration tier, updates the gauge and camera,
     * applies turning and throttle, moves the car, resolves boundary and building contact, aims
     * the arrow and lights, runs handleCollisions and the arrival logic, then renders and paces
     * the frame to about 30 ms. Any exception ends the loop after being printed.
     */
    public final void run() 
    {
    	try
    	{
        // Constants
        final int REVERSE_MIN_SPEED = -30;

        // A loop started by a resume waits for the one it replaces to end: that one stops at its
        // next check.
        final Thread previous;
        // The swap is synchronized so that each new loop sees the thread it replaces. For the
        // first loop the constructor already stored this thread, so previous equals the current
        // thread and no join happens.
        synchronized (this)
        {
            previous = loopThread;
            loopThread = Thread.currentThread();
        }
        if (previous != null && previous != Thread.currentThread())
        {
            // join waits until the old thread leaves run; it exits because loopThread no longer
            // names it.
            previous.join();
        }
        while (!stopped && loopThread == Thread.currentThread()) 
        {
            long frameStart = System.currentTimeMillis();
            frameCount++;

            // Key handling
            final int keyStates = getKeyStates();
            
            
            // The test compares the whole key-state mask with UP_PRESSED alone, so friction
            // applies on every frame whose pressed set is anything other than the up key by
            // itself. It uses the step left by the previous frame: at a step of 0.01, forward
            // speed drops by 0.005 per frame and reverse speed rises by about 0.0033.
            if (keyStates != GameCanvas.UP_PRESSED) // Allow coasting only after letting go of up key
            {
                if (speed > 0) 
                {
                    speed -= acceleration / 2.0f;
                } 
                else if (speed < -0.01) 
                {
                    speed += acceleration / 3.0f;
                } 
                else 
                {
                    // Only speeds from -0.01 to 0 land here and snap to zero. A small positive
                    // speed such as 0.003 first goes to -0.002 through the branch above, and then
                    // snaps on the next frame.
                    speed = 0; // Fully stopped
                }
            }
            // Tiers from baseAcceleration 0.01: 0.02 below 0.15, 0.015 below 0.30, 0.01 below
            // 0.48, 0.0075 below 0.70, 0.005 below 0.98, and 0 from 0.98 up, which caps forward
            // speed near 0.98. Every negative speed falls in the first tier.
            if (speed < 0.15) 
            	{
                acceleration = baseAcceleration * 2.0f;
                 }
            else if (speed < 0.30) 
            {
                acceleration = baseAcceleration * 1.5f;
            } 
            else if (speed < 0.48) 
            {
                acceleration = baseAcceleration;
            } 
            else if (speed < 0.70) 
        			{
                acceleration = baseAcceleration * 0.75f;
        			}
            else if (speed < 0.98) 
            	{
                acceleration = baseAcceleration * 0.5f;
            	} 
            else 
            {
                acceleration = 0;
            }

            // Gauge update
            if (speed < 0.1) 
            {
                // The gauge frame is the tenths digit of speed: 0.35 gives frame 3, and any
                // reverse speed shows frame 0.
                speedGauge.setFrame(0);
            } 
            else if (speed < 0.2) 
            {
                speedGauge.setFrame(1);
            } 
            else if (speed < 0.3) 
            {
                speedGauge.setFrame(2);
            } 
            else if (speed < 0.4) 
            {
                speedGauge.setFrame(3);
            } 
            else if (speed < 0.5) 
            {
                speedGauge.setFrame(4);
            } 
            else if (speed < 0.6) 
            {
                speedGauge.setFrame(5);
            } 
            else if (speed < 0.7) 
            {
                speedGauge.setFrame(6);
            } 
            else if (speed < 0.8) 
            {
                speedGauge.setFrame(7);
            } 
            else if (speed < 0.9) 
            {
                speedGauge.setFrame(8);
            } 
            else if (speed > 0.9) 
            {
                speedGauge.setFrame(9);
            }

            // Update turn indicator gauge
            turnIndicator.setFrame(5);

            // Camera update
            camera.setTranslation(carX + cameraOffset * sinHeading, carY + 0.3f, carZ + cameraOffset * cosHeading);
            camera.setOrientation(heading, 0.0f, 1.0f, 0.0f);

            // Turn logic
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) 
            {
            	if (speed > 0)
            	{
            		if (speed < 0.2f)
                    {heading = heading + 5.0f;}
                    else{heading += speed * 3f;heading = heading + 5;}
                	turnRightPending = true;
            	}
            	else if (speed < -0.03f)// Triggered even when reversing
            	{
            		heading -= 5.0f;
            	}
            } 
            else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) 
            {
            	if (speed > 0)
            	{
            		if (speed < 0.2f){
                		heading = heading - 5.0f;
                	}else{heading -= speed * 3f;heading = heading -7;}
                turnLeftPending = true;
            	}
            	else if (speed < -0.03f)// Triggered even when reversing
            	{
            		heading += 8.0f;
            	}
            }

            // Heading calculations
            final double headingRad = Math.toRadians(heading);
            sinHeading = (float) Math.sin(headingRad);
            cosHeading = (float) Math.cos(headingRad);

            // Forward / brake / reverse
            if ((keyStates & GameCanvas.UP_PRESSED) != 0) 
            {
                speed += acceleration;
            } 
            else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) 
            {
            	if (speed > 0)// Apply brake if moving forward
            	{
                speed -= baseAcceleration * 5;
                }
            	else{
                if (speed * 100 > REVERSE_MIN_SPEED) 
                {
                    speed -= acceleration; // Reverse
                }
            		}
            } 

            // Movement update
            carZ -= speed * cosHeading;
            carX -= speed * sinHeading;
            car.setTranslation(carX, carY, carZ);            
           
            	// setOrientation replaces the whole rotation each frame, so the tilts that
            	// postRotate adds below last only until the next frame. The model is yawed 90
            	// degrees less than the camera heading.
            	car.setOrientation(heading-90, 0.0f, 1.0f, 0.0f);
            	
            // Adds a 5-degree lean toward the turn, for this frame only.
            if (turnRightPending) 
            {
                turnRightPending = false;
                car.setOrientation(heading- 90 + 5, 0.0f, 1.0f, 0.0f);
            } 
            else if (turnLeftPending) 
            {
                turnLeftPending = false;
                car.setOrientation(heading - 90 - 5, 0.0f, 1.0f, 0.0f);
            }

            // Local to this frame; handleCollisions keeps its own separate flag.
            boolean collisionDetected = false;

            // Boundary and building collision
            // Outer map boundary check (all maps)
            if (carX < zones[0][0] || carX > zones[0][1] || carZ > zones[0][3] || carZ < zones[0][2]) 
            {
                System.out.println("...............Boundry");

                // Within 0.2 units beyond an edge, the car model is tilted 10 degrees about an
                // axis built from the heading; setOrientation clears the tilt on the next frame.
                if (carX > zones[0][1] && carX < zones[0][1] + 0.2f) 
                {
                    car.postRotate(10.0f, cosHeading, 0, sinHeading);
                } 
                else if (carX < zones[0][0] && carX > zones[0][0] - 0.2f) 
                {
                    car.postRotate(-10.0f, cosHeading, 0, sinHeading);
                }

                if (carZ < zones[0][2] && carZ > zones[0][2] - 0.2f) 
                {
                    car.postRotate(10.0f, sinHeading, 0, cosHeading);
                } 
                else if (carZ > zones[0][3] && carZ < zones[0][3] + 0.2f) 
                {
                    car.postRotate(-10.0f, sinHeading, 0, cosHeading);
                }
                
                // Beyond 0.25 units the car is set back to 0.24 units outside the edge and
                // stopped. On map 0, with minX -26.023, a carX of -26.4 becomes -26.263. Only one
                // axis is clamped per frame, tested in the order minX, maxX, minZ, maxZ.
                if (carX < zones[0][0] - 0.25f) 
                {
                	carX = zones[0][0] - 0.25f;
                	carX = carX+0.01f;
                    speed = 0;
                    collisionDetected = true;
                    midlet.vibrate(10);
                } 
                else if (carX > zones[0][1] + 0.25f) 
                {
                	carX = zones[0][1] + 0.25f;
                	carX = carX-0.01f;
                    speed = 0;
                    collisionDetected = true;
                    midlet.vibrate(10);
                } 
                else if (carZ < zones[0][2] - 0.25f) 
                {
                	carZ = zones[0][2] - 0.25f;
                	carZ = carZ+0.01f;
                    speed = 0;
                    collisionDetected = true;
                    midlet.vibrate(10);
                } 
                else if (carZ > zones[0][3] + 0.25f) 
                {
                	carZ = zones[0][3] + 0.25f;
                	carZ = carZ-0.01f;
                    speed = 0;
                    collisionDetected = true;
                    midlet.vibrate(10);
                }
            }

            // Building zone checks
            for (int i = 1; i < zones.length; i++) 
            {
                if (carX > zones[i][0] && carX < zones[i][1] && carZ < zones[i][3] && carZ > zones[i][2]) 
                {
                    if (carX > zones[i][0] && carX < zones[i][0] + 0.2f) 
                    {
                        car.postRotate(10.0f, cosHeading, 0, sinHeading);
                    } 
                    else if (carX < zones[i][1] && carX > zones[i][1] - 0.2f) 
                    {
                        car.postRotate(-10.0f, cosHeading, 0, sinHeading);
                    }

                    if (carZ < zones[i][3] && carZ > zones[i][3] - 0.2f) 
                    {
                        car.postRotate(10.0f, sinHeading, 0, cosHeading);
                    } 
                    else if (carZ > zones[i][2] && carZ < zones[i][2] + 0.2f) 
                    {
                        car.postRotate(-10.0f, sinHeading, 0, cosHeading);
                    }
                    if (speed > 0) 
                    	{
                        speed -= acceleration / 10.0f;
                    } 
                    else if (speed < -0.01) 
                    {
                        speed += acceleration / 10.0f;
                    }

                    // Only more than 0.25 units inside every edge is the car pushed: 0.05 units on
                    // each axis, away from the zone's point in zoneCenters, with the quadrant
                    // chosen by comparing carX and carZ with that point. On map 0, zone 7, a car
                    // at (4.0, 10.0) is right of 3.225 and below 14.3 in Z, so it moves to (4.05,
                    // 9.95).
                    if (carX > zones[i][0] + 0.25f && carX < zones[i][1] - 0.25f && carZ > zones[i][2] + 0.25f && carZ < zones[i][3] - 0.25f) 
                    
                    {

                        if (carX > zoneCenters[i][0]) 
                        {
                            if (carZ > zoneCenters[i][1]) 
                            {
                                carX = carX + 0.05f;
                                carZ = carZ + 0.05f;
                                collisionDetected = true;
                            } 
                            else 
                            {
                                carX = carX + 0.05f;
                                carZ = carZ - 0.05f;
                                collisionDetected = true;
                            }
                        } 
                        else
                        {
                            if (carZ > zoneCenters[i][1]) 
                            {
                                carX = carX - 0.05f;
                                carZ = carZ + 0.05f;
                                collisionDetected = true;
                            } 
                            else 
                            {
                                carX = carX - 0.05f;
                                carZ = carZ - 0.05f;
                                collisionDetected = true;
                            }
                        }
                    }
                }
            }
            // Damage is the absolute speed times 10, truncated together with the subtraction:
            // health 100 at speed 0.4 becomes 96. The boundary clamps above have already set speed
            // to 0, so they cost no health here.
            if(collisionDetected==true)
            {
	            health = (int) (health - Math.abs(speed * 10));
	            speed = 0;
	            midlet.vibrate(10);
            }
            // Arrow and lighting
            directionArrow.setTranslation(carX - arrowOffset * sinHeading, 0.7f, carZ - arrowOffset * cosHeading);
            // The helper receives dx over the ground-plane distance, which is the sine of the
            // bearing to the passenger, and only the absolute value is kept. The branches below
            // treat the result as degrees and fold it into a quadrant using the signs of dx and
            // dz.
            arrowAngle = (float) Math.abs(DriveCanvas.arcsineDegrees((targetPosition[0] - carX) / Math.sqrt((targetPosition[0] - carX) * (targetPosition[0] - carX) + (targetPosition[2] - carZ) * (targetPosition[2] - carZ))));

            // Target at smaller X and larger Z gives 180 minus the angle; smaller X and smaller or
            // equal Z keeps it; larger or equal X and smaller Z gives 360 minus it; otherwise 180
            // plus it. Example: 30 with the target at smaller X and larger Z becomes 150.
            if (targetPosition[0] < carX) 
            {
                if (carZ < targetPosition[2]) arrowAngle = 180 - arrowAngle;
            } 
            else 
            {
                if (carZ > targetPosition[2]) arrowAngle = 360 - arrowAngle;
                else arrowAngle = 180 + arrowAngle;
            }

            directionArrow.setOrientation(arrowAngle, 0.0f, 1.0f, 0.0f);

            // The side lights stay on the car and turn with it, 60 degrees either way; the centre
            // light follows the camera position but sits 0.5 units above the car.
            leftLight.setOrientation(heading + 60, 0, 1, 0);
            leftLight.setTranslation(carX, carY, carZ);
            rightLight.setOrientation(heading - 60, 0, 1, 0);
            rightLight.setTranslation(carX, carY, carZ);
            centerLight.setOrientation(heading, 0, 1, 0);
            centerLight.setTranslation(carX + cameraOffset * sinHeading, carY + 0.5f, carZ + cameraOffset * cosHeading);

            // Logging
            System.out.println(carX + " " + carY + " " + carZ + " *-CamRot " + heading + "   -velocity" + speed + "*   " + Math.abs(heading % 360));
            System.gc();

            // Collisions and passenger checks
            handleCollisions();
            // Read after handleCollisions has moved the car; the distance test here and the next
            // frame's arrow bearing both use this value.
            passenger.getTranslation(targetPosition);
            distanceToTarget = (float) Math.sqrt((carX - targetPosition[0]) * (carX - targetPosition[0]) + (carZ - targetPosition[2]) * (carZ - targetPosition[2]));

            // An arrival needs the car within 2 units of the passenger on the ground plane and not
            // moving forward; speed 0 and reverse both count.
            if (distanceToTarget <= 2.0f && speed <= 0) 
            {
                arrivalCount++;
                // Every even arrival is a drop-off and pays by the straight distance from
                // places[0] to the destination, with each point's Y used as Z. The int cast binds
                // to dist alone, so a distance of 12.7 pays 12 times 10 = 120.
                if (arrivalCount % 2 == 0) 
                {
                    float dist = (float) Math.sqrt(
                        (places[0].getPosX() - places[targetIndex].getPosX()) * (places[0].getPosX() - places[targetIndex].getPosX()) +
                        (places[0].getPosY() - places[targetIndex].getPosY()) * (places[0].getPosY() - places[targetIndex].getPosY()));
                    money += (int) dist * scorePerMeter;
                }

                // The next goal is read before the pickup or drop-off is staged, so after a
                // drop-off targetIndex already names the next pickup place, and after a pickup it
                // names the destination. The first arrival is at places[0], where loadModels puts
                // the passenger, so route[0] is the first destination.
                targetIndex = route[routeIndex++];
                // Each arrival consumes one entry, and the race ends at the arrival that takes the
                // last one: with routeLength 3 the route has 8 entries, and the eighth arrival, a
                // drop-off, ends it after a one-second pause.
                if (routeIndex == route.length) 
                {
                    if (serverMode) 
                    {
                        try 
                        {
                           Thread.sleep(1000);
                        } 
                        catch (InterruptedException e) 
                        {
                            e.printStackTrace();
                        }
                        // In server mode the finishing side passes true; finishRace then shows the
                        // result and sends the end code to the peer.
                        finishRace(true);
                    }
                    else
                    {
                    	try 
                        {
                            Thread.sleep(1000);
                        } 
                        catch (InterruptedException e) 
                        {
                            e.printStackTrace();
                        }
                    	finishRace(false);
                    }
                }

                // Staging the next pickup: one of four pictures goes on the passenger texture, the
                // passenger stands at the new place at height 0.159, and the marker drops to -20,
                // below the ground.
                if (arrivalCount % 2 == 0) 
                {
                    switch (random.nextInt(4)) 
                    {
                        case 0 : 
                                
                                // The picture file's first root object is taken as the Image2D; a
                                // failed load throws and ends the frame loop through the outer
                                // catch.
                                Image2D img0 = (Image2D) Loader.load("/Images/object/passengertexture1.png") [0] ;
                                passengerTexture.setImage(img0);
                                break;

                        case 1 :
                            
                                Image2D img1 = (Image2D) Loader.load("/Images/object/p2.png") [0] ;
                                passengerTexture.setImage(img1);
                                break;

                        case 2 :
                           
                                Image2D img2 = (Image2D) Loader.load("/Images/object/p3.png") [0] ;
                                passengerTexture.setImage(img2);
                                break;

                        case 3 :
                           
                                Image2D img3 = (Image2D) Loader.load("/Images/object/p4.png") [0] ;
                                passengerTexture.setImage(img3);
                                break;
                    }

                    passenger.setTranslation(places[targetIndex].getPosX(), 0.159f, places[targetIndex].getPosY());
                    arrow.setTranslation(places[targetIndex].getPosX(), -20.f, places[targetIndex].getPosY());
                } 
                else 
                {
                	// A pickup: moveToPassenger blocks this loop while the passenger walks to the
                	// car, then a clip chosen by destination plays when sound is on.
                	moveToPassenger();
                	if(soundEnabled)
                	{
                		// On map 0, destinations 6 and 7 play nothing, and any index without its
                		// own case plays the hariyamu clip. Maps 1 and 2 follow the same pattern
                		// with their own indices.
                		if(mapIndex==0)
                		{
                			if(targetIndex==1 || targetIndex==2)
	                		{
	                			playHotelAudio();
	                		}
                			else if(targetIndex==4)
                			{
                				playHospitalAudio();
                			}
                			else if(targetIndex==6)
                			{
                				 
                			}
                			else if(targetIndex==8)
                			{
                				playDolersAudio();
                			}
                			else if(targetIndex==7)
                			{
                				
                			}
                			else
                			{
                			playHariyamuAudio();
                			}
                		}
                		
                		else if(mapIndex==1)
                		{
                			if(targetIndex==0){playGangaramayaAudio();}
                			else if(targetIndex==5){playHotelAudio();}
                			else if(targetIndex==1){playRenewAudio();}
                			else if(targetIndex==6){playGlitsAudio();}
                			else if(targetIndex==7){playDolersAudio();}
                			else{playHariyamuAudio();}
                		}
                		
                		else if(mapIndex==2)
                		{
                			if(targetIndex==1){playVishakaAudio();}
                			else if(targetIndex==3){playThirstanAudio();}
                			else if(targetIndex==7){playNolimitAudio();}
                			else if(targetIndex==8){playSscAudio();}
                			else if(targetIndex==5){playDolersAudio();}
                			else{playHariyamuAudio();}
                		}
                		
                	}
                    
                    // The marker rises to 2.01 above the destination, and the passenger is hidden
                    // at -10 while riding.
                    arrow.setTranslation(places[targetIndex].getPosX(), 2.01f, places[targetIndex].getPosY());
                    passenger.setTranslation(places[targetIndex].getPosX(), -10.f, places[targetIndex].getPosY());
                }
            }
          
            render();

            // The fixed 25 ms sleep counts toward elapsed, so the wait below adds at most 5 ms:
            // with 3 ms of work, elapsed is about 28 and the wait is 2 ms. A frame that already
            // took 30 ms or more yields instead.
            Thread.sleep(25);

            long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < 30) 
            {
                synchronized (this) 
                {
                    wait(30 - elapsed);
                }
            } 
            else 
            {
                Thread.yield();
            }
            // Once the game has finished, the scene references are dropped so the collector can
            // free them. Every path that sets finished also sets stopped, so the loop ends at its
            // next check.
            if (finished) 
            {
            	graphics3D = null;
                world = null;
                camera = null;
                
                background = null;
                leftLight = null;
                centerLight = null;
                rightLight = null;
                car = null;
                arrow = null;
                directionArrow = null;
                graphics = null;
                gaugesSprite = null;
                speedGauge = null;
                turnIndicator = null;
                places = null;
                vehicles = null;
                random = null;
                audioStream = null;
                loopThread = null;
                loadedWorld = null;
                zones = null;
                zoneCenters = null;

                System.gc();
            }
        }
    	}
    	  catch (Exception e) { e.printStackTrace();}
    }

    /**
     * Reads four bytes most significant first: bytes 0, 0, 3 and 232 give 1000. At end of stream
     * it calls disconnected. An InterruptedException from that call, or an IOException, yields 0,
     * and the IOException is printed only while the game has not finished.
     */
    private int readInt() 
    {
        try 
        {
            int byte1 = input.read();
            int byte2 = input.read();
            int byte3 = input.read();
            int byte4 = input.read();

            if (byte1 == -1 || byte2 == -1 || byte3 == -1 || byte4 == -1) 
            {
            	disconnected();
            }

            return ((byte1 & 255) << 24) | ((byte2 & 255) << 16) | ((byte3 & 255) << 8) | (byte4 & 255);
        }

        catch (InterruptedException e) { e.printStackTrace(); } 
        catch (IOException e) { if (!finished) { e.printStackTrace(); } }
        {
            return 0;
        }
    }

    /**
     * The other player is gone: says so, returns to the menu and shuts the link down.
     */
    final void disconnected() throws InterruptedException
    {
    	if (finished)
    	{
    		return; // the link was closed at the end of the game
    	}
            	// The frame loop stops first, so the message stays on the screen.
            	stopped=true;
            	showSplash(" ","Disconnected.....",15 );
            	Thread.sleep(3000);
            	midlet.backToMenu(0);
            	finished = true;
            	shutdown();
    }

    /**
     * Inverse of readInt: splits the value most significant byte first, so 1000 becomes 0, 0, 3
     * and 232, with 232 stored as the signed byte -24.
     */
    private static byte[] intToBytes(int value) 
    {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) ((value >> 24) & 0xFF);
        buffer[1] = (byte) ((value >> 16) & 0xFF);
        buffer[2] = (byte) ((value >> 8) & 0xFF);
        buffer[3] = (byte) (value & 0xFF);
        return buffer;
    }

    /**
     * Fills places for the map. On the server only, it also draws a random route and sends it to
     * the client as code 1000, followed by the route packed into one int.
     */
    private void setupRoute() throws IOException
    {
        if (mapIndex == 0) 
        {
            places = new TrackPoint[10];
            // TrackPoint takes a name, an X, a Z stored as its Y, and a number the TrackPoint
            // class uses; this class reads only getPosX and getPosY.
            places[0] = new TrackPoint("wtc", -24.67f, 36.16f, 11);
            places[1] = new TrackPoint("Galadari", -15.98f, 38.7665f, 12);
            places[2] = new TrackPoint("taj", 14.382643f, 27.4333f, 13);
            places[3] = new TrackPoint("kovil", 11.769895f, 4.7192f, 14);
            places[4] = new TrackPoint("Nawaloka hospital", 18.4284f, 3f, 15);
            places[5] = new TrackPoint("Gall face", 26.0487f, 29.2760f, 16);
            places[6] = new TrackPoint("gathamaru", -13.8705f, -28.8681f, 17);
            places[7] = new TrackPoint("police", 28.09149f, -30.8405f, 18);
            places[8] = new TrackPoint("money change", -0.049855f, 4.7805f, 19);
            places[9] = new TrackPoint("Bank", 0.83328f, -30.68f, 20);
        } 
        else if (mapIndex == 1) 
        {
            places = new TrackPoint[9];
            places[0] = new TrackPoint("Gangaramaya", -14.348f, 10.63219f, 21);
            places[1] = new TrackPoint("Liberty", 5.26487f, 24.2611f, 22);
            places[2] = new TrackPoint("Public Library", 3.344464f, -10.3638f, 23);
            places[3] = new TrackPoint("Museum", 7.63454f, -20.0377f, 24);
            places[4] = new TrackPoint("townhall", -5.228082f, -20.0835f, 25);
            places[5] = new TrackPoint("Cinnomon Grand", -15.1193f, 31.0226f, 26);
            places[6] = new TrackPoint("glits", -17.536406f, -20.0298f, 27);
            places[7] = new TrackPoint("moneychangers", -13.287f, -20.3425f, 28);
            places[8] = new TrackPoint("Bank", -5.3462f, 20.8112f, 29);
        } 
        else if (mapIndex == 2) 
        {
            places = new TrackPoint[10];
            places[0] = new TrackPoint("WajiRaramaya", 12.62491f, 27.60365f, 31);
            places[1] = new TrackPoint("Vishaka", 10.7217f, 19.92295f, 32);
            places[2] = new TrackPoint("University", -16.71222f, 4.7878f, 33);
            places[3] = new TrackPoint("Therstan", -21.12633f, -4.262493f, 34);
            
            places[4] = new TrackPoint("Rupervahini", -2.25653f, -6.1394f, 35);
            places[5] = new TrackPoint("Money Change", -14.10876f, -33.13f, 36);
            places[6] = new TrackPoint("Bmich", 0.025903f, -22.0081f, 37);
            places[7] = new TrackPoint("norlimit", 51.970055f, 31.1403f, 38);
            					
            places[8] = new TrackPoint("SSC", -9.331767f, -18.17223f, 39);
            
            places[9] = new TrackPoint("Bank", -0.3192839f, 10.6383f, 40);
        }

        if (serverMode) 
        {
            // Two entries per trip plus two: routeLength 3 gives 8 entries.
            route = new int[(routeLength << 1) + 2];
            int lastIndex = 0;
            random = new Random();
            String routeString = "";

            // Each entry is redrawn until it is neither 0 nor equal to the previous entry, so the
            // route never returns to the start place and never repeats a place back to back.
            // Because lastIndex starts at 0, the first draw may take any index from 1 up.
            for (int i = 0; i < route.length; i++) 
            {
                boolean loop = true;
                while (loop) 
                {
                    int newIndex = random.nextInt(places.length);

                    if (newIndex != lastIndex && newIndex != 0) 
                    {
                        lastIndex = newIndex;
                        route[i] = newIndex;
                        loop = false;
                        // The maps have at most 10 places, so every accepted index is one digit
                        // from 1 to 9. The digits can therefore be split apart again on the
                        // receiver, and none is lost as a leading zero when the string is parsed.
                        routeString += newIndex;
                    }
                }
            }

            // Code 1000 announces a route; the client's receiveUpdate reads the next int and
            // splits its decimal digits back into indices. Example: with routeLength 1 the route
            // 3, 7, 2, 5 travels as the int 3725.
            output.write(intToBytes(1000));
            output.write(intToBytes(Integer.parseInt(routeString)));
            output.flush();
        }
    }

    /**
     * Loads the player's car, the peer's car, the passenger, the pickup marker and the direction
     * arrow, each from its own file, and places them for the map. In server mode the player takes
     * one start slot and otherCar the other; the client swaps them, so both devices agree on who
     * starts where.
     */
    private void loadModels() 
    {
        // Scratch array for reading the car's translation back at the end.
        final float[] tempPos = new float[3];

        // Ride height shared by both cars and copied into carY.
        float carYOffset = 0.13f;
        if (serverMode) 
        {
            if (vehicleType == 1) 
            { // Load local and remote cars
                try 
                {
                    // find looks a node up by its user ID. The node is detached from the loaded
                    // world before addChild because an M3G node may have only one parent, and
                    // dropping loadedWorld lets the rest of the file be collected.
                    loadedWorld = (World) Loader.load("/Images/Vehical/3new.m3g")[0];
                    car = (Group) loadedWorld.find(33);
                    loadedWorld.removeChild(car);
                    loadedWorld = null;
                    world.addChild(car);
                    // This placement is replaced by the per-map placement at the end of this
                    // method.
                    car.setTranslation(-25.042f, carYOffset, 39.28f);
                    car.scale(0.5f, 0.6f, 0.65f);
                    
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }

                try 
                {
                    // A second load gives otherCar its own node tree, since the first copy is
                    // already attached to world.
                    loadedWorld = (World) Loader.load("/Images/Vehical/3new.m3g")[0];
                    otherCar = (Group) loadedWorld.find(33);
                    loadedWorld.removeChild(otherCar);
                    loadedWorld = null;
                    world.addChild(otherCar);
                    otherCar.setTranslation(-25.962f, carYOffset, 39.28f);
                    otherCar.scale(0.5f, 0.6f, 0.65f);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            } 
            else if (vehicleType == 0) 
            {
                try 
                {
                    loadedWorld = (World) Loader.load("/Images/Vehical/car/car.m3g")[0];
                    car = (Group) loadedWorld.find(38);
                    loadedWorld.removeChild(car);
                    loadedWorld = null;
                    world.addChild(car);
                    car.scale(0.5f, 0.5f, 0.5f);
                    car.setTranslation(-3.8196f, carYOffset, 29.4678f);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }

                try 
                {
                    loadedWorld = (World) Loader.load("/Images/Vehical/car/car.m3g")[0];
                    otherCar = (Group) loadedWorld.find(38);
                    loadedWorld.removeChild(otherCar);
                    loadedWorld = null;
                    world.addChild(otherCar);
                    otherCar.scale(0.5f, 0.5f, 0.5f);
                    otherCar.setTranslation(-4.53f, carYOffset, 29.4678f);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            } 
            else if (vehicleType == 2) 
            {
                
            }

        } 
        else 
        {
            if (vehicleType == 1) 
            {
                try 
                {
                    loadedWorld = (World) Loader.load("/Images/Vehical/3new.m3g")[0];
                    car = (Group) loadedWorld.find(33);
                    loadedWorld.removeChild(car);
                    loadedWorld = null;
                    world.addChild(car);
                    car.setTranslation(-25.962f, carYOffset, 39.28f);
                    car.scale(0.5f, 0.6f, 0.65f);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }

                try 
                {
                    loadedWorld = (World) Loader.load("/Images/Vehical/3new.m3g")[0];
                    otherCar = (Group) loadedWorld.find(33);
                    loadedWorld.removeChild(otherCar);
                    loadedWorld = null;
                    world.addChild(otherCar);
                    otherCar.setTranslation(-25.042f, carYOffset, 39.28f);
                    otherCar.scale(0.5f, 0.6f, 0.65f);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            } 
            else if (vehicleType == 0) 
            {
                try 
                {
                    loadedWorld = (World) Loader.load("/Images/Vehical/car/car.m3g")[0];
                    car = (Group) loadedWorld.find(38);
                    loadedWorld.removeChild(car);
                    loadedWorld = null;
                    world.addChild(car);
                    car.scale(0.5f, 0.5f, 0.5f);
                    car.setTranslation(-4.53f, carYOffset, 29.4678f);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }

                try 
                {
                    loadedWorld = (World) Loader.load("/Images/Vehical/car/car.m3g")[0];
                    otherCar = (Group) loadedWorld.find(38);
                    loadedWorld.removeChild(otherCar);
                    loadedWorld = null;
                    world.addChild(otherCar);
                    otherCar.scale(0.5f, 0.5f, 0.5f);
                    otherCar.setTranslation(-3.8196f, carYOffset, 29.4678f);
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }

        }

        // Load passenger
        try 
        {
            // Node 14 is the passenger group and object 5 its texture; the texture is kept so run
            // can swap the picture at each new pickup.
            loadedWorld = (World) Loader.load("/Images/object/passanger.m3g")[0];
            passenger = (Group) loadedWorld.find(14);
            passengerTexture = (Texture2D) loadedWorld.find(5);

            loadedWorld.removeChild(passenger);
            loadedWorld = null;
            world.addChild(passenger);
            passenger.scale(0.3f, 0.23f, 0.3f);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }

        // Load arrow
        try 
        {
            // The marker that shows where to go; it stays hidden at -20 until a passenger is
            // picked up.
            loadedWorld = (World) Loader.load("/Images/object/arrow.m3g")[0];
            arrow = (Group) loadedWorld.find(18);
            loadedWorld.removeChild(arrow);
            loadedWorld = null;
            world.addChild(arrow);
            arrow.setTranslation(-25.67f, -20.0f, 36.16f);
            arrow.scale(0.14f, 0.4f, 0.14f);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }

        // Load direction arrow
        try 
        {
            loadedWorld = (World) Loader.load("/Images/object/directionArrow.m3g")[0];
            directionArrow = (Mesh) loadedWorld.find(11);
            loadedWorld.removeChild(directionArrow);
            loadedWorld = null;
            world.addChild(directionArrow);
            directionArrow.setTranslation(-25.67f, 2.01f, 36.16f);
            directionArrow.scale(0.14f, 0.2f, 0.14f);
            // scale multiplies the current scale, so the two calls give about 0.07, 0.34 and 0.046
            // on X, Y and Z.
            directionArrow.scale(0.5f, 1.7f, 0.33f);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }

        // Place cars, passenger, and arrow based on map and server status
        if (mapIndex == 0) 
        {
            if (serverMode) 
            {
                car.setTranslation(-25.042f, carYOffset, 39.28f);
                otherCar.setTranslation(-25.962f, carYOffset, 39.28f);
            } 
            else 
            {
                car.setTranslation(-25.962f, carYOffset, 39.28f);
                otherCar.setTranslation(-25.042f, carYOffset, 39.28f);
            }

            passenger.setTranslation(-24.67f, 0f, 36.16f);
            arrow.setTranslation(-25.67f, -20.0f, 36.16f);

        } 
        else if (mapIndex == 1) 
        {
            if (serverMode) 
            {
                car.setTranslation(-3.8196f, carYOffset, 29.4678f);
                otherCar.setTranslation(-4.53f, carYOffset, 29.4678f);
            } 
            else 
            {
                car.setTranslation(-4.53f, carYOffset, 29.4678f);
                otherCar.setTranslation(-3.8196f, carYOffset, 29.4678f);
            }

            passenger.setTranslation(-14.348f, 0f, 10.63219f);
            arrow.setTranslation(-25.67f, -20.0f, 36.16f);
        } 
        else if (mapIndex == 2) 
        {
            if (serverMode) 
            {
                car.setTranslation(-0.6781078f, carYOffset, 21.23535f);
                otherCar.setTranslation(-1.5018766f, carYOffset, 21.23535f);
            } 
            else 
            {
                car.setTranslation(-1.5018766f, carYOffset, 21.23535f);
                otherCar.setTranslation(-0.6781078f, carYOffset, 21.23535f);
            }

            passenger.setTranslation(12.62491f, 0f, 27.60365f);
            arrow.setTranslation(-25.67f, -20.0f, 36.16f);
        }

        // Update global car position and arrow offset distance
        car.getTranslation(tempPos);
        carX = tempPos[0];
        carY = carYOffset;
        carZ = tempPos[2];
        // carX and carZ were just copied from tempPos, so this distance is zero.
        arrowOffset = (float) Math.sqrt((tempPos[0] - carX) * (tempPos[0] - carX) + (tempPos[2] - carZ) * (tempPos[2] - carZ));

        System.gc();
    }

    /**
     * Draws a one-off screen straight into the buffer and flushes it. An image is drawn centred
     * unless imagePath is a single space. For frameIndex below 10, text is a path to a sheet of
     * 126 by 28 frames and that frame is drawn centred; otherwise text itself is written at half
     * height. Nothing else is redrawn, so the frame loop must be stopped for the screen to stay
     * visible.
     */
    private void showSplash(String imagePath, String text, int frameIndex) {
        try {
            graphics.setColor(0x000000);
            // Only the second colour takes effect, so drawn text is white.
            graphics.setColor(0xFFFFFF);

            // Draw optional background image
            if (!imagePath.equals(" ")) {
                graphics.drawImage(Image.createImage(imagePath), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }

            if (frameIndex < 10) 
            {
                Sprite statusSprite = new Sprite(Image.createImage(text), 126, 28);
                statusSprite.setFrame(frameIndex);
                statusSprite.setPosition(getWidth() / 2 - statusSprite.getWidth() / 2, getHeight() / 2 - statusSprite.getHeight() / 2);
                statusSprite.paint(graphics);
            }
            else 
            {
                // Draw the text itself as the message
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                graphics.drawString(text, 10, getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }

            flushGraphics();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }


    /**
     * Draws one full frame: the 3D world, then the HUD over it, then flushGraphics. The board and
     * minimap images are created from resources on every call.
     */
    private void render() throws IOException
    {
    	try
    	{
	    	// bindTarget and releaseTarget must be paired. The finally block releases the target
	    	// even when rendering throws, and that exception is dropped so the HUD still draws.
	    	graphics3D.bindTarget(graphics);
	    	graphics3D.render(world);
    	}
    	catch(Exception e){}
    	finally
    	{
        graphics3D.releaseTarget();   
    	}
        // Draw gauges and arrow
        gaugesSprite.paint(graphics);
        speedGauge.paint(graphics);
        turnIndicator.paint(graphics);
        // Without text labels, the board picture for the current target is drawn over the en_back
        // panel; with labels, only the panel is drawn and the name is written as text further
        // down.
        if(showLabels==false)
	      {
        	graphics.drawImage(Image.createImage("/Images/en_back.png"), 0, 0, Graphics.TOP|Graphics.LEFT);
	        	if(mapIndex==0)
	        	{
	                if (targetIndex == 0) 
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/WTC.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } 
	                else if (targetIndex == 1)
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/hotel.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } 
	                else if (targetIndex == 2) {
	                    graphics.drawImage(Image.createImage("/Images/board/hotel.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 3) {
	                    graphics.drawImage(Image.createImage("/Images/board/kovila.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 4) {
	                    graphics.drawImage(Image.createImage("/Images/board/hospital.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 5) {
	                    graphics.drawImage(Image.createImage("/Images/board/gale-face.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 6) {
	                    graphics.drawImage(Image.createImage("/Images/board/finance.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 7) {
	                    graphics.drawImage(Image.createImage("/Images/board/finance.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 8) {
	                    graphics.drawImage(Image.createImage("/Images/board/monychange.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 9) {
	                    graphics.drawImage(Image.createImage("/Images/board/BANK.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                }
	        	}
	        	else if(mapIndex==1)
	        	{
	                if (targetIndex == 0) 
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/gangaramaya.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } 
	            
	                else if (targetIndex == 1)
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/renewStation.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } 
	                else if (targetIndex == 2) {
	                    graphics.drawImage(Image.createImage("/Images/board/library.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 3) {
	                    graphics.drawImage(Image.createImage("/Images/board/musium.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 4) {
	                    graphics.drawImage(Image.createImage("/Images/board/purahala.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 5) {
	                    graphics.drawImage(Image.createImage("/Images/board/hotel.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 6) {
	                    graphics.drawImage(Image.createImage("/Images/board/NOLIMIT.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 7) {
	                    graphics.drawImage(Image.createImage("/Images/board/monychange.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                }else if (targetIndex == 8) {
	                    graphics.drawImage(Image.createImage("/Images/board/BANK.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                }
	        	}
	        	else if(mapIndex==2)
	        	{
	                if (targetIndex == 0) 
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/vajiraramaya.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } 
	            
	                else if (targetIndex == 1)
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/vishaka.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } 
	                else if (targetIndex == 2)
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/university.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 3)
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/thirstancollege.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 4)
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/purahala.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 5) 
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/monychange.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 6)
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/BMICH.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                } else if (targetIndex == 7) 
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/PALLU.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                }else if (targetIndex == 8) 
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/SSC.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                }else if (targetIndex == 9)
	                {
	                    graphics.drawImage(Image.createImage("/Images/board/BANK.png"), 3, 1, Graphics.TOP|Graphics.LEFT);
	                }
	        	}
	      }
        else
        {
        	graphics.drawImage(Image.createImage("/Images/en_back.png"), 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        if (mapIndex == 0) 
        {
        	
            // The map 0 minimap scales world units by one half around the point (15, height - 57).
            // On a 320-pixel-tall screen, a car at X -24 and Z 36 is drawn at (3, 281); the target
            // dot is drawn in red.
            graphics.drawRect(2, (height - 78), (27), (42));
    
        graphics.drawImage(Image.createImage("/Images/object/map1.png"), 2, (height - 78), Graphics.TOP|Graphics.LEFT);
        graphics.drawRect((int)(15.f+carX/2.f), (int)((height - 57.f) + carZ/2.f), 2, 2);

        graphics.setColor(0xFF0000);
        graphics.drawRect((int)(15.f+places[targetIndex].getPosX()/2.f), (int)((height - 57.f) + places[targetIndex].getPosY()/2.f), 2, 2);
        } 
        else if (mapIndex == 1) 
        {
            // Maps 1 and 2 use a scale of two thirds, with horizontal origins 16 and 19.
            graphics.drawRect(2, (height - 78), (29), (42));

            graphics.drawImage(Image.createImage("/Images/object/map2.png"), 2, (height - 78), Graphics.TOP|Graphics.LEFT);
            graphics.drawRect((int)(16.f+carX*2.f/3.f), (int)((height - 57.f) + carZ*2.f/3.f), 2, 2);

            graphics.setColor(0xFF0000);
            graphics.drawRect((int)(16.f+places[targetIndex].getPosX()*2.f/3.f), (int)((height - 57.f) + places[targetIndex].getPosY()*2.f/3.f), 2, 2);
        } 
        
        else if (mapIndex == 2) 
        {
            graphics.drawRect(2, (height - 78), (35), (42));

            graphics.drawImage(Image.createImage("/Images/object/map3.png"), 2, (height - 78), Graphics.TOP|Graphics.LEFT);
            graphics.drawRect((int)(19.f+carX*2.f/3.f), (int)((height - 57.f) + carZ*2.f/3.f), 2, 2);

            graphics.setColor(0xFF0000);
            graphics.drawRect((int)(19.f+places[targetIndex].getPosX()*2.f/3.f), (int)((height - 57.f) + places[targetIndex].getPosY()*2.f/3.f), 2, 2);
        }
        graphics.setColor(0xFFFFFF);
        // While a penalty runs, the traffic cars show as blue dots on the minimap, and a countdown
        // with three blinking lamps appears beside the gauges.
        if (penaltyActive) 
        {
            for (int i = 0; i < trafficCars.length; i++) 
            {
                graphics.setColor(0x0000FF);
                if (mapIndex == 0) graphics.drawRect((int)(15.f+trafficCars[i].posX/2.f), (int) (height - 57.f + trafficCars[i].posZ/2.f), 2, 2);
                else if (mapIndex == 1) graphics.drawRect((int)(16.f+trafficCars[i].posX*2.f/3.f), (int) (height - 57.f + trafficCars[i].posZ*2.f/3.f), 2, 2);
                else if (mapIndex == 2) graphics.drawRect((int)(19.f+trafficCars[i].posX*2.f/3.f), (int) (height - 57.f + trafficCars[i].posZ*2.f/3.f), 2, 2);
            }

            graphics.setColor(0xFFFFFF);

            blinkCounter++;
            // millis counts down from 10000 since penaltyStart. seconds is its thousands, and
            // centis is its last two digits, since taking % 1000 then % 100 equals % 100: 7345 ms
            // shows 7 and 45.
            long millis = 10000 - (System.currentTimeMillis() - penaltyStart);
            int centis = (int) ((millis % 1000) % 100);
            int seconds = (int) (millis / 1000);

            graphics.drawRect(getWidth() - 45 + 5, getHeight() - 73, 35, 12);
            graphics.drawRect(getWidth() - 45 + 15, getHeight() - 73, 25, 12);

            textRenderer.drawText(6, "" + seconds + " " + centis + "", graphics, getWidth() - 45 + 5, getHeight() - 73);

            graphics.setClip(0, 0, width, height);
            graphics.drawRect(getWidth() - 45 + 5, getHeight() - 63, 30, 10);

            // Phase 0 lights all three lamps red, white and blue; phases 1 to 3 light one lamp
            // each in that order, and an unlit lamp shows only the outline drawn above.
            switch (blinkCounter % 4) 
            {
                case 0 : 
                            graphics.setColor(0xFF0000);
                            graphics.fillRect(getWidth() - 45 + 5, getHeight() - 63, 10, 10);

                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(getWidth() - 45 + 15, getHeight() - 63, 10, 10);

                            graphics.setColor(0x0000FF);
                            graphics.fillRect(getWidth() - 45 + 25, getHeight() - 63, 10, 10);

                            break;

                case 1 : 
                            graphics.setColor(0xFF0000);
                            graphics.fillRect(getWidth() - 45 + 5, getHeight() - 63, 10, 10);

                            break;

                case 2 : 
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(getWidth() - 45 + 15, getHeight() - 63, 10, 10);

                            break;

                case 3 : 
                            graphics.setColor(0x0000FF);
                            graphics.fillRect(getWidth() - 45 + 25, getHeight() - 63, 10, 10);
                            break;
            }
        }

        graphics.setColor(232, 232, 232); // Health bar color
        // The bar is health pixels wide, so at health 40 it is 40 pixels long.
        if (health < 25) 
        {
            graphics.setColor(255, 0, 0); // Red if low health
            graphics.fillRect(3, getHeight() - 10, health, 4);
            graphics.setColor(255, 255, 255); // Back to white
        } 
        else 
        {
        	graphics.fillRect(3, getHeight() - 10, health, 4);
        }
        graphics.setColor(0x000000);

        graphics.fillRect(getWidth() - 30, getHeight() - 14, 20, 12);
        graphics.setColor(0xFFFFFF);
        textRenderer.drawText(3, "rs " + money, graphics, 3, getHeight() - 30);
        // Speed is shown as its absolute value times 100, truncated, so -0.25 shows 25.
        textRenderer.drawText(6, " " + Math.abs((int) (speed * 100)), graphics, getWidth() - 35, getHeight() - 14);
        
        // Text labels name the current target in the top-left corner, one name per place index.
        if(showLabels)
        {
        	if(mapIndex==0)
        	{
                if (targetIndex == 0) 
                {
                	textRenderer.drawText(1, "wtc", graphics, 1, 10);
                } 
                else if (targetIndex == 1)
                {
                	textRenderer.drawText(1, "hotel", graphics, 1, 10);
                } 
                else if (targetIndex == 2) 
                {
                	textRenderer.drawText(1, "hotel", graphics, 1, 10);
                } else if (targetIndex == 3) 
                {
                	textRenderer.drawText(1, "kovil ", graphics, 1, 10);
                } else if (targetIndex == 4) 
                {
                	textRenderer.drawText(1, "hospital", graphics, 1, 10);
                } else if (targetIndex == 5) 
                {
                	textRenderer.drawText(1, "galle face", graphics, 1, 10);
                } else if (targetIndex == 6) 
                {
                	textRenderer.drawText(1, "finance company", graphics, 1, 10);
                } else if (targetIndex == 7) 
                {
                	textRenderer.drawText(1, "police", graphics, 1, 10);
                } else if (targetIndex == 8) 
                {
                	textRenderer.drawText(1, "money changers", graphics, 1, 10);
                } else if (targetIndex == 9) 
                {
                	textRenderer.drawText(1, "bank", graphics, 1, 10);
                }
        	}
        	else if(mapIndex==1)
        	{
        		if (targetIndex == 0) 
                {
        			textRenderer.drawText(1, "gangaramaya", graphics, 1, 10);
                } 
        	    else if (targetIndex == 1) 
                {
        			textRenderer.drawText(1, "renew station", graphics, 1, 10);
                }
        	    else if (targetIndex == 2)
                {
        	    	textRenderer.drawText(1, "library", graphics, 1, 10);
                } else if (targetIndex == 3) 
                {
                	textRenderer.drawText(1, "public museum ", graphics, 1, 10);
                } else if (targetIndex == 4) 
                {
                	textRenderer.drawText(1, "townhall", graphics, 1, 10);
                } else if (targetIndex == 5) 
                {
                	textRenderer.drawText(1, "hotel", graphics, 1, 10);
                } else if (targetIndex == 6) 
                {
                	
                	textRenderer.drawText(1, "glitz", graphics, 1, 10);
                } else if (targetIndex == 7) 
                {
                	textRenderer.drawText(1, "money changers", graphics, 1, 10);
                }else if (targetIndex == 8) 
                {
                	textRenderer.drawText(1, "bank", graphics, 1, 10);
                }
        	}
        	else if(mapIndex==2)
        	{
        		if (targetIndex == 0) 
                {
        			textRenderer.drawText(1, "wajiraramaya", graphics, 1, 10);
                } 
            
                else if (targetIndex == 1) 
                {
                	textRenderer.drawText(1, "vishaka", graphics, 1, 10);
                } 
                else if (targetIndex == 2) 
                {
                	textRenderer.drawText(1, "ucsc", graphics, 1, 10);
                } else if (targetIndex == 3) 
                {
                	textRenderer.drawText(1, "thurstan", graphics, 1, 10);
                } else if (targetIndex == 4) 
                {
                	textRenderer.drawText(1, "rupavahini", graphics, 1, 10);
                } else if (targetIndex == 5) 
                {   	
                	textRenderer.drawText(1, "money changers", graphics, 1, 10);		
                } else if (targetIndex == 6) 
                {
                	textRenderer.drawText(1, "bmich", graphics, 1, 10);
                } else if (targetIndex == 7) 
                {
                	textRenderer.drawText(1, "nolimit", graphics, 1, 10);
                }else if (targetIndex == 8) 
                {
                	textRenderer.drawText(1, "ssc", graphics, 1, 10);
                }else if (targetIndex == 9)
                {
                	textRenderer.drawText(1, "bank", graphics, 1, 10);
                }
        	}
        }

        // Resets the clip to the full screen for the next frame.
        graphics.setClip(0, 0, width, height);
        flushGraphics();
    }

    /**
     * Writes three ints, X, Z and heading, each truncated to whole units. The peer's receiveUpdate
     * takes a first int that is not a known code as X and the second as Z, then reads and discards
     * the third.
     */
    public final void sendState() throws IOException
 {
            output.write(intToBytes((int) carX));
            output.write(intToBytes((int) carZ));
            output.write(intToBytes((int) heading));
            output.flush();
    }

    /**
     * Ends this game once: it shows a result frame, sends an end code and returns to the menu.
     * Trace: the server ends its route, shows frame 0 and sends 500; the client maps 500 to
     * finishRace(true), shows frame 1 and sends 700; the server is already stopped and not paused,
     * so it returns at the guard. The mirror case runs 800 then 600.
     */
    private void finishRace(boolean isServer) {
        // A paused game also has stopped set, so the paused test lets a result that arrives during
        // a pause still end it.
        if (stopped && !paused)
        {
            return; // this game has ended already: the peer answers its end code with its own
        }
        try {
            int endCode;
            // The frame loop stops first, so the result stays on the screen.
            stopped = true;

            // Server mode: true gives frame 0 and 500, false gives frame 1 and 600. Client mode:
            // true gives frame 1 and 700, false gives frame 0 and 800.
            if (serverMode) {
                if (isServer) {
                    showSplash("/Images/taxi_ORG2.png", "/Images/winer.png", 0);
                    endCode = 500;
                } else {
                    showSplash("/Images/taxi_ORG2.png", "/Images/winer.png", 1);
                    endCode = 600;
                }
            } else {
                if (isServer) {
                    showSplash("/Images/taxi_ORG2.png", "/Images/winer.png", 1);
                    endCode = 700;
                } else {
                    showSplash("/Images/taxi_ORG2.png", "/Images/winer.png", 0);
                    endCode = 800;
                }
            }

            // Send result code to peer
            output.write(intToBytes(endCode));
            output.flush();

            Thread.sleep(2000);
            
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even if the splash or the send failed. finished is set before shutdown, so readInt
        // does not print errors from the closing streams.
        midlet.backToMenu(0);
        finished = true;
        shutdown();
    }


    /**
     * Plays a short clip when sound is on, then walks the passenger toward the car in steps of one
     * twentieth of the starting offset, rendering every 100 ms. It blocks the caller, so the car
     * stays put meanwhile. The distance tested is the one before each step: from 2 units away it
     * takes 19 steps, about 1.9 s, and stops 0.1 units from the car.
     */
    private void moveToPassenger() throws IOException
    {
        if (soundEnabled)
        {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/howehowe.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}
        }
        
        final float[] passengerPos = new float[3];
        passenger.getTranslation(passengerPos);
        // The offset is fixed at the start, so every step has the same length and direction.
        final float deltaX = carX - passengerPos[0];
        final float deltaZ = carZ - passengerPos[2];

        float distance = (float) Math.sqrt((carX - passengerPos[0]) * (carX - passengerPos[0]) + (carZ - passengerPos[2]) * (carZ - passengerPos[2]));

        while (distance > 0.2f) 
        {
            try 
            {
                passenger.getTranslation(passengerPos);
                // Faces the passenger the same way as the car model, heading minus 90.
                passenger.setOrientation(heading - 90, 0.0f, 1.0f, 0.0f);
                passenger.setTranslation(passengerPos[0] + deltaX / 20.0f, passengerPos[1], passengerPos[2] + deltaZ / 20.0f);

                distance = (float) Math.sqrt((carX - passengerPos[0]) * (carX - passengerPos[0]) + (carZ - passengerPos[2]) * (carZ - passengerPos[2]));

                render();
                Thread.sleep(100);
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Plays one AMR resource through a new Player: prefetch, then start, with IO and media
     * failures ignored. The Player is not kept, and audioStream holds only the latest stream. The
     * play methods below repeat this pattern with a different file each.
     */
    private void playHariyamuAudio() 
    {	
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/hariyamu.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
    		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}
        
    }
    
    /**
     * Same pattern with the thirstan clip; run calls it for target 3 on map 2.
     */
    private void playThirstanAudio() 
    {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/thirstan.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}
        
        
    }

    /**
     * Same pattern with the renew clip; run calls it for target 1 on map 1.
     */
    private void playRenewAudio() 
    {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/renew.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}
        
        
    }
    /**
     * Same pattern with the hotel clip; run calls it for targets 1 and 2 on map 0 and target 5 on
     * map 1.
     */
    private void playHotelAudio() 
    {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/hotel.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}
        
        
    }
    /**
     * Same pattern with the hospital clip; run calls it for target 4 on map 0.
     */
    private void playHospitalAudio() 
    {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/hospital.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}
        
      
    }
    /**
     * Same pattern with the dolers clip; run calls it for target 8 on map 0, target 7 on map 1 and
     * target 5 on map 2.
     */
    private void playDolersAudio() 
    {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/dolers.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}
        
       
    }
    
    /**
     * Same pattern with the gangaramaya clip; run calls it for target 0 on map 1.
     */
    private void playGangaramayaAudio() 
    {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/gangaramaya.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}
        
       
    }
    
    /**
     * Same pattern with the glits clip; run calls it for target 6 on map 1.
     */
    private void playGlitsAudio() 
    {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/glits.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}
        
       
    }
    

    /**
     * Same pattern with the vishaka clip; run calls it for target 1 on map 2.
     */
    private void playVishakaAudio() 
    {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/vishaka.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}

    }
    
    /**
     * Same pattern with the nolimit clip; run calls it for target 7 on map 2.
     */
    private void playNolimitAudio() 
    {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/nolimit.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}

    }
    
    /**
     * Same pattern with the ssc clip; run calls it for target 8 on map 2.
     */
    private void playSscAudio() 
    {
    	Player audioPlayer = null;
        if (soundEnabled) 
        	{
        	try 
            {
        		audioStream = getClass().getResourceAsStream("/Audios/ssc.amr");
        		audioPlayer = Manager.createPlayer(audioStream, "audio/amr");
                audioPlayer.prefetch();
            } 
            catch (IOException e) 
        	{
            }
        	catch (MediaException a)
    		 {
            }
        		try 
        		{
        			if (audioPlayer != null)
        				audioPlayer.start();
        		} 
        	catch (MediaException b) 
        		{
        		}
        	} 
        else
        	{
        	try 
        		{
				audioPlayer.start();
        		} 
        	catch (MediaException b) {}
        	}

    }
    /**
     * Resolves contact with traffic cars, the peer's car and the larger vehicles after the car has
     * moved, and applies the damage. run calls it every frame before the arrival check, so its
     * pushes and resets are in place when the distance to the passenger is measured.
     */
    private void handleCollisions() throws InterruptedException
    { 
        boolean collisionDetected = false;
        
        // Traffic car collisions
        for (int i = 0; i < trafficCars.length; i++) 
        {
            // A traffic car whose area contains the player shoves the player 1 unit along +X and
            // +Z, starts the 10-second penalty and marks a crash worth 2 health.
            if (trafficCars[i].contains(carX, carZ)) 
            {
            	midlet.vibrate(5);
            	carX = carX + 1f;
            	carZ = carZ + 1f;
                penaltyStart = System.currentTimeMillis();
                crashed = true;
                penaltyActive = true;
            }
            // Above speed 0.5, handleCollision is consulted as well; a true result starts or
            // restarts the penalty without moving the player.
            if(speed > 0.5)
            {
	            if (trafficCars[i].handleCollision(carX, carZ, heading)) 
	            {
	            	midlet.vibrate(5);
	                penaltyActive = true;
	                penaltyStart = System.currentTimeMillis();
	            }
            }
            // The penalty lapses 10 seconds after penaltyStart, and the blink phase restarts.
            if (penaltyStart + 10000 < System.currentTimeMillis()) 
            {
                blinkCounter = 0;
                penaltyActive = false;
            }
            // With a penalty running and the car creeping backwards between -0.1 and 0, a true
            // handleCollision shows the jail screen for a second and restarts the route:
            // routeIndex and targetIndex go to 0, and the car returns to a fixed spot at heading
            // 0. The single & evaluates both sides but gives the same result as &&.
            if (penaltyActive&&(speed < 0&speed>-0.1)) 
            	{
            	if(trafficCars[i].handleCollision(carX, carZ, heading))
            		{
	            		midlet.vibrate(10);
	            		showSplash("/Images/jail.png","You Start from beginning",52 );
	            		Thread.sleep(1000);
		                routeIndex = 0;
		                targetIndex=0;
		                
		                carX = -25.00469f;
		                carY = 0.13f;
		                carZ = 39.84f;
		                car.setTranslation(carX, carY, carZ);
		                car.setOrientation(-90.0f, 0.0f, 1.0f, 0.0f);
		                heading = 0f;
            		}
                
            
            }
        }
        
        // Other player's car collision
        if ((targetX + 0.25f > carX && targetX - 0.25f < carX) && (targetZ + 0.25f > carZ && targetZ - 0.25f < carZ)) 
        {
        	
            carX = carX + 0.15f * sinHeading;
            carZ = carZ + 0.15f * cosHeading;
            collisionDetected = true;
            midlet.vibrate(10);
        }

        // Between traffic cars
        for (int i = 0; i < trafficCars.length; i++) 
        {
            for (int j = 0; j < trafficCars.length; j++) 
            {
                if (j != i) 
                {
                    if (trafficCars[i].contains(trafficCars[j].posX, trafficCars[j].posZ)) 
                    {
                        trafficCars[j].posX = trafficCars[j].posX + 2 * sinHeading;
                        trafficCars[j].posZ = trafficCars[j].posZ + 2 * cosHeading;
                    }
                }
            }
        }

        // Big moving vehicles collision
        for (int i = 0; i < vehicles.length; i++) 
        {
            if (vehicles[i].moveAndCollide(carX, carZ)) 
            {
                carX = carX + 2 * sinHeading;
                carZ = carZ + 2 * cosHeading;
                collisionDetected = true;
                midlet.vibrate(10);
            }
        }
        
        // Crash damage
        if (crashed) 
        {
            // Crash damage is a flat 2 points, taken once per frame in which crashed was set.
            health = health - 2;
            midlet.vibrate(10);
            crashed = false;
        }

        // Collision damage
        if (collisionDetected) 
        {
            // Same rule as in run: health drops by the absolute speed times 10, truncated, and the
            // car stops.
            health = (int) (health - Math.abs(speed * 10));
            speed = 0;
            midlet.vibrate(10);
        }
    }

    /**
     * Loads the first root object of a resource as an Image2D. It returns null and prints a note
     * on any failure, including a file whose first object is not an image.
     */
    private static Image2D loadImage(String path) 
    {
        Image2D img = null;
        try 
        {
            img = (Image2D) Loader.load(path)[0];
        } 
        catch (Exception e) 
        {
            System.out.println("Cannot make image from " + path);
        }
        return img;
    }

    // Midlet
    private RunMidlet midlet;
    
    /**
     * Handles keys that getKeyStates does not report: code -11 stops the loop and drops every
     * scene reference, code -7 toggles pause, and code -6 while paused ends the game and returns
     * to the menu.
     */
    protected final void keyPressed(int keyCode) 
    {
    	System.out.println("key presed   "+keyCode);
    	
    	 if(keyCode == -11)
         {
         	// Setting stopped first makes the frame loop exit at its next check before it reaches
         	// the references cleared below.
         	stopped=true;

         	graphics3D = null;
         	world = null;
         	camera = null;
         	background = null;
         	leftLight = null;
         	centerLight = null;
         	rightLight = null;
         	car = null;
         	arrow = null;
         	directionArrow = null;
         	baseAcceleration = acceleration;
         	graphics = null;
         	gaugesSprite = null;
         	speedGauge = null;
         	turnIndicator = null;
         	places = null;
         	vehicles = null;
         	random = null;
         	trafficCars = null;
         	audioStream = null;
         	loopThread = null;
         	loadedWorld = null;
         	zones = null;
         	zoneCenters = null;
         	System.gc();
         }
    	 if(keyCode == -7)
         {
              
              
              // Pausing stops the frame loop and draws the overlay once. Resuming starts a fresh
              // thread on run, which takes over once the old one has returned.
              if(!paused)
              {
                  // With stopped set, the loop exits at its next check, so the overlay drawn here
                  // over the last frame stays on screen after the single flush.
                  stopped=true;
                  paused = true;
                    
                  graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                  graphics.drawString("PAUSE", (getWidth()/2)-10, getHeight()/2, Graphics.TOP | Graphics.LEFT);
                  
                  graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                  graphics.drawString("Continue", getWidth() -30, getHeight() -10,Graphics.TOP | Graphics.LEFT);
                  graphics.drawString("Exit", 0, getHeight() -10,Graphics.TOP | Graphics.LEFT);
                  flushGraphics();
              }
              else
              {
                  // The new thread's run swaps itself into loopThread and joins the old loop, so
                  // only one loop moves the car at a time.
                  stopped = false;
                  paused = false;
                  new Thread(this).start();
               
              }
              
              
         }
    	 if(paused)
    	 {
              if(keyCode == -6)
              {
            	  stopped = true;
            	  finished = true; // the polling task stops and meets the closed link quietly
            	  // Key events arrive on a thread other than the frame loop, so shutdown waits for
            	  // the loop to end before the references below are cleared.
            	  shutdown();

                  	graphics3D = null;
                  	world = null;
                  	camera = null;
                  	
                  	background = null;
                  	leftLight = null;
                  	centerLight = null;
                  	rightLight = null;
                  	
                  	car = null;
                  	arrow = null;
                  	directionArrow = null;
                  	
                  	graphics = null;
                  	gaugesSprite = null;
                  	speedGauge = null;
                  	turnIndicator = null;
                  	places = null;
                  	vehicles = null;
                  	random = null;
                  	trafficCars = null;
                  	audioStream = null;
                  	loopThread = null;
                  	loadedWorld = null;
                  	zones = null;
                  	zoneCenters = null;
                  	System.gc();
                  	midlet.backToMenu(0);
              }
    	 }
    	 	
    	
    	
    }
    
    /**
     * Sets stopped, closes both streams and the shared connection of whichever canvas set up the
     * link, then waits for the frame loop unless it is the caller. Errors are printed, and a
     * failure in one close skips the later steps.
     */
    private void shutdown()
    {
    	try 
    	{
			stopped = true;

			input.close();
			output.close();

			if (serverMode) 
			{
				BluetoothHostCanvas.connection.close();
			}
			else 
			{
				BluetoothSearchCanvas.connection.close();
			}

			// the frame loop itself shuts down when this player finishes
			if (Thread.currentThread() != loopThread)
			{
				loopThread.join();
			}
		}
    	catch (IOException e) 
    	{
			e.printStackTrace();
		} 
    	catch (InterruptedException e) 
    	{
			e.printStackTrace();
		}
 
    }

    /**
     * Reads one message from the peer and applies it. Code 1000 on the client is followed by the
     * packed route; codes 500, 600, 700 and 800 end the race; any other int is the peer's X,
     * followed by its Z and its heading. Every path ends by moving otherCar to the last known
     * position.
     */
    static void receiveUpdate(TaxiCanvas2 taxi) 
    {// Receive car update
        int updateCode = taxi.readInt();
        if (updateCode == 1000 && !taxi.serverMode) // route
        {
            // receive route
            String routeString = "" + taxi.readInt();
            TrackPoint[] knownPlaces = taxi.places;
            // Each decimal digit becomes one index. Digits outside places are skipped, and the
            // route is replaced only if at least one digit survives: 3725 becomes 3, 7, 2, 5.
            int[] received = new int[routeString.length()];
            int count = 0;
            for (int i = 0; i < routeString.length(); i++) 
            {
                int index = Character.digit(routeString.charAt(i), 10);
                if (knownPlaces != null && index >= 0 && index < knownPlaces.length) 
                {
                    received[count++] = index;
                }
            }
            if (count > 0) 
            {
                taxi.route = new int[count];
                System.arraycopy(received, 0, taxi.route, 0, count);
            }
        } 
        else if(updateCode==500||updateCode==600||updateCode==700||updateCode==800)
        {
        	// You win or lose
        	if(updateCode==500||updateCode==700)
        	{
        		taxi.finishRace(true);
        		
        	}
        	else
        	{
        		taxi.finishRace(false);
        	}
        }
        else 
        {
            // receive car
            taxi.targetX = updateCode;
            taxi.targetZ = taxi.readInt();
            taxi.readInt();
        }

        taxi.otherCar.setTranslation(taxi.targetX, 0.13f, taxi.targetZ);
        // Orients the peer's car with this device's own heading, since the received heading is not
        // kept.
        taxi.otherCar.setOrientation(taxi.heading-90,  0, 1, 0);
    }
	}

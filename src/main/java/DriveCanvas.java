/*
 * Runs a 3D driving game on an M3G scene where the player picks up passengers at one location and
 * carries them to another for a fare, while avoiding pursuer vehicles, traffic and road blocks.
 * The constructor builds everything the chosen level needs: map, lights, player vehicle, passenger
 * and arrow models, traffic, pursuers, and the location, block and turn-point tables. It then
 * starts the game loop in run. Each frame, run checks whether the stopped car has reached its
 * target, then calls handleInput to steer, move and clamp the car, handleCollisions to test
 * vehicles, and render to draw the scene and 2D overlay. These methods share position, heading,
 * speed, money, health and the frame counter through fields. Every ending path sets stopped and
 * gameOver and hands control to the midlet, and hi scores persist as five decimal-string records
 * in a record store.
 */
import java.io.IOException;
import java.io.InputStream;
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
import javax.microedition.rms.RecordStore;

public final class DriveCanvas extends GameCanvas implements Runnable {

	/**
	 * Read by the game loop at the top of every frame; set by the fuel, health, caught and
	 * target-money endings, by the pause key and by the two exit keys.
	 */
	private volatile boolean stopped;
	/** The thread of the running game loop. */
	private volatile Thread gameThread;
	/**
	 * Receives vibrate, game-over, next-level and back-to-menu calls, and collects the index of
	 * every target chosen in its locationid string.
	 */
	private RunMidlet midlet;
	/**
	 * The M3G singleton used to render the world into the off-screen Graphics each frame.
	 */
	private Graphics3D graphics3D = null;
	/**
	 * Scene graph for the chosen level; every model, light and vehicle loaded later is added to it
	 * as a child.
	 */
	private World world = null;
	/**
	 * Taken from the world's active camera and repositioned behind the car every frame by
	 * handleInput.
	 */
	private Camera camera = null;
	/**
	 * Yaw of the car in degrees about the Y axis; it drives the camera orientation, the car model
	 * orientation minus 90, and the cached sine and cosine used for movement.
	 */
	private float heading = 0.0f;
	/**
	 * Directional light re-aimed every frame at heading plus 60 degrees and moved to the car.
	 */
	private Light headLight = null;
	/**
	 * Low-intensity spot light that follows the camera position each frame.
	 */
	private Light ambientLight = null;
	/**
	 * Directional light re-aimed every frame at heading minus 60 degrees, mirroring the head
	 * light.
	 */
	private Light sideLight = null;
	/**
	 * Car position in world units; X and Z change every frame, while Y is pinned to 0.13 once the
	 * model is placed.
	 */
	private float carZ = 0.0f;
	private float carY = 0.0f;
	private float carX = 0.0f;
	/**
	 * How far behind the car, along the heading, the camera and the spot light sit; 1.2 units
	 * during play.
	 */
	private float cameraDistance = 1.2f;
	/**
	 * Player vehicle node detached from its own model file and reattached to world; its
	 * translation and orientation are rewritten every frame.
	 */
	private Group carGroup = null;
	/**
	 * Passenger figure; its X and Z translation is the current target of the distance test, both
	 * while it waits to be picked up and, hidden below ground, while it marks the destination.
	 */
	private Group passengerGroup = null;
	/**
	 * Floating marker placed above the destination while a passenger is aboard and parked 20 units
	 * down while a passenger is waiting.
	 */
	private Group arrowGroup = null;

	/**
	 * Three-element buffer refreshed from passengerGroup at the start of each frame and read by
	 * the arrival test and the direction-arrow angle.
	 */
	private float passengerPos[] = null;
	/**
	 * Mesh kept beside the car and turned each frame to face the current target.
	 */
	private Mesh directionArrow = null;
	/**
	 * Texture of the passenger model; a random one of four images replaces it each time a new
	 * passenger is shown.
	 */
	private Texture2D passengerTexture = null;

	private float throttleStep = 0.021f; // car acceleration
	/**
	 * Fixed reference step; each frame throttleStep is set to 2, 1.5, 1, 0.75, 0.5 or 0 times this
	 * value by speed band, and braking subtracts five times it.
	 */
	private float baseThrottleStep = throttleStep;
	/**
	 * Distance moved per frame along the heading; positive is forward, negative is reverse, and
	 * times 100 it is the number shown on the speedometer.
	 */
	private float speed = 0.0f;
	/**
	 * Sine and cosine of heading, recomputed after steering and reused by the camera, the lights,
	 * collision pushes and pursuer separation.
	 */
	private float sinHeading;
	private float cosHeading;

	/**
	 * Distance ahead of the car, along the heading, at which the direction arrow is drawn.
	 */
	private float arrowOffset = 0.0f;

	/**
	 * Canvas size captured once in full-screen mode; the overlay positions are computed from it.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Counts arrivals at the target: an odd count means a passenger is aboard and the target is
	 * the destination, an even count means a new passenger is waiting.
	 */
	private int deliveryCount = 0;

	/**
	 * Off-screen buffer of the GameCanvas; both the 3D render and the 2D overlay draw into it
	 * before flushGraphics copies it to the screen.
	 */
	private Graphics graphics = null;

	// sprites
	private Sprite gaugeSprite = null;
	/**
	 * Speed needle with frames 0 to 9, chosen from the speed in steps of 0.1.
	 */
	private Sprite needleSprite = null;

	/**
	 * Frames since the last refuel; divided by 500 it selects the fuel gauge frame, and at 3000
	 * the fuel runs out.
	 */
	private int frameCounter = 0;

	/**
	 * Fuel gauge with frames 5 (full) down to 0; refuelling is allowed once it shows frame 2 or
	 * lower.
	 */
	private Sprite arrowSprite = null;

	/**
	 * Pickup and drop-off points of the level; each entry holds an X and a Z coordinate plus an
	 * index reported to the midlet.
	 */
	private TrackPoint[] locations = null;

	/**
	 * Traffic vehicles of the level; each is asked once per frame, with the car position, whether
	 * it collided.
	 */
	private Vehicle[] trafficVehicles = null;
	/**
	 * Picks each new target location and the passenger texture.
	 */
	private Random random = null;
	/**
	 * Index into locations of the current target, drawn as the red map marker and named in the
	 * overlay.
	 */
	private int lastLocationIndex = 0;
	/**
	 * Index of the location the car last arrived at; the fare is measured from it, and a new
	 * target must differ from it.
	 */
	private int previousLocation = 0;

	/**
	 * Money per whole unit of distance between pickup and destination; set in the constructor to
	 * 50 plus 10 per level step.
	 */
	private int passengerPay = 50;
	private int money = 5000;
	/**
	 * Vehicle condition from 0 to 100, also the width in pixels of the health bar; at 0 or below
	 * the game ends.
	 */
	private int health = 100;

	/**
	 * Pursuer vehicles of the level; touching one or passing one fast starts a ten-second pursuit.
	 */
	private VehicleSprite[] cars = null; // vehicle sprites
	private Font font = null;

	/**
	 * When false, every audio method except the pickup sound returns before loading anything.
	 */
	private boolean soundEnable = false;

	/**
	 * Selects the player model in loadVehicleModel: 1, 2 or 3.
	 */
	private int carType = 0;
	/**
	 * True for ten seconds after the last pursuer contact, measured from pursuitStart, the system
	 * time of that contact; while true the pursuers appear on the map and a countdown is drawn.
	 */
	private boolean pursuitActive = false;
	// pursuit code
	private long pursuitStart = 0;
	/**
	 * Advanced every rendered frame of a pursuit to cycle the blinking three-square light through
	 * four states.
	 */
	private int blinkCount = 0;

	/**
	 * Top five scores, highest first; shared as a static array by the load, insert and save steps
	 * at game end.
	 */
	private static int[] hiScores = null;
	/**
	 * Stream of the most recently requested audio resource, handed to the media player.
	 */
	private InputStream is;
	/**
	 * Map index 0, 1 or 2; nearly every table, position and service point in this class is chosen
	 * by it.
	 */
	private int level;

	/**
	 * Cost of a refuel; 500 plus 100 per level step.
	 */
	private int servicesCost = 0;
	/**
	 * Cost of a repair; 500 plus 100 per level step.
	 */
	private int repairCost = 0;
	/**
	 * Reaching this much money ends the level and moves on to the next one.
	 */
	private int targetMoney = 0;
	/**
	 * Temporary holder for each model file while its node is detached; cleared after each load.
	 */
	private World loadedWorld;
	/**
	 * Axis-aligned boxes as minX, maxX, minZ, maxZ: entry 0 is the outer area the car must stay
	 * in, later entries are blocks it must stay out of.
	 */
	private float[][] bounderies = null;
	/**
	 * One X, Z point per block, matching bounderies by index, used to decide which way to push the
	 * car out.
	 */
	private float[][] turnPoints = null;
	/**
	 * Toggled by the pause key; only while it is true does the exit key act.
	 */
	private boolean isPaused = false;
	/**
	 * Set by every ending path; the loop then drops its scene references after finishing the
	 * current frame.
	 */
	private boolean gameOver = false;

	/**
	 * True from a hit until the four-step smoke animation in render completes.
	 */
	private boolean collisionSmoke = false;
	/**
	 * Step of the hit smoke animation; it reaches 4 and resets after about eight rendered frames.
	 */
	private int collisionSmokeFrame = 0;

	/**
	 * Flip-flop that lets each smoke step advance only on every other render call, so each image
	 * holds for two frames.
	 */
	private boolean collisionSmokeDelay = true;
	private boolean lowHealthSmokeDelay = true;

	/**
	 * Set while accelerating with health under 25 and cleared as soon as the up key is not the
	 * only key held.
	 */
	private boolean lowHealthSmoke = false;
	private int lowHealthSmokeFrame = 0;
	/**
	 * Which of four colour images, 0 to 3, replaces the player model's texture.
	 */
	private int carTexture;

	/**
	 * Chooses the English audio folder and text labels instead of the image boards.
	 */
	private boolean isEnglish;

	/**
	 * Draws the money, speed, countdown and English target name in a bitmap font.
	 */
	private BitmapFont bitmapFont = new BitmapFont();


	/**
	 * startMoney is the starting money and level the map, 0 to 2. levelCount raises costs and fares
	 * by 100 and 10 per step. The thread is started last so run sees every table built.
	 */
	public DriveCanvas(RunMidlet runMidlet, int startMoney, int level, boolean sound, int car, int levelCount, int texture, boolean english) throws IOException {
		// Passing false leaves key events turned on, so keyPressed still receives the pause and
		// exit keys while getKeyStates drives the steering.
		super(false); // game canvas constructor
		midlet = runMidlet;
		this.level = level;
		soundEnable = sound;
		isEnglish = english;
		carType = car;
		carTexture = texture;
		// Full-screen mode is set before reading the size so the width and height cover the whole
		// display.
		setFullScreenMode(true);
		graphics3D = Graphics3D.getInstance();
		graphics = this.getGraphics();
		screenWidth = getWidth();
		screenHeight = getHeight();

		passengerPos = new float[3];
		// Allocated before loadHiScores runs, which fills it or leaves it at zeros.
		hiScores = new int[5];

		// For example, levelCount 2 gives servicesCost 700, repairCost 700 and passengerPay 70.
		servicesCost = 500 + (100 * levelCount);
		repairCost = 500 + (100 * levelCount);

		passengerPay = 50 + (10 * levelCount);

		money = startMoney;

		// The level is won with 10000 more than the starting money; 5000 at the start gives a
		// target of 15000.
		targetMoney = money + 10000;

		random = new Random();

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);

		// loadImage returns null on any failure, and then a plain colour background is used
		// instead of the image.
		Image2D image = loadImage("/Images/back1tex.png");

		Background bg = new Background();
		if (image != null) {
			bg.setImage(image);
			// Mode X is BORDER and mode Y is REPEAT, so the sky image is tiled vertically and
			// shows the background colour beyond its horizontal edges.
			bg.setImageMode(Background.BORDER, Background.REPEAT);

		} else {
			bg.setColor(0xadd8e6);
		}
		try {
			// Only levels 0 to 2 have a map file.
			if (level == 0) {
				world = (World) Loader.load("/Images/map/Area1.m3g")[0];

			} else if (level == 1) {
				world = (World) Loader.load("/Images/map/Area2.m3g")[0];
			} else if (level == 2) {
				world = (World) Loader.load("/Images/map/Area3.m3g")[0];
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		world.setBackground(bg);
		if (world != null) {
			// The camera comes from the loaded map itself; far objects beyond 15 units are clipped
			// by the far plane set here.
			camera = world.getActiveCamera();
			camera.setPerspective(45.0f, (float) (screenWidth) / (float) screenHeight, 0.1f, 15.0f);
			float tx = carX;
			float ty = carY + 0.3f;
			float tz = carZ + 0.5f;
			camera.setTranslation(tx, ty, tz);

			// Two strong directional lights rotated 60 degrees either side of the view, and a
			// faint spot light, are added to the world; handleInput moves all three with the car
			// each frame.
			headLight = new Light();
			headLight.setMode(Light.DIRECTIONAL);
			headLight.setColor(0xfffff0);
			headLight.setIntensity(6.0f);
			headLight.preRotate(60, 0.0f, 1.0f, 0.0f);
			world.addChild(headLight);

			ambientLight = new Light();
			ambientLight.setMode(Light.SPOT);
			ambientLight.setColor(0xfffff0); // white
			ambientLight.setIntensity(0.01f);
			ambientLight.preRotate(0, 0.0f, 1.0f, 0.0f);
			world.addChild(ambientLight);

			sideLight = new Light();
			sideLight.setMode(Light.DIRECTIONAL);
			sideLight.setColor(0xfffff0);
			sideLight.setIntensity(6.0f);
			sideLight.preRotate(-60, 0.0f, 1.0f, 0.0f);
			world.addChild(sideLight);

			System.gc();
		}
		// Gauge images are anchored to the bottom-right corner; the needle sheet is cut into 50 by
		// 40 frames and the fuel arrow sheet into 30 by 20 frames.
		gaugeSprite = new Sprite(Image.createImage("/Images/gauges.png"));
		gaugeSprite.setPosition(screenWidth - gaugeSprite.getWidth(), screenHeight - gaugeSprite.getHeight());
		needleSprite = new Sprite(Image.createImage("/Images/arrors.png"), 50, 40);
		needleSprite.setPosition(screenWidth - 42, screenHeight - 46);
		arrowSprite = new Sprite(Image.createImage("/Images/arrore.png"), 30, 20);
		arrowSprite.setPosition(screenWidth - 74, screenHeight - 18);

		// Needs world to exist, because the player, passenger and arrow models are added to it; it
		// also sets the car's start position.
		loadVehicleModel();
		if (level == 0) {

			// Each level places its own traffic and pursuers at fixed map coordinates; every
			// pursuer loads its model right after it is built.
			trafficVehicles = new Vehicle[3];
			trafficVehicles[0] = new Vehicle(world, "bus", -25.562527f, 0.13f, -30.229437f, -91.513f, 0.8f, 2);
			trafficVehicles[1] = new Vehicle(world, "lorry", -4.0930295f, 0.13f, 27.763506f, -90.27f, 0.8f, 2);
			trafficVehicles[2] = new Vehicle(world, "bus", -24.954842f, 0.13f, 21.036312f, 179.84f, 0.8f, 3);

			cars = new VehicleSprite[1];
			cars[0] = new VehicleSprite(world, "car", -25.57771f, 0.13f, 26.483572f, 0.50f, 179.423f);
			cars[0].loadModel();

		} else if (level == 1) {
			trafficVehicles = new Vehicle[3]; // more than one traffic vehicle
			trafficVehicles[0] = new Vehicle(world, "bus", -18.376726f, 0.13f, -2.0628f, -91.513f, 0.8f, 2);
			trafficVehicles[1] = new Vehicle(world, "lorry", 4.655457f, 0.13f, -27.53028f, 180.0f, 0.8f, 3);
			trafficVehicles[2] = new Vehicle(world, "threewheel", 3.724064f, 0.13f, 34.48266f, 3.588f, 0.5f, 4);

			cars = new VehicleSprite[2];
			cars[0] = new VehicleSprite(world, "car", -5.70395f, 0.13f, 13.17775f, 0.50f, 179.35f);
			cars[0].loadModel();

			cars[1] = new VehicleSprite(world, "bike", -12.935681f, 0.13f, 9.642f, 0.50f, 0.0f);
			cars[1].loadModel();
		} else if (level == 2) {
			trafficVehicles = new Vehicle[4]; // more than one traffic vehicle
			trafficVehicles[0] = new Vehicle(world, "bus", -26.99f, 0.13f, -32.0f, -91.513f, 0.8f, 2);
			trafficVehicles[1] = new Vehicle(world, "lorry", -23.08096f, 0.13f, 24.753363f, -90.27f, 0.8f, 2);
			trafficVehicles[2] = new Vehicle(world, "bus", -0.9752418f, 0.13f, -27.816f, 179.84f, 0.8f, 3);
			trafficVehicles[3] = new Vehicle(world, "threewheel", -1.718241f, 0.13f, 30.9575f, 3.588f, 0.5f, 4);

			cars = new VehicleSprite[2];
			cars[0] = new VehicleSprite(world, "car", -3.0007002f, 0.13f, 15.6527f, 0.50f, 179.423f);
			cars[0].loadModel();

			cars[1] = new VehicleSprite(world, "bike", 9.437098f, 0.13f, 25.4885f, 0.50f, 91.9952f);
			cars[1].loadModel();

		}

		// The last entry of each level is only reached through the forced routes in run, because
		// random picks stop one short of it.
		if (level == 0) {
			locations = new TrackPoint[10];
			// The first entry of each level matches the passenger's start position set in
			// loadVehicleModel.
			locations[0] = new TrackPoint("wtc", -24.67f, 36.16f, 11);
			locations[1] = new TrackPoint("Galadari", -15.98f, 38.7665f, 12);
			locations[2] = new TrackPoint("taj", 14.382643f, 27.4333f, 13);
			locations[3] = new TrackPoint("kovil", 11.769895f, 4.7192f, 14);
			locations[4] = new TrackPoint("Nawaloka hospital", 18.4284f, 3.0f, 15);
			locations[5] = new TrackPoint("Gall face", 26.0487f, 29.2760f, 16);
			locations[6] = new TrackPoint("gathamaru", -13.8705f, -28.8681f, 17);
			locations[7] = new TrackPoint("police", 28.09149f, -30.8405f, 18);
			locations[8] = new TrackPoint("money change", -0.049855f, 4.7805f, 19);
			locations[9] = new TrackPoint("Bank", 0.83328f, -30.68f, 20);

		} else if (level == 1) {
			locations = new TrackPoint[9];
			locations[0] = new TrackPoint("Gangaramaya", -14.348f, 10.63219f, 21);
			locations[1] = new TrackPoint("Liberty", 5.26487f, 24.2611f, 22);
			locations[2] = new TrackPoint("Public Library", 3.344464f, -10.3638f, 23);
			locations[3] = new TrackPoint("Museum", 11.0096f, -14.0101f, 24);
			locations[4] = new TrackPoint("townhall", -5.228082f, -20.0835f, 25);
			locations[5] = new TrackPoint("Cinnomon Grand", -15.1193f, 31.0226f, 26);
			locations[6] = new TrackPoint("glits", -17.536406f, -20.0298f, 27);
			locations[7] = new TrackPoint("moneychangers", -13.287f, -20.3425f, 28);
			locations[8] = new TrackPoint("Bank", -5.3462f, 20.8112f, 29);
		} else if (level == 2) {
			locations = new TrackPoint[10];
			locations[0] = new TrackPoint("WajiRaramaya", 12.62491f, 27.60365f, 31);
			locations[1] = new TrackPoint("Vishaka", 10.7217f, 19.92295f, 32);

			locations[2] = new TrackPoint("University", -16.71222f, 4.7878f, 33);
			locations[3] = new TrackPoint("Therstan", -21.12633f, -4.262493f, 34);
			locations[4] = new TrackPoint("Rupervahini", -2.25653f, -6.1394f, 35);
			locations[5] = new TrackPoint("Money Change", -14.10876f, -33.13f, 36);
			locations[6] = new TrackPoint("Bmich", 0.025903f, -22.0081f, 37);
			locations[7] = new TrackPoint("norlimit", 51.970055f, 31.1403f, 38);
			locations[8] = new TrackPoint("SSC", -9.331767f, -18.17223f, 39);
			locations[9] = new TrackPoint("Bank", -0.3192839f, 10.6383f, 40);
		}

		// Draws one frame before the loop starts, so locations must already exist, since render
		// reads locations[lastLocationIndex].
		render();

		// Reads scores saved by earlier games into the array created above.
		loadHiScores(); // initializing hi scores

		// Road Boundaries
		if (level == 0) {
			// Table order matters only in pairs: bounderies[n] and turnPoints[n] describe the same
			// block.
			bounderies = new float[21][4];
			// minX maxX minZ maxZ
			bounderies[0] = new float[] { -26.0230f, 28.5626f, -42.9934f, 41.510f };
			bounderies[1] = new float[] { -24.7f, -15.9f, 22.4f, 39.98f };
			bounderies[2] = new float[] { -27.21f, -15.9f, 17.7370f, 21.096f };
			bounderies[3] = new float[] { -14.69f, -4.428f, 22.4f, 39.98f };
			bounderies[4] = new float[] { -14.6450f, -5.18260f, 16.1210f, 21.04f };
			bounderies[5] = new float[] { -17.0110f, -5.2050f, 4.7010f, 16.070f };
			bounderies[6] = new float[] { -2.918f, 28.802f, 29.0690f, 41.75f };
			bounderies[7] = new float[] { -3.595f, 5.94533f, 6.2480f, 27.4803f };
			bounderies[8] = new float[] { 7.4824f, 24.3740f, 6.2480f, 27.5011f };
			bounderies[9] = new float[] { 25.9460f, 28.9020f, 16.3040f, 27.495f };
			bounderies[10] = new float[] { 24.1550f, 28.0550f, 6.2925f, 14.7630f };
			bounderies[11] = new float[] { -17.0070f, 16.9968f, -14.5465f, 4.6990f };
			bounderies[12] = new float[] { 18.5380f, 28.9025f, -11.1630f, 4.6990f };
			bounderies[13] = new float[] { -26.1336f, -24.2940f, -43.574f, 17.9451f };

			bounderies[14] = new float[] { -22.7200f, -18.56306f, 0.5562f, 16.0742f };
			bounderies[15] = new float[] { -22.7200f, -18.56306f, -29.0320f, -1.0468f };
			bounderies[16] = new float[] { -18.7950f, -1.7945f, -29.0320f, -15.8254f };
			bounderies[17] = new float[] { -0.23392f, 27.02488f, -29.0320f, -12.496f };
			bounderies[18] = new float[] { -25.5000f, -1.7835f, -43.2334f, -30.5995f };
			bounderies[19] = new float[] { -0.214954f, 15.2721f, -41.4370f, -30.599f };
			bounderies[20] = new float[] { 16.8943f, 28.9626f, -43.2334f, -30.599f };

			// points used to push the car back out of each block
			turnPoints = new float[21][2];
			// Entry 0 is never read, because the block loop in handleInput starts at 1.
			turnPoints[0] = new float[] { -20.6960f, 27.9000f };
			turnPoints[1] = new float[] { -20.6960f, 27.9000f };
			turnPoints[2] = new float[] { -19.6960f, 19.3000f };

			turnPoints[3] = new float[] { -8.9900f, 35.5700f };
			turnPoints[4] = new float[] { -11.8720f, 17.3560f };
			turnPoints[5] = new float[] { -12.1080f, 12.5940f };

			turnPoints[6] = new float[] { 12.697f, 37.5250f };
			turnPoints[7] = new float[] { 3.2250f, 14.3000f };
			turnPoints[8] = new float[] { 15.2370f, 15.4630f };

			turnPoints[9] = new float[] { 28.0240f, 21.316f };
			turnPoints[10] = new float[] { 25.1900f, 8.9600f };

			turnPoints[11] = new float[] { -8.7702f, -8.327f };

			turnPoints[12] = new float[] { 23.7640f, -4.6379f };

			turnPoints[13] = new float[] { -26.2600f, 1.7080f };

			turnPoints[14] = new float[] { -20.7732f, 12.0160f };
			turnPoints[15] = new float[] { -20.8979f, -9.8962f };

			turnPoints[16] = new float[] { -8.1354f, -23.451f };

			turnPoints[17] = new float[] { 11.9830f, -17.82690f };

			turnPoints[18] = new float[] { -13.5210f, -35.886f };

			turnPoints[19] = new float[] { 9.018f, -34.99f };
			turnPoints[20] = new float[] { 24.0675f, -36.3231f };
		} else if (level == 1) {
			bounderies = new float[20][4];
			// minX maxX minZ maxZ
			bounderies[0] = new float[] { -20.0203f, 24.28805f, -31.537f, 32.78060f };

			bounderies[1] = new float[] { -18.5028f, -5.1244f, 13.04849f, 31.22650f };
			bounderies[2] = new float[] { -3.43737f, 3.554643f, 13.04849f, 31.22650f };
			bounderies[3] = new float[] { 5.076950f, 24.28805f, 28.10925f, 31.22650f };
			bounderies[4] = new float[] { 5.060360f, 22.76640f, 16.8696f, 26.4496f };
			bounderies[5] = new float[] { -20.3603f, -14.1461f, -4.92410f, 11.48579f };
			bounderies[6] = new float[] { -12.6150f, -8.27081f, -0.853018f, 11.53180f };
			bounderies[7] = new float[] { -6.7155f, 3.525795f, -0.7859f, 11.53180f };
			bounderies[8] = new float[] { 5.07690f, 13.77200f, -0.7815f, 15.39150f };
			bounderies[9] = new float[] { 15.31170f, 22.77300f, -0.7815f, 15.39150f };
			bounderies[10] = new float[] { -6.7066f, 3.59049f, -20.2850f, -2.31225f };
			bounderies[11] = new float[] { -12.6040f, -8.2257f, -8.59726f, -2.31225f };
			bounderies[12] = new float[] { -18.5151f, -8.2257f, -20.2730f, -6.6288f };
			bounderies[13] = new float[] { -22.0203f, 3.540470f, -33.537f, -21.8070f };
			bounderies[14] = new float[] { 5.05310f, 11.230680f, -20.2711f, -8.6816f };
			bounderies[15] = new float[] { 5.05310f, 22.76400f, -6.9773f, -2.27692f };
			bounderies[16] = new float[] { 12.75340f, 22.76400f, -14.6410f, -5.40200f };
			bounderies[17] = new float[] { 12.75340f, 18.1430f, -30.026f, -16.1464f };

			bounderies[18] = new float[] { 19.6561f, 25.5280f, -31.5370f, -16.13249f };
			bounderies[19] = new float[] { 5.034377f, 18.0100f, -30.026f, -21.8172f };

			turnPoints = new float[20][2];
			turnPoints[0] = new float[] { 0.6960f, 27.9000f };
			turnPoints[1] = new float[] { -14.3540f, 23.87000f };
			turnPoints[2] = new float[] { -1.15390f, 21.2795f };
			turnPoints[3] = new float[] { 14.9200f, 31.9600f };
			turnPoints[4] = new float[] { 15.4500f, 21.54400f };

			turnPoints[5] = new float[] { -16.7850f, 3.70020f };

			turnPoints[6] = new float[] { -10.2880f, 4.26520f };

			turnPoints[7] = new float[] { -2.2460f, 6.07330f };

			turnPoints[8] = new float[] { 10.525492f, 8.31330f };
			turnPoints[9] = new float[] { 18.8368f, 6.66130f };

			turnPoints[10] = new float[] { 0.859120f, -9.71330f };

			turnPoints[11] = new float[] { -11.08170f, -5.0260f };

			turnPoints[12] = new float[] { -13.4610f, -16.944f };

			turnPoints[13] = new float[] { -6.65820f, -27.28386f };

			turnPoints[14] = new float[] { 7.05360f, -14.73540f };
			turnPoints[15] = new float[] { 9.987f, -4.80443f };

			turnPoints[16] = new float[] { 16.42f, -12.1510f };
			turnPoints[17] = new float[] { 14.39230f, -20.395f };

			turnPoints[18] = new float[] { 23.77595f, -18.95039f };
			turnPoints[19] = new float[] { 10.0290f, -27.019800f };
		} else if (level == 2) {
			bounderies = new float[29][4];
			// minX maxX minZ maxZ
			bounderies[0] = new float[] { -26.751f, 52.34260f, -32.899f, 31.8230f };

			bounderies[1] = new float[] { -21.3379f, -1.95310f, 25.86060f, 30.25510f };
			bounderies[2] = new float[] { -0.4672532f, 10.92456f, 25.86060f, 30.25510f };
			bounderies[3] = new float[] { 12.41220f, 26.10340f, 25.86060f, 30.25510f };

			bounderies[4] = new float[] { -21.35760f, -8.44340f, 12.22380f, 24.10800f };
			bounderies[5] = new float[] { -6.89345f, -1.953100f, 16.88900f, 24.10800f };
			bounderies[6] = new float[] { -0.4672532f, 10.92456f, 16.88900f, 24.10800f };
			bounderies[7] = new float[] { 12.45860f, 26.08195f, 16.88900f, 24.10800f };

			bounderies[8] = new float[] { -27.75100f, -22.87510f, -6.105300f, 33.82300f };

			bounderies[9] = new float[] { -21.34783f, -8.43500f, 5.77924f, 10.67468f };
			bounderies[10] = new float[] { -21.34783f, -16.67491f, -6.06718f, 7.00790f };
			bounderies[11] = new float[] { -6.89070f, -1.986370f, 0.365193f, 15.3195f };
			bounderies[12] = new float[] { -15.15653f, -2.009400f, 0.365193f, 4.245790f };

			bounderies[13] = new float[] { -15.15653f, -2.009400f, -11.47700f, -1.173300f };

			bounderies[14] = new float[] { -25.18900f, -3.728310f, -11.78770f, -7.617830f };
			bounderies[15] = new float[] { -7.80033f, -2.009400f, -16.14684f, -11.48770f };
			bounderies[16] = new float[] { -25.18900f, -9.242240f, -19.68218f, -13.52130f };
			bounderies[17] = new float[] { -25.18900f, -2.034260f, -31.33310f, -17.93350f };

			bounderies[18] = new float[] { -0.4812083f, 19.92632f, -2.218000f, 15.298361f };
			bounderies[19] = new float[] { 21.43129f, 28.000000f, -33.00000f, 15.298361f };
			bounderies[20] = new float[] { -0.469649f, 5.476400f, -20.04795f, -3.749951f };
			bounderies[21] = new float[] { 13.983176f, 19.90030f, -26.42590f, -14.61519f };
			bounderies[22] = new float[] { 5.409930f, 28.000000f, -33.00000f, -27.99690f };
			bounderies[23] = new float[] { 7.016202f, 19.916300f, -13.06510f, -3.753237f };
			bounderies[24] = new float[] { 7.016202f, 12.409275f, -20.01065f, -12.69100f };

			bounderies[25] = new float[] { -0.455858f, 12.44312f, -26.41700f, -21.77359f };
			bounderies[26] = new float[] { -0.455858f, 3.929760f, -31.35604f, -26.000000f };

			bounderies[27] = new float[] { 27.68840f, 53.00000f, -34.00000f, 24.19270f };

			bounderies[28] = new float[] { 27.68840f, 50.62520f, 25.79134f, 30.21215f };

			turnPoints = new float[29][2];
			turnPoints[0] = new float[] { 0.6960f, 27.9000f };
			turnPoints[1] = new float[] { -14.8852f, 27.75230f };
			turnPoints[2] = new float[] { 4.12960f, 28.68100f };
			turnPoints[3] = new float[] { 20.5530f, 27.73370f };

			turnPoints[4] = new float[] { -14.101480f, 19.835510f };
			turnPoints[5] = new float[] { -4.052430f, 21.422240000f };
			turnPoints[6] = new float[] { 4.680340f, 20.593140000f };
			turnPoints[7] = new float[] { 19.011250f, 22.175460000f };

			turnPoints[8] = new float[] { -26.41200f, 7.06520f };

			turnPoints[9] = new float[] { -13.61080f, 8.13840f };
			turnPoints[10] = new float[] { -18.623940f, 0.13220f };

			turnPoints[11] = new float[] { -3.92030f, 8.390700f };
			turnPoints[12] = new float[] { -8.440240f, 1.61506f };

			turnPoints[13] = new float[] { -8.265140f, -5.97420f };
			turnPoints[14] = new float[] { -18.06700f, -9.41480f };
			turnPoints[15] = new float[] { -4.138620f, -12.18700f };
			turnPoints[16] = new float[] { -18.04040f, -15.907000f };

			turnPoints[17] = new float[] { -12.06300f, -27.438710f };

			turnPoints[18] = new float[] { 7.966650f, 5.726360f };
			turnPoints[19] = new float[] { 23.53810f, -7.80323f };

			turnPoints[20] = new float[] { 2.55520f, -13.3000f };
			turnPoints[21] = new float[] { 17.41970f, -21.658400f };
			turnPoints[22] = new float[] { 16.18330f, -30.909910f };

			turnPoints[23] = new float[] { 13.666500f, -8.27300f };
			turnPoints[24] = new float[] { 9.63380f, -16.8210f };
			turnPoints[25] = new float[] { 6.47950f, -24.3989f };
			turnPoints[26] = new float[] { 1.60633f, -29.0128f };

			turnPoints[27] = new float[] { 32.89090f, 6.59630f };

			turnPoints[28] = new float[] { 40.023100f, 27.969300f };

		}

		(new Thread(this)).start();

	}

	/**
	 * Each frame runs arrival handling, input and movement, collisions, drawing, refuel and repair
	 * checks, then the delay. The loop exits when stopped is set. A loop started by a resume waits
	 * for the one it replaces to end: that one stops at its next check.
	 */
	public final void run() {

		// Any exception thrown inside a frame, including from the helpers, ends this thread's loop
		// after its stack trace is printed.
		try {
			final Thread previous;
			synchronized (this) {
				previous = gameThread;
				gameThread = Thread.currentThread();
			}
			// Joining makes sure two loops never update the shared fields at once after a resume.
			if (previous != null && previous != Thread.currentThread()) {
				previous.join();
			}
			// The identity test also ends this loop if a newer thread has registered itself as
			// gameThread.
			while (!stopped && gameThread == Thread.currentThread()) {
				long startTime = System.currentTimeMillis();
				frameCounter++;

				// Refreshing the shared buffer here keeps the arrival test and the direction arrow
				// aimed at the same point for the whole frame.
				passengerGroup.getTranslation(passengerPos); // get passenger position
				// Only X and Z are compared, so a passenger hidden below ground still counts as a
				// target at its map position.
				float passengerDistance = (float) Math.sqrt((carX - passengerPos[0]) * (carX - passengerPos[0])
						+ (carZ - passengerPos[2]) * (carZ - passengerPos[2]));

				// the car has stopped at the passenger or at the destination
				if (passengerDistance <= 1.5f && speed <= 0) {

					// After the increment an even count means a delivery has just finished, and an
					// odd count means a passenger has just been picked up.
					deliveryCount++;

					// Cleared on every arrival; the forced routes set it again to skip the walk-in
					// and the target sound.
					pickup = false;

					if (deliveryCount % 2 == 0) {

						// The fare is the straight-line distance between the pickup and the
						// destination just reached, read before previousLocation is overwritten.
						float fare = (float) Math.sqrt((locations[previousLocation].getPosX()
								- locations[lastLocationIndex].getPosX())
								* (locations[previousLocation].getPosX() - locations[lastLocationIndex].getPosX())
								+ (locations[previousLocation].getPosY() - locations[lastLocationIndex].getPosY())
										* (locations[previousLocation].getPosY() - locations[lastLocationIndex].getPosY()));

						// The cast binds to fare alone, so only whole units are paid: 25.4 units
						// at 50 per unit pays 25 times 50, which is 1250.
						money = money + ((int) fare * passengerPay);
					}
					// The location just reached becomes the origin of the next leg.
					previousLocation = lastLocationIndex;

					// pick a new location that differs from the previous one
					int move = 1;
					// Redraws until the new index differs from the one just reached; with two or
					// more candidates the loop ends.
					while (move != 0) {
						// nextInt(length - 1) yields 0 to length - 2, so for ten locations only
						// indices 0 to 8 can come up here.
						lastLocationIndex = random.nextInt(locations.length - 1);
						if (lastLocationIndex != previousLocation) {
							move = 0;
						}
					}

					// After a delivery at certain locations the next target is forced; on level 0
					// the count is also bumped back to odd and pickup set, so the next leg starts
					// as if a passenger were already aboard, without a walk-in.
					if (deliveryCount % 2 == 0) {
						if (level == 0) {
							// Delivering to index 8 on level 0 sends the car straight on to index
							// 9.
							if (previousLocation == 8) {
								lastLocationIndex = 9;
								playBankAudio();
								deliveryCount++;
								pickup = true;

							} else if (previousLocation == 6) {
								// Delivering to index 6 on level 0 sends the car straight on to
								// index 7.
								lastLocationIndex = 7;
								playCentralBankAudio();
								deliveryCount++;
								pickup = true;

							} else if (lastLocationIndex == 7 && previousLocation == 6) {
								deliveryCount++;
								pickup = true;
							}
						} else if (level == 1) {
							// On level 1 delivering to index 7 forces index 8 as the next
							// passenger's location; the count stays even, so a passenger is shown
							// there.
							if (previousLocation == 7) {
								lastLocationIndex = 8;
								playBankAudio();

							}
						} else if (level == 2) {
							// On level 2 delivering to index 5 forces index 9 as the next
							// passenger's location.
							if (previousLocation == 5) {
								lastLocationIndex = 9;
								playBankAudio();
							}
						}

					}

					// Keeps a space-separated trail of target indices on the midlet, printed when
					// the game ends.
					midlet.locationid = midlet.locationid + " " + locations[lastLocationIndex].index;

					if (deliveryCount % 2 == 0) {
						// show a new passenger with a random texture
						int passe = random.nextInt(4);

						// Each case loads its image from the resources again, so a new Image2D is
						// built for every passenger shown.
						switch (passe) {
						case 0:
							Image2D im = (Image2D) Loader.load("/Images/object/passengertexture1.png")[0];
							passengerTexture.setImage(im);
							break;
						case 1:
							Image2D im2 = (Image2D) Loader.load("/Images/object/p2.png")[0];
							passengerTexture.setImage(im2);
							break;
						case 2:
							Image2D im3 = (Image2D) Loader.load("/Images/object/p3.png")[0];
							passengerTexture.setImage(im3);
							break;
						case 3:
							Image2D im4 = (Image2D) Loader.load("/Images/object/p4.png")[0];
							passengerTexture.setImage(im4);
							break;
						}

						// The passenger stands at the new pickup point at height 0, which becomes
						// the new target of the arrival test.
						passengerGroup.setTranslation(locations[lastLocationIndex].getPosX(), 0.0f,
								locations[lastLocationIndex].getPosY());
						// The arrow is parked 20 units down while a passenger waits, because the
						// passenger figure marks the target then.
						arrowGroup.setTranslation(locations[lastLocationIndex].getPosX(), -20.0f,
								(locations[lastLocationIndex].getPosY() - 0.5f));

						// Shows the passenger again after being hidden for the previous leg.
						passengerGroup.setRenderingEnable(true);

					} else {
						// In the forced routes pickup is true, so no walk-in runs and no target
						// sound plays.
						if (!pickup) {
							pickUpPassenger();
						}
						// The sound is chosen by the new destination index, with a fallback clip
						// for destinations that have none of their own.
						if (soundEnable && !pickup) {

							if (level == 0) {
								if (lastLocationIndex == 1 || lastLocationIndex == 2) {
									playHotelAudio();

								} else if (lastLocationIndex == 4) {
									playHospitalAudio();
								} else if (lastLocationIndex == 8) {
									playDolersAudio();

								} else if (lastLocationIndex == 7) {
									if (previousLocation == 6) {
										playPoliceAudio();
									}

								} else {
									playHariyamuAudio();

								}
							} else if (level == 1) {
								if (lastLocationIndex == 0) {
									playGangaramayaAudio();

								} else if (lastLocationIndex == 5) {
									playHotelAudio();
								} else if (lastLocationIndex == 1) {

									playRenewAudio();
								} else if (lastLocationIndex == 6) {

									playGlitsAudio();
								} else if (lastLocationIndex == 7) {
									playDolersAudio();
								} else {
									playHariyamuAudio();

								}
							} else if (level == 2) {
								if (lastLocationIndex == 1) {
									playVishakaAudio();

								} else if (lastLocationIndex == 3) {
									playThirstanAudio();
								} else if (lastLocationIndex == 7) {
									playNolimitAudio();
								} else if (lastLocationIndex == 8) {
									playSscAudio();

								} else if (lastLocationIndex == 5) {
									playDolersAudio();
								} else {
									playHariyamuAudio();
								}
							}

						}
						// The arrow floats 2.01 units above the destination, shifted 0.5 toward
						// negative Z.
						arrowGroup.setTranslation(locations[lastLocationIndex].getPosX(), 2.01f,
								locations[lastLocationIndex].getPosY() - 0.5f);
						// The passenger is moved to the destination at height -10 and hidden, so
						// its X and Z now give the destination for the next arrival test.
						passengerGroup.setTranslation(locations[lastLocationIndex].getPosX(), -10.0f,
								locations[lastLocationIndex].getPosY());
						passengerGroup.setRenderingEnable(false);

					}
				}
				// Order within a frame: move and clamp the car, test it against vehicles, then
				// draw the result.
				handleInput();
				handleCollisions();
				render();

				// refuel at the service station while the fuel gauge is low
				if (arrowSprite.getFrame() <= 2) {

					// Each level has one refuel point; the car must be within 1 unit on level 0,
					// or 0.9 on levels 1 and 2, and not moving forward.
					if (level == 0) { // first level
						double refilDistance = Math.sqrt((carX - (-13.745f)) * (carX - (-13.745f))
								+ (carZ - (23.6f)) * (carZ - (23.6f)));
						if (refilDistance <= 1 && speed <= 0) {

							// Refuel needs some money; with 300 left and a cost of 500 the balance
							// goes to -200, and the clamp below sets it to 0.
							if (money > 0) {
								System.out.println("-------------refil-------------");

								frameCounter = 1; // restarts the fuel gauge
								// The cost is charged once per stop, since frameCounter restarting
								// empties the gauge condition on the next frame.
								money = money - servicesCost;
								try {
									// The one-second pause holds the car at the station so the
									// refuel is visible before play resumes.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (money < 0) {
								money = 0;
							}
						}
					} else if (level == 1) { // second level
						double refilDistance = Math.sqrt((carX - (-5.270f)) * (carX - (-5.270f))
								+ (carZ - (-2.481f)) * (carZ - (-2.481f)));
						if (refilDistance <= 0.9f && speed <= 0f) {

							if (money > 0) {
								System.out.println("-------------refil-------------");

								frameCounter = 1; // restarts the fuel gauge
								money = money - servicesCost;
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (money < 0) {
								money = 0;
							}
						}

					} else if (level == 2) {
						double refilDist = Math.sqrt((carX - (19.620f)) * (carX - (19.620f))
								+ (carZ - (-2.001f)) * (carZ - (-2.001f)));
						if (refilDist <= 0.9f && speed <= 0f) {

							if (money > 0) {
								System.out.println("-------------refil-------------");

								frameCounter = 1; // restarts the fuel gauge
								money = money - servicesCost;
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (money < 0) {
								money = 0;
							}

						}

					}

				}
				// repair at the garage while health is low
				if (health < 50) {

					// Repairs follow the same rules as refuelling: a fixed point per level, a
					// distance limit of 1 or 0.9, and the car not moving forward.
					if (level == 0) {
						double repareDistance = Math.sqrt((carX - (-18.760f)) * (carX - (-18.760f))
								+ (carZ - (11.311f)) * (carZ - (11.311f)));

						if (repareDistance <= 1 && speed <= 0) {

							if (money > 0) {
								System.out.println("-------------damage fil-------------");

								// A repair sets health to 75 rather than adding to it, so
								// repairing at 10 or at 49 ends at 75 either way.
								health = 75;

								money = money - repairCost;
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (money < 0) {
								money = 0;
							}
						}
					} else if (level == 1) {
						double repareDistance = Math.sqrt((carX - (2.972f)) * (carX - (2.972f))
								+ (carZ - (-0.566400f)) * (carZ - (-0.566400f)));

						if (repareDistance <= 0.9f && speed <= 0f) {

							if (money > 0) {
								System.out.println("-------------damage fil-------------");

								health = 75;

								money = money - repairCost;
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							if (money < 0) {
								money = 0;
							}
						}

					} else if (level == 2) {
						double rep = Math.sqrt((carX - (19.27172f)) * (carX - (19.27172f))
								+ (carZ - (-12.843f)) * (carZ - (-12.843f)));

						if (rep <= 0.9f && speed <= 0) {

							if (money > 0) {
								System.out.println("-------------damage fil-------------");

								health = 75;

								money = money - repairCost;
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							if (money < 0) {
								money = 0;
							}
						}

					}
				}
				// This fixed 100 ms sleep sets the frame pace; the 3000 frames of fuel therefore
				// last at least five minutes.
				Thread.sleep(100);
				long endTime = System.currentTimeMillis();
				long frameTime = endTime - startTime;
				if (frameTime < 50) { // keep at least 50 ms per frame
					synchronized (this) {
						// Waiting on this object releases the monitor while it pauses, unlike
						// sleep.
						wait(50 - frameTime);
					}
				} else {
					Thread.yield();
				}
				// Runs after the final frame of an ending, since stopped is already set and the
				// loop will not repeat.
				if (gameOver) {
					stopped=true;
					// Dropping these references lets the garbage collector reclaim the scene,
					// models and tables once the game is over.
					graphics3D = null;
					world = null;
					camera = null;
					headLight = null;
					ambientLight = null;
					sideLight = null;
					carGroup = null;
					passengerGroup = null;
					arrowGroup = null;
					passengerPos = null;
					directionArrow = null;
					graphics = null;
					gaugeSprite = null;
					needleSprite = null;
					arrowSprite = null;
					locations = null;
					trafficVehicles = null;
					random = null;

					cars = null;
					font = null;

					is = null;
					loadedWorld = null;
					bounderies = null;
					turnPoints = null;
					bitmapFont = null;

					System.gc();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the chosen player model and recolours it, then loads the passenger, floating arrow and
	 * direction arrow models into world. Each node is detached from the model file's own world
	 * before being added, and every node is placed at its level's start. carX, carY and carZ are
	 * taken from the placed car, so this must run before any frame is drawn. A failed model load
	 * prints its trace and leaves the matching field unset.
	 */
	private void loadVehicleModel() {

		// Receives the car's translation once the start position is set, at the end of this
		// method.
		float[] translate = new float[3];
		// load the chosen vehicle

		if (carType == 1) {
			try {
				// find looks up a node by its M3G user ID; the IDs used here are fixed by the
				// model files.
				loadedWorld = ((World) Loader.load("/Images/Vehical/3new.m3g")[0]);
				carGroup = (Group) loadedWorld.find(33);

				Texture2D texture = (Texture2D) loadedWorld.find(8);
				// A failed texture load is ignored, and the model keeps the texture it was saved
				// with.
				switch (carTexture) {
				case 0:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/3wheel1.png")[0]);
					} catch (Exception e) {
					}
					break;
				case 1:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/3wheel2.png")[0]);
					} catch (Exception e) {
					}
					break;
				case 2:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/3wheel3.png")[0]);
					} catch (Exception e) {
					}
					break;
				case 3:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/3wheel4.png")[0]);
					} catch (Exception e) {
					}
					break;
				}
				// An M3G node can have only one parent, so it must be removed from the loaded
				// world before world can take it.
				loadedWorld.removeChild(carGroup);

				loadedWorld = null;
				// Attaching it to world makes it part of every later render.
				world.addChild(carGroup);
				// Scaling is applied once here; later frames change only the translation and
				// orientation, so the size is kept.
				carGroup.scale(0.5f, 0.6f, 0.65f);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else if (carType == 2) {
			try {
				loadedWorld = ((World) Loader.load("/Images/Vehical/car/car.m3g")[0]);
				carGroup = (Group) loadedWorld.find(38);

				Texture2D texture = (Texture2D) loadedWorld.find(7);

				switch (carTexture) {
				case 0:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/car1.png")[0]);
					} catch (Exception e) {
					}
					break;
				case 1:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/car2.png")[0]);
					} catch (Exception e) {
					}
					break;
				case 2:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/car3.png")[0]);
					} catch (Exception e) {
					}
					break;
				case 3:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/car4.png")[0]);
					} catch (Exception e) {
					}
					break;
				}
				loadedWorld.removeChild(carGroup);

				loadedWorld = null;
				world.addChild(carGroup);
				carGroup.scale(0.5f, 0.5f, 0.5f);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (carType == 3) {
			try {
				loadedWorld = ((World) Loader.load("/Images/Vehical/van.m3g")[0]);
				carGroup = (Group) loadedWorld.find(38);

				Texture2D texture = (Texture2D) loadedWorld.find(7);

				switch (carTexture) {
				case 0:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/van1.png")[0]);
					} catch (Exception e) {
					}
					break;
				case 1:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/van2.png")[0]);
					} catch (Exception e) {
					}
					break;
				case 2:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/van3.png")[0]);
					} catch (Exception e) {
					}
					break;
				case 3:
					try {
						texture.setImage((Image2D) Loader.load("/Images/Vehical/vehicalmap/van4.png")[0]);
					} catch (Exception e) {
					}
					break;
				}
				loadedWorld.removeChild(carGroup);

				loadedWorld = null;
				world.addChild(carGroup);
				carGroup.scale(0.5f, 0.5f, 0.5f);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		try {
			loadedWorld = ((World) Loader.load("/Images/object/passanger.m3g")[0]);
			// The passenger figure's texture is kept in passengerTexture so run can swap the image
			// for each new passenger.
			passengerGroup = (Group) loadedWorld.find(14);

			passengerTexture = (Texture2D) loadedWorld.find(5);
			loadedWorld.removeChild(passengerGroup);

			loadedWorld = null;
			world.addChild(passengerGroup);
			passengerGroup.scale(0.3f, 0.23f, 0.3f);
		} catch (IOException ioe1) {
			ioe1.printStackTrace();
		}

		try {
			loadedWorld = ((World) Loader.load("/Images/object/arrow.m3g")[0]);
			arrowGroup = (Group) loadedWorld.find(18);
			loadedWorld.removeChild(arrowGroup);

			loadedWorld = null;
			world.addChild(arrowGroup);
			// Stretched mostly in Y, so the arrow is tall and thin above the destination.
			arrowGroup.scale(0.14f, 0.4f, 0.14f);
		} catch (IOException ioe2) {
			ioe2.printStackTrace();
		}

		// Direction arrow
		try {
			loadedWorld = ((World) Loader.load("/Images/object/directionArrow.m3g")[0]);
			directionArrow = (Mesh) loadedWorld.find(11);
			loadedWorld.removeChild(directionArrow);
			loadedWorld = null;
			world.addChild(directionArrow);
			// M3G scale multiplies the current scale, so these two calls give 0.07, 0.34 and about
			// 0.046 on X, Y and Z.
			directionArrow.scale(0.14f, 0.2f, 0.14f);
			directionArrow.scale(0.5f, 1.7f, 0.33f);
		} catch (IOException ioe2) {
			ioe2.printStackTrace();
		}

		// set initial positions
		if (level == 0) {
			// Each level has its own car start; the passenger starts at that level's location 0,
			// and the arrow starts 20 units down because a passenger is waiting.
			carGroup.setTranslation(-25.30715f, 0.000f, 40.43485f); // main initial pos
			passengerGroup.setTranslation(-24.67f, 0.0f, 36.16f); // initial passenger pos
			arrowGroup.setTranslation(-24.67f - 1, -20.0f, 36.16f);

		} else if (level == 1) {
			carGroup.setTranslation(-3.8196f, 0.0f, 29.4678f);
			passengerGroup.setTranslation(-14.348f, 0.0f, 10.63219f);
			arrowGroup.setTranslation(-24.67f - 1, -20.0f, 36.16f);

		} else if (level == 2) {
			carGroup.setTranslation(-0.6781078f, 0.13f, 21.235350000000004f);

			passengerGroup.setTranslation(12.62491f, 0.0f, 27.60365f);
			arrowGroup.setTranslation(-24.67f - 1, -20.0f, 36.16f);
		}

		// get car translation

		carGroup.getTranslation(translate);
		// carY is forced to 0.13 whatever height the model was placed at, and stays so for the
		// rest of the game.
		carX = translate[0]; // 0
		carY = 0.13f; // 1
		carZ = translate[2]; // 2

		System.out.println("111111111111111111111" + translate[0] + " " + translate[1] + " " + translate[2] + " ");

		// With carX and carZ just copied from translate both differences are zero, so the offset
		// starts at 0 and the direction arrow sits over the car.
		arrowOffset = (float) Math
				.sqrt((translate[0] - carX) * (translate[0] - carX) + (translate[2] - carZ) * (translate[2] - carZ));

		System.gc();
	}

	/**
	 * Draws one complete frame into the off-screen buffer, then copies it to the screen. The 3D
	 * world is rendered first, then smoke, gauges, the target board or name, minimap, pursuit
	 * display, health bar, money and speed are drawn over it. Called once per loop frame, once
	 * from the constructor and once per step of the passenger walk-in. It reads but never changes
	 * the game position, changing only animation counters.
	 */
	private void render() throws IOException {
		try {
			// Binding with depth buffering makes the 3D pass write into the same Graphics that the
			// 2D overlay uses afterwards.
			graphics3D.bindTarget(graphics, true, 0);
			// The viewport leaves a one-pixel border on every side of the canvas.
			graphics3D.setViewport(1, 1, getWidth() - 2, getHeight() - 2);
															// x,y,w,h
			graphics3D.render(world);

		} catch (Exception e) {

		} finally {
			// The target must be released before the 2D overlay draws on the same Graphics and
			// before the next bind; the finally block releases it even when rendering throws.
			graphics3D.releaseTarget();
		}

		if (collisionSmoke) { // smoke when the car hits something

			// The step advances only when the flip-flop was true, so each of the four steps lasts
			// two rendered frames.
			if (collisionSmokeDelay) {
				collisionSmokeDelay=false;
				collisionSmokeFrame++;
			} else {
				collisionSmokeDelay = true;// for smoke animation
			}

			// Steps 0 to 3 draw an image and step 4 ends the effect; step 3 reuses the third image
			// through the default branch.
			if (collisionSmokeFrame < 4) {
				switch (collisionSmokeFrame) {
				case 0:
					graphics.drawImage(Image.createImage("/Images/object/smoke/1.png"), screenWidth / 2, screenHeight,
							Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 1:
					graphics.drawImage(Image.createImage("/Images/object/smoke/2.png"), screenWidth / 2, screenHeight,
							Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 2:
					graphics.drawImage(Image.createImage("/Images/object/smoke/3.png"), screenWidth / 2, screenHeight,
							Graphics.BOTTOM | Graphics.HCENTER);
					break;
				default:
					graphics.drawImage(Image.createImage("/Images/object/smoke/3.png"), screenWidth / 2, screenHeight,
							Graphics.BOTTOM | Graphics.HCENTER);
					break;
				}
			} else {
				// Resetting here lets a later hit start the animation again from step 0.
				collisionSmoke = false;
				collisionSmokeFrame = 0;
			}

		}

		// smoke while accelerating with low health
		if (lowHealthSmoke && lowHealthSmokeFrame < 2) {
			// Drawn bottom-centre like the hit smoke; the step advances every other call and the
			// effect stops drawing once the step reaches 2.
			switch (lowHealthSmokeFrame) {
			case 0:
				graphics.drawImage(Image.createImage("/Images/object/smoke/1.png"), screenWidth / 2, screenHeight,
						Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 1:
				graphics.drawImage(Image.createImage("/Images/object/smoke/2.png"), screenWidth / 2, screenHeight,
						Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 2:
				graphics.drawImage(Image.createImage("/Images/object/smoke/3.png"), screenWidth / 2, screenHeight,
						Graphics.BOTTOM | Graphics.HCENTER);
				break;
			}
			if (lowHealthSmokeDelay) { // for smoke animation
				lowHealthSmokeDelay = false;
				lowHealthSmokeFrame++;
			} else {
				lowHealthSmokeDelay = true;
			}
		}

		// Paint gauge
		gaugeSprite.paint(graphics);
		// The needle and fuel frames were chosen by handleInput earlier in the same frame.
		needleSprite.paint(graphics);

		arrowSprite.paint(graphics);

		// Without English, the target is shown as an image board in the top-left corner, chosen by
		// level and target index.
		if (!isEnglish) {
			graphics.drawImage(Image.createImage("/Images/en_back.png"), 0, 0, Graphics.TOP | Graphics.LEFT);

			// Some boards are shared, so different target indices may show the same image.
			if (level == 0) {
				if (lastLocationIndex == 0) {
					graphics.drawImage(Image.createImage("/Images/board/WTC.png"), 3, 1, Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 1) {
					graphics.drawImage(Image.createImage("/Images/board/hotel.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 2) {
					graphics.drawImage(Image.createImage("/Images/board/hotel.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 3) {
					graphics.drawImage(Image.createImage("/Images/board/kovila.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 4) {
					graphics.drawImage(Image.createImage("/Images/board/hospital.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 5) {
					graphics.drawImage(Image.createImage("/Images/board/gale-face.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 6) {
					graphics.drawImage(Image.createImage("/Images/board/finance.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 7) {
					graphics.drawImage(Image.createImage("/Images/board/police.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 8) {
					graphics.drawImage(Image.createImage("/Images/board/monychange.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 9) {
					graphics.drawImage(Image.createImage("/Images/board/BANK.png"), 3, 1, Graphics.TOP | Graphics.LEFT);
				}
			} else if (level == 1) {
				if (lastLocationIndex == 0) {
					graphics.drawImage(Image.createImage("/Images/board/gangaramaya.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 1) {
					graphics.drawImage(Image.createImage("/Images/board/renewStation.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 2) {
					graphics.drawImage(Image.createImage("/Images/board/library.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 3) {
					graphics.drawImage(Image.createImage("/Images/board/musium.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 4) {
					graphics.drawImage(Image.createImage("/Images/board/purahala.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 5) {
					graphics.drawImage(Image.createImage("/Images/board/hotel.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 6) {
					graphics.drawImage(Image.createImage("/Images/board/NOLIMIT.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 7) {
					graphics.drawImage(Image.createImage("/Images/board/monychange.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 8) {
					graphics.drawImage(Image.createImage("/Images/board/BANK.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				}
			} else if (level == 2) {
				if (lastLocationIndex == 0) {
					graphics.drawImage(Image.createImage("/Images/board/vajiraramaya.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 1) {
					graphics.drawImage(Image.createImage("/Images/board/vishaka.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 2) {
					graphics.drawImage(Image.createImage("/Images/board/university.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 3) {
					graphics.drawImage(Image.createImage("/Images/board/thirstancollege.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 4) {
					graphics.drawImage(Image.createImage("/Images/board/purahala.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 5) {
					graphics.drawImage(Image.createImage("/Images/board/monychange.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 6) {
					graphics.drawImage(Image.createImage("/Images/board/BMICH.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 7) {
					graphics.drawImage(Image.createImage("/Images/board/PALLU.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 8) {
					graphics.drawImage(Image.createImage("/Images/board/SSC.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				} else if (lastLocationIndex == 9) {
					graphics.drawImage(Image.createImage("/Images/board/BANK.png"), 3, 1,
							Graphics.TOP | Graphics.LEFT);
				}

			}
		}else {

			// In English only the background strip is drawn here; the target name is written as
			// text further down.
			graphics.drawImage(Image.createImage("/Images/en_back.png"), 0, 0, Graphics.TOP | Graphics.LEFT);

		}

		// display map and current location
		if (level == 0) {
			// The minimap is a fixed image at the bottom-left; world positions are scaled to fit
			// it, and the car marker is drawn in the colour left over from the previous frame.
			graphics.drawRect(2, screenHeight - 78, 27, 42); // map frame
			graphics.drawImage(Image.createImage("/Images/object/map1.png"), 2, screenHeight - 78,
					Graphics.TOP | Graphics.LEFT);
			// Level 0 halves the world coordinates around an origin 15 pixels in and 57 pixels up:
			// a car at X -24, Z 40 lands at pixel 3 and screenHeight - 37.
			graphics.drawRect((int) (15 + carX / 2), (int) (screenHeight - 57 + carZ / 2), 2, 2); // car on the map
			graphics.setColor(0xff0000);
			// The current target is drawn in red with the same scaling as the car.
			graphics.drawRect((int) (15 + locations[lastLocationIndex].getPosX() / 2),
					(int) (screenHeight - 57 + locations[lastLocationIndex].getPosY() / 2), 2, 2);

		} else if (level == 1) {
			graphics.drawRect(2, screenHeight - 78, 29, 42);
			graphics.drawImage(Image.createImage("/Images/object/map2.png"), 2, screenHeight - 78,
					Graphics.TOP | Graphics.LEFT);
			// Levels 1 and 2 scale by two thirds instead of one half, with the origin at 16 and 19
			// pixels from the left.
			graphics.drawRect((int) (16 + (carX * 2 / 3)), (int) (screenHeight - 57 + (carZ * 2 / 3)), 2, 2);
			graphics.setColor(0xff0000);
			graphics.drawRect((int) (16 + (locations[lastLocationIndex].getPosX() * 2 / 3)),
					(int) (screenHeight - 57 + (locations[lastLocationIndex].getPosY() * 2 / 3)), 2, 2);
		} else if (level == 2) {
			graphics.drawRect(2, screenHeight - 78, 35, 42);

			graphics.drawImage(Image.createImage("/Images/object/map3.png"), 2, screenHeight - 78,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawRect((int) (19 + (carX * 2 / 3)), (int) (screenHeight - 57 + (carZ * 2 / 3)), 2, 2);
			graphics.setColor(0xff0000);
			graphics.drawRect((int) (19 + (locations[lastLocationIndex].getPosX() * 2 / 3)),
					(int) (screenHeight - 57 + (locations[lastLocationIndex].getPosY() * 2 / 3)), 2, 2);
		}
		graphics.setColor(0xffffff);
		// draw pursuing vehicles
		if (pursuitActive) {
			// While a pursuit runs, every pursuer is drawn in blue using its level's map scaling.
			for (int i = 0; i < cars.length; i++) {
				graphics.setColor(0x0000ff);
				if (level == 0) {
					graphics.drawRect((int) (15 + (cars[i].posX / 2)), (int) (screenHeight - 57 + (cars[i].posZ / 2)),
							2, 2);
				} else if (level == 1) {
					graphics.drawRect((int) (16 + (cars[i].posX * 2 / 3)),
							(int) (screenHeight - 57 + (cars[i].posZ * 2 / 3)), 2, 2);
				} else if (level == 2) {
					graphics.drawRect((int) (19 + (cars[i].posX * 2 / 3)),
							(int) (screenHeight - 57 + (cars[i].posZ * 2 / 3)), 2, 2);
				}
			}
			graphics.setColor(0xffffff);
			// Counting only during a pursuit makes the blinking restart from the all-lit state
			// each time.
			blinkCount++;
			// Remaining pursuit time in milliseconds from the ten-second window.
			long diff = 10000 - (System.currentTimeMillis() - pursuitStart);
			int milliSeconds = (int) (diff % 1000);
			// Only the two lowest digits of the millisecond part are kept: 7345 ms remaining gives
			// 7 seconds and 45, drawn as "7 45".
			milliSeconds = milliSeconds % 100;
			int seconds = (int) (diff / 1000);
			graphics.drawRect(getWidth() - 40, getHeight() - 73, 35, 12);
			graphics.drawRect(getWidth() - 30, getHeight() - 73, 25, 12);
			bitmapFont.drawText(6, seconds + " " + milliSeconds + "", graphics, getWidth() - 40, getHeight() - 73);

			// draw escape info
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawRect(getWidth() - 40, getHeight() - 61, 30, 10);
			// Cycles through four states: all three squares lit, then red, white and blue alone.
			switch (blinkCount % 4) {
			case 0:
				graphics.setColor(0xff0000);
				graphics.fillRect(getWidth() - 40, getHeight() - 61, 10, 10);
				graphics.setColor(0xffffff);
				graphics.fillRect(getWidth() - 30, getHeight() - 61, 10, 10);
				graphics.setColor(0x0000ff);
				graphics.fillRect(getWidth() - 20, getHeight() - 61, 10, 10);
				break;
			case 1:
				graphics.setColor(0xff0000);
				graphics.fillRect(getWidth() - 40, getHeight() - 61, 10, 10);
				break;
			case 2:
				graphics.setColor(0xffffff);
				graphics.fillRect(getWidth() - 30, getHeight() - 61, 10, 10);
				break;
			case 3:
				graphics.setColor(0x0000ff);
				graphics.fillRect(getWidth() - 20, getHeight() - 61, 10, 10);
				break;
			}
		}
		graphics.setColor(0xe8e8e8);

		// draw health
		if (health < 25) {
			// Below 25 the bar turns red; its width in pixels is the health value, so 100 health
			// draws 100 pixels.
			graphics.setColor(0xff0000);
			graphics.fillRect(3, getHeight() - 10, health, 4);
			graphics.setColor(0xffffff);
		} else {
			graphics.fillRect(3, getHeight() - 10, health, 4);
		}

		// draw speedometer
		graphics.setColor(0);
		// A black box behind the speed number keeps it readable over the scene.
		graphics.fillRect(getWidth() - 30, getHeight() - 14, 20, 12);
		graphics.setColor(0xffffff);

		bitmapFont.drawText(3, "rs " + money, graphics, 3, getHeight() - 30);
		// Speed is shown as the absolute value of speed times 100, cut to an integer, so reverse
		// also shows positive: -0.25 shows 25.
		bitmapFont.drawText(6, " " + (Math.abs((int) (speed * 100))), graphics, getWidth() - 35, getHeight() - 14);

		// English mode writes the target's name as text in the top-left corner, chosen by level
		// and target index.
		if (isEnglish) {
			if (level == 0) {
				if (lastLocationIndex == 0) {
					bitmapFont.drawText(1, "wtc", graphics, 1, 10);
				} else if (lastLocationIndex == 1) {
					bitmapFont.drawText(1, "hotel", graphics, 1, 10);
				} else if (lastLocationIndex == 2) {
					bitmapFont.drawText(1, "hotel", graphics, 1, 10);
				} else if (lastLocationIndex == 3) {
					bitmapFont.drawText(1, "kovil ", graphics, 1, 10);
				} else if (lastLocationIndex == 4) {
					bitmapFont.drawText(1, "hospital", graphics, 1, 10);
				} else if (lastLocationIndex == 5) {
					bitmapFont.drawText(1, "galle face", graphics, 1, 10);
				} else if (lastLocationIndex == 6) {
					bitmapFont.drawText(1, "finance company", graphics, 1, 10);
				} else if (lastLocationIndex == 7) {
					bitmapFont.drawText(1, "police", graphics, 1, 10);
				} else if (lastLocationIndex == 8) {
					bitmapFont.drawText(1, "money changers", graphics, 1, 10);
				} else if (lastLocationIndex == 9) {
					bitmapFont.drawText(1, "bank", graphics, 1, 10);
				}
			} else if (level == 1) {
				if (lastLocationIndex == 0) {
					bitmapFont.drawText(1, "gangaramaya", graphics, 1, 10);
				} else if (lastLocationIndex == 1) {
					bitmapFont.drawText(1, "renew station", graphics, 1, 10);
				} else if (lastLocationIndex == 2) {
					bitmapFont.drawText(1, "library", graphics, 1, 10);
				} else if (lastLocationIndex == 3) {
					bitmapFont.drawText(1, "public museum ", graphics, 1, 10);
				} else if (lastLocationIndex == 4) {
					bitmapFont.drawText(1, "townhall", graphics, 1, 10);
				} else if (lastLocationIndex == 5) {
					bitmapFont.drawText(1, "hotel", graphics, 1, 10);
				} else if (lastLocationIndex == 6) {
					bitmapFont.drawText(1, "glitz", graphics, 1, 10);
				} else if (lastLocationIndex == 7) {
					bitmapFont.drawText(1, "money changers", graphics, 1, 10);
				} else if (lastLocationIndex == 8) {
					bitmapFont.drawText(1, "bank", graphics, 1, 10);
				}
			} else if (level == 2) {
				if (lastLocationIndex == 0) {
					bitmapFont.drawText(1, "wajiraramaya", graphics, 1, 10);
				} else if (lastLocationIndex == 1) {
					bitmapFont.drawText(1, "vishaka", graphics, 1, 10);
				} else if (lastLocationIndex == 2) {
					bitmapFont.drawText(1, "ucsc", graphics, 1, 10);
				} else if (lastLocationIndex == 3) {
					bitmapFont.drawText(1, "thurstan", graphics, 1, 10);
				} else if (lastLocationIndex == 4) {
					bitmapFont.drawText(1, "rupavahini", graphics, 1, 10);
				} else if (lastLocationIndex == 5) {
					bitmapFont.drawText(1, "money changers", graphics, 1, 10);
				} else if (lastLocationIndex == 6) {
					bitmapFont.drawText(1, "bmich", graphics, 1, 10);
				} else if (lastLocationIndex == 7) {
					bitmapFont.drawText(1, "nolimit", graphics, 1, 10);
				} else if (lastLocationIndex == 8) {
					bitmapFont.drawText(1, "ssc", graphics, 1, 10);
				} else if (lastLocationIndex == 9) {
					bitmapFont.drawText(1, "bank", graphics, 1, 10);
				}
			}
		}
		// The clip is reset to the whole screen so the next frame's drawing is not cut short.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Copies the off-screen buffer to the display in one step.
		flushGraphics();
	}

	/**
	 * Turns the held keys into speed and heading changes, updates the needle and fuel gauges,
	 * moves the camera, car and lights, and keeps the car inside the outer area and out of blocks.
	 * It also ends the game when the fuel runs out and moves to the next level when the target
	 * money is reached. Called once per frame, before the vehicle collision test and the render.
	 */
	private void handleInput() throws InterruptedException {
			// getKeyStates reports the keys held since the last call, so holding a key counts in
			// every frame.
			int keyState = getKeyStates();

			// slow down unless only the up key is held
			if (keyState != GameCanvas.UP_PRESSED) {
				// Any key state other than up alone, including no key or up with another key,
				// stops the low-health smoke and slows the car down.
				lowHealthSmoke = false;
				lowHealthSmokeFrame = 0;

				if (speed > 0) {
					// Coasting uses last frame's throttle step, since the bands are recomputed
					// below.
					speed = speed - throttleStep / 2;
				} else if( speed <-0.01){
					// Reverse speed drifts back toward zero at a third of the step; speeds between
					// -0.01 and 0 snap to 0.
					speed = speed + throttleStep / 3;
				}else {
					speed=0;
				}

			}
			// Set car acceleration
			if (speed < 0.15) {
				// Acceleration falls as speed rises: with a base of 0.021, the step is 0.042 below
				// 0.15 and 0 at 0.98 or more, which caps forward speed just under 1.
				throttleStep = baseThrottleStep * 2;
			} else if (speed < 0.3) {
				throttleStep = baseThrottleStep * 1.5f;
			} else if (speed < 0.48) {
				throttleStep = baseThrottleStep;
			} else if (speed < 0.7) {
				throttleStep = baseThrottleStep * 0.75f;
			} else if (speed < 0.98) {
				throttleStep = baseThrottleStep * 0.5f;
			} else {
				throttleStep = 0.0f;
			}
			// set speed arrow frame
			if (speed < 0.1) {
				// Each 0.1 of speed moves the needle one frame, from frame 0 when stopped to frame
				// 9 above 0.9.
				needleSprite.setFrame(0);
			} else if (speed < 0.2) {
				needleSprite.setFrame(1);
			} else if (speed < 0.3) {
				needleSprite.setFrame(2);
			} else if (speed < 0.4) {
				needleSprite.setFrame(3);
			} else if (speed < 0.5) {
				needleSprite.setFrame(4);
			} else if (speed < 0.6) {
				needleSprite.setFrame(5);
			} else if (speed < 0.7) {
				needleSprite.setFrame(6);
			} else if (speed < 0.8) {
				needleSprite.setFrame(7);
			} else if (speed < 0.9) {
				needleSprite.setFrame(8);
			} else if (speed > 0.9) {
				needleSprite.setFrame(9);
			}

			// fuel gauge drops as frames pass; the game ends when it runs out
			switch (frameCounter / 500) {
			// Every 500 frames empties one step of the gauge: frames 0 to 499 show 5, 2500 to 2999
			// show 0.
			case 0:
				arrowSprite.setFrame(5);
				break;
			case 1:
				arrowSprite.setFrame(4);
				break;
			case 2:
				arrowSprite.setFrame(3);
				break;
			case 3:
				arrowSprite.setFrame(2);
				break;
			case 4:
				arrowSprite.setFrame(1);
				break;
			case 5:
				arrowSprite.setFrame(0);
				break;
			// At 3000 frames without refuelling the game ends with the out-of-fuel result.
			case 6:
				stopped = true;
				// The score is saved after a two-second hold, before the midlet shows the
				// game-over screen.
				Thread.sleep(2000);
				insertHiScore();
				saveHiScores();
				gameOver = true;
				// The second argument tells the ending: 2 here for fuel, 1 for being caught and 3
				// for destroyed health in handleCollisions.
				midlet.displayGameOverScreen(money, 2, 1);
				System.gc();
				break;

			}

			// The camera is placed before this frame's steering and move, using last frame's
			// heading and position, so it trails the car by one frame.
			camera.setTranslation(carX + cameraDistance * sinHeading, carY + 0.3f, carZ + cameraDistance * cosHeading);

			camera.setOrientation(heading, 0.0f, 1.0f, 0.0f); // camera rotation

			// steering
			if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
				// Steering works only while moving: below 0.2 forward speed each frame turns 5
				// degrees, above it 7 plus speed times 3, so 0.5 turns 8.5 degrees.
				if (speed > 0) {
					if (speed < 0.2f) {
						heading = heading + 5.0f;
					} else {
						heading = heading + speed * 3;
						heading = heading + 7;
					}
				} else {
					// In reverse, steering is inverted and turns 8 degrees per frame, but only
					// once speed is below -0.03.
					if (speed < -0.03f) {
						heading = heading - 8.0f;	// reversing
					}
				}
			} else if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
				if (speed > 0) {
					if (speed < 0.2f) {
						heading = heading - 5.0f;
					} else {
						heading = heading - speed * 3;
						heading = heading - 7;
					}
				} else {
					if (speed < -0.03f) {
						heading = heading + 8.0f;
					}
				}
			}
			// The sine and cosine are cached once per frame and reused by the move, the clamps and
			// the lights.
			double angle = Math.toRadians(heading);
			sinHeading = (float) Math.sin(angle);
			cosHeading = (float) Math.cos(angle);
			if ((keyState & GameCanvas.UP_PRESSED) != 0) {
				// Throttle adds the banded step; with up held together with another key the
				// coasting above also ran, so acceleration is smaller.
				speed = speed + throttleStep;  //forward

				// Low-health smoke starts only while accelerating with health under 25.
				if (health < 25) {
					lowHealthSmoke = true;
				}

			} else if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
				if (speed > 0) {
					// Braking from forward speed removes 0.105 per frame with the default base, so
					// it can overshoot into a small reverse speed.
					speed = speed - baseThrottleStep * 5;
				} else {

					// Reversing adds speed only while it is above -0.3, so reverse tops out just
					// past that, about -0.33 with a 0.042 step.
					if ((speed * 100) > -30.0f) {
						speed = speed - throttleStep; // reverse
					}

				}

			}

			// set car translation
			carZ = carZ - speed * cosHeading;
			// Forward motion is along minus sine and minus cosine of the heading: at heading 0 a
			// positive speed moves the car toward negative Z.
			carX = carX - speed * sinHeading;
			carGroup.setTranslation(carX, carY, carZ);
			// The model faces along its own axis, so its yaw is the heading minus 90 degrees.
			carGroup.setOrientation(heading - 90, 0.0f, 1.0f, 0.0f);

			// Set by either clamp below; it costs health and stops the car at the end of the
			// method.
			boolean collision = false;

			// ----------main Boundary min x, max x, min z, max z
			if ((carX < bounderies[0][0] || carX > bounderies[0][1] || carZ > bounderies[0][3]
					|| carZ < bounderies[0][2])) {
				// The car may go up to 0.25 beyond the outer area before being stopped; inside
				// that margin it only tilts.
				System.out.println("...............Boundry");

				// Within 0.2 past an edge the model is tilted 10 degrees as a bump effect;
				// setOrientation runs again every frame, so the tilt is not carried over.
				if (carX > bounderies[0][1] && carX < bounderies[0][1] + 0.2f) {
					carGroup.postRotate(10f, cosHeading, 0.0f, sinHeading);
				} else if (carX < bounderies[0][0] && carX > bounderies[0][0] - 0.2f) {
					carGroup.postRotate(-10f, cosHeading, 0.0f, sinHeading);
				}

				if (carZ < bounderies[0][2] && carZ > bounderies[0][2] - 0.2f) {
					carGroup.postRotate(10f, sinHeading, 0.0f, cosHeading);
				} else if (carZ > bounderies[0][3] && carZ < bounderies[0][3] + 0.2f) {
					carGroup.postRotate(-10f, sinHeading, 0.0f, cosHeading);
				}

				// Past the margin the car is set back to 0.24 beyond the edge, stopped, and the
				// hit effects fire; only the first matching side is corrected each frame.
				if (carX < bounderies[0][0] - 0.25f) {
					carX = bounderies[0][0] - 0.25f;
					carX += 0.01f;
					speed = 0.0f;
					collision = true;
					collisionSmoke = true;
					midlet.vibrate(10);
				} else if (carX > bounderies[0][1] + 0.25f) {
					carX = bounderies[0][1] + 0.25f;
					carX -= 0.01f;
					speed = 0.0f;
					collision = true;
					collisionSmoke = true;
					midlet.vibrate(10);
				} else if (carZ < bounderies[0][2] - 0.25f) {
					carZ = bounderies[0][2] - 0.25f;
					carZ += 0.01f;
					speed = 0.0f;
					collision = true;
					collisionSmoke = true;
					midlet.vibrate(10);
				} else if (carZ > bounderies[0][3] + 0.25f) {
					carZ = bounderies[0][3] + 0.25f;
					carZ -= 0.01f;
					speed = 0.0f;
					collision = true;
					collisionSmoke = true;
					midlet.vibrate(10);
				}
			}
			// sub Boundaries

			for (int n = 1; n < bounderies.length; n++) {
				// Block n is hit when the car is strictly inside its box on both axes.
				if (carX > bounderies[n][0] && carX < bounderies[n][1] && carZ < bounderies[n][3]
						&& carZ > bounderies[n][2]) {
					// Near any inside edge the model tilts 10 degrees, the same bump effect as on
					// the outer area.
					if (carX > bounderies[n][0] && carX < bounderies[n][0] + 0.2f) {
						carGroup.postRotate(10f, cosHeading, 0.0f, sinHeading);
					} else if (carX < bounderies[n][1] && carX > bounderies[n][1] - 0.2f) {
						carGroup.postRotate(-10f, cosHeading, 0.0f, sinHeading);
					}

					if (carZ < bounderies[n][3] && carZ > bounderies[n][3] - 0.2f) {
						carGroup.postRotate(10f, sinHeading, 0.0f, cosHeading);
					} else if (carZ > bounderies[n][2] && carZ < bounderies[n][2] + 0.2f) {
						carGroup.postRotate(-10f, sinHeading, 0.0f, cosHeading);
					}

					// Inside a block the car loses a tenth of the throttle step each frame in
					// either direction.
					if (speed > 0) {
						speed = speed - throttleStep / 10;
					} else {

						if (speed < -0.01) {
							speed = speed + throttleStep / 10;
						}

					}
					// deep inside a block: push the car away from its turn point
					if (carX > bounderies[n][0] + 0.25f && carX < bounderies[n][1] - 0.25f
							&& carZ > bounderies[n][2] + 0.25f && carZ < bounderies[n][3] - 0.25f) {
						// More than 0.25 inside every edge counts as a crash: the car is pushed
						// 0.05 on both axes away from the block's turn point.
						collision = true;
						collisionSmoke = true;
						// The push direction is the quadrant of the car relative to the turn
						// point: a car at X -20, Z 28.5 against the point -20.696, 27.9 moves by
						// +0.05, +0.05.
						if (carX > turnPoints[n][0]) {

							if (carZ > turnPoints[n][1]) {
								carX = carX + 0.05f;
								carZ = carZ + 0.05f;
							} else {
								carX = carX + 0.05f;
								carZ = carZ - 0.05f;
							}
						} else {
							if (carZ > turnPoints[n][1]) {
								carX = carX - 0.05f;
								carZ = carZ + 0.05f;
							} else {
								carX = carX - 0.05f;
								carZ = carZ - 0.05f;
							}

						}
					}
				}
			}

			// Damage is speed times 10, cut to an integer: 0.6 takes health from 100 to 94; after
			// an outer-area clamp speed is already zero here, so that path costs no health.
			if (collision) {

				health = (int) (health - Math.abs(speed * 10)); // damage grows with speed
				speed = 0.0f;
				midlet.vibrate(10);

			}

			// set direction arrow
			directionArrow.setTranslation(carX - arrowOffset * sinHeading, 0.7f, carZ - arrowOffset * cosHeading);

			// point the direction arrow at the passenger
			float angleX = (float) Math.abs((arcsineDegrees(((passengerPos[0] - carX) / Math
					.sqrt((passengerPos[0] - carX) * (passengerPos[0] - carX)
							+ (passengerPos[2] - carZ) * (passengerPos[2] - carZ))))));
			// The arcsine gives an angle from 0 to 90 from the sideways share of the distance;
			// these branches move it into the correct quadrant for a turn about Y.
			if (passengerPos[0] < carX) {
				if (carZ < passengerPos[2]) {
					// Target to the left of and behind the car: 180 minus the angle.
					angleX = 180 - angleX;
				} // nothing to do
			} else {
				if (carZ > passengerPos[2]) {
					// Target to the right of the car: 360 minus the angle if it is ahead along
					// negative Z, otherwise 180 plus it.
					angleX = 360 - angleX;
				} else {
					angleX = 180 + angleX;
				}

			}
			// A target straight ahead gives an angle of 0 or 360, the same orientation.
			directionArrow.setOrientation(angleX, 0.0f, 1.0f, 0.0f);

			// set light position and rotation

			headLight.setOrientation(heading + 60, 0.0f, 1.0f, 0.0f);
			// Both directional lights sit on the car, so the lighting follows the car round turns.
			headLight.setTranslation(carX, carY, carZ);

			sideLight.setOrientation(heading - 60, 0.0f, 1.0f, 0.0f);
			sideLight.setTranslation(carX, carY, carZ);

			ambientLight.setOrientation(heading, 0.0f, 1.0f, 0.0f);
			// The spot light is placed where the camera stands, behind the car at cameraDistance.
			ambientLight.setTranslation(carX + cameraDistance * sinHeading, carY, carZ + cameraDistance * cosHeading);

			System.out.println(
					carX + " " + carY + " " + carZ + " *-CamRot " + heading + "   -velocity" + speed + "*   "
							+ Math.abs((float) (heading % 360)));
			// check target money
			if (money >= targetMoney) {

				// Winning stops the loop and marks the game over before the two-second hold and
				// the switch to the next level.
				stopped = true;
				gameOver = true;
				Thread.sleep(2000);
				midlet.nextLevel(money, level);
				System.out.println(midlet.locationid);
			}
	}

	/**
	 * Set by the forced routes in run to skip the walk-in and the destination sound for the next
	 * leg.
	 */
	private boolean pickup = false;

	/**
	 * Plays the pickup sound if enabled, then walks the passenger figure toward the car in steps.
	 * Each step moves a twentieth of the starting offset, draws a frame and sleeps 100 ms. The
	 * game loop waits inside this call until the walk ends, so nothing else moves. Called from run
	 * only after a pickup arrival, so the starting distance is at most 1.5.
	 */
	private void pickUpPassenger() throws IOException {
		if (soundEnable) {
			Player player = null;
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/howehowe.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/howehowe.amr");

				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			// A failed load leaves player null, and then no sound plays and the walk still runs.
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		}
		float[] passPos = new float[3];
		passengerGroup.getTranslation(passPos);

		// The offset is taken once, so every step moves the same amount: a 1.0 start moves 0.05
		// per step.
		float distX = carX - passPos[0];
		float distZ = carZ - passPos[2];
		float distance = (float) Math.sqrt((carX - passPos[0]) * (carX - passPos[0])
				+ (carZ - passPos[2]) * (carZ - passPos[2]));

		// Zeroing speed keeps the car from coasting away once the loop resumes.
		speed = 0;
		// walk the passenger to the car
		while (distance > 0.2f) {
			try {
				passengerGroup.getTranslation(passPos);

				// The figure is turned toward the car with the same quadrant rule the direction
				// arrow uses.
				float angleX = (float) Math.abs(
						(arcsineDegrees(((passengerPos[0] - carX) / Math.sqrt((passengerPos[0] - carX) * (passengerPos[0] - carX)
								+ (passengerPos[2] - carZ) * (passengerPos[2] - carZ))))));
				if (passengerPos[0] < carX) {
					if (carZ < passengerPos[2]) {
						angleX = 180 - angleX;
					} // nothing to do
				} else {
					if (carZ > passengerPos[2]) {
						angleX = 360 - angleX;
					} else {
						angleX = 180 + angleX;
					}

				}
				passengerGroup.setOrientation(angleX, 0.0f, 1.0f, 0.0f);

				// Each step adds a twentieth of the car-to-passenger offset to the figure's
				// position.
				passengerGroup.setTranslation(passPos[0] + (distX / 20), passPos[1], passPos[2] + (distZ / 20));
				// Distance is measured from the position read before this step's move, so the
				// check lags one step: a 1.0 start ends after 17 steps.
				distance = (float) Math.sqrt(
						(carX - passPos[0]) * (carX - passPos[0]) + (carZ - passPos[2]) * (carZ - passPos[2]));
				// Rendering each step makes the walk visible while the main loop is blocked.
				render();
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Plays the fallback destination sound, used when the new destination has no clip of its own.
	 * It opens the AMR resource from the English or default folder by isEnglish, prefetches a
	 * player and starts it. IO and media errors are ignored, so a missing clip is simply silent.
	 */
	private void playHariyamuAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/hariyamu.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/hariyamu.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Plays a destination sound on level 2, loaded from the English or default folder like the
	 * other clips.
	 */
	private void playThirstanAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/thirstan.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/thirstan.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Plays a destination sound on level 1 for target index 1, from the folder chosen by
	 * isEnglish.
	 */
	private void playRenewAudio() {

		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/renew.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/renew.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}

	}

	/**
	 * Plays a destination sound shared by several targets on levels 0 and 1.
	 */
	private void playHotelAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/hotel.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/hotel.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Plays the destination sound for target index 4 on level 0.
	 */
	private void playHospitalAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/hospital.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/hospital.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Plays the destination sound used on all three levels for one target index each: 8, 7 and 5.
	 */
	private void playDolersAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/dolers.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/dolers.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Plays the sound of the forced routes to a level's last location; when sound is off nothing
	 * happens.
	 */
	private void playBankAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/bank.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/bank.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		}
	}

	/**
	 * Plays the destination sound for target index 0 on level 1.
	 */
	private void playGangaramayaAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/gangaramaya.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/gangaramaya.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Plays the destination sound for target index 6 on level 1.
	 */
	private void playGlitsAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/glits.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/glits.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Plays the destination sound for target index 1 on level 2.
	 */
	private void playVishakaAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/vishaka.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/vishaka.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Plays the sound of the level 0 forced route from index 6 to index 7; when sound is off
	 * nothing happens.
	 */
	private void playCentralBankAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/centralbank.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/centralbank.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		}
	}

	/**
	 * Plays the destination sound for target index 7 on level 2.
	 */
	private void playNolimitAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/nolimit.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/nolimit.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Plays a level 0 destination sound for target index 7 reached from index 6.
	 */
	private void playPoliceAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/police.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/police.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Plays the destination sound for target index 8 on level 2.
	 */
	private void playSscAudio() {
		Player player = null;
		if (soundEnable) {
			try {
				if (isEnglish) {
					is = this.getClass().getResourceAsStream("/Audios/eng/ssc.amr");
				} else {
					is = this.getClass().getResourceAsStream("/Audios/ssc.amr");
				}

				// playing audio
				player = Manager.createPlayer(is, "audio/amr");
				player.prefetch();
			} catch (IOException e1) {
			} catch (MediaException e1) {
			}
			try {
				if (player != null)
					player.start();
			} catch (MediaException e1) {
			}
		} else {
			try {
				player.start();
			} catch (MediaException e1) {
			}

		}
	}

	/**
	 * Tests the moved car against pursuers and traffic after handleInput. Touching a pursuer
	 * pushes the car back and starts or restarts the ten-second pursuit, and being caught while
	 * nearly stopped during a pursuit ends the game. Pursuers overlapping each other are nudged
	 * apart, and traffic hits push the car back and cost health by speed. It also ends the game
	 * when health reaches zero.
	 */
	private void handleCollisions() throws InterruptedException {

		// check collision with vehicles
		boolean hitVehicle = false;
		boolean collisionVehicle = false;

		// Contact, pursuit start and the pursuit timeout are all checked inside one pass over the
		// pursuers, so a later pursuer can restart a pursuit an earlier one let expire.
		for (int i = 0; i < cars.length; i++) {

			if (cars[i].contains(carX, carZ)) { // push the car back and start the pursuit
				midlet.vibrate(5);
				// The push is a fixed +0.2 on both axes whatever the heading.
				carX += 0.2f;
				carZ += 0.2f;
				collisionSmoke = true;

				pursuitStart = System.currentTimeMillis(); // keep current system time
				hitVehicle = true;
				pursuitActive = true;
			}
			// Passing a pursuer at more than 0.5 speed starts a pursuit but costs no health.
			if (speed > 0.5 && cars[i].handleCollision(carX, carZ, heading)) {

				midlet.vibrate(5);
				pursuitActive = true;
				pursuitStart = System.currentTimeMillis();
			}

			// After ten seconds without a new contact the pursuit ends; pursuitStart begins at 0,
			// so no pursuit is active at the start.
			if (pursuitStart + 10 * 1000 < System.currentTimeMillis()) {
				blinkCount = 0;
				pursuitActive = false;

			}

			// caught by a pursuer while nearly stopped
			if (pursuitActive && speed < 0.2 & speed > -0.2 && cars[i].handleCollision(carX, carZ, heading)) {

				// Being caught needs an active pursuit and a speed between -0.2 and 0.2, so a
				// moving car cannot be caught.
				midlet.vibrate(10);
				stopped = true;
				insertHiScore();
				saveHiScores();
				Thread.sleep(2000);
				gameOver = true;

				System.out.println(midlet.locationid);
				// Result code 1 marks the caught ending.
				midlet.displayGameOverScreen(money, 1, 1);
				System.out.println(midlet.locationid + "***********************");

			}

		}

		// Pursuer positions are compared pairwise, in both orders.
		for (int i = 0; i < cars.length; i++) { // keep the pursuing vehicles apart

			for (int k = 0; k < cars.length; k++) {
				if (k == i)
					continue;
				if (cars[i].contains(cars[k].posX, cars[k].posZ)) {
					// The overlapped pursuer is moved 0.9 along the player's sine and cosine, the
					// opposite of the player's forward direction.
					cars[k].posX += 0.9f * sinHeading;
					cars[k].posZ += 0.9f * cosHeading;
				}
			}
		}

		// check collision with traffic

		for (int i = 0; i < trafficVehicles.length; i++) {
			// Each traffic vehicle gets the car position once per frame; a true result counts as a
			// hit.
			if (trafficVehicles[i].moveAndCollide(carX, carZ)) {

				// Moving along plus sine and plus cosine pushes the car 0.5 back against its
				// forward direction.
				carX += 0.5f * sinHeading;
				carZ += 0.5f * cosHeading;
				collisionVehicle = true;

				midlet.vibrate(10);
				collisionSmoke = true;

			}
		}

		if (hitVehicle) {

			// A pursuer contact costs a flat 2 health per frame in which it occurs.
			health -= 2;
			midlet.vibrate(10);
		}
		if (collisionVehicle) {
			// A traffic hit costs speed times 10, cut to an integer, and stops the car.
			health = (int) (health - Math.abs(speed * 10));
			speed = 0.0f;
			midlet.vibrate(10);
		}

		// Health can reach zero from this method or from a block crash in handleInput; both are
		// caught here in the same frame.
		if (health <= 0) {

			stopped = true;
			Thread.sleep(2000);

			insertHiScore();
			saveHiScores();
			gameOver = true;
			System.out.println(midlet.locationid);
			// Result code 3 marks the destroyed-vehicle ending.
			midlet.displayGameOverScreen(money, 3, 1);

			System.gc();
		}
	}

	/**
	 * Arcsine in degrees, which CLDC's Math lacks (Abramowitz and Stegun 4.4.45, within 0.003
	 * degrees). The arrows turn a target's sideways share of its distance into their angle; a
	 * target at zero distance gives 0/0, and then 0.
	 */
	static double arcsineDegrees(double ratio) {
		// Only NaN is unequal to itself, so this catches the 0/0 of a target at the car's own
		// position.
		if (ratio != ratio) {
			return 0;
		}
		// Clamping to 1 keeps rounding just above 1 from giving the square root of a negative
		// number.
		double x = Math.min(1, Math.abs(ratio));
		// The polynomial approximates the arccosine in radians, and 90 minus it in degrees gives
		// the arcsine: 0.5 gives 30.
		double degrees = 90 - Math.toDegrees(Math.sqrt(1 - x)
				* (1.5707288 - x * (0.2121144 - x * (0.0742610 - x * 0.0187293))));
		// Arcsine is odd, so the sign of the input is put back on the result.
		return ratio < 0 ? -degrees : degrees;
	}

	/**
	 * Loads an image resource as an M3G Image2D; on any failure it prints the name and returns
	 * null.
	 */
	private static Image2D loadImage(String name) {
		Image2D img = null;
		try {
			img = (Image2D) Loader.load(name)[0];
		} catch (Exception e) {
			System.out.println("Cannot make image from " + name);
		}
		return img;
	}

	/**
	 * Inserts money into the descending top five if it beats a stored score. Ties rank below the
	 * existing entry. The lowest score drops off when a new one goes in.
	 */
	private void insertHiScore() {
		int i = 0;
		// Skips every score greater than or equal to money: 700 into 900, 700, 500, 300, 100 stops
		// at index 2.
		while ((i < 5) && (money <= hiScores[i])) {
			i++;
		}
		if (i < 5) {
			// Shifts from the bottom up so no score is overwritten before it is copied: the
			// example becomes 900, 700, 700, 500, 300.
			for (int j = 4; j > i; j--) {
				hiScores[j] = hiScores[j - 1];
			}
			hiScores[i] = money;
		}
	}

	/**
	 * Fills hiScores from the record store, reading record IDs 1 upward as decimal strings into
	 * slots 0 upward. The store is opened without creating it, so a first run finds none and
	 * leaves every slot at 0. A read or parse failure stops reading and prints a message, keeping
	 * the slots already filled.
	 */
	private static void loadHiScores() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("HiScores", false);
		} catch (Exception e) {
		}
		if (rs != null) {
			try {
				// The buffer starts at 8 bytes and grows only when a record is larger, so it is
				// reused across records.
				byte[] tmp = new byte[8];
				for (int i = 1; i <= rs.getNumRecords(); i++) {
					if (rs.getRecordSize(i) > tmp.length) {
						tmp = new byte[rs.getRecordSize(i)];
					}
					int len = rs.getRecord(i, tmp, 0);
					// Only the bytes returned by getRecord are decoded, so a shorter record is not
					// mixed with leftovers in the buffer.
					hiScores[i - 1] = Integer.parseInt(new String(tmp, 0, len));
				}
			} catch (Exception e) {
				System.err.println("Failed reading hi scores!");
			}
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				System.err.println("Failed closing hi score record store!");
			}
		} else {
			for (int i = 0; i < 5; i++) {
				hiScores[i] = 0;
			}
		}
	}

	/**
	 * Rewrites the five scores in order, so the record IDs 1 to 5 line up with slots 0 to 4 for
	 * loadHiScores.
	 */
	private static void saveHiScores() {
		try {
			// Deleting first means the recreated store starts from record ID 1 again.
			RecordStore.deleteRecordStore("HiScores");
		} catch (Exception e) {
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("HiScores", true);
		} catch (Exception e) {
		}
		for (int i = 0; i < hiScores.length; i++) {
			// Each score is stored as its decimal text, which loadHiScores parses back.
			byte[] tmp = Integer.toString(hiScores[i]).getBytes();
			try {
				rs.addRecord(tmp, 0, tmp.length);
			} catch (Exception e) {
				System.err.println("Failed writing hi scores!");
			}
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
			System.err.println("Failed closing hi score record store!");
		}
	}

	/**
	 * Handles the pause and exit keys by raw key code. Key code -7 toggles pause: pausing stops
	 * the loop and draws a pause screen over the last frame, and resuming starts a new loop
	 * thread. Key code -6 only acts while paused and returns to the menu. Key code -11 stops the
	 * loop and clears its state.
	 */
	protected final void keyPressed(int keyCode) {
		System.out.println("key presed   "+keyCode);

		// Stops the loop and resets the position and tuning fields, dropping the scene references.
		if (keyCode==-11) {

			stopped=true;
			graphics3D = null;
			world = null;
			camera = null;
			heading = 0.0f;
			headLight = null;
			ambientLight = null;
			sideLight = null;
			carZ = 0.0f;
			carY = 0.0f;
			carX = 0.0f;
			cameraDistance = 1.8f;
			carGroup = null;
			passengerGroup = null;
			arrowGroup = null;

			passengerPos = null;
			directionArrow = null;
			throttleStep = 0.005f;
			baseThrottleStep = throttleStep;
			speed = 0.0f;
			arrowOffset = 0.0f;

			graphics = null;

			// sprites
			gaugeSprite = null;
			needleSprite = null;

			frameCounter = 0;

			arrowSprite = null;

			locations = null;

			trafficVehicles = null;
			random = null;

			bitmapFont = null;
			System.gc();

		}

		// Checked before the paused branch, so pressing -7 while paused resumes rather than
		// exiting.
		if (keyCode == -7) {

			if (!isPaused) {
				// Setting stopped makes the running loop end after its current frame, leaving the
				// drawn pause screen on display.
				stopped = true;
				isPaused = true;

				// The pause screen is drawn directly into the buffer and shown at once with
				// flushGraphics.
				graphics.setColor(0);
				try {
					graphics.drawImage(Image.createImage("/Images/screen.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
				} catch (IOException e) {
					e.printStackTrace();
				}

				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
				graphics.drawString("PAUSE", getWidth() / 2 - 20, getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				// The small font is restored after the large title.
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

				graphics.drawString("Continue", getWidth() - 30, getHeight() - 4,
						Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("Exit", 0, getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
				flushGraphics();
				graphics.setColor(0xffffff);
			} else {
				// run returns once stopped is set, so resuming needs a new thread, which takes over
				// once the old one has returned; the game state is kept because the fields were not
				// cleared.
				stopped = false;
				isPaused = false;
				(new Thread(this)).start();

			}

		}
		// The exit key is ignored unless the game is paused.
		if (isPaused) {

			if (keyCode == -6) {
				// Unlike the other exits, this path also drops the static hiScores array before
				// returning to the menu.
				stopped = true;

				graphics3D = null;
				world = null;
				camera = null;
				headLight = null;
				ambientLight = null;
				sideLight = null;
				carGroup = null;
				passengerGroup = null;
				arrowGroup = null;
				passengerPos = null;
				directionArrow = null;
				graphics = null;
				gaugeSprite = null;
				needleSprite = null;
				arrowSprite = null;
				locations = null;
				trafficVehicles = null;
				random = null;

				cars = null;
				font = null;

				hiScores = null;
				is = null;
				loadedWorld = null;
				bounderies = null;
				turnPoints = null;
				bitmapFont = null;
				System.gc();
				// Control goes back to the midlet's menu after all references are cleared.
				midlet.backToMenu(0);
			}

		}
	}
}

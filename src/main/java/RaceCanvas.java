/*
 * Runs one side of a two-player networked chase through an M3G city. The constructor builds the
 * scene, the dashboard sprites, both vehicles and the per-map collision boxes, draws a first frame
 * and starts a thread on run(). Each frame, run() turns key states into speed and heading, moves
 * the local vehicle and writes its truncated x, z and heading as three big-endian ints. It then
 * resolves collisions and reads either the peer's position or an end-of-round code, which places
 * the peer's vehicle or ends the round. endRound(), disconnected() and the pause-exit key each
 * lead to closeStreams() and midlet.backToMenu(0). The fields stopped, finished and gameThread are
 * shared by the game thread and key handling, and they decide when a loop exits, cleans up or is
 * replaced.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

/*
 * This class manages the two player race display.
 * The taxi player looks for the other player and catches him; an arrow points the taxi driver
 * toward the other player through the city.
 * After every movement the position and orientation are sent to the other player and the
 * other player's next position is read back.
 */
public final class RaceCanvas extends GameCanvas implements Runnable {
    /**
     * Peer link streams. Each game frame writes 12 bytes to outStream and reads either 4 or 12
     * bytes from inStream, and both streams are closed only through closeStreams().
     */
    private InputStream inStream;
    private OutputStream outStream;
    private RunMidlet midlet;

    /**
     * Shared Graphics3D instance, bound to gfx only while drawFrame() renders the world and
     * released right after.
     */
    private Graphics3D graphics3D = null;
    private World world = null;
    private Camera camera = null;
    /**
     * Degrees, changed by steering and never wrapped into 0..360, so it can grow past 360 or below
     * 0 and is sent to the peer in that form.
     */
    private float heading = 0.0F;       //left right of a camera rotation
    private Background background = null;

    private Light sunLight = null;
    private Light leftLight = null;
    private Light rightLight = null;

    /**
     * Local vehicle position in world units. loadVehicles() copies x and z from the map's start
     * translation, and run() pins the height to 0.13 each frame and moves x and z by speed along
     * the heading.
     */
    private float carZ = 0.0F;
    private float carY = 0.0F;
    private float carX = 0.0F;
    /**
     * How far behind the car, along the heading, the camera and leftLight are placed each frame.
     */
    private float cameraDistance = 1.8F;
	

    /**
     * The local player drives one of taxiGroup and carGroup, depending on playerIsTaxi, and the
     * other one is moved to the peer's received position. arrowGroup marks that received position.
     */
    private Group taxiGroup = null;
    private Group carGroup = null;
    private Group arrowGroup = null;
    /**
     * Three floats (x, y, z) copied from arrowGroup's translation and used to aim directionMesh.
     */
    private float[] arrowTarget = null;
    /**
     * Planar distance to the peer, shown on the HUD truncated to a whole number with an "m"
     * suffix.
     */
    private float targetDistance = 0.0F;

    /**
     * Mesh placed above the car at height 0.7 and turned each frame toward arrowTarget.
     */
    private Mesh directionMesh = null;
    /**
     * accelStep is the current per-frame acceleration, recomputed each frame from speed as a
     * multiple of baseAccel. baseAccel stays 0.01 unless key -11 sets both to 0.005. speed is in
     * world units per frame and is positive when moving forward.
     */
    private float accelStep = 0.01F;
    private float baseAccel = accelStep;
    private float speed = 0.0F;
    /**
     * Offset ahead of the car for directionMesh; loadVehicles() computes it as 0.
     */
    private float arrowOffset;
    private float arrowAngle;
    private int	screenWidth;
    private int	screenHeight;

    /**
     * Cached after steering each frame. Forward motion is along (-sin, -cos) in x and z, and the
     * camera sits at plus cameraDistance times these, behind the car.
     */
    private float sinHeading;   //left right of a camera rotation
    private float cosHeading;

    private Graphics gfx;
    /**
     * Dashboard sprites: a gauge background in the bottom right, a speed needle strip whose frame
     * 0 to 9 follows speed, and a strip whose frame is set to 5 every frame.
     */
    private Sprite gaugeSprite;
    private Sprite needleSprite;
    private int frameCounter = 0;
    private Sprite arrowSprite;
    /**
     * Ends the current run() loop at its next check. Pause, round end and disconnection all set
     * it, and only finished additionally makes the loop drop the scene on exit.
     */
    private boolean stopped;
    private int startFrames = 10;

    /**
     * Width in pixels of the bar at the lower left. It starts at 100, shrinks on crashes and is
     * drawn red below 25.
     */
    private int fuelBar = 100;
    /**
     * Set once the catch square test passes and never cleared.
     */
    private boolean arrived;
    /**
     * Taken after the first frame is drawn. The time-out check and the HUD clock both measure from
     * it.
     */
    private long startTime = 0L;
    
    /**
     * Peer's last received x, z and heading. They hold whole numbers only, because they travel as
     * ints.
     */
    private float remoteX;
    private float remoteZ;
    private float remoteHeading;
    /**
     * Round length in milliseconds, multiplied by variant + 1 in the constructor.
     */
    private  int timeLimit = 120000;

    /**
     * Traffic vehicles built into world: four on maps 0 and 2, three on map 1.
     */
    private Vehicle[] trafficCars;
    /**
     * Thread currently allowed to run the game loop. It is volatile so that an older loop sees at
     * once, in its while condition, that a newer thread has claimed it.
     */
    private volatile Thread gameThread;
    private boolean playerIsTaxi;
    private long remainingTime;

    /**
     * Per map, rows of {minX, maxX, minZ, maxZ}. Row 0 is the area the car must stay inside, and
     * every later row is a box the car is pushed out of. obstacleCenters holds an {x, z} point per
     * box that picks the push direction.
     */
    private float[][] obstacleBounds;
    private float[][] obstacleCenters;
    /**
     * Temporary holder for each model file in loadVehicles(), set back to null once the wanted
     * node has been taken out.
     */
    private World loadedWorld;
    private boolean paused;
    private boolean finished = false;
    
    private int mapIndex = 0;
    private BitmapFont hud = new BitmapFont();

    /* Initializes canvas, loads assets, sets up lights/camera, and prepares race info. */
    public RaceCanvas(RunMidlet midlet, InputStream inStream, OutputStream outStream, boolean playerIsTaxi, int variant, boolean soundOn,int mapIndex) throws IOException {
        // GameCanvas(true) suppresses key events for the game keys, so steering is read through
        // getKeyStates() in run(), while keyPressed() still receives the other key codes.
        super(true);
        this.midlet = midlet;
        this.inStream = inStream;
        this.outStream = outStream;
        this.playerIsTaxi = playerIsTaxi;
        this.mapIndex = mapIndex;

        setFullScreenMode(true);

        graphics3D = Graphics3D.getInstance();
        gfx = getGraphics();
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        arrowTarget = new float[3];
        // Variant 0 keeps 120000 ms (two minutes), variant 1 gives 240000 ms and variant 2 gives
        // 360000 ms.
        timeLimit *= (variant + 1);
        startFrames <<= 1;
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        background = new Background();

        // loadImage() returns null on any failure, and in that case the background falls back to a
        // plain color. With an image, x uses BORDER and y uses REPEAT.
        Image2D bgImage=loadImage("/Images/back1tex.png");
        if (bgImage != null) {
            background.setImage(bgImage);
            background.setImageMode(Background.BORDER, Background.REPEAT);
        } else {
            background.setColor(0xADD8E6);
        }
        try {
        	// mapIndex must be 0, 1 or 2. Any other value leaves world, trafficCars and
        	// obstacleBounds null.
        	if(mapIndex==0)
        		world = (World) Loader.load("/Images/map/Area1.m3g")[0];
        	else if(mapIndex==1)
        		world = (World) Loader.load("/Images/map/Area2.m3g")[0];
        	else if(mapIndex==2)
        		world = (World) Loader.load("/Images/map/Area3.m3g")[0];
        } catch (IOException e) {
            // A failed load only prints the trace. world then stays null, and the camera and
            // lights below are skipped.
            e.printStackTrace();
        }

        if (world != null) {
            camera = world.getActiveCamera();
            // The aspect ratio comes from the screen, so 240 by 320 gives 0.75. Anything nearer
            // than 0.1 or farther than 15 units from the camera is not drawn. The camera must come
            // from the loaded file, because its methods are called on it directly.
            camera.setPerspective(45.0F, (float)screenWidth / (float)screenHeight, 0.1F, 15.0F);
            camera.setTranslation(carX, carY + 0.4F, carZ + 1.0F);
            world.setBackground(background);
            sunLight = new Light();
            // The three lights are aimed at 60, 0 and -60 degrees and are turned with the heading
            // every frame.
            sunLight.setMode(Light.DIRECTIONAL);
            sunLight.setColor(0xFFFFF0);
            sunLight.setIntensity(6F);
            sunLight.preRotate(60.0F, 0.0F, 1.0F, 0.0F);
            world.addChild(sunLight);

            leftLight = new Light();
            leftLight.setMode(Light.DIRECTIONAL);
            leftLight.setColor(0xFFFFF0);
            leftLight.setIntensity(6.0F);
            leftLight.preRotate(0.0F, 0.0F, 1.0F, 0.0F);
            world.addChild(leftLight);
            rightLight = new Light();
            rightLight.setMode(Light.DIRECTIONAL);
            rightLight.setColor(0xFFFFF0);
            rightLight.setIntensity(6.0F);
            rightLight.preRotate(-60.0F, 0.0F, 1.0F, 0.0F);
            world.addChild(rightLight);
            
            System.gc();
        }

        // dashboard sprites
        gaugeSprite = new Sprite(Image.createImage("/Images/gauges.png"));
        // Anchors the gauge image to the bottom-right corner whatever its size; the needle and
        // arrow strips use fixed pixel offsets from the same corner.
        gaugeSprite.setPosition(screenWidth - gaugeSprite.getWidth(), screenHeight - gaugeSprite.getHeight());
        // The needle image is cut into 50 by 40 pixel frames, and run() picks frames 0 to 9 from
        // speed.
        needleSprite = new Sprite(Image.createImage("/Images/arrors.png"), 50, 40);
        needleSprite.setPosition(screenWidth - 42, screenHeight - 46);
        arrowSprite = new Sprite(Image.createImage("/Images/arrore.png"), 30, 20);
        arrowSprite.setPosition(screenWidth - 74, screenHeight - 20);

        // Must follow the creation of world, since it adds the vehicles and arrows to it. It also
        // sets carX and carZ, which the first frame and run() rely on.
        loadVehicles();
        


        // ********************obstacles********************************//

        if(mapIndex==0){
        	// Each Vehicle is built with world and its own fixed numbers per map.
        	trafficCars = new Vehicle[4];
        	trafficCars[0] = new Vehicle(world, "bus", -25.562527F, 0.13F, -30.229437F, -91.513F, 0.8F, 2);
        	trafficCars[1] = new Vehicle(world, "lorry", -4.0930295F, 0.13F, 27.763506F, -90.270F, 0.8F, 2);
        	trafficCars[2] = new Vehicle(world, "bus", -24.954842F, 0.13F, 21.036312F, 179.840F, 0.8F, 3);
        	trafficCars[3] = new Vehicle(world, "lorry", -28.235504F, 0.13F, 40.141266F, -90.270F, 0.8F, 2);
        }else if(mapIndex==1){
        	trafficCars = new Vehicle[3];
        	trafficCars[0] = new Vehicle(world, "bus", -18.376726F, 0.13F, -2.0628000F, -91.513F, 0.8F, 2);
        	trafficCars[1] = new Vehicle(world, "lorry", 4.6554570F, 0.13F, -27.53028F, 180.000F, 0.8F, 3);
        	trafficCars[2] = new Vehicle(world, "threewheel", 3.72406400F, 0.13F, 34.48266F, 3.5880000F, 0.5F, 4);
        }else if(mapIndex==2){
        	trafficCars = new Vehicle[4];
        	trafficCars[0] = new Vehicle(world, "bus", -26.990000F, 0.13F, -32.000000F, -91.513F, 0.8F, 2);
        	trafficCars[1] = new Vehicle(world, "lorry", -23.080960F, 0.13F, 24.7533630F, -90.270F, 0.8F, 2);
        	trafficCars[2] = new Vehicle(world, "bus", -0.9752418F, 0.13F, -27.816000F, 179.840F, 0.8F, 3);
        	trafficCars[3] = new Vehicle(world, "threewheel", -1.718241F, 0.13F, 30.9575000F, 3.5880000F, 0.5F, 4);
        }

        // obstacleBounds[0] is the outer map border, the others are blocks the car may not enter
        if (this.mapIndex == 0) {
        // The rows allocated here are replaced one by one by the literals below. Every index from
        // 0 to 20 is filled, which matters because run() reads every row up to length - 1.
        obstacleBounds = new float[21][4];
        // Layout {minX, maxX, minZ, maxZ}: run() treats the car as outside row 0 when x < [0], x >
        // [1], z < [2] or z > [3].
        obstacleBounds[0] = new float[] {-26.023F, 28.5626F, -42.9934F, 41.51F };
        
        obstacleBounds[1] = new float[] { -24.7F, -15.9F, 22.4F, 39.9800F };
        obstacleBounds[2] = new float[] { -27.21F, -15.9F, 17.7370F, 21.0960F };
        obstacleBounds[3] = new float[] { -14.690F, -4.428F, 22.4F, 39.9800F };
        obstacleBounds[4] = new float[] { -14.645F, -5.1826F, 16.1210F, 21.040000F };
        obstacleBounds[5] = new float[] { -17.011F, -5.2050F, 4.7010F, 16.0700F };
        obstacleBounds[6] = new float[] { -2.9180F, 28.8020F, 29.069F,41.7500F };
        obstacleBounds[7] = new float[] { -3.5950F, 5.945330F, 6.248F,27.48030F };
        obstacleBounds[8] = new float[] { 7.482400F, 24.37400F, 6.248F,27.50110F };
        obstacleBounds[9] = new float[] { 25.946F, 28.9020F, 16.3040F,27.4950F };
        obstacleBounds[10] = new float[] { 24.155F, 28.0550F, 6.292500F,14.763F };
        obstacleBounds[11] = new float[] { -17.007F, 16.99680F, -14.5465F,4.699000F };
        obstacleBounds[12] = new float[] { 18.538F, 28.902500F, -11.1630F,4.699000F };

        obstacleBounds[13] = new float[] {-26.1336F, -24.2940F,-43.5740F, 17.94510F };
        obstacleBounds[14] = new float[] { -22.720F, -18.56306F, 0.55620F,16.07420F };
        obstacleBounds[15] = new float[] { -22.720F, -18.56306F, -29.0320F, -1.04680F };
        obstacleBounds[16] = new float[] { -18.7950F, -1.79450F,-29.0320F,-15.82540F};
        obstacleBounds[17] = new float[] { -0.23392F, 27.02488F, -29.03200000F,-12.49600F};
        obstacleBounds[18] = new float[] { -25.5F, -1.78350F, -43.2334F,-30.5995F};
        obstacleBounds[19] = new float[] { -0.21495400F,15.2721000F, -41.4370F,-30.5990000F};
        obstacleBounds[20] = new float[] { 16.89430F,28.96260F, -43.2334F,-30.5990F };
        
        // Indexed like obstacleBounds. run() consults row i only once the car is more than 0.25
        // inside box i on every side.
        obstacleCenters = new float[21][2];
        obstacleCenters[0] = new float[] { -20.696F, 27.90000F};
        
        obstacleCenters[1] = new float[] { -20.696F, 27.90000F };
        obstacleCenters[2] = new float[] { -19.696F, 19.30000F };	
        obstacleCenters[3] = new float[] { -8.990F, 35.5700F};
        obstacleCenters[4] = new float[] { -11.872F, 17.35600F};
        obstacleCenters[5] = new float[] { -12.108F, 12.59400F };
        obstacleCenters[6] = new float[] { 12.697F, 37.52500F };
        obstacleCenters[7] = new float[] { 3.225F,14.3000F };
        obstacleCenters[8] = new float[] { 15.237F, 15.46300F };
        obstacleCenters[9] = new float[] { 28.024F, 21.31600F };
        obstacleCenters[10] = new float[] { 25.19F, 8.96000F };
        obstacleCenters[11] = new float[] { -8.7702F, -8.327F  };
        obstacleCenters[12] = new float[] { 23.764F, -4.63790F };

        obstacleCenters[13] = new float[] { -26.26F, 1.70800F};
        obstacleCenters[14] = new float[] { -20.7732F, 12.0160F };
        obstacleCenters[15] = new float[] { -20.8979F, -9.89620F };
        obstacleCenters[16] = new float[] { -8.1354F, -23.4510F};
        obstacleCenters[17] = new float[] { 11.9830F, -17.82690F};
        obstacleCenters[18] = new float[] { -13.5210F, -35.88600F};
        obstacleCenters[19] = new float[] { 9.01800F, -34.9900F};
        obstacleCenters[20] = new float[] { 24.0675F, -36.32310F};

        }else if(this.mapIndex == 1){
        	// Rows here are assigned out of index order, for example 19 before 5. All 20 indices
        	// of both tables are still filled, so no row stays null when the collision loop reads
        	// it.
        	obstacleBounds = new float[20][4];
            obstacleBounds[0] = new float[] { -20.0203F, 24.28805F, -31.5370F, 32.78060F };
            
            obstacleBounds[1] = new float[] { -18.5028F, -5.12440F, 13.04849F, 31.22650F };
            obstacleBounds[2] = new float[] { -3.43737F, 3.554643F,13.04849F, 31.22650F };
            obstacleBounds[3] = new float[] { 5.076950F, 24.28805F,28.10925F, 31.22650F };
            obstacleBounds[4] = new float[] { 5.060360F, 22.76640F,16.86960F, 26.44960F };
            obstacleBounds[19] = new float[] { 5.034377F, 18.0100F, -30.0260F, -21.8172F };
            obstacleBounds[5] = new float[] { -20.3603F, -14.1461F, -4.92410F, 11.48579F };
            obstacleBounds[6] = new float[] { -12.6150F, -8.270810F, -0.853018F, 11.53180F };
            obstacleBounds[7] = new float[] { -6.715500F, 3.525795F, -0.78590F, 11.53180F };
            obstacleBounds[8] = new float[] { 5.076900F, 13.77200F, -0.78150F, 15.39150F };
            
            
            
            obstacleBounds[9] = new float[] { 15.3117F, 22.77300F, -0.78150F, 15.39150F };
            
            
            obstacleBounds[10] = new float[] { -6.70660F, 3.590490F, -20.2850F, -2.31225F };
            obstacleBounds[11] = new float[] { -12.6040F, -8.225700F, -8.59726F, -2.31225F };
            obstacleBounds[12] = new float[] { -18.5151F, -8.225700F, -20.2730F, -6.62880F };

            obstacleBounds[13] = new float[] { -22.0203F, 3.54047F,-33.5370F, -21.80700F };
            obstacleBounds[14] = new float[] { 5.05310000F, 11.23068F,-20.2711F, -8.681600F };
            
            
            obstacleBounds[15] = new float[] { 5.05310F, 22.76400F,-6.97730F, -2.27692F };	
            obstacleBounds[16] = new float[] { 12.7534F,22.76400F,-14.6410F, -5.402000F }; 
            obstacleBounds[17] = new float[] { 12.7534F, 18.1430F,-30.0260F, -16.146400F };
            obstacleBounds[18] = new float[] { 19.6561F, 25.52800F,-31.5370F, -16.132490F };
           
           
           
            obstacleCenters = new float[20][2];
            obstacleCenters[0] = new float[] { 0.696F, 27.90000F};
            
            obstacleCenters[1] = new float[] { -14.354F, 23.87000F };
            obstacleCenters[2] = new float[] { -1.1539F, 21.2795F };	
            
            obstacleCenters[3] = new float[] { 14.920F, 31.96F};
            obstacleCenters[4] = new float[] { 15.450F, 21.5440F};
            
            obstacleCenters[5] = new float[] { -16.785F, 3.70020F};
            obstacleCenters[6] = new float[] { -10.288F, 4.26520F };
            obstacleCenters[16] = new float[] { 16.4200F, -12.1510F };
            obstacleCenters[7] = new float[] { -2.2460F, 6.07330F };
            obstacleCenters[8] = new float[] { 10.5254920F, 8.31330F };
            obstacleCenters[9] = new float[] { 18.8368F, 6.66130F };
            
            obstacleCenters[10] = new float[] { 0.85912F, -9.7133F  };
            obstacleCenters[11] = new float[] { -11.0817F, -5.026F  };
            
            obstacleCenters[12] = new float[] { -13.4610F, -16.9440F  };
            obstacleCenters[19] = new float[] { 10.0290F, -27.0198F  };
            obstacleCenters[13] = new float[] { -6.65820F, -27.2838600F  };

            
            
            obstacleCenters[14] = new float[] { 7.05360F, -14.7354F };
            obstacleCenters[15] = new float[] { 9.98700F, -4.80443F };
            
            
            
            obstacleCenters[17] = new float[] { 14.3923F, -20.3950F };
            obstacleCenters[18] = new float[] { 23.7759500F, -18.9503900F };
        
        }
        
        else if(this.mapIndex ==2){
        	// Several rows, such as 19, 22 and 27, reach or cross the edges of row 0. They are
        	// still boxes the car is pushed out of, while row 0 only clamps the car back inside.
        	obstacleBounds = new float[29][4];
            obstacleBounds[0] = new float[] { -26.751F, 52.34260F, -32.8990F, 31.8230F };
            
            obstacleBounds[1] = new float[] { -21.3379F, -1.95310F, 25.86060F,30.25510F };
            obstacleBounds[2] = new float[] { -0.4672532F, 10.92456F, 25.86060F,30.25510F };
            obstacleBounds[3] = new float[] { 12.41220F, 26.10340F, 25.86060F, 30.25510F };
            obstacleBounds[4] = new float[] { -21.3576F, -8.443400F,12.22380F, 24.10800F };
            obstacleBounds[5] = new float[] { -6.89345F, -1.95310F, 16.88900F, 24.10800F };
            
            obstacleBounds[6] = new float[] { -0.4672532F, 10.92456F,16.889F, 24.10800F };
            obstacleBounds[7] = new float[] { 12.45860F, 26.081950F,16.889F, 24.108F };
            obstacleBounds[8] = new float[] { -27.7510F, -22.875100F, -6.10530F,33.8230F };
            obstacleBounds[9] = new float[] { -21.34783F, -8.435000F, 5.77924F, 10.67468F };
            
            obstacleBounds[10] = new float[] { -21.34783F, -16.67491F, -6.0671800F, 7.00790F };
            obstacleBounds[11] = new float[] { -6.89070F, -1.98637F, 0.365193F, 15.31950F };
            obstacleBounds[12] = new float[] { -15.15653F, -2.00940F, 0.365193F, 4.24579F };
            obstacleBounds[13] = new float[] { -15.15653F, -2.00940F, -11.4770F, -1.17330F };
            
            obstacleBounds[14] = new float[] { -25.1890F, -3.72831F, -11.7877F, -7.61783F };
            obstacleBounds[15] = new float[] { -7.8003300F, -2.00940F, -16.146840F, -11.487700F };
            obstacleBounds[16] = new float[] { -25.1890F, -9.242240F, -19.68218F, -13.52130F };
            
            obstacleBounds[17] = new float[] { -25.1890F, -2.034260F, -31.3331F,-17.9335F }; 
            
            
            obstacleBounds[18] = new float[] {-0.48120830F,19.926320F,-2.21800F,15.298361F};
            
            obstacleBounds[19] = new float[] { 21.4312900F,28.000000F, -33.0000F,15.298361F};
            obstacleBounds[20] = new float[] { -0.469649F,5.476400F, -20.047950F,-3.749951F };
            
            obstacleBounds[21] = new float[] { 13.983176F,19.900300F, -26.42590F,-14.61519F };
            obstacleBounds[22] = new float[] { 5.409930F,28.000000F, -33.0000F,-27.996900F };
            
            
            
            obstacleBounds[23] = new float[] { 7.0162020F,19.9163F, -13.0651F,-3.753237F };
            obstacleBounds[24] = new float[] { 7.0162020F,12.409275F, -20.010650F,-12.69100F };
            obstacleBounds[25] = new float[] { -0.455858F, 12.44312F, -26.417000F, -21.773590F };
            obstacleBounds[26] = new float[] { -0.455858F,3.929760F, -31.356040F, -26.00000F };
            obstacleBounds[27] = new float[] { 27.6884F, 53.00000F, -34.00000F,24.19270F };
            
            
            obstacleBounds[28] = new float[] { 27.6884F, 50.62520F, 25.79134F,30.21215F };
            
            obstacleCenters = new float[29][2];
            obstacleCenters[0] = new float[] { 0.696F, 27.90000F};
            
            obstacleCenters[1] = new float[] { -14.8852F, 27.75230F };
            obstacleCenters[2] = new float[] { 4.1296F,28.681F };
            
            obstacleCenters[3] = new float[] { 20.553F,27.73370F};
            obstacleCenters[4] = new float[] { -14.10148F,19.835510F};
            obstacleCenters[5] = new float[] { -4.05243F, 21.42224F};
            obstacleCenters[6] = new float[] { 4.68034F,20.593140F };
            obstacleCenters[7] = new float[] { 19.01125F,22.175460F };
            
            obstacleCenters[8] = new float[] { -26.412F, 7.06520F  };
            obstacleCenters[9] = new float[] { -13.6108F,8.1384F };
            obstacleCenters[10] = new float[] { -18.62394F, 0.132200F };
            obstacleCenters[11] = new float[] { -3.9203F, 8.39070F };
            obstacleCenters[12] = new float[] { -8.44024F, 1.615060F };
            
            obstacleCenters[13] = new float[] { -8.26514F, -5.97420F  };
            obstacleCenters[14] = new float[] { -18.067F, -9.414800F };
            obstacleCenters[15] = new float[] { -4.13862F, -12.18700F };
            obstacleCenters[16] = new float[] { -18.0404F,-15.907F };
            obstacleCenters[17] = new float[] { -12.063F,-27.43871000F };
            
            
            
            obstacleCenters[18] = new float[] { 7.96665F, 5.72636F};
            obstacleCenters[19] = new float[] { 23.5381F, -7.80323F};
            obstacleCenters[20] = new float[] { 2.5552F, -13.3F};
            obstacleCenters[21] = new float[] { 17.4197F, -21.6584F};
            
            
            obstacleCenters[22] = new float[] { 16.1833F, -30.90991F};
            
            obstacleCenters[23] = new float[] { 13.6665F, -8.273F};
            obstacleCenters[24] = new float[] { 9.6338F, -16.821F};
            obstacleCenters[25] = new float[] { 6.4795F, -24.3989F  };
            obstacleCenters[26] = new float[] { 1.60633F, -29.0128F};
            obstacleCenters[27] = new float[] { 32.8909F, 6.5963F};
            obstacleCenters[28] = new float[] { 40.0231F, 27.9693F};
        }
       
          
        
        // The first frame is drawn before startTime is taken, so its cost does not count against
        // the round. The thread starts last, after every table it reads is in place.
        drawFrame();
        startTime = System.currentTimeMillis();
        gameThread = new Thread(this);
        gameThread.start();
    }

    //stream management
    /* Reads a 4-byte integer from the network input stream. */
    private int readInt() {
        // Builds a big-endian int from four reads: 0, 0, 0, 25 gives 25, and 255, 255, 255, 231
        // gives -25. Each read blocks until the peer has sent, so every frame waits on the peer.
        int value = 0;
        try {
            int b0 = inStream.read();
            int b1 = inStream.read();
            int b2 = inStream.read();
            int b3 = inStream.read();
            // At end of stream, disconnected() sets finished and the combined bytes are still
            // returned. run() tests finished after reading the first int and again after the other
            // two.
            if (b0 == -1 || b1 == -1 || b2 == -1 || b3 == -1)
            { disconnected(); }
            return (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | (b3 & 255);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    /* The other player is gone: says so, releases the link and returns to the menu. */
    private void disconnected() throws InterruptedException {
        // Frame 15 is 10 or more, so showMessage() draws the text instead of an image frame. The
        // streams close before the three-second pause, then the loop is told to stop, and finished
        // is set after backToMenu().
        showMessage("  ", "Disconnected.....", 15); closeStreams();Thread.sleep(3000); stopped = true;midlet.backToMenu(0);
        finished = true;
    }

    /* Converts an integer to a 4-byte array.  */
    private static byte[] toBytes(int value) {
        // >> binds tighter than &, so each byte is (value >> n) & 255. For example, -25 becomes
        // 255, 255, 255, 231, which readInt() turns back into -25.
        byte[] bytes;
        bytes = new byte[4];
        bytes[0] = (byte) (255 & value >> 24);
        bytes[1] = (byte) (255 & value >> 16);
        bytes[2] = (byte) (255 & value >> 8);
        bytes[3] = (byte) (255 & value);
        return bytes;
    }

    /* Main game/render loop.
     * Updates speed, steering, vehicle placement, camera, sends/receives position data, checks collisions,  and shows messages.
     * A loop started by a resume waits for the one it replaces to end: that one stops at its next check. */
    public final void run() {
        try {
            long frameStart;
            int keys;
			int received;
            final Thread previous;
            // The thread started by the constructor finds itself already in gameThread and joins
            // nothing. A thread started on resume joins the paused one, so it starts using the
            // streams only after the old loop has left.
            synchronized (this) {
                previous = gameThread;
                gameThread = Thread.currentThread();
            }
            if (previous != null && previous != Thread.currentThread()) {
                previous.join();
            }
            while (!stopped && gameThread == Thread.currentThread()) {
                frameStart = System.currentTimeMillis();
                ++frameCounter;
                keys = getKeyStates();
                // Compares the whole key state with UP_PRESSED, so coasting also applies while UP
                // is held together with a turn, and UP then adds accelStep further down. Coasting
                // from 0.5 with accelStep 0.0075 loses 0.00375 per frame. Reverse speed climbs
                // back by a third of accelStep, and any value from -0.01 to 0 snaps to 0.
                if (keys != UP_PRESSED) {
                    if (speed > 0F) {
                        speed -= (accelStep / 2.0F);
                    } else if (speed < -0.01) {
                        speed += (accelStep / 3.0F);
                    } else {
                        speed = 0F;
                    }
                }

                // Acceleration falls as speed rises: 0.02 below 0.15, then 0.015, 0.01, 0.0075,
                // 0.005, and 0 from 0.98 up. That caps forward speed at about 0.98 plus one last
                // step. The value set here drives this frame's UP and DOWN handling and the next
                // frame's coasting.
                if (speed < 0.15) {
                    accelStep = baseAccel * 2F;
                } else if (speed < 0.3) {
                    accelStep = baseAccel * 1.5F;
                } else if (speed < 0.48) {
                    accelStep = baseAccel * 1F;
                } else if (speed < 0.7) {
                    accelStep = baseAccel * 0.75F;
                } else if (speed < 0.98) {
                    accelStep = baseAccel * 0.5F;
                } else {
                    accelStep = 0F;
                }

                //adjust speedometer display
                if (speed < 0.1) {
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

          		arrowSprite.setFrame(5);

                // update camera position and orientation 
                camera.setTranslation(carX + cameraDistance * sinHeading, carY + 0.3F, carZ + cameraDistance * cosHeading);
                camera.setOrientation(heading, 0F, 1F, 0F);

                	// Turning grows with forward speed. Left adds 5 degrees below 0.2, and 0.5 * 3
                	// + 5 = 6.5 at speed 0.5, while right takes 8.5 at the same speed. Past -0.03
                	// in reverse, left takes 5 and right adds 8. Between -0.03 and 0 the car does
                	// not turn.
                	if ((keys & LEFT_PRESSED) != 0) {
	                    if (speed > 0F) {
	                        if(speed < 0.2F){
	                    	heading += 5F;
	                        }else{
	                        heading+=(speed*3)+5F;	
	                        }
	                    } else if (speed < -0.03F) {
	                        heading -= 5F;
	                    }
	
	                } else if ((keys & RIGHT_PRESSED) != 0) {
	                    if (speed > 0F) {
	                        if(speed < 0.2F){
		                    	heading -= 5F;
		                    }else{
		                    	heading-=(speed*3)+ 7F;
		                    }
	                    } else if (speed < -0.03F) {
	                    	heading += 8;
	                    }
	                }    
                	
			
                    double headRad = Math.toRadians(heading);   // converting heading to radians
                    sinHeading = (float) Math.sin(headRad);
                    cosHeading = (float) Math.cos(headRad);

                    // Braking while moving forward removes baseAccel * 5, which is 0.05, per
                    // frame. From a stop, DOWN reverses by accelStep only while speed * 100 > -30,
                    // so reversing tops out just past -0.3.
                    if ((keys & UP_PRESSED) != 0) {
                        speed += accelStep;
                    } else if ((keys & DOWN_PRESSED) != 0) {
                        if (speed > 0F) {
                            speed -= (baseAccel * 5F);
                        } else if (speed * 100 > -30) {
                            speed -= accelStep;
                        }
                    }

                   
                    // At heading 0 the car moves toward negative z, and at heading 90 toward
                    // negative x. Speed 0.5 at heading 0 moves z by -0.5.
                    carZ -= (speed * cosHeading);
                    carX -= (speed * sinHeading);

                    // Overrides the 0.22 set in loadVehicles() before any vehicle is placed with
                    // it.
                    carY = 0.13F;

                    		// The models are turned by heading - 90 relative to the camera
                    		// heading, and the peer's vehicle gets the same offset.
                    		if (playerIsTaxi) {
                    			taxiGroup.setTranslation(carX, carY, carZ);
                    			taxiGroup.setOrientation(heading- 90F, 0F, 1F, 0F);
                    		} else {
                    			carGroup.setTranslation(carX, carY, carZ);
                    			carGroup.setOrientation(heading- 90F, 0F, 1F,0F);
                    		}
                    
                    		

	                        // Three ints, 12 bytes, each truncated toward zero: x = -25.56 goes
	                        // out as -25 and heading 372.4 as 372. The peer reads them back in
	                        // this order as x, z and heading.
	                        outStream.write(toBytes((int) carX));
	                        outStream.write(toBytes((int) carZ));
	                        outStream.write(toBytes((int) heading));
	            
                    
                    
                    outStream.flush();
                    boolean crash=false;
                    				// Within 0.2 outside an edge of the allowed area, taxiGroup is
                    				// tilted 10 degrees about a horizontal axis built from the
                    				// heading. More than 0.25 outside, the car is set back to 0.24
                    				// outside that edge, speed is zeroed and midlet.vibrate(10) is
                    				// called.
                    				if(carX<obstacleBounds[0][0]||carX>obstacleBounds[0][1]||
                    						carZ>obstacleBounds[0][3]||carZ<obstacleBounds[0][2]){
                    				System.out.println("...............Boundry");	
                    				 if(carX>obstacleBounds[0][1]&&carX<obstacleBounds[0][1]+0.2F){
                    					taxiGroup.postRotate(10, cosHeading,0,sinHeading);
                    					}else if(carX<obstacleBounds[0][0]&&carX>obstacleBounds[0][0]-0.2F){
                    						taxiGroup.postRotate(-10, cosHeading,0, sinHeading);
                    					}
                    					if(carZ<obstacleBounds[0][2]&&carZ>obstacleBounds[0][2]-0.2F){
                    						taxiGroup.postRotate(10, sinHeading,0, cosHeading);
                    					}else if(carZ>obstacleBounds[0][3]&&carZ<obstacleBounds[0][3]+0.2F){
                    						taxiGroup.postRotate(-10, sinHeading,0, cosHeading);
                    					}
                    				// On map 0, minX is -26.023, so x = -26.4 becomes -26.263. The
                    				// else-if chain corrects at most one edge per frame.
                    				if(carX<(obstacleBounds[0][0]-0.25F)){carX=obstacleBounds[0][0]-0.25F;carX+=0.01F;speed=0;crash=true;midlet.vibrate(10);}
                    				else if(carX>obstacleBounds[0][1]+0.25F){carX=obstacleBounds[0][1]+0.25F;carX-=0.01F;speed=0;crash=true;midlet.vibrate(10);}
                    				else if(carZ<obstacleBounds[0][2]-0.25F){carZ=obstacleBounds[0][2]-0.25F;carZ+=0.01F;speed=0;crash=true;midlet.vibrate(10);}
                    				else if(carZ>obstacleBounds[0][3]+0.25F){carZ=obstacleBounds[0][3]+0.25F;carZ-=0.01F;speed=0;crash=true;midlet.vibrate(10);}
                                }
                                
                                // Inside any later box, taxiGroup may tilt near an edge and the
                                // car loses a tenth of accelStep of speed per frame.
                                for (int i = 1; i < obstacleBounds.length; i++) {
                                		
                                	if(carX>obstacleBounds[i][0]&&carX<obstacleBounds[i][1]&&carZ<obstacleBounds[i][3]&&carZ>obstacleBounds[i][2]){ 	
                                	
                    					if(carX>obstacleBounds[i][0]&&carX<obstacleBounds[i][0]+0.2F){
                    						taxiGroup.postRotate(10, cosHeading,0, sinHeading);
                    					}else if(carX<obstacleBounds[i][1]&&carX>obstacleBounds[i][1]-0.2F){
                    						taxiGroup.postRotate(-10, cosHeading,0, sinHeading);	
                    					}
                    					if(carZ<obstacleBounds[i][3]&&carZ>obstacleBounds[i][3]-0.2F){
                    						taxiGroup.postRotate(10, sinHeading,0, cosHeading);	
                    					}else if(carZ>obstacleBounds[i][2]&&carZ<obstacleBounds[i][2]+0.2F){
                    						taxiGroup.postRotate(-10, sinHeading,0, cosHeading);
                    					}
                                		
                                	if(speed>0)
                                		speed-=accelStep/10;
                                	else if(speed<-0.01)
                                		speed+=accelStep/10;
                                
                                	
                                	// Only more than 0.25 inside on every side is the car pushed,
                                	// by 0.05 on both axes, toward the quadrant it occupies
                                	// relative to the center. Example: map 0 row 7 spans x
                                	// -3.595..5.945 and z 6.248..27.4803 with center (3.225,
                                	// 14.3). A car at (4.0, 10.0) has a larger x and a smaller z
                                	// than the center, so it moves to (4.05, 9.95).
                                	if(carX>obstacleBounds[i][0]+0.25F&&carX<obstacleBounds[i][1]-0.25F&&
                                		carZ>obstacleBounds[i][2]+0.25F&&carZ<obstacleBounds[i][3]-0.25F){
                                		// push the car out of the block, away from its center
                                		if(carX>obstacleCenters[i][0]){
                                			if(carZ>obstacleCenters[i][1]){carX+=0.05F;carZ+=0.05F;crash=true;}
                                			else{carX+=0.05F;carZ-=0.05F;crash=true;}
                                		}else{
                                			if(carZ>obstacleCenters[i][1]){carX-=0.05F;carZ+=0.05F;crash=true;}
                                			else{carX-=0.05F;carZ-=0.05F;crash=true;}
                                		}         
                                	}
                                }
                                	
                                }
                               
                                // Each crash frame costs the speed at this point times 10, cast
                                // back to int by the compound assignment. A box hit at 0.5 takes
                                // 5, while the border clamp has already zeroed speed, so it takes
                                // nothing.
                                if(crash){fuelBar-=Math.abs(speed*10);speed=0;midlet.vibrate(10);}
                    //========================= arrow========================================
					directionMesh.setTranslation(carX-arrowOffset*sinHeading, 0.7F, carZ-arrowOffset*cosHeading);
                    // Takes the absolute value of DriveCanvas.arcsineDegrees of dx over the planar
                    // distance, then places it by quadrant. If the target has a smaller x and the
                    // car a smaller z, the result is 180 - a. If the target has a larger or equal
                    // x, the result is 360 - a when the car's z is larger and 180 + a otherwise. A
                    // target with a smaller x and the car's z at or above it keeps a. If car and
                    // target coincide, the ratio is 0/0, which is NaN in double arithmetic.
                    arrowAngle=(float)Math.abs(DriveCanvas.arcsineDegrees((arrowTarget[0]-carX)/Math.sqrt((arrowTarget[0]-carX)*(arrowTarget[0]-carX)+(arrowTarget[2]-carZ)*(arrowTarget[2]-carZ))));
                    if(arrowTarget[0]<carX){
                    	if(carZ<arrowTarget[2]){
                    		arrowAngle=180-arrowAngle;
                    	}
                    }else{
                    	if(carZ>arrowTarget[2]){
                    	arrowAngle=360-arrowAngle;
                    	}else{
                    	arrowAngle=180+arrowAngle;
                    	}
                    }

                    directionMesh.setOrientation(arrowAngle, 0F, 1F, 0F);
                    
                    
                    sunLight.setOrientation(heading + 60F, 0F, 1F, 0F);
                    sunLight.setTranslation(carX, carY, carZ);
                    rightLight.setOrientation(heading - 60F, 0F, 1F, 0F);
                    rightLight.setTranslation(carX, carY, carZ);
                    leftLight.setOrientation(heading, 0F, 1F, 0F);
                    // Unlike the other two lights, which sit at the car, leftLight sits where the
                    // camera is, 0.5 above the car.
                    leftLight.setTranslation(carX + cameraDistance * sinHeading, carY + 0.5F, carZ + cameraDistance * cosHeading);
                    System.out.println(carX+" "+carY+" "+carZ+" *-CamRot "+heading+"   -velocity"+speed+"*   "+Math.abs(heading%360));                    
                    
                    System.gc();
                   
    					// received values: either an end-of-round code or the other player's position
    					received=readInt();
    					if (finished) {
    						break; // disconnected
    					}
    					// One int decides how to read the rest. 500, 600, 700 and 800 are
    					// end-of-round codes, and anything else is the peer's x, followed by two
    					// more ints for z and heading. Every map border stays within about 53
    					// units, so a truncated coordinate can never equal one of the codes. A
    					// peer end code of 600 or 800, the peer's loss, ends this side's round
    					// with won = true.
    					if(received==500||received==600||received==700||received==800){
    					if(received==600||received==800){   endRound(true); 	}                        
                        else{ endRound(false); 	}                        }
    					else{remoteX=received;remoteZ=readInt();remoteHeading=readInt();}
    					if (finished) {
    						break; // the other player ended the round
    					}
                    
    					// Whichever vehicle the local player does not drive is put at the peer's
    					// received position, at the local car height.
    					if (playerIsTaxi) {
                        	carGroup.setTranslation(remoteX, carY, remoteZ);
                        	carGroup.setOrientation(remoteHeading  -  90F, 0F, 1F, 0F);
                        } else {
                        	taxiGroup.setTranslation(remoteX, carY, remoteZ);
                        	taxiGroup.setOrientation(remoteHeading  -  90F, 0F, 1F, 0F);
                        }
                        
                        // Read before arrowGroup moves to the newest peer position below, so next
                        // frame's arrow aims at the peer position received one frame earlier.
                        arrowGroup.getTranslation(arrowTarget);
                        // Example: the car at (0, 0) and the peer at (3, 4) gives 5, shown as
                        // "target 5 m".
                        targetDistance = (float) Math.sqrt(((carX - remoteX) * (carX - remoteX)) + ((carZ - remoteZ) * (carZ - remoteZ)));

                        // The catch counts when the truncated remote position lies within 2 units
                        // of the car on both axes, a 4 by 4 square rather than a circle. The taxi
                        // player wins by the catch and the other player by the time-out.
                        if (((remoteX + 2) > carX) && ((remoteX - 2) < carX) && ((remoteZ + 2) > carZ) && ((remoteZ - 2) < carZ)) {arrived = true;}
                        
                        // The one-second pause holds the last frame. endRound() then shows the
                        // result, sends its code and sets stopped and finished, and the loop
                        // leaves after completing this frame.
                        if (arrived) {
                        	try {Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace();}
  		                     endRound(playerIsTaxi);}
                        
                        
                        // With a 120000 ms limit and 120001 ms elapsed, the round ends with the
                        // taxi side losing and the other side winning.
                        if (timeLimit < (System.currentTimeMillis() - startTime)) {
                        	try {Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace();}
		                    endRound(!playerIsTaxi);}
                         
                        // Lifts the marker to 2.01 over the peer, replacing the start height of
                        // -20 set in loadVehicles().
                        arrowGroup.setTranslation(remoteX, 2.01F, remoteZ);

                        drawFrame();

                        // Frames last at least about 30 ms. The 25 ms sleep counts in elapsedTime,
                        // so 3 ms of work plus the sleep gives 28 and then a 2 ms wait. At 30 ms
                        // or more the thread only yields.
                        Thread.sleep(25);
                    long elapsedTime = (System.currentTimeMillis() - frameStart);
                    if (elapsedTime < 30) {
                        synchronized (this) {
                            wait(30 - elapsedTime);
                        }
                    } else {
                        Thread.yield();
                    }
            }
            // Only a loop left with finished set drops the scene. A paused loop leaves everything
            // in place so the resumed thread can continue with it.
            if (finished) {
                stopped = true;
                graphics3D = null;
                world = null;
                camera = null;
                background = null;
                sunLight = null;
                leftLight = null;
                rightLight = null;
                taxiGroup = null;
                arrowGroup = null;
                directionMesh = null;
                gfx = null;
                gaugeSprite = null;
                needleSprite = null;
                arrowSprite = null;
                trafficCars = null;
                gameThread = null;
                loadedWorld = null;
                obstacleBounds = null;
                obstacleCenters = null;

                System.gc();
            }
        } catch (IOException ex) {
            // a write fails once the other player is gone
            try {
                disconnected();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Loads 3D vehicle models depending on whether the player is driving the taxi or another vehicle.
     */
    private void loadVehicles() {
        // Either role loads both the taxi and the car, because one is driven locally and the other
        // follows the peer. Each node is found by its M3G user ID and removed from its loaded
        // World first, because an M3G node can have only one parent.
        float[] position = new float[3];
        if (playerIsTaxi) {
            try {
                // Both branches place and scale the models the same way. The per-map block below
                // then overrides the translations.
                loadedWorld = (World) Loader.load("/Images/Vehical/3new.m3g")[0];
                taxiGroup = (Group) loadedWorld.find(33);
                loadedWorld.removeChild(taxiGroup);
                loadedWorld = null;
                world.addChild(taxiGroup);
                taxiGroup.setTranslation(-25.30715F,0, 40.43485F);
                taxiGroup.scale(0.5F, 0.6F, 0.65F);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                loadedWorld = (World) Loader.load("/Images/Vehical/car.m3g")[0];
                carGroup = (Group) loadedWorld.find(38);
                loadedWorld.removeChild(carGroup);
                loadedWorld = null;
                world.addChild(carGroup);
                carGroup.setTranslation(-25.57771F, 0.13F,26.483572F);
                carGroup.scale(0.5F, 0.5F,0.5F);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                loadedWorld = (World) Loader.load("/Images/Vehical/3new.m3g")[0];
                taxiGroup = (Group) loadedWorld.find(33);
                loadedWorld.removeChild(taxiGroup);
                loadedWorld = null;
                world.addChild(taxiGroup);
                taxiGroup.setTranslation(-25.30715F,0, 40.43485F);
                taxiGroup.scale(0.5F, 0.6F, 0.65F);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                loadedWorld = (World) Loader.load("/Images/Vehical/car.m3g")[0];
                carGroup = (Group) loadedWorld.find(38);
                loadedWorld.removeChild(carGroup);
                loadedWorld = null;
                world.addChild(carGroup);
                carGroup.setTranslation(-25.57771F, 0.13F,26.483572F);
                carGroup.scale(0.5F, 0.5F,0.5F);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            loadedWorld = (World) Loader.load("/Images/object/directionArrow.m3g")[0];
            directionMesh = (Mesh) loadedWorld.find(11);
            loadedWorld.removeChild(directionMesh);
            loadedWorld = null;
            world.addChild(directionMesh);
            directionMesh.setTranslation( -25.67F, 2.01F, 36.16F);
            directionMesh.scale(0.14F, 0.2F, 0.14F);
            // The two scale calls multiply, giving 0.07, 0.34 and 0.0462 on x, y and z.
            directionMesh.scale(0.5F, 1.7F, 0.33F);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            loadedWorld = (World) Loader.load("/Images/object/arrow.m3g")[0];
            arrowGroup = (Group) loadedWorld.find(18);
            loadedWorld.removeChild(arrowGroup);
            loadedWorld = null;
            world.addChild(arrowGroup);
            arrowGroup.scale(0.14F, 0.4F, 0.14F);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // These per-map positions replace the translations set while loading, and the player's
        // start point is read from them below.
        if (mapIndex==0){
        	taxiGroup.setTranslation(-25.042F, 0.13F, 39.280f);
        	carGroup.setTranslation(-25.57771F, 0.13F, 26.483572F);
        	// The marker starts 20 units below street level, and run() lifts it once a peer
        	// position has arrived.
        	arrowGroup.setTranslation( -25.67F, -20F, 36.16F);
        }
        else if(mapIndex==1){
        	taxiGroup.setTranslation( -3.8196F, 0.13F,29.4678F);
        	carGroup.setTranslation(-5.70395F, 0.13F,13.17775F);
        	arrowGroup.setTranslation( -25.67F, -20F, 36.16F);
        	// On maps 1 and 2 the car starts turned 179.35 degrees about y, while the taxi keeps
        	// the orientation from its file.
        	carGroup.setOrientation(179.35F, 0.0F, 1.0F, 0.0F);
        }
        else if(mapIndex==2){
        	taxiGroup.setTranslation(-0.6781078F, 0.13F,21.23535F);
        	carGroup.setTranslation(-2.9690876F, 0.13F, 15.68579F);
        	carGroup.setOrientation(179.35F, 0.0F, 1.0F, 0.0F);
        	arrowGroup.setTranslation( -25.67F, -20F, 36.16F);
        }
        
        // The local start point comes from whichever group the player drives.
        if (playerIsTaxi) {
            taxiGroup.getTranslation(position);
        } else {
            carGroup.getTranslation(position);
        }

        carX = position[0];
        // This height is replaced by 0.13 in run() before it is used to place a vehicle.
        carY = 0.22F;
        carZ = position[2];
        // carX and carZ were just copied from position, so both differences are 0 and arrowOffset
        // becomes 0.
        arrowOffset = (float) Math.sqrt(((position[0] - carX) * (position[0] - carX)) + ((position[2] - carZ) * (position[2] - carZ)));
        System.gc();
    }

    /**
     * Renders the 3D world, then paints the dashboard, mini map and clock over it and shows the
     * result with flushGraphics(). releaseTarget() sits in finally so gfx is released even when
     * render() throws.
     */
    private void drawFrame() throws IOException {
        try {
            graphics3D.bindTarget(gfx);
            graphics3D.render(world);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            graphics3D.releaseTarget();
        }

        gaugeSprite.paint(gfx);
        needleSprite.paint(gfx);
        arrowSprite.paint(gfx);
        // Below 25 the bar is red and the color is reset to white. Otherwise it uses whatever
        // color is current.
        if (fuelBar < 25) {
            gfx.setColor(0xFF0000);
            gfx.fillRect(3, getHeight() - 10, fuelBar, 4);
            gfx.setColor(0xFFFFFF);
        } else {
        	gfx.fillRect(3, getHeight() - 10, fuelBar, 4);
        		}
        
        // mini map with both players' positions
        if (mapIndex == 0) {
        	// The local car is drawn in the current color and the peer in red. Map 0 halves world
        	// units around (15, screenHeight - 57), so a car at x = -25, z = 40 lands at (2,
        	// screenHeight - 37). Maps 1 and 2 scale by 2/3 around x offsets 16 and 19.
        	gfx.drawRect(2,screenHeight-78,27, 42);
        	// The map image is loaded again on every frame.
        	gfx.drawImage(Image.createImage("/Images/object/map1.png"),2,screenHeight-78, Graphics.TOP | Graphics.LEFT);
        	gfx.drawRect((int)(15+carX/2), (int)(screenHeight-57+carZ/2), 2, 2);
                gfx.setColor(0xFF0000);
                gfx.drawRect((int)(15+remoteX/2), (int)(getHeight()-57+ remoteZ/2) , 2, 2);
        }else if (mapIndex == 1) {
        	gfx.drawRect(2,screenHeight-78,29, 42);
        	gfx.drawImage(Image.createImage("/Images/object/map2.png"),2,screenHeight-78, Graphics.TOP | Graphics.LEFT);
        	gfx.drawRect((int)(16+carX*2/3), (int)(screenHeight-57+carZ*2/3), 2, 2);
            gfx.setColor(0xFF0000);
            gfx.drawRect((int)(16+remoteX*2/3), (int)(getHeight()-57+ remoteZ*2/3), 2, 2);
        }else if (mapIndex == 2) {
        	gfx.drawRect(2,screenHeight-78,35, 42);
        	gfx.drawImage(Image.createImage("/Images/object/map3.png"),2,screenHeight-78, Graphics.TOP | Graphics.LEFT);
        	gfx.drawRect((int)(19+carX*2/3), (int)(screenHeight-57+carZ*2/3), 2, 2);
            gfx.setColor(0xFF0000);
            gfx.drawRect((int)(19+remoteX*2/3), (int)(getHeight()-57+ remoteZ*2/3), 2, 2);
        }
        
       gfx.setColor(0xFFFFFF);
       gfx.setColor(0xFFFFFF);
        // Example: 95000 ms left shows 1 min 35 s.
        remainingTime = timeLimit - (System.currentTimeMillis() - startTime);
        int minutes = (int) (remainingTime / 60000);
        int seconds = (int) (remainingTime % 60000) / 1000;

        gfx.setColor(0x000000);
        gfx.fillRect(getWidth() - 30,getHeight() - 14  , 20  , 12);
        gfx.setColor(0xFFFFFF);
        hud.drawText(5,minutes + " min "+seconds+" s ", gfx, 40,getHeight() - 40);
        hud.drawText(6,"target " + ((int) targetDistance) + " m", gfx, 3 ,getHeight() - 30);
        // Shows the truncated absolute value of speed * 100, so 0.5 shows 50 and reverse speeds
        // show as positive numbers.
        hud.drawText(6," "+ (Math.abs((int) (speed * 100))), gfx, getWidth() - 35,getHeight() - 14 );

        // Restores the full-screen clip for whatever draws on gfx next.
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(232,232,232);
        flushGraphics();
    }

    /*
     * Displays a temporary message.
     * tag - not used for drawing.
     * imagePath - image strip to show a frame from, or the text to draw when frame is 10 or more.
     * frame - frame of the image strip to show; 10 or more draws imagePath as text instead.
     */
    private void showMessage(String tag, String imagePath, int frame) {
        try {
            gfx.setColor(0, 0, 0);
            gfx.setColor(255, 255, 255);
            tag.equals(" ");
            // Frames are 126 by 28 pixels and the sprite is centered on screen. Text starts 10
            // pixels from the left at mid-height.
            if (frame < 10) {
                Sprite sprite = new Sprite(Image.createImage(imagePath), 126, 28);
                sprite.setFrame(frame);
                sprite.setPosition(getWidth() / 2 - sprite.getWidth() / 2, getHeight() / 2 - sprite.getHeight() / 2);
                sprite.paint(gfx);
            } else {
                gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                gfx.drawString(imagePath, 10, getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
            // Flushes at once, so the message appears without waiting for the next drawFrame().
            flushGraphics();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the result, sends this side's end code and leaves the round. The codes are 500 when
     * the taxi side won, 600 when it lost, 700 when the other side won and 800 when it lost. Frame
     * 0 is shown whenever the taxi won and frame 1 whenever the other side won, on either device.
     */
    private void endRound(boolean won) {
        int endCondition;
        try {
            if (playerIsTaxi) {
                if (won) {
                    showMessage("/Images/taxi_ORG2.png", "/Images/winer.png", 0);
                    endCondition = 500;
                } else {
                    showMessage("/Images/taxi_ORG2.png", "/Images/winer.png", 1);
                    endCondition = 600;
                }
            } else {
                if (won) {
                    showMessage("/Images/taxi_ORG2.png", "/Images/winer.png", 1);
                    endCondition = 700;
                } else {
                    showMessage("/Images/taxi_ORG2.png", "/Images/winer.png", 0);
                    endCondition = 800;
                }
            }
            // Sent as one int where the peer would otherwise read the next x.
            outStream.write(toBytes(endCondition));
            outStream.flush();
            // The two-second pause holds the message on screen before the menu.
            Thread.sleep(2000);
            stopped = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
         // Runs even when the write failed. finished is set last, so run() breaks out and drops
         // the scene.
         midlet.backToMenu(0);
        closeStreams();
        finished = true;
    }

    /**
     * Returns the first object in the file as an Image2D, or null when loading or the cast fails,
     * so callers must check for null.
     */
    private static Image2D loadImage(String path) {
        Image2D image = null;
        try {
            image = (Image2D) Loader.load(path)[0];
        } catch (Exception e) {
            System.out.println("Cannot make image from " + path);
        }
        return image;
    }

    protected final void keyPressed(int i) {
        System.out.println("key presed   "+i);
        // Stops the loop and clears the scene, sprites and motion values. It also sets both
        // accelerations to 0.005.
        if (i == -11) {
            stopped = true;
            graphics3D = null;
            world = null;
            camera = null;
            heading = 0.0F;
            background = null;
            sunLight = null;
            leftLight = null;
            rightLight = null;
            carZ = 0.0F;
            carY = 0.0F;
            carX = 0.0F;
            cameraDistance = 1.8F;
            taxiGroup = null;
            arrowGroup = null;
            targetDistance = 0.0F;
            directionMesh = null;
            accelStep = 0.005F;
            baseAccel = accelStep;
            speed = 0.0F;
            arrowOffset = 0.0F;
            arrowAngle = 0.0F;
            gfx = null;
            gaugeSprite = null;
            needleSprite = null;
            frameCounter = 0;
            arrowSprite = null;
            trafficCars = null;
            System.gc();
        }

        
        // Key -7 toggles pause. Setting stopped lets the running loop finish its frame and exit,
        // and resuming starts a new thread on this Runnable, which takes over once it has.
        if (i == -7) {
            // The pause screen is drawn straight onto gfx and flushed, so it stays until the
            // resumed loop draws over it.
            if (!paused) {
                stopped = true;
                paused = true;
                gfx.setColor(0x000000);
                try {
                    gfx.drawImage(Image.createImage("/Images/screen.png"), 0,0,Graphics.TOP|Graphics.LEFT);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                 gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                 gfx.drawString("PAUSE", getWidth() / 2-20, getHeight() / 2, Graphics.TOP|Graphics.LEFT);
                
                 gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                 gfx.drawString( "Continue" , getWidth() - 30, getHeight() - 10, Graphics.TOP|Graphics.LEFT);
                 gfx.drawString( "Exit" , 0, getHeight() - 10, Graphics.TOP|Graphics.LEFT);
                flushGraphics();
                gfx.setColor(0xffffff);
            } else {
                stopped = false;
                paused = false;
                // A new Thread object is needed because a Thread can be started only once. Its
                // run() joins the paused loop before taking over.
                new Thread(this).start();
            }

        }

        // Key -6 only acts while paused. It releases the link, drops the scene and returns
        // through backToMenu(0).
        if (paused && i == -6) {
            // closeStreams() is called here from the key thread, so it waits for the game thread
            // to end before the scene references are dropped.
            stopped = true;
            closeStreams();
            graphics3D = null;
            world = null;
            camera = null;
            background = null;
            sunLight = null;
            leftLight = null;
            rightLight = null;
            taxiGroup = null;
            arrowGroup = null;
            directionMesh = null;
            gfx = null;
            gaugeSprite = null;
            needleSprite = null;
            arrowSprite = null;
            trafficCars = null;
            gameThread = null;
            loadedWorld = null;
            obstacleBounds = null;
            obstacleCenters = null;
            System.gc();
            midlet.backToMenu(0);
        }

    }

    /**
     * Sets stopped, closes both streams, then closes the connection held by BluetoothHostCanvas
     * for the taxi side or by BluetoothSearchCanvas for the other. When called from another thread
     * it waits for the game loop, which checks stopped once per frame.
     */
    private void closeStreams() {
        try {
            stopped = true;
            inStream.close();
            outStream.close();
            if (playerIsTaxi) {
                BluetoothHostCanvas.connection.close();
            } else {
                BluetoothSearchCanvas.connection.close();
            }
            // the game thread itself closes the streams at the end of a round
            if (Thread.currentThread() != gameThread) {
                gameThread.join();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

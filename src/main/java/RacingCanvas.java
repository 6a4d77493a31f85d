import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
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

/**
 * Vehicle selection screen with its own render thread. keyPressed runs on the UI event thread and
 * only sets selection, colorIndex and the boolean flags, which the run loop then applies.
 * selection%4 picks the vehicle: 0 sedan, 1 three-wheeler, 2 car, 3 van.
 */
public final class RacingCanvas extends GameCanvas implements Runnable
{
    /**
     * Vehicle selection screen: shows the selectable vehicles rotating in a
     * 3D scene and lets the user choose a vehicle and its color.
     */

    /**
     * scene contains all of the objects rendered
     */
    private World scene;

    /**
     * tempWorld is a world that is loaded from a binary M3G file that is used to
     * retrieve vehicle groups to load into the main scene
     */
    private World tempWorld;

    /**
     * graphics3D - used to render M3G world
     */
    private Graphics3D graphics3D;

    /**
     * display instance which contains this gameCanvas
     */
    private Display display;

    /**
     * font set on the canvas graphics every frame
     */
    private Font font;

    /**
     * the Group that contains the sedan model
     */
    private Group sedanGroup;

    /**
     * camera is sole camera within the scene that is used to view the 3D world
     ^ from a perspective vantage.
     */
    private Camera camera;


    /**
     * the Group that contains the car model
     */
    private Group carGroup;

    /**
    * the Group that contains the three-wheeler model
    */
    private Group threeWheelGroup;

    /**
     * the Group that contains the van model
     */
    private Group vanGroup;

    /**
     * the Group that is currently shown
     */
    private Group activeGroup;
     /**
     * the Group that is to be shown next
     */
    private Group selectedGroup;
  /**
     * the choice of the car
     */
    private int selection = 1;

    /**
     * used to ensure game frame rate is independent of key capture rate
     */
    private boolean inputReady = true;

    /**
     * set to true to indicate the selected vehicle has changed and needs
     * to be updated in the M3G Scene
     */
    private boolean selectionChanged = false;

    private Texture2D carTexture = null;
private Texture2D threeWheelTexture = null;
    private Texture2D vanTexture;

    private Image2D carImage = null;
    private Image2D threeWheelImage = null;
     private Image2D vanImage = null;
     
      private int colorIndex = 0;

    /**
     * reference to parent midlet
     */
    private RunMidlet midlet;

    /**
     * stopped flag indicates the demo should be stopped and cleaned up - the run
     * loop is ended and the M3G data is dereferenced so it can be garbage
     * collected
     */
    private volatile boolean stopped = false;

    /**
     * disposing flag is a flag that indicates to the run loop any variables
     * that will not be needed in an object state they may be nullified
     */
    private volatile boolean disposing = false;

    /**
    * set to true to indicate the texture of the selected vehicle has
    * changed and needs to be updated in the M3G Scene
    */
    private boolean textureChanged;
   
    /**
     * store the display and the parent midlet
     */
    public RacingCanvas(RunMidlet midlet, Display display)
    {
        // Key events must reach keyPressed, because that is the only place selection and color
        // input is handled.
        super(false);//GameCanvas suppressKeyEvents = false
        this.display = display;
        this.midlet = midlet;
    }
     
    /**
     * Initialize the scene and load the models
     */
    public final void initScene()
    {
        /**
         * set this gameCanvas as the current display before initialization
         */
        display.setCurrent(this);

        /**
         * initialize this gameCanvas as fullscreen
         */
        setFullScreenMode(true);

        /**
         * initialize the main 3D world
         */
        try
        {
            /**
             * load the main world and remove the unused mesh from it
             */
            scene = (World)Loader.load("/Images/box.m3g")[0];
            // The first root object of the file is taken as the World, and user ID 11 names the
            // mesh to drop from it.
            scene.removeChild((Mesh)scene.find(11));
        } catch(Exception e)
        {//ErrorHandle
            e.printStackTrace();
        }
        
        //---------------------------------------------------------------------//
        // add the vehicle (mainsedan) from the vehicle world to the main scene
        //---------------------------------------------------------------------//
        try
        {
            /**
             * grab the Group that represents the sedan model from tempWorld
             */
            tempWorld = (World)Loader.load("/Images/Vehical/car.m3g")[0];
            // User IDs are fixed by each asset file: 38 for the vehicle groups, 33 in the
            // three-wheeler file, and 7 or 8 for textures. Re-exporting an asset means updating
            // these IDs.
            sedanGroup = (Group)tempWorld.find(38);

            // An M3G node can have only one parent, so the group is detached from tempWorld before
            // scene.addChild accepts it.
            tempWorld.removeChild(sedanGroup);
            tempWorld = null;//release the variable for subsequent operations
            /**
             * add the sedan group to the main scene
             */
            scene.addChild(sedanGroup);

        } catch(IOException e)
        {//ErrorHandle
            e.printStackTrace();
        }
        
        //---------------------------------------------------------------------//
        // add the vehicle (2sedan) from the vehicle world to the main scene
        //---------------------------------------------------------------------//
        try
        {
            /**
             * grab the Group that represents the car model and its texture
             */
            tempWorld = (World)Loader.load("/Images/Vehical/car/car.m3g")[0];
            carGroup = (Group)tempWorld.find(38);
           
            // The texture is kept so the run loop can replace its image when the car's color
            // changes.
            this.carTexture=(Texture2D)this.tempWorld.find(7);
            
            tempWorld.removeChild(carGroup);
            tempWorld = null;//release the variable for subsequent operations
            /**
             * add the car group to the main scene
             */
            scene.addChild(carGroup);
           
        } catch(IOException e)
        {//ErrorHandle
            e.printStackTrace();
        }
        
        
        //---------------------------------------------------------------------//
        // add the vehicle (threewheel) from the vehicle world to the main scene
        //---------------------------------------------------------------------//
        try
        {
            /**
             * grab the Group that represents the three-wheeler model and its texture
             */
            tempWorld = (World)Loader.load("/Images/Vehical/3new.m3g")[0];
            threeWheelGroup = (Group)tempWorld.find(33);
            this.threeWheelTexture=(Texture2D)this.tempWorld.find(8);
            tempWorld.removeChild(threeWheelGroup);
            tempWorld = null;//release the variable for subsequent operations
            /**
             * add the three-wheeler group to the main scene
             */
            scene.addChild(threeWheelGroup);
            // scale multiplies the current scale. The three-wheeler is never given setScale later,
            // so this factor of 14 is its final size.
            threeWheelGroup.scale(14,14,14);
        } catch(IOException e)
        {//ErrorHandle
            e.printStackTrace();
        }
        
        //------------------------------------------------------------------------//
        // add the vehicle (van) from the vehicle world to the main scene
        //------------------------------------------------------------------------//
        try
        {
            /**
             * grab the Group that represents the van model and its texture
             */
           tempWorld = (World)Loader.load("/Images/Vehical/van.m3g")[0];
            vanGroup = (Group)tempWorld.find(38);
            vanTexture=(Texture2D)this.tempWorld.find(7);
            tempWorld.removeChild(vanGroup);
            tempWorld = null;//release the variable for subsequent operations
            /**
             * add the van group to the main scene
             */
            scene.addChild(vanGroup);
        } catch(IOException e)
        {//ErrorHandle
            e.printStackTrace();
        }
               //---------------------------------------------------------------------//


        /**
         * load the font used on the canvas
         */
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        //---------------------------------//
        // Initialize and add our scene objects//
        //---------------------------------//

        /**
         * create the camera with a far clipping distance of 10
         */


        camera = new Camera();
        // The aspect ratio is read after full screen mode is set, so it matches the full canvas.
        // Anything beyond 10 units from the camera is clipped.
        camera.setPerspective(60.0f, (float)getWidth() / (float)getHeight(), 0.1f, 10.0f);
        camera.setTranslation(0,-1.0f,0.0f);

       
        scene.addChild(camera);// add the camera to the main scene
        scene.setActiveCamera(camera);

        /**
         * create a Light and add it directly to the scene
         */
        Light light;
         light = new Light();//AMBIENT light
         light.setMode(Light.AMBIENT);
         // Intensity 3 makes the ambient contribution three times the light's color.
         light.setIntensity(3);
         scene.addChild(light);

        /**
         * position the vehicles
         */


        sedanGroup.setTranslation(-5.0f, -1.0f, 3.8999984f);

        // All vehicles share the same x and z, so only one may render at a time. The van alone
        // sits 1 unit lower.
        threeWheelGroup.setTranslation(-5.0f, -1.0f, 3.8999984f);
 
        carGroup.setTranslation(-5.0f, -1.0f, 3.8999984f);


        vanGroup.setTranslation(-5.0f, -2.0f, 3.8999984f);
        // setScale replaces the scale, unlike the multiplying scale call used on the
        // three-wheeler.
        sedanGroup.setScale(1.5f,1.5f,1.5f);
        carGroup.setScale(1.5f,1.5f,1.5f);
        vanGroup.setScale(5.0f,5.0f,5.0f);
        

        // The three-wheeler is shown first because selection starts at 1, and 1%4 maps to it.
        // Changing either one means changing the other.
        activeGroup=threeWheelGroup;
        selectedGroup=threeWheelGroup;
        carGroup.setRenderingEnable(false);
        vanGroup.setRenderingEnable(false);
        sedanGroup.setRenderingEnable(false);
         //------------------------------------------------------------------------//
      // add the background object
        //------------------------------------------------------------------------//   
        Background back = new Background();
          final Image2D backImage;
          // loadImage returns null on any failure, so a missing picture falls back to a solid
          // background color.
          if( (backImage = loadImage("/Images/back1.png")) != null) {
              back.setImage(backImage);
          } else {
              back.setColor(0xbffe) ;  // light blue
          }
       scene.setBackground(back); // add the background
        /**
         * force garbage collection to make room for the run method allocating
         * new M3G objects
         */
        System.gc();

        /**
         * create a thread to run the main loop and start the thread
         */
        Thread t = new Thread(this);
        // From here rendering runs on this thread. Input only flips flags that the loop consumes.
        t.start();
    }

    /**
     * run loop for the vehicle selection screen
     */
    public final void run()
    {
        // This is the GameCanvas off-screen buffer. Each frame is drawn into it and shown only by
        // flushGraphics.
        Graphics g = getGraphics();
       
        /**
         * main running loop that is only broken when the selection is made
         */
        while(true)
        {
            /**
             * end the loop and stop the demo
             */
            if(stopped)
            {
                
                break;
            }
      
          
			// inputReady is set back to true only here, so a second left/right press is ignored
			// until the previous change is applied. selection stays within 0..60, so selection%4
			// is never negative and one case always matches.
			if(this.selectionChanged){
    			this.selectionChanged=false;
                        switch (selection%4){
                            case 0: selectedGroup=sedanGroup;
                            activeGroup.setRenderingEnable(false);
                            selectedGroup.setRenderingEnable(true);
                            activeGroup=selectedGroup;
                            inputReady=true;
                            break;

                            case 1: selectedGroup=threeWheelGroup;
                            activeGroup.setRenderingEnable(false);
                            selectedGroup.setRenderingEnable(true);
                            activeGroup=selectedGroup;
                            inputReady=true;
                            break;

                            case 2: selectedGroup=carGroup;
                            activeGroup.setRenderingEnable(false);
                            selectedGroup.setRenderingEnable(true);
                            activeGroup=selectedGroup;
                            inputReady=true;
                            break;

                            case 3: selectedGroup=vanGroup;
                            activeGroup.setRenderingEnable(false);
                            selectedGroup.setRenderingEnable(true);
                            activeGroup=selectedGroup;
                            inputReady=true;
                            break;
                            
                        }
                        
    		}
    		// Reloads the PNG for the current vehicle and color. Sedan (case 0) has no color
    		// images, so nothing changes for it. colorIndex stays within 0..12, so colorIndex%4 is
    		// 0..3.
    		if(this.textureChanged){
    			this.textureChanged=false;
    			switch(selection%4){
			    	case 0:
			    								
			    		
			    	break;
			
			    	case 1:
			    										
				    	// A failed load is swallowed and the texture keeps its previous image.
				    	switch (colorIndex%4){
					        case 0:
					            try
					            {
					                threeWheelImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/3wheel1.png")[0];
					                this.threeWheelTexture.setImage(threeWheelImage);
					            }catch(Exception e) {};
					            break;
					        case 1:
					            try
					            {
					                threeWheelImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/3wheel2.png")[0];
					                 this.threeWheelTexture.setImage(threeWheelImage);
					            }catch(Exception e) {};
					            break;
					             case 2:
					            try
					            {
					                threeWheelImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/3wheel3.png")[0];
					                 this.threeWheelTexture.setImage(threeWheelImage);
					            }catch(Exception e) {};
					            break;
					             case 3:
					            try
					            {
					                threeWheelImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/3wheel4.png")[0];
					                this.threeWheelTexture.setImage(threeWheelImage);
					            }catch(Exception e) {};
					            break;
					            
			        	}
			    		break;
			    	case 2:
			    		
				    	switch (colorIndex%4){
					        case 0:
					            try
					            {
					                carImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/car1.png")[0];
					                this.carTexture.setImage(carImage);
					            }catch(Exception e) {};
					            break;
					        case 1:
					            try
					            {
					                carImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/car2.png")[0];
					                 this.carTexture.setImage(carImage);
					            }catch(Exception e) {};
					            break;
					             case 2:
					            try
					            {
					                carImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/car3.png")[0];
					                 this.carTexture.setImage(carImage);
					            }catch(Exception e) {};
					            break;
					             case 3:
					            try
					            {
					                carImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/car4.png")[0];
					                this.carTexture.setImage(carImage);
					            }catch(Exception e) {};
					            break;
					            
    		       		 }
    		       		 
    		       		 
			    		break;
			    	case 3:
    		
				    	switch (colorIndex%4){
					        case 0:
					            try
					            {
					                vanImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/van1.png")[0];
					                this.vanTexture.setImage(vanImage);
					            }catch(Exception e) {};
					            break;
					        case 1:
					            try
					            {
					                vanImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/van2.png")[0];
					                 this.vanTexture.setImage(vanImage);
					            }catch(Exception e) {};
					            break;
					             case 2:
					            try
					            {
					                vanImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/van3.png")[0];
					                 this.vanTexture.setImage(vanImage);
					            }catch(Exception e) {};
					            break;
					             case 3:
				
					            try
					            {
					                vanImage= (Image2D)Loader.load("/Images/Vehical/vehicalmap/van4.png")[0];
					                this.vanTexture.setImage(vanImage);
					            }catch(Exception e) {};
					            break;
					            
    		       		 }
    		       		 
    		       		 
			    		break;
    	}
    }

           // Every group turns 2 degrees about y each frame, hidden ones included, so a newly
           // shown vehicle has the same angle as the one it replaces. At one turn per roughly 100
           // ms frame this is at most about 20 degrees per second.
           sedanGroup.preRotate(2,0,1,0);
           threeWheelGroup.preRotate(2,0,1,0);
           carGroup.preRotate(2,0,1,0);
           vanGroup.preRotate(2,0,1,0);

            Graphics g1 = g;
            g1.setFont(font);

            /**
             * g1Bounds is derived from the gameCanvas width and is used to
             * position the color choices
             */
            int g1Bounds = getWidth() - 20;

            /**
             * render the current scene using the 3D graphics
             */
            try
            {
                /**
                 * attach a 3D graphic to the graphics object provided
                 * and enable the use of the z-buffer
                 */
                graphics3D = Graphics3D.getInstance();
                // Every bindTarget must be paired with releaseTarget. The finally block releases
                // the target even if rendering throws, so the next frame can bind again.
                graphics3D.bindTarget(g1, true, 
                                      Graphics3D.ANTIALIAS |
                                      Graphics3D.DITHER    |
                                      Graphics3D.TRUE_COLOR);

                /**
                 * render the main scene that contains the 3D world
                 */
                graphics3D.render(scene);

            } catch(Exception e) {
                e.printStackTrace();
                System.err.println("Error in render loop " );
            } finally {
                /*
                 * release the graphics object
                 */
                graphics3D.releaseTarget();
            } 
            g1.setColor(0xFF0000);
            try {
            	
                 // The 2D overlay is drawn after releaseTarget, so it lands on top of the 3D
                 // frame. The image is created again from the resource on every frame.
                 g1.drawImage(Image.createImage("/Images/button.png"), (int)getWidth()/2,
                              (int)getHeight()-5, Graphics.HCENTER|Graphics.BOTTOM );
            } catch(IOException e) {
            	
                e.printStackTrace();
        	}
            // the selected color is drawn shifted to the left
            if(((int)selection%4)!=0){
            switch(((int)this.colorIndex%4)){
            	case 0:	try {
            			g1.drawImage(Image.createImage("/Images/object/c1.png"),g1Bounds-5, 40, Graphics.TOP|Graphics.LEFT );
            			  g1.drawImage(Image.createImage("/Images/object/c2.png"),g1Bounds, 70, Graphics.TOP|Graphics.LEFT );
            			  g1.drawImage(Image.createImage("/Images/object/c3.png"),g1Bounds, 100, Graphics.TOP|Graphics.LEFT );
            			g1.drawImage(Image.createImage("/Images/object/c4.png"),g1Bounds, 130, Graphics.TOP|Graphics.LEFT );
            		}catch(IOException ioe){
            			ioe.printStackTrace();
            			};break;
            	case 1:	try {
            			g1.drawImage(Image.createImage("/Images/object/c1.png"),g1Bounds, 40, Graphics.TOP|Graphics.LEFT );
            			  g1.drawImage(Image.createImage("/Images/object/c2.png"),g1Bounds-5, 70, Graphics.TOP|Graphics.LEFT );
            			  g1.drawImage(Image.createImage("/Images/object/c3.png"),g1Bounds, 100, Graphics.TOP|Graphics.LEFT );
            			g1.drawImage(Image.createImage("/Images/object/c4.png"),g1Bounds, 130, Graphics.TOP|Graphics.LEFT );
            		}catch(IOException ioe){
            			ioe.printStackTrace();
            			};break;
            	case 2:	try{
            			g1.drawImage(Image.createImage("/Images/object/c1.png"),g1Bounds, 40, Graphics.TOP|Graphics.LEFT );
            			  g1.drawImage(Image.createImage("/Images/object/c2.png"),g1Bounds, 70, Graphics.TOP|Graphics.LEFT );
            			  g1.drawImage(Image.createImage("/Images/object/c3.png"),g1Bounds-5, 100, Graphics.TOP|Graphics.LEFT );
            			g1.drawImage(Image.createImage("/Images/object/c4.png"),g1Bounds, 130, Graphics.TOP|Graphics.LEFT );
            		}catch(IOException ioe){
            				ioe.printStackTrace();
            			};break;
            	case 3:	try {
            			g1.drawImage(Image.createImage("/Images/object/c1.png"),g1Bounds, 40, Graphics.TOP|Graphics.LEFT );
            			  g1.drawImage(Image.createImage("/Images/object/c2.png"),g1Bounds, 70, Graphics.TOP|Graphics.LEFT );
            			  g1.drawImage(Image.createImage("/Images/object/c3.png"),g1Bounds, 100, Graphics.TOP|Graphics.LEFT );
            			g1.drawImage(Image.createImage("/Images/object/c4.png"),g1Bounds-5	, 130, Graphics.TOP|Graphics.LEFT );
            			}catch(IOException ioe){
            			ioe.printStackTrace();
            			};break;
            }
           
            }
          
          
            // The frame is flushed only after both the 3D scene and the overlay are drawn, so the
            // screen never shows half a frame.
            flushGraphics();

            try
            {
                // Limits the loop to at most about 10 frames per second.
                Thread.sleep(100);
            } catch(InterruptedException ie)
            {
                ie.printStackTrace();
            }

            /**
             * if the demo is disposing, release all 3D objects from memory
             */
            if(disposing)
            {
                // Drops references so the World, groups and textures can be collected once the
                // screen is left. FIRE sets disposing together with stopped, and the loop breaks
                // at its next check.
                scene = null;
                tempWorld = null;
                graphics3D = null;
                font = null;
                sedanGroup = null;
                camera = null;
                threeWheelGroup = null;
                carGroup = null;
                activeGroup = null;
                selectedGroup = null;
                carTexture = null;
                threeWheelTexture = null;
                
                carImage = null;
                threeWheelImage = null;

                System.gc();
            }
        }
    }
    /**
     * loadImage is a helper method that loads an M3G Image2D from the
     * given resource, or returns null if it cannot be loaded.
     * @param img is the name of the resource to be loaded
     */
    private static Image2D loadImage(final String img) {
        // Returns null instead of throwing, so callers must check for null.
        Image2D image2D = null;
        try {
            image2D = (Image2D)Loader.load(img)[0];
        } catch(Exception e) {
            System.out.println("Cannot make image from " + img);
            
        }
       return image2D;
    }
    /**
     * keyPressed - changes the selected vehicle or its color, or confirms the selection
     * @param keyCode indicates the key on the keypad that has been pressed
     */
    public final void keyPressed(int keyCode)
    {
    	//print user type key
        int gameAction = getGameAction(keyCode);
        // Prints the game action and raw key code for each press.
        System.out.println(gameAction+"   "+keyCode);
        // Only left/right wait for inputReady. Up/down and fire are accepted at any time.
        if(this.inputReady && gameAction == Canvas.RIGHT)
        {
            // Wraps from 60 to 1. 60%4 is 0 (sedan) and 1%4 is 1 (three-wheeler), so the cycle
            // order is kept across the wrap.
            if(selection<60)
            {
                selection++;
            }else
            {
                selection = 1;
            }
            inputReady = false;
            selectionChanged=true;
            // The texture is also refreshed so the new vehicle shows the current colorIndex.
            textureChanged = true;
        }
        else if(this.inputReady && gameAction == Canvas.LEFT)
        {
            if(selection>0)
            {
                selection--;
            } else
            {
                // Wraps from 0 to 11. 0%4 is 0 (sedan) and 11%4 is 3 (van), so stepping left keeps
                // the same order.
                selection = 11;
            }

            inputReady = false;
            selectionChanged = true;
            textureChanged = true;
        }
        else if(gameAction == Canvas.UP) 
        {
        	// Color is fixed for the sedan. Wrapping from 0 to 11 gives 0%4=0 followed by 11%4=3,
        	// so the colors keep cycling in order.
        	if(selection%4!=0){
    			if(colorIndex>0){
    				colorIndex--;
    			}else{
    				colorIndex=11;
    			}

    			this.textureChanged=true;
    			}
    	}
        else if(gameAction == Canvas.DOWN)
        {
        	if(selection%4!=0){
        	// Wrapping from 12 to 1 gives 12%4=0 followed by 1%4=1, so the order holds going down
        	// as well.
        	if(colorIndex<12){
        			colorIndex++;
        	}else{
        			colorIndex=1;
        	}
			this.textureChanged=true;
			}
		}
        else if(gameAction == Canvas.FIRE)
        {
        	System.out.println("fire  press");
            stopped = true;
            disposing = true;
            // Both values passed on are in 0..3: the vehicle index and the color index.
            midlet.startModeSelect((selection%4),"single",(colorIndex%4));

        }System.out.println("c"+colorIndex%4);
    }
}

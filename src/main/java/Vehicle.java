import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.World;

/**
 * A roadside vehicle whose model is loaded into the world only while the character is within 20
 * units. When the character leaves that range, the model is removed and the vehicle's position is
 * reset.
 */
public final class Vehicle
{
    /**
     * The instance variables keep the position and the 3D assets of the
     * mesh representing a Vehicle object in the M3G Scene
     */
    private World world = null;
    private String vehicleType = null;

    public float posX = 0.0f;
    private float height = 0.0f;
    public float posZ = 0.0f;

    private Group group = null;
    private float heading = 0.0f;
    private float scale = 0.0f;
	private float sinHeading;
	private float cosHeading;
    private float startX;
    private float startZ;
    private int direction;

    private World loadedWorld;
    private Group loadedGroup;
    private int stepCount = 0;

   
    private boolean needsLoad=true;

    /**
     * The constructor takes the main world into which the vehicle model
     * is loaded when it comes into range
     *
     * @param world - world to which the vehicle Group is added
     * @param vehicleType - String that indicates the type of vehicle and
     *               which disk resident asset to load into the scene
     * @param posX - the start x position for this mesh in the world
     * @param posY - the y position for this mesh in the world (unused)
     * @param posZ - the start z position for this mesh in the world
     */
    public Vehicle(final World world,
                   final String vehicleType,
                   final float posX, final float posY, final float posZ,
                   final float heading, final float scale, final int direction)
    {
        this.world = world;
        this.vehicleType = vehicleType;
        this.posX = posX;
        this.height = 0.13f;
        this.posZ = posZ;
        this.startX = posX;
        this.startZ = posZ;
        this.heading = heading;
        this.scale = scale;
        this.direction = direction;
		// Angle 0 is used, not heading, so sin is 0 and cos is 1. Movement is therefore
		// axis-aligned: direction 1 moves x by -0.3, 2 by +0.3, 3 moves z by +0.3, 4 by -0.3.
		// heading affects only the model's orientation.
		this.sinHeading=(float)Math.sin(0.0);
		this.cosHeading=(float)Math.cos(0.0);
    }

    /**
     * The moveAndCollide function is called every update; it moves the vehicle
     * while it is near the character and checks for a collision between
     * characterX and characterZ(camera position) and the vehicle.
     * The camera position is checked against an axis-aligned bounding square
     * around the vehicle position.
     *
     * @param characterX - camera position x
     * @param characterZ - camera position z
     * @return boolean cubeCollision - where true indicates the cube
     * has collided
     */
    public final boolean moveAndCollide(final float characterX,
                                        final float characterZ)
    {
        boolean cubeCollision = false;

        // A strict square test of side 40 centered on the vehicle. Example: with the vehicle at x
        // 100, a character x from 80 to 120 (both ends excluded) is in range.
        if(posX + 20 > characterX && 
           posX - 20 < characterX &&
           posZ + 20 > characterZ &&
           posZ - 20 < characterZ)
        {
            /**
             * add the mesh to the main scene if not already added
             */
            if(needsLoad)
            {
                // Cleared before loading, so the asset is loaded only once each time the vehicle
                // enters range.
                needsLoad = false;

                // vehicleType must match "bus", "lorry" or "threewheel" exactly; any other value
                // loads no model.
                if(vehicleType.equals("bus"))
                {
                    try
                    {
                        loadedWorld = (World)Loader.load("/Images/Vehical/bus.m3g")[0];
                        loadedGroup = (Group)loadedWorld.find(38);
                        // An M3G node can have only one parent, so the group is detached before
                        // being added to the main world.
                        loadedWorld.removeChild(loadedGroup);
                        loadedWorld = null;
                        world.addChild(loadedGroup);

                        loadedGroup.setTranslation(posX, height, posZ);
                        group = loadedGroup;
			// The angle is in degrees about the y axis.
			group.setOrientation(heading, 0, 1, 0);
                        /**
                         * scale the mesh for appearance purpose
                         */
                        group.scale(scale, scale + 0.2f, scale);

                    } catch(IOException e)
                    {
                        e.printStackTrace();
                    }

                } else if(vehicleType.equals("lorry"))
                {
                    try
                    {
                        loadedWorld = (World)Loader.load("/Images/Vehical/lorry.m3g")[0];
                        loadedGroup = (Group)loadedWorld.find(38);
                        loadedWorld.removeChild(loadedGroup);
                        loadedWorld = null;
                        world.addChild(loadedGroup);

                        loadedGroup.setTranslation(posX, height, posZ);
                        group = loadedGroup;
			group.setOrientation(heading, 0, 1, 0);
                        /**
                         * scale the mesh for appearance purpose
                         */
                        group.scale(scale, scale + 0.2f, scale);

                    } catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(vehicleType.equals("threewheel"))
                {
                    try
                    {
                        loadedWorld = (World)Loader.load("/Images/Vehical/3new.m3g")[0];
                        loadedGroup = (Group)loadedWorld.find(33);
                        loadedWorld.removeChild(loadedGroup);
                        loadedWorld = null;
                        world.addChild(loadedGroup);

                        loadedGroup.setTranslation(posX, height, posZ);
                        group = loadedGroup;
			// The three-wheeler model is turned a further 90 degrees compared with the bus and
			// lorry.
			group.setOrientation(heading-90, 0, 1, 0);
                        /**
                         * scale the mesh for appearance purpose
                         */
                        group.scale(0.5f, 0.6f, 0.65f);

                    } catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            group.setRenderingEnable(true);
            // Each in-range call moves the vehicle 0.3 units. Any other direction value leaves it
            // still.
            switch(direction){
				 case 1: posX -= (0.3f*this.cosHeading) ;posZ -= (0.3f*this.sinHeading);break;
				 case 2: posX += (0.3f*this.cosHeading) ;posZ += (0.3f*this.sinHeading);break;
				 case 3: posX += (0.3f*this.sinHeading) ;posZ += (0.3f*this.cosHeading);break;
				 case 4: posX -= (0.3f*this.sinHeading) ;posZ -= (0.3f*this.cosHeading);break;

			 }
            group.setTranslation(posX, height, posZ);

        } else
        {
            /**
             * the vehicle is out of range: reset its position, remove it
             * from the scene and request a reload when it comes back in range
             */
            needsLoad = true;
            // Resetting to the start point means each re-entry into range begins from the same
            // spot.
            posX = startX;
            posZ = startZ;
            world.removeChild(loadedGroup);
            loadedGroup = null;
            group = null;
        }

        /**
         * there is a subsequent collision check to see if the character position
         * is within the bounds of the generalized cube
         */
          if(posX + 0.25f > characterX && posX - 0.25f < characterX &&
                                posZ + 0.25f > characterZ && posZ - 0.25f < characterZ)
        {
            cubeCollision = true;
        }
        
        return cubeCollision;
    }

}

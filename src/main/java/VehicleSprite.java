/*
 * Places one car or bike model in a shared M3G world and moves it relative to the player. The
 * constructor only stores the position and heading, so loadModel must run before handleCollision,
 * which moves the loaded model. Inside a 40-unit box around the player, handleCollision steps the
 * vehicle 0.5 units toward the player and turns it to match the player's heading, reporting a hit
 * inside a 0.5-unit box. contains is a plain 0.3-unit box test with no movement.
 */
import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.World;

/*
 * A car or bike model placed in the 3D world
 */

public final class VehicleSprite {

    /**
     * Public, and changed by handleCollision as the vehicle moves.
     */
    public float posX, posZ;
    private float height, scale, heading;
    private World world, loadedWorld;
    private Group model;
    private String vehicleType;

    /**
     * VehicleSprite constructor
     *@param world world the model is added to
     *@param vehicle "car" or another vehicle type
     *@param x x coordinate in the game
     *@param z z coordinate in the game
     *@param head heading in degrees
     *
     */
    public VehicleSprite(World world, String vehicle, float x, float y, float z, float scale, float head) {
        // y and scale are not stored. Height is fixed at 0.13 and scale at 0.5.
        this.world = world;
        vehicleType = vehicle;
        posX = x;
        height = 0.13f;
        posZ = z;
        this.scale = 0.5f;
        heading = head;
    }

    /**
     * A car takes the group with user ID 38 from car.m3g and any other type takes ID 45 from
     * bike.m3g. If the file fails to load, model stays null.
     */
    public final void loadModel() {
        if (vehicleType.equals("car")) {
            try {
                loadedWorld = (World) Loader.load("/Images/Vehical/car.m3g")[0];
                model = (Group) loadedWorld.find(38);
                loadedWorld.removeChild(model);
                loadedWorld = null;
                world.addChild(model);
                model.setTranslation(posX, height, posZ);
                model.setOrientation(heading, 0, 1, 0);
                // Multiplies the file's own scale by 0.5 rather than replacing it.
                model.scale(scale, scale, scale);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } else {
            try {
                loadedWorld = (World) Loader.load("/Images/Vehical/bike.m3g")[0];
                model = (Group) loadedWorld.find(45);
                loadedWorld.removeChild(model);
                loadedWorld = null;
                world.addChild(model);
                model.setTranslation(posX, height, posZ);
                model.setOrientation(heading, 0, 1, 0);
                model.scale(scale, scale, scale);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public final boolean handleCollision(float playerX, float playerZ, float playerheading) {
        boolean isClose = false;
        float distance = 0;
        // The cheap box test around the player comes before the square root.
        if (posX + 40 > playerX && posX - 40 < playerX && posZ + 40 > playerZ && posZ - 40 < playerZ) {
            distance = (float) Math.sqrt((posX - playerX) * (posX - playerX) + (posZ - playerZ) * (posZ - playerZ));
            // Each call moves the vehicle 0.5 units toward the player: with the vehicle at (10, 0)
            // and the player at (0, 0), distance is 10 and posX becomes 10 - 0.5 * 10 / 10 = 9.5.
            posX = (float) (posX - 0.5 * (posX - playerX) / distance);
            posZ = (float) (posZ - 0.5 * (posZ - playerZ) / distance);
            model.setTranslation(posX, height, posZ);
            if (vehicleType.equals("car")) {
                // The car model is turned 90 degrees from the player's heading and the bike uses
                // the heading directly.
                model.setOrientation(playerheading - 90, 0, 1, 0);
            } else {
                model.setOrientation(playerheading, 0, 1, 0);
            }
        }
        // Checked after the step, so a vehicle that was just moved within 0.5 units on both axes
        // reports a hit in the same call.
        if (posX + 0.5f > playerX && posX - 0.5f < playerX && posZ + 0.5f > playerZ && posZ - 0.5f < playerZ) {
            if (vehicleType.equals("car")) {
                model.setOrientation(playerheading - 90, 0, 1, 0);
            } else {
                model.setOrientation(playerheading, 0, 1, 0);
            }
            isClose = true;
        }

        return isClose;
    }

    /**
     * The bounds are strict, so a point exactly 0.3 away on either axis is outside.
     */
    public final boolean contains(float x, float z) {

        boolean isClose = false;
        if (posX + 0.3f > x && posX - 0.3f < x
                && posZ + 0.3f > z && posZ - 0.3f < z) {
            isClose = true;
        }
        return isClose;
    }
}

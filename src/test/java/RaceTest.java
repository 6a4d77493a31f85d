/*
 * Tests the sedan race, RaceCanvas2, on one MIDlet started with sound off and shared by every
 * test. Each test enters a fresh race from the menu through Host.game and then steers it by
 * writing its private fields (fuel, frameCount, posx, posz, health). The game's own loop reacts,
 * and the test waits for the result. The @After hook pauses and leaves any race still on screen,
 * so the next test starts again from TaxiCanvas. Tests run in name order, so c runs before d and
 * e.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 5: the single race with the sedan, its stations and its two ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    private static RunMidlet midlet;

    @BeforeClass
    public static void play() throws Exception {
        // Sound is turned off on the options screen, and the call returns only once the main
        // menu's intro has run.
        midlet = Host.play(false);
    }

    @After
    public void leave() throws Exception {
        // Test c ends on GameOverCanvas and goes back to the menu itself, so only a race still
        // showing needs leaving.
        if (Host.current() instanceof RaceCanvas2) {
            // The right soft key pauses the race, and the left soft key then leaves it.
            Host.tap(Host.RIGHT_SOFT);
            Host.tap(Host.LEFT_SOFT);
            Host.await(TaxiCanvas.class);
        }
    }

    private static RaceCanvas2 race() throws Exception {
        // Vehicle 0 with map 0 means no RIGHT taps on the map screen, which gives the first map.
        return (RaceCanvas2) Host.game(midlet, 0, 0, RaceCanvas2.class);
    }

    @Test
    public void a_hittingTheMarkedVehiclePaysAndMarksAnother() throws Exception {
        RaceCanvas2 race = race();
        // The index is read once, so the final wait can tell when the game has moved the mark on.
        int target = Host.integer(race, "targetIndex");
        Vehicle marked = ((Vehicle[]) Host.get(race, "vehicles"))[target];
        int direction = Host.integer(marked, "direction");
        // The ten-second deadline bounds the loop; if it runs out, the assertion below fails with
        // fuel still at 5000.
        long end = System.currentTimeMillis() + 10000;
        while (Host.integer(race, "fuel") == 5000 && System.currentTimeMillis() < end) {
            // stand where the marked vehicle moves next
            Host.set(race, "speed", 0f);
            // Direction 1 puts the car 0.3 toward -x of the vehicle, 2 toward +x, 3 toward +z and
            // 4 toward -z; for example, direction 2 with the vehicle at x 10 sets posx to 10.3.
            Host.set(race, "posx", marked.posX + (direction == 1 ? -0.3f : direction == 2 ? 0.3f : 0));
            Host.set(race, "posz", marked.posZ + (direction == 3 ? 0.3f : direction == 4 ? -0.3f : 0));
            // The pause lets the game run frames between resets of the car's position.
            Thread.sleep(20);
        }
        // The hit pays 500 on top of the starting 5000.
        assertEquals(5500, Host.integer(race, "fuel"));
        // the frame that pays picks the next mark right after
        Host.waitUntil("another mark", () -> Host.integer(race, "targetIndex") != target, 1000);
    }

    @Test
    public void b_stationsRefuelAndRepair() throws Exception {
        RaceCanvas2 race = race();
        // The wait below proves that the loop counts on from the planted 1600 before the car is
        // put on the station.
        Host.set(race, "frameCount", 1600);
        Host.waitUntil("a low gauge", () -> Host.integer(race, "frameCount") > 1600, 5000);
        Host.set(race, "speed", 0f);
        // These are the same station coordinates that TaxiLevelTest uses on map 0 of the taxi
        // level.
        Host.set(race, "posx", -13.745f);
        Host.set(race, "posz", 23.6f);
        Host.waitUntil("the refuel", () -> Host.integer(race, "fuel") < 5000, 5000);
        // The refuel takes 1000 from 5000.
        assertEquals(4000, Host.integer(race, "fuel"));
        assertTrue("the timer restarts", Host.integer(race, "frameCount") < 1600);

        Host.set(race, "health", 40);
        Host.set(race, "posx", -18.76f);
        Host.set(race, "posz", 11.311f);
        // The repair is charged from the same fuel counter, so its drop below 4000 marks the
        // repair.
        Host.waitUntil("the repair", () -> Host.integer(race, "fuel") < 4000, 5000);
        assertEquals(75, Host.integer(race, "health"));
        assertEquals(3000, Host.integer(race, "fuel"));
    }

    @Test
    public void d_theArrowPointsAtTheMarkedVehicle() throws Exception {
        RaceCanvas2 race = race();
        // The first obstacle's first value decides the side: if the mark's x minus 25 still lies
        // beyond it, the car stands at -25 and the arrow should read 270 degrees; otherwise it
        // stands at +25 and the arrow should read 90.
        float west = ((float[][]) Host.get(race, "obstacles"))[0][0];
        float side = 0;
        for (int settle = 0; settle < 2; settle++) { // out of its range the vehicle goes back and waits
            // The copy fixes the position used for this pass even if the game writes into the
            // array during later frames.
            float[] mark = ((float[]) Host.get(race, "targetPos")).clone();
            side = mark[0] - 25 > west ? -25 : 25;
            Host.holdCar(race, "posx", "posz", mark[0] + side, mark[2]);
        }
        assertEquals("the mark lies right beside the car", side < 0 ? 270 : 90,
                Host.yAngle(Host.get(race, "directionMesh")), 2);
    }

    @Test
    public void e_aQuickPauseAndResumeKeepsOneGameLoop() throws Exception {
        race();
        Thread.sleep(500);
        Host.pauseAndResume();
        Thread.sleep(1000);
        // Exactly one thread may still be running RaceCanvas2.run after the pause and resume.
        assertEquals(1, Host.loops(RaceCanvas2.class));
    }

    @Test
    public void c_theTimeOutAndAWreckEndInTheGameOverScreenWhoseBackLeadsToTheMenu() throws Exception {
        // The race ends by time-out within the 20-second wait of await.
        Host.set(race(), "frameCount", 2999);
        Host.await(GameOverCanvas.class);
        Host.command(midlet, "backCommand");
        Host.await(TaxiCanvas.class);

        // A health below zero counts as a wreck.
        Host.set(race(), "health", -1);
        Host.await(GameOverCanvas.class);
        Host.command(midlet, "backCommand");
        Host.await(TaxiCanvas.class);
    }
}

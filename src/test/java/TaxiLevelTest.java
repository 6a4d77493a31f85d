/*
 * Tests the taxi level with sound on on one MIDlet shared by every test. Each test enters a level
 * through Host.game with a vehicle and a map and then drives it by writing private fields. The
 * @After hook pauses and leaves any level still showing, so each test starts from TaxiCanvas.
 * Tests run in name order, and test e relies on the HiScores record store starting from the state
 * the earlier tests leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.m3g.Group;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6, 7 and 14 with sound on: the taxi level, its rules and its ends, the local high scores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaxiLevelTest {

    private static RunMidlet midlet;

    @BeforeClass
    public static void play() throws Exception {
        // Sound on makes the menu player exist, which test a checks.
        midlet = Host.play(true);
    }

    @After
    public void leave() throws Exception {
        if (Host.current() instanceof DriveCanvas) {
            Host.tap(Host.RIGHT_SOFT); // pause
            Host.tap(Host.LEFT_SOFT); // leave
            Host.await(TaxiCanvas.class);
        }
    }

    private static DriveCanvas level(int vehicle, int map) throws Exception {
        return (DriveCanvas) Host.game(midlet, vehicle, map, DriveCanvas.class);
    }

    /**
     * The car is set on the passenger marker; arrive returns once the delivery count reaches the
     * given number and the marker group is in place.
     */
    private static void arrive(DriveCanvas game, int deliveries) throws Exception {
        Host.driveToMarker(game);
        Host.waitUntil("delivery " + deliveries, () -> Host.integer(game, "deliveryCount") == deliveries
                && ((Group) Host.get(game, "passengerGroup")) != null, 10000);
        // Fields read right after an arrival could otherwise still hold the values from before it.
        Thread.sleep(300); // the frame finishes the arrival
    }

    @Test
    public void a_aTripPicksUpThenPaysTheFareByDistance() throws Exception {
        assertEquals("menu music plays", Player.STARTED, midlet.menuPlayer.getState());
        DriveCanvas game = level(1, 0);
        // The player stays prefetched rather than closed while the level runs.
        assertEquals("the music stops for the level", Player.PREFETCHED, midlet.menuPlayer.getState());
        int money = Host.integer(game, "money");
        float[] marker = new float[3];
        ((Group) Host.get(game, "passengerGroup")).getTranslation(marker);
        // Standing 3 units toward -x of the marker puts the passenger along +x, which the arrow
        // shows as 270 degrees.
        Host.holdCar(game, "carX", "carZ", marker[0] - 3, marker[2]); // the passenger stands beside it
        assertEquals("the arrow points at the passenger", 270, Host.yAngle(Host.get(game, "directionArrow")), 2);

        arrive(game, 1);
        assertNotNull("the pick-up voice is read with sound on", Host.get(game, "is"));
        ((Group) Host.get(game, "passengerGroup")).getTranslation(marker);
        // After the pick-up the marker moves to the destination and drops to y -10.
        assertEquals("the marker hides under the destination", -10f, marker[1], 0);
        TrackPoint[] places = (TrackPoint[]) Host.get(game, "locations");
        assertEquals(places[Host.integer(game, "lastLocationIndex")].getPosX(), marker[0], 0);
        // The fare below is measured from places[0] to the chosen destination.
        TrackPoint from = places[0];
        TrackPoint to = places[2]; // a destination with no redirect
        // The game's destination index and the marker are both moved to place 2, keeping them in
        // step.
        Host.set(game, "lastLocationIndex", 2);
        ((Group) Host.get(game, "passengerGroup")).setTranslation(to.getPosX(), -10f, to.getPosY());

        arrive(game, 2);
        float dx = from.getPosX() - to.getPosX();
        float dz = from.getPosY() - to.getPosY();
        // The distance is cut to a whole number before it is multiplied; for example, dx 30 and dz
        // 40 give 50 times passengerPay, and a distance of 50.7 also gives 50.
        assertEquals(money + (int) Math.sqrt(dx * dx + dz * dz) * Host.integer(game, "passengerPay"),
                Host.integer(game, "money"));
        ((Group) Host.get(game, "passengerGroup")).getTranslation(marker);
        // A y of 0 shows a new passenger waiting on the ground.
        assertEquals("a new passenger waits", 0f, marker[1], 0);
        assertEquals(2, Host.integer(game, "deliveryCount"));
        assertTrue("the game goes on", Host.current() == game && !((Boolean) Host.get(game, "stopped")));
    }

    @Test
    public void b_aDropAtTheMoneyChangerSendsThePassengerOnToTheBank() throws Exception {
        DriveCanvas game = level(1, 0);
        arrive(game, 1);
        // Index 8 is the money changer; the wait then runs until the count reaches 3, and the
        // passenger is sent on to index 9.
        Host.set(game, "lastLocationIndex", 8);
        arrive(game, 3);
        assertEquals(9, Host.integer(game, "lastLocationIndex"));
        assertEquals("the passenger stays aboard", Boolean.TRUE, Host.get(game, "pickup"));
    }

    @Test
    public void c_stationsRefuelAndRepairForTheirCost() throws Exception {
        // Vehicle 3 also uses the station coordinates of map 0.
        DriveCanvas game = level(3, 0);
        int money = Host.integer(game, "money");
        // A counter of 1600 leaves the fuel gauge low, which lets the station refuel.
        Host.set(game, "frameCounter", 1600);
        Host.waitUntil("a low gauge", () -> Host.integer(game, "frameCounter") > 1600, 5000);
        Host.set(game, "speed", 0f);
        Host.set(game, "carX", -13.745f);
        Host.set(game, "carZ", 23.6f);
        Host.waitUntil("the refuel", () -> Host.integer(game, "money") < money, 5000);
        // The refuel costs servicesCost.
        assertEquals(money - Host.integer(game, "servicesCost"), Host.integer(game, "money"));
        assertTrue("the gauge restarts", Host.integer(game, "frameCounter") < 1600);

        Host.set(game, "health", 40);
        Host.set(game, "carX", -18.76f);
        Host.set(game, "carZ", 11.311f);
        // The repair is charged after the refuel, so the wait looks for money below the sum
        // already paid.
        Host.waitUntil("the repair", () -> Host.integer(game, "money") < money - Host.integer(game, "servicesCost"), 5000);
        assertEquals(75, Host.integer(game, "health"));
        // Health goes from 40 to 75, and repairCost comes off on top of servicesCost.
        assertEquals(money - Host.integer(game, "servicesCost") - Host.integer(game, "repairCost"),
                Host.integer(game, "money"));
    }

    @Test
    public void d_theLevelTargetLeadsToTheNextLevelOnAnotherMap() throws Exception {
        DriveCanvas game = level(2, 0);
        int target = Host.integer(game, "targetMoney");
        // Reaching the target brings up the score screen.
        Host.set(game, "money", target);
        Host.await(ScoreCanvas.class);
        Thread.sleep(500); // as a player reads the screen
        // The next level is read from the midlet before OK is pressed; it must not be the first
        // map.
        int next = Host.integer(midlet, "trackIndex");
        assertNotEquals(0, next);

        Host.command(midlet, "okCommand");
        DriveCanvas nextGame = (DriveCanvas) Host.await(DriveCanvas.class);
        assertEquals(next, Host.integer(nextGame, "level"));
        assertEquals("the money is carried over", target, Host.integer(nextGame, "money"));
        // Each new level raises the target by 10000 over the money carried in.
        assertEquals(target + 10000, Host.integer(nextGame, "targetMoney"));
        assertEquals(2, Host.integer(nextGame, "carType"));

        // The next target is reached at once, and back leaves to the menu instead of playing on.
        Host.set(nextGame, "money", target + 10000);
        Host.await(ScoreCanvas.class);
        Host.command(midlet, "backCommand");
        Host.await(TaxiCanvas.class);
    }

    private static void end(DriveCanvas game, int money, String field, Object value) throws Exception {
        // Money is set before the ending field, so the score saved at game over is this amount.
        Host.set(game, "money", money);
        Host.set(game, field, value);
        Host.await(GameOverCanvas.class);
        // The score kept by the midlet must equal the money at the end.
        assertEquals(money, midlet.score);
    }

    @Test
    public void e_eachEndSavesTheScoreAndTheLocalViewShowsThemHighestFirst() throws Exception {
        end(level(1, 0), 700, "frameCounter", Integer.valueOf(2999)); // out of fuel
        end(level(1, 1), 900, "health", Integer.valueOf(0)); // wrecked
        DriveCanvas game = level(1, 2);
        Host.set(game, "money", 800);
        Host.set(game, "speed", 0f);
        // The first police car is moved onto the taxi every 50 ms until the game ends.
        VehicleSprite police = ((VehicleSprite[]) Host.get(game, "cars"))[0];
        while (!(Host.current() instanceof GameOverCanvas)) { // caught
            police.posX = ((Float) Host.get(game, "carX")).floatValue() + 0.1f;
            police.posZ = ((Float) Host.get(game, "carZ")).floatValue();
            Thread.sleep(50);
        }
        assertEquals(800, midlet.score);

        // No declines the global submission and opens the local high scores view.
        Host.command(midlet, "noCommand");
        Displayable view = (Displayable) Host.await(TaxiCanvas.class);
        assertEquals(Boolean.TRUE, Host.get(view, "highScoresViewOn"));
        // Five slots, highest first, with the unused slots at 0.
        assertEquals("[900, 800, 700, 0, 0]", java.util.Arrays.toString(Host.records("HiScores")));
    }
}

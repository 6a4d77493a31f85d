/*
 * Plays one MIDlet from the options screen to a taxi level with sound off and the other language.
 * There is no setup method: test a starts the game and leaves it at the main menu, and test b, run
 * next by name order, goes on from there, so b cannot run alone. Settings and choices are checked
 * by reading private fields of the midlet and its screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.m3g.World;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 4 and 14 with sound off and the other language: from the options screen to a taxi level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Set by test a and used by test b.
     */
    private static RunMidlet midlet;

    @Test
    public void a_playOpensTheMainMenuWithTheChosenSettings() throws Exception {
        midlet = Host.start();
        assertEquals("rows sit at the bottom of the full 320-pixel screen", 220,
                Host.get(Host.current(), "itemY"));
        // Host.playOptions turns sound off with taps that begin on the first row, so the cursor
        // goes down to the language row and then back up.
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // the language row: the other language
        Host.tap(Host.UP);

        Host.playOptions(false);

        assertEquals(Boolean.FALSE, Host.get(midlet, "soundOn"));
        assertEquals(Boolean.TRUE, Host.get(midlet, "vibrateOn"));
        assertEquals(Boolean.FALSE, Host.get(Host.current(), "useEnglish"));
        assertNull("no music is made with sound off", midlet.menuPlayer);
        assertEquals(Boolean.TRUE, Host.get(Host.current(), "startMenuOn"));
    }

    @Test
    public void b_theChosenVehicleColourAndMapArePlayedWithoutSound() throws Exception {
        Host.tap(Host.FIRE); // play
        Host.tap(Host.FIRE); // single player
        Host.tap(Host.FIRE); // new game
        // The vehicle screen; one RIGHT moves to the car.
        Object vehicles = Host.await(RacingCanvas.class);
        Host.tap(Host.RIGHT); // the car
        Thread.sleep(300);
        assertEquals("the screen views its scene through its own camera", Host.get(vehicles, "camera"),
                ((World) Host.get(vehicles, "scene")).getActiveCamera());
        Host.tap(Host.DOWN); // its second colour
        Host.tap(Host.FIRE);
        Host.await(SceneCanvas.class);
        Host.tap(Host.RIGHT); // the second area
        Thread.sleep(300);
        Host.tap(Host.FIRE);
        DriveCanvas game = (DriveCanvas) Host.await(DriveCanvas.class);

        // One RIGHT gives carType 2, one DOWN gives texture 1, and one RIGHT on the map screen
        // gives level 1.
        assertEquals(2, Host.get(game, "carType"));
        assertEquals(1, Host.get(game, "carTexture"));
        assertEquals(1, Host.get(game, "level"));
        assertEquals(5000, Host.get(game, "money"));

        Host.driveToMarker(game);
        // A count of 1 is the pick-up of the waiting passenger.
        Host.waitUntil("the pick-up", () -> ((Integer) Host.get(game, "deliveryCount")) == 1, 10000);
        assertNull("no voice clip is read with sound off", Host.get(game, "is"));
    }
}

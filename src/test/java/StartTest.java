import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 1: the options screen, Play, the intro and the main menu with the chosen settings. */
public class StartTest {

    @Test
    public void playOpensTheMainMenuWithTheChosenSettings() throws Exception {
        RunMidlet midlet = Host.start();
        assertEquals("rows sit at the bottom of the full 320-pixel screen", 220,
                Host.get(Host.current(), "itemY"));

        Host.playOptions(false);

        assertEquals(Boolean.FALSE, Host.get(midlet, "soundOn"));
        assertEquals(Boolean.TRUE, Host.get(midlet, "vibrateOn"));
        assertNull("no music is made with sound off", midlet.menuplayer);
        assertEquals(Boolean.TRUE, Host.get(Host.current(), "startMenuOn"));
    }
}

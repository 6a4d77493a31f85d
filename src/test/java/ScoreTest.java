/*
 * Submits scores from the game to ScoreServer, a local HttpServer. The game's HTTP requests reach
 * it through the JVM's proxy properties. Each submission wrecks a taxi level, accepts the offer on
 * the game-over screen, types a name and sends it. It then reads the status text of
 * ScoreSubmitForm and presses OK to reach the global high scores view. Tests run in name order and
 * share both the server's leaders and the GloableHiScores record store: a fills them, b reads them
 * back, and c checks that a redirect is followed and that failures leave the stored leaders alone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

/** Jobs 8 and 9: submitting scores to the score server and the global high scores view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {

    private static HttpServer server;
    private static RunMidlet midlet;

    @BeforeClass
    public static void play() throws Exception {
        // Port 0 lets the server take a free port, which is read back from its address on the next
        // lines.
        server = ScoreServer.start(0);
        // Both proxy properties point at the local server, so the game's requests are sent there;
        // test c later moves proxyPort to make a connection fail.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        midlet = Host.play(false);
    }

    @AfterClass
    public static void stop() {
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    /** Wrecks a taxi level with that money, submits it under that name and takes the answer. */
    private static String submit(int money, String name) throws Exception {
        // Vehicle 1 is a taxi level; DriveCanvas is awaited there.
        Object game = Host.game(midlet, 1, 0, DriveCanvas.class);
        Host.set(game, "money", money);
        // A health of 0 wrecks the car and brings up the game-over screen with the submit offer.
        Host.set(game, "health", 0);
        Host.await(GameOverCanvas.class);
        // The yes command leads on to the name box.
        Host.command(midlet, "yesCommand");
        ((TextBox) Host.await(HighScoreNameBox.class)).setString(name);
        Host.command(midlet, "sendCommand");
        ScoreSubmitForm form = (ScoreSubmitForm) Host.await(ScoreSubmitForm.class);
        // While the request runs the status ends with "...", so only a non-empty status without
        // the dots counts as the server's answer.
        Host.waitUntil("the answer", () -> status(form).length() > 0 && !status(form).endsWith("..."), 10000);
        String status = status(form);
        // Waiting for the global view leaves the menu ready for the next submission.
        Host.command(midlet, "submitOkCommand");
        Host.waitUntil("the global view", () -> Host.current() instanceof TaxiCanvas
                && ((Boolean) Host.get(Host.current(), "globalHighScoresViewOn")).booleanValue(), 10000);
        return status;
    }

    private static String status(ScoreSubmitForm form) throws Exception {
        StringItem item = (StringItem) Host.get(form, "statusStringItem");
        // A form that has not created its status item yet reads as empty, so the wait above keeps
        // polling.
        return item == null ? "" : item.getText();
    }

    @Test
    public void a_aSubmittedScoreGetsItsPlaceAndTheLeadersAreStored() throws Exception {
        assertTrue(submit(900, "Ann").endsWith("Your possition is: 1\nAnn 900\n"));
        // The midlet keeps "0" in linkFlag after a submission that succeeds.
        assertEquals("0", Host.get(midlet, "linkFlag"));
        // The record store holds the count of leaders first, then one record for each leader, best
        // first.
        assertArrayEquals(new String[] {"1", "Ann 900"}, Host.records("GloableHiScores"));

        // An empty name leaves a line that starts with a space, and 1200 beats 900 for first
        // place.
        assertTrue(submit(1200, "").endsWith("Your possition is: 1\n 1200\nAnn 900\n"));
        assertTrue(submit(300, "Bob").endsWith("Your possition is: 3\n 1200\nAnn 900\nBob 300\n"));
        assertArrayEquals(new String[] {"3", " 1200", "Ann 900", "Bob 300"}, Host.records("GloableHiScores"));
    }

    @Test
    public void b_theGlobalViewListsEveryStoredLeader() throws Exception {
        TaxiCanvas menu = (TaxiCanvas) Host.current();
        // The private loader is called through reflection; true means it read the store.
        Method load = TaxiCanvas.class.getDeclaredMethod("loadGlobalHiScores");
        load.setAccessible(true);
        assertEquals(Boolean.TRUE, load.invoke(menu));
        String[] shown = (String[]) Host.get(menu, "globalHiScores");
        // Index 0 is not checked; leaders start at index 1, and with three leaders index 4 stays
        // empty.
        assertEquals(" 1200", shown[1]);
        assertEquals("Ann 900", shown[2]);
        assertEquals("the last leader shows too", "Bob 300", shown[3]);
        assertEquals("", shown[4]);
    }

    @Test
    public void c_aRedirectIsFollowedAndAFailedSubmissionSaysSoAndKeepsTheStoredLeaders() throws Exception {
        // Requests under /mgame get a 302 to /scores, yet Cy still gets place 4, so the game
        // follows the redirect.
        HttpContext moved = server.createContext("/mgame", exchange -> {
            exchange.getResponseHeaders().add("Location", "/scores");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        assertTrue(submit(100, "Cy").endsWith("Your possition is: 4\n 1200\nAnn 900\nBob 300\nCy 100\n"));
        // This snapshot is the stored list that both failures below must leave unchanged.
        String[] leaders = Host.records("GloableHiScores");
        // The context is removed so the same path can take the failing handler next.
        server.removeContext(moved);

        HttpContext broken = server.createContext("/mgame", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        Host.set(midlet, "linkFlag", null); // as when the first submission of a session fails
        // A 500 reply gives exactly this status text.
        assertEquals("Error 500 from the server.", submit(200, "Di"));
        server.removeContext(broken);

        // The socket is opened and closed at once, giving a port where nothing listens, so the
        // game's connection fails and the status starts with "Exception ".
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            assertTrue(submit(300, "Ed").startsWith("Exception "));
        } finally {
            // The port is restored even if the assertion fails.
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        assertArrayEquals(leaders, Host.records("GloableHiScores"));
    }
}

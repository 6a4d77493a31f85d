import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Jobs 10 to 13 on BlueCove's emulated radio: the game hosts and joins, plays hot pursuit and the
 * challenge game to their ends, to a lost connection and to the game's own leaving through pause
 * and Exit, and comes back to the menu each time.
 * The other phone is a second emulated device in this JVM that speaks the game's protocol.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayerTest {

    private static final String SERVICE = "F0E0D0C0B0A000908070605040302010";

    private static RunMidlet midlet;
    private static volatile StreamConnection link;
    private static volatile DataInputStream in;
    private static volatile DataOutputStream out;
    private static volatile String peerAddress;
    private static volatile CountDownLatch left = new CountDownLatch(1);
    private static final Vector thrown = new Vector();

    private interface Action {
        void run() throws Exception;
    }

    @BeforeClass
    public static void play() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            thrown.addElement(e);
            e.printStackTrace();
        });
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator(); // the game's device, for all of its threads
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        midlet = Host.play(false);
        Host.tap(Host.FIRE); // play: the choice menu
    }

    /**
     * Runs the action on a new emulated device, the other phone, in a thread of its own. The device
     * stays on the air until the peer leaves.
     */
    private static void peer(Action action) throws Exception {
        CountDownLatch leaving = left;
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                action.run();
                leaving.await();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                BlueCoveImpl.shutdownThreadBluetoothStack();
            }
        });
    }

    /** The other phone breaks the link and goes off the air. */
    private static void leave() throws Exception {
        link.close();
        left.countDown();
        left = new CountDownLatch(1);
    }

    private static void open(StreamConnection connection) throws Exception {
        in = new DataInputStream(connection.openInputStream());
        out = new DataOutputStream(connection.openOutputStream());
        link = connection;
    }

    /** The other phone finds the game's service and connects. */
    private static void connectToTheGame() throws Exception {
        link = null;
        peer(() -> open((StreamConnection) MicroeditionConnector.open(LocalDevice.getLocalDevice()
                .getDiscoveryAgent().selectService(new UUID(SERVICE, false),
                        ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false))));
        Host.waitUntil("the connection", () -> link != null, 30000);
    }

    /** The other phone connects to the game's service and asks to play. */
    private static void joinTheGame() throws Exception {
        connectToTheGame();
        out.write(4);
        out.flush();
    }

    /** The other phone offers the service and waits for the game. */
    private static void hostForTheGame() throws Exception {
        link = null;
        peerAddress = null;
        peer(() -> {
            peerAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
                    .open("btspp://localhost:" + SERVICE + ";name=peer");
            open(notifier.acceptAndOpen());
            notifier.close();
        });
    }

    /** The game joins from the multiplayer menu, choosing the other phone in its list. */
    private static void gameJoins() throws Exception {
        Host.waitUntil("the other phone", () -> peerAddress != null, 10000);
        BluetoothSearchCanvas search = openTheClientScreen();
        Host.waitUntil("the device list", () -> Host.get(search, "listReady").equals(Boolean.TRUE), 30000);
        Vector devices = (Vector) Host.get(search, "devices");
        for (int i = 0; !((RemoteDevice) devices.elementAt(i)).getBluetoothAddress().equals(peerAddress); i++) {
            Host.tap(Host.DOWN);
        }
        Host.tap(Host.FIRE);
        Host.waitUntil("the connection", () -> link != null, 30000);
        assertEquals("the game asks to play", 4, in.read());
    }

    private static void atTheMenu() throws Exception {
        Host.waitUntil("the menu", () -> Host.current() instanceof TaxiCanvas, 15000);
    }

    private static BluetoothSearchCanvas openTheClientScreen() throws Exception {
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // multiplayer
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // client
        return (BluetoothSearchCanvas) Host.await(BluetoothSearchCanvas.class);
    }

    /** The game hosts from the multiplayer menu: the mode row, the hardness row, a car, a map. */
    private static void gameHosts(int mode, int hardness, int map) throws Exception {
        Host.tap(Host.DOWN);
        Host.tap(Host.FIRE); // multiplayer
        Host.tap(Host.FIRE); // server
        for (int i = 0; i < mode; i++) {
            Host.tap(Host.DOWN);
        }
        Host.tap(Host.FIRE);
        for (int i = 0; i < hardness; i++) {
            Host.tap(Host.DOWN);
        }
        Host.tap(Host.FIRE);
        Host.await(CarSelectCanvas.class);
        Host.tap(Host.FIRE);
        Host.await(SceneCanvas.class);
        for (int i = 0; i < map; i++) {
            Host.tap(Host.RIGHT);
            Thread.sleep(300);
        }
        Host.tap(Host.FIRE);
        Object hosting = Host.await(BluetoothHostCanvas.class);
        Host.waitUntil("the service", () -> Host.get(hosting, "notifier") != null, 10000);
    }

    /** Reads the game's ints, answering each x, z, heading frame with the peer's, until an end code. */
    private static int playUntilEndCode(int x, int z, boolean lockstep) throws Exception {
        while (true) {
            int value = in.readInt();
            if (value >= 500 && value <= 800 && value % 100 == 0) {
                return value;
            }
            if (lockstep) {
                in.readInt();
                in.readInt();
                out.writeInt(x == 999 ? value : x);
                out.writeInt(z);
                out.writeInt(0);
                out.flush();
            }
        }
    }

    /** Answers the game's next frames with the other car standing at x, z. */
    private static void frames(int count, int x, int z) throws Exception {
        for (int frame = 0; frame < count; frame++) {
            in.readInt();
            in.readInt();
            in.readInt();
            out.writeInt(x);
            out.writeInt(z);
            out.writeInt(90);
            out.flush();
        }
    }

    private static void backToTheMenu() throws Exception {
        atTheMenu();
        leave();
    }

    @Test(timeout = 120000)
    public void a_hostedHotPursuitIsWonByTheCatchAndLostAtTheTimeLimit() throws Exception {
        gameHosts(0, 1, 1);
        joinTheGame();
        byte[] handshake = new byte[4];
        in.readFully(handshake);
        assertArrayEquals("hot pursuit, hardness 1, car 0, map 1", new byte[] {10, 1, 0, 1}, handshake);
        RaceCanvas race = (RaceCanvas) Host.await(RaceCanvas.class);
        assertEquals(Boolean.TRUE, Host.get(race, "playerIsTaxi"));
        assertEquals(240000, Host.get(race, "timeLimit"));

        Host.pauseAndResume();
        frames(5, 20, -30);
        assertEquals("one game loop after a quick pause", 1, Host.loops(RaceCanvas.class));

        // the other car stands where the taxi is: caught, and the taxi wins
        int[] first = {in.readInt(), in.readInt(), in.readInt()};
        out.writeInt(first[0]);
        out.writeInt(first[1]);
        out.writeInt(0);
        out.flush();
        assertEquals(500, playUntilEndCode(999, first[1], true));
        backToTheMenu();

        gameHosts(0, 0, 0);
        joinTheGame();
        in.readFully(handshake);
        Host.set(Host.await(RaceCanvas.class), "timeLimit", Integer.valueOf(0));
        assertEquals("the other car got away", 600, playUntilEndCode(20, -30, true));
        backToTheMenu();
    }

    @Test(timeout = 120000)
    public void b_joinedHotPursuitPointsAtTheTaxiAndEndsWhenTheTaxiCatches() throws Exception {
        hostForTheGame();
        gameJoins();
        out.write(new byte[] {10, 0, 0, 2});
        out.flush();
        RaceCanvas race = (RaceCanvas) Host.await(RaceCanvas.class);
        assertEquals(Boolean.FALSE, Host.get(race, "playerIsTaxi"));
        assertEquals(2, Host.get(race, "mapIndex"));
        for (int frame = 0; frame < 3; frame++) {
            Host.set(race, "speed", 0f);
            Host.set(race, "carX", 13f); // the taxi stands right beside the car, on the road
            Host.set(race, "carZ", -14f);
            frames(1, 16, -14);
        }
        float[] taxi = new float[3];
        Host.waitUntil("the other car moves", () -> {
            ((javax.microedition.m3g.Group) Host.get(race, "taxiGroup")).getTranslation(taxi);
            return taxi[2] == -14f;
        }, 5000);
        assertEquals(16f, ((Float) Host.get(race, "remoteX")).floatValue(), 0);
        Thread.sleep(300);
        assertEquals("the arrow points at the taxi", 270, Host.yAngle(Host.get(race, "directionMesh")), 2);

        out.writeInt(500); // the answer to the next frame: the taxi caught this car
        out.flush();
        assertEquals(800, playUntilEndCode(0, 0, false));
        backToTheMenu();
    }

    @Test(timeout = 120000)
    public void c_hostedChallengeSendsItsRouteAndEndsWhenTheOtherFinishes() throws Exception {
        gameHosts(1, 2, 0);
        joinTheGame();
        byte[] handshake = new byte[4];
        in.readFully(handshake);
        assertArrayEquals("challenge, hardness 2, car 0, map 0", new byte[] {11, 2, 0, 0}, handshake);
        Host.await(TaxiCanvas2.class);
        assertEquals(1000, in.readInt());
        String route = String.valueOf(in.readInt());
        assertEquals("two trips a hardness step and one more", 6, route.length());
        for (int i = 0; i < route.length(); i++) {
            assertTrue(route, route.charAt(i) >= '1' && route.charAt(i) <= '9');
            assertTrue(route, i == 0 || route.charAt(i) != route.charAt(i - 1));
        }
        out.writeInt(800); // the other player finished first
        out.flush();
        assertEquals(600, playUntilEndCode(0, 0, false));
        backToTheMenu();
    }

    @Test(timeout = 120000)
    public void d_joinedChallengeDrivesTheSentRouteAndWins() throws Exception {
        hostForTheGame();
        gameJoins();
        out.write(new byte[] {11, 0, 1, 1});
        out.writeInt(1000);
        out.writeInt(35);
        out.flush();
        TaxiCanvas2 game = (TaxiCanvas2) Host.await(TaxiCanvas2.class);
        Host.waitUntil("the route", () -> Host.get(game, "route") != null, 10000);
        assertArrayEquals(new int[] {3, 5}, (int[]) Host.get(game, "route"));
        Vector ends = new Vector();
        Thread reader = new Thread(() -> {
            try {
                while (true) { // until the game closes the link
                    ends.addElement(Integer.valueOf(playUntilEndCode(0, 0, false)));
                    out.writeInt(600); // the host's answer: it lost
                    out.flush();
                }
            } catch (Exception e) {
                // the link is closed
            }
        });
        reader.start();
        int money = ((Integer) Host.get(game, "money")).intValue();
        float[] first = new float[3];
        ((javax.microedition.m3g.Group) Host.get(game, "passenger")).getTranslation(first);
        Host.holdCar(game, "carX", "carZ", first[0] - 3, first[2]); // the passenger stands beside it
        assertEquals("the arrow points at the passenger", 270, Host.yAngle(Host.get(game, "directionArrow")), 2);
        for (int arrival = 1; arrival <= 2; arrival++) {
            float[] marker = new float[3];
            ((javax.microedition.m3g.Group) Host.get(game, "passenger")).getTranslation(marker);
            Host.set(game, "speed", 0f);
            Host.set(game, "carX", marker[0]);
            Host.set(game, "carZ", marker[2]);
            int expected = arrival;
            Host.waitUntil("arrival " + arrival, () -> ((Integer) Host.get(game, "arrivalCount")) >= expected, 10000);
        }
        Host.waitUntil("the passenger's fare", () -> ((Integer) Host.get(game, "money")) != money, 5000);
        reader.join(20000);
        assertEquals("the first to finish wins, once", "[800]", ends.toString());
        backToTheMenu();
        Thread.sleep(1000);
        assertEquals("exceptions in the game's threads", "[]", thrown.toString());
    }

    /** The game is paused and left while the other phone plays on, until it reads the end of the link. */
    private static void gameLeaves() throws Exception {
        boolean[] closed = {false};
        Thread reader = new Thread(() -> {
            try {
                playUntilEndCode(0, 0, true);
            } catch (EOFException e) {
                closed[0] = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        reader.start();
        Thread.sleep(500);
        Host.tap(Host.RIGHT_SOFT); // pause
        Thread.sleep(500);
        Host.tap(Host.LEFT_SOFT); // exit
        atTheMenu();
        reader.join(10000);
        assertTrue("the other phone reads the end of the link", closed[0]);
        leave();
    }

    /** The game hosts hot pursuit, the other phone joins, and the race begins. */
    private static void aHostedRace() throws Exception {
        gameHosts(0, 0, 0);
        joinTheGame();
        in.readFully(new byte[4]);
        Host.await(RaceCanvas.class);
    }

    /** The other phone hosts a challenge, the game joins, and the game begins on a route. */
    private static void aJoinedChallenge() throws Exception {
        hostForTheGame();
        gameJoins();
        out.write(new byte[] {11, 0, 0, 0});
        out.writeInt(1000);
        out.writeInt(12);
        out.flush();
        Host.await(TaxiCanvas2.class);
    }

    @Test(timeout = 120000)
    public void e_aLostOrLeftConnectionReturnsEachGameToTheMenu() throws Exception {
        aHostedRace();
        leave();
        atTheMenu();

        aHostedRace();
        gameLeaves();

        aJoinedChallenge();
        gameLeaves();

        aJoinedChallenge();
        Thread.sleep(500);
        leave();
        atTheMenu();
        Thread.sleep(1000);
        assertEquals("exceptions in the game's threads", "[]", thrown.toString());
    }

    @Test(timeout = 120000)
    public void f_backOnTheHostAndTheClientScreensReturnsToTheMenu() throws Exception {
        gameHosts(0, 0, 0);
        Host.tap(Host.RIGHT_SOFT);
        atTheMenu();

        gameHosts(0, 0, 0); // and once a player has connected but not yet asked to play
        Object hosting = Host.current();
        connectToTheGame();
        Host.waitUntil("the game reads the request", () -> Host.get(hosting, "inputStream") != null, 10000);
        Thread.sleep(300);
        Host.tap(Host.RIGHT_SOFT);
        atTheMenu();
        assertEquals("the other phone reads the end of the link", -1, in.read());
        leave();

        BluetoothSearchCanvas search = openTheClientScreen(); // with no other phone about
        Host.waitUntil("the end of the search", () -> Host.get(search, "devices") == null, 30000);
        Host.tap(Host.RIGHT_SOFT);
        atTheMenu();
    }
}

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transformable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RunMidlet in MicroEmulator without a window, on a 240x320 screen with record stores in
 * memory, and hands it keys the way the emulator's keypad does. One game a JVM: Surefire forks one
 * for each test class.
 */
final class Host {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Host() {
    }

    static RunMidlet start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "RunMidlet"});
        waitUntil("the MIDlet starts", () -> current() instanceof OptionsCanvas, 20000);
        return (RunMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and plays the options screen with sound as given. */
    static RunMidlet play(boolean sound) throws Exception {
        RunMidlet midlet = start();
        playOptions(sound);
        return midlet;
    }

    static void playOptions(boolean sound) throws Exception {
        if (!sound) {
            tap(DOWN);
            tap(DOWN);
            tap(FIRE);
            tap(UP);
            tap(UP);
        }
        hold(FIRE, 450);
        waitUntil("the main menu", () -> current() instanceof TaxiCanvas
                && ((Integer) get(current(), "introFrame")) > 24, 30000);
    }

    static Object await(Class type) throws Exception {
        waitUntil(type.getName(), () -> type.isInstance(current()), 20000);
        return current();
    }

    /**
     * Chooses the midlet's command with that field name on the current screen, as a soft key does,
     * once the screen has its commands: the game shows some screens before it adds them.
     */
    static void command(RunMidlet midlet, String name) throws Exception {
        waitUntil("the screen's commands", () -> field(Displayable.class, "listener").get(current()) != null, 5000);
        display().commandAction((Command) get(midlet, name), current());
    }

    /**
     * Starts a single-player game as the vehicle screen hands it on (vehicle 0 is the sedan race),
     * then picks the map on the map screen, and returns the game's screen.
     */
    static Object game(RunMidlet midlet, int vehicle, int map, Class type) throws Exception {
        midlet.startModeSelect(vehicle, "single", 0);
        await(SceneCanvas.class);
        for (int i = 0; i < map; i++) {
            tap(RIGHT);
            Thread.sleep(300);
        }
        tap(FIRE);
        return await(type);
    }

    /** The records of a record store, in order, as text. */
    static String[] records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        String[] records = new String[store.getNumRecords()];
        for (int i = 0; i < records.length; i++) {
            records[i] = new String(store.getRecord(i + 1));
        }
        store.closeRecordStore();
        return records;
    }

    /** Stops the car on the taxi level's marker: the waiting passenger or the destination. */
    static void driveToMarker(DriveCanvas game) throws Exception {
        float[] marker = new float[3];
        ((Group) get(game, "passengerGroup")).getTranslation(marker);
        set(game, "speed", 0f);
        set(game, "carX", marker[0]);
        set(game, "carZ", marker[2]);
    }

    /** Pauses the game and resumes it at once with the right soft key, within one of its frames. */
    static void pauseAndResume() {
        for (int i = 0; i < 2; i++) {
            display().keyPressed(RIGHT_SOFT);
            display().keyReleased(RIGHT_SOFT);
        }
    }

    /** How many threads run the game loop of that screen class. */
    static int loops(Class type) {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(type.getName()) && frame.getMethodName().equals("run")) {
                    loops++;
                    break;
                }
            }
        }
        return loops;
    }

    /** The angle, 0 to 360 degrees, of a node turned about the y axis, as the arrows are. */
    static double yAngle(Object node) throws Exception {
        float[] quaternion = (float[]) field(Transformable.class, "orientation").get(node);
        return Math.toDegrees(2 * Math.acos(quaternion[3]));
    }

    /** Holds a game's car still at x, z for a few frames; the fields name its position. */
    static void holdCar(Object game, String xField, String zField, float x, float z) throws Exception {
        for (int frame = 0; frame < 10; frame++) {
            set(game, "speed", 0f);
            set(game, xField, x);
            set(game, zField, z);
            Thread.sleep(50);
        }
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void tap(int keyCode) throws InterruptedException {
        hold(keyCode, 60);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void waitUntil(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int integer(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}

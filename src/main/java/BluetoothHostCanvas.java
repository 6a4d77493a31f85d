/*
 * Hosts a two-player Bluetooth game. The constructor starts a worker thread that advertises a
 * serial-port service, waits for one client, reads its one-byte request, replies with this host's
 * game settings, and hands the open streams to the midlet to start the race. Each stage is shown
 * as a status screen. The worker, stop() and the key handler share the running flag, the notifier
 * and the stream fields: stop() clears running and closes the notifier and streams so a blocked
 * worker wakes, then joins it unless the worker itself called stop().
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BluetoothHostCanvas extends GameCanvas implements Runnable {

    private boolean hotPursuit;
    private StreamConnectionNotifier notifier;
    /**
     * Static, so it is shared by every instance; closeStreams closes and clears it only when both
     * stream fields are set.
     */
    public static StreamConnection connection;
    private RunMidlet midlet;
    private int screenWidth;
    private int screenHeight;
    private int hardness, vehicleIndex;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Thread worker;
    /**
     * Cleared only by stop(); the worker checks it after each blocking step and returns instead of
     * drawing or handing off.
     */
    private boolean running = true;
    private int mapIndex = 0;

    /**
     * Starts a worker thread that waits for a Bluetooth client
     */
    public BluetoothHostCanvas(RunMidlet midlet, boolean hotPursuit, int hardness, int vehicleIndex, int mapIndex) {
        // Passing false keeps key events flowing to keyPressed, which is the only way to cancel
        // hosting.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        this.hotPursuit = hotPursuit;
        this.hardness = hardness;
        this.vehicleIndex = vehicleIndex;
        this.mapIndex = mapIndex;
        // The screen size is read once here; closeStreams later sets both to zero.
        screenWidth = getWidth();
        screenHeight = getHeight();
        System.out.println("===============================" + this.hotPursuit);

        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        // The service UUID a joining client must search for; false marks it as a full 128-bit UUID
        // rather than a short one.
        final UUID uuid = new UUID("F0E0D0C0B0A000908070605040302010", false);
        try {

            LocalDevice localDevice = LocalDevice.getLocalDevice();
            // GIAC discoverable mode lets a client's general inquiry find this device.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            StringBuffer url = new StringBuffer("btspp://");
            url.append("localhost").append(':');
            url.append(uuid.toString());
            url.append(";name=game");
            url.append(";authorize=false");
            System.out.println("-------------------------------------" + url);
            System.gc();
            // Opening a btspp URL with host localhost creates a server notifier and registers a
            // service record named game, with authorization turned off.
            notifier = (StreamConnectionNotifier) Connector.open(url.toString());
            // The offset is about half the message width. For example, on a 240-pixel screen 19 *
            // 240 / 52 = 87, so the text starts at x = 120 - 87 = 33.
            drawStatus("/Images/taxi_ORG2.png", "Waiting for request", 19 * screenWidth / 52);
            if (!running) {
                return;
            }
            // Blocks until a client connects; stop() closing the notifier ends the wait with an
            // IOException.
            connection = notifier.acceptAndOpen();
            if (!running) {
                return;
            }
            outputStream = connection.openOutputStream();
            if (!running) {
                return;
            }
            inputStream = connection.openInputStream();
            drawStatus("/Images/taxi_ORG2.png", "waiting for a client request", 26 * screenWidth / 52);
            if (!running) {
                return;
            }
            // Blocks for the client's first byte. End of stream returns -1, which fails the check
            // for 4 below.
            int request = inputStream.read();
            // A read that stop() ended draws nothing: stop() is waiting for this worker.
            if (!running) {
                return;
            }
            drawStatus("/Images/taxi_ORG2.png", "Found a player", 14 * screenWidth / 52);
            if (!running) {
                return;
            }
            // Any other first byte ends the worker with no reply; the connection stays until
            // stop() closes it.
            if (request != 4) {
                return;
            }
            // The reply is 4 bytes: role code 10 for hot pursuit or 11 for the challenge, then the
            // hardness, vehicle index and map index, each cut to its low 8 bits. For example, 300
            // is sent as 44.
            byte reply[] = new byte[4];
            reply[1] = (byte) hardness;
            reply[2] = (byte) vehicleIndex;
            reply[3] = (byte) mapIndex;
            if (hotPursuit) {
                reply[0] = 10;
                outputStream.write(reply);
                outputStream.flush();
                // The true argument tells the midlet this side is the host.
                midlet.hotPursuit(inputStream, outputStream, hardness, true, vehicleIndex, mapIndex);
            } else {
                reply[0] = 11;
                outputStream.write(reply);
                outputStream.flush();
                midlet.challengeMultiplayer(inputStream, outputStream, hardness, true, vehicleIndex, mapIndex);
            }
            // Clearing the fields before stop() makes closeStreams skip closing the streams and
            // the connection, so the game keeps the live link.
            inputStream = null;
            outputStream = null;
            this.stop();
        } catch (IOException ioe) {
            // Once stopped the worker draws nothing: stop() waits for it on the key thread, and
            // flushing the screen would wait for that thread in turn.
            if (running) {
                drawStatus("/Images/taxi_ORG2.png", "ERROR", 4 * screenWidth / 52);
            }
        }
    }

    /**
     * Clears to black, draws the image centred unless the path is a single space, draws the
     * message offset left of centre and a back label at the bottom right, then flushes. If the
     * image fails to load, the frame is not flushed.
     */
    private void drawStatus(String imagePath, String message, int offset) {
        System.out.println(imagePath + "  " + message);
        try {
            Graphics g = this.getGraphics();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            if (!imagePath.equals(" ")) {
                g.drawImage(Image.createImage(imagePath), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            g.drawString(message, screenWidth / 2 - offset, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("back", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            this.flushGraphics();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void closeStreams() {
        try {
            // The single & evaluates both tests. Nothing is closed unless both streams are open,
            // so a connection accepted before its streams were opened is left to the worker.
            if ((inputStream != null & outputStream != null)) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                inputStream.close();
                inputStream = null;
                outputStream.close();
                outputStream = null;
            }
            // These resets run even when no streams were open.
            screenWidth = 0;
            screenHeight = 0;
            hotPursuit = false;
            hardness = 0;
            System.gc();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void stop() {
        try {
            running = false;
            if (notifier != null) {
                notifier.close();
                notifier = null;
            }
            // A worker waiting for the client's opening byte wakes only when the link closes.
            closeStreams();
            // the worker thread cannot wait for itself to finish
            if (Thread.currentThread() != worker) {
                // Waits until the worker's blocking call fails on the closed notifier or link and
                // the worker returns.
                worker.join();
            }
            System.gc();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The soft keys stop hosting, release the connection and return to the menu.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            stop();
            // After stop() the stream fields are already null, so this call only repeats the field
            // resets.
            closeStreams();
            midlet.backToMenu(0);
        }
        if (keyCode == -11) {
            stop();
            closeStreams();
            midlet.backToMenu(0);
        }
    }
}

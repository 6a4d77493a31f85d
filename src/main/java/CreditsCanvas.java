/*
 * Shows a full-screen image that scrolls upward on black until the fire key is pressed, then
 * returns control to the midlet. show makes the canvas current, loads the credits or help image by
 * the type given at construction, and starts a worker thread. run redraws every 50 ms and calls
 * creditsBack once it sees fire.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class CreditsCanvas extends GameCanvas implements Runnable {

    private Display display;
    private RunMidlet midlet;
    private Font font;
    /**
     * Evaluated while the object is built, before show turns on full screen mode, so the first
     * pass can start from a different height than later wraps.
     */
    private float scrollY = getHeight();
    private Image creditsImage;
    private int creditsType;

    public CreditsCanvas(Display display, RunMidlet midlet, int type) {
        // true suppresses key events, so keys are seen only by polling getKeyStates in run.
        super(true);
        this.midlet = midlet;
        this.display = display;
        creditsType = type;
    }

    public final void keyPressed(int keyCode) {
    }

    public final void show() {
        display.setCurrent(this);
        setFullScreenMode(true);
        try {
            if ( creditsType == 1 ) creditsImage=Image.createImage("/Images/credits.png");
            else creditsImage=Image.createImage("/Images/help.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        Graphics g = getGraphics();
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
               ie.printStackTrace();
            }
            int keyStates = getKeyStates();
            // Exact equality: fire held together with any other key does not leave the screen.
            if (keyStates == FIRE_PRESSED) {
                creditsImage=null;
                midlet.creditsBack();
                return;
            }
            // scroll the image upwards, wrapping back to the bottom
            scrollY = scrollY - (2);
            // Resets once the whole image has passed above the top. For example, a 300-pixel image
            // starting at 0 resets after 151 frames, when scrollY reaches -302.
            if (scrollY < -creditsImage.getHeight()) {
                scrollY = getHeight();
            }
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(creditsImage, getWidth() / 2, (int) scrollY, Graphics.HCENTER | Graphics.TOP);
            System.out.println("yyyyyyyyyyyyyyyyn" + "  " + scrollY);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            flushGraphics();
            System.gc();
        }
    }
}

/*
 * Options screen that toggles language, sound and vibration and then, on play, passes the three
 * flags to the midlet's settings. keyPressed moves a cursor, flips the flag under it and redraws.
 * Meanwhile a worker thread started by show polls key states every 200 ms and acts only on the
 * play row. Both paths share selectedItem and the three flags, and the row is always selectedItem
 * % 4. Choosing play, or key codes -11 and -7, clears the midlet, display and graphics references,
 * and the worker loop ends once midlet is null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class OptionsCanvas extends GameCanvas implements Runnable {

    private Display display;
    private boolean soundOn = true;
    private boolean vibrateOn = true;
    private boolean englishOn = true;
    /**
     * A counter, not a row index: the row is selectedItem % 4, so the cursor starts on row 3,
     * play.
     */
    private int selectedItem = 3;
    private RunMidlet midlet;
    private Font font;
    private int itemX;
    private int itemY;
    private Graphics graphics;
    private BitmapFont bitmapFont = new BitmapFont();

    public OptionsCanvas(Display display, RunMidlet midlet) {
        // false lets key events reach keyPressed alongside the key-state polling in run.
        super(false);
        this.midlet = midlet;
        this.display = display;
        // Full screen first: it replaces the canvas buffer and changes the height read below.
        setFullScreenMode(true);

        itemX = 20;
        // Rows are drawn 20 pixels apart from here, from itemY for language down to itemY + 60 for
        // play.
        itemY = getHeight() - 100;
        // Fetched once and reused by every drawOptions call; it draws into the GameCanvas
        // off-screen buffer, which flushGraphics copies to the display.
        graphics = getGraphics();
    }

    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        System.out.println(gameAction + "   " + keyCode);
        if (gameAction == UP){
            // Going up from 0 jumps to 60 so the counter never goes negative. Because 60 % 4 is 0,
            // row order is kept: 0 becomes 59, which is row 3, play.
            if (selectedItem == 0) {
                selectedItem = 60;
            }
            selectedItem = selectedItem - 1;
            drawOptions();
        } else if (gameAction == DOWN){
            // Mirrors the up wrap: 60 becomes 1, the same row as 61.
            if (selectedItem == 60) {
                selectedItem = 0;
            }
            selectedItem = selectedItem + 1;
            drawOptions();
        } else if (gameAction == FIRE || keyCode == -6 || gameAction == LEFT ||  gameAction == RIGHT){
            switch (selectedItem % 4) {
                case 0:
                    if (englishOn) {
                        englishOn = false;
                    } else {
                        englishOn = true;
                    }
                    break;
                case 1:
                    if (soundOn) {
                        soundOn = false;
                    } else {
                        soundOn = true;
                    }
                    break;
                case 2:
                    if (vibrateOn) {
                        vibrateOn = false;
                    } else {
                        vibrateOn = true;
                    }
                    break;
            }
            drawOptions();
        }
        if (keyCode == -11) {
            display = null;
            midlet = null;
            graphics = null;
        }
        // exitGame is called before the references are cleared because it needs midlet.
        if (keyCode == -7) {
            midlet.exitGame();
            display = null;
            midlet = null;
            graphics = null;
        }
    }

    /**
     * Repaints the whole screen from the current flags and cursor: a black fill, a centred
     * background image, the Exit label at bottom right, then the four rows.
     */
    private void drawOptions() {
        graphics.setFont(font);
        int width = getWidth();
        int height = getHeight();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, height);
        try {
            // Loaded again on every redraw; if loading fails, only the background is skipped.
            Image img = Image.createImage("/Images/taxi_ORG2.png");
            graphics.drawImage(img, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        graphics.setColor(0xffffff);
        graphics.drawString("Exit", width - 10, height - 4, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(0xff0000);

        // The row under the cursor is drawn with first argument 5 and a leading space; the other
        // rows use 6 and no space.
        int item = selectedItem % 4;
        graphics.setColor(0xffffff);
        try {
            // With English off, an extra image is drawn on the language row, 95 pixels in when
            // that row is selected and 90 otherwise.
            if (item == 0) {
                if (!englishOn) {
                    Image img2 = Image.createImage("/Images/sin.png");
                    graphics.drawImage(img2, itemX + 95, itemY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                if (!englishOn) {
                    Image img2 = Image.createImage("/Images/sin_ye.png");
                    graphics.drawImage(img2, itemX + 90, itemY, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (item == 0) {
            if (englishOn) {
                bitmapFont.drawText(5, " language english", graphics, itemX, itemY);
            } else {
                bitmapFont.drawText(5, " language", graphics, itemX, itemY);
            }
        } else {
            if (englishOn) {
                bitmapFont.drawText(6, "language english", graphics, itemX, itemY);
            } else {
                bitmapFont.drawText(6, "language", graphics, itemX, itemY);
            }
        }
        if (item == 1) {
            if (soundOn) {
                bitmapFont.drawText(5, " sound  on", graphics, itemX, itemY + 20);
            } else {
                bitmapFont.drawText(5, " sound  off", graphics, itemX, itemY + 20);
            }
        } else {
            if (soundOn) {
                bitmapFont.drawText(6, "sound  on", graphics, itemX, itemY + 20);
            } else {
                bitmapFont.drawText(6, "sound  off", graphics, itemX, itemY + 20);
            }
        }
        if (item == 2) {
            if (vibrateOn) {
                bitmapFont.drawText(5, " vibrate  on", graphics, itemX, itemY + 40);
            } else {
                bitmapFont.drawText(5, " vibrate  off", graphics, itemX, itemY + 40);
            }
        } else {
            if (vibrateOn) {
                bitmapFont.drawText(6, "vibrate  on", graphics, itemX, itemY + 40);
            } else {
                bitmapFont.drawText(6, "vibrate  off", graphics, itemX, itemY + 40);
            }
        }
        if (item == 3) {
            bitmapFont.drawText(5, " play", graphics, itemX, itemY + 60);
        } else {
            bitmapFont.drawText(6, "play", graphics, itemX, itemY + 60);
        }
        // These system-font strings are drawn over the same positions the bitmap text just used.
        if (soundOn) {
            graphics.drawString("Sound            On", itemX, itemY + 20, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("Sound            Off", itemX, itemY + 20, Graphics.TOP | Graphics.LEFT);
        }
        if (vibrateOn) {
            graphics.drawString("Vibrate           On", itemX, itemY + 40, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("Vibrate           Off", itemX, itemY + 40, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawString("OK", itemX, itemY + 60, Graphics.TOP | Graphics.LEFT);
        flushGraphics();
    }

    public final void show() {
        display.setCurrent(this);
        setFullScreenMode(true);
        // Set before the worker starts, so its first drawOptions call already has a font.
        font = Font.getDefaultFont();
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {

        drawOptions();
        // Play hands over and clears midlet, which ends this loop.
        while (midlet != null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            int keyStates = getKeyStates();
            // Exact comparisons, so a state with two keys held at once is ignored.
            if (keyStates == FIRE_PRESSED || keyStates == RIGHT_PRESSED
                    || keyStates == LEFT_PRESSED) {
                // Rows 0 to 2 are ignored here, since keyPressed already toggles them for the same
                // keys.
                switch (selectedItem % 4) {
                    case 3:
                        midlet.settings(soundOn, vibrateOn, englishOn);
                        display = null;
                        midlet = null;
                        graphics = null;
                        break;
                }
            }
            System.gc();
        }
    }
}

/*
 * Drives the game's screen flow. startApp shows the options screen. settings stores the chosen
 * flags, starts menu music and shows the menu with its intro. The menu and game canvases then call
 * back into this class to pick a vehicle, mode and track, start a local game or a networked one
 * over given streams, advance levels, show results and return to the menu. commandAction tells the
 * attached commands apart by object identity. Fields such as gameMode, trackIndex, vehicleIndex,
 * money, levelCount and colorIndex carry choices between screens, and most methods need display
 * and menuScreen already set by settings.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RunMidlet extends MIDlet implements Runnable, CommandListener {

    private Alert alert;
    private Command backCommand;
    private Command exitCommand;
    private Command okCommand;
    private BluetoothSearchCanvas clientScreen;
    private BluetoothHostCanvas multiplayerScreen;
    private RaceCanvas networkGameScreen;
    /**
     * Assigned only in settings, so every method that uses this field must run after the options
     * screen has been confirmed.
     */
    private Display display;
    /**
     * Created only by playMenuMusic while soundOn is true, which is why every stop() call is guarded
     * by soundOn.
     */
    public Player menuPlayer;
    /**
     * Opened once together with menuPlayer, which keeps reading from it.
     */
    private InputStream menuAudioStream;
    //screens
    private TaxiCanvas menuScreen;
    private OptionsCanvas optionsScreen;
    private RacingCanvas vehicleScreen = null;
    private SceneCanvas modeScreen = null;
    private RaceCanvas2 singlePlayerScreen = null;
    private TaxiCanvas2 challengeScreen;
    private CarSelectCanvas serverScreen;
    private GameOverCanvas gameOverScreen;
    private DriveCanvas levelGameScreen = null;
    private ScoreCanvas levelScreen;
    /**
     * The local paths set "single" and callServer sets "cm" or "hpsm"; startModeSelect stores
     * whatever string its caller passes.
     */
    private String gameMode = "single";
    private TextBox nameBox;
    /**
     * Other screens reach these four commands through the static getters at the end of the class,
     * and commandAction matches them by identity, not by label.
     */
    private Command submitOkCommand = new Command("OK",Command.OK,1);
    private Command sendCommand = new Command("Send",Command.OK,1);
    private Command yesCommand = new Command("Yes",Command.HELP,1);
    private Command noCommand = new Command("No",Command.EXIT,0);
    private int trackIndex = 1;//track select
    private boolean soundOn;
    private boolean vibrateOn;
    private int vehicleIndex;
    /**
     * Starting money for the level game; nextLevel replaces it with the amount carried over.
     */
    private int money = 5000;
    private CreditsCanvas creditsScreen;
    private int hardness;
    /**
     * Package-private so HighScoreNameBox can read it for its title.
     */
    int score;//score
    /**
     * Written by setLinkFlag and read when submitOkCommand arrives.
     */
    private String linkFlag;
    /**
     * Incremented by nextLevel and passed to each new level game.
     */
    private int levelCount = 0;
    private int colorIndex;
    private boolean useEnglish = false;
    public String locationid = "";

    public RunMidlet() {
        // commandAction compares against these exact instances, so screens must be given these
        // objects, not new commands with the same labels.
        backCommand = new Command("Back", Command.BACK, 0);
        exitCommand = new Command("Exit", Command.EXIT, 1);
        okCommand = new Command("Ok", Command.OK, 1);
    }

    public void startApp() {
        // The display field is not set yet at this point, so the options screen is given
        // Display.getDisplay directly.
        optionsScreen = new OptionsCanvas(Display.getDisplay(this), this);
        optionsScreen.show();
    }

    public void hotPursuit(InputStream inputStream, OutputStream outputStream, int hardness, boolean playerIsTaxi, int vehicleIndex, int mapIndex) {
        try {
            if (soundOn) {
                menuPlayer.stop();
            }
        } catch (MediaException me) {
            me.printStackTrace();
        }
        try {
            // An OutOfMemoryError while building the canvas is caught and printed, and the
            // previous screen stays current.
            networkGameScreen = new RaceCanvas(this, inputStream, outputStream, playerIsTaxi, hardness, soundOn, mapIndex);
            display.setCurrent(networkGameScreen);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public void challengeMultiplayer(InputStream inputStream, OutputStream outputStream, int hardness, boolean server, int vehicleIndex, int mapIndex) {
        try {
            if (soundOn) {
                menuPlayer.stop();
            }
        } catch (MediaException me) {
            me.printStackTrace();
        }
        try {
            challengeScreen = new TaxiCanvas2(this, inputStream, outputStream, hardness, server, soundOn, vehicleIndex, mapIndex, useEnglish);
            display.setCurrent(challengeScreen);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public void displayGameOverScreen(int score, int ending, int mode) {
        // Stored for the name box title and for the payload built when sendCommand arrives.
        this.score = score;
        gameOverScreen = new GameOverCanvas(score, ending, mode);
        display.setCurrent(gameOverScreen);
        // Mode 1 offers Yes and No for sending the score; any other mode offers only Back to the
        // menu.
        if (mode == 1) {
            gameOverScreen.addCommand(yesCommand);
            gameOverScreen.addCommand(noCommand);
        } else {
            gameOverScreen.addCommand(backCommand);
        }
        gameOverScreen.setCommandListener(this);
    }

    public void vehicleSelect() {
        gameMode = "single";
        vehicleScreen = new RacingCanvas(this, Display.getDisplay(this));
        vehicleScreen.initScene();
    }

    final void startModeSelect(int vehicleIndex, String gameMode, int colorIndex) {
        this.gameMode = gameMode;
        this.vehicleIndex = vehicleIndex;
        this.colorIndex = colorIndex;
        // The vehicle screen is dropped before the mode screen is allocated, so the collector can
        // reclaim it first.
        vehicleScreen = null;
        System.gc();
        modeScreen = new SceneCanvas(this, display, this.gameMode);
        modeScreen.initScene();
    }

    final void startGame(int selectedMap) {
        trackIndex = selectedMap;
        gameMode = "single";
        modeScreen = null;
        System.gc();
        System.out.println("mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm" + selectedMap);
        try {
            if (soundOn) {
                menuPlayer.stop();
            }
            // vehicleIndex 0 selects the single-player race. Any other value starts the timed
            // level game with the current level count and colour.
            if (vehicleIndex == 0) {
                singlePlayerScreen = new RaceCanvas2(this, soundOn, selectedMap);
                display.setCurrent(singlePlayerScreen);
            } else {
                levelGameScreen = new DriveCanvas(this, money, selectedMap, soundOn, vehicleIndex, levelCount, colorIndex, useEnglish);
                display.setCurrent(levelGameScreen);
            }
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * hotPursuit false maps to "cm" and true to "hpsm". callMultiplayerServer matches these exact
     * strings.
     */
    public void callServer(boolean hotPursuit, int hardness) {
        this.hardness = hardness;
        if (!hotPursuit) {
            gameMode = "cm";
        } else {
            gameMode = "hpsm";
        }
        serverScreen = new CarSelectCanvas(this, Display.getDisplay(this), gameMode);
        serverScreen.addCommand(backCommand);
        serverScreen.setCommandListener(this);
        serverScreen.initCanvas();
    }

    public void callMultiplayerServer(int selectedMap, String gameMode) {
        this.gameMode = gameMode;
        serverScreen = null;
        System.gc();
        trackIndex = selectedMap;
        // Both branches build the same host canvas and differ only in the boolean passed: false
        // for "cm", true for "hpsm". Any other string leaves multiplayerScreen unchanged and shows
        // nothing new.
        if (gameMode.equals("cm")) {
            multiplayerScreen = new BluetoothHostCanvas(this, false, hardness, vehicleIndex, trackIndex);
            multiplayerScreen.addCommand(backCommand);
            multiplayerScreen.setCommandListener(this);
            // The canvas has started its own worker, which may run while the previous screen is
            // still current.
            display.setCurrent(multiplayerScreen);
        } else if (gameMode.equals("hpsm")) {
            multiplayerScreen = new BluetoothHostCanvas(this, true, hardness, vehicleIndex, trackIndex);
            multiplayerScreen.addCommand(backCommand);
            multiplayerScreen.setCommandListener(this);
            display.setCurrent(multiplayerScreen);
        }
    }

    public void callClient() {
        // backCommand lets commandAction drop this screen and return to menu 0.
        clientScreen = new BluetoothSearchCanvas(this);
        clientScreen.addCommand(backCommand);
        clientScreen.setCommandListener(this);
        display.setCurrent(clientScreen);
    }

    /**
     * The third flag is stored as useEnglish and passed on to the menu and game canvases.
     */
    public void settings(boolean soundfx, boolean vibration, boolean english) {
        useEnglish = english;
        soundOn = soundfx;
        vibrateOn = vibration;
        // The options canvas clears its own references after calling here, and dropping this one
        // lets it be collected.
        optionsScreen = null;
        System.gc();
        if (vibration) {
            // Vibrates 50 ms at once when vibration was enabled.
            Display.getDisplay(this).vibrate(50);
        }
        // Must follow the soundOn assignment above, since playMenuMusic does nothing while soundOn
        // is false.
        playMenuMusic();
        try {
            display = Display.getDisplay(this);
            menuScreen = new TaxiCanvas(this, useEnglish);
            display.setCurrent(menuScreen);
            display = Display.getDisplay(this);
            // welcome runs the intro on menuScreen, so it must come after menuScreen is created.
            welcome();
        } catch (OutOfMemoryError e) {
            alert = new Alert("Memory", "Not Enough Memory", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert);
        }
    }

    public void playMenuMusic() {
        if (soundOn) {
            try {
                // The player is created once and reused; later calls only restart it.
                if (menuPlayer == null) {
                    menuAudioStream = getClass().getResourceAsStream(
                            "/Audios/menu.mid");
                    menuPlayer = Manager.createPlayer(menuAudioStream, "audio/midi");
                    // A loop count of 20 plays the tune 20 times, after which it stays stopped
                    // until start is called again.
                    menuPlayer.setLoopCount(20);
                    menuPlayer.start();
                } else {
                    menuPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void exitGame() {
        try {
            System.gc();
            // destroyApp is empty here, so this amounts to notifyDestroyed; if destroyApp throws,
            // notifyDestroyed is skipped.
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException mde) {
            mde.printStackTrace();
        }
    }

    public void showCredits(boolean credits) {
        if (credits) {
            // Type 1 loads the credits image; any other value, here 2, loads the help image.
            creditsScreen = new CreditsCanvas(Display.getDisplay(this), this, 1);
            creditsScreen.show();
        } else {
            creditsScreen = new CreditsCanvas(Display.getDisplay(this), this, 2);
            creditsScreen.show();
        }
    }

    public void creditsBack() {
        creditsScreen = null;
        // Uses the display field, so settings must already have run; the menu reopens at 0.
        menuScreen.setMenu(0);
        display.setCurrent(menuScreen);
    }

    public void vibrate(int time) {
        // Requests do nothing when vibration was turned off on the options screen.
        if (vibrateOn) {
            Display.getDisplay(this).vibrate(time);
        }
    }

    /**
     * Loops forever, collecting garbage once a second; an interrupt ends it.
     */
    public void run() {
        try {
            while (true) {
                Thread.sleep(1000);
                System.gc();
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    public void commandAction(Command c, Displayable d) {
        // notifyDestroyed runs after destroyApp even if destroyApp throws.
        if (c == exitCommand) {
            try {
                destroyApp(true);
            } catch (MIDletStateChangeException ex) {
                ex.printStackTrace();
            }
            notifyDestroyed();
            System.gc();
        } else if (c == backCommand) {
            // Back clears the multiplayer, client, server and level references here, and
            // backToMenu clears the rest and returns to menu 0.
            multiplayerScreen = null;
            clientScreen = null;
            serverScreen = null;
            levelGameScreen = null;
            System.gc();
            backToMenu(0);
        } else if (c == okCommand) {
            // okCommand comes from the level summary screen built by nextLevel, and starts the
            // next level with the money, track and level count that nextLevel stored.
            levelGameScreen = null;
            System.gc();
            try {
                levelGameScreen = new DriveCanvas(this, money, trackIndex, soundOn, vehicleIndex, levelCount, colorIndex, useEnglish);
            } catch (IOException e) {
                e.printStackTrace();
            }
            display.setCurrent(levelGameScreen);
        } else if (c == sendCommand) {
            // The payload is the typed name, a dash and the score, for example "ABC-1200", and it
            // is prefixed with "1.0" before it reaches the form.
            String nameAndScores = nameBox.getString() + "-" + score;
            System.out.println(nameAndScores);
            ScoreSubmitForm scoreSubmitForm = new ScoreSubmitForm(this, "1.0" + nameAndScores);
            scoreSubmitForm.addCommand(backCommand);
            scoreSubmitForm.setCommandListener(this);
            display.setCurrent(scoreSubmitForm);
            // The form's run method executes on a new thread after the form is already current.
            new Thread(scoreSubmitForm).start();
        } else if (c == submitOkCommand) {
            // Only a flag of "1" opens the link; failures there are ignored. A failed submission
            // read no flag. In every case the global high scores (menu 8) are shown next.
            if ("1".equals(linkFlag)) {
                try {
                    this.platformRequest("http://www.publisher.example/wap/index.html");
                    notifyDestroyed();
                } catch (Exception ce) {
                }
            }
            menuScreen.setMenu(8);
            display.setCurrent(menuScreen);
        } else if (c == yesCommand) {
            // Yes and No come from the game-over screen in mode 1.
            nameBox = new HighScoreNameBox(this);
            display.setCurrent(nameBox);
        } else if (c == noCommand) {
            // Declining skips sending and opens menu 7.
            menuScreen.setMenu(7);
            display.setCurrent(menuScreen);
        }
    }

    /**
     * Drops game screen references before returning. playMenuMusic resumes music only if sound is on.
     */
    public void backToMenu(int menu) {
        levelGameScreen = null;
        singlePlayerScreen = null;
        networkGameScreen = null;
        serverScreen = null;
        vehicleScreen = null;
        System.gc();
        // menuScreen must exist, that is settings must have succeeded, before this is called.
        menuScreen.setMenu(menu);
        playMenuMusic();
        display.setCurrent(menuScreen);
    }

    public void welcome() {
        menuScreen.runIntro();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void nextLevel(int money, int trackIndex) {
        // levelCount grows by one before the summary screen appears, so okCommand builds the level
        // game with the new count.
        this.levelCount = levelCount + 1;
        Random rand = new Random();
        boolean selfMapCheck = true;//pick a track different from the previous one
        while (selfMapCheck) {
            //select the map
            this.trackIndex = rand.nextInt(3);
            System.out.println("nnnnnnnnnnnnnnnnnnnnnnnnnmnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn" + this.trackIndex);
            if (this.trackIndex != trackIndex) {
                selfMapCheck = false;
            }
        }
        this.money = money;
        // The summary screen gets the carried money and the new track index; Back returns to the
        // menu and OK starts the level.
        levelScreen = new ScoreCanvas(money, this.trackIndex);
        display.setCurrent(levelScreen);
        levelScreen.addCommand(backCommand);
        levelScreen.addCommand(okCommand);
        levelScreen.setCommandListener(this);
    }

    /**
     * These static getters let other screens attach this midlet's command instances, which
     * commandAction recognises by identity.
     */
    static Command getNoCommand(RunMidlet midlet) {
        return midlet.noCommand;
    }

    static Command getSendCommand(RunMidlet midlet) {
        return midlet.sendCommand;
    }

    static Command getSubmitOkCommand(RunMidlet midlet) {
        return midlet.submitOkCommand;
    }

    /**
     * The assignment expression returns the stored string; submitOkCommand reads linkFlag later.
     */
    static String setLinkFlag(RunMidlet midlet, String string) {
        return midlet.linkFlag = string;
    }
}

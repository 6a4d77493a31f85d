/*
 * Runs a full-screen game canvas that plays an intro animation and then a tree of image menus
 * driven by the UP, DOWN and FIRE keys. runIntro steps introFrame through the sprite frames and
 * splash images, then turns on the start menu and calls drawMenu. Each menu or screen has its own
 * boolean flag; keyPressed and setMenu clear the current flag and set the next one, and drawMenu
 * paints the first flag it finds set, highlighting the row given by menuSelection modulo that
 * screen's entry count. Saved states, local high scores and global high scores are read from RMS
 * record stores that hold one text value per record, and saveGlobalHiScores rewrites the global
 * store. Actions that leave the canvas go through RunMidlet methods.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class TaxiCanvas extends GameCanvas{
    /**
     * Off-screen buffer from getGraphics; nothing drawn on it appears until flushGraphics is
     * called.
     */
    private Graphics graphics;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set by the last intro step to end the runIntro loop.
     */
    private boolean splashDone;
    /**
     * Screen flags read by drawMenu and keyPressed; each transition clears the current flag before
     * setting the next.
     */
    private boolean choiceMenuOn;
    private boolean multiplayerMenuOn;
    private boolean aboutScreenOn;
    private boolean creditsScreenOn;
    private boolean startMenuOn;
    private boolean highScoreMenuOn;
    private boolean singlePlayerMenuOn;
    private boolean unusedFlag;
    private boolean serverMenuOn;
    private boolean highScoresViewOn;
    private boolean globalHighScoresViewOn;
    private boolean hardModeMenuOn;
    /**
     * Intro step counter; it ends at 25 after the intro, and keyPressed ignores all keys until it
     * passes 24.
     */
    private int introFrame;
    /**
     * Cursor counter, kept between 0 and 60 by keyPressed and read modulo 3, 4 or 5. Since 60 is
     * divisible by each of these counts, wrapping at 60 keeps the row sequence unbroken. The value
     * 100 marks that a FIRE action handed control elsewhere.
     */
    private int menuSelection = 0;
    private LayerManager layerManager;
    /**
     * Top-left corner of a 180 by 160 menu block centred on screen; on a 240 by 320 screen menuX
     * is 30 and menuY is 80.
     */
    private int menuX;
    private int menuY;
    private RunMidlet midlet;
    /**
     * Set by loadSavedStates whenever the SavedStates store opens; it adds a fifth single-player
     * row.
     */
    private boolean hasSavedStates;
    /**
     * Up to nine values parsed from SavedStates, where record id n is stored at index n - 1.
     */
    private int[] savedStates;
    private int unusedCounter;
    private int unusedIndex;
    private int unusedOffset;
    private int unusedLimit;
    private int unusedTimer;
    private int unusedLevel;
    private int unusedScore;
    private int unusedLives;
    private int unusedSpeed;
    /**
     * Five local scores, loaded just before drawing and set to null right after.
     */
    private int[] hiScores;
    /**
     * One hundred text slots for global scores; only indexes 1 to 10 are drawn.
     */
    private String[] globalHiScores;
    /**
     * Chosen in the server menu and passed to callServer once the hard-mode menu is confirmed.
     */
    private boolean hotPursuit;
    /**
     * Selects the image variants whose names end in _en.
     */
    private boolean useEnglish;

    public TaxiCanvas(RunMidlet midlet, boolean useEnglish) {
        // Passing false keeps key events flowing to keyPressed instead of suppressing them for
        // polling.
        super(false);
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.graphics = this.getGraphics();
        this.useEnglish = useEnglish;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.introFrame = 0;
        this.layerManager = new LayerManager();
        // Centring the 180 by 160 block: a 176-pixel-wide screen gives menuX = (176 - 180) / 2 =
        // -2.
        this.menuX = (this.screenWidth - 180) / 2;
        this.menuY = (this.screenHeight - 160) / 2;
        System.out.println("%%%%%%%vvv%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
    }

    /**
     * Plays the intro by running one step per loop pass until splashDone is set, then shows the
     * start menu. Steps 0 to 20 animate the sprite sheet, and steps 21 to 23 show splash_1,
     * splash_2 and taxi_ORG2. Step 24 waits and clears the screen. The last three steps sleep
     * before flushGraphics, so each picture stays visible through the next step's wait.
     */
    public final void runIntro() {
        Sprite sprite = null;

        try {
            // The sheet is cut into frames 150 pixels wide and 10 high; the animation uses frames
            // 0 to 21.
            sprite = new Sprite(Image.createImage("/Images/lesheet.png"), 150, 10);
        } catch (IOException e) {
            System.out.println("no image");
			e.printStackTrace();
		}

        // Centres the 150-pixel frame horizontally and places it three quarters of the way down.
        sprite.setPosition(this.screenWidth / 2 - 75, this.screenHeight * 3 / 4);

        while(!this.splashDone) {
            // Every pass clears the buffer, so each step draws onto a black screen.
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.introFrame == 0) {
                sprite.setFrame(21);
                sprite.paint(this.graphics);
            } else if (this.introFrame < 21) {
                try {
                    sprite.setFrame(21 - this.introFrame);
                    sprite.paint(this.graphics);
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (this.introFrame < 22) {
                try {
                    try {
                        sprite.setFrame(0);
                        sprite.paint(this.graphics);
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    	e.printStackTrace();
                    }

                    this.graphics.setColor(0, 0, 0);
                    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.graphics.drawImage(Image.createImage("/Images/splash_1.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (this.introFrame < 23) {
                try {
                    this.graphics.drawImage(Image.createImage("/Images/splash_2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    
                    Thread.sleep(2000L);
                   
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (this.introFrame < 24) {
                try {
                    this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    Thread.sleep(2000L);
                } catch (IOException e) {
                	e.printStackTrace();
                } catch (InterruptedException e) {
                	e.printStackTrace();
                }
            } else if (this.introFrame < 25) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                	e.printStackTrace();
                }

                this.splashDone = true;
                sprite = null;
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }

            this.flushGraphics();
            // After step 24 this leaves introFrame at 25, which unlocks keyPressed.
            ++this.introFrame;
            System.out.println("--------------" + this.introFrame);
        }

        System.gc();
        // The intro hands over to the start menu, which is where keyPressed FIRE handling begins.
        this.startMenuOn = true;
        this.drawMenu();
    }

    /**
     * Fills the screen with the error image and flushes at once; loadGlobalHiScores calls it when
     * its store can't be opened or closed.
     */
    private void drawError() {
        try {
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(Image.createImage("/Images/error.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (IOException e) {
        	e.printStackTrace();
        }

        this.flushGraphics();
    }

    /**
     * Repaints the screen whose flag is set. Each sprite menu loads a sheet of 180 by 30 frames in
     * which frame 2k is row k plain and 2k + 1 is the same row highlighted. The branch paints
     * every row plain 40 pixels apart, and the shared block after the chain repaints the selected
     * row highlighted. About and credits defer to the midlet, and the two score views draw text
     * instead of rows.
     */
    private void drawMenu() {
        int selection = 0;
        Sprite sprite = null;
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.startMenuOn) {
            try {
                // Three rows, so for example a cursor of 59 selects row 2, the bottom one.
                selection = this.menuSelection % 3;
                if (this.useEnglish) {
                    sprite = new Sprite(Image.createImage("/Images/startmenu_en.png"), 180, 30);
                } else {
                    sprite = new Sprite(Image.createImage("/Images/startmenu.png"), 180, 30);
                }

                // The sprite is appended here and removed after the flush; the painting itself is
                // done directly with sprite.paint, not through the layer manager.
                this.layerManager.append(sprite);
                this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                sprite.setFrame(0);
                sprite.setPosition(this.menuX, this.menuY + 20);
                sprite.paint(this.graphics);
                sprite.setFrame(2);
                sprite.setPosition(this.menuX, this.menuY + 60);
                sprite.paint(this.graphics);
                sprite.setFrame(4);
                sprite.setPosition(this.menuX, this.menuY + 100);
                sprite.paint(this.graphics);
            } catch (IOException e) {
    			e.printStackTrace();
            }
        } else if (this.choiceMenuOn) {
            try {
                selection = this.menuSelection % 3;
                if (this.useEnglish) {
                    sprite = new Sprite(Image.createImage("/Images/Choice_en.png"), 180, 30);
                } else {
                    sprite = new Sprite(Image.createImage("/Images/Choice.png"), 180, 30);
                }

                this.layerManager.append(sprite);
                this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                sprite.setFrame(0);
                sprite.setPosition(this.menuX, this.menuY + 20);
                sprite.paint(this.graphics);
                sprite.setFrame(2);
                sprite.setPosition(this.menuX, this.menuY + 60);
                sprite.paint(this.graphics);
                sprite.setFrame(4);
                sprite.setPosition(this.menuX, this.menuY + 100);
                sprite.paint(this.graphics);
            } catch (IOException e) {
    			e.printStackTrace();
            }
        } else if (this.multiplayerMenuOn) {
            try {
                selection = this.menuSelection % 3;
                if (this.useEnglish) {
                    sprite = new Sprite(Image.createImage("/Images/Multiplayer_en.png"), 180, 30);
                } else {
                    sprite = new Sprite(Image.createImage("/Images/Multiplayer.png"), 180, 30);
                }

                this.layerManager.append(sprite);
                this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                sprite.setFrame(0);
                sprite.setPosition(this.menuX, this.menuY + 20);
                sprite.paint(this.graphics);
                sprite.setFrame(2);
                sprite.setPosition(this.menuX, this.menuY + 60);
                sprite.paint(this.graphics);
                sprite.setFrame(4);
                sprite.setPosition(this.menuX, this.menuY + 100);
                sprite.paint(this.graphics);
            } catch (IOException e) {
    			e.printStackTrace();
            }
        } else if (this.singlePlayerMenuOn) {
            // Must run before the row count is chosen, because it sets hasSavedStates.
            this.loadSavedStates();

            try {
                // a saved game adds a "continue" entry above the regular items
                if (this.hasSavedStates) {
                    // The count must match the one keyPressed uses for this menu; both read the
                    // same hasSavedStates.
                    selection = this.menuSelection % 5;
                } else {
                    selection = this.menuSelection % 4;
                }

                System.out.println("rrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr");
                if (this.useEnglish) {
                    sprite = new Sprite(Image.createImage("/Images/singleplayer_en.png"), 180, 30);
                } else {
                    sprite = new Sprite(Image.createImage("/Images/singleplayer.png"), 180, 30);
                }

                this.layerManager.append(sprite);
                this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // The saved-game row sits 20 pixels above the block's top edge, using frames 8 and
                // 9.
                if (this.hasSavedStates) {
                    sprite.setFrame(8);
                    sprite.setPosition(this.menuX, this.menuY - 20);
                    sprite.paint(this.graphics);
                }

                sprite.setFrame(0);
                sprite.setPosition(this.menuX, this.menuY + 20);
                sprite.paint(this.graphics);
                sprite.setFrame(2);
                sprite.setPosition(this.menuX, this.menuY + 60);
                sprite.paint(this.graphics);
                sprite.setFrame(4);
                sprite.setPosition(this.menuX, this.menuY + 100);
                sprite.paint(this.graphics);
                // A fourth row at menuY + 140 using frames 6 and 7, reached as selection 3.
                sprite.setFrame(6);
                sprite.setPosition(this.menuX, this.menuY + 140);
                sprite.paint(this.graphics);
            } catch (IOException e) {
    			e.printStackTrace();
            }
        } else if (this.highScoreMenuOn) {
            try {
                selection = this.menuSelection % 3;
                if (this.useEnglish) {
                    sprite = new Sprite(Image.createImage("/Images/highScoreMenu_en.png"), 180, 30);
                } else {
                    sprite = new Sprite(Image.createImage("/Images/highScoreMenu.png"), 180, 30);
                }

                this.layerManager.append(sprite);
                this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                sprite.setFrame(0);
                sprite.setPosition(this.menuX, this.menuY + 20);
                sprite.paint(this.graphics);
                sprite.setFrame(2);
                sprite.setPosition(this.menuX, this.menuY + 60);
                sprite.paint(this.graphics);
                sprite.setFrame(4);
                sprite.setPosition(this.menuX, this.menuY + 100);
                sprite.paint(this.graphics);
            } catch (IOException e) {
    			e.printStackTrace();
            }
        } else if (this.hardModeMenuOn) {
            try {
                selection = this.menuSelection % 3;
                if (this.useEnglish) {
                    sprite = new Sprite(Image.createImage("/Images/hardnes_en.png"), 180, 30);
                } else {
                    sprite = new Sprite(Image.createImage("/Images/hardnes.png"), 180, 30);
                }

                this.layerManager.append(sprite);
                this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                sprite.setFrame(0);
                sprite.setPosition(this.menuX, this.menuY + 20);
                sprite.paint(this.graphics);
                sprite.setFrame(2);
                sprite.setPosition(this.menuX, this.menuY + 60);
                sprite.paint(this.graphics);
                sprite.setFrame(4);
                sprite.setPosition(this.menuX, this.menuY + 100);
                sprite.paint(this.graphics);
            } catch (IOException e) {
    			e.printStackTrace();
            }
        } else if (this.serverMenuOn) {
            try {
                selection = this.menuSelection % 3;
                if (this.useEnglish) {
                    sprite = new Sprite(Image.createImage("/Images/sever_en.png"), 180, 30);
                } else {
                    sprite = new Sprite(Image.createImage("/Images/sever.png"), 180, 30);
                }

                this.layerManager.append(sprite);
                this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                sprite.setFrame(0);
                sprite.setPosition(this.menuX, this.menuY + 20);
                sprite.paint(this.graphics);
                sprite.setFrame(2);
                sprite.setPosition(this.menuX, this.menuY + 60);
                sprite.paint(this.graphics);
                sprite.setFrame(4);
                sprite.setPosition(this.menuX, this.menuY + 100);
                sprite.paint(this.graphics);
            } catch (Exception e) {
    			e.printStackTrace();
            }
        } else if (this.aboutScreenOn) {
            // About and credits screens are shown by the midlet, with false and true telling them
            // apart; these flags also skip the highlight step below.
            this.midlet.showCredits(false);
        } else if (this.creditsScreenOn) {
            this.midlet.showCredits(true);
        } else if (this.highScoresViewOn) {
            // Reads the five local scores into hiScores, which the loop below prints in white.
            this.loadHiScores();

            try {
                this.graphics.setColor(255, 255, 255);
                this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } catch (IOException e) {
    			e.printStackTrace();
            }

            for(int row = 0; row < 5; ++row) {
                // The five scores land at y = 50 to 110.
                this.graphics.drawString(Integer.toString(this.hiScores[row]), this.screenWidth / 2, 50 + row * 15, Graphics.HCENTER | Graphics.TOP);
            }

            // The array is rebuilt on each visit, so it is released once it has been drawn.
            this.hiScores = null;
            System.gc();
        } else if (this.globalHighScoresViewOn) {
            try {
                // On failure loadGlobalHiScores has already drawn the error image, and this branch
                // then draws the background and a message over it.
                if (this.loadGlobalHiScores()) {
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                    // Slot 0 is skipped; slots 1 to 10 land at y = 50 to 185 in 15-pixel steps.
                    // Slots past the last record hold empty strings, so short lists print blank
                    // rows.
                    for(int row = 1; row < 11; ++row) {
                        this.graphics.drawString(this.globalHiScores[row], this.screenWidth / 2, 35 + row * 15, Graphics.HCENTER | Graphics.TOP);
                    }

                    this.flushGraphics();
                    this.globalHiScores = null;
                    System.gc();
                } else {
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.drawImage(Image.createImage("/Images/taxi_ORG2.png"), this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    // Anchor 0 is read by MIDP as TOP and LEFT, so the text starts at the menu
                    // block's corner.
                    this.graphics.drawString("Can't load High Score", this.menuX, this.menuY, 0);
                }
            } catch (IOException e) {
    			e.printStackTrace();
            }
        }

        // highlight the selected entry on every screen that is a sprite menu
        if (!this.aboutScreenOn & !this.creditsScreenOn & !this.highScoresViewOn & !this.globalHighScoresViewOn) {
            // Selections 0 to 3 repaint rows at menuY + 20 to + 140 with odd frames 1, 3, 5 and 7;
            // selection 4 is the saved-game row at menuY - 20. Only the single-player menu with a
            // save uses modulo 5, so only it reaches case 4.
            switch (selection) {
                case 0:
                    sprite.setFrame(1);
                    sprite.setPosition(this.menuX, this.menuY + 20);
                    sprite.paint(this.graphics);
                    break;
                case 1:
                    sprite.setFrame(3);
                    sprite.setPosition(this.menuX, this.menuY + 60);
                    sprite.paint(this.graphics);
                    break;
                case 2:
                    sprite.setFrame(5);
                    sprite.setPosition(this.menuX, this.menuY + 100);
                    sprite.paint(this.graphics);
                    break;
                case 3:
                    sprite.setFrame(7);
                    sprite.setPosition(this.menuX, this.menuY + 140);
                    sprite.paint(this.graphics);
                    break;
                case 4:
                    sprite.setFrame(9);
                    sprite.setPosition(this.menuX, this.menuY - 20);
                    sprite.paint(this.graphics);
            }
        }

        this.flushGraphics();
        // Same condition as the highlight, so the sprite is removed only on screens that created
        // one.
        if (!this.aboutScreenOn & !this.creditsScreenOn & !this.highScoresViewOn & !this.globalHighScoresViewOn) {
            this.layerManager.remove(sprite);
        }

        System.gc();
    }

    /**
     * Lets the midlet return the canvas to a given screen. All flags are cleared and then the one
     * for codes 0 to 8 is set. Code 9 leaves every flag off and skips the redraw.
     */
    public final void setMenu(int menu) {
        System.out.println("valeu of x =" + menu);
        this.choiceMenuOn = false;
        this.multiplayerMenuOn = false;
        this.aboutScreenOn = false;
        this.creditsScreenOn = false;
        this.startMenuOn = false;
        this.highScoreMenuOn = false;
        this.singlePlayerMenuOn = false;
        this.highScoresViewOn = false;
        this.globalHighScoresViewOn = false;
        this.unusedFlag = false;
        this.serverMenuOn = false;
        this.hardModeMenuOn = false;
        switch (menu) {
            case 0:
                this.choiceMenuOn = true;
                break;
            case 1:
                this.multiplayerMenuOn = true;
                break;
            case 2:
                this.aboutScreenOn = true;
                break;
            case 3:
                this.creditsScreenOn = true;
                break;
            case 4:
                this.startMenuOn = true;
                break;
            case 5:
                this.highScoreMenuOn = true;
                break;
            case 6:
                this.singlePlayerMenuOn = true;
                break;
            case 7:
                this.highScoresViewOn = true;
                break;
            case 8:
                this.globalHighScoresViewOn = true;
        }

        // Code 9 is the only value that skips drawMenu.
        if (menu != 9) {
            this.drawMenu();
        }

    }

    /**
     * Handles UP, DOWN and FIRE once the intro has finished. UP and DOWN move menuSelection and
     * redraw the screen. FIRE reads the selected row, clears the current flag, sets the next
     * screen or calls the midlet, then resets the cursor to 0.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        System.out.println(gameAction + "   " + keyCode);
        if (this.introFrame > 24) {
            if (gameAction == UP) {
                // Moving up from 0 jumps to 60 and then to 59, so with three rows the cursor lands
                // on row 2, the bottom one.
                if (this.menuSelection == 0) {
                    this.menuSelection = 60;
                }

                --this.menuSelection;
                if (this.menuSelection <= 60) {
                    this.drawMenu();
                }

                System.out.println("-------------------------------" + this.menuSelection);
            } else if (gameAction == DOWN) {
                // Moving down from 60 restarts at 0 and becomes 1; 60 % 3 is 0 and 1 % 3 is 1, so
                // the row order holds across the wrap.
                if (this.menuSelection == 60) {
                    this.menuSelection = 0;
                }

                ++this.menuSelection;
                if (this.menuSelection <= 60) {
                    this.drawMenu();
                }

                System.out.println("-------------------------------" + this.menuSelection);
            } else if (gameAction == FIRE) {
                // The row chosen is always taken modulo the same count drawMenu used for this
                // screen, so the highlighted row and the action agree.
                if (this.startMenuOn) {
                    this.startMenuOn = false;
                    switch (this.menuSelection % 3) {
                        case 0:
                            this.choiceMenuOn = true;
                            break;
                        case 1:
                            this.creditsScreenOn = true;
                            break;
                        // Exit: clears all fields, calls exitGame and returns early, so the
                        // closing redraw never runs on the nulled graphics.
                        case 2:
                            this.menuSelection = 100;
                            this.graphics = null;
                            this.layerManager = null;
                            this.splashDone = false;
                            this.choiceMenuOn = false;
                            this.multiplayerMenuOn = false;
                            this.aboutScreenOn = false;
                            this.globalHighScoresViewOn = false;
                            this.creditsScreenOn = false;
                            this.startMenuOn = false;
                            this.highScoreMenuOn = false;
                            this.singlePlayerMenuOn = false;
                            this.unusedFlag = false;
                            this.serverMenuOn = false;
                            this.highScoresViewOn = false;
                            this.hardModeMenuOn = false;
                            this.introFrame = 0;
                            this.menuSelection = 0;
                            this.menuX = 0;
                            this.menuY = 0;
                            this.hasSavedStates = false;
                            this.savedStates = null;
                            this.unusedCounter = 0;
                            this.unusedIndex = 0;
                            this.unusedOffset = 0;
                            this.unusedLimit = 0;
                            this.unusedTimer = 0;
                            this.unusedLevel = 0;
                            this.unusedScore = 0;
                            this.unusedLives = 0;
                            this.unusedSpeed = 0;
                            this.hiScores = null;
                            this.globalHiScores = null;
                            this.hotPursuit = false;
                            System.gc();
                            this.midlet.exitGame();
                            this.midlet = null;
                            System.gc();
                            return;
                    }
                } else if (this.choiceMenuOn) {
                    this.choiceMenuOn = false;
                    switch (this.menuSelection % 3) {
                        case 0:
                            this.singlePlayerMenuOn = true;
                            break;
                        case 1:
                            this.multiplayerMenuOn = true;
                            break;
                        case 2:
                            this.startMenuOn = true;
                    }
                } else if (this.singlePlayerMenuOn) {
                    // The row count depends on hasSavedStates, which loadSavedStates set during
                    // the last drawMenu of this screen.
                    this.singlePlayerMenuOn = false;
                    int optionCount;
                    if (this.hasSavedStates) {
                        optionCount = 5;
                    } else {
                        optionCount = 4;
                    }

                    switch (this.menuSelection % optionCount) {
                        case 0:
                            // Starting a new game deletes SavedStates first; a missing store
                            // throws and the error is ignored.
                            try {
                                RecordStore.deleteRecordStore("SavedStates");
                                System.err.println("--------------------------------------!");
                            } catch (Exception e) {
                            }

                            // Control passes to the midlet's vehicle selection, and the 100 marker
                            // stops this canvas from redrawing over it.
                            this.midlet.vehicleSelect();
                            this.menuSelection = 100;
                            break;
                        case 1:
                            this.highScoreMenuOn = true;
                            break;
                        case 2:
                            this.aboutScreenOn = true;
                            break;
                        case 3:
                            this.choiceMenuOn = true;
                            break;
                        case 4:
                            // The saved-game row sets the 100 marker, so this canvas is not
                            // redrawn.
                            this.menuSelection = 100;
                            System.out.println("single player 9999999999999999999999**********************");
                    }
                } else if (this.multiplayerMenuOn) {
                    this.multiplayerMenuOn = false;
                    switch (this.menuSelection % 3) {
                        case 0:
                            this.serverMenuOn = true;
                            System.out.println("you are connected as sever");
                            break;
                        case 1:
                            // Client mode is started by the midlet, and the 100 marker again
                            // suppresses the redraw.
                            this.midlet.callClient();
                            this.menuSelection = 100;
                            System.out.println("your are the client");
                            break;
                        case 2:
                            this.choiceMenuOn = true;
                    }
                } else if (this.highScoreMenuOn) {
                    this.highScoreMenuOn = false;
                    // Row 0 opens the local score view, row 1 the global view, and row 2 goes back
                    // to the single-player menu.
                    switch (this.menuSelection % 3) {
                        case 0:
                            this.highScoresViewOn = true;
                            System.out.println("internet error");
                            break;
                        case 1:
                            this.globalHighScoresViewOn = true;
                            System.out.println("error");
                            break;
                        case 2:
                            this.singlePlayerMenuOn = true;
                    }
                } else if (this.creditsScreenOn) {
                    this.creditsScreenOn = false;
                    this.startMenuOn = true;
                } else if (this.aboutScreenOn) {
                    this.aboutScreenOn = false;
                    this.singlePlayerMenuOn = true;
                } else if (this.highScoresViewOn) {
                    this.highScoresViewOn = false;
                    this.highScoreMenuOn = true;
                } else if (this.globalHighScoresViewOn) {
                    this.globalHighScoresViewOn = false;
                    this.highScoreMenuOn = true;
                } else if (this.serverMenuOn) {
                    this.serverMenuOn = false;
                    // The first two rows differ only in the hotPursuit value, which is handed on
                    // through the hard-mode menu.
                    switch (this.menuSelection % 3) {
                        case 0:
                            this.hotPursuit = true;
                            this.hardModeMenuOn = true;
                            break;
                        case 1:
                            this.hotPursuit = false;
                            this.hardModeMenuOn = true;
                            break;
                        case 2:
                            this.multiplayerMenuOn = true;
                    }
                } else if (this.hardModeMenuOn) {
                    this.hardModeMenuOn = false;
                    // The row chosen in the hard-mode menu, 0 to 2, is passed straight to
                    // callServer along with hotPursuit.
                    this.midlet.callServer(this.hotPursuit, this.menuSelection % 3);
                    System.out.println(this.menuSelection % 3);
                    // Control has passed to the server call, so the marker keeps the canvas from
                    // redrawing.
                    this.menuSelection = 100;
                }

                // a selection of 100 marks that control left this canvas, so nothing is redrawn
                if (this.menuSelection < 61) {
                    this.menuSelection = 0;
                    this.drawMenu();
                } else {
                    this.menuSelection = 0;
                }
            }

        }
    }

    /**
     * Opens SavedStates without creating it, so a missing store throws, leaves store null and
     * clears hasSavedStates. Otherwise each record is read as decimal text; for example, the 4
     * bytes "1250" become 1250 at index recordId - 1. An unparsable record or a tenth record ends
     * the loop through the catch and keeps the values read so far. hasSavedStates is set true
     * whenever the store opened, even if reading failed.
     */
    private void loadSavedStates() {
        this.hasSavedStates = false;
        this.savedStates = new int[9];
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("SavedStates", false);
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                byte[] buffer = new byte[8];

                for(int recordId = 1; recordId <= store.getNumRecords(); ++recordId) {
                    // The buffer starts at 8 bytes and grows only when a record is larger, so it
                    // is reused across records.
                    if (store.getRecordSize(recordId) > buffer.length) {
                        buffer = new byte[store.getRecordSize(recordId)];
                    }

                    // getRecord returns the number of bytes copied, and only those bytes are
                    // decoded.
                    int length = store.getRecord(recordId, buffer, 0);
                    this.savedStates[recordId - 1] = Integer.parseInt(new String(buffer, 0, length));
                }
            } catch (Exception e) {
                System.err.println("Failed reading SavedStates!");
            }

            try {
                store.closeRecordStore();
            } catch (Exception e) {
                System.err.println("Failed closing SavedStates record store!");
            }

            this.hasSavedStates = true;
        } else {
            this.hasSavedStates = false;
        }
    }

    /**
     * Loads up to five scores from HiScores with the same per-record decimal parsing as
     * loadSavedStates. A missing store leaves all five at 0. A successful close returns at once; a
     * failed close logs and falls through with whatever was read.
     */
    private void loadHiScores() {
        RecordStore store = null;
        this.hiScores = new int[5];

        try {
            store = RecordStore.openRecordStore("HiScores", false);
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                byte[] buffer = new byte[8];

                for(int recordId = 1; recordId <= store.getNumRecords(); ++recordId) {
                    if (store.getRecordSize(recordId) > buffer.length) {
                        buffer = new byte[store.getRecordSize(recordId)];
                    }

                    int length = store.getRecord(recordId, buffer, 0);
                    this.hiScores[recordId - 1] = Integer.parseInt(new String(buffer, 0, length));
                }
            } catch (Exception e) {
                System.err.println("Failed reading hi scores!");
            }

            try {
                store.closeRecordStore();
                return;
            } catch (Exception e) {
                System.err.println("Failed closing hi score record store!");
            }
        } else {
            for(int index = 0; index < 5; ++index) {
                this.hiScores[index] = 0;
            }

        }
    }

    /**
     * Loads the global score texts from the store named GloableHiScores, which is the same name
     * saveGlobalHiScores writes. It returns true only if every record was read and the remaining
     * slots up to 100 were padded with empty strings. A missing store draws the error image and
     * returns false. More than 100 records would overflow the array and also leave the result
     * false.
     */
    private boolean loadGlobalHiScores() {
        RecordStore store = null;
        this.globalHiScores = new String[100];
        boolean loaded = false;

        try {
            store = RecordStore.openRecordStore("GloableHiScores", false);
        } catch (Exception e) {
            this.drawError();
            System.out.println("pssa=======================me");
        }

        if (store != null) {
            try {
                byte[] buffer = new byte[8];

                for(int recordId = 1; recordId <= store.getNumRecords(); ++recordId) {
                    if (store.getRecordSize(recordId) > buffer.length) {
                        buffer = new byte[store.getRecordSize(recordId)];
                    }

                    int length = store.getRecord(recordId, buffer, 0);
                    // Records are kept as raw text, not parsed, so any label a score line carries
                    // is shown as it is.
                    this.globalHiScores[recordId - 1] = new String(buffer, 0, length);
                }

                // Padding runs from the record count to 99, so drawMenu's rows 1 to 10 are never
                // null after a successful load.
                for(int index = store.getNumRecords(); index < 100; ++index) {
                    this.globalHiScores[index] = "";
                }

                loaded = true;
            } catch (Exception e) {
                System.err.println("Failed reading hi scores!");
            }

            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // A failed close draws the error image but leaves loaded as it was, so the scores
                // may still be drawn over that image.
                this.drawError();
                System.out.println("pssa=======================me1");
            }
        } else {
            this.drawError();
            System.out.println("pssa=======================me2");
        }

        return loaded;
    }

    /**
     * Replaces the global store with the first count entries of scores, where count must not
     * exceed scores.length. The old store is deleted first, so new record ids restart at 1 and
     * entry i becomes record i + 1. loadGlobalHiScores puts that record back at index i, and since
     * drawMenu skips index 0, scores[0] is never shown. Text is encoded with getBytes and decoded
     * with new String, both using the platform default encoding.
     */
    public static void saveGlobalHiScores(String[] scores, int count) {
        try {
            // Deleting a store that doesn't exist throws, and that case is ignored.
            RecordStore.deleteRecordStore("GloableHiScores");
        } catch (Exception e) {
        }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("GloableHiScores", true);
        } catch (Exception e) {
            System.err.println("Failed creating hi score record store!");
        }

        // Each write is tried on its own, so one failed addRecord is logged and the remaining
        // entries are still written.
        for(int index = 0; index < count; ++index) {
            byte[] bytes = scores[index].getBytes();

            try {
                store.addRecord(bytes, 0, bytes.length);
            } catch (Exception e) {
                System.err.println("Failed writing hi scores!");
            }
        }

        try {
            store.closeRecordStore();
        } catch (Exception e) {
            System.err.println("Failed closing hi score record store!");
		}
	}
}

/*
 * Shows an area-selection screen over a rendered 3D scene. initScene loads the world from an M3G
 * file, sets its background and three area overlay images, then starts a thread running run. That
 * loop renders the world, draws the current area image on top, and flushes about every 100 ms.
 * keyPressed moves the selection on LEFT or RIGHT and blocks further moves until the loop has
 * applied the change. FIRE stops the loop and passes selection % 3 to the midlet according to
 * mode.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.World;

public final class SceneCanvas extends GameCanvas implements Runnable {
	private World world;
	private Graphics3D graphics3D;
	private Display display;
	private Font font;
	/**
	 * The selection is always 0, 1 or 2.
	 */
	private int selection = 0;
	/**
	 * Cleared by a key press and set again by the render loop, so each frame applies at most one
	 * selection step.
	 */
	private boolean canSelect = true;
	private Image currentImage;
	private Image area1Image;
	private Image area2Image;
	private Image area3Image;
	private boolean selectionChanged = false;
	private RunMidlet midlet;
	private boolean stopped = false;
	private String mode = "";

	public SceneCanvas(RunMidlet midlet, Display display, String mode) {
		// Passing false keeps key events flowing to keyPressed.
		super(false);
		this.display = display;
		this.midlet = midlet;
		this.mode = mode;
	}

	/**
	 * Must be called once, before anything else, because it makes the canvas current, loads every
	 * resource and starts the render thread.
	 */
	public final void initScene() {
		display.setCurrent(this);
		this.setFullScreenMode(true);
		try {
			this.world = (World) Loader.load("/Images/box.m3g")[0];
			// Removes the node with user ID 11 from the loaded world.
			this.world.removeChild((Mesh) this.world.find(11));
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Background background = new Background();
		Image2D image2D = loadImage2D("/Images/back1.png");
		if (image2D != null) {
			background.setImage(image2D);
		} else {
			// Falls back to a solid colour when back1.png can't be loaded as an Image2D.
			background.setColor(0xBFFE);
		}
		this.world.setBackground(background);
		try {
			this.area1Image = Image.createImage("/Images/area1.png");
			this.area3Image = Image.createImage("/Images/area3.png");
			this.area2Image = Image.createImage("/Images/area2.png");
		} catch (IOException iOException) {
			iOException.printStackTrace();
		}
		// Matches the initial selection of 0.
		this.currentImage = this.area1Image;
		System.gc();
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		Graphics graphics = this.getGraphics();
		while (!this.stopped) {
			if (this.selectionChanged) {
				this.selectionChanged = false;
				// Selection 0 shows area1, 1 shows area2 and 2 shows area3.
				switch (this.selection % 3) {
					case 0: {
						this.currentImage = this.area1Image;
						this.canSelect = true;
						break;
					}
					case 1: {
						this.canSelect = true;
						this.currentImage = this.area2Image;
						break;
					}
					case 2: {
						this.canSelect = true;
						this.currentImage = this.area3Image;
					}
				}
			}
			graphics.setFont(this.font);
			try {
				// The target is bound for each frame and released in finally, so the Graphics is
				// freed even when rendering throws.
				this.graphics3D = Graphics3D.getInstance();
				this.graphics3D.bindTarget(graphics, true, Graphics3D.ANTIALIAS | Graphics3D.DITHER | Graphics3D.TRUE_COLOR);
				this.graphics3D.render(this.world);
			} catch (Exception exception) {
				exception.printStackTrace();
				System.err.println("Error in render loop ");
			} finally {
				this.graphics3D.releaseTarget();
			}
			graphics.setColor(0xFF0000);
			// Drawn after the 3D target is released, so the area image sits on top of the scene.
			graphics.drawImage(this.currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.flushGraphics();
			try {
				Thread.sleep(100);
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
		}
		// References are dropped so the next screen can reclaim the memory.
		this.world = null;
		this.graphics3D = null;
		this.font = null;
		this.currentImage = null;
		this.area1Image = null;
		this.area2Image = null;
		this.area3Image = null;
	}

	private static Image2D loadImage2D(String path) {
		Image2D image2D = null;
		try {
			image2D = (Image2D) Loader.load(path)[0];
		} catch (Exception exception) {
			System.out.println("Cannot make image from " + path);
		}
		// Returns null when loading fails, which initScene takes as the cue to use the solid
		// colour.
		return image2D;
	}

	public final void keyPressed(int keyCode) {
		int gameAction = this.getGameAction(keyCode);
		System.out.println(gameAction + "   " + keyCode);
		if (this.canSelect && gameAction == RIGHT) {
			// selection runs from 0 to 2, wrapping to 0, and is reduced modulo 3 wherever an area
			// is picked.
			this.selection = this.selection <= 1 ? this.selection + 1 : 0;
			this.canSelect = false;
			this.selectionChanged = true;
			return;
		}
		if (this.canSelect && gameAction == LEFT) {
			// LEFT steps down and wraps 0 to 2.
			this.selection = this.selection <= 0 ? 2 : this.selection - 1;
			this.canSelect = false;
			this.selectionChanged = true;
			return;
		}
		if (gameAction == LEFT) return;
		if (gameAction == 64) return;
		if (gameAction != FIRE) return;
		System.out.println("fire  press");
		// Ends the render loop after its current frame, which then drops the references.
		this.stopped = true;
		System.gc();
		System.out.println("kkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk" + this.selection % 3);
		// "single" starts a local game, while "cm" and "hpsm" both go to callMultiplayerServer
		// with the same area index.
		if (this.mode.equals("single")) {
			this.midlet.startGame(this.selection % 3);
			return;
		}
		if (this.mode.equals("cm")) {
			this.midlet.callMultiplayerServer(this.selection % 3, this.mode);
			return;
		}
		if (!this.mode.equals("hpsm")) return;
		this.midlet.callMultiplayerServer(this.selection % 3, this.mode);
	}
}

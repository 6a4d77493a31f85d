import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
* This class displays a GameOver screen which contains information about the final
* score.
*/
public final class GameOverCanvas extends GameCanvas
{

    private Image gameOverImage;
    private int score;


    /**
     * ending 1, 2 and 3 each choose an image; any other value loads none. menu 1 adds the submit
     * prompt. The whole screen is drawn once, here in the constructor.
     */
    public GameOverCanvas(final int score, final int ending, final int menu)
    {
        super(false);
        this.score = score;
        // Drawing goes into the GameCanvas off-screen buffer and appears only when flushGraphics
        // is called.
        final Graphics g = getGraphics();  // gain access to graphics in GameCanvas
        try
        {
            if(ending == 1){ // jail
	            if(gameOverImage == null)
	            {
	                gameOverImage = Image.createImage("/Images/jail.png");
	            }
            }else if ( ending == 2){ // lowOil
	            if(gameOverImage == null)
	            {
	                gameOverImage = Image.createImage("/Images/low_oil.png");
	            }
            }else if ( ending == 3){ // high-speed-crash
	            System.gc();
	            if(gameOverImage == null)
	            {
	                gameOverImage = Image.createImage("/Images/crash2.png");
	            }
	        }
        } catch(IOException e)
        {
            System.err.println("Error loading image in help class" + e.getMessage());
        }

        g.setColor(0, 0, 0); // black color
        g.fillRect(0, 0, getWidth(), getHeight()); // fill the entire canvas
        g.setColor(255, 255, 255);
        if (gameOverImage != null) { // none for another type, or when the load failed
            g.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                               Font.SIZE_LARGE));
        g.drawString("GAME OVER", 10, 25, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                               Font.SIZE_SMALL));
        g.drawString("Your score : " + this.score, 10, 50,
                     Graphics.TOP | Graphics.LEFT);
        if(menu ==1){
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                               Font.SIZE_SMALL));
        g.drawString("Do you want to submit your Score", 10, 70,
                     Graphics.TOP | Graphics.LEFT);
        }
        this.flushGraphics();
        // The flushed buffer already holds the pixels, so the image is no longer needed.
        gameOverImage = null;  //Set image to null to allow for Garbage collection

    }

}

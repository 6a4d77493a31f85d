/*
 * Builds a one-time score screen entirely in its constructor: a black background, a centred image,
 * a large "Next -Area" label for gameArea 0, 1 or 2, and the score below in a small font, then
 * flushed to the display.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ScoreCanvas extends GameCanvas{
	
	private Image background;
	private int score;
	
	public ScoreCanvas(int score, int gameArea){
		super(false);
		this.score = score;
			
		Graphics g = getGraphics();
		int yPosition;
		int xPosition;
		
		
		if(background == null){
			
			try{
				background = Image.createImage("/Images/taxi_ORG2.png");
			}catch(IOException ex){
				
			}
		}
	
			xPosition = getWidth();
			yPosition = getHeight();
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, xPosition, yPosition);
			g.drawImage(background, xPosition/2, yPosition/2,
					Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(0xFFFFFF);
			Font font = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			g.setFont(font);
			// gameArea is zero-based, so 0 shows "Area 1"; any other value draws no label.
			if(gameArea==0)
			{
				g.drawString("Next -Area 1", 10, 25,
				Graphics.TOP | Graphics.LEFT);
			}
			else if(gameArea==1)
			{
				g.drawString("Next -Area 2", 10, 25,
				Graphics.TOP | Graphics.LEFT);
			}
			else if(gameArea==2)
			{
				g.drawString("Next -Area 3", 10, 25,
				Graphics.TOP | Graphics.LEFT);
			}
			
			font = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			g.setFont(font);
			g.drawString("Your score : " + this.score, 10, 50,
					Graphics.TOP | Graphics.LEFT);
			flushGraphics();
			
			// The picture is already in the off-screen buffer, so the image reference is dropped.
			background = null;

	}
}

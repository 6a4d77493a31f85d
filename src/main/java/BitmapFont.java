/*
 * Draws text from PNG glyph strips. The constructor sets per-glyph advance widths and loads eight
 * strips: large and small, yellow and white, letters and digits. drawText picks a pair of strips
 * by fontSet, clips to one glyph cell, shifts the strip so that glyph falls in the cell, then
 * moves the pen right by the glyph's advance. Only '0'-'9' and 'a'-'z' map to table entries, and a
 * space moves the pen 5 pixels without drawing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
	private Image largeLetters;
	private Image smallYellowLetters;
	private Image largeYellowDigits;
	private Image smallYellowDigits;
	/**
	 * Advance widths in pixels, indexed by letter minus 'a'. Sets 1 to 4 add 1 pixel of spacing to
	 * each advance.
	 */
	private short[] largeLetterAdvances = new short [26];
	private short[] largeDigitAdvances = new short [10];
	private short[] smallLetterAdvances;
	private short[] smallDigitAdvances;
	private Image largeWhiteLetters;
	private Image largeWhiteDigits;
	private Image smallWhiteLetters;
	private Image smallWhiteDigits;

	BitmapFont() {
		// Large letters.
		int n = 0;
		// Every letter defaults to 14, and the lines below override the narrow and wide ones.
		while (n < 26) {
			this.largeLetterAdvances[n] = 14;
			++n;
		}
		// Index 8 is 'i' (6), indices 9 and 11 are 'j' and 'l' (12), and indices 12 and 22 are 'm'
		// and 'w' (17).
		this.largeLetterAdvances[8] = 6;
		this.largeLetterAdvances[11] = (this.largeLetterAdvances[9] = 12);
		this.largeLetterAdvances[22] = (this.largeLetterAdvances[12] = 17);

		// Large digits.
		n = 0;
		while (n < 10) {
			largeDigitAdvances[n] = 14;
			++n;
		}
		// The digit '1' is narrowed to 8 and '7' to 12. All other digits keep 14.
		largeDigitAdvances[1] = 8;
		largeDigitAdvances[7] = 12;

		// Small letters.
		this.smallLetterAdvances = new short [26];
		smallDigitAdvances = new short [10];
		n = 0;
		while (n < 26) {
			this.smallLetterAdvances[n] = 12;
			++n;
		}
		// The small set has the same exceptions with smaller widths: 'i' is 8, 'j' and 'l' are 11,
		// 'm' and 'w' are 14.
		this.smallLetterAdvances[8] = 8;
		this.smallLetterAdvances[11] = (this.smallLetterAdvances[9] = 11);
		this.smallLetterAdvances[22] = (this.smallLetterAdvances[12] = 14);

		// Small digits.
		n = 0;
		while (n < 10) {
			smallDigitAdvances[n] = 12;
			++n;
		}
		smallDigitAdvances[1] = 9;
		smallDigitAdvances[7] = 11;

		// If a load throws IOException, the strips after it are not loaded and stay null.
		try {
			this.largeLetters = Image.createImage("/Images/font/lg_le.png");
			this.smallYellowLetters = Image.createImage("/Images/font/sm_le_ye.png");
			this.largeYellowDigits = Image.createImage("/Images/font/lg_nu_ye.png");
			this.smallYellowDigits = Image.createImage("/Images/font/sm_nu_ye.png");
			this.largeWhiteLetters = Image.createImage("/Images/font/lg_le_we.png");
			this.largeWhiteDigits = Image.createImage("/Images/font/lg_nu_we.png");
			this.smallWhiteLetters = Image.createImage("/Images/font/sm_le_we.png");
			this.smallWhiteDigits = Image.createImage("/Images/font/sm_nu_we.png");
		} catch (IOException iOException) {
		}
	}

	// Glyphs are stacked vertically in each strip; the clip rectangle selects one glyph.
	final void drawText(int fontSet, String message, Graphics g, int x, int y) {
		// curPos is the pen x, held as a short. The Graphics clip is left set to the last glyph
		// cell, so a caller that draws afterwards must reset it.
		short curPos = (short) x;
		int n;
		char character;
		int currentY;
		short currentX;
		// Set 1 uses the yellow digit strip and the lg_le letter strip, with a 17x15 cell and a
		// 15-pixel stride in the strip. A fontSet outside 1 to 6 draws nothing.
		if (fontSet == 1) {
			n = 0;
			while (n < message.length()) {
				if ((character = message.charAt(n)) != ' ') {
					int index;
					int advance;
					currentY = y;
					currentX = curPos;
					// Any character up to '`' is treated as a digit, so '7' gives index 7. A
					// letter is indexed from 'a', so 'c' gives 2 and is drawn with the strip at y
					// - 30.
					if (character <= '`') {
						index = character - '0';
						// The clip is one glyph cell. Shifting the strip up by index * 15 puts
						// that glyph in the cell, e.g. '3' draws the strip at y - 45.
						g.setClip(currentX, currentY, 17, 15);
						g.drawImage(this.largeYellowDigits, currentX, currentY - index * 15, Graphics.TOP | Graphics.LEFT);
						advance = this.largeDigitAdvances[index];
					} else {
						index = character - 'a';
						g.setClip(currentX, currentY, 17, 15);
						g.drawImage(this.largeLetters, currentX, currentY - index * 15, Graphics.TOP | Graphics.LEFT);
						advance = this.largeLetterAdvances[index];
					}
					// The next glyph starts after the advance plus a 1-pixel gap. For example, 'i'
					// drawn at x = 10 moves the pen to 10 + 6 + 1 = 17.
					curPos = (short) (currentX + (advance + 1));
				} else {
					curPos = (short) (curPos + 5);
				}
				++n;
			}
			return;
		}
		// Set 2 matches set 1 but uses the large white strips.
		if (fontSet == 2) {
			n = 0;
			while (n < message.length()) {
				if ((character = message.charAt(n)) != ' ') {
					int index;
					int advance;
					currentY = y;
					currentX = curPos;
					if (character <= '`') {
						index = character - '0';
						g.setClip(currentX, currentY, 17, 15);
						g.drawImage(this.largeWhiteDigits, currentX, currentY - index * 15, Graphics.TOP | Graphics.LEFT);
						advance = this.largeDigitAdvances[index];
					} else {
						index = character - 'a';
						g.setClip(currentX, currentY, 17, 15);
						g.drawImage(this.largeWhiteLetters, currentX, currentY - index * 15, Graphics.TOP | Graphics.LEFT);
						advance = this.largeLetterAdvances[index];
					}
					curPos = (short) (currentX + (advance + 1));
				} else {
					curPos = (short) (curPos + 5);
				}
				++n;
			}
			return;
		}
		// Set 3 uses the small white strips. Its cell is 10x12 and its stride is 12 pixels, so '3'
		// draws the strip at y - 36.
		if (fontSet == 3) {
			n = 0;
			while (n < message.length()) {
				if ((character = message.charAt(n)) != ' ') {
					int index;
					int advance;
					currentY = y;
					currentX = curPos;
					if (character <= '`') {
						index = character - '0';
						g.setClip(currentX, currentY, 10, 12);
						g.drawImage(this.smallWhiteDigits, currentX, currentY - index * 12, Graphics.TOP | Graphics.LEFT);
						advance = this.smallDigitAdvances[index];
					} else {
						index = character - 'a';
						g.setClip(currentX, currentY, 10, 12);
						g.drawImage(this.smallWhiteLetters, currentX, currentY - index * 12, Graphics.TOP | Graphics.LEFT);
						advance = this.smallLetterAdvances[index];
					}
					curPos = (short) (currentX + (advance + 1));
				} else {
					curPos = (short) (curPos + 5);
				}
				++n;
			}
			return;
		}
		// Set 4 uses the small yellow strips with a wider 14-pixel clip, and still takes its
		// widths from the small advance tables.
		if (fontSet == 4) {
			n = 0;
			while (n < message.length()) {
				if ((character = message.charAt(n)) != ' ') {
					int index;
					int advance;
					currentY = y;
					currentX = curPos;
					if (character <= '`') {
						index = character - '0';
						g.setClip(currentX, currentY, 14, 12);
						g.drawImage(this.smallYellowDigits, currentX, currentY - index * 12, Graphics.TOP | Graphics.LEFT);
						advance = this.smallDigitAdvances[index];
					} else {
						index = character - 'a';
						g.setClip(currentX, currentY, 14, 12);
						g.drawImage(this.smallYellowLetters, currentX, currentY - index * 12, Graphics.TOP | Graphics.LEFT);
						advance = this.smallLetterAdvances[index];
					}
					curPos = (short) (currentX + (advance + 1));
				} else {
					curPos = (short) (curPos + 5);
				}
				++n;
			}
			return;
		}
		// Set 5 draws the small white strips at a fixed pitch, with an 8x12 clip and no lookup in
		// the advance tables.
		if (fontSet == 5) {
			n = 0;
			while (n < message.length()) {
				if ((character = message.charAt(n)) != ' ') {
					currentY = y;
					currentX = curPos;
					if (character <= '`') {
						g.setClip(currentX, currentY, 8, 12);
						g.drawImage(this.smallWhiteDigits, currentX, currentY - (character - '0') * 12, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(currentX, currentY, 8, 12);
						g.drawImage(this.smallWhiteLetters, currentX, currentY - (character - 'a') * 12, Graphics.TOP | Graphics.LEFT);
					}
					// Every glyph in this set advances exactly 10 pixels.
					curPos = (short) (currentX + 10);
				} else {
					curPos = (short) (curPos + 5);
				}
				++n;
			}
			return;
		}
		// Set 6 draws the small yellow strips at the fixed 10-pixel pitch, with a 14x12 clip.
		if (fontSet == 6) {
			n = 0;
			while (n < message.length()) {
				if ((character = message.charAt(n)) != ' ') {
					currentY = y;
					currentX = curPos;
					if (character <= '`') {
						g.setClip(currentX, currentY, 14, 12);
						g.drawImage(this.smallYellowDigits, currentX, currentY - (character - '0') * 12, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(currentX, currentY, 14, 12);
						g.drawImage(this.smallYellowLetters, currentX, currentY - (character - 'a') * 12, Graphics.TOP | Graphics.LEFT);
					}
					// Every glyph in this set advances exactly 10 pixels.
					curPos = (short) (currentX + 10);
				} else {
					curPos = (short) (curPos + 5);
				}
				++n;
			}
		}
	}
}

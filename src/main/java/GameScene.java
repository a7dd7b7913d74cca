/*
 * A 320x240 canvas that paints one game screen per frame, chosen by the state byte gameState[11],
 * and records key input as bits in flagBits. paint narrows the clip for some parts of the screen,
 * so it resets the clip to the full screen before and after them. Each screen is drawn with shared
 * helpers and the BitmapFont, and the soft-key icons from softKeyIcons are drawn on top. The
 * loading states count frames in gameState[12] and then move to another state. suspend and resume
 * toggle killed, which turns paint into a no-op, and pause or release the SoundPlayer. setLoader
 * must run before state 0 is painted, because it fills logoPixels.
 */
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class GameScene extends Canvas
{
	private static byte spawnCounts[][]         = { { 0, 0, 0, 0, 0, 0 }, { -1, -1, -1, 0, -1, 1 }, { -1, -1, 0, 0, -1, 1 }, { -1, -1, 0, 0, -1, 1 }, { -1, 1, 0, 0, 1, 1 }, { 1, 1, 0, 0, 1, 1 }, { 1, 2, 0, 0, 2, 1 }, { 2, 2, 0, 0, 2, 1 }, { 2, 2, 0, 0, 3, 1 }, { 3, 2, 0, 0, 3, 1 }, { 3, 2, 0, 0, 3, 1} };
	/**
	 * Indexed by introState in state 2 only while it is between 1 and 10, so the empty entry 0 is
	 * never read; each pair is an x,y offset, drawn at (x - 59, y - 126), e.g. entry 1 (0, 75)
	 * lands at (-59, -51).
	 */
	private short titleSlideOffsets[][]               = { new short[] {}, new short[] { 0, 75 }, new short[] { 56, 99 }, new short[] { 115, 122 }, new short[] { 115, 122 }, new short[] { 123, 130 }, new short[] { 115, 140 }, new short[] { 136, 168 }, new short[] { 121, 183 }, new short[] { 84, 167 }, new short[] { 0, 110 } };

	/**
	 * Static, so it outlives a single GameScene; slot 2 is loaded lazily by state 9 and then kept.
	 */
	private static Image tileSheets[]                = new Image[3];

	/**
	 * ARGB copy of the logo, one int per pixel in row order; state 0 passes it through applyAlpha
	 * with fadeLevel and rebuilds an image from it every frame.
	 */
	private int[] logoPixels;

	private static StringBuffer numberBuffer = new StringBuffer();
	private boolean secondarySetting;
	private byte selectedMode;
	private byte selectedOption;
	private boolean screenFlag;
	private boolean menuFlag;
	private int counter;

	/**
	 * Starts at -4 and is incremented once per state 2 frame, so the logo animation only begins
	 * after the value passes 0.
	 */
	private int introState   = -4;
	private byte nCursor;
	private boolean speeding;
	private int frameTime;
	private boolean waiting;

	private static Graphics screenGraphics = null;
	private static Random random = new Random();
	private boolean killed;
	private int screenshakex;
	private int screenshakey;

	private static short[][] objects = new short[70][7];
	private static byte[] mapItems;
	private static byte[] mapFlags;

	// shared state bytes; index 11 holds the current screen state
	private static byte[] gameState = new byte[48];

	private static int[] counters = new int[22];

	// bit set of the keys held down
	private static long[] flagBits = new long[1];

	private int powerBarState = 0;

	static
	{
		int[] digits = { 50, 54, 57, 50, 57 };
	}

	/**
	 * gameState is static, so building a new scene resets the shared screen state to 0 and the
	 * frame counter to 0 for every user of that array.
	 */
	public GameScene( GameMidlet midlet )
	{
		game                                              =  midlet;

		gameState[11] = 0;
		gameState[12] = 0;

		setSoftKeys( (byte) -1, (byte) -1 );
	}


	/**
	 * The pixel array is sized width*height, and getRGB is called with the image width as scan
	 * length, so each row is packed with no gap.
	 */
	public final void setLoader(GameCanvas loader)
	{
		imageLoader = loader;
		logoImage = GameCanvas.loadImage("/capcom_logo.png");
		logoPixels = new int[logoImage.getWidth() * logoImage.getHeight()];
		logoImage.getRGB(logoPixels, 0, logoImage.getWidth(), 0, 0,
				logoImage.getWidth(), logoImage.getHeight());
	}



	/**
	 * killed is set first so paint stops drawing before the font and sound references are dropped.
	 */
	private void exitGame()
	{
		killed = true;

		soundPlayer = null;
		textRenderer = null;

		game.quit();
	}

	/**
	 * In state 7 with gameState[19] at 0, it marks gameState[19], zeroes gameState[16], prepares
	 * scene 0, sets the soft keys and stops sound, then returns without releasing the player; in
	 * any other state it releases the player if there is one.
	 */
	public final void suspend()
	{
		killed = true;

		if (gameState[11] == 7 && gameState[19] == 0)
		{
			gameState[19] = 1;
			gameState[16] = 0;

			resetCursor( 0 );

			setSoftKeys( (byte) 0, (byte) 2 );
			soundPlayer.stopAll();

			return;
		}

		if (soundPlayer != null) soundPlayer.release();
	}


	public final void resume()
	{
		killed = false;

		if(soundPlayer != null)
		{
			soundPlayer.resume();
		}
	}

	public final void keyPressed(final int keyCode)
	{
		final int kc;
		// A result with the sign bit set means the key has no game code, so it is ignored; any
		// other result is a bit position, and the 1L shift allows positions 0 to 63.
		if (((kc = keyToCode(keyCode)) & 0x80000000) != 0)
		{
			return;
		}

		flagBits[0] |= 1L << kc;
	}

	public final void keyReleased(final int keyCode)
	{
		// Bits are cleared only in state 7 while gameState[19] is 0; in other states they stay set
		// until code such as state 9 resets flagBits.
		if (gameState[11] == 7 && gameState[19] == 0)
		{
			final int kc;

			if (((kc = keyToCode(keyCode)) & 0x80000000) != 0)
			{
				return;
			}

			flagBits[0] &= ~(1L << kc);
		}
	}

	public final void paint(Graphics graphics)
	{
		if (killed) return;

		screenGraphics = graphics;
		// Helpers and earlier frames may leave a narrower clip, so every frame starts from the
		// full screen.
		graphics.setClip(0, 0, 320, 240);

		boolean drawControls = true;

		switch (gameState[11])
		{

		case 0:
		{
			clearScreen(graphics);

			System.gc();
			// The logo image is recreated from the faded pixels each frame, so the collector is
			// run first to free the previous frame's image.
			GameCanvas.applyAlpha(logoPixels, fadeLevel);

			graphics.drawImage(Image.createRGBImage(logoPixels, logoImage.getWidth(), logoImage.getHeight(), true), (320 - logoImage.getWidth()) / 2, (240 - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		break;

		case 1:
		case 16:
		case 20:
		{
			drawControls = false;

			clearScreen(graphics);
			graphics.setColor(0xffef4a);

			textRenderer.drawString(graphics, bootText[languageIndex][2], 0, 85, 320, 1, 3);

			graphics.drawImage(panelImages[6], 68, 105, Graphics.TOP | Graphics.LEFT);

			// Progress is the next frame count, capped at loadFrames, which must
			// be positive for the division below.
			byte progress = (byte) (gameState[12] + 1 > loadFrames ? loadFrames : gameState[12] + 1);

			// progress bar, built from an end piece and repeated 16 pixel segments
			graphics.setClip(81, 115, 157, 9);

			int barWidth;
			// The bar's right edge is at x = 81 + barWidth; the end piece sits 16 px left of
			// it and 16 px segments are drawn further left until one falls wholly left of the
			// clip. Example: loadFrames 10 and gameState[12] 3 give 4*157/10 = 62, so the end piece is
			// at 127 and segments at 111, 95 and 79; at segment 5, 62 - 80 = -18 stops the loop.
			if ((barWidth = progress * 157 / loadFrames) > -16)
			{
				graphics.drawImage(panelImages[4], barWidth + 81 - 16, 115, Graphics.TOP | Graphics.LEFT);
				for (int segment = 2; barWidth - (segment << 4) > -16; segment++)
				{
					graphics.drawImage(panelImages[5], barWidth + 81 - (segment << 4), 115, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Once the count passes loadFrames, states 1 and 16 jump to the state saved in
			// gameState[13] with the counter reset, while state 20 moves to nextState,
			// seeds the counter with returnStep and sets its soft keys.
			if (++gameState[12] > loadFrames)
			{
				try
				{
					System.gc();
					Thread.sleep(100L);
				}
				catch (InterruptedException ex) {}

				if (gameState[11] != 20)
				{
					gameState[12] = 0;
					gameState[11] = gameState[13];
					break;
				}

				if(nextState == 7) setSoftKeys((byte) 0, (byte) 2);
				else setSoftKeys((byte) 0, (byte) 3);
				gameState[12] = returnStep;
				gameState[11] = nextState;
			}
		}
		break;

		case 2:
		{
			// Reread from storage every frame; a positive value adds the continue entry, which
			// shifts the menu by continueOffset.
			gameState[18] = GameCanvas.getByte(1, 3);

			if (gameState[12] == 0)
			{
				introState = -4;
			}

			int logoX = (320 - titleImages[0].getWidth()) / 2;
			int titleX = (320 - titleImages[1].getWidth()) / 2;

			GameCanvas.fillTiled(graphics, titleImages[4], 0, 0, 320, 240, false);
			graphics.drawImage(titleImages[1], titleX, 36, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(titleImages[0], logoX, 0, Graphics.TOP | Graphics.LEFT);

			int frame = ++introState;
			if (frame > 0)
			{
				if (frame > 4)
				{
					// The reveal clip grows 17 px per frame after frame 4, e.g. frame 6 gives a
					// height of 34; its x is 148 before frame 9 and 120 from then on.
					graphics.setClip(40 + (frame < 9 ? 108 : 80), 60, 68, 17 * (frame - 4));
					graphics.drawImage(titleImages[2], 120, 60, Graphics.TOP | Graphics.LEFT);
				}
				graphics.setClip(0, 0, 320, 240);
				if (frame < titleSlideOffsets.length)
				{
					short lx = titleSlideOffsets[frame][0], ly = titleSlideOffsets[frame][1];
					graphics.drawImage(titleImages[3], lx + 40 - 99, ly - 126, Graphics.TOP | Graphics.LEFT);
				}
			}

			String menuItems[];
			if (gameState[18] > 0)
			{
				continueOffset = 1;
				menuItems = new String[]
					{ texts[42], texts[43], texts[44],
					texts[37], texts[38],
					texts[46], texts[47], texts[40], texts[48] };
			}
			else
			{
				continueOffset = 0;
				menuItems = new String[]
					{ texts[42], texts[44],
					texts[37], texts[38],
					texts[46], texts[47], texts[40], texts[48] };
			}

			if (moreGamesUrl != null)
			{
				// cursorCount counts the entries the cursor may reach: 7, plus one for continue, plus
				// one when moreGamesUrl is set.
				cursorCount = (byte)(8 + continueOffset);
			} else cursorCount = (byte)(7 + continueOffset);

			graphics.drawImage(titleImages[5], 160, 236, Graphics.BOTTOM | Graphics.HCENTER);

			drawScrollList(graphics, menuItems, 133, 3, lastCursor, 20, 3);
		}
		break;

		case 3:
		{
			drawCaption(graphics, texts[ 80 + helpPage]);

			if (creditLines == null)
				buildTextLines();

			if (blinkTick % 12 != 0)
			{
				GameCanvas.drawArrow(graphics, 5, 11, 2, 5, 15157760);
				GameCanvas.drawArrow(graphics, 309, 11, 3, 5, 15157760);
			}

			drawMarkupText(graphics, creditLines,  7, 35,  11,  itemOffset);
		}
		break;

		case 4:
			drawStatsScreen(graphics);
			break;

		case 6:
		{
			int innerShift = 0;
			int outerShift = 0;

			// While sliding, the outer bubbles move 20 px per step and the inner ones 12 px, so
			// the row appears to shift by one slot.
			if (scrollDirection != 0)
			{
				outerShift = frameTick * 20;
				innerShift = frameTick * 12;
			}

			drawCaption(graphics, texts[ 13]);

			graphics.drawImage(bubbleImages[3], 100, 45, Graphics.TOP | Graphics.LEFT);

			// leftEntry is the entry left of the centre, so the centre bubble at x 132 shows
			// gameState[17]; the side bubbles sit at x 72 and 192.
			int leftEntry = gameState[STATE_STAGE] - 1;
			if (scrollDirection == 2 && ++leftEntry > 0)
			{
				graphics.drawImage(bubbleImages[8], -(100 - outerShift) + 72, 75, Graphics.TOP | Graphics.LEFT);
			}
			if (leftEntry > 0 || scrollDirection == 0 && leftEntry == 0 || scrollDirection == 2 && leftEntry >= 0)
			{
				graphics.drawImage(bubbleImages[8], (scrollDirection != 2 ? outerShift : innerShift) + 72, 75, Graphics.TOP | Graphics.LEFT);
			}

			graphics.drawImage(bubbleImages[scrollDirection == 0 ? 0 : 8], innerShift + 72 + 55 + 5, 75, Graphics.TOP | Graphics.LEFT);

			if (leftEntry < 38 || scrollDirection == 1 && leftEntry < 39)
			{
				graphics.drawImage(bubbleImages[8], (scrollDirection == 2 ? outerShift : innerShift) + 72 + 110 + 10, 75, Graphics.TOP | Graphics.LEFT);
			}
			if (scrollDirection == 1)
			{
				if (leftEntry >= 0 && leftEntry < 38)
				{
					graphics.drawImage(bubbleImages[8], outerShift + 100 + 72 + 110 + 10, 75, Graphics.TOP | Graphics.LEFT);
				}
				leftEntry--;
			}

			if (leftEntry - 1 >= 0 && leftEntry - 1 <= 39 && scrollDirection != 0)
			{
				drawSpriteCell(graphics, bubbleImages[9], -(100 - outerShift) + 72 + 7, bgIndex[leftEntry - 1]);
			}
			if (leftEntry >= 0 && leftEntry <= 39)
			{
				drawSpriteCell(graphics, bubbleImages[9], (scrollDirection != 2 ? outerShift : innerShift) + 72 + 7, bgIndex[leftEntry]);
			}
			if (leftEntry + 1 >= 0 && leftEntry + 1 <= 39)
			{
				drawSpriteCell(graphics, bubbleImages[scrollDirection == 0 ? 4 : 9], innerShift + 72 + 55 + 5 + 7, bgIndex[leftEntry + 1]);
			}
			if (leftEntry + 2 >= 0 && leftEntry + 2 <= 39)
			{
				drawSpriteCell(graphics, bubbleImages[9], (scrollDirection == 2 ? outerShift : innerShift) + 72 + 110 + 10 + 7, bgIndex[leftEntry + 2]);
			}
			if (leftEntry + 3 >= 0 && leftEntry + 3 <= 39 && scrollDirection == 1)
			{
				drawSpriteCell(graphics, bubbleImages[9], outerShift + 100 + 72 + 110 + 10 + 7, bgIndex[leftEntry + 3]);
			}

			graphics.setClip(0, 0, 320, 240);

			// The arrows appear only at rest: the left one when an earlier entry exists, the right
			// one while the next entry is below both 39 and the stored limit gameState[18].
			if (scrollDirection == 0)
			{
				if (gameState[STATE_STAGE] > 0)
				{
					graphics.drawImage(bubbleImages[1], 31, 90, Graphics.TOP | Graphics.LEFT);
				}
				if (gameState[STATE_STAGE] < 39 && gameState[STATE_STAGE] < gameState[18])
				{
					graphics.drawImage(bubbleImages[2], 279, 90, Graphics.TOP | Graphics.LEFT);
				}
			}

			graphics.setColor(0);

			graphics.drawImage(panelImages[3], 70, 138, Graphics.TOP | Graphics.LEFT);

			textRenderer.drawString(graphics, new StringBuffer().append(texts[69]).append(" ").append(gameState[STATE_STAGE] + 1).toString(), 0, 148, 320, 1, 2);

			String locationName = texts[57 + bgIndex[leftEntry + 1]];
			int lineCount = textRenderer.wrapText(locationName, 150, 2, 128).length;
			int nameOffsetY = 0;
			byte lineheight = BitmapFont.lineHeight[2];
			if (lineCount <= 2)
			{
				if (lineCount > 1)
					nameOffsetY = lineheight + 2;
				else
					nameOffsetY = lineheight + 2 + lineheight / 2;
			}

			textRenderer.drawWrapped(graphics, locationName, 84, nameOffsetY + 138 + 10, 150, 1, 2, lineheight, false);
		}
		break;

		case 7:
			drawScreen(graphics);
			break;

		case 9:
		{
			clearScreen(graphics);
			graphics.setColor(0xffffff);

			if (logoImage == null)
				logoImage = GameCanvas.loadImage("/capcom_logo.png");

			int logoY = (240 - logoImage.getHeight()) / 2;
			int lineSpacing = BitmapFont.lineHeight[0] + 5;

			textRenderer.drawWrapped(graphics, texts[ 134], 7, (logoY - (lineSpacing << 1)) / 2, 306, 1, 0, lineSpacing, false);

			graphics.drawImage(logoImage, (320 - logoImage.getWidth()) / 2, logoY, Graphics.TOP | Graphics.LEFT);

			if (tileSheets[ 2] == null)
			{
				try {
					tileSheets[ 2] = Image.createImage(new StringBuffer().append("/ch").append(characterIndex).append(".png").toString());
				} catch(IOException ex) {}
			}

			int runnerFrame = 8;

			// the character runs in from the left before the screen accepts input
			if (endingRunnerX < 144)
			{
				flagBits[0] = 0L;
				runnerFrame = blinkTick % 4 / 2;
				endingRunnerX += 4;

				endingInputReady = false;
			}
			else if (!endingInputReady)
			{
				setSoftKeys((byte) 1, (byte) -1);

				endingInputReady = true;
				playSound(13, 1);
			}

			drawTile(2, 32, 32, 0, 0, runnerFrame, false, endingRunnerX, 180);
		}
		break;

		case 12:
		{
			drawCaption(graphics, texts[14]);

			drawPortrait(graphics, previewCharacter);

			drawMenuList(graphics, new String[]{ texts[70], texts[71], texts[72], texts[73] }, 126, 4, lastCursor, 20, 3);
		}
		break;

		case 13:
		{
			drawCaption(graphics, bootText[lastCursor][1]);

			drawMenuList(graphics, languageNames, 45, 5, lastCursor, 30, 3);
		}
		break;

		case 14:
		{
			boolean inGame = nextState == 7;
			// The last option is dropped while the pending request is state 7, leaving 4 entries.
			byte size = (byte)(5 - (inGame ? 1 : 0));
			cursorCount = size;

			String options[] = new String[size];
			options[0] = new StringBuffer().append(texts[30]).append(" ").append(texts[soundOn ? 28 : 29]).toString();
			options[1] = new StringBuffer().append(texts[31]).append(" ").append(volume).toString();
			options[2] = new StringBuffer().append(texts[32]).append(" ").append(texts[vibrationOn ? 28 : 29]).toString();
			options[3] = texts[33];

			if (!inGame) options[4] = texts[34];

			drawCaption(graphics, texts[10]);

			// The plain list is used when it fits in 195 px with margin; for 5 entries 195 - 118 =
			// 77 > 10, so it is drawn from y = 23 + (195 - 100) / 2 = 70.
			if (195 - (size * 20 + 18) > 10)
			{
				listScrolling = false;
				drawMenuList(graphics, options, 23 + (195 - size * 20) / 2, size, lastCursor, 20, 3);
				break;
			}

			listScrolling = true;

			int visibleRows = (size < 5) ? 3 : 5;
			drawScrollList(graphics, options, 23 + (195 - (visibleRows * 20 + 18)) / 2, visibleRows, lastCursor, 20, 3);
		}
		break;

		case 15:
		{
			drawCaption(graphics, texts[ 11]);

			// The lines are built once into a 200-slot buffer and then copied to an array of exact
			// length; appendLines returns the next free slot. State 3 fills the same creditLines
			// through buildTextLines, so the field must be nulled between the two screens for each
			// to build its own text.
			if (creditLines == null)
			{
				String lines[] = new String[ 200];

				// Lines carrying these prefixes are markup read by drawMarkupText rather than text
				// to show.
				lines[ 0] = "CCCff9a49";
				lines[ 1] = "FFF3";
				lines[ 2] = "AAA1";

				int next = appendLines(lines, game.getAppProperty("MIDlet-Name").toUpperCase(), 3, 2, true);

				lines[ next++] = " ";

				lines[ next++] = "CCCffef4a";
				lines[ next++] = "FFF2";
				lines[ next++] = "AAA4";
				lines[ next++] = new StringBuffer().append(texts[ 74]).append(" ").append(game.getAppProperty("MIDlet-Version")).toString();
				lines[ next++] = " ";

				next = appendLines(lines, texts[ 78], next, 2, true);
				next = appendLines(lines, texts[ 79], next, 2, true);

				lines[ next++] = " ";

				next = appendLines(lines, texts[ 75], next, 2, true);

				lines[ next++] = " ";

				lines[ next++] = texts[ 76];
				lines[ next++] = new StringBuffer().append("SSS").append(texts[ 77]).toString();

				creditLines = new String[ next];
				System.arraycopy(lines, 0, creditLines, 0, next);
			}

			drawMarkupText(graphics, creditLines,  7, 35,  11,  itemOffset);
		}
		break;

		case 17:
			drawMessagePage(graphics, texts[ 6], texts[ 0]);
			break;

		case 18:
			drawMessagePage(graphics, texts[ 8], texts[ 3]);
			break;

		case 19:
			drawMessagePage(graphics, texts[ 7], new StringBuffer().append(texts[ 1]).append("\n").append(texts[ 2]).toString());
			break;

		case 21:
			drawMessagePage(graphics, bootText[languageIndex][3], bootText[languageIndex][0]);
			break;

		case 22:
		{
			drawCaption(graphics, texts[ 25]);
			String[] helpText = textRenderer.wrapText(texts[ 128], 300, 2, 128);

			// The help text is wrapped again each frame and the offset is forced to 0, so this
			// page always shows from its first line.
			itemOffset = 0;
			drawMarkupText(graphics, helpText,  7, 35,  11,  itemOffset);
		}
		break;

		default:
			break;
		}


		// Loading states clear drawControls, so no soft keys are drawn during a load; a slot
		// holding -1 is skipped.
		if ( drawControls)
		{
			graphics.setClip(0, 0, 320, 240);

			if (softKeyIcons[0] != -1)
			{
				graphics.drawImage(iconImages[softKeyIcons[0]], 1, 218, Graphics.TOP | Graphics.LEFT);
			}
			if (softKeyIcons[1] != -1)
			{
				graphics.drawImage(iconImages[softKeyIcons[1]], 298, 218, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/*
	 * Runs the game's screen flow one frame at a time. update() switches on gameState[11] to run the
	 * current screen and reads input through takeFlag. It changes screens by rewriting gameState[11]
	 * and the step in gameState[12], calling setSoftKeys and resetCursor on each change. Screen 0
	 * fades in and loads fonts, images, text and record stores, then fades out and hands off to
	 * loading screen 1, or to screen 13 on a first run. Sub-screens opened from main menu 2 or from
	 * in-game screen 7 return to the screen stored in nextState. After the screen logic, each frame
	 * ticks the sound player, refreshes imageLoader and sleeps briefly.
	 */

	/**
	 * Main game canvas. {@link #update()} advances the current screen by one frame.
	 */

    private GameMidlet game;
    /**
     * Instance used for string reads and the per-frame refresh; record stores, image loads,
     * vibration and openUrl go through GameCanvas's static methods instead.
     */
    private GameCanvas imageLoader;
    /**
     * Ticked once per frame after the screen logic unless finished is set; settings screen 14 also
     * sets its master volume and stops it.
     */
    private SoundPlayer soundPlayer;
    private static Image[] spriteImages;
    private Image[] tileImages;
    private Image[] panelImages;
    private Image[] iconImages;
    private Image helpImage;

    // fade / transition
    private int fadeLevel = 0;
    /**
     * Starts positive for the fade-in; screen 0 flips it to -40 once fadeLevel reaches 255, so
     * fadeLevel runs from 0 up to 255 and back down to 0.
     */
    private int fadeStep = 20;

    // loaded text blocks
    private String[] texts;
    /**
     * Five rows of seven strings, one row for each index of the boot block read in screen 0.
     */
    private String[][] bootText;
    private String[] languageNames;
    private String[] creditLines;
    /**
     * Toggled by entry 0 of settings screen 14 and stored as flag 0; turning it on plays key 6,
     * turning it off stops all sound.
     */
    private boolean soundOn;
    private boolean soundDeclined;
    /**
     * Kept within 1..10 by screen 14 and written to record 1 slot 1; master volume is volume * 10,
     * so the default 6 gives 60.
     */
    private byte volume = 6;
    /**
     * Toggled by settings entry 2 and stored as flag 2; while true, any frame that finds vibrationPending
     * set vibrates once.
     */
    private boolean vibrationOn;
    /**
     * Set by any change in screen 14; leaving 14 while it is set goes through save screen 20
     * instead of returning at once.
     */
    private boolean settingsDirty;
    /**
     * 0 when idle; screen 12 sets it to 1 on confirm and counts it up each frame, acting once it
     * passes 16.
     */
    private int timer;
    /**
     * Copied from cursorIndex in screen 12 whenever the cursor equals lastCursor, and committed
     * to characterIndex when the timer ends.
     */
    private byte previewCharacter;
    /**
     * 0 when idle, 1 or 2 while a five-frame slide in screen 6 runs; new left or right moves are
     * dropped until it is back to 0.
     */
    private byte scrollDirection;
    /**
     * Entry count of the active list, used as the exclusive upper bound when screen 4 wraps the
     * cursor.
     */
    private byte cursorCount;
    /**
     * Slide counter for screen 6; it stays at 0 between slides.
     */
    private int frameTick;
    /**
     * 0 or 1, set from whether record 1 slot 3 holds a positive value. It shifts the main-menu
     * entries, so entry k of screen 2 is at cursor k + continueOffset.
     */
    private byte continueOffset;
    /**
     * Scroll position, reset to 0 on entry; screen 3 moves it in steps of 3 and screen 15 in steps
     * of 1, and neither lowers it once it is 0.
     */
    private int itemOffset;
    /**
     * Page index in screen 3, kept in 0..4 by wrapping at both ends; each change rebuilds the text
     * through buildTextLines.
     */
    private int helpPage = 0;
    private boolean listScrolling;
    /**
     * Screen 9 ignores confirm input until this is true.
     */
    private boolean endingInputReady;
    /**
     * Screen that sub-screens 3, 4, 14, 15 and 22 return to. Callers store 2 or 7, and the back
     * paths choose the resetCursor argument differently for 7.
     */
    private byte nextState;
    /**
     * Holds screen 14's step while leaving it for save screen 20.
     */
    private byte returnStep;
    /**
     * Set to 6 before loading screen 1 and to 3 before screen 20.
     */
    private byte loadFrames;
    /**
     * Incremented on every frame whose switch ends without an exception reaching the outer catch.
     */
    private int blinkTick;
    /**
     * True when no record named lang could be loaded; the fade-out then leads to screen 13 instead
     * of loading.
     */
    private boolean firstRun;
    /**
     * Row chosen on screen 13; read from record 0 slot 0 at startup and written there when chosen
     * through the settings path.
     */
    private byte languageIndex;
    private String moreGamesUrl;
    /**
     * While true, the sound player is not ticked.
     */
    private boolean finished;
    /**
     * Committed from previewCharacter when screen 12's timer ends; screens 2 and 6 pass it to resetCursor
     * when re-entering screen 12.
     */
    private byte characterIndex = 0;

    /**
     * Runs one frame. The switch handles the screen in gameState[11], then the shared tail ticks
     * sound, fires the one-shot vibration, refreshes imageLoader and sleeps 1 ms. Any exception
     * ends the frame silently at the outer catch and skips the tail. Cases 2 and 6 have their own
     * catch, so a failure there still lets the tail run. A screen change written during a frame is
     * handled on the next call, because the switch is evaluated once.
     */
    public final void update() {
        try {
            switch (gameState[11]) {
                case 0:
                    // The step advances on every fade frame; nothing else in this case reads it.
                    gameState[12]++;
                    // With fadeStep 20, fadeLevel goes 0, 20, ..., 240, 260 and is clamped to 255
                    // on the thirteenth frame, which also runs the load below.
                    fadeLevel += fadeStep;
                    // The load runs exactly once, because fadeStep turns negative here and
                    // fadeLevel never climbs back to 255.
                    if (fadeLevel >= 255) {
                        fadeLevel = 255;
                        // Fixed start values for counters 0 to 9, written before any record is
                        // read.
                        counters[0] = 53;
                        counters[1] = -5;
                        counters[2] = 52;
                        counters[3] = -3;
                        counters[4] = 54;
                        counters[5] = -4;
                        counters[6] = 50;
                        counters[7] = -1;
                        counters[8] = 56;
                        counters[9] = -2;
                        textRenderer = new BitmapFont();
                        // Font slot 3 is loaded on every start; slots 0 and 2 are loaded only on
                        // the first-run branch below.
                        textRenderer.loadFont(3, "bfr", (byte) 2, (byte) 4, (byte) 15, (short) 0, (byte) 1);
                        panelImages = new Image[7];
                        for (int i = 0; i < 7; i++) {
                            // Builds the names /ui0.png through /ui6.png.
                            panelImages[i] = GameCanvas.loadImage(new StringBuffer().append("/ui").append(i).append(".png").toString());
                        }
                        helpImage = GameCanvas.loadImage("/help.png");
                        // Record stores are initialised and sized before the first loadRecords
                        // call: allocRecordSlots gives store 0 a count of 1 and store 1 a count of
                        // 9.
                        GameCanvas.initRecords();
                        GameCanvas.allocRecordSlots(0, 1);
                        GameCanvas.allocRecordSlots(1, 9);
                        // If no language is saved yet, this is a first run.
                        if (!GameCanvas.loadRecords(0, "lang")) {
                            firstRun = true;
                            // The extra fonts and the five /ic images are loaded only when no
                            // saved record exists, so screen 13's first-run path has them.
                            textRenderer.loadFont(0, "flg", (byte) 2, (byte) 10, (byte) 16, (short) 120, (byte) 0);
                            textRenderer.loadFont(2, "fsfr", (byte) 1, (byte) 4, (byte) 11, (short) 0, (byte) 1);
                            iconImages = new Image[5];
                            for (int i = 0; i < 5; i++) {
                                iconImages[i] = GameCanvas.loadImage(new StringBuffer().append("/ic").append(i).append(".png").toString());
                            }
                        } else {
                            // On a returning start, the row saved in record 0 slot 0 is restored
                            // and passed to resetCursor before loading.
                            languageIndex = GameCanvas.getByte(0, 0);
                            resetCursor(languageIndex);
                            firstRun = false;
                        }
                        // The boot strings are read on both paths, after the branch has set
                        // languageIndex.
                        languageNames = imageLoader.readStringArray("boot", 5);
                        bootText = new String[5][7];
                        for (int i = 0; i < 5; i++) {
                            // Each of the five rows of the boot block fills seven entries of
                            // bootText.
                            imageLoader.readStrings(bootText[i], "boot", 5, i, 7, true);
                        }

                        // fade back out at twice the speed
                        fadeStep *= -2;
                    } else if (fadeLevel < 0) {
                        // After the flip fadeStep is -40, so from 255 it takes seven frames (215,
                        // 175, ..., 15, -25) to pass below 0. There it is clamped and the hand-off
                        // runs once, since gameState[11] then changes.
                        fadeLevel = 0;
                        if (firstRun) {
                            // The first run goes to screen 13 with gameState[14] and the step
                            // cleared; nextState is still 0 here, so screen 13 takes its first-run
                            // branch.
                            setSoftKeys((byte) 0, (byte) 3);
                            gameState[14] = 0;
                            gameState[12] = 0;
                            gameState[11] = 13;
                            gameState[13] = 2;
                        } else {
                            // A returning start goes to loading screen 1 at step -1, with
                            // gameState[13] = 2 as the destination and loadFrames 6, the same
                            // values screen 21 sets.
                            gameState[12] = -1;
                            gameState[11] = 1;
                            gameState[13] = 2;
                            loadFrames = 6;
                        }
                        // Cleared on both paths before the next screen reads input.
                        flagBits[0] = 0L;
                    }
                    break;

                case 1:
                case 16:
                    // Screens 1 and 16 share the loading routine; callers set gameState[13] to 2
                    // or 7 before entering them.
                    loadStage();
                    break;

                case 2:
                    moveCursor(true);
                    try {
                        // Step 0 runs once per entry to the main menu: callers set gameState[12]
                        // to 0, and this block moves it to 1 and resets per-game values before any
                        // input is read.
                        if (gameState[12] == 0) {
                            introState = -4;
                            gameState[12] = 1;
                            flagBits[0] = 0L;
                            gameState[13] = 0;
                            // A gameState[20] of 2 is consumed on this entry: it drops to 1 and
                            // sets gameState[13] and gameState[16] to 1.
                            if (gameState[20] == 2) {
                                gameState[20] = 1;
                                gameState[13] = 1;
                                gameState[16] = 1;
                            }
                            // This is the same counters[13] and gameState[21] pair that screen 6
                            // restores when gameState[21] has gone negative.
                            counters[13] = 25000;
                            gameState[STATE_LIVES] = 2;
                            gameState[STATE_STAGE] = 0;
                            gameState[19] = 0;
                            gameState[43] = 0;
                            gameState[STATE_BONUS_STAGE] = 0;
                            setSoftKeys((byte) 0, (byte) 3);
                            playSound(2, 4);
                        }
                        // Flag 21 is the back path on every screen; from the main menu it opens
                        // dialog 17, whose entry 0 exits the game.
                        if (takeFlag(21, true) == 1) {
                            cursorCount = 2;
                            setSoftKeys((byte) 0, (byte) 2);
                            gameState[11] = 17;
                            creditLines = null;
                            resetCursor(1);
                            break;
                        }
                        // Flags 8 and 20 both confirm. Entries are matched as k + continueOffset, so
                        // with continueOffset 1, cursor 4 equals 3 + continueOffset and opens screen 3.
                        if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                            nextState = 2;
                            // With gameState[18] > 0, cursor 0 opens confirm screen 19. Otherwise
                            // cursor 0, 0 + continueOffset and 1 + continueOffset all lead to selection
                            // screen 12, and only 1 + continueOffset sets gameState[14] to 1.
                            if (cursorIndex == 0 || cursorIndex == (0 + continueOffset) || cursorIndex == (1 + continueOffset)) {
                                if (cursorIndex == 0 && gameState[18] > 0) {
                                    resetCursor(1);
                                    cursorCount = 2;
                                    gameState[12] = 0;
                                    gameState[11] = 19;
                                    creditLines = null;
                                    setSoftKeys((byte) 0, (byte) 2);
                                    break;
                                }
                                if (cursorIndex == (1 + continueOffset)) {
                                    gameState[14] = 1;
                                } else {
                                    gameState[14] = 0;
                                }
                                // Screen 12 reopens on the stored characterIndex rather than on the
                                // menu cursor.
                                resetCursor(characterIndex);
                                gameState[12] = 0;
                                gameState[11] = 12;
                                setSoftKeys((byte) 0, (byte) 2);
                                break;
                            }
                            if (cursorIndex == (2 + continueOffset)) {
                                // Entering settings stops all sound and clears settingsDirty, so the
                                // save path runs only if something changes there.
                                soundPlayer.stopAll();
                                settingsDirty = false;
                                gameState[12] = 0;
                                gameState[11] = 14;
                                nextState = 2;
                                resetCursor(0);
                                setSoftKeys((byte) 0, (byte) 2);
                                break;
                            }
                            if (cursorIndex == (3 + continueOffset)) {
                                creditLines = null;
                                gameState[12] = 0;
                                flagBits[0] = 0L;
                                gameState[11] = 3;
                                itemOffset = 0;
                                helpPage = 0;
                                // Screens 3 and 15 start at page 0 and offset 0, and creditLines
                                // is dropped on each entry.
                                setSoftKeys((byte) -1, (byte) 2);
                                break;
                            }
                            if (cursorIndex == (4 + continueOffset)) {
                                creditLines = null;
                                gameState[12] = 0;
                                gameState[11] = 15;
                                itemOffset = 0;
                                helpPage = 0;
                                setSoftKeys((byte) -1, (byte) 2);
                                break;
                            }
                            if (cursorIndex == (5 + continueOffset)) {
                                resetCursor(characterIndex);
                                cursorCount = 4;
                                gameState[12] = 0;
                                gameState[11] = 4;
                                setSoftKeys((byte) 1, (byte) 2);
                                break;
                            }
                            if (cursorIndex == (6 + continueOffset)) {
                                cursorCount = 2;
                                setSoftKeys((byte) 0, (byte) 2);
                                gameState[11] = 17;
                                creditLines = null;
                                resetCursor(1);
                                break;
                            }
                            if (cursorIndex == (7 + continueOffset)) {
                                // If openUrl reports success the game exits; otherwise screen 22
                                // is shown, which waits only for the back flag.
                                if (GameCanvas.openUrl(moreGamesUrl)) {
                                    exitGame();
                                    break;
                                }
                                setSoftKeys((byte) -1, (byte) 2);
                                gameState[11] = 22;
                            }
                        }
                    } catch (Exception ex) {
                    }
                    break;

                case 3:
                    // Back restores the caller screen. resetCursor gets the index of the entry that
                    // opened this screen: 2 in the in-game menu, or 3 + continueOffset in the main
                    // menu.
                    if (takeFlag(21, true) == 1) {
                        gameState[11] = nextState;
                        if (nextState == 7) {
                            setSoftKeys((byte) 0, (byte) 2);
                            resetCursor(2);
                        } else {
                            setSoftKeys((byte) 0, (byte) 3);
                            resetCursor(3 + continueOffset);
                        }
                    } else if (takeFlag(6, true) == 1) {
                        // Forward moves by 3 only while moreTextBelow is true. Backward moves only
                        // from a positive value, and since itemOffset changes in steps of 3 from
                        // 0, it never goes negative.
                        if (moreTextBelow) itemOffset += 3;
                    } else if (takeFlag(1, true) == 1) {
                        if (itemOffset > 0) itemOffset -= 3;
                    } else if (takeFlag(2, true) == 1) {
                        // Page changes wrap over 0..4 (0 steps back to 4, 4 steps forward to 0)
                        // and restart at offset 0.
                        helpPage--;
                        if (helpPage < 0) helpPage = 4;
                        itemOffset = 0;
                        buildTextLines();
                    } else if (takeFlag(5, true) == 1) {
                        helpPage++;
                        if (helpPage >= 5) helpPage = 0;
                        itemOffset = 0;
                        buildTextLines();
                    }
                    break;

                case 4:
                    // Back from screen 4 also copies nextState into gameState[13] and resets to 5
                    // + continueOffset, the main-menu entry that opened it.
                    if (takeFlag(21, true) == 1) {
                        setSoftKeys((byte) 0, (byte) 3);
                        gameState[12] = 0;
                        gameState[11] = nextState;
                        gameState[13] = nextState;
                        resetCursor(5 + continueOffset);
                    } else if (takeFlag(5, true) == 1 || takeFlag(20, true) == 1) {
                        // cursorIndex wraps within 0..cursorCount-1; with cursorCount 4, 3 goes to 0
                        // and 0 goes back to 3.
                        cursorIndex = (byte) (cursorIndex + 1 >= cursorCount ? 0 : cursorIndex + 1);
                    } else if (takeFlag(2, true) == 1) {
                        cursorIndex = (byte) (cursorIndex - 1 < 0 ? cursorCount - 1 : cursorIndex - 1);
                    }
                    break;

                case 6:
                    try {
                        // Step 0 prepares screen 6 once and sets step 1, clearing flagBits and
                        // gameState 13, 15, 40, 41 and 42 and setting gameState[4].
                        if (gameState[12] == 0) {
                            gameState[12] = 1;
                            flagBits[0] = 0L;
                            gameState[13] = 0;
                            gameState[GS_CLEAR_PHASE] = 0;
                            gameState[GS_KNOCKOUT_STEP] = 0;
                            gameState[40] = 0;
                            gameState[15] = 0;
                            gameState[4] = 1;
                            setSoftKeys((byte) 0, (byte) 2);
                            playSound(2, 4);
                        }
                        // Input is read only while gameState[13] is 0; a nonzero gameState[15]
                        // means a choice was confirmed and frames are being counted.
                        if (gameState[13] == 0) {
                            if (gameState[15] > 0) {
                                // After confirm sets gameState[15] to 1, the next nine frames
                                // raise it to 10; then loading screen 16 starts at step -1 with
                                // destination 7.
                                if (++gameState[15] >= 10) {
                                    setSoftKeys((byte) 0, (byte) 2);
                                    gameState[12] = -1;
                                    gameState[13] = 7;
                                    gameState[11] = 16;
                                }
                            } else {
                                if (takeFlag(21, true) == 1) {
                                    setSoftKeys((byte) 0, (byte) 2);
                                    gameState[12] = 0;
                                    gameState[11] = 12;
                                    gameState[13] = 12;
                                    resetCursor(characterIndex);
                                    break;
                                }
                                // Left and right move gameState[17] only while gameState[41] is 0.
                                // The value stays within 0..gameState[18]; a step that would leave
                                // that range is undone and starts no slide, so scrollDirection stays 0.
                                if (gameState[GS_KNOCKOUT_STEP] == 0) {
                                    if (takeFlag(2, true) == 1) {
                                        if (scrollDirection == 0) {
                                            // The left flag is consumed even while a slide runs,
                                            // so presses during a slide are dropped.
                                            if (--gameState[STATE_STAGE] < 0) {
                                                gameState[STATE_STAGE] = 0;
                                            } else {
                                                scrollDirection = 2;
                                            }
                                        }
                                    } else if (takeFlag(5, true) == 1 && scrollDirection == 0) {
                                        if (++gameState[STATE_STAGE] > gameState[18]) {
                                            gameState[STATE_STAGE] = gameState[18];
                                        } else {
                                            scrollDirection = 1;
                                        }
                                    }
                                }
                                // Confirm plays key 8 and starts the gameState[15] count. If
                                // gameState[21] has dropped below 0, it is reset to 2 with
                                // counters[11] cleared and counters[13] back at 25000.
                                if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                                    playSound(8, 1);
                                    gameState[15] = 1;
                                    if (gameState[STATE_LIVES] < 0) {
                                        counters[COUNTER_SCORE] = 0;
                                        counters[13] = 25000;
                                        gameState[STATE_LIVES] = 2;
                                    }
                                }
                            }
                        }
                        // A slide runs frameTick from 0 down to -5 (scrollDirection 1) or up to 5
                        // (scrollDirection 2). Java's remainder is 0 at both ends, which ends the slide
                        // on its fifth frame; idle frames keep frameTick at 0.
                        if (scrollDirection == 1) {
                            frameTick--;
                        } else if (scrollDirection == 2) {
                            frameTick++;
                        }
                        if (frameTick % 5 == 0) {
                            scrollDirection = 0;
                            frameTick = 0;
                        }
                    } catch (Exception ex) {
                    }
                    break;

                case 7: {
                    // Steps 0 to 3 hand each frame to advanceLoad; play and the overlays below run
                    // only once the step leaves that range.
                    if (gameState[12] >= 0 && gameState[12] <= 3) {
                        advanceLoad();
                        break;
                    }
                    // gameState[19] picks an overlay: 1 is a five-entry menu, and 2 and 3 are
                    // two-entry dialogs opened from its entries 3 and 4. While any overlay is
                    // open, updatePlayer is not called.
                    if (gameState[19] != 0) {
                        moveCursor(false);
                        int close = 0;
                        if (gameState[19] == 1) {
                            cursorCount = 5;
                            if (takeFlag(21, true) == 1) {
                                close = 1;
                            } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                                if (cursorIndex == 0) {
                                    close = 1;
                                } else if (cursorIndex == 1) {
                                    // Entries 1 and 2 open screens 14 and 3 with nextState 7, so
                                    // their back paths return here with resetCursor(1) or
                                    // resetCursor(2).
                                    resetCursor(0);
                                    settingsDirty = false;
                                    gameState[11] = 14;
                                    gameState[13] = 14;
                                    nextState = 7;
                                } else if (cursorIndex == 2) {
                                    resetCursor(0);
                                    creditLines = null;
                                    flagBits[0] = 0L;
                                    gameState[11] = 3;
                                    gameState[13] = 3;
                                    nextState = 7;
                                    itemOffset = 0;
                                    helpPage = 0;
                                    setSoftKeys((byte) -1, (byte) 2);
                                } else if (cursorIndex == 3) {
                                    // Entries 3 and 4 open dialogs 2 and 3 over the same screen,
                                    // each setting gameState[16] to 1.
                                    resetCursor(1);
                                    gameState[19] = 2;
                                    gameState[16] = 1;
                                    creditLines = null;
                                } else if (cursorIndex == 4) {
                                    resetCursor(1);
                                    gameState[19] = 3;
                                    gameState[16] = 1;
                                    creditLines = null;
                                }
                            }
                            // Closing plays key 0 when counters[10] > 20 and key 1 otherwise, but
                            // only if gameState 41, 42 and 44 are all 0; System.gc runs after
                            // every close.
                            if (close != 0) {
                                gameState[19] = 0;
                                gameState[4] = 1;
                                flagBits[0] = 0L;
                                setSoftKeys((byte) -1, (byte) 4);
                                if (gameState[GS_KNOCKOUT_STEP] == 0 && gameState[GS_CLEAR_PHASE] == 0 && gameState[STATE_BONUS_STAGE] == 0) {
                                    if (counters[COUNTER_TIME] > 20) {
                                        playSound(0, 1);
                                    } else {
                                        playSound(1, 1);
                                    }
                                }
                                System.gc();
                            }
                            break;
                        }
                        if (gameState[19] == 2) {
                            cursorCount = 2;
                            if (takeFlag(21, true) == 1) {
                                close = 1;
                            } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                                // Confirming dialog 2 reloads gameState[18] from record 1 slot 3,
                                // recomputes continueOffset, and resets to the play entry matching
                                // gameState[14]. It then goes through loading screen 16 to
                                // destination 2, the same sequence screen 9 uses.
                                if (cursorIndex == 0) {
                                    setSoftKeys((byte) 0, (byte) 3);
                                    gameState[12] = -1;
                                    introState = -4;
                                    gameState[11] = 16;
                                    gameState[13] = 2;
                                    gameState[18] = GameCanvas.getByte(1, 3);
                                    if (gameState[18] > 0) {
                                        continueOffset = 1;
                                    } else {
                                        continueOffset = 0;
                                    }
                                    if (gameState[14] == 0) {
                                        resetCursor(0 + continueOffset);
                                    } else {
                                        resetCursor(1 + continueOffset);
                                    }
                                } else if (cursorIndex == 1) {
                                    close = 1;
                                }
                            }
                            // Cancelling a dialog returns to overlay 1, with resetCursor given 3 or
                            // 4, the entry that opened it.
                            if (close != 0) {
                                setSoftKeys((byte) 0, (byte) 2);
                                gameState[19] = 1;
                                resetCursor(3);
                            }
                            break;
                        }
                        if (gameState[19] == 3) {
                            cursorCount = 2;
                            if (takeFlag(21, true) == 1) {
                                close = 1;
                            } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                                if (cursorIndex == 0) {
                                    exitGame();
                                    break;
                                }
                                if (cursorIndex == 1) {
                                    close = 1;
                                }
                            }
                            if (close != 0) {
                                setSoftKeys((byte) 0, (byte) 2);
                                gameState[19] = 1;
                                resetCursor(4);
                            }
                        }
                        break;
                    }
                    // Without an overlay, updatePlayer runs only while gameState[41] and
                    // gameState[42] are both 0.
                    if (gameState[GS_KNOCKOUT_STEP] == 0 && gameState[GS_CLEAR_PHASE] == 0) {
                        updatePlayer();
                    }
                    break;
                }

                case 9:
                    // Confirm input is ignored until endingInputReady is set.
                    if (endingInputReady && (takeFlag(20, true) == 1 || takeFlag(8, true) == 1)) {
                        setSoftKeys((byte) -1, (byte) -1);
                        gameState[18] = GameCanvas.getByte(1, 3);
                        if (gameState[18] > 0) {
                            continueOffset = 1;
                        } else {
                            continueOffset = 0;
                        }
                        if (gameState[14] == 0) {
                            resetCursor(0 + continueOffset);
                        } else {
                            resetCursor(1 + continueOffset);
                        }
                        gameState[12] = -1;
                        introState = -4;
                        gameState[11] = 16;
                        gameState[13] = 2;
                    }
                    break;

                case 12:
                    // moveCursor is skipped while the timer runs, so the confirmed choice cannot
                    // move.
                    if (timer <= 0) {
                        moveCursor(false);
                    }
                    cursorCount = 4;
                    // When the cursor differs from lastCursor, previewCharacter keeps its last value.
                    if (cursorIndex == lastCursor) {
                        previewCharacter = cursorIndex;
                    }
                    // The timer counts from the frame after confirm: it is set to 1 on confirm,
                    // then becomes 2, ..., 17, so the switch below happens on the sixteenth frame
                    // after.
                    if (timer > 0) {
                        timer++;
                    } else {
                        // Back returns to the main menu on the play entry that matches
                        // gameState[14], as case 2 numbered it.
                        if (takeFlag(21, true) == 1) {
                            setSoftKeys((byte) 0, (byte) 3);
                            gameState[12] = 0;
                            gameState[11] = 2;
                            gameState[13] = 2;
                            if (gameState[14] == 0) {
                                resetCursor(0 + continueOffset);
                                break;
                            }
                            resetCursor(1 + continueOffset);
                            break;
                        }
                        if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                            // Confirm plays key 9 + cursorIndex (11 for cursor 2) and starts the
                            // timer.
                            setSoftKeys((byte) -1, (byte) -1);
                            timer = 1;
                            playSound(9 + cursorIndex, 1);
                        }
                    }
                    if (timer > 16) {
                        timer = 0;
                        // A gameState[14] of 0 goes to screen 6 with gameState[17] set to
                        // gameState[18]. A value of 1 clears 17, 18 and counters[11], sets
                        // gameState[21] to 3 and loads screen 7 through 16.
                        characterIndex = previewCharacter;
                        gameState[12] = 0;
                        gameState[STATE_STAGE] = gameState[18];
                        if (gameState[14] == 0) {
                            gameState[11] = 6;
                            break;
                        }
                        if (gameState[14] == 1) {
                            gameState[STATE_STAGE] = 0;
                            gameState[18] = 0;
                            counters[COUNTER_SCORE] = 0;
                            gameState[STATE_LIVES] = 3;
                            gameState[12] = -1;
                            gameState[13] = 7;
                            gameState[11] = 16;
                        }
                    }
                    break;

                case 13:
                    moveCursor(false);
                    cursorCount = 5;
                    // nextState 2 or 7 means screen 13 was opened from settings; any other value,
                    // such as the 0 left by a first run, takes the first-run branch.
                    if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        if (nextState == 7 || nextState == 2) {
                            // From settings, the chosen row reloads 136 strings of the text block
                            // into texts, is written to record 0 slot 0, and returns to screen
                            // 14 with resetCursor(3).
                            languageIndex = cursorIndex;
                            imageLoader.readStrings(texts, "text", 5, languageIndex,
                                    136, true);
                            textRenderer.stringWidth(new StringBuffer().append(texts[69]).append(" ").toString(), 2);
                            setSoftKeys((byte) 0, (byte) 2);
                            gameState[11] = 14;
                            GameCanvas.setByte(0, 0, languageIndex);
                            resetCursor(3);
                        } else {
                            // On the first-run path the row is kept only in languageIndex and screen
                            // 21 follows; back on this path exits the game.
                            languageIndex = cursorIndex;
                            setSoftKeys((byte) 0, (byte) -1);
                            resetCursor(0);
                            gameState[11] = 21;
                            creditLines = null;
                            cursorCount = 2;
                        }
                    } else if (takeFlag(21, true) == 1) {
                        if (nextState == 7 || nextState == 2) {
                            setSoftKeys((byte) 0, (byte) 2);
                            gameState[11] = 14;
                            resetCursor(3);
                        } else {
                            exitGame();
                        }
                    }
                    break;

                case 14: {
                    moveCursor(listScrolling);
                    // 0 none, 1 right, 2 confirm, 3 left
                    int delta = 0;
                    if (takeFlag(21, true) == 1) {
                        // With unsaved changes, back goes to save screen 20, keeping the current
                        // step in returnStep and setting step 0. Otherwise it returns directly with
                        // resetCursor(1) in game or 2 + continueOffset in the main menu.
                        if (settingsDirty) {
                            returnStep = gameState[12];
                            gameState[12] = 0;
                            loadFrames = 3;
                            gameState[11] = 20;
                            setSoftKeys((byte) -1, (byte) -1);
                        } else {
                            gameState[11] = nextState;
                            if (nextState == 7) {
                                setSoftKeys((byte) 0, (byte) 2);
                                resetCursor(1);
                            } else {
                                setSoftKeys((byte) 0, (byte) 3);
                                resetCursor(2 + continueOffset);
                            }
                        }
                    } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        delta = 2;
                    } else if (takeFlag(2, true) == 1) {
                        delta = 3;
                    } else if (takeFlag(5, true) == 1) {
                        delta = 1;
                    }
                    // Every direction marks settingsDirty, including entries 3 and 4, which only
                    // change screen.
                    if (delta != 0) {
                        settingsDirty = true;
                        // Entry 0 ignores the direction and just toggles soundOn.
                        if (cursorIndex == 0) {
                            soundOn = !soundOn;
                            GameCanvas.setFlag(0, soundOn);
                            if (soundOn) {
                                playSound(6, 1);
                            } else {
                                soundPlayer.stopAll();
                            }
                        } else if (cursorIndex == 1) {
                            // Right clamps at 10, left clamps at 1, and confirm wraps 10 back to
                            // 1; for example, volume 10 confirmed becomes 1 with volume 10. The new
                            // volume is applied, previewed with key 6 and written to record 1 slot
                            // 1.
                            if (delta == 1) {
                                volume = (byte) (volume + 1 <= 10 ? volume + 1 : 10);
                            } else if (delta == 3) {
                                volume = (byte) (volume - 1 < 1 ? 1 : volume - 1);
                            } else if (delta == 2) {
                                volume = (byte) (volume + 1 <= 10 ? volume + 1 : 1);
                            }
                            soundPlayer.setMasterVolume((byte) (volume * 10));
                            playSound(6, 1);
                            GameCanvas.setByte(1, 1, volume);
                        } else if (cursorIndex == 2) {
                            vibrationOn = !vibrationOn;
                            if (vibrationOn) GameCanvas.vibrate();
                            GameCanvas.setFlag(2, vibrationOn);
                        } else if (cursorIndex == 3) {
                            // Entry 3 opens screen 13 on the current row; entry 4 opens two-entry
                            // dialog 18.
                            setSoftKeys((byte) 0, (byte) 2);
                            gameState[11] = 13;
                            resetCursor(languageIndex);
                            scrollDirection = 0;
                        } else if (cursorIndex == 4) {
                            setSoftKeys((byte) 0, (byte) 2);
                            gameState[11] = 18;
                            creditLines = null;
                            cursorCount = 2;
                            resetCursor(1);
                        }
                    }
                    break;
                }

                case 15:
                    // Back resets to 4 + continueOffset, the main-menu entry that opened this screen,
                    // and also copies nextState into gameState[13].
                    if (takeFlag(21, true) == 1) {
                        setSoftKeys((byte) 0, (byte) 3);
                        gameState[12] = 0;
                        gameState[11] = nextState;
                        gameState[13] = nextState;
                        resetCursor(4 + continueOffset);
                    } else if (takeFlag(6, true) == 1) {
                        // Forward scrolls by 1 only while moreTextBelow is true; backward moves
                        // only from a positive offset, so it never goes below 0.
                        if (moreTextBelow) itemOffset++;
                    } else if (takeFlag(1, true) == 1 && itemOffset > 0) {
                        itemOffset--;
                    }
                    break;

                case 17: {
                    // Cursor 0 exits at once. Any other confirm, or back, returns to the main menu
                    // with resetCursor(6 + continueOffset), the entry that opens this dialog from the
                    // menu list.
                    moveCursor(true);
                    int back = 0;
                    if (takeFlag(21, true) == 1) {
                        back = 1;
                    } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        if (cursorIndex == 0) {
                            exitGame();
                            break;
                        }
                        back = 1;
                    }
                    if (back != 0) {
                        setSoftKeys((byte) 0, (byte) 3);
                        gameState[12] = 0;
                        gameState[11] = 2;
                        resetCursor(6 + continueOffset);
                    }
                    break;
                }

                // Confirming entry 0 calls resetSettings before returning; both entries and back
                // return to settings at entry 4, which opened this dialog.
                case 18: {
                    moveCursor(true);
                    int back = 0;
                    if (takeFlag(21, true) == 1) {
                        back = 1;
                    } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        if (cursorIndex == 0) {
                            resetSettings();
                        }
                        back = 1;
                    }
                    if (back != 0) {
                        setSoftKeys((byte) 0, (byte) 2);
                        gameState[11] = 14;
                        resetCursor(4);
                    }
                    break;
                }

                // Entry 0 clears gameState[18] and counters[11], writes them to record 1 slots 3
                // and 4, and starts a game through screen 12 with gameState[14] at 0. Other
                // entries and back return to the main menu at entry 0.
                case 19: {
                    moveCursor(true);
                    int back = 0;
                    if (takeFlag(21, true) == 1) {
                        back = 1;
                    } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        if (cursorIndex == 0) {
                            gameState[18] = 0;
                            counters[COUNTER_SCORE] = 0;
                            GameCanvas.setByte(1, 3, gameState[18]);
                            GameCanvas.setInt(1, 4, counters[COUNTER_SCORE]);
                            gameState[14] = 0;
                            resetCursor(characterIndex);
                            gameState[12] = 0;
                            gameState[11] = 12;
                            setSoftKeys((byte) 0, (byte) 2);
                        } else {
                            back = 1;
                        }
                    }
                    if (back != 0) {
                        setSoftKeys((byte) 0, (byte) 3);
                        gameState[11] = 2;
                        resetCursor(0);
                    }
                    break;
                }

                case 20:
                    // This case never changes gameState[12] itself. Step 1 saves record store 1
                    // under pang3 and store 0 under lang; step 2 resets for the screen in
                    // nextState, playing key 2 only when that is the main menu.
                    switch (gameState[12]) {
                        case 1:
                            GameCanvas.saveRecords(1, "pang3");
                            GameCanvas.saveRecords(0, "lang");
                            break;
                        case 2:
                            if (nextState == 7) {
                                resetCursor(1);
                            } else {
                                resetCursor(2 + continueOffset);
                                playSound(2, 4);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 21:
                    moveCursor(true);
                    if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        // Entry 1 (no) sets soundDeclined and any other entry clears it; both then load
                        // with destination 2 and loadFrames 6, as a returning start does.
                        soundDeclined = cursorIndex == 1;
                        setSoftKeys((byte) -1, (byte) -1);
                        gameState[12] = -1;
                        gameState[11] = 1;
                        gameState[13] = 2;
                        loadFrames = 6;
                    }
                    break;

                case 22:
                    // Back resets to 7 + continueOffset, the main-menu entry that led here.
                    if (takeFlag(21, true) == 1) {
                        setSoftKeys((byte) 0, (byte) 3);
                        gameState[12] = 0;
                        gameState[11] = nextState;
                        gameState[13] = nextState;
                        resetCursor(7 + continueOffset);
                    }
                    break;

                default:
                    break;
            }
            // The tail runs for every screen once the switch exits normally.
            blinkTick++;

            if (!finished && soundPlayer != null) soundPlayer.tick();
            // vibrationPending is cleared only when vibrationOn is true, so a request made while vibrationOn
            // is off still vibrates on the first frame after it is turned on.
            if (vibrationOn && vibrationPending) {
                vibrationPending = false;
                GameCanvas.vibrate();
            }
            imageLoader.refresh();
            // The 1 ms sleep yields the thread between frames; an InterruptedException lands in
            // the outer catch after refresh has already run.
            Thread.sleep(1L);
        } catch (Exception ex) {
        }
    }

	/*
	 * Builds each level in stages and then runs collision tests, map tile lookups, object spawning and
	 * score thresholds, all on static arrays that every instance shares. advanceLoad is a state
	 * machine driven by gameState[12]. Step 1 reloads the sprite sheets, step 2 reads the map,
	 * backgrounds and object records, and step 3 resets per-level counters and the player start. Steps
	 * 1 to 3 each move gameState[12] on before doing their work, so a failure can send it back to 0.
	 * collides, countHits and tileAt read the box sizes in cellTable and the map in mapCells, and
	 * spawnObject adds objects while the weight total in gameState[28] stays within a per-stage
	 * budget.
	 */


	/**
	 * Apart from the images and a few scalars, all game state is held in static arrays, so every
	 * instance sees the same level.
	 */


    /**
     * Palette patch number applied to /1.png for each level; 0 loads the image unpatched.
     */
    private static byte[] spritePaletteIds = {
        0, 2, 0, 3, 1, 0, 0, 0, 3, 0, 0, 1, 2, 0, 0, 0, 3, 0,
        1, 2, 0, 2, 3, 2, 1, 0, 2, 1, 0, 0, 0, 0, 2, 1, 0, 0,
        0, 3, 0, 0
    };

    /**
     * Palette patch number applied to /0.png for each level; 0 loads the image unpatched.
     */
    private static byte[] bgPaletteIds = {
        3, 3, 1, 3, 2, 0, 2, 3, 1, 2, 2, 2, 1, 2, 1, 2, 3, 2,
        3, 3, 1, 1, 1, 0, 2, 1, 1, 3, 2, 0, 3, 2, 1, 3, 2, 2,
        1, 2, 2, 2
    };

    private Image[] titleImages;
    private Image[] borderImages;

    private Image backgroundImage;
    private Image backgroundOverlay;

    private byte phase;
    private int shownLives;
    private static byte[] moveTable;
    /**
     * Holds 720 tile bytes, stored as 24 rows of 30 tiles each, so a tile's index is
     * row*30+column. Bytes 720 and 721 hold the halved start position, and the stage file supplies
     * 5 trailer bytes in all.
     */
    private static byte[] mapCells;
    private static short[][] portalOffsets;

    /**
     * Runs one load step per call. Case 0 leaves gameState[12] as it is, and step 3 sets it to 4,
     * which falls through to default. A caller therefore repeats the call, and drives the step
     * counter, until it sees 4.
     */
    private void advanceLoad() {
        switch (gameState[12]) {
            case 0:
                // In normal mode (gameState[14] == 0), only the last level, index 39, selects mode
                // 2.
                if (gameState[14] == 0 && gameState[STATE_STAGE] == 39) {
                    gameState[13] = 2;
                } else {
                    gameState[13] = 1;
                }
                setSoftKeys((byte) -1, (byte) -1);
                break;

            case 1:
                // The next step is recorded before loading, so the catch below can override it
                // with 0 and restart the sequence.
                gameState[12] = 2;

                try {
                    // The old sheets are released and collected before the new ones are created,
                    // which keeps peak memory lower.
                    tileSheets[0] = null;
                    tileSheets[1] = null;
                    tileSheets[2] = null;
                    System.gc();

                    tileSheets[2] = Image.createImage("/ch" + characterIndex + ".png");

                    // Normal mode patches both sheets per level. Any other mode uses the plain
                    // /1.png and leaves slot 0 empty.
                    if (gameState[14] == 0) {
                        if (spritePaletteIds[gameState[STATE_STAGE]] > 0) {
                            tileSheets[1] = imageLoader.loadImageWithPatch("/1.png", "/sp" + spritePaletteIds[gameState[STATE_STAGE]] + ".plt");
                        } else {
                            tileSheets[1] = GameCanvas.loadImage("/1.png");
                        }
                        if (bgPaletteIds[gameState[STATE_STAGE]] > 0) {
                            tileSheets[0] = imageLoader.loadImageWithPatch("/0.png", "/bp" + bgPaletteIds[gameState[STATE_STAGE]] + ".plt");
                        } else {
                            tileSheets[0] = GameCanvas.loadImage("/0.png");
                        }
                    } else {
                        tileSheets[1] = GameCanvas.loadImage("/1.png");
                        tileSheets[0] = null;
                        System.gc();
                    }
                } catch (Exception e) {
                    gameState[12] = 0;
                }
                System.gc();
                break;

            case 2:
                gameState[12] = 3;
                try {
                    System.gc();

                    DataInputStream input = null;
                    int k;

                    if (gameState[14] == 0) {
                        // Four levels share each stage file. For example, level 5 opens /st2.m and
                        // skips 725*(5%4) = 725 bytes to reach its own record.
                        input = new DataInputStream(
                                getClass().getResourceAsStream("/st" + (gameState[STATE_STAGE] / 4 + 1) + ".m")
                        );

                        // each stage file holds four levels of 725 bytes; skip the earlier ones
                        input.readFully(new byte[725 * (gameState[STATE_STAGE] % 4)]);
                        System.gc();

                        for (k = 0; k < 720; k++) {
                            byte readByte = input.readByte();
                            mapCells[k] = readByte;
                        }

                        // When dropSchedule is already set, bytes 720 to 724 keep their earlier
                        // values, and step 3 reads the start position from them.
                        if (dropSchedule == null) {
                            for (k = 0; k < 5; k++) {
                                mapCells[k + 720] = input.readByte();
                            }
                            cellTable[0][7] = 0;
                            cellTable[0][8] = 0;
                        }

                        input.close();

                        // count preceding levels sharing the same background to pick its palette
                        k = 0;
                        // Counts how many earlier levels in a row share this background. For
                        // example, at level 8, bgIndex[8], [7] and [6] are all 3 while [5] is 2,
                        // so k = 2 and the patch file is /pl32.plt.
                        for (int j = gameState[STATE_STAGE]; j > 0 && bgIndex[j] == bgIndex[j - 1]; j--) {
                            k++;
                        }
                        if (k > 0) {
                            backgroundImage = imageLoader.loadImageWithPatch(
                                    "/bg" + bgIndex[gameState[STATE_STAGE]] + ".png",
                                    "/pl" + bgIndex[gameState[STATE_STAGE]] + "" + k + ".plt"
                            );
                        } else {
                            backgroundImage = GameCanvas.loadImage("/bg" + bgIndex[gameState[STATE_STAGE]] + ".png");
                        }

                        // The second copy of the same background is tinted with negative colour
                        // offsets.
                        backgroundOverlay = imageLoader.loadTintedImage(
                                "/bg" + bgIndex[gameState[STATE_STAGE]] + ".png", -70, -35, -70, true, false
                        );

                    } else {
                        // In the other mode there is no stage file, so the map is generated:
                        // rows 0 and 23 get tile 22 and every other row gets 26 or 32,
                        // depending on gameState[44]. tileAt treats 32 as empty.
                        for (k = 0; k < 24; k++) {
                            for (int j = 0; j < 30; j++) {
                                int tile;
                                if (k == 0 || k == 23) {
                                    tile = 22;
                                } else if (gameState[STATE_BONUS_STAGE] == 1) {
                                    tile = 26;
                                } else {
                                    tile = 32;
                                }
                                mapCells[k * 30 + j] = (byte)tile;
                            }
                        }

                        // The fixed start is stored halved and doubled in step 3, which gives
                        // pixel position (104, 152).
                        mapCells[720] = 52;
                        mapCells[721] = 76;

                        // The background is taken from the level number. For example,
                        // gameState[17] = 29 gives (30/10)%12 = 3 and loads /bg3.png.
                        k = ((gameState[STATE_STAGE] + 1) / 10) % 12;
                        backgroundImage = GameCanvas.loadImage("/bg" + k + ".png");

                        backgroundOverlay = imageLoader.loadTintedImage(
                                "/bg" + k + ".png", -70, -35, -70, true, false
                        );
                    }

                    System.gc();

                    if (gameState[STATE_BONUS_STAGE] == 0) {
                        buildCellList();
                    }

                    // Frees slots 1 to 69 by zeroing their kind; slot 0, the player, is left in
                    // place.
                    for (k = 1; k < 70; k++) {
                        objects[k][0] = 0;
                    }
                    gameState[28] = 0;

                    if (gameState[14] == 1) {
                        if (gameState[STATE_BONUS_STAGE] == 1) {
                            // Adds three objects at x = 32, 96 and 160 with column 6 set to 0, 50
                            // and 100. The loop below then swaps those values between slots 1 and
                            // 3 at random, indexing those slots directly.
                            for (int prize = 0; prize < 3; prize++) {
                                int spot = addSprite(32 + (prize << 6), 48, 1);
                                objects[spot][6] = (short)(prize * 50);
                            }
                            int slot = 1;
                            while (slot <= 3) {
                                for (int other = 1; other <= 3; other++) {
                                    if (slot != other && randomBelow(2) == 0) {
                                        short value = objects[slot][6];
                                        objects[slot][6] = objects[other][6];
                                        objects[other][6] = value;
                                    }
                                }
                                slot++;
                            }
                        }
                        // Clears the per-level spawn counts that spawnObject checks. The return
                        // then skips /e.eb and /i.eb, so in this mode step 2 ends here.
                        for (k = 0; k < 6; k++) {
                            spawnCounts[0][k] = 0;
                        }
                        return;
                    }

                    // Each record has four bytes: kind, level number plus 1, halved x and halved
                    // y. Only records whose level byte matches are kept.
                    input = new DataInputStream(getClass().getResourceAsStream("/e.eb"));

                    // objects of this level fill the slots from the top down
                    int slot = 69;
                    int kind;
                    // read() returns -1 at end of stream, which ends the scan. The three bytes
                    // that follow a kind are staged in objects[0][1..3].
                    while ((kind = input.read()) >= 0) {
                        for (int j = 1; j <= 3; j++) {
                            objects[0][j] = (short)input.read();
                        }
                        if (objects[0][1] == gameState[STATE_STAGE] + 1) {
                            objects[slot][0] = (short)kind;
                            objects[slot][1] = (short)(objects[0][2] << 1);
                            objects[slot][2] = (short)(objects[0][3] << 1);
                            objects[slot][3] = 0;
                            objects[slot][4] = 0;
                            objects[slot][5] = 4;
                            objects[slot][6] = 0;

                            // Adds a weight to gameState[28] according to width: 48 adds 31, 32
                            // adds 15, 24 adds 7, 16 adds 3 and 8 adds 1, while kinds 17/18 add 19
                            // and kinds 19/20 add 9. spawnObject later compares this total with
                            // its budget.
                            if (kind >= 1 && kind <= 50) {
                                if (kind == 17 || kind == 18) {
                                    gameState[28] += 19;
                                } else if (kind == 19 || kind == 20) {
                                    gameState[28] += 9;
                                } else if (cellTable[kind][4] == 48) {
                                    gameState[28] += 31;
                                } else if (cellTable[kind][4] == 32) {
                                    gameState[28] += 15;
                                } else if (cellTable[kind][4] == 24) {
                                    gameState[28] += 7;
                                } else if (cellTable[kind][4] == 16) {
                                    gameState[28] += 3;
                                } else if (cellTable[kind][4] == 8) {
                                    gameState[28]++;
                                }
                                // Kinds 1 to 26 start on animation row 1 at its last frame (each
                                // frame takes two shorts), and column 3 keeps the spawn y.
                                if (kind >= 1 && kind <= 26) {
                                    objects[slot][5] = 1;
                                    objects[slot][4] = (short)(jumpTables[objects[slot][5]].length / 2 - 1);
                                    objects[slot][3] = objects[slot][2];
                                }
                            } else if (kind >= 72 && kind <= 84) {
                                if ((kind >= 73 && kind <= 76) || (kind >= 83 && kind <= 84)) {
                                    objects[slot][5] = 8;
                                }
                                objects[slot][3] = objects[0][3];
                                objects[slot][1] = portalOffsets[kind - 72][0];
                                objects[slot][2] = portalOffsets[kind - 72][1];
                            }
                            slot--;
                        }
                    }
                    input.close();
                    System.gc();

                    // Scans /i.eb as byte pairs, where a pair whose first byte is 0 starts a level
                    // record. For the matching level, the output is 3, then that marker's second
                    // byte, then every later pair up to the next 0 marker or end of file; for
                    // other pairs, the read at the bottom consumes the second byte.
                    if (dropSchedule == null) {
                        // copy this level's record out of the index file
                        ByteArrayOutputStream stream = new ByteArrayOutputStream(1);
                        input = new DataInputStream(getClass().getResourceAsStream("/i.eb"));
                        int levelCount = 0;

                        int value;
                        while ((value = input.read()) != -1) {
                            if (value == 0) {
                                if (levelCount == gameState[STATE_STAGE]) {
                                    stream.write(3);
                                    stream.write(input.read());
                                    while ((value = input.read()) != 0 && value != -1) {
                                        stream.write(value);
                                        stream.write(input.read());
                                    }
                                    break;
                                }
                                levelCount++;
                            }
                            input.read();
                        }

                        dropSchedule = stream.toByteArray();
                        input.close();
                        stream.reset();
                    }

                    System.gc();
                } catch (Exception e) {
                    // The error is shown in an alert with no timeout, and the load is reset to
                    // step 0.
                    String msg = "gameInitLevel: step 2 ";
                    System.out.println(msg + " : " + e);
                    String alertText = msg + " : " + e;

                    Alert errAlert = new Alert("Error", alertText, null, AlertType.INFO);
                    errAlert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(GameCanvas.getMidlet()).setCurrent(errAlert);

                    gameState[12] = 0;
                }
                break;

            case 3:
                gameState[12] = 4;
                flagBits[0] = 0L;
                gameState[15] = 0;
                cellTable[0][1] = 2;

                // The start position comes from the doubled trailer bytes 720 and 721; a negative
                // result is raised by 256.
                objects[0][1] = (short)(mapCells[720] << 1);
                objects[0][2] = (short)(mapCells[721] << 1);
                if (objects[0][1] < 0) {
                    objects[0][1] += 256;
                }
                if (objects[0][2] < 0) {
                    objects[0][2] += 256;
                }

                objects[0][6] = 0;
                gameState[STATE_FACING] = 0;

                // gameState[23] gets a fixed value per character: 0, 36, 79 or 95.
                if (characterIndex == 3) {
                    gameState[23] = 95;
                } else if (characterIndex == 2) {
                    gameState[23] = 79;
                } else if (characterIndex == 1) {
                    gameState[23] = 36;
                } else {
                    gameState[23] = 0;
                }

                gameState[24] = 0;

                // In normal mode, only character 1 gets 2. In the other mode, every character
                // except 0 gets 2.
                if (gameState[14] == 0) {
                    if (characterIndex == 1) {
                        gameState[25] = 2;
                    } else {
                        gameState[25] = 1;
                    }
                } else {
                    if (characterIndex != 0) {
                        gameState[25] = 2;
                    } else {
                        gameState[25] = 1;
                    }
                }

                gameState[26] = 0;
                gameState[GS_COLLISION_STATUS] = 0;
                gameState[STATE_SHIELD] = 0;
                gameState[29] = 0;
                gameState[STATE_STREAK_SIZE] = 0;
                gameState[STATE_COMBO_COUNT] = 0;

                gameState[30] = 0;
                gameState[STATE_SPLIT_ALL] = 0;

                gameState[32] = 0;
                gameState[33] = 0;
                freezeTimer = 0;
                gameState[STATE_SLOW_TIMER] = 0;
                gameState[36] = 0;

                gameState[STATE_SPLIT_ALL] = 0;

                // In normal mode, byte 1 of the level record is read as unsigned; for example, -6
                // becomes 250. The other mode always uses 100.
                if (gameState[14] == 0) {
                    dropSchedule[0] = 3;
                    counters[COUNTER_TIME] = dropSchedule[1];
                    if (counters[COUNTER_TIME] < 0) {
                        counters[COUNTER_TIME] += 256;
                    }
                } else {
                    counters[COUNTER_TIME] = 100;
                }

                gameState[40] = 0;
                gameState[19] = 0;
                gameState[GS_KNOCKOUT_STEP] = 1;
                gameState[GS_CLEAR_PHASE] = 0;
                counters[COUNTER_BEST_SCORE] = GameCanvas.getInt(5 + characterIndex);
                gameState[46] = gameState[STATE_STAGE];

                gameState[4] = 1;
                // shownLives starts at gameState[21], the value that awardExtraLife increases.
                shownLives = gameState[STATE_LIVES];
                setSoftKeys((byte) -1, (byte) 4);

                // All sound is stopped and the thread pauses 600 ms before play starts; an
                // interruption just ends the pause early.
                soundPlayer.stopAll();
                try {
                    Thread.sleep(600L);
                } catch (InterruptedException e) {
                }
                break;

            default:
                break;
        }
    }

    /**
     * Once counters[11] reaches the threshold in counters[13], it raises gameState[21] by one,
     * capped at 9, and sets the next threshold to the first listed value above counters[11]. For
     * example, 65000 sets the threshold to 80000. Each call awards at most one life, however many
     * thresholds were passed.
     */
    private static void awardExtraLife() {
        if (counters[COUNTER_SCORE] >= counters[13]) {
            gameState[STATE_LIVES]++;

            if (gameState[STATE_LIVES] > 9) {
                gameState[STATE_LIVES] = 9;
            }

            if (counters[COUNTER_SCORE] < 50000) {
                counters[13] = 50000;
            } else if (counters[COUNTER_SCORE] < 80000) {
                counters[13] = 80000;
            } else if (counters[COUNTER_SCORE] < 120000) {
                counters[13] = 120000;
            } else if (counters[COUNTER_SCORE] < 160000) {
                counters[13] = 160000;
            } else if (counters[COUNTER_SCORE] < 200000) {
                counters[13] = 200000;
            } else if (counters[COUNTER_SCORE] < 300000) {
                counters[13] = 300000;
            } else if (counters[COUNTER_SCORE] < 400000) {
                counters[13] = 400000;
            } else if (counters[COUNTER_SCORE] < 600000) {
                counters[13] = 600000;
            } else if (counters[COUNTER_SCORE] < 800000) {
                counters[13] = 800000;
            } else if (counters[COUNTER_SCORE] < 999999) {
                counters[13] = 999999;
            } else {
                counters[13] = 1000000;
            }

            gameState[4] = 2;
        }
    }

    /**
     * Returns 1 if the boxes of slots a and b overlap, otherwise 0. Slot 0 always uses a 16x16 box
     * at (x+8, y+16). Other objects inset their box by (width/16)*2 on each side; a 32-pixel
     * width, for example, is inset 4 and leaves 24.
     */
    private static int collides(int a, int b) {
        short aKind = objects[a][0];
        int aX1;
        int aY1;
        int aW;
        int aH;

        if (a == 0) {
            aX1 = objects[a][1] + 8;
            aY1 = objects[a][2] + 16;
            aW = 16;
            aH = 16;
        } else {
            aX1 = objects[a][1] + (cellTable[aKind][4] / 16 << 1);
            aY1 = objects[a][2] + (cellTable[aKind][5] / 16 << 1);
            aW = cellTable[aKind][4] - (cellTable[aKind][4] / 16 << 1 << 1);

            // These kinds use a fixed 4-pixel inset. Their height runs from y+4 down to the end y
            // in column 4, except kinds 128 and 129, which test one 16-pixel segment at a time.
            if (aKind == 51 || aKind == 56 || aKind == 57 || aKind == 58
                    || (aKind >= 128 && aKind <= 131)) {
                aX1 = objects[a][1] + 4;
                aY1 = objects[a][2] + 4;
                aW = cellTable[aKind][4] - 4;
                if (aKind == 128 || aKind == 129) {
                    aH = 16;
                } else {
                    aH = objects[a][4] - (objects[a][2] + 4);
                }
            } else if (aKind >= 52 && aKind <= 55) {
                aH = (cellTable[aKind][5] << 1) - (cellTable[aKind][5] / 16 << 1 << 1);
            } else {
                aH = cellTable[aKind][5] - (cellTable[aKind][5] / 16 << 1 << 1);
            }
        }

        short bKind = objects[b][0];
        int bPad;
        // The inset for b is taken from its width on both axes: width/8*2 for kinds 1 to 50 and
        // width/16*2 for the rest. For example, a 32-wide kind 5 is inset 8 and leaves a 16x16
        // box.
        if (bKind >= 1 && bKind <= 50) {
            bPad = cellTable[bKind][4] / 8 << 1;
        } else {
            bPad = cellTable[bKind][4] / 16 << 1;
        }

        int bX1 = objects[b][1] + bPad;
        int bY1 = objects[b][2] + bPad;
        int bW = cellTable[bKind][4] - (bPad << 1);
        int bH = cellTable[bKind][5] - (bPad << 1);

        if (aX1 + aW > bX1 && aX1 < bX1 + bW
                && aY1 + aH > bY1 && aY1 < bY1 + bH) {
            return 1;
        }

        // diagonal objects are tested in 16-pixel steps down to their end point
        if (aKind == 128 || aKind == 129) {
            // Each 16-pixel step down moves x by +8 for kind 128 and by -8 for kind 129. The last
            // segment is clamped so that it ends at column 4 and is tested once before the loop
            // stops.
            int xStep = 0;
            if (aKind == 128) {
                xStep = 8;
            } else if (aKind == 129) {
                xStep = -8;
            }

            boolean lastSegment = false;
            while (true) {
                if (aY1 + 16 >= objects[a][4]) {
                    aY1 = objects[a][4] - 16;
                    lastSegment = true;
                }

                if (aX1 + aW > bX1 && aX1 < bX1 + bW
                        && aY1 + aH > bY1 && aY1 < bY1 + bH) {
                    return 1;
                }

                aY1 += 16;
                aX1 += xStep;
                if (lastSegment) break;
            }
        }

        return 0;
    }

    /**
     * Returns 0 outside the 240-wide, 192-tall area and for empty cells (negative values or 32), 1
     * for cells 33 to 42, and the moveTable value otherwise. For example, y 100 and x 50 read row
     * 12, column 6, at index 366.
     */
    private static int tileAt(int worldY, int worldX) {
        if (worldX < 0 || worldX >= 240 || worldY < 0 || worldY >= 192) {
            return 0;
        }
        int row = worldY / 8;
        int col = worldX / 8;
        byte cell = mapCells[row * 30 + col];
        if (cell < 0 || cell == 32) {
            return 0;
        }
        if (cell >= 33 && cell <= 42) {
            return 1;
        }
        return moveTable[cell];
    }

    /**
     * Scans the object's box against the map in 8-pixel steps up to |extent|. It returns the step
     * number of the furthest step that meets a solid tile, counting from 1, or 0 if none does. For
     * example, an extent of -20 tests offsets 0, 8 and 16, so the result can be at most 3.
     */
    private int countHits(int kind, int x, int y, int insetX, int insetY,
                          int extent, int direction) {
        byte cellW = cellTable[kind][4];
        byte cellH = cellTable[kind][5];
        int hits = 0;

        int total = extent;
        if (total < 0) {
            total = -total;
        }

        // For these kinds the box is treated as 4 pixels wide on the axis taken from column 4.
        if (kind == 51 || kind == 56 || kind == 128 || kind == 129) {
            cellW = 4;
        }

        // Directions 0 and 1 move along x: 0 starts at the far edge and counts back, 1 starts at
        // insetX and counts forward. Each step samples the top and bottom edges, inset by insetY,
        // plus every 8 pixels in between.
        if (direction <= 1) {
            for (int progress = 0; progress <= total; progress += 8) {
                int checkX;

                if (direction == 0) {
                    checkX = cellW - insetX - progress;
                } else {
                    checkX = insetX + progress;
                }

                if (tileAt(y + insetY, x + checkX) == 1) {
                    hits = progress / 8 + 1;
                }
                if (tileAt(y + cellH - 1 - insetY, x + checkX) == 1) {
                    hits = progress / 8 + 1;
                }

                int offsetY = 8;
                while (offsetY < cellH - 8) {
                    if (tileAt(y + offsetY, x + checkX) == 1) {
                        hits = progress / 8 + 1;
                    }
                    offsetY += 8;
                }
                // After the loop, offsetY >= cellH-8, so this is true only when offsetY equals
                // cellH-8; it adds a sample one pixel inside that point. For example, cellH = 24
                // ends the loop at offsetY = 16 and then samples 15.
                if (offsetY <= cellH - 8
                        && tileAt(y + cellH - 8 - 1, x + checkX) == 1) {
                    hits = progress / 8 + 1;
                }
            }

        } else {
            int offsetY;

            // Directions 3 and 4 start at the far edge on y and count back; the other directions
            // start at insetY and count forward.
            for (int progress = 0; progress <= total; progress += 8) {
                if (direction == 3 || direction == 4) {
                    offsetY = cellH - insetY - progress;
                } else {
                    offsetY = insetY + progress;
                }

                // Direction 4 with gameState[27] at 0 samples only interior points. A tile of
                // value 2 also counts there, but only when the tile 8 pixels above it is 0.
                if (direction == 4 && gameState[GS_COLLISION_STATUS] == 0) {
                    for (int offsetX = 8; offsetX <= cellW - 8; offsetX += 8) {
                        int hitVal;
                        if ((hitVal = tileAt(y + offsetY, x + offsetX)) == 1
                                || (hitVal == 2
                                    && tileAt(y + offsetY - 8, x + offsetX) == 0)) {
                            hits = progress / 8 + 1;
                        }
                    }
                } else {
                    if (tileAt(y + offsetY, x + insetX) == 1) {
                        hits = progress / 8 + 1;
                    }
                    if (tileAt(y + offsetY, x + cellW - 1 - insetX) == 1) {
                        hits = progress / 8 + 1;
                    }

                    int offsetX = 8;
                    while (offsetX < cellW - 8) {
                        if (tileAt(y + offsetY, x + offsetX) == 1) {
                            hits = progress / 8 + 1;
                        }
                        offsetX += 8;
                    }
                    if (offsetX <= cellW - 8
                            && tileAt(y + offsetY, x + cellW - 8 - 1) == 1) {
                        hits = progress / 8 + 1;
                    }
                }
            }
        }

        return hits;
    }

    /**
     * Picks a random pattern from 0 to 9. For each pattern from 0 to 5, spawnCounts row 0 counts
     * spawns on this level and row stage+1 holds the cap: a cap of 0 means no limit, and a cap of
     * -1 or a reached cap switches to one of patterns 6 to 9. The count goes up when the check
     * passes, even if the spawn is rejected later.
     */
    private void spawnObject(int forced) {
        int patternIdx = randomBelow(10);

        if (patternIdx < 6) {
            int stage = (gameState[STATE_STAGE] + 1) / 10;
            if (spawnCounts[stage + 1][patternIdx] == 0
                    || spawnCounts[0][patternIdx] < spawnCounts[stage + 1][patternIdx]) {
                spawnCounts[0][patternIdx]++;
            } else if (spawnCounts[stage + 1][patternIdx] == -1
                    || spawnCounts[0][patternIdx] >= spawnCounts[stage + 1][patternIdx]) {
                patternIdx = randomBelow(4) + 6;
            }
        }

        // Maps the kind to a base kind. The kind actually spawned is either the base or the
        // base plus 1, chosen at random below.
        int baseKind;
        if (patternIdx == 0) {
            baseKind = 1;
        } else if (patternIdx == 1) {
            baseKind = 3;
        } else if (patternIdx == 2) {
            baseKind = 5;
        } else if (patternIdx == 3) {
            baseKind = 11;
        } else if (patternIdx == 4) {
            baseKind = 41;
        } else if (patternIdx == 5) {
            baseKind = 29;
        } else if (patternIdx == 6) {
            baseKind = 7;
        } else if (patternIdx == 7) {
            baseKind = 13;
        } else if (patternIdx == 8) {
            baseKind = 45;
        } else {
            baseKind = 33;
        }

        // A non-zero argument always spawns kind 21 or 22 at kind 2's x offset, and it bypasses
        // the budget check.
        if (forced != 0) {
            patternIdx = 2;
            baseKind = 21;
        }

        int x;
        if (patternIdx == 0) {
            x = 0;
        } else if (patternIdx == 1) {
            x = 4;
        } else if (patternIdx >= 2 && patternIdx <= 5) {
            x = 6;
        } else if (patternIdx == 8 || patternIdx == 9) {
            x = 6;
        } else {
            x = 4;
        }

        // x is a small offset plus one of five lanes 24 pixels apart. For example, kind 1 in
        // lane 3 gives 4+72 = 76.
        x += randomBelow(5) * 24;

        // The new total adds a weight by width, as the loader does. It must stay at or below 24 +
        // 4*stage; level 25, for example, is stage 2 and allows 32.
        int newWeight = gameState[28];
        if (baseKind == 21) {
            newWeight += 15;
        } else if (cellTable[baseKind][4] == 48) {
            newWeight += 31;
        } else if (cellTable[baseKind][4] == 32) {
            newWeight += 15;
        } else if (cellTable[baseKind][4] == 24) {
            newWeight += 7;
        } else if (cellTable[baseKind][4] == 16) {
            newWeight += 3;
        }

        int kind = baseKind + randomBelow(2);
        // The object is placed just above the top edge, at minus its own height.
        int spotIdx = addSprite(x, -cellTable[kind][5], kind);

        // A failed slot (negative), a slot at 58 or above, or an exceeded budget without forcing
        // cancels the spawn, and a slot that was already taken is released again.
        if (spotIdx < 0 || spotIdx >= 58 || !(newWeight <= 24 + ((gameState[STATE_STAGE] + 1) / 10 << 2) || forced != 0)) {
            if (spotIdx >= 0) {
                removeSprite(spotIdx);
            }
            return;
        }

        // Kinds 1 to 26 get the same animation setup as loaded objects. Column 6 is set to 1 for
        // kinds 7, 8, 13 and 14 and to 5 for kinds 21 and 22.
        if (kind >= 1 && kind <= 26) {
            objects[spotIdx][5] = 1;
            objects[spotIdx][4] = (short)(jumpTables[objects[spotIdx][5]].length / 2 - 1);
            objects[spotIdx][3] = objects[spotIdx][2];

            if (kind == 7 || kind == 8 || kind == 13 || kind == 14) {
                objects[spotIdx][6] = 1;
            }
            if (kind == 21 || kind == 22) {
                objects[spotIdx][6] = 5;
            }
        }

        // The total is stored only after a successful spawn, so a rejected attempt leaves the
        // budget unchanged.
        gameState[28] = (byte)newWeight;
    }

	/*
	 * A Canvas keeps the playing field, a 70-slot object pool and the game-wide counters in static
	 * arrays that all its methods share. buildCellList scans the 30-by-24 field into a compact list of
	 * non-empty cells, resolving codes above 32 through neighbourCode. When an object is hit,
	 * hitObject adjusts the streak, score and progress counters and spawns pieces or drops through
	 * addSprite. It then either applies cell rule 9 to the object or frees its slot with removeSprite.
	 * addSprite increments gameState[24] for kinds 51–58 and 128–131, and removeSprite decrements it.
	 */

	/**
	 * hitObject reads piece kinds from the row chosen by cellTable[kind][6]; for kinds 17–20 it
	 * reads rows pieceGroup and pieceGroup+1 in parallel, so the second row must be at least as
	 * long as the first.
	 */
	private static byte[][] splitKinds = { { 0, 0 }, { 4, 3 }, { 6, 5 },
			{ 8, 7 }, { 10, 9 }, { 14, 13 }, { 16, 15 }, { 44, 31 },
			{ 32, 43 }, { 48, 35 }, { 36, 47 }, { 14, 14, 14 }, { 13, 13, 13 },
			{ 16, 10, 16, 10 }, { 9, 15, 9, 15 } };

	/**
	 * Element 0 is a cursor: the byte at the cursor is a hit count, the byte before it is a tile
	 * value offset by 61, and the cursor moves by 2 once that count is reached.
	 */
	private static byte[] dropSchedule;

	/**
	 * Builds the list of non-empty cells of the playing field.
	 */
	private void buildCellList() {
		try {
			// Capacity is fixed at 250 entries; with more non-empty cells the write throws, the
			// catch returns, and cellList keeps its previous value.
			byte[][] entries = new byte[250][3];
			int count = 0;

			// Columns are scanned right to left and rows bottom to top, with index col + row*30;
			// code 32 marks an empty cell.
			for (int col = 29; col >= 0; col--) {
				for (int row = 23; row >= 0; row--) {
					int code;
					if ((code = mapCells[col + row * 30]) != 32) {
						if (code > 32) {
							code = neighbourCode(col, row);
						}
						entries[count][0] = (byte) code;
						entries[count][1] = (byte) col;
						entries[count][2] = (byte) row;
						count++;
					}

				}
			}

			cellList = new byte[count][3];

			for (int i = 0; i < count; i++) {
				cellList[i][0] = entries[i][0];
				cellList[i][1] = entries[i][1];
				cellList[i][2] = entries[i][2];
			}

		} catch (Exception error) {
			return;
		}
	}

	/**
	 * Removes the sprite at the given index and updates related counters.
	 */
	private static void removeSprite(int index) {
		// The guard keeps the counter from dropping below zero; kind 0 marks the slot as free for
		// addSprite.
		if (((objects[index][0] >= 51 && objects[index][0] <= 58)
				|| (objects[index][0] >= 128 && objects[index][0] <= 131))
				&& gameState[24] > 0)
			gameState[24]--;
		objects[index][0] = 0;
	}

	/**
	 * Handles a hit on the object at the given index: updates counters and
	 * score, spawns its pieces and then removes or transforms it.
	 */
	private void hitObject(int index, int mode) {
		short kind = objects[index][0];
		int pointsEarned = 0;

		if (gameState[STATE_BONUS_STAGE] == 0) {
			if (mode == 0) {
				// A hit on the same cellTable[kind][4] as the previous one extends the streak in
				// gameState[39]; any other value, or the -2 a mode-1 hit leaves, restarts it at 0.
				if (gameState[STATE_STREAK_SIZE] != cellTable[kind][4] || gameState[STATE_COMBO_COUNT] < 0) {
					gameState[STATE_STREAK_SIZE] = cellTable[kind][4];
					gameState[STATE_COMBO_COUNT] = 0;
				} else
					gameState[STATE_COMBO_COUNT]++;
			}

			if (gameState[14] == 0 && mode == 1
					&& cellTable[kind][4] == 8)
				return;

			// Kinds 21 and 22 take 15 off gameState[28] and everything else takes 1; at zero the
			// value is clamped, and while gameState[14] is 0 play stops.
			if (kind != 21 && kind != 22)
				gameState[28]--;
			else
				gameState[28] -= 15;

			if (gameState[28] <= 0) {
				gameState[28] = 0;
				if (gameState[14] == 0) {
					gameState[GS_CLEAR_PHASE] = 1;
					setSoftKeys(((byte) (-1)), ((byte) (-1)));
					soundPlayer.stopAll();
				}
			}

			if (cellTable[kind][4] == 8) {
				if (mode == 0) {
					if (gameState[STATE_COMBO_COUNT] == 0)
						counters[COUNTER_SCORE] += 50;
					else {
						byte streak;
						// The streak is capped, so the second hit in a row scores 100 and the
						// third 200, while the fourth and later score 400.
						if ((streak = gameState[STATE_COMBO_COUNT]) >= 3)
							streak = 4;
						counters[COUNTER_SCORE] += streak * 100;
					}
				}

				if (kind >= 23 && kind <= 26 && mode == 0)
					freezeTimer += 15;
			} else {

				// Base points depend on extent, from 10 at 48 up to 40 at 16; in mode 0 they
				// stand only while the streak is 0. In mode 1 the first hit sets gameState[39] to
				// -2 and keeps the base, and a repeat hit scores 300.
				if (cellTable[kind][4] == 48) {
					pointsEarned = 10;
				} else if (cellTable[kind][4] == 32) {
					pointsEarned = 20;
				} else if (cellTable[kind][4] == 24) {
					pointsEarned = 30;
				} else if (cellTable[kind][4] == 16) {
					pointsEarned = 40;
				}

				if (mode == 0) {
					if (gameState[STATE_COMBO_COUNT] != 0) {
						byte streak;
						if ((streak = gameState[STATE_COMBO_COUNT]) >= 3)
							streak = 4;
						pointsEarned = streak * 100;
					}
				} else if (mode == 1) {
					if (gameState[14] == 0) {
						if (gameState[STATE_COMBO_COUNT] != -2)
							gameState[STATE_COMBO_COUNT] = -2;
						else
							pointsEarned = 300;
					} else
						pointsEarned = 0;
				} else {
					pointsEarned = 0;
				}
				counters[COUNTER_SCORE] += pointsEarned;

				if (cellTable[kind][6] != 0) {

					if (kind >= 17 && kind <= 20) {
						byte pieceGroup = cellTable[kind][6];

						// two rows of pieces laid out centred under the object
						for (int piece = 0; piece < splitKinds[pieceGroup].length; piece++)
							for (int row = 0; row < 2; row++) {

								// Pieces are centred under a 48-wide object: with three pieces
								// each 16 wide they start at offsets 0, 16 and 32. The lower row
								// sits 8 pixels below the upper one.
								int spriteId = addSprite(
										objects[index][1]
												+ (48 - splitKinds[pieceGroup].length
														* cellTable[splitKinds[pieceGroup][0]][4])
												/ 2 + piece
												* cellTable[splitKinds[pieceGroup][0]][4],
										objects[index][2]
												+ 16 + (row << 3),
										splitKinds[pieceGroup + row][piece]);
								if (row == 0) {
									objects[spriteId][4] -= piece;
								} else {
									objects[spriteId][4] -= splitKinds[pieceGroup].length
											- 1 - piece;
								}

								objects[spriteId][3] = (short) (objects[spriteId][2] - jumpTables[objects[spriteId][5]][objects[spriteId][4]]);
							}

					} else {

						// The object splits into two halves: the left keeps its x, the right is
						// aligned to its right edge, and both are centred vertically by half the
						// extent difference.
						byte leftKind = splitKinds[cellTable[kind][6]][0];

						if (objects[index][6] == 1) {
							if (leftKind == 10) {
								leftKind = 24;
							} else if (leftKind == 16) {
								leftKind = 26;
							}
						}

						int leftSlot = addSprite(objects[index][1],
								objects[index][2], leftKind);
						objects[leftSlot][1] = objects[index][1];
						objects[leftSlot][2] += (short) (
								(cellTable[kind][5]
										- cellTable[leftKind][5]) / 2);
						if (gameState[14] == 1) {
							if (leftKind == 8
									|| leftKind == 14) {
								objects[leftSlot][6] = 1;
							}
						}

						byte rightKind = splitKinds[cellTable[kind][6]][1];
						int rightSlot = addSprite(objects[index][1],
								objects[index][2], rightKind);
						objects[rightSlot][1] = (short) (objects[index][1]
								+ cellTable[kind][4] - cellTable[rightKind][4]);
						objects[rightSlot][2] += (short) ((cellTable[kind][5]
								- cellTable[rightKind][5]) / 2);
					}
				} else if (kind == 21
						|| kind == 22) {
					if (objects[index][6] == 5)
						freezeTimer += 47;
					else
						gameState[STATE_SPLIT_ALL] = 1;
				}
			}

			if (gameState[14] == 0) {
				gameState[30]++;
				if (cellTable[kind][4] != 8)
					gameState[29]++;

				if (dropSchedule[0] < dropSchedule.length
						&& gameState[29] == dropSchedule[dropSchedule[0]]) {
					if (dropSchedule[dropSchedule[0] - 1] > 0) {

						// Kind 59 is centred for a 16-wide drop; its column 5 is set from the
						// stored tile minus 61.
						int dropSlot = addSprite(
								objects[index][1]
										+ (cellTable[kind][4]
												- 16) / 2,
								objects[index][2], 59);
						objects[dropSlot][5] = normalizeItem(
								((byte) (dropSchedule[dropSchedule[0]
										- 1] - 61)));

						// keep the dropped object clear of solid tiles on either side
						if (tileAt(objects[dropSlot][2]
								+ 16 - 1,
								objects[dropSlot][1] + 4) == 1)
							objects[dropSlot][1] = (short) ((((objects[dropSlot][1] + 4)
									/ 8 + 1)
									<< 3) - 4);
						else {
							if (tileAt(objects[dropSlot][2]
									+ 16 - 1,
									objects[dropSlot][1] + 16
											- 1 - 4) == 1)
								objects[dropSlot][1] = (short) ((((objects[dropSlot][1]
										+ 16 - 1 - 4)
										/ 8)
										<< 3) - 16 + 4);
						}

						// Clamping y to 160 keeps the bottom edge at 176.
						if (objects[dropSlot][2] + 16 >= 176)
							objects[dropSlot][2] = 160;

					}

					dropSchedule[0] += 2;
				}

				// mapCells[724] holds a hit count, and 722/723 hold halved coordinates; clearing
				// 724 disarms this drop.
				if (gameState[30] == mapCells[724]) {
					int extraSlot = addSprite(
							mapCells[722] << 1,
							mapCells[723] << 1,
							59);

					objects[extraSlot][5] = normalizeItem(
							(short) 80);
					mapCells[724] = 0;
				}
			} else {
				if (mode == 0)
					gameState[30]++;
				gameState[29]++;
				// After 17 hits gameState[17] advances unless the next value would end in 9 or
				// equal 99, in which case play stops instead; e.g. 7 advances to 8, but from 8
				// play stops.
				if (gameState[29] >= 17) {
					if (((gameState[STATE_STAGE] + 1) % 10 != 9)
							&& (gameState[STATE_STAGE] + 1 != 99)) {
						gameState[29] = 0;
						gameState[STATE_STAGE]++;
						gameState[46] = gameState[STATE_STAGE];
					} else {
						gameState[GS_CLEAR_PHASE] = 1;
						setSoftKeys(((byte) (-1)), ((byte) (-1)));
						soundPlayer.stopAll();
					}
				}

				gameState[4] = 2;

				// Every 50 hits resets gameState[30] and calls spawnObject(1).
				if (gameState[30] >= 50) {
					gameState[30] = 0;

					spawnObject(1);
				}

			}
		} else {

			// Flag 0 counts up in gameState[21]; reaching 10 clamps it to 9 and awards 10000. Any
			// other flag awards flag*100, and the total is capped at 999999.
			if (objects[index][6] == 0) {
				gameState[STATE_LIVES]++;

				if (gameState[STATE_LIVES] >= 10) {
					gameState[STATE_LIVES] = 9;
					counters[COUNTER_SCORE] += 10000;
				}
			} else
				counters[COUNTER_SCORE] += objects[index][6] * 100;

			if (counters[COUNTER_SCORE] > 999999) {
				counters[COUNTER_SCORE] = 999999;
			}
			awardExtraLife();
			gameState[GS_CLEAR_PHASE] = 1;
			setSoftKeys(((byte) (-1)), ((byte) (-1)));
			soundPlayer.stopAll();
		}

		// Kinds with a nonzero column 9 decrement their spawnCounts[0] entry while it is above
		// zero and get cell rule 9. Those with extent 48 also shift by 8 on both axes, and all of
		// them stay alive.
		if (cellTable[kind][9] != 0) {
			int spawnPattern = -1;

			if (kind == 1 || kind == 2)
				spawnPattern = 0;
			else if (kind == 3 || kind == 4)
				spawnPattern = 1;
			else if (kind == 5 || kind == 6)
				spawnPattern = 2;
			else if (kind == 11 || kind == 12)
				spawnPattern = 3;
			else if (kind >= 39
					&& kind <= 42)
				spawnPattern = 4;

			else if (kind >= 27
					&& kind <= 30)
				spawnPattern = 5;

			if (spawnPattern >= 0)
				if (spawnCounts[0][spawnPattern] > 0)
					spawnCounts[0][spawnPattern]--;

			applyCellRule(index, 9);

			if (cellTable[kind][4] == 48) {
				objects[index][1] += 8;
				objects[index][2] += 8;
			}

			return;
		}
		removeSprite(index);
	}

	/**
	 * Picks a cell code from the neighbouring cells of the playing field.
	 */
	private static int neighbourCode(int col, int row) {
		// Later checks override earlier ones, and -1 falls back to 6. An out-of-range index stops
		// the checks and returns the code reached so far, which can still be -1.
		int code = ((-1));
		byte tile;

		try {
			if (((tile = mapCells[col + 1 + row * 30]) == 1)
					|| (tile == 2))
				code = 0;
			if ((tile = mapCells[col - 1 + row * 30]) == 0)
				code = 1;
			if (((tile = mapCells[col + (row + 1) * 30]) == 4)
					|| (tile == 5))
				code = 3;
			if ((tile = mapCells[col + (row - 1) * 30]) == 3)
				code = 4;
			if (code == -1)
				code = 6;
		} catch (Exception error) {
			return code;
		}
		return code;
	}

	/**
	 * Maps item 38 to item 39; other items are returned unchanged.
	 */
	private static short normalizeItem(short item) {
		if (item == 38)
			item = 39;
		return item;
	}

	/**
	 * Adds a new game sprite of the specified kind to the free slot in the
	 * sprite pool. Returns 0 when the pool is full.
	 */
	private int addSprite(int x, int y, int kind) {
		int slotSearch = 1;

		// Slot 0 is never allocated; the search covers slots 1–69 and yields 0 when all of them
		// are taken.
		while (objects[slotSearch][0] > 0) {
			if (++slotSearch == 70) {
				slotSearch = -1;
				break;
			}
		}

		int slot = slotSearch;
		if (slotSearch == -1)
			return 0;

		objects[slot][0] = (short) kind;
		objects[slot][1] = (short) x;
		objects[slot][2] = (short) y;
		objects[slot][3] = 0;
		objects[slot][4] = 0;
		objects[slot][5] = 1;
		objects[slot][6] = 0;

		if ((kind >= 51 && kind <= 58)
				|| (kind >= 128 && kind <= 131)) {

			gameState[24]++;
			// For these kinds column 4 stores y+32.
			objects[slot][4] = (short) (objects[slot][2] + 32);
		} else {
			if (kind == 59) {
				// Column 3 goes negative in proportion to the distance above 176; y=160 gives -4.
				objects[slot][3] -= (176 - y) / 4;
			} else {
				if (kind >= 1 && kind <= 26) {
					objects[slot][5] = 1;
					// Kinds 1–26 start four frames before the middle of table 1, and column 3 is y
					// minus that frame's value.
					objects[slot][4] = (short) (jumpTables[objects[slot][5]].length / 2 - 1 - 3);
					objects[slot][3] = (short) (objects[slot][2] - jumpTables[objects[slot][5]][objects[slot][4]]);
				}
			}
		}
		return slot;
	}

	/*
	 * Moves one object per call and settles its contacts on a tile field 240 pixels wide, built from
	 * 8-pixel cells with 30 cells per row in mapCells. updateObject(i) reads slot i of the shared
	 * objects array and takes size, speed, frame limit, rule numbers and flag bits from the cellTable
	 * row for its kind. It then runs these steps in order: vertical move and tile collision,
	 * horizontal move and tile collision, hits against other objects, pickup or contact with slot 0,
	 * frame-limit expiry, and the off-screen and ledge checks. All state lives in static arrays shared
	 * across the class, so one call may add, remove or retype other slots. Any early return skips the
	 * remaining steps for that frame.
	 */

	/**
	 * Canvas whose shown logic is the per-object update; the static arrays below are shared by every
	 * instance.
	 */


    /**
     * Object kinds are values of objects[i][0] and also row indexes into cellTable. Kinds 1 to 50
     * form a group that is handled apart from all other kinds throughout updateObject.
     */
    private static final int KIND_GATE = 51;
    private static final int KIND_TRAP = 53;
    private static final int KIND_TRAP_HARD = 54;
    private static final int KIND_HAMMER = 56;
    private static final int KIND_ITEM = 59;
    private static final int OBJECT_KIND_POINT_A = 104;
    private static final int OBJECT_KIND_POINT_B = 105;
    private static final int KIND_CHECKPOINT = 106;
    private static final int KIND_RECIPE = 108;
    private static final int KIND_RECIPE_ALT = 109;
    private static final int KIND_BONUS_SHORT = 111;
    private static final int KIND_BONUS_MID = 113;
    private static final int KIND_BONUS_LONG = 115;
    private static final int OBJECT_KIND_FLYER = 118;
    private static final int OBJECT_KIND_FLYER_B = 119;
    private static final int KIND_CHASER = 120;
    private static final int KIND_CHASER_ALT = 121;
    private static final int KIND_GUARD_ALT = 128;
    private static final int KIND_ICE = 129;

    /**
     * Indexes into the gameState byte array. Other indexes, such as 14, 15, 23, 25 and 40, are
     * used by number in the method.
     */
    private static final int STATE_VICTORY_FLAG = 4;
    private static final int STATE_STAGE = 17;
    private static final int STATE_LIVES = 21;
    private static final int STATE_FACING = 22;
    private static final int STATE_SHIELD = 31;
    private static final int STATE_SLOW_TIMER = 35;
    private static final int STATE_COLLECTED_TIMER = 36;
    private static final int STATE_SPLIT_ALL = 37;
    private static final int STATE_STREAK_SIZE = 38;
    private static final int STATE_COMBO_COUNT = 39;
    private static final int STATE_BONUS_STAGE = 44;

    /**
     * Indexes into counters. After every increase the score is clamped to 999999, and it is copied
     * to COUNTER_BEST_SCORE when gameState[14] is 1 and the score is higher.
     */
    private static final int COUNTER_TIME = 10;
    private static final int COUNTER_SCORE = 11;
    private static final int COUNTER_BEST_SCORE = 14;
    private Image[] bubbleImages;
    /**
     * Per-kind rows: [2] and [3] are the x and y steps (or a path table index under flag 0x10),
     * [4] and [5] are width and height, [6] is the frame limit, [7] to [9] are rule numbers for
     * applyCellRule, and [10] holds flag bits. In row 0, [7] and [8] act as once-only latches for
     * special drops.
     */
    private static byte[][] cellTable;

    /**
     * Entries of value, column and row that mirror map cells; they are cleared together with
     * mapCells when a block breaks.
     */
    private byte[][] cellList;
    /**
     * While above zero it freezes kinds 1 to 50 and kinds 72 and up (except 128 to 131), stops
     * frame counting for kinds 72 and up, and turns off contact with slot 0. Item 41 sets it to
     * 47.
     */
    private int freezeTimer = 0;
    /**
     * When invincible[0] is true, contact with kinds 1 to 50 does not stop slot 0.
     */
    private boolean[] invincible = new boolean[1];

    /**
     * Advances slot i by one frame. It returns early whenever the slot is removed, retyped or
     * handed to applyCellRule, so later steps never act on a changed slot.
     */
    private void updateObject(int i) {
        // Reused as scan index, path index and break column offset.
        int probe = 0;
        short x = objects[i][1];
        short y = objects[i][2];
        short kind = objects[i][0];
        // Base steps for this frame only; the code below may zero, halve or replace them, but the
        // table values are never written.
        short dx = cellTable[kind][2];
        short dy = cellTable[kind][3];
        short width = cellTable[kind][4];
        short height = cellTable[kind][5];
        short flags = cellTable[kind][10];
        int driftX = 0;
        // The inset trims hitbox edges: a size under 16 gives 2, 48 or more gives 4, and otherwise
        // size/16 doubled. So 24 gives 2 and 32 gives 4.
        int insetX;
        if(width < 16)
            insetX = 2;
        else
        if(width >= 48)
            insetX = 4;
        else
            insetX = width / 16 << 1;
        int insetY;
        if(height < 16)
            insetY = 2;
        else
        if(height >= 48)
            insetY = 4;
        else
            insetY = height / 16 << 1;
        // Gate and hammer collide as a 4-pixel strip starting 6 pixels in, with no inset. Ice and
        // KIND_GUARD_ALT add a fixed 8-pixel sideways drift on frames when their vertical move is
        // free.
        if(kind != KIND_GATE && kind != KIND_HAMMER)
        {
            if(kind == KIND_ICE)
                driftX = 8;
            else
            if(kind == KIND_GUARD_ALT)
                driftX = -8;
            else
            if(kind == KIND_ITEM)
                insetX = 4;
        } else
        {
            insetX = 0;
            x += 6;
            width = 4;
        }
        // && binds tighter than ||, so traps keep their sideways step only when gameState[40] % 3
        // is 2, which is one frame in three. Every other kind always enters this branch.
        if(kind != KIND_TRAP && kind != KIND_TRAP_HARD || gameState[40] % 3 >= 2)
        {
            // Path kinds whose table index is 10 or more take their x step from the next table, at
            // the same index, so x and y stay in step.
            if((flags & 0x10) != 0 && cellTable[kind][3] >= 10)
                dx = jumpTables[cellTable[kind][3] + 1][objects[i][4]];
            else
            if((kind == KIND_BONUS_SHORT || kind == KIND_BONUS_MID || kind == KIND_BONUS_LONG) && objects[i][3] < 6)
            {
                dx = 0;
                dy = 0;
            }
        } else
        {
            dx = 0;
        }
        if(kind >= 1 && kind <= 50)
        {
            // Width 24 gives an inset of 2, so kinds 27 and up collide with their full width.
            if(kind >= 27 && width == 24)
                insetX -= 2;
            // Kinds 1 to 50 move only when freezeTimer is spent and pause mode isn't 1. While
            // STATE_SLOW_TIMER is above zero, they move only on odd values of gameState[40].
            if(freezeTimer <= 0 && gameState[STATE_BONUS_STAGE] != 1 && (gameState[STATE_SLOW_TIMER] <= 0 || gameState[40] % 2 != 0))
            {
                // On even ticks, kinds 27 to 38 move at half sideways speed and kinds 39 to 50 at
                // half vertical speed. Integer division turns a step of 3 into 1.
                if(gameState[40] % 2 == 0)
                {
                    if(kind >= 27 && kind <= 38)
                        dx /= 2;
                    else
                    if(kind >= 39 && kind <= 50)
                        dy /= 2;
                }
            } else
            {
                dx = 0;
                dy = 0;
            }
            // This group uses no vertical inset.
            insetY = 0;
        } else
        {
            if(objects[i][6] > 0)
                objects[i][6]--;
            // The counter in [3] climbs to the limit in cellTable[kind][6]. Kinds 72 to 84 instead
            // read it as an unsigned byte (-1 becomes 255), compare it with
            // counters[COUNTER_TIME], and reset it to 1 on a match.
            if(cellTable[kind][6] != 0)
            {
                if(kind >= 72 && kind <= 84)
                {
                    int frame;
                    if((frame = objects[i][3]) < 0)
                        frame += 256;
                    if(counters[COUNTER_TIME] == frame)
                        objects[i][3] = 1;
                } else
                if(objects[i][3] < cellTable[kind][6] && (freezeTimer == 0 || kind < 72))
                    objects[i][3]++;
            }
            // freezeTimer freezes every kind from 72 upward except 128 to 131.
            if(freezeTimer > 0 && kind >= 72 && (kind < 128 || kind > 131))
            {
                dx = 0;
                dy = 0;
            }
        }
        // The vertical pass runs first, so the horizontal pass tests against the y that was
        // accepted.
        if(dy != 0)
        {
            // Kinds 1 to 50 above the first row (y plus inset under 8) get no sideways move. They
            // drop one whole cell each time gameState[15] is a multiple of 8, and kinds 1 to 26
            // save the y where they enter the field as their path base.
            if(objects[i][2] + insetY < 8 && kind >= 1 && kind <= 50)
            {
                dx = 0;
                if(gameState[15] % 8 == 0)
                {
                    dy = 8;
                    y += 8;
                }
                if(kind >= 1 && kind <= 26 && y + insetY >= 8)
                    objects[i][3] = y;
            } else
            if((flags & 0x10) != 0)
            {
                if(kind >= 1 && kind <= 26)
                {
                    // For path kinds 1 to 26, y is the base in [3] plus the table entry at index
                    // [4]. Before the start, the path is extended in a straight line using the
                    // slope of its first two entries: with entries 10 and 7 the slope is 3, and
                    // index -2 gives base + 10 - 6 = base + 4.
                    short baseY = objects[i][3];
                    probe = objects[i][4];
                    int length = jumpTables[objects[i][5]].length;
                    int slope = jumpTables[objects[i][5]][0] - jumpTables[objects[i][5]][1];
                    if(probe < length / 2)
                    {
                        if(probe < 0)
                            y = (short)(baseY + (jumpTables[objects[i][5]][0] + probe * slope));
                        else
                            y = (short)(baseY + jumpTables[objects[i][5]][probe]);
                    } else
                    if(probe >= length)
                        y = (short)(baseY + (jumpTables[objects[i][5]][length - 1] + (probe - length + 1) * slope));
                    else
                        y = (short)(baseY + jumpTables[objects[i][5]][probe]);
                    // dy is rebuilt from the new y so that the collision code sees the real step.
                    dy = (short)(y - objects[i][2]);
                    objects[i][4]++;
                } else
                {
                    // Other path kinds add the entry at [4]. The index stops at the last entry,
                    // which then repeats every frame.
                    dy = jumpTables[cellTable[kind][3]][objects[i][4]];
                    if(++objects[i][4] >= jumpTables[cellTable[kind][3]].length)
                        objects[i][4] = (short)(jumpTables[cellTable[kind][3]].length - 1);
                    y += dy;
                }
            } else
            {
                y += dy;
            }
            // hit is 0 for a free move; otherwise it is the row count from countHits, used to snap
            // to the near edge of the first blocked row.
            int hit = 0;
            // Tile collision applies only with flag 4, and only once the object is below the first
            // row.
            if((flags & 4) != 0 && objects[i][2] + insetY >= 8)
            {
                if(dy < 0)
                {
                    if((hit = countHits(kind, x, y, insetX, insetY, dy, 2)) == 0)
                    {
                        if(y < 0)
                        {
                            objects[i][2] = 0;
                            hit = 1;
                        }
                    } else
                    {
                        // Moving up, the top snaps just under the blocking row. Since + binds
                        // tighter than <<, this is ((y + inset + 8*(hit-1)) / 8 + 1) * 8, so y 21,
                        // inset 2 and hit 1 give 24.
                        objects[i][2] = (short)((y + insetY + 8 * (hit - 1)) / 8 + 1 << 3);
                        int blocked = 0;
                        // Kinds 51 to 56 and 128 to 131 that overlap a kind 1 to 50 object whose y
                        // is at least 4 keep the snapped y. The move then counts as free and no
                        // blocks are broken.
                        if(kind >= 51 && kind <= 56 || kind >= 128 && kind <= 131)
                        {
                            for(probe = 69; probe > 0; probe--)
                            {
                                if(objects[probe][0] >= 1 && objects[probe][0] <= 50 && objects[probe][2] >= 4 && collides(i, probe) == 1)
                                {
                                    y = objects[i][2];
                                    hit = 0;
                                    blocked = 1;
                                    break;
                                }
                            }
                        }
                        if((kind == KIND_GATE || kind == KIND_HAMMER || kind == KIND_GUARD_ALT || kind == KIND_ICE) && blocked == 0)
                        {
                            // break the run of blocks hit from below and release the item it held
                            try
                            {
                                // Scans the top edge in 2-pixel steps for the first solid tile in
                                // the row above. If none is found, probe is still 0 from the scan
                                // above, so the left edge is used.
                                for(int offset = 0; offset <= width; offset += 2)
                                {
                                    if(tileAt(objects[i][2] - 1, x + offset) == 1)
                                    {
                                        probe = offset;
                                        break;
                                    }
                                }
                                // Any exception in this block, such as an index past mapCells
                                // during the walk, ends it quietly with the snap already done.
                                int col = (x + probe) / 8;
                                int row = objects[i][2] / 8 - 1;
                                int shape;
                                // Cells above 32 carry an item, so their shape comes from
                                // neighbourCode rather than the cell value.
                                if((shape = mapCells[row * 30 + col]) > 32)
                                    shape = neighbourCode(col, row);
                                int span = 8;
                                byte item = 0;
                                // Shapes 0 to 6 can be broken, and each break scores 20.
                                if(shape <= 6)
                                {
                                    counters[COUNTER_SCORE] += 20;
                                    if(counters[COUNTER_SCORE] > 999999)
                                        counters[COUNTER_SCORE] = 999999;
                                    awardExtraLife();
                                    if(gameState[14] == 1 && counters[COUNTER_SCORE] > counters[COUNTER_BEST_SCORE])
                                    {
                                        counters[COUNTER_BEST_SCORE] = counters[COUNTER_SCORE];
                                        gameState[STATE_VICTORY_FLAG] = 2;
                                    }
                                    // From shape 1 or 2, walk left until shape 0 so that clearing
                                    // starts at that end of the run.
                                    if(shape == 1 || shape == 2)
                                    {
                                        do
                                        {
                                            col--;
                                            if((shape = mapCells[row * 30 + col]) > 32)
                                                shape = neighbourCode(col, row);
                                        } while(shape != 0);
                                    }
                                    // Clears the run one cell at a time: shapes 0 and 1 continue
                                    // right, 4 and 5 continue up, and 2, 3 and 6 end it. span
                                    // grows by 8 per extra cell, so a three-cell run ends with
                                    // span 24.
                                    while(shape <= 6)
                                    {
                                        if(mapCells[row * 30 + col] > 32)
                                        {
                                            item = mapCells[row * 30 + col];
                                            // This holds only for item 41. That item is kept only
                                            // the first time, latched by cellTable[0][7]; later
                                            // runs drop nothing for it.
                                            if(35 + (item - 32 - 1) == 43)
                                            {
                                                if(cellTable[0][7] == 0)
                                                    cellTable[0][7] = 1;
                                                else
                                                    item = 0;
                                            }
                                        }
                                        // Marks the cell cleared in both mapCells and cellList,
                                        // then paints it white at (40 + 8*col, 51 + 8*row) on
                                        // screen.
                                        mapCells[row * 30 + col] = 32;
                                        for(int n = 0; n < cellList.length; n++)
                                            if(cellList[n][1] == col && cellList[n][2] == row)
                                                cellList[n][0] = 32;

                                        screenGraphics.setClip(0, 0, 320, 240);
                                        screenGraphics.setColor(0xFFFFFF);
                                        screenGraphics.fillRect(40 + (col << 3), 47 + (row << 3) + 4, 8, 8);
                                        if(shape == 6 || shape == 2 || shape == 3)
                                            break;
                                        if(shape == 0 || shape == 1)
                                            col++;
                                        if(shape == 5 || shape == 4)
                                            row--;
                                        if((shape = mapCells[row * 30 + col]) > 32)
                                            shape = neighbourCode(col, row);
                                        span += 8;
                                    }
                                    // Only the last item cell met is dropped, as a KIND_ITEM object
                                    // whose [5] is the item code plus 2, passed through
                                    // normalizeItem.
                                    if(item != 0)
                                    {
                                        int px = col << 3;
                                        int py = row << 3;
                                        // Horizontal runs centre the 16-pixel drop over the run, 4
                                        // pixels above it. A run ending at column 10 with span 24
                                        // gives 80 - 24 + 8 + 4 = 68, the middle of columns 8 to
                                        // 10 minus 8. Vertical runs place it 4 pixels left,
                                        // centred on the run's height.
                                        if(shape <= 2)
                                        {
                                            hit = addSprite(px - span + 8 + (span - 16) / 2, py - 4, 59);
                                            objects[hit][5] = normalizeItem((short)(35 + (item - 32 - 1)));
                                        } else
                                        {
                                            hit = addSprite(px - 4, py + (span - 16) / 2, 59);
                                            objects[hit][5] = normalizeItem((short)(35 + (item - 32 - 1)));
                                        }
                                    }
                                    playSound(-1, 1);
                                    // A hammer is used up by one break.
                                    if(kind == KIND_HAMMER)
                                    {
                                        removeSprite(i);
                                        return;
                                    }
                                }
                            }
                            catch(Exception exception) { }
                        }
                    }
                } else
                if((hit = countHits(kind, x, y, insetX, insetY, dy, 3)) == 0)
                {
                    // Moving down with no tile hit stops at the floor, y 192.
                    if(y + height >= 192)
                    {
                        objects[i][2] = (short)(192 - height);
                        hit = 1;
                    }
                } else
                {
                    // The bottom snaps onto the top of the first blocked row. y 100, height 16,
                    // inset 2 and hit 1 give 114 / 8 = 14, times 8 is 112, minus 16 is 96.
                    objects[i][2] = (short)(((y + height - insetY - 8 * (hit - 1)) / 8 << 3) - height);
                }
            }
            // Drift is applied only on frames whose vertical move was free.
            if(hit == 0)
            {
                objects[i][2] = y;
                objects[i][1] += driftX;
            } else
            {
                y = objects[i][2];
                // Recipe kinds burst on any landing: rule 8, effect sprites 71 and 70, a sound,
                // and no further steps.
                if(kind == KIND_RECIPE || kind == KIND_RECIPE_ALT)
                {
                    applyCellRule(i, 8);
                    addSprite(objects[i][1], objects[i][2], 71);
                    addSprite(objects[i][1], objects[i][2], 70);
                    playSound(-1, 1);
                    return;
                }
                // Path objects bounce by mirroring the index to length - 1 - (index - 3), which
                // replays the path backward from near where it was.
                if((flags & 0x10) != 0)
                {
                    if(dy < 0)
                    {
                        objects[i][4] = (short)(jumpTables[objects[i][5]].length - 1 - (objects[i][4] - 3));
                    } else
                    {
                        // Near the floor, the path restarts at index 2 with a new base so the
                        // table's first entry lands on the current y. Path table 1 is first
                        // swapped for the kind's own table.
                        if(y + height >= 184)
                        {
                            if(objects[i][5] == 1 && objects[i][5] == 1)
                                objects[i][5] = cellTable[kind][3];
                            objects[i][4] = 2;
                            objects[i][3] = (short)(y - jumpTables[objects[i][5]][0]);
                        } else
                        {
                            objects[i][4] = (short)(jumpTables[objects[i][5]].length - 1 - (objects[i][4] - 3));
                        }
                        // Kinds 21 and 22 toggle [6] between 4 and 5 on each downward bounce.
                        if(kind == 21 || kind == 22)
                        {
                            if(objects[i][6] == 5)
                                objects[i][6] = 4;
                            else
                                objects[i][6] = 5;
                        }
                    }
                } else
                if(cellTable[kind][8] != 0)
                {
                    // Rule 8 ends the frame for kinds outside 27 to 50. Kinds 27 to 50 run rule 7
                    // instead and carry on.
                    if(kind < 27 || kind > 50)
                    {
                        applyCellRule(i, 8);
                        return;
                    }
                    applyCellRule(i, 7);
                }
            }
        }
        // The horizontal pass tests against the y already accepted above.
        if(dx != 0)
        {
            x += dx;
            int hit = 0;
            if((flags & 4) != 0 && objects[i][2] + insetY >= 8)
            {
                // Moving left clamps at 0 unless flag 1 lets the object leave the field.
                if(dx < 0)
                {
                    if((hit = countHits(kind, x, y, insetX, insetY, dx, 1)) == 0)
                    {
                        if(x < 0 && (flags & 1) == 0)
                        {
                            objects[i][1] = 0;
                            hit = 1;
                        }
                    } else
                    {
                        // step up onto a one-tile ledge instead of stopping
                        if(kind >= 72)
                        {
                            // The probe column is the leading edge, one cell further in when hit
                            // is 2 or more, and stepY is the top of the cell row holding the feet.
                            // The lift happens only if the foot cell is solid and both the cell
                            // above it and the cell at the new head height are empty.
                            int edgeX;
                            if(hit == 1)
                                edgeX = x + insetX;
                            else
                                edgeX = x + insetX + 8;
                            int stepY = (y + height - 1) / 8 << 3;
                            if(tileAt(y + height - 1, edgeX) == 1 && tileAt(stepY - 1, edgeX) == 0 && tileAt(stepY - height, edgeX) == 0)
                            {
                                y = (short)(stepY - height);
                                objects[i][2] = y;
                                hit = 0;
                            }
                        }
                        // If still blocked, x snaps just right of the blocking column, rounded the
                        // same way as the upward snap.
                        if(hit != 0)
                            objects[i][1] = (short)((x + insetX + 8 * (hit - 1)) / 8 + 1 << 3);
                    }
                } else
                if((hit = countHits(kind, x, y, insetX, insetY, dx, 0)) == 0)
                {
                    // Moving right clamps at 240 - width unless flag 1 is set.
                    if(x + width >= 240 && (flags & 1) == 0)
                    {
                        objects[i][1] = (short)(240 - width);
                        hit = 1;
                    }
                } else
                {
                    // Same ledge step as on the left side, probed at the right edge.
                    if(kind >= 72)
                    {
                        int edgeX;
                        if(hit == 1)
                            edgeX = x + width - insetX;
                        else
                            edgeX = x + width - insetX - 8;
                        int stepY = (y + height - 1) / 8 << 3;
                        if(tileAt(y + height - 1, edgeX) == 1 && tileAt(stepY - 1, edgeX) == 0 && tileAt(stepY - height, edgeX) == 0)
                        {
                            y = (short)(stepY - height);
                            objects[i][2] = y;
                            hit = 0;
                        }
                    }
                    // The right edge snaps to the left side of the blocking column.
                    if(hit != 0)
                        objects[i][1] = (short)(((x + width - insetX - 8 * (hit - 1)) / 8 << 3) - width);
                }
            }
            if(hit == 0)
            {
                objects[i][1] = x;
                // Kinds 118 and 119 become 120 and 121 when the cell under their leading foot is
                // 24 or 25, and change back when it isn't. The return keeps the retyped object
                // from acting further this frame.
                if(kind >= OBJECT_KIND_FLYER && kind <= KIND_CHASER_ALT)
                {
                    byte ground;
                    if(dx > 0)
                        ground = mapCells[(y + height) / 8 * 30 + (x + width - insetX) / 8];
                    else
                        ground = mapCells[(y + height) / 8 * 30 + (x + insetX) / 8];
                    if(kind <= OBJECT_KIND_FLYER_B)
                    {
                        if(ground == 24 || ground == 25)
                        {
                            objects[i][0] += 2;
                            return;
                        }
                    } else
                    if(ground != 24 && ground != 25)
                    {
                        objects[i][0] -= 2;
                        return;
                    }
                }
            } else
            {
                // Only a stop at the field edge counts here, not a stop against a tile.
                if((x = objects[i][1]) == 0 || x == 240 - width)
                {
                    if(kind != OBJECT_KIND_POINT_A && kind != OBJECT_KIND_POINT_B)
                    {
                        // Chasers lose 4 from [5] at each edge stop. At 0 or less they become kind
                        // 127 or 126, chosen by cellTable[kind][0].
                        if(kind == KIND_CHASER || kind == KIND_CHASER_ALT)
                        {
                            objects[i][5] -= 4;
                            if(objects[i][5] <= 0)
                            {
                                if(cellTable[kind][0] == 0)
                                {
                                    objects[i][0] = 127;
                                    return;
                                }
                                objects[i][0] = 126;
                                return;
                            }
                        }
                    } else
                    if(--objects[i][5] <= 1)
                    {
                        // Point kinds count [5] down at each edge stop. At 1 they draw a tile
                        // shifted by a third of their width (right for OBJECT_KIND_POINT_A, left
                        // for B) and 4 pixels lower, and are removed.
                        short spawnX;
                        if(kind == OBJECT_KIND_POINT_A)
                            spawnX = (short)(x + width / 3);
                        else
                            spawnX = (short)(x - width / 3);
                        drawTile(1 + (cellTable[kind][0] & 0x3f), width, height, spawnX, y + 4, cellTable[kind][1], true, 0, 0);
                        removeSprite(i);
                        return;
                    }
                }
                // Other stops run rule 8; point kinds continue with the frame afterwards.
                if(kind != KIND_RECIPE && kind != KIND_RECIPE_ALT && cellTable[kind][8] != 0)
                {
                    applyCellRule(i, 8);
                    if(kind != OBJECT_KIND_POINT_A && kind != OBJECT_KIND_POINT_B)
                        return;
                }
            }
        }
        // Flag 0x40 looks for one overlapping object in slots 69 to 1. It skips flag-8 kinds,
        // objects in the first row, keys unless their item is 80, and kinds 85 and up still in
        // cooldown. Kinds 85 to 127 hit only kinds 1 to 50, and only once their own cooldown is
        // over.
        if((cellTable[kind][10] & 0x40) != 0)
        {
            for(int other = 69; other > 0; other--)
            {
                if(i != other && objects[other][0] > 0 && (cellTable[objects[other][0]][10] & 8) == 0 && objects[other][2] + insetY >= 8
                        && (kind < 85 || kind >= 128 || objects[i][6] <= 0 && objects[other][0] >= 1 && objects[other][0] <= 50)
                        && (objects[other][0] != KIND_ITEM || objects[other][5] == 80) && (objects[other][0] < 85 || objects[other][6] <= 0))
                {
                    // Guard and ice objects outside x 0 to 224 are removed here, within the scan, and
                    // hit nothing more.
                    if(kind >= KIND_GUARD_ALT && kind <= KIND_ICE)
                    {
                        if(objects[i][1] < 0 || objects[i][1] > 224)
                        {
                            removeSprite(i);
                            return;
                        }
                    }
                    if(collides(i, other) == 1)
                    {
                        short otherKind;
                        // Kinds 1 to 50 and keys lose all hit points on contact, and kinds outside
                        // 102 to 110 lose 4.
                        if((otherKind = objects[other][0]) >= 1 && otherKind <= 50 || otherKind == KIND_ITEM)
                            objects[other][5] = 0;
                        else
                        if(otherKind < 102 || otherKind > 110)
                            objects[other][5] -= 4;
                        // Damage to this object depends on the other's width: 8 gives 1, 24 gives
                        // 2, 32 gives 4, and any other width gives 8. Bonus kinds whose [4] is -1
                        // do no damage to kinds 56 to 58 or 128 to 131.
                        byte otherWidth = cellTable[otherKind][4];
                        int damage;
                        if(otherKind >= 111 && otherKind <= 115 && objects[other][4] == -1
                                && (kind >= 56 && kind <= 58 || kind >= 128 && kind <= 131))
                            damage = 0;
                        else
                        if(otherWidth == 8)
                            damage = 1;
                        else
                        if(otherWidth == 24)
                            damage = 2;
                        else
                        if(otherWidth == 32)
                            damage = 4;
                        else
                            damage = 8;
                        // Only kinds below 85, kinds from 128, or kinds with flag 0x80 take that
                        // damage.
                        if(kind < 85 || kind >= 128 || (cellTable[kind][10] & 0x80) != 0)
                            objects[i][5] -= damage;
                        // A surviving other runs rule 9 and gets 8 frames of cooldown.
                        if(objects[other][5] > 0)
                        {
                            if(cellTable[otherKind][9] != 0)
                                applyCellRule(other, 9);
                            objects[other][6] = 8;
                        } else
                        if(otherKind >= 1 && otherKind <= 50)
                        {
                            // Defeated kinds 1 to 50 go to hitObject with mode 0 when hit by
                            // kinds 51 to 58 or 128 to 131, and with mode 2 otherwise.
                            if(kind >= 51 && kind <= 58 || kind >= 128 && kind <= 131)
                                hitObject(other, 0);
                            else
                                hitObject(other, 2);
                        } else
                        {
                            if(otherKind != KIND_ITEM && (otherKind < 85 || otherKind > 87))
                            {
                                // For bonus kinds, the first one defeated while STATE_STREAK_SIZE
                                // is not -1 scores 20 and sets the buff to -1 and the combo to 0.
                                // Each later one raises the combo and scores 40, 80, then 200 from
                                // the third on. One whose [4] is not -1 resets the buff to 0.
                                int points = 100;
                                if(otherKind >= 111 && otherKind <= 115)
                                {
                                    if(gameState[STATE_STREAK_SIZE] != -1)
                                    {
                                        gameState[STATE_STREAK_SIZE] = -1;
                                        gameState[STATE_COMBO_COUNT] = 0;
                                        points = 20;
                                    } else
                                    {
                                        gameState[STATE_COMBO_COUNT]++;
                                        if(gameState[STATE_COMBO_COUNT] >= 3)
                                            points = 200;
                                        else
                                            points = gameState[STATE_COMBO_COUNT] * 40;
                                    }
                                    if(objects[other][4] != -1)
                                        gameState[STATE_STREAK_SIZE] = 0;
                                }
                                // Kinds 116 to 127 score nothing and are not removed. They are
                                // retyped to 127 or 126, and the scan moves on to the next slot.
                                if(otherKind >= 116 && otherKind <= 127)
                                    points = 0;
                                else
                                    playSound(-1, 1);
                                counters[COUNTER_SCORE] += points;
                                if(otherKind >= 116 && otherKind <= 127)
                                {
                                    if(cellTable[otherKind][0] == 0)
                                    {
                                        objects[other][0] = 127;
                                        continue;
                                    }
                                    objects[other][0] = 126;
                                    continue;
                                }
                                // Effect 68 is a 32-pixel square centred on the defeated object.
                                // Bonus kinds whose [4] is 1 also drop a KIND_ITEM item 36 plus
                                // randomBelow(2).
                                addSprite(objects[other][1] + (cellTable[objects[other][0]][4] - 32) / 2,
                                        objects[other][2] + (cellTable[objects[other][0]][5] - 32) / 2, 68);
                                if(otherKind >= 111 && otherKind <= 115 && objects[other][4] == 1)
                                {
                                    int drop = addSprite(objects[other][1], objects[other][2], 59);
                                    objects[drop][5] = (short)(36 + randomBelow(2));
                                }
                            } else
                            {
                                // Keys score (difficulty + 1) * 200. Kinds 85, 86 and 87 drop a
                                // KIND_ITEM item and score 20000, 10000 or 5000. Kind 87 drops item
                                // 43 only the first time (latched by cellTable[0][8]) and item 39
                                // afterwards.
                                int points;
                                if(otherKind == KIND_ITEM)
                                {
                                    points = (gameState[STATE_STAGE] + 1) * 200;
                                } else
                                {
                                    int drop = addSprite(objects[other][1], objects[other][2], 59);
                                    if(otherKind == 85)
                                    {
                                        objects[drop][5] = 39;
                                        points = 20000;
                                    } else
                                    if(otherKind == 86)
                                    {
                                        objects[drop][5] = 39;
                                        points = 10000;
                                    } else
                                    {
                                        if(cellTable[0][8] == 0)
                                        {
                                            objects[drop][5] = 43;
                                            cellTable[0][8] = 1;
                                        } else
                                        {
                                            objects[drop][5] = 39;
                                        }
                                        points = 5000;
                                    }
                                }
                                counters[COUNTER_SCORE] += points;
                                // The label shows points divided by 100, so 20000 shows 200.
                                int label = addSprite(objects[other][1], objects[other][2], 67);
                                objects[label][5] = (short)(points / 100);
                                playSound(-1, 1);
                            }
                            removeSprite(other);
                        }
                        // Clamping, difficulty and best-score updates run after every contact,
                        // even one that scores nothing.
                        if(counters[COUNTER_SCORE] > 999999)
                            counters[COUNTER_SCORE] = 999999;
                        awardExtraLife();
                        if(gameState[14] == 1 && counters[COUNTER_SCORE] > counters[COUNTER_BEST_SCORE])
                        {
                            counters[COUNTER_BEST_SCORE] = counters[COUNTER_SCORE];
                            gameState[STATE_VICTORY_FLAG] = 2;
                        }
                        // Only the first overlap is handled each frame: the object dies, returns
                        // after its flag 0x80 reaction, or leaves the scan.
                        if(objects[i][5] <= 0)
                        {
                            if(kind >= 85 && kind < 128)
                                addSprite(objects[i][1] + (width - 32) / 2, objects[i][2] + (height - 32) / 2, 68);
                            removeSprite(i);
                            return;
                        }
                        if((cellTable[kind][10] & 0x80) != 0)
                        {
                            if(cellTable[kind][9] != 0)
                                applyCellRule(i, 9);
                            objects[i][6] = 8;
                            return;
                        }
                        break;
                    }
                }
            }
        }
        // Items are picked up by overlap with slot 0. Items 35 to 38 set gameState[23] to the code
        // and gameState[25] to 12, 2, 1 or 1. Items 39 to 42 set the move buff, the collected
        // timer (only if it is not already running), freezeTimer and rising ground.
        if(kind == KIND_ITEM)
        {
            short item = objects[i][5];
            if(collides(0, i) == 1)
            {
                if(item == 35)
                {
                    gameState[23] = 35;
                    gameState[25] = 12;
                } else
                if(item == 36)
                {
                    gameState[23] = 36;
                    gameState[25] = 2;
                } else
                if(item == 37)
                {
                    gameState[23] = 37;
                    gameState[25] = 1;
                } else
                if(item == 38)
                {
                    gameState[23] = 38;
                    gameState[25] = 1;
                } else
                if(item == 39)
                    gameState[STATE_SHIELD] = 1;
                else
                if(item == 40)
                {
                    if(gameState[STATE_SLOW_TIMER] == 0)
                    {
                        gameState[STATE_SLOW_TIMER] = 47;
                        gameState[STATE_COLLECTED_TIMER] = 1;
                    }
                } else
                if(item == 41)
                    freezeTimer = 47;
                else
                if(item == 42)
                    gameState[STATE_SPLIT_ALL] = 1;
                int points;
                // Items 80 and 81 score (difficulty + 1) * 200, and others score 100. The tenth
                // item 43 adds 10000 and holds the count at 9, so every later 43 pays again: 9 to
                // 10 gives 10100 points and a label of 101.
                if(item >= 80 && item <= 81)
                {
                    points = (gameState[STATE_STAGE] + 1) * 200;
                } else
                {
                    points = 100;
                    if(item == 43 && ++gameState[STATE_LIVES] >= 10)
                    {
                        gameState[STATE_LIVES] = 9;
                        points += 10000;
                    }
                }
                counters[COUNTER_SCORE] += points;
                int label = addSprite(objects[i][1], objects[i][2], 67);
                objects[label][5] = (short)(points / 100);
                gameState[STATE_VICTORY_FLAG] = 2;
                if(counters[COUNTER_SCORE] > 999999)
                    counters[COUNTER_SCORE] = 999999;
                awardExtraLife();
                if(gameState[14] == 1 && counters[COUNTER_SCORE] > counters[COUNTER_BEST_SCORE])
                    counters[COUNTER_BEST_SCORE] = counters[COUNTER_SCORE];
                removeSprite(i);
                playSound(-1, 1);
                return;
            }
        } else
        if(freezeTimer == 0 && (cellTable[kind][10] & 0x80) != 0 && collides(0, i) == 1)
        {
            // Contact with slot 0 needs freezeTimer at 0 and flag 0x80. For kinds 1 to 50, a move buff
            // of exactly 1 sends the object to hitObject with mode 2 and becomes 30, so one
            // buff covers one contact. With no buff and invincible[0] false, slot 0 is stopped,
            // the combo and freeze states are set, the soft keys are cleared, and all sounds
            // stop.
            if(kind >= 1 && kind <= 50)
            {
                if(gameState[STATE_SHIELD] > 0)
                {
                    if(gameState[STATE_SHIELD] == 1)
                    {
                        hitObject(i, 2);
                        gameState[STATE_SHIELD] = 30;
                    }
                } else
                if(!invincible[0])
                {
                    objects[0][6] = 0;
                    objects[0][4] = 0;
                    gameState[GS_COLLISION_STATUS] = 1;
                    gameState[GS_KNOCKOUT_STEP] = 1;
                    setSoftKeys((byte) -1, (byte) -1);
                    soundPlayer.stopAll();
                }
            } else
            if(objects[0][6] == 0)
            {
                // Other kinds act only while slot 0's cooldown [6] is 0. Kinds 106 and 107 become
                // 108 plus STATE_FACING, with their counters reset, and score 100.
                if(kind == KIND_CHECKPOINT || kind == 107)
                {
                    objects[i][0] = (short)(108 + gameState[STATE_FACING]);
                    objects[i][4] = 0;
                    objects[i][3] = 0;
                    counters[COUNTER_SCORE] += 100;
                    gameState[STATE_VICTORY_FLAG] = 2;
                    if(counters[COUNTER_SCORE] > 999999)
                        counters[COUNTER_SCORE] = 999999;
                    awardExtraLife();
                    if(gameState[14] == 1 && counters[COUNTER_SCORE] > counters[COUNTER_BEST_SCORE])
                        counters[COUNTER_BEST_SCORE] = counters[COUNTER_SCORE];
                    return;
                }
                // Otherwise slot 0 gets 30 frames of cooldown unless freeze mode is on, and this
                // object loses 4 hit points and gets 8 frames of its own cooldown.
                if(gameState[GS_KNOCKOUT_STEP] == 0)
                    objects[0][6] = 30;
                objects[i][5] -= 4;
                objects[i][6] = 8;
                if(objects[i][5] <= 0)
                {
                    addSprite(objects[i][1] + (width - 32) / 2, objects[i][2] + (height - 32) / 2, 68);
                    removeSprite(i);
                    playSound(-1, 1);
                    return;
                } else
                if(cellTable[kind][9] != 0)
                {
                    applyCellRule(i, 9);
                    return;
                }
            }
        }
        // Kinds outside 1 to 50 whose counter has reached its limit run rule 7 if it is set;
        // otherwise they are removed. A key instead gets one rewind of 10 frames and a 30-frame
        // cooldown; [6] then still reads 20 at the next expiry, so that expiry removes it.
        if(cellTable[kind][6] != 0 && (kind < 1 || kind > 50) && objects[i][3] == cellTable[kind][6])
        {
            if(cellTable[kind][7] != 0)
            {
                applyCellRule(i, 7);
                return;
            }
            objects[i][3] = 0;
            if(cellTable[kind][7] == 0)
            {
                if(kind == KIND_ITEM && objects[i][6] == 0)
                {
                    objects[i][3] = (short)(cellTable[kind][6] - 10);
                    objects[i][6] = 30;
                    return;
                }
                removeSprite(i);
                return;
            }
        }
        // Flag 1 objects are removed once their centre leaves the left, right or top of the field.
        // A bonus kind leaving this way while the buff is -1 resets it to 0, so the next defeat
        // scores 20 again.
        if((flags & 1) != 0 && (x + width / 2 < 0 || x + width / 2 > 240 || y + height / 2 < 0))
        {
            if(kind >= 111 && kind <= 115 && gameState[STATE_STREAK_SIZE] == -1)
                gameState[STATE_STREAK_SIZE] = 0;
            removeSprite(i);
            return;
        }
        // Flag 2 runs rule 7 when countHits finds no tile one pixel below.
        if((flags & 2) != 0 && countHits(kind, x, y, insetX, 0, 1, 3) == 0 && cellTable[kind][7] != 0)
            applyCellRule(i, 7);
        // Flag 0x20 runs rule 7 when the cell under the leading foot is empty while moving
        // sideways.
        if((flags & 0x20) != 0 && (dx < 0 && tileAt(y + height, x + insetX) == 0 || dx > 0 && tileAt(y + height, x + width - 1 - insetX) == 0))
            applyCellRule(i, 7);
    }

	/*
	 * Draws parts of a 320-pixel-wide game screen on a MIDP Canvas: a one- or two-row header with
	 * counters and icons, a framed playing field, the visible background cells and a row of slot
	 * objects. It also changes an object's kind through a lookup table. The static arrays objects,
	 * cellTable, gameState and counters hold shared state that the drawing methods only read. While
	 * drawing, only the lives blink (livesBlinkTimer, shownLives) changes. Many calls narrow the clip, so the code
	 * often resets it to the full 320x240 screen before the next drawing step.
	 */


    private BitmapFont textRenderer; 
    private int livesBlinkTimer; 

    private static void applyCellRule(int objIndex, int column) {
        byte newKind = cellTable[objects[objIndex][0]][column];
        
        if ( ((cellTable[objects[objIndex][0]][10] & 0x10) == 0) ||
             ((cellTable[newKind][10] & 0x10) == 0) ||
             (cellTable[objects[objIndex][0]][3] != cellTable[newKind][3]) )
        {
            // Side effects apply only when the new kind is outside 1..26, 112 and 114. For
            // example, old kind 52 becoming kind 30 without the 0x10 flag lowers gameState[24]
            // from 2 to 1.
            if (!((newKind >= 1) && (newKind <= 26)) && (newKind != 112) && (newKind != 114)) {
                
                if ( ((objects[objIndex][0] >= 51) && (objects[objIndex][0] <= 58)) ||
                     ((objects[objIndex][0] >= 128) && (objects[objIndex][0] <= 131)) )
                {
                    
                    // Kinds 56 and 57 pass the range test above but fail this one, so they neither
                    // decrement gameState[24] nor clear field 4.
                    if ((objects[objIndex][0] == 51) || (objects[objIndex][0] == 58) || ((objects[objIndex][0] >= 52) && (objects[objIndex][0] <= 55)) || ((objects[objIndex][0] >= 128) && (objects[objIndex][0] <= 131))) {
                        // The counter never drops below zero.
                        if (gameState[24] > 0) {
                            gameState[24]--; 
                        }
                    }
                } else {
                    objects[objIndex][4] = 0; 
                }
            }
        }
        
        // Field 3 is cleared whenever the new kind is outside the kept set, whether or not the
        // flag test above matched.
        if (!((newKind >= 1) && (newKind <= 26)) && (newKind != 112) && (newKind != 114)) {
            objects[objIndex][3] = 0;
        }
        
        objects[objIndex][0] = newKind;
    }

    private void drawLabel(Graphics graphics, int y, String text) {
        int w = textRenderer.stringWidth(text, 3);
        
        // Black box with a border
        graphics.setColor(0x000000); 
        // The box is centred on the 320-pixel width with 3 pixels of padding each side. With w=100
        // it starts at x=107 and is 106 wide.
        graphics.fillRect((320 - w) / 2 - 3, y, w + 6, 17);
        graphics.setColor(0xB1A859);
        graphics.drawRect((320 - w) / 2 - 3, y, w + 6, 17);
        
        graphics.setColor(0xFFEF4A); // Yellow text
        textRenderer.drawString(graphics, text, 0, y, 320, 1, 3);
    }
    /**
     * Draws slots 1..3. Kind 1 gets a 48x48 tile. Other kinds get a 16x16 icon when field 6 is
     * zero, and otherwise the value times 100 as text.
     */
    private void drawSlots(Graphics graphics) {
        drawHeaderBar(graphics, texts[17]);
        
        GameCanvas.fillTiled(graphics, panelImages[2], 0, 23, 320, 23, true);
        graphics.setClip(0, 0, 320, 240);
        graphics.drawImage(backgroundOverlay, 40, 59, 20);
        graphics.setClip(0, 0, 320, 320);
        graphics.setColor(0xF7D300);

        drawCenteredText(graphics, 176, texts[41]);

        for (int i = 1; i <= 3; i++) {
            if (objects[i][0] != 1) {
                if (objects[i][6] == 0) {
                    drawTile(1, 16, 16, objects[i][1] + 8, objects[i][2] + 8 + 4, 156 + characterIndex, true, 0, 0);
                } else {
                    // The shared static buffer is emptied before reuse so earlier digits do not
                    // remain.
                    numberBuffer.delete(0, numberBuffer.length());
                    numberBuffer.append(objects[i][6] * 100);
                    // Centres the digits in a 32-pixel cell at 8 pixels per character. Value 5
                    // gives "500", so x = objX + (32-24)/2 + 40 = objX + 44.
                    drawTextAt(graphics, objects[i][1] + (32 - (8 * numberBuffer.length())) / 2 + 40, objects[i][2] + 8 + 4, numberBuffer.toString());
                }
            } else {
                drawTile(1, 48, 48, objects[i][1], objects[i][2] + 4, 0, true, 0, 0);
            }
        }
    }
    
    private void drawHeader(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 320, 240);

        // gameState[14] == 0 selects the one-row header. Any other value draws two rows.
        if (gameState[14] == 0) {
            graphics.drawImage(panelImages[0], 0, 0, 20); 
            
            graphics.setClip(160, 0, 160, 23);
            // The panel image drawn at x=80 and clipped to x 160..320 fills the right half with
            // the image's pixels 80..240.
            graphics.drawImage(panelImages[0], 80, 0, 20);
            graphics.setClip(0, 0, 320, 240);

            graphics.drawImage(borderImages[0], 64, 1, 20); 
            graphics.drawImage(borderImages[0], 128, 1, 20); 

            // 1. Fill the space below the header (y=23 to 46) with the texture
            GameCanvas.fillTiled(graphics, panelImages[2], 0, 23, 320, 23, true);
            graphics.setClip(0, 0, 320, 240);
            // 2. Draw the counter on top of the texture
            textRenderer.drawString(graphics, "" + counters[COUNTER_TIME], 146, 3, 320, 8, 0);
            // 3. Draw corner characters on top
            drawTile(1, 16, 16, 49, 3, 41, false, 40, 0);  
            drawTile(1, 16, 16, 114, 3, 111, false, 40, 0);

        } else {
            // Two-row header
            graphics.drawImage(panelImages[0], 0, 0, 20); 
            graphics.setClip(160, 0, 160, 23);
            graphics.drawImage(panelImages[0], 80, 0, 20);
            graphics.setClip(0, 0, 320, 240);

            graphics.drawImage(panelImages[0], 0, 21, 20);
            graphics.setClip(160, 21, 160, 23);
            graphics.drawImage(panelImages[0], 80, 21, 20);
            graphics.setClip(0, 0, 320, 240);

            graphics.drawImage(borderImages[0], 95, 1, 20);
            graphics.drawImage(borderImages[0], 95, 22, 20);

             graphics.drawImage(borderImages[4], 3, 24, 20);
            textRenderer.drawString(graphics, "TOP", 120, 24, 320, 4, 0);
            textRenderer.drawString(graphics, "" + counters[COUNTER_BEST_SCORE], 316, 24, 320, 8, 0);

            // Values above 16 are capped so the bar width 64 - 4h never goes negative. h=0 fills
            // x=5 for 64 pixels, and h=16 fills nothing.
            byte stageHits = gameState[29];
            if (stageHits >= 17) stageHits = 16;
            graphics.fillRect((stageHits << 2) + 3 + 2, 26, 64 - (stageHits << 2), 12);
            drawTile(1, 16, 16, 80, 3, 111, false, 40, 0);
        }
        
        // Blink the icon and count for a while after the count rises
        if (shownLives < gameState[STATE_LIVES]) {
            // The blink lasts 20 calls of this method. A falling count does not restart it,
            // because shownLives only tracks rises.
            livesBlinkTimer = 20;
            shownLives = gameState[STATE_LIVES];
        }

        if (livesBlinkTimer > 0) livesBlinkTimer--;
        if (livesBlinkTimer <= 0 || ((blinkTick % 2) != 0)) {
            drawTile(1, 16, 16, 3, 3, 156 + characterIndex, false, 0, 0);
        }
        
        graphics.setClip(0, 0, 320, 240);
        if (livesBlinkTimer <= 0 || ((blinkTick % 2) != 0)) {
            // A negative count is shown as 0.
            textRenderer.drawString(graphics, "*" + (gameState[STATE_LIVES] >= 0 ? gameState[STATE_LIVES] : 0), 23, 3, 320, 4, 0);
        }
        
        textRenderer.drawString(graphics, "" + counters[COUNTER_SCORE], 316, 3, 320, 8, 0);
        
        // Draw Game Field Frame
        drawBoardFrame(graphics);

        graphics.setClip(0, 0, 320, 240);
        // The side strips start just below the header and always end at y=240: either 44+196 or
        // 23+217.
        int sideH = gameState[14] == 1 ? 196 : 217;
        int sideY = gameState[14] == 1 ? 44 : 23;
        
        GameCanvas.fillTiled(graphics, panelImages[2], 0, sideY, 24, sideH, true);
        GameCanvas.fillTiled(graphics, panelImages[2], 296, sideY, 24, sideH, true);

        graphics.setClip(0, 0, 320, 240);

        // Vertical level text on the left side
        if (gameState[14] == 1) { 
            graphics.setClip(0, 0, 320, 240);
            // Adds a leading zero to shown levels below 10, so gameState[17] = 4 yields " 05".
            // Each character is drawn 16 pixels below the previous one, starting at y=74.
            String levelStr = texts[69] + (gameState[STATE_STAGE] + 1 < 10 ? " 0" : " ") + (gameState[STATE_STAGE] + 1);
            for (int i = 0; i < levelStr.length(); i++) {
                graphics.setColor(0xFFEF4A);
                try {
                    textRenderer.drawChar(graphics, levelStr.charAt(i), 7, 74 + (i << 4), 3);
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Each cellList entry holds a kind, a column and a row. Kinds 32 and 22 are skipped.
     */
    private void drawCells(Graphics graphics, int x, int y) {
         // Render each visible cell
        for (int i = 0; i < cellList.length; i++) {
            if ((cellList[i][0] != 32) && (cellList[i][0] != 22)) {
                int tileType = cellList[i][0];
                // Grid units are 8 pixels, offset by 40,51 into the field. Cell (2,3) lands at
                // 56,75.
                int posX = cellList[i][1] << 3;
                int posY = cellList[i][2] << 3;
                
                posX += 40;
                posY += 51;
                // Tile index is stored as an unsigned byte
                int tileIndex = tileType;
                if (tileType < 0) {
                    tileIndex += 256;
                }
                int srcX = tileIndex << 3;
                graphics.setClip(posX, posY, 8, 8);
                // The 8x8 clip exposes one tile of a horizontal strip: the strip is shifted left
                // by tileIndex*8. Byte -3 becomes 253, giving srcX 2024.
                graphics.drawImage(tileSheets[0], posX - srcX, posY, 20);
            }
        }
    }
    
    private void drawBoardFrame(Graphics graphics) {
        // These are borderImages indices: 3/5 for the top and bottom, 6/7 for the sides.
        int color = 3;
        int side = 6;
        
        // FLASHING LOGIC
        if (counters[COUNTER_TIME] <= 20) {
            // With counters[10] at 20 or less, the frame flashes as gameState[40] alternates
            // parity. This takes precedence over the gameState[13] check.
            if ((gameState[40] % 2) == 0) { color = 5; side = 7; } 
            else { color = 3; }
        } 
        else if ((gameState[13] == 3) || (gameState[13] == 5)) {
            if (gameState[GS_KNOCKOUT_STEP] >= 3) {
                color = 5;
                side = 7;
            }
        }
        
        graphics.setClip(24, 44, 272, 206); 

        // 1. Draw top and bottom borders
        for (int i = 24; i < 312; i += 60) {
            graphics.drawImage(borderImages[color], i, 44, 20); 
            graphics.drawImage(borderImages[color], i, 235, 20);
        }
        
        // Inner edge lines of the frame
        graphics.setColor(0x000000);

        // These lines run from y=59 for 176 pixels, reaching y=235 where the bottom border starts.
        graphics.fillRect(39, 59, 1, 176);
        graphics.fillRect(280, 59, 1, 176);

        // RENDER LEFT AND RIGHT FRAMES
        graphics.setClip(0, 54, 320, 188); 
        
        // Copies are placed at y 54, 114, 174 and 234. The clip stops the last one at y=242.
        for (int i = 0; i < 188; i += 60) {
            graphics.drawImage(borderImages[side], 24, i + 54, 20);
            graphics.drawImage(borderImages[side], 281, i + 54, 20);
        }
    }

	/*
	 * Draws one frame and advances the game's state in the same call. gameState[19] selects the menu
	 * or message pages, gameState[12] a title card, and gameState[13] the phase: intro (2, 1), play,
	 * end of a run (5), stage clear (6), stage change (7) and final tally (8). gameState[14] picks
	 * between two modes: mode 0 has a timer and 40 stages, and mode 1 has timed spawns and 99 stages.
	 * All state sits in shared static arrays. During play each call updates and draws object slots 69
	 * down to 1, draws the player in slot 0, splits marked objects and runs the tick timers. It then
	 * moves the player with falling and landing snaps, and steps the end-of-run or clear countdown.
	 * Any exception cuts the frame short without being reported.
	 */

	/**
	 * Stage-to-group table indexed by gameState[17] (0–39). Phase 7 compares neighbouring entries,
	 * so stage 3 starts a new group because bgIndex[2] is 1 and bgIndex[3] is 2.
	 */
	private static byte[] bgIndex = {0,1,1,2,2,2,3,3,3,4,4,4,5,5,5,5,6,6,6,6,7,7,7,7,8,8,8,8,9,9,9,9,10,10,10,10,11,11,11,11};

  /**
   * Set to true on every call while GS_KNOCKOUT_STEP equals 1.
   */
  private boolean vibrationPending;

  private static final byte INDEX_PAUSE_TITLE = 18;
  private static final byte INDEX_MENU_CONTINUE = 36;
  private static final byte INDEX_MENU_SETTINGS = 37;
  private static final byte INDEX_MENU_HELP = 38;
  private static final byte INDEX_MENU_MAIN_MENU = 39;
  private static final byte INDEX_MENU_EXIT = 40;
  private static final byte INDEX_MSG_RETURN_TO_MENU = 4;
  private static final byte INDEX_MSG_GAME_ENDS = 5;
  private static final byte INDEX_MSG_TITLE_INFO = 6;
  private static final byte INDEX_MSG_EXIT_GAME = 0;

  private static final byte INDEX_CARD_TOUR = 13;
  private static final byte INDEX_CARD_PANIC = 16;
  private static final byte INDEX_CARD_BONUS = 17;

  // special object numbers
  private static final byte OBJ_CHRO=1;
  private static final byte OBJ_ZAKO=69;
  private static final int OBJ_PANG=128;
  private static final int OBJ_PUT=129;

  /**
   * Highlighted entry of the five-item menu.
   */
  private byte lastCursor;

  /**
   * Reset to 0 whenever phase 8, or phase 7 after a mode 1 run ends, is entered.
   */
  private int endingRunnerX=0;

  private static final byte GS_GAME_PHASE=13;
  /**
   * 0 after the player lands and 1 while airborne; at 2 the whole movement and collision step is
   * skipped.
   */
  private static final byte GS_COLLISION_STATUS=27;
  /**
   * 0 is normal play, 1–4 count up to 5 after a run ends, 5–9 is the knock-away motion, and 10–19
   * count up to phase 5.
   */
  private static final byte GS_KNOCKOUT_STEP=41;
  /**
   * Values 1–4 count up each call, and reaching 5 ends the stage.
   */
  private static final byte GS_CLEAR_PHASE=42;
	/**
	 * jumpTables[0] holds the vertical step per tick of the knock-away motion. Its index lives in
	 * objects[0][4] and stops at the last entry, which then repeats.
	 */
	private static short[][] jumpTables;

  private static final byte CN_SCORE_TOP=12;

private void drawScreen(Graphics graphics) {
		try{
	// A nonzero gameState[19] shows a page over everything. The play branch below runs only when
	// it is 0 and gameState[12] lies outside 0–3.
	if (gameState[19] != 0) {
	    drawHeader(graphics, 40, 0);

		    if (gameState[19] == 1) {
	      // menu screen
	      int baseY = 104;

	      drawHeaderBar(graphics, texts[INDEX_PAUSE_TITLE]);

	      GameCanvas.fillTiled(graphics, panelImages[2], 0, 23, 320, 23, true);

	      graphics.setClip(0, 0, 320, 240);

	      graphics.drawImage(backgroundOverlay, 40, 59, 20);

	      // Five menu entries start at y 104; lastCursor marks the chosen one.
	      drawMenuList(
	        graphics,
	        new String[] {
	          texts[INDEX_MENU_CONTINUE],
	          texts[INDEX_MENU_SETTINGS],
	          texts[INDEX_MENU_HELP],
	          texts[INDEX_MENU_MAIN_MENU],
	          texts[INDEX_MENU_EXIT]
	        },
	        baseY,
	        5,
	       lastCursor,
	        20,
	        3);

	    }else if (gameState[19] > 1) {
		      graphics.setClip(0, 0, 320, 240);
		      if (gameState[19] == 2) {
		        // Pages 2 and 3 share a title and second line and differ only in the first line.
		        drawMessagePage(
		          graphics,
		          texts[INDEX_MSG_TITLE_INFO],
		          texts[INDEX_MSG_RETURN_TO_MENU] + "\n" + texts[INDEX_MSG_GAME_ENDS]);
		      } else if (gameState[19] == 3) {
		        drawMessagePage(
		          graphics,
		          texts[INDEX_MSG_TITLE_INFO],
		          texts[INDEX_MSG_EXIT_GAME] + "\n" + texts[INDEX_MSG_GAME_ENDS]);
		      }
	   }
	 } else if ((gameState[12] >= 0) && (gameState[12] <= 3)) {
      // The title card wins over the phase tests below, so any code that sets gameState[12] to 0
      // sends the next frame here.
      clearScreen(graphics);

      String word;
		      if(gameState[14]==0)
		      {
		      	word =texts[INDEX_CARD_TOUR];
		      }else if(gameState[STATE_BONUS_STAGE]==0)
		      {
		      	word =texts[INDEX_CARD_PANIC];
		      }else{
		      	word =texts[INDEX_CARD_BONUS];
		      }
      drawTextLine(graphics, 0, 90, word, 1);

      if (gameState[STATE_BONUS_STAGE] == 0) {
        // The stage is shown one-based: gameState[17] = 0 displays 1.
        drawTextLine(graphics, 0, 120, texts[69] + " " + (gameState[STATE_STAGE] + 1), 1);
      }

      // Moving 0 to 1 records that the card has been drawn at least once.
      if (gameState[12] == 0) {
        gameState[12] = 1;
      }
      return;

   } else if (gameState[GS_GAME_PHASE] == 7) {

      // Resetting to 0 makes the next call show the title card first.
      gameState[12] = 0;
      // Mode 0 ends once the stage index reaches 40 and mode 1 once it reaches 99; either way the
      // game goes to the final tally.
      if (((gameState[14] == 0) && (gameState[STATE_STAGE] >= 40))
          || ((gameState[14] == 1) && (gameState[STATE_STAGE] >= 99))) {
        setSoftKeys((byte) -1, (byte) -1);
        endingRunnerX = 0;
        gameState[12] = 0;
        gameState[GS_GAME_PHASE] = 8;
        gameState[11] = 9;
        return;
      }
      if (gameState[14] == 0)
        {
		      // Relies on gameState[17] being at least 1. For example, stage 3 gives bgIndex[2] =
		      // 1 and bgIndex[3] = 2, so the group changed and phase 6 runs again. Within a group
		      // the phase stays 7.
		      if (bgIndex[gameState[STATE_STAGE] - 1] != bgIndex[gameState[STATE_STAGE]]) {
		        gameState[GS_GAME_PHASE] = 6;
		        gameState[11] = 16;
		        return;
		      }
		      return;
        }

		      if (gameState[STATE_BONUS_STAGE] == 0 ) {
		        // Holds for stages 19, 39, 59 and 79 only. It turns on the gameState[44] round,
		        // which is then cleared again at the next pass through this phase.
		        if (((gameState[STATE_STAGE] % 20) == 19) && (gameState[STATE_STAGE] >= 19) && (gameState[STATE_STAGE] <= 79)) {
		          gameState[STATE_BONUS_STAGE] = 1;
			      return;
		        }
		      }else{
		      	gameState[STATE_BONUS_STAGE] = 0;
		      }
     gameState[GS_GAME_PHASE] = 7;
        gameState[11] = 16;
        return;
    } else if (gameState[GS_GAME_PHASE] == 8) {
     	 clearScreen(graphics);
     	 drawFrame(30, 12, 0, 16);
      int frame;

      		// The tile switches from frame 2 to frame 8 after 20 ticks.
      		if(gameState[15]<20){
      			frame=2;
      		}else{
      			frame=8;
      		}

      drawTile(2, 32, 32, 25 + 64 + 15, 60 + 60, frame, true, 0, 0);

      drawTile(OBJ_CHRO, 16, 16, 8 + 4, 56, 156 + characterIndex, true, 0, 0);

      graphics.setClip(0, 0, 320, 240);

      drawTextLine(graphics, 52, 78, texts[19], 4);
      drawTextLine(graphics, 268, 78, "50000", 8);
      // Lives are shown with their worth. For example, gameState[21] = 3 shows "*3" and "30000",
      // matching the 10000 per unit added when the tally starts.
      drawTextLine(graphics, 72, 102, "*" + (gameState[STATE_LIVES]), 4);
      drawTextLine(graphics, 268, 102, (gameState[STATE_LIVES])+"0000", 8);
      drawTextLine(graphics, 52, 126, texts[20], 4);
      drawTextLine(graphics, 268, 126, "" + counters[COUNTER_SCORE], 8);
      drawTextLine(graphics, 0, 206, texts[21], 1);
      drawTextLine(graphics, 0, 230, texts[22], 1);
      // After 40 ticks control returns to phase 7.
      if (++gameState[15] > 40) {
        gameState[GS_GAME_PHASE] = 7;
      }

      return;
    } else {
								      // All play drawing is confined to the 240×176 area at
								      // (40,59) until a branch widens the clip for text.
								      graphics.setClip(40, 59, 240, 176);

								      if (gameState[19] == 0) {
								      	graphics.drawImage(backgroundImage,40, 59, 20);
								        drawCells(graphics,  40,51);
								      }

								      drawHeader(graphics, 40, 0);

								      if(gameState[STATE_BONUS_STAGE]!=0&&gameState[19] == 0){
	      drawSlots(graphics);}

      if(gameState[GS_GAME_PHASE]==5)
      {
            // gameState[15] counts ticks since the run ended.
            try{gameState[15]++;

	        if (counters[COUNTER_TIME] <= 0) {
	          if (gameState[15] < 20) {
	            graphics.setClip(0, 0, 320, 240);
	            drawLabel(graphics, 40 + 105, texts[49]);
	          }
	        }
	        // With time left the timeout label is skipped by jumping straight to tick 20.
	        if (counters[COUNTER_TIME] > 0) {
	          if (gameState[15] < 20) {
	            gameState[15] = 20;
	          }

	        }
	        if (gameState[15] >= 20) {
	          if (gameState[15] == 20) {
	             // Tick 20 spends one unit of gameState[21]. If that leaves 0 or more, the round
	             // restarts through the title card; if it goes negative, nothing further happens
	             // this tick and the end label runs from tick 21.
	             if(--gameState[STATE_LIVES]>=0 )
	          {
	            gameState[12] = 0;
	            GameCanvas.setInt(1,5+characterIndex , counters[COUNTER_BEST_SCORE]);
	            return;
	            }

	          } else {
        	  if(gameState[14]==0){
	                graphics.setClip(0, 0, 320, 240);
					drawLabel(graphics, 40 + 105,  texts[50]);
	            // Mode 0 leaves after 60 ticks or when takeFlag(8,true) returns 1, zeroing and
	            // storing the score.
	            if (gameState[15] >= 60||takeFlag(8,true)==1) {
	              gameState[12] = 0;
	              gameState[GS_GAME_PHASE] = 6;
	              gameState[11] = 16;
	              counters[COUNTER_SCORE] = 0;
	              GameCanvas.setInt(1,4,  counters[COUNTER_SCORE]);
	              return;
	            }
          	}else {
	             graphics.setClip(0, 0, 320, 240);
					drawLabel(graphics, 40 + 105,  texts[50]);
                // Mode 1 stores records and goes to phase 7 instead.
                if (gameState[15] >= 60 ||takeFlag(8,true)==1) {
        	     GameCanvas.setInt(1,5+characterIndex ,  counters[COUNTER_BEST_SCORE]);
                  GameCanvas.saveRecords(1, "pang3");
                  setSoftKeys((byte) -1, (byte) -1);
                  endingRunnerX = 0;
                  gameState[12] = 0;
                  gameState[GS_GAME_PHASE] = 7;
                  gameState[11] = 9;
                }
              }
            }
          }
         } catch (Exception r) {

    }
	         return;

      }

      if (gameState[GS_GAME_PHASE] == 6) {

      // The player is drawn in frame 8 while the clear screen runs.
      drawTile(2, 32, 32, objects[0][1], objects[0][2]+4, 8, true, 0, 0);
       if(gameState[STATE_BONUS_STAGE]==0 ){
      		String word;
	      		if(gameState[14]==0)
	      		{
	      			word =texts[51];
	      		}else {
	      			if(gameState[STATE_STAGE]==99){
	      				word =texts[52];
	      			}else if(gameState[STATE_STAGE]>99){
	      				word =texts[53];
	      			}else{
	      			word =texts[54];
	      			}
	      		}
      int labelY;
      // The label slides 8 pixels per tick and stops at 76. For example, tick 5 gives 48, and from
      // tick 9 on it stays at 76.
      if((labelY = 8 + gameState[15] * 8) > 76){
      	labelY = 76;
      }
       graphics.setClip(0, 59, 320, 176);
      graphics.setColor(0xFFEF4A);
      drawLabel(graphics,  labelY, word);

        if (gameState[15] >= 10) {
        if (gameState[14] == 0) {
        	// In mode 0 the time bonus is added exactly once, at tick 10. For example,
        	// counters[10] = 12 adds 600, the score is capped at 999999, and the best stage and
        	// score are then stored.
        	if (gameState[15] == 10) {
          		counters[COUNTER_SCORE] += (counters[COUNTER_TIME] * 50);

	          	if (counters[COUNTER_SCORE] > 999999) {
	          	 	counters[COUNTER_SCORE] = 999999;
	        	}
       		awardExtraLife();

         	if(gameState[14] == 1 && counters[COUNTER_SCORE] > counters[COUNTER_BEST_SCORE])
    		{
       		counters[COUNTER_BEST_SCORE] = counters[COUNTER_SCORE];
        	gameState[4]=2;

    }

       		  GameCanvas.setByte(1, 3, gameState[18]);
         	  GameCanvas.setInt(1,4,  counters[COUNTER_SCORE]);
         		GameCanvas.saveRecords(1, "pang3");
        	}

        	drawFrame(26, 7, 16, 60);

            screenGraphics.setClip(0, 0, 320, 240);
       	 	drawTextLine(graphics, 0, 115, texts[23], 1);
       		// Shows the bonus sum, e.g. "50*12 = 600".
       		drawTextLine( graphics, 0, 135, "50*" + counters[COUNTER_TIME] + " = " + (counters[COUNTER_TIME] * 50), 1);
        } else if(gameState[STATE_STAGE]==99 ){
        	gameState[STATE_STAGE]++;
        	gameState[15]=0;
        }else{
	        graphics.setClip(0, 0, 320, 240);
	        graphics.setColor(0);

	        graphics.fillRect( 40, 59 + 78, 240, 20);

	        // The prompt blinks two ticks on and two ticks off.
	        if (gameState[15] % 4 < 2) {
	          drawTextLine(graphics, 0, 59 + 80, texts[24], 1);
	        }
        }
        }
      }

	      // Needs at least 20 ticks. Mode 0 and the gameState[44] round move on by themselves from
	      // tick 40; otherwise only takeFlag(8,true) returning 1 moves on.
	      if (gameState[15] >= 20 && (((gameState[14] == 0 || gameState[STATE_BONUS_STAGE] == 1) && gameState[15] >= 40 ) ||takeFlag(8,true)==1))
	        {
	          // Stage 40, or anything above 99, goes to the final tally; every other stage goes to
	          // phase 7, and mode 1 advances the stage here.
	          if ((gameState[STATE_STAGE] != 40) && (gameState[STATE_STAGE] <= 99)) {
	            if (gameState[14] == 1) {
	              GameCanvas.setInt(1,5+characterIndex ,  counters[COUNTER_BEST_SCORE]);
	              GameCanvas.saveRecords(1, "pang3");
	              gameState[STATE_STAGE]++;
	            }
	            gameState[GS_GAME_PHASE] = 7;
	          } else {
	            setSoftKeys((byte) -1, (byte) -1);
	            gameState[GS_GAME_PHASE] = 8;
	            gameState[15] = 0;
	 			 		// The old image reference is dropped and gc runs before the reload, so
	 			 		// both images need not be held at once.
	 			 		tileSheets[0] = null;
						System.gc();
						tileSheets[0] = Image.createImage("/0.png");

	            // End bonus of 50000 plus 10000 per remaining gameState[21]. For example, 2 left
	            // adds 70000, as phase 8 displays.
	            counters[COUNTER_SCORE] += 50000;
	            counters[COUNTER_SCORE] += (gameState[STATE_LIVES] * 10000);

	            // update the best score
	            if ((gameState[14] == 1) && (counters[COUNTER_SCORE] > counters[CN_SCORE_TOP])) {
	              // A new top score sets gameState[43] to 1, or to 2 when it also beats
	              // counters[20]. The same pattern recurs at the run's end and at a stage clear.
	              counters[CN_SCORE_TOP] = counters[COUNTER_SCORE];
	              GameCanvas.setInt(1,5+characterIndex ,  counters[COUNTER_BEST_SCORE]);
	              counters[16] = 0;
	              gameState[43] = 1;
	              if ((counters[CN_SCORE_TOP] > counters[20])) {
	                counters[20] = counters[CN_SCORE_TOP];
	                counters[19] = 0;
	                gameState[43] = 2;

	              }
	            }
	          }
	          dropSchedule = null;

		            System.gc();

	        }
	        // Keeps the counter within 40–50, so the tick-40 test stays true and the byte cannot
	        // wrap.
	        if(++gameState[15]>50){
			 			gameState[15]=40;
			 		}
	        return;
	      }

	     // Slots run from high to low. Updates pause while the end-of-run or clear countdown runs,
	     // but objects are still drawn.
	     for (int i = OBJ_ZAKO; i > 0; i--) {
        if (objects[i][0] > 0) {
          if ((gameState[GS_KNOCKOUT_STEP] == 0) && (gameState[GS_CLEAR_PHASE] == 0)) {
            updateObject(i);
          }

          short kindno;
          // The kind is read again because updateObject can empty the slot. Kind 59 is drawn only
          // when objects[i][6] is even, which makes it blink.
          if ((kindno = objects[i][0]) > 0 && (kindno != 59 || objects[i][6] % 2 == 0))
          {
          // These kinds get drawEntity and may also get the regular tile below.
          if ((kindno == 51)
              || (kindno == 56)
              || (kindno == 57)
              || (kindno == 58)
	          || (kindno == OBJ_PANG)
		          || (kindno == OBJ_PUT)) {

		          	drawEntity(i);
		          }

          int frameShift = 0;
                // Kinds up to 50 are hidden when freezeTimer is odd and below 16. For example, 15 hides
                // them and 14 shows them; 0 always shows them.
                if ((kindno > 50) || ((freezeTimer / 8) > 1) || (freezeTimer % 2 != 1)) {

                if ((kindno != 21) && (kindno != 22)) {
                // Kinds 111–115 are not drawn until column 3 reaches 6.
                if ((kindno >= 111) && (kindno <= 115)) {
                	if (objects[i][3] < 6){
                    continue;
                  }

                    if (objects[i][4] == 1) {
                      frameShift = 1;
                    }
          	} else if (((kindno >= 68) && (kindno <= 71)) || kindno == 88 || kindno == 95) {

                  // The offset is half of column 3; for example, 7 gives 3.
                  frameShift = objects[i][3] / 2;
                } else if (kindno == 59) {
                	short frame=objects[i][5];

                	// The frame is written into the shared cellTable row, so it applies to this
                	// kind-59 object. Frame 80 adds the stage's last digit: stage 23 gives 83.
                	cellTable[kindno][1]=(byte)frame;
                		if (frame==80) {

                		cellTable[kindno][1] +=gameState[STATE_STAGE]%10;
          			}
                } else if ((gameState[40]%2) == 1) {

	                  // On odd gameState[40] ticks, 0x40 kinds shift their frame by 2 for the
	                  // listed ranges, −2 for 25 and 26, 0 for 128 and 129, and 1 for the rest.
	                  // 0x80 kinds skip drawing on those ticks.
	                  if ((cellTable[kindno][0] & 0x40) != 0) {

	                    if ((kindno != 23) && (kindno != 24) && ((kindno < 27) || (kindno > 30))
	                        && ((kindno < 39) || (kindno > 42)) && ((kindno < 35) || (kindno > 38))
	                        && ((kindno < 47) || (kindno > 50))) {
	                      if ((kindno != 25) && (kindno != 26)) {
	                        if ((kindno != OBJ_PANG) && (kindno != OBJ_PUT)) {
	                          frameShift = 1;
	                        }
	                      } else {
	                        frameShift = -2;
	                      }
	                    } else {
	                      frameShift = 2;
	                    }
	                  } else if ((cellTable[kindno][0] & 0x80) != 0) {
	                    continue;
	                  }
	                }
                } else if (objects[i][6] == 5) {
                			frameShift=1;
           	   		}

                // The tile set is 1 plus the low six bits; for example, 0x43 gives set 4.
                int sheet =1 + (cellTable[kindno][0] & 0x3f);

                int addWidth =cellTable[kindno][4];

                int addHeight =cellTable[kindno][5];

	        	drawTile(sheet,addWidth,addHeight, objects[i][1], objects[i][2]+4, cellTable[kindno][1] + frameShift,true,0,0);

		        // Kinds 21 and 22 get a 16×16 overlay with frame 41 when column 6 is 5, otherwise
		        // frame 59.
		        if ((kindno == 21) || (kindno == 22)) {
		        	int overlayFrame;
		        	if(objects[i][6] == 5) {
		        	 overlayFrame=41;
		        	}else{
		        	 overlayFrame=59;
		        	}

		             drawTile(OBJ_CHRO, 16, 16,  objects[i][1] + 8, objects[i][2] + 8 + 4,overlayFrame, true, 0, 0);
		        }
                }

          }
        }
      }

       // the player
       if (objects[0][2] > 0&& objects[0][2] + 32 < 320) {

         // An odd gameState[31] adds a wing sprite that alternates between frames 24 and 25 with
         // the tick parity.
         if ((gameState[STATE_SHIELD] % 2) == 1) {
	          int wing;
	          if ((gameState[40] % 2) == 0) {
	            wing = 24;
	          } else {
	            wing = 25;
	          }
        		  drawTile(OBJ_CHRO, 32, 32, objects[0][1], objects[0][2]+4, wing, true, 0, 0);
         }

         // The body is skipped on odd objects[0][6], so the player blinks while that column counts
         // down each tick.
         if (objects[0][6]%2==0) {

         int kindno = cellTable[0][1];
          int extra = 0;

          // Frame adjustments: base 0 alternates with tick parity when gameState[33] is 0, base 5
          // becomes 15 on odd ticks, and bases up to 4 shift by 10 when gameState[22] is 1 (e.g. 2
          // becomes 12).
          if ((kindno == 0) && (gameState[33] == 0)) {
            extra = (gameState[40] % 2);
          } else if ((kindno == 5) && (gameState[40] % 2) == 1) {
            kindno += 10;
          }

          if ((kindno <= 4) && (gameState[STATE_FACING] == 1)) {
            kindno = kindno + 10;
          }

	         drawTile(2, 32, 32,  objects[0][1], objects[0][2] +4, kindno + extra,true,0,0);
         }

        }
        int splitSlot=0;

       short kindno;

	     // A second pass after all sprites are drawn, so score numbers appear on top.
	     for (int i = OBJ_ZAKO; i > 0; i--) {
	        if ((kindno = objects[i][0]) == 67) {
	          int labelValue;
	          // Column 5 is read as an unsigned byte: −56 becomes 200 and is shown as "20000".
	          if ((labelValue = objects[i][5]) < 0) {
	            labelValue += 256;
	          }
	          numberBuffer.delete(0, numberBuffer.length());
	          numberBuffer.append(labelValue*100);
	         drawTextAt(graphics,  objects[i][1] +  (numberBuffer.length()-16) / 2 +  40, objects[i][2] +  8 + 4,numberBuffer.toString());

	        }else
	        if (((kindno == 111)||(kindno == 113) ||(kindno == 115)) && objects[i][4]==0) {
	        	// The loop descends, so this keeps the lowest matching slot. Setting column 4 to 1
	        	// prevents that object from splitting again, and at most one object splits per
	        	// call; a slot passed over is unmarked and splits on a later call.
	        	if (splitSlot != 0) objects[splitSlot][4]=0;
	        	splitSlot=i;
	        	objects[i][4]=1;
	        }
	      }

	      if (splitSlot !=0){

			      	// Three children take the parent's position and kind, with column 3 set to 2,
			      	// 4 and 6 ((o+1)<<1), column 5 set to 4 and column 4 set to −1. The parent
			      	// stays.
			      	for(int o=0;o<3;o++){
		          		int child = addSprite(objects[splitSlot][1], objects[splitSlot][2], objects[splitSlot][0]);

		          		objects[child][3]=(short)(o+1<<1);
		         		objects[child][5]=4;
		          		objects[child][4]=-1;

		          	}
		}

        // Phase 2 shows texts[55] for 11 ticks, then moves to phase 1.
        if (gameState[GS_GAME_PHASE] == 2) {
          graphics.setClip(0, 0, 320, 240);
			drawLabel(graphics, 40 + 36,  texts[55]);

          if (++gameState[15] > 10) {
            gameState[GS_GAME_PHASE] = 1;
            gameState[15] = 0;
          }
          return;
        } else if (gameState[GS_GAME_PHASE] == 1) {
          // texts[56] is shown on the first two ticks, then every other tick.
          if ((gameState[15] < 2) || ((gameState[15] % 2) == 0)) {
          	graphics.setClip(0, 0, 320, 240);

        			drawLabel(graphics, 40 + 36,  texts[56]);
          }
          if (++gameState[15] > 10) {
            gameState[GS_GAME_PHASE] = 3;
            gameState[GS_KNOCKOUT_STEP] = 0;
            if (gameState[14] == 0) {
              gameState[15] = 0;
            } else {
              // Mode 1 starts at 48, so the spawn test passes on the first play tick.
              gameState[15] = 48;
            }
            flagBits[0] &= ~(1L<<8);

            flagBits[0] &= ~(1L<<counters[0]);
           	if(gameState[STATE_BONUS_STAGE]==0){
           		playSound(0,1);
           		return;
            }
          }
          return;
        }

      // Per-tick timers run only while neither countdown is active.
      if ((gameState[GS_KNOCKOUT_STEP] == 0) && (gameState[GS_CLEAR_PHASE] == 0)) {
        gameState[15]++;

        if (gameState[14] == 0) {

            // The counter cycles 1–8 then 0, so the timer drops once every 9 ticks, and not at all
            // while freezeTimer runs.
            if (gameState[15] > 8) {
              gameState[15] = 0;
            }

            if ((gameState[15] == 0) && (freezeTimer == 0)) {
              counters[COUNTER_TIME]--;

              // The timer hitting 20 plays sound 1. At 0 the run ends: GS_KNOCKOUT_STEP is set to 1 and
              // all sound stops.
              if (counters[COUNTER_TIME] == 20) {
                playSound(1, 1);
              } else if (counters[COUNTER_TIME] <= 0) {
                // time is up
                objects[0][6] = 0;
               	objects[0][4] = 0;
                gameState[GS_COLLISION_STATUS] = 1;
                gameState[GS_KNOCKOUT_STEP] = 1;
                setSoftKeys((byte) -1, (byte) -1);

        	    soundPlayer.stopAll();

                 return;
              }
            }
          } else if(gameState[15]>=48-(gameState[STATE_STAGE]/10<<1))
			{
	        	// The spawn interval is 48 minus twice the stage's tens digit: stage 25 gives 44
	        	// ticks and stage 99 gives 30.
	        	gameState[15] = 0;

			if (gameState[STATE_BONUS_STAGE] == 0 && freezeTimer == 0){
	        	spawnObject(0);}
			}
	        if (gameState[26] > 0){
	          gameState[26]--;
	        }

            if (objects[0][6] > 0) {
          	objects[0][6]--;
            }

           // Cycles 0–5; its parity drives the blinking and bobbing above.
           if(++gameState[40] == 6) {
	          	gameState[40]=0;
	  	}

	        if (freezeTimer > 0) {

	          freezeTimer--;
	          int showTime;
	          // freezeTimer is decremented before display. For example, 40 becomes 39 and shows 4; the
	          // shown value is capped at 7.
	          if((showTime = freezeTimer / 8) > 7){
	          	showTime = 7;
	          }

			  drawTextLine(graphics, 0, 8 * 10, texts[135] + " " + (showTime), 1);

	        }

            if(gameState[STATE_SLOW_TIMER]>0){

	          gameState[STATE_SLOW_TIMER]--;

            }

			// Values above 1 count down and go straight to 0. Exactly 1 stays put and keeps the
			// wings drawn.
			if(gameState[STATE_SHIELD]>1 && --gameState[STATE_SHIELD]==1){
	      			gameState[STATE_SHIELD]=0;
	      	}

	 	// Every 3 ticks, objects of kinds 1–50 get hitObject if their cellTable[kind][6] is
	 	// set, or all of them in mode 1. The timer stops when none are found.
	 	if(gameState[STATE_SPLIT_ALL]>0 && --gameState[STATE_SPLIT_ALL] <=0){
	  				gameState[STATE_SPLIT_ALL]=3;
	           		boolean zakoon = false;

						 for (short zako = OBJ_ZAKO; zako > 0; zako--) {
		              if ((objects[zako][0] >= 1) && (objects[zako][0] <= 50) &&( cellTable[objects[zako][0]][6] !=0||gameState[14]==1)) {
		                hitObject(zako, 1);

		                zakoon = true;
		              }
	            	}

	            	if (!zakoon) {
	              		gameState[STATE_SPLIT_ALL] = 0;
	            	}
	  	}

      }
      if (gameState[GS_COLLISION_STATUS] !=2) {
	      int stepY=0;
        // At flag 0 the player falls 16 per tick; flags 1–4 and 10 or above give no vertical step.
        if (gameState[GS_KNOCKOUT_STEP] > 0){
          if (gameState[GS_KNOCKOUT_STEP] >= 5&& gameState[GS_KNOCKOUT_STEP] <10) {
        if (objects[0][2] + 32< 320) {
          // Flag 5 lifts the player 12 and moves 36 sideways per tick in the gameState[22]
          // direction. When clamped at 0 or 208 it flips that direction and moves to flag 6;
          // otherwise it repeats.
          if (gameState[GS_KNOCKOUT_STEP] == 5) {
            stepY=-12;

	        int hitEdge = 0;
            if (gameState[STATE_FACING] == 0) {
              objects[0][1] -= (32+4);

              if (objects[0][1] < 0) {

            objects[0][1] = 0;

                hitEdge= 1;
              }
            } else {
              objects[0][1] += (32+4);
              if (objects[0][1] + 32>= 240) {

                objects[0][1] = 240 - 32;

                hitEdge = 1;
              }
            }
            if(hitEdge!=0){
              if (++gameState[STATE_FACING] > 1) {
                gameState[STATE_FACING] = 0;
              }
             gameState[GS_KNOCKOUT_STEP] = 6;

            }
          }else{
            if (gameState[GS_KNOCKOUT_STEP] == 6) {
            	// Flag 6 takes its vertical step from jumpTables[0] and moves 12 sideways each
            	// tick.
            	stepY = jumpTables[0][objects[0][4]];

            	if(objects[0][4] != jumpTables[0].length-1){
                	objects[0][4] ++;

              	}

                 if (gameState[STATE_FACING] == 0) {
              		objects[0][1] -= 12;
	            } else {
	              objects[0][1] += 12;
	            }
            }
	      }

        // A position outside 4 to 159 sets gameState[4] to 2.
        if (objects[0][2] < 4 || objects[0][2] +32 >= 192) {

          gameState[4] = 2;
        }
        } else {
          // Once y+32 reaches 320, flag 10 starts the count to phase 5.
          gameState[GS_KNOCKOUT_STEP] = 10;

        }

      	}
      }else{
      stepY=16;
      }

	          objects[0][2]+=stepY;

	          int  collisionDetected = 0;
	          if(stepY>0){
		           // Stage 15 with x below 0 forces the airborne status.
		           if ((gameState[STATE_STAGE] == 15) && (objects[0][1] < 0)) {
		              gameState[GS_COLLISION_STATUS] = 1;
		            }

		            int insetX;
		            if ((gameState[STATE_STAGE] == 18) && (objects[0][1] < 0)) {
		            	insetX=6;
		            }else{
		            	insetX=8;
		            }

		            // The hit width narrows from 8 to 6 on stage 18 when x is below 0.
		            collisionDetected = countHits(0,objects[0][1], objects[0][2],
		            insetX ,0,stepY,4);
	      		}

	          if (collisionDetected != 0) {
	          	if (gameState[GS_KNOCKOUT_STEP] == 0) {
	            		// on landing, snap to the 8-pixel grid
	            		objects[0][2] = (short) (((((objects[0][2] + 32 - (8 * (collisionDetected - 1)))) / 8) << 3) - 32);

		            gameState[GS_COLLISION_STATUS] = 0;

	            }
	          } else {
	            // No hit, or no downward step, leaves the player airborne.
	            gameState[GS_COLLISION_STATUS] = 1;
	          }
     }

      if (gameState[GS_KNOCKOUT_STEP] > 0) {
        if (gameState[GS_KNOCKOUT_STEP] == 1) {
       		vibrationPending = true;
        }
        if (gameState[GS_KNOCKOUT_STEP] < 10) {

          // Flags 1–4 count up. Reaching 5 (four calls from 1) plays sound 5 and sets the player
          // frame to 4. Flags 5–9 are advanced only by the movement code.
          if (gameState[GS_KNOCKOUT_STEP] <5 && ++gameState[GS_KNOCKOUT_STEP] == 5){
            playSound(5, 1);
            cellTable[0][1] = 4;
            return;
          }
         return;

        }
          // From 10 it takes ten calls to reach 20, which zeroes flagBits, enters phase 5 and
          // updates the top score.
          if (++gameState[GS_KNOCKOUT_STEP] >= 20) {

	        	flagBits[0] =0L;

                gameState[GS_GAME_PHASE] = 5;
                gameState[15] = 0;
              	if ((gameState[14] == 1) && (counters[COUNTER_SCORE] > counters[CN_SCORE_TOP])) {
	              counters[CN_SCORE_TOP] = counters[COUNTER_SCORE];
	              GameCanvas.setInt(1,5+characterIndex ,  counters[COUNTER_BEST_SCORE]);
	              counters[16] = 0;
	              gameState[43] = 1;
	              if ((counters[CN_SCORE_TOP] > counters[20])) {
	                counters[20] = counters[CN_SCORE_TOP];
	                counters[19] = 0;
	                gameState[43] = 2;
	                return;
	              }
	              return;
	            }
            }

        return;
      } else if ((gameState[GS_CLEAR_PHASE] > 0) && gameState[GS_CLEAR_PHASE] < 5 && ++gameState[GS_CLEAR_PHASE] == 5) {

          // Mode 0 advances the stage on a clear except during the gameState[44] round.
          if ((gameState[14] == 0) && (gameState[STATE_BONUS_STAGE] == 0)) {
            gameState[STATE_STAGE]++;
          }

          if (gameState[14] == 0) {
            // The best stage below 40 is kept in gameState[18], which phase 6 stores.
            if (gameState[STATE_STAGE] < 40 && gameState[STATE_STAGE] > gameState[18]) {
              gameState[18] = gameState[STATE_STAGE];
           }
          } else if ((gameState[STATE_STAGE] < 99) && (counters[COUNTER_SCORE] > counters[CN_SCORE_TOP])) {
       		counters[CN_SCORE_TOP] = counters[COUNTER_SCORE];

        	GameCanvas.setInt(1,5+characterIndex ,  counters[COUNTER_BEST_SCORE]);

	          counters[16] = 0;
	          gameState[43] = 1;
	          if ((counters[CN_SCORE_TOP] > counters[20])) {
	            counters[20] = counters[CN_SCORE_TOP];
	            counters[19] = 0;
	            gameState[43] = 2;
	          }
          }

          // The stage clear restarts phase 6 from tick 0 and plays sound 4.
          gameState[GS_GAME_PHASE] = 6;
          gameState[15] = 0;

          playSound(4, 1);

          if ((gameState[14] == 1) && (gameState[STATE_BONUS_STAGE] == 0) && (gameState[STATE_STAGE] < 99)) {
            setSoftKeys((byte) -1, (byte) -1);
          }

        return;
      }
    }
	} catch (Exception e) {

	    	}
  }

	/*
	 * Draws a 320×240 game screen: tiles, framed boxes and object columns from a shared tile sheet,
	 * plus menu, help-text, stats and message pages. drawTile is the core routine. It draws on the
	 * static screenGraphics, finds a tile's place in a 256-pixel-wide sheet, and clips it to a
	 * 240-pixel view; in HUD mode that view is shifted 40 right and 47 down. The menu lists share
	 * cursor state: cursorIndex is the target row, lastCursor the row shown, and slideOffset the slide
	 * in pixels. Each draw call moves slideOffset 10 pixels until lastCursor reaches cursorIndex and
	 * menuMode drops back to 0. marqueeOffset grows in drawHeaderBar and sets how far clipped text has
	 * scrolled.
	 */

    private Image[] chipImages;
    /**
     * 0 when the list is idle; drawScrollList treats 1 as sliding down and 2 as sliding up, and a
     * finished slide resets it to 0.
     */
    private byte menuMode;
    /**
     * Target row; lastCursor trails it one row at a time while slideOffset animates the move, and
     * cursorCount is the list length used to wrap both.
     */
    private byte cursorIndex;
    /**
     * Pixel offset of the menu slide, kept within one row height of zero because each finished row
     * resets it.
     */
    private int slideOffset;
    /**
     * Set by drawMarkupText when strings remain below the last drawn row, which also turns on the
     * down arrow.
     */
    private boolean moreTextBelow;
    /**
     * Shared scroll position for drawClipped; drawHeaderBar adds 4 on every call, so header titles
     * and SSS lines scroll at the same rate.
     */
    private int marqueeOffset;

    /**
     * x and y are view coordinates; offsetX and offsetY are added to them. The image is drawn with
     * its top-left at the screen position minus the source position, and a clip rectangle cuts out
     * one tileW×tileH cell. Any exception is swallowed, so a bad image index draws nothing and
     * stops nothing.
     */
    private void drawTile(int imageIndex, int tileW, int tileH, int x, int y, int tileIndex, boolean inHud, int offsetX, int offsetY) {
        int baseX = x + offsetX;
        int screenY = y + offsetY;
        // HUD mode moves the 240-pixel view 40 pixels right, which centres it on the 320-pixel
        // screen.
        int screenX = baseX + (inHud ? 40 : 0);
        int viewLeft = inHud ? 40 : 0;
        int clipX = screenX;
        int clipY = screenY;
        int clipW = tileW;
        int clipH = tileH;
        int srcX = tileIndex * tileW;
        int srcY = 0;
        // This happens after srcX is set, but 156 plus the offset is always past the first sheet
        // row for 8- or 16-pixel tiles, so the block below recomputes both source coordinates.
        if (tileIndex == 43) tileIndex = 156 + characterIndex;

        try {
            // the tile sheet is 256 pixels wide; later tiles continue on the next rows
            if (tileIndex >= 256 / tileW) {
                // For 16-pixel tiles the sheet row holds 16 tiles; tile 20 gives srcY = 20 / 16 ×
                // 16 = 16 and srcX = 4 × 16 = 64.
                srcY = tileIndex / (256 / tileW) * tileH;
                srcX = tileIndex % (256 / tileW) * tileW;
            }

            // Trims the clip to the view edges so a partly off-view tile is cut off and does not
            // spill onto the side columns.
            if (screenX < viewLeft) {
                clipX = viewLeft;
                clipW = -viewLeft + screenX + tileW;
            } else if (screenX + tileW >= viewLeft + 240) {
                clipW = viewLeft + 240 - screenX;
            }

            // In HUD mode the top 12 rows of the view are kept clear; a tile at y 5 keeps only its
            // lower tileH − 7 rows.
            if (inHud && screenY < 12) {
                clipY = 12;
                clipH = tileH - (12 - screenY);
            }

            int topOffset = inHud ? 47 : 0;
            // Tiles wholly outside the view are skipped without touching the clip.
            if (screenX + tileW > 0 && screenX < viewLeft + 240 && screenY + tileH > 4 && screenY < 240) {
                screenGraphics.setClip(clipX, topOffset + clipY, clipW, clipH);
                // Anchor 20 is Graphics.TOP | LEFT.
                screenGraphics.drawImage(tileSheets[imageIndex], screenX - srcX, topOffset + screenY - srcY, 20);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Sizes are counted in 8-pixel tiles and the position is in HUD view coordinates. The black
     * fill uses the same +40/+47 HUD shift that drawTile applies, so it lines up exactly inside
     * the border.
     */
    private void drawFrame(int widthTiles, int heightTiles, int worldX, int worldY) {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(0);
        // The shift binds looser than subtraction: width 10 tiles gives (10 − 2) << 3 = 64 pixels
        // of interior.
        screenGraphics.fillRect(worldX + 40 + 8, worldY + 47 + 8, widthTiles - 2 << 3, heightTiles - 2 << 3);

        for (int col = 0; col < widthTiles - 2; ++col) {
            drawTile(0, 8, 8, worldX + 8 + (col << 3), worldY, 8, true, 0, 0);
            drawTile(0, 8, 8, worldX + 8 + (col << 3), worldY + (heightTiles - 1 << 3), 8, true, 0, 0);
        }

        for (int row = 0; row < heightTiles - 2; ++row) {
            drawTile(0, 8, 8, worldX, worldY + 8 + (row << 3), 11, true, 0, 0);
            drawTile(0, 8, 8, worldX + (widthTiles - 1 << 3), worldY + 8 + (row << 3), 11, true, 0, 0);
        }

        // Corners come last and overwrite the ends of the edge runs: 14 top-left, 16 bottom-left,
        // 15 top-right and 17 bottom-right.
        drawTile(0, 8, 8, worldX, worldY, 14, true, 0, 0);
        drawTile(0, 8, 8, worldX, worldY + (heightTiles - 1 << 3), 16, true, 0, 0);
        drawTile(0, 8, 8, worldX + (widthTiles - 1 << 3), worldY, 15, true, 0, 0);
        drawTile(0, 8, 8, worldX + (widthTiles - 1 << 3), worldY + (heightTiles - 1 << 3), 17, true, 0, 0);
    }

    /**
     * Picks a 16-pixel tile from the object's type, then stacks copies of it down from the top y
     * to objects[id][4]. Types 128 and 129 shift each copy 8 pixels right or left to make a
     * slanted column.
     */
    private void drawEntity(int id) {
        int tileIndex;
        int slantStep = 0;
        if (objects[id][0] == 51) {
            // The parity of gameState[40] switches type 51 between tiles 46 and 47, giving a
            // two-frame animation.
            tileIndex = 46 + gameState[40] % 2;
        } else if (objects[id][0] != 56 && objects[id][0] != 57) {
            if (objects[id][0] == 58) {
                tileIndex = 63;
            } else if (objects[id][0] == 128) {
                tileIndex = 93;
                slantStep = 8;
            } else if (objects[id][0] == 129) {
                tileIndex = 94;
                slantStep = -8;
            } else {
                tileIndex = 0;
            }
        } else {
            tileIndex = 61;
        }

        // When takeFlag(8, true) returns 1 for types 57 and 58, bit 8 and bit counters[0] of
        // flagBits[0] are cleared and objects[id][3] grows by 15. -257L is the mask that clears
        // bit 8.
        if ((objects[id][0] == 57 || objects[id][0] == 58) && takeFlag(8, true) == 1) {
            flagBits[0] = flagBits[0] & -257L;
            flagBits[0] = flagBits[0] & ~(1L << counters[0]);
            objects[id][3] += 15;
            if (objects[id][3] > cellTable[objects[id][0]][6]) {
                objects[id][3] = cellTable[objects[id][0]][6];
            }
        }

        // The loop below always draws at least one segment. With a start of 0 and a bottom of 40,
        // it draws at 0 and 16, then pulls the third segment up to 24 so it ends exactly at 40 and
        // stops.
        int segmentY = objects[id][2] + cellTable[objects[id][0]][5];
        int lastSegment = 0;
        int shift = slantStep;

        // draw 16-pixel segments down to the bottom edge, shifting sideways each step
        do {
            if (segmentY + 16 >= objects[id][4]) {
                segmentY = objects[id][4] - 16;
                lastSegment = 1;
            }

            // The first copy is already shifted by one step of slantStep, and each later copy adds
            // another step.
            drawTile(1, 16, 16, objects[id][1] + shift, segmentY + 4, tileIndex, true, 0, 0);
            segmentY += 16;
            shift += slantStep;
        } while (lastSegment != 1);

    }

    /**
     * Returns the bottom y of the bubble, which drawStatsScreen uses to lay out the lines beneath
     * it.
     */
    private int drawPortrait(Graphics g, byte chip) {
        g.drawImage(bubbleImages[6], 110, 31, 20);
        g.drawImage(chipImages[chip], 126, 47, 20);
        return 31 + bubbleImages[6].getHeight();
    }

    private void drawCaption(Graphics g, String caption) {
        drawHeaderBar(g, caption);
        // Fills everything below the 23-pixel header bar with panel image 2.
        GameCanvas.fillTiled(g, panelImages[2], 0, 23, 320, 217, false);
    }

    private static void clearScreen(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }

    private void drawCenteredText(Graphics g, int y, String text) {
        g.setClip(0, 0, 320, 240);
        textRenderer.drawString(g, text, 0, y, 320, 1, 3);
    }

    private void drawTextLine(Graphics g, int x, int y, String text, int align) {
        g.setClip(0, 0, 320, 240);
        textRenderer.drawString(g, text, x, y, 320, align, 0);
    }

    private void drawTextAt(Graphics g, int x, int y, String text) {
        g.setClip(0, 0, 320, 240);
        textRenderer.drawString(g, text, x, y, 320, 4, 1);
    }


    /**
     * The highlight is drawn at row selected plus slideOffset pixels, so it glides between rows.
     * Each call moves slideOffset 10 pixels toward cursorIndex; once a full rowHeight is covered,
     * lastCursor steps one row, wrapping at cursorCount, and slideOffset restarts at 0.
     */
    private void drawMenuList(Graphics graphics, String[] items, int top, int count, int selected, int rowHeight, int fontId) {
        graphics.drawImage(this.panelImages[1], 40, this.slideOffset + top + selected * rowHeight, 20);

        for (int i = 0; i < count; ++i) {
            if (i == selected && this.menuMode == 0) {
                graphics.setColor(16772938);
            } else {
                graphics.setColor(11642969);
            }

            this.textRenderer.drawString(graphics, items[i], 0, top + rowHeight * i, 320, 1, 3);
        }

        // Callers pass lastCursor as selected, so with rowHeight 20 two calls move the highlight
        // one row; a jump of three rows takes six calls before menuMode returns to 0.
        if (this.lastCursor > this.cursorIndex) {
            this.slideOffset += -10;
            if (this.slideOffset <= -rowHeight) {
                this.lastCursor = (byte) (this.lastCursor - 1 >= 0 ? this.lastCursor - 1 : this.cursorCount - 1);
                this.slideOffset = 0;
                if (this.lastCursor == this.cursorIndex) {
                    this.menuMode = 0;
                }
            }
        } else if (this.lastCursor < this.cursorIndex) {
            this.slideOffset += 10;
            if (this.slideOffset >= rowHeight) {
                this.lastCursor = (byte) (this.lastCursor + 1 < this.cursorCount ? this.lastCursor + 1 : 0);
                this.slideOffset = 0;
                if (this.lastCursor == this.cursorIndex) {
                    this.menuMode = 0;
                }
            }
        }

    }
    /**
     * Keeps the highlight fixed on the middle visible row and scrolls the text under it by
     * slideOffset. Rows from -half to count are drawn so that rows beyond the clip are already in
     * place while the list slides.
     */
    private void drawScrollList(Graphics g, String[] items, int top, int count, int selected, int rowHeight, int fontId) {
        // During a slide, the arrow for the direction being scrolled is hidden; mode 1 hides the
        // up arrow and mode 2 hides the down arrow.
        if (this.menuMode != 1) {
            GameCanvas.drawArrow(g, 156, top + 1, 0, 5, 16772938);
        }

        if (this.menuMode != 2) {
            GameCanvas.drawArrow(g, 156, top + 5 + 4 + count * 20 + 1, 1, 5, 16772938);
        }

        int half = count / 2;
        g.drawImage(this.panelImages[1], 40, top + 5 + 4 + half * 20, 20);
        g.setClip(0, top + 5 + 4, 320, count * 20);

        // The wrap adds or subtracts cursorCount only once, so index must stay within -cursorCount
        // to 2 × cursorCount − 1. With 5 rows, half 2, selected 0 and 8 items, row −2 shows item
        // 6.
        for(int row = -half; row <= count; ++row) {
            int index = row + (selected - half);
            // wrap the index around the list
            int item;
            if (index >= 0) {
                item = index >= this.cursorCount ? index - this.cursorCount : index;
            } else {
                item = index + this.cursorCount;
            }

            if (item == selected && this.menuMode == 0) {
                g.setColor(16772938);
            } else {
                g.setColor(11642969);
            }

            this.textRenderer.drawString(g, items[item], 0, this.slideOffset + top + row * 20 + 5 + 4, 320, 1, 3);
        }

        // Mode 1 slides the text down 10 pixels per call and steps lastCursor back one item every
        // 20 pixels; mode 2 does the reverse.
        if (this.menuMode == 1) {
            this.slideOffset += 10;
            if (this.slideOffset >= 20) {
                this.lastCursor = (byte)(this.lastCursor - 1 >= 0 ? this.lastCursor - 1 : this.cursorCount - 1);
                this.slideOffset = 0;
                if (this.lastCursor == this.cursorIndex) {
                    this.menuMode = 0;
                }
            }
        } else if (this.menuMode == 2) {
            this.slideOffset += -10;
            if (this.slideOffset <= -20) {
                this.lastCursor = (byte)(this.lastCursor + 1 < this.cursorCount ? this.lastCursor + 1 : 0);
                this.slideOffset = 0;
                if (this.lastCursor == this.cursorIndex) {
                    this.menuMode = 0;
                }
            }
        }

    }

    /**
     * The sheet is a grid of 44×36 cells, four per row, drawn at y 78; cell 5 is column 1, row 1,
     * so the sheet is drawn at x − 44, 42.
     */
    private static void drawSpriteCell(Graphics g, Image sheet, int x, int cell) {
        g.setClip(x, 78, 44, 36);
        g.drawImage(sheet, x - cell % 4 * 44, 78 - cell / 4 * 36, 20);
    }

    /**
     * Draws up to 11 rows, 15 pixels apart, from y 35. The first skipLines text lines are skipped to
     * scroll the page. Command lines are read even while text is skipped, so font, alignment,
     * colour and indent carry into the first visible row.
     */
    private void drawMarkupText(Graphics graphics, String[] strings, int start, int offset, int maxLines, int skipLines) {
        int fontId = 2;
        int align = 4;
        int color = 16777215;
        if (this.itemOffset < 0) {
            this.itemOffset = 0;
        }

        int index = 0;
        int indent = 0;
        boolean scrolling = false;
        int row = 0;
        int skipped = 0;

        // lines starting with FFF, AAA, CCC, TTT, III and SSS are formatting commands
        for(; row < 11 && index < strings.length; ++index) {
            if (strings[index].startsWith("FFF")) {
                fontId = Integer.parseInt(strings[index].substring(3, 4));
            } else if (strings[index].startsWith("AAA")) {
                align = Integer.parseInt(strings[index].substring(3, 4));
            } else if (strings[index].startsWith("CCC")) {
                // Six hex digits follow CCC, giving an RGB colour; FFF and AAA read one decimal
                // digit and TTT reads two.
                color = Integer.parseInt(strings[index].substring(3, 9), 16);
            } else if (strings[index].startsWith("TTT")) {
                indent = Integer.parseInt(strings[index].substring(3, 5));
            } else if (strings[index].startsWith("III")) {
                // Icons are drawn only once the skip count is used up. They take no row of their
                // own and sit on the next text row's y. The help image is read as a grid of
                // 16-pixel icons, 7 per row, so icon 9 comes from x 32, y 16.
                if (skipped > skipLines - 1) {
                    int icon = Integer.parseInt(strings[index].substring(3, 5));
                    GameCanvas.drawTile(graphics, helpImage, icon % 7 << 4, icon / 7 << 4, 35 + row * 15);
                }
            } else {
                // Only text lines count toward skipLines; command and icon lines never do.
                if (skipped < skipLines) {
                    ++skipped;
                } else {
                    if (strings[index].startsWith("SSS")) {
                        scrolling = true;
                    }

                    graphics.setColor(color);
                    if (scrolling) {
                        scrolling = false;
                        // An SSS line is drawn without its three-letter prefix, clipped to 313
                        // pixels and scrolled by marqueeOffset; the flag is cleared at once, so it
                        // affects only that line.
                        this.textRenderer.drawClipped(graphics, strings[index].substring(3, strings[index].length()), 7, 35 + row * 15, 313, align, fontId, this.marqueeOffset, 30);
                    } else {
                        // The TTT indent is applied only with alignment 4; other alignments get x
                        // 0 across the full width.
                        this.textRenderer.drawString(graphics, strings[index], align == 4 ? indent + 7 : 0, 35 + row * 15, 320, align, fontId);
                    }

                    ++row;
                    ++skipped;
                }
            }
        }

        moreTextBelow = index < strings.length;
        graphics.setClip(0, 0, 320, 240);
        // Both arrows blink: they are hidden whenever blinkTick is a multiple of 12.
        if (this.itemOffset > 0 && this.blinkTick % 12 != 0) {
            GameCanvas.drawArrow(graphics, 156, 27, 0, 5, 16772938);
        }

        if (moreTextBelow && this.blinkTick % 12 != 0) {
            GameCanvas.drawArrow(graphics, 156, 209, 1, 5, 16772938);
        }

    }

    /**
     * Panel image 0 covers the left side; the same image is drawn again at x 80 under a clip to
     * the right half, so its columns from 80 onward fill screen columns 160 to 319.
     */
    private void drawHeaderBar(Graphics g, String title) {
        g.drawImage(this.panelImages[0], 0, 0, 20);
        g.setClip(160, 0, 160, 23);
        g.drawImage(this.panelImages[0], 80, 0, 20);
        g.setClip(0, 0, 320, 240);
        // This increment is what advances marqueeOffset each frame, so the title and any SSS lines
        // scroll only while a header is being drawn.
        this.textRenderer.drawClipped(g, title, 2, 3, 316, 1, 0, this.marqueeOffset += 4, 30);
        g.setClip(0, 0, 320, 240);
    }

    private void drawStatsScreen(Graphics g) {
        this.drawCaption(g, this.texts[12]);
        int portraitBottom = this.drawPortrait(g, this.cursorIndex);
        // Divides the space below the portrait, less 22 pixels of text and 40 more, into four. For
        // a portrait ending at y 91, the gap is (240 − 91 − 62) / 4 = 21.
        int gap = (240 - portraitBottom - 22 - 40) / 4;
        g.drawImage(this.bubbleImages[1], 31, portraitBottom + gap + 3, 20);
        g.drawImage(this.bubbleImages[2], 279, portraitBottom + gap + 3, 20);
        String value = "";

        // pad the value with leading zeros to seven digits
        for(value = new StringBuffer().append(value).append(GameCanvas.getInt(5 + this.cursorIndex)).toString(); value.length() <= 6; value = new StringBuffer().append("0").append(value).toString()) {
        }

        // Both the label and the stat come from the entry matching cursorIndex: text 70 +
        // cursorIndex and GameCanvas value 5 + cursorIndex.
        this.drawTextLine(g, 0, portraitBottom + gap, this.texts[70 + this.cursorIndex], 1);
        g.setColor(16772938);
        // The loop above adds zeros until the string is at least 7 characters, so 42 is shown as
        // 0000042.
        this.drawCenteredText(g, portraitBottom + gap + 20 + gap, value);
    }

    private void drawMessagePage(Graphics g, String title, String message) {
        drawCaption(g, title);
        g.setColor(16777215);
        // Wrapping happens only when creditLines is null; after that the cached lines are drawn
        // and later message arguments are ignored.
        if (this.creditLines == null) {
            this.creditLines = this.textRenderer.wrapText(message, 304, 2, 128);
        }

        int lineCount = this.creditLines.length;
        // Centres the text block plus the 40-pixel option list in 195 pixels below the header; 3
        // lines give (195 − 85) / 3 = 36 pixels above, between and below.
        int gap = (195 - (lineCount * 15 + 40)) / 3;

        for(int i = 0; i < lineCount; ++i) {
            this.textRenderer.drawString(g, this.creditLines[i], 8, gap + 23 + i * 15, 304, 1, 2);
        }

        // languageIndex picks which bootText row supplies the two choices, held at positions 4 and 5.
        String[] options = new String[]{this.bootText[this.languageIndex][4], this.bootText[this.languageIndex][5]};

        // Passes lastCursor as the selected row, so the highlight follows the slide animation
        // rather than jumping straight to cursorIndex.
        this.drawMenuList(g, options, gap + 23 + lineCount * 15 + gap + 2, 2, this.lastCursor, 20, 3);
    }

	/*
	 * Runs one game scene. updatePlayer moves the object in row 0 of objects over a 30-column grid of
	 * 8-pixel tiles in mapCells, driven by input flags that takeFlag reports. It switches
	 * gameState[27] between 0 (ground), 1 and 2 (climbing), writes the pose into cellTable[0][1], and
	 * spawns sprites through addSprite. loadStage does one loading step per call, picked by
	 * gameState[12] within the group that gameState[11] and gameState[13] choose, so it must be called
	 * again for each later step. moveCursor and resetCursor keep the menu cursor, and all of these
	 * share the static tables that loadStage fills.
	 */

    private Image logoImage;
    /**
     * Both bytes are always written together by setSoftKeys.
     */
    private byte[] softKeyIcons = new byte[2];
    private byte level2;
    private byte score;

    /**
     * Runs one frame of player movement, in order: an early exit on flag 21, spawning on flag 8,
     * vertical moves on flag 1 or 6, then sideways motion whenever gameState[27] is not 2.
     */
    private void updatePlayer() {
        gameState[33] = 0;
        // When flag 21 is set the frame ends here. The method resets the cursor state to 0, queues
        // the soft keys (0, 2), stops all sounds, and leaves the player unmoved.
        if (takeFlag(21, true) == 1) {
            gameState[19] = 1;
            gameState[16] = 0;
            resetCursor(0);
            setSoftKeys((byte) 0, (byte) 2);
            soundPlayer.stopAll();
            return;
        }
        if (takeFlag(8, false) == 1) {
            byte foundCount = 0;
            // The break check comes after the removal, so at most two objects of type 57 are
            // removed from the first 69 rows.
            for (int m = 0; m < 69; m++) {
                if (objects[m][0] == 57) {
                    foundCount++;
                    removeSprite(m);
                }
                if (foundCount >= 2) {
                    break;
                }
            }
            if (gameState[26] == 0 && gameState[24] < gameState[25]) {
                flagBits[0] &= ~0x100L;
                // Clears the bit numbered by counters[0]. A long shift uses only the low six bits
                // of that count, so for example 65 clears bit 1.
                flagBits[0] &= ~(1L << counters[0]);
                if (gameState[GS_COLLISION_STATUS] != 2) {
                    cellTable[0][1] = 3;
                }
                if (objects[0][6] == 0) {
                    // gameState[23] picks the spawned type: 35 gives 52, 37 and 79 give 56, 95
                    // gives 128 and then 129, and any other value gives 51. Only 35 sets
                    // gameState[26] to 3; every other value sets it to 1.
                    if (gameState[23] == 35) {
                        gameState[26] = 3;
                    } else {
                        gameState[26] = 1;
                    }
                    int spriteType;
                    if (gameState[23] == 35) {
                        spriteType = 52;
                    } else if (gameState[23] == 37) {
                        spriteType = 56;
                    } else if (gameState[23] == 95) {
                        spriteType = 128;
                    } else if (gameState[23] == 79) {
                        spriteType = 56;
                    } else {
                        spriteType = 51;
                    }
                    int spriteIndex;
                    if (gameState[23] == 95) {
                        // Centring offset is (32 - width) / 2; with a width of 16 this is 8. Case
                        // 95 spawns the pair 4 pixels left and right of centre, and case 79 spawns
                        // two copies 1 pixel either side.
                        addSprite(objects[0][1] + (32 - cellTable[spriteType][4]) / 2 - 4, objects[0][2], spriteType);
                        spriteType = 129;
                        spriteIndex = addSprite(objects[0][1] + (32 - cellTable[129][4]) / 2 + 4, objects[0][2], 129);
                    } else {
                        if (gameState[23] == 79) {
                            addSprite(objects[0][1] + (32 - cellTable[spriteType][4]) / 2 - 1, objects[0][2], spriteType);
                            spriteIndex = addSprite(objects[0][1] + (32 - cellTable[spriteType][4]) / 2 + 1, objects[0][2], spriteType);
                        } else {
                            spriteIndex = addSprite(objects[0][1] + (32 - cellTable[spriteType][4]) / 2, objects[0][2], spriteType);
                        }
                    }
                    // Types 53, 54 and 55 are stacked on the sprite just created, and only when
                    // addSprite returned an index above 0.
                    if (spriteType == 52 && spriteIndex > 0) {
                        for (int s = 1; s < 4; s++) {
                            addSprite(objects[spriteIndex][1], objects[spriteIndex][2], spriteType + s);
                        }
                    }
                    // spriteType here is 129 after case 95, so the sprite of type 65 is centred
                    // with that row's width. It is skipped when it would start above y 0.
                    if (objects[0][2] - 16 >= 0) {
                        addSprite(objects[0][1] + (32 - cellTable[spriteType][4]) / 2, objects[0][2] - 16, 65);
                    }
                    playSound(-1, 1);
                }
            }
        }
        if (takeFlag(1, false) == 1) {
            // Climbing up. Pose 7 moves up a whole 16 pixels, but only if countHits reports
            // nothing in the 16-pixel band above.
            if (gameState[GS_COLLISION_STATUS] == 2) {

                if (cellTable[0][1] == 7) {
                    if (countHits(0, objects[0][1], objects[0][2] - 16, 8, 2, 16, 2) == 0) {
                        objects[0][2] -= 16;
                        cellTable[0][1] = 2;
                        gameState[GS_COLLISION_STATUS] = 0;
                    }
                } else {
                    int pos;
                    // Otherwise the player moves up 12 pixels. If countHits returns a position,
                    // the row it names is found (newY + 8 * (pos - 1)), and the player's top is
                    // put just below that row unless the tile there is 20 or 21. Example: with y
                    // 100 and pos 1, row is 12 and y becomes 104.
                    int newY = objects[0][2] - 12;
                    objects[0][2] = (short) newY;

                    cellTable[0][1] = 5;

                    if ((pos = countHits(0, objects[0][1], objects[0][2], 12, 0, 12, 2)) != 0) {
                        newY += 8 * (pos - 1);
                        int row = newY / 8;
                        int col = (objects[0][1] + 12) / 8;
                        byte tile = mapCells[row * 30 + col];
                        if (tile != 20 && tile != 21) {
                            objects[0][2] = (short) ((row * 8) + 8);
                        }
                    }

                    int val = 0;

                    if (tileAt(objects[0][2] + 6 + 16, objects[0][1] + 8) == 0) {
                        objects[0][2] = (short) ((((objects[0][2] + 6 + 16) + 8) / 8 * 8 - 32));
                        val = 1;
                    } else {
                        if (tileAt(objects[0][2] + 6 + 8, objects[0][1] + 8) == 0) {
                            objects[0][2] = (short) ((((objects[0][2] + 6 + 8) + 8) / 8 * 8 - 32));
                            val = 1;
                        }
                    }
                    if (val == 1) {
                        objects[0][2] += 16;
                        cellTable[0][1] = 7;
                    }
                }
            } else if (gameState[GS_COLLISION_STATUS] == 0) {
                // look for a ladder tile across the player's width; offsetX becomes 1 once one is
                // found
                int tile = 0;
                // offsetX is 8, 16 or 24 pixels. It is set to 1 only as a found marker, which the
                // offsets themselves can never equal.
                int offsetX = 8;
                do {
                    if (offsetX <= 24) {
                        if ((tile = mapCells[(objects[0][2] + 8) / 8 * 30 + (objects[0][1] + offsetX) / 8]) == 18 || tile == 19) {
                            // Snaps x to the tile's left edge, then moves left 8 pixels for tile
                            // 18 or 16 pixels for tile 19. Example: x 37 with offset 8 gives 40,
                            // so x becomes 32 or 24.
                            objects[0][1] = (short) ((objects[0][1] + offsetX) / 8 * 8);
                            if (tile == 18) {
                                objects[0][1] = (short) (objects[0][1] - 8);
                            } else {
                                objects[0][1] = (short) (objects[0][1] - 16);
                            }
                            offsetX = 1;
                            break;
                        }
                        offsetX += 8;
                    } else {
                        break;
                    }
                } while (true);
                if (offsetX == 1) {
                    cellTable[0][1] = 6;
                    gameState[GS_COLLISION_STATUS] = 2;
                    gameState[32] = 0;
                    gameState[33] = 0;
                }
            }
        } else if (takeFlag(6, false) == 1) {
            // Climbing down moves 12 pixels. A hit from countHits in direction 3 sets the feet on
            // the tile edge (y + 32 - 8 * (pos - 1), rounded down) so that, for example, y 112
            // with pos 1 stays 112. Otherwise a 0 from tileAt at y + 16 snaps the player. Either
            // way the player returns to ground state with pose 2.
            if (gameState[GS_COLLISION_STATUS] == 2) {
                int res;
                objects[0][2] = (short) (objects[0][2] + 12);
                cellTable[0][1] = 5;
                res = 0;
                int pos;
                if ((pos = countHits(0, objects[0][1], objects[0][2], 12, 0, 12, 3)) != 0) {
                    int feetY = objects[0][2] + 32 - 8 * (pos - 1);
                    objects[0][2] = (short) ((((feetY) / 8 * 8) - 32));
                    res = 1;
                }
                if (res == 0 && tileAt(objects[0][2] + 32 - 16, objects[0][1] + 8) == 0) {
                    objects[0][2] = (short) ((((objects[0][2] + 32 - 16) + 8) / 8 * 8 - 32));
                    res = 1;
                }
                if (res == 1) {
                    cellTable[0][1] = 2;
                    gameState[GS_COLLISION_STATUS] = 0;
                }
            } else if (gameState[GS_COLLISION_STATUS] == 0) {
                if (cellTable[0][1] != 7) {
                    int res = 0;
                    for (int offsetX = 8; offsetX <= 24; offsetX += 8) {
                        int tile;
                        if ((tile = mapCells[(objects[0][2] + 32) / 8 * 30 + (objects[0][1] + offsetX) / 8]) >= 18 && tile <= 21) {
                            objects[0][1] = (short) ((objects[0][1] + offsetX) / 8 * 8);
                            if (tile == 18 || tile == 20) {
                                objects[0][1] -= 8;
                            } else {
                                objects[0][1] -= 16;
                            }
                            res = 1;
                            break;
                        }
                    }
                    if (res == 1) {
                        objects[0][2] += 16;
                        cellTable[0][1] = 7;
                        gameState[GS_COLLISION_STATUS] = 2;
                        gameState[32] = 0;
                    }
                } else {
                    // From pose 7 on the ground, each further press moves 8 more pixels down and
                    // gives pose 6.
                    objects[0][2] += 8;
                    cellTable[0][1] = 6;
                }
            }
        } else if (gameState[GS_COLLISION_STATUS] == 2) {
            if (cellTable[0][1] != 7) {
                cellTable[0][1] = 6;
            }
            // Flag 2 or 5 leaves the climb into state 1 rather than 0, so the sideways code below
            // runs in this same call.
            if (takeFlag(2, false) == 1 || takeFlag(5, false) == 1) {
                gameState[GS_COLLISION_STATUS] = 1;
            }
        }

        if (gameState[GS_COLLISION_STATUS] != 2) {
            if (gameState[33] >= 0 && takeFlag(2, false) != 1) {
                if (gameState[33] <= 0 && takeFlag(5, false) != 1) {
                    int res = 0;
                    // Checks the three tiles under the feet at x + 8, x + 16 and x + 24 for tile
                    // 24 or 25.
                    for (int column = 1; column <= 3; column++) {
                        byte tile = mapCells[(objects[0][2] + 32) / 8 * 30 + (objects[0][1] + (column << 3)) / 8];
                        if (tile == 24 || tile == 25) {
                            res = 1;
                        }
                    }
                    // On those tiles, with earlier movement in gameState[32], gameState[33] gets 3
                    // or -3 in that movement's direction, except when gameState[23] is 38.
                    // Otherwise pose 2 is set only when gameState[26] is 0.
                    if (res == 1 && gameState[GS_COLLISION_STATUS] == 0 && gameState[32] != 0 && gameState[23] != 38) {
                        if (gameState[32] > 0) {
                            gameState[33] = 3;
                        } else if (gameState[32] < 0) {
                            gameState[33] = -3;
                        }
                    } else if (gameState[26] == 0) {
                        cellTable[0][1] = 2;
                    }
                    gameState[32] = 0;
                } else {
                    int val = 0;

                    // A positive gameState[33] gives a shrinking step of twice its value, so 3
                    // gives 6, then 4, then 2 on later steps.
                    if (gameState[33] > 0) {
                        val = gameState[33] << 1;
                        gameState[33]--;
                    } else {

                        // When gameState[22] is not 0, the press only sets it to 0 and val stays
                        // 0. Later presses move 4 pixels from rest (gameState[32] 0) or 12 pixels
                        // once already moving.
                        if (gameState[STATE_FACING] == 0) {

                            if (gameState[32] == 0) {
                                val = 4;
                            } else {
                                val = 12;
                            }

                            gameState[32] = 1;
                            gameState[33] = 0;

                        } else {
                            gameState[STATE_FACING] = 0;
                        }

                        if (gameState[26] != 1 && gameState[26] != 3) {
                            cellTable[0][1] = 0;
                        }
                    }

                    objects[0][1] = (short) (objects[0][1] + val);

                    int res;
                    if (val == 0) {
                        res = 0;
                    } else {
                        // countHits is only called when the player has actually moved. A result of
                        // 1 or 2 picks which of two columns near the leading edge was hit.
                        res = countHits(0, objects[0][1], objects[0][2], 8, 2, val, 0);
                    }

                    if (res != 0 && gameState[GS_COLLISION_STATUS] == 0) {

                        int a2 = 0;

                        if (res == 1) {
                            a2 = objects[0][1] + 32 - 8;
                        } else {
                            a2 = objects[0][1] + 32 - 8 - 8;
                        }

                        // v2 is the top pixel of the tile row that holds the player's bottom
                        // pixel. Example: y 100 gives (131 / 8) * 8 = 128.
                        int v2 = ((objects[0][2] + 32 - 1) / 8) << 3;

                        // step up onto a one-tile ledge when the space above it is free
                        if (tileAt(objects[0][2] + 32 - 1, a2) == 1) {
                            // Both tiles above the ledge must not return 1. If either does, the
                            // hit stands and the code below snaps x back. If neither does, the top
                            // becomes v2 - 32 (96 for y 100), the hit is cleared, and on a
                            // second-column hit x also goes back 8 pixels.
                            if (tileAt(v2 - 8 - 1, a2) == 1 || tileAt(v2 - 1, a2) == 1) {
                            } else {
                                gameState[33] = 0;
                                objects[0][2] = (short) (v2 - 32);

                                if (res != 1) {
                                    objects[0][1] = (short) (objects[0][1] - 8);
                                }

                                res = 0;
                            }
                        }
                    }

                    if (res == 1) {
                        // Puts the leading edge against the blocking tile: (x + 24) rounded down
                        // to 8, minus 25. Example: x 50 gives 72 - 25 = 47.
                        objects[0][1] = (short) ((objects[0][1] + 32 - 8) / 8 * 8 - 32 + 7);
                        return;
                    }
                    if (res == 2) {
                        objects[0][1] = (short) ((objects[0][1] + 32 - 8 - 8) / 8 * 8 - 32 + 7);
                        return;
                    }
                    // Clamps the right side to 248, so x stops at 216. This is only reached when
                    // no hit snapped x.
                    if (objects[0][1] + 32 >= 248) {
                        objects[0][1] = 216;
                        return;
                    }
                }
            } else {
                int val = 0;

                // Mirror of the rightward case. A negative gameState[33] gives steps of twice its
                // size and rises toward 0; gameState[22] must be 1 before any step is taken;
                // gameState[32] becomes -1.
                if (gameState[33] < 0) {
                    val = gameState[33] * -2;
                    gameState[33]++;
                } else {
                    if (gameState[STATE_FACING] == 1) {

                        if (gameState[32] == 0) {
                            val = 4;
                        } else {
                            val = 12;
                        }

                        gameState[32] = -1;
                        gameState[33] = 0;

                    } else {
                        gameState[STATE_FACING] = 1;
                    }

                    if (gameState[26] != 1 && gameState[26] != 3) {
                        cellTable[0][1] = 0;
                    }
                }

                objects[0][1] = (short) (objects[0][1] - val);

                int res;
                if (val == 0) {
                    res = 0;
                } else {
                    res = countHits(0, objects[0][1], objects[0][2], 8, 2, val, 1);
                }

                if (res != 0 && gameState[GS_COLLISION_STATUS] == 0) {

                    int a2 = 0;

                    if (res == 1) {
                        a2 = objects[0][1] + 8;
                    } else {
                        a2 = objects[0][1] + 8 + 8;
                    }

                    int v2 = ((objects[0][2] + 32 - 1) / 8) << 3;

                    if (tileAt(objects[0][2] + 32 - 1, a2) == 1) {
                        if (tileAt(v2 - 8 - 1, a2) == 1 || tileAt(v2 - 1, a2) == 1) {
                        } else {
                            gameState[33] = 0;
                            objects[0][2] = (short) (v2 - 32);

                            if (res != 1) {
                                objects[0][1] += 8;
                            }

                            res = 0;
                        }
                    }
                }

                // The left clamp to -8 runs before the snaps below, unlike the right clamp, so it
                // wins over a wall hit.
                if (objects[0][1] < -8) {
                    objects[0][1] = -8;
                    return;
                }

                if (res == 1) {
                    // Places x one pixel right of the blocking tile's right edge. Example: x 30
                    // gives 38, rounded down to 32, then 33.
                    objects[0][1] = (short) (((objects[0][1] + 8) / 8 * 8 + 8 - 7));
                    return;
                }

                if (res == 2) {
                    objects[0][1] = (short) (((objects[0][1] + 8 + 8) / 8 * 8 + 8 - 7));
                    return;
                }
            }
        }
    }

    /**
     * Clears every bit of flagBits[0] and puts the cursor, last cursor and previewed character on
     * entry, cut to a byte. It also zeros menuMode and slideOffset.
     */
    private void resetCursor(int entry) {
        flagBits[0] = 0L;

        cursorIndex = (byte) (entry);
        lastCursor = (byte) (entry);
        previewCharacter = (byte) (entry);
        menuMode = 0;
        slideOffset = 0;
    }

    private void setSoftKeys(byte leftIcon, byte rightIcon) {
        softKeyIcons[0] = leftIcon;
        softKeyIcons[1] = rightIcon;
    }

    /**
     * Works only while menuMode is 0. It then sets menuMode to 1 (up, flag 1) or 2 (down, flag 6)
     * after a move. Flag 6 is checked only when flag 1 was not set.
     */
    private void moveCursor(boolean reverse) {
        if (menuMode == 0) {

            if (takeFlag(1, true) == 1 && menuMode != 2) {
                if (reverse) {
                    // With reverse the cursor wraps: with cursorCount 4, moving up from 0 goes to
                    // 3 and moving down from 3 goes to 0. Without reverse a move past either end
                    // is ignored and menuMode stays 0.
                    cursorIndex = (byte) (cursorIndex - 1 >= 0 ? cursorIndex - 1 : cursorCount - 1);
                    menuMode = 1;
                } else {
                    if (cursorIndex - 1 >= 0) {
                        menuMode = 1;
                        cursorIndex = (byte) (cursorIndex - 1 >= 0 ? cursorIndex - 1 : cursorCount - 1);
                    }
                }
            } else if (takeFlag(6, true) == 1 && menuMode != 1) {
                if (reverse) {
                    cursorIndex = (byte) (cursorIndex + 1 < cursorCount ? cursorIndex + 1 : 0);
                    menuMode = 2;
                } else {
                    if (cursorIndex + 1 < cursorCount) {
                        cursorIndex = (byte) (cursorIndex + 1 < cursorCount ? cursorIndex + 1 : 0);
                        menuMode = 2;
                    }
                }
            }
        }
    }

    /**
     * Any exception in a step is swallowed, so a failed resource leaves its fields as they were or
     * null, and later steps run anyway.
     */
    private void loadStage() {
        try {
            if (gameState[11] == 1) {
                switch (gameState[12]) {
                    case 1:
                        borderImages = null;
                        gameState[4] = 0;
                        gameState[45] = 0;
                        soundPlayer = new SoundPlayer();
                        // These five arrays run in parallel, one entry per sound number, so all
                        // must keep the same length of 15 entries.
                        byte[] formats = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1};
                        byte[] playerSlots = {0, 0, 0, 0, 0, 0, 0, 1, 3, 3, 3, 3, 3, 3, 2};
                        byte[] fileNo = {0, 1, 2, 3, 4, 5, 6, -1, 8, 9, 10, 11, 12, 13, -1};
                        byte[] loopCounts = {-1, -1, -1, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                        byte[] volumes = {100, 100, 100, 100, 100, 100, 100, 80, 80, 80, 80, 80, 80, 80, 80};
                        soundPlayer.setSoundData(formats, fileNo, playerSlots, loopCounts);
                        soundPlayer.setVolumes(volumes);
                        soundPlayer.setMasterVolume((byte) (volume * 10));
                        break;
                    case 2:
                        try {
                            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/jmp.dat"));
                            byte size;
                            jumpTables = new short[size = dis.readByte()][1];
                            for (int i = 0; i < size; i++) {
                                byte n = dis.readByte();
                                if (i >= 1 && i <= 8) {
                                    jumpTables[i] = new short[n << 1];
                                } else {
                                    jumpTables[i] = new short[n];
                                }
                                for (int ii = 0; ii < n; ii++) {
                                    jumpTables[i][ii] = (short) (dis.readByte() << 1);
                                }
                                // tables 1..8 are followed by their own mirror image
                                if (i >= 1 && i <= 8) {
                                    for (int ii = 0; ii < n; ii++) {
                                        // Mirrors the first half backwards: n 3 with values a, b,
                                        // c becomes a, b, c, c, b, a.
                                        jumpTables[i][n + ii] = jumpTables[i][n - ii - 1];
                                    }
                                }
                            }
                            dis.close();
                            byte count;
                            // Read as a count byte, then two bytes per entry, each doubled.
                            portalOffsets = new short[count = (dis = new DataInputStream(getClass().getResourceAsStream("/e_pos.dat"))).readByte()][2];
                            for (int i = 0; i < count; i++) {
                                for (int j = 0; j < 2; j++) {
                                    portalOffsets[i][j] = (short) (dis.readByte() << 1);
                                }
                            }
                            dis.close();
                        } catch (Exception ex) {
                        }
                        borderImages = new Image[8];
                        for (int i = 0; i < 8; i++) {
                            borderImages[i] = GameCanvas.loadImage("/h" + i + ".png");
                        }
                        break;
                    case 3:
                        textRenderer.loadFont(1, "fsy", (byte) 0, (byte) 6, (byte) 8, (short) 80, (byte) 0);
                        break;
                    case 4:
                        if (!firstRun) {
                            textRenderer.loadFont(0, "flg", (byte) 2, (byte) 10, (byte) 16, (short) 120, (byte) 0);
                            textRenderer.loadFont(2, "fsfr", (byte) 1, (byte) 4, (byte) 11, (short) 0, (byte) 1);
                            iconImages = new Image[5];
                            for (int i = 0; i < 5; i++) {
                                iconImages[i] = GameCanvas.loadImage("/ic" + i + ".png");
                            }
                        } else {
                            // On a first run fonts and icons are not loaded; instead languageIndex is
                            // stored as byte 0 of record store 0, where screen 0 reads it back with
                            // getByte, and saved under "lang".
                            GameCanvas.setByte(0, 0, languageIndex);
                            GameCanvas.saveRecords(0, "lang");
                        }
                        break;
                    case 5:
                        // A stored "pang3" record supplies, in its slots: flag 0, the byte volume,
                        // flag 2, gameState[18] and counters[11]. The master volume is then
                        // reapplied from the loaded volume. Without a record, defaults are created
                        // and saved at once.
                        if (GameCanvas.loadRecords(1, "pang3")) {
                            soundOn = GameCanvas.getFlag(0);
                            volume = GameCanvas.getByte(1, 1);
                            vibrationOn = GameCanvas.getFlag(2);
                            gameState[18] = GameCanvas.getByte(1, 3);
                            counters[COUNTER_SCORE] = GameCanvas.getInt(4);
                            soundPlayer.setMasterVolume((byte) (volume * 10));
                        } else {
                            resetSettings();
                            GameCanvas.saveRecords(1, "pang3");
                        }
                        // soundDeclined overrides the saved flag and forces soundOn to false.
                        if (soundDeclined) {
                            soundOn = false;
                        }
                        if (gameState[13] == 2) {
                            // A positive gameState[18] puts the cursor on 1 rather than 0.
                            resetCursor(gameState[18] > 0 ? 1 : 0);
                        }
                        System.gc();
                        moreGamesUrl = GameCanvas.getMoreGamesUrl();
                        GameCanvas.isDisplayEnabled();
                        texts = new String[136];
                        // Loads 136 strings for the row in languageIndex. texts[69] is measured just
                        // below, so this must run first.
                        imageLoader.readStrings(texts, "text", 5, languageIndex, 136,
                                true);

                        textRenderer.stringWidth(texts[69] + " ", 2);
                        textRenderer.stringWidth("99", 2);
                        flagBits[0] = 0L;
                        break;
                    default:
                        break;
                }
            }
            if (gameState[13] == 2 || gameState[13] == 6) {
                switch (gameState[12]) {
                    case 0:
                        // gameState[13] values 2 and 6 share these steps. Step 0 only frees
                        // images, step 1 loads sprites and the first eight bubble images, and step
                        // 2 adds the rest.
                        tileSheets[0] = null;
                        tileSheets[1] = null;
                        tileSheets[2] = null;
                        borderImages = null;
                        System.gc();
                        break;
                    case 1:
                        titleImages = new Image[6];
                        for (int i = 0; i < 6; i++) {
                            titleImages[i] = GameCanvas.loadImage("/ts" + i + ".png");
                        }
                        bubbleImages = new Image[10];
                        // Only slots 0 to 7 are filled here; step 2 fills slots 8 and 9 later.
                        // Running step 2 first would throw on the null array, and the catch would
                        // hide it.
                        for (int i = 0; i < 8; i++) {
                            bubbleImages[i] = GameCanvas.loadImage("/g" + i + ".png");
                        }
                        break;
                    case 2:
                        // Slots 8 and 9 are tinted copies of g0 and g4, with all three colour
                        // shifts negative.
                        bubbleImages[8] = imageLoader.loadTintedImage("/g0.png", -70, -70, -70, false, false);
                        bubbleImages[9] = imageLoader.loadTintedImage("/g4.png", -60, -60, -60, false, false);
                        chipImages = new Image[8];
                        for (int i = 0; i < chipImages.length; i++) {
                            chipImages[i] = GameCanvas.loadImage("/gch" + i + ".png");
                        }
                        flagBits[0] = 0L;
                        break;
                    default:
                        break;
                }
            } else if (gameState[13] == 7) {
                loadFrames = 3;
                switch (gameState[12]) {
                    case 0:
                        cellTable = null;
                        moveTable = null;
                        mapCells = null;
                        dropSchedule = null;
                        // 725 bytes at 30 per row is more than 24 full rows.
                        mapCells = new byte[725];
                        moveTable = new byte[32];
                        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/idou.i"));
                        for (int i = 0; i < 32; i++) {
                            moveTable[i] = dis.readByte();
                        }
                        dis.close();
                        cellTable = new byte[128 + 4][11];
                        dis = new DataInputStream(getClass().getResourceAsStream("/e.mb"));
                        for (int i = 0; i < 128; i++) {
                            for (int j = 0; j < 11; j++) {
                                cellTable[i][j] = dis.readByte();
                            }
                            // Columns 2, 4 and 5 are always doubled; column 3 is doubled only when
                            // bit 0x10 of column 10 is clear. The result is cast back to byte, so
                            // a value of 64 or more wraps, for example 70 becomes -116.
                            cellTable[i][2] = (byte) (cellTable[i][2] << 1);
                            if ((cellTable[i][10] & 0x10) == 0) {
                                cellTable[i][3] = (byte) (cellTable[i][3] << 1);
                            }
                            cellTable[i][4] = (byte) (cellTable[i][4] << 1);
                            cellTable[i][5] = (byte) (cellTable[i][5] << 1);
                        }
                        // entries 128 and 129 are copies of entry 51 with their own frame numbers
                        int J1 = 51;
                        // This copy must follow the read loop, because row 51 is only filled
                        // there. updatePlayer spawns rows 128 and 129 when gameState[23] is 95.
                        for (int i = 0; i < 11; i++) {
                            cellTable[128][i] = cellTable[J1][i];
                            cellTable[129][i] = cellTable[J1][i];
                        }
                        cellTable[128][1] = 77;
                        cellTable[129][1] = 78;
                        dis.close();
                        break;
                    case 1:
                        // The ground scene's images are released before the border images load, so
                        // both sets are never held at once.
                        bubbleImages = null;
                        chipImages = null;
                        logoImage = null;
                        titleImages = null;
                        System.gc();
                        borderImages = new Image[8];
                        for (int i = 0; i < 8; i++) {
                            borderImages[i] = GameCanvas.loadImage("/h" + i + ".png");
                        }
                        flagBits[0] = 0L;
                        if (gameState[14] == 0) {
                            // counters[11] is reloaded from int slot 4 only when gameState[14] is
                            // 0; otherwise it keeps its current value.
                            counters[COUNTER_SCORE] = GameCanvas.getInt(4);
                        }
                        break;
                    default:
                        break;
                }
            }
            System.gc();
        } catch (Exception e) {
        }
    }

	/*
	 * Builds paged text for a canvas, maps raw key codes to game codes and printable names, forwards
	 * sound commands to a SoundPlayer, and resets stored options. buildTextLines picks one of five
	 * pages by helpPage, wraps strings from texts through appendLines, and leaves the trimmed
	 * result in creditLines. The static counters array links the key methods: keyToCode matches key
	 * codes against its pairs, and page 2 prints the same pairs through keyRangeLabel and keyName. The
	 * static random, gameState, counters and flagBits fields are never created here, so they must be
	 * assigned before any method that reads them runs.
	 */

    private byte keyToggleA;
    private byte bonus;
    private byte nextSubstate;

    /**
     * Negative codes return at once, so nothing reaches the player for them; a sound plays only
     * while soundOn is true.
     */
    private void playSound(int sound, int flags) {
        if (sound < 0) return;
        if (sound == -1 && keyToggleA++ % 2 == 0) sound = 14;
        if (sound == -1 && bonus++ % 2 == 0) sound = -1;
        if (soundOn) {
            // flags is a bit set: bit 1 stops the sound first, and bit 4 queues it only if it is
            // not already playing. For example, flags 5 stops the sound and then queues it, while
            // 0 just queues it.
            if ((flags & 1) != 0) soundPlayer.stopSound((byte)sound);
            if ((flags & 4) != 0) soundPlayer.enqueueIfIdle((byte)sound); else soundPlayer.enqueue((byte)sound);
        }
    }

    /**
     * Writes the wrapped pieces of text into lines starting at index and returns the next free
     * slot. For example, three wrapped lines at index 5 fill slots 5, 6 and 7 and return 8.
     */
    private int appendLines(String[] lines, String text, int index, int fontType, boolean bold) {
        // Bold text wraps to width 283 and other text to 306, so bold lines break sooner. The 128
        // argument is passed through unchanged.
        String[] wrapped = textRenderer.wrapText(text, bold ? 283 : 306, fontType, 128);
        for (int i = 0; i < wrapped.length; i++) lines[index++] = wrapped[i];
        return index;
    }

    /**
     * Fills a scratch array for the page chosen by helpPage and then copies only the used slots
     * into creditLines. Any helpPage outside 0 to 4 matches no case and yields an empty
     * creditLines.
     */
    private void buildTextLines() {
        // The page must fit in 200 slots, marker lines and blank separators included; longer
        // wrapped text would throw ArrayIndexOutOfBoundsException at the write past slot 199.
        String[] all = new String[200];
        int count = 0;
        switch (helpPage) {
            case 0: {
                // Every block on a page follows the same pattern: a fixed group of marker strings,
                // the wrapped heading or body text, then an empty string before the next block.
                // Heading markers are the same for every block, and body blocks use a second
                // group.
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III00";
                count = appendLines(all, texts[85], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                // Body paragraphs are joined with newlines into one string so they wrap as a
                // single block in one appendLines call.
                count = appendLines(all, texts[100] + "\n" + texts[101] + "\n" + texts[102], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III01";
                count = appendLines(all, texts[86], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[103] + "\n" + texts[104], count, 2, false);
                break;
            }
            case 1: {
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                count = appendLines(all, texts[87], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, texts[105], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                count = appendLines(all, texts[88], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, texts[106] + "\n" + texts[107], count, 2, false);
                break;
            }
            // This page lists bound keys rather than fixed text. Each body is built from one
            // counters pair in the order 7/6, 9/8, 3/2, 5/4, 1/0, matching the pairs keyToCode
            // maps to codes 1, 6, 2, 5 and 8.
            case 2: {
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA1";
                count = appendLines(all, texts[129], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                // Uses bold width 283 even though this is body text, unlike the other pages.
                count = appendLines(all, keyRangeLabel(counters[7], counters[6]), count, 2, true);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                count = appendLines(all, texts[130], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, keyRangeLabel(counters[9], counters[8]), count, 2, true);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                count = appendLines(all, texts[131], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, keyRangeLabel(counters[3], counters[2]), count, 2, true);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                count = appendLines(all, texts[132], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, keyRangeLabel(counters[5], counters[4]), count, 2, true);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                count = appendLines(all, texts[133], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, keyRangeLabel(counters[1], counters[0]), count, 2, true);
                break;
            }
            case 3: {
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III02";
                all[count++] = "TTT19";
                count = appendLines(all, texts[89], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[108] + "\n" + texts[109], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III03";
                all[count++] = "TTT19";
                count = appendLines(all, texts[90], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[110] + "\n" + texts[111] + "\n" + texts[112], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III04";
                all[count++] = "TTT19";
                count = appendLines(all, texts[91], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[113] + "\n" + texts[114], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III05";
                all[count++] = "TTT19";
                count = appendLines(all, texts[92], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[115] + "\n" + texts[116], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III06";
                all[count++] = "TTT19";
                count = appendLines(all, texts[93], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[117] + "\n" + texts[118] + "\n" + texts[119], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III07";
                all[count++] = "TTT19";
                count = appendLines(all, texts[94], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[120], count, 2, false);
                break;
            }
            case 4: {
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III08";
                count = appendLines(all, texts[95], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[121] + "\n" + texts[122] + "\n" + texts[123], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III09";
                count = appendLines(all, texts[96], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[124], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III10";
                count = appendLines(all, texts[97], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[125], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III11";
                count = appendLines(all, texts[98], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[126], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III12";
                count = appendLines(all, texts[99], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[127], count, 2, false);
                break;
            }
        }
        // Trimming to count gives callers an array whose length equals the number of lines on the
        // page, with no null slots.
        creditLines = new String[count];
        System.arraycopy(all, 0, creditLines, 0, count);
    }

    // Returns 1 if the flag bit is set, else 0; clears the bit when consume is set.
    private static int takeFlag(int index, boolean consume) {
        // Index 0 never reports a flag and never clears anything. Every other index tests bit
        // 1<<index, so index 5 tests mask 32, and with consume set a found bit is cleared and
        // later calls return 0 until it is set again.
        if (index == 0) {
            return 0;
        }
        int found = 0;
        int code = 0;
        switch (index) {
            case 1:
                if ((flagBits[0] & 2L) != 0L) { found = 1; code = 1; }
                break;
            case 2:
                if ((flagBits[0] & 4L) != 0L) { found = 1; code = 2; }
                break;
            case 5:
                if ((flagBits[0] & 32L) != 0L) { found = 1; code = 5; }
                break;
            case 6:
                if ((flagBits[0] & 64L) != 0L) { found = 1; code = 6; }
                break;
            case 8:
                if ((flagBits[0] & 256L) != 0L) { found = 1; code = 8; }
                break;
            default:
                // For indexes of 64 or more, Java uses only the low six bits of the shift count,
                // so 1L<<64 tests bit 0.
                if ((flagBits[0] & (1L << index)) != 0L) { found = 1; code = index; }
                break;
        }
        // code always equals the index that matched, so the cleared bit is the same one that was
        // tested.
        if (consume && found != 0) flagBits[0] &= ~(1L << code);
        return found;
    }

    /**
     * Pairs are checked in a fixed order and the first match wins. If one key code appears in two
     * pairs, it maps to the earlier pair's code, for example 8 for counters 0/1 before 1 for
     * counters 6/7.
     */
    private static int keyToCode(int eventCode) {
        if (eventCode == counters[0] || eventCode == counters[1]) return 8;
        if (eventCode == counters[6] || eventCode == counters[7]) return 1;
        if (eventCode == counters[8] || eventCode == counters[9]) return 6;
        if (eventCode == counters[2] || eventCode == counters[3]) return 2;
        if (eventCode == counters[4] || eventCode == counters[5]) return 5;
        // Unbound keys fall through: -6 becomes 20, -7 becomes 21, and any other code is returned
        // as it is.
        return eventCode == -6 ? 20 : (eventCode == -7 ? 21 : eventCode);
    }

    /**
     * Equal codes print one name, and different codes print both joined with a comma and a space,
     * for example "2, 8" for codes 50 and 56.
     */
    private String keyRangeLabel(int a, int b) {
        return a == b ? keyName(a) : keyName(a) + ", " + keyName(b);
    }

    private String keyName(int eventCode) {
        // Digit keys 48 to 57 map to "0" to "9", and codes 35 and 42 map to "=" and "*" by
        // position in the parallel labels array.
        int[] codes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, 35, 42 };
        String[] labels = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "^", "~", ">", "<", texts[133], "=", "*" };
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == eventCode) return labels[i];
        }
        // Codes not in the table give an empty label, so keyRangeLabel can then produce a bare ",
        // " or an empty string.
        return "";
    }

    private static int randomBelow(int bound) {
        // The unsigned shift clears the sign bit so the remainder is never negative. For example,
        // -7 shifts to 2147483644, and modulo 10 that gives 4. A bound of 0 throws
        // ArithmeticException.
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * Restores the defaults: soundOn and vibrationOn true, volume 6, gameState[18] zero. It then
     * pushes these values and zeros into GameCanvas slots 0 to 8 in order.
     */
    private void resetSettings() {
        this.soundOn = true;
        this.vibrationOn = true;
        this.volume = 6;
        // With volume reset to 6, the volume sent to the player is 60.
        this.soundPlayer.setMasterVolume((byte)(this.volume * 10));
        gameState[18] = 0;
        // Slots 0 and 2 take the two booleans through setFlag, slot 1 the volume as a byte, which
        // loadStage reads back with getByte, and slots 3 to 8 take numbers through setInt under
        // group 1.
        GameCanvas.setFlag(0, this.soundOn);
        GameCanvas.setByte(1, 1, this.volume);
        GameCanvas.setFlag(2, this.vibrationOn);
        GameCanvas.setInt(1, 3, gameState[18]);
        GameCanvas.setInt(1, 4, 0);
        GameCanvas.setInt(1, 5, 0);
        GameCanvas.setInt(1, 6, 0);
        GameCanvas.setInt(1, 7, 0);
        GameCanvas.setInt(1, 8, 0);
    }
}

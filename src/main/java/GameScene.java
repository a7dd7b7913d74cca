/*
 * A 320x240 canvas that paints one game screen per frame, chosen by the state byte gameData[11],
 * and records key input as bits in flagBits. paint narrows the clip for some parts of the screen,
 * so it resets the clip to the full screen before and after them. Each screen is drawn with shared
 * helpers and the BitmapFont, and the soft-key icons from pendingMove are drawn on top. The
 * loading states count frames in gameData[12] and then move to another state. suspend and resume
 * toggle killed, which turns paint into a no-op, and pause or release the SoundPlayer. setLoader
 * must run before state 0 is painted, because it fills logoPixels.
 */
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScene extends Canvas
{

	/**
	 * Has 40 entries, one per position 0 to 39; the bounds checks in state 6 keep every index
	 * inside that range, and the value picks the name at texts[57 + value].
	 */
	private static byte ANIMFRMTOFRM[]             = { 0, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 11, 11, 11, 11 };
	private static byte ANIMFRMTODELAY[]           = { 0, 2, 0, 3, 1, 0, 0, 0, 3, 0, 0, 1, 2, 0, 0, 0, 3, 0, 1, 2, 0, 2, 3, 2, 1, 0, 2, 1, 0, 0, 0, 0, 2, 1, 0, 0, 0, 3, 0, 0 };
	private static byte ANIMFRMTOPALETTE[]         = { 3, 3, 1, 3, 2, 0, 2, 3, 1, 2, 2, 2, 1, 2, 1, 2, 3, 2, 3, 3, 1, 1, 1, 0, 2, 1, 1, 3, 2, 0, 3, 2, 1, 3, 2, 2, 1, 2, 2, 2 };
	private static byte ANIMFRMTOALIGNMENT[][]     = { { 0, 0 }, { 4, 3 }, { 6, 5 }, { 8, 7 }, { 10, 9 }, { 14, 13 }, { 16, 15 }, { 44, 31 }, { 32, 43 }, { 48, 35 }, { 36, 47 }, { 14, 14, 14 }, { 13, 13, 13 }, { 16, 10, 16, 10 }, { 9, 15, 9, 15 } };
	private static byte ANIMFRMTOSIZE[][]         = { { 0, 0, 0, 0, 0, 0 }, { -1, -1, -1, 0, -1, 1 }, { -1, -1, 0, 0, -1, 1 }, { -1, -1, 0, 0, -1, 1 }, { -1, 1, 0, 0, 1, 1 }, { 1, 1, 0, 0, 1, 1 }, { 1, 2, 0, 0, 2, 1 }, { 2, 2, 0, 0, 2, 1 }, { 2, 2, 0, 0, 3, 1 }, { 3, 2, 0, 0, 3, 1 }, { 3, 2, 0, 0, 3, 1} };
	/**
	 * Indexed by introState in state 2 only while it is between 1 and 10, so the empty entry 0 is
	 * never read; each pair is an x,y offset, drawn at (x - 59, y - 126), e.g. entry 1 (0, 75)
	 * lands at (-59, -51).
	 */
	private short SCROLLINGLOGOS[][]               = { new short[] {}, new short[] { 0, 75 }, new short[] { 56, 99 }, new short[] { 115, 122 }, new short[] { 115, 122 }, new short[] { 123, 130 }, new short[] { 115, 140 }, new short[] { 136, 168 }, new short[] { 121, 183 }, new short[] { 84, 167 }, new short[] { 0, 110 } };

	private GameMidlet game;
	private GameCanvas imageLoader;
	private BitmapFont textRenderer;
	private SoundPlayer commands;

	/**
	 * Static, so it outlives a single GameScene; slot 2 is loaded lazily by state 9 and then kept.
	 */
	private static Image bgImages[]                = new Image[3];

	private Image sprites[];
	private Image bubbleImages[];
	private Image chipImages[];
	private Image panelImages[];
	private Image borderImages[];
	private Image iconImages[];
	private Image backImage;
	private Image backgroundImage;
	private Image backgroundOverlay;
	private Image helpImage;

	/**
	 * ARGB copy of the logo, one int per pixel in row order; state 0 passes it through applyAlpha
	 * with fadeLevel and rebuilds an image from it every frame.
	 */
	private int[] logoPixels;

	private int fadeLevel          = 0;
	private int targetFadeLevel   = 20;

	private String texts[];
	private String bootText[][];
	private String bootLabels[];
	private String creditLines[];

	private static StringBuffer numberBuffer = new StringBuffer();
	private boolean connected;
	private boolean secondarySetting;

	private byte level            = 6;
	private byte selectedMode;
	private byte selectedOption;
	private boolean optionToggle;
	private boolean screenFlag;
	private boolean menuFlag;
	private int counter;
	private byte levelIndex;

	// soft key icon indices for the left and right corner, -1 for none
	private byte pendingMove[]    =  new byte[ 2 ];

	/**
	 * Starts at -4 and is incremented once per state 2 frame, so the logo animation only begins
	 * after the value passes 0.
	 */
	private int introState   = -4;
	private byte scrollDirection;
	private byte nCursor;
	private byte lastCursor;
	private byte menuSize;
	private int scrollStep;
	private boolean speeding;
	private int frameTime;
	private byte continueItem;
	private int itemOffset;

	private int credits  =  0;
	private boolean listScrolling;
	private boolean relax;
	private int ScoreBoardPosition = 0;

	private byte vsPendingRequestId;
	private byte vsPendingRequestState;
	private byte vsPendingRequestReserveData1;

	private int frameCounter;
	private boolean waiting;
	private byte lang;

	private static Graphics currentGraphics = null;
	private static Random random = new Random();

	private String extraEntry;
	private boolean killed;
	private byte charOffset = 0;
	private int screenshakex;
	private int screenshakey;

	private static short[][] objects = new short[70][7];
	private static byte[][] cellTable;
	private static byte[] mapCells;
	private static byte[] mapItems;
	private static byte[] mapFlags;

	// shared state bytes; index 11 holds the current screen state
	private static byte[] gameData = new byte[48];

	private static int[] counters = new int[22];

	// bit set of the keys held down
	private static long[] flagBits = new long[1];

	private static short[][] animFrames;

	private static short[][] portalOffsets;

	private byte[][] cellList;

	private int powerBarState = 0;

	private boolean[] dirtyFlags = new boolean[ 1 ];

	static
	{
		int[] digits = { 50, 54, 57, 50, 57 };
	}

	/**
	 * gameData is static, so building a new scene resets the shared screen state to 0 and the
	 * frame counter to 0 for every user of that array.
	 */
	public GameScene( GameMidlet midlet )
	{
		game                                              =  midlet;

		gameData[11] = 0;
		gameData[12] = 0;

		setPendingMove( (byte) -1, (byte) -1 );
	}


	/**
	 * The pixel array is sized width*height, and getRGB is called with the image width as scan
	 * length, so each row is packed with no gap.
	 */
	public final void setLoader(GameCanvas loader)
	{
		imageLoader = loader;
		backImage = GameCanvas.loadImage("/capcom_logo.png");
		logoPixels = new int[backImage.getWidth() * backImage.getHeight()];
		backImage.getRGB(logoPixels, 0, backImage.getWidth(), 0, 0,
				backImage.getWidth(), backImage.getHeight());
	}



	/**
	 * killed is set first so paint stops drawing before the font and sound references are dropped.
	 */
	private void exitGame()
	{
		killed = true;

		commands = null;
		textRenderer = null;

		game.quit();
	}

	/**
	 * In state 7 with gameData[19] at 0, it marks gameData[19], zeroes gameData[16], prepares
	 * scene 0, sets the soft keys and stops sound, then returns without releasing the player; in
	 * any other state it releases the player if there is one.
	 */
	public final void suspend()
	{
		killed = true;

		if (gameData[11] == 7 && gameData[19] == 0)
		{
			gameData[19] = 1;
			gameData[16] = 0;

			prepareScene( 0 );

			setPendingMove( (byte) 0, (byte) 2 );
			commands.stopAll();

			return;
		}

		if (commands != null) commands.release();
	}


	public final void resume()
	{
		killed = false;

		if(commands != null)
		{
			commands.resume();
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
		// Bits are cleared only in state 7 while gameData[19] is 0; in other states they stay set
		// until code such as state 9 resets flagBits.
		if (gameData[11] == 7 && gameData[19] == 0)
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

		currentGraphics = graphics;
		// Helpers and earlier frames may leave a narrower clip, so every frame starts from the
		// full screen.
		graphics.setClip(0, 0, 320, 240);

		boolean drawControls = true;

		switch (gameData[11])
		{

		case 0:
		{
			clearScreen(graphics);

			System.gc();
			// The logo image is recreated from the faded pixels each frame, so the collector is
			// run first to free the previous frame's image.
			GameCanvas.applyAlpha(logoPixels, fadeLevel);

			graphics.drawImage(Image.createRGBImage(logoPixels, backImage.getWidth(), backImage.getHeight(), true), (320 - backImage.getWidth()) / 2, (240 - backImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		break;

		case 1:
		case 16:
		case 20:
		{
			drawControls = false;

			clearScreen(graphics);
			graphics.setColor(0xffef4a);

			textRenderer.drawString(graphics, bootText[lang][2], 0, 85, 320, 1, 3);

			graphics.drawImage(panelImages[6], 68, 105, Graphics.TOP | Graphics.LEFT);

			// Progress is the next frame count, capped at vsPendingRequestReserveData1, which must
			// be positive for the division below.
			byte handshakeVal = (byte) (gameData[12] + 1 > vsPendingRequestReserveData1 ? vsPendingRequestReserveData1 : gameData[12] + 1);

			// progress bar, built from an end piece and repeated 16 pixel segments
			graphics.setClip(81, 115, 157, 9);

			int percentvalue;
			// The bar's right edge is at x = 81 + percentvalue; the end piece sits 16 px left of
			// it and 16 px segments are drawn further left until one falls wholly left of the
			// clip. Example: reserve 10 and gameData[12] 3 give 4*157/10 = 62, so the end piece is
			// at 127 and segments at 111, 95 and 79; at segment 5, 62 - 80 = -18 stops the loop.
			if ((percentvalue = handshakeVal * 157 / vsPendingRequestReserveData1) > -16)
			{
				graphics.drawImage(panelImages[4], percentvalue + 81 - 16, 115, Graphics.TOP | Graphics.LEFT);
				for (int segment = 2; percentvalue - (segment << 4) > -16; segment++)
				{
					graphics.drawImage(panelImages[5], percentvalue + 81 - (segment << 4), 115, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Once the count passes the reserve, states 1 and 16 jump to the state saved in
			// gameData[13] with the counter reset, while state 20 moves to vsPendingRequestId,
			// seeds the counter with vsPendingRequestState and sets its soft keys.
			if (++gameData[12] > vsPendingRequestReserveData1)
			{
				try
				{
					System.gc();
					Thread.sleep(100L);
				}
				catch (InterruptedException ex) {}

				if (gameData[11] != 20)
				{
					gameData[12] = 0;
					gameData[11] = gameData[13];
					break;
				}

				if(vsPendingRequestId == 7) setPendingMove((byte) 0, (byte) 2);
				else setPendingMove((byte) 0, (byte) 3);
				gameData[12] = vsPendingRequestState;
				gameData[11] = vsPendingRequestId;
			}
		}
		break;

		case 2:
		{
			// Reread from storage every frame; a positive value adds the continue entry, which
			// shifts the menu by continueItem.
			gameData[18] = GameCanvas.getStoredValue(1, 3);

			if (gameData[12] == 0)
			{
				introState = -4;
			}

			int logoX = (320 - sprites[0].getWidth()) / 2;
			int titleX = (320 - sprites[1].getWidth()) / 2;

			GameCanvas.fillWithImage(graphics, sprites[4], 0, 0, 320, 240, false);
			graphics.drawImage(sprites[1], titleX, 36, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(sprites[0], logoX, 0, Graphics.TOP | Graphics.LEFT);

			int animmod = ++introState;
			if (animmod > 0)
			{
				if (animmod > 4)
				{
					// The reveal clip grows 17 px per frame after frame 4, e.g. frame 6 gives a
					// height of 34; its x is 148 before frame 9 and 120 from then on.
					graphics.setClip(40 + (animmod < 9 ? 108 : 80), 60, 68, 17 * (animmod - 4));
					graphics.drawImage(sprites[2], 120, 60, Graphics.TOP | Graphics.LEFT);
				}
				graphics.setClip(0, 0, 320, 240);
				if (animmod < SCROLLINGLOGOS.length)
				{
					short lx = SCROLLINGLOGOS[animmod][0], ly = SCROLLINGLOGOS[animmod][1];
					graphics.drawImage(sprites[3], lx + 40 - 99, ly - 126, Graphics.TOP | Graphics.LEFT);
				}
			}

			String menuItems[];
			if (gameData[18] > 0)
			{
				continueItem = 1;
				menuItems = new String[]
					{ texts[42], texts[43], texts[44],
					texts[37], texts[38],
					texts[46], texts[47], texts[40], texts[48] };
			}
			else
			{
				continueItem = 0;
				menuItems = new String[]
					{ texts[42], texts[44],
					texts[37], texts[38],
					texts[46], texts[47], texts[40], texts[48] };
			}

			if (extraEntry != null)
			{
				// menuSize counts the entries the cursor may reach: 7, plus one for continue, plus
				// one when extraEntry is set.
				menuSize = (byte)(8 + continueItem);
			} else menuSize = (byte)(7 + continueItem);

			graphics.drawImage(sprites[5], 160, 236, Graphics.BOTTOM | Graphics.HCENTER);

			drawScrollList(graphics, menuItems, 133, 3, lastCursor, 20, 3);
		}
		break;

		case 3:
		{
			drawCaption(graphics, texts[ 80 + credits]);

			if (creditLines == null)
				buildTextLines();

			if (frameCounter % 12 != 0)
			{
				GameCanvas.drawArrow(graphics, 5, 11, 2, 5, 15157760);
				GameCanvas.drawArrow(graphics, 309, 11, 3, 5, 15157760);
			}

			drawMarkupText(graphics, creditLines,  7, 35,  11,  itemOffset);
		}
		break;

		case 4:
			drawSubScreen(graphics);
			break;

		case 6:
		{
			int scrollright = 0;
			int scrollleft = 0;

			// While sliding, the outer bubbles move 20 px per step and the inner ones 12 px, so
			// the row appears to shift by one slot.
			if (scrollDirection != 0)
			{
				scrollleft = scrollStep * 20;
				scrollright = scrollStep * 12;
			}

			drawCaption(graphics, texts[ 13]);

			graphics.drawImage(bubbleImages[3], 100, 45, Graphics.TOP | Graphics.LEFT);

			// f2 is the entry left of the centre, so the centre bubble at x 132 shows
			// gameData[17]; the side bubbles sit at x 72 and 192.
			int f2 = gameData[17] - 1;
			if (scrollDirection == 2 && ++f2 > 0)
			{
				graphics.drawImage(bubbleImages[8], -(100 - scrollleft) + 72, 75, Graphics.TOP | Graphics.LEFT);
			}
			if (f2 > 0 || scrollDirection == 0 && f2 == 0 || scrollDirection == 2 && f2 >= 0)
			{
				graphics.drawImage(bubbleImages[8], (scrollDirection != 2 ? scrollleft : scrollright) + 72, 75, Graphics.TOP | Graphics.LEFT);
			}

			graphics.drawImage(bubbleImages[scrollDirection == 0 ? 0 : 8], scrollright + 72 + 55 + 5, 75, Graphics.TOP | Graphics.LEFT);

			if (f2 < 38 || scrollDirection == 1 && f2 < 39)
			{
				graphics.drawImage(bubbleImages[8], (scrollDirection == 2 ? scrollleft : scrollright) + 72 + 110 + 10, 75, Graphics.TOP | Graphics.LEFT);
			}
			if (scrollDirection == 1)
			{
				if (f2 >= 0 && f2 < 38)
				{
					graphics.drawImage(bubbleImages[8], scrollleft + 100 + 72 + 110 + 10, 75, Graphics.TOP | Graphics.LEFT);
				}
				f2--;
			}

			if (f2 - 1 >= 0 && f2 - 1 <= 39 && scrollDirection != 0)
			{
				drawChipIcon(graphics, bubbleImages[9], -(100 - scrollleft) + 72 + 7, ANIMFRMTOFRM[f2 - 1]);
			}
			if (f2 >= 0 && f2 <= 39)
			{
				drawChipIcon(graphics, bubbleImages[9], (scrollDirection != 2 ? scrollleft : scrollright) + 72 + 7, ANIMFRMTOFRM[f2]);
			}
			if (f2 + 1 >= 0 && f2 + 1 <= 39)
			{
				drawChipIcon(graphics, bubbleImages[scrollDirection == 0 ? 4 : 9], scrollright + 72 + 55 + 5 + 7, ANIMFRMTOFRM[f2 + 1]);
			}
			if (f2 + 2 >= 0 && f2 + 2 <= 39)
			{
				drawChipIcon(graphics, bubbleImages[9], (scrollDirection == 2 ? scrollleft : scrollright) + 72 + 110 + 10 + 7, ANIMFRMTOFRM[f2 + 2]);
			}
			if (f2 + 3 >= 0 && f2 + 3 <= 39 && scrollDirection == 1)
			{
				drawChipIcon(graphics, bubbleImages[9], scrollleft + 100 + 72 + 110 + 10 + 7, ANIMFRMTOFRM[f2 + 3]);
			}

			graphics.setClip(0, 0, 320, 240);

			// The arrows appear only at rest: the left one when an earlier entry exists, the right
			// one while the next entry is below both 39 and the stored limit gameData[18].
			if (scrollDirection == 0)
			{
				if (gameData[17] > 0)
				{
					graphics.drawImage(bubbleImages[1], 31, 90, Graphics.TOP | Graphics.LEFT);
				}
				if (gameData[17] < 39 && gameData[17] < gameData[18])
				{
					graphics.drawImage(bubbleImages[2], 279, 90, Graphics.TOP | Graphics.LEFT);
				}
			}

			graphics.setColor(0);

			graphics.drawImage(panelImages[3], 70, 138, Graphics.TOP | Graphics.LEFT);

			textRenderer.drawString(graphics, new StringBuffer().append(texts[69]).append(" ").append(gameData[17] + 1).toString(), 0, 148, 320, 1, 2);

			String name = texts[57 + ANIMFRMTOFRM[f2 + 1]];
			int lineCount = textRenderer.wrapText(name, 150, 2, 128).length;
			int textpos2 = 0;
			byte lineheight = BitmapFont.lineHeight[2];
			if (lineCount <= 2)
			{
				if (lineCount > 1)
					textpos2 = lineheight + 2;
				else
					textpos2 = lineheight + 2 + lineheight / 2;
			}

			textRenderer.drawWrapped(graphics, texts[57 + ANIMFRMTOFRM[f2 + 1]], 84, textpos2 + 138 + 10, 150, 1, 2, lineheight, false);
		}
		break;

		case 7:
			drawScreen(graphics);
			break;

		case 9:
		{
			clearScreen(graphics);
			graphics.setColor(0xffffff);

			if (backImage == null)
				backImage = GameCanvas.loadImage("/capcom_logo.png");

			int gameyoff = (240 - backImage.getHeight()) / 2;
			int midtextpos = BitmapFont.lineHeight[0] + 5;

			textRenderer.drawWrapped(graphics, texts[ 134], 7, (gameyoff - (midtextpos << 1)) / 2, 306, 1, 0, BitmapFont.lineHeight[0] + 5, false);

			graphics.drawImage(backImage, (320 - backImage.getWidth()) / 2, gameyoff, Graphics.TOP | Graphics.LEFT);

			if (bgImages[ 2] == null)
			{
				try {
					bgImages[ 2] = Image.createImage(new StringBuffer().append("/ch").append(charOffset).append(".png").toString());
				} catch(IOException ex) {}
			}

			int animmod = 8;

			// the character runs in from the left before the screen accepts input
			if (ScoreBoardPosition < 144)
			{
				flagBits[0] = 0L;
				animmod = frameCounter % 4 / 2;
				ScoreBoardPosition += 4;

				relax = false;
			}
			else if (!relax)
			{
				setPendingMove((byte) 1, (byte) -1);

				relax = true;
				sendKey(13, 1);
			}

			drawTile(2, 32, 32, 0, 0, animmod, false, ScoreBoardPosition, 180);
		}
		break;

		case 12:
		{
			drawCaption(graphics, texts[14]);

			drawPortrait(graphics, levelIndex);

			drawMenuList(graphics, new String[]{ texts[70], texts[71], texts[72], texts[73] }, 126, 4, lastCursor, 20, 3);
		}
		break;

		case 13:
		{
			drawCaption(graphics, bootText[lastCursor][1]);

			drawMenuList(graphics, bootLabels, 45, 5, lastCursor, 30, 3);
		}
		break;

		case 14:
		{
			boolean inGame = vsPendingRequestId == 7;
			// The last option is dropped while the pending request is state 7, leaving 4 entries.
			byte size = (byte)(5 - (inGame ? 1 : 0));
			menuSize = size;

			String options[] = new String[size];
			options[0] = new StringBuffer().append(texts[30]).append(" ").append(texts[connected ? 28 : 29]).toString();
			options[1] = new StringBuffer().append(texts[31]).append(" ").append(level).toString();
			options[2] = new StringBuffer().append(texts[32]).append(" ").append(texts[optionToggle ? 28 : 29]).toString();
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

			int index = (size < 5) ? 3 : 5;
			drawScrollList(graphics, options, 23 + (195 - (index * 20 + 18)) / 2, index, lastCursor, 20, 3);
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
				String s[] = new String[ 200];

				// Lines carrying these prefixes are markup read by drawMarkupText rather than text
				// to show.
				s[ 0] = "CCCff9a49";
				s[ 1] = "FFF3";
				s[ 2] = "AAA1";

				int l = appendLines(s, ((MIDlet) game).getAppProperty("MIDlet-Name").toUpperCase(), 3, 2, true);

				s[ l++] = " ";

				s[ l++] = "CCCffef4a";
				s[ l++] = "FFF2";
				s[ l++] = "AAA4";
				s[ l++] = new StringBuffer().append(texts[ 74]).append(" ").append(((MIDlet) game).getAppProperty("MIDlet-Version")).toString();
				s[ l++] = " ";

				l = appendLines(s, texts[ 78], l, 2, true);
				l = appendLines(s, texts[ 79], l, 2, true);

				s[ l++] = " ";

				l = appendLines(s, texts[ 75], l, 2, true);

				s[ l++] = " ";

				s[ l++] = texts[ 76];
				s[ l++] = new StringBuffer().append("SSS").append(texts[ 77]).toString();

				creditLines = new String[ l];
				System.arraycopy(s, 0, creditLines, 0, l);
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
			drawMessagePage(graphics, bootText[lang][3], bootText[lang][0]);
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

			if (pendingMove[0] != -1)
			{
				graphics.drawImage(iconImages[pendingMove[0]], 1, 218, Graphics.TOP | Graphics.LEFT);
			}
			if (pendingMove[1] != -1)
			{
				graphics.drawImage(iconImages[pendingMove[1]], 298, 218, Graphics.TOP | Graphics.LEFT);
			}
		}

	}



}

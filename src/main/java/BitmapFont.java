import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds up to four fonts in static tables indexed by slot 0 to 3; any slot outside that range
 * throws and is swallowed by the callers' catch blocks.
 */
public final class BitmapFont {
    private static Image[] images;
    private static byte[][] glyphRects;
    private static String[] glyphChars;
    private static byte[][] glyphWidths;
    private static short[][] glyphOffsets;
    private static byte[] glyphSpacing;
    private static byte[] spaceWidth;
    public static byte[] lineHeight;
    private static short[] imageColumns;
    private static byte[] fontType;
    private static String[] lineBuffer;
    public BitmapFont() {
		try {
			images = new Image[4];
			glyphRects = new byte[4][];
			glyphChars = new String[4];
			glyphWidths = new byte[4][];
			glyphOffsets = new short[4][];
			glyphSpacing = new byte[4];
			spaceWidth = new byte[4];
			lineHeight = new byte[4];
			imageColumns = new short[4];
			fontType = new byte[4];
		} catch (Exception exception) {
		}
    }

    public final void loadFont(int i, String s, byte byte0, byte byte1, byte byte2, short word0,
            byte byte3)
    {
        try
        {
            // Type 0 fonts draw regions of a PNG strip; type 1 fonts fill rectangles read from a
            // .bin table. Both need the .bmf width file loaded afterwards.
            if(byte3 == 0)
                images[i] = Image.createImage((new StringBuffer())
                        .append("/").append(s).append(".png").toString());
            else
            if(byte3 == 1)
                glyphRects[i] = readResource((new StringBuffer()).append("/")
                        .append(s).append(".bin").toString());
            glyphSpacing[i] = byte0;
            spaceWidth[i] = byte1;
            lineHeight[i] = byte2;
            imageColumns[i] = word0;
            fontType[i] = byte3;
            loadWidths(i, s);
        }
        catch(Exception exception) { }
    }

    private void loadWidths(int i, String s)
    {
        try
        {
            // The .bmf file holds a UTF string of the font's characters followed by one width byte
            // per character.
            InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(s).append(".bmf").toString());
            DataInputStream datainputstream = new DataInputStream(inputstream);
            glyphChars[i] = datainputstream.readUTF();
            int j = glyphChars[i].length();
            glyphWidths[i] = new byte[j];
            glyphOffsets[i] = new short[j];
            short word0 = 0;
            for(int k = 0; k < j; k++)
            {
                glyphWidths[i][k] = datainputstream.readByte();
                // Offsets are running sums of widths, so glyph k starts where glyph k-1 ends;
                // widths 5, 7, 4 give offsets 0, 5, 12.
                glyphOffsets[i][k] = word0;
                word0 += glyphWidths[i][k];
            }

            try
            {
                datainputstream.close();
                return;
            }
            catch(IOException ioexception)
            {
                return;
            }
        }
        catch(Exception exception) { }
    }

    public final void drawString(Graphics g, String s, int i, int j, int k, int flag, int l) {
		int xPos = i;
		try {
			if (flag == 1 || flag == 8) {
				int wid = stringWidth(s, l);

				if (flag == 1) {
					// Centres within box width k; a string 40 wide in a box 100 wide starts at i +
					// 30.
					xPos += (k / 2) - (wid / 2);
				} else if (flag == 8) {
					xPos -= wid;
				}
			}

		    for (int z = 0; z < s.length(); z++) {
		 		char charToDraw = s.charAt(z);
		 	 
				if (fontType[l] == 0) {
					int idx = 0;
				
					if (!isSpace(charToDraw)) {
						idx = glyphChars[l].indexOf(charToDraw);
					
						if (idx >= 0) {
							// The running offset wraps across rows of imageColumns pixels; with
							// 100 columns and line height 12, offset 230 is drawn from x 30, y 24.
							g.drawRegion(images[l], glyphOffsets[l][idx]
									% imageColumns[l], glyphOffsets[l][idx]
									/ imageColumns[l] * lineHeight[l],
									glyphWidths[l][idx], lineHeight[l], 0, xPos,
									j, 20);
							xPos += glyphWidths[l][idx] + glyphSpacing[l];
						}
					} else {
						xPos += spaceWidth[l];
					}
				} else if (fontType[l] == 1) {
					xPos += drawChar(g, charToDraw, xPos, j, l);
				}
			}
		} catch (Exception exception) {
		}
    }

    public final void drawClipped(Graphics g, String s, int i, int j, int k, int l, int i1,
            int j1, int k1)
    {
        int l1;
        if((l1 = stringWidth(s, i1)) >= k)
        {
            g.setClip(i, j, k, lineHeight[i1]);
            if(j1 > 0)
            {
                // Scrolling text repeats every string width plus a 30 pixel gap, and drawing two
                // copies keeps the gap filled as the first copy slides out of the clip.
                int i2 = l1 + 30;
                for(int j2 = 0; j2 < 2; j2++)
                    drawString(g, s, (i + 20) - j1 % i2 + j2 * i2, j, k, 4, i1);

            } else
            {
                drawString(g, s, i + 20, j, k, 4, i1);
            }
        } else
        {
            drawString(g, s, i, j, k, l, i1);
        }
    }

    public final int drawWrapped(Graphics g, String s, int i, int j, int k, int l, int i1,
            int j1, boolean flag)
    {
        int k1 = 1;
        // Text narrower than the box is drawn as one centred line and counts as one line.
        boolean flag2 = stringWidth(s, i1) >= k;
        if(flag2)
        {
            String[] s1 = wrapText(s, k, i1, 128);
            for(int j2 = 0; j2 < s1.length; j2++) {
                drawString(g, s1[j2], i, j + j2 * j1, k, 1, i1);
			}
            k1 = s1.length;
        } else {
            drawString(g, s, i, j, k, 1, i1);
		}
        return k1;
    }

    public final int drawChar(Graphics g, char c, int i, int j, int k)
    {
        int l = 0;
        if(isSpace(c))
        {
            l = spaceWidth[k];
        } else
        {
            int i1;
            if((i1 = glyphChars[k].indexOf(c)) >= 0)
            {
                // Two bytes per glyph give the offset of its rectangle list: a count followed by
                // byte pairs holding x/width and y/height as high/low nibbles.
                int entry = i1 << 1;
                // The high byte is shifted by 7, not 8, so each stored offset byte carries seven
                // bits.
                int base = (glyphRects[k][entry] << 7) + glyphRects[k][entry + 1];
                // The byte at base is the rectangle count; rectangle pairs start two bytes later.
                for(int j1 = 0; j1 < glyphRects[k][base]; j1++)
                {
                    int pos = base + 2 + (j1 << 1);
                    int k1 = 0xf & glyphRects[k][pos];
                    int l1 = 0xf & glyphRects[k][pos + 1];
                    // The shift binds tighter than the mask, so the high nibble is the x or y
                    // offset and the low nibble is the width or height.
                    g.fillRect(i + (0xf & glyphRects[k][pos] >> 4), j + (0xf & glyphRects[k][pos + 1] >> 4), k1, l1);
                }

                l = glyphWidths[k][i1] + glyphSpacing[k];
            }
        }
		
        return l;
    }

    public final int stringWidth(String s, int i)
    {
        int j = 0;
        try
        {
            for(int k = 0; k < s.length(); k++)
            {
                char c = s.charAt(k);
                if(isSpace(c))
                    j += spaceWidth[i];
                else
                // A character the font lacks adds nothing, as drawString skips it.
                if(glyphChars[i].indexOf(c) >= 0)
                    j += glyphWidths[i][glyphChars[i].indexOf(c)] + glyphSpacing[i];
            }

            // Spacing is only needed between glyphs, so the trailing one is removed.
            j -= glyphSpacing[i];
        }
        catch(Exception exception) { }
        return j;
    }

    public final String[] wrapText(String s, int i, int j, int k)
    {
        String as[] = null;
        try
        {
            // Empty or null input gives null, not an empty array; callers must check.
            if(s == null || s.equals(""))
                return null;
            int l = 0;
            int i1 = 0;
            int j1 = 0;
            // At most 128 lines; more throws inside the try and null is returned.
            lineBuffer = new String[128];
            for(int k1 = 0; k1 < s.length(); k1++)
            {
                if(s.charAt(k1) != ' ' && s.charAt(k1) != '\n')
                    continue;
                if(s.charAt(k1) == '\n')
                {
                    // A line ending in a newline that is too wide is first split at the last space
                    // seen within it; a single word wider than the box keeps a line of its own.
                    if(l > i1 && stringWidth(s.substring(i1, k1), j) >= i)
                    {
                        lineBuffer[j1++] = s.substring(i1, l);
                        i1 = l + 1;
                    }
                    lineBuffer[j1++] = s.substring(i1, k1);
                    i1 = k1 + 1;
                } else
                if(l > i1 && stringWidth(s.substring(i1, k1), j) >= i)
                {
                    lineBuffer[j1++] = s.substring(i1, l);
                    i1 = l + 1;
                }
                // Remembers the last break point so an overflowing line is cut there.
                l = k1;
            }

            // The final segment is measured whole; after a closing newline it is empty.
            if(l > i1 && stringWidth(s.substring(i1), j) >= i)
            {
                lineBuffer[j1++] = s.substring(i1, l);
                i1 = l + 1;
            }
            lineBuffer[j1++] = s.substring(i1);
            as = new String[j1];
            System.arraycopy(lineBuffer, 0, as, 0, as.length);
        }
        catch(Exception exception) { }
        return as;
    }

    private static boolean isSpace(char c)
    {
        // Both the plain space and the non-breaking space advance by the font's space width.
        if(c == ' ' || c == '\240')
            return true;
        else
            return false;
    }

    private byte[] readResource(String s)
    {
        byte abyte0[] = null;
        byte abyte1[] = new byte[256];
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			int m;
            // Reads in 256-byte chunks until the stream reports no more data.
            while((m = inputstream.read(abyte1)) > 0) {
                bytearrayoutputstream.write(abyte1, 0, m);
			}
            inputstream.close();
			
            abyte0 = bytearrayoutputstream.toByteArray();
        }
        catch(Exception exception) { }
		
        return abyte0;
    }
}

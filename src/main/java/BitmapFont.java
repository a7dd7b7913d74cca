/*
 * Draws text from up to four font slots held in static arrays, so every instance shares them and
 * constructing a new instance replaces all slots with empty ones. loadFont fills a slot: type 0
 * takes glyphs from a PNG strip, and type 1 takes them from a binary list of rectangles painted in
 * the current colour. Both types read per-character widths from a .bmf resource. stringWidth
 * measures with the same per-character rules that drawString uses to advance, and the clipped and
 * wrapped drawers build on both. Most methods catch and discard exceptions, leaving empty slots or
 * null results.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private static Image[] images;
    /**
     * Per slot, for type 1 fonts, this holds a two-byte index entry per glyph followed by
     * rectangle lists, read whole from the .bin resource.
     */
    private static byte[][] glyphRects;
    private static String[] glyphChars;
    private static byte[][] glyphWidths;
    private static short[][] glyphOffsets;
    private static byte[] glyphSpacing;
    private static byte[] spaceWidth;
    public static byte[] lineHeight;
    /**
     * Width in pixels of each row of a type 0 image; glyph offsets wrap into rows of this width.
     */
    private static short[] imageColumns;
    private static byte[] fontType;
    /**
     * Scratch array of 128 entries reused by wrapText, which caps how many lines one call can
     * produce.
     */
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

    public final void loadFont(int slot, String name, byte spacing, byte space, byte height, short columns,
            byte type)
    {
        try
        {
            // Any type other than 0 or 1 loads no glyph source, so drawString draws nothing for
            // that slot although its widths still load.
            if(type == 0)
                images[slot] = Image.createImage("/" + name + ".png");
            else
            if(type == 1)
                glyphRects[slot] = readResource("/" + name + ".bin");
            glyphSpacing[slot] = spacing;
            spaceWidth[slot] = space;
            lineHeight[slot] = height;
            imageColumns[slot] = columns;
            fontType[slot] = type;
            // Runs after the metrics are stored, so a missing .bmf leaves the slot with metrics
            // but no characters; a failed image load throws first and skips the metrics too.
            loadWidths(slot, name);
        }
        catch(Exception e) { }
    }

    private void loadWidths(int slot, String name)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream("/" + name + ".bmf");
            DataInputStream dis = new DataInputStream(in);
            // The format is a modified-UTF-8 string of the font's characters, then one signed
            // width byte per character in the same order.
            glyphChars[slot] = dis.readUTF();
            int count = glyphChars[slot].length();
            glyphWidths[slot] = new byte[count];
            glyphOffsets[slot] = new short[count];
            short offset = 0;
            for(int i = 0; i < count; i++)
            {
                glyphWidths[slot][i] = dis.readByte();
                // Offsets are running sums of widths, so glyph i starts where glyph i-1 ends;
                // widths 5, 7, 4 give offsets 0, 5, 12.
                glyphOffsets[slot][i] = offset;
                offset += glyphWidths[slot][i];
            }

            try
            {
                dis.close();
                return;
            }
            catch(IOException e)
            {
                return;
            }
        }
        catch(Exception e) { }
    }

    public final void drawString(Graphics g, String text, int x, int y, int width, int align, int font) {
		int xPos = x;
		try {
			// The align values match Graphics.HCENTER (1) and Graphics.RIGHT (8); any other value
			// draws left-aligned from x.
			if (align == 1 || align == 8) {
				int textWidth = stringWidth(text, font);

				if (align == 1) {
					// Centres within the box width; a string 40 wide in a box 100 wide starts at x +
					// 30.
					xPos += (width / 2) - (textWidth / 2);
				} else if (align == 8) {
					// Right alignment ends the text at x itself and ignores width.
					xPos -= textWidth;
				}
			}

		    for (int i = 0; i < text.length(); i++) {
		 		char charToDraw = text.charAt(i);
		 	 
				if (fontType[font] == 0) {
					int idx = 0;
				
					if (!isSpace(charToDraw)) {
						idx = glyphChars[font].indexOf(charToDraw);
					
						// Characters the font lacks are skipped without advancing.
						if (idx >= 0) {
							// The image holds glyphs as one strip wrapped into rows imageColumns
							// wide, each lineHeight tall: with 100 columns and height 12, offset
							// 130 is cut from (30, 12). Anchor 20 is TOP|LEFT.
							g.drawRegion(images[font], glyphOffsets[font][idx]
									% imageColumns[font], glyphOffsets[font][idx]
									/ imageColumns[font] * lineHeight[font],
									glyphWidths[font][idx], lineHeight[font], 0, xPos,
									y, 20);
							xPos += glyphWidths[font][idx] + glyphSpacing[font];
						}
					} else {
						xPos += spaceWidth[font];
					}
				} else if (fontType[font] == 1) {
					xPos += drawChar(g, charToDraw, xPos, y, font);
				}
			}
		} catch (Exception e) {
		}
    }

    public final void drawClipped(Graphics g, String text, int x, int y, int width, int align, int font,
            int scroll, int gap)
    {
        int textWidth;
        // Text at least as wide as the box is clipped to it and drawn left-aligned, indented 20
        // pixels, whatever align was given.
        if((textWidth = stringWidth(text, font)) >= width)
        {
            g.setClip(x, y, width, lineHeight[font]);
            if(scroll > 0)
            {
                // Two copies one period apart move left as scroll grows, with 30 pixels between
                // them: textWidth 170 and scroll 250 place them at x - 30 and x + 170.
                int period = textWidth + 30;
                for(int copy = 0; copy < 2; copy++)
                    drawString(g, text, (x + 20) - scroll % period + copy * period, y, width, 4, font);

            } else
            {
                drawString(g, text, x + 20, y, width, 4, font);
            }
        } else
        {
            drawString(g, text, x, y, width, align, font);
        }
    }

    public final int drawWrapped(Graphics g, String text, int x, int y, int width, int align, int font,
            int lineSpacing, boolean flag)
    {
        // Returns the number of lines drawn, each lineSpacing below the last and centred in width;
        // text narrower than the box is one centred line.
        int lineCount = 1;
        boolean wraps = stringWidth(text, font) >= width;
        if(wraps)
        {
            String[] lines = wrapText(text, width, font, 128);
            for(int line = 0; line < lines.length; line++) {
                drawString(g, lines[line], x, y + line * lineSpacing, width, 1, font);
			}
            lineCount = lines.length;
        } else {
            drawString(g, text, x, y, width, 1, font);
		}
        return lineCount;
    }

    public final int drawChar(Graphics g, char c, int x, int y, int font)
    {
        int advance = 0;
        if(isSpace(c))
        {
            advance = spaceWidth[font];
        } else
        {
            int index;
            if((index = glyphChars[font].indexOf(c)) >= 0)
            {
                // Two bytes per glyph give the offset of its rectangle list: a count followed by
                // byte pairs holding x/width and y/height as high/low nibbles.
                int entry = index << 1;
                // Each byte carries 7 bits, so bytes 1 and 4 give offset 132. Byte base + 1 is
                // skipped, and rectangles start at base + 2.
                int base = (glyphRects[font][entry] << 7) + glyphRects[font][entry + 1];
                for(int rect = 0; rect < glyphRects[font][base]; rect++)
                {
                    int pos = base + 2 + (rect << 1);
                    int w = 0xf & glyphRects[font][pos];
                    int h = 0xf & glyphRects[font][pos + 1];
                    // Masking after the shift keeps only the high nibble even for negative bytes:
                    // 0x23 places a rectangle 2 right and 3 wide.
                    g.fillRect(x + (0xf & glyphRects[font][pos] >> 4), y + (0xf & glyphRects[font][pos + 1] >> 4), w, h);
                }

                // The advance includes the spacing; a space advances spaceWidth with none, and an
                // unknown character returns 0.
                advance = glyphWidths[font][index] + glyphSpacing[font];
            }
        }
		
        return advance;
    }

    public final int stringWidth(String text, int font)
    {
        // Each glyph adds its width plus spacing and each space adds spaceWidth: widths 5 and 7
        // with spacing 1 measure 6 + 8 - 1 = 13.
        int width = 0;
        try
        {
            for(int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if(isSpace(c))
                    width += spaceWidth[font];
                else
                // A character the font lacks adds nothing, as drawString skips it.
                if(glyphChars[font].indexOf(c) >= 0)
                    width += glyphWidths[font][glyphChars[font].indexOf(c)] + glyphSpacing[font];
            }

            // Removes the gap after the last glyph; this also runs for an empty string, which
            // measures minus the spacing, while null text throws first and returns 0.
            width -= glyphSpacing[font];
        }
        catch(Exception e) { }
        return width;
    }

    public final String[] wrapText(String text, int width, int font, int maxLines)
    {
        String lines[] = null;
        try
        {
            // Null or empty text returns null rather than an empty array.
            if(text == null || text.equals(""))
                return null;
            int lastBreak = 0;
            int lineStart = 0;
            int count = 0;
            // More than 128 lines runs past the buffer; the exception is caught and null is
            // returned.
            lineBuffer = new String[128];
            for(int i = 0; i < text.length(); i++)
            {
                // Only spaces and newlines are break points, so a non-breaking space, which
                // isSpace counts for width, keeps words together.
                if(text.charAt(i) != ' ' && text.charAt(i) != '\n')
                    continue;
                if(text.charAt(i) == '\n')
                {
                    // A line ending in a newline that is too wide is first split at the last space
                    // seen within it; a single word wider than the box keeps a line of its own.
                    if(lastBreak > lineStart && stringWidth(text.substring(lineStart, i), font) >= width)
                    {
                        lineBuffer[count++] = text.substring(lineStart, lastBreak);
                        lineStart = lastBreak + 1;
                    }
                    lineBuffer[count++] = text.substring(lineStart, i);
                    lineStart = i + 1;
                } else
                if(lastBreak > lineStart && stringWidth(text.substring(lineStart, i), font) >= width)
                {
                    lineBuffer[count++] = text.substring(lineStart, lastBreak);
                    lineStart = lastBreak + 1;
                }
                // lastBreak trails i by one break and marks where the previous word ended, so a
                // too-wide segment can be cut there. For "aa bb cc", where "aa bb" fits but the
                // whole does not, the final check cuts at index 5, giving "aa bb" and "cc".
                lastBreak = i;
            }

            // The final segment is measured whole; after a closing newline it is empty.
            if(lastBreak > lineStart && stringWidth(text.substring(lineStart), font) >= width)
            {
                lineBuffer[count++] = text.substring(lineStart, lastBreak);
                lineStart = lastBreak + 1;
            }
            lineBuffer[count++] = text.substring(lineStart);
            lines = new String[count];
            // Copies only the filled entries, so the result has exactly count lines.
            System.arraycopy(lineBuffer, 0, lines, 0, lines.length);
        }
        catch(Exception e) { }
        return lines;
    }

    private static boolean isSpace(char c)
    {
        // '\240' is the non-breaking space U+00A0.
        if(c == ' ' || c == '\240')
            return true;
        else
            return false;
    }

    private byte[] readResource(String name)
    {
        byte data[] = null;
        byte buff[] = new byte[256];
        try
        {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			int len;
            // read returns -1 at end of stream, which ends the loop; a missing resource makes in
            // null, and the exception is caught so null is returned.
            while((len = in.read(buff)) > 0) {
                byteOutStream.write(buff, 0, len);
			}
            in.close();
			
            data = byteOutStream.toByteArray();
        }
        catch(Exception e) { }
		
        return data;
    }
}

/*
 * Draws a 320×240 game screen: tiles, framed boxes and object columns from a shared tile sheet,
 * plus menu, help-text, stats and message pages. drawTile is the core routine. It draws on the
 * static screenGraphics, finds a tile's place in a 256-pixel-wide sheet, and clips it to a
 * 240-pixel view; in HUD mode that view is shifted 40 right and 47 down. The menu lists share
 * cursor state: cursorIndex is the target row, lastCursor the row shown, and frameCount the slide
 * in pixels. Each draw call moves frameCount 10 pixels until lastCursor reaches cursorIndex and
 * menuMode drops back to 0. elapsedTicks grows in drawHeaderBar and sets how far clipped text has
 * scrolled.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends Canvas {
    private static byte[] blockKinds = new byte[]{0, 2, 0, 3, 1, 0, 0, 0, 3, 0, 0, 1, 2, 0, 0, 0, 3, 0, 1, 2, 0, 2, 3, 2, 1, 0, 2, 1, 0, 0, 0, 0, 2, 1, 0, 0, 0, 3, 0, 0};
    private BitmapFont textRenderer;
    private SoundPlayer commands;

    /**
     * Each row describes one object: [0] is a type that selects its tile and its cellTable row,
     * [1] is x, [2] is the top y, [4] is the bottom edge, and [3] is raised by 15 in drawEntity.
     */
    private static short[][] objects;
    private static Image[] bgImages;

    private static byte[] gameState;
    private Image[] bubbleImages;
    private Image[] chipImages;
    private Image[] panelImages;
    private Image helpImage;
    private String[] texts;
    private String[][] bootText;
    private String[] creditLines;

    /**
     * Element 0 is used as a bit position in flagBits[0], so it must stay within 0 to 63 to
     * address a real bit.
     */
    private static int[] counters;
    /**
     * 0 when the list is idle; drawScrollList treats 1 as sliding down and 2 as sliding up, and a
     * finished slide resets it to 0.
     */
    private byte menuMode;
    /**
     * Target row; lastCursor trails it one row at a time while frameCount animates the move, and
     * cursorCount is the list length used to wrap both.
     */
    private byte cursorIndex;
    private byte lastCursor;
    private byte cursorCount;
    /**
     * Pixel offset of the menu slide, kept within one row height of zero because each finished row
     * resets it.
     */
    private int frameCount;
    /**
     * Set by drawMarkupText when strings remain below the last drawn row, which also turns on the
     * down arrow.
     */
    private boolean animating;
    /**
     * Shared scroll position for drawClipped; drawHeaderBar adds 4 on every call, so header titles
     * and SSS lines scroll at the same rate.
     */
    private int elapsedTicks;
    /**
     * Negative values are reset to 0 in drawMarkupText, and any positive value shows the up arrow
     * there.
     */
    private int itemOffset;
    private int blinkTick;
    private byte currentRow;

    /**
     * Indexed by object type; column 5 is added to the object's top y before drawing, and column 6
     * caps objects[id][3].
     */
    private static byte[][] cellTable;

    private static long[] flagBits;

    /**
     * Target of drawTile and drawFrame; it must hold the current frame's Graphics before either
     * runs.
     */
    private static Graphics screenGraphics;
    /**
     * Added to 156 when drawTile is asked for tile 43, moving that one tile to another place in
     * the sheet.
     */
    private byte charOffset = 0;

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
        if (tileIndex == 43) tileIndex = 156 + charOffset;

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
                screenGraphics.drawImage(bgImages[imageIndex], screenX - srcX, topOffset + screenY - srcY, 20);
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
        int number;
        int side = 0;
        if (objects[id][0] == 51) {
            // The parity of gameState[40] switches type 51 between tiles 46 and 47, giving a
            // two-frame animation.
            number = 46 + gameState[40] % 2;
        } else if (objects[id][0] != 56 && objects[id][0] != 57) {
            if (objects[id][0] == 58) {
                number = 63;
            } else if (objects[id][0] == 128) {
                number = 93;
                side = 8;
            } else if (objects[id][0] == 129) {
                number = 94;
                side = -8;
            } else {
                number = 0;
            }
        } else {
            number = 61;
        }

        // When takeFlag(8, true) returns 1 for types 57 and 58, bit 8 and bit counters[0] of
        // flagBits[0] are cleared and objects[id][3] grows by 15. -257L is the mask that clears
        // bit 8.
        if ((objects[id][0] == 57 || objects[id][0] == 58) && takeFlag(8, true) == 1) {
            flagBits[0] = flagBits[0] & -257L;
            flagBits[0] = flagBits[0] & ~(1L << counters[0]);
            objects[id][3] += 15;
            if (objects[id][3] > cellTable[objects[id][0]][6]) {
                objects[id][3] = (short) cellTable[objects[id][0]][6];
            }
        }

        // The loop below always draws at least one segment. With a start of 0 and a bottom of 40,
        // it draws at 0 and 16, then pulls the third segment up to 24 so it ends exactly at 40 and
        // stops.
        int v = objects[id][2] + cellTable[objects[id][0]][5];
        int segment = 0;
        int shift = side;

        // draw 16-pixel segments down to the bottom edge, shifting sideways each step
        do {
            if (v + 16 >= objects[id][4]) {
                v = objects[id][4] - 16;
                segment = 1;
            }

            // The first copy is already shifted by one step of side, and each later copy adds
            // another step.
            drawTile(1, 16, 16, objects[id][1] + shift, v + 4, number, true, 0, 0);
            v += 16;
            shift += side;
        } while (segment != 1);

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

    private void drawLine(Graphics g, int y, String text) {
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
     * The highlight is drawn at row selected plus frameCount pixels, so it glides between rows.
     * Each call moves frameCount 10 pixels toward cursorIndex; once a full rowHeight is covered,
     * lastCursor steps one row, wrapping at cursorCount, and frameCount restarts at 0.
     */
    private void drawMenuList(Graphics graphics, String[] items, int top, int count, int selected, int rowHeight, int textStyle) {
        graphics.drawImage(this.panelImages[1], 40, this.frameCount + top + selected * rowHeight, 20);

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
            this.frameCount += -10;
            if (this.frameCount <= -rowHeight) {
                this.lastCursor = (byte) (this.lastCursor - 1 >= 0 ? this.lastCursor - 1 : this.cursorCount - 1);
                this.frameCount = 0;
                if (this.lastCursor == this.cursorIndex) {
                    this.menuMode = 0;
                }
            }
        } else if (this.lastCursor < this.cursorIndex) {
            this.frameCount += 10;
            if (this.frameCount >= rowHeight) {
                this.lastCursor = (byte) (this.lastCursor + 1 < this.cursorCount ? this.lastCursor + 1 : 0);
                this.frameCount = 0;
                if (this.lastCursor == this.cursorIndex) {
                    this.menuMode = 0;
                }
            }
        }

    }
    /**
     * Keeps the highlight fixed on the middle visible row and scrolls the text under it by
     * frameCount. Rows from -half to count are drawn so that rows beyond the clip are already in
     * place while the list slides.
     */
    private void drawScrollList(Graphics g, String[] items, int top, int count, int selected, int upDir, int nextStrIdx) {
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
        g.setClip(0, top + 5 + 4, 240, count * 20);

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

            this.textRenderer.drawString(g, items[item], 0, this.frameCount + top + row * 20 + 5 + 4, 320, 1, 3);
        }

        // Mode 1 slides the text down 10 pixels per call and steps lastCursor back one item every
        // 20 pixels; mode 2 does the reverse.
        if (this.menuMode == 1) {
            this.frameCount += 10;
            if (this.frameCount >= 20) {
                this.lastCursor = (byte)(this.lastCursor - 1 >= 0 ? this.lastCursor - 1 : this.cursorCount - 1);
                this.frameCount = 0;
                if (this.lastCursor == this.cursorIndex) {
                    this.menuMode = 0;
                }
            }
        } else if (this.menuMode == 2) {
            this.frameCount += -10;
            if (this.frameCount <= -20) {
                this.lastCursor = (byte)(this.lastCursor + 1 < this.cursorCount ? this.lastCursor + 1 : 0);
                this.frameCount = 0;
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
     * Draws up to 11 rows, 15 pixels apart, from y 35. The first limit text lines are skipped to
     * scroll the page. Command lines are read even while text is skipped, so font, alignment,
     * colour and indent carry into the first visible row.
     */
    private void drawMarkupText(Graphics graphics, String[] strings, int start, int offset, int maxLines, int limit) {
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
                if (skipped > limit - 1) {
                    int icon = Integer.parseInt(strings[index].substring(3, 5));
                    GameCanvas.drawTile(graphics, helpImage, icon % 7 << 4, icon / 7 << 4, 35 + row * 15);
                }
            } else {
                // Only text lines count toward limit; command and icon lines never do.
                if (skipped < limit) {
                    ++skipped;
                } else {
                    if (strings[index].startsWith("SSS")) {
                        scrolling = true;
                    }

                    graphics.setColor(color);
                    if (scrolling) {
                        scrolling = false;
                        // An SSS line is drawn without its three-letter prefix, clipped to 313
                        // pixels and scrolled by elapsedTicks; the flag is cleared at once, so it
                        // affects only that line.
                        this.textRenderer.drawClipped(graphics, strings[index].substring(3, strings[index].length()), 7, 35 + row * 15, 313, align, fontId, this.elapsedTicks, 30);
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

        animating = index < strings.length;
        graphics.setClip(0, 0, 320, 240);
        // Both arrows blink: they are hidden whenever blinkTick is a multiple of 12.
        if (this.itemOffset > 0 && this.blinkTick % 12 != 0) {
            GameCanvas.drawArrow(graphics, 156, 27, 0, 5, 16772938);
        }

        if (animating && this.blinkTick % 12 != 0) {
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
        // This increment is what advances elapsedTicks each frame, so the title and any SSS lines
        // scroll only while a header is being drawn.
        this.textRenderer.drawClipped(g, title, 2, 3, 316, 1, 0, this.elapsedTicks += 4, 30);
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
        this.drawLine(g, portraitBottom + gap + 20 + gap, value);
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

        // currentRow picks which bootText row supplies the two choices, held at positions 4 and 5.
        String[] options = new String[]{this.bootText[this.currentRow][4], this.bootText[this.currentRow][5]};

        // Passes lastCursor as the selected row, so the highlight follows the slide animation
        // rather than jumping straight to cursorIndex.
        this.drawMenuList(g, options, gap + 23 + lineCount * 15 + gap + 2, 2, this.lastCursor, 20, 3);
    }
}

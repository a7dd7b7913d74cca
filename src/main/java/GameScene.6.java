/*
 * Draws parts of a 320-pixel-wide game screen on a MIDP Canvas: a one- or two-row header with
 * counters and icons, a framed playing field, the visible background cells and a row of slot
 * objects. It also changes an object's kind through a lookup table. The static arrays objects,
 * cellTable, gameState and counters hold shared state that the drawing methods only read. While
 * drawing, only the cursorX/cursorY blink timer changes. Many calls narrow the clip, so the code
 * often resets it to the full 320x240 screen before the next drawing step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends Canvas {

    /**
     * Ten rows of four kind values.
     */
    private static byte[] blockKinds = {
        0, 2, 0, 3,
        1, 0, 0, 0,
        3, 0, 0, 1,
        2, 0, 0, 0,
        3, 0, 1, 2, 
        0, 2, 3, 2, 
        1, 0, 2, 1, 
        0, 0, 0, 0, 
        2, 1, 0, 0, 
        0, 3, 0, 0, 
    };

    private BitmapFont textRenderer; 
    private static Image[] bgImages;
    private Image[] panelImages;
    private Image[] borderImages;
    private Image backgroundOverlay;
    private String[] texts;
    private static StringBuffer numberBuffer;
    private byte actionState; 
    /**
     * Only its parity is read here: on odd values a blinking icon and count are visible.
     */
    private int blinkTick; 
    private byte charOffset = 0; 
    private int cursorX;
    private int cursorY;
    /**
     * Each row is one object: index 0 is its kind, 1 and 2 its pixel position, and 6 a value that
     * drawSlots shows multiplied by 100.
     */
    private static short[][] objects; 
    /**
     * Indexed by kind. Column 10 holds a flag bit 0x10 and column 3 a value that must match
     * between old and new kinds.
     */
    private static byte[][] cellTable; 
    private static byte[] gameState; 
    private static int[] counters; 
    
    private byte[][] cellList; 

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

        drawLine(graphics, 176, texts[41]);

        for (int i = 1; i <= 3; i++) {
            if (objects[i][0] != 1) {
                if (objects[i][6] == 0) {
                    drawTile(1, 16, 16, objects[i][1] + 8, objects[i][2] + 8 + 4, 156 + charOffset, true, 0, 0);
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
            textRenderer.drawString(graphics, "" + counters[10], 146, 3, 320, 8, 0);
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
            textRenderer.drawString(graphics, "" + counters[14], 316, 24, 320, 8, 0);

            // Values above 16 are capped so the bar width 64 - 4h never goes negative. h=0 fills
            // x=5 for 64 pixels, and h=16 fills nothing.
            byte heightVisual = gameState[29];
            if (heightVisual >= 17) heightVisual = 16;
            graphics.fillRect((heightVisual << 2) + 3 + 2, 26, 64 - (heightVisual << 2), 12);
            drawTile(1, 16, 16, 80, 3, 111, false, 40, 0);
        }
        
        // Blink the icon and count for a while after the count rises
        if (cursorY < gameState[21]) {
            // The blink lasts 20 calls of this method. A falling count does not restart it,
            // because cursorY only tracks rises.
            cursorX = 20;
            cursorY = gameState[21];
        }

        if (cursorX > 0) cursorX--;
        if (cursorX <= 0 || ((blinkTick % 2) != 0)) {
            drawTile(1, 16, 16, 3, 3, 156 + charOffset, false, 0, 0);
        }
        
        graphics.setClip(0, 0, 320, 240);
        if (cursorX <= 0 || ((blinkTick % 2) != 0)) {
            // A negative count is shown as 0.
            textRenderer.drawString(graphics, "*" + (gameState[21] >= 0 ? gameState[21] : 0), 23, 3, 320, 4, 0);
        }
        
        textRenderer.drawString(graphics, "" + counters[11], 316, 3, 320, 8, 0);
        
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
            String levelStr = texts[69] + (gameState[17] + 1 < 10 ? " 0" : " ") + (gameState[17] + 1);
            for (int i = 0; i < levelStr.length(); i++) {
                graphics.setColor(0xFFEF4A);
                try {
                    System.out.println(""+levelStr.charAt(i));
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
                graphics.drawImage(bgImages[0], posX - srcX, posY, 20);
            }
        }
    }
    
    private void drawBoardFrame(Graphics graphics) {
        // These are borderImages indices: 3/5 for the top and bottom, 6/7 for the sides.
        int color = 3;
        int side = 6;
        
        // FLASHING LOGIC
        if (counters[10] <= 20) {
            // With counters[10] at 20 or less, the frame flashes as gameState[40] alternates
            // parity. This takes precedence over the gameState[13] check.
            if ((gameState[40] % 2) == 0) { color = 5; side = 7; } 
            else { color = 3; }
        } 
        else if ((gameState[13] == 3) || (gameState[13] == 5)) {
            if (gameState[41] >= 3) {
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

}

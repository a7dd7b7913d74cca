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
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Apart from the images and a few scalars, all game state is held in static arrays, so every
 * instance sees the same level.
 */
public final class GameScene extends Canvas {

    /**
     * Background image number for each of the 40 levels, indexed by gameState[17]; runs of equal
     * values share one image but get different palettes.
     */
    private static byte[] bgIndex = {
        0, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 6, 6,
        6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10,
        11, 11, 11, 11
    };

    /**
     * Palette patch number applied to /1.png for each level; 0 loads the image unpatched.
     */
    private static byte[] blockKinds = {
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

    private GameCanvas imageLoader;
    private SoundPlayer commands;

    /**
     * Step 1 fills slots 0 and 1 from /0.png and /1.png and slot 2 from the sheet chosen by
     * charOffset.
     */
    private static Image[] bgImages;

    private Image[] sprites;
    private Image[] panelImages;
    private Image[] borderImages;
    private Image[] iconImages;

    private Image backgroundImage;
    private Image backgroundOverlay;
    private int fadeLevel = 0;

    private byte phase;
    /**
     * Chooses the /ch<n>.png sheet in step 1, and the values of gameState[23], gameState[25] and
     * counters[14] in step 3.
     */
    private byte charOffset = 0;
    private int cursorY;

    /**
     * One row per object slot, from 0 to 69; column 0 is the kind, where 0 marks a free slot, and
     * columns 1 and 2 are the position. Slot 0 is the player and also serves as a read buffer
     * while /e.eb is parsed.
     */
    private static short[][] objects;
    private static byte[][] cellTable;
    private static byte[] moveTable;
    /**
     * Holds 720 tile bytes, stored as 24 columns of 30 tiles each, so a tile's index is
     * column*30+row. Bytes 720 and 721 hold the halved start position, and the stage file supplies
     * 5 trailer bytes in all.
     */
    private static byte[] mapCells;
    /**
     * Stays null until step 2 copies this level's record from /i.eb. After that, both the trailer
     * read and the index read are skipped.
     */
    private static byte[] collisionMap;
    private static byte[] gameState;
    private static int[] counters;

    private static long[] flagBits;
    private static short[][] animFrames;
    private static short[][] portalOffsets;

    private int bonus2 = 0;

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
                if (gameState[14] == 0 && gameState[17] == 39) {
                    gameState[13] = 2;
                } else {
                    gameState[13] = 1;
                }
                setPendingMove((byte) -1, (byte) -1);
                break;

            case 1:
                // The next step is recorded before loading, so the catch below can override it
                // with 0 and restart the sequence.
                gameState[12] = 2;

                try {
                    // The old sheets are released and collected before the new ones are created,
                    // which keeps peak memory lower.
                    bgImages[0] = null;
                    bgImages[1] = null;
                    bgImages[2] = null;
                    System.gc();

                    bgImages[2] = Image.createImage("/ch" + charOffset + ".png");

                    // Normal mode patches both sheets per level. Any other mode uses the plain
                    // /1.png and leaves slot 0 empty.
                    if (gameState[14] == 0) {
                        if (blockKinds[gameState[17]] > 0) {
                            bgImages[1] = imageLoader.loadImageWithPatch("/1.png", "/sp" + blockKinds[gameState[17]] + ".plt");
                        } else {
                            bgImages[1] = GameCanvas.loadImage("/1.png");
                        }
                        if (bgPaletteIds[gameState[17]] > 0) {
                            bgImages[0] = imageLoader.loadImageWithPatch("/0.png", "/bp" + bgPaletteIds[gameState[17]] + ".plt");
                        } else {
                            bgImages[0] = GameCanvas.loadImage("/0.png");
                        }
                    } else {
                        bgImages[1] = GameCanvas.loadImage("/1.png");
                        bgImages[0] = null;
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
                                getClass().getResourceAsStream("/st" + (gameState[17] / 4 + 1) + ".m")
                        );

                        // each stage file holds four levels of 725 bytes; skip the earlier ones
                        input.readFully(new byte[725 * (gameState[17] % 4)]);
                        System.gc();

                        for (k = 0; k < 720; k++) {
                            byte readByte = input.readByte();
                            mapCells[k] = readByte;
                        }

                        // When collisionMap is already set, bytes 720 to 724 keep their earlier
                        // values, and step 3 reads the start position from them.
                        if (collisionMap == null) {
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
                        for (int j = gameState[17]; j > 0 && bgIndex[j] == bgIndex[j - 1]; j--) {
                            k++;
                        }
                        if (k > 0) {
                            backgroundImage = imageLoader.loadImageWithPatch(
                                    "/bg" + bgIndex[gameState[17]] + ".png",
                                    "/pl" + bgIndex[gameState[17]] + "" + k + ".plt"
                            );
                        } else {
                            backgroundImage = GameCanvas.loadImage("/bg" + bgIndex[gameState[17]] + ".png");
                        }

                        // The second copy of the same background is tinted with negative colour
                        // offsets.
                        backgroundOverlay = imageLoader.loadTintedImage(
                                "/bg" + bgIndex[gameState[17]] + ".png", -70, -35, -70, true, false
                        );

                    } else {
                        // In the other mode there is no stage file, so the map is generated:
                        // columns 0 and 23 get tile 22 and every other column gets 26 or 32,
                        // depending on gameState[44]. tileAt treats 32 as empty.
                        for (k = 0; k < 24; k++) {
                            for (int j = 0; j < 30; j++) {
                                int m;
                                if (k == 0 || k == 23) {
                                    m = 22;
                                } else if (gameState[44] == 1) {
                                    m = 26;
                                } else {
                                    m = 32;
                                }
                                mapCells[k * 30 + j] = (byte)m;
                            }
                        }

                        // The fixed start is stored halved and doubled in step 3, which gives
                        // pixel position (104, 152).
                        mapCells[720] = 52;
                        mapCells[721] = 76;

                        // The background is taken from the level number. For example,
                        // gameState[17] = 29 gives (30/10)%12 = 3 and loads /bg3.png.
                        k = ((gameState[17] + 1) / 10) % 12;
                        backgroundImage = GameCanvas.loadImage("/bg" + k + ".png");

                        backgroundOverlay = imageLoader.loadTintedImage(
                                "/bg" + k + ".png", -70, -35, -70, true, false
                        );
                    }

                    System.gc();

                    if (gameState[44] == 0) {
                        buildCellList();
                    }

                    // Frees slots 1 to 69 by zeroing their kind; slot 0, the player, is left in
                    // place.
                    for (k = 1; k < 70; k++) {
                        objects[k][0] = 0;
                    }
                    gameState[28] = 0;

                    if (gameState[14] == 1) {
                        if (gameState[44] == 1) {
                            // Adds three objects at x = 32, 96 and 160 with column 6 set to 0, 50
                            // and 100. The loop below then swaps those values between slots 1 and
                            // 3 at random, indexing those slots directly.
                            for (int k2 = 0; k2 < 3; k2++) {
                                int spot = addSprite(32 + (k2 << 6), 48, 1);
                                objects[spot][6] = (short)(k2 * 50);
                            }
                            int k3 = 1;
                            while (k3 <= 3) {
                                for (int j = 1; j <= 3; j++) {
                                    if (k3 != j && randomBelow(2) == 0) {
                                        short s = objects[k3][6];
                                        objects[k3][6] = objects[j][6];
                                        objects[j][6] = (short)s;
                                    }
                                }
                                k3++;
                            }
                        }
                        // Clears the per-level spawn counts that spawnObject checks. The return
                        // then skips /e.eb and /i.eb, so in this mode step 2 ends here.
                        for (k = 0; k < 6; k++) {
                            offsetTable[0][k] = 0;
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
                        if (objects[0][1] == gameState[17] + 1) {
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
                                    objects[slot][4] = (short)(animFrames[objects[slot][5]].length / 2 - 1);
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
                    if (collisionMap == null) {
                        // copy this level's record out of the index file
                        ByteArrayOutputStream stream = new ByteArrayOutputStream(1);
                        input = new DataInputStream(getClass().getResourceAsStream("/i.eb"));
                        int levelCount = 0;

                        int j2;
                        while ((j2 = input.read()) != -1) {
                            if (j2 == 0) {
                                if (levelCount == gameState[17]) {
                                    stream.write(3);
                                    stream.write(input.read());
                                    while ((j2 = input.read()) != 0 && j2 != -1) {
                                        stream.write(j2);
                                        stream.write(input.read());
                                    }
                                    break;
                                }
                                levelCount++;
                            }
                            input.read();
                        }

                        collisionMap = stream.toByteArray();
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
                gameState[22] = 0;

                // gameState[23] gets a fixed value per character: 0, 36, 79 or 95.
                if (charOffset == 3) {
                    gameState[23] = 95;
                } else if (charOffset == 2) {
                    gameState[23] = 79;
                } else if (charOffset == 1) {
                    gameState[23] = 36;
                } else {
                    gameState[23] = 0;
                }

                gameState[24] = 0;

                // In normal mode, only character 1 gets 2. In the other mode, every character
                // except 0 gets 2.
                if (gameState[14] == 0) {
                    if (charOffset == 1) {
                        gameState[25] = 2;
                    } else {
                        gameState[25] = 1;
                    }
                } else {
                    if (charOffset != 0) {
                        gameState[25] = 2;
                    } else {
                        gameState[25] = 1;
                    }
                }

                gameState[26] = 0;
                gameState[27] = 0;
                gameState[31] = 0;
                gameState[29] = 0;
                gameState[38] = 0;
                gameState[39] = 0;

                gameState[30] = 0;
                gameState[37] = 0;

                gameState[32] = 0;
                gameState[33] = 0;
                bonus2 = 0;
                gameState[35] = 0;
                gameState[36] = 0;

                gameState[37] = 0;

                // In normal mode, byte 1 of the level record is read as unsigned; for example, -6
                // becomes 250. The other mode always uses 100.
                if (gameState[14] == 0) {
                    collisionMap[0] = 3;
                    counters[10] = collisionMap[1];
                    if (counters[10] < 0) {
                        counters[10] += 256;
                    }
                } else {
                    counters[10] = 100;
                }

                gameState[40] = 0;
                gameState[19] = 0;
                gameState[41] = 1;
                gameState[42] = 0;
                counters[14] = GameCanvas.getInt(5 + charOffset);
                gameState[46] = gameState[17];

                gameState[4] = 1;
                // cursorY starts at gameState[21], the value that raiseDifficulty increases.
                cursorY = gameState[21];
                setPendingMove((byte) -1, (byte) 4);

                // All sound is stopped and the thread pauses 600 ms before play starts; an
                // interruption just ends the pause early.
                commands.stopAll();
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
     * example, 65000 sets the threshold to 80000. Each call raises the level by at most one step,
     * however many thresholds were passed.
     */
    private static void raiseDifficulty() {
        if (counters[11] >= counters[13]) {
            gameState[21]++;

            if (gameState[21] > 9) {
                gameState[21] = 9;
            }

            if (counters[11] < 50000) {
                counters[13] = 50000;
            } else if (counters[11] < 80000) {
                counters[13] = 80000;
            } else if (counters[11] < 120000) {
                counters[13] = 120000;
            } else if (counters[11] < 160000) {
                counters[13] = 160000;
            } else if (counters[11] < 200000) {
                counters[13] = 200000;
            } else if (counters[11] < 300000) {
                counters[13] = 300000;
            } else if (counters[11] < 400000) {
                counters[13] = 400000;
            } else if (counters[11] < 600000) {
                counters[13] = 600000;
            } else if (counters[11] < 800000) {
                counters[13] = 800000;
            } else if (counters[11] < 999999) {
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
        int aX2;
        int aY2;

        if (a == 0) {
            aX1 = objects[a][1] + 8;
            aY1 = objects[a][2] + 16;
            aX2 = 16;
            aY2 = 16;
        } else {
            aX1 = objects[a][1] + (cellTable[aKind][4] / 16 << 1);
            aY1 = objects[a][2] + (cellTable[aKind][5] / 16 << 1);
            aX2 = cellTable[aKind][4] - (cellTable[aKind][4] / 16 << 1 << 1);

            // These kinds use a fixed 4-pixel inset. Their height runs from y+4 down to the end y
            // in column 4, except kinds 128 and 129, which test one 16-pixel segment at a time.
            if (aKind == 51 || aKind == 56 || aKind == 57 || aKind == 58
                    || (aKind >= 128 && aKind <= 131)) {
                aX1 = objects[a][1] + 4;
                aY1 = objects[a][2] + 4;
                aX2 = cellTable[aKind][4] - 4;
                if (aKind == 128 || aKind == 129) {
                    aY2 = 16;
                } else {
                    aY2 = objects[a][4] - (objects[a][2] + 4);
                }
            } else if (aKind >= 52 && aKind <= 55) {
                aY2 = (cellTable[aKind][5] << 1) - (cellTable[aKind][5] / 16 << 1 << 1);
            } else {
                aY2 = cellTable[aKind][5] - (cellTable[aKind][5] / 16 << 1 << 1);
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
        int bX2 = cellTable[bKind][4] - (bPad << 1);
        int bY2 = cellTable[bKind][5] - (bPad << 1);

        if (aX1 + aX2 > bX1 && aX1 < bX1 + bX2
                && aY1 + aY2 > bY1 && aY1 < bY1 + bY2) {
            return 1;
        }

        // diagonal objects are tested in 16-pixel steps down to their end point
        if (aKind == 128 || aKind == 129) {
            // Each 16-pixel step down moves x by +8 for kind 128 and by -8 for kind 129. The last
            // segment is clamped so that it ends at column 4 and is tested once before the loop
            // stops.
            int yDir = 0;
            if (aKind == 128) {
                yDir = 8;
            } else if (aKind == 129) {
                yDir = -8;
            }

            boolean overflow = false;
            while (true) {
                if (aY1 + 16 >= objects[a][4]) {
                    aY1 = objects[a][4] - 16;
                    overflow = true;
                }

                if (aX1 + aX2 > bX1 && aX1 < bX1 + bX2
                        && aY1 + aY2 > bY1 && aY1 < bY1 + bY2) {
                    return 1;
                }

                aY1 += 16;
                aX1 += yDir;
                if (overflow) break;
            }
        }

        return 0;
    }

    /**
     * Returns 0 outside the 192x240 area and for empty cells (negative values or 32), 1 for cells
     * 33 to 42, and the moveTable value otherwise. For example, (100, 50) reads column 12, row 6,
     * at index 366.
     */
    private static int tileAt(int worldX, int worldY) {
        if (worldY < 0 || worldY >= 240 || worldX < 0 || worldX >= 192) {
            return 0;
        }
        int col = worldX / 8;
        int row = worldY / 8;
        byte cell = mapCells[col * 30 + row];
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
    private int countHits(int tileKind, int startPos, int baseX, int depthA, int depthB,
                          int extent, int direction) {
        byte cellW = cellTable[tileKind][4];
        byte cellH = cellTable[tileKind][5];
        int hits = 0;

        int total = extent;
        if (total < 0) {
            total = -total;
        }

        // For these kinds the box is treated as 4 pixels wide on the axis taken from column 4.
        if (tileKind == 51 || tileKind == 56 || tileKind == 128 || tileKind == 129) {
            cellW = 4;
        }

        // Directions 0 and 1 move along the second tileAt coordinate: 0 starts at the far edge and
        // counts back, 1 starts at depthA and counts forward. Each step samples both edges on the
        // first coordinate, inset by depthB, plus every 8 pixels in between.
        if (direction <= 1) {
            for (int progress = 0; progress <= total; progress += 8) {
                int checkX;

                if (direction == 0) {
                    checkX = cellW - depthA - progress;
                } else {
                    checkX = depthA + progress;
                }

                if (tileAt(baseX + depthB, startPos + checkX) == 1) {
                    hits = progress / 8 + 1;
                }
                if (tileAt(baseX + cellH - 1 - depthB, startPos + checkX) == 1) {
                    hits = progress / 8 + 1;
                }

                int y = 8;
                while (y < cellH - 8) {
                    if (tileAt(baseX + y, startPos + checkX) == 1) {
                        hits = progress / 8 + 1;
                    }
                    y += 8;
                }
                // After the loop, y >= cellH-8, so this is true only when y equals cellH-8; it
                // adds a sample one pixel inside that point. For example, cellH = 24 ends the loop
                // at y = 16 and then samples 15.
                if (y <= cellH - 8
                        && tileAt(baseX + cellH - 8 - 1, startPos + checkX) == 1) {
                    hits = progress / 8 + 1;
                }
            }

        } else {
            int rIdx;

            // Directions 3 and 4 start at the far edge on the first coordinate and count back; the
            // other directions start at depthB and count forward.
            for (int progress = 0; progress <= total; progress += 8) {
                if (direction == 3 || direction == 4) {
                    rIdx = cellH - depthB - progress;
                } else {
                    rIdx = depthB + progress;
                }

                // Direction 4 with gameState[27] at 0 samples only interior points. A tile of
                // value 2 also counts there, but only when the tile 8 pixels lower on the first
                // coordinate is 0.
                if (direction == 4 && gameState[27] == 0) {
                    for (int y = 8; y <= cellW - 8; y += 8) {
                        int hitVal;
                        if ((hitVal = tileAt(baseX + rIdx, startPos + y)) == 1
                                || (hitVal == 2
                                    && tileAt(baseX + rIdx - 8, startPos + y) == 0)) {
                            hits = progress / 8 + 1;
                        }
                    }
                } else {
                    if (tileAt(baseX + rIdx, startPos + depthA) == 1) {
                        hits = progress / 8 + 1;
                    }
                    if (tileAt(baseX + rIdx, startPos + cellW - 1 - depthA) == 1) {
                        hits = progress / 8 + 1;
                    }

                    int y = 8;
                    while (y < cellW - 8) {
                        if (tileAt(baseX + rIdx, startPos + y) == 1) {
                            hits = progress / 8 + 1;
                        }
                        y += 8;
                    }
                    if (y <= cellW - 8
                            && tileAt(baseX + rIdx, startPos + cellW - 8 - 1) == 1) {
                        hits = progress / 8 + 1;
                    }
                }
            }
        }

        return hits;
    }

    /**
     * Picks a random pattern from 0 to 9. For each pattern from 0 to 5, offsetTable row 0 counts
     * spawns on this level and row stage+1 holds the cap: a cap of 0 means no limit, and a cap of
     * -1 or a reached cap switches to one of patterns 6 to 9. The count goes up when the check
     * passes, even if the spawn is rejected later.
     */
    private void spawnObject(int forcePattern) {
        int patternIdx = randomBelow(10);

        if (patternIdx < 6) {
            int stage = (gameState[17] + 1) / 10;
            if (offsetTable[stage + 1][patternIdx] == 0
                    || offsetTable[0][patternIdx] < offsetTable[stage + 1][patternIdx]) {
                offsetTable[0][patternIdx]++;
            } else if (offsetTable[stage + 1][patternIdx] == -1
                    || offsetTable[0][patternIdx] >= offsetTable[stage + 1][patternIdx]) {
                patternIdx = randomBelow(4) + 6;
            }
        }

        // Maps the pattern to a base kind. The kind actually spawned is either the base or the
        // base plus 1, chosen at random below.
        int cell;
        if (patternIdx == 0) {
            cell = 1;
        } else if (patternIdx == 1) {
            cell = 3;
        } else if (patternIdx == 2) {
            cell = 5;
        } else if (patternIdx == 3) {
            cell = 11;
        } else if (patternIdx == 4) {
            cell = 41;
        } else if (patternIdx == 5) {
            cell = 29;
        } else if (patternIdx == 6) {
            cell = 7;
        } else if (patternIdx == 7) {
            cell = 13;
        } else if (patternIdx == 8) {
            cell = 45;
        } else {
            cell = 33;
        }

        // A non-zero argument always spawns kind 21 or 22 at pattern 2's x offset, and it bypasses
        // the budget check.
        if (forcePattern != 0) {
            patternIdx = 2;
            cell = 21;
        }

        int col;
        if (patternIdx == 0) {
            col = 0;
        } else if (patternIdx == 1) {
            col = 4;
        } else if (patternIdx >= 2 && patternIdx <= 5) {
            col = 6;
        } else if (patternIdx == 8 || patternIdx == 9) {
            col = 6;
        } else {
            col = 4;
        }

        // x is a small offset plus one of five lanes 24 pixels apart. For example, pattern 1 in
        // lane 3 gives 4+72 = 76.
        col += randomBelow(5) * 24;

        // The new total adds a weight by width, as the loader does. It must stay at or below 24 +
        // 4*stage; level 25, for example, is stage 2 and allows 32.
        int maxHeat = gameState[28];
        if (cell == 21) {
            maxHeat += 15;
        } else if (cellTable[cell][4] == 48) {
            maxHeat += 31;
        } else if (cellTable[cell][4] == 32) {
            maxHeat += 15;
        } else if (cellTable[cell][4] == 24) {
            maxHeat += 7;
        } else if (cellTable[cell][4] == 16) {
            maxHeat += 3;
        }

        int pattern = cell + randomBelow(2);
        // The object is placed just above the top edge, at minus its own height.
        int spotIdx = addSprite(col, -cellTable[pattern][5], pattern);

        // A failed slot (negative), a slot at 58 or above, or an exceeded budget without forcing
        // cancels the spawn, and a slot that was already taken is released again.
        if (spotIdx < 0 || spotIdx >= 58 || !(maxHeat <= 24 + ((gameState[17] + 1) / 10 << 2) || forcePattern != 0)) {
            if (spotIdx >= 0) {
                removeSprite(spotIdx);
            }
            return;
        }

        // Kinds 1 to 26 get the same animation setup as loaded objects. Column 6 is set to 1 for
        // kinds 7, 8, 13 and 14 and to 5 for kinds 21 and 22.
        if (pattern >= 1 && pattern <= 26) {
            objects[spotIdx][5] = 1;
            objects[spotIdx][4] = (short)(animFrames[objects[spotIdx][5]].length / 2 - 1);
            objects[spotIdx][3] = objects[spotIdx][2];

            if (pattern == 7 || pattern == 8 || pattern == 13 || pattern == 14) {
                objects[spotIdx][6] = 1;
            }
            if (pattern == 21 || pattern == 22) {
                objects[spotIdx][6] = 5;
            }
        }

        // The total is stored only after a successful spawn, so a rejected attempt leaves the
        // budget unchanged.
        gameState[28] = (byte)maxHeat;
    }
}

/*
 * Runs one game scene. updatePlayer moves the object in row 0 of objects over a 30-column grid of
 * 8-pixel tiles in mapCells, driven by input flags that takeFlag reports. It switches
 * gameState[27] between 0 (ground), 1 and 2 (climbing), writes the pose into cellTable[0][1], and
 * spawns sprites through addSprite. loadStage does one loading step per call, picked by
 * gameState[12] within the group that gameState[11] and gameState[13] choose, so it must be called
 * again for each later step. moveCursor and resetState keep the menu cursor, and all of these
 * share the static tables that loadStage fills.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScene extends Canvas {

    private static byte[] stageTypes = {0, 2, 0, 3, 1, 0, 0, 0, 3, 0, 0, 1, 2, 0, 0, 0, 3, 0, 1, 2, 0, 2, 3, 2, 1, 0, 2, 1, 0, 0,
            0, 0, 2, 1, 0, 0, 0, 3, 0, 0};
    /**
     * Row 0 is empty and the other ten rows hold two shorts each, so reading cursorPositions[0][0]
     * throws.
     */
    private short[][] cursorPositions = {new short[0], {0, 75}, {56, 99}, {115, 122}, {115, 122}, {123, 130}, {115, 140},
            {136, 168}, {121, 183}, {84, 167}, {0, 110}};

    private GameCanvas imageLoader;

    private BitmapFont textRenderer;

    private SoundPlayer commands;

    private static Image[] bgImages;
    private Image[] sprites;
    private Image[] bubbleImages;
    private Image[] chipImages;
    private Image[] panelImages;
    private Image[] borderImages;
    private Image[] iconImages;
    private Image backImage;

    private String[] texts;

    private boolean connected;

    /**
     * loadStage multiplies this by 10 for the master volume, so the default of 6 gives 60; a saved
     * record overwrites it.
     */
    private byte level = 6;
    private boolean lastChoice;
    private boolean bonusAwarded;
    private byte levelIndex;
    /**
     * Both bytes are always written together by setPendingMove.
     */
    private byte[] pendingMove = new byte[2];

    private byte menuMode;
    private byte cursorIndex;
    private byte lastCursor;
    private byte cursorCount;
    private byte level2;
    private byte score;

    private int frameCount;
    private byte loadPhase;
    private boolean firstRun;
    private byte currentRow;
    private String langCode;
    /**
     * Row 0 is the player: column 1 is x and column 2 is y, both in pixels; updatePlayer also
     * reads column 0 as a type and column 6. The player box is 32 by 32 pixels.
     */
    private static short[][] objects;
    /**
     * loadStage builds this as 132 rows of 11 bytes. Row 0 column 1 holds the player's current
     * pose number, and column 4 of a sprite row is a width used to centre that sprite on the
     * 32-pixel player.
     */
    private static byte[][] cellTable;
    private static byte[] moveTable;
    /**
     * Holds 725 bytes indexed as row * 30 + column, where both come from pixel coordinates divided
     * by 8.
     */
    private static byte[] mapCells;
    private static byte[] collisionMap;
    private static byte[] gameState;
    private static int[] counters;
    private static long[] flagBits;
    private static short[][] animFrames;
    private static short[][] portalOffsets;

    /**
     * Runs one frame of player movement, in order: an early exit on flag 21, spawning on flag 8,
     * vertical moves on flag 1 or 6, then sideways motion whenever gameState[27] is not 2.
     */
    private void updatePlayer() {
        gameState[33] = 0;
        // When flag 21 is set the frame ends here. The method resets the cursor state to 0, queues
        // the move pair (0, 2), stops all sounds, and leaves the player unmoved.
        if (takeFlag(21, true) == 1) {
            gameState[19] = 1;
            gameState[16] = 0;
            resetState(0);
            setPendingMove((byte) 0, (byte) 2);
            commands.stopAll();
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
                if (gameState[27] != 2) {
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
                    sendKey(-1, 1);
                }
            }
        }
        if (takeFlag(1, false) == 1) {
            // Climbing up. Pose 7 moves up a whole 16 pixels, but only if countHits reports
            // nothing in the 16-pixel band above.
            if (gameState[27] == 2) {

                if (cellTable[0][1] == 7) {
                    if (countHits(0, objects[0][1], objects[0][2] - 16, 8, 2, 16, 2) == 0) {
                        objects[0][2] -= 16;
                        cellTable[0][1] = 2;
                        gameState[27] = 0;
                    }
                } else {
                    int pos;
                    // Otherwise the player moves up 12 pixels. If countHits returns a position,
                    // the row it names is found (cell + 8 * (pos - 1)), and the player's top is
                    // put just below that row unless the tile there is 20 or 21. Example: with y
                    // 100 and pos 1, row is 12 and y becomes 104.
                    int cell = objects[0][2] - 12;
                    objects[0][2] = (short) cell;

                    cellTable[0][1] = 5;

                    if ((pos = countHits(0, objects[0][1], objects[0][2], 12, 0, 12, 2)) != 0) {
                        cell += 8 * (pos - 1);
                        int row = cell / 8;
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
            } else if (gameState[27] == 0) {
                // look for a ladder tile across the player's width; row becomes 1 once one is found
                int hit = 0;
                // row is really a horizontal offset of 8, 16 or 24 pixels. It is set to 1 only as
                // a found marker, which the offsets themselves can never equal.
                int row = 8;
                do {
                    if (row <= 24) {
                        if ((hit = mapCells[(objects[0][2] + 8) / 8 * 30 + (objects[0][1] + row) / 8]) == 18 || hit == 19) {
                            // Snaps x to the tile's left edge, then moves left 8 pixels for tile
                            // 18 or 16 pixels for tile 19. Example: x 37 with offset 8 gives 40,
                            // so x becomes 32 or 24.
                            objects[0][1] = (short) ((objects[0][1] + row) / 8 * 8);
                            if (hit == 18) {
                                objects[0][1] = (short) (objects[0][1] - 8);
                            } else {
                                objects[0][1] = (short) (objects[0][1] - 16);
                            }
                            row = 1;
                            break;
                        }
                        row += 8;
                    } else {
                        break;
                    }
                } while (true);
                if (row == 1) {
                    cellTable[0][1] = 6;
                    gameState[27] = 2;
                    gameState[32] = 0;
                    gameState[33] = 0;
                }
            }
        } else if (takeFlag(6, false) == 1) {
            // Climbing down moves 12 pixels. A hit from countHits in direction 3 sets the feet on
            // the tile edge (y + 32 - 8 * (pos - 1), rounded down) so that, for example, y 112
            // with pos 1 stays 112. Otherwise a 0 from tileAt at y + 16 snaps the player. Either
            // way the player returns to ground state with pose 2.
            if (gameState[27] == 2) {
                int res;
                objects[0][2] = (short) (objects[0][2] + 12);
                cellTable[0][1] = 5;
                res = 0;
                int pos1;
                if ((pos1 = countHits(0, objects[0][1], objects[0][2], 12, 0, 12, 3)) != 0) {
                    int cell = objects[0][2] + 32 - 8 * (pos1 - 1);
                    objects[0][2] = (short) ((((cell) / 8 * 8) - 32));
                    res = 1;
                }
                if (res == 0 && tileAt(objects[0][2] + 32 - 16, objects[0][1] + 8) == 0) {
                    objects[0][2] = (short) ((((objects[0][2] + 32 - 16) + 8) / 8 * 8 - 32));
                    res = 1;
                }
                if (res == 1) {
                    cellTable[0][1] = 2;
                    gameState[27] = 0;
                }
            } else if (gameState[27] == 0) {
                if (cellTable[0][1] != 7) {
                    int res = 0;
                    for (int row1 = 8; row1 <= 24; row1 += 8) {
                        int hit1;
                        if ((hit1 = mapCells[(objects[0][2] + 32) / 8 * 30 + (objects[0][1] + row1) / 8]) >= 18 && hit1 <= 21) {
                            objects[0][1] = (short) ((objects[0][1] + row1) / 8 * 8);
                            if (hit1 == 18 || hit1 == 20) {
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
                        gameState[27] = 2;
                        gameState[32] = 0;
                    }
                } else {
                    // From pose 7 on the ground, each further press moves 8 more pixels down and
                    // gives pose 6.
                    objects[0][2] += 8;
                    cellTable[0][1] = 6;
                }
            }
        } else if (gameState[27] == 2) {
            if (cellTable[0][1] != 7) {
                cellTable[0][1] = 6;
            }
            // Flag 2 or 5 leaves the climb into state 1 rather than 0, so the sideways code below
            // runs in this same call.
            if (takeFlag(2, false) == 1 || takeFlag(5, false) == 1) {
                gameState[27] = 1;
            }
        }

        if (gameState[27] != 2) {
            if (gameState[33] >= 0 && takeFlag(2, false) != 1) {
                if (gameState[33] <= 0 && takeFlag(5, false) != 1) {
                    int res = 0;
                    // Checks the three tiles under the feet at x + 8, x + 16 and x + 24 for tile
                    // 24 or 25.
                    for (int row2 = 1; row2 <= 3; row2++) {
                        byte tile = mapCells[(objects[0][2] + 32) / 8 * 30 + (objects[0][1] + (row2 << 3)) / 8];
                        if (tile == 24 || tile == 25) {
                            res = 1;
                        }
                    }
                    // On those tiles, with earlier movement in gameState[32], gameState[33] gets 3
                    // or -3 in that movement's direction, except when gameState[23] is 38.
                    // Otherwise pose 2 is set only when gameState[26] is 0.
                    if (res == 1 && gameState[27] == 0 && gameState[32] != 0 && gameState[23] != 38) {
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
                        if (gameState[22] == 0) {

                            if (gameState[32] == 0) {
                                val = 4;
                            } else {
                                val = 12;
                            }

                            gameState[32] = 1;
                            gameState[33] = 0;

                        } else {
                            gameState[22] = 0;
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

                    if (res != 0 && gameState[27] == 0) {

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
                    if (gameState[22] == 1) {

                        if (gameState[32] == 0) {
                            val = 4;
                        } else {
                            val = 12;
                        }

                        gameState[32] = -1;
                        gameState[33] = 0;

                    } else {
                        gameState[22] = 1;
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

                if (res != 0 && gameState[27] == 0) {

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
     * Clears every bit of flagBits[0] and puts the cursor, last cursor and level index on
     * typeList, cut to a byte. It also zeros menuMode and frameCount.
     */
    private void resetState(int typeList) {
        flagBits[0] = 0L;

        cursorIndex = (byte) (typeList);
        lastCursor = (byte) (typeList);
        levelIndex = (byte) (typeList);
        menuMode = 0;
        frameCount = 0;
    }

    private void setPendingMove(byte value1, byte value2) {
        pendingMove[0] = value1;
        pendingMove[1] = value2;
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
                        commands = new SoundPlayer();
                        // These five arrays run in parallel, one entry per sound number, so all
                        // must keep the same length of 15 entries.
                        byte[] chid = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1};
                        byte[] count = {0, 0, 0, 0, 0, 0, 0, 1, 3, 3, 3, 3, 3, 3, 2};
                        byte[] fileNo = {0, 1, 2, 3, 4, 5, 6, -1, 8, 9, 10, 11, 12, 13, -1};
                        byte[] loop = {-1, -1, -1, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                        byte[] vol = {100, 100, 100, 100, 100, 100, 100, 80, 80, 80, 80, 80, 80, 80, 80};
                        commands.setSoundData(chid, fileNo, count, loop);
                        commands.setVolumes(vol);
                        commands.setMasterVolume((byte) (level * 10));
                        break;
                    case 2:
                        String filename = "/jmp.dat";
                        try {
                            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));
                            byte size;
                            animFrames = new short[size = dis.readByte()][1];
                            for (int i = 0; i < size; i++) {
                                byte n = dis.readByte();
                                if (i >= 1 && i <= 8) {
                                    animFrames[i] = new short[n << 1];
                                } else {
                                    animFrames[i] = new short[n];
                                }
                                for (int ii = 0; ii < n; ii++) {
                                    animFrames[i][ii] = (short) (dis.readByte() << 1);
                                }
                                // tables 1..8 are followed by their own mirror image
                                if (i >= 1 && i <= 8) {
                                    for (int ii = 0; ii < n; ii++) {
                                        // Mirrors the first half backwards: n 3 with values a, b,
                                        // c becomes a, b, c, c, b, a.
                                        animFrames[i][n + ii] = animFrames[i][n - ii - 1];
                                    }
                                }
                            }
                            dis.close();
                            byte size2;
                            // Read as a count byte, then two bytes per entry, each doubled.
                            portalOffsets = new short[size2 = (dis = new DataInputStream(getClass().getResourceAsStream("/e_pos.dat"))).readByte()][2];
                            for (int i2 = 0; i2 < size2; i2++) {
                                for (int j2 = 0; j2 < 2; j2++) {
                                    portalOffsets[i2][j2] = (short) (dis.readByte() << 1);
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
                            // On a first run fonts and icons are not loaded; instead currentRow is
                            // stored as int 0 of record store 0 and saved under "lang".
                            GameCanvas.setInt(0, 0, currentRow);
                            GameCanvas.saveRecords(0, "lang");
                        }
                        break;
                    case 5:
                        // A stored "pang3" record supplies, in its slots: flag 0, the byte level,
                        // flag 2, gameState[18] and counters[11]. The master volume is then
                        // reapplied from the loaded level. Without a record, defaults are created
                        // and saved at once.
                        if (GameCanvas.loadRecords(1, "pang3")) {
                            connected = GameCanvas.getFlag(0);
                            level = GameCanvas.getByte(1, 1);
                            bonusAwarded = GameCanvas.getFlag(2);
                            gameState[18] = GameCanvas.getByte(1, 3);
                            counters[11] = GameCanvas.getInt(4);
                            commands.setMasterVolume((byte) (level * 10));
                        } else {
                            initSaveData();
                            GameCanvas.saveRecords(1, "pang3");
                        }
                        // lastChoice overrides the saved flag and forces connected to false.
                        if (lastChoice) {
                            connected = false;
                        }
                        if (gameState[13] == 2) {
                            // A positive gameState[18] puts the cursor on 1 rather than 0.
                            resetState(gameState[18] > 0 ? 1 : 0);
                        }
                        System.gc();
                        langCode = GameCanvas.getGameName();
                        GameCanvas.isDisplayEnabled();
                        texts = new String[136];
                        // Loads 136 strings for the row in currentRow. texts[69] is measured just
                        // below, so this must run first.
                        imageLoader.readStrings(texts, "text", 5, currentRow, 136,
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
                        bgImages[0] = null;
                        bgImages[1] = null;
                        bgImages[2] = null;
                        borderImages = null;
                        System.gc();
                        break;
                    case 1:
                        sprites = new Image[6];
                        for (int i = 0; i < 6; i++) {
                            sprites[i] = GameCanvas.loadImage("/ts" + i + ".png");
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
                loadPhase = 3;
                switch (gameState[12]) {
                    case 0:
                        cellTable = null;
                        moveTable = null;
                        mapCells = null;
                        collisionMap = null;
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
                        backImage = null;
                        sprites = null;
                        System.gc();
                        borderImages = new Image[8];
                        for (int i = 0; i < 8; i++) {
                            borderImages[i] = GameCanvas.loadImage("/h" + i + ".png");
                        }
                        flagBits[0] = 0L;
                        if (gameState[14] == 0) {
                            // counters[11] is reloaded from int slot 4 only when gameState[14] is
                            // 0; otherwise it keeps its current value.
                            counters[11] = GameCanvas.getInt(4);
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
}

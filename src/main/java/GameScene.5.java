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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose shown logic is the per-object update; the static arrays below are shared by every
 * instance.
 */
public final class GameScene extends Canvas {
    private static byte[] BLOCK_KIND_TILES = {
        0, 2, 0, 3, 1,
        0, 0, 0, 3, 0,
        0, 1, 2, 0, 0,
        0, 3, 0, 1, 2,
        0, 2, 3, 2, 1,
        0, 2, 1, 0, 0,
        0, 0, 2, 1, 0,
        0, 0, 3, 0, 0
    };

    private static byte[][] FRAME_OFFSET_TABLES = {
        {0, 0},
        {4, 3},
        {6, 5},
        {8, 7},
        {10, 9},
        {14, 13},
        {16, 15},
        {44, 31},
        {32, 43},
        {48, 35},
        {36, 47},
        {14, 14, 14},
        {13, 13, 13},
        {16, 10, 16, 10},
        {9, 15, 9, 15}
    };

    /**
     * Object kinds are values of objects[i][0] and also row indexes into cellTable. Kinds 1 to 50
     * form a group that is handled apart from all other kinds throughout updateObject.
     */
    private static final int KIND_GATE = 51;
    private static final int KIND_TRAP = 53;
    private static final int KIND_TRAP_HARD = 54;
    private static final int KIND_HAMMER = 56;
    private static final int KIND_KEY = 59;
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
    private static final int STATE_DIFFICULTY = 17;
    private static final int STATE_KEY_COUNT = 21;
    private static final int STATE_COMBO = 22;
    private static final int STATE_COMBO_ACTIVE = 27;
    private static final int STATE_MOVE_BUFF = 31;
    private static final int STATE_COLLECTED = 35;
    private static final int STATE_COLLECTED_TIMER = 36;
    private static final int STATE_RISING_GROUND = 37;
    private static final int STATE_BULLET_BUFF = 38;
    private static final int STATE_COMBO_COUNT = 39;
    private static final int STATE_FREEZE_MODE = 41;
    private static final int STATE_PAUSE_MODE = 44;

    /**
     * Indexes into counters. After every increase the score is clamped to 999999, and it is copied
     * to COUNTER_BEST_SCORE when gameState[14] is 1 and the score is higher.
     */
    private static final int COUNTER_ACTIVITY_ANIM = 10;
    private static final int COUNTER_SCORE = 11;
    private static final int COUNTER_BEST_SCORE = 14;

    private SoundPlayer commands;
    private Image[] sprites;
    private Image[] bubbleImages;
    private Image[] panelImages;
    private Image[] iconImages;

    /**
     * Drawn into directly by the block-break code, using a 320 by 240 clip.
     */
    private static Graphics screenGraphics;
    /**
     * One row per object slot: [0] kind (0 or less is skipped by the hit scan), [1] x, [2] y, [3]
     * frame counter or path base y, [4] path index, [5] hit points, path table or item code
     * depending on kind, and [6] a cooldown that counts down each frame for kinds outside 1 to 50.
     * Hit scans cover slots 69 down to 1, and slot 0 is what pickups and contacts test against.
     */
    private static short[][] objects;
    /**
     * Per-kind rows: [2] and [3] are the x and y steps (or a path table index under flag 0x10),
     * [4] and [5] are width and height, [6] is the frame limit, [7] to [9] are rule numbers for
     * applyCellRule, and [10] holds flag bits. In row 0, [7] and [8] act as once-only latches for
     * special drops.
     */
    private static byte[][] cellTable;
    /**
     * Tile map with 30 cells per row. Values above 32 carry an item and get their shape from
     * neighbourCode, and 32 marks a cleared cell.
     */
    private static byte[] mapCells;
    private static byte[] gameState;
    private static int[] counters;
    /**
     * Step tables, chosen by objects[i][5] or cellTable[kind][3] and walked by objects[i][4].
     */
    private static short[][] animFrames;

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
    private int bonus2 = 0;
    /**
     * When dirtyFlags[0] is true, contact with kinds 1 to 50 does not stop slot 0.
     */
    private boolean[] dirtyFlags = new boolean[1];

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
        short dx = (short)cellTable[kind][2];
        short dy = (short)cellTable[kind][3];
        short width = (short)cellTable[kind][4];
        short height = (short)cellTable[kind][5];
        short flags = (short)cellTable[kind][10];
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
            if(kind == KIND_KEY)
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
                dx = animFrames[cellTable[kind][3] + 1][objects[i][4]];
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
            // Kinds 1 to 50 move only when bonus2 is spent and pause mode isn't 1. While
            // STATE_COLLECTED is above zero, they move only on odd values of gameState[40].
            if(bonus2 <= 0 && gameState[STATE_PAUSE_MODE] != 1 && (gameState[STATE_COLLECTED] <= 0 || gameState[40] % 2 != 0))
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
            // counters[COUNTER_ACTIVITY_ANIM], and reset it to 1 on a match.
            if(cellTable[kind][6] != 0)
            {
                if(kind >= 72 && kind <= 84)
                {
                    int frame;
                    if((frame = objects[i][3]) < 0)
                        frame += 256;
                    if(counters[COUNTER_ACTIVITY_ANIM] == frame)
                        objects[i][3] = 1;
                } else
                if(objects[i][3] < cellTable[kind][6] && (bonus2 == 0 || kind < 72))
                    objects[i][3]++;
            }
            // bonus2 freezes every kind from 72 upward except 128 to 131.
            if(bonus2 > 0 && kind >= 72 && (kind < 128 || kind > 131))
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
                    int length = animFrames[objects[i][5]].length;
                    int slope = animFrames[objects[i][5]][0] - animFrames[objects[i][5]][1];
                    if(probe < length / 2)
                    {
                        if(probe < 0)
                            y = (short)(baseY + (animFrames[objects[i][5]][0] + probe * slope));
                        else
                            y = (short)(baseY + animFrames[objects[i][5]][probe]);
                    } else
                    if(probe >= length)
                        y = (short)(baseY + (animFrames[objects[i][5]][length - 1] + (probe - length + 1) * slope));
                    else
                        y = (short)(baseY + animFrames[objects[i][5]][probe]);
                    // dy is rebuilt from the new y so that the collision code sees the real step.
                    dy = (short)(y - objects[i][2]);
                    objects[i][4]++;
                } else
                {
                    // Other path kinds add the entry at [4]. The index stops at the last entry,
                    // which then repeats every frame.
                    dy = animFrames[cellTable[kind][3]][objects[i][4]];
                    if(++objects[i][4] >= animFrames[cellTable[kind][3]].length)
                        objects[i][4] = (short)(animFrames[cellTable[kind][3]].length - 1);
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
                                    raiseDifficulty();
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
                                    // Only the last item cell met is dropped, as a KIND_KEY object
                                    // whose [5] is the item code plus 2, passed through
                                    // normalizeTile.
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
                                            objects[hit][5] = normalizeTile((short)(35 + (item - 32 - 1)));
                                        } else
                                        {
                                            hit = addSprite(px - 4, py + (span - 16) / 2, 59);
                                            objects[hit][5] = normalizeTile((short)(35 + (item - 32 - 1)));
                                        }
                                    }
                                    sendKey(-1, 1);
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
                    sendKey(-1, 1);
                    return;
                }
                // Path objects bounce by mirroring the index to length - 1 - (index - 3), which
                // replays the path backward from near where it was.
                if((flags & 0x10) != 0)
                {
                    if(dy < 0)
                    {
                        objects[i][4] = (short)(animFrames[objects[i][5]].length - 1 - (objects[i][4] - 3));
                    } else
                    {
                        // Near the floor, the path restarts at index 2 with a new base so the
                        // table's first entry lands on the current y. Path table 1 is first
                        // swapped for the kind's own table.
                        if(y + height >= 184)
                        {
                            if(objects[i][5] == 1 && objects[i][5] == 1)
                                objects[i][5] = (short)cellTable[kind][3];
                            objects[i][4] = 2;
                            objects[i][3] = (short)(y - animFrames[objects[i][5]][0]);
                        } else
                        {
                            objects[i][4] = (short)(animFrames[objects[i][5]].length - 1 - (objects[i][4] - 3));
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
                        && (objects[other][0] != KIND_KEY || objects[other][5] == 80) && (objects[other][0] < 85 || objects[other][6] <= 0))
                {
                    // Guard and ice objects outside x 0 to 224 are removed here, within the scan.
                    if(kind >= KIND_GUARD_ALT && kind <= KIND_ICE)
                    {
                        if(objects[i][1] < 0 || objects[i][1] > 224)
                            removeSprite(i);
                    }
                    if(collides(i, other) == 1)
                    {
                        short otherKind;
                        // Kinds 1 to 50 and keys lose all hit points on contact, and kinds outside
                        // 102 to 110 lose 4.
                        if((otherKind = objects[other][0]) >= 1 && otherKind <= 50 || otherKind == KIND_KEY)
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
                            // Defeated kinds 1 to 50 go to updateSprite with mode 0 when hit by
                            // kinds 51 to 58 or 128 to 131, and with mode 2 otherwise.
                            if(kind >= 51 && kind <= 58 || kind >= 128 && kind <= 131)
                                updateSprite(other, 0);
                            else
                                updateSprite(other, 2);
                        } else
                        {
                            if(otherKind != KIND_KEY && (otherKind < 85 || otherKind > 87))
                            {
                                // For bonus kinds, the first one defeated while STATE_BULLET_BUFF
                                // is not -1 scores 20 and sets the buff to -1 and the combo to 0.
                                // Each later one raises the combo and scores 40, 80, then 200 from
                                // the third on. One whose [4] is not -1 resets the buff to 0.
                                int points = 100;
                                if(otherKind >= 111 && otherKind <= 115)
                                {
                                    if(gameState[STATE_BULLET_BUFF] != -1)
                                    {
                                        gameState[STATE_BULLET_BUFF] = -1;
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
                                        gameState[STATE_BULLET_BUFF] = 0;
                                }
                                // Kinds 116 to 127 score nothing and are not removed. They are
                                // retyped to 127 or 126, and the scan moves on to the next slot.
                                if(otherKind >= 116 && otherKind <= 127)
                                    points = 0;
                                else
                                    sendKey(-1, 1);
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
                                // Bonus kinds whose [4] is 1 also drop a KIND_KEY item 36 plus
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
                                // KIND_KEY item and score 20000, 10000 or 5000. Kind 87 drops item
                                // 43 only the first time (latched by cellTable[0][8]) and item 39
                                // afterwards.
                                int points;
                                if(otherKind == KIND_KEY)
                                {
                                    points = (gameState[STATE_DIFFICULTY] + 1) * 200;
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
                                sendKey(-1, 1);
                            }
                            removeSprite(other);
                        }
                        // Clamping, difficulty and best-score updates run after every contact,
                        // even one that scores nothing.
                        if(counters[COUNTER_SCORE] > 999999)
                            counters[COUNTER_SCORE] = 999999;
                        raiseDifficulty();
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
        // Keys are picked up by overlap with slot 0. Items 35 to 38 set gameState[23] to the code
        // and gameState[25] to 12, 2, 1 or 1. Items 39 to 42 set the move buff, the collected
        // timer (only if it is not already running), bonus2 and rising ground.
        if(kind == KIND_KEY)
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
                    gameState[STATE_MOVE_BUFF] = 1;
                else
                if(item == 40)
                {
                    if(gameState[STATE_COLLECTED] == 0)
                    {
                        gameState[STATE_COLLECTED] = 47;
                        gameState[STATE_COLLECTED_TIMER] = 1;
                    }
                } else
                if(item == 41)
                    bonus2 = 47;
                else
                if(item == 42)
                    gameState[STATE_RISING_GROUND] = 1;
                int points;
                // Items 80 and 81 score (difficulty + 1) * 200, and others score 100. The tenth
                // item 43 adds 10000 and holds the count at 9, so every later 43 pays again: 9 to
                // 10 gives 10100 points and a label of 101.
                if(item >= 80 && item <= 81)
                {
                    points = (gameState[STATE_DIFFICULTY] + 1) * 200;
                } else
                {
                    points = 100;
                    if(item == 43 && ++gameState[STATE_KEY_COUNT] >= 10)
                    {
                        gameState[STATE_KEY_COUNT] = 9;
                        points += 10000;
                    }
                }
                counters[COUNTER_SCORE] += points;
                int label = addSprite(objects[i][1], objects[i][2], 67);
                objects[label][5] = (short)(points / 100);
                gameState[STATE_VICTORY_FLAG] = 2;
                if(counters[COUNTER_SCORE] > 999999)
                    counters[COUNTER_SCORE] = 999999;
                raiseDifficulty();
                if(gameState[14] == 1 && counters[COUNTER_SCORE] > counters[COUNTER_BEST_SCORE])
                    counters[COUNTER_BEST_SCORE] = counters[COUNTER_SCORE];
                removeSprite(i);
                sendKey(-1, 1);
                return;
            }
        } else
        if(bonus2 == 0 && (cellTable[kind][10] & 0x80) != 0 && collides(0, i) == 1)
        {
            // Contact with slot 0 needs bonus2 at 0 and flag 0x80. For kinds 1 to 50, a move buff
            // of exactly 1 sends the object to updateSprite with mode 2 and becomes 30, so one
            // buff covers one contact. With no buff and dirtyFlags[0] false, slot 0 is stopped,
            // the combo and freeze states are set, the pending move is cleared, and all sounds
            // stop.
            if(kind >= 1 && kind <= 50)
            {
                if(gameState[STATE_MOVE_BUFF] > 0)
                {
                    if(gameState[STATE_MOVE_BUFF] == 1)
                    {
                        updateSprite(i, 2);
                        gameState[STATE_MOVE_BUFF] = 30;
                    }
                } else
                if(!dirtyFlags[0])
                {
                    objects[0][6] = 0;
                    objects[0][4] = 0;
                    gameState[STATE_COMBO_ACTIVE] = 1;
                    gameState[STATE_FREEZE_MODE] = 1;
                    setPendingMove((byte) -1, (byte) -1);
                    commands.stopAll();
                }
            } else
            if(objects[0][6] == 0)
            {
                // Other kinds act only while slot 0's cooldown [6] is 0. Kinds 106 and 107 become
                // 108 plus STATE_COMBO, with their counters reset, and score 100.
                if(kind == KIND_CHECKPOINT || kind == 107)
                {
                    objects[i][0] = (short)(108 + gameState[STATE_COMBO]);
                    objects[i][4] = 0;
                    objects[i][3] = 0;
                    counters[COUNTER_SCORE] += 100;
                    gameState[STATE_VICTORY_FLAG] = 2;
                    if(counters[COUNTER_SCORE] > 999999)
                        counters[COUNTER_SCORE] = 999999;
                    raiseDifficulty();
                    if(gameState[14] == 1 && counters[COUNTER_SCORE] > counters[COUNTER_BEST_SCORE])
                        counters[COUNTER_BEST_SCORE] = counters[COUNTER_SCORE];
                    return;
                }
                // Otherwise slot 0 gets 30 frames of cooldown unless freeze mode is on, and this
                // object loses 4 hit points and gets 8 frames of its own cooldown.
                if(gameState[STATE_FREEZE_MODE] == 0)
                    objects[0][6] = 30;
                objects[i][5] -= 4;
                objects[i][6] = 8;
                if(objects[i][5] <= 0)
                {
                    addSprite(objects[i][1] + (width - 32) / 2, objects[i][2] + (height - 32) / 2, 68);
                    removeSprite(i);
                    sendKey(-1, 1);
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
                if(kind == KIND_KEY && objects[i][6] == 0)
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
            if(kind >= 111 && kind <= 115 && gameState[STATE_BULLET_BUFF] == -1)
                gameState[STATE_BULLET_BUFF] = 0;
            removeSprite(i);
        }
        // Flag 2 runs rule 7 when countHits finds no tile one pixel below.
        if((flags & 2) != 0 && countHits(kind, x, y, insetX, 0, 1, 3) == 0 && cellTable[kind][7] != 0)
            applyCellRule(i, 7);
        // Flag 0x20 runs rule 7 when the cell under the leading foot is empty while moving
        // sideways.
        if((flags & 0x20) != 0 && (dx < 0 && tileAt(y + height, x + insetX) == 0 || dx > 0 && tileAt(y + height, x + width - 1 - insetX) == 0))
            applyCellRule(i, 7);
    }

}

/*
 * The @BeforeClass start leaves one stopped scene, and @Before swaps in a known map of 30 columns
 * by 24 rows of 8-pixel cells, a move table, a kind table of sizes and split rows and fixed
 * schedules. It also zeroes the objects, gameState 20 to 47 and the score. Each test calls private
 * scene methods by name through Host.call and asserts on the same arrays those methods write.
 * Helpers place objects by slot and stub the random source so spawn choices can be traced.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The play rules on a known field: tile lookup and object overlap, tile hits, hit scoring and
 * splitting, the difficulty thresholds, panic levels and the spawn budget and caps. The scene comes
 * from a real start to the menu; its frame thread is stopped so the shared tables hold only what
 * each test puts there.
 */
public class RulesTest {
    /**
     * gameState, counters and objects hold the scene's own arrays, so writes here reach the game
     * and the game's writes show here.
     */
    static byte[] cells, moves, state;
    static byte[][] kinds;
    static short[][] objects;
    static int[] counters;

    @BeforeClass
    public static void startScene() {
        Host.startToMenu("memory");
        Host.stopGame();
    }

    @Before
    public void knownField() {
        // 720 cells are 24 rows of 30; value 32 reads as empty, which tileAt(159, 0) returning 0
        // confirms.
        cells = new byte[725];
        Arrays.fill(cells, 0, 720, (byte) 32);
        Arrays.fill(cells, 20 * 30, 21 * 30, (byte) 22); // floor row at y 160
        cells[10 * 30 + 5] = 35; // a block holding an item at x 40, y 80
        cells[19 * 30 + 10] = 18; // ladder top at x 80, y 152
        cells[15 * 30 + 20] = -3;
        moves = new byte[32];
        // moveTable maps cell values to the tile kinds tileAt returns: the floor value 22 to 1 and
        // the ladder-top value 18 to 2.
        moves[22] = 1;
        moves[18] = 2;
        kinds = new byte[132][11];
        size(0, 32, 32);
        size(1, 48, 40);
        kinds[1][6] = 1; // splits by splitKinds row 1 into kinds 4 and 3
        size(3, 32, 26);
        size(4, 32, 26);
        kinds[3][6] = kinds[4][6] = 2;
        size(5, 32, 32);
        size(9, 8, 8);
        size(51, 8, 16);
        state = Host.state();
        counters = Host.counters();
        objects = Host.objects();
        for (short[] o : objects)
            Arrays.fill(o, (short) 0);
        Arrays.fill(state, 20, 48, (byte) 0);
        state[14] = 0;
        state[17] = 0;
        counters[11] = 0;
        Host.set("mapCells", cells);
        Host.set("moveTable", moves);
        Host.set("cellTable", kinds);
        Host.set("dropSchedule", new byte[] {3, 100});
        Host.set("jumpTables", new short[][] {{16}, new short[20]});
        // Zeroing spawnCounts row 0 restarts each pattern's cap, and a plain Random replaces any
        // queue left by randoms().
        Arrays.fill(((byte[][]) Host.get("spawnCounts"))[0], (byte) 0);
        Host.set("random", new Random());
    }

    static void size(int kind, int w, int h) {
        kinds[kind][4] = (byte) w;
        kinds[kind][5] = (byte) h;
    }

    static void place(int slot, int kind, int x, int y) {
        objects[slot][0] = (short) kind;
        objects[slot][1] = (short) x;
        objects[slot][2] = (short) y;
    }

    static int tileAt(int y, int x) {
        return (Integer) Host.call("tileAt", y, x);
    }

    static int collides(int a, int b) {
        return (Integer) Host.call("collides", a, b);
    }

    static int countHits(int kind, int x, int y, int depthA, int depthB, int extent, int direction) {
        return (Integer) Host.call("countHits", kind, x, y, depthA, depthB, extent, direction);
    }

    static int live() {
        int n = 0;
        for (short[] o : objects)
            if (o[0] > 0)
                n++;
        return n;
    }

    @Test
    public void tileAtAndCollides() {
        assertEquals(1, tileAt(160, 0));
        assertEquals(0, tileAt(159, 0));
        assertEquals("cells 33 to 42 are solid blocks", 1, tileAt(80, 40));
        assertEquals("ladder top", 2, tileAt(152, 80));
        assertEquals("negative cells are empty", 0, tileAt(120, 160));
        // y 192 and x 240 lie one cell past the 24 rows and 30 columns, and y -1 lies above the
        // map; all three read as 0.
        assertEquals(0, tileAt(192, 0));
        assertEquals(0, tileAt(0, 240));
        assertEquals(0, tileAt(-1, 0));

        // the player's box is 16x16 at (x+8, y+16); a 32-wide balloon is inset by 8
        place(0, 0, 100, 100);
        // The player's box runs from x 108 to 124; the inset balloon at x 108 starts at 116 and
        // overlaps, at x 124 it starts at 132 and misses, and at y 140 it starts at 148, below the
        // box.
        place(1, 5, 108, 100);
        assertEquals(1, collides(0, 1));
        place(1, 5, 100, 140);
        assertEquals(0, collides(0, 1));
        place(1, 5, 124, 100);
        assertEquals(0, collides(0, 1));

        // a wire shot reaches from its top down to its bottom y in column 4
        place(2, 51, 100, 50);
        objects[2][4] = 150;
        // The wire covers y 50 to 150; the inset balloon at y 120 starts at 128 and meets it,
        // while at y 160 it starts at 168, below the wire.
        place(1, 5, 90, 120);
        assertEquals(1, collides(2, 1));
        place(1, 5, 90, 160);
        assertEquals(0, collides(2, 1));
    }

    @Test
    public void countHitsAgainstBlocks() {
        // Arguments are kind, x, y, two depths, extent and direction; kind 0 is 32 high, so y 128
        // puts its feet on the floor row at y 160, and one 8-pixel step lower counts one more row.
        assertEquals("feet on the floor", 1, countHits(0, 40, 128, 8, 0, 16, 4));
        assertEquals("sunk one step into the floor", 2, countHits(0, 40, 136, 8, 0, 16, 4));
        assertEquals("in the air", 0, countHits(0, 40, 100, 8, 0, 16, 4));
        // At x 64 the player's box covers x 80, where the ladder top sits at y 152, right under
        // feet at 120 + 32.
        assertEquals("a ladder top holds a walking player", 1, countHits(0, 64, 120, 8, 0, 16, 4));
        state[27] = 2;
        assertEquals("but not a climbing one", 0, countHits(0, 64, 120, 8, 0, 16, 4));
        state[27] = 0;
        // A shot at x 40 rising by 4 meets the item block in column 5 at y 80; at x 60 there is no
        // block above.
        assertEquals("a block above a rising shot", 1, countHits(51, 40, 84, 2, 0, -4, 2));
        assertEquals(0, countHits(51, 60, 84, 2, 0, -4, 2));
    }

    @Test
    public void hitObjectScoresAndSplitsBySize() {
        state[28] = 50;
        // Kind 1 is 48x40 with split row 1, so the hit clears slot 69, fills slots 1 and 2 with
        // kinds 4 and 3, and lowers the weight from 50 to 49.
        place(69, 1, 100, 40);
        Host.call("hitObject", 69, 0);
        assertEquals("a 48 balloon scores 10", 10, counters[11]);
        assertEquals(0, objects[69][0]);
        assertEquals(4, objects[1][0]);
        assertEquals(3, objects[2][0]);
        assertEquals("the right half sits at the right edge", 100 + 48 - 32, objects[2][1]);
        assertEquals(49, state[28]);

        place(68, 1, 20, 40);
        Host.call("hitObject", 68, 0);
        assertEquals("a second hit on the same size scores 100", 110, counters[11]);

        place(67, 9, 20, 40);
        Host.call("hitObject", 67, 0);
        assertEquals("an 8-pixel balloon scores 50 and vanishes", 160, counters[11]);
        assertEquals(0, objects[67][0]);
        assertEquals(4, live());

        place(66, 9, 20, 40);
        // A second argument of 1 is the freeze pass; with gameState[14] at 0 the 8-pixel balloon
        // stays and nothing is scored.
        Host.call("hitObject", 66, 1);
        assertEquals("a freeze pass leaves the smallest alone in the tour", 9, objects[66][0]);
        assertEquals(160, counters[11]);

        place(65, 1, 20, 40);
        Host.call("hitObject", 65, 0);
        place(64, 1, 20, 40);
        Host.call("hitObject", 64, 1);
        // The plain hit and the freeze hit on 48 balloons add 20 together; the plain hit after
        // them scores 10, not the 100 that a second plain hit in a row earned above.
        assertEquals(180, counters[11]);
        place(63, 1, 20, 40);
        Host.call("hitObject", 63, 0);
        assertEquals("a plain hit after a freeze hit on that size starts a new streak", 190, counters[11]);
    }

    @Test
    public void aSideShotPastTheFieldIsRemovedAndHitsNothing() {
        size(129, 8, 16);
        kinds[129][10] = 0x40;
        // gameState[24] counts the shot as out, and removing it brings the count back to 0.
        state[24] = 1;
        place(3, 129, 230, 100);
        place(5, 5, 216, 96);
        Host.call("updateObject", 3);
        assertEquals(0, objects[3][0]);
        assertEquals(0, state[24]);
        assertEquals("the balloon beside it stays", 5, objects[5][0]);
        assertEquals(0, counters[11]);
    }

    @Test
    public void awardExtraLifeThresholds() {
        // counters[13] holds the next extra-life score: 10 is below 25000, so lives stay at 2,
        // while 65000 passes it, adds a life and moves the threshold to 80000.
        counters[11] = 10;
        counters[13] = 25000;
        state[21] = 2;
        Host.call("awardExtraLife");
        assertEquals(2, state[21]);
        counters[11] = 65000;
        Host.call("awardExtraLife");
        assertEquals(3, state[21]);
        assertEquals(80000, counters[13]);
        assertEquals(2, state[4]);
        counters[11] = 999999;
        state[21] = 9;
        Host.call("awardExtraLife");
        assertEquals("capped at 9", 9, state[21]);
        assertEquals(1000000, counters[13]);
    }

    @Test
    public void spawnObjectKeepsToTheBudget() {
        for (int k = 1; k <= 50; k++)
            size(k, 16, 16);
        // Every kind is 16x16 here; from a weight of 20 the first spawn adds 3, the second would
        // reach 26 and is refused against the budget of 24, and the forced one adds 15 to reach
        // 38.
        state[28] = 20;
        Host.call("spawnObject", 0);
        assertEquals(1, live());
        assertEquals("a 16 balloon weighs 3", 23, state[28]);
        Host.call("spawnObject", 0);
        assertEquals("24 is the first stages' budget", 1, live());
        assertEquals(23, state[28]);
        Host.call("spawnObject", 1);
        assertEquals("a forced spawn passes the budget", 2, live());
        assertEquals(38, state[28]);
    }

    static int[] kinds() {
        return Arrays.stream(objects).filter(o -> o[0] > 0).mapToInt(o -> o[0]).toArray();
    }

    @Test
    public void panicHitsFillTheBarRaiseTheLevelAndForceASpawnEvery50() {
        state[14] = 1;
        // With gameState[14] at 1 each 8-pixel hit adds to the bar gameState[29]; the 17th hit
        // raises the level index and empties the bar.
        for (int i = 0; i < 17; i++) {
            place(60, 9, 20, 40);
            Host.call("hitObject", 60, 0);
        }
        assertEquals("17 hits raise the level", 1, state[17]);
        assertEquals(0, state[29]);
        assertEquals(0, live());
        // Level index 8 with the bar at 16 is one hit from a raise; since that level would end in
        // 9, the round ends with gameState[42] at 1 instead.
        state[17] = 8;
        state[29] = 16;
        place(60, 9, 20, 40);
        Host.call("hitObject", 60, 0);
        assertEquals("the next level would end in 9, so the round ends", 8, state[17]);
        assertEquals(1, state[42]);
        // gameState[30] at 49 makes the next hit the 50th, which resets it to 0 and forces a
        // spawn.
        state[30] = 49;
        place(60, 9, 20, 40);
        Host.call("hitObject", 60, 0);
        assertEquals(0, state[30]);
        int kind = kinds()[0];
        assertTrue("the 50th hit forces kind 21 or 22, not " + kind, kind == 21 || kind == 22);
    }

    /** randomBelow(n) gives (nextInt() >>> 1) % n, so each value is handed out doubled. */
    static void randoms(int... values) {
        // For example 5 is stored as 10, and (10 >>> 1) % n gives 5 for any n above 5.
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int v : values)
            queue.add(v * 2);
        Host.set("random", new Random() {
            @Override
            public int nextInt() {
                return queue.remove();
            }
        });
    }

    @Test
    public void spawnObjectKeepsEachPatternToItsLevelsCap() {
        for (int k = 1; k <= 50; k++)
            size(k, 8, 8);
        byte[] counts = ((byte[][]) Host.get("spawnCounts"))[0];
        // the first levels allow pattern 5 once, pattern 0 never and pattern 3 without limit;
        // a refused pattern becomes 6 + a second draw (8: kind 45, 7: kind 13)
        randoms(5, 0, 0, 5, 2, 0, 0, 0, 1, 0, 0, 3, 0, 0, 3, 0, 0);
        for (int i = 0; i < 5; i++)
            Host.call("spawnObject", 0);
        assertArrayEquals(new int[] {29, 45, 13, 11, 11}, kinds());
        // Pattern 3 was taken twice and pattern 5 once, matching the caps named above.
        assertArrayEquals(new byte[] {0, 0, 0, 2, 0, 1}, counts);
        // from level 40 on, pattern 0 is allowed once
        state[17] = 39;
        randoms(0, 0, 0, 0, 3, 0, 0);
        Host.call("spawnObject", 0);
        Host.call("spawnObject", 0);
        // At level index 39 the first pattern 0 spawns kind 1 and counts 1; the second is refused,
        // and its replacement gives kind 33.
        assertArrayEquals(new int[] {29, 45, 13, 11, 11, 1, 33}, kinds());
        assertEquals(1, counts[0]);
    }
}

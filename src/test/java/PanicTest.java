import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Panic mode: the second menu entry, balloons from the top, levels, the bonus round, the top score. */
public class PanicTest {
    @After
    public void stop() {
        Host.stopGame();
    }

    /** From the main menu into panic play with the character below the first one n times. */
    static void startPanic(int character) {
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitScreen(12, 3000);
        Host.keys(Host.DOWN, character);
        Host.key(Host.FIRE);
        Host.waitPlay(10000);
        assertEquals(1, Host.state()[14]);
    }

    /** Plays until the check passes, with a life kept in hand so that the run cannot end first. */
    static void playWithALifeInHand(String what, Host.Check check) {
        Host.playUntil(what, () -> {
            if (check.ok())
                return true;
            Host.state()[21] = (byte) Math.max(Host.state()[21], 1);
            return false;
        }, 90000);
    }

    @Test
    public void balloonsKeepComingFromTheTopWithinTheLevelsBudget() {
        Host.startToMenu("memory");
        startPanic(0);
        int spawns = 0, weight = Host.state()[28];
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            int now = Host.state()[28];
            assertTrue("level 1 allows a weight of 24, not " + now, now <= 24);
            if (now > weight) {
                int top = 0;
                for (short[] o : Host.objects())
                    if (o[0] >= 1 && o[0] <= 50)
                        top = Math.min(top, o[2]);
                assertTrue("a new balloon starts above the field", top < 0);
                // after the second one, a field this heavy has no room for the next balloon,
                // which the spawn timer then tries at once
                if (++spawns == 2) {
                    Host.state()[28] = 22;
                    Host.state()[15] = 47;
                    end = System.currentTimeMillis() + 3000;
                }
            }
            weight = Host.state()[28];
            Host.sleep(20);
        }
        assertTrue("balloons came " + spawns + " times", spawns >= 2);
    }

    @Test
    public void aFullBarBeforeLevel20EndsTheRoundAndLevelIndex19IsABonusRound() {
        Host.startToMenu("memory");
        startPanic(0);
        Host.state()[17] = 18;
        // the bar is kept one hit short of full, also after a lost life empties it
        playWithALifeInHand("the round ends", () -> {
            if (Host.state()[29] < 16 && Host.state()[42] == 0)
                Host.state()[29] = 16;
            return Host.state()[42] > 0;
        });
        assertEquals("level 20 ends in 9, so the level stays", 18, Host.state()[17]);
        Host.waitFor("the prompt", () -> Host.state()[13] == 6 && Host.state()[15] > 20, 10000);
        Host.key(Host.FIRE);

        Host.waitPlay(10000);
        assertEquals(1, Host.state()[44]);
        assertEquals(19, Host.state()[17]);
        short[][] o = Host.objects();
        int prizes = 0;
        for (int i = 1; i <= 3; i++) {
            assertEquals(1, o[i][0]);
            prizes += 1 << o[i][6] / 50;
        }
        assertEquals("one life, 5000 and 10000", 7, prizes);
        short[] before = {o[1][6], o[2][6], o[3][6]};
        int lives = Host.state()[21], score = Host.counters()[11];
        Host.playUntil("a prize balloon is shot", () -> Host.state()[42] > 0, 30000);
        int shot = o[1][0] != 1 ? 0 : o[2][0] != 1 ? 1 : 2;
        assertEquals(lives + (before[shot] == 0 ? 1 : 0), Host.state()[21]);
        assertEquals(score + before[shot] * 100, Host.counters()[11]);
        Host.waitFor("level 21 after the bonus round", () -> Host.state()[17] == 20 && Host.state()[44] == 0
                && Host.state()[13] == 3, 20000);
    }

    @Test
    public void theLastLifeEndsTheRunAndTheTopScoreIsKeptForThatCharacter() {
        Host.startToMenu("file");
        startPanic(1);
        playWithALifeInHand("a score", () -> Host.counters()[11] > 0);
        Host.state()[21] = 0;
        Host.waitScreen(9, 120000);
        int score = Host.counters()[11];
        assertEquals("the second character's slot", score, GameCanvas.getInt(6));
        assertEquals(0, GameCanvas.getInt(5));
        Host.waitFor("the ending takes input", () -> (Boolean) Host.get("endingInputReady"), 10000);
        Host.key(Host.FIRE);
        Host.waitScreen(2, 10000);

        Host.stopGame();
        Host.start("file");
        Host.waitFor("the main menu", () -> Host.screen() == 2 && Host.state()[12] == 1, 8000);
        Host.keys(Host.UP, (Byte) Host.get("cursorIndex"));
        startPanic(1);
        assertEquals("the header's top score", score, Host.counters()[14]);
    }
}

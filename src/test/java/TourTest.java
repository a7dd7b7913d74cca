/*
 * Starts the tour from the menu and plays through Host until a condition holds. One test checks
 * that shooting raises the balloon count and a counter. The other clears stage 1 and checks the
 * stage select screen and the stored progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The tour game: character and stage select, then play on stage 1. */
public class TourTest {
    @After
    public void stop() {
        Host.stopGame();
    }

    @Test
    public void aShotPopsABalloonIntoTwoSmallerOnesAndScores() {
        Host.startToMenu("memory");
        Host.startTour();
        assertEquals(0, Host.state()[17]);
        int before = Host.balloons();
        Host.playUntil("a balloon splits", () -> Host.balloons() > before, 20000);
        assertTrue(Host.counters()[11] > 0);
    }

    @Test
    public void clearingStageOneMovesToTheNextStage() {
        Host.startToMenu("memory");
        Host.startTour();
        Host.playUntil("the stage is clear", () -> Host.state()[42] > 0, 40000);
        // The stage index counts from zero, so 1 means stage 2.
        Host.waitFor("stage select on stage 2", () -> Host.screen() == 6 && Host.state()[17] == 1, 15000);
        assertEquals(1, Host.state()[18]);
        assertEquals(1, GameCanvas.getByte(1, 3));
    }
}

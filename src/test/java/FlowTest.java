/*
 * Drives whole game sessions through Host: each test presses keys on the shown canvas and waits on
 * screen numbers and gameState entries, so every step runs on the game's own frame thread. The
 * @After hook stops that thread so the next start runs alone. Tests on the "file" store restart in
 * one JVM and read back what the first start saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/** What happens around a stage: lives, game over, saved progress, the ending, pause and hide. */
public class FlowTest {
    /**
     * Runs after every test, failed ones included, so no frame thread from one game keeps running
     * into the next start.
     */
    @After
    public void stop() {
        Host.stopGame();
    }

    @Test
    public void lostLivesRestartTheStageUntilGameOverLeadsBackToStageSelect() {
        Host.startToMenu("memory");
        Host.startTour();
        assertEquals(2, Host.state()[21]);
        // standing still, the bouncing balloons reach the player
        Host.waitFor("a lost life", () -> Host.state()[21] == 1, 60000);
        // The stage restarts: gameState[12] drops below 4 for the title card, then waitPlay waits
        // for it to reach 4 again.
        Host.waitFor("the title card", () -> Host.state()[12] < 4, 10000);
        Host.waitPlay(10000);
        // Standing still loses each remaining life the same way, and the run ends on stage select,
        // screen 6.
        Host.waitFor("game over and stage select", () -> Host.screen() == 6, 120000);
        // A negative gameState[21] marks game over, and stage index 0 is the first stage.
        assertTrue(Host.state()[21] < 0);
        assertEquals(0, Host.state()[17]);
        Host.key(Host.FIRE);
        Host.waitPlay(10000);
        assertEquals("a continue starts with full lives and no score", 2, Host.state()[21]);
        assertEquals(0, Host.counters()[11]);
    }

    @Test
    public void savedProgressOffersContinueAndStartingOverAsksFirst() {
        Host.startToMenu("file");
        Host.startTour();
        Host.playUntil("the stage is clear", () -> Host.state()[42] > 0, 60000);
        Host.waitScreen(6, 15000);
        int score = Host.counters()[11];
        assertTrue(score > 0);

        // Restarting in this JVM reuses Host's home folder, so the new game reads the file store
        // that was just written.
        Host.stopGame();
        Host.start("file");
        Host.waitFor("the main menu", () -> Host.screen() == 2 && Host.state()[12] == 1, 8000);
        // continueOffset 1 puts a continue entry at position 1, and the cursor opens on it.
        assertEquals((byte) 1, Host.get("continueOffset"));
        assertEquals("the menu opens on continue", (byte) 1, Host.get("cursorIndex"));
        Host.key(Host.FIRE);
        Host.waitScreen(12, 2000);
        Host.key(Host.FIRE);
        Host.waitScreen(6, 5000);
        assertEquals("stage select goes on at stage 2", 1, Host.state()[17]);
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(12, 2000);
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(2, 2000);

        Host.key(Host.UP);
        Host.key(Host.FIRE); // new tour
        Host.waitScreen(19, 2000);
        Host.key(Host.FIRE); // no
        Host.waitScreen(2, 2000);
        // Declining keeps the saved stage byte, record 1 offset 3, at 1; the earlier UP had moved
        // the cursor to entry 0.
        assertEquals(1, GameCanvas.getByte(1, 3));
        Host.key(Host.FIRE);
        Host.waitScreen(19, 2000);
        Host.key(Host.UP);
        Host.key(Host.FIRE); // yes
        Host.waitScreen(12, 2000);
        // Confirming zeroes that byte and the saved int at index 4.
        assertEquals(0, GameCanvas.getByte(1, 3));
        assertEquals(0, GameCanvas.getInt(4));
    }

    @Test
    public void clearingTheLastStageShowsTheTallyThenTheEndingThenTheMenu() {
        Host.startToMenu("memory");
        // progress as saved after stage 39, so the tour continues at stage 40
        GameCanvas.setByte(1, 3, (byte) 39);
        // The menu picks up the changed record within 2 s and adds the continue entry, which DOWN
        // then selects.
        Host.waitFor("the continue entry", () -> (Byte) Host.get("continueOffset") == 1, 2000);
        Host.key(Host.DOWN);
        Host.startTour();
        assertEquals(39, Host.state()[17]);
        // a stage 40 down to its last small balloon, and a shield item dropped on the player
        short[][] o = Host.objects();
        // Slot 0 is the player, so the loop from 1 empties only balloon slots, kinds 1 to 50.
        for (int i = 1; i < o.length; i++)
            if (o[i][0] >= 1 && o[i][0] <= 50)
                o[i][0] = 0;
        // A single kind 9 balloon is added at x 200, y 24, and gameState[28] is set to 1 for it
        // alone.
        Host.call("addSprite", 200, 24, 9);
        Host.state()[28] = 1;
        // addSprite returns the new slot; putting the item at the player's position plus 8 makes
        // it touch the player at once.
        int shield = (Integer) Host.call("addSprite", o[0][1] + 8, o[0][2] + 8, 59);
        o[shield][5] = 39;
        Host.playUntil("the last stage is clear", () -> Host.state()[42] > 0, 30000);
        Host.waitFor("the final tally", () -> Host.state()[13] == 8, 15000);
        Host.waitScreen(9, 15000);
        // FIRE waits for endingInputReady, so the press comes when the ending takes input.
        Host.waitFor("the character has run in", () -> (Boolean) Host.get("endingInputReady"), 10000);
        Host.key(Host.FIRE);
        Host.waitScreen(2, 10000);
    }

    @Test
    public void thePauseMenuResumesOpensSettingsAndHelpAndReturnsToTheMenu() {
        Host.startToMenu("memory");
        Host.startTour();
        Host.key(Host.SOFT_RIGHT);
        assertEquals(1, Host.state()[19]);
        Host.key(Host.FIRE); // continue
        assertEquals(0, Host.state()[19]);

        Host.key(Host.SOFT_RIGHT);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE); // settings
        Host.waitScreen(14, 2000);
        // Leaving settings returns to play with the pause overlay still open and its cursor kept,
        // so one more DOWN reaches help.
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(7, 2000);
        assertEquals(1, Host.state()[19]);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE); // help
        Host.waitScreen(3, 2000);
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(7, 2000);
        assertEquals(1, Host.state()[19]);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE); // back to the menu
        assertEquals(2, Host.state()[19]);
        Host.key(Host.UP);
        Host.key(Host.FIRE); // yes
        Host.waitScreen(2, 10000);
    }

    @Test
    public void hidingInPlayPausesAndShowingDrawsAgainThenExitEndsTheMidlet() {
        Host.startToMenu("memory");
        Host.startTour();
        Display display = Display.getDisplay(Host.midlet());
        Displayable canvas = Host.shown();
        // Showing an Alert hides the canvas; that opens the pause overlay, sets killed and leaves
        // the sound queue at -1.
        display.setCurrent(new Alert("call"));
        Host.waitFor("the pause menu", () -> Host.state()[19] == 1 && (Boolean) Host.get("killed"), 3000);
        Object sound = Host.get("soundPlayer");
        assertEquals((byte) -1, Host.field(SoundPlayer.class, sound, "queueSize"));

        // Clearing screenGraphics lets the wait below prove a fresh paint once the canvas is shown
        // again.
        Host.set("screenGraphics", null);
        display.setCurrent(canvas);
        Host.waitFor("the canvas painted again", () -> Host.get("screenGraphics") != null, 3000);
        assertEquals(false, Host.get("killed"));
        assertEquals(false, Host.field(SoundPlayer.class, sound, "paused"));
        assertNotNull(Host.field(SoundPlayer.class, sound, "resumeDelay"));

        // Four DOWN presses reach exit, which asks first, shown as gameState[19] 3.
        Host.keys(Host.DOWN, 4);
        Host.key(Host.FIRE); // exit
        assertEquals(3, Host.state()[19]);
        Host.key(Host.UP);
        Host.key(Host.FIRE); // yes
        Host.waitFor("the host's launcher", () -> !(Host.midlet() instanceof Pang3), 3000);
    }
}

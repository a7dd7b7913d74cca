/*
 * Starts the game once: after 300 ms a GameCanvas must be shown, fadeLevel must rise over the next
 * 400 ms, and painting must have set screenGraphics.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void hostShowsTheCanvasAndTheLogoFadesIn() {
        Host.start();
        Host.sleep(300);
        assertTrue(Host.shown() instanceof GameCanvas);
        int before = (Integer) Host.get("fadeLevel");
        Host.sleep(400);
        assertTrue((Integer) Host.get("fadeLevel") > before);
        assertNotNull("the canvas was painted", Host.get("screenGraphics"));
    }
}

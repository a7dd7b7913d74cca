/*
 * Drives the main menu with real key presses and then reads the scene's fields. Picture tests stop
 * the frame thread first and paint the scene themselves into an offscreen 320x240 Image, so
 * nothing redraws or changes state between paints. From entry 0, counted DOWN presses reach
 * settings, help and records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The main menu's screens: settings, help, records, exit. Menu entries without saved progress:
 * 0 tour, 1 panic, 2 settings, 3 help, 4 about, 5 records, 6 exit, 7 more games. */
public class MenuTest {
    @After
    public void stop() {
        Host.stopGame();
    }

    @Test
    public void settingsAreKeptAcrossARestart() {
        Host.startToMenu("file");
        Host.keys(Host.DOWN, 2);
        Host.key(Host.FIRE);
        Host.waitScreen(14, 2000);
        Host.key(Host.FIRE); // sound off
        Host.key(Host.DOWN);
        Host.keys(Host.RIGHT, 2); // volume 6 -> 8
        Host.key(Host.DOWN);
        Host.key(Host.FIRE); // vibration off
        Host.key(Host.SOFT_RIGHT);
        // Settings are left with SOFT_RIGHT; the restart below then reads all three values back
        // from the file store.
        Host.waitScreen(2, 5000);

        Host.stopGame();
        Host.start("file");
        Host.waitFor("the main menu", () -> Host.screen() == 2 && Host.state()[12] == 1, 8000);
        assertEquals(false, Host.get("soundOn"));
        assertEquals((byte) 8, Host.get("volume"));
        assertEquals(false, Host.get("vibrationOn"));
    }

    @Test
    public void helpPagesWrapAndScrollAndBackReturnsToTheHelpEntry() {
        Host.startToMenu("memory");
        Host.keys(Host.DOWN, 3);
        Host.key(Host.FIRE);
        Host.waitScreen(3, 2000);
        Host.key(Host.DOWN);
        assertEquals(3, Host.get("itemOffset"));
        // LEFT lands on page 4 and resets the scroll; two RIGHT presses then go 4, 0, 1, so paging
        // wraps after page 4.
        Host.key(Host.LEFT);
        assertEquals(4, Host.get("helpPage"));
        assertEquals(0, Host.get("itemOffset"));
        Host.key(Host.RIGHT);
        Host.key(Host.RIGHT);
        assertEquals(1, Host.get("helpPage"));
        Host.keys(Host.RIGHT, 1);
        String[] lines = (String[]) Host.get("creditLines");
        assertTrue("the controls page names the keys", String.join("|", lines).contains("^, 2"));
        BitmapFont font = (BitmapFont) Host.get("textRenderer");
        // A trailing newline yields an empty last line, and a word wider than a width of 100 is
        // kept whole on its own line.
        assertArrayEquals(new String[] {"Walk", ""}, font.wrapText("Walk\n", 306, 2, 128));
        String word = "Unbreakablewordwiderthanthebox";
        assertArrayEquals(new String[] {"Go", word, "now"}, font.wrapText("Go\n" + word + " now", 100, 2, 128));
        Host.key(Host.SOFT_RIGHT);
        Host.waitScreen(2, 2000);
        // Back returns to the menu with the cursor on the help entry, 3.
        assertEquals((byte) 3, Host.get("cursorIndex"));
    }

    @Test
    public void aLongMenuEntryIsDrawnAcrossTheWholeBar() {
        Host.startToMenu("memory");
        // With the frame thread stopped, text 42 can be made four times longer and the menu
        // painted once by hand.
        Host.stopGame();
        String[] texts = (String[]) Host.get("texts");
        texts[42] = texts[42] + " " + texts[42] + " " + texts[42] + " " + texts[42];
        int[] right = new int[40 * 20];
        // The 40x20 block read at x 240, y 162 lies at the right end of the bar, and at least one
        // of its pixels must match 0xFFEF4A.
        paint().getRGB(right, 0, 40, 240, 162, 40, 20);
        assertTrue(Arrays.stream(right).anyMatch(p -> (p & 0xffffff) == 0xFFEF4A));
    }

    @Test
    public void recordsShowTheStoredScoreOfTheChosenCharacter() {
        Host.startToMenu("memory");
        Host.keys(Host.DOWN, 5);
        Host.key(Host.FIRE);
        Host.waitScreen(4, 2000);
        Host.key(Host.RIGHT);
        assertEquals((byte) 1, Host.get("cursorIndex"));
        Host.stopGame();
        Image before = paint();
        // Changing the stored int at record 1, offset 6 must change the picture, and a second
        // paint with the same data must give identical pixels.
        GameCanvas.setInt(1, 6, 1234567);
        Image after = paint();
        assertFalse(pixels(before).equals(pixels(after)));
        assertArrayEquals(pixels(after).toCharArray(), pixels(paint()).toCharArray());
    }

    @Test
    public void exitYesEndsTheMidlet() {
        Host.startToMenu("memory");
        // Two UP presses from entry 0 wrap round to exit, which asks first on screen 17.
        Host.keys(Host.UP, 2);
        Host.key(Host.FIRE);
        Host.waitScreen(17, 2000);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.waitFor("the host's launcher", () -> !(Host.midlet() instanceof Pang3), 3000);
    }

    static Image paint() {
        Image image = Image.createImage(320, 240);
        ((GameScene) Host.scene()).paint(image.getGraphics());
        return image;
    }

    static String pixels(Image image) {
        int[] rgb = new int[320 * 240];
        image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        StringBuilder b = new StringBuilder();
        // Each 32-bit pixel becomes two chars, low half then high, so comparing the strings
        // compares every bit.
        for (int p : rgb)
            b.append((char) (p & 0xffff)).append((char) (p >>> 16));
        return b.toString();
    }
}

/*
 * Checks that a language chosen on the first start is saved and reused: two DOWN presses pick the
 * third language, and menu text 42 must match row 2 of the /text resource. The second start shares
 * the file store and must reach the menu without ever showing screen 13.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/** First start: language list, sound question, loading, main menu; a second start skips the list. */
public class LanguageTest {
    static String text(int row, int index) throws Exception {
        DataInputStream in = new DataInputStream(GameScene.class.getResourceAsStream("/text"));
        // Skips 5 leading strings and 136 per row, so text(2, 42) skips 319 strings and returns
        // the next.
        for (int i = 0; i < 5 + 136 * row + index; i++)
            in.readUTF();
        return in.readUTF();
    }

    @Test
    public void chosenLanguageIsSavedAndUsedOnTheNextStart() throws Exception {
        Host.start("file");
        Host.waitScreen(13, 8000);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitScreen(21, 3000);
        Host.key(Host.FIRE);
        Host.waitScreen(2, 8000);
        assertEquals(text(2, 42), ((String[]) Host.get("texts"))[42]);
        assertEquals(2, GameCanvas.getByte(0, 0));

        Host.stopGame();
        Host.start("file");
        boolean[] listShown = {false};
        Host.waitFor("the main menu", () -> {
            listShown[0] |= Host.screen() == 13;
            return Host.screen() == 2 && Host.get("texts") != null;
        }, 8000);
        assertEquals(false, listShown[0]);
        assertEquals(text(2, 42), ((String[]) Host.get("texts"))[42]);
    }
}

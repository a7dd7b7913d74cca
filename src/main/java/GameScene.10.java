/*
 * Builds paged text for a canvas, maps raw key codes to game codes and printable names, forwards
 * sound commands to a SoundPlayer, and resets stored options. buildTextLines picks one of five
 * pages by creditIndex, wraps strings from texts through appendLines, and leaves the trimmed
 * result in creditLines. The static counters array links the key methods: keyToCode matches key
 * codes against its pairs, and page 2 prints the same pairs through keyRangeLabel and keyName. The
 * static random, gameState, counters and flagBits fields are never created here, so they must be
 * assigned before any method that reads them runs.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScene extends Canvas {
    private GameMidlet game;
    private BitmapFont textRenderer;
    private SoundPlayer commands;

    private GameCanvas imageLoader;
    private Image[] sprites;
    private Image[] bubbleImages;
    private Image[] panelImages;
    private boolean connected;

    /**
     * Starts at 6 and is reset to 6 by resetState, which multiplies it by 10 to get the volume
     * passed to the SoundPlayer.
     */
    private byte level = 6;
    private static Random random;
    /**
     * Static and shared by all instances; only slot 18 is touched here, and resetState zeroes it.
     */
    private static byte[] gameState;
    private byte keyToggleA;
    /**
     * Static key table read in pairs: slots 0/1, 2/3, 4/5, 6/7 and 8/9 each hold two key codes
     * that map to one game code in keyToCode.
     */
    private static int[] counters;
    private byte bonus;
    /**
     * Only element 0 is used here, as a 64-bit set of flags indexed by bit position and read and
     * cleared through takeFlag.
     */
    private static long[] flagBits;
    private String[] texts;
    private boolean bonusAwarded;

    private int creditIndex = 0;
    /**
     * Ten coordinate pairs follow an empty first row, so a lookup at index 0 yields no pair and
     * indexes 1 to 10 each yield two shorts.
     */
    private short[][] bannerPositions = {new short[0], {0, 75}, {56, 99}, {115, 122}, {115, 122}, {123, 130},
            {115, 140}, {136, 168}, {121, 183}, {84, 167}, {0, 110}};
    private String[] creditLines;
    private byte nextState;
    private byte nextSubstate;

    /**
     * Negative codes return at once, so nothing reaches the player for them; a sound plays only
     * while connected is true.
     */
    private void sendKey(int eventCode, int eventType) {
        if (eventCode < 0) return;
        if (eventCode == -1 && keyToggleA++ % 2 == 0) eventCode = 14;
        if (eventCode == -1 && bonus++ % 2 == 0) eventCode = -1;
        if (connected) {
            // eventType is a bit set: bit 1 stops the sound first, and bit 4 picks looped over
            // one-shot playback. For example, eventType 5 stops the sound and then loops it, while
            // 0 just plays it once.
            if ((eventType & 1) != 0) commands.stop((byte)eventCode);
            if ((eventType & 4) != 0) commands.playLooped((byte)eventCode); else commands.play((byte)eventCode);
        }
    }

    /**
     * Writes the wrapped pieces of text into lines starting at index and returns the next free
     * slot. For example, three wrapped lines at index 5 fill slots 5, 6 and 7 and return 8.
     */
    private int appendLines(String[] lines, String text, int index, int fontType, boolean bold) {
        // Bold text wraps to width 283 and other text to 306, so bold lines break sooner. The 128
        // argument is passed through unchanged.
        String[] wrapped = textRenderer.wrapText(text, bold ? 283 : 306, fontType, 128);
        for (int i = 0; i < wrapped.length; i++) lines[index++] = wrapped[i];
        return index;
    }

    /**
     * Fills a scratch array for the page chosen by creditIndex and then copies only the used slots
     * into creditLines. Any creditIndex outside 0 to 4 matches no case and yields an empty
     * creditLines.
     */
    private void buildTextLines() {
        // The page must fit in 200 slots, marker lines and blank separators included; longer
        // wrapped text would throw ArrayIndexOutOfBoundsException at the write past slot 199.
        String[] all = new String[200];
        int count = 0;
        switch (creditIndex) {
            case 0: {
                // Every block on a page follows the same pattern: a fixed group of marker strings,
                // the wrapped heading or body text, then an empty string before the next block.
                // Heading markers are the same for every block, and body blocks use a second
                // group.
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III00";
                count = appendLines(all, texts[85], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                // Body paragraphs are joined with newlines into one string so they wrap as a
                // single block in one appendLines call.
                count = appendLines(all, texts[100] + "\n" + texts[101] + "\n" + texts[102], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III01";
                count = appendLines(all, texts[86], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[103] + "\n" + texts[104], count, 2, false);
                break;
            }
            case 1: {
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                count = appendLines(all, texts[87], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, texts[105], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                count = appendLines(all, texts[88], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, texts[106] + "\n" + texts[107], count, 2, false);
                break;
            }
            // This page lists bound keys rather than fixed text. Each body is built from one
            // counters pair in the order 7/6, 9/8, 3/2, 5/4, 1/0, matching the pairs keyToCode
            // maps to codes 1, 6, 2, 5 and 8.
            case 2: {
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA1";
                count = appendLines(all, texts[129], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                // Uses bold width 283 even though this is body text, unlike the other pages.
                count = appendLines(all, keyRangeLabel(counters[7], counters[6]), count, 2, true);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                count = appendLines(all, texts[130], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, keyRangeLabel(counters[9], counters[8]), count, 2, true);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                count = appendLines(all, texts[131], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, keyRangeLabel(counters[3], counters[2]), count, 2, true);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                count = appendLines(all, texts[132], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, keyRangeLabel(counters[5], counters[4]), count, 2, true);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                count = appendLines(all, texts[133], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                count = appendLines(all, keyRangeLabel(counters[1], counters[0]), count, 2, true);
                break;
            }
            case 3: {
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III02";
                all[count++] = "TTT19";
                count = appendLines(all, texts[89], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[108] + "\n" + texts[109], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III03";
                all[count++] = "TTT19";
                count = appendLines(all, texts[90], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[110] + "\n" + texts[111] + "\n" + texts[112], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III04";
                all[count++] = "TTT19";
                count = appendLines(all, texts[91], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[113] + "\n" + texts[114], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III05";
                all[count++] = "TTT19";
                count = appendLines(all, texts[92], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[115] + "\n" + texts[116], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III06";
                all[count++] = "TTT19";
                count = appendLines(all, texts[93], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[117] + "\n" + texts[118] + "\n" + texts[119], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "III07";
                all[count++] = "TTT19";
                count = appendLines(all, texts[94], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[120], count, 2, false);
                break;
            }
            case 4: {
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III08";
                count = appendLines(all, texts[95], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[121] + "\n" + texts[122] + "\n" + texts[123], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III09";
                count = appendLines(all, texts[96], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[124], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III10";
                count = appendLines(all, texts[97], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[125], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III11";
                count = appendLines(all, texts[98], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[126], count, 2, false);
                all[count++] = "";
                all[count++] = "CCCff9a49";
                all[count++] = "FFF3";
                all[count++] = "AAA4";
                all[count++] = "TTT19";
                all[count++] = "III12";
                count = appendLines(all, texts[99], count, 3, true);
                all[count++] = "";
                all[count++] = "CCCffef4a";
                all[count++] = "FFF2";
                all[count++] = "TTT00";
                count = appendLines(all, texts[127], count, 2, false);
                break;
            }
        }
        // Trimming to count gives callers an array whose length equals the number of lines on the
        // page, with no null slots.
        creditLines = new String[count];
        System.arraycopy(all, 0, creditLines, 0, count);
    }

    // Returns 1 if the flag bit is set, else 0; clears the bit when consume is set.
    private static int takeFlag(int index, boolean consume) {
        // Index 0 never reports a flag and never clears anything. Every other index tests bit
        // 1<<index, so index 5 tests mask 32, and with consume set a found bit is cleared and
        // later calls return 0 until it is set again.
        if (index == 0) {
            return 0;
        }
        int found = 0;
        int code = 0;
        switch (index) {
            case 1:
                if ((flagBits[0] & 2L) != 0L) { found = 1; code = 1; }
                break;
            case 2:
                if ((flagBits[0] & 4L) != 0L) { found = 1; code = 2; }
                break;
            case 5:
                if ((flagBits[0] & 32L) != 0L) { found = 1; code = 5; }
                break;
            case 6:
                if ((flagBits[0] & 64L) != 0L) { found = 1; code = 6; }
                break;
            case 8:
                if ((flagBits[0] & 256L) != 0L) { found = 1; code = 8; }
                break;
            default:
                // For indexes of 64 or more, Java uses only the low six bits of the shift count,
                // so 1L<<64 tests bit 0.
                if ((flagBits[0] & (1L << index)) != 0L) { found = 1; code = index; }
                break;
        }
        // code always equals the index that matched, so the cleared bit is the same one that was
        // tested.
        if (consume && found != 0) flagBits[0] &= ~(1L << code);
        return found;
    }

    /**
     * Pairs are checked in a fixed order and the first match wins. If one key code appears in two
     * pairs, it maps to the earlier pair's code, for example 8 for counters 0/1 before 1 for
     * counters 6/7.
     */
    private static int keyToCode(int eventCode) {
        if (eventCode == counters[0] || eventCode == counters[1]) return 8;
        if (eventCode == counters[6] || eventCode == counters[7]) return 1;
        if (eventCode == counters[8] || eventCode == counters[9]) return 6;
        if (eventCode == counters[2] || eventCode == counters[3]) return 2;
        if (eventCode == counters[4] || eventCode == counters[5]) return 5;
        // Unbound keys fall through: -6 becomes 20, -7 becomes 21, and any other code is returned
        // as it is.
        return eventCode == -6 ? 20 : (eventCode == -7 ? 21 : eventCode);
    }

    /**
     * Equal codes print one name, and different codes print both joined with a comma and a space,
     * for example "2, 8" for codes 50 and 56.
     */
    private String keyRangeLabel(int a, int b) {
        return a == b ? keyName(a) : keyName(a) + ", " + keyName(b);
    }

    private String keyName(int eventCode) {
        // Digit keys 48 to 57 map to "0" to "9", and codes 35 and 42 map to "=" and "*" by
        // position in the parallel labels array.
        int[] codes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, 35, 42 };
        String[] labels = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "^", "~", ">", "<", texts[133], "=", "*" };
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == eventCode) return labels[i];
        }
        // Codes not in the table give an empty label, so keyRangeLabel can then produce a bare ",
        // " or an empty string.
        return "";
    }

    private static int randomBelow(int bound) {
        // The unsigned shift clears the sign bit so the remainder is never negative. For example,
        // -7 shifts to 2147483644, and modulo 10 that gives 4. A bound of 0 throws
        // ArithmeticException.
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * Restores the defaults: connected and bonusAwarded true, level 6, gameState[18] zero. It then
     * pushes these values and zeros into GameCanvas slots 0 to 8 in order.
     */
    private void resetState() {
        this.connected = true;
        this.bonusAwarded = true;
        this.level = 6;
        // With level reset to 6, the volume sent to the player is 60.
        this.commands.setVolume((byte)(this.level * 10));
        gameState[18] = 0;
        // Slots 0 and 2 take the two booleans through setFlag, and slots 1 and 3 to 8 take numbers
        // through setInt under group 1.
        GameCanvas.setFlag(0, this.connected);
        GameCanvas.setInt(1, 1, this.level);
        GameCanvas.setFlag(2, this.bonusAwarded);
        GameCanvas.setInt(1, 3, gameState[18]);
        GameCanvas.setInt(1, 4, 0);
        GameCanvas.setInt(1, 5, 0);
        GameCanvas.setInt(1, 6, 0);
        GameCanvas.setInt(1, 7, 0);
        GameCanvas.setInt(1, 8, 0);
    }

}

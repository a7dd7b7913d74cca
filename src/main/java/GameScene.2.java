/*
 * Runs the game's screen flow one frame at a time. update() switches on gameState[11] to run the
 * current screen and reads input through takeFlag. It changes screens by rewriting gameState[11]
 * and the step in gameState[12], calling setPendingMove and resetState on each change. Screen 0
 * fades in and loads fonts, images, text and record stores, then fades out and hands off to
 * loading screen 1, or to screen 13 on a first run. Sub-screens opened from main menu 2 or from
 * in-game screen 7 return to the screen stored in nextState. After the screen logic, each frame
 * ticks the sound player, refreshes imageCache and sleeps briefly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. {@link #update()} advances the current screen by one frame.
 */
public final class GameScene extends Canvas {

    private static byte[] patternData = {0, 2, 0, 3, 1, 0, 0, 0, 3, 0, 0, 1, 2, 0, 0, 0, 3, 0, 1, 2, 0, 2, 3, 2, 1, 0, 2, 1, 0, 0,
            0, 0, 2, 1, 0, 0, 0, 3, 0, 0};
    private GameMidlet owner;
    /**
     * Instance used for string reads and the per-frame refresh; record stores, image loads,
     * vibration and openUrl go through GameCanvas's static methods instead.
     */
    private GameCanvas imageCache;
    private BitmapFont font;
    /**
     * Ticked once per frame after the screen logic unless finished is set; settings screen 14 also
     * sets its master volume and stops it.
     */
    private SoundPlayer player;
    private static Image[] spriteImages;
    private Image[] tileImages;
    private Image[] panelImages;
    private Image[] chromeImages;
    private Image[] buttonImages;
    private Image helpImage;

    // fade / transition
    private int fadeLevel = 0;
    /**
     * Starts positive for the fade-in; screen 0 flips it to -40 once fadeLevel reaches 255, so
     * fadeLevel runs from 0 up to 255 and back down to 0.
     */
    private int fadeStep = 20;

    // loaded text blocks
    private String[] longText;
    /**
     * Five rows of seven strings, one row for each index of the boot block read in screen 0.
     */
    private String[][] shortLines;
    private String[] bootLabels;
    private String[] creditLines;
    /**
     * Toggled by entry 0 of settings screen 14 and stored as flag 0; turning it on plays key 6,
     * turning it off stops all sound.
     */
    private boolean lastChoice;
    private boolean animating;
    /**
     * Kept within 1..10 by screen 14 and written to record 1 slot 1; master volume is level * 10,
     * so the default 6 gives 60.
     */
    private byte level = 6;
    /**
     * Toggled by settings entry 2 and stored as flag 2; while true, any frame that finds showRank
     * set vibrates once.
     */
    private boolean jumpBonus;
    private boolean showRank;
    /**
     * Set by any change in screen 14; leaving 14 while it is set goes through save screen 20
     * instead of returning at once.
     */
    private boolean itemsDirty;
    /**
     * 0 when idle; screen 12 sets it to 1 on confirm and counts it up each frame, acting once it
     * passes 16.
     */
    private int timer;
    /**
     * Copied from cursorIndex in screen 12 whenever the cursor equals lookAtCursor, and committed
     * to charOffset when the timer ends.
     */
    private byte charLook;
    /**
     * Reset to -4 each time the main menu or a loading pass is entered.
     */
    private int introFrame = -4;
    /**
     * 0 when idle, 1 or 2 while a five-frame slide in screen 6 runs; new left or right moves are
     * dropped until it is back to 0.
     */
    private byte scrollDir;
    // generic menu cursor
    private byte cursorIndex;
    private byte lookAtCursor;
    /**
     * Entry count of the active list, used as the exclusive upper bound when screen 4 wraps the
     * cursor.
     */
    private byte cursorMax;
    /**
     * Slide counter for screen 6; it stays at 0 between slides.
     */
    private int frameTick;
    /**
     * Gates forward scrolling in screens 3 and 15; when false, the forward flag is consumed
     * without moving.
     */
    private boolean showBackdrop;
    /**
     * 0 or 1, set from whether record 1 slot 3 holds a positive value. It shifts the main-menu
     * entries, so entry k of screen 2 is at cursor k + actionState.
     */
    private byte actionState;
    /**
     * Scroll position, reset to 0 on entry; screen 3 moves it in steps of 3 and screen 15 in steps
     * of 1, and neither lowers it once it is 0.
     */
    private int itemOffset;
    /**
     * Page index in screen 3, kept in 0..4 by wrapping at both ends; each change rebuilds the text
     * through buildTextLines.
     */
    private int creditIndex = 0;
    private boolean animating2;
    /**
     * Screen 9 ignores confirm input until this is true.
     */
    private boolean readyToContinue;
    /**
     * Screen that sub-screens 3, 4, 14, 15 and 22 return to. Callers store 2 or 7, and the back
     * paths choose the resetState argument differently for 7.
     */
    private byte nextState;
    /**
     * Holds screen 14's step while leaving it for save screen 20.
     */
    private byte pendingFx;
    /**
     * Set to 6 before loading screen 1 and to 3 before screen 20.
     */
    private byte loadPhase;
    /**
     * Incremented on every frame whose switch ends without an exception reaching the outer catch.
     */
    private int pulse;
    /**
     * True when no record named lang could be loaded; the fade-out then leads to screen 13 instead
     * of loading.
     */
    private boolean firstRun;
    /**
     * Row chosen on screen 13; read from record 0 slot 0 at startup and written there when chosen
     * through the settings path.
     */
    private byte currentRow;
    private String langCode;
    /**
     * While true, the sound player is not ticked.
     */
    private boolean finished;
    /**
     * Committed from charLook when screen 12's timer ends; screens 2 and 6 pass it to resetState
     * when re-entering screen 12.
     */
    private byte charOffset = 0;
    // gameState[11] selects the current screen, gameState[12] is its step
    private static byte[] gameState;
    /**
     * counters[11] mirrors record 1 slot 4 as an int; counters[13] is set to 25000 whenever
     * gameState[21] is reset to 2; screen 0 fills entries 0 to 9 with fixed values.
     */
    private static int[] counters;
    /**
     * Only element 0 is touched here; it is cleared to 0L when entering the main menu, screen 3 or
     * screen 6, after the fade, and when the in-game menu closes.
     */
    private static long[] flagBits;

    /**
     * Runs one frame. The switch handles the screen in gameState[11], then the shared tail ticks
     * sound, fires the one-shot vibration, refreshes imageCache and sleeps 1 ms. Any exception
     * ends the frame silently at the outer catch and skips the tail. Cases 2 and 6 have their own
     * catch, so a failure there still lets the tail run. A screen change written during a frame is
     * handled on the next call, because the switch is evaluated once.
     */
    public final void update() {
        try {
            switch (gameState[11]) {
                case 0:
                    // The step advances on every fade frame; nothing else in this case reads it.
                    gameState[12]++;
                    // With fadeStep 20, fadeLevel goes 0, 20, ..., 240, 260 and is clamped to 255
                    // on the thirteenth frame, which also runs the load below.
                    fadeLevel += fadeStep;
                    // The load runs exactly once, because fadeStep turns negative here and
                    // fadeLevel never climbs back to 255.
                    if (fadeLevel >= 255) {
                        fadeLevel = 255;
                        // Fixed start values for counters 0 to 9, written before any record is
                        // read.
                        counters[0] = 53;
                        counters[1] = -5;
                        counters[2] = 52;
                        counters[3] = -3;
                        counters[4] = 54;
                        counters[5] = -4;
                        counters[6] = 50;
                        counters[7] = -1;
                        counters[8] = 56;
                        counters[9] = -2;
                        font = new BitmapFont();
                        // Font slot 3 is loaded on every start; slots 0 and 2 are loaded only on
                        // the first-run branch below.
                        font.loadFont(3, "bfr", (byte) 2, (byte) 4, (byte) 15, (short) 0, (byte) 1);
                        chromeImages = new Image[7];
                        for (int i = 0; i < 7; i++) {
                            // Builds the names /ui0.png through /ui6.png.
                            chromeImages[i] = GameCanvas.loadImage(new StringBuffer().append("/ui").append(i).append(".png").toString());
                        }
                        helpImage = GameCanvas.loadImage("/help.png");
                        // Record stores are initialised and sized before the first loadRecords
                        // call: allocRecordSlots gives store 0 a count of 1 and store 1 a count of
                        // 9.
                        GameCanvas.initRecords();
                        GameCanvas.allocRecordSlots(0, 1);
                        GameCanvas.allocRecordSlots(1, 9);
                        // If no language is saved yet, this is a first run.
                        if (!GameCanvas.loadRecords(0, "lang")) {
                            firstRun = true;
                            // The extra fonts and the five /ic images are loaded only when no
                            // saved record exists, so screen 13's first-run path has them.
                            font.loadFont(0, "flg", (byte) 2, (byte) 10, (byte) 16, (short) 120, (byte) 0);
                            font.loadFont(2, "fsfr", (byte) 1, (byte) 4, (byte) 11, (short) 0, (byte) 1);
                            buttonImages = new Image[5];
                            for (int i = 0; i < 5; i++) {
                                buttonImages[i] = GameCanvas.loadImage(new StringBuffer().append("/ic").append(i).append(".png").toString());
                            }
                        } else {
                            // On a returning start, the row saved in record 0 slot 0 is restored
                            // and passed to resetState before loading.
                            currentRow = GameCanvas.getByte(0, 0);
                            resetState(currentRow);
                            firstRun = false;
                        }
                        // The boot strings are read on both paths, after the branch has set
                        // currentRow.
                        bootLabels = imageCache.readStringArray("boot", 5);
                        shortLines = new String[5][7];
                        for (int i = 0; i < 5; i++) {
                            // Each of the five rows of the boot block fills seven entries of
                            // shortLines.
                            imageCache.readStrings(shortLines[i], "boot", 5, i, 7, true);
                        }

                        // fade back out at twice the speed
                        fadeStep *= -2;
                    } else if (fadeLevel < 0) {
                        // After the flip fadeStep is -40, so from 255 it takes seven frames (215,
                        // 175, ..., 15, -25) to pass below 0. There it is clamped and the hand-off
                        // runs once, since gameState[11] then changes.
                        fadeLevel = 0;
                        if (firstRun) {
                            // The first run goes to screen 13 with gameState[14] and the step
                            // cleared; nextState is still 0 here, so screen 13 takes its first-run
                            // branch.
                            setPendingMove((byte) 0, (byte) 3);
                            gameState[14] = 0;
                            gameState[12] = 0;
                            gameState[11] = 13;
                            gameState[13] = 2;
                        } else {
                            // A returning start goes to loading screen 1 at step -1, with
                            // gameState[13] = 2 as the destination and loadPhase 6, the same
                            // values screen 21 sets.
                            gameState[12] = -1;
                            gameState[11] = 1;
                            gameState[13] = 2;
                            loadPhase = 6;
                        }
                        // Cleared on both paths before the next screen reads input.
                        flagBits[0] = 0L;
                    }
                    break;

                case 1:
                case 16:
                    // Screens 1 and 16 share the loading routine; callers set gameState[13] to 2
                    // or 7 before entering them.
                    updateLoading();
                    break;

                case 2:
                    moveCursor(true);
                    try {
                        // Step 0 runs once per entry to the main menu: callers set gameState[12]
                        // to 0, and this block moves it to 1 and resets per-game values before any
                        // input is read.
                        if (gameState[12] == 0) {
                            introFrame = -4;
                            gameState[12] = 1;
                            flagBits[0] = 0L;
                            gameState[13] = 0;
                            // A gameState[20] of 2 is consumed on this entry: it drops to 1 and
                            // sets gameState[13] and gameState[16] to 1.
                            if (gameState[20] == 2) {
                                gameState[20] = 1;
                                gameState[13] = 1;
                                gameState[16] = 1;
                            }
                            // This is the same counters[13] and gameState[21] pair that screen 6
                            // restores when gameState[21] has gone negative.
                            counters[13] = 25000;
                            gameState[21] = 2;
                            gameState[17] = 0;
                            gameState[19] = 0;
                            gameState[43] = 0;
                            gameState[44] = 0;
                            setPendingMove((byte) 0, (byte) 3);
                            sendKey(2, 4);
                        }
                        // Flag 21 is the back path on every screen; from the main menu it opens
                        // dialog 17, whose entry 0 exits the game.
                        if (takeFlag(21, true) == 1) {
                            cursorMax = 2;
                            setPendingMove((byte) 0, (byte) 2);
                            gameState[11] = 17;
                            creditLines = null;
                            resetState(1);
                            break;
                        }
                        // Flags 8 and 20 both confirm. Entries are matched as k + actionState, so
                        // with actionState 1, cursor 4 equals 3 + actionState and opens screen 3.
                        if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                            nextState = 2;
                            // With gameState[18] > 0, cursor 0 opens confirm screen 19. Otherwise
                            // cursor 0, 0 + actionState and 1 + actionState all lead to selection
                            // screen 12, and only 1 + actionState sets gameState[14] to 1.
                            if (cursorIndex == 0 || cursorIndex == (0 + actionState) || cursorIndex == (1 + actionState)) {
                                if (cursorIndex == 0 && gameState[18] > 0) {
                                    resetState(1);
                                    cursorMax = 2;
                                    gameState[12] = 0;
                                    gameState[11] = 19;
                                    creditLines = null;
                                    setPendingMove((byte) 0, (byte) 2);
                                    break;
                                }
                                if (cursorIndex == (1 + actionState)) {
                                    gameState[14] = 1;
                                } else {
                                    gameState[14] = 0;
                                }
                                // Screen 12 reopens on the stored charOffset rather than on the
                                // menu cursor.
                                resetState(charOffset);
                                gameState[12] = 0;
                                gameState[11] = 12;
                                setPendingMove((byte) 0, (byte) 2);
                                break;
                            }
                            if (cursorIndex == (2 + actionState)) {
                                // Entering settings stops all sound and clears itemsDirty, so the
                                // save path runs only if something changes there.
                                player.stopAll();
                                itemsDirty = false;
                                gameState[12] = 0;
                                gameState[11] = 14;
                                nextState = 2;
                                resetState(0);
                                setPendingMove((byte) 0, (byte) 2);
                                break;
                            }
                            if (cursorIndex == (3 + actionState)) {
                                creditLines = null;
                                gameState[12] = 0;
                                flagBits[0] = 0L;
                                gameState[11] = 3;
                                itemOffset = 0;
                                creditIndex = 0;
                                // Screens 3 and 15 start at page 0 and offset 0, and creditLines
                                // is dropped on each entry.
                                setPendingMove((byte) -1, (byte) 2);
                                break;
                            }
                            if (cursorIndex == (4 + actionState)) {
                                creditLines = null;
                                gameState[12] = 0;
                                gameState[11] = 15;
                                itemOffset = 0;
                                creditIndex = 0;
                                setPendingMove((byte) -1, (byte) 2);
                                break;
                            }
                            if (cursorIndex == (5 + actionState)) {
                                resetState(charOffset);
                                cursorMax = 4;
                                gameState[12] = 0;
                                gameState[11] = 4;
                                setPendingMove((byte) 1, (byte) 2);
                                break;
                            }
                            if (cursorIndex == (6 + actionState)) {
                                cursorMax = 2;
                                setPendingMove((byte) 0, (byte) 2);
                                gameState[11] = 17;
                                creditLines = null;
                                resetState(1);
                                break;
                            }
                            if (cursorIndex == (7 + actionState)) {
                                // If openUrl reports success the game exits; otherwise screen 22
                                // is shown, which waits only for the back flag.
                                if (GameCanvas.openUrl(langCode)) {
                                    exitGame();
                                    break;
                                }
                                setPendingMove((byte) -1, (byte) 2);
                                gameState[11] = 22;
                            }
                        }
                    } catch (Exception ex) {
                    }
                    break;

                case 3:
                    // Back restores the caller screen. resetState gets the index of the entry that
                    // opened this screen: 2 in the in-game menu, or 3 + actionState in the main
                    // menu.
                    if (takeFlag(21, true) == 1) {
                        gameState[11] = nextState;
                        if (nextState == 7) {
                            setPendingMove((byte) 0, (byte) 2);
                            resetState(2);
                        } else {
                            setPendingMove((byte) 0, (byte) 3);
                            resetState(3 + actionState);
                        }
                    } else if (takeFlag(6, true) == 1) {
                        // Forward moves by 3 only while showBackdrop is true. Backward moves only
                        // from a positive value, and since itemOffset changes in steps of 3 from
                        // 0, it never goes negative.
                        if (showBackdrop) itemOffset += 3;
                    } else if (takeFlag(1, true) == 1) {
                        if (itemOffset > 0) itemOffset -= 3;
                    } else if (takeFlag(2, true) == 1) {
                        // Page changes wrap over 0..4 (0 steps back to 4, 4 steps forward to 0)
                        // and restart at offset 0.
                        creditIndex--;
                        if (creditIndex < 0) creditIndex = 4;
                        itemOffset = 0;
                        buildTextLines();
                    } else if (takeFlag(5, true) == 1) {
                        creditIndex++;
                        if (creditIndex >= 5) creditIndex = 0;
                        itemOffset = 0;
                        buildTextLines();
                    }
                    break;

                case 4:
                    // Back from screen 4 also copies nextState into gameState[13] and resets to 5
                    // + actionState, the main-menu entry that opened it.
                    if (takeFlag(21, true) == 1) {
                        setPendingMove((byte) 0, (byte) 3);
                        gameState[12] = 0;
                        gameState[11] = nextState;
                        gameState[13] = nextState;
                        resetState(5 + actionState);
                    } else if (takeFlag(5, true) == 1 || takeFlag(20, true) == 1) {
                        // cursorIndex wraps within 0..cursorMax-1; with cursorMax 4, 3 goes to 0
                        // and 0 goes back to 3.
                        cursorIndex = (byte) (cursorIndex + 1 >= cursorMax ? 0 : cursorIndex + 1);
                    } else if (takeFlag(2, true) == 1) {
                        cursorIndex = (byte) (cursorIndex - 1 < 0 ? cursorMax - 1 : cursorIndex - 1);
                    }
                    break;

                case 6:
                    try {
                        // Step 0 prepares screen 6 once and sets step 1, clearing flagBits and
                        // gameState 13, 15, 40, 41 and 42 and setting gameState[4].
                        if (gameState[12] == 0) {
                            gameState[12] = 1;
                            flagBits[0] = 0L;
                            gameState[13] = 0;
                            gameState[42] = 0;
                            gameState[41] = 0;
                            gameState[40] = 0;
                            gameState[15] = 0;
                            gameState[4] = 1;
                            setPendingMove((byte) 0, (byte) 2);
                            sendKey(2, 4);
                        }
                        // Input is read only while gameState[13] is 0; a nonzero gameState[15]
                        // means a choice was confirmed and frames are being counted.
                        if (gameState[13] == 0) {
                            if (gameState[15] > 0) {
                                // After confirm sets gameState[15] to 1, the next nine frames
                                // raise it to 10; then loading screen 16 starts at step -1 with
                                // destination 7.
                                if (++gameState[15] >= 10) {
                                    setPendingMove((byte) 0, (byte) 2);
                                    gameState[12] = -1;
                                    gameState[13] = 7;
                                    gameState[11] = 16;
                                }
                            } else {
                                if (takeFlag(21, true) == 1) {
                                    setPendingMove((byte) 0, (byte) 2);
                                    gameState[12] = 0;
                                    gameState[11] = 12;
                                    gameState[13] = 12;
                                    resetState(charOffset);
                                    break;
                                }
                                // Left and right move gameState[17] only while gameState[41] is 0.
                                // The value stays within 0..gameState[18]; a step that would leave
                                // that range is undone and starts no slide, so scrollDir stays 0.
                                if (gameState[41] == 0) {
                                    if (takeFlag(2, true) == 1) {
                                        if (scrollDir == 0) {
                                            // The left flag is consumed even while a slide runs,
                                            // so presses during a slide are dropped.
                                            if (--gameState[17] < 0) {
                                                gameState[17] = 0;
                                            } else {
                                                scrollDir = 2;
                                            }
                                        }
                                    } else if (takeFlag(5, true) == 1 && scrollDir == 0) {
                                        if (++gameState[17] > gameState[18]) {
                                            gameState[17] = gameState[18];
                                        } else {
                                            scrollDir = 1;
                                        }
                                    }
                                }
                                // Confirm plays key 8 and starts the gameState[15] count. If
                                // gameState[21] has dropped below 0, it is reset to 2 with
                                // counters[11] cleared and counters[13] back at 25000.
                                if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                                    sendKey(8, 1);
                                    gameState[15] = 1;
                                    if (gameState[21] < 0) {
                                        counters[11] = 0;
                                        counters[13] = 25000;
                                        gameState[21] = 2;
                                    }
                                }
                            }
                        }
                        // A slide runs frameTick from 0 down to -5 (scrollDir 1) or up to 5
                        // (scrollDir 2). Java's remainder is 0 at both ends, which ends the slide
                        // on its fifth frame; idle frames keep frameTick at 0.
                        if (scrollDir == 1) {
                            frameTick--;
                        } else if (scrollDir == 2) {
                            frameTick++;
                        }
                        if (frameTick % 5 == 0) {
                            scrollDir = 0;
                            frameTick = 0;
                        }
                    } catch (Exception ex) {
                    }
                    break;

                case 7: {
                    // Steps 0 to 3 hand each frame to advanceLoad; play and the overlays below run
                    // only once the step leaves that range.
                    if (gameState[12] >= 0 && gameState[12] <= 3) {
                        advanceLoad();
                        break;
                    }
                    // gameState[19] picks an overlay: 1 is a five-entry menu, and 2 and 3 are
                    // two-entry dialogs opened from its entries 3 and 4. While any overlay is
                    // open, updatePlayer is not called.
                    if (gameState[19] != 0) {
                        moveCursor(false);
                        int close = 0;
                        if (gameState[19] == 1) {
                            cursorMax = 5;
                            if (takeFlag(21, true) == 1) {
                                close = 1;
                            } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                                if (cursorIndex == 0) {
                                    close = 1;
                                } else if (cursorIndex == 1) {
                                    // Entries 1 and 2 open screens 14 and 3 with nextState 7, so
                                    // their back paths return here with resetState(1) or
                                    // resetState(2).
                                    resetState(0);
                                    itemsDirty = false;
                                    gameState[11] = 14;
                                    gameState[13] = 14;
                                    nextState = 7;
                                } else if (cursorIndex == 2) {
                                    resetState(0);
                                    creditLines = null;
                                    flagBits[0] = 0L;
                                    gameState[11] = 3;
                                    gameState[13] = 3;
                                    nextState = 7;
                                    itemOffset = 0;
                                    creditIndex = 0;
                                    setPendingMove((byte) -1, (byte) 2);
                                } else if (cursorIndex == 3) {
                                    // Entries 3 and 4 open dialogs 2 and 3 over the same screen,
                                    // each setting gameState[16] to 1.
                                    resetState(1);
                                    gameState[19] = 2;
                                    gameState[16] = 1;
                                    creditLines = null;
                                } else if (cursorIndex == 4) {
                                    resetState(1);
                                    gameState[19] = 3;
                                    gameState[16] = 1;
                                    creditLines = null;
                                }
                            }
                            // Closing plays key 0 when counters[10] > 20 and key 1 otherwise, but
                            // only if gameState 41, 42 and 44 are all 0; System.gc runs after
                            // every close.
                            if (close != 0) {
                                gameState[19] = 0;
                                gameState[4] = 1;
                                flagBits[0] = 0L;
                                setPendingMove((byte) -1, (byte) 4);
                                if (gameState[41] == 0 && gameState[42] == 0 && gameState[44] == 0) {
                                    if (counters[10] > 20) {
                                        sendKey(0, 1);
                                    } else {
                                        sendKey(1, 1);
                                    }
                                }
                                System.gc();
                            }
                            break;
                        }
                        if (gameState[19] == 2) {
                            cursorMax = 2;
                            if (takeFlag(21, true) == 1) {
                                close = 1;
                            } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                                // Confirming dialog 2 reloads gameState[18] from record 1 slot 3,
                                // recomputes actionState, and resets to the play entry matching
                                // gameState[14]. It then goes through loading screen 16 to
                                // destination 2, the same sequence screen 9 uses.
                                if (cursorIndex == 0) {
                                    setPendingMove((byte) 0, (byte) 3);
                                    gameState[12] = -1;
                                    introFrame = -4;
                                    gameState[11] = 16;
                                    gameState[13] = 2;
                                    gameState[18] = GameCanvas.getByte(1, 3);
                                    if (gameState[18] > 0) {
                                        actionState = 1;
                                    } else {
                                        actionState = 0;
                                    }
                                    if (gameState[14] == 0) {
                                        resetState(0 + actionState);
                                    } else {
                                        resetState(1 + actionState);
                                    }
                                } else if (cursorIndex == 1) {
                                    close = 1;
                                }
                            }
                            // Cancelling a dialog returns to overlay 1, with resetState given 3 or
                            // 4, the entry that opened it.
                            if (close != 0) {
                                setPendingMove((byte) 0, (byte) 2);
                                gameState[19] = 1;
                                resetState(3);
                            }
                            break;
                        }
                        if (gameState[19] == 3) {
                            cursorMax = 2;
                            if (takeFlag(21, true) == 1) {
                                close = 1;
                            } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                                if (cursorIndex == 0) {
                                    exitGame();
                                    break;
                                }
                                if (cursorIndex == 1) {
                                    close = 1;
                                }
                            }
                            if (close != 0) {
                                setPendingMove((byte) 0, (byte) 2);
                                gameState[19] = 1;
                                resetState(4);
                            }
                        }
                        break;
                    }
                    // Without an overlay, updatePlayer runs only while gameState[41] and
                    // gameState[42] are both 0.
                    if (gameState[41] == 0 && gameState[42] == 0) {
                        updatePlayer();
                    }
                    break;
                }

                case 9:
                    // Confirm input is ignored until readyToContinue is set.
                    if (readyToContinue && (takeFlag(20, true) == 1 || takeFlag(8, true) == 1)) {
                        setPendingMove((byte) -1, (byte) -1);
                        gameState[18] = GameCanvas.getByte(1, 3);
                        if (gameState[18] > 0) {
                            actionState = 1;
                        } else {
                            actionState = 0;
                        }
                        if (gameState[14] == 0) {
                            resetState(0 + actionState);
                        } else {
                            resetState(1 + actionState);
                        }
                        gameState[12] = -1;
                        introFrame = -4;
                        gameState[11] = 16;
                        gameState[13] = 2;
                    }
                    break;

                case 12:
                    // moveCursor is skipped while the timer runs, so the confirmed choice cannot
                    // move.
                    if (timer <= 0) {
                        moveCursor(false);
                    }
                    cursorMax = 4;
                    // When the cursor differs from lookAtCursor, charLook keeps its last value.
                    if (cursorIndex == lookAtCursor) {
                        charLook = cursorIndex;
                    }
                    // The timer counts from the frame after confirm: it is set to 1 on confirm,
                    // then becomes 2, ..., 17, so the switch below happens on the sixteenth frame
                    // after.
                    if (timer > 0) {
                        timer++;
                    } else {
                        // Back returns to the main menu on the play entry that matches
                        // gameState[14], as case 2 numbered it.
                        if (takeFlag(21, true) == 1) {
                            setPendingMove((byte) 0, (byte) 3);
                            gameState[12] = 0;
                            gameState[11] = 2;
                            gameState[13] = 2;
                            if (gameState[14] == 0) {
                                resetState(0 + actionState);
                                break;
                            }
                            resetState(1 + actionState);
                            break;
                        }
                        if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                            // Confirm plays key 9 + cursorIndex (11 for cursor 2) and starts the
                            // timer.
                            setPendingMove((byte) -1, (byte) -1);
                            timer = 1;
                            sendKey(9 + cursorIndex, 1);
                        }
                    }
                    if (timer > 16) {
                        timer = 0;
                        // A gameState[14] of 0 goes to screen 6 with gameState[17] set to
                        // gameState[18]. A value of 1 clears 17, 18 and counters[11], sets
                        // gameState[21] to 3 and loads screen 7 through 16.
                        charOffset = charLook;
                        gameState[12] = 0;
                        gameState[17] = gameState[18];
                        if (gameState[14] == 0) {
                            gameState[11] = 6;
                            break;
                        }
                        if (gameState[14] == 1) {
                            gameState[17] = 0;
                            gameState[18] = 0;
                            counters[11] = 0;
                            gameState[21] = 3;
                            gameState[12] = -1;
                            gameState[13] = 7;
                            gameState[11] = 16;
                        }
                    }
                    break;

                case 13:
                    moveCursor(false);
                    cursorMax = 5;
                    // nextState 2 or 7 means screen 13 was opened from settings; any other value,
                    // such as the 0 left by a first run, takes the first-run branch.
                    if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        if (nextState == 7 || nextState == 2) {
                            // From settings, the chosen row reloads 136 strings of the text block
                            // into longText, is written to record 0 slot 0, and returns to screen
                            // 14 with resetState(3).
                            currentRow = cursorIndex;
                            imageCache.readStrings(longText, "text", 5, currentRow,
                                    136, true);
                            font.stringWidth(new StringBuffer().append(longText[69]).append(" ").toString(), 2);
                            setPendingMove((byte) 0, (byte) 2);
                            gameState[11] = 14;
                            GameCanvas.setByte(0, 0, currentRow);
                            resetState(3);
                        } else {
                            // On the first-run path the row is kept only in currentRow and screen
                            // 21 follows; back on this path exits the game.
                            currentRow = cursorIndex;
                            setPendingMove((byte) 0, (byte) -1);
                            resetState(0);
                            gameState[11] = 21;
                            creditLines = null;
                            cursorMax = 2;
                        }
                    } else if (takeFlag(21, true) == 1) {
                        if (nextState == 7 || nextState == 2) {
                            setPendingMove((byte) 0, (byte) 2);
                            gameState[11] = 14;
                            resetState(3);
                        } else {
                            exitGame();
                        }
                    }
                    break;

                case 14: {
                    moveCursor(animating2);
                    // 0 none, 1 right, 2 confirm, 3 left
                    int delta = 0;
                    if (takeFlag(21, true) == 1) {
                        // With unsaved changes, back goes to save screen 20, keeping the current
                        // step in pendingFx and setting step 0. Otherwise it returns directly with
                        // resetState(1) in game or 2 + actionState in the main menu.
                        if (itemsDirty) {
                            pendingFx = gameState[12];
                            gameState[12] = 0;
                            loadPhase = 3;
                            gameState[11] = 20;
                            setPendingMove((byte) -1, (byte) -1);
                        } else {
                            gameState[11] = nextState;
                            if (nextState == 7) {
                                setPendingMove((byte) 0, (byte) 2);
                                resetState(1);
                            } else {
                                setPendingMove((byte) 0, (byte) 3);
                                resetState(2 + actionState);
                            }
                        }
                    } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        delta = 2;
                    } else if (takeFlag(2, true) == 1) {
                        delta = 3;
                    } else if (takeFlag(5, true) == 1) {
                        delta = 1;
                    }
                    // Every direction marks itemsDirty, including entries 3 and 4, which only
                    // change screen.
                    if (delta != 0) {
                        itemsDirty = true;
                        // Entry 0 ignores the direction and just toggles lastChoice.
                        if (cursorIndex == 0) {
                            lastChoice = !lastChoice;
                            GameCanvas.setFlag(0, lastChoice);
                            if (lastChoice) {
                                sendKey(6, 1);
                            } else {
                                player.stopAll();
                            }
                        } else if (cursorIndex == 1) {
                            // Right clamps at 10, left clamps at 1, and confirm wraps 10 back to
                            // 1; for example, level 10 confirmed becomes 1 with volume 10. The new
                            // level is applied, previewed with key 6 and written to record 1 slot
                            // 1.
                            if (delta == 1) {
                                level = (byte) (level + 1 <= 10 ? level + 1 : 10);
                            } else if (delta == 3) {
                                level = (byte) (level - 1 < 1 ? 1 : level - 1);
                            } else if (delta == 2) {
                                level = (byte) (level + 1 <= 10 ? level + 1 : 1);
                            }
                            player.setMasterVolume((byte) (level * 10));
                            sendKey(6, 1);
                            GameCanvas.setByte(1, 1, level);
                        } else if (cursorIndex == 2) {
                            jumpBonus = !jumpBonus;
                            if (jumpBonus) GameCanvas.vibrate2();
                            GameCanvas.setFlag(2, jumpBonus);
                        } else if (cursorIndex == 3) {
                            // Entry 3 opens screen 13 on the current row; entry 4 opens two-entry
                            // dialog 18.
                            setPendingMove((byte) 0, (byte) 2);
                            gameState[11] = 13;
                            resetState(currentRow);
                            scrollDir = 0;
                        } else if (cursorIndex == 4) {
                            setPendingMove((byte) 0, (byte) 2);
                            gameState[11] = 18;
                            creditLines = null;
                            cursorMax = 2;
                            resetState(1);
                        }
                    }
                    break;
                }

                case 15:
                    // Back resets to 4 + actionState, the main-menu entry that opened this screen,
                    // and also copies nextState into gameState[13].
                    if (takeFlag(21, true) == 1) {
                        setPendingMove((byte) 0, (byte) 3);
                        gameState[12] = 0;
                        gameState[11] = nextState;
                        gameState[13] = nextState;
                        resetState(4 + actionState);
                    } else if (takeFlag(6, true) == 1) {
                        // Forward scrolls by 1 only while showBackdrop is true; backward moves
                        // only from a positive offset, so it never goes below 0.
                        if (showBackdrop) itemOffset++;
                    } else if (takeFlag(1, true) == 1 && itemOffset > 0) {
                        itemOffset--;
                    }
                    break;

                case 17: {
                    // Cursor 0 exits at once. Any other confirm, or back, returns to the main menu
                    // with resetState(6 + actionState), the entry that opens this dialog from the
                    // menu list.
                    moveCursor(true);
                    int back = 0;
                    if (takeFlag(21, true) == 1) {
                        back = 1;
                    } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        if (cursorIndex == 0) {
                            exitGame();
                            break;
                        }
                        back = 1;
                    }
                    if (back != 0) {
                        setPendingMove((byte) 0, (byte) 3);
                        gameState[12] = 0;
                        gameState[11] = 2;
                        resetState(6 + actionState);
                    }
                    break;
                }

                // Confirming entry 0 calls resetData before returning; both entries and back
                // return to settings at entry 4, which opened this dialog.
                case 18: {
                    moveCursor(true);
                    int back = 0;
                    if (takeFlag(21, true) == 1) {
                        back = 1;
                    } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        if (cursorIndex == 0) {
                            resetData();
                        }
                        back = 1;
                    }
                    if (back != 0) {
                        setPendingMove((byte) 0, (byte) 2);
                        gameState[11] = 14;
                        resetState(4);
                    }
                    break;
                }

                // Entry 0 clears gameState[18] and counters[11], writes them to record 1 slots 3
                // and 4, and starts a game through screen 12 with gameState[14] at 0. Other
                // entries and back return to the main menu at entry 0.
                case 19: {
                    moveCursor(true);
                    int back = 0;
                    if (takeFlag(21, true) == 1) {
                        back = 1;
                    } else if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        if (cursorIndex == 0) {
                            gameState[18] = 0;
                            counters[11] = 0;
                            GameCanvas.setByte(1, 3, gameState[18]);
                            GameCanvas.setInt(1, 4, counters[11]);
                            gameState[14] = 0;
                            resetState(charOffset);
                            gameState[12] = 0;
                            gameState[11] = 12;
                            setPendingMove((byte) 0, (byte) 2);
                        } else {
                            back = 1;
                        }
                    }
                    if (back != 0) {
                        setPendingMove((byte) 0, (byte) 3);
                        gameState[11] = 2;
                        resetState(0);
                    }
                    break;
                }

                case 20:
                    // This case never changes gameState[12] itself. Step 1 saves record store 1
                    // under pang3 and store 0 under lang; step 2 resets for the screen in
                    // nextState, playing key 2 only when that is the main menu.
                    switch (gameState[12]) {
                        case 1:
                            GameCanvas.saveRecords(1, "pang3");
                            GameCanvas.saveRecords(0, "lang");
                            break;
                        case 2:
                            if (nextState == 7) {
                                resetState(1);
                            } else {
                                resetState(2 + actionState);
                                sendKey(2, 4);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 21:
                    moveCursor(true);
                    if (takeFlag(8, true) == 1 || takeFlag(20, true) == 1) {
                        // Entry 1 sets animating and any other entry clears it; both then load
                        // with destination 2 and loadPhase 6, as a returning start does.
                        animating = cursorIndex == 1;
                        setPendingMove((byte) -1, (byte) -1);
                        gameState[12] = -1;
                        gameState[11] = 1;
                        gameState[13] = 2;
                        loadPhase = 6;
                    }
                    break;

                case 22:
                    // Back resets to 7 + actionState, the main-menu entry that led here.
                    if (takeFlag(21, true) == 1) {
                        setPendingMove((byte) 0, (byte) 3);
                        gameState[12] = 0;
                        gameState[11] = nextState;
                        gameState[13] = nextState;
                        resetState(7 + actionState);
                    }
                    break;

                default:
                    break;
            }
            // The tail runs for every screen once the switch exits normally.
            pulse++;

            if (!finished && player != null) player.tick();
            // showRank is cleared only when jumpBonus is true, so a request made while jumpBonus
            // is off still vibrates on the first frame after it is turned on.
            if (jumpBonus && showRank) {
                showRank = false;
                GameCanvas.vibrate2();
            }
            imageCache.refresh();
            // The 1 ms sleep yields the thread between frames; an InterruptedException lands in
            // the outer catch after refresh has already run.
            Thread.sleep(1L);
        } catch (Exception ex) {
        }
    }
}

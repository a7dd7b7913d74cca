import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way its host does, in this JVM: MicroEmulator's Headless launcher with the
 * MIDlet class and the project's JAD, then reads the scene's state and presses keys on the shown
 * canvas through the host's display.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    /** Starts with an in-memory record store. */
    static void start() {
        start("memory");
    }

    /**
     * Starts with the given record store kind; "file" keeps the stores under a fresh home folder
     * of this JVM, so a later start in the same JVM reads what the earlier one saved.
     */
    static void start(String rms) {
        try {
            if ("file".equals(rms) && System.getProperty("game.home") == null) {
                File home = Files.createTempDirectory("game-home").toFile();
                System.setProperty("game.home", home.getPath());
                System.setProperty("user.home", home.getPath());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Pang3",
                "--propertiesjad", "game.jad"});
        waitFor("the game canvas", () -> shown() instanceof GameCanvas, 5000);
    }

    /** A first start: English from the language list, sound on, then the main menu. */
    static void startToMenu(String rms) {
        start(rms);
        waitScreen(13, 8000);
        key(FIRE);
        waitScreen(21, 3000);
        key(FIRE);
        waitFor("the main menu", () -> screen() == 2 && state()[12] == 1, 8000);
    }

    /** From the main menu into play on the stage chosen on stage select, with the first character. */
    static void startTour() {
        key(FIRE);
        waitScreen(12, 3000);
        key(FIRE);
        waitScreen(6, 5000);
        key(FIRE);
        waitPlay(10000);
    }

    /** Waits until the player can move: screen 7, past the title card and "ready, go". */
    static void waitPlay(long millis) {
        waitFor("play", () -> screen() == 7 && state()[12] == 4 && state()[13] == 3 && state()[41] == 0
                && state()[19] == 0, millis);
    }

    static int balloons() {
        int n = 0;
        for (short[] o : objects())
            if (o[0] >= 1 && o[0] <= 50)
                n++;
        return n;
    }

    /**
     * Plays as a player would: fires at a low balloon close by or runs from it, else walks under
     * the nearest balloon and fires, holding a key while the choice stays the same, until the
     * check passes.
     */
    static void playUntil(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out playing until " + what + " " + where());
                short[][] o = objects();
                byte[][] kinds = (byte[][]) get("cellTable");
                int px = o[0][1], py = o[0][2];
                int best = -1, target = 0, flee = 0;
                for (int i = 1; i < o.length; i++)
                    if (o[i][0] >= 1 && o[i][0] <= 50 && o[i][2] >= 8) {
                        int w = kinds[o[i][0]][4], h = kinds[o[i][0]][5], pad = w / 8 * 2;
                        int centre = Math.max(8, Math.min(200, o[i][1] + w / 2 - 18));
                        boolean near = o[i][1] + w - pad > px - 16 && o[i][1] + pad < px + 48;
                        if (near && o[i][2] + h - pad > py - 8)
                            flee = centre < px && px < 184 || px < 24 ? RIGHT : LEFT;
                        if (best < 0 || Math.abs(centre - px) < Math.abs(target - px)) {
                            best = i;
                            target = centre;
                        }
                    }
                // a wire fired in the way of a balloon coming close stops it
                if (flee != 0 && state()[24] < state()[25])
                    flee = FIRE;
                int code = flee != 0 ? flee : best < 0 || Math.abs(target - px) <= 4 ? FIRE : target < px ? LEFT : RIGHT;
                if (code != held) {
                    if (held != 0)
                        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
                    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
                    held = code;
                }
                sleep(30);
            }
        } finally {
            if (held != 0)
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
        }
    }

    /** Presses a key n times. */
    static void keys(int code, int n) {
        for (int i = 0; i < n; i++)
            key(code);
    }

    /** Ends the game's frame thread, as the host does when it tears a MIDlet down. */
    @SuppressWarnings("deprecation")
    static void stopGame() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    t.stop();
                    try {
                        t.join(2000);
                    } catch (InterruptedException x) {
                    }
                }
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable shown() {
        MIDlet m = midlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** A field of the running scene (static fields ignore the instance). */
    static Object get(String name) {
        return field(GameScene.class, scene(), name);
    }

    static void set(String name, Object value) {
        try {
            Field f = GameScene.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(scene(), value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object scene() {
        return field(GameCanvas.class, null, "scene");
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of the running scene by name and argument count. */
    static Object call(String name, Object... args) {
        for (Method m : GameScene.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(scene(), args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        throw new IllegalArgumentException(name);
    }

    static byte[] state() {
        return (byte[]) get("gameState");
    }

    static int[] counters() {
        return (int[]) get("counters");
    }

    static short[][] objects() {
        return (short[][]) get("objects");
    }

    static int screen() {
        return state()[11];
    }

    /** Presses and releases a key on the shown canvas, then lets a few frames run. */
    static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(450);
    }

    static void waitScreen(int screen, long millis) {
        waitFor("screen " + screen, () -> screen() == screen, millis);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    // lets the frame that made the change finish before the next key
                    sleep(200);
                    return;
                }
            } catch (RuntimeException e) {
            }
            sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + " " + where());
    }

    /** Screen, step, phase, overlay, lives, stage and live objects, for a failure message. */
    static String where() {
        StringBuilder b = new StringBuilder("(screen " + screen());
        for (int i : new int[] {12, 13, 19, 21, 17, 28, 41, 42})
            b.append(", gameState[" + i + "] " + state()[i]);
        for (short[] o : objects())
            if (o[0] > 0)
                b.append(", kind " + o[0] + " at " + o[1] + "," + o[2]);
        return b.append(")").toString();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}

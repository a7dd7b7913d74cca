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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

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
        throw new AssertionError("timed out waiting for " + what);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Pang3",
                "--propertiesjad", "game.jad"});
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable shown() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** A field of the running scene (static fields ignore the instance). */
    static Object get(String name) {
        return field(GameScene.class, scene(), name);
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

    static byte[] state() {
        return (byte[]) get("gameState");
    }

    static int screen() {
        return state()[11];
    }

    static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(300);
    }

    static boolean waitScreen(int screen, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (screen() == screen)
                return true;
            sleep(20);
        }
        return false;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet once in MicroEmulator (headless, 240x320, records in memory) and drives
 * GameCanvas with key events as a player would. The emulator loads the game's classes through
 * its own class loader, so their statics are read by reflection.
 */
public final class GameDriver {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6',
            FIRE = '5', ZERO = '0';
    private static Object canvas;
    private static ClassLoader loader;

    public static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        new Thread(() -> org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "GameMIDlet" })).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null, 20000);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        canvas = Display.getDisplay(midlet).getCurrent();
        waitFor(() -> state() == 20, 5000);
    }

    public static Object canvas() {
        return canvas;
    }

    private static Field field(Object owner, String cls, String name) throws Exception {
        Class<?> c = owner != null ? owner.getClass() : Class.forName(cls, true, loader);
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** a static field of a game class */
    public static Object get(String cls, String name) throws Exception {
        return field(null, cls, name).get(null);
    }

    /** a field of a game object */
    public static Object of(Object owner, String name) throws Exception {
        return field(owner, null, name).get(owner);
    }

    public static void put(Object owner, String name, Object value) throws Exception {
        field(owner, null, name).set(owner, value);
    }

    public static int num(Object value) {
        return ((Number) value).intValue();
    }

    public static int at(Object array, int i) {
        return num(Array.get(array, i));
    }

    public static int state() throws Exception {
        return num(get("GameCanvas", "gameState"));
    }

    public static Object player() throws Exception {
        return get("GameCanvas", "player");
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + (loader == null ? -1 : state()));
            }
            Thread.sleep(10);
        }
    }

    public static void waitState(int s) throws Exception {
        waitFor(() -> state() == s, 15000);
    }

    public static void frames(int n) throws Exception {
        Thread.sleep(n * 45L);
    }

    public static void down(int key) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
    }

    public static void up(int key) throws Exception {
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
    }

    /** a press held for a few frames, then released */
    public static void press(int key) throws Exception {
        down(key);
        frames(3);
        up(key);
        frames(3);
    }

    /** answers a confirm message; it clears the keys every frame, so a press can be lost and is repeated */
    public static void answer(int key) throws Exception {
        for (int i = 0; i < 5 && num(get("GameCanvas", "messageType")) == 2; i++) {
            press(key);
        }
        if (num(get("GameCanvas", "messageType")) == 2) {
            throw new AssertionError("message not answered");
        }
    }

    /** the main menu, reached from the first screen */
    public static void toMainMenu() throws Exception {
        start();
        if (state() == 20) {
            press(FIRE);
        } else if (state() == 3) {
            quitToMenu();
        }
        waitState(1);
        frames(3);
    }

    /** waits until the UI panel of kind has played its opening */
    public static void panelOpen(int kind) throws Exception {
        waitFor(() -> (Boolean) of(Array.get(get("Stages", "panels"), kind), "visible"), 5000);
    }

    /** from play: the in-game menu's second entry, back to the main menu */
    public static void quitToMenu() throws Exception {
        press(SOFT_RIGHT);
        waitState(11);
        panelOpen(0);
        press(DOWN);
        press(FIRE);
        waitState(1);
        frames(3);
    }

    /** from the main menu: new game (over a save, confirmed), the first fighter, the intro skipped, into play */
    public static void newGame() throws Exception {
        if (num(get("GameCanvas", "selectedMenu")) != 0) {
            press(UP);
            waitFor(() -> num(get("GameCanvas", "scrollDirection")) == 0, 3000);
        }
        press(FIRE);
        if (num(get("GameCanvas", "messageType")) == 2) {
            answer(SOFT_LEFT);
        }
        waitState(11);
        panelOpen(1);
        press(FIRE);
        waitState(16);
        press(SOFT_RIGHT);
        waitState(3);
    }
}

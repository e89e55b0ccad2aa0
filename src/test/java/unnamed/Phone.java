package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots target/rpg.jar with target/rpg.jad in MicroEmulator (without a window) and plays it as
 * a phone's keys and screen would. The game's classes live in MicroEmulator's MIDlet class
 * loader, so the running game is read through reflection.
 */
public final class Phone {
    /**
     * Raw key codes passed to the display's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    /** Starts the game and waits for the title screen; resources in a folder given are found before the JAR's. */
    public static void boot(String... folder) throws Exception {
        List<String> args = new ArrayList<>();
        for (String f : folder) {
            // Each folder gets its own --appclasspath ahead of the JAR, so its resources are found
            // first.
            args.addAll(Arrays.asList("--appclasspath", f));
        }
        args.addAll(Arrays.asList("--appclasspath", "target/rpg.jar", "--propertiesjad", "target/rpg.jad", "engine.GameMIDlet"));
        Headless.main(args.toArray(new String[0]));
        // The handlers exist only once the canvas has built the game.
        waitFor(() -> stage(0) != null);
        waitActive(0);
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The running ScriptGame, or null before the canvas built it. */
    public static Object game() throws Exception {
        Object canvas = get(midlet(), "gameCanvas");
        return canvas == null ? null : get(canvas, "gameScreen");
    }

    /** Handler i of the running game: 0 title, 1 menu, 2 shop, 3 battle, 4 map. */
    public static Object stage(int i) throws Exception {
        Object game = game();
        Object handlers = game == null ? null : get(game, "handlers");
        return handlers == null ? null : Array.get(handlers, i);
    }

    public static boolean active(int stage) throws Exception {
        return (Boolean) get(stage(stage), "active");
    }

    /** Presses and releases a key as the phone's keypad does, each held while the game updates (a shorter press is lost). */
    public static void press(int keyCode) throws Exception {
        Object canvas = get(midlet(), "gameCanvas");
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        seen(canvas);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        seen(canvas);
    }

    public static void tap(int x, int y) throws Exception {
        Object canvas = get(midlet(), "gameCanvas");
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        seen(canvas);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        seen(canvas);
    }

    /** Waits until the phone's event thread handed the game the events sent so far and the game updated twice after that. */
    private static void seen(Object canvas) throws Exception {
        AtomicBoolean handed = new AtomicBoolean();
        // callSerially runs after the events queued before it, so handed means the key event has
        // been delivered.
        Display.getDisplay((MIDlet) get(canvas, "midlet")).callSerially(() -> handed.set(true));
        // A hidden or stopped canvas paints no frames, so gone ends the wait.
        waitFor(() -> handed.get() && betweenFrames() || gone(canvas));
        frames(canvas, 2);
    }

    /** Waits until the game painted n frames, each after an update (or is hidden or ends). */
    public static void frames(int n) throws Exception {
        frames(get(midlet(), "gameCanvas"), n);
    }

    private static void frames(Object canvas, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Object before = get(canvas, "frameCount");
            // The wait ends on any change of frameCount, or when the canvas is gone.
            waitFor(() -> !before.equals(get(canvas, "frameCount")) || gone(canvas));
        }
    }

    private static boolean gone(Object canvas) throws Exception {
        return !((Canvas) canvas).isShown() || !(Boolean) get(canvas, "running");
    }

    /** Queues a script (rows ending in ';') on the running game, as an event would. */
    public static void run(String script) throws Exception {
        // Rows are split on ';' and words on ' '.
        Object rows = Class.forName("unnamed.GameUtils", true, loader()).getMethod("splitTable", String.class, char.class, char.class)
                .invoke(null, script, ';', ' ');
        Object game = game();
        Method queue = game.getClass().getMethod("queueCommands", Object[].class, boolean.class);
        waitFor(Phone::betweenFrames); // the queue is not thread-safe
        queue.invoke(game, rows, false);
    }

    /** Waits until no script, message or transition holds the game, also once its loop went on to sleep between frames. */
    public static void settle() throws Exception {
        waitFor(() -> idle() && betweenFrames() && idle()); // the loop takes a command off the queue before it runs it
    }

    private static boolean idle() throws Exception {
        return (Integer) get(get(game(), "commandQueue"), "size") == 0 && (Integer) get(game(), "pendingSteps") == 0;
    }

    /** Waits until handler stage is on and the frame that turned it on has ended (it clears the keys last). */
    public static void waitActive(int stage) throws Exception {
        // active alone is not enough, because the same frame still clears the keys after setting
        // it.
        waitFor(() -> active(stage));
        waitFor(Phone::betweenFrames);
    }

    /** The game's loop sleeps between two frames (or while hidden). */
    private static boolean betweenFrames() {
        for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
            // i starts at 1 so that the frame above run, s[i - 1], exists. The first thread found
            // running GameCanvas.run decides the answer.
            for (int i = 1; i < s.length; i++) {
                if (s[i].getClassName().equals("unnamed.GameCanvas") && s[i].getMethodName().equals("run")) {
                    return s[i - 1].getMethodName().equals("sleep");
                }
            }
        }
        return false;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // A null result counts as not yet.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    public static ClassLoader loader() {
        // Game classes are loaded only by the MIDlet's class loader, so Class.forName needs it.
        return midlet().getClass().getClassLoader();
    }

    public static Object statik(String className, String field) throws Exception {
        return field(Class.forName(className, true, loader()), field).get(null);
    }

    public static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    public static Object call(Object o, String name, Object... args) throws Exception {
        // A Class argument means a static method of that class. Only the name and argument count
        // are matched, and getDeclaredMethods lists methods in no set order.
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class c, String name) throws Exception {
        // Walks up the superclasses, since getDeclaredField finds only fields declared in the
        // class itself.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}

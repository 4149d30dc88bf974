import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Runs the packaged MIDlet (system property "jad", default target/game.jad) in MicroEmulator, headless, inside the
 * test's JVM, as its Headless launcher does. The game's classes come from the emulator's MIDlet class loader, so
 * tests reach the game objects by reflection: get, set, call, cls. Record stores live in memory: start() begins with
 * none, restart() keeps them.
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static RecordStoreManager records;

    static {
        Logger.setLocationEnabled(false);
    }

    private final Headless headless = new Headless();
    /** The GameMidlet and the GameCanvas it shows. */
    public final Object midlet, canvas;
    /** The canvas's hero (ManSprite), engine (EventScene) and level (MapRenderer). */
    public final Object hero, engine, level;
    /** The MapRenderer class, for its statics: stage, mapIndex, tiles, fadeAmount. */
    public final Class<?> mr;

    public static Emu start() {
        records = null;
        return new Emu();
    }

    /** Starts the MIDlet again on the same record stores, as after quitting and starting it on the phone. */
    public Emu restart() {
        return new Emu();
    }

    /** A MIDlet still running in this JVM is paused first, which stops the game's thread. */
    private Emu() {
        if (MIDletBridge.getCurrentMIDlet() != null) MIDletBridge.getMIDletAccess().pauseApp();
        Common common = (Common) get(headless, "emulator");
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "176", "208",
                System.getProperty("jad", "target/game.jad")));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
                false), J2SEDevice.class);
        if (records == null) records = common.getRecordStoreManager();
        else common.setRecordStoreManager(records);
        common.initMIDlet(true);
        until(() -> current() instanceof Canvas, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = current();
        hero = get(canvas, "hero");
        engine = get(canvas, "engine");
        level = get(canvas, "level");
        mr = cls("MapRenderer");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** What the display shows now: the game canvas, or a form such as the promo screen. */
    public static Object current() {
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    public void press(int code) {
        display().keyPressed(code);
    }

    public void release(int code) {
        display().keyReleased(code);
    }

    /** A tap: press, one frame, release, one frame. Codes: the constants above, or '0'-'9', '*', '#'. */
    public void key(int code) {
        press(code);
        frames(1);
        release(code);
        frames(1);
    }

    /** Holds the key for n frames, releases it and waits 2 frames. */
    public void hold(int code, int n) {
        press(code);
        frames(n);
        release(code);
        frames(2);
    }

    /** Skips the logos and the splash's 65 frames, then opens the start menu with a key. */
    public Emu startMenu() {
        key(FIRE); // past the logos
        until(() -> state() == 4, 5000);
        set(canvas, "animTimer", (short) 65); // the splash has waited its 65 frames
        key(FIRE);
        until(() -> (byte) get(canvas, "screen") == 13, 5000);
        return this;
    }

    /** New game from the start menu, intro skipped, event 1 closed: play on stage 1 map 1. */
    public Emu play() {
        startMenu().key(FIRE); // entry 0: new game
        toPlay();
        return this;
    }

    /** From a new game's loading: `*` skips the intro, `*` closes its event 1, then play (state 5). */
    public void toPlay() {
        until(() -> state() == 5 && (byte) get(engine, "step") >= 1, 15000);
        key('*');
        until(() -> state() == 11, 20000);
        key('*');
        until(() -> state() == 5, 5000);
    }

    /** With the loop held by the pause menu, enters the stage on the map as a stage's end does, its opening left out. */
    public void toStage(int stage, int map) {
        pause();
        set(mr, "mapIndex", map);
        call(level, "enterStage", stage);
        set(engine, "cutsceneActive", false);
    }

    /** Marks one-shot events as shown, so their dialogs stay out of the way. */
    public void quiet(int... events) {
        byte[] flags = get(engine.getClass(), "eventFlags");
        for (int e : events) flags[e] = 1;
    }

    /** Opens the pause menu, which holds the game loop. */
    public void pause() {
        key(SOFT_LEFT);
        until(() -> (byte) get(canvas, "screen") == 13, 5000);
    }

    /** Leaves the pause menu and waits for the map to show, its fade done. */
    public void resume() {
        key(SOFT_RIGHT);
        until(() -> (byte) get(canvas, "screen") == 0 && (int) get(mr, "fadeAmount") == 0, 5000);
        frames(1);
    }

    /** Puts the hero at pixel (x,y) of a map facing 0-3 (up, down, left, right) while the pause menu holds the loop. */
    public void place(int map, int x, int y, int facing) {
        if ((byte) get(canvas, "screen") != 13) pause();
        if (map != map() || (int) get(engine, "sceneId") != map) call(level, "enterMap", map);
        call(hero, "setPosition", x, y);
        set(hero, "facing", (byte) facing);
        resume();
    }

    /** The canvas's state: 4 start screen, 5 play, 7 game over, 11 dialog. */
    public byte state() {
        return get(canvas, "state");
    }

    /** The map shown, 1-based. */
    public int map() {
        return get(mr, "mapIndex");
    }

    /** The hero's pixel x. */
    public int x() {
        return get(hero, "posX");
    }

    /** The hero's pixel y. */
    public int y() {
        return get(hero, "posY");
    }

    /** Waits until the game has painted n more frames (its loop paints one each 40 ms while shown). */
    public void frames(int n) {
        int[] last = {(Integer) get(canvas, "frame")}, left = {n};
        until(() -> {
            int f = (Integer) get(canvas, "frame");
            if (f != last[0]) {
                last[0] = f;
                left[0]--;
            }
            return left[0] <= 0;
        }, 2000L + 200L * n);
    }

    /** Polls until the condition holds; fails after ms milliseconds. */
    public static void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms");
            sleep(5);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A game class, as the MIDlet class loader loaded it (for statics: get(emu.cls("GameCanvas"), "paused")). */
    public Class<?> cls(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object o, String name) {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** Reads a field of o, or a static field when o is a Class. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        try {
            return (T) field(o, name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the method of o (static when o is a Class) with that name and as many parameters as args. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object o, String name, Object... args) {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return (T) m.invoke(o instanceof Class ? null : o, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** The screen as last painted. */
    public BufferedImage screen() {
        EmulatorContext context = get(headless, "context");
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }

    /** A copy of the screen between two paints, taken on the display's event thread, which runs the paints. */
    public BufferedImage still() {
        AtomicReference<BufferedImage> copy = new AtomicReference<>();
        display().getDisplay().callSerially(() -> {
            BufferedImage img = screen();
            copy.set(new BufferedImage(img.getColorModel(), img.copyData(null), img.isAlphaPremultiplied(), null));
        });
        until(() -> copy.get() != null, 5000);
        return copy.get();
    }

    /** Pixels in a rectangle whose darkest channel reaches min, e.g. 0xc0 near white (rows below the image left out). */
    public static int light(BufferedImage img, int x0, int y0, int w, int h, int min) {
        int n = 0;
        for (int y = y0; y < Math.min(y0 + h, img.getHeight()); y++)
            for (int x = x0; x < x0 + w; x++) {
                int p = img.getRGB(x, y);
                if (Math.min(p & 0xff, Math.min(p >> 8 & 0xff, p >> 16 & 0xff)) >= min) n++;
            }
        return n;
    }

    /** Saves the screen as a PNG, e.g. target/shots/name.png, to look at. */
    public void shot(String file) {
        try {
            new File(file).getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(screen(), "png", new File(file));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}

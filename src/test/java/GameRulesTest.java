import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import org.junit.Test;

/**
 * The rules the menu jobs rest on: package entries, the stored settings, the key masks, the blink timers, and text
 * wrapping. Each method calls a game method fewer than 16 times: past that, the JVM's reflection builds an accessor
 * class that the MIDlet class loader can't link.
 */
public class GameRulesTest {
    /** (a) An entry's bytes come from its offset in the package; an unknown name or a file without the tag gives null. */
    @Test
    public void packageEntryLookup() throws IOException {
        Class<?> res = Emu.start().cls("GameResources");
        try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/O.pkg"))) {
            assertEquals("PKG0", in.readUTF());
            String[] names = new String[in.readInt()];
            int[] sizes = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
                sizes[i] = in.readInt();
            }
            for (int i = 0; i < names.length; i++) {
                byte[] body = new byte[sizes[i]];
                in.readFully(body);
                assertArrayEquals(names[i], body, Emu.call(res, "loadPackageEntry", "/O.pkg", names[i]));
            }
        }
        assertNull(Emu.call(res, "loadPackageEntry", "/O.pkg", "rim.png")); // an entry of P.pkg
        assertNull(Emu.call(res, "loadPackageEntry", "/cn.lng", "rim.png"));
    }

    /** (b) Record "setup" holds the sound flag then the language; no record keeps the values; setting bytes. */
    @Test
    public void settingsAreStoredAndReadBack() {
        Class<?> res = Emu.start().cls("GameResources");
        Emu.set(res, "soundEnabled", false);
        Emu.call(res, "loadSettings"); // no record yet
        assertFalse(Emu.get(res, "soundEnabled"));
        Emu.set(res, "soundEnabled", true);
        Emu.call(res, "saveSettings");
        assertArrayEquals(new byte[] {1, 0}, Emu.call(res, "accessRecord", true, null, "setup"));
        Emu.call(res, "accessRecord", false, new byte[] {0, 2}, "setup");
        Emu.call(res, "loadSettings");
        assertFalse(Emu.get(res, "soundEnabled"));
        assertEquals(2, (byte) Emu.get(res, "language"));
        Emu.set(res, "language", (byte) 0);

        assertEquals(7, (byte) Emu.call(res, "loadSettingByte", true, 7, "isSaved")); // empty: the default
        assertEquals(1, (byte) Emu.call(res, "loadSettingByte", false, 1, "isSaved")); // stores the default
        assertEquals(1, (byte) Emu.call(res, "loadSettingByte", true, 7, "isSaved"));
    }

    /** (c) A press is read once, a hold on every read; taps are read once; clearKeys and clearHeldKeys differ. */
    @Test
    public void keyMasks() {
        Object c = halted(Emu.start());
        Emu.call(c, "keyPressed", Emu.FIRE); // FIRE: game action bit 14, and bit 19 for code -5
        assertTrue(key(c, 14));
        assertTrue(key(c, 14)); // held
        assertTrue(key(c, 19));
        Emu.call(c, "keyReleased", Emu.FIRE);
        assertFalse(key(c, 14));
        assertFalse(key(c, 19)); // its press was read
        assertTrue(tapped(c, 14));
        assertFalse(tapped(c, 14));

        Emu.call(c, "keyPressed", Emu.UP); // bit 11, released before any read
        Emu.call(c, "keyReleased", Emu.UP);
        assertTrue(key(c, 11));
        assertFalse(key(c, 11));

        Emu.call(c, "keyPressed", Emu.DOWN); // bit 13
        Emu.call(c, "clearKeys");
        assertFalse(key(c, 13));
        assertTrue(tapped(c, 13)); // taps survive clearKeys
        Emu.call(c, "keyPressed", Emu.DOWN);
        Emu.call(c, "clearHeldKeys");
        assertFalse(tapped(c, 13));
        assertTrue(key(c, 13)); // the fresh press survives clearHeldKeys, the hold doesn't
        assertFalse(key(c, 13));
    }

    /** (d) Timer 0 fires at once when zero; other timers are disarmed at zero and fire once, delay ms after a reset. */
    @Test
    public void blinkTimers() {
        Object c = halted(Emu.start());
        long[] timers = Emu.get(c, "timers");
        timers[0] = 0;
        timers[1] = 0;
        assertTrue(timeUp(c, 3000, 0));
        assertTrue(timeUp(c, 3000, 0));
        assertFalse(timeUp(c, 0, 1));
        Emu.call(c, "resetTimer", (byte) 1);
        assertFalse(timeUp(c, 600, 1));
        long armed = timers[1];
        Emu.until(() -> System.currentTimeMillis() >= armed + 600, 5000);
        assertTrue(timeUp(c, 600, 1));
        assertFalse(timeUp(c, 0, 1)); // fired: disarmed until the next reset
    }

    /** (e) Lines end in '\n' and hold width / 13 measured chars; CJK chars break anywhere; getLine and countLines. */
    @Test
    public void textWrappingAndLines() {
        Object c = Emu.start().canvas;
        // 28 ASCII chars measure 28 - 15 = 13, the limit for 172 px; with 29 the line breaks after the space
        assertEquals("aaaaaaaaaaaaa bbbbbbbbbbbbbb\n", wrap(c, "aaaaaaaaaaaaa bbbbbbbbbbbbbb", 172));
        assertEquals("aaaaaaaaaaaaa \nbbbbbbbbbbbbbbb\n", wrap(c, "aaaaaaaaaaaaa bbbbbbbbbbbbbbb", 172));
        assertEquals("aaaaaaaaaaaaa bbbbbbbbbbbbbbb\n", wrap(c, "aaaaaaaaaaaaa bbbbbbbbbbbbbbb", 260));
        String cjk = "\u4e00\u4e01\u4e02\u4e03\u4e04\u4e05\u4e06\u4e07\u4e08\u4e09\u4e0a\u4e0b\u4e0c\u4e0d\u4e0e\u4e0f";
        assertEquals(cjk.substring(0, 13) + "\n" + cjk.substring(13) + "\n", wrap(c, cjk, 172));
        String text = wrap(c, "ab\ncd", 172);
        assertEquals("ab \ncd\n", text); // the newline ends the line and stays as a space

        Class<?> gc = c.getClass();
        assertEquals("ab ", Emu.call(gc, "getLine", text, 0));
        assertEquals("cd", Emu.call(gc, "getLine", text, 1));
        assertEquals("", Emu.call(gc, "getLine", text, 2));
        assertEquals("", Emu.call(gc, "getLine", text, -1));
        assertEquals("", Emu.call(gc, "getLine", null, 0));
        assertEquals(2, (int) Emu.call(c, "countLines", text));
    }

    /** The canvas with the game's thread stopped, so no paint reads or clears keys and timers meanwhile. */
    private static Object halted(Emu emu) {
        Thread thread = Emu.get(emu.canvas, "thread");
        Emu.call(emu.canvas, "stopThread");
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertFalse(thread.isAlive());
        return emu.canvas;
    }

    private static boolean key(Object c, int bit) {
        return Emu.call(c, "consumeKey", (byte) bit);
    }

    private static boolean tapped(Object c, int bit) {
        return Emu.call(c, "consumeTapped", (byte) bit);
    }

    private static boolean timeUp(Object c, int delay, int id) {
        return Emu.call(c, "isTimeUp", delay, (byte) id);
    }

    private static String wrap(Object c, String text, int width) {
        return Emu.call(c, "wrapText", text, width);
    }
}

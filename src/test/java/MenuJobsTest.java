import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Jobs 2, 4, 7, 8, 9, 10 and 16: the start menu, continue, sound, info, help, exit and the pause menu. */
public class MenuJobsTest {
    /** Job 2: UP/DOWN wrap over entries 0-6; greyed continue and load can't be chosen; a confirm blinks 600 ms. */
    @Test
    public void startMenuWrapsGreysAndBlinksBeforeRunning() {
        Emu emu = menu(Emu.start());
        Object c = emu.canvas;
        emu.key(Emu.UP);
        assertEquals(6, b(c, "startMenuIndex"));
        emu.key(Emu.DOWN);
        assertEquals(0, b(c, "startMenuIndex"));
        emu.key(Emu.DOWN);
        emu.frames(2);
        assertTrue(entryPixels(emu, 0) > 0);
        for (int i = 1; i <= 2; i++) { // continue (no game) and load (no save) are greyed, not white
            assertEquals(i, b(c, "startMenuIndex"));
            assertEquals(0, entryPixels(emu, i));
            emu.key(Emu.FIRE);
            emu.frames(20);
            assertEquals(13, b(c, "screen"));
            assertEquals(4, b(c, "state"));
            assertTrue(Emu.get(emu.cls("GameCanvas"), "menuTakesInput"));
            emu.key(Emu.DOWN);
        }
        // entry 3 (sound): the entry blinks for 600 ms, then its page opens
        long t0 = System.currentTimeMillis();
        emu.key(Emu.FIRE);
        int most = 0, least = Integer.MAX_VALUE;
        while (b(c, "screen") == 13) {
            int n = entryPixels(emu, 3);
            most = Math.max(most, n);
            least = Math.min(least, n);
            emu.frames(1);
            assertTrue(System.currentTimeMillis() - t0 < 5000);
        }
        assertTrue(System.currentTimeMillis() - t0 >= 600);
        assertEquals(9, b(c, "screen"));
        assertEquals(0, least);
        assertTrue(most > 0);
    }

    /** Job 4: the right soft key in the pause menu, and start menu entry 1, return to the game where it was. */
    @Test
    public void continueReturnsToTheGameWhereItWas() {
        Emu emu = newGame();
        Object c = emu.canvas, hero = emu.hero;
        emu.press(Emu.RIGHT);
        emu.frames(4);
        emu.release(Emu.RIGHT);
        Emu.until(() -> (byte) Emu.get(hero, "state") == 0, 5000); // standing
        int x = (short) Emu.call(hero, "getX"), y = (short) Emu.call(hero, "getY");
        assertTrue(x > 50);
        emu.key(Emu.SOFT_LEFT);
        assertEquals(13, b(c, "screen"));
        short tick = Emu.get(c, "tick");
        emu.frames(5);
        assertEquals(tick, (short) Emu.get(c, "tick")); // paused
        emu.key(Emu.SOFT_RIGHT);
        assertInGameAt(emu, x, y);
        emu.frames(3);
        assertTrue((short) Emu.get(c, "tick") != tick);

        emu.key(Emu.SOFT_LEFT);
        choose(emu, 4);
        Emu.until(() -> b(c, "state") == 4, 5000); // start menu, on continue
        assertEquals(1, b(c, "startMenuIndex"));
        emu.key(Emu.FIRE);
        Emu.until(() -> b(c, "state") == 5, 5000);
        assertInGameAt(emu, x, y);
    }

    /** Job 7: sound off is stored in "setup", read at the next start, and then no tune starts; on again starts one. */
    @Test
    public void soundChoiceIsStoredReadAtNextStartAndOffStartsNoTune() {
        Emu emu = menu(Emu.start());
        soundPage(emu, 0);
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);
        assertEquals(13, b(emu.canvas, "screen"));
        assertFalse(Emu.get(emu.cls("GameResources"), "soundEnabled"));
        assertArrayEquals(new byte[] {0, 0}, Emu.call(emu.cls("GameResources"), "accessRecord", true, null, "setup"));

        Emu next = menu(emu.restart());
        assertFalse(Emu.get(next.cls("GameResources"), "soundEnabled"));
        Emu.call(next.cls("GameCanvas"), "playMusic", 1);
        assertArrayEquals(new Object[5], Emu.get(next.cls("GameCanvas"), "players"));
        soundPage(next, 1); // shows the stored choice
        next.key(Emu.UP);
        next.key(Emu.FIRE);
        assertArrayEquals(new byte[] {1, 0}, Emu.call(next.cls("GameResources"), "accessRecord", true, null, "setup"));
        Emu.call(next.cls("GameCanvas"), "playMusic", 1);
        assertTrue(((Object[]) Emu.get(next.cls("GameCanvas"), "players"))[0] != null);
    }

    /** Job 8: the info list's three entries each open their wrapped page; the right soft key goes back. */
    @Test
    public void infoListOpensThreeWrappedPagesAndGoesBack() {
        Emu emu = menu(Emu.start());
        Object c = emu.canvas;
        choose(emu, 4);
        Emu.until(() -> b(c, "screen") == 8, 5000);
        int[] pages = {13, 15, 14};
        for (int i = 0; i < 3; i++) {
            assertEquals(i, (int) Emu.get(c, "cursor"));
            emu.key(Emu.FIRE);
            Emu.until(() -> Emu.get(emu.cls("GameCanvas"), "infoPageOpen"), 5000);
            assertEquals(pages[i], b(c, "infoPage"));
            emu.frames(2);
            String text = Emu.call(emu.cls("GameResources"), "getString", 12 + i);
            assertPageShows(emu, text, 0);
            emu.key(Emu.DOWN);
            assertEquals(lines(emu, text) > 9, (int) Emu.get(c, "scrollOffset") > 0);
            emu.key(Emu.SOFT_RIGHT);
            assertFalse(Emu.get(emu.cls("GameCanvas"), "infoPageOpen"));
            assertEquals(8, b(c, "screen"));
            assertEquals(0, (int) Emu.get(c, "scrollOffset"));
            emu.key(Emu.DOWN);
        }
        assertEquals(0, (int) Emu.get(c, "cursor")); // wrapped
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(13, b(c, "screen"));
    }

    /** Job 9: the help page shows its wrapped text, scrolls to its last line and no further, and goes back. */
    @Test
    public void helpPageScrollsToItsEndAndGoesBack() {
        Emu emu = menu(Emu.start());
        Object c = emu.canvas;
        choose(emu, 5);
        Emu.until(() -> b(c, "screen") == 10, 5000);
        emu.frames(2);
        String text = Emu.call(emu.cls("GameResources"), "getString", 7);
        assertPageShows(emu, text, 0);
        int end = lines(emu, text) - 9;
        assertTrue(end > 0);
        emu.press(Emu.DOWN);
        Emu.until(() -> (int) Emu.get(c, "scrollOffset") == end, 10000);
        emu.frames(5);
        emu.release(Emu.DOWN);
        emu.frames(1);
        assertEquals(end, (int) Emu.get(c, "scrollOffset"));
        assertPageShows(emu, text, end);
        emu.key(Emu.SOFT_RIGHT);
        assertEquals(13, b(c, "screen"));
    }

    /** Job 10: exit opens the promo form; its exit command ends the MIDlet with no platform request, OK with one. */
    @Test
    public void exitOpensThePromoFormWhoseCommandsEndTheMidlet() {
        List<String> requests = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, e) -> {
            if (text.contains("http://")) requests.add(text);
        });
        Emu emu = menu(Emu.start());
        emu.key(Emu.UP);
        choose(emu, 6);
        command(emu, "exitCommand");

        emu = menu(Emu.start());
        emu.key(Emu.UP);
        choose(emu, 6);
        command(emu, "okCommand");
        Emu.until(() -> requests.size() > 0, 5000);
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).endsWith((String) Emu.get(emu.cls("PromoScreen"), "promoUrl")));
    }

    /** Job 16: the pause menu's entries resume, open info and sound, refuse load without a save, go home, exit. */
    @Test
    public void pauseMenuEntriesDoTheirJobs() {
        Emu emu = newGame();
        Object c = emu.canvas;
        emu.key(Emu.SOFT_LEFT);
        assertEquals(13, b(c, "screen"));
        assertTrue(Emu.get(emu.cls("GameCanvas"), "paused"));
        choose(emu, 0); // resume
        Emu.until(() -> b(c, "screen") == 0, 5000);
        assertFalse(Emu.get(emu.cls("GameCanvas"), "paused"));

        emu.key(Emu.SOFT_LEFT);
        int[] pages = {8, 9}; // info list, sound page
        for (int i = 1; i <= 2; i++) {
            choose(emu, i);
            Emu.until(() -> b(c, "screen") == pages[0] || b(c, "screen") == pages[1], 5000);
            assertEquals(pages[i - 1], b(c, "screen"));
            emu.key(Emu.SOFT_RIGHT);
            assertEquals(13, b(c, "screen"));
        }
        choose(emu, 3); // load, greyed without a save
        emu.frames(20);
        assertEquals(13, b(c, "screen"));
        assertEquals(0, entryPixels(emu, 3));
        choose(emu, 4); // back to the start menu, where continue is now enabled
        Emu.until(() -> b(c, "state") == 4, 5000);
        emu.frames(2);
        assertEquals(1, b(c, "startMenuIndex"));
        assertTrue(entryPixels(emu, 1) > 0);
        emu.key(Emu.FIRE);
        Emu.until(() -> b(c, "state") == 5 && b(c, "screen") == 0, 5000);

        emu.key(Emu.SOFT_LEFT);
        emu.key(Emu.UP); // wraps to exit
        assertEquals(5, b(c, "pauseMenuIndex"));
        choose(emu, 5);
        command(emu, "okCommand");
    }

    private static byte b(Object o, String field) {
        return Emu.get(o, field);
    }

    /** Skips the logos and the splash's 65 frames, then opens the start menu with a key. */
    private static Emu menu(Emu emu) {
        emu.startMenu();
        assertEquals(13, b(emu.canvas, "screen"));
        assertEquals(0, b(emu.canvas, "startMenuIndex"));
        return emu;
    }

    /** New game from the start menu, the intro skipped with '*', its dialog closed: play on stage 1 map 1. */
    private static Emu newGame() {
        Emu emu = menu(Emu.start());
        emu.key(Emu.FIRE);
        emu.toPlay();
        assertEquals(1, (int) Emu.call(emu.level, "getStage"));
        assertEquals(1, emu.map());
        return emu;
    }

    /** Moves the menu cursor down to the entry (it must be at or above it) and confirms. */
    private static void choose(Emu emu, int entry) {
        String cursor = b(emu.canvas, "state") == 4 ? "startMenuIndex" : "pauseMenuIndex";
        while (b(emu.canvas, cursor) != entry) emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);
    }

    private static void soundPage(Emu emu, int shown) {
        choose(emu, 3);
        Emu.until(() -> b(emu.canvas, "screen") == 9, 5000);
        assertEquals(shown, b(emu.canvas, "soundChoice"));
    }

    private static void assertInGameAt(Emu emu, int x, int y) {
        Object c = emu.canvas;
        assertEquals(5, b(c, "state"));
        assertEquals(0, b(c, "screen"));
        assertFalse(Emu.get(emu.cls("GameCanvas"), "paused"));
        assertEquals(1, emu.map());
        assertEquals(x, (short) Emu.call(emu.hero, "getX"));
        assertEquals(y, (short) Emu.call(emu.hero, "getY"));
    }

    /** Waits for the promo form; the game's thread has stopped. */
    private static Form promo(Emu emu) {
        Emu.until(() -> Emu.current() instanceof Form, 5000);
        assertNull(Emu.get(emu.canvas, "thread"));
        return (Form) Emu.current();
    }

    /** Runs the promo form's command as its soft key does; the MIDlet ends and the emulator's launcher takes over. */
    private static void command(Emu emu, String name) {
        Form form = promo(emu);
        Command cmd = Emu.get(emu.cls("PromoScreen"), name);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(cmd, (Displayable) form);
        Emu.until(() -> (Boolean) Emu.get(emu.midlet, "destroyed") && MIDletBridge.getCurrentMIDlet() != emu.midlet, 5000);
    }

    /** Lines of the text as wrapped for a 172-pixel page. */
    private static int lines(Emu emu, String text) {
        return Emu.call(emu.canvas, "countLines", (String) Emu.call(emu.canvas, "wrapText", text, 172));
    }

    /** White text pixels in the start/pause menu row of the entry (greyed entries have none). */
    private static int entryPixels(Emu emu, int entry) {
        return Emu.light(emu.still(), 66, 50 + entry * 15, 64, 15, 0xc0);
    }

    /** The page's nine rows (17 px from y 25) show text where the wrapped lines from line first have some. */
    private static void assertPageShows(Emu emu, String text, int first) {
        String[] lines = ((String) Emu.call(emu.canvas, "wrapText", text, 172)).split("\n");
        String want = "", got = "";
        BufferedImage img = emu.still();
        for (int i = 0; i < 10; i++) {
            want += i == 9 || first + i >= lines.length || lines[first + i].trim().isEmpty() ? '-' : 'x';
            got += Emu.light(img, 4, 25 + i * 17, 146, 14, 0xc0) > 0 ? 'x' : '-';
        }
        assertEquals(want, got);
    }
}

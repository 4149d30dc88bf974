import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 17 and 19: the time limit with its refill point, and death with the game-over screen. */
public class TimeDeathTest {
    private Emu emu;
    private Object c, hero, eng, level;
    private Class<?> mr;

    /** Job 17: time drains in play, the refill point on the hub restores it with track 1, and at zero the hero dies. */
    @Test
    public void timeDrainsRefillsAndKills() {
        play();
        emu.press(Emu.RIGHT); // event 2 starts the clock
        Emu.until(() -> state() == 11, 5000);
        emu.release(Emu.RIGHT);
        emu.key('*');
        int t0 = time();
        emu.frames(20);
        assertTrue("drained " + (t0 - time()), t0 - time() >= 15);

        quiet(4, 60, 61);
        place(2, 5 * 16 + 8, 7 * 16 + 8, 3); // (5,7) facing right: the refill point (6,7) ahead
        Emu.set(hero, "timeLeft", 2000);
        emu.key(Emu.FIRE);
        assertTrue("refilled to " + time(), time() > 7100);
        assertTrue(((Object[]) Emu.get(emu.cls("GameCanvas"), "players"))[0] != null); // track 1

        Emu.set(hero, "timeLeft", 10);
        Emu.until(() -> (byte) Emu.get(hero, "state") == 17, 5000); // dies when it runs out
        assertEquals(0, time());
    }

    /** Job 19: walking off the ice path kills the hero; then the game-over screen with retry, start menu and exit. */
    @Test
    public void deathLeadsToGameOverAndItsThreeEntries() {
        play();
        quiet(4, 5, 50, 60);
        place(2, 10 * 16 + 8, 2 * 16 + 8, 0); // below the hub door (10,1) to map 8
        emu.press(Emu.UP);
        Emu.until(() -> map() == 8, 5000);
        emu.release(Emu.UP);
        int x0 = x(), y0 = y(); // the map entry retry returns to
        place(8, 8 * 16 + 8, 42 * 16 + 8, 0); // below the ice, off the safe path
        emu.press(Emu.UP);
        Set<Byte> states = new LinkedHashSet<>();
        Emu.until(() -> {
            states.add(Emu.get(hero, "state"));
            return state() == 7;
        }, 10000);
        emu.release(Emu.UP);
        assertTrue("death animation " + states, states.contains((byte) 17) && states.contains((byte) 22));
        emu.frames(3);
        emu.shot("target/shots/game-over.png");
        for (int i = 0; i < 3; i++) assertTrue("string " + (29 + i), light(135 + i * 15) > 10);

        choose(0); // retry
        Emu.until(() -> state() == 5, 5000);
        assertEquals(8, map());
        assertEquals(x0, x());
        assertEquals(y0, y());

        die();
        choose(1); // the start menu
        Emu.until(() -> state() == 4, 5000);
        assertEquals(13, (byte) Emu.get(c, "screen"));

        emu.key(Emu.FIRE); // a new game, to die once more
        toPlay();
        die();
        choose(2); // exit
        Emu.until(() -> !(Emu.current() instanceof Canvas), 5000);
        assertEquals("javax.microedition.lcdui.Form", Emu.current().getClass().getName()); // the promo form
    }

    private void die() {
        Emu.set(hero, "timeLeft", 0);
        Emu.until(() -> state() == 7, 10000);
        emu.frames(1);
    }

    /** DOWN moves the game-over cursor (it stays where it was last), FIRE takes the entry. */
    private void choose(int entry) {
        for (int i = 0; i < 3 && (byte) Emu.get(c, "titleIndex") != entry; i++) emu.key(Emu.DOWN);
        assertEquals(entry, (byte) Emu.get(c, "titleIndex"));
        emu.key(Emu.FIRE);
    }

    /** Light pixels in the text row at y (the entries sit right of x 98). */
    private int light(int y) {
        int n = 0;
        for (int row = y; row < y + 15; row++)
            for (int x = 98; x < 176; x++) {
                int p = emu.screen().getRGB(x, row);
                if (Math.min(p & 0xff, Math.min(p >> 8 & 0xff, p >> 16 & 0xff)) >= 0xa0) n++;
            }
        return n;
    }

    /** New game, intro skipped, event 1 closed: play on stage 1 map 1. */
    private void play() {
        emu = Emu.start();
        c = emu.canvas;
        hero = Emu.get(c, "hero");
        eng = Emu.get(c, "engine");
        level = Emu.get(c, "level");
        mr = emu.cls("MapRenderer");
        emu.key(Emu.FIRE); // past the logos
        Emu.until(() -> state() == 4, 5000);
        Emu.set(c, "animTimer", (short) 65); // the splash has waited its 65 frames
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE); // entry 0: new game
        toPlay();
    }

    private void toPlay() {
        Emu.until(() -> state() == 5 && (byte) Emu.get(eng, "step") >= 1, 15000);
        emu.key('*');
        Emu.until(() -> state() == 11, 20000);
        emu.key('*');
        Emu.until(() -> state() == 5, 5000);
    }

    private void quiet(int... events) {
        byte[] flags = Emu.get(eng.getClass(), "eventFlags");
        for (int e : events) flags[e] = 1;
    }

    /** Puts the hero at pixel (x,y) of a map with the game loop held by the pause menu, then resumes. */
    private void place(int map, int x, int y, int facing) {
        emu.key(Emu.SOFT_LEFT);
        Emu.until(() -> (byte) Emu.get(c, "screen") == 13, 5000);
        if (map != map()) Emu.call(level, "enterMap", map);
        Emu.set(hero, "posY", x); // the hero keeps x in posY
        Emu.set(hero, "posX", y);
        Emu.set(hero, "facing", (byte) facing);
        emu.key(Emu.SOFT_RIGHT);
        Emu.until(() -> (byte) Emu.get(c, "screen") == 0 && (int) Emu.get(mr, "fadeAmount") == 0, 5000);
        emu.frames(1);
    }

    private byte state() {
        return Emu.get(c, "state");
    }

    private int map() {
        return Emu.get(mr, "mapIndex");
    }

    private int time() {
        return Emu.get(hero, "timeLeft");
    }

    private int x() {
        return Emu.get(hero, "posY");
    }

    private int y() {
        return Emu.get(hero, "posX");
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 17 and 19: the time limit with its refill point, and death with the game-over screen. */
public class TimeDeathTest {
    private Emu emu;

    /** Job 17: time drains in play, the refill point on the hub restores it with track 1, and at zero the hero dies. */
    @Test
    public void timeDrainsRefillsAndKills() {
        emu = Emu.start().play();
        emu.press(Emu.RIGHT); // event 2 starts the clock
        Emu.until(() -> emu.state() == 11, 5000);
        emu.release(Emu.RIGHT);
        emu.key('*');
        int t0 = time();
        emu.frames(20);
        assertTrue("drained " + (t0 - time()), t0 - time() >= 15);

        emu.quiet(4, 60, 61);
        emu.place(2, 5 * 16 + 8, 7 * 16 + 8, 3); // (5,7) facing right: the refill point (6,7) ahead
        Emu.set(emu.hero, "timeLeft", 2000);
        emu.key(Emu.FIRE);
        assertTrue("refilled to " + time(), time() > 7100);
        assertTrue(((Object[]) Emu.get(emu.cls("GameCanvas"), "players"))[0] != null); // track 1

        Emu.set(emu.hero, "timeLeft", 10);
        Emu.until(() -> (byte) Emu.get(emu.hero, "state") == 17, 5000); // dies when it runs out
        assertEquals(0, time());
    }

    /** Job 19: walking off the ice path kills the hero; then the game-over screen with retry, start menu and exit. */
    @Test
    public void deathLeadsToGameOverAndItsThreeEntries() {
        emu = Emu.start().play();
        emu.quiet(4, 5, 50, 60);
        emu.place(2, 10 * 16 + 8, 2 * 16 + 8, 0); // below the hub door (10,1) to map 8
        emu.press(Emu.UP);
        Emu.until(() -> emu.map() == 8, 5000);
        emu.release(Emu.UP);
        int x0 = emu.x(), y0 = emu.y(); // the map entry retry returns to
        emu.place(8, 8 * 16 + 8, 42 * 16 + 8, 0); // below the ice, off the safe path
        emu.press(Emu.UP);
        Set<Byte> states = new LinkedHashSet<>();
        Emu.until(() -> {
            states.add(Emu.get(emu.hero, "state"));
            return emu.state() == 7;
        }, 10000);
        emu.release(Emu.UP);
        assertTrue("death animation " + states, states.contains((byte) 17) && states.contains((byte) 22));
        emu.frames(3);
        emu.shot("target/shots/game-over.png");
        for (int i = 0; i < 3; i++) assertTrue("string " + (29 + i), light(135 + i * 15) > 10);

        choose(0); // retry
        Emu.until(() -> emu.state() == 5, 5000);
        assertEquals(8, emu.map());
        assertEquals(x0, emu.x());
        assertEquals(y0, emu.y());

        die();
        choose(1); // the start menu
        Emu.until(() -> emu.state() == 4, 5000);
        assertEquals(13, (byte) Emu.get(emu.canvas, "screen"));

        emu.key(Emu.FIRE); // a new game, to die once more
        emu.toPlay();
        die();
        choose(2); // exit
        Emu.until(() -> !(Emu.current() instanceof Canvas), 5000);
        assertEquals("javax.microedition.lcdui.Form", Emu.current().getClass().getName()); // the promo form
    }

    private void die() {
        Emu.set(emu.hero, "timeLeft", 0);
        Emu.until(() -> emu.state() == 7, 10000);
        emu.frames(1);
    }

    /** DOWN moves the game-over cursor (it stays where it was last), FIRE takes the entry. */
    private void choose(int entry) {
        for (int i = 0; i < 3 && (byte) Emu.get(emu.canvas, "gameOverIndex") != entry; i++) emu.key(Emu.DOWN);
        assertEquals(entry, (byte) Emu.get(emu.canvas, "gameOverIndex"));
        emu.key(Emu.FIRE);
    }

    /** Light pixels in the text row at y (the entries sit right of x 98). */
    private int light(int y) {
        return Emu.light(emu.screen(), 98, y, 78, 15, 0xa0);
    }

    private int time() {
        return Emu.get(emu.hero, "timeLeft");
    }
}

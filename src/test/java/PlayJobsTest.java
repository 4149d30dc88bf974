import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.Test;

/** Jobs 3, 11-15 and 18 on stage 1: new game, moving, pushing, doors, the route map, dialogs, pickups. */
public class PlayJobsTest {
    private Emu emu;

    /** Job 3: the loading gauge with its percentage, the intro that `*` skips, then play on map 1 at (50,400). */
    @Test
    public void newGameLoadsPlaysIntroThenMap1() {
        emu = Emu.start().startMenu();
        assertEquals(13, (byte) Emu.get(emu.canvas, "screen"));
        emu.key(Emu.FIRE); // entry 0: new game
        int most = 0, label = 0;
        long end = System.currentTimeMillis() + 15000;
        while (emu.state() != 5 && System.currentTimeMillis() < end) {
            if (emu.state() != 2) continue; // the loading screen
            BufferedImage img = emu.screen();
            most = Math.max(most, (Integer) Emu.get(emu.canvas, "loadPercent"));
            label = Math.max(label, bright(img, 0, 176, 176, 200, 0x80).length);
        }
        assertTrue("the gauge ran to " + most, most >= 50);
        assertEquals(100, (int) Emu.get(emu.canvas, "loadPercent"));
        assertTrue("string 18 and the percentage under the gauge", label > 30);

        Emu.until(() -> (byte) Emu.get(emu.engine, "step") >= 1, 10000);
        assertTrue(Emu.get(emu.engine, "cutsceneActive"));
        emu.frames(2);
        assertTrue("the stage 1 title card", bright(emu.screen(), 0, 50, 176, 120, 0x80).length > 30);
        emu.key('*');
        assertTrue("`*` skips to the end of the intro", (byte) Emu.get(emu.engine, "step") >= 10);
        Emu.until(() -> emu.state() == 11, 20000); // the intro ends with event 1
        assertEquals(1, (short) Emu.get(emu.engine, "eventIndex"));
        assertFalse(Emu.get(emu.engine, "cutsceneActive"));
        emu.key('*');
        Emu.until(() -> emu.state() == 5, 5000);
        assertEquals(1, (int) Emu.get(emu.mr, "stage"));
        assertEquals(1, emu.map());
        assertEquals(50, emu.x());
        assertEquals(400, emu.y());
    }

    /** Job 11: arrows walk the way they point, `#` runs, walls stop the hero, the camera follows. */
    @Test
    public void arrowsWalkRunAndStopAtWalls() {
        emu = Emu.start().play();
        emu.quiet(2, 39, 41);
        int x0 = emu.x(), y0 = emu.y();
        emu.hold(Emu.RIGHT, 6);
        assertTrue(emu.x() > x0);
        assertEquals(y0, emu.y());
        assertEquals(3, facing());
        emu.hold(Emu.DOWN, 4);
        int y1 = emu.y();
        assertTrue(y1 > y0);
        emu.hold(Emu.UP, 4);
        assertTrue(emu.y() < y1);
        int x1 = emu.x();
        emu.hold(Emu.LEFT, 4);
        assertTrue(emu.x() < x1);
        assertEquals(2, facing());

        // `#` doubles the stride
        int walk = emu.x();
        emu.hold(Emu.RIGHT, 10);
        walk = emu.x() - walk;
        emu.key('#');
        assertEquals(4, (int) Emu.get(emu.hero, "stride"));
        int run = emu.x();
        emu.hold(Emu.RIGHT, 10);
        run = emu.x() - run;
        assertTrue("walk " + walk + " run " + run, run >= walk * 3 / 2);

        // the wall at column 0 stops the hero
        emu.press(Emu.LEFT);
        emu.frames(40);
        int stop = emu.x();
        emu.frames(5);
        emu.release(Emu.LEFT);
        assertEquals(stop, emu.x());
        assertTrue("stopped at " + stop, stop >= 16 && stop < 32); // still in column 1
        assertEquals(88, (int) Emu.get(emu.level, "cameraX")); // locked to the map's left edge

        // the camera follows the hero to the right
        emu.hold(Emu.RIGHT, 60);
        assertTrue(emu.x() > 200);
        Emu.until(() -> (int) Emu.get(emu.level, "cameraX") == emu.x(), 3000);
    }

    /** Job 12: FIRE grabs the actor ahead, UP pushes it a pixel a frame, FIRE lets go; both plates down open the gate. */
    @Test
    public void pushActorsOntoPlates() {
        emu = Emu.start().play();
        emu.quiet(2, 39, 41);
        byte[][][][] cells = Emu.get(Emu.get(emu.canvas, "mapData"), "cells");
        push(0, 3);
        assertEquals(0, cells[1][1][8][3]); // the plate under the first actor is down
        emu.key(Emu.FIRE); // let go
        assertEquals(100, (int) Emu.get(emu.mr, "selectedIndex"));
        assertEquals(0, state(emu.hero));
        assertEquals(1, cells[1][1][6][3]); // the gate waits for both plates
        push(1, 10);
        assertEquals(0, cells[1][1][13][3]);
        assertEquals(0, cells[1][1][8][3]);
        assertEquals(0, cells[1][1][6][3]); // the gate at (5,12) opens
        assertEquals(11, emu.state());
        assertEquals(53, (short) Emu.get(emu.engine, "eventIndex"));
    }

    /** Grabs the actor at (col,18) from below and pushes it up until it stands on the plate at (col,16). */
    private void push(int actor, int col) {
        emu.place(1, col * 16 + 8, 19 * 16 + 8, 0);
        byte[] a = ((byte[][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "actors"))[1][actor];
        assertEquals(18, a[2]);
        emu.hold(Emu.UP, 6); // up against the actor
        emu.key(Emu.FIRE);
        assertEquals(14, state(emu.hero));
        assertEquals(actor, (int) Emu.get(emu.mr, "selectedIndex"));
        emu.press(Emu.UP);
        Emu.until(() -> a[2] * 16 + a[4] + 8 < 17 * 16, 5000); // its centre on the plate's tile, two up
        emu.release(Emu.UP);
        emu.frames(2);
        assertEquals(col, a[1]);
    }

    /** Job 13: walking onto a door loads its target map at its target tile; a closed door shows event 0. */
    @Test
    public void doorsLeadToTheirTargets() {
        emu = Emu.start().play();
        emu.quiet(2, 4, 60);
        emu.place(1, 5 * 16 + 8, 2 * 16 + 8, 0); // below the door (5,1) to the hub
        emu.press(Emu.UP);
        Emu.until(() -> emu.map() == 2, 5000);
        emu.release(Emu.UP);
        assertEquals(3 * 16, emu.x()); // the row {1, 5,1, 2, 3,4, 1}: map 2 tile (3,4)
        assertEquals(4 * 16 + 8, emu.y());
        assertTrue(((boolean[][]) Emu.get(Emu.get(emu.canvas, "mapData"), "visitedMaps"))[0][1]);

        byte[][][] doors = Emu.get(Emu.get(emu.canvas, "mapData"), "doors");
        doors[1][1][6] = 0; // close the hub door (1,3) back to map 1
        emu.place(2, 2 * 16 + 8, 3 * 16 + 8, 2);
        emu.press(Emu.LEFT);
        Emu.until(() -> emu.state() == 11, 5000);
        emu.release(Emu.LEFT);
        assertEquals(0, (short) Emu.get(emu.engine, "eventIndex"));
        assertEquals(2, emu.map());
    }

    /** Job 14: key 1 shows the visited routes in green and the blinking red cross on the current map; key 1 hides them. */
    @Test
    public void routeMapShowsVisitedRoutes() {
        emu = Emu.start().play();
        emu.place(2, 12 * 16 + 8, 10 * 16 + 8, 1); // entering the hub marks its route
        emu.key('1');
        assertTrue(Emu.get(emu.mr, "hintOn"));
        int red = 0, noRed = 0;
        for (int i = 0; i < 12; i++) {
            emu.frames(1);
            BufferedImage img = emu.screen();
            assertEquals("map 2's route", 0x00ff00, img.getRGB(139, 176) & 0xffffff);
            assertEquals(0x00ff00, img.getRGB(145, 176) & 0xffffff);
            assertNotEquals("map 3 not visited", 0x00ff00, img.getRGB(142, 165) & 0xffffff);
            if ((img.getRGB(143, 177) & 0xffffff) == 0xff0000) red++;
            else noRed++;
        }
        assertTrue("the cross blinks: " + red + "/" + noRed, red > 0 && noRed > 0);
        ((boolean[][]) Emu.get(Emu.get(emu.canvas, "mapData"), "visitedMaps"))[0][2] = true;
        emu.frames(2);
        assertEquals(0x00ff00, emu.screen().getRGB(142, 165) & 0xffffff);
        emu.key('1');
        assertFalse(Emu.get(emu.mr, "hintOn"));
        emu.frames(2);
        assertEquals(0, count(emu.screen(), 100, 140, 176, 208, 0x00ff00));
    }

    /** Job 15: a scripted event opens the box with its text; FIRE shows the next line, `*` closes it. */
    @Test
    public void dialogShowsLinesAndCloses() {
        emu = Emu.start().play();
        emu.press(Emu.RIGHT); // more than 60 px from the start: event 2
        Emu.until(() -> emu.state() == 11, 5000);
        emu.release(Emu.RIGHT);
        assertEquals(2, (short) Emu.get(emu.engine, "eventIndex"));
        assertEquals(0, (short) Emu.get(emu.engine, "lineIndex"));
        emu.frames(2);
        BufferedImage first = emu.screen();
        assertEquals("the box", 0x645c00, first.getRGB(88, 145) & 0xffffff);
        int[] line0 = text(first);
        emu.key(Emu.FIRE);
        assertEquals(1, (short) Emu.get(emu.engine, "lineIndex"));
        emu.frames(2);
        assertEquals(11, emu.state());
        int[] line1 = text(emu.screen());
        assertTrue(line0.length + " " + line1.length, line0.length > 20 && line1.length > 20);
        assertFalse("the next line", Arrays.equals(line0, line1));
        emu.key('*');
        assertEquals(5, emu.state());
        assertFalse(Emu.get(emu.engine, "triggered"));
        emu.frames(2);
        assertNotEquals(0x645c00, emu.screen().getRGB(88, 145) & 0xffffff);
    }

    /** Job 18: FIRE at the pickup on map 4 raises the counter the HUD shows and takes the item. */
    @Test
    public void pickupRaisesTheCounter() {
        emu = Emu.start().play();
        emu.quiet(2, 9);
        Emu.set(emu.hero, "animating", true); // the HUD shows from event 2 on
        emu.place(4, 33 * 16 + 8, 15 * 16 + 8, 0);
        emu.hold(Emu.UP, 20); // walk up to the item at (33,12)
        assertEquals(13, emu.y() / 16);
        int[] hud0 = hud();
        emu.frames(1);
        assertArrayEquals(hud0, hud());
        assertEquals(0, (byte) Emu.get(emu.engine, "pickupCount"));
        emu.key(Emu.FIRE);
        assertEquals(1, (byte) Emu.get(emu.engine, "pickupCount"));
        assertEquals(0, ((byte[][][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "cells"))[1][4][0][3]);
        Emu.until(() -> emu.state() == 11, 5000);
        assertEquals(7, (short) Emu.get(emu.engine, "eventIndex")); // the first pickup's dialog
        emu.key('*');
        emu.frames(2);
        assertFalse("the HUD counter", Arrays.equals(hud0, hud()));
    }

    private int[] hud() {
        return emu.screen().getRGB(140, 10, 36, 24, null, 0, 36);
    }

    private static byte state(Object hero) {
        return Emu.get(hero, "state");
    }

    private int facing() {
        return (byte) Emu.get(emu.hero, "facing");
    }

    /** Light pixels of the dialog's text area, as positions. */
    private static int[] text(BufferedImage img) {
        return bright(img, 8, 148, 170, 204, 0x80); // over the box's dark fill
    }

    /** Positions of the pixels whose darkest channel reaches min, in a rectangle. */
    private static int[] bright(BufferedImage img, int x0, int y0, int x1, int y1, int min) {
        return java.util.stream.IntStream.range(0, (x1 - x0) * (y1 - y0)).filter(i -> {
            int p = img.getRGB(x0 + i % (x1 - x0), y0 + i / (x1 - x0));
            return Math.min(p & 0xff, Math.min(p >> 8 & 0xff, p >> 16 & 0xff)) >= min;
        }).toArray();
    }

    private static int count(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((img.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }
}

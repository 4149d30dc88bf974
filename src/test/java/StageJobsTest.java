import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 20 and 22: stage 1's last station and its gate to stage 2; stage 3's nine switches and the boss teleport. */
public class StageJobsTest {
    /** Stage 3 switch columns (all in row 5) on maps 2 to 10. */
    private static final int[] SWITCH = {9, 11, 11, 17, 17, 9, 17, 17, 17};
    private Emu emu;

    /**
     * Job 20: with three stations done, the map 5 plates open the grid floor; the hero walks it to the last station,
     * whose visit clears its slot; then the hub gate lets the hero through to event 13 and stage 2.
     */
    @Test
    public void lastStationOpensTheGateToStage2() {
        emu = Emu.start().play();
        emu.quiet(4, 59, 60, 61);
        Emu.set(emu.engine, "slotStates", new byte[] {0, 0, 1, 0}); // maps 3, 8 and 6 visited
        emu.place(2, 13 * 16 + 8, 22 * 16 + 8, 1);
        emu.hold(Emu.DOWN, 30);
        assertTrue("the gate holds the hero while a slot is set", emu.y() < 23 * 16 + 4);
        assertEquals(5, emu.state());

        byte[][] actors = ((byte[][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "actors"))[1];
        for (int i = 2; i <= 5; i++) actors[i][2] = 4; // the four actors on the plates (6|12|18|24, 4)
        emu.place(5, 32 * 16 + 8, 13 * 16 + 8, 0);
        Emu.until(() -> (Boolean) Emu.get(emu.engine, "toggled") && !(Boolean) Emu.get(emu.engine, "triggered"), 10000);
        // the grid path from its gate (32,12) to (33,5): only its tiles open as the hero comes next to them
        int[][] path = {{0, 10}, {3, 36}, {0, 8}, {3, 38}, {0, 6}, {2, 33}, {0, 4}, {2, 30}};
        int[] keys = {Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT};
        for (int[] leg : path) walk(keys[leg[0]], leg[1]);
        assertEquals(30, emu.x() / 16);
        assertEquals(4, emu.y() / 16);
        Emu.set(emu.hero, "facing", (byte) 0);
        emu.key(Emu.FIRE); // the station (30,3): a visit to the hub, with event 11
        Emu.until(() -> emu.map() == 2, 5000);
        Emu.until(() -> emu.state() == 11, 5000);
        assertEquals(11, (short) Emu.get(emu.engine, "eventIndex"));
        Emu.until(() -> emu.map() == 5, 10000);
        assertArrayEquals(new byte[4], (byte[]) Emu.get(emu.engine, "slotStates"));
        if (emu.state() == 11) emu.key('*');
        Emu.until(() -> emu.state() == 5, 5000);

        emu.place(2, 13 * 16 + 8, 22 * 16 + 8, 1);
        emu.press(Emu.DOWN);
        Emu.until(() -> emu.state() == 11, 5000);
        emu.release(Emu.DOWN);
        assertEquals(13, (short) Emu.get(emu.engine, "eventIndex"));
        assertEquals(24, emu.y() / 16);
        emu.key('*');
        Emu.until(() -> (int) Emu.call(emu.level, "getStage") == 2, 10000);
        assertEquals(1, emu.map());
    }

    /** Stage 1 map 8: with the hero ahead of the path markers, a faded one partly off the screen, the station (3,7) still answers FIRE. */
    @Test
    public void mapEightStationAnswersAheadOfTheMarkers() {
        emu = Emu.start().play();
        emu.quiet(4, 5, 50, 60);
        emu.place(8, 3 * 16 + 8, 8 * 16 + 4, 0); // under the station, facing it; the screen's top at y 28
        Emu.set(emu.engine, "icePathStep", 44); // markers 39 to 41 drawn, faded 39 (7,14) across the screen's foot
        emu.frames(2);
        emu.key(Emu.FIRE);
        Emu.until(() -> emu.state() == 11, 5000);
        assertEquals(6, (short) Emu.get(emu.engine, "eventIndex"));
    }

    /** Job 22: FIRE at the nine switches in order on maps 2 to 10 opens the teleport at (6,12) of map 2 to map 12. */
    @Test
    public void nineSwitchesInOrderOpenTheBossTeleport() {
        emu = Emu.start().play();
        stage3();
        emu.quiet(34);
        byte[][][] teleports = Emu.get(Emu.get(emu.canvas, "mapData"), "teleports");
        for (int i = 1; i <= 9; i++) {
            assertEquals(0, teleports[3][0][6]);
            press(i);
            assertEquals(i + 1, emu.map());
        }
        assertArrayEquals(new byte[9], (byte[]) Emu.get(emu.engine.getClass(), "switchStates"));
        for (int m = 2; m <= 10; m++) assertEquals(0, cells()[m][0][3]);
        assertEquals(1, teleports[3][0][6]);
        assertEquals(1, teleports[3][1][6]);

        emu.place(2, 6 * 16 + 8, 12 * 16 + 8, 1); // on the teleport
        emu.key(Emu.FIRE);
        Emu.until(() -> emu.map() == 12, 5000);
        assertEquals(9 * 16 + 8, emu.x());
        assertEquals(3 * 16 + 8, emu.y());
    }

    /** A switch pressed out of order, or a second time, resets all nine and sends the hero to map 1 at (88,128). */
    @Test
    public void wrongSwitchResetsAll() {
        emu = Emu.start().play();
        stage3();
        byte[][][] teleports = Emu.get(Emu.get(emu.canvas, "mapData"), "teleports");
        byte[] guards = Emu.get(emu.engine.getClass(), "switchStates");
        for (int wrong : new int[] {4, 1}) { // switch 4 after 1 and 2; switch 1 after 1
            press(1);
            if (wrong == 4) press(2);
            teleports[3][0][6] = teleports[3][1][6] = 1;
            press(wrong);
            assertEquals(1, emu.map());
            assertEquals(88, emu.x());
            assertEquals(128, emu.y());
            assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1}, guards);
            for (int m = 2; m <= 10; m++) assertEquals(1, cells()[m][0][3]);
            assertEquals(0, teleports[3][0][6]);
            assertEquals(0, teleports[3][1][6]);
        }
    }

    /** Switch i: the hero under it on map i + 1, facing up, FIRE; its dialog (event 54) opens, `*` closes it. */
    private void press(int i) {
        emu.place(i + 1, SWITCH[i - 1] * 16 + 8, 6 * 16 + 8, 0);
        emu.key(Emu.FIRE);
        Emu.until(() -> emu.state() == 11, 5000);
        assertEquals(54, (short) Emu.get(emu.engine, "eventIndex"));
        emu.key('*');
        Emu.until(() -> emu.state() == 5, 5000);
    }

    /** Holds the arrow until the hero's centre reaches the middle of column or row n. */
    private void walk(int key, int n) {
        boolean across = key == Emu.LEFT || key == Emu.RIGHT;
        int sign = key == Emu.RIGHT || key == Emu.DOWN ? 1 : -1;
        emu.press(key);
        Emu.until(() -> sign * ((across ? emu.x() : emu.y()) - n * 16 - 8) >= -1, 10000);
        emu.release(key);
        emu.frames(2);
    }

    /** Stage 3 on map 2, as stage 2's end enters it (EventScene) and its opening leaves it. */
    private void stage3() {
        emu.toStage(3, 2);
        emu.place(2, 128, 208, (byte) Emu.get(emu.hero, "facing"));
        assertEquals(3, (int) Emu.call(emu.level, "getStage"));
    }

    private byte[][][] cells() {
        return ((byte[][][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "cells"))[3];
    }
}

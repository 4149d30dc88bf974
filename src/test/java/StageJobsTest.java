import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 20 and 22: stage 1's last station and its gate to stage 2; stage 3's nine switches and the boss teleport. */
public class StageJobsTest {
    /** Stage 3 switch columns (all in row 5) on maps 2 to 10. */
    private static final int[] SWITCH = {9, 11, 11, 17, 17, 9, 17, 17, 17};
    private Emu emu;
    private Object c, hero, eng, level;
    private Class<?> mr, es;

    /**
     * Job 20: with three stations done, the map 5 plates open the grid floor; the hero walks it to the last station,
     * whose visit clears its slot; then the hub gate lets the hero through to event 13 and stage 2.
     */
    @Test
    public void lastStationOpensTheGateToStage2() {
        play();
        quiet(4, 59, 60, 61);
        Emu.set(eng, "slotStates", new byte[] {0, 0, 1, 0}); // maps 3, 8 and 6 visited
        place(2, 13 * 16 + 8, 22 * 16 + 8, 1);
        hold(Emu.DOWN, 30);
        assertTrue("the gate holds the hero while a slot is set", y() < 23 * 16 + 4);
        assertEquals(5, state());

        byte[][] actors = ((byte[][][]) Emu.get(Emu.get(c, "stats"), "actors"))[1];
        for (int i = 2; i <= 5; i++) actors[i][2] = 4; // the four actors on the plates (6|12|18|24, 4)
        place(5, 32 * 16 + 8, 13 * 16 + 8, 0);
        Emu.until(() -> (Boolean) Emu.get(eng, "toggled") && !(Boolean) Emu.get(eng, "triggered"), 10000);
        // the grid path from its gate (32,12) to (33,5): only its tiles open as the hero comes next to them
        int[][] path = {{0, 10}, {3, 36}, {0, 8}, {3, 38}, {0, 6}, {2, 33}, {0, 4}, {2, 30}};
        int[] keys = {Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT};
        for (int[] leg : path) walk(keys[leg[0]], leg[1]);
        assertEquals(30, x() / 16);
        assertEquals(4, y() / 16);
        Emu.set(hero, "facing", (byte) 0);
        emu.key(Emu.FIRE); // the station (30,3): a visit to the hub, with event 11
        Emu.until(() -> map() == 2, 5000);
        Emu.until(() -> state() == 11, 5000);
        assertEquals(11, (short) Emu.get(eng, "eventIndex"));
        Emu.until(() -> map() == 5, 10000);
        assertArrayEquals(new byte[4], (byte[]) Emu.get(eng, "slotStates"));
        if (state() == 11) emu.key('*');
        Emu.until(() -> state() == 5, 5000);

        place(2, 13 * 16 + 8, 22 * 16 + 8, 1);
        emu.press(Emu.DOWN);
        Emu.until(() -> state() == 11, 5000);
        emu.release(Emu.DOWN);
        assertEquals(13, (short) Emu.get(eng, "eventIndex"));
        assertEquals(24, y() / 16);
        emu.key('*');
        Emu.until(() -> (int) Emu.call(level, "getStage") == 2, 10000);
        assertEquals(1, map());
    }

    /** Job 22: FIRE at the nine switches in order on maps 2 to 10 opens the teleport at (6,12) of map 2 to map 12. */
    @Test
    public void nineSwitchesInOrderOpenTheBossTeleport() {
        play();
        stage3();
        quiet(34);
        byte[][][] objects = Emu.get(Emu.get(c, "stats"), "objects");
        for (int i = 1; i <= 9; i++) {
            assertEquals(0, objects[3][0][6]);
            press(i);
            assertEquals(i + 1, map());
        }
        assertArrayEquals(new byte[9], (byte[]) Emu.get(es, "guardStates"));
        for (int m = 2; m <= 10; m++) assertEquals(0, cells()[m][0][3]);
        assertEquals(1, objects[3][0][6]);
        assertEquals(1, objects[3][1][6]);

        place(2, 6 * 16 + 8, 12 * 16 + 8, 1); // on the teleport
        emu.key(Emu.FIRE);
        Emu.until(() -> map() == 12, 5000);
        assertEquals(9 * 16 + 8, x());
        assertEquals(3 * 16 + 8, y());
    }

    /** A switch pressed out of order, or a second time, resets all nine and sends the hero to map 1 at (88,128). */
    @Test
    public void wrongSwitchResetsAll() {
        play();
        stage3();
        byte[][][] objects = Emu.get(Emu.get(c, "stats"), "objects");
        byte[] guards = Emu.get(es, "guardStates");
        for (int wrong : new int[] {4, 1}) { // switch 4 after 1 and 2; switch 1 after 1
            press(1);
            if (wrong == 4) press(2);
            objects[3][0][6] = objects[3][1][6] = 1;
            press(wrong);
            assertEquals(1, map());
            assertEquals(88, x());
            assertEquals(128, y());
            assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1}, guards);
            for (int m = 2; m <= 10; m++) assertEquals(1, cells()[m][0][3]);
            assertEquals(0, objects[3][0][6]);
            assertEquals(0, objects[3][1][6]);
        }
    }

    /** Switch i: the hero under it on map i + 1, facing up, FIRE; its dialog (event 54) opens, `*` closes it. */
    private void press(int i) {
        place(i + 1, SWITCH[i - 1] * 16 + 8, 6 * 16 + 8, 0);
        emu.key(Emu.FIRE);
        Emu.until(() -> state() == 11, 5000);
        assertEquals(54, (short) Emu.get(eng, "eventIndex"));
        emu.key('*');
        Emu.until(() -> state() == 5, 5000);
    }

    /** Holds the arrow until the hero's centre reaches the middle of column or row n. */
    private void walk(int key, int n) {
        boolean across = key == Emu.LEFT || key == Emu.RIGHT;
        int sign = key == Emu.RIGHT || key == Emu.DOWN ? 1 : -1;
        emu.press(key);
        Emu.until(() -> sign * ((across ? x() : y()) - n * 16 - 8) >= -1, 10000);
        emu.release(key);
        emu.frames(2);
    }

    /** Stage 3 on map 2, as stage 2's end enters it (EventScene) and its opening leaves it. */
    private void stage3() {
        pause();
        Emu.set(mr, "mapIndex", 2);
        Emu.call(level, "enterStage", 3);
        Emu.call(level, "enterMap", 2);
        Emu.set(eng, "cutsceneActive", false);
        Emu.call(hero, "setPosition", 128, 208);
        emu.key(Emu.SOFT_RIGHT);
        Emu.until(() -> (byte) Emu.get(c, "screen") == 0 && (int) Emu.get(mr, "fadeAmount") == 0, 5000);
        assertEquals(3, (int) Emu.call(level, "getStage"));
    }

    private byte[][][] cells() {
        return ((byte[][][][]) Emu.get(Emu.get(c, "stats"), "cells"))[3];
    }

    /** New game, intro skipped, event 1 closed: play on stage 1 map 1. */
    private void play() {
        emu = Emu.start();
        c = emu.canvas;
        hero = Emu.get(c, "hero");
        eng = Emu.get(c, "engine");
        level = Emu.get(c, "level");
        mr = emu.cls("MapRenderer");
        es = emu.cls("EventScene");
        emu.key(Emu.FIRE); // past the logos
        Emu.until(() -> state() == 4, 5000);
        Emu.set(c, "animTimer", (short) 65); // the splash has waited its 65 frames
        emu.key(Emu.FIRE);
        emu.key(Emu.FIRE); // entry 0: new game
        Emu.until(() -> state() == 5 && (byte) Emu.get(eng, "step") >= 1, 15000);
        emu.key('*');
        Emu.until(() -> state() == 11, 20000);
        emu.key('*');
        Emu.until(() -> state() == 5, 5000);
    }

    /** Marks one-shot events as shown, so their dialogs stay out of the way. */
    private void quiet(int... events) {
        byte[] flags = Emu.get(es, "eventFlags");
        for (int e : events) flags[e] = 1;
    }

    private void pause() {
        emu.key(Emu.SOFT_LEFT);
        Emu.until(() -> (byte) Emu.get(c, "screen") == 13, 5000);
    }

    /** Puts the hero at pixel (x,y) of a map with the game loop held by the pause menu, then resumes. */
    private void place(int map, int x, int y, int facing) {
        pause();
        if (map != map()) Emu.call(level, "enterMap", map);
        Emu.call(hero, "setPosition", x, y);
        Emu.set(hero, "facing", (byte) facing);
        emu.key(Emu.SOFT_RIGHT);
        Emu.until(() -> (byte) Emu.get(c, "screen") == 0 && (int) Emu.get(mr, "fadeAmount") == 0, 5000);
        emu.frames(1);
    }

    private void hold(int key, int frames) {
        emu.press(key);
        emu.frames(frames);
        emu.release(key);
        emu.frames(2);
    }

    private byte state() {
        return Emu.get(c, "state");
    }

    private int map() {
        return Emu.get(mr, "mapIndex");
    }

    private int x() {
        return Emu.get(hero, "posY"); // the hero keeps x in posY
    }

    private int y() {
        return Emu.get(hero, "posX");
    }
}

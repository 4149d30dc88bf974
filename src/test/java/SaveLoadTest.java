import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Jobs 5 and 6: the save point on stage 1 map 2, and loading that save from the start menu and the pause menu. */
public class SaveLoadTest {
    private Emu emu;

    /** Job 5: FIRE facing (5,8) writes "saveData" and "isSaved", blinks the notice and enables the load entries. */
    @Test
    public void savePointWritesTheRecords() {
        emu = Emu.start().play();
        emu.key(Emu.SOFT_LEFT);
        emu.frames(2);
        assertEquals("load greyed without a save", 0, light(95));
        emu.key(Emu.SOFT_RIGHT);
        atSavePoint();
        assertNull(record("saveData"));
        emu.key(Emu.FIRE);
        byte[] data = record("saveData");
        assertEquals(1100, data.length);
        assertArrayEquals(new byte[] {1, 2, 0, 1, 5, 8, 7, 8}, Arrays.copyOf(data, 8)); // stage, map, state, facing, x, y
        assertEquals(1, record("isSaved")[0]);
        assertTrue(Emu.get(emu.cls("GameCanvas"), "saveExists"));
        assertTrue(((Object[]) Emu.get(emu.cls("GameCanvas"), "players"))[1] != null); // track 2

        // the notice (string 67) blinks while messageTimer runs to 20
        java.util.List<int[]> shots = new java.util.ArrayList<>();
        assertTrue((int) Emu.get(emu.mr, "messageTimer") > 0);
        while ((int) Emu.get(emu.mr, "messageTimer") > 0) {
            shots.add(notice());
            emu.frames(1);
        }
        emu.frames(1);
        int[] none = notice();
        long on = shots.stream().filter(s -> !Arrays.equals(s, none)).count();
        assertTrue("shown on " + on + " of " + shots.size() + " frames", on > 0 && on < shots.size());

        emu.key(Emu.SOFT_LEFT);
        emu.frames(2);
        assertTrue("pause menu entry 3 enabled", light(95) > 10);

        restart();
        assertTrue(Emu.get(emu.cls("GameCanvas"), "saveExists"));
        assertTrue("start menu entry 2 enabled", light(80) > 10);
    }

    /** Job 6: start menu entry 2 and pause menu entry 3 bring back what the save point stored. */
    @Test
    public void loadBringsBackTheSave() {
        emu = Emu.start().play();
        // a game under way: two pickups, a gate and a lever moved, map 5 visited, a slot cleared, less time
        Object stats = Emu.get(emu.canvas, "mapData");
        byte[][][][] cells = Emu.get(stats, "cells");
        cells[1][4][0][3] = 0;
        cells[1][7][1][3] = 0;
        cells[1][1][6][3] = 0;
        cells[1][1][2][3] = 0;
        Emu.set(emu.engine, "pickupCount", (byte) 2);
        ((boolean[][]) Emu.get(stats, "visitedMaps"))[0][4] = true;
        ((byte[]) Emu.get(emu.engine, "slotStates"))[2] = 0;
        Emu.set(emu.hero, "timeLeft", 5000);
        atSavePoint();
        emu.key(Emu.FIRE);
        assertTrue(record("saveData") != null);

        restart();
        emu.key(Emu.DOWN);
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE); // entry 2: load
        Emu.until(() -> emu.state() == 5, 10000);
        assertSaved();

        // move on, then load from the pause menu
        emu.place(1, 50, 400, 3);
        Emu.set(emu.engine, "pickupCount", (byte) 0);
        Emu.set(emu.hero, "timeLeft", 300);
        byte[] flags = Emu.get(emu.engine.getClass(), "eventFlags");
        flags[42] = 1;
        flags[59] = 0;
        emu.key(Emu.SOFT_LEFT);
        for (int i = 0; i < 3; i++) emu.key(Emu.DOWN);
        emu.key(Emu.FIRE); // entry 3: load
        Emu.until(() -> emu.state() == 5 && (byte) Emu.get(emu.canvas, "screen") == 0 && emu.map() == 2, 10000);
        assertSaved();
    }

    private void assertSaved() {
        assertEquals(1, (int) Emu.get(emu.mr, "stage"));
        assertEquals(2, emu.map());
        assertEquals(5 * 16 + 8, emu.x());
        assertEquals(7 * 16 + 8, emu.y());
        assertEquals(1, (byte) Emu.get(emu.hero, "facing"));
        assertEquals(5000, (int) Emu.get(emu.hero, "timeLeft"));
        assertEquals(2, (byte) Emu.get(emu.engine, "pickupCount"));
        Object stats = Emu.get(emu.canvas, "mapData");
        byte[][][][] cells = Emu.get(stats, "cells");
        assertEquals(0, cells[1][4][0][3]);
        assertEquals(0, cells[1][7][1][3]);
        assertEquals(1, cells[1][8][0][3]); // the pickup not taken
        assertEquals(0, cells[1][1][6][3]);
        assertEquals(0, cells[1][1][2][3]);
        assertEquals(1, cells[1][1][3][3]);
        assertArrayEquals(new byte[] {1, 1, 0, 1}, (byte[]) Emu.get(emu.engine, "slotStates"));
        boolean[][] visited = Emu.get(stats, "visitedMaps");
        assertTrue(visited[0][4]);
        assertFalse(visited[0][5]);
        byte[] flags = Emu.get(emu.engine.getClass(), "eventFlags");
        assertEquals(1, flags[59]);
        assertEquals(0, flags[42]);
    }

    /** At (5,7) on the hub facing down, the save point (5,8) ahead. */
    private void atSavePoint() {
        emu.quiet(4, 59, 60);
        emu.place(2, 5 * 16 + 8, 7 * 16 + 8, 1);
    }

    private byte[] record(String name) {
        return Emu.call(emu.cls("GameResources"), "accessRecord", true, null, name);
    }

    /** Light pixels of the menu entry at text row y: white entries have many, greyed ones none. */
    private int light(int y) {
        return Emu.light(emu.screen(), 68, y, 62, 15, 0xa0);
    }

    private int[] notice() {
        return emu.screen().getRGB(50, 96, 76, 22, null, 0, 76);
    }

    /** Quits and starts again on the same records, to the start menu. */
    private void restart() {
        emu = emu.restart().startMenu();
        emu.frames(2);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 21's end (map 10's bridge switches and exit), job 13's teleports and job 11's jump `3`, on stage 2. */
public class StageTwoTest {
    private Emu emu;

    /** Job 21: the four switches of map 10 in their order lay the bridges; FIRE in (7..8,26) shows event 28, then stage 3. */
    @Test
    public void bridgesInOrderThenExitToStage3() {
        stage2();
        place(10, 7, 3, 1);
        int[][] order = {{3, 0, 10, 9}, {10, 2, 19, 7}, {5, 1, 12, 6}, {12, 3, 24, 12}}; // column, cell, a bridge tile (row,col)
        for (int[] s : order) {
            assertFalse(walkable(s[2], s[3])); // the chasm
            press(s[0]);
            assertEquals("switch (" + s[0] + ",5)", 0, cells()[s[1]][3]);
            assertTrue(walkable(s[2], s[3])); // the bridge's floor
        }
        place(10, 7, 26, 2);
        emu.key(Emu.FIRE);
        Emu.until(() -> emu.state() == 11, 5000);
        assertEquals(28, (short) Emu.get(emu.engine, "eventIndex"));
        assertEquals(2, stage());
        emu.key('*');
        Emu.until(() -> stage() == 3, 10000);
        assertEquals(2, emu.map());
    }

    /** Job 13: FIRE standing on the hub teleport (2,9): a closed row shows event 18, an open one moves the hero with track 4. */
    @Test
    public void teleportOpenAndClosed() {
        stage2();
        byte[] row = null;
        for (byte[] r : ((byte[][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "teleports"))[2])
            if (r[0] == 2 && r[1] == 2 && r[2] == 9) row = r;
        assertNotNull("the teleports row of (2,9)", row);
        assertEquals(0, row[6]); // closed until map 11's plate
        place(2, 2, 9, 0);
        emu.key(Emu.FIRE);
        Emu.until(() -> emu.state() == 11, 5000);
        assertEquals(18, (short) Emu.get(emu.engine, "eventIndex"));
        assertEquals(2, emu.map());
        emu.key('*');
        Emu.until(() -> emu.state() == 5, 5000);

        row[6] = 1;
        Object[] players = Emu.get(emu.cls("GameCanvas"), "players");
        assertNull(players[3]);
        emu.key(Emu.FIRE);
        assertEquals(row[3], emu.map());
        assertEquals(row[4] * 16 + 8, emu.x());
        assertEquals(row[5] * 16 + 8, emu.y());
        assertNotNull("track 4", players[3]);
        assertEquals(5, emu.state());
    }

    /** Job 11: on bridge 1 a walk down stops at the cliff face; `3` jumps the hero over it onto the bridge below. */
    @Test
    public void jumpOverTheGap() {
        stage2();
        press(3);
        press(10);
        press(5); // bridges 1-3
        place(10, 9, 10, 1); // the lower end of bridge 1, facing down
        emu.hold(Emu.DOWN, 12);
        assertEquals(10, emu.y() / 16); // the face (9,11) and the chasm stop a walk
        assertEquals(72, tiles()[11][9]);
        byte[] behind = ((byte[][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "actors"))[2][0];
        behind[0] = 10; // an actor two tiles behind the hero, at (9,8), stops no jump down
        behind[1] = 9;
        behind[2] = 8;
        emu.key('3');
        Emu.until(() -> (byte) Emu.get(emu.hero, "state") == 0, 5000);
        emu.frames(2);
        assertEquals(9, emu.x() / 16);
        assertEquals(13, emu.y() / 16); // past the gap, on the bridge below
        assertEquals(5, emu.state()); // alive
    }

    /** Job 21: the map 12 station's first visit shows event 7; event 22 follows once it is closed. */
    @Test
    public void mapTwelveStationThenEvent22() {
        stage2();
        ((byte[][][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "cells"))[2][12][18][3] = 1; // its eight plates cleared
        place(12, 20, 19, 0);
        emu.key(Emu.FIRE);
        Emu.until(() -> emu.state() == 11, 5000);
        assertEquals(7, (short) Emu.get(emu.engine, "eventIndex"));
        emu.key('*');
        Emu.until(() -> emu.state() == 11, 5000);
        assertEquals(22, (short) Emu.get(emu.engine, "eventIndex"));
        emu.key('*');
        Emu.until(() -> emu.state() == 5, 5000);
        emu.frames(5);
        assertEquals("event 22 once", 5, emu.state());
    }

    /** A wrong press resets the board: the four switch cells back to 1, the bridges gone; (3,5) then starts over. */
    @Test
    public void wrongOrderResetsTheBoard() {
        stage2();
        place(10, 7, 3, 1);
        int[][] before = copy(tiles());
        press(3);
        press(10);
        assertEquals(1, tiles()[9][9]);
        assertEquals(1, tiles()[19][7]);
        press(12); // (5,5) is due
        for (int i = 0; i < 4; i++) assertEquals("cell " + i, 1, cells()[i][3]);
        int[][] after = tiles();
        for (int y = 0; y < before.length; y++) assertArrayEquals("row " + y, before[y], after[y]);
        press(3);
        assertEquals(0, cells()[0][3]);
        assertEquals(1, tiles()[9][9]);
    }

    /** Faces the switch (col,5) from below, FIRE, closes event 54 and waits out the scroll. */
    private void press(int col) {
        place(10, col, 6, 0);
        emu.key(Emu.FIRE);
        Emu.until(() -> emu.state() == 11, 5000);
        assertEquals(54, (short) Emu.get(emu.engine, "eventIndex"));
        emu.key('*');
        Emu.until(() -> emu.state() == 5 && !(boolean) Emu.get(emu.engine, "paused"), 10000);
    }

    private byte[][] cells() {
        return ((byte[][][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "cells"))[2][10];
    }

    private boolean walkable(int row, int col) {
        return Emu.call(emu.level, "isWalkable", tiles()[row][col]);
    }

    private int[][] tiles() {
        return Emu.get(emu.mr, "tiles");
    }

    private static int[][] copy(int[][] a) {
        int[][] b = new int[a.length][];
        for (int i = 0; i < a.length; i++) b[i] = a[i].clone();
        return b;
    }

    /** New game, intro skipped, then stage 2 entered as stage 1's end enters it (EventScene), its intro left out. */
    private void stage2() {
        emu = Emu.start().play();
        emu.toStage(2, 1);
        assertEquals(2, stage());
    }

    /** Puts the hero in the middle of tile (col,row) of a map, with the game loop held by the pause menu, then resumes. */
    private void place(int map, int col, int row, int facing) {
        emu.place(map, col * 16 + 8, row * 16 + 8, facing);
    }

    private int stage() {
        return Emu.call(emu.level, "getStage");
    }
}

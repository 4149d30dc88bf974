/*
 * Reaches into a running new game through Emu's reflection helpers, reading and writing its fields
 * and calling its methods directly while the pause menu holds the game loop. One round trip of
 * saveState and loadState is checked once for each stage. Each stage 1 door row is checked against
 * its map's door tiles and then walked through closed and open. Move results and tile tests are
 * probed at the edges of each stage's ranges, and one map cell is drawn off a swapped tile sheet.
 * The helpers place the hero, snapshot rows, find door rows and test range boundaries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Rules the play jobs rest on: the save record, the door rows, and which tiles the hero may step on. */
public class WorldRulesTest {
    private Emu emu;

    /** saveState(1) then loadState(1) keeps every field of the record, on each stage, and every map's cells in their map. */
    @Test
    public void saveRecordRoundTrip() {
        play();
        byte[][][][] fresh = Emu.get(Emu.get(emu.canvas, "mapData"), "cells");
        // A fresh game holds no cells for map 0 on any stage, which is why the filling and the
        // comparison below start at map 1.
        for (int s = 1; s <= 3; s++) assertEquals("map 0 of stage " + s, 0, fresh[s][0].length);
        // eventFlags is static on the engine's class, and the array taken here is read again after
        // loadState, so its check passes only if loading writes back into this same array.
        byte[] events = Emu.get(emu.engine.getClass(), "eventFlags");
        for (int s = 1; s <= 3; s++) {
            // mapData is fetched anew each round because loadState puts a new object in its place,
            // as asserted below.
            Object stats = Emu.get(emu.canvas, "mapData");
            byte[][][][] cells = Emu.get(stats, "cells");
            byte[][][] chars = Emu.get(stats, "actors"), objects = Emu.get(stats, "teleports"), doors = Emu.get(stats, "doors");
            boolean[][] flags = Emu.get(stats, "visitedMaps");
            int k = 0;
            for (int m = 1; m < cells[s].length; m++)
                for (byte[] cell : cells[s][m]) cell[3] = (byte) (1 + k++ % 120); // a value of its own
            for (byte[] row : chars[s]) for (int b = 0; b < 6; b++) row[b] = (byte) k++;
            for (byte[] row : objects[s]) row[6] = (byte) (k++ % 2);
            for (byte[] row : doors[s]) row[6] = (byte) (k++ % 3);
            // visitedMaps has no stage index, so each round overwrites the flags of the round
            // before.
            for (boolean[] row : flags) for (int j = 0; j < row.length; j++) row[j] = k++ % 3 == 0;
            for (int i = 0; i < events.length; i++) events[i] = (byte) (i % 2);
            Emu.set(emu.mr, "stage", s);
            Emu.set(emu.mr, "mapIndex", 3);
            // 83 and 155 put the hero 3 and 11 pixels into tile (5,9), off the tile's centre.
            Emu.set(emu.hero, "posX", 5 * 16 + 3);
            Emu.set(emu.hero, "posY", 9 * 16 + 11);
            Emu.set(emu.hero, "facing", (byte) 2);
            Emu.set(emu.hero, "timeLeft", 4321);
            Emu.set(emu.hero, "stride", 4);
            Emu.set(emu.engine, "pickupCount", (byte) (s + 2));
            byte[] slots = {0, 1, 1, 0};
            Emu.set(emu.engine, "slotStates", slots.clone());
            byte[] guards = {0, 0, 1, 0, 1, 1, 0, 1, 1};
            Emu.set(emu.engine.getClass(), "switchStates", guards.clone());
            // The snapshots are needed because load replaces the arrays the test wrote into, and
            // the results are compared against these copies.
            byte[][][] expect = new byte[cells[s].length][][];
            for (int m = 0; m < expect.length; m++) {
                expect[m] = new byte[cells[s][m].length][];
                for (int n = 0; n < expect[m].length; n++) expect[m][n] = cells[s][m][n].clone();
            }
            byte[][] expectChars = deep(chars[s]), expectObjects = deep(objects[s]), expectDoors = deep(doors[s]);
            // Cloning the outer array shares its rows, so each row is cloned as well.
            boolean[][] expectFlags = flags.clone();
            for (int i = 0; i < flags.length; i++) expectFlags[i] = flags[i].clone();

            Emu.call(emu.engine, "saveState", 1);
            // Between save and load, posX, timeLeft, pickupCount, the event flags, slotStates and
            // switchStates are overwritten, so their checks below show that the saved record
            // supplied them.
            Emu.set(emu.hero, "posX", 40);
            Emu.set(emu.hero, "timeLeft", 1);
            Emu.set(emu.engine, "pickupCount", (byte) 0);
            java.util.Arrays.fill(events, (byte) 9);
            Emu.set(emu.engine, "slotStates", new byte[4]);
            Emu.set(emu.engine.getClass(), "switchStates", new byte[9]);
            Emu.call(emu.engine, "loadState", 1);

            Object back = Emu.get(emu.canvas, "mapData");
            assertNotSame(stats, back);
            assertEquals(s, (int) Emu.get(emu.mr, "stage"));
            assertEquals(3, (int) Emu.get(emu.mr, "mapIndex"));
            assertEquals(5 * 16 + 3, (int) Emu.get(emu.hero, "posX"));
            assertEquals(9 * 16 + 11, (int) Emu.get(emu.hero, "posY"));
            assertEquals(2, (byte) Emu.get(emu.hero, "facing"));
            assertEquals(4321, (int) Emu.get(emu.hero, "timeLeft"));
            assertEquals(4, (int) Emu.get(emu.hero, "stride"));
            assertEquals(s + 2, (byte) Emu.get(emu.engine, "pickupCount"));
            for (int i = 0; i < events.length; i++) assertEquals(i % 2, events[i]);
            // In the other rounds these arrays are zeroed before load and not compared.
            if (s == 1) assertArrayEquals(slots, (byte[]) Emu.get(emu.engine, "slotStates"));
            if (s == 3) assertArrayEquals(guards, (byte[]) Emu.get(emu.engine.getClass(), "switchStates"));
            byte[][][][] cellsBack = Emu.get(back, "cells");
            for (int m = 1; m < expect.length; m++)
                for (int n = 0; n < expect[m].length; n++)
                    assertArrayEquals("stage " + s + " map " + m + " cell " + n, expect[m][n], cellsBack[s][m][n]);
            assertArrayEquals(expectChars, ((byte[][][]) Emu.get(back, "actors"))[s]);
            assertArrayEquals(expectObjects, ((byte[][][]) Emu.get(back, "teleports"))[s]);
            assertArrayEquals(expectDoors, ((byte[][][]) Emu.get(back, "doors"))[s]);
            assertArrayEquals(expectFlags, (boolean[][]) Emu.get(back, "visitedMaps"));
        }
    }

    /** Every stage 1 door tile has its row; an open row moves the hero to its target tile, a closed one shows event 0. */
    @Test
    public void doorRowsOpenAndClosed() {
        play();
        // By the checks below, a door row reads as map, tile x, tile y, target map, target x,
        // target y and open byte.
        byte[][] rows = ((byte[][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "doors"))[1];
        for (int m = 1; m <= 8; m++) { // each door tile of the map has a row
            Emu.call(emu.level, "enterMap", m);
            int[][] tiles = Emu.get(emu.mr, "tiles");
            for (int y = 0; y < tiles.length; y++)
                for (int x = 0; x < tiles[0].length; x++)
                    if ((tiles[y][x] >> 22 & 15) == 3) assertTrue("map " + m + " door (" + x + "," + y + ")", hasRow(rows, m, x, y));
        }
        for (byte[] row : rows) {
            String door = java.util.Arrays.toString(row);
            Emu.call(emu.level, "enterMap", (int) row[0]);
            at(row[1] * 16 + 8, row[2] * 16 + 8);
            assertEquals(door, 3, (byte) Emu.call(emu.level, "getPlayerTileFlag"));
            // With the open byte at 0 the interaction starts event 0 (canvas state 11) and leaves
            // the hero where he stood; endEvent ends it before the open case is tried.
            row[6] = 0;
            Emu.call(emu.engine, "checkInteraction");
            assertEquals(door, 11, (byte) Emu.get(emu.canvas, "state"));
            assertEquals(0, (short) Emu.get(emu.engine, "eventIndex"));
            assertEquals(row[0], (int) Emu.get(emu.mr, "mapIndex"));
            assertEquals(row[1] * 16 + 8, (int) Emu.get(emu.hero, "posX"));
            Emu.call(emu.engine, "endEvent");
            row[6] = 1;
            Emu.call(emu.engine, "checkInteraction");
            assertEquals(door, row[3], (int) Emu.get(emu.mr, "mapIndex"));
            // x is checked against row[4] * 16 with no +8, while y gets the +8 of a tile centre.
            assertEquals(row[4] * 16, (int) Emu.get(emu.hero, "posX"));
            assertEquals(row[5] * 16 + 8, (int) Emu.get(emu.hero, "posY"));
            int landing = ((int[][]) Emu.get(emu.mr, "tiles"))[row[5]][row[4]];
            // The landing tile must be walkable and carry flag 0, not a door flag.
            assertTrue(door + " lands on floor", Emu.call(emu.level, "isWalkable", landing));
            assertEquals(door + " lands off the door", 0, landing >> 22 & 15);
        }
    }

    /** resolveMove and the tile tests: floor, ledge and wall ranges, never-walkable and hazard overlays, levels. */
    @Test
    public void walkabilityAndHazardRanges() {
        play();
        Emu.call(emu.level, "enterMap", 1);
        int[][] tiles = Emu.get(emu.mr, "tiles");
        // Each pair is a tile value and the code resolveMove should return: 1 for tiles 1 and 12
        // and overlay 83; 2 for tile 0, ledge 13, walls 53 and 59, overlay 87 and bit 18; 4 for
        // water overlays 84 and 86.
        int[][] moves = {{1, 1}, {12, 1}, {0, 2}, {13, 2}, {53, 2}, {59, 2}, {5 | 87 << 9, 2}, {5 | 1 << 18, 2},
                {5 | 83 << 9, 1}, {5 | 84 << 9, 4}, {5 | 86 << 9, 4}};
        for (int[] move : moves) { // the tile above the hero at (5,25), one step up
            tiles[24][5] = move[0];
            // x 88, y 404 is tile (5,25), 4 pixels below its top edge, so one step up enters row
            // 24, where the test tile sits.
            at(5 * 16 + 8, 25 * 16 + 4);
            Emu.set(emu.hero, "facing", (byte) 0);
            assertEquals("tile " + Integer.toHexString(move[0]), move[1], (byte) Emu.call(emu.level, "resolveMove", (byte) 0));
        }
        Emu.set(emu.hero, "state", (byte) 13); // pulling an actor: water is no hazard
        // tiles[24][5] still holds the last test tile, water overlay 86, so this 1 is that hazard
        // tile passing while the state is 13.
        assertEquals(1, (byte) Emu.call(emu.level, "resolveMove", (byte) 0));
        Emu.set(emu.hero, "state", (byte) 0);

        // Ranges are per stage at index s - 1; floor, ledge and wall take base values (shift 0),
        // water takes overlay values (shift 9).
        int[][] floor = {{1, 12}, {1, 16}, {1, 7}}, ledge = {{13, 52}, {17, 40}, {8, 60}}, wall = {{53, 59}, {41, 47}, {61, 67}};
        int[][] water = {{84, 86}, {76, 76}, {92, 92}};
        int[] never = {87, 48, 71};
        for (int s = 1; s <= 3; s++) {
            Emu.set(emu.mr, "stage", s);
            String at = "stage " + s;
            check(at + " floor", "isWalkable", floor[s - 1], 0);
            check(at + " ledge", "isLedgeTile", ledge[s - 1], 0);
            check(at + " wall", "isInBlockRange", wall[s - 1], 0);
            check(at + " water", "isHazard", water[s - 1], 9);
            // Each stage's never-walkable overlay makes even floor base 1 unwalkable.
            assertFalse(at, Emu.call(emu.level, "isWalkable", 1 | never[s - 1] << 9));
        }
        Emu.set(emu.mr, "stage", 2);
        // Tiles 13 and 14 lie inside stage 2's floor range 1 to 16 yet aren't walkable; check only
        // probes the range's ends and their outer neighbours.
        assertFalse(Emu.call(emu.level, "isWalkable", 13));
        assertFalse(Emu.call(emu.level, "isWalkable", 14));
        assertTrue(Emu.call(emu.level, "isWalkable", 15));
        Emu.set(emu.hero, "state", (byte) 12); // pushing: stage 2 tile 15 is no floor
        assertFalse(Emu.call(emu.level, "isWalkable", 15));
        Emu.set(emu.hero, "state", (byte) 0);
        // The loop left stage 3 and the block above set 2, so stage 1 is put back here.
        Emu.set(emu.mr, "stage", 1);
    }

    /** A cell with a flipped base and an unflipped overlay shows the overlay over the base. */
    @Test
    public void flippedBaseUnderItsOverlay() {
        play();
        // The 160-by-16 sheet has room for ten 16-pixel tiles: tile 1 is red in the first 16
        // columns, tile 2 green in the next 16.
        Image sheet = Image.createImage(160, 16), cell = Image.createImage(16, 16);
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 16, 16); // tile 1
        g.setColor(0x00ff00);
        g.fillRect(16, 0, 16, 16); // tile 2
        Image[] sheets = Emu.get(emu.mr, "tileImages");
        Image stage1 = sheets[0];
        // The swap lasts for the one call only; the real stage 1 sheet goes back before the pixel
        // is read.
        sheets[0] = sheet;
        Emu.call(emu.level, "drawMapCell", 0, 0, 0, 0, 1 | 1 << 7 | 2 << 9, cell.getGraphics(), 1); // base 1 mirrored, overlay 2
        sheets[0] = stage1;
        int[] rgb = new int[1];
        // Reads the single pixel at (8,8), the cell's centre; masking with 0xffffff drops alpha,
        // and a base drawn over the overlay would leave it red.
        cell.getRGB(rgb, 0, 1, 8, 8, 1, 1);
        assertEquals("the overlay's colour", 0x00ff00, rgb[0] & 0xffffff);
    }

    /** The method holds from lo to hi (values shifted into bits from shift on) and not just outside. */
    private void check(String what, String method, int[] range, int shift) {
        // Shift binds looser than subtraction and addition, so range[0] - 1 << shift shifts the
        // value just below the range. For stage 1 water, 84 to 86 with shift 9, the calls with 83
        // << 9 and 87 << 9 must give false and those with 84 << 9 and 86 << 9 true.
        assertFalse(what + " " + (range[0] - 1), Emu.call(emu.level, method, range[0] - 1 << shift));
        assertTrue(what + " " + range[0], Emu.call(emu.level, method, range[0] << shift));
        assertTrue(what + " " + range[1], Emu.call(emu.level, method, range[1] << shift));
        assertFalse(what + " " + (range[1] + 1), Emu.call(emu.level, method, range[1] + 1 << shift));
    }

    private static boolean hasRow(byte[][] rows, int map, int x, int y) {
        for (byte[] row : rows) if (row[0] == map && row[1] == x && row[2] == y) return true;
        return false;
    }

    /**
     * Cloning each row keeps later writes to the originals out of the copy.
     */
    private static byte[][] deep(byte[][] rows) {
        byte[][] copy = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) copy[i] = rows[i].clone();
        return copy;
    }

    /**
     * Positions are in pixels; callers pass a tile coordinate times 16 plus 8 for a tile's centre.
     */
    private void at(int x, int y) {
        Emu.set(emu.hero, "posX", x);
        Emu.set(emu.hero, "posY", y);
    }

    /** New game, intro skipped, then the pause menu holds the game loop while the test calls the game directly. */
    private void play() {
        emu = Emu.start().play();
        emu.pause();
        emu.frames(2);
    }
}

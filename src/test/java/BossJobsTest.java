import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** Jobs 23 and 24 on stage 3 map 12: the boss fight's intro, waves and beam, and the ending. */
public class BossJobsTest {
    private static final int[][] PLATES = {{7, 13}, {11, 13}, {7, 17}, {11, 17}};
    private Emu emu;

    /** Job 23: the ring starts the intro (event 31); four actors on the plates clear a wave, the first pushed by keys; the beam kills. */
    @Test
    public void ringIntroWavesAndTheBeam() {
        fight();
        // actor 7 from (3,12) pushed right to (7,12), then from above down onto the plate (7,13)
        byte[] a = actors()[7];
        emu.place(12, 2 * 16 + 8, 12 * 16 + 8, 3);
        grab(Emu.RIGHT, 7);
        emu.press(Emu.RIGHT);
        Emu.until(() -> a[1] * 16 + a[3] >= 7 * 16, 10000);
        emu.release(Emu.RIGHT);
        emu.frames(2);
        emu.key(Emu.FIRE); // let go
        emu.hold(Emu.UP, 8);
        emu.hold(Emu.RIGHT, 8);
        Emu.set(emu.hero, "facing", (byte) 1);
        grab(Emu.DOWN, 7);
        emu.press(Emu.DOWN);
        Emu.until(() -> a[2] * 16 + a[4] >= 13 * 16, 10000);
        emu.release(Emu.DOWN);
        emu.frames(2);
        assertEquals(0, plates()[0][3]);
        assertEquals(3, wave());
        onPlate(5, 1); // the other three
        onPlate(6, 2);
        onPlate(8, 3);
        Emu.until(() -> wave() == 2, 5000);
        emu.frames(2);
        for (int k = 0; k < 4; k++) assertEquals("re-placed off the plates", 1, plates()[k][3]);
        assertEquals(100, (int) Emu.get(emu.mr, "selectedIndex"));
        Emu.until(() -> !(boolean) Emu.get(emu.engine, "triggered"), 10000);
        for (int k = 0; k < 4; k++) onPlate(5 + k, k);
        Emu.until(() -> wave() == 1, 5000);

        // the round clock runs again: the hero stands still, the boss appears beside it and fires
        Emu.until(() -> emu.state() == 7, 30000); // the game-over screen
        assertEquals("the beam branch restarts the fight", 0, (byte) Emu.get(emu.engine, "step"));
        assertEquals(0, (byte) Emu.get(emu.engine.getClass(), "bossPhase"));
        assertEquals(1, wave());
        assertTrue((int) Emu.get(emu.hero, "timeLeft") > 0);
    }

    /** Job 24: the last push clears the last wave: event 36, the ending strip with string 60, then the start screen without continue. */
    @Test
    public void lastWaveEndsTheGame() {
        fight();
        Emu.set(emu.engine, "wave", (byte) 1); // two waves cleared
        for (int k = 0; k < 3; k++) onPlate(5 + k, k);
        byte[] a = actors()[8];
        a[1] = 10; // one tile left of the last plate (11,17)
        a[2] = 17;
        emu.place(12, 9 * 16 + 8, 17 * 16 + 8, 3);
        grab(Emu.RIGHT, 8);
        emu.press(Emu.RIGHT);
        Emu.until(() -> wave() == 0, 5000);
        emu.release(Emu.RIGHT);
        Emu.until(() -> emu.state() == 11, 30000);
        assertEquals(36, (short) Emu.get(emu.engine, "eventIndex"));
        emu.key('*');
        Emu.until(() -> (byte) Emu.get(emu.engine, "step") == 10 && (int) Emu.get(emu.mr, "fadeAmount") == 0, 5000);
        assertTrue("the ending strip", Emu.get(emu.engine, "endingShown"));
        emu.frames(1);
        assertTrue("string 60 under the strip", Emu.light(emu.still(), 30, 176, 116, 16, 0xc0) > 30);
        Emu.until(() -> emu.state() == 4, 15000);
        assertFalse(Emu.get(emu.canvas, "gameActive"));
        Emu.set(emu.canvas, "animTimer", (short) 65); // the splash has waited its 65 frames
        emu.key(Emu.FIRE);
        assertEquals(13, (byte) Emu.get(emu.canvas, "screen")); // the start menu
        emu.frames(2);
        BufferedImage menu = emu.still();
        assertTrue(Emu.light(menu, 66, 50, 64, 15, 0xc0) > 0); // entry 0 in white
        assertEquals("continue greyed", 0, Emu.light(menu, 66, 65, 64, 15, 0xc0));
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);
        emu.frames(20);
        assertEquals("continue not taken", 4, emu.state());
        assertEquals(13, (byte) Emu.get(emu.canvas, "screen"));
    }

    /** Grabs the actor ahead: the hero walks up against it, stands still, FIRE. */
    private void grab(int key, int actor) {
        emu.hold(key, 4);
        Emu.until(() -> hstate() == 0, 3000);
        emu.key(Emu.FIRE);
        assertEquals(actor, (int) Emu.get(emu.mr, "selectedIndex"));
        assertEquals(14, hstate());
    }

    private void onPlate(int actor, int plate) {
        byte[] a = actors()[actor];
        a[1] = (byte) PLATES[plate][0];
        a[2] = (byte) PLATES[plate][1];
        a[3] = 0;
        a[4] = 0;
    }

    /** Stage 3 map 12: down column 7 into the ring, the intro with event 31, then the fight with three waves. */
    private void fight() {
        emu = Emu.start().play();
        emu.toStage(3, 12); // stage 3 as stage 2's end enters it (EventScene) and its opening leaves it
        emu.place(12, 7 * 16 + 8, 4 * 16 + 8, 1); // above the ring in column 7
        emu.press(Emu.DOWN);
        Emu.until(() -> (byte) Emu.get(emu.engine, "step") >= 1, 5000);
        emu.release(Emu.DOWN);
        Emu.until(() -> emu.state() == 11, 10000);
        assertEquals(31, (short) Emu.get(emu.engine, "eventIndex"));
        assertEquals(1, (byte) Emu.get(emu.engine.getClass(), "bossPhase"));
        emu.key('*');
        Emu.until(() -> (byte) Emu.get(emu.engine, "step") == 5 && !(boolean) Emu.get(emu.engine, "triggered"), 20000);
        assertEquals(3, wave());
        Emu.set(emu.engine, "startTick", tick() + 5000); // the boss's round held off (no beam) until a wave is cleared
    }

    private byte[][] actors() {
        return ((byte[][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "actors"))[3];
    }

    private byte[][] plates() {
        return ((byte[][][][]) Emu.get(Emu.get(emu.canvas, "mapData"), "cells"))[3][12];
    }

    private byte wave() {
        return Emu.get(emu.engine, "wave");
    }

    private int tick() {
        return (short) Emu.get(emu.canvas, "tick");
    }

    private byte hstate() {
        return Emu.get(emu.hero, "state");
    }
}

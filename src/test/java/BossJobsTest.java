import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 23 and 24 on stage 3 map 12: the boss fight's intro, waves and beam, and the ending. */
public class BossJobsTest {
    private static final int[][] PLATES = {{7, 13}, {11, 13}, {7, 17}, {11, 17}};
    private Emu emu;
    private Object c, hero, eng, level;
    private Class<?> mr, es;

    /** Job 23: the ring starts the intro (event 31); four actors on the plates clear a wave, the first pushed by keys; the beam kills. */
    @Test
    public void ringIntroWavesAndTheBeam() {
        fight();
        // actor 7 from (3,12) pushed right to (7,12), then from above down onto the plate (7,13)
        byte[] a = actors()[7];
        place(12, 2 * 16 + 8, 12 * 16 + 8, 3);
        grab(Emu.RIGHT, 7);
        emu.press(Emu.RIGHT);
        Emu.until(() -> a[1] * 16 + a[3] >= 7 * 16, 10000);
        emu.release(Emu.RIGHT);
        emu.frames(2);
        emu.key(Emu.FIRE); // let go
        hold(Emu.UP, 8);
        hold(Emu.RIGHT, 8);
        Emu.set(hero, "facing", (byte) 1);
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
        assertEquals(100, (int) Emu.get(mr, "selectedIndex"));
        Emu.until(() -> !(boolean) Emu.get(eng, "triggered"), 10000);
        for (int k = 0; k < 4; k++) onPlate(5 + k, k);
        Emu.until(() -> wave() == 1, 5000);

        // the round clock runs again: the hero stands still, the boss appears beside it and fires
        Emu.until(() -> state() == 7, 30000); // the game-over screen
        assertEquals("the beam branch restarts the fight", 0, (byte) Emu.get(eng, "step"));
        assertEquals(0, (byte) Emu.get(es, "bossPhase"));
        assertEquals(1, wave());
        assertTrue((int) Emu.get(hero, "timeLeft") > 0);
    }

    /** Job 24: the last push clears the last wave: event 36, the ending strip with string 60, then the start screen without continue. */
    @Test
    public void lastWaveEndsTheGame() {
        fight();
        Emu.set(eng, "wave", (byte) 1); // two waves cleared
        for (int k = 0; k < 3; k++) onPlate(5 + k, k);
        byte[] a = actors()[8];
        a[1] = 10; // one tile left of the last plate (11,17)
        a[2] = 17;
        place(12, 9 * 16 + 8, 17 * 16 + 8, 3);
        grab(Emu.RIGHT, 8);
        emu.press(Emu.RIGHT);
        Emu.until(() -> wave() == 0, 5000);
        emu.release(Emu.RIGHT);
        Emu.until(() -> state() == 11, 30000);
        assertEquals(36, (short) Emu.get(eng, "eventIndex"));
        emu.key('*');
        Emu.until(() -> (byte) Emu.get(eng, "step") == 10 && (int) Emu.get(mr, "fadeAmount") == 0, 5000);
        assertTrue("the ending strip", Emu.get(eng, "frozen"));
        emu.frames(1);
        assertTrue("string 60 under the strip", white(still(), 30, 176, 116, 16) > 30);
        Emu.until(() -> state() == 4, 15000);
        assertFalse(Emu.get(c, "gameActive"));
        Emu.set(c, "animTimer", (short) 65); // the splash has waited its 65 frames
        emu.key(Emu.FIRE);
        assertEquals(13, (byte) Emu.get(c, "screen")); // the start menu
        emu.frames(2);
        BufferedImage menu = still();
        assertTrue(white(menu, 66, 50, 64, 15) > 0); // entry 0 in white
        assertEquals("continue greyed", 0, white(menu, 66, 65, 64, 15));
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);
        emu.frames(20);
        assertEquals("continue not taken", 4, state());
        assertEquals(13, (byte) Emu.get(c, "screen"));
    }

    /** Grabs the actor ahead: the hero walks up against it, stands still, FIRE. */
    private void grab(int key, int actor) {
        hold(key, 4);
        Emu.until(() -> hstate() == 0, 3000);
        emu.key(Emu.FIRE);
        assertEquals(actor, (int) Emu.get(mr, "selectedIndex"));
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
        play();
        pause(); // stage 3 as stage 2's end enters it (EventScene) and its opening leaves it
        Emu.set(mr, "mapIndex", 12);
        Emu.call(level, "enterStage", 3);
        Emu.call(level, "enterMap", 12);
        Emu.set(eng, "cutsceneActive", false);
        Emu.call(hero, "setPosition", 7 * 16 + 8, 4 * 16 + 8); // above the ring in column 7
        Emu.set(hero, "facing", (byte) 1);
        resume();
        emu.press(Emu.DOWN);
        Emu.until(() -> (byte) Emu.get(eng, "step") >= 1, 5000);
        emu.release(Emu.DOWN);
        Emu.until(() -> state() == 11, 10000);
        assertEquals(31, (short) Emu.get(eng, "eventIndex"));
        assertEquals(1, (byte) Emu.get(es, "bossPhase"));
        emu.key('*');
        Emu.until(() -> (byte) Emu.get(eng, "step") == 5 && !(boolean) Emu.get(eng, "triggered"), 20000);
        assertEquals(3, wave());
        Emu.set(eng, "startTick", tick() + 5000); // the boss's round held off (no beam) until a wave is cleared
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

    private void pause() {
        emu.key(Emu.SOFT_LEFT);
        Emu.until(() -> (byte) Emu.get(c, "screen") == 13, 5000);
    }

    /** Puts the hero at pixel (x,y) of a map with the game loop held by the pause menu, then resumes. */
    private void place(int map, int x, int y, int facing) {
        pause();
        if (map != (int) Emu.get(mr, "mapIndex")) Emu.call(level, "enterMap", map);
        Emu.call(hero, "setPosition", x, y);
        Emu.set(hero, "facing", (byte) facing);
        resume();
    }

    private void resume() {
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

    /** A copy of the screen between two paints, taken on the display's event thread, which runs the paints. */
    private BufferedImage still() {
        AtomicReference<BufferedImage> copy = new AtomicReference<>();
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
            BufferedImage img = emu.screen();
            copy.set(new BufferedImage(img.getColorModel(), img.copyData(null), img.isAlphaPremultiplied(), null));
        });
        Emu.until(() -> copy.get() != null, 5000);
        return copy.get();
    }

    /** Pixels near white in a rectangle. */
    private static int white(BufferedImage img, int x0, int y0, int w, int h) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++) {
                int p = img.getRGB(x, y);
                if (Math.min(p & 0xff, Math.min(p >> 8 & 0xff, p >> 16 & 0xff)) >= 0xc0) n++;
            }
        return n;
    }

    private byte[][] actors() {
        return ((byte[][][]) Emu.get(Emu.get(c, "stats"), "actors"))[3];
    }

    private byte[][] plates() {
        return ((byte[][][][]) Emu.get(Emu.get(c, "stats"), "cells"))[3][12];
    }

    private byte wave() {
        return Emu.get(eng, "wave");
    }

    private int tick() {
        return (short) Emu.get(c, "tick");
    }

    private byte state() {
        return Emu.get(c, "state");
    }

    private byte hstate() {
        return Emu.get(hero, "state");
    }

    private int x() {
        return Emu.get(hero, "posY"); // the hero keeps x in posY
    }

    private int y() {
        return Emu.get(hero, "posX");
    }
}

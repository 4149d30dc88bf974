import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** Job 1: two logo screens (a key skips), the splash with its blinking prompt, and after 65 frames a key opens the start menu. */
public class StartupTest {
    @Test
    public void logosThenSplashThenStartMenu() {
        Emu emu = Emu.start();
        Object c = emu.canvas;
        assertEquals("GameCanvas", c.getClass().getName());
        assertTrue(c.getClass().getClassLoader() instanceof MIDletClassLoader);
        assertEquals(3, (byte) Emu.get(c, "state")); // HOME_SCREEN: the logos
        // logo_0 shows 1000 ms, then logo_1; both come out of P.pkg through the MIDlet's class loader
        Emu.until(() -> (byte) Emu.get(c, "logoIndex") == 2, 5000);
        assertNotNull(Emu.get(emu.cls("GameCanvas"), "logo"));
        emu.key(Emu.FIRE);
        assertEquals(4, (byte) Emu.get(c, "state")); // START_SCREEN: the splash
        assertEquals(0, (byte) Emu.get(c, "screen"));
        emu.key('5'); // too early: keys do nothing before 65 splash frames
        assertEquals(0, (byte) Emu.get(c, "screen"));
        assertTrue(((String) Emu.call(emu.cls("GameResources"), "getString", 15)).length() > 0);

        // from frame 60 the prompt (string 15, fill 0xb0d1e7 at y 170) is drawn on 2 frames of every 4
        Emu.until(() -> (short) Emu.get(c, "animTimer") >= 60, 5000);
        int most = 0, least = Integer.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            emu.frames(1);
            int n = promptPixels(emu.screen());
            most = Math.max(most, n);
            least = Math.min(least, n);
            if (n == most) emu.shot("target/shots/splash.png");
        }
        assertTrue("prompt pixels from " + least + " to " + most, most - least > 20);

        Emu.until(() -> (short) Emu.get(c, "animTimer") >= 65, 5000);
        emu.key(Emu.FIRE);
        assertEquals(13, (byte) Emu.get(c, "screen")); // MENU_SCREEN: the start menu
        assertTrue(Emu.get(emu.cls("GameCanvas"), "paused"));
        emu.frames(2);
        emu.shot("target/shots/start-menu.png");
    }

    private static int promptPixels(BufferedImage img) {
        int n = 0;
        for (int y = 168; y < 200; y++)
            for (int x = 0; x < 176; x++)
                if ((img.getRGB(x, y) >> 16 & 0xff) > 0x60) n++; // the fill's red; the outline has none
        return n;
    }
}

/*
 * Runs the application lifecycle: startApp gets the display, builds the GameCanvas only on first
 * start, starts its thread and shows it; pauseApp stops that thread, and showPromo hands control
 * to PromoScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public Display display = null;
    private GameCanvas screen = null;

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void showPromo() {
        PromoScreen.show(this);
    }

    protected final void pauseApp() {
        screen.stopThread();
    }

    protected final void startApp() {
        display = Display.getDisplay(this);
        try {
            if (screen == null) {
                screen = new GameCanvas(this);
            }
            screen.startThread();
            display.setCurrent(screen);
        } catch (Exception ex) {
        }
    }
}

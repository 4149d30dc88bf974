/*
 * Shows a form with OK and Exit commands and listens for them itself; OK asks the platform to open
 * promoUrl, and either command then ends the MIDlet. show stores the MIDlet and display in static
 * fields that commandAction later relies on, so show must run first.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class PromoScreen implements CommandListener {

    static Command okCommand = new Command("\u786e\u5b9a", Command.OK, 0);
    static Command exitCommand = new Command("\u9000\u51fa", Command.EXIT, 0);
    private static String promoUrl = "http://portal.example/MBox2/cp.do?cp=kjava";
    static Form promoForm;
    private static PromoScreen instance = null;
    static Display display;
    static GameMidlet midlet;

    /**
     * A failed platformRequest is ignored and the application still exits.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            try {
                midlet.platformRequest(promoUrl);
            } catch (Exception ex) {
            }
        }
        midlet.destroyApp(true);
    }

    /**
     * One listener object is reused across repeated calls to show.
     */
    private static PromoScreen getInstance() {
        if (instance == null) {
            instance = new PromoScreen();
        }
        return instance;
    }

    public static final void show(GameMidlet m) {
        try {
            midlet = m;
            display = Display.getDisplay(midlet);
            // A fresh form is built on every call, so earlier content is not carried over.
            promoForm = new Form("\u7cbe\u54c1\u6e38\u620f\u63a8\u8350");
            promoForm.deleteAll();
            promoForm.append("\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u89c2\u770b\u5176\u4ed6\u66f4\u591a\u7cbe\u5f69\u7684\u661f\u6cb3\u6e38\u620f\uff0c\u70b9\u51fb\u201c\u9000\u51fa\u201d\u9000\u51fa\u6e38\u620f\u3002");
            promoForm.addCommand(okCommand);
            promoForm.addCommand(exitCommand);
            promoForm.setCommandListener(getInstance());
            display.setCurrent(promoForm);
        } catch (Exception ex) {
        }
    }
}

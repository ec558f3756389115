import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Stand-in for the game's SMS billing service, which is not rebuilt here. send shows the offer on
 * a screen of its own with a way back, and the answer is always unpaid: leaving that screen calls
 * tombScreen.onSendFailed. Only a test sets paid, which answers through onMenuSelected instead.
 */
public final class AppState implements CommandListener {

    /** Set only by a test's own call. */
    static boolean paid;

    private static AppState instance;
    private static Hashtable values = new Hashtable();

    public String serialKey;
    public String productCode;
    public int level;
    public String message;
    public TombGameScreen tombScreen;

    private Display display;
    private Object sent;

    public static AppState create(int width, int height, int leftKey, int rightKey, boolean fullScreen, Display display) {
        instance = new AppState();
        instance.display = display;
        return instance;
    }

    public static AppState getInstance() {
        return instance;
    }

    /** Shows the offer; a send while one is on screen is dropped. */
    public void send(Object data) {
        if (sent != null) {
            return;
        }
        sent = data;
        Form form = new Form("");
        form.append(message);
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /** Leaving the offer screen answers the send. */
    public void commandAction(Command c, Displayable d) {
        Object data = sent;
        sent = null;
        if (paid) {
            tombScreen.onMenuSelected(data);
        } else {
            tombScreen.onSendFailed(data);
        }
    }

    public static int getValue(String key) {
        Integer value = (Integer) values.get(key);
        return value == null ? 0 : value.intValue();
    }

    public static void setValue(String key, int value) {
        values.put(key, new Integer(value));
    }
}

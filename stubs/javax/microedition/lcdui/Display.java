// Stand-in for the J2ME runtime's Display: the one screen shown for a MIDlet.
package javax.microedition.lcdui;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.midlet.MIDlet;

public class Display {
    // Weak keys: a finished MIDlet should not keep its display (and its canvas) alive.
    private static final Map<MIDlet, Display> DISPLAYS = new WeakHashMap<>();

    // Volatile: the game thread sets it while the UI thread reads it to route input.
    private volatile Canvas current;

    private Display() {
    }

    /** The display of this MIDlet; the same object on every call. */
    public static Display getDisplay(MIDlet m) {
        synchronized (DISPLAYS) {
            return DISPLAYS.computeIfAbsent(m, k -> new Display());
        }
    }

    /**
     * Only a Canvas is taken here, while MIDP's setCurrent accepts any Displayable, such as a
     * Form.
     */
    public void setCurrent(Canvas s) {
        current = s;
    }

    public Canvas getCurrent() {
        return current;
    }
}

// Stand-in for the J2ME runtime's Display: the one screen shown for a MIDlet.
package com.engine.device.ui;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.midlet.MIDlet;

public class InputHandler {
    // Weak keys: a finished MIDlet should not keep its display (and its canvas) alive.
    private static final Map<MIDlet, InputHandler> DISPLAYS = new WeakHashMap<>();

    // Volatile: the game thread sets it while the UI thread reads it to route input.
    private volatile Screen current;

    private InputHandler() {
    }

    /** The display of this MIDlet; the same object on every call. */
    public static InputHandler from(MIDlet m) {
        synchronized (DISPLAYS) {
            return DISPLAYS.computeIfAbsent(m, k -> new InputHandler());
        }
    }

    public void setScreen(Screen s) {
        current = s;
    }

    public Screen getScreen() {
        return current;
    }
}

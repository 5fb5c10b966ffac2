// Stand-in for the J2ME runtime's MIDlet base class.
package javax.microedition.midlet;

/**
 * Lifecycle methods are public here and throw no MIDletStateChangeException; MIDP declares them
 * protected, with startApp and destroyApp throwing it.
 */
public abstract class MIDlet {
    // Set by the host activity so the MIDlet's notifications reach it; null while no host runs it.
    private Runnable onPaused;
    private Runnable onDestroyed;

    /** Start (or resume) the application. */
    public abstract void startApp();

    /** Pause the application. */
    public abstract void pauseApp();

    /** Destroy the application. */
    public abstract void destroyApp(boolean unconditional);

    /** Tells the host that the MIDlet has paused itself. */
    public final void notifyPaused() {
        if (onPaused != null) {
            onPaused.run();
        }
    }

    /** Tells the host that the MIDlet is gone, so the host can end. */
    public final void notifyDestroyed() {
        if (onDestroyed != null) {
            onDestroyed.run();
        }
    }

    /** Plumbing for MeteoroidActivity: who hears notifyPaused() and notifyDestroyed(). */
    public final void setHost(Runnable paused, Runnable destroyed) {
        onPaused = paused;
        onDestroyed = destroyed;
    }
}

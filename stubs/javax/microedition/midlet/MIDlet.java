// Stand-in for the J2ME runtime's MIDlet base class, with the runtime's obfuscated lifecycle names.
package javax.microedition.midlet;

public abstract class MIDlet {
    // Set by the host activity so the MIDlet's notifications reach it; null while no host runs it.
    private Runnable onPaused;
    private Runnable onDestroyed;

    /** Start (or resume) the application. */
    public abstract void I();

    /** Pause the application. */
    public abstract void J();

    /** Destroy the application. */
    public abstract void c(boolean unconditional);

    /** Tells the host that the MIDlet has paused itself. */
    public final void hK() {
        if (onPaused != null) {
            onPaused.run();
        }
    }

    /** Tells the host that the MIDlet is gone, so the host can end. */
    public final void hJ() {
        if (onDestroyed != null) {
            onDestroyed.run();
        }
    }

    /** Plumbing for MeteoroidActivity: who hears hK() and hJ(). */
    public final void setHost(Runnable paused, Runnable destroyed) {
        onPaused = paused;
        onDestroyed = destroyed;
    }
}

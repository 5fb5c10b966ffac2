// Stand-in for the J2ME runtime's Canvas: a 640x360 drawing surface that receives input.
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;

public abstract class Canvas {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 360;

    // Painted by the game thread and copied by the host or the launcher: the lock keeps a copy
    // from catching half a frame.
    private final BufferedImage backBuffer = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private final Object lock = new Object();

    protected abstract void paint(Graphics g);

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    /** Paints a whole frame now, on the calling thread, with a fresh Graphics (no clip left over). */
    public void repaint() {
        // Paints at once on the calling thread; in MIDP, repaint() only requests a paint that the
        // system makes later.
        synchronized (lock) {
            Graphics g = new Graphics(backBuffer);
            try {
                paint(g);
            } finally {
                g.dispose();
            }
        }
    }

    /** A copy of the last painted frame. */
    public BufferedImage snapshot() {
        synchronized (lock) {
            BufferedImage copy = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            copy.setData(backBuffer.getRaster());
            return copy;
        }
    }
}

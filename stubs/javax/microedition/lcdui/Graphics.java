// Stand-in for the J2ME runtime's Graphics, handing the drawing to java.awt.Graphics2D.
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Every anchor is taken as 0, the top-left, the only one that the game uses. */
public class Graphics {
    // One font for all text, as the device had one system font.
    private static final Font FONT = Font.getDefaultFont();

    private final Graphics2D g;

    public Graphics(BufferedImage target) {
        g = target.createGraphics();
        g.setFont(FONT.awtFont);
        g.setColor(Color.BLACK);
    }

    /** Color as 0xRRGGBB; any top byte is ignored, as on the device. */
    public void setColor(int rgb) {
        g.setColor(new Color(rgb & 0xFFFFFF));
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Outline covering w+1 by h+1 pixels, as both J2ME and AWT do. */
    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** x,y is the top-left of the text box; AWT wants the baseline. */
    public void drawString(String s, int x, int y, int anchor) {
        g.drawString(s, x, y + FONT.metrics.getAscent());
    }

    /** The whole image with its top-left at x,y. */
    public void drawImage(Image img, int x, int y, int anchor) {
        g.drawImage(img.image, x, y, null);
    }

    /**
     * Part sx,sy,w,h of the image at dx,dy. transform: 0 none, 1 mirror vertical (upside down),
     * 2 mirror horizontal (left-right), 3 both. Swapping destination corners makes AWT flip.
     */
    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        int x1 = dx;
        int x2 = dx + w;
        int y1 = dy;
        int y2 = dy + h;
        // Transforms 4 to 7, quarter turns in MIDP, are not rotated here: only their low two bits
        // flip the region.
        if ((transform & 2) != 0) {
            x1 = dx + w;
            x2 = dx;
        }
        if ((transform & 1) != 0) {
            y1 = dy + h;
            y2 = dy;
        }
        // No bounds check: MIDP throws IllegalArgumentException when the region exceeds the source
        // image.
        g.drawImage(img.image, x1, y1, x2, y2, sx, sy, sx + w, sy + h, null);
    }

    /** Plumbing for Canvas: frees the AWT context once a frame is painted. */
    public void dispose() {
        g.dispose();
    }
}

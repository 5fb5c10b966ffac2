// Stand-in for the J2ME runtime's Graphics, handing the drawing to java.awt.Graphics2D.
package com.game.engine.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Graphics {
    // One font for all text, as the device had one system font; its metrics come from a scratch
    // image because stringWidth and FONT_HEIGHT are needed without any Graphics at hand.
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private static final FontMetrics METRICS;

    static {
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        METRICS = scratch.getFontMetrics(FONT);
        scratch.dispose();
    }

    /** Line height of the font. */
    public static final int FONT_HEIGHT = METRICS.getHeight();

    private final Graphics2D g;

    public Graphics(BufferedImage target) {
        g = target.createGraphics();
        g.setFont(FONT);
        g.setColor(Color.BLACK);
    }

    public static int stringWidth(String s) {
        return METRICS.stringWidth(s);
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
    public void drawString(String s, int x, int y) {
        g.drawString(s, x, y + METRICS.getAscent());
    }

    /** The whole image with its top-left at x,y; the game only uses anchor 0 (top-left). */
    public void drawTiles(Tileset t, int x, int y, int anchor) {
        g.drawImage(t.image, x, y, null);
    }

    /**
     * Part sx,sy,w,h of the image at dx,dy. transform: 0 none, 1 mirror vertical (upside down),
     * 2 mirror horizontal (left-right), 3 both. Swapping destination corners makes AWT flip.
     */
    public void drawRegion(Tileset t, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        int x1 = dx;
        int x2 = dx + w;
        int y1 = dy;
        int y2 = dy + h;
        if ((transform & 2) != 0) {
            x1 = dx + w;
            x2 = dx;
        }
        if ((transform & 1) != 0) {
            y1 = dy + h;
            y2 = dy;
        }
        g.drawImage(t.image, x1, y1, x2, y2, sx, sy, sx + w, sy + h, null);
    }

    /** Plumbing for Screen: frees the AWT context once a frame is painted. */
    public void dispose() {
        g.dispose();
    }
}

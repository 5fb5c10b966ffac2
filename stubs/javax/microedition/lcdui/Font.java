// Stand-in for the J2ME runtime's Font: the device's one system font, measured with java.awt.
package javax.microedition.lcdui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    // The metrics come from a scratch image because widths and heights are needed without any
    // Graphics at hand.
    private static final Font DEFAULT =
            new Font(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12));

    // Package-private so that Graphics can draw with it without a public accessor.
    final java.awt.Font awtFont;
    final FontMetrics metrics;

    private Font(java.awt.Font awtFont) {
        this.awtFont = awtFont;
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        metrics = scratch.getFontMetrics(awtFont);
        scratch.dispose();
    }

    public static Font getDefaultFont() {
        return DEFAULT;
    }

    public int stringWidth(String s) {
        return metrics.stringWidth(s);
    }

    /** Line height of the font. */
    public int getHeight() {
        return metrics.getHeight();
    }
}

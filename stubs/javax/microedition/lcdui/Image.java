// Stand-in for the J2ME runtime's Image, held as a java.awt BufferedImage.
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class Image {
    // Package-private so that Graphics can draw it without a public accessor.
    final BufferedImage image;

    private Image(BufferedImage image) {
        this.image = image;
    }

    /** An image from ARGB pixels, row by row; without alpha the top byte is ignored (opaque). */
    public static Image createRGBImage(int[] argb, int w, int h, boolean alpha) {
        BufferedImage img = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, argb, 0, w);
        return new Image(img);
    }

    /** A PNG from the class path, e.g. "/frames.png". */
    public static Image createImage(String resource) throws IOException {
        try (InputStream in = Image.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("no such resource: " + resource);
            }
            BufferedImage img = ImageIO.read(in);
            if (img == null) {
                throw new IOException("not an image: " + resource);
            }
            return new Image(img);
        }
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}

/*
 * Draws frames cut from one Image, each stored as four ints (x, y, width, height) in frames. paint
 * centres the current frame on x, y; advance steps through the frames, and rewind restarts play by
 * clearing finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one Image, also played as an animation: advance() steps one frame until the
 * last, then finished is set.
 */
public class Sprite implements Updatable {
    Image image;
    /**
     * x, y, width and height of each frame in the image.
     */
    int[] frames;
    int frame;
    int x;
    int y;
    boolean visible = true;
    boolean finished;

    Sprite(Image image, int[] frames) {
        this.image = image;
        this.frames = frames;
    }

    int getWidth(int frame) {
        // Frame n's width sits at n * 4 + 2, so frame 1's width is frames[6].
        return frames[frame * 4 + 2];
    }

    int getHeight(int frame) {
        return frames[frame * 4 + 3];
    }

    // transform 0 none, 1 mirror vertical, 2 mirror horizontal, 3 both.
    void paintFrame(Graphics g, int frame, int x, int y, int transform) {
        int i = frame * 4;
        g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], transform, x, y, 0);
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void advance() {
        // Playing shows the sprite; the last frame stays up once finished.
        visible = true;
        // With 12 ints, which is three frames, frame stops at 2 and the next call sets finished.
        if (frame < frames.length / 4 - 1) {
            frame++;
        } else {
            finished = true;
        }
    }

    void rewind() {
        frame = 0;
        finished = false;
    }

    // The position is the centre of the current frame.
    void paint(Graphics g) {
        if (visible) {
            // The shift halves and rounds down, so a 15-pixel-wide frame at x 100 is drawn from
            // 93.
            paintFrame(g, frame, x - (getWidth(frame) >> 1), y - (getHeight(frame) >> 1), 0);
        }
    }
}

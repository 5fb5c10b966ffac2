// Stand-in for the J2ME runtime's Android activity: hosts the MIDlet named by /app.jad.
package org.meteoroid.core;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class MeteoroidActivity extends Activity {
    // The MIDlet's own coordinate space; the view is scaled to it whatever its real size.
    private static final int SCREEN_W = 640;
    private static final int SCREEN_H = 360;

    private MIDlet midlet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        midlet = createMidlet();
        // Android already knows when it paused the activity, so notifyPaused() needs no action;
        // notifyDestroyed() may come from the game thread, and an activity is finished on its own
        // thread.
        midlet.setHost(() -> { }, () -> runOnUiThread(this::finish));
        setContentView(new ScreenView(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        midlet.startApp();
    }

    @Override
    protected void onPause() {
        midlet.pauseApp();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        midlet.destroyApp(true);
        super.onDestroy();
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int code = toMidpKey(keyCode);
        Canvas s = currentCanvas();
        if (code == 0 || s == null) {
            return super.onKeyDown(keyCode, event);
        }
        s.keyPressed(code);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int code = toMidpKey(keyCode);
        Canvas s = currentCanvas();
        if (code == 0 || s == null) {
            return super.onKeyUp(keyCode, event);
        }
        s.keyReleased(code);
        return true;
    }

    private Canvas currentCanvas() {
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Android key code to the J2ME code the game reads (game keys negative, as on the device); 0 if none. */
    static int toMidpKey(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return '0' + keyCode - KeyEvent.KEYCODE_0;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: return -5;
            case KeyEvent.KEYCODE_MENU: return -6;
            case KeyEvent.KEYCODE_BACK: return -7;
            case KeyEvent.KEYCODE_STAR: return '*';
            case KeyEvent.KEYCODE_POUND: return '#';
            default: return 0;
        }
    }

    /** Reads the MIDlet-1 line of /app.jad ("name, icon, class") and builds that class. */
    private static MIDlet createMidlet() {
        try (InputStream in = MeteoroidActivity.class.getResourceAsStream("/app.jad")) {
            if (in == null) {
                throw new IllegalStateException("no /app.jad on the class path");
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("MIDlet-1:")) {
                    String[] parts = line.substring("MIDlet-1:".length()).split(",");
                    String name = parts[parts.length - 1].trim();
                    return (MIDlet) Class.forName(name).getDeclaredConstructor().newInstance();
                }
            }
            throw new IllegalStateException("no MIDlet-1 line in /app.jad");
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start the MIDlet", e);
        }
    }

    /** Shows the current Canvas and hands it touches in 640x360 coordinates. */
    private class ScreenView extends View {
        ScreenView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            Canvas s = currentCanvas();
            if (s == null) {
                return false;
            }
            // Before the first layout the view has no size: take it as the screen's own.
            int w = getWidth() > 0 ? getWidth() : SCREEN_W;
            int h = getHeight() > 0 ? getHeight() : SCREEN_H;
            int x = (int) (e.getX() * SCREEN_W / w);
            int y = (int) (e.getY() * SCREEN_H / h);
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                s.pointerPressed(x, y);
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                s.pointerReleased(x, y);
            }
            // Claim the gesture, or Android sends no ACTION_UP after the DOWN.
            return true;
        }

        @Override
        protected void onDraw(android.graphics.Canvas canvas) {
            Canvas s = currentCanvas();
            if (s != null) {
                BufferedImage frame = s.snapshot();
                int[] pixels = frame.getRGB(0, 0, SCREEN_W, SCREEN_H, null, 0, SCREEN_W);
                Bitmap bmp = Bitmap.createBitmap(pixels, SCREEN_W, SCREEN_H, Bitmap.Config.ARGB_8888);
                canvas.drawBitmap(bmp, null, new Rect(0, 0, getWidth(), getHeight()), null);
                bmp.recycle();
            }
            // The game paints on its own thread; ask for the next frame at about its rate.
            postInvalidateDelayed(50);
        }
    }
}

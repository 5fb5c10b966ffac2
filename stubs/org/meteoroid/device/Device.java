// Stand-in for the phone: runs AppActivity under Robolectric, feeds it steps, saves the screen.
package org.meteoroid.device;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.meteoroid.core.MeteoroidActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Usage: Device [tap:X,Y | key:NAME | wait:MS | pause | resume | exit]...
 * X,Y are in the game's 640x360 space; NAME is UP DOWN LEFT RIGHT FIRE SOFT1 SOFT2 0-9 STAR POUND.
 * After the launch and after every step the screen is saved as target/shots/NN-step.png.
 */
public final class Device {
    private static final String ACTIVITY = "tallezo.zzxdz_r.AppActivity";
    private static final long SETTLE_MS = 400;

    private Device() {
    }

    public static void main(String[] args) throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        // Robolectric loads Run again in its own class loader, where statics set here are not
        // seen; a system property crosses over.
        System.setProperty("device.steps", String.join(" ", args));
        // exec:java's thread group only logs a crash as a Maven warning, which -q hides; the
        // threads started from here (Robolectric's main thread, the game loop) join this group.
        ThreadGroup group = new ThreadGroup("device") {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                System.err.println("Exception in thread \"" + t.getName() + "\"");
                e.printStackTrace();
            }
        };
        Result[] done = new Result[1];
        Thread runner = new Thread(group, () -> done[0] = JUnitCore.runClasses(Run.class), "device");
        runner.start();
        runner.join();
        Result result = done[0];
        if (result == null) {
            System.exit(1);
        }
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The game thread is not a daemon: only an exit ends the JVM.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs this like a test; its name keeps surefire from picking it up. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Run {
        private ActivityController<? extends Activity> controller;
        private boolean resumed;
        private boolean destroyed;
        private int shot;

        @Test
        public void run() throws Exception {
            Class<? extends Activity> type = Class.forName(ACTIVITY).asSubclass(Activity.class);
            controller = Robolectric.buildActivity(type).setup();
            resumed = true;
            File dir = new File("target/shots");
            dir.mkdirs();
            File[] old = dir.listFiles((d, n) -> n.endsWith(".png"));
            for (File f : old == null ? new File[0] : old) {
                f.delete();
            }
            settle(SETTLE_MS);
            save("launch");
            String steps = System.getProperty("device.steps", "").trim();
            for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
                settle(perform(step));
                save(step);
                if (destroyed || controller.get().isFinishing()) {
                    // The MIDlet ended itself (notifyDestroyed) or was told to exit: nothing more to
                    // drive.
                    System.out.println("the activity has ended");
                    break;
                }
            }
            end();
        }

        /** Carries out one step; returns how long to let the game run afterwards. */
        private long perform(String step) throws InterruptedException {
            if (step.startsWith("tap:")) {
                String[] xy = step.substring(4).split(",");
                tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
            } else if (step.startsWith("key:")) {
                press(keyCode(step.substring(4)));
            } else if (step.startsWith("wait:")) {
                return Long.parseLong(step.substring(5));
            } else if (step.equals("pause")) {
                if (resumed) {
                    controller.pause();
                    resumed = false;
                }
            } else if (step.equals("resume")) {
                if (!resumed) {
                    controller.resume();
                    resumed = true;
                }
            } else if (step.equals("exit")) {
                end();
            } else {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            return SETTLE_MS;
        }

        private void tap(int x, int y) throws InterruptedException {
            View view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
            // The view scales back to 640x360, so send view coordinates as a finger would.
            float vx = view.getWidth() > 0 ? x * view.getWidth() / 640f : x;
            float vy = view.getHeight() > 0 ? y * view.getHeight() / 360f : y;
            long down = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, vx, vy, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
            // A finger rests a moment; the game loop should see the touch before the release.
            settle(100);
            e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, vx, vy, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }

        private void press(int keyCode) throws InterruptedException {
            Activity a = controller.get();
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            settle(100);
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }

        private static int keyCode(String name) {
            if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
                return KeyEvent.KEYCODE_0 + (name.charAt(0) - '0');
            }
            switch (name) {
                case "UP": return KeyEvent.KEYCODE_DPAD_UP;
                case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
                case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
                case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
                case "FIRE": return KeyEvent.KEYCODE_DPAD_CENTER;
                case "SOFT1": return KeyEvent.KEYCODE_MENU;
                case "SOFT2": return KeyEvent.KEYCODE_BACK;
                case "STAR": return KeyEvent.KEYCODE_STAR;
                case "POUND": return KeyEvent.KEYCODE_POUND;
                default: throw new IllegalArgumentException("unknown key: " + name);
            }
        }

        /**
         * Lets the game thread run for ms. Meanwhile the main looper runs what was posted to it
         * (such as finish() after notifyDestroyed()), since under Robolectric nothing else runs it.
         */
        private void settle(long ms) throws InterruptedException {
            long until = System.currentTimeMillis() + ms;
            do {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(Math.max(0, Math.min(50, until - System.currentTimeMillis())));
            } while (System.currentTimeMillis() < until);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        private void save(String step) throws IOException {
            MeteoroidActivity a = (MeteoroidActivity) controller.get();
            Canvas s = Display.getDisplay(a.getMidlet()).getCurrent();
            File out = new File("target/shots", String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "-")));
            if (s == null) {
                System.out.println(out.getPath() + ": no screen shown, nothing saved");
                return;
            }
            ImageIO.write(s.snapshot(), "png", out);
            System.out.println(out.getPath());
        }

        /** Destroys the activity (once), which ends the MIDlet through c(true). */
        private void end() {
            if (destroyed) {
                return;
            }
            if (resumed) {
                controller.pause();
                resumed = false;
            }
            controller.stop().destroy();
            destroyed = true;
        }
    }
}

/*
 * Starts the Android host under Robolectric to check the game loop's lifecycle. Launch shows the
 * MIDlet's canvas with the splash and then the main menu. Pause freezes the frame count, and
 * resume restarts exactly one loop thread. Destroy finishes the activity. The loop runs on its own
 * thread, so waitFor polls a condition every 20 ms for up to about 4 seconds instead of stepping
 * frames.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import tallezo.zzxdz_r.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void launchShowsTheCanvasRunningSplashThenMainMenu() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(app.get().getMidlet() instanceof IMARPG24);
        // The Display's current screen is the MIDlet's static loop canvas.
        assertSame(IMARPG24.loop, Display.getDisplay(app.get().getMidlet()).getCurrent());
        assertTrue(waitFor(() -> GameCanvas.frameCount > 2 && GameCanvas.windowCount > 0));
        // Type 62 is on top first. After it, only the type 46 menu remains.
        assertEquals(62, GameCanvas.windows[GameCanvas.windowCount - 1].type);
        assertTrue(waitFor(() -> GameCanvas.windowCount == 1 && GameCanvas.windows[0].type == 46));
        // Pausing at the end stops the loop thread before the next test.
        app.pause();
    }

    @Test
    public void pauseStopsFramesAndResumeRunsThemOnOneLoop() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(waitFor(() -> GameCanvas.frameCount > 2));
        app.pause();
        assertTrue(GameCanvas.paused);
        // The first sleep lets a frame already running finish before the count is read.
        Thread.sleep(120);
        int frames = GameCanvas.frameCount;
        Thread.sleep(200);
        assertEquals(frames, GameCanvas.frameCount);
        app.resume();
        assertTrue(waitFor(() -> GameCanvas.frameCount > frames + 3));
        // Counts the threads with GameCanvas.run on their stack. One means the resume did not
        // leave a second loop running.
        long loops = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> java.util.Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getMethodName().equals("run") && f.getClassName().equals("GameCanvas")))
                .count();
        assertEquals(1, loops);
        app.pause();
    }

    @Test
    public void destroyEndsTheMidletAndFinishesTheActivity() throws Exception {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        app.pause().stop().destroy();
        // Running the main looper's pending tasks completes the finish started by destroy.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.get().isFinishing());
    }
}

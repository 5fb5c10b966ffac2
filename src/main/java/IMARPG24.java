/*
 * MIDlet entry point: construction stores the instance and builds the GameCanvas, startApp shows
 * that canvas and runs it on a new thread, and pauseApp raises the canvas's static paused flag
 * before reporting the pause to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARPG24 extends MIDlet implements Updatable {
    static IMARPG24 instance;
    static GameCanvas loop;

    public IMARPG24() {
        instance = this;
        loop = new GameCanvas();
    }

    @Override
    public void startApp() {
        Display.getDisplay(this).setCurrent(loop);
        new Thread(loop).start();
    }

    @Override
    public void pauseApp() {
        GameCanvas.paused = true;
        this.notifyPaused();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}

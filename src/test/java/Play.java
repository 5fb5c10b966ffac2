/**
 * Plays the game as the loop would, one frame at a time, for the window tests.
 */
class Play {
    // A new game, past the splash and the welcome panel: the main menu has input.
    static GameCanvas start() {
        GameCanvas canvas = new GameCanvas();
        GameCanvas.load();
        // Three frames past SPLASH_FRAMES clear the splash. The tap on the close button then
        // dismisses the welcome panel.
        frames(GameCanvas.SPLASH_FRAMES + 3);
        tap(500, 296);
        return canvas;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.frame();
        }
    }

    static void tap(int x, int y) {
        // The next frame reads touchX and touchY as a tap.
        GameCanvas.touchX = x;
        GameCanvas.touchY = y;
        GameCanvas.frame();
    }

    // keyCode as J2ME gives it (-1 up .. -7 right soft, '0'..'9').
    static void key(int keyCode) {
        // The key is queued on the canvas and handled by the frame that follows.
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.frame();
    }

    static Widget top() {
        return GameCanvas.topWindow();
    }

    // The end of the top window's focus chain: the window that has input.
    static Widget focus() {
        Widget w = top();
        // focusIndex -1 marks the widget that has no focused child.
        while (w.focusIndex >= 0) {
            w = w.children[w.focusIndex];
        }
        return w;
    }
}

/*
 * Plays the system menu (type 2), opened before each test as main menu entry 5 of a new game, with
 * the idle panel on and the first frame time. openRow() selects and then opens a row by two taps,
 * 35 pixels per row. textLines() counts dark text bands in a snapshot. Tests cover each row's
 * window, the settings switch, help and about text, exit through the MIDlet's host, new game and
 * speed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

public class SystemTest {
    @Before
    public void openSystemMenu() {
        // These settings are static and some tests change them, so they are reset before the new
        // game.
        GameCanvas.idleScreen = true;
        GameCanvas.frameTime = Updatable.FRAME_TIMES[0];
        Play.start();
        Play.tap(232, 293);
        Play.tap(320, 295);
        assertEquals(2, Play.top().type);
    }

    // A first tap on a row selects it, a second opens it.
    static void openRow(int row) {
        Play.tap(320, 89 + row * 35);
        Play.tap(320, 89 + row * 35);
    }

    static void assertBackInMenu() {
        assertEquals(2, Play.top().type);
        assertEquals(2, Play.focus().type);
    }

    @Test
    public void eachRowOpensAndComesBack() {
        int[] types = {47, 48, 49};
        for (int row = 0; row < types.length; row++) {
            openRow(row);
            assertEquals(types[row], Play.top().type);
            Play.tap(500, 296);
            assertBackInMenu();
        }
        openRow(3);
        Play.tap(260, 180);
        assertEquals(57, Play.focus().type);
        Play.tap(320, 180);
        assertBackInMenu();
        openRow(4);
        assertEquals(56, Play.focus().type);
        Play.tap(360, 180);
        assertBackInMenu();
        openRow(5);
        assertEquals(42, Play.top().type);
        Play.tap(362, 204);
        assertBackInMenu();
        Play.tap(500, 296);
        assertEquals(46, Play.top().type);
    }

    @Test
    public void settingsToggleDecidesTheIdlePanel() {
        openRow(0);
        // The settings switch turns the idle panel off. After both windows close, 210 frames pass
        // with the menu still focused.
        Play.tap(290, 126);
        Play.tap(500, 296);
        Play.tap(500, 296);
        Play.frames(210);
        assertEquals(46, Play.focus().type);
        // Keys: the menu opens on row 0, fire opens the settings and picks its switch.
        Play.tap(320, 295);
        // Fire twice on the reopened system menu turns the switch back on, and the type 50 panel
        // then appears after 210 frames.
        Play.key(-5);
        Play.key(-5);
        assertTrue(GameCanvas.idleScreen);
        Play.tap(500, 296);
        Play.tap(500, 296);
        Play.frames(210);
        assertEquals(50, Play.focus().type);
    }

    // The text bands (rows of black text) inside the usual window.
    static int textLines() {
        BufferedImage img = GameCanvas.instance.snapshot();
        int bands = 0;
        boolean inText = false;
        // Scans rows 52 to 307 across x 182 to 457. A band starts at each row with a pure black
        // pixel that follows a row without one.
        for (int y = 52; y < 308; y++) {
            boolean dark = false;
            for (int x = 182; x < 458 && !dark; x++) {
                dark = (img.getRGB(x, y) & 0xffffff) == 0;
            }
            bands += dark && !inText ? 1 : 0;
            inText = dark;
        }
        return bands;
    }

    @Test
    public void helpAndAboutShowTheirOwnBlocks() {
        openRow(1);
        // Help shows as many lines as its block spans in TEXT_BLOCKS, and about shows the next
        // block's span.
        assertEquals(Updatable.TEXT_BLOCKS[1] - Updatable.TEXT_BLOCKS[0], textLines());
        Play.tap(500, 296);
        assertBackInMenu();
        openRow(2);
        assertEquals(Updatable.TEXT_BLOCKS[2] - Updatable.TEXT_BLOCKS[1], textLines());
        // A tap beside the close button leaves the text; the fire key closes it.
        Play.tap(450, 200);
        assertEquals(49, Play.top().type);
        Play.key(-5);
        assertBackInMenu();
    }

    @Test
    public void exitNoReturnsYesEndsTheMidletThroughItsHost() {
        IMARPG24 midlet = new IMARPG24();
        int[] destroyed = {0};
        // The host's second callback counts how often yes ends the MIDlet. No leaves the count at
        // 0.
        midlet.setHost(() -> { }, () -> destroyed[0]++);
        openRow(5);
        Play.tap(362, 204);
        assertEquals(0, destroyed[0]);
        assertBackInMenu();
        // Keys start on no: left, then fire, is yes.
        openRow(5);
        Play.key(-3);
        Play.key(-5);
        assertEquals(1, destroyed[0]);
        // With no host the yes still closes the panel.
        new IMARPG24();
        openRow(5);
        Play.tap(278, 204);
        assertBackInMenu();
        assertEquals(1, destroyed[0]);
    }

    @Test
    public void newGameStartsOnlyOnYes() {
        // Funds of 7 show whether a new game started. No keeps 7; yes resets funds to START_FUNDS
        // and shows type 62.
        GameCanvas.funds = 7;
        openRow(4);
        Play.tap(360, 180);
        Play.frames(1);
        assertEquals(7, GameCanvas.funds);
        assertBackInMenu();
        openRow(4);
        Play.tap(280, 180);
        // The menu reads the answer on its next frame.
        Play.frames(1);
        assertEquals(Updatable.START_FUNDS, GameCanvas.funds);
        assertEquals(62, Play.top().type);
    }

    @Test
    public void keysWrapTheRowsAndPickTheSpeed() {
        // Up from row 0 wraps to 5. Two more ups reach row 3, where fire opens speed choice 65.
        Play.key(-1);
        assertEquals(5, GameCanvas.selections[Play.top().dataIndex]);
        Play.key(-1);
        Play.key(-1);
        Play.key(-5);
        assertEquals(65, Play.top().type);
        // The choice does not wrap: two steps right stay on fast.
        Play.key(-4);
        Play.key(-4);
        Play.key(-5);
        // The confirm sets FRAME_TIMES[1] and shows message 57. Row 3 then reopens on choice 1,
        // and the left choice restores FRAME_TIMES[0].
        assertEquals(Updatable.FRAME_TIMES[1], GameCanvas.frameTime);
        assertEquals(57, Play.focus().type);
        Play.key(-5);
        openRow(3);
        assertEquals(1, GameCanvas.selections[Play.top().dataIndex]);
        Play.tap(260, 180);
        assertEquals(Updatable.FRAME_TIMES[0], GameCanvas.frameTime);
    }
}

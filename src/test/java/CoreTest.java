/*
 * Exercises the windows outside battle, with a new game started before each test: the main menu's
 * stepping and wrap, the welcome card's paid rest, the quick panel and its overlay, the idle
 * panel, timed notices, paged grids and scroll lists, the list operations behind Entity.addValue
 * and text wrapping. Input goes through Play's taps, keys and frames. Results are read from
 * GameCanvas's static fields and the Widget pool.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import org.junit.Before;
import org.junit.Test;

public class CoreTest {
    @Before
    public void newGame() {
        Play.start();
    }

    @Test
    public void mainMenuStepsWithWrapAndOpensAnEntryThatReturns() {
        assertEquals(46, Play.focus().type);
        // The left step button wraps the selection from 0 to 5 and sets the menu's result to 6.
        // The right button wraps it back to 0.
        Play.tap(232, 293);
        assertEquals(5, GameCanvas.selections[1]);
        assertEquals(6, Play.top().result);
        Play.tap(402, 293);
        assertEquals(0, GameCanvas.selections[1]);
        // Right and down each step forward by one (0 to 2). Three lefts go 2, 1, 0 and wrap to 5.
        Play.key(-4);
        Play.key(-2);
        assertEquals(2, GameCanvas.selections[1]);
        Play.key(-3);
        Play.key(-3);
        Play.key(-3);
        assertEquals(5, GameCanvas.selections[1]);
        // Entry 5 opens a type 2 window. Its close button and one frame leave the menu as the only
        // window.
        Play.tap(320, 295);
        assertEquals(2, Play.top().type);
        Play.tap(500, 296);
        Play.frames(1);
        assertEquals(46, Play.top().type);
        assertEquals(1, GameCanvas.windowCount);
    }

    @Test
    public void welcomeCardAsksThenRestsAndReportsWithFocusPassingBack() {
        // The first hero in heroOrder is dropped to 1 hp so the rest has something to heal.
        GameCanvas.heroes[GameCanvas.heroOrder[0]].hp = 1;
        Widget menu = Play.top();
        Widget welcome = menu.children[0];
        // reset(-1) shows the welcome child again and gives it the focus.
        welcome.reset(-1);
        assertSame(welcome, Play.focus());
        // A card button moves to the card and picks it: the yes/no child takes the focus.
        Play.tap(300, 120);
        assertEquals(56, Play.focus().type);
        // Yes answers the question. One frame later REST_PRICE is paid, the hero is at full hp and
        // a type 57 message holds the focus.
        Play.tap(280, 190);
        Play.frames(1);
        assertEquals(57, Play.focus().type);
        assertEquals(Updatable.START_FUNDS - Updatable.REST_PRICE, GameCanvas.funds);
        assertEquals(GameCanvas.heroes[GameCanvas.heroOrder[0]].maxHp, GameCanvas.heroes[GameCanvas.heroOrder[0]].hp);
        // A tap closes the message, the close button the panel.
        Play.tap(10, 10);
        assertSame(welcome, Play.focus());
        Play.tap(500, 296);
        assertSame(menu, Play.focus());
        assertFalse(welcome.visible);
    }

    @Test
    public void restIsRefusedWhenFundsAreShortAndNoMeansNothing() {
        Widget welcome = Play.top().children[0];
        welcome.reset(-1);
        Play.tap(300, 120);
        // No (the right button) leaves funds at START_FUNDS. Funds one below REST_PRICE then make
        // yes show the message without charging.
        Play.tap(360, 190);
        Play.frames(1);
        assertSame(welcome, Play.focus());
        assertEquals(Updatable.START_FUNDS, GameCanvas.funds);
        GameCanvas.funds = Updatable.REST_PRICE - 1;
        Play.tap(300, 120);
        Play.tap(280, 190);
        Play.frames(1);
        assertEquals(57, Play.focus().type);
        assertEquals(Updatable.REST_PRICE - 1, GameCanvas.funds);
    }

    @Test
    public void quickPanelOpensOverADimOverlayAndBothClose() {
        // The right soft key opens panel 13 with a type 19 overlay under it as windows[1]. The
        // close button and one frame remove both.
        Play.key(-7);
        assertEquals(13, Play.top().type);
        assertEquals(19, GameCanvas.windows[1].type);
        Play.tap(500, 296);
        Play.frames(1);
        assertEquals(1, GameCanvas.windowCount);
        // Its second card: the levels screen opens over the menu alone, and closes back to it.
        Play.key(-7);
        // The second card replaces panel and overlay with the levels screen, leaving two windows.
        Play.tap(300, 225);
        assertEquals(1, Play.top().type);
        assertEquals(2, GameCanvas.windowCount);
        Play.tap(498, 331);
        Play.frames(1);
        assertEquals(46, Play.focus().type);
        assertEquals(1, GameCanvas.windowCount);
    }

    @Test
    public void idlePanelShowsAfterTenSecondsAndATapEndsIt() {
        // Taps on the menu's step buttons count as input.
        Play.frames(150);
        Play.tap(402, 293);
        Play.frames(150);
        assertEquals(46, Play.focus().type);
        Play.frames(51);
        assertEquals(50, Play.focus().type);
        Play.tap(5, 5);
        assertEquals(46, Play.focus().type);
    }

    @Test
    public void timedNoticeEndsAfterItsTimerAndReleasesItself() {
        // The pool top is saved so the notice's release can be checked afterwards.
        int free = Widget.poolTop;
        GameCanvas.showNotice("notice");
        assertEquals(64, Play.top().type);
        // The notice is still up after 19 frames and gone after 21, with poolTop back at its saved
        // value.
        Play.frames(19);
        assertEquals(64, Play.top().type);
        Play.frames(2);
        assertEquals(46, Play.top().type);
        assertEquals(free, Widget.poolTop);
    }

    @Test
    public void gridPagesByRowsAndScrollListMovesByArrows() {
        Entity list = GameCanvas.actorList[11];
        // Fourteen entries with keys 0 to 13 go into list 11. With 4 columns and 2 visible rows,
        // the grid shows 8 cells at a time.
        for (int key = 0; key < 14; key++) {
            Entity.addValue(list, key, 0, 1, 0, 0);
        }
        Widget grid = GameCanvas.openWindow(58, 272, 100, 40, 35);
        grid.columns = 4;
        grid.visibleRows = 2;
        GameCanvas.addListPanel(0, grid, list);
        assertEquals(14, grid.count);
        // The page-down half of the arrow column: a row down, and the window follows.
        Play.tap(450, 150);
        // Each page-down adds a row of 4: 0, 4, 8. Row 2 lies below the two visible rows, so
        // scrollOffset becomes 1 and the first visible cell holds key 4.
        assertEquals(4, GameCanvas.selections[grid.dataIndex]);
        Play.tap(450, 150);
        assertEquals(8, GameCanvas.selections[grid.dataIndex]);
        assertEquals(1, grid.scrollOffset);
        assertEquals(4, grid.scrollCursor.key);
        Play.tap(450, 90);
        assertEquals(4, GameCanvas.selections[grid.dataIndex]);
        // A tap on a cell moves there; a second tap picks it.
        Play.tap(300, 100);
        assertEquals(5, GameCanvas.selections[grid.dataIndex]);
        // Drops the grid window before the scroll list gets a fresh one.
        GameCanvas.releaseCurrentScene();

        Widget text = GameCanvas.openWindow(21, 200, 90, 170, 66);
        // Entries 3 and 4 are added to list 10. Three down taps reach selection 3 with offset 2,
        // and an up tap moves both back by one.
        Entity.addValue(GameCanvas.actorList[10], 3, 0, 1, 0, 0);
        Entity.addValue(GameCanvas.actorList[10], 4, 0, 1, 0, 0);
        GameCanvas.addListPanel(0, text, GameCanvas.actorList[10]);
        Play.tap(425, 150);
        Play.tap(425, 150);
        Play.tap(425, 150);
        assertEquals(3, GameCanvas.selections[text.dataIndex]);
        assertEquals(2, text.scrollOffset);
        Play.tap(425, 80);
        assertEquals(2, GameCanvas.selections[text.dataIndex]);
        assertEquals(1, text.scrollOffset);
        Play.tap(425, 195);
        assertEquals(2, GameCanvas.selections[text.dataIndex]);
    }

    @Test
    public void listsAddMergeSetAndDropThroughAddValue() {
        Entity list = GameCanvas.actorList[11];
        // The second argument picks the operation. With 0 the amount is added to an existing key
        // (2 + 3 = 5) or a new node is inserted. With 2 it is set (9). With 1 it is subtracted,
        // and the node is dropped at zero (9 - 9) or below (1 - 5).
        Entity.addValue(list, 7, 0, 2, 1, 0);
        Entity.addValue(list, 3, 0, 1, 0, 0);
        Entity.addValue(list, 7, 0, 3, 1, 0);
        // Key 3 is read first after the head, although it was added after key 7.
        assertEquals(3, list.next.key);
        assertEquals(5, list.findByKey(7).amount);
        Entity.addValue(list, 7, 2, 9, 1, 0);
        assertEquals(9, list.findByKey(7).amount);
        Entity.addValue(list, 7, 1, 9, 1, 0);
        assertNull(list.findByKey(7));
        Entity.addValue(list, 3, 1, 5, 0, 0);
        assertNull(list.next);
        // fillMatchList(0, 0) reports 2 matches, and the first node in matchList has key 1.
        assertEquals(2, GameCanvas.fillMatchList(0, 0));
        assertEquals(1, GameCanvas.matchList.next.key);
        // A head that is an entry stays the caller's first node when its entry runs out.
        Entity head = Entity.acquire();
        head.key = 2;
        head.amount = 1;
        Entity.addValue(head, 5, 0, 4, 0, 0);
        Entity.addValue(head, 2, 1, 1, 0, 0);
        assertEquals(5, head.key);
        assertEquals(4, head.amount);
        assertNull(head.next);
    }

    @Test
    public void longTextWrapsToTheWidthAndDraws() {
        String text = "a long text that goes on and on well past one line of the box, averyveryverylongwordhere";
        // layoutText returns a handle. Its lines sit in textLines at handle minus TEXT_HANDLE.
        int handle = GameCanvas.layoutText(text, 100, 0);
        String[] lines = GameCanvas.textLines[handle - GameCanvas.TEXT_HANDLE];
        assertTrue(lines.length > 3);
        for (String line : lines) {
            assertTrue(line, Font.getDefaultFont().stringWidth(line) <= 100);
        }
        // With spaces removed, the joined lines equal the text, so wrapping loses no characters.
        assertEquals(text.replace(" ", ""), String.join("", lines).replace(" ", ""));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        GameCanvas.drawText(new Graphics(image), handle, 0, 0);
        assertNotEquals(0, image.getRGB(3, 5) | image.getRGB(4, 6) | image.getRGB(5, 7) | image.getRGB(2, 8));
    }
}

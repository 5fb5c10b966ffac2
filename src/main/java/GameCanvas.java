/*
 * Runs the game on a fixed-rate loop in its own thread. Each frame takes the latest touch and key
 * bits and hands them to the top window of a stack of pooled Widgets, pops a window that has
 * closed itself, advances the battle's Parallel task tree and repaints every open window from the
 * bottom up. Widgets and Parallel nodes call the static draw and update handlers here by their
 * type numbers. Those handlers share static state: selections kept by dataIndex, laid-out texts in
 * a ring of slots, sentinel-headed Entity lists in actorList, the heroes, and the battle's units
 * table. load() has to run before the first frame, because it fills the strings, art, lists and
 * heroes that every handler reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The game: its loop, the stack of open windows, input, texts and lists, and the paint, update and
 * task handlers that Widget and Parallel call for each window and task type.
 */
public class GameCanvas extends Canvas implements Runnable, Updatable {
    /**
     * Each key gets its own bit so that one int can hold every key pressed in a frame. The arrows
     * and fire take bits 1 to 5, the digits bits 6 to 15 (see keyBit), '*' and '#' bits 16 and 17,
     * and the soft keys bits 18 and 19.
     */
    static final int KEY_UP = 1 << 1;
    static final int KEY_DOWN = 1 << 2;
    static final int KEY_LEFT = 1 << 3;
    static final int KEY_RIGHT = 1 << 4;
    static final int KEY_FIRE = 1 << 5;
    static final int KEY_SOFT_LEFT = 1 << 18;
    static final int KEY_SOFT_RIGHT = 1 << 19;
    // Text handles start here, so that a textHandle still holding a row height is no handle.
    static final int TEXT_HANDLE = 1000;
    // The two window frame sets of the placeholder art: corner, top/bottom edge, side edge each.
    static final int[] FRAME_RECTS = {0, 0, 8, 8, 8, 0, 16, 6, 24, 0, 8, 16,
            32, 0, 8, 8, 40, 0, 16, 6, 56, 0, 8, 16};
    /**
     * load() builds one rect of four ints per splash frame for menuSprite, each at the origin and
     * 240 by 80.
     */
    static final int SPLASH_FRAMES = 30;

    /**
     * The loop in run() goes on while this stays false. It is volatile so that a write from
     * another thread is seen at the loop's next check.
     */
    static volatile boolean paused;
    /**
     * Set by the constructor. frame() repaints through it, and a null here only skips the repaint.
     */
    static GameCanvas instance;
    /**
     * The thread running the loop. run() swaps it under the class lock so that a new run can join
     * the one it replaces.
     */
    private static Thread loopThread;
    /**
     * Set at the end of load(), so a later run() resumes the game in memory instead of starting a
     * new one.
     */
    private static boolean loaded;
    /**
     * Counts frames from the first one on. Nothing here resets it.
     */
    static int frameCount;

    /**
     * -1 means no tap. pointerPressed writes the position and frame() takes it once, so only the
     * last press before a frame counts.
     */
    static int touchX = -1;
    static int touchY = -1;
    /**
     * Key bits OR'd in by keyPressed. They are cleared at the end of every frame, and also by
     * clearKeyStates once a handler has used them, so that no later handler in the same frame sees
     * them again.
     */
    static int keyStates;
    /**
     * The unit index selectNextTarget picked this frame. frame() resets it to -1.
     */
    static int pickedIndex = -1;
    /**
     * Set by nextTarget: true when the search passed the end of its range and came round again.
     * selectNextTarget clears it before it steps.
     */
    static boolean wrapped;
    /**
     * Element 0 is the unit marked as the target, drawn with a yellow frame by drawUnit. -1 means
     * none.
     */
    static int[] lastEnemyIndex = {-1};
    static int actionStep;
    /**
     * The store's step: 0 while it offers the continue, 1 once the purchase has been answered,
     * after which the next update closes the defeat chain.
     */
    static int stageStep;
    /**
     * Selections of the windows, by their dataIndex.
     */
    static int[] selections = new int[40];

    /**
     * The stack of open windows, bottom at index 0. paint draws them in index order, so a later
     * window paints over the earlier ones.
     */
    static Widget[] windows = new Widget[16];
    /**
     * How many entries of windows are in use. The top window is windows[windowCount - 1].
     */
    static int windowCount;
    // The battle's running task tree, updated once a frame.
    static Parallel task;

    /**
     * The lines of strings.txt, read by load(). getString indexes them.
     */
    static String[] strings;
    /**
     * A ring of 128 laid-out texts. layoutText writes the slot after the last one, so a handle
     * still in use after 128 later layouts shows whatever text then took its slot.
     */
    static String[][] textLines = new String[128][];
    /**
     * The width each text was wrapped to. drawText centres style-1 lines inside it.
     */
    static int[] textWidths = new int[128];
    static int[] textStyles = new int[128];
    /**
     * The slot the next layoutText writes. It wraps from 127 back to 0.
     */
    static int nextText;

    /**
     * The splash animation. drawSplash paints it and load() creates it.
     */
    static Sprite menuSprite;
    /**
     * Thirteen sentinel-headed lists, one per code. By their use here: 0 items (data category,
     * data2 heal), 3 materials, 5 collection units, 6 equipment (data 1 armour, data2 bonus), 7
     * recipes (data material key, data2 count), 8 party slots, 9 shop goods, 12 cards.
     */
    static Entity[] actorList = new Entity[13];
    /**
     * A scratch list that fillMatchList empties and refills. Every window that lists through it
     * shows whatever the last fill put there, which is why regained() triggers a refill.
     */
    static Entity matchList;
    // The list that getFocusNode hands to the window opened over it.
    static int focusList = 5;
    /**
     * Indexed by hero id. heroOrder is a permutation of those ids whose first partyCount entries
     * are the party, in slot order.
     */
    static Hero[] heroes;
    static int[] heroOrder;
    static int partyCount;
    /**
     * Spent on rest, skills and goods, and increased by level rewards. Every price check compares
     * it before subtracting.
     */
    static int funds;
    // Per level cell: 0 locked, 1 open, 2 cleared.
    static int[] levelState = new int[6];
    /**
     * Set on the first update of the main menu, so the welcome panel shows once per game. load()
     * clears it.
     */
    static boolean welcomed;

    public GameCanvas() {
        instance = this;
    }

    /**
     * Starts or resumes the loop. It first waits for any earlier loop thread to end, then loads
     * the game once, then runs frames at the pace frameTime sets. For example, a frame that takes
     * 12 ms with a frameTime of 40 sleeps the other 28 ms, and a frame slower than frameTime runs
     * the next one at once.
     */
    public void run() {
        Thread previous;
        // Under the lock, two runs starting together each see the other's thread, so exactly one
        // of them waits.
        synchronized (GameCanvas.class) {
            previous = loopThread;
            loopThread = Thread.currentThread();
        }
        // Each start of the MIDlet starts a thread: it waits for the paused one to end, so that
        // only one loop runs.
        if (previous != null) {
            try {
                // join returns when the old loop has left its while loop, which it does once
                // paused is true.
                previous.join();
            } catch (InterruptedException e) {
                // An interrupted wait gives up without starting a loop.
                return;
            }
        }
        // Cleared only after the old loop ended, so its exit is not undone while it still runs.
        paused = false;
        if (!loaded) {
            load();
        }
        while (!paused) {
            long start = System.currentTimeMillis();
            frame();
            // Time left in this frame: frameTime less the time frame() took. It is zero or less
            // when the frame overran.
            long rest = frameTime - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop just as a pause does.
                    break;
                }
            }
        }
    }

    /**
     * Starts a new game: pools, texts, art and the game's tables, then the splash over a black
     * curtain. Windows still open from an earlier game go back to the pool.
     */
    static void load() {
        // The pools are reset first, so everything built below comes out of fresh pools.
        Entity.initPool();
        Parallel.initPool();
        Widget.initPool();
        // Pops one window at a time. releaseCurrentScene also pops the overlays 19 and 51 that lie
        // under a popped window.
        while (windowCount > 0) {
            releaseCurrentScene();
        }
        // A battle still running when a new game starts is released with its whole tree.
        if (task != null) {
            task.release();
            task = null;
        }
        // Mode 0 means no target choice is open. selectNextTarget and updateWindow read it.
        Widget.mode = 0;
        lastEnemyIndex[0] = -1;
        keyStates = 0;
        // The strings must be read before any window builder or handler calls getString.
        strings = readLines("/strings.txt");
        try {
            // The frame art also serves as the shared surface that drawEffect plays and
            // queueAttackCommand rewinds.
            Widget.setSurface(new Sprite(Image.createImage("/frames.png"), FRAME_RECTS));
            // Four ints per frame: the loop sets only the third and fourth, 240 and 80, and leaves
            // the first two at 0.
            int[] title = new int[SPLASH_FRAMES * 4];
            for (int i = 0; i < title.length; i += 4) {
                title[i + 2] = 240;
                title[i + 3] = 80;
            }
            menuSprite = new Sprite(Image.createImage("/title.png"), title);
        } catch (IOException e) {
            // A missing or unreadable image stops the load with an unchecked exception.
            throw new RuntimeException(e);
        }
        // newList keeps an existing head and empties its chain. A second load therefore reuses the
        // same heads that windows may still refer to.
        for (int i = 0; i < actorList.length; i++) {
            actorList[i] = newList(actorList[i]);
        }
        matchList = newList(matchList);
        // Each START_LIST row is list, key, amount, data, data2, added with operation 0, which
        // adds the amount.
        for (int i = 0; i < START_LIST.length; i++) {
            int[] e = START_LIST[i];
            Entity.addValue(actorList[e[0]], e[1], 0, e[2], e[3], e[4]);
        }
        // HERO_STATS rows are level, hp, attack, defense. Each hero starts at full hp and in
        // heroOrder slot i.
        heroes = new Hero[HERO_STATS.length];
        heroOrder = new int[HERO_STATS.length];
        for (int i = 0; i < heroes.length; i++) {
            Hero hero = new Hero();
            hero.id = i;
            hero.level = HERO_STATS[i][0];
            hero.hp = hero.maxHp = HERO_STATS[i][1];
            hero.attack = HERO_STATS[i][2];
            hero.defense = HERO_STATS[i][3];
            hero.skillList = newList(null);
            heroes[i] = hero;
            heroOrder[i] = i;
        }
        // This has to follow the loop above, because it adds to each hero's skillList and fills
        // slotSkills.
        initHeroSkills();
        partyCount = START_PARTY;
        funds = START_FUNDS;
        // A fresh table in which only the first level is open.
        levelState = new int[6];
        levelState[0] = 1;
        welcomed = false;
        // The curtain (51) goes below the splash (62). When the splash is popped,
        // releaseCurrentScene pops the curtain with it, and the next frame finds no window and
        // opens the main menu.
        openWindow(51, 0, 0, 640, 360);
        openWindow(62, 0, 0, 640, 360);
        loaded = true;
    }

    // A sentinel head (key -1, below every entry) for a list, emptied when it already exists.
    static Entity newList(Entity head) {
        // A new head comes from the pool with key -1. Backward walks such as followSelection stop
        // at a key below 0, so the head never shows as an entry.
        if (head == null) {
            head = Entity.acquire();
            head.key = -1;
        } else {
            // Releases the chain after the head, then cuts the link so the head reads as an empty
            // list.
            head.releaseNext();
            head.next = null;
        }
        return head;
    }

    static String[] readLines(String resource) {
        ArrayList<String> lines = new ArrayList<String>();
        // Reads the resource as UTF-8 and keeps one string per line, without line ends. An
        // IOException becomes unchecked, as it does for the images in load().
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                GameCanvas.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return lines.toArray(new String[0]);
    }

    /**
     * One frame: the touch and keys go to the top window's focus chain, an ended window is
     * popped, the task tree runs, and the screen is painted.
     */
    static void frame() {
        // The touch is read and cleared first. A tap that arrives while this frame runs waits for
        // the next frame.
        int x = touchX;
        int y = touchY;
        touchX = -1;
        touchY = -1;
        Widget.setMousePos(x, y);
        // An empty stack always gets the main menu back, so the top window read below always
        // exists.
        if (windowCount == 0) {
            Widget menu = openWindow(46, 0, 0, 640, 360);
            // The menu's builder sets no frame, so it would show whatever its pooled widget had.
            menu.layoutPanel(0, 1, 2, 0x1c2c44, 0);
        }
        Widget top = windows[windowCount - 1];
        top.updateFrame();
        // Only a window that is still on top, has result -1 and has hidden itself is popped. If
        // its update opened another window over it, the top has changed and nothing is popped this
        // frame.
        if (windowCount > 0 && windows[windowCount - 1] == top && top.result == -1 && !top.visible) {
            releaseCurrentScene();
        }
        // update() returns true once the tree has finished. The tree then goes back to the pool
        // and updateLevels may start a new level.
        if (task != null && task.update()) {
            task.release();
            task = null;
        }
        // Keys count for a single frame. A key that no handler used this frame is dropped here.
        keyStates = 0;
        pickedIndex = -1;
        // The mouse goes back to "none" so that nothing between frames sees this frame's tap.
        Widget.setMousePos(-1, -1);
        frameCount++;
        if (instance != null) {
            // repaint only asks for a paint. paint() draws later, in the canvas's own paint call.
            instance.repaint();
        }
    }

    protected void paint(Graphics g) {
        // The whole 640 by 360 screen is cleared to black first. The clip is reset before each
        // window because handlers set their own clips and do not restore them.
        g.setClip(0, 0, 640, 360);
        g.setColor(0);
        g.fillRect(0, 0, 640, 360);
        for (int i = 0; i < windowCount; i++) {
            g.setClip(0, 0, 640, 360);
            windows[i].paint(g);
        }
    }

    // ---------------------------------------------------------------- windows

    static Widget openWindow(int type) {
        // The levels screen draws its cell row above its rect and its close button 81 below it.
        if (type == 1) {
            // Both rects are centred across the 640-wide screen: 180 + 280 + 180 = 640.
            return openWindow(type, 180, 90, 280, 140);
        }
        return openWindow(type, 180, 50, 280, 260);
    }

    static Widget openWindow(int type, int x, int y, int w, int h) {
        // A pooled widget, built by init for the type. The true argument is the one that the
        // invisible turn timer in initLevel passes as false.
        Widget win = Widget.acquire();
        win.init(type, x, y, w, h, true);
        // A builder that started a timer (the timed notice) keeps it; every other window gets -1.
        win.reset(win.timer);
        // Pushed on top, so it takes the input in the next frame.
        windows[windowCount] = win;
        windowCount++;
        return win;
    }

    /**
     * Pops and releases the top window, and the overlays (19, 51) that lay under it.
     */
    static void releaseCurrentScene() {
        // An empty stack is left as it is.
        if (windowCount > 0) {
            windowCount--;
            windows[windowCount].release();
            windows[windowCount] = null;
            // The recursion takes each overlay under the popped window too. For example, with the
            // stack [46, 19, 13], popping 13 also pops 19 and leaves 46 on top.
            if (windowCount > 0 && (windows[windowCount - 1].type == 19 || windows[windowCount - 1].type == 51)) {
                releaseCurrentScene();
            }
        }
    }

    static Widget topWindow() {
        return windowCount > 0 ? windows[windowCount - 1] : null;
    }

    // A timed notice: a lone button window (64) that closes and releases itself after its timer.
    static Widget showNotice(String text) {
        // A 200 by 40 box centred at the top of the screen (220 + 200 + 220 = 640). Its text is
        // wrapped to 190 and centred.
        Widget notice = openWindow(64, 220, 20, 200, 40);
        notice.setText(layoutText(text, 190, 1));
        return notice;
    }

    // Shows a message box child (57) with the text; a tap closes it.
    static void showMessage(Widget box, String text) {
        // The width is 20 less than the box, so that with drawMessageBox's 10-pixel inset the text
        // keeps a matching margin on the right.
        box.setText(layoutText(text, box.bounds[2] - 20, 1));
        // reset(-1) shows the child, and the child closes itself through handleClickExit.
        box.reset(-1);
    }

    // Shows a yes/no child (56) with the question; answerOf reads the pick once it has closed.
    static void ask(Widget yesNo, String question) {
        // Wrapped 10 narrower than the box to match the 5-pixel inset that drawYesNo uses.
        yesNo.setText(layoutText(question, yesNo.bounds[2] - 10, 1));
        yesNo.reset(-1);
    }

    // 0 yes, 1 no, once the yes/no child has closed with a pick; -1 before that. Read once.
    static int answerOf(Widget yesNo) {
        // A yes/no that is still showing has no answer. The selectedIndex of a closed one is 0 or
        // 1 from updateYesNo.
        int pick = yesNo.visible ? -1 : yesNo.selectedIndex;
        // Cleared on every call. A pick is therefore read once, and later calls return -1 until
        // the next pick.
        yesNo.selectedIndex = -1;
        return pick;
    }

    // ---------------------------------------------------------------- input

    public void pointerPressed(int x, int y) {
        // A later press in the same frame overwrites an earlier one.
        touchX = x;
        touchY = y;
    }

    public void keyPressed(int keyCode) {
        // Bits collect until frame() clears them, so several keys can count in one frame.
        keyStates |= keyBit(keyCode);
    }

    // J2ME key codes to the bits that setLayout's masks name.
    static int keyBit(int keyCode) {
        switch (keyCode) {
            // Keys with no bit of their own fall through to the digit test at the end.
            case -1:
                return KEY_UP;
            case -2:
                return KEY_DOWN;
            case -3:
                return KEY_LEFT;
            case -4:
                return KEY_RIGHT;
            case -5:
                return KEY_FIRE;
            case 42:
                // 42 is '*' and 35 is '#', given bits 16 and 17.
                return 1 << 16;
            case 35:
                return 1 << 17;
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
        }
        // The digits take bits 6 to 15 in order. For example, '3' (code 51) gives 1 << 9. Any
        // other code gives 0 and adds nothing to keyStates.
        return keyCode >= '0' && keyCode <= '9' ? 1 << (6 + keyCode - '0') : 0;
    }

    static void clearKeyStates() {
        keyStates = 0;
    }

    /**
     * Touch mode reads no keys in Widget.update, so update handlers call this first: the window's
     * forward, back and select masks step or pick its selection like its buttons do.
     */
    static void applyKeys(Widget w) {
        // Windows without key masks, and frames with no keys, leave the selection alone.
        if (w.keyMasks == null || keyStates == 0) {
            return;
        }
        int cur = selections[w.dataIndex];
        // Only one action per call: forward is checked before back, and back before select. A
        // frame with both forward and select keys only steps.
        if ((keyStates & w.keyMasks[0]) != 0) {
            w.scrollTo(cur, cur + 1);
        } else if ((keyStates & w.keyMasks[1]) != 0) {
            w.scrollTo(cur, cur - 1);
        } else if ((keyStates & w.keyMasks[2]) != 0) {
            // Select sets selectedIndex to the current entry, just as a tap on that entry's button
            // would.
            w.selectedIndex = cur;
        }
        followSelection(w);
        // The keys are used up here. That is why updateHeroSkills and updateSkillList feed left
        // and right to their child first: the window's own applyKeys then sees nothing.
        clearKeyStates();
    }

    // Scrolls a list window so that its selection is among the visible rows.
    static void followSelection(Widget w) {
        int cur = selections[w.dataIndex];
        // A window with 0 columns counts as one column, so the row of a selection is simply its
        // index.
        int columns = Math.max(1, w.columns);
        // Moves down one row at a time while the selection's row is below the last visible row,
        // each time advancing scrollCursor one row of entries. For example, with 3 columns, 2
        // visible rows, offset 0 and selection 7: row 2 is at least 0 + 2, so the offset becomes 1
        // and the cursor moves 3 entries on. Row 2 is below 1 + 2, so the loop stops.
        while (w.visibleRows > 0 && cur / columns >= w.scrollOffset + w.visibleRows && w.scrollCursor != null) {
            w.scrollOffset++;
            for (int i = 0; i < columns && w.scrollCursor.next != null; i++) {
                w.scrollCursor = w.scrollCursor.next;
            }
        }
        while (w.visibleRows > 0 && cur / columns < w.scrollOffset && w.scrollCursor != null) {
            w.scrollOffset--;
            // Moves back up the same way. It stops at the sentinel head, whose key is -1, so the
            // cursor never lands on it.
            for (int i = 0; i < columns && w.scrollCursor.prev != null && w.scrollCursor.prev.key >= 0; i++) {
                w.scrollCursor = w.scrollCursor.prev;
            }
        }
    }

    /**
     * Which half of a region the pointer hits, split across y: 0 above splitY, 2 at or below it,
     * -1 outside the region.
     */
    static int hitTestY(int splitY, int x, int y, int w, int h) {
        // Widget.containsMouse is false when there is no tap, so no tap always gives -1.
        if (!Widget.containsMouse(x, y, w, h)) {
            return -1;
        }
        // handleExitPress shifts the result right by one, which turns 0 and 2 into the picks 0 and
        // 1.
        return Widget.mouseY < splitY ? 0 : 2;
    }

    // The same split across x: 0 left of splitX, 2 at or right of it, -1 outside.
    static int hitTestX(int splitX, int x, int y, int w, int h) {
        if (!Widget.containsMouse(x, y, w, h)) {
            return -1;
        }
        return Widget.mouseX < splitX ? 0 : 2;
    }

    // ---------------------------------------------------------------- texts

    static String getString(int i) {
        // No bounds check is made here, so an index beyond strings.txt throws.
        return strings[i];
    }

    /**
     * Lays the text out in lines that fit the width and keeps them; the handle draws them later.
     * Style 1 centres each line.
     */
    static int layoutText(String text, int width, int style) {
        // Each call takes the next ring slot. For example, with nextText at 4 it returns 1004 and
        // the next call uses slot 5. After slot 127 it comes back to slot 0.
        int slot = nextText;
        nextText = (nextText + 1) % textLines.length;
        textLines[slot] = wrap(text, width);
        textWidths[slot] = width;
        textStyles[slot] = style;
        return TEXT_HANDLE + slot;
    }

    static String[] wrap(String text, int width) {
        ArrayList<String> lines = new ArrayList<String>();
        String line = "";
        // Greedy wrap on single spaces: each word joins the current line while the joined line
        // fits the width, and otherwise the line is ended and the word starts the next one.
        for (String word : text.split(" ")) {
            // The first word of a line is not preceded by a space.
            String joined = line.isEmpty() ? word : line + " " + word;
            if (Font.getDefaultFont().stringWidth(joined) <= width) {
                line = joined;
                continue;
            }
            // An empty line is never added, so a word too wide to start a line does not leave a
            // blank line before it.
            if (!line.isEmpty()) {
                lines.add(line);
            }
            // A word wider than the line is cut where it stops fitting.
            while (Font.getDefaultFont().stringWidth(word) > width && word.length() > 1) {
                // Searches down from the longest prefix for the longest one that fits. At least
                // one character is always cut off, so each pass makes progress even when a single
                // character is wider than the line.
                int n = word.length() - 1;
                while (n > 1 && Font.getDefaultFont().stringWidth(word.substring(0, n)) > width) {
                    n--;
                }
                lines.add(word.substring(0, n));
                word = word.substring(n);
            }
            // The rest of a cut word, or a word that fit alone, starts the new line.
            line = word;
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        // Text with no words, such as an empty string, yields no lines, and drawText then draws
        // nothing.
        return lines.toArray(new String[0]);
    }

    // Draws the lines of a text handle from x, y; anything that is no handle draws nothing.
    static void drawText(Graphics g, int handle, int x, int y) {
        // A handle below TEXT_HANDLE, such as the 0 that setText(0) stores, falls outside the
        // slots and draws nothing.
        int slot = handle - TEXT_HANDLE;
        if (slot < 0 || slot >= textLines.length || textLines[slot] == null) {
            return;
        }
        g.setColor(0);
        String[] lines = textLines[slot];
        for (int i = 0; i < lines.length; i++) {
            // Style 1 centres each line in the width it was wrapped to. For example, a 90-pixel
            // line in a width of 190 starts 50 pixels right of x.
            int dx = textStyles[slot] == 1
                    ? (textWidths[slot] - Font.getDefaultFont().stringWidth(lines[i])) >> 1 : 0;
            // Lines are one default-font height apart, each drawn at its top-left point (anchor
            // 0).
            g.drawString(lines[i], x + dx, y + i * Font.getDefaultFont().getHeight(), 0);
        }
    }

    static void drawLabel(Graphics g, String text, int x, int y, int color) {
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    // A plain button face: a box with its label centred.
    static void drawButton(Graphics g, String label, int x, int y, int w, int h, boolean selected) {
        // The selected face is lit and the others are plain. The border is drawn at w - 1 and h -
        // 1 so it stays inside the filled box.
        g.setColor(selected ? 0xffe070 : 0xd0d8e0);
        g.fillRect(x, y, w, h);
        g.setColor(0x303030);
        g.drawRect(x, y, w - 1, h - 1);
        // The label is centred both ways. For example, a 40-pixel label on an 80-pixel button
        // starts 20 pixels in.
        g.drawString(label, x + ((w - Font.getDefaultFont().stringWidth(label)) >> 1),
                y + ((h - Font.getDefaultFont().getHeight()) >> 1), 0);
    }

    // The close button that Widget.addCloseButton places at 460,276, outside most windows.
    static void drawCloseButton(Graphics g) {
        // Reset because the caller's clip may leave out 460,276, which lies outside most windows.
        g.setClip(0, 0, 640, 360);
        drawButton(g, getString(TEXT_CLOSE), 460, 276, 80, 40, false);
    }

    // ---------------------------------------------------------------- lists

    /**
     * Entity.addValue's operation on an entry's amount: 0 adds, 1 subtracts, 2 sets.
     */
    static int applyOperation(int old, int kind, int amount) {
        // Any kind other than 1 or 2 adds. For example, old 5 with kind 1 and amount 2 gives 3,
        // and with kind 2 gives 2.
        switch (kind) {
            case 1:
                return old - amount;
            case 2:
                return amount;
            default:
                return old + amount;
        }
    }

    /**
     * Shows the list after a sentinel head in a window, starting at its code-th entry: cursor and
     * scrollCursor on that entry, count the entries from there, selection and scroll at the top.
     */
    static void addListPanel(int code, Widget w, Entity head) {
        Entity first = head.next;
        // Steps past the first code entries. Running past the end leaves first as null and the
        // window as empty.
        for (int i = 0; i < code && first != null; i++) {
            first = first.next;
        }
        w.cursor = first;
        w.scrollCursor = first;
        // count covers the entries from first to the end of the list, and 0 when there are none.
        w.count = first == null ? 0 : first.count();
        w.scrollOffset = 0;
        // The selection is reset through the window's dataIndex, so any window that shares that
        // slot goes back to the top as well.
        selections[w.dataIndex] = 0;
    }

    // Shows the entries of actorList[code] whose data matches filter (-1: all), through matchList.
    static void addListPanel(int code, Widget w, int filter) {
        // Here code is an index into actorList. The list is copied into matchList, which is then
        // shown from its first entry.
        fillMatchList(code, filter);
        addListPanel(0, w, matchList);
    }

    /**
     * Fills matchList with copies of the entries of actorList[list] whose data equals filter, or
     * of all of them for -1, in order; returns how many.
     */
    static int fillMatchList(int list, int filter) {
        // newList empties matchList, so any window still showing it loses its old entries at this
        // point.
        matchList = newList(matchList);
        Entity tail = matchList;
        int n = 0;
        for (Entity e = actorList[list].next; e != null; e = e.next) {
            if (filter < 0 || e.data == filter) {
                Entity copy = Entity.acquire();
                // The entries shown are copies, so a window that changes the real list has to
                // refill (updateItems does) to show the change.
                copy.copyFrom(e);
                // Appending at the tail keeps the source order. For example, entries with data 0,
                // 1, 0 and filter 0 give two copies, in the order they had.
                tail.insertAfter(copy);
                tail = copy;
                n++;
            }
        }
        return n;
    }

    // The first entry of the list in focus (focusList), which the window opened over it shows.
    static Entity getFocusNode() {
        return actorList[focusList].next;
    }

    // The entry a detail box follows: its owner's cursor, or that of the owner's first list child.
    static Entity selectionOf(Widget owner) {
        // A null owner gives null. An owner with a cursor of its own gives that cursor.
        if (owner == null || owner.cursor != null) {
            return owner == null ? null : owner.cursor;
        }
        for (int i = 0; i < owner.childCount; i++) {
            Widget child = owner.children[i];
            // The detail boxes (14, 36) are skipped, so a box never follows another box's entry.
            if (child.cursor != null && child.type != 14 && child.type != 36) {
                return child.cursor;
            }
        }
        return null;
    }

    // Rows of a list window from its scrollCursor, the selected one marked, each named from base.
    static void drawRows(Graphics g, Widget list, int x, int y, int w, int rowH, int base) {
        Entity e = list.scrollCursor;
        // Row r shows entry scrollOffset + r, which is the index that the selection is compared
        // against.
        for (int r = 0; r < list.visibleRows && e != null; r++, e = e.next) {
            boolean selected = list.scrollOffset + r == selections[list.dataIndex];
            // Each row is 2 pixels shorter than the pitch, leaving a gap between the rows.
            drawButton(g, getString(base + e.key) + "  x" + e.amount, x, y + r * rowH, w, rowH - 2, selected);
        }
    }

    // ================================================================ core windows

    // 62 splash: plays menuSprite over the curtain (playSplash closes it at the end).
    static void drawSplash(Graphics g, Widget w) {
        menuSprite.paint(g);
        String title = getString(TEXT_TITLE);
        // Centred on x 320, half of the 640-pixel screen.
        drawLabel(g, title, 320 - (Font.getDefaultFont().stringWidth(title) >> 1), 240, 0xffffff);
    }

    // 46 main menu: the chosen entry between its step buttons, the funds and the party on top.
    static void drawMainMenu(Graphics g, Widget w) {
        // sel picks both the lit dot and the entry's name, read from TEXT_MENU + sel.
        int sel = selections[w.dataIndex];
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds, 20, 16, 0xffffff);
        for (int i = 0; i < partyCount; i++) {
            Hero hero = heroes[heroOrder[i]];
            // One party hero every 125 pixels from x 125.
            drawLabel(g, getString(TEXT_LEVEL) + " " + hero.level + "  " + hero.hp + "/" + hero.maxHp, 125 + i * 125, 16, 0xffffff);
        }
        // One dot per entry, 30 pixels apart from x 235.
        for (int i = 0; i < w.count; i++) {
            g.setColor(i == sel ? 0xffe070 : 0x607090);
            g.fillRect(235 + i * 30, 240, 20, 8);
        }
        g.setColor(0x34507a);
        g.fillRect(200, 90, 240, 130);
        g.setColor(0xffffff);
        g.drawRect(200, 90, 239, 129);
        String name = getString(TEXT_MENU + sel);
        drawLabel(g, name, 320 - (Font.getDefaultFont().stringWidth(name) >> 1), 150, 0xffffff);
        drawButton(g, "<", 210, 273, 45, 40, false);
        drawButton(g, name, 265, 278, 110, 35, true);
        drawButton(g, ">", 380, 273, 45, 40, false);
    }

    /**
     * 46 main menu: steps through the six entries (buttons and keys, wrapping) and opens the
     * picked one. It shows the welcome panel (12) once, the idle panel (50) after ten idle
     * seconds, and the right soft key opens the welcome panel alone (13) over a dimmed screen.
     */
    static void updateMainMenu(Widget w) {
        // Read before applyKeys, which clears keyStates.
        boolean quick = (keyStates & KEY_SOFT_RIGHT) != 0;
        // A tap on a button clears mouseX and leaves its step (result) or pick instead.
        boolean input = Widget.mouseX >= 0 || keyStates != 0 || w.result != 0 || w.selectedIndex >= 0;
        applyKeys(w);
        if (!welcomed) {
            welcomed = true;
            // The first update shows welcome child 0 and does nothing else this frame, even if
            // there was a pick.
            w.children[0].reset(-1);
        } else if (w.selectedIndex >= 0) {
            // MENU_TYPES maps the picked entry to the window type to open.
            openWindow(MENU_TYPES[w.selectedIndex]);
        } else if (quick) {
            // The overlay 19 goes first and 13 above it. Popping 13 later also pops 19 through
            // releaseCurrentScene.
            openWindow(19, 0, 0, 640, 360);
            openWindow(13);
        }
        // phase counts frames in a row with no input. Any input starts the count again from 0.
        w.phase = input ? 0 : w.phase + 1;
        // Past 200 frames the count restarts and child 2 shows, but only while the settings option
        // allows it.
        if (idleScreen && w.phase > 200) {
            w.phase = 0;
            w.children[2].reset(-1);
        }
    }

    // 12 and 13 welcome panel: the funds, and two cards (rest the party, go on to the levels).
    static void drawWelcome(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds, w.bounds[0] + 14, w.bounds[1] + 8, 0xffffff);
        drawCloseButton(g);
    }

    // 45 card of the welcome panel: what the card does, from the game's state.
    static void drawWelcomeCard(Graphics g, Widget w) {
        int x = w.bounds[0] + 12;
        int y = w.bounds[1] + 12;
        // A card is marked while its parent's selection equals its own index. A card with no
        // parent is never marked.
        boolean selected = w.parent != null && selections[w.parent.dataIndex] == w.index;
        if (selected) {
            g.setColor(0xc04020);
            g.drawRect(w.bounds[0] + 2, w.bounds[1] + 2, w.bounds[2] - 5, w.bounds[3] - 5);
        }
        if (w.index == 0) {
            // Card 0 shows the rest and its price, and under it each party hero's hp, 70 pixels
            // apart.
            drawLabel(g, getString(TEXT_REST) + " (" + REST_PRICE + ")", x, y, 0);
            for (int i = 0; i < partyCount; i++) {
                Hero hero = heroes[heroOrder[i]];
                drawLabel(g, hero.hp + "/" + hero.maxHp, x + i * 70, y + 30, 0);
            }
        } else {
            drawLabel(g, getString(TEXT_CONTINUE), x, y, 0);
            // The level number is shown from 1, one above the index.
            drawLabel(g, getString(TEXT_LEVEL) + " " + (nextOpenLevel() + 1), x, y + 30, 0);
        }
    }

    static int nextOpenLevel() {
        // The first level that is open but not cleared. For example, states {2, 2, 1, 0, 0, 0}
        // give 2, shown as level 3.
        for (int i = 0; i < levelState.length; i++) {
            if (levelState[i] == 1) {
                return i;
            }
        }
        // With no open level left, the last level's index.
        return levelState.length - 1;
    }

    /**
     * 12 and 13: card 0 asks (56) and rests the party for REST_PRICE, telling the result in the
     * message box (57); card 1 goes on to the levels screen; close returns.
     */
    static void updateWelcome(Widget w) {
        applyKeys(w);
        // Child 2 is the yes/no and child 3 the message box, which these calls rely on.
        Widget yesNo = w.children[2];
        // The answer is checked before the result and the picks. A yes rests the party in the
        // frame it is read; a no consumes the answer and falls through to the other checks.
        if (answerOf(yesNo) == 0) {
            // Nothing is taken when the funds are short. Only the message shows.
            if (funds < REST_PRICE) {
                showMessage(w.children[3], getString(TEXT_NO_FUNDS));
            } else {
                funds -= REST_PRICE;
                for (int i = 0; i < partyCount; i++) {
                    // Only the party's heroes (the first partyCount of heroOrder) are healed, each
                    // to full.
                    heroes[heroOrder[i]].hp = heroes[heroOrder[i]].maxHp;
                }
                showMessage(w.children[3], getString(TEXT_RESTED));
            }
        } else if (w.result == -1) {
            w.close();
        } else if (w.selectedIndex == 0) {
            // The question carries the price. The rest itself waits for a yes in a later frame.
            ask(yesNo, getString(TEXT_REST) + " (" + REST_PRICE + ")?");
        } else if (w.selectedIndex == 1) {
            // result -1 with close makes frame() pop the panel if it is on top.
            w.result = -1;
            w.close();
            // Alone (13) the panel would stay under the levels screen: drop it and its overlay.
            if (w.parent == null) {
                releaseCurrentScene();
            }
            // Opened last, so it lands on top of the stack.
            openWindow(1);
        }
    }

    // 50 idle panel: the game's progress over the whole screen until a tap or key.
    static void drawIdlePanel(Graphics g, Widget w) {
        g.setClip(0, 0, 640, 360);
        g.setColor(0x101018);
        g.fillRect(0, 0, 640, 360);
        // Counts the cleared levels (state 2) for the "cleared of total" figure.
        int cleared = 0;
        for (int i = 0; i < levelState.length; i++) {
            cleared += levelState[i] == 2 ? 1 : 0;
        }
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds + "   " + getString(TEXT_LEVEL) + " " + cleared + "/" + levelState.length, 220, 150, 0xffffff);
        drawLabel(g, getString(TEXT_TAP), 260, 200, 0xa0a0a0);
    }

    static void idleUpdate(Widget w) {
        // mouseX is 0 or more only in a frame with a tap.
        if (Widget.mouseX >= 0 || keyStates != 0) {
            w.close();
        }
    }

    // 56 yes/no: the question over two halves.
    static void drawYesNo(Graphics g, Widget w) {
        // The window is split in two halves. Each button is 8 pixels narrower than its half and
        // set 4 pixels in.
        int half = w.bounds[2] >> 1;
        int sel = selections[w.dataIndex];
        drawText(g, w.textHandle, w.bounds[0] + 5, w.bounds[1] + 4);
        // Selection 0 lights yes and selection 1 lights no, matching the 0/1 answers of answerOf.
        drawButton(g, getString(TEXT_YES), w.bounds[0] + 4, w.bounds[1] + w.bounds[3] - 26, half - 8, 22, sel == 0);
        drawButton(g, getString(TEXT_NO), w.bounds[0] + half + 4, w.bounds[1] + w.bounds[3] - 26, half - 8, 22, sel == 1);
    }

    // 56: a pick closes it; the owner reads it through answerOf.
    static void updateYesNo(Widget w) {
        applyKeys(w);
        // The pick stays in selectedIndex after the close, where answerOf reads it.
        if (w.selectedIndex >= 0) {
            w.close();
        }
    }

    // 57 message box.
    static void drawMessageBox(Graphics g, Widget w) {
        drawText(g, w.textHandle, w.bounds[0] + 10, w.bounds[1] + 8);
    }

    // 64 as a lone notice: its text.
    static void drawNotice(Graphics g, Widget w) {
        drawText(g, w.textHandle, w.bounds[0] + 5, w.bounds[1] + 6);
    }

    /**
     * 57 closes on a tap or key; 64 alone closes when its timer ends (update sets result -1), and
     * its closeOnExit then releases it.
     */
    static void handleClickExit(Widget w) {
        // A notice (64) has no tap test here, so it closes only when its timer sets result -1. The
        // message box also closes on any tap or key.
        if (w.result == -1 || (w.type == 57 && (Widget.mouseX >= 0 || keyStates != 0))) {
            w.result = -1;
            w.close();
        }
    }

    // 14 detail box: the entry's icon, then its name and amount (params[3] 1) or its text.
    static void drawDetailBox(Graphics g, Widget w) {
        int x = w.bounds[0] + 6;
        int y = w.bounds[1] + 6;
        // params[1] is the entry's key, -1 for none. A key of 0 or more gets an icon whose colour
        // is derived from the key.
        if (w.params[1] >= 0) {
            g.setColor(0x406080 + (w.params[1] * 0x1f3d) % 0x7f7f7f);
            g.fillRect(x, y, 24, 24);
            x += 30;
        }
        // params[3] set to 1 shows the name from DETAIL_BASE[params[0]] + key, with the amount
        // params[5] when above 0. Otherwise the laid-out text is drawn.
        if (w.params[3] == 1) {
            if (w.params[1] >= 0) {
                drawLabel(g, getString(DETAIL_BASE[w.params[0]] + w.params[1]) + (w.params[5] > 0 ? "  x" + w.params[5] : ""), x, y + 4, 0);
            }
        } else {
            drawText(g, w.textHandle, x, y);
        }
    }

    // 14: follows the owner's selection and refreshes its text when the entry changes.
    static void updateDetailBox(Widget w) {
        Entity sel = selectionOf(w.parent);
        // Only a change of key or amount lays the text out again. Doing it every frame would take
        // a new ring slot in every frame.
        if (sel != null && (sel.key != w.params[1] || sel.amount != w.params[5])) {
            w.params[1] = sel.key;
            w.params[5] = sel.amount;
            // Wrapped 40 narrower than the box to leave room for the icon and the margins.
            w.setText(layoutText(getString(DETAIL_BASE[w.params[0]] + sel.key), w.bounds[2] - 40, 0));
            // The battle's action list (21) shows the selected entry's text beside its rows too.
            if (w.parent.type == 8) {
                // 672 is the same base that drawTextList names its rows from, so the text matches
                // the selected row.
                w.parent.children[0].textHandle = layoutText(getString(672 + sel.key), 95, 0);
            }
        }
    }

    // 36 detail box: drawn and updated like 14.
    static void drawCollectionDetail(Graphics g, Widget w) {
        drawDetailBox(g, w);
    }

    static void updateCollectionDetail(Widget w) {
        updateDetailBox(w);
    }

    /**
     * 58 grid: bounds give the first cell's centre and the cell size; cells from scrollCursor,
     * columns by visible rows, the selection marked, page arrows on the right.
     */
    static void drawGrid(Graphics g, Widget w) {
        // bounds here hold the first cell's centre and the cell size. For example, bounds 100,
        // 100, 40, 40 put the first cell's corner at 80, 80.
        int cw = w.bounds[2];
        int ch = w.bounds[3];
        int x0 = w.bounds[0] - (cw >> 1);
        int y0 = w.bounds[1] - (ch >> 1);
        // The clip is widened past the cells by the 5-pixel gap and the 30-pixel arrows, and by 20
        // above and below.
        g.setClip(x0, y0 - 20, cw * w.columns + 60, ch * w.visibleRows + 40);
        Entity e = w.scrollCursor;
        for (int r = 0; r < w.visibleRows; r++) {
            for (int c = 0; c < w.columns; c++) {
                // The grid index of the cell, counting scrolled rows. It is compared with the
                // selection below.
                int index = (r + w.scrollOffset) * w.columns + c;
                int x = x0 + c * cw;
                int y = y0 + r * ch;
                g.setColor(0x303848);
                g.drawRect(x, y, cw - 1, ch - 1);
                // Entries fill the cells in order from scrollCursor. Cells after the last entry
                // stay empty outlines.
                if (e != null) {
                    g.setColor(0x406080 + (e.key * 0x1f3d) % 0x7f7f7f);
                    g.fillRect(x + 3, y + 3, cw - 6, ch - 6);
                    drawLabel(g, e.key + ":" + e.amount, x + 5, y + 5, 0xffffff);
                    e = e.next;
                }
                // An index at or past count is never marked, even when the selection points there.
                if (index == selections[w.dataIndex] && index < w.count) {
                    g.setColor(0xffe070);
                    g.drawRect(x + 1, y + 1, cw - 3, ch - 3);
                }
            }
        }
        // The arrows sit 5 pixels right of the last column, one at the top and one at the bottom.
        int ax = x0 + cw * w.columns + 5;
        drawButton(g, "^", ax, y0, 30, 24, false);
        drawButton(g, "v", ax, y0 + ch * w.visibleRows - 24, 30, 24, false);
    }

    // 21 scrolling text list: rows from scrollCursor, the arrows, the picked entry's text.
    static void drawTextList(Graphics g, Widget w) {
        // The rows begin 9 above the rect and the arrows reach past it, so the clip is wider and
        // taller than the rect.
        g.setClip(w.bounds[0] - 10, w.bounds[1] - 30, 300, w.bounds[3] + 100);
        // Rows are 100 wide at a pitch of 31, named from string 672 onward. The entry's text is
        // drawn 105 to the right.
        drawRows(g, w, w.bounds[0], w.bounds[1] - 9, 100, 31, 672);
        drawButton(g, "^", w.bounds[0] + 205, w.bounds[1] - 4, 40, 26, false);
        drawButton(g, "v", w.bounds[0] + 205, w.bounds[1] + 50, 40, 26, false);
        drawText(g, w.textHandle, w.bounds[0] + 105, w.bounds[1]);
    }

    // 59 banner: its text sliding in from the left.
    static void drawBanner(Graphics g, Widget w) {
        // Starts 200 pixels left at phase 0 and moves 20 a frame until phase 10, where it rests at
        // bounds[0].
        int x = w.bounds[0] - Math.max(0, 10 - w.phase) * 20;
        drawButton(g, "", x, w.bounds[1], w.bounds[2], w.bounds[3], true);
        drawText(g, w.textHandle, x + 5, w.bounds[1] + 8);
    }

    // 59: slides in, stays a second, then closes.
    static void updateBanner(Widget w) {
        w.phase++;
        // The banner closes after its 31st update, counting the 10 frames of the slide.
        if (w.phase > 30) {
            w.result = -1;
            w.close();
        }
    }

    // 61 effect: the shared frame sprite playing at the panel's centre (playEffect ends it).
    static void drawEffect(Graphics g, Widget w) {
        // queueAttackCommand rewinds the shared surface before showing the effect, so the effect
        // plays from its start.
        Widget.surface.paint(g);
    }

    // 9 and 17 share a paint handler: the collection grid and the hero's skill grid.
    static void drawSkillPanel(Graphics g, Widget w) {
        if (w.type == 9) {
            drawCodePanel(g, w);
        } else {
            drawSkillSelect(g, w);
        }
    }

    // ================================================================ levels and battle

    // Unit fields; heroes (heroes[heroOrder[i]]) come first, then the level's enemies.
    static final int U_HP = 0, U_MAX = 1, U_ATK = 2, U_DEF = 3, U_X = 4, U_Y = 5, U_HX = 6, U_HY = 7,
            U_DX = 8, U_DY = 9, U_STATE = 10, U_ID = 11, U_TARGET = 12, U_POWER = 13;
    // Unit states in a round: may act, has a command, has acted, fallen.
    static final int S_READY = 0, S_COMMANDED = 1, S_DONE = 2, S_DOWN = 3;
    /**
     * Heroes and the level's enemies share these eight rows: heroes from 0 to heroCount - 1,
     * enemies from heroCount to unitCount - 1.
     */
    static int[][] units = new int[8][14];
    static int unitCount;
    static int heroCount;
    /**
     * The level being played, set by initLevel from the node's param.
     */
    static int level;
    static int round;
    // The unit on turn; the last strike: by, on, amount (negative heals).
    static int actor = -1;
    static int lastActor = -1;
    static int lastTarget = -1;
    /**
     * The damage of the last strike. A negative amount is a heal: updateUnit subtracts it, and the
     * draw handlers print it with "+".
     */
    static int lastAmount;
    // 0 fighting, 1 won, 2 lost, 3 fled.
    static int outcome;
    // A hero waits for a command; the picked action's power.
    static boolean awaiting;
    static int pendingPower;
    // An enemy takes aim (the battle window draws it).
    static boolean aiming;
    static Widget battleWin;
    static Widget logWin;
    static Widget timerWin;

    // 1 levels: cells grey locked, blue open, green cleared; the chosen one's enemies.
    static void drawLevels(Graphics g, Widget w) {
        // The screen has no frame and its cells and close button lie outside its rect: it covers
        // the menu below whole.
        g.setClip(0, 0, 640, 360);
        g.setColor(0x1c2c44);
        g.fillRect(0, 0, 640, 360);
        int sel = selections[w.dataIndex];
        for (int i = 0; i < w.count; i++) {
            // Cells are 50 pixels apart, starting 18 left of and 11 above the rect. With the rect
            // at 180, 90 that gives cell 0 at 162, 79 and cell 5 at 412, 79.
            int x = w.bounds[0] - 18 + i * 50;
            int y = w.bounds[1] - 11;
            g.setColor(levelState[i] == 0 ? 0x505050 : levelState[i] == 1 ? 0x3070c0 : 0x40a050);
            g.fillRect(x, y, 46, 46);
            if (i == sel) {
                g.setColor(0xffe070);
                g.drawRect(x - 1, y - 1, 47, 47);
            }
            // Locked cells carry " x" and cleared ones " v" after the number, which counts from 1.
            drawLabel(g, (i + 1) + (levelState[i] == 0 ? " x" : levelState[i] == 2 ? " v" : ""), x + 12, y + 16, 0xffffff);
        }
        int x = w.bounds[0] + 14;
        int y = w.bounds[1] + 44;
        drawLabel(g, getString(TEXT_LEVEL) + " " + (sel + 1) + "  " + (levelState[sel] == 0 ? getString(TEXT_LOCKED) : ""), x, y, 0xffffff);
        int[] foes = LEVEL_ENEMIES[sel];
        for (int j = 0; j < foes.length; j++) {
            // Each enemy's name with its hp, one line every 16 pixels.
            drawLabel(g, getString(DETAIL_BASE[5] + foes[j]) + "  " + ENEMY_STATS[foes[j]][0], x, y + 20 + j * 16, 0xffffff);
        }
        drawLabel(g, getString(TEXT_FUNDS) + " +" + LEVEL_REWARDS[sel][0], x, y + 70, 0xffffff);
        // The close button's rect is the last modal that the window's builder added, so the button
        // is drawn where it is hit-tested.
        int[] close = w.modals[w.modalCount - 1].bounds;
        drawButton(g, getString(TEXT_CLOSE), close[0], close[1], close[2], close[3], false);
    }

    // 1: a locked cell only says so; an open or cleared one starts its level.
    static void updateLevels(Widget w) {
        applyKeys(w);
        if (w.result == -1) {
            w.close();
        } else if (w.selectedIndex >= 0 && task == null) {
            if (levelState[w.selectedIndex] == 0) {
                showNotice(getString(TEXT_LOCKED));
            } else {
                startLevel(w.selectedIndex);
            }
        }
    }

    // The first cell is open, and a cell after a cleared one opens.
    static void prepareLevelList() {
        // The first level is kept open even on a table where it is still locked.
        levelState[0] = Math.max(levelState[0], 1);
        for (int i = 1; i < levelState.length; i++) {
            // Opens only the level right after a cleared one, because a newly opened level has
            // state 1, not 2. For example, {2, 0, 0, ...} becomes {2, 1, 0, ...}.
            if (levelState[i - 1] == 2 && levelState[i] == 0) {
                levelState[i] = 1;
            }
        }
    }

    // The level's tree (11 with watchers 7, 2; then 5, 12 > 6, 10, 14) into task.
    static void startLevel(int l) {
        awaiting = false;
        aiming = false;
        actor = -1;
        // The root (11) gets the level as its param. Its direct children are 7 (units), 2
        // (windows) and the sequence that finishLevel watches as child 2.
        Parallel root = node(11, null, l);
        node(7, root, 0);
        node(2, root, 0);
        // The sequence runs 5, the walk-in, and then 12, the rounds.
        Parallel seq = node(1, root, 0);
        node(5, seq, 0);
        // Each round runs 6 (the round banner) and then the phases.
        Parallel roundSeq = node(1, node(12, seq, 0), 0);
        node(6, roundSeq, 0);
        Parallel phases = node(1, roundSeq, 0);
        // The hero phase (10) comes before the enemy phase (14). Each phase holds one unit's
        // action subtree and restarts itself for the next unit.
        action(node(10, phases, 0), 13, 16);
        action(node(14, phases, 0), 4, 15);
        task = root;
    }

    // One unit's action: choose (13+16 hero, 4+15 enemy), walk (3), strike (9: 8, 0).
    static void action(Parallel phase, int choose, int wait) {
        Parallel seq = node(1, phase, 0);
        // The choose node (13 or 4) gets its wait (16 or 15) as its child. The act sequence
        // follows it.
        node(wait, node(choose, seq, 0), 0);
        Parallel act = node(1, seq, 0);
        node(3, act, 0);
        // Node 9 restarts its child 0 (8, the hit) in queueAttackCommand, and its child 1 (0, the
        // move home) in updateTaskState once the view has closed.
        Parallel strike = node(9, act, 0);
        node(8, strike, 0);
        node(0, strike, 0);
    }

    // Root and its children start; deeper nodes wait done until restarted.
    static Parallel node(int type, Parallel parent, int param) {
        Parallel p = Parallel.acquire();
        p.setup(type, 0);
        // The param is the value that initLevel reads back as the level.
        p.init(param, 0, 0, 0, 0);
        if (parent != null) {
            parent.addChild(p);
            // Only the root's direct children stay runnable. Deeper nodes are marked done (3)
            // until a parent restarts them.
            if (parent.parent != null) {
                p.status = 3;
            }
        }
        return p;
    }

    static void start(Parallel p) {
        // Restarts every child, which runs their start handlers again.
        for (int i = 0; i < p.childCount; i++) {
            p.children[i].restart();
        }
    }

    static int standing(int from, int to) {
        int n = 0;
        for (int i = from; i < to; i++) {
            // Counts the units in [from, to) with hp above 0.
            n += units[i][U_HP] > 0 ? 1 : 0;
        }
        return n;
    }

    // 0 fighting, 1 enemies gone, 2 heroes gone, 3 fled.
    static int over() {
        // Fleeing comes first. Then no enemy standing is a win, even when no hero stands either.
        // Only after that does no hero standing count as lost.
        return outcome == 3 ? 3 : standing(heroCount, unitCount) == 0 ? 1 : standing(0, heroCount) == 0 ? 2 : 0;
    }

    // One step toward the destination; true once there.
    static boolean walk(int i) {
        int[] u = units[i];
        // Each axis moves at most WALK_STEP toward the destination, clamped to the distance left,
        // so the last step lands exactly on it.
        u[U_X] += Math.max(-WALK_STEP, Math.min(WALK_STEP, u[U_DX] - u[U_X]));
        u[U_Y] += Math.max(-WALK_STEP, Math.min(WALK_STEP, u[U_DY] - u[U_Y]));
        // True at once when the unit already stands at its destination.
        return u[U_X] == u[U_DX] && u[U_Y] == u[U_DY];
    }

    static void command(int i, int target, int power) {
        units[i][U_TARGET] = target;
        units[i][U_POWER] = power;
        // The commanded state is what checkHeroCommand and finishIfReady wait for.
        units[i][U_STATE] = S_COMMANDED;
    }

    // Next standing unit after cur in from..to-1, wrapping (sets wrapped).
    static int nextTarget(int cur, int dir, int from, int to) {
        int n = to - from;
        for (int k = 1; k <= n; k++) {
            // Searches the range circularly from cur + dir. For example, with from 2, to 5 and cur
            // 4, k = 1 gives 2 + ((4 + 1 - 2) % 3 + 3) % 3 = 2. A cur just before the range, such
            // as -1 with from 0, starts at from.
            int i = from + ((cur + dir * k - from) % n + n) % n;
            if (units[i][U_HP] > 0) {
                // For dir 1, wrapped is true when the found index is not past cur. In the example
                // above, 2 <= 4.
                wrapped = dir > 0 ? i <= cur : i >= cur;
                return i;
            }
        }
        // With no standing unit in the range, cur comes back unchanged.
        return cur;
    }

    static String unitName(int i) {
        // Heroes are shown by their level and enemies by their name string.
        return i < heroCount ? getString(TEXT_LEVEL) + " " + heroes[units[i][U_ID]].level : getString(DETAIL_BASE[5] + units[i][U_ID]);
    }

    // A unit at x, y with name, hp and bar; actor white, target yellow.
    static void drawUnit(Graphics g, int i, int x, int y) {
        int[] u = units[i];
        // Fallen units are grey, heroes blue and enemies red.
        g.setColor(u[U_HP] <= 0 ? 0x404040 : i < heroCount ? 0x3060a0 : 0xa04030);
        g.fillRect(x - 25, y - 20, 50, 40);
        // The actor gets a white frame and the marked target a yellow one. A unit that is both
        // shows white.
        if (i == actor || i == lastEnemyIndex[0]) {
            g.setColor(i == actor ? 0xffffff : 0xffe070);
            g.drawRect(x - 27, y - 22, 53, 43);
        }
        drawLabel(g, unitName(i), x - 22, y - 18, 0xffffff);
        drawLabel(g, String.valueOf(u[U_HP]), x - 22, y, 0xffffff);
        g.setColor(0x40c040);
        // The bar is 50 pixels at full hp and empties with hp. Negative hp draws as 0.
        g.fillRect(x - 25, y + 22, 50 * Math.max(0, u[U_HP]) / u[U_MAX], 4);
    }

    // Yes / no buttons.
    static void drawChoice(Graphics g, int x, int y) {
        g.setClip(0, 0, 640, 360);
        drawButton(g, getString(TEXT_YES), x, y, 80, 30, false);
        drawButton(g, getString(TEXT_NO), x + 90, y, 80, 30, false);
    }

    // 0 yes (tap or fire), 1 no (tap or right soft key), -1 none.
    static int choiceAt(int x, int y) {
        // Fire counts as yes even without a tap, and yes is tested before no.
        if (Widget.containsMouse(x, y, 80, 30) || (keyStates & KEY_FIRE) != 0) {
            return 0;
        }
        return Widget.containsMouse(x + 90, y, 80, 30) || (keyStates & KEY_SOFT_RIGHT) != 0 ? 1 : -1;
    }

    // 8 battle window: the units on both sides, aim, round and time left.
    static void drawBattleWindow(Graphics g, Widget w) {
        g.setClip(0, 0, 640, 360);
        for (int i = 0; i < unitCount; i++) {
            drawUnit(g, i, units[i][U_X], units[i][U_Y]);
        }
        int x = w.bounds[0] + 14;
        int y = w.bounds[1] + 10;
        drawLabel(g, getString(TEXT_ROUND) + " " + round + "  " + (Widget.mode != 0 ? getString(TEXT_TARGET) : ""), x, y, 0xffffff);
        if (aiming) {
            // The aim line joins the actor to its commanded target.
            int[] a = units[actor];
            g.setColor(0xff4040);
            g.drawLine(a[U_X], a[U_Y], units[a[U_TARGET]][U_X], units[a[U_TARGET]][U_Y]);
        }
        if (awaiting) {
            g.setColor(0xffe070);
            // The bar shrinks as the timer counts down, from 240 pixels at TURN_TICKS to 0.
            g.fillRect(x, y + 16, timerWin.params[0] * 240 / TURN_TICKS, 4);
            drawCloseButton(g);
        }
    }

    // 8: an action picked in 21 opens the target choice; close asks to flee.
    static void updateBattleWindow(Widget w) {
        Widget list = w.children[0];
        // Read before applyKeys on the list clears the keys.
        boolean back = (keyStates & KEY_SOFT_RIGHT) != 0;
        // The list takes its keys even while no hero waits, so moving through it is not tied to
        // the turn.
        applyKeys(list);
        if (!awaiting) {
            return;
        }
        if (w.result == -1 || back) {
            // The flee bar is opened over everything, at 180, 316 and 280 by 40.
            openWindow(63, 180, 316, 280, 40);
        } else if (list.selectedIndex >= 0 && list.cursor != null) {
            // Cleared first, so the same pick does not open the target choice again in the next
            // frame.
            list.selectedIndex = -1;
            chooseTarget(list.cursor);
        }
    }

    // Opens 67 for the action: mode 1 enemies, mode 2 heroes for a heal.
    static void chooseTarget(Entity action) {
        boolean heal = action.data == 2;
        // A heal's power is stored negative, so queueAttackCommand passes it through as a negative
        // amount, which heals.
        pendingPower = heal ? -action.data2 : action.data2;
        Widget t = openWindow(67, 0, 0, 640, 360);
        // The choice window starts hidden. Its input is the hit-testing done in selectNextTarget.
        t.visible = false;
        t.setLayout(0x5014, 0x50A, 264224, true, 37);
        Widget.actionType = 5;
        // The first applyAction gets type 5 with arg 2 for a heal and 1 otherwise, the modes the
        // header comment names.
        Widget.actionArg = heal ? 2 : 1;
        t.applyAction();
        // The first mark is the first standing hero for a heal, else the first standing enemy. The
        // second applyAction passes that index as its arg.
        lastEnemyIndex[0] = heal ? nextTarget(-1, 1, 0, heroCount) : nextTarget(heroCount - 1, 1, heroCount, unitCount);
        Widget.actionType = 1;
        Widget.actionArg = lastEnemyIndex[0];
        t.applyAction();
    }

    // 67 in mode 1.
    static int selectNextTarget(Widget w) {
        wrapped = false;
        // Any other window just reports its selection.
        if (w.type != 67) {
            return selections[w.dataIndex];
        }
        int from = Widget.mode == 2 ? 0 : heroCount;
        int to = Widget.mode == 2 ? heroCount : unitCount;
        int next = selections[w.dataIndex];
        // Select may pick in the same frame as a key step, and then it picks the index stepped to.
        boolean pick = (keyStates & w.keyMasks[2]) != 0;
        if ((keyStates & w.keyMasks[0]) != 0) {
            next = nextTarget(next, 1, from, to);
        } else if ((keyStates & w.keyMasks[1]) != 0) {
            next = nextTarget(next, -1, from, to);
        }
        for (int i = from; i < to; i++) {
            // A tap on a standing unit selects it. A tap on the unit already selected picks it.
            // For example, with 5 marked, a tap on 6 marks 6, and a second tap on 6 picks it.
            if (units[i][U_HP] > 0 && Widget.containsMouse(units[i][U_X] - 25, units[i][U_Y] - 20, 50, 40)) {
                pick = i == next;
                next = i;
                // The tap is used up here, so updateTargetChoice does not take it as a cancel.
                Widget.setMousePos(-1, -1);
            }
        }
        if (pick) {
            pickedIndex = next;
            Widget.actionType = 3;
            w.applyAction();
            // pickedIndex is the picked unit for this frame. frame() resets it.
            Widget.pendingReset = true;
        }
        selections[w.dataIndex] = next;
        lastEnemyIndex[0] = next;
        return next;
    }

    // The hero takes the pick as its command; the tree walks and strikes.
    static void startMove() {
        // The marked unit becomes the target and pendingPower the power, negative for a heal.
        command(actor, lastEnemyIndex[0], pendingPower);
        // Clearing the mark ends the choice window: updateTargetChoice closes on an index below 0.
        lastEnemyIndex[0] = -1;
        Widget.mode = 0;
    }

    // 67: ends after startMove; a tap beside the units or right soft cancels.
    static void updateTargetChoice(Widget w) {
        // Any tap still unused at this point lies beside the units, because selectNextTarget
        // clears the taps it takes.
        if (lastEnemyIndex[0] < 0 || Widget.mouseX >= 0 || (keyStates & KEY_SOFT_RIGHT) != 0) {
            Widget.mode = 0;
            lastEnemyIndex[0] = -1;
            w.result = -1;
            w.close();
        }
    }

    // 35 turn timer (invisible popup of 8): counts a waiting hero's time.
    static void updateTurnTimer(Widget w) {
        // Counts only for the hero it was started for (params[1]) while that hero waits, and stops
        // at 0.
        if (awaiting && w.params[1] == actor && w.params[0] > 0) {
            w.params[0]--;
        }
    }

    // 63 flee bar.
    static void drawFleeBar(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_FLEE), w.bounds[0] + 12, w.bounds[1] + 12, 0);
        // The choice sits inside the bar, which opens at 180, 316.
        drawChoice(g, 280, 321);
    }

    // 63: yes flees (level not won), no returns.
    static void updateFleeBar(Widget w) {
        int pick = choiceAt(280, 321);
        if (pick == 0) {
            // outcome 3 makes over() report fled, so the waiting hero's nodes end and finishLevel
            // ends the level without a reward.
            outcome = 3;
        }
        if (pick >= 0) {
            w.result = -1;
            w.close();
        }
    }

    // 39 battle log: level, round, standing on each side, last strike.
    static void drawBattleLog(Graphics g, Widget w) {
        // The log lies under the battle's other windows: around it, it hides the levels screen.
        g.setClip(0, 0, 640, 360);
        g.setColor(0x1c2c44);
        // Fills below the log, left of it and right of it, each to the screen's edge. The area
        // above the log is left as it is.
        g.fillRect(0, w.bounds[1] + w.bounds[3], 640, 360);
        g.fillRect(0, 0, w.bounds[0], 360);
        g.fillRect(w.bounds[0] + w.bounds[2], 0, 640, 360);
        int[] p = w.params;
        int x = w.bounds[0] + 12;
        int y = w.bounds[1] + 8;
        // From the log's params: level from 1, round, heroes standing : enemies standing / enemies
        // in the level.
        drawLabel(g, getString(TEXT_LEVEL) + " " + (p[0] + 1) + "  " + getString(TEXT_ROUND) + " " + p[1] + "   " + p[2] + " : " + p[3] + "/" + p[7], x, y, 0);
        if (p[5] >= 0) {
            // Shown once a strike has a target: attacker > target and the amount, with "+" for a
            // heal.
            drawLabel(g, unitName(p[4]) + " > " + unitName(p[5]) + "  " + (p[6] < 0 ? "+" : "-") + Math.abs(p[6]), x, y + 16, 0);
        }
    }

    // 22 battle view: the last strike.
    static void drawBattleView(Graphics g, Widget w) {
        int x = w.bounds[0];
        int y = w.bounds[1];
        drawLabel(g, getString(TEXT_ROUND) + " " + round, x + 14, y + 10, 0xffffff);
        if (lastTarget >= 0) {
            // The last attacker is on the left and its target on the right, with the amount
            // between them.
            drawUnit(g, lastActor, x + 70, y + 200);
            drawUnit(g, lastTarget, x + 210, y + 200);
            drawLabel(g, (lastAmount < 0 ? "+" : "-") + Math.abs(lastAmount), x + 130, y + 195, 0xffe070);
        }
        drawCloseButton(g);
    }

    // 22: closes a moment after its effect or banner, or on close.
    static void updateBattleView(Widget w) {
        // Closes after its 9th update unless closed sooner. A view shown again with phase reset to
        // 0 gets its full time again.
        if (w.result == -1 || ++w.phase > 8) {
            w.close();
        }
    }

    static Widget showView() {
        // The battle window's child 2 is the view. Its own children are 0 defeat (23), 1 effect
        // (61) and 2 banner (59).
        Widget view = battleWin.children[2];
        // The phase restarts so that the view stays up its full count.
        view.phase = 0;
        view.reset(-1);
        return view;
    }

    // 23 defeat overlay: every unit's hp and the offer.
    static void drawDefeat(Graphics g, Widget w) {
        int x = w.bounds[0] + 14;
        int y = w.bounds[1] + 12;
        drawLabel(g, getString(TEXT_DEFEAT), x, y, 0);
        for (int i = 0; i < unitCount; i++) {
            // Heroes go in the left column and enemies 130 pixels right, each column from row 0.
            int row = i < heroCount ? i : i - heroCount;
            drawLabel(g, unitName(i) + "  " + units[i][U_HP] + "/" + units[i][U_MAX], x + (i < heroCount ? 0 : 130), y + 24 + row * 18, 0);
        }
        drawLabel(g, getString(TEXT_OFFER), x, y + 110, 0);
    }

    // 23: any input brings the confirm (66).
    static void updateDefeat(Widget w) {
        if (Widget.mouseX >= 0 || keyStates != 0) {
            // Child 0 is the confirm (66).
            w.children[0].reset(-1);
        }
    }

    // 66 confirm: continue through the store (27) or give up.
    static void drawContinue(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_OFFER), w.bounds[0] + 14, w.bounds[1] + 40, 0);
        drawChoice(g, 220, 230);
    }

    // 66: yes opens the store, no closes the overlay.
    static void updateContinue(Widget w) {
        int pick = choiceAt(220, 230);
        if (pick == 0) {
            // The store starts on its offer step.
            stageStep = 0;
            w.children[1].reset(-1);
        } else if (pick == 1) {
            closeChain(w);
        }
    }

    // Closes the defeat chain up to the battle view.
    static void closeChain(Widget w) {
        // Closes the window and each parent in turn, stopping before the view (22). For example,
        // store 27, then confirm 66, then defeat 23. The view then closes by its own count.
        for (Widget c = w; c != null && c.type != 22; c = c.parent) {
            c.close();
        }
    }

    // 27 store: the offer, buy or cancel.
    static void drawStage(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_OFFER), 240, 110, 0xffffff);
        if (stageStep == 0) {
            drawChoice(g, 240, 250);
        }
    }

    // 27: the continue goes through the billing stand-in.
    static void handleOnlinePurchase(Widget w) {
        // After the answer, the next update closes the whole chain.
        if (stageStep == 1) {
            closeChain(w);
            return;
        }
        int pick = choiceAt(240, 250);
        if (pick == 0) {
            // true means the purchase went through. Only then are the heroes' battle hp set to
            // full.
            boolean paid = com.engine.device.billing.Billing.purchase("continue");
            for (int i = 0; i < heroCount && paid; i++) {
                units[i][U_HP] = units[i][U_MAX];
            }
            stageStep = 1;
            // Child 0 is the message box. It tells whether the continue was paid.
            showMessage(w.children[0], getString(paid ? TEXT_RESTED : TEXT_UNPAID));
        } else if (pick == 1) {
            closeChain(w);
        }
    }

    // 40 rewards: funds and exp, then items.
    static void drawRewards(Graphics g, Widget w) {
        int x = w.bounds[0] + 14;
        int y = w.bounds[1] + 10;
        drawLabel(g, getString(TEXT_VICTORY) + "   " + getString(TEXT_FUNDS) + " +" + w.params[0] + "   +" + w.params[1], x, y, 0xffffff);
        for (int i = 0; i < w.count; i++) {
            // Item i is read from params 3 + 3i (key) and 4 + 3i (amount), following the funds,
            // the exp and each item's list in writeRewards.
            drawLabel(g, getString(DETAIL_BASE[0] + w.params[3 + i * 3]) + "  x" + w.params[4 + i * 3], x, y + 30 + i * 20, 0xffffff);
        }
        g.setClip(0, 0, 640, 360);
        // Drawn at 460, 226, 50 pixels higher than the common close button.
        drawButton(g, getString(TEXT_CLOSE), 460, 226, 80, 40, false);
    }

    // 40: close or fire ends it (the level then opens 41).
    static void updateRewards(Widget w) {
        if (w.result == -1 || (keyStates & KEY_FIRE) != 0) {
            w.result = -1;
            w.close();
        }
    }

    // Funds, exp, then list, key, amount per item.
    static void writeRewards(Widget w) {
        int[] r = LEVEL_REWARDS[level];
        w.addParam(r[0]);
        w.addParam(r[1]);
        // Reward rows are funds, exp, then groups of five: list, key, amount, data, data2. A
        // partial group at the end is skipped. For example, a row of 12 has groups at 2 and 7.
        for (int i = 2; i + 4 < r.length; i += 5) {
            // Only list, key and amount go into the params, three per item.
            w.addParam(r[i]);
            w.addParam(r[i + 1]);
            w.addParam(r[i + 2]);
        }
    }

    // Per party hero: id, exp won, level now.
    static void writeGains(Widget w) {
        for (int i = 0; i < partyCount; i++) {
            w.addParam(heroOrder[i]);
            // Every party hero is shown with the level's full exp.
            w.addParam(LEVEL_REWARDS[level][1]);
            w.addParam(heroes[heroOrder[i]].level);
        }
    }

    // 41 gains: each hero's level, exp won and exp gauge.
    static void drawGains(Graphics g, Widget w) {
        int x = w.bounds[0] + 10;
        for (int i = 0; i < w.count; i++) {
            Hero h = heroes[w.params[i * 3]];
            int y = w.bounds[1] + 12 + i * 40;
            drawLabel(g, getString(TEXT_LEVEL) + " " + w.params[i * 3 + 2] + "   +" + w.params[i * 3 + 1], x, y, 0xffffff);
            g.setColor(0x303030);
            g.fillRect(x, y + 18, 130, 6);
            g.setColor(0x60c0ff);
            // exp stays under level * EXP_STEP after finishLevel's level-ups, so the bar stays
            // under 130 pixels. Half of that figure draws 65.
            g.fillRect(x, y + 18, 130 * h.exp / (h.level * EXP_STEP), 6);
        }
    }

    // 41: a tap shows the stats (43), the next ends it.
    static void updateGains(Widget w) {
        if (w.selectedIndex >= 0 || (keyStates & KEY_FIRE) != 0) {
            // The first pick shows the stats (43) and sets toggled. The next pick ends the window.
            if (w.toggled) {
                w.result = -1;
                w.close();
            } else {
                w.toggled = true;
                w.children[0].reset(-1);
            }
        }
    }

    // 43 stats of the party after the gains.
    static void drawStatValues(Graphics g, Widget w) {
        for (int i = 0; i < partyCount; i++) {
            Hero h = heroes[heroOrder[i]];
            drawLabel(g, getString(TEXT_LEVEL) + " " + h.level + "   " + h.hp + "/" + h.maxHp + "   " + h.attack + "   " + h.defense + "   " + h.exp + "/" + h.level * EXP_STEP,
                    w.bounds[0] + 14, w.bounds[1] + 14 + i * 24, 0xffffff);
        }
    }

    // 43: any input closes it.
    static void updateStatValues(Widget w) {
        if (Widget.mouseX >= 0 || keyStates != 0) {
            w.close();
        }
    }

    // 0: the actor's destination becomes its place.
    static void queueMoveCommand(Parallel p) {
        // Node 0 sets the actor's destination to its home, and the walk in updateTaskState takes
        // it there.
        units[actor][U_DX] = units[actor][U_HX];
        units[actor][U_DY] = units[actor][U_HY];
    }

    // 1: a sequence: child 0 runs, child 1 waits done until Parallel restarts it.
    static void startSequence(Parallel p) {
        p.step = 0;
        p.children[0].restart();
        p.children[1].status = 3;
    }

    // 2: the level's map data into the log.
    static void saveMapData(Parallel p) {
        // params[0] is the level and params[7] the number of enemies, which drawBattleLog shows.
        logWin.params[0] = level;
        logWin.params[7] = LEVEL_ENEMIES[level].length;
    }

    // 2: each frame the log and the action list follow the battle.
    static void updateWindow(Parallel p) {
        // finishLevel sets the root's step to 2 when the level ends. This watcher then marks
        // itself done.
        if (p.parent.step == 2) {
            p.status = 3;
            return;
        }
        int[] log = logWin.params;
        log[1] = round;
        log[2] = standing(0, heroCount);
        log[3] = standing(heroCount, unitCount);
        log[4] = lastActor;
        log[5] = lastTarget;
        log[6] = lastAmount;
        // The action list and its box show only while a hero waits and no target choice is open.
        battleWin.children[0].visible = battleWin.children[1].visible = awaiting && Widget.mode == 0;
    }

    // 3: the actor heads beside its target.
    static void resetActorMotion(Parallel p) {
        int[] a = units[actor];
        int t = a[U_TARGET];
        // A hero target draws the actor 60 pixels right of that hero's home, and an enemy target
        // 60 pixels left of the enemy's. With no target (-1) the actor stays put. For example, a
        // hero at 60 with an enemy target at 580 heads for 520.
        a[U_DX] = t < 0 ? a[U_X] : units[t][U_HX] + (t < heroCount ? 60 : -60);
        a[U_DY] = t < 0 ? a[U_Y] : units[t][U_HY];
    }

    // 3: walks the actor there.
    static void checkUnitDone(Parallel p) {
        if (walk(actor)) {
            p.status = 3;
        }
    }

    // 4: the enemy on turn aims at the weakest hero; its pause (15) starts.
    static void startEnemyAim(Parallel p) {
        int t = -1;
        for (int i = 0; i < heroCount; i++) {
            // The strict < keeps the first hero on a tie. With no hero standing, t stays -1 and
            // the strike does nothing.
            if (units[i][U_HP] > 0 && (t < 0 || units[i][U_HP] < units[t][U_HP])) {
                t = i;
            }
        }
        // An enemy's power is 0, so its damage is its attack less the target's defense, and at
        // least 1.
        command(actor, t, 0);
        start(p);
    }

    // 10 and 4: once the action is done and the actor home: next hero / end.
    static void checkUnitIdle(Parallel p) {
        // walk also brings the actor home. Only once it stands there does the hero phase (10)
        // restart for the next hero, while the enemy's choose node (4) ends instead.
        if (p.allChildrenDone() && walk(actor)) {
            if (p.type == 10) {
                p.restart();
            } else {
                p.status = 3;
            }
        }
    }

    // 5: the units start off screen and head for their places.
    static void initSceneActors(Parallel p) {
        for (int i = 0; i < unitCount; i++) {
            int[] u = units[i];
            // Heroes start off the left edge and enemies off the right edge, each at its home row.
            u[U_X] = i < heroCount ? -40 : 680;
            u[U_Y] = u[U_DY] = u[U_HY];
            u[U_DX] = u[U_HX];
        }
    }

    // 5: done when all stand in place.
    static void stepAnimation(Parallel p) {
        boolean all = true;
        for (int i = 0; i < unitCount; i++) {
            // &= evaluates walk for every unit even after one has failed, so all units move in
            // every frame.
            all &= walk(i);
        }
        if (all) {
            p.status = 3;
        }
    }

    // 6: the view (22) with the round's banner (59).
    static void openBattleView(Parallel p) {
        Widget banner = showView().children[2];
        // The banner names the round, wrapped to 150 and centred.
        banner.setText(layoutText(getString(TEXT_ROUND) + " " + round, 150, 1));
        banner.reset(-1);
    }

    // 6: done when the view has closed.
    static void checkViewClosed(Parallel p) {
        // A focusIndex below 0 on the battle window is taken as the view having closed.
        if (battleWin.focusIndex < 0) {
            p.status = 3;
        }
    }

    // 7: the units: the party as it stands, then the level's enemies.
    static void applyActorsFromList(Parallel p) {
        unitCount = 0;
        heroCount = 0;
        for (int i = 0; i < partyCount; i++) {
            Hero h = heroes[heroOrder[i]];
            // Heroes enter with the hp they have now, so damage carries over between levels. All
            // heroes start at x 60.
            addUnit(h.hp, h.maxHp, h.attack, h.defense, 60, heroOrder[i]);
        }
        // Set only after the heroes, so while they are added heroCount is 0 and addUnit gives them
        // rows 80, 140, 200 and so on.
        heroCount = unitCount;
        for (int id : LEVEL_ENEMIES[level]) {
            // Enemies start at full hp from ENEMY_STATS (hp, attack, defense) at x 580, and their
            // rows start again at y 80.
            addUnit(ENEMY_STATS[id][0], ENEMY_STATS[id][0], ENEMY_STATS[id][1], ENEMY_STATS[id][2], 580, id);
        }
    }

    static void addUnit(int hp, int max, int atk, int def, int x, int id) {
        int[] u = units[unitCount];
        u[U_HP] = hp;
        u[U_MAX] = max;
        u[U_ATK] = atk;
        u[U_DEF] = def;
        u[U_X] = u[U_HX] = x;
        // 60 pixels per row within each side. For example, the second enemy (unitCount - heroCount
        // = 1) stands at y 140.
        u[U_Y] = u[U_HY] = 80 + (unitCount - heroCount) * 60;
        // A hero that enters with 0 hp is down from the start and never takes a turn.
        u[U_STATE] = hp > 0 ? S_READY : S_DOWN;
        u[U_ID] = id;
        u[U_TARGET] = -1;
        unitCount++;
    }

    // 7: each frame clamps hp, fells units at 0, writes heroes' hp back.
    static void clampUnitState(Parallel p) {
        if (p.parent.step == 2) {
            p.status = 3;
            return;
        }
        for (int i = 0; i < unitCount; i++) {
            int[] u = units[i];
            // Overkill and overheal do not stick. For example, hp -3 becomes 0 and the unit falls,
            // and hp over the maximum drops to the maximum.
            u[U_HP] = Math.max(0, Math.min(u[U_MAX], u[U_HP]));
            if (u[U_HP] == 0) {
                u[U_STATE] = S_DOWN;
            }
            if (i < heroCount) {
                // Written back every frame, so the heroes keep their battle hp after the level.
                heroes[u[U_ID]].hp = u[U_HP];
            }
        }
    }

    // 8: the target takes the amount; the actor's turn is spent.
    static void updateUnit(Parallel p) {
        if (lastTarget >= 0) {
            // The amount is subtracted, so a negative amount heals. clampUnitState caps the result
            // in the next frame.
            units[lastTarget][U_HP] -= lastAmount;
        }
        // The turn is spent even when the strike had no target.
        units[actor][U_STATE] = S_DONE;
    }

    // 9: the strike's amount, shown in the view with the effect (61).
    static void queueAttackCommand(Parallel p) {
        int[] a = units[actor];
        lastActor = actor;
        lastTarget = a[U_TARGET];
        lastAmount = 0;
        p.step = 0;
        if (lastTarget >= 0 && units[lastTarget][U_HP] > 0) {
            // A heal uses its negative power as it is. Damage is attack plus power less defense,
            // at least 1. For example, attack 10, power 4 and defense 6 give 8, and attack 3
            // against defense 9 gives 1.
            lastAmount = a[U_POWER] < 0 ? a[U_POWER] : Math.max(1, a[U_ATK] + a[U_POWER] - units[lastTarget][U_DEF]);
            Widget.surface.rewind();
            // The view's child 1 is the effect (61). A target already down gets no view and amount
            // 0.
            showView().children[1].reset(-1);
        }
        // The hit (8) runs whether or not there was a view, and marks the actor done.
        p.children[0].restart();
    }

    // 9: after the view, the move home (0) and the walk back.
    static void updateTaskState(Parallel p) {
        // Step 0 waits for the view to close before sending the actor home through node 0.
        if (p.step == 0 && battleWin.focusIndex < 0) {
            p.children[1].restart();
            p.step = 1;
        } else if (p.step == 1 && p.allChildrenDone() && walk(actor)) {
            p.status = 3;
        }
    }

    // 10: the next hero who has not acted takes the turn, or the phase ends.
    static void startNextHero(Parallel p) {
        nextActor(p, 0, heroCount);
    }

    static void nextActor(Parallel p, int from, int to) {
        actor = -1;
        // The search stops as soon as over() reports the battle decided, so no unit starts a turn
        // after the last foe falls.
        for (int i = from; i < to && over() == 0; i++) {
            if (units[i][U_STATE] == S_READY) {
                actor = i;
                start(p);
                return;
            }
        }
        // No ready unit leaves actor at -1 and ends the phase.
        p.status = 3;
    }

    // 11: the level opens its log (39) and battle window (8, timer 35).
    static void initLevel(Parallel p) {
        level = p.param1;
        round = 0;
        outcome = 0;
        lastActor = lastTarget = -1;
        // The log is 280 by 46 at the top, centred like the other windows.
        logWin = openWindow(39, 180, 2, 280, 46);
        battleWin = openWindow(8);
        timerWin = Widget.acquire();
        // init is passed false here, where openWindow passes true. The widget is added to the
        // battle window but not to the stack.
        timerWin.init(35, 0, 0, 0, 0, false);
        battleWin.addChild(timerWin);
        battleWin.addPopup(timerWin);
    }

    // 11: a win grants, clears and shows 40 then 41.
    static void finishLevel(Parallel p) {
        // Step 0 waits for the level's sequence (child 2) to end, then settles the outcome once.
        if (p.step == 0 && p.children[2].status == 3) {
            outcome = over();
            if (outcome == 1) {
                int[] r = LEVEL_REWARDS[level];
                funds += r[0];
                for (int i = 2; i + 4 < r.length; i += 5) {
                    // Each reward group's item goes into its list with operation 0, which adds.
                    Entity.addValue(actorList[r[i]], r[i + 1], 0, r[i + 2], r[i + 3], r[i + 4]);
                }
                for (int i = 0; i < partyCount; i++) {
                    Hero h = heroes[heroOrder[i]];
                    // Levels up while exp reaches level * EXP_STEP, taking that much each time.
                    // For example, with EXP_STEP 10, level 1 and exp 25 become level 2 with exp
                    // 15, and 15 is under 20, so that is one level. Each level adds 8 max hp, 2
                    // attack and 1 defense.
                    for (h.exp += r[1]; h.exp >= h.level * EXP_STEP; h.level++) {
                        h.exp -= h.level * EXP_STEP;
                        h.maxHp += 8;
                        h.attack += 2;
                        h.defense += 1;
                    }
                }
                levelState[level] = 2;
                // Clearing this level opens the one after it.
                prepareLevelList();
                openWindow(40);
            } else if (outcome == 2) {
                // A loss shows the defeat overlay through the view's child 0.
                showView().children[0].reset(-1);
            }
            p.step = 1;
        } else if (p.step == 1 && topWindow() == battleWin && battleWin.focusIndex < 0) {
            // After a win, progress makes the gains (41) open exactly once before the level ends.
            if (outcome == 1 && p.progress == 0) {
                p.progress = 1;
                openWindow(41);
            } else if (over() == 0) {
                outcome = 0;
                p.children[2].restart();
                p.step = 0;
            } else {
                // Fallen heroes get up with 1 hp.
                for (int i = 0; i < heroCount; i++) {
                    // Fallen heroes leave with 1 hp. This branch also ends a win or a flight.
                    heroes[units[i][U_ID]].hp = Math.max(1, units[i][U_HP]);
                }
                // Everything down to the levels screen (1) is popped, the log and the battle
                // window included.
                while (windowCount > 0 && topWindow().type != 1) {
                    releaseCurrentScene();
                }
                awaiting = false;
                aiming = false;
                actor = -1;
                // Step 2 tells the watchers 7 and 2 to end. With all three children done, the tree
                // reports done to frame().
                p.step = 2;
                p.status = 3;
            }
        }
    }

    // 12: a new round: standing units may act again.
    static void resetRound(Parallel p) {
        // Round numbers count up from 1, since initLevel set 0.
        round++;
        for (int i = 0; i < unitCount; i++) {
            // Standing units are ready again and fallen ones stay down.
            units[i][U_STATE] = units[i][U_HP] > 0 ? S_READY : S_DOWN;
        }
        start(p);
    }

    // 12: the next round, unless one side is gone.
    static void checkNextRound(Parallel p) {
        if (p.allChildrenDone()) {
            // A decided battle ends the rounds, and finishLevel then takes over. Otherwise the
            // round restarts.
            if (over() != 0) {
                p.status = 3;
            } else {
                p.restart();
            }
        }
    }

    // 13: the hero waits for the player's command; its timer (16) starts.
    static void queueSkillMenu(Parallel p) {
        // No target until the player commands one.
        units[actor][U_TARGET] = -1;
        // awaiting shows the action list (updateWindow) and lets the battle window take picks and
        // the turn timer count.
        awaiting = true;
        start(p);
    }

    // 13: done once the hero has a command.
    static void checkHeroCommand(Parallel p) {
        // The battle ending also stops the wait. Done waits as well for the timer node (16) to
        // finish.
        if (units[actor][U_STATE] == S_COMMANDED || outcome != 0) {
            awaiting = false;
            if (p.allChildrenDone()) {
                p.status = 3;
            }
        }
    }

    // 14: the next enemy that has not acted takes the turn, or the phase ends.
    static void startNextEnemy(Parallel p) {
        nextActor(p, heroCount, unitCount);
    }

    // 14: the next enemy once all stand still.
    static void checkAllUnitsIdle(Parallel p) {
        boolean idle = p.allChildrenDone();
        for (int i = 0; i < unitCount; i++) {
            // &= walks every unit each frame, as in stepAnimation. The next enemy starts only once
            // all units stand still.
            idle &= walk(i);
        }
        if (idle) {
            p.restart();
        }
    }

    // 15: the enemy's aim pause starts.
    static void resetFrameCounter(Parallel p) {
        // progress counts the aim pause down from AIM_TICKS. aiming lets drawBattleWindow show the
        // aim line.
        p.progress = AIM_TICKS;
        aiming = true;
    }

    // 15: counts the pause down.
    static void countAimPause(Parallel p) {
        // Ends on the AIM_TICKS-th update. For example, with AIM_TICKS 3: 2, 1, 0, and it is done.
        if (--p.progress <= 0) {
            aiming = false;
            p.status = 3;
        }
    }

    // 16: the turn timer (35) starts.
    static void startTurnTimer(Parallel p) {
        // params[1] ties the timer to this actor, so updateTurnTimer counts only while this hero
        // waits.
        timerWin.params[0] = TURN_TICKS;
        timerWin.params[1] = actor;
    }

    // 16: on time out the hero strikes the first standing enemy.
    static void finishIfReady(Parallel p) {
        // Acts on time out only when the hero has no command and no target choice is open.
        if (outcome == 0 && units[actor][U_STATE] != S_COMMANDED && timerWin.params[0] == 0 && Widget.mode == 0) {
            // The strike goes at the first standing enemy, with power from the first entry of
            // actorList[10] (its data2), or 0 when that list is empty.
            command(actor, nextTarget(heroCount - 1, 1, heroCount, unitCount), actorList[10].next == null ? 0 : actorList[10].next.data2);
        }
        // A command, from the player or the time out, or the battle ending, ends the wait.
        if (units[actor][U_STATE] == S_COMMANDED || outcome != 0) {
            p.status = 3;
        }
    }

    // ================================================================ party and heroes

    /**
     * The hero that the party window picked while it served as a chooser (a 5 with a parent, such
     * as the items screen's child 3): the pick stores the hero id here and the 5 closes itself;
     * its owner reads this once the child 5 is no longer visible and sets it back to -1. A
     * cancelled chooser leaves -1.
     */
    static int chosenHero = -1;
    // The skill grid's entries (17): a scratch copy like matchList, amount the level (0 unlearned).
    static Entity skillChoices;

    // Gives the heroes their starting skills (HERO_START_SKILLS); load() calls it.
    static void initHeroSkills() {
        for (int i = 0; i < HERO_START_SKILLS.length; i++) {
            // Each row is hero, skill, level (added as the amount) and the slot the skill starts
            // in.
            int[] s = HERO_START_SKILLS[i];
            Entity.addValue(heroes[s[0]].skillList, s[1], 0, s[2], 0, 0);
            heroes[s[0]].slotSkills[s[3]] = s[1];
        }
    }

    static int skillLevel(Hero hero, int skill) {
        // A skill below 0, such as an empty slot, or one not learned, has level 0.
        Entity e = skill < 0 ? null : hero.skillList.findByKey(skill);
        return e == null ? 0 : e.amount;
    }

    // What the skill's next level costs the hero, -1 once it is at the top level.
    static int skillPrice(Hero hero, int skill) {
        int level = skillLevel(hero, skill);
        // The price grows with the level. For example, a base price of 30 at level 2 costs 90 for
        // level 3. Out-of-range skills and skills at HERO_SKILL_MAX give -1.
        return level >= HERO_SKILL_MAX || skill < 0 || skill >= HERO_SKILL_PRICE.length ? -1 : HERO_SKILL_PRICE[skill] * (level + 1);
    }

    // Puts the skill into the slot; where it already sat in another slot, the two slots swap.
    static void setSlotSkill(Hero hero, int slot, int skill) {
        for (int i = 0; i < hero.slotSkills.length; i++) {
            // Any slot that already holds the skill takes this slot's old skill. For example, [3,
            // 5, -1] with 5 put into slot 0 becomes [5, 3, -1].
            if (skill >= 0 && hero.slotSkills[i] == skill) {
                hero.slotSkills[i] = hero.slotSkills[slot];
            }
        }
        // A skill of -1 only clears the slot, because the loop above matches nothing.
        hero.slotSkills[slot] = skill;
    }

    // The hero in the party's entry shown by a window's switcher or tabs (its first child).
    static Hero shownHero(Widget w) {
        // The window's first child's selection is an index into the party, mapped to a hero id
        // through heroOrder.
        return heroes[heroOrder[selections[w.children[0].dataIndex]]];
    }

    // A hero in brief: portrait, number and level, and an hp bar under them.
    static void drawHeroTag(Graphics g, Hero hero, int x, int y) {
        g.setColor(0x804020 + hero.id * 0x203050);
        g.fillRect(x, y, 20, 20);
        drawLabel(g, "#" + (hero.id + 1) + " " + getString(TEXT_LEVEL) + " " + hero.level, x + 24, y + 2, 0);
        g.setColor(0x802020);
        g.fillRect(x, y + 24, 46, 5);
        g.setColor(0x20c040);
        // maxHp is taken as at least 1, so the bar never divides by zero. The bar is 46 pixels at
        // full hp.
        g.fillRect(x, y + 24, 46 * hero.hp / Math.max(1, hero.maxHp), 5);
        drawLabel(g, hero.hp + "/" + hero.maxHp, x + 50, y + 20, 0);
    }

    // Attack (red mark) and defense (blue mark) with the equipment that goes with them, if any.
    static void drawHeroStats(Graphics g, Hero hero, int x, int y, boolean equipment) {
        g.setColor(0xc03020);
        g.fillRect(x, y + 3, 10, 10);
        // Equipment names follow the values only when asked for and when something is worn (0 or
        // more).
        drawLabel(g, hero.attack + (equipment && hero.weapon >= 0 ? "  " + getString(DETAIL_BASE[6] + hero.weapon) : ""), x + 14, y, 0);
        g.setColor(0x2040c0);
        g.fillRect(x, y + 21, 10, 10);
        drawLabel(g, hero.defense + (equipment && hero.armor >= 0 ? "  " + getString(DETAIL_BASE[6] + hero.armor) : ""), x + 14, y + 18, 0);
    }

    // 5 party: the title and the funds; the cards (15) and the hero menu (60) draw themselves.
    static void drawParty(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_MENU + 1), w.bounds[0] + 10, w.bounds[1] + 6, 0xffffff);
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds, w.bounds[0] + 170, w.bounds[1] + 6, 0xffffff);
        drawCloseButton(g);
    }

    /**
     * 15 hero card: the hero of params[0], marked while the party's selection is on it. While the
     * card has input it shows the hero's details over the party window: stats, equipment, skills.
     */
    static void drawHeroDetail(Graphics g, Widget w) {
        Hero hero = heroes[w.params[0]];
        int x = w.bounds[0];
        int y = w.bounds[1];
        g.setColor(0x804020 + hero.id * 0x203050);
        g.fillRect(x + 8, y + 8, 30, 30);
        drawLabel(g, "#" + (hero.id + 1), x + 44, y + 14, 0);
        drawLabel(g, getString(TEXT_LEVEL) + " " + hero.level, x + 8, y + 44, 0);
        drawLabel(g, hero.hp + "/" + hero.maxHp, x + 8, y + 62, 0);
        drawHeroStats(g, hero, x + 8, y + 84, false);
        // The card is marked when the party's selection is on it, whether or not it has input.
        if (selections[w.parent.dataIndex] == w.index) {
            g.setColor(0xe0a000);
            g.drawRect(x + 2, y + 2, w.bounds[2] - 5, w.bounds[3] - 5);
        }
        // Only the card with input goes on to draw the details over the party window.
        if (w.parent.focusIndex != w.index) {
            return;
        }
        g.setClip(0, 0, 640, 360);
        g.setColor(0xffffff);
        g.fillRect(190, 60, 260, 240);
        g.setColor(0x404040);
        g.drawRect(190, 60, 259, 239);
        drawHeroTag(g, hero, 198, 68);
        drawLabel(g, getString(TEXT_HERO_MENU) + "  exp " + hero.exp, 198, 100, 0);
        drawHeroStats(g, hero, 198, 120, true);
        for (int i = 0; i < hero.slotSkills.length; i++) {
            int skill = hero.slotSkills[i];
            // Each slot shows the skill's name and level, or "-" when it is empty.
            drawLabel(g, (i + 1) + ". " + (skill < 0 ? "-" : getString(DETAIL_BASE[2] + skill) + "  x" + skillLevel(hero, skill)), 198, 160 + i * 18, 0);
        }
        drawCloseButton(g);
    }

    // 60 hero menu: the picked hero in brief over the entries, the menu's cursor (params[0]) marked.
    static void drawHeroMenu(Graphics g, Widget w) {
        // The tag is the hero under the menu's own selection, mapped through heroOrder.
        drawHeroTag(g, heroes[heroOrder[selections[w.dataIndex]]], w.bounds[0] + 8, w.bounds[1] + 6);
        for (int i = 0; i < HERO_MENU_TYPES.length; i++) {
            // Entry buttons are 67 pixels apart, the same rects that updateHeroMenu hit-tests.
            drawButton(g, getString(TEXT_HERO_MENU + i), w.bounds[0] + 6 + i * 67, w.bounds[1] + 42, 64, 26, i == w.params[0]);
        }
        drawCloseButton(g);
    }

    // 6 hero skills: the title and the funds; the preview (16) draws the hero and the five slots.
    static void drawHeroSkills(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_HERO_MENU + 1), w.bounds[0] + 10, w.bounds[1] + 108, 0xffffff);
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds, w.bounds[0] + 150, w.bounds[1] + 108, 0xffffff);
        drawCloseButton(g);
    }

    // 16 hero preview: the five skill slots (owner's slot marked), the hero, the step buttons.
    static void drawHeroPreview(Graphics g, Widget w) {
        g.setClip(0, 0, 640, 360);
        Hero hero = shownHero(w.parent);
        int x = w.bounds[0];
        int y = w.bounds[1];
        for (int i = 0; i < hero.slotSkills.length; i++) {
            int skill = hero.slotSkills[i];
            // Each slot is a 40 by 30 button centred on its card offset, labelled skill:level. The
            // owner's selection marks the slot.
            drawButton(g, skill < 0 ? "-" : skill + ":" + skillLevel(hero, skill), x + cardOffsetX[i] - 20, y + cardOffsetY[i] - 15, 40, 30, i == selections[w.parent.dataIndex]);
        }
        drawHeroTag(g, hero, x + 150, y + 64);
        drawButton(g, "<", x + 55, y + 60, 30, 40, false);
        drawButton(g, ">", x + 110, y + 60, 30, 40, false);
        // The hero's place in the party out of count, from 1.
        drawLabel(g, (selections[w.dataIndex] + 1) + "/" + w.count, x + 88, y + 72, 0xffffff);
    }

    // 20 slot menu: choose a skill, learn or raise it, clear the slot; rows on its buttons.
    static void drawSlotMenu(Graphics g, Widget w) {
        g.setClip(0, 0, 640, 360);
        for (int i = 0; i < w.count; i++) {
            // Rows start 30 pixels left of the rect, 30 pixels apart.
            drawButton(g, getString(TEXT_SLOT_MENU + i), w.bounds[0] - 30, w.bounds[1] + 10 + i * 30, 68, 30, i == selections[w.dataIndex]);
        }
        drawCloseButton(g);
    }

    // 17 skill grid: what is being chosen and what the selected skill's next level costs.
    static void drawSkillSelect(Graphics g, Widget w) {
        Hero hero = heroes[w.params[0]];
        // The selection of the grid (child 2) decides the price shown.
        Entity sel = w.children[2].cursor;
        drawLabel(g, getString(TEXT_SLOT_MENU) + "  #" + (hero.id + 1) + "  " + (w.params[1] + 1) + ".", w.bounds[0] + 10, w.bounds[1] + 6, 0xffffff);
        // An unpriced skill (at the top level) shows no price.
        String price = sel == null || skillPrice(hero, sel.key) < 0 ? "" : "  - " + skillPrice(hero, sel.key);
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds + price, w.bounds[0] + 10, w.bounds[1] + 140, 0xffffff);
        drawCloseButton(g);
    }

    // The skill dialogs' common part: the skill, its level now and next, the funds less the price.
    static void drawSkillOffer(Graphics g, Widget w) {
        Hero hero = heroes[w.params[0]];
        int skill = w.params[1];
        int level = skillLevel(hero, skill);
        int price = skillPrice(hero, skill);
        int x = w.bounds[0] + 10;
        drawHeroTag(g, hero, x, w.bounds[1] + 30);
        drawLabel(g, getString(DETAIL_BASE[2] + skill), x, w.bounds[1] + 66, 0xffffff);
        // "level > level + 1" while the skill can still rise. Only the level at the top.
        drawLabel(g, getString(TEXT_LEVEL) + " " + level + (price < 0 ? "" : " > " + (level + 1)), x, w.bounds[1] + 84, 0xffffff);
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds + (price < 0 ? "" : "  - " + price), x, w.bounds[1] + 102, 0xffffff);
        if (price >= 0) {
            // The buy button shows only while a price exists. skillDialogBuys hit-tests the same
            // rect.
            drawButton(g, getString(TEXT_SLOT_MENU + 1), SKILL_BUY_RECT[0], SKILL_BUY_RECT[1], SKILL_BUY_RECT[2], SKILL_BUY_RECT[3], false);
        }
        drawCloseButton(g);
    }

    // 18 learn or raise a skill (params: hero id, skill id, slot or -1).
    static void drawLearnSkill(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_SLOT_MENU + 1), w.bounds[0] + 10, w.bounds[1] + 8, 0xffffff);
        drawSkillOffer(g, w);
    }

    // 10 hero skill list: the shown hero's skills, three rows from scrollCursor.
    static void drawSkillList(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_HERO_MENU + 2), w.bounds[0] + 10, w.bounds[1] + 6, 0xffffff);
        // Rows 27 apart, named from the skill names at DETAIL_BASE[2].
        drawRows(g, w, w.bounds[0] + 20, w.bounds[1] + 62, 180, 27, DETAIL_BASE[2]);
        // The position is shown only when there are more entries than rows.
        if (w.count > w.visibleRows) {
            drawLabel(g, (selections[w.dataIndex] + 1) + "/" + w.count, w.bounds[0] + 210, w.bounds[1] + 130, 0xffffff);
        }
        drawCloseButton(g);
    }

    // 24 party tabs above the skill list, one a party member, the shown one marked.
    static void drawPartyTabs(Graphics g, Widget w) {
        g.setClip(0, 0, 640, 360);
        for (int i = 0; i < w.count; i++) {
            Hero hero = heroes[heroOrder[i]];
            // Tabs are 125 wide, 30 above the list's rect, one per party member.
            drawButton(g, "#" + (hero.id + 1) + " " + getString(TEXT_LEVEL) + " " + hero.level, w.bounds[0] + i * 125, w.bounds[1] - 30, 125, 30, i == selections[w.dataIndex]);
        }
    }

    // 25 skill detail: the 18's offer with the skill's description (its fill).
    static void drawSkillDetail(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_HERO_MENU + 2), w.bounds[0] + 10, w.bounds[1] + 8, 0xffffff);
        drawSkillOffer(g, w);
        drawText(g, w.textHandle, w.bounds[0] + 10, w.bounds[1] + 124);
    }

    // 34 party slots: a hero or nothing in each of the five, the first picked one marked red; the
    // heroes outside the party below.
    static void drawPartySlots(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_HERO_MENU + 3), w.bounds[0] + 12, w.bounds[1] + 8, 0xffffff);
        for (int i = 0; i < w.count; i++) {
            int x = slotX[i] - 50;
            int y = slotY[i] - 27;
            // The held slot (phase = slot + 1) is red, the selected one yellow and the others
            // plain.
            g.setColor(w.phase == i + 1 ? 0xffb0a0 : i == selections[w.dataIndex] ? 0xffe070 : 0xd0d8e0);
            g.fillRect(x, y, 100, 55);
            // The slot list's key is the slot and its data the hero id.
            Entity e = actorList[8].findByKey(i);
            if (e != null) {
                drawHeroTag(g, heroes[e.data], x + 4, y + 6);
            }
            g.setColor(0x303030);
            g.drawRect(x, y, 99, 54);
        }
        for (int i = partyCount; i < heroes.length; i++) {
            // Heroes outside the party are listed 120 apart below the slots, in heroOrder after
            // the party.
            drawHeroTag(g, heroes[heroOrder[i]], w.bounds[0] + 12 + (i - partyCount) * 120, w.bounds[1] + 140);
        }
        drawCloseButton(g);
    }

    /**
     * 5 party: steps and picks a hero (its cards, or keys). As a chooser (it has a parent) a pick
     * hands the hero back through chosenHero and closes; alone it opens the hero's menu (60). The
     * cards are rebuilt when the party changed under it (party order, 34), and show while it has
     * input (details hide the others).
     */
    static void updateParty(Widget w) {
        for (int i = 0; i < w.count; i++) {
            // Shown again every frame, because opening a card's details hides them with
            // setVisibleAll(false).
            w.children[i].visible = true;
        }
        boolean changed = w.count != partyCount;
        for (int i = 0; i < w.count && !changed; i++) {
            // The cards are stale when their heroes (params[0]) differ from heroOrder, as after a
            // change in the party order.
            changed = w.children[i].params[0] != heroOrder[i];
        }
        if (changed) {
            // The cards and modals are cleared and setType(5) builds the window again for the
            // party as it now is.
            w.clearChildren();
            w.clearModals();
            w.setType(5);
        }
        applyKeys(w);
        if (w.result == -1) {
            chosenHero = -1;
            w.close();
        } else if (w.selectedIndex >= 0 && w.parent != null) {
            // The pick is an index into the party, handed back as a hero id.
            chosenHero = heroOrder[w.selectedIndex];
            w.close();
        } else if (w.selectedIndex >= 0) {
            // The menu child (60) is found by type, and its cursor starts on the first entry.
            Widget menu = w.children[w.indexOfType(60)];
            menu.params[0] = 0;
            menu.reset(-1);
        }
    }

    // 15 with input shows the hero's details (drawHeroDetail) alone; a tap or key hands input
    // back to the party, which shows its cards again.
    static void updateHeroCard(Widget w) {
        if (Widget.mouseX >= 0 || keyStates != 0) {
            // finish hands input back to the party, which then shows its cards again.
            w.finish();
        }
    }

    /**
     * 60 hero menu: a tap on an entry, or the keys (any arrow steps, select picks), opens it for
     * the party's picked hero: the card's details (15), skills (6), skill list (10), party order
     * (34). A tap above it or on close ends the menu.
     */
    static void updateHeroMenu(Widget w) {
        int n = HERO_MENU_TYPES.length;
        int pick = -1;
        for (int i = 0; i < n; i++) {
            // A tap on an entry picks it at once.
            if (Widget.containsMouse(w.bounds[0] + 6 + i * 67, w.bounds[1] + 42, 64, 26)) {
                pick = i;
            }
        }
        if ((keyStates & (KEY_LEFT | KEY_UP)) != 0) {
            // Left or up steps back and right or down steps on, wrapping. For example, with 4
            // entries, 0 steps back to 3.
            w.params[0] = (w.params[0] + n - 1) % n;
        } else if ((keyStates & (KEY_RIGHT | KEY_DOWN)) != 0) {
            w.params[0] = (w.params[0] + 1) % n;
        } else if ((keyStates & w.keyMasks[2]) != 0) {
            pick = w.params[0];
        }
        // The menu reads the keys itself rather than through applyKeys, so it clears them here for
        // the handlers after it.
        clearKeyStates();
        if (w.result == -1) {
            w.close();
            return;
        }
        if (pick < 0) {
            return;
        }
        // The menu closes before it opens what was picked, so a new window opens over the party.
        w.close();
        Widget party = w.parent;
        int index = selections[party.dataIndex];
        if (pick == 0) {
            party.setVisibleAll(false);
            // Pick 0 hides every card and shows only the picked hero's card, which then has the
            // details.
            party.children[index].reset(-1);
        } else if (pick == 3) {
            Widget slots = openWindow(34, 40, 90, 560, 180);
            // The slot window's builder sets no frame and no close button.
            slots.layoutPanel(0, 1, 2, 6723007, 0);
            slots.addCloseButton();
        } else {
            // The new window's switcher (child 0) starts on the same party index, so shownHero
            // shows the hero picked here.
            selections[openWindow(HERO_MENU_TYPES[pick]).children[0].dataIndex] = index;
        }
    }

    /**
     * 6 hero skills: up/down (or its slot buttons) choose a skill slot, a pick opens the slot
     * menu (20); left/right step the hero through the preview (16).
     */
    static void updateHeroSkills(Widget w) {
        if ((keyStates & (KEY_LEFT | KEY_RIGHT)) != 0) {
            // Left and right go to the preview first. applyKeys clears the keys there, so the
            // window's own applyKeys below sees none of them.
            applyKeys(w.children[0]);
        }
        applyKeys(w);
        if (w.result == -1) {
            w.close();
        } else if (w.selectedIndex >= 0) {
            // Child 1 is the slot menu (20).
            w.children[1].reset(-1);
        }
    }

    /**
     * 16 in the skills window (updated after it, so only while the window has input and its
     * boxes show): the step buttons go through the party's partyCount heroes; when the hero,
     * slot, skill or level shown changes, the owner's two detail boxes (14) take the slot's
     * skill. params[0] holds the hero last shown (-1 none).
     */
    static void updateHeroPreview(Widget w) {
        Widget owner = w.parent;
        // The boxes come back here each frame, after a dialog hid them.
        showBoxes(owner, true);
        Hero hero = shownHero(owner);
        int skill = hero.slotSkills[selections[owner.dataIndex]];
        int level = skillLevel(hero, skill);
        Widget text = owner.children[4];
        Widget title = owner.children[5];
        // Updated only when the hero, the slot's skill or its level has changed since last time,
        // so a new text is laid out only on a change.
        if (w.params[0] != hero.id || title.params[1] != skill || title.params[5] != level) {
            w.params[0] = hero.id;
            text.params[1] = title.params[1] = skill;
            text.params[5] = title.params[5] = level;
            // params[2] is 1 when the slot holds a skill and 0 when it is empty.
            text.params[2] = title.params[2] = skill >= 0 ? 1 : 0;
            // An empty slot sets text handle 0, which drawText treats as no text.
            text.setText(skill < 0 ? 0 : layoutText(getString(DETAIL_BASE[2] + skill), text.bounds[2] - 40, 0));
        }
    }

    // 20: choose opens the skill grid (17); learn or raise opens the dialog (18) for the slot's
    // skill, or the grid when the slot is empty; clear empties the slot.
    static void updateSlotMenu(Widget w) {
        applyKeys(w);
        Widget skillsWindow = w.parent;
        Hero hero = shownHero(skillsWindow);
        int slot = selections[skillsWindow.dataIndex];
        int skill = hero.slotSkills[slot];
        if (w.result == -1) {
            w.close();
        } else if (w.selectedIndex >= 0) {
            w.close();
            // Entry 2 empties the slot, entry 1 on a filled slot opens the learn dialog (child 3),
            // and anything else opens the grid.
            if (w.selectedIndex == 2) {
                hero.slotSkills[slot] = -1;
            } else if (w.selectedIndex == 1 && skill >= 0) {
                openSkillDialog(skillsWindow.children[3], hero, skill, slot);
            } else {
                Widget select = skillsWindow.children[2];
                // The grid lists every skill the hero can learn, in HERO_SKILLS order, each with
                // its current level as the amount (0 when not learned).
                skillChoices = newList(skillChoices);
                Entity tail = skillChoices;
                int[] learnable = HERO_SKILLS[hero.id];
                for (int i = 0; i < learnable.length; i++) {
                    Entity e = Entity.acquire();
                    e.key = learnable[i];
                    e.amount = skillLevel(hero, learnable[i]);
                    tail.insertAfter(e);
                    tail = e;
                }
                // The grid window keeps the hero and the slot that a learned pick goes into.
                select.params[0] = hero.id;
                select.params[1] = slot;
                addListPanel(0, select.children[2], skillChoices);
                // The boxes are hidden while the grid shows, since they would paint over it.
                showBoxes(skillsWindow, false);
                select.reset(-1);
            }
        }
    }

    // The owner's detail boxes (14) paint over its dialogs, so they hide while one is shown.
    static void showBoxes(Widget owner, boolean show) {
        for (int i = 0; i < owner.childCount; i++) {
            if (owner.children[i].type == 14) {
                owner.children[i].visible = show;
            }
        }
    }

    // Shows a skill dialog (18 or 25) for the hero's skill; slot -1 when no slot takes it.
    static void openSkillDialog(Widget dialog, Hero hero, int skill, int slot) {
        // The dialog's owner hides its boxes so they do not paint over the dialog.
        showBoxes(dialog.parent, false);
        dialog.params[0] = hero.id;
        dialog.params[1] = skill;
        // Slot -1 means that buying only raises the skill and fills no slot.
        dialog.params[2] = slot;
        dialog.reset(-1);
    }

    /**
     * 17 skill grid over the hero's learnable skills (the grid 58 runs as its popup; left/right
     * and select come through here). A learned skill goes into the slot; an unlearned one opens
     * the dialog (18) to learn it for the slot. The title box follows the grid here.
     */
    static void updateSkillGrid(Widget w) {
        Widget grid = w.children[2];
        // The grid takes the keys. applyKeys clears them, so nothing else in this frame sees them.
        applyKeys(grid);
        Entity sel = grid.cursor;
        Widget title = w.children[1];
        // The title box follows the grid's entry without laying out any text.
        if (sel != null && (title.params[1] != sel.key || title.params[5] != sel.amount)) {
            title.params[1] = sel.key;
            title.params[5] = sel.amount;
        }
        Hero hero = heroes[w.params[0]];
        if (w.result == -1) {
            w.close();
        } else if (grid.selectedIndex >= 0 && sel != null) {
            // Cleared so the pick is not taken again in the next frame.
            grid.selectedIndex = -1;
            w.close();
            // An amount above 0 means the skill is learned and goes straight into the slot. An
            // unlearned one opens the learn dialog for that slot.
            if (sel.amount > 0) {
                setSlotSkill(hero, w.params[1], sel.key);
            } else {
                openSkillDialog(w.parent.children[3], hero, sel.key, w.params[1]);
            }
        }
    }

    /**
     * The skill dialogs' input: close ends the dialog; its buy button or select learns the skill
     * or raises it one level, paid from funds (refused in its message box when they are short).
     */
    static boolean skillDialogBuys(Widget w) {
        applyKeys(w);
        if (w.result == -1) {
            w.close();
            return false;
        }
        Hero hero = heroes[w.params[0]];
        int skill = w.params[1];
        int price = skillPrice(hero, skill);
        // Buys only on a pick or a tap on the buy rect, and never for an unpriced skill.
        if (price < 0 || w.selectedIndex < 0 && !Widget.containsMouse(SKILL_BUY_RECT[0], SKILL_BUY_RECT[1], SKILL_BUY_RECT[2], SKILL_BUY_RECT[3])) {
            return false;
        }
        if (funds < price) {
            // Short funds leave both the funds and the skill as they are. Child 0 is the dialog's
            // message box.
            showMessage(w.children[0], getString(TEXT_NO_FUNDS));
            return false;
        }
        funds -= price;
        // Adds one level. A skill not yet learned gets its first entry at level 1. For example,
        // funds 100 less a price of 90 leave 10.
        Entity.addValue(hero.skillList, skill, 0, 1, 0, 0);
        return true;
    }

    // 18: once paid the skill takes its slot (params[2], if any) and the dialog closes.
    static void updateLearnSkill(Widget w) {
        if (skillDialogBuys(w)) {
            // The learn dialog fills its slot only when it was opened for one (params[2] of 0 or
            // more).
            if (w.params[2] >= 0) {
                setSlotSkill(heroes[w.params[0]], w.params[2], w.params[1]);
            }
            w.close();
        }
    }

    /**
     * 10 hero skill list: up/down or its rows choose a skill (the list scrolls when the choice
     * reaches its edge row), a pick opens the skill's detail (25); left/right step the tabs (24).
     */
    static void updateSkillList(Widget w) {
        if ((keyStates & (KEY_LEFT | KEY_RIGHT)) != 0) {
            // Left and right go to the tabs (child 0) first, and applyKeys clears them.
            applyKeys(w.children[0]);
        }
        applyKeys(w);
        showBoxes(w, true);
        int row = selections[w.dataIndex] - w.scrollOffset;
        // Result 5 with the selection on the last visible row and more entries below scrolls down
        // one row. For example, 3 visible rows, offset 0, selection 2 and 5 entries give offset 1.
        if (w.result == 5 && row == w.visibleRows - 1 && w.scrollOffset + w.visibleRows < w.count) {
            w.scrollOffset++;
            w.scrollCursor = w.scrollCursor.next;
        } else if (w.result == 4 && row == 0 && w.scrollOffset > 0) {
            w.scrollOffset--;
            w.scrollCursor = w.scrollCursor.prev;
        }
        if (w.result == -1) {
            w.close();
        } else if (w.selectedIndex >= 0 && w.cursor != null) {
            Widget detail = w.children[1];
            // The detail (child 1) shows the skill's description from DETAIL_BASE[1], wrapped 20
            // narrower than the box.
            detail.setText(layoutText(getString(DETAIL_BASE[1] + w.cursor.key), detail.bounds[2] - 20, 0));
            // Slot -1: buying in the detail dialog only raises the level.
            openSkillDialog(detail, shownHero(w), w.cursor.key, -1);
        }
    }

    // 24: when the tab changes, the owner's list (10) shows that party member's skills.
    static void updatePartyTabs(Widget w) {
        int tab = selections[w.dataIndex];
        // params[0] remembers the tab last shown, so the list is filled only when the tab changes.
        if (tab != w.params[0]) {
            w.params[0] = tab;
            Widget list = w.parent;
            addListPanel(0, list, heroes[heroOrder[tab]].skillList);
            if (list.cursor == null) {
                // An empty skill list clears the detail box (child 2), which would otherwise show
                // the previous hero's skill.
                list.children[2].params[1] = -1;
                list.children[2].setText(0);
            }
        }
    }

    // 25: raises the skill one level per buy, and stays open for more until closed.
    static void updateSkillDetail(Widget w) {
        skillDialogBuys(w);
    }

    /**
     * 34 party slots (actorList[8]: key slot, data hero id). Pick a hero's slot, then another:
     * the two swap (an empty one takes the hero); the same slot twice takes the hero out of the
     * party, unless it is the last one. An empty slot picked first takes the first hero outside.
     * heroOrder and partyCount follow the slots in order, so the party screen and battle see it.
     */
    static void updatePartySlots(Widget w) {
        applyKeys(w);
        if (w.result == -1) {
            w.close();
            return;
        }
        int slot = w.selectedIndex;
        if (slot < 0) {
            return;
        }
        Entity at = actorList[8].findByKey(slot);
        // phase holds the slot picked first plus 1, so 0 means nothing is held. It is cleared
        // here, and each case below sets it again only when a slot starts being held.
        int held = w.phase - 1;
        w.phase = 0;
        if (held < 0 && at != null) {
            // A hero's slot picked with nothing held becomes held.
            w.phase = slot + 1;
        } else if (held < 0) {
            if (partyCount < heroes.length) {
                // An empty slot picked with nothing held takes the first hero outside the party,
                // when there is one.
                setPartySlot(slot, heroOrder[partyCount]);
            }
        } else if (held == slot) {
            if (partyCount > 1) {
                // The same slot picked twice empties it, unless that hero is the last one left.
                setPartySlot(slot, -1);
            } else {
                showMessage(w.children[0], getString(TEXT_PARTY_NEEDS));
            }
        } else {
            int hero = actorList[8].findByKey(held).data;
            // Two different slots swap their heroes. When the second slot was empty, the first one
            // ends up empty.
            setPartySlot(held, at == null ? -1 : at.data);
            setPartySlot(slot, hero);
        }
        int n = 0;
        // heroOrder follows the slot list, so the party comes first in slot-list order.
        for (Entity e = actorList[8].next; e != null; e = e.next) {
            heroOrder[n++] = e.data;
        }
        partyCount = n;
        // The heroes outside the party follow it in id order. For example, hero 2 and hero 0 in
        // the slots, with 3 heroes, give heroOrder [2, 0, 1] and partyCount 2.
        for (int id = 0; id < heroes.length; id++) {
            boolean in = false;
            for (int i = 0; i < partyCount; i++) {
                in |= heroOrder[i] == id;
            }
            if (!in) {
                heroOrder[n++] = id;
            }
        }
    }

    // Puts the hero (-1: nobody) into the party slot through Entity.addValue.
    static void setPartySlot(int slot, int hero) {
        Entity e = actorList[8].findByKey(slot);
        if (e != null) {
            // The slot's whole amount is subtracted (operation 1), taking away the slot's current
            // entry.
            Entity.addValue(actorList[8], slot, 1, e.amount, 0, 0);
        }
        if (hero >= 0) {
            // A new entry for the slot is added (operation 0) with the hero id as its data.
            Entity.addValue(actorList[8], slot, 0, 1, hero, 0);
        }
    }

    // ================================================================ items, equipment and shop

    // The last items, equipment or shop window whose handler ran: one that finds another there has
    // had other windows over it, which may have refilled matchList or moved the grids' shared counter.
    static Widget lastHandled;

    static boolean regained(Widget w) {
        // True the first time this window's handler runs after another one's did, and on its first
        // run ever.
        boolean back = lastHandled != w;
        lastHandled = w;
        return back;
    }

    // Ends an items, equipment or shop window (result -1, hidden), so that a window later built in the
    // same pooled widget counts as new.
    static void closeWindow(Widget w) {
        w.result = -1;
        w.close();
        // Forgetting the window makes a new window built in the same pooled widget read as
        // regained on its first update.
        lastHandled = null;
    }

    /**
     * Shows a list in a list window from the top, or (keep) back on the entry it had selected
     * when the list still reaches it.
     */
    static void showList(Widget list, Entity head, boolean keep) {
        // Without keep, the list starts at the top.
        int old = keep ? selections[list.dataIndex] : 0;
        addListPanel(0, list, head);
        if (old > 0 && list.count > 0) {
            // The old selection is clamped into the new list. For example, selection 7 with 4
            // entries goes to 3, and followSelection scrolls to show it.
            list.scrollTo(0, Math.min(old, list.count - 1));
            followSelection(list);
        }
        // Any result or pick left from before the refill is dropped.
        list.result = 0;
        list.selectedIndex = -1;
    }

    /**
     * The grid (58) of 7, 9 and 32 ends its input after each move or pick: after a move it gets
     * input back, after a pick its entry is returned (null otherwise). A grid closed by the close
     * button or a tap on the categories leaves input with its owner.
     */
    static Entity gridPick(Widget grid) {
        // A pick returns the grid's current entry.
        Entity picked = grid.selectedIndex >= 0 ? grid.cursor : null;
        if (picked == null && (grid.result == 4 || grid.result == 5)) {
            // After a move, reset(-1) gives the grid its input back for the next step.
            grid.reset(-1);
        }
        grid.selectedIndex = -1;
        // Both are cleared, so the same move or pick is never read twice.
        grid.result = 0;
        return picked;
    }

    // The two detail boxes (14) of 7, 9 and 32 after their grid was filled: nothing for an empty one.
    static void refreshDetails(Widget w, Widget grid) {
        for (int i = 0; i < w.childCount; i++) {
            Widget box = w.children[i];
            if (box.type != 14) {
                continue;
            }
            // Each box is first cleared to no entry and no text, and only a grid with an entry
            // fills it again.
            box.params[1] = -1;
            box.params[5] = 0;
            box.setText(0);
            if (grid.cursor != null) {
                updateDetailBox(box);
            }
        }
    }

    // The category tabs of 7, 9, 11, 32 and the shop: one button each, the selected one marked.
    static void drawTabs(Graphics g, Widget w, int n, int x, int y, int dx, int dy, int bw, int bh) {
        for (int i = 0; i < n; i++) {
            // Tab i's label is the category string followed by i + 1. The selected tab is lit.
            drawButton(g, getString(TEXT_CATEGORY) + " " + (i + 1), x + i * dx, y + i * dy, bw, bh, selections[w.dataIndex] == i);
        }
    }

    // 7 items: the categories on the left; the grid and detail boxes draw themselves.
    static void drawItems(Graphics g, Widget w) {
        drawTabs(g, w, w.count, w.bounds[0] + 10, w.bounds[1] + 30, 0, 25, 64, 24);
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds, w.bounds[0] + 10, w.bounds[1] + 8, 0xffffff);
        drawCloseButton(g);
    }

    // 52 stats rows: the hero an item was used on, hp before and after.
    static void drawStatusRows(Graphics g, Widget w) {
        Hero h = heroes[w.params[0]];
        int x = w.bounds[0] + 10;
        int y = w.bounds[1] + 10;
        drawLabel(g, getString(TEXT_LEVEL) + " " + h.level, x, y, 0);
        // params[1] is the hp before the item and the hero's hp now comes after it.
        drawLabel(g, getString(TEXT_HP) + " " + w.params[1] + " > " + h.hp + "/" + h.maxHp, x, y + 20, 0);
        drawLabel(g, getString(TEXT_ATTACK) + " " + h.attack, x, y + 40, 0);
        drawLabel(g, getString(TEXT_DEFENSE) + " " + h.defense, x, y + 60, 0);
        drawLabel(g, getString(TEXT_WEAPON) + " " + (h.weapon < 0 ? "-" : getString(DETAIL_BASE[6] + h.weapon)), x, y + 80, 0);
        drawLabel(g, getString(TEXT_ARMOR) + " " + (h.armor < 0 ? "-" : getString(DETAIL_BASE[6] + h.armor)), x, y + 100, 0);
    }

    // 9 collection: the five codes on the left; the grid and detail boxes draw themselves.
    static void drawCodePanel(Graphics g, Widget w) {
        // The five codes are drawn at a fixed place that does not depend on the window's rect.
        drawTabs(g, w, w.count, 180 - 3, 50 + 21, 0, 26, 70, 24);
        drawCloseButton(g);
    }

    // 11 equipment: the two tabs, the leader's stats, the rows with the worn pieces marked.
    static void drawEquipment(Graphics g, Widget w) {
        Widget list = w.children[0];
        // The party's leader is heroOrder[0].
        Hero h = heroes[heroOrder[0]];
        for (int i = 0; i < w.count; i++) {
            // The two tabs are the weapon and armour strings, which lie next to each other.
            drawButton(g, getString(TEXT_WEAPON + i), w.bounds[0] + 35 + i * 100, w.bounds[1] + 25, 96, 32, selections[w.dataIndex] == i);
        }
        drawLabel(g, getString(TEXT_ATTACK) + " " + h.attack + "  " + getString(TEXT_DEFENSE) + " " + h.defense, w.bounds[0] + 22, w.bounds[1] + 5, 0xffffff);
        drawRows(g, list, 202, 117, 180, 22, DETAIL_BASE[6]);
        Entity e = list.scrollCursor;
        for (int r = 0; r < list.visibleRows && e != null; r++, e = e.next) {
            // A row is marked "E" when its key is the leader's armour (data 1) or weapon.
            if (e.key == (e.data == 1 ? h.armor : h.weapon)) {
                drawLabel(g, "E", 388, 121 + r * 22, 0xffe070);
            }
        }
        drawCloseButton(g);
    }

    // 4 matching: a row per card (named by its recipe), with what its recipe takes.
    static void drawMatching(Graphics g, Widget w) {
        drawRows(g, w, w.bounds[0] + 22, w.bounds[1] + 40, 80, 43, DETAIL_BASE[7]);
        Entity e = w.scrollCursor;
        for (int r = 0; r < w.visibleRows && e != null; r++, e = e.next) {
            // Each card row looks up its recipe by the card's key, and shows the material and how
            // many are had over how many it takes.
            Entity recipe = actorList[7].findByKey(e.key);
            if (recipe != null) {
                Entity have = actorList[3].findByKey(recipe.data);
                drawLabel(g, getString(DETAIL_BASE[3] + recipe.data) + " " + (have == null ? 0 : have.amount) + "/" + recipe.data2,
                        w.bounds[0] + 110, w.bounds[1] + 50 + r * 43, 0xffffff);
            }
        }
        drawCloseButton(g);
    }

    // 32: the two tabs over the material grid.
    static void drawMaterials(Graphics g, Widget w) {
        drawTabs(g, w, w.count, w.bounds[0] + 30, w.bounds[1] + 23, 115, 0, 113, 30);
        // The card being made is params[0], named from the recipe names.
        drawLabel(g, getString(DETAIL_BASE[7] + w.params[0]), w.bounds[0] + 10, w.bounds[1] + 6, 0xffffff);
        drawCloseButton(g);
    }

    // 33 count chooser: the material, the count of its maximum, the step buttons, yes and no.
    static void drawCountChooser(Graphics g, Widget w) {
        int x = w.bounds[0];
        int y = w.bounds[1];
        // The count chosen, from 1, over the most the materials allow.
        drawLabel(g, (selections[w.dataIndex] + 1) + "/" + w.count, x + 10, y + 30, 0);
        drawButton(g, "+", x + 50, y + 15, 80, 20, false);
        drawButton(g, "-", x + 50, y + 45, 80, 20, false);
        // Yes and no fill the two halves under the header.
        drawButton(g, getString(TEXT_YES), x + 4, y + headerHeight + 4, (w.bounds[2] >> 1) - 8, w.bounds[3] - headerHeight - 8, true);
        drawButton(g, getString(TEXT_NO), x + (w.bounds[2] >> 1) + 4, y + headerHeight + 4, (w.bounds[2] >> 1) - 8, w.bounds[3] - headerHeight - 8, false);
    }

    // 26 recipes: a row each; the detail box draws itself.
    static void drawRecipes(Graphics g, Widget w) {
        drawRows(g, w, w.bounds[0] + 10, w.bounds[1] + 35, 260, 30, DETAIL_BASE[7]);
        drawCloseButton(g);
    }

    // 37: the entries of the list in focus, the selected one's entry text above them.
    static void drawFocusList(Graphics g, Widget w) {
        Widget list = w.children[0];
        if (list.cursor != null) {
            // The selected entry's name is drawn from DETAIL_BASE[8].
            drawLabel(g, getString(DETAIL_BASE[8] + list.cursor.key), w.bounds[0] + 17, w.bounds[1] + 8, 0xffffff);
        }
        // The rows are named from the focus list's own names.
        drawRows(g, list, w.bounds[0] + 17, w.bounds[1] + 30, 180, 33, DETAIL_BASE[focusList]);
        drawCloseButton(g);
    }

    // 38: the collection units' grid and box draw themselves; the count above them.
    static void drawCollectionUnits(Graphics g, Widget w) {
        drawLabel(g, "x" + w.children[0].count, w.bounds[0] + 10, w.bounds[1] + 6, 0xffffff);
        drawCloseButton(g);
    }

    // 3 shop: the four category tabs and the funds; the list (28) and its box (29) draw themselves.
    static void drawShop(Graphics g, Widget w) {
        drawTabs(g, w, w.count, w.bounds[0] + 8, w.bounds[1] + 8, 67, 0, 64, 26);
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds, w.bounds[0] + 12, w.bounds[1] + 200, 0xffffff);
        drawCloseButton(g);
    }

    // 28 goods: a row each, and the selected entry's text beside them. Its builder gives it no
    // rect: the shop places it on its first frame.
    static void drawGoods(Graphics g, Widget w) {
        if (w.bounds == null) {
            return;
        }
        // Goods rows are named from string 670 onward and drawn at the SHOP_ROW pitch.
        drawRows(g, w, w.bounds[0], w.bounds[1], w.bounds[2], SHOP_ROW, 670);
        if (w.cursor != null) {
            g.setClip(0, 0, 640, 360);
            drawLabel(g, getString(DETAIL_BASE[9] + w.cursor.key), w.bounds[0] + w.bounds[2] + 8, w.bounds[1] + 4, 0xffffff);
        }
    }

    // 29: the selected goods' icon, name and price (params from copySelection).
    static void drawGoodsBox(Graphics g, Widget w) {
        if (w.params[0] < 0) {
            return;
        }
        // No entry (-1) draws nothing. Otherwise the icon's colour comes from the key, as in the
        // other boxes.
        g.setColor(0x406080 + (w.params[0] * 0x1f3d) % 0x7f7f7f);
        g.fillRect(w.bounds[0] + 6, w.bounds[1] + 6, 36, 36);
        drawText(g, w.textHandle, w.bounds[0] + 48, w.bounds[1] + 6);
        drawLabel(g, getString(TEXT_PRICE) + " " + w.params[3], w.bounds[0] + 48 + 110, w.bounds[1] + 28, 0);
    }

    // 30 purchase: the goods, price and funds before and after, then yes or no.
    static void drawPurchase(Graphics g, Widget w) {
        int x = w.bounds[0] + 20;
        int y = w.bounds[1] + 40;
        drawLabel(g, getString(670 + w.params[0]), x, y, 0);
        drawLabel(g, getString(TEXT_PRICE) + " " + w.params[3], x, y + 30, 0);
        // The funds after buying are shown in red when they would go below 0.
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds + " > " + (funds - w.params[3]), x, y + 60, funds < w.params[3] ? 0xc02020 : 0);
        drawButton(g, getString(TEXT_YES), 190, 250, 120, 36, true);
        drawButton(g, getString(TEXT_NO), 330, 250, 120, 36, false);
    }

    // 31: what was bought, how many are had now, and the funds left.
    static void drawBought(Graphics g, Widget w) {
        int x = w.bounds[0] + 10;
        int y = w.bounds[1] + 15;
        // The list the goods went into follows from their category (params[2]).
        Entity had = actorList[shopList(w.params[2])].findByKey(w.params[0]);
        drawLabel(g, getString(670 + w.params[0]) + " +1", x, y, 0);
        drawLabel(g, "x" + (had == null ? 0 : had.amount), x, y + 30, 0);
        drawLabel(g, getString(TEXT_FUNDS) + " " + funds, x, y + 60, 0);
    }

    /**
     * 7 items: steps the categories (data 0..2 of actorList[0]); a pick gives input to the grid;
     * an item picked there opens the party (5) as the hero chooser, and once it closed with a
     * hero the item heals that hero, leaves the list and the stats rows (52) show the result.
     * An item that would change nothing is refused with a message.
     */
    static void updateItems(Widget w) {
        Widget grid = w.children[2];
        applyKeys(w);
        // Refilled when regained, or when result 4 or more reports a tab step.
        if (regained(w) || w.result >= 4) {
            fillMatchList(0, selections[w.dataIndex]);
            // The selection is kept only when regained. A new category starts at the top.
            showList(grid, matchList, w.result < 4);
            refreshDetails(w, grid);
        }
        // params[1] is 1 while an item waits for its hero. Once the chooser (child 3) has hidden,
        // the item is used on chosenHero, and a cancelled chooser's -1 uses nothing.
        if (w.params[1] == 1 && !w.children[3].visible) {
            useItem(w, chosenHero);
            chosenHero = -1;
            w.params[1] = 0;
        } else if (w.result == -1) {
            closeWindow(w);
        } else if (w.selectedIndex >= 0 && grid.count > 0) {
            // A pick on the categories hands input to the grid, but only when the grid has
            // entries.
            grid.reset(-1);
        } else {
            Entity item = gridPick(grid);
            if (item != null) {
                // The item waits in params[0] for the chooser's hero.
                w.params[0] = item.key;
                w.params[1] = 1;
                chosenHero = -1;
                w.children[3].reset(-1);
            }
        }
    }

    static void useItem(Widget w, int id) {
        Entity item = actorList[0].findByKey(w.params[0]);
        if (id < 0 || item == null) {
            return;
        }
        Hero h = heroes[id];
        // An item is refused on a hero at full hp, and an item with no heal is refused always.
        if (h.hp >= h.maxHp || item.data2 <= 0) {
            showMessage(w.children[4], getString(TEXT_CANNOT));
            return;
        }
        Widget stats = w.children[5];
        stats.params[0] = id;
        stats.params[1] = h.hp;
        // The heal stops at max hp. For example, hp 20 of 50 with a heal of 40 gives 50.
        h.hp = Math.min(h.maxHp, h.hp + item.data2);
        // One item is taken from the real list (operation 1). The grid's copies are then refilled
        // with the selection kept.
        Entity.addValue(actorList[0], item.key, 1, 1, 0, 0);
        fillMatchList(0, selections[w.dataIndex]);
        showList(w.children[2], matchList, true);
        // The stats rows (child 5) show the hp before, kept in params[1], and the hp now.
        stats.reset(-1);
    }

    // 52: a tap or key closes the stats rows.
    static void updateStatsRows(Widget w) {
        // Called only to note that this window ran, so the items window refills when it gets input
        // back.
        regained(w);
        if (Widget.mouseX >= 0 || keyStates != 0) {
            w.close();
        }
    }

    /**
     * 9 collection by code: steps the five codes (lists rowCodes), each filling the grid and
     * naming the detail boxes' texts; a picked entry opens its detail view: the matching (4) for
     * the upgrade materials, else the list view (37) over that list.
     */
    static void updateCollection(Widget w) {
        Widget grid = w.children[2];
        applyKeys(w);
        // rowCodes maps the selected code to the list shown.
        int code = rowCodes[selections[w.dataIndex]];
        if (regained(w) || w.result >= 4) {
            // The overloaded addListPanel fills matchList from actorList[code].
            addListPanel(code, grid, -1);
            // The detail boxes (children 0 and 1) name their texts from this code.
            w.children[0].params[0] = code;
            w.children[1].params[0] = code;
            refreshDetails(w, grid);
            grid.result = 0;
            grid.selectedIndex = -1;
        } else if (w.result == -1) {
            closeWindow(w);
        } else if (w.selectedIndex >= 0 && grid.count > 0) {
            grid.reset(-1);
        } else if (gridPick(grid) != null) {
            // Code 3, the upgrade materials, opens the matching (4). Every other code opens the
            // list view (37) over its list.
            if (code == 3) {
                openWindow(4);
            } else {
                focusList = code;
                // The list view opens on the entry picked (updateFocusList keeps its row).
                selections[openWindow(37).children[0].dataIndex] = selections[grid.dataIndex];
            }
        }
    }

    /**
     * 11 equipment: two tabs (weapons, armour) filter actorList[6] into the three-row list; a
     * picked piece is put on the party's leader, or taken off when the leader wears it, and
     * attack or defense change by its bonus. Picking the open tab again opens the collection (9).
     */
    static void updateEquipment(Widget w) {
        Widget list = w.children[0];
        // Keys on the list's own masks go to the list, and all other keys to the tabs.
        applyKeys((keyStates & (list.keyMasks[0] | list.keyMasks[1])) != 0 ? list : w);
        if (regained(w) || w.result >= 4) {
            fillMatchList(6, selections[w.dataIndex]);
            showList(list, matchList, w.result < 4);
            // An empty category clears the detail box (child 1).
            if (list.cursor == null) {
                w.children[1].params[1] = -1;
                w.children[1].setText(0);
            }
        } else if (w.result == -1) {
            closeWindow(w);
        } else if (w.selectedIndex >= 0) {
            // A pick on the tabs opens the collection.
            openWindow(9);
        } else if (list.selectedIndex >= 0 && list.cursor != null) {
            equip(heroes[heroOrder[0]], list.cursor);
            list.selectedIndex = -1;
        }
    }

    static void equip(Hero h, Entity piece) {
        boolean armor = piece.data == 1;
        int worn = armor ? h.armor : h.weapon;
        // The piece worn in that place comes off first, taking its bonus back.
        if (worn >= 0) {
            Entity old = actorList[6].findByKey(worn);
            int bonus = old == null ? 0 : old.data2;
            if (armor) {
                h.defense -= bonus;
                h.armor = -1;
            } else {
                h.attack -= bonus;
                h.weapon = -1;
            }
        }
        // A different piece goes on. The same piece picked again stays off. For example, attack 13
        // wearing weapon 4 (bonus 3) and picking weapon 7 (bonus 5) gives 10 and then 15. Picking
        // 4 again gives 10 and no weapon.
        if (worn != piece.key) {
            if (armor) {
                h.defense += piece.data2;
                h.armor = piece.key;
            } else {
                h.attack += piece.data2;
                h.weapon = piece.key;
            }
        }
    }

    /**
     * Makes n of card r by its recipe (actorList[7] key r): takes n times the recipe's count of
     * its material (actorList[3] key data) and adds n to the card (actorList[12]). False, with
     * nothing changed, when the materials are short.
     */
    static boolean combine(int r, int n) {
        Entity recipe = actorList[7].findByKey(r);
        Entity material = recipe == null ? null : actorList[3].findByKey(recipe.data);
        // Short materials change nothing. For example, 10 of a material with a recipe count of 3
        // allow n up to 3, and n 4 would need 12.
        if (material == null || n < 1 || material.amount < n * recipe.data2) {
            return false;
        }
        Entity.addValue(actorList[3], recipe.data, 1, n * recipe.data2, 0, 0);
        // The cards go to actorList[12] with operation 0, which adds.
        Entity.addValue(actorList[12], r, 0, n, 0, 0);
        return true;
    }

    // 4 matching: the cards of actorList[12] through matchList; a picked card opens 32 for it.
    static void updateMatching(Widget w) {
        applyKeys(w);
        if (regained(w)) {
            w.count = fillMatchList(12, -1);
            // Every card gets a row, with no scrolling.
            w.visibleRows = w.count;
            w.cursor = matchList.next;
            w.scrollCursor = w.cursor;
            selections[w.dataIndex] = 0;
        }
        if (w.result == -1) {
            closeWindow(w);
        } else if (w.selectedIndex >= 0 && w.cursor != null) {
            Widget panel = w.children[0];
            panel.params[0] = w.cursor.key;
            selections[panel.dataIndex] = 0;
            // The material grid (the panel's child 0) shows the whole material list from the top.
            showList(panel.children[0], actorList[3], false);
            refreshDetails(panel, panel.children[0]);
            panel.reset(-1);
        }
    }

    /**
     * 32: tab 0 is the grid of upgrade materials, tab 1 the recipes (26). A picked material that
     * the card's recipe takes opens the count chooser (33) up to as many as the materials make;
     * any other is refused with a message.
     */
    static void updateMaterials(Widget w) {
        Widget grid = w.children[0];
        applyKeys(w);
        if (regained(w)) {
            // The grid shows the real list, not a copy, so amounts spent by combine show at once.
            showList(grid, actorList[3], true);
        }
        if (w.result == -1) {
            closeWindow(w);
        } else if (w.result >= 4) {
            // Tab 1 opens the recipes, and the selection goes back to tab 0 for the return.
            selections[w.dataIndex] = 0;
            openWindow(26);
        } else if (w.selectedIndex >= 0 && grid.count > 0) {
            grid.reset(-1);
        } else {
            Entity material = gridPick(grid);
            Entity recipe = actorList[7].findByKey(w.params[0]);
            if (material == null) {
                return;
            }
            // The most cards the material makes, by whole division. For example, 10 with a count
            // of 3 gives 3. The wrong material or a missing recipe gives 0.
            int most = recipe == null || recipe.data != material.key ? 0 : material.amount / recipe.data2;
            if (most == 0) {
                showMessage(w.children[4], getString(TEXT_CANNOT));
            } else {
                Widget chooser = w.children[3];
                // The chooser counts from 1 to most.
                chooser.count = most;
                selections[chooser.dataIndex] = 0;
                chooser.reset(-1);
            }
        }
    }

    // 33: the step buttons choose the count; yes makes that many cards (combine), no cancels.
    static void updateCountChooser(Widget w) {
        regained(w);
        applyKeys(w);
        if (w.result == -1) {
            closeWindow(w);
        } else if (w.selectedIndex >= 0) {
            // The selection counts from 0, so the count is one more.
            int n = selections[w.dataIndex] + 1;
            // The count never exceeds what the materials make, so combine succeeds. The parent's
            // params[0] is the card.
            combine(w.parent.params[0], n);
            w.close();
            showMessage(w.parent.children[4], getString(DETAIL_BASE[7] + w.parent.params[0]) + " +" + n);
        }
    }

    // 26 recipes (actorList[7] through matchList, filtered by style): a picked recipe makes one.
    static void updateRecipes(Widget w) {
        applyKeys(w);
        if (regained(w)) {
            // The window's style filters the recipes by their data.
            w.visibleRows = w.count = fillMatchList(7, w.style);
            showList(w, matchList, true);
        }
        if (w.result == -1) {
            closeWindow(w);
        } else if (w.selectedIndex >= 0 && w.cursor != null) {
            int r = w.cursor.key;
            // One card per pick, or the refusal when the materials are short.
            showMessage(w.children[1], combine(r, 1) ? getString(DETAIL_BASE[7] + r) + " +1" : getString(TEXT_CANNOT));
        }
    }

    // 37: the list (a popup) moves and picks; a pick opens the collection units' grid (38).
    static void updateFocusList(Widget w) {
        Widget list = w.children[0];
        // The list takes the keys, and then closing and picking are read from it.
        applyKeys(list);
        if (regained(w)) {
            // Shows the real focus list, keeping the selection that updateCollection set for it.
            showList(list, actorList[focusList], true);
        }
        if (list.result == -1) {
            closeWindow(w);
        } else if (list.selectedIndex >= 0) {
            list.selectedIndex = -1;
            openWindow(38);
        }
    }

    // 38: the grid (a popup) moves and picks; a picked unit's description shows in 57.
    static void updateCollectionUnits(Widget w) {
        Widget grid = w.children[0];
        if (regained(w)) {
            // The units' grid shows actorList[5], the collection units.
            showList(grid, actorList[5], true);
        }
        if (grid.result == -1) {
            closeWindow(w);
        } else if (grid.selectedIndex >= 0 && grid.cursor != null) {
            showMessage(w.children[2], getString(DETAIL_BASE[1] + grid.cursor.key));
        }
        // Cleared every frame, so a pick shows its message once.
        grid.selectedIndex = -1;
    }

    // The list a goods category adds to: categories 0-2 are the item categories of actorList[0],
    // 3 the upgrade materials.
    static int shopList(int category) {
        return category == 3 ? 3 : 0;
    }

    /**
     * 3 shop: the tabs step the four categories of actorList[9] (through matchList), the rows of
     * 28 select, the selected row again (or select) opens the purchase (30).
     */
    static void updateShop(Widget w) {
        Widget list = w.children[0];
        // Keys on the tabs' masks step the categories, and all others go to the goods list.
        applyKeys((keyStates & (w.keyMasks[0] | w.keyMasks[1])) != 0 ? w : list);
        int cur = selections[list.dataIndex];
        for (int i = 0; i < w.count; i++) {
            // The same tab rects that drawShop draws: 67 apart, 64 by 26.
            if (Widget.containsMouse(w.bounds[0] + 8 + i * 67, w.bounds[1] + 8, 64, 26)) {
                w.scrollTo(selections[w.dataIndex], i);
            }
        }
        for (int r = 0; r < list.visibleRows; r++) {
            int index = list.scrollOffset + r;
            // Only rows that hold an entry react. A tap on the selected row picks it, and a tap on
            // another row selects it. For example, with offset 2, row 1 is entry 3.
            if (Widget.containsMouse(SHOP_X, SHOP_Y + r * SHOP_ROW, 150, SHOP_ROW) && index < list.count) {
                if (index == cur) {
                    list.selectedIndex = cur;
                } else {
                    list.scrollTo(cur, index);
                }
            }
        }
        // The shop hit-tests the common close button itself.
        if (Widget.containsMouse(460, 276, 80, 40)) {
            w.result = -1;
        }
        if (regained(w) || w.result >= 4) {
            // The goods list is placed here on the shop's first frame, because its builder gives
            // it no rect.
            list.setRect(SHOP_X, SHOP_Y, 150, SHOP_ROW * list.visibleRows);
            list.visible = true;
            // The shop's categories index the goods list (9) by data.
            fillMatchList(9, selections[w.dataIndex]);
            showList(list, matchList, w.result < 4);
        } else if (w.result == -1) {
            closeWindow(w);
        } else if (list.selectedIndex >= 0 && list.cursor != null) {
            Widget buy = w.children[3];
            // The purchase (child 3) takes the goods' key, amount, category and price.
            copySelection(list, buy);
            buy.reset(-1);
        }
        // Cleared every frame, so a pick opens the purchase once.
        list.selectedIndex = -1;
    }

    // 29: follows the list's selection, its name and params (copySelection).
    static void updateGoodsBox(Widget w) {
        Entity e = w.parent.children[0].cursor;
        if (e == null) {
            w.params[0] = -1;
        } else if (e.key != w.params[0]) {
            w.setText(layoutText(getString(670 + e.key), 204, 1));
            copySelection(w.parent.children[0], w);
        }
    }

    /**
     * 30: yes buys one: the price leaves the funds and the goods go into their list (31 tells
     * it), or the message box says the funds are short; no cancels.
     */
    static void updatePurchase(Widget w) {
        regained(w);
        Widget shop = w.parent;
        // The yes rect is the one that drawPurchase draws.
        if (Widget.containsMouse(190, 250, 120, 36)) {
            w.close();
            // Short funds buy nothing, and the shop's message box (child 2) says so.
            if (funds < w.params[3]) {
                showMessage(shop.children[2], getString(TEXT_NO_FUNDS));
            } else {
                funds -= w.params[3];
                int list = shopList(w.params[2]);
                Entity had = actorList[list].findByKey(w.params[0]);
                // One unit goes in with the category as its data. A new entry's data2 is the heal
                // from the start list, and an existing entry keeps its own.
                Entity.addValue(actorList[list], w.params[0], 0, 1, w.params[2], had == null ? itemPower(w.params[0]) : had.data2);
                copySelection(shop.children[0], shop.children[4]);
                // The bought box (child 4) shows what was bought and how many are had now.
                shop.children[4].reset(-1);
            }
        } else if (Widget.containsMouse(330, 250, 120, 36)) {
            w.close();
        }
    }

    // What an item key heals (data2) as the game's start list gives it; 0 for one it lacks.
    static int itemPower(int key) {
        for (int i = 0; i < START_LIST.length; i++) {
            // Only item rows (list 0) match. Their fifth value is the heal.
            if (START_LIST[i][0] == 0 && START_LIST[i][1] == key) {
                return START_LIST[i][4];
            }
        }
        return 0;
    }

    // 31: a tap or key closes it.
    static void closeWidgetOnInput(Widget w) {
        regained(w);
        if (Widget.mouseX >= 0 || keyStates != 0) {
            w.close();
        }
    }

    // The selected entry of a list window into a box's params: key, amount, data, data2.
    static void copySelection(Widget from, Widget to) {
        Entity e = from.cursor;
        // An empty selection gives key -1, which the boxes treat as nothing to show.
        to.params[0] = e == null ? -1 : e.key;
        to.params[1] = e == null ? 0 : e.amount;
        to.params[2] = e == null ? 0 : e.data;
        to.params[3] = e == null ? 0 : e.data2;
    }

    // ================================================================ system menu

    // The settings toggle: whether the main menu shows the idle panel (50) after ten idle seconds.
    static boolean idleScreen = true;
    // The loop's wait per frame in ms, set by the speed choice (65).
    static int frameTime = FRAME_TIMES[0];

    // What a row's option stands at: the idle screen yes or no, the speed's label; else nothing.
    static String optionText(int row) {
        // The settings row shows yes or no, the speed row its label. Other rows show nothing.
        if (row == ROW_SETTINGS) {
            return " " + getString(idleScreen ? TEXT_YES : TEXT_NO);
        }
        // Any frameTime other than FRAME_TIMES[1] reads as the first label.
        return row == ROW_SPEED ? " " + SPEED_LABELS[frameTime == FRAME_TIMES[1] ? 1 : 0] : "";
    }

    // 2 system menu: its six rows from the strings table on the row buttons, the options' states.
    static void drawSystemMenu(Graphics g, Widget w) {
        drawLabel(g, getString(TEXT_MENU + 5), w.bounds[0] + 12, w.bounds[1] + 6, 0xffffff);
        for (int i = 0; i < w.count; i++) {
            // Rows are 35 apart, each with its option's state after the label.
            drawButton(g, getString(TEXT_SYSTEM + i) + optionText(i), w.bounds[0] + 10,
                    w.bounds[1] + 25 + i * 35, w.bounds[2] - 20, 29, i == selections[w.dataIndex]);
        }
        drawCloseButton(g);
    }

    /**
     * 2: a picked row opens its window (SYSTEM_TYPES); the new game row asks (56) and on yes
     * starts the game again from the splash; the speed choice reports through the message box
     * (57); close returns to the main menu.
     */
    static void updateSystemMenu(Widget w) {
        applyKeys(w);
        // The answer is read before anything else, so a yes starts the new game in the frame it is
        // read.
        if (answerOf(w.children[1]) == 0) {
            // load() releases every window, this one too: nothing may touch w after it.
            load();
        } else if (w.result == -1) {
            w.close();
        } else if (w.selectedIndex >= 0) {
            int type = SYSTEM_TYPES[w.selectedIndex];
            // A type below 0 marks the new-game row, which asks first.
            if (type < 0) {
                ask(w.children[1], getString(TEXT_SYSTEM + w.selectedIndex) + "?");
            } else if (type == 65) {
                Widget choice = openWindow(65, 200, 130, 240, 80);
                // The choice starts on the speed in use.
                selections[choice.dataIndex] = frameTime == FRAME_TIMES[1] ? 1 : 0;
            } else {
                Widget opened = openWindow(type);
                if (type == 42) {
                    // The exit's keys start on "no".
                    opened.count = 1;
                }
            }
        }
    }

    // 47 settings: the idle screen option as a two-position switch (yes, no), the current one lit.
    static void drawSettings(Graphics g, Widget w) {
        int x = w.bounds[0] + 71;
        int y = w.bounds[1] + 59;
        drawLabel(g, getString(TEXT_SYSTEM + ROW_SETTINGS), w.bounds[0] + 12, w.bounds[1] + 20, 0xffffff);
        drawButton(g, getString(TEXT_YES), x, y, 75, 35, idleScreen);
        drawButton(g, getString(TEXT_NO), x + 75, y, 80, 35, !idleScreen);
        drawCloseButton(g);
    }

    // 47: both halves of the switch pick its one row (the builder gives both index 0): a pick flips it.
    static void toggleOption(Widget w) {
        applyKeys(w);
        if (w.result == -1) {
            w.close();
        } else if (w.selectedIndex == 0) {
            // Each pick flips the option. drawSettings lights the half that matches it.
            idleScreen = !idleScreen;
        }
    }

    // 48 help: the strings from its style up to the next text block, each wrapped to the width.
    static void drawHelp(Graphics g, Widget w) {
        int end = w.style;
        // The end is the lowest TEXT_BLOCKS entry above the style, found by walking down from the
        // top while entries stay above it. For example, blocks {100, 120, 150} with style 120 draw
        // strings 120 to 149. With no entry above it, the end equals the style and nothing is
        // drawn.
        for (int i = TEXT_BLOCKS.length - 1; i >= 0 && TEXT_BLOCKS[i] > w.style; i--) {
            end = TEXT_BLOCKS[i];
        }
        int y = w.bounds[1] + 10;
        for (int i = w.style; i < end; i++) {
            // wrap is used directly, so help text takes no ring slots.
            String[] lines = wrap(getString(i), w.bounds[2] - 24);
            for (int j = 0; j < lines.length; j++, y += Font.getDefaultFont().getHeight()) {
                drawLabel(g, lines[j], w.bounds[0] + 12, y, 0);
            }
        }
        drawCloseButton(g);
    }

    // 49 about: drawn like help, from its own style.
    static void drawAbout(Graphics g, Widget w) {
        drawHelp(g, w);
    }

    // 48 has no layout, so Widget.update hit-tests nothing: it checks its close button itself.
    static void checkBackButton(Widget w) {
        // The window's first modal is taken as its close button.
        int[] b = w.modals[0].bounds;
        if (Widget.containsMouse(b[0], b[1], b[2], b[3])) {
            w.result = -1;
        }
        updateTextScreen(w);
    }

    // 49 (and 48): the close button, or the fire or right soft key, closes the text.
    static void updateTextScreen(Widget w) {
        // Fire or the right soft key also close the text.
        if (w.result == -1 || (keyStates & (KEY_FIRE | KEY_SOFT_RIGHT)) != 0) {
            w.result = -1;
            w.close();
        }
    }

    // 65 speed choice: the row's title over two halves, normal and fast, the selection lit.
    static void drawSpeedChoice(Graphics g, Widget w) {
        int half = w.bounds[2] >> 1;
        drawLabel(g, getString(TEXT_SYSTEM + ROW_SPEED), w.bounds[0] + 10, w.bounds[1] + 8, 0);
        for (int i = 0; i < w.count; i++) {
            // One button per half, the selected speed lit.
            drawButton(g, SPEED_LABELS[i], w.bounds[0] + half * i + 6, w.bounds[1] + 30, half - 12,
                    w.bounds[3] - 38, i == selections[w.dataIndex]);
        }
    }

    // 65: a picked half sets the loop's frame time and closes; the system menu below reports it.
    static void updateSpeedChoice(Widget w) {
        applyKeys(w);
        if (w.selectedIndex >= 0) {
            // The loop in run() uses the new frame time from the next frame on.
            frameTime = FRAME_TIMES[w.selectedIndex];
            w.result = -1;
            w.close();
            // The window under the choice, which is still on the stack after close because frame()
            // pops it later.
            Widget menu = windows[windowCount - 2];
            // Only the system menu gets the report, through its message box (child 2).
            if (menu.type == 2) {
                showMessage(menu.children[2], getString(TEXT_SYSTEM + ROW_SPEED) + optionText(ROW_SPEED));
            }
        }
    }

    // 42 exit: the question over yes and no side by side; count is the key selection.
    static void drawExit(Graphics g, Widget w) {
        int half = w.bounds[2] >> 1;
        int y = w.bounds[1] + w.bounds[3] - 44;
        drawLabel(g, getString(TEXT_SYSTEM + ROW_EXIT) + "?", w.bounds[0] + 12, w.bounds[1] + 14, 0);
        // count 0 lights yes and count 1 lights no.
        drawButton(g, getString(TEXT_YES), w.bounds[0] + 6, y, half - 12, 36, w.count == 0);
        drawButton(g, getString(TEXT_NO), w.bounds[0] + half + 6, y, half - 12, 36, w.count == 1);
    }

    /**
     * 42 has no layout, so it reads the touch and keys itself (left, right, fire). Yes ends the
     * MIDlet through its host: destroy calls notifyDestroyed(), and the host finishes the
     * activity. Both answers close the panel, so with no host the game goes on.
     */
    static void handleExitPress(Widget w) {
        // Splits the 42-pixel strip at the bottom at the window's middle. A tap on the left half
        // gives 0, shifted to pick 0 (yes), and the right half gives 2, shifted to 1 (no).
        int hit = hitTestX(w.bounds[0] + (w.bounds[2] >> 1), w.bounds[0], w.bounds[1] + w.bounds[3] - 46,
                w.bounds[2], 42);
        // Without a tap, fire picks whichever answer count marks.
        int pick = hit >= 0 ? hit >> 1 : (keyStates & KEY_FIRE) != 0 ? w.count : -1;
        if ((keyStates & (KEY_LEFT | KEY_RIGHT)) != 0) {
            // Left marks yes and right marks no, for a later fire.
            w.count = (keyStates & KEY_LEFT) != 0 ? 0 : 1;
        }
        // Without an instance, yes only closes the panel, as no does.
        if (pick == 0 && IMARPG24.instance != null) {
            IMARPG24.instance.destroyApp(true);
        }
        if (pick >= 0) {
            w.result = -1;
            w.close();
        }
    }
}

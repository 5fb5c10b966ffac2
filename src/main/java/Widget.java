/*
 * Keeps a fixed pool of reusable window objects that make up the game's menus. A builder fills a
 * window with child windows, pop-ups and invisible hit buttons, and per-frame calls turn pointer
 * or key input into a selection and a result code. Windows leave a 128-slot stack through acquire
 * and go back through release, which also returns children, the next chain and modals. Each frame,
 * updateFrame either passes the frame to the focused child or runs update, the type's GameCanvas
 * handler and the pop-ups in that order; paint draws the frame, the type's content, the next
 * window and the visible children. Each list's current selection lives in GameCanvas.selections at
 * the slot named by dataIndex, and result codes 4, 5, 6 and -1 report a move back, a move forward,
 * a wrap and a close.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Pooled UI window: each type builds its own children and dispatches drawing and input.
public class Widget implements Updatable {
    /**
     * Shared sprite that paintFrame measures and draws edge and corner pieces from. playEffect
     * advances it and setupCenteredSprite positions it. It has to be set through setSurface before
     * any window with a non-negative decor sprite is painted or laid out in mode 1.
     */
    static Sprite surface;
    /**
     * Number of windows created by initPool. Every builder, child, pop-up and button takes from
     * this one stack, so a whole open menu tree must fit in 128 objects.
     */
    static final int POOL_SIZE = 128;
    static final int MAX_LAYERS = 3;
    /**
     * When set, the next updateFrame run by a window that handles its own input clears this flag
     * along with the flagSkipUpdate and flagCloseOnExit statics.
     */
    static boolean pendingReset = false;
    /**
     * Action code read by applyAction: 0 adds delay, 1 jumps the selection, 2 and 3 raise the
     * static flags, 4 zeroes the selection, 5 sets mode and 6 flips toggled. -1 and any other
     * value do nothing.
     */
    static int actionType = -1;
    /**
     * Argument for actionType: a tick count, a target index, a mode value or a pop-up slot,
     * depending on the action.
     */
    static int actionArg = -1;
    static boolean flagSkipUpdate = false;
    /**
     * update copies this into handled in modes 1 and 2, so while it is set every such update ends
     * in the close or startMove branch.
     */
    static boolean flagCloseOnExit = false;
    /**
     * Ticks update still waits in modes 1 and 2. Each call there takes one off and returns before
     * navigation, the timer check and the pick copy.
     */
    static int delayTicks = 0;
    /**
     * Stack of free windows. poolTop is the index of the topmost free entry, so POOL_SIZE - 1
     * means all windows are free and -1 means none are. acquire pops and release pushes.
     */
    private static Widget[] pool = null;
    static int poolTop = 0;
    /**
     * Input mode shared by every window. 0 routes update through handleTouch, 1 and 2 route it
     * through GameCanvas.selectNextTarget, and any non-zero value makes finish drop the pop-up
     * list.
     */
    static byte mode = 0;
    /**
     * Pointer position used by containsMouse. -1, -1 means no pointer: it fails every hit test
     * against a rectangle at a non-negative position, because the test needs mouseX > x.
     */
    static int mouseX = -1;
    static int mouseY = -1;
    /**
     * Number of items in the list this window shows; scrollTo clamps or wraps against it. For a
     * button made by setBounds, it holds the button's row index instead.
     */
    int count;
    /**
     * Type-specific integers filled by builders, addParam or GameCanvas writers. paramCount counts
     * the filled ones, and the array may be longer than that.
     */
    int[] params;
    int paramCount;
    /**
     * Frames left before update reports a close. -1, set by setType and restart, disables it.
     * Positive values count down at the end of each updateFrame, and 0 makes every later update
     * take the close branch.
     */
    int timer;
    /**
     * x, y, width and height. For type 58 grids handled by handleList, width and height are one
     * cell, and x, y is the centre of the first cell.
     */
    int[] bounds;
    /**
     * Rows shown at once; the scrolling code keeps scrollOffset between 0 and count - visibleRows.
     */
    int visibleRows;
    /**
     * Index picked this frame, or -1. update copies GameCanvas.pickedIndex into it, and handleList
     * sets it when the already-selected cell is tapped.
     */
    int selectedIndex;
    /**
     * First visible row; row button i stands for list item scrollOffset + i.
     */
    int scrollOffset;
    /**
     * Three key masks set by setLayout. null makes update skip input handling entirely.
     */
    int[] keyMasks;
    /**
     * When true, scrollTo moves past either end to the other end instead of clamping.
     */
    boolean wrap;
    /**
     * Handle returned by GameCanvas.layoutText for this window's text; some builders store
     * rowHeight here instead.
     */
    int textHandle;
    /**
     * Ticks counted by tick since the last resetScroll; it decides when a chained next window
     * becomes visible.
     */
    int idleCount;
    int columns;
    /**
     * Translucent fill image that layoutPanel builds in mode 1 and paintFrame draws; clear drops
     * it.
     */
    Image backBuffer;
    int phase;
    /**
     * Set by addChild. reset and finish write the parent's focusIndex to hand input to this window
     * and back.
     */
    Widget parent;
    /**
     * Window chained after this one. It is painted after this window when visible, ticked each
     * frame, reset by resetScroll and released along with this window.
     */
    Widget next;
    boolean visible;
    /**
     * Slot in GameCanvas.selections holding the current selection.
     */
    int dataIndex;
    /**
     * Drawing variant for the type's draw routine; setType zeroes it and some builders set it.
     */
    int style;
    /**
     * -1 means this window handles its own input; any other value makes updateFrame pass the frame
     * to children[focusIndex].
     */
    int focusIndex;
    /**
     * While true, update in modes 1 and 2 skips navigation; applyAction case 6 flips it.
     */
    boolean toggled;
    /**
     * List node for the selected item. It moves through next or prev by as many steps as the
     * selection moves.
     */
    Entity cursor = null;
    /**
     * List node for the first visible row. It moves one node per change of scrollOffset, or a full
     * row of columns in handleList.
     */
    Entity scrollCursor = null;
    int popupCount = 0;
    /**
     * Invisible hit buttons, searched in order by handleTouch. They are released with this window,
     * but paint does not draw them. Capacity 65.
     */
    Widget[] modals = new Widget[65];
    byte modalCount = 0;
    int childCount = 0;
    /**
     * Owned children, painted and released with this window; each child's index field is its slot
     * here. Capacity 8.
     */
    Widget[] children = new Widget[8];
    /**
     * Frame settings from layoutPanel: corner sprite, horizontal edge sprite, vertical edge
     * sprite, fill colour (negative for none) and fill mode.
     */
    int[] decor = new int[5];
    /**
     * Windows updated after this one each frame. The array only holds references; windows are not
     * released through it. Capacity 3.
     */
    Widget[] popups = new Widget[3];
    int type = 0;
    /**
     * Outcome of the last input step: 0 none, 4 moved back, 5 moved forward, 6 wrapped, -1 close.
     * For a button, it is the action code handleTouch switches on.
     */
    int result = 0;
    /**
     * Tells finish to call GameCanvas.releaseCurrentScene when this window has no parent.
     */
    boolean closeOnExit = false;
    /**
     * Slot of this window in its owner's children or modals array; reset writes it into the
     * parent's focusIndex.
     */
    int index = 0;

    /**
     * Private, so windows only come from initPool; callers get them through acquire.
     */
    private Widget() {

    }

    static void setMousePos(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * Pops the top free window without clearing its slot or its fields, so callers must give it a
     * type through init, setType or setBounds. initPool must have run first, and with poolTop at
     * -1 the index is out of range.
     */
    static Widget acquire() {
        Widget w = pool[poolTop];
        poolTop--;
        return w;
    }

    /**
     * Strict bounds test. For x = 10 and w = 20, a pointer at 11 to 29 counts and one at 10 or 30
     * does not. A zero or negative size never matches.
     */
    static boolean containsMouse(int x, int y, int w, int h) {
        return w > 0 && h > 0 && mouseX > x && mouseX < x + w && mouseY > y && mouseY < y + h;
    }

    static void setSurface(Sprite surface) {
        Widget.surface = surface;
    }

    /**
     * Runs only once. Later calls find a non-null pool and keep it, along with any windows already
     * handed out.
     */
    static void initPool() {
        if (pool == null) {
            pool = new Widget[POOL_SIZE];
            poolTop = POOL_SIZE - 1;
            for (int i = 0; i < POOL_SIZE; i++) {
                pool[i] = new Widget();
            }
        }
    }

    /**
     * Draws the frame, then the type's content from GameCanvas, then the overlay hook, then next
     * and the visible children on top. next and the children are drawn even when this window is
     * hidden. Types without a case, such as 19 or 51, get only the frame. Types 9 and 17 share
     * drawSkillPanel, and types 12 and 13 share drawWelcome.
     */
    void paint(Graphics g) {
        if (visible) {
            paintFrame(g);
            switch (type) {
                case 1:
                    GameCanvas.drawLevels(g, this);
                    break;
                case 2:
                    GameCanvas.drawSystemMenu(g, this);
                    break;
                case 3:
                    GameCanvas.drawShop(g, this);
                    break;
                case 4:
                    GameCanvas.drawMatching(g, this);
                    break;
                case 5:
                    GameCanvas.drawParty(g, this);
                    break;
                case 6:
                    GameCanvas.drawHeroSkills(g, this);
                    break;
                case 7:
                    GameCanvas.drawItems(g, this);
                    break;
                case 8:
                    GameCanvas.drawBattleWindow(g, this);
                    break;
                case 9:
                    GameCanvas.drawSkillPanel(g, this);
                    break;
                case 10:
                    GameCanvas.drawSkillList(g, this);
                    break;
                case 11:
                    GameCanvas.drawEquipment(g, this);
                    break;
                case 12:
                case 13:
                    GameCanvas.drawWelcome(g, this);
                    break;
                case 14:
                    GameCanvas.drawDetailBox(g, this);
                    break;
                case 15:
                    GameCanvas.drawHeroDetail(g, this);
                    break;
                case 16:
                    GameCanvas.drawHeroPreview(g, this);
                    break;
                case 17:
                    GameCanvas.drawSkillPanel(g, this);
                    break;
                case 18:
                    GameCanvas.drawLearnSkill(g, this);
                    break;
                case 20:
                    GameCanvas.drawSlotMenu(g, this);
                    break;
                case 21:
                    GameCanvas.drawTextList(g, this);
                    break;
                case 22:
                    GameCanvas.drawBattleView(g, this);
                    break;
                case 23:
                    GameCanvas.drawDefeat(g, this);
                    break;
                case 24:
                    GameCanvas.drawPartyTabs(g, this);
                    break;
                case 25:
                    GameCanvas.drawSkillDetail(g, this);
                    break;
                case 26:
                    GameCanvas.drawRecipes(g, this);
                    break;
                case 27:
                    GameCanvas.drawStage(g, this);
                    break;
                case 28:
                    GameCanvas.drawGoods(g, this);
                    break;
                case 29:
                    GameCanvas.drawGoodsBox(g, this);
                    break;
                case 30:
                    GameCanvas.drawPurchase(g, this);
                    break;
                case 31:
                    GameCanvas.drawBought(g, this);
                    break;
                case 32:
                    GameCanvas.drawMaterials(g, this);
                    break;
                case 33:
                    GameCanvas.drawCountChooser(g, this);
                    break;
                case 34:
                    GameCanvas.drawPartySlots(g, this);
                    break;
                case 36:
                    GameCanvas.drawCollectionDetail(g, this);
                    break;
                case 37:
                    GameCanvas.drawFocusList(g, this);
                    break;
                case 38:
                    GameCanvas.drawCollectionUnits(g, this);
                    break;
                case 39:
                    GameCanvas.drawBattleLog(g, this);
                    break;
                case 40:
                    GameCanvas.drawRewards(g, this);
                    break;
                case 41:
                    GameCanvas.drawGains(g, this);
                    break;
                case 42:
                    GameCanvas.drawExit(g, this);
                    break;
                case 43:
                    GameCanvas.drawStatValues(g, this);
                    break;
                case 45:
                    GameCanvas.drawWelcomeCard(g, this);
                    break;
                case 46:
                    GameCanvas.drawMainMenu(g, this);
                    break;
                case 47:
                    GameCanvas.drawSettings(g, this);
                    break;
                case 48:
                    GameCanvas.drawHelp(g, this);
                    break;
                case 49:
                    GameCanvas.drawAbout(g, this);
                    break;
                case 50:
                    GameCanvas.drawIdlePanel(g, this);
                    break;
                case 52:
                    GameCanvas.drawStatusRows(g, this);
                    break;
                case 56:
                    GameCanvas.drawYesNo(g, this);
                    break;
                case 57:
                    GameCanvas.drawMessageBox(g, this);
                    break;
                case 58:
                    GameCanvas.drawGrid(g, this);
                    break;
                case 59:
                    GameCanvas.drawBanner(g, this);
                    break;
                case 60:
                    GameCanvas.drawHeroMenu(g, this);
                    break;
                case 61:
                    GameCanvas.drawEffect(g, this);
                    break;
                case 62:
                    GameCanvas.drawSplash(g, this);
                    break;
                case 63:
                    GameCanvas.drawFleeBar(g, this);
                    break;
                case 64:
                    GameCanvas.drawNotice(g, this);
                    break;
                case 65:
                    GameCanvas.drawSpeedChoice(g, this);
                    break;
                case 66:
                    GameCanvas.drawContinue(g, this);
                    break;
            }
            paintOverlay(g);
        }
        if (next != null && next.visible) {
            next.paint(g);
        }
        for (int i = 0; i < childCount; i++) {
            if (children[i].visible) {
                children[i].paint(g);
            }
        }
    }

    /**
     * Draws a tiled border from three sprites and fills the inside. Corners use decor[0], the top
     * and bottom edges tile decor[1], and the left and right edges tile decor[2]. The inner
     * rectangle is inset by the vertical edge's width on x and by the horizontal edge's height on
     * y. For example, bounds 100, 50, 200, 100 with 8-pixel edges give an inner area at 108, 58
     * sized 184 by 84.
     */
    void paintFrame(Graphics g) {
        if (bounds != null && bounds[2] > 0 && bounds[3] > 0) {
            int leftSprite = decor[0];
            int topSprite = decor[1];
            int rightSprite = decor[2];
            int fill = decor[3];
            int topHeight = 0;
            int rightWidth = 0;
            int leftHeight;
            int leftWidth;
            if (leftSprite >= 0) {
                leftWidth = surface.getWidth(leftSprite);
                leftHeight = surface.getHeight(leftSprite);
            } else {
                leftHeight = 0;
                leftWidth = 0;
            }
            if (topSprite >= 0) {
                topHeight = surface.getHeight(topSprite);
            }
            if (rightSprite >= 0) {
                rightWidth = surface.getWidth(rightSprite);
            }
            int innerX = bounds[0] + rightWidth;
            int innerY = bounds[1] + topHeight;
            int innerW = bounds[2] - (rightWidth << 1);
            int innerH = bounds[3] - (topHeight << 1);
            // The clip is set to the window and left in place. paint calls the type's draw routine
            // right after this, so that routine starts out clipped to these bounds.
            g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
            // A negative decor[3] means no fill. Zero still fills. Mode 1 draws the image built
            // by layoutPanel at the inner origin instead of a solid rectangle.
            if (fill >= 0) {
                if (decor[4] == 1) {
                    g.drawImage(backBuffer, innerX, innerY, 0);
                } else {
                    g.setColor(fill);
                    g.fillRect(innerX, innerY, innerW, innerH);
                }
            }
            if (topSprite >= 0) {
                int x = bounds[0] + leftWidth;
                int y = bounds[1];
                int topWidth = surface.getWidth(topSprite);
                // Tiles go left to right between the corners while a whole tile still fits before
                // the right corner. With bounds x 100, width 200, a 16-wide corner and a 32-wide
                // tile, tiles land at 116, 148, 180, 212 and 244; the aligned tile below then
                // lands at 252 and ends at 284, where the right corner starts. The bottom edge
                // uses the same x values with last argument 1.
                for (; x < bounds[0] + bounds[2] - topWidth - leftWidth; x += topWidth) {
                    surface.paintFrame(g, topSprite, x, y, 0);
                    surface.paintFrame(g, topSprite, x, innerY + innerH, 1);
                }
                // The last tile is aligned to the right corner and overlaps the previous tile when
                // the width is not a whole number of tiles. It is skipped when the two corners
                // alone fill the width.
                if (bounds[2] > leftWidth << 1) {
                    surface.paintFrame(g, topSprite, bounds[2] + bounds[0] - topWidth - leftWidth, y, 0);
                    surface.paintFrame(g, topSprite, bounds[2] + bounds[0] - topWidth - leftWidth, innerY + innerH, 1);
                }
            }
            if (rightSprite >= 0) {
                int x = bounds[0];
                int y = bounds[1] + leftHeight;
                int rightHeight = surface.getHeight(rightSprite);
                // The vertical edges follow the same scheme using the corner height: the left edge
                // sits at bounds[0], and the right edge sits at the inner area's right side with
                // last argument 2.
                for (; y < bounds[1] + bounds[3] - rightHeight - leftHeight; y += rightHeight) {
                    surface.paintFrame(g, rightSprite, x, y, 0);
                    surface.paintFrame(g, rightSprite, innerX + innerW, y, 2);
                }
                if (bounds[3] > leftHeight << 1) {
                    surface.paintFrame(g, rightSprite, x, bounds[1] + bounds[3] - rightHeight - leftHeight, 0);
                    surface.paintFrame(g, rightSprite, innerX + innerW, bounds[1] + bounds[3] - rightHeight - leftHeight, 2);
                }
            }
            // Corners are drawn last so they cover the ends of the edge tiles. Top-left,
            // top-right, bottom-left and bottom-right use last arguments 0, 2, 1 and 3.
            if (leftSprite >= 0) {
                surface.paintFrame(g, leftSprite, bounds[0], bounds[1], 0);
                surface.paintFrame(g, leftSprite, bounds[0] + bounds[2] - leftWidth, bounds[1], 2);
                surface.paintFrame(g, leftSprite, bounds[0], bounds[1] + bounds[3] - leftHeight, 1);
                surface.paintFrame(g, leftSprite, bounds[0] + bounds[2] - leftWidth, bounds[1] + bounds[3] - leftHeight, 3);
            }
        }
    }

    /**
     * Empty hook, called after the type's content and before next and the children.
     */
    void paintOverlay(Graphics g) {
    }

    // Recursively releases children and modals and returns this widget to the pool.
    void release() {
        // Children go first, then next, then this window's own references, then modals; only after
        // all that is this window pushed, so the whole tree returns to the pool. Pop-ups are only
        // forgotten by clear, but every builder here also adds each pop-up as a child, and that is
        // how pop-ups get released. Each window must be released once, since every call pushes it
        // again.
        for (int i = 0; i < childCount; i++) {
            children[i].release();
            children[i] = null;
        }
        if (next != null) {
            next.release();
            next = null;
        }
        // clear resets childCount and drops references, then clearModals releases each button.
        // clear must not run before the child loop above, or that loop would see zero children.
        clear();
        clearModals();
        // Push back: the slot above the current top receives this window, mirroring acquire.
        poolTop++;
        pool[poolTop] = this;
    }

    /**
     * Moves the selection from index from to index to and steps cursor the same number of nodes.
     * With wrap on, going below 0 lands on count - 1 and going to count or beyond lands on 0; both
     * report 6 and leave cursor where it was. With wrap off the target is clamped: count 5, from
     * 3, to 7 gives 4, a difference of 1 and result 5. A difference of 0 leaves result as it was.
     */
    void scrollTo(int from, int to) {
        int diff;
        if (wrap) {
            if (to < 0) {
                result = 6;
                GameCanvas.selections[dataIndex] = count - 1;
                return;
            }
            if (to >= count) {
                result = 6;
                GameCanvas.selections[dataIndex] = 0;
                return;
            }
            diff = to - from;
        } else {
            // With count 0, the inner min gives -1 and the outer max raises it to 0, so an empty
            // list stores 0.
            to = Math.max(0, Math.min(to, count - 1));
            diff = to - from;
        }
        GameCanvas.selections[dataIndex] = to;
        if (diff > 0) {
            result = 5;
            if (cursor != null) {
                for (int step = 0; step < diff; step++) {
                    cursor = cursor.next;
                }
            }
        } else if (diff < 0) {
            result = 4;
            diff = Math.abs(diff);
            if (cursor != null) {
                for (int step = 0; step < diff; step++) {
                    cursor = cursor.prev;
                }
            }
        }
    }

    /**
     * Writes a message to standard output, then returns the window and its tree to the pool.
     */
    protected void onFinalize() {
        System.out.println("Fatal Error: CWnd Finalize in GC()!");
        release();
    }

    /**
     * A second call overwrites the masks in the existing array instead of allocating a new one.
     */
    void setLayout(int forwardKeys, int backKeys, int selectKeys, boolean wrap, int dataIndex) {
        // Allocating keyMasks is what turns on input handling in update(). dataIndex picks the
        // GameCanvas.selections slot that holds the current selection.
        if (keyMasks == null) {
            keyMasks = new int[3];
        }
        keyMasks[0] = forwardKeys;
        keyMasks[1] = backKeys;
        keyMasks[2] = selectKeys;
        this.wrap = wrap;
        this.dataIndex = dataIndex;
    }

    /**
     * Handles one tap on an up/down arrow pair placed at offset x, y inside the window. In the
     * vertical case the hit area is widened by 30 pixels above and below, giving a height of h +
     * 60. Hit 2 moves the selection and the view one step down, and hit 0 moves them one step up.
     * The view only moves while scrollOffset stays between 0 and count - visibleRows, so count 10
     * with 3 rows stops scrolling at offset 7.
     */
    void handleScroll(boolean vertical, int x, int y, int w, int h) {
        int cur = GameCanvas.selections[dataIndex];
        int left = bounds[0];
        int top = bounds[1];
        int hit;
        if (vertical) {
            hit = GameCanvas.hitTestY(top + y + (h >> 1), left + x - (w >> 1), top + y - 30, w, h + 60);
        } else {
            hit = GameCanvas.hitTestX(left + x + (w >> 1), left + x - (w >> 1), top + y, w, h);
        }
        if (hit == 2) {
            // scroll down.
            scrollTo(cur, cur + 1);
            if (scrollOffset < count - visibleRows) {
                scrollOffset++;
                if (scrollCursor != null) {
                    scrollCursor = scrollCursor.next;
                }
            }
            // Resetting restarts the next window's tick delay, so it is hidden again after the
            // move.
            resetScroll();
        } else if (hit == 0) {
            // scroll up.
            scrollTo(cur, cur - 1);
            if (scrollOffset > 0) {
                scrollOffset--;
                if (scrollCursor != null) {
                    scrollCursor = scrollCursor.prev;
                }
            }
            resetScroll();
        }
    }

    /**
     * Returns the slot of the first child whose type matches, or -1 when none does.
     */
    int indexOfType(int type) {
        for (int i = 0; i < childCount; i++) {
            if (children[i].type == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hands input to the child. The child's own focusIndex becomes -1, so it handles frames itself
     * instead of passing them further down.
     */
    void setFocus(int childIndex) {
        children[childIndex].focusIndex = -1;
        focusIndex = childIndex;
    }

    /**
     * Makes this window the active one. Touch and key state are cleared first so the press that
     * opened it is not seen again; setMousePos copies the -1 values just written. With a parent,
     * the parent's focusIndex is pointed at this window so the parent's updateFrame forwards here;
     * this relies on index being the slot addChild recorded.
     */
    void reset(int timerValue) {
        GameCanvas.touchX = -1;
        GameCanvas.touchY = -1;
        GameCanvas.clearKeyStates();
        setMousePos(GameCanvas.touchX, GameCanvas.touchY);
        if (parent != null) {
            parent.focusIndex = index;
        }
        focusIndex = -1;
        visible = true;
        selectedIndex = -1;
        result = 0;
        timer = timerValue;
    }

    /**
     * Detaches the child at slot i and shifts later children down one slot. An index at or past
     * childCount returns null and changes nothing. The removed window is not released.
     */
    Widget removeChild(int i) {
        if (i < childCount) {
            Widget w = children[i];
            w.parent = null;
            for (; i < childCount - 1; i++) {
                children[i] = children[i + 1];
            }
            childCount--;
            return w;
        }
        return null;
    }

    /**
     * Only the first call in each use allocates, and later calls keep the existing array whatever
     * size they ask for. clear sets params to null, so a reused window starts again.
     */
    void allocParams(int n) {
        if (params == null) {
            params = new int[n];
        }
    }

    /**
     * Appends value and grows the array by eight slots when it is full: length 8 holding 8 values
     * becomes 16. params must already exist through allocParams.
     */
    void addParam(int value) {
        if (paramCount >= params.length) {
            int[] grown = new int[params.length + 8];
            System.arraycopy(params, 0, grown, 0, params.length);
            params = grown;
        }
        params[paramCount] = value;
        paramCount++;
    }

    /**
     * Storing new text also restarts the scroll phase and the next window's delay through
     * resetScroll.
     */
    void setText(int handle) {
        textHandle = handle;
        resetScroll();
    }

    // Resets per-type state and builds the children for the given widget type.
    void setType(int newType) {
        // Only per-type state is reset here. parent, children, modals, bounds, params, keyMasks,
        // dataIndex and visible are left as they are, which is why init sets bounds and visible
        // around this call.
        type = newType;
        count = 0;
        result = 0;
        focusIndex = -1;
        selectedIndex = -1;
        closeOnExit = false;
        scrollOffset = 0;
        timer = -1;
        phase = 0;
        textHandle = 0;
        style = 0;
        toggled = false;
        // A type without a case, such as 0, only gets the reset above.
        switch (newType) {
            case 1:
                buildLevels();
                break;
            case 2:
                buildSixRowList();
                break;
            case 3:
                buildShopPanel();
                break;
            case 4:
                buildMatchList();
                break;
            case 5:
                buildPartyPanel();
                break;
            case 6:
                buildHeroSkillPanel();
                break;
            case 7:
                buildActorGridPanel();
                break;
            case 8:
                buildBattleWindow();
                break;
            case 9:
                buildCodeGridPanel();
                break;
            case 10:
                buildHeroSkillList();
                break;
            case 11:
                buildLoadout();
                break;
            case 12:
            case 13:
                buildTwoCardPanel();
                break;
            case 14:
                setupWhitePanel();
                break;
            case 15:
                setupWhitePanelWithClose();
                break;
            case 16:
                buildPartySwitcher();
                break;
            case 17:
                buildGridSelect();
                break;
            case 18:
                buildDialogPanel();
                break;
            case 19:
                setupBlueTiledPanel();
                break;
            case 20:
                buildThreeRowMenu();
                break;
            case 21:
                buildTextListPanel();
                break;
            case 22:
                buildStatusPanel();
                break;
            case 23:
                buildOverlayPanel();
                break;
            case 24:
                buildPartyTabs();
                break;
            case 25:
                buildLargeDialogPanel();
                break;
            case 26:
                buildMatchSelectPanel();
                break;
            case 27:
                buildStageDialog();
                break;
            case 28:
                buildScrollTextPanel();
                break;
            case 29:
                setupGreenBox();
                break;
            case 30:
                setupOrangePanel();
                break;
            case 31:
                setupGreenLargeBox();
                break;
            case 32:
                buildActorGridTabs();
                break;
            case 33:
                buildCountChooser();
                break;
            case 34:
                buildSlotPanel();
                break;
            case 35:
                setupParamsOnly();
                break;
            case 36:
                setupWhiteBox();
                break;
            case 37:
                buildFocusListPanel();
                break;
            case 38:
                buildDetailGrid();
                break;
            case 39:
                setupBeigePanel();
                break;
            case 40:
                buildRewardPanel();
                break;
            case 41:
                buildGainPanel();
                break;
            case 42:
                setupBlueSmallPanel();
                break;
            case 43:
                setupSteelPanel();
                break;
            case 45:
                layoutPanel(3, 4, 5, 14876594, 0);
                break;
            case 46:
                buildMainMenu();
                break;
            case 47:
                buildChoicePanel();
                break;
            case 48:
                buildStyledPanel();
                break;
            case 49:
                buildStyledLayoutPanel();
                break;
            case 50:
                setupEmpty();
                break;
            case 51:
                setupBlackPanel();
                break;
            case 52:
                setupWhiteRows();
                break;
            case 55:
                setupBlankPanel();
                break;
            case 56:
                buildSplitPanel();
                break;
            case 57:
                buildSingleButtonPanel();
                break;
            case 58:
                setupBlankLayout();
                break;
            case 59:
                layoutPanel(-1, -1, -1, -1, 0);
                break;
            case 60:
                setupGreenPanel();
                break;
            case 61:
                setupCenteredSprite();
                break;
            case 62:
                setupMenuSprite();
                break;
            case 63:
                setupBeigeFrame();
                break;
            case 64:
                setupTimedButton();
                break;
            case 65:
                buildHalvesPanel();
                break;
            case 66:
                buildFullscreenDialog();
                break;
        }
        // Runs after the builder, so it zeroes the slot named by whatever dataIndex the builder
        // chose. A type that chooses none zeroes the slot left over from the window's previous
        // use.
        GameCanvas.selections[dataIndex] = 0;
    }

    /**
     * Appends to children and records the slot in child.index. The array holds 8, so a ninth child
     * throws.
     */
    void addChild(Widget child) {
        child.parent = this;
        children[childCount] = child;
        children[childCount].index = childCount;
        childCount++;
    }

    /**
     * Registers a window for per-frame updates only; it is not given a parent or index, and it is
     * not released through this list.
     */
    void addPopup(Widget child) {
        popups[popupCount] = child;
        popupCount++;
    }

    /**
     * Appends a hit button, whose index becomes its position in modals. handleTouch acts on the
     * first match, so earlier buttons win where buttons overlap.
     */
    void addModal(Widget child) {
        modals[modalCount] = child;
        child.index = modalCount;
        modalCount++;
    }

    void init(int type, int x, int y, int w, int h, boolean visible) {
        // The rect is set before setType because builders place children from bounds and
        // layoutPanel mode 1 sizes its image from them. visible set here survives, since setType
        // leaves it alone.
        setRect(x, y, w, h);
        this.visible = visible;
        setType(type);
    }

    /**
     * Drops per-use references and counts so a pooled window keeps no tree alive; modals are left
     * for clearModals. type, count, dataIndex and the other scalars stay until the next setType.
     */
    void clear() {
        paramCount = 0;
        childCount = 0;
        keyMasks = null;
        parent = null;
        cursor = null;
        scrollCursor = null;
        backBuffer = null;
        clearPopups();
        bounds = null;
        params = null;
    }

    /**
     * Ends input handling for this window: it clears touch and key state, then gives focus back to
     * the parent, or, for a top-level window with closeOnExit, releases the current scene. Pop-up
     * references are dropped only outside touch mode. Visibility is left to the caller; close also
     * hides the window.
     */
    void finish() {
        GameCanvas.touchX = -1;
        GameCanvas.touchY = -1;
        GameCanvas.clearKeyStates();
        setMousePos(GameCanvas.touchX, GameCanvas.touchY);
        if (parent != null) {
            parent.focusIndex = -1;
        } else if (closeOnExit) {
            GameCanvas.releaseCurrentScene();
        }
        if (popupCount > 0 && mode != 0) {
            clearPopups();
        }
    }

    void close() {
        finish();
        visible = false;
    }

    /**
     * Same as reset, but with the timer disabled.
     */
    void restart() {
        reset(-1);
    }

    /**
     * Releases and forgets all children, but keeps modals, pop-up references and this window's own
     * state.
     */
    void clearChildren() {
        for (int i = 0; i < childCount; i++) {
            children[i].release();
            children[i] = null;
        }
        childCount = 0;
    }

    /**
     * Turns this frame's input into result and selectedIndex. result starts at 0 so each frame
     * reports only new movement. For example, reset(20) sets the timer to 20; it reaches 0 at the
     * end of the 20th updateFrame, so the 21st update takes the close branch.
     */
    void update() {
        int cur = GameCanvas.selections[dataIndex];
        boolean handled = false;
        result = 0;
        // Only widgets with keyMasks set (through setLayout or an explicit new int[3]) take input
        // here. Others still run the timer and pick checks below.
        if (keyMasks != null) {
            switch (mode) {
                case 0:
                    handleTouch();
                    // handleTouch sets result to -1 when a close button (action 4) is tapped.
                    handled = result == -1;
                    break;
                case 1:
                case 2:
                    if (!toggled) {
                        if (delayTicks > 0) {
                            delayTicks--;
                            return;
                        }
                        // selectNextTarget returns the newly chosen index, and comparing it with
                        // the selection read on entry gives the direction, unless
                        // GameCanvas.wrapped reports that the move went round the end.
                        int hitIndex = GameCanvas.selectNextTarget(this);
                        handled = flagCloseOnExit;
                        if (GameCanvas.wrapped) {
                            result = 6;
                            resetScroll();
                        } else if (hitIndex > cur) {
                            result = 5;
                            resetScroll();
                        } else if (hitIndex < cur) {
                            result = 4;
                            resetScroll();
                        }
                    }
                    break;
            }
        }
        // When lastEnemyIndex holds an enemy, a close request starts a move instead of reporting
        // -1.
        if (handled || timer == 0) {
            if (GameCanvas.lastEnemyIndex[0] >= 0) {
                GameCanvas.startMove();
            } else {
                result = -1;
                resetScroll();
            }
        } else {
            // Without a close, this frame's pick, or -1, becomes selectedIndex.
            selectedIndex = GameCanvas.pickedIndex;
        }
    }

    /**
     * Clears the references only; the windows stay owned by whoever added them as children.
     */
    void clearPopups() {
        for (int i = 0; i < popupCount; i++) {
            popups[i] = null;
        }
        popupCount = 0;
    }

    /**
     * Passes down the whole next chain, so every chained window restarts its delay.
     */
    void resetScroll() {
        phase = 0;
        idleCount = 0;
        if (next != null) {
            next.resetScroll();
        }
    }

    /**
     * Keeps the window hidden for the first 11 ticks after resetScroll and shows it from the 12th:
     * idleCount climbs from 0 to 11 while the window is hidden, and at 11 the else branch runs.
     * updateFrame ticks next once per frame.
     */
    void tick() {
        if (idleCount <= 10) {
            idleCount++;
            visible = false;
        } else {
            visible = true;
        }
    }

    /**
     * Handles a tap on a grid of columns by visibleRows cells, plus an arrow zone to its right. A
     * tap on a cell selects it, or picks it when it is already selected; otherwise a hit on the
     * arrow zone moves the selection by a whole row. It relies on update having run earlier in the
     * same frame to reset result and set selectedIndex.
     */
    void handleList() {
        int cur = GameCanvas.selections[dataIndex];
        GameCanvas.actionStep = 0;
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        int columns = this.columns;
        int visibleRows = this.visibleRows;
        int scrollOffset = this.scrollOffset;
        // The arrow zone is 55 pixels wide, starts 20 pixels left of the grid's right edge and
        // reaches 20 pixels beyond the top and bottom rows. For example, x 277, y 100, 40 by 35
        // cells, 4 columns and 3 rows give a zone at 417, 63 that is 55 wide and 145 high, with
        // hitTestY given the grid's vertical centre 152.
        int scrollDir = GameCanvas.hitTestY((h * visibleRows >> 1) + y, w * columns + x - 20,
                y - (h >> 1) - 20, 55, h * visibleRows + 40);
        for (int r = 0; r < visibleRows; r++) {
            if (containsMouse(x - (w >> 1), r * h + y - (h >> 1), w * columns, h)) {
                for (int c = 0; c < columns; c++) {
                    if (containsMouse(c * w + x - (w >> 1), r * h + y - (h >> 1), w, h)) {
                        // The cell index counts rows from scrollOffset: with 4 columns and offset
                        // 1, column 2 of screen row 1 is 2 + 2 * 4 = 10. An index past the last
                        // item goes to scrollTo, which clamps it when wrap is off, as in
                        // setupBlankLayout.
                        int idx = c + (r + scrollOffset) * columns;
                        if (cur == idx) {
                            selectedIndex = cur;
                        } else {
                            scrollTo(cur, idx);
                        }
                        break;
                    }
                }
                break;
            }
        }
        // A move, a close or a pick ends the method here, so the arrows are checked only when the
        // tap changed nothing.
        if (result == 5 || result == 4 || result == -1 || selectedIndex >= 0) {
            finish();
        } else if (scrollDir == 2) {
            // Moves down a full row when one exists, or to the last item when the final row is
            // short: count 10, columns 4 and cur 7 step by 2 to 9. Nothing happens on the last
            // item, or when every item fits in one row.
            if (count - cur - 1 > 0 && count > this.columns) {
                int step;
                if (count - cur - 1 >= this.columns) {
                    step = this.columns;
                } else {
                    step = count - cur - 1;
                }
                GameCanvas.selections[dataIndex] += step;
                if (cursor != null) {
                    for (int r = 0; r < step; r++) {
                        if (cursor.next != null) {
                            cursor = cursor.next;
                        }
                    }
                }
                // The view scrolls down one row when the old selection was on the last visible
                // row. With 3 rows at offset 0, a move from cur 9 (row 2) scrolls to offset 1,
                // while a move from cur 5 (row 1) does not.
                if (cur / this.columns - this.scrollOffset >= this.visibleRows - 1) {
                    this.scrollOffset++;
                    if (scrollCursor != null) {
                        for (int r = 0; r < this.columns; r++) {
                            if (scrollCursor.next != null) {
                                scrollCursor = scrollCursor.next;
                            }
                        }
                    }
                }
                result = 5;
                resetScroll();
                finish();
            }
        } else if (scrollDir == 0 && cur >= this.columns) {
            GameCanvas.selections[dataIndex] -= this.columns;
            if (cursor != null) {
                for (int r = 0; r < this.columns; r++) {
                    if (cursor.prev != null) {
                        cursor = cursor.prev;
                    }
                }
            }
            if (cur / this.columns <= this.scrollOffset) {
                this.scrollOffset--;
                if (scrollCursor != null) {
                    for (int r = 0; r < this.columns; r++) {
                        if (scrollCursor.prev != null) {
                            scrollCursor = scrollCursor.prev;
                        }
                    }
                }
            }
            result = 4;
            resetScroll();
            finish();
        }
    }

    /**
     * Advances the shared surface sprite every frame until its finished flag is set, then reports
     * -1 and closes.
     */
    void playEffect() {
        if (!surface.finished) {
            surface.advance();
        } else {
            result = -1;
            close();
        }
    }

    void playSplash() {
        // Same as playEffect, but for menuSprite, which setupMenuSprite positions.
        if (!GameCanvas.menuSprite.finished) {
            GameCanvas.menuSprite.advance();
        } else {
            result = -1;
            close();
        }
    }

    /**
     * Applies the static actionType, with actionArg, to this window.
     */
    void applyAction() {
        switch (actionType) {
            case 0:
                delayTicks += actionArg;
                break;
            case 1:
                if (dataIndex >= 0) {
                    // Jumps straight to actionArg. From selection 2 to 5, cursor steps forward 3
                    // nodes and result becomes 5. The value is not clamped to count.
                    int delta = actionArg - GameCanvas.selections[dataIndex];
                    GameCanvas.selections[dataIndex] = actionArg;
                    if (delta > 0) {
                        result = 5;
                        if (cursor != null) {
                            for (int i = 0; i < delta; i++) {
                                cursor = cursor.next;
                            }
                        }
                        break;
                    }
                    if (delta < 0) {
                        result = 4;
                        int abs = Math.abs(delta);
                        if (cursor != null) {
                            for (int i = 0; i < abs; i++) {
                                cursor = cursor.prev;
                            }
                        }
                    }
                }
                break;
            case 2:
                flagSkipUpdate = true;
                break;
            case 3:
                flagCloseOnExit = true;
                break;
            case 4:
                if (dataIndex >= 0) {
                    GameCanvas.selections[dataIndex] = 0;
                }
                break;
            case 5:
                mode = (byte) actionArg;
                break;
            case 6:
                // actionArg -1 flips this window, 0 to 2 flip that pop-up slot, and 3 or more flip
                // every registered pop-up.
                if (actionArg == -1) {
                    toggled = !toggled;
                } else if (actionArg >= popups.length) {
                    for (int i = 0; i < popupCount; i++) {
                        popups[i].toggled = !popups[i].toggled;
                    }
                } else {
                    popups[actionArg].toggled = !popups[actionArg].toggled;
                }
                break;
        }
    }

    /**
     * Builds a panel whose input comes only from modal buttons. The left and right halves below
     * the header pick (action 1) and close (action 4). An 80 by 20 button at y + 15 steps the
     * selection in slot 26 up by one (action 6), and one at y + 45 steps it down by one (action
     * 5).
     */
    void buildCountChooser() {
        layoutPanel(3, 4, 5, 16770483, 0);
        setLayout(0x102, 0x4004, 264224, false, 26);
        Widget child = acquire();
        Widget child1 = acquire();
        Widget child2 = acquire();
        Widget child3 = acquire();
        child.setBounds(bounds[0], bounds[1] + headerHeight, bounds[2] >> 1,
                bounds[3] - headerHeight, 1, 0);
        child1.setBounds(bounds[0] + (bounds[2] >> 1), bounds[1] + headerHeight, bounds[2] >> 1,
                bounds[3] - headerHeight, 4, 0);
        child2.setBounds(bounds[0] + 80 - 30, bounds[1] + 25 - 10, 80, 20, 6, 0);
        child3.setBounds(bounds[0] + 80 - 30, bounds[1] + 55 - 10, 80, 20, 5, 0);
        addModal(child);
        addModal(child1);
        addModal(child2);
        addModal(child3);
    }

    /**
     * Loadout screen with two tab buttons, a three-row list child fed from actorList[6] and a
     * detail box for the selected entry. The list's row buttons are added to the list child, so
     * the child's own handleTouch maps them through its scrollOffset.
     */
    void buildLoadout() {
        count = 2;
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x1010, 0x408, 0, false, 13);
        Widget child = acquire();
        child.init(55, bounds[0] + 245, bounds[1] + 75, 50, 38, true);
        child.setLayout(0x4004, 0x102, 0, false, 14);
        child.visibleRows = 3;
        GameCanvas.addListPanel(0, child, GameCanvas.actorList[6]);
        addChild(child);
        Widget child1 = acquire();
        child1.init(14, bounds[0] + 10, bounds[1] + 63 + 71, 260, 95, true);
        // The detail box writes into the 8 params that init(14) allocated through setupWhitePanel.
        // Slot 1 holds the selected key, or -1 when the list is empty.
        child1.params[1] = child.cursor == null ? -1 : child.cursor.key;
        child1.params[0] = 6;
        child1.params[2] = 1;
        child1.params[4] = 0;
        if (child.cursor != null) {
            child1.setText(GameCanvas.layoutText(GameCanvas.getString(child.cursor.key + 561),
                    180, 1));
        }
        addChild(child1);
        addPopup(child);
        addPopup(child1);
        for (int i = 0; i < count; i++) {
            Widget child2 = acquire();
            child2.setBounds(bounds[0] + 35 - 20 + i * 100 + 20, bounds[1] + 10 + 15, 100,
                    32, 2, i);
            addModal(child2);
        }
        addCloseButton();
        for (int i = 0; i < child.visibleRows; i++) {
            Widget child2 = acquire();
            // Row buttons use screen coordinates rather than bounds: x 202 and y 117 + 22 * i.
            child2.setBounds(180 + 22, i * 22 + (137 - 35) + 15, 180, 22, 2, i);
            child.addModal(child2);
        }
    }

    /**
     * Skill panel for the hero chosen in the preview child. It has a preview strip, a slot menu,
     * hidden skill-grid and learn dialogs, two detail boxes and a message box, plus one button per
     * rowCodes entry placed around the preview by cardOffsetX and cardOffsetY.
     */
    void buildHeroSkillPanel() {
        count = rowCodes.length;
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x4004, 0x102, 264224, true, 5);
        Widget child = acquire();
        child.init(16, 180, 50, 280, 89, true);
        addChild(child);
        addPopup(child);
        Widget child1 = acquire();
        child1.init(20, bounds[0] + 90, bounds[1] + 23, 68, 72, false);
        addChild(child1);
        Widget child2 = acquire();
        child2.init(17, 180, 50, 280, 260, false);
        addChild(child2);
        Widget child3 = acquire();
        child3.init(18, 180, 50, 280, 260, false);
        addChild(child3);
        Widget child4 = acquire();
        child4.init(14, bounds[0] + 7 + 2, bounds[1] + 110 + 80, 184, 40, true);
        // Slot 2 is 1 when the hero chosen by the preview child's selection has a skill in the
        // slot selected here, and 0 otherwise.
        child4.params[2] = GameCanvas.heroes[GameCanvas.heroOrder[GameCanvas.selections[child.dataIndex]]].slotSkills[GameCanvas.selections[dataIndex]] >= 0 ? 1 : 0;
        child4.params[0] = 2;
        child4.params[1] = GameCanvas.heroes[GameCanvas.heroOrder[0]].slotSkills[0];
        child4.params[4] = 1;
        addChild(child4);
        addPopup(child4);
        Widget child5 = acquire();
        child5.init(14, bounds[0] + 7 + 2, bounds[1] + 48 + 100, 184, 40, true);
        child5.params[2] = GameCanvas.heroes[GameCanvas.heroOrder[GameCanvas.selections[child.dataIndex]]].slotSkills[GameCanvas.selections[dataIndex]] >= 0 ? 1 : 0;
        child5.params[0] = 2;
        child5.params[1] = GameCanvas.heroes[GameCanvas.heroOrder[0]].slotSkills[0];
        child5.params[3] = 1;
        child5.params[4] = 1;
        addChild(child5);
        addPopup(child5);
        int i1 = GameCanvas.selections[child.dataIndex];
        int i2 = GameCanvas.selections[child4.dataIndex];
        child4.setText(GameCanvas.layoutText(GameCanvas.getString(GameCanvas.heroes[GameCanvas.heroOrder[i1]].slotSkills[i2] + 207), 184, 0));
        Widget child6 = acquire();
        child6.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child6);
        for (int i = 0; i < count; i++) {
            Widget child7 = acquire();
            child7.setBounds(child.bounds[0] + cardOffsetX[i] - 20,
                    child.bounds[1] + cardOffsetY[i] - 15, 40, 30, 2, i);
            addModal(child7);
        }
        addCloseButton();
        child1.addCloseButton();
    }

    /**
     * Frameless party switcher. Two 30 by 40 buttons step the selection in slot 4 down (action 5)
     * and up (action 6), wrapping at partyCount. params starts with a single -1 entry.
     */
    void buildPartySwitcher() {
        layoutPanel(-1, -1, -1, -1, 0);
        setLayout(0x1010, 0x408, 264224, true, 4);
        count = GameCanvas.partyCount;
        allocParams(8);
        addParam(-1);
        Widget child = acquire();
        Widget child1 = acquire();
        child.setBounds(bounds[0] + 55, bounds[1] + 60, 30, 40, 5, 0);
        child1.setBounds(bounds[0] + 110, bounds[1] + 60, 30, 40, 6, 0);
        addModal(child);
        addModal(child1);
    }

    /**
     * Grid select with masks of 0 for forward and back. It has a 4 by 3 grid child and two detail
     * boxes registered as pop-ups of this window.
     */
    void buildGridSelect() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0, 0, 264224, false, 36);
        count = 5;
        allocParams(8);
        Widget child = acquire();
        child.init(14, 180 + 6, 50 + 195, 268, 36, true);
        child.params[2] = 1;
        child.params[0] = 2;
        child.params[4] = 1;
        addChild(child);
        Widget child1 = acquire();
        child1.init(14, 180 + 6, 50 + 159, 268, 36, true);
        child1.params[2] = 1;
        child1.params[0] = 2;
        child1.params[3] = 1;
        addChild(child1);
        Widget child2 = acquire();
        child2.init(58, 50 + 227, 50 + 50, 40, 35, true);
        child2.columns = 4;
        child2.visibleRows = 3;
        child2.style = 1;
        addChild(child2);
        addPopup(child);
        addPopup(child2);
        addCloseButton();
        for (int i = 0; i < child.count; i++) {
            Widget child3 = acquire();
            child3.setBounds(bounds[0], bounds[1] + 15 + i * 35, bounds[2], 35, 2, i);
            child.addModal(child3);
        }
        child2.addCloseButton();
    }

    /**
     * Collection grid: a 4 by 3 grid child filled from rowCodes[0], two detail boxes attached as
     * the grid's pop-ups, and five category buttons on this window. The grid gets action-4 buttons
     * in the same places, so a tap in the category column while the grid has focus reports -1 from
     * the grid.
     */
    void buildCodeGridPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x4004, 0x102, 264224, true, 5);
        count = 5;
        Widget child = acquire();
        child.init(14, 180 + 6, 50 + 195, 268, 36, true);
        child.params[0] = 2;
        child.params[4] = 1;
        addChild(child);
        Widget child1 = acquire();
        child1.init(14, 180 + 6, 50 + 159, 268, 36, true);
        child1.params[0] = 2;
        child1.params[3] = 1;
        child1.params[4] = 1;
        child1.visible = true;
        addChild(child1);
        Widget child2 = acquire();
        child2.init(58, 50 + 227, 50 + 50, 40, 35, true);
        child2.columns = 4;
        child2.visibleRows = 3;
        GameCanvas.addListPanel(rowCodes[0], child2, -1);
        addChild(child2);
        Widget child3 = acquire();
        child3.init(18, 180, 50, 280, 260, false);
        addChild(child3);
        Widget child4 = acquire();
        child4.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child4);
        child2.addPopup(child);
        child2.addPopup(child1);
        addCloseButton();
        for (int i = 0; i < count; i++) {
            Widget child5 = acquire();
            child5.setBounds(bounds[0] + 63 - 66, bounds[1] + 21 + i * 26, 70, 26, 2, i);
            addModal(child5);
        }
        Widget child5 = acquire();
        // A large action-1 area over the grid region picks the current selection.
        child5.setBounds(253, 82, 207, 116, 1, 0);
        addModal(child5);
        for (int i = 0; i < count; i++) {
            child2.addButton(bounds[0] + 63 - 66, bounds[1] + 21 + i * 26, 60, 26, 4, i);
        }
        child2.addCloseButton();
    }

    /**
     * Mode 1 needs bounds to be set already, which init does before setType; the panel then draws
     * the translucent image instead of a flat rectangle.
     */
    void setupBlueTiledPanel() {
        layoutPanel(3, 4, 5, 14543359, 1);
        allocParams(22);
    }

    /**
     * Three action-2 rows, 30 pixels apart, starting 30 pixels left of the window, with wrap on.
     */
    void buildThreeRowMenu() {
        layoutPanel(-1, -1, -1, -1, 0);
        setLayout(0x4004, 0x102, 264224, true, 6);
        count = 3;
        for (int i = 0; i < count; i++) {
            Widget child = acquire();
            child.setBounds(bounds[0] - 28 - 17 + 15, bounds[1] + 10 + i * 30, 68, 30, 2, i);
            addModal(child);
        }
    }

    void buildDialogPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0, 0, 264224, false, 32);
        allocParams(12);
        Widget child = acquire();
        child.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child);
        addCloseButton();
    }

    /**
     * Item screen with three category buttons on this window and a 4 by 3 grid fed from
     * actorList[0]. The grid owns two detail boxes as pop-ups and action-4 buttons in the category
     * positions. Hidden party, message and stat-row children complete it.
     */
    void buildActorGridPanel() {
        count = 3;
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x4004, 0x102, 264224, true, 7);
        allocParams(8);
        Widget child = acquire();
        child.init(14, 186, 245, 268, 36, true);
        child.params[2] = 0;
        child.params[0] = 0;
        child.params[4] = 1;
        addChild(child);
        Widget child1 = acquire();
        child1.init(14, 186, 209, 268, 36, true);
        child1.params[2] = 0;
        child1.params[0] = 0;
        child1.params[3] = 1;
        child1.params[4] = 1;
        child1.visible = true;
        addChild(child1);
        Widget child2 = acquire();
        child2.init(58, 272, 100, 40, 35, true);
        child2.visibleRows = 3;
        child2.columns = 4;
        GameCanvas.addListPanel(0, child2, GameCanvas.actorList[0]);
        addChild(child2);
        child2.addPopup(child);
        child2.addPopup(child1);
        Widget child3 = acquire();
        child3.init(5, 180, 50, 280, 260, false);
        addChild(child3);
        Widget child4 = acquire();
        child4.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child4);
        Widget child5 = acquire();
        child5.init(52, 240, 110, 160, 140, false);
        addChild(child5);
        addCloseButton();
        for (int i = 0; i < count; i++) {
            Widget child6 = acquire();
            // Category rows are 25 pixels apart and 32 high, so neighbouring buttons overlap and
            // the earlier one wins a tap in the overlap.
            child6.setBounds(bounds[0] + 10, bounds[1] + 30 + i * 25, 60, 32, 2, i);
            addModal(child6);
        }
        Widget child6 = acquire();
        child6.setBounds(253, 82, 187, 116, 1, 0);
        addModal(child6);
        for (int i = 0; i < count; i++) {
            child2.addButton(bounds[0] + 10, bounds[1] + 30 + i * 25, 60, 32, 4, i);
        }
        child2.addCloseButton();
    }

    /**
     * System menu list on selection slot 9 with six rows and wrap on. Its first child is given
     * only the type-0 reset and has no bounds, so paintFrame draws nothing for it.
     */
    void buildSixRowList() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x4004, 0x102, 264224, true, 9);
        count = 6;
        Widget child = acquire();
        child.setType(0);
        addChild(child);
        Widget child1 = acquire();
        child1.init(56, 50 + 189, 50 + 100, 162, 60, false);
        addChild(child1);
        Widget child2 = acquire();
        child2.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child2);
        for (int i = 0; i < count; i++) {
            Widget child3 = acquire();
            // Rows are 35 pixels apart, starting 25 below the top and 29 high: y = bounds[1] + 25
            // + 35 * i.
            child3.setBounds(bounds[0], bounds[1] + 50 - 20 + i * 35 - 5, bounds[2], 33 - 4, 2, i);
            addModal(child3);
        }
        addCloseButton();
    }

    /**
     * Match list. fillMatchList returns the entry count and every entry is shown (visibleRows =
     * count); cursor starts at the first node after the list head.
     */
    void buildMatchList() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x4004, 0x102, 264224, false, 33);
        count = GameCanvas.fillMatchList(12, -1);
        visibleRows = count;
        cursor = GameCanvas.matchList.next;
        scrollCursor = cursor;
        Widget child = acquire();
        child.init(32, 180, 50, 280, 260, false);
        child.allocParams(8);
        addChild(child);
        for (int i = 0; i < count; i++) {
            Widget child1 = acquire();
            child1.setBounds(bounds[0] + 22, bounds[1] + (30 + 10) + i * 43, 80, 33, 2, i);
            addModal(child1);
        }
        addCloseButton();
    }

    void setupBlankPanel() {
        layoutPanel(-1, -1, -1, -1, 0);
    }

    void setupBlankLayout() {
        layoutPanel(-1, -1, -1, -1, 0);
        setLayout(0x1010, 0x408, 264224, false, 23);
    }

    void buildSlotPanel() {
        count = 5;
        visibleRows = 5;
        setLayout(0x1010, 0x408, 264224, true, 17);
        Widget child = acquire();
        child.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child);
        for (int i = 0; i < 5; i++) {
            Widget child1 = acquire();
            // Five action-3 buttons, each 100 by 55, centred on slotX[i] and slotY[i].
            child1.setBounds(slotX[i] - 50, slotY[i] - 27, 100, 55, 3, i);
            addModal(child1);
        }
    }

    void setupParamsOnly() {
        allocParams(8);
    }

    /**
     * The focus list child needs a non-empty chain from getFocusNode, since count() and key are
     * read from its cursor without a check.
     */
    void buildFocusListPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        Widget child = acquire();
        child.dataIndex = dataIndex;
        child.init(55, bounds[0] + 248, bounds[1] + 45, 50, 60, true);
        child.setLayout(0x4004, 0x102, 264224, false, 11);
        child.cursor = GameCanvas.getFocusNode();
        child.scrollCursor = child.cursor;
        child.count = child.cursor.count();
        child.visibleRows = 3;
        addChild(child);
        Widget child1 = acquire();
        child1.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child1);
        Widget child2 = acquire();
        child2.init(36, bounds[0] + 8, bounds[1] + 140, 264, 88, true);
        child2.params[0] = 1;
        child2.params[1] = child.cursor.key;
        addChild(child2);
        addPopup(child);
        addPopup(child2);
        child.setText(GameCanvas.layoutText(GameCanvas.getString(child.cursor.key + 588),
                180, 1));
        child2.setText(GameCanvas.layoutText(GameCanvas.getString(child.cursor.key + 394),
                child2.bounds[2] - 10, 1));
        // Row buttons are added only for rows that can hold an item: 3 rows for 5 items, 2 rows
        // for 2.
        int min = Math.min(child.visibleRows, child.count);
        for (int i = 0; i < min; i++) {
            Widget child3 = acquire();
            child3.setBounds(bounds[0] + 17, bounds[1] + 50 - 15 + i * 33 - 5, 180, 33, 2, i);
            child.addModal(child3);
        }
        child.addCloseButton();
    }

    /**
     * Setting dataIndex here means setType's last line zeroes slot 12 once the build is done.
     * actorList[5] must have a node, since count() and key are read from it without a check.
     */
    void buildDetailGrid() {
        layoutPanel(0, 1, 2, 6723007, 0);
        dataIndex = 12;
        Widget child = acquire();
        child.init(58, bounds[0] + 35, bounds[1] + 51, 60, 33, true);
        child.columns = 4;
        child.visibleRows = 3;
        child.cursor = GameCanvas.actorList[5].next;
        child.scrollCursor = child.cursor;
        child.count = child.cursor.count();
        child.style = 1;
        addChild(child);
        Widget child1 = acquire();
        child1.init(36, bounds[0] + 8, bounds[1] + 175, 264, 55, true);
        child1.params[0] = 5;
        child1.params[1] = child.cursor.key;
        child1.setText(GameCanvas.layoutText(GameCanvas.getString(child.cursor.key + 47),
                child1.bounds[2] - 10, 1));
        addChild(child1);
        Widget child2 = acquire();
        child2.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child2);
        addPopup(child);
        addPopup(child1);
        child2.setText(GameCanvas.layoutText(GameCanvas.getString(child.cursor.key + 394),
                child2.bounds[2] - 10, 0));
        child.addCloseButton();
    }

    void setupBeigePanel() {
        layoutPanel(3, 4, 5, 16770483, 0);
        allocParams(8);
    }

    /**
     * Battle window: a type-21 text list child that sets up its own list, a detail box for it, and
     * a hidden battle view and message box. The detail box text is filled only when the list has a
     * node.
     */
    void buildBattleWindow() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0, 0, 264224, true, 34);
        count = 2;
        visibleRows = 3;
        Widget child = acquire();
        child.init(21, 200, 90, 170, 66, true);
        addChild(child);
        Widget child1 = acquire();
        child1.init(14, 200, 185, 240, 95, true);
        child1.params[0] = 10;
        child1.params[1] = child.cursor == null ? -1 : child.cursor.key;
        child1.params[2] = 1;
        addChild(child1);
        Widget child2 = acquire();
        child2.init(22, 180, 50, 280, 260, false);
        addChild(child2);
        Widget child3 = acquire();
        child3.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child3);
        addPopup(child);
        addPopup(child1);
        if (child.cursor != null) {
            child1.params[1] = child.cursor.key;
            child1.setText(GameCanvas.layoutText(GameCanvas.getString(child.cursor.key + 681),
                    child1.bounds[2] - 10, 1));
        }
        addCloseButton();
    }

    /**
     * Text list fed from actorList[10]. The text shown is string 672 plus the first entry's key,
     * or string 672 itself when count is 0.
     */
    void buildTextListPanel() {
        layoutPanel(-1, -1, -1, -1, 0);
        visibleRows = 3;
        setLayout(0x4004, 0x102, 264224, false, 35);
        GameCanvas.addListPanel(0, this, GameCanvas.actorList[10]);
        int key;
        if (count > 0) {
            key = cursor.key;
        } else {
            key = 0;
        }
        key += 672;
        setText(GameCanvas.layoutText(GameCanvas.getString(key),
                95, 0));
        addCloseButton();
        for (int i = 0; i < visibleRows; i++) {
            Widget child = acquire();
            // Three rows 31 pixels apart, 170 wide, starting just above the window's top.
            child.setBounds(bounds[0] + 36 - 33, bounds[1] - 4 + i * 31 - 5, 170, 31, 2,
                    i);
            addModal(child);
        }
    }

    void buildFullscreenDialog() {
        layoutPanel(0, 1, 2, 6723007, 0);
        Widget child = acquire();
        child.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child);
        Widget child1 = acquire();
        child1.init(27, 0, 0, 640, 360, false);
        addChild(child1);
    }

    /**
     * Status panel on selection slot 0 with hidden defeat, effect and banner children at fixed
     * positions.
     */
    void buildStatusPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0, 0, 264224, false, 0);
        allocParams(12);
        Widget child = acquire();
        child.init(23, 180, 80, 280, bodyHeight, false);
        addChild(child);
        Widget child1 = acquire();
        child1.init(61, 238, 143, 165, 75, false);
        addChild(child1);
        Widget child2 = acquire();
        child2.init(59, 238, 143, 165, 75, false);
        addChild(child2);
        addCloseButton();
    }

    /**
     * Panel holding a hidden continue dialog (type 66) and a hidden full-screen stage (type 27);
     * the type 66 build adds another stage child of its own.
     */
    void buildOverlayPanel() {
        layoutPanel(3, 4, 5, 16770483, 0);
        allocParams(12);
        Widget child = acquire();
        child.init(66, 180, 80, 280, bodyHeight, false);
        addChild(child);
        Widget child1 = acquire();
        child1.init(27, 0, 0, 640, 360, false);
        addChild(child1);
    }

    /**
     * Centres the shared surface sprite on the window and hides it until something shows it;
     * playEffect then advances it.
     */
    void setupCenteredSprite() {
        layoutPanel(3, 4, 5, 14876594, 0);
        surface.setPosition(bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1));
        surface.visible = false;
    }

    /**
     * menuSprite is placed at the centre of a 640 by 360 screen and hidden; playSplash advances
     * it.
     */
    void setupMenuSprite() {
        layoutPanel(-1, -1, -1, -1, 0);
        GameCanvas.menuSprite.setPosition(640 / 2, 360 / 2);
        GameCanvas.menuSprite.visible = false;
    }

    void setupBlackPanel() {
        layoutPanel(-1, -1, -1, 0, 0);
    }

    /**
     * Shop. A type-28 child lists the goods and child1 shows the selected entry's description
     * (string 670 plus key); copySelection links the two when the list is not empty. visibleRows
     * is set after setType(28), so it overrides the value buildScrollTextPanel derived from
     * rowHeight.
     */
    void buildShopPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        count = 4;
        setLayout(0x1010, 0x408, 264224, true, 30);
        Widget child = acquire();
        child.setType(28);
        addChild(child);
        child.visibleRows = 4;
        Widget child1 = acquire();
        child1.init(29, 188, 189, 264, 50, true);
        addChild(child1);
        Widget child2 = acquire();
        child2.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child2);
        Widget child3 = acquire();
        child3.init(30, 180, 50, 280, 260, false);
        addChild(child3);
        Widget child4 = acquire();
        child4.init(31, 240, shopInfoTop, 160, shopInfoHeight, false);
        addChild(child4);
        addPopup(child);
        addPopup(child1);
        if (child.cursor != null) {
            child1.setText(GameCanvas.layoutText(GameCanvas.getString(child.cursor.key + 670), 204, 1));
            GameCanvas.copySelection(child, child1);
        }
    }

    /**
     * Main menu: six entries shown one at a time with wrap on, and hidden children for the screens
     * it opens. At the bottom, one button picks (action 1) and two step back and forward (actions
     * 5 and 6).
     */
    void buildMainMenu() {
        count = 6;
        visibleRows = 1;
        setLayout(0x5014, 0x50A, 264224, true, 1);
        Widget child = acquire();
        child.init(12, 180, 50, 280, 260, false);
        addChild(child);
        Widget child1 = acquire();
        child1.init(0, 180, 50, 280, 260, false);
        addChild(child1);
        Widget child2 = acquire();
        // setType(50) gives this child no bounds, and visible is set by hand because setType
        // leaves it alone.
        child2.setType(50);
        child2.visible = false;
        addChild(child2);
        Widget child3 = acquire();
        child3.init(56, 50 + 189, 50 + 100, 162, 60, false);
        addChild(child3);
        Widget child4 = acquire();
        child4.init(27, 0, 0, 640, 360, false);
        addChild(child4);
        Widget child5 = acquire();
        Widget child6 = acquire();
        Widget child7 = acquire();
        child5.setBounds(265, 278, 110, 35, 1, 0);
        child6.setBounds(210, 273, 45, 40, 5, 0);
        child7.setBounds(380, 273, 45, 40, 6, 0);
        addModal(child5);
        addModal(child6);
        addModal(child7);
    }

    /**
     * Two side-by-side buttons, each half the window's width, both with action 3, so a tap selects
     * and picks index 0 or 1.
     */
    void buildSplitPanel() {
        count = 2;
        textHandle = rowHeight;
        layoutPanel(3, 4, 5, 14543359, 0);
        setLayout(0x1010, 0x408, 264224, false, 21);
        for (int i = 0; i < count; i++) {
            Widget child = acquire();
            child.setBounds(bounds[0] + (bounds[2] >> 1) * i, bounds[1], bounds[2] >> 1,
                    bounds[3], 3, i);
            addModal(child);
        }
    }

    void buildHalvesPanel() {
        count = 2;
        textHandle = rowHeight;
        layoutPanel(3, 4, 5, 14543359, 0);
        setLayout(0x1010, 0x408, 264224, false, 21);
        for (int i = 0; i < count; i++) {
            Widget child = acquire();
            child.setBounds(bounds[0] + (bounds[2] >> 1) * i, bounds[1], bounds[2] >> 1,
                    bounds[3], 3, i);
            addModal(child);
        }
    }

    void setupBeigeFrame() {
        layoutPanel(3, 4, 5, 16770483, 0);
    }

    /**
     * A single action-1 button covering the whole window, so any tap inside picks the current
     * selection.
     */
    void buildSingleButtonPanel() {
        layoutPanel(3, 4, 5, 14543359, 0);
        textHandle = rowHeight;
        Widget child = acquire();
        child.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], 1, 0);
        addModal(child);
    }

    /**
     * Every setBounds call runs through here, so each button gets a 20-frame timer, closeOnExit
     * and cleared input state from reset(20); setBounds then overwrites result and count.
     */
    void setupTimedButton() {
        layoutPanel(3, 4, 5, 16777215, 0);
        timer = 20;
        closeOnExit = true;
        reset(20);
        textHandle = rowHeight;
    }

    /**
     * Rewards. writeRewards appends two leading values and then three per item, so 11 params give
     * 3 items. keyMasks is allocated directly, with all-zero masks, so that update still runs
     * handleTouch for the close button.
     */
    void buildRewardPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        // setRect after layoutPanel replaces the bounds init gave. Mode 0 does not read bounds, so
        // the order does not matter here.
        setRect(180, 103, 280, 155);
        visibleRows = 3;
        allocParams(30);
        GameCanvas.writeRewards(this);
        count = (paramCount - 2) / 3;
        keyMasks = new int[3];
        addButton(460, 226, 80, 40, 4, 0);
    }

    /**
     * Gains: three params per entry, so 9 params give count 3. One full-window button with action
     * 1 picks the current selection on any tap inside.
     */
    void buildGainPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setRect(245, 95, 150, 170);
        allocParams(12);
        GameCanvas.writeGains(this);
        count = paramCount / 3;
        Widget child = acquire();
        child.init(43, 180, panelTop, 280, panelHeight, false);
        addChild(child);
        Widget child1 = acquire();
        keyMasks = new int[3];
        child1.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], 1, 0);
        addModal(child1);
    }

    void setupSteelPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        allocParams(8);
    }

    void setupBlueSmallPanel() {
        layoutPanel(3, 4, 5, 14543359, 0);
        setRect(232, rectTop, 176, rectHeight);
    }

    void setupEmpty() {
    }

    /**
     * Level row: six 50 by 50 buttons side by side, and a close button placed relative to the
     * row's right end at bounds[0] + 278. prepareLevelList runs after the child is added and
     * before the buttons are built.
     */
    void buildLevels() {
        count = 6;
        layoutPanel(-1, -1, -1, -1, 0);
        setLayout(0x1010, 0x408, 264224, true, 2);
        Widget child = acquire();
        child.setType(0);
        addChild(child);
        GameCanvas.prepareLevelList();
        for (int i = 0; i < count; i++) {
            Widget child1 = acquire();
            child1.setBounds(bounds[0] - 12 + i * 50 - 8, bounds[1] - 1 - 12, 50, 50, 2, i);
            addModal(child1);
        }
        addButton(bounds[0] + count * 50 - 80 + 58, bounds[1] + bounds[3] + 81, 80, 40, 4, 0);
    }

    /**
     * Two type-45 cards stacked 101 pixels apart, each covered by an action-3 button so a tap
     * selects and picks that card.
     */
    void buildTwoCardPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x4004, 0x102, 264224, true, 15);
        count = 2;
        for (int i = 0; i < count; i++) {
            Widget child = acquire();
            child.init(45, 191, i * 101 + 75, 258, 100, true);
            addChild(child);
        }
        Widget child = acquire();
        child.init(56, 50 + 189, 50 + 100, 162, 60, false);
        addChild(child);
        Widget child1 = acquire();
        child1.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child1);
        for (int i = 0; i < count; i++) {
            Widget child2 = acquire();
            child2.setBounds(191, i * 101 + 81, 274, 100, 3, i);
            addModal(child2);
        }
        addCloseButton();
    }

    void buildChoicePanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x4004, 0x102, 264224, true, 29);
        count = 1;
        addCloseButton();
        for (int i = 0; i < count; i++) {
            Widget child = acquire();
            // count is 1, but each pass adds two buttons with the same index 0; they differ only
            // in position.
            child.setBounds(bounds[0] + 70 + 41 - 40, i * 25 + (bounds[1] + (53 + 6)), 80, 35, 3, i);
            addModal(child);
            Widget child1 = acquire();
            child1.setBounds(bounds[0] + 145 + 41 - 40, i * 25 + (bounds[1] + (53 + 6)), 80, 35, 3, i);
            addModal(child1);
        }
    }

    /**
     * style comes from TEXT_BLOCKS. Type 48 leaves keyMasks null, so update does not hit-test its
     * close button; type 49 allocates keyMasks, so its update does.
     */
    void buildStyledPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        style = TEXT_BLOCKS[0];
        addCloseButton();
    }

    void buildStyledLayoutPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        style = TEXT_BLOCKS[1];
        keyMasks = new int[3];
        addCloseButton();
    }

    /**
     * Materials tabs: a 4 by 2 grid from actorList[3] with two detail boxes as its pop-ups, two
     * tab buttons and a tap area, plus action-4 buttons on the grid in the tab positions. The
     * grid's count falls back to 0 when the list is empty.
     */
    void buildActorGridTabs() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x1010, 0x408, 264224, true, 19);
        count = 2;
        Widget child = acquire();
        child.init(58, 180 + 40, 50 + 75, 58, 36, true);
        child.visibleRows = 2;
        child.columns = 4;
        child.cursor = GameCanvas.actorList[3].next;
        child.scrollCursor = child.cursor;
        child.count = child.cursor == null ? 0 : child.cursor.count();
        addChild(child);
        Widget child1 = acquire();
        child1.init(14, 180 + 9, 50 + 176, 265, 55, true);
        child1.params[2] = 0;
        child1.params[4] = 1;
        addChild(child1);
        Widget child2 = acquire();
        child2.init(14, 180 + 9, 50 + 136, 265, 40, true);
        child2.params[3] = 1;
        child2.params[4] = 1;
        addChild(child2);
        Widget child3 = acquire();
        child3.init(33, 240, 110, 160, 140, false);
        addChild(child3);
        Widget child4 = acquire();
        child4.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child4);
        child.addPopup(child1);
        child.addPopup(child2);
        addCloseButton();
        for (int i = 0; i < count; i++) {
            Widget child5 = acquire();
            child5.setBounds(bounds[0] + 30 + i * 115, bounds[1] + 50 - 27, 115, 30, 2, i);
            addModal(child5);
        }
        Widget child5 = acquire();
        child5.setBounds(190, 107, 270, 86, 1, 0);
        addModal(child5);
        for (int i = 0; i < count; i++) {
            child.addButton(bounds[0] + 30 + i * 115, bounds[1] + 50 - 27, 115, 30, 4, i);
        }
        child.addCloseButton();
        child2.addCloseButton();
    }

    /**
     * Party tabs: one 125-pixel tab per party member above the window. Selection slot 25 is zeroed
     * here and again at the end of setType.
     */
    void buildPartyTabs() {
        allocParams(8);
        layoutPanel(-1, -1, -1, -1, 0);
        setLayout(0x1010, 0x408, 264224, false, 25);
        count = GameCanvas.partyCount;
        GameCanvas.selections[dataIndex] = 0;
        for (int i = 0; i < count; i++) {
            Widget child = acquire();
            child.setBounds(bounds[0] + i * 125, bounds[1] - 30, 125, 30, 2, i);
            addModal(child);
        }
        addCloseButton();
    }

    /**
     * Skills of the hero at heroOrder[0], with three visible rows and row buttons 27 pixels apart.
     * The detail box shows string 394 plus the first skill's key; with no skills, count is 0 and
     * the box gets key -1 and no text.
     */
    void buildHeroSkillList() {
        allocParams(8);
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x4004, 0x102, 264224, false, 11);
        visibleRows = 3;
        cursor = GameCanvas.heroes[GameCanvas.heroOrder[0]].skillList.next;
        scrollCursor = cursor;
        count = cursor == null ? 0 : cursor.count();
        Widget child = acquire();
        // A 0 by 0 rect makes paintFrame skip the frame for this child.
        child.init(24, 192, 106, 0, 0, true);
        addChild(child);
        Widget child1 = acquire();
        child1.init(25, 180, 50, 280, 260, false);
        addChild(child1);
        Widget child2 = acquire();
        child2.init(14, 180 + 10, 50 + 156, 260, 73, false);
        child2.visible = true;
        child2.params[0] = 1;
        child2.params[2] = 1;
        if (cursor != null) {
            child2.params[1] = cursor.key;
        } else {
            child2.params[1] = -1;
        }
        addChild(child2);
        addPopup(child);
        addPopup(child2);
        if (cursor != null) {
            child2.setText(GameCanvas.layoutText(GameCanvas.getString(cursor.key + 394),
                    child2.bounds[2] - 10, 1));
        }
        Widget child3 = acquire();
        child3.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child3);
        addCloseButton();
        for (int i = 0; i < visibleRows; i++) {
            Widget child4 = acquire();
            child4.setBounds(bounds[0] + 8 + 12, bounds[1] + 32 + 35 + i * 27 - 5, 180, 27, 2, i);
            addModal(child4);
        }
    }

    void buildLargeDialogPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0, 0, 264224, false, 32);
        allocParams(18);
        Widget child = acquire();
        child.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child);
        addCloseButton();
    }

    void setupWhitePanel() {
        layoutPanel(3, 4, 5, 16777215, 0);
        allocParams(8);
    }

    void setupWhiteBox() {
        layoutPanel(3, 4, 5, 16777215, 0);
        allocParams(8);
    }

    /**
     * Party panel: one type-15 hero card per member, 85 pixels apart from x 188, each given its
     * hero's id as its first param, with matching action-3 buttons. A hidden hero menu has a
     * full-area action-4 button and a close button, both of which report -1 from the menu.
     */
    void buildPartyPanel() {
        count = GameCanvas.partyCount;
        layoutPanel(0, 1, 2, 6723007, 0);
        setLayout(0x1010, 0x408, 264224, true, 3);
        allocParams(8);
        for (int i = 0; i < GameCanvas.partyCount; i++) {
            Widget child = acquire();
            child.init(15, i * 85 + 188, 85 - 11, 85, 146, true);
            child.addParam(GameCanvas.heroOrder[i]);
            addChild(child);
        }
        Widget child = acquire();
        child.init(60, 180, 180 + 32, 277, 75, false);
        // Masks of -1 for the menu. It shares selection slot 3 with this panel, so both read the
        // same chosen hero.
        child.setLayout(-1, -1, 264224, false, 3);
        addChild(child);
        Widget child1 = acquire();
        child1.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child1);
        for (int i = 0; i < count; i++) {
            Widget child2 = acquire();
            child2.setBounds(i * 85 + 188, (85 - 11), 85, 146, 3, i);
            addModal(child2);
        }
        child.addButton(180, 50, 280, 162, 4, 0);
        addCloseButton();
        child.addCloseButton();
    }

    void setupWhitePanelWithClose() {
        layoutPanel(3, 4, 5, 16777215, 0);
        allocParams(8);
        addCloseButton();
    }

    void setupGreenPanel() {
        layoutPanel(3, 4, 5, 14876594, 0);
        allocParams(8);
    }

    /**
     * Eight rows, all shown at once, with 24 params.
     */
    void setupWhiteRows() {
        layoutPanel(3, 4, 5, 16777215, 0);
        allocParams(24);
        count = 8;
        visibleRows = 8;
    }

    // Turns this widget into a button (type 64) with the given hit result and index.
    void setBounds(int x, int y, int width, int height, int result, int count) {
        // init(64) runs setupTimedButton, which clears input and sets timer 20 and closeOnExit.
        // result and count are written afterwards, so the button keeps its action code and row
        // index.
        init(64, x, y, width, height, true);
        this.result = result;
        this.count = count;
    }

    void setVisibleAll(boolean visible) {
        for (int i = 0; i < childCount; i++) {
            children[i].visible = visible;
        }
    }

    void buildScrollTextPanel() {
        layoutPanel(3, 4, 5, 14876594, 0);
        // Number of rows of rowHeight that fit in 101 pixels: a rowHeight of 25 gives 4.
        visibleRows = 101 / rowHeight;
        setLayout(0x4004, 0x102, 264224, false, 31);
        GameCanvas.addListPanel(0, this, GameCanvas.actorList[9]);
        int key;
        if (count > 0) {
            key = cursor.key;
        } else {
            key = 0;
        }
        // The text shown is string 671 plus the first entry's key, or string 671 itself for an
        // empty list.
        key += 671;
        setText(GameCanvas.layoutText(GameCanvas.getString(key),
                95, 0));
    }

    void setupGreenBox() {
        layoutPanel(3, 4, 5, 14876594, 0);
        allocParams(8);
    }

    void setupOrangePanel() {
        layoutPanel(0, 1, 2, 16625779, 0);
        setLayout(0, 0, 0, false, 0);
        allocParams(18);
    }

    void setupGreenLargeBox() {
        layoutPanel(3, 4, 5, 14876594, 0);
        allocParams(16);
    }

    /**
     * Releases every button back to the pool; unlike clearPopups, this frees the windows.
     */
    void clearModals() {
        for (int i = 0; i < modalCount; i++) {
            modals[i].release();
            modals[i] = null;
        }
        modalCount = 0;
    }

    /**
     * Close button in screen coordinates at 460, 276, 80 by 40, with action 4.
     */
    void addCloseButton() {
        addButton(460, 50 + 226, 80, 40, 4, 0);
    }

    /**
     * Frameless window with one close button at 470, 255, 85 by 45.
     */
    void setupSingleButton() {
        layoutPanel(-1, -1, -1, -1, 0);
        Widget child = acquire();
        child.setBounds(50 + 420, 50 + 205, 85, 45, 4, 0);
        addModal(child);
    }

    void buildStageDialog() {
        Widget child = acquire();
        layoutPanel(0, 1, 2, 6723007, 0);
        child.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child);
        // stageStep is zeroed so the stage sequence starts over each time this type is built.
        GameCanvas.stageStep = 0;
    }

    /**
     * Match selection: visible is forced on, the match list is filled with style -1, and rows of
     * rowHeight sit 30 pixels apart from bounds[1] + 35, each with action 3. child2 needs
     * actorList[7] to have a node, and its text wraps to the message box child's width.
     */
    void buildMatchSelectPanel() {
        layoutPanel(0, 1, 2, 6723007, 0);
        visible = true;
        setLayout(0x4004, 0x102, 264224, false, 28);
        style = -1;
        count = GameCanvas.fillMatchList(7, style);
        cursor = GameCanvas.matchList.next;
        scrollCursor = cursor;
        Widget child = acquire();
        // type is assigned directly, skipping setType, so this child keeps the rest of its state
        // as clear left it.
        child.type = 0;
        addChild(child);
        Widget child1 = acquire();
        child1.init(57, 250, dialogTop, 140, dialogHeight, false);
        addChild(child1);
        Widget child2 = acquire();
        child2.init(14, 180 + 23, 50 + 128, 230, 98, true);
        child2.params[0] = 7;
        child2.params[2] = 1;
        child2.cursor = GameCanvas.actorList[7].next;
        child2.setText(GameCanvas.layoutText(GameCanvas.getString(child2.cursor.key + 660),
                child1.bounds[2], 1));
        addChild(child2);
        addPopup(child2);
        addCloseButton();
        for (int i = 0; i < count; i++) {
            Widget child3 = acquire();
            child3.setBounds(bounds[0], i * 30 + (bounds[1] + (153 - 118)), bounds[2], rowHeight, 3, i);
            addModal(child3);
        }
    }

    // Applies the action of the first modal button under the pointer.
    void handleTouch() {
        // pickedIndex is reset on each call, so only a tap in this frame yields a pick.
        GameCanvas.pickedIndex = -1;
        for (int i = 0; i < modalCount; i++) {
            Widget child = modals[i];
            if (containsMouse(child.bounds[0], child.bounds[1], child.bounds[2], child.bounds[3])) {
                int from = GameCanvas.selections[dataIndex];
                // Row buttons store their row in count, so the item is scrollOffset + row: row 1
                // with offset 2 is item 3.
                int to = scrollOffset + child.count;
                // Action codes: 0 select, 1 pick current, 2 select or pick if already selected, 3
                // select and pick, 4 close, 5 and 6 step back and forward, 7 and 8 scroll the view
                // only, 9 and 10 step and scroll.
                switch (child.result) {
                    case 0:
                        scrollTo(from, to);
                        break;
                    case 1:
                        GameCanvas.pickedIndex = from;
                        break;
                    case 2:
                        if (from == to) {
                            GameCanvas.pickedIndex = to;
                        } else {
                            scrollTo(from, to);
                        }
                        break;
                    case 3:
                        scrollTo(from, to);
                        GameCanvas.pickedIndex = to;
                        break;
                    case 4:
                        result = -1;
                        break;
                    case 5:
                        scrollTo(from, from - 1);
                        break;
                    case 6:
                        scrollTo(from, from + 1);
                        break;
                    case 7:
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            if (scrollCursor != null) {
                                scrollCursor = scrollCursor.prev;
                            }
                        }
                        break;
                    case 8:
                        if (scrollOffset < count - visibleRows) {
                            scrollOffset++;
                            if (scrollCursor != null) {
                                scrollCursor = scrollCursor.next;
                            }
                        }
                        break;
                    case 9:
                        scrollTo(from, from - 1);
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            if (scrollCursor != null) {
                                scrollCursor = scrollCursor.prev;
                            }
                        }
                        break;
                    case 10:
                        scrollTo(from, from + 1);
                        if (scrollOffset < count - visibleRows) {
                            scrollOffset++;
                            if (scrollCursor != null) {
                                scrollCursor = scrollCursor.next;
                            }
                        }
                        break;
                }
                // The pointer is cleared so no later containsMouse in this frame matches the same
                // tap, and the loop stops at the first button hit.
                setMousePos(-1, -1);
                break;
            }
        }
    }

    void addButton(int x, int y, int w, int h, int type, int index) {
        Widget child = acquire();
        child.setBounds(x, y, w, h, type, index);
        addModal(child);
    }

    // Per-frame input handling; delegates to the focused child when one is set.
    void updateFrame() {
        // Only the window at the end of the focus chain handles input. Every window along the way
        // still counts its timer down at the bottom.
        if (focusIndex < 0) {
            // update runs before the type handler, so result and selectedIndex already reflect
            // this frame's input when the handler reads them.
            update();
            switch (type) {
                case 1:
                    GameCanvas.updateLevels(this);
                    break;
                case 2:
                    GameCanvas.updateSystemMenu(this);
                    break;
                case 3:
                    GameCanvas.updateShop(this);
                    break;
                case 4:
                    GameCanvas.updateMatching(this);
                    break;
                case 5:
                    GameCanvas.updateParty(this);
                    break;
                case 6:
                    GameCanvas.updateHeroSkills(this);
                    break;
                case 7:
                    GameCanvas.updateItems(this);
                    break;
                case 8:
                    GameCanvas.updateBattleWindow(this);
                    break;
                case 9:
                    GameCanvas.updateCollection(this);
                    break;
                case 10:
                    GameCanvas.updateSkillList(this);
                    break;
                case 11:
                    GameCanvas.updateEquipment(this);
                    break;
                case 12:
                case 13:
                    GameCanvas.updateWelcome(this);
                    break;
                case 14:
                    GameCanvas.updateDetailBox(this);
                    break;
                case 15:
                    GameCanvas.updateHeroCard(this);
                    break;
                case 16:
                    GameCanvas.updateHeroPreview(this);
                    break;
                case 17:
                    GameCanvas.updateSkillGrid(this);
                    break;
                case 18:
                    GameCanvas.updateLearnSkill(this);
                    break;
                case 20:
                    GameCanvas.updateSlotMenu(this);
                    break;
                case 21:
                    handleScroll(true, 225, 11, 50, 60);
                    break;
                case 22:
                    GameCanvas.updateBattleView(this);
                    break;
                case 23:
                    GameCanvas.updateDefeat(this);
                    break;
                case 24:
                    GameCanvas.updatePartyTabs(this);
                    break;
                case 25:
                    GameCanvas.updateSkillDetail(this);
                    break;
                case 26:
                    GameCanvas.updateRecipes(this);
                    break;
                case 27:
                    GameCanvas.handleOnlinePurchase(this);
                    break;
                case 29:
                    GameCanvas.updateGoodsBox(this);
                    break;
                case 30:
                    GameCanvas.updatePurchase(this);
                    break;
                case 31:
                    GameCanvas.closeWidgetOnInput(this);
                    break;
                case 32:
                    GameCanvas.updateMaterials(this);
                    break;
                case 33:
                    GameCanvas.updateCountChooser(this);
                    break;
                case 34:
                    GameCanvas.updatePartySlots(this);
                    break;
                case 35:
                    GameCanvas.updateTurnTimer(this);
                    break;
                case 36:
                    GameCanvas.updateCollectionDetail(this);
                    break;
                case 37:
                    GameCanvas.updateFocusList(this);
                    break;
                case 38:
                    GameCanvas.updateCollectionUnits(this);
                    break;
                case 40:
                    GameCanvas.updateRewards(this);
                    break;
                case 41:
                    GameCanvas.updateGains(this);
                    break;
                case 42:
                    GameCanvas.handleExitPress(this);
                    break;
                case 43:
                    GameCanvas.updateStatValues(this);
                    break;
                case 46:
                    GameCanvas.updateMainMenu(this);
                    break;
                case 47:
                    GameCanvas.toggleOption(this);
                    break;
                case 48:
                    GameCanvas.checkBackButton(this);
                    break;
                case 49:
                    GameCanvas.updateTextScreen(this);
                    break;
                case 50:
                    GameCanvas.idleUpdate(this);
                    break;
                case 52:
                    GameCanvas.updateStatsRows(this);
                    break;
                case 56:
                    GameCanvas.updateYesNo(this);
                    break;
                case 57:
                case 64:
                    GameCanvas.handleClickExit(this);
                    break;
                case 58:
                    handleList();
                    break;
                case 59:
                    GameCanvas.updateBanner(this);
                    break;
                case 60:
                    GameCanvas.updateHeroMenu(this);
                    break;
                case 61:
                    playEffect();
                    break;
                case 62:
                    playSplash();
                    break;
                case 63:
                    GameCanvas.updateFleeBar(this);
                    break;
                case 65:
                    GameCanvas.updateSpeedChoice(this);
                    break;
                case 66:
                    GameCanvas.updateContinue(this);
                    break;
                case 67:
                    GameCanvas.updateTargetChoice(this);
                    break;
            }
            // Each pop-up gets a full frame of its own, including its own update and type handler.
            for (int i = 0; i < popupCount; i++) {
                popups[i].updateFrame();
            }
            if (next != null) {
                next.tick();
            }
            if (pendingReset) {
                pendingReset = false;
                flagSkipUpdate = false;
                flagCloseOnExit = false;
            }
        } else {
            children[focusIndex].updateFrame();
        }
        // The countdown happens after handling, so a timer set to n reaches 0 after n frames and
        // the close shows on the next update.
        if (timer > 0) {
            timer--;
        }
    }

    /**
     * Shifts the children at index and above up one slot. Unlike addChild, it does not set the
     * inserted window's parent or index.
     */
    void insertChild(Widget child, int index) {
        for (int i = this.childCount; i > index; i--) {
            children[i] = children[i - 1];
        }
        children[index] = child;
        this.childCount++;
    }

    // Sets the frame sprites and fill; mode 1 pre-renders a translucent fill into an image.
    void layoutPanel(int leftSprite, int topSprite, int rightSprite, int color, int mode) {
        decor[0] = leftSprite;
        decor[1] = topSprite;
        decor[2] = rightSprite;
        decor[3] = color;
        decor[4] = mode;
        // Mode 1 needs bounds set and an inner area with positive width and height. The image is
        // built only while backBuffer is null, so a later call with new bounds or a new color
        // keeps the old image until clear() drops it.
        if (mode == 1 && backBuffer == null) {
            int leftHeight;
            if (decor[1] >= 0) {
                leftHeight = surface.getHeight(decor[1]);
            } else {
                leftHeight = 0;
            }
            int leftWidth;
            if (decor[2] >= 0) {
                leftWidth = surface.getWidth(decor[2]);
            } else {
                leftWidth = 0;
            }
            // The size matches paintFrame's inner area: width minus twice the vertical edge width
            // and height minus twice the horizontal edge height. Bounds of 200 by 100 with 8-pixel
            // edges give 184 by 84, or 15456 pixels.
            int[] pixels = new int[(bounds[2] - (leftWidth << 1)) * (bounds[3] - (leftHeight << 1))];
            for (int i = 0; i < pixels.length; i++) {
                // Alpha 0xe0 makes the fill mostly opaque. color must fit in the low 24 bits, or
                // its upper byte would mix into the alpha.
                pixels[i] = 0xe0000000 | color;
            }
            backBuffer = Image.createRGBImage(pixels, bounds[2] - (leftWidth << 1), bounds[3] - (leftHeight << 1), true);
        }
    }

    void setRect(int x, int y, int w, int h) {
        // The array is allocated only on first use after clear; later calls overwrite it in place.
        if (bounds == null) {
            bounds = new int[4];
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }


}

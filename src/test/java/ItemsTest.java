/*
 * Plays the items, equipment, matching, collection and shop screens from the main menu of a new
 * game. menu() steps the main menu with its right button and opens the entry. tapWait() adds two
 * frames after each tap so windows opened on a later frame are in place. amount() reads a list's
 * count for a key, or 0 when the key is absent. Tests check hero stats, list amounts and funds
 * after each action, and the type 57 message that a refused action brings up.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Items, equipment, matching, collection and shop, played from the main menu.
 */
public class ItemsTest {
    @Before
    public void setUp() {
        Play.start();
    }

    // Opens main menu entry n (2 items, 3 equipment, 4 shop).
    static void menu(int n) {
        // Each right tap moves the selection one entry from 0, so n taps land on entry n.
        for (int i = 0; i < n; i++) {
            Play.tap(400, 290);
        }
        Play.tap(320, 295);
        Play.frames(2);
    }

    static void tapWait(int x, int y) {
        Play.tap(x, y);
        Play.frames(2);
    }

    static int amount(int list, int key) {
        Entity e = GameCanvas.actorList[list].findByKey(key);
        return e == null ? 0 : e.amount;
    }

    // Items: category 1 picks item 1, the chooser returns hero 1, who is healed by the item.
    static void useFirstItem(int hero) {
        tapWait(300, 150);
        tapWait(272, 100);
        assertEquals(5, Play.focus().type);
        // chosenHero is set directly before the chooser closes; the item window reads the pick
        // from there.
        GameCanvas.chosenHero = hero;
        Play.focus().close();
        Play.frames(2);
    }

    @Test
    public void browseCategoriesAndUseItemOnHero() {
        // Hero 1 starts at 10 hp. After item 1 hp is 40, and the item's count drops from 3 to 2.
        GameCanvas.heroes[1].hp = 10;
        menu(2);
        tapWait(220, 125);
        // This category holds a single entry, key 5. The next tap goes back to category 1.
        assertEquals(1, Play.top().children[2].count);
        assertEquals(5, Play.top().children[2].cursor.key);
        tapWait(220, 95);
        useFirstItem(1);
        assertEquals(40, GameCanvas.heroes[1].hp);
        assertEquals(2, amount(0, 1));
        assertEquals(52, Play.focus().type);
        // Toggling all flips only the two popups that the grid holds.
        Widget grid = Play.top().children[2];
        Widget.actionType = 6;
        Widget.actionArg = 3;
        grid.applyAction();
        assertTrue(grid.popups[1].toggled);
    }

    @Test
    public void itemRefusedOnFullHeroAndChooserClosedWithoutHero() {
        menu(2);
        // Hero 0 is at full hp, so the item is refused with the TEXT_CANNOT message and the count
        // stays at 3.
        useFirstItem(0);
        assertEquals(57, Play.focus().type);
        assertEquals(GameCanvas.getString(Updatable.TEXT_CANNOT), GameCanvas.textLines[Play.focus().textHandle - GameCanvas.TEXT_HANDLE][0]);
        assertEquals(3, amount(0, 1));
        tapWait(300, 200);
        tapWait(300, 150);
        tapWait(272, 100);
        // Closing the reopened chooser without a pick returns the focus to type 7 and uses
        // nothing.
        Play.focus().close();
        Play.frames(2);
        assertEquals(7, Play.focus().type);
        assertEquals(3, amount(0, 1));
    }

    @Test
    public void equipUnequipAndReplace() {
        Hero h = GameCanvas.heroes[GameCanvas.heroOrder[0]];
        menu(3);
        tapWait(250, 128);
        // With weapon 0 attack is 17, with weapon 2 it is 21 and with none (-1) it is 12, so the
        // two weapons add 5 and 9.
        assertEquals(0, h.weapon);
        assertEquals(17, h.attack);
        tapWait(250, 150);
        tapWait(250, 150);
        assertEquals(2, h.weapon);
        assertEquals(21, h.attack);
        tapWait(250, 150);
        assertEquals(-1, h.weapon);
        assertEquals(12, h.attack);
        // The second tab lists armour. Its first entry sets armor 1 and defense 8.
        tapWait(365, 91);
        tapWait(250, 128);
        assertEquals(1, h.armor);
        assertEquals(8, h.defense);
    }

    // Equipment's open tab picked again -> collection (9), code 4 (materials) -> matching (4).
    static void openMatching() {
        menu(3);
        tapWait(265, 91);
        assertEquals(9, Play.top().type);
        tapWait(210, 162);
        tapWait(300, 150);
        tapWait(277, 100);
        assertEquals(4, Play.top().type);
    }

    @Test
    public void matchMaterialsIntoCardChoosingCount() {
        // Material 10 is set to 9 in list 3 so the match has enough to spend.
        Entity.addValue(GameCanvas.actorList[3], 10, 2, 9, 0, 0);
        openMatching();
        tapWait(240, 107);
        assertEquals(32, Play.focus().type);
        // Its name box shows the grid's first material from the start.
        assertEquals(Play.focus().children[0].cursor.key, Play.focus().children[2].params[1]);
        tapWait(300, 150);
        tapWait(220, 125);
        assertEquals(33, Play.focus().type);
        for (int i = 0; i < 5; i++) {
            tapWait(330, 135);
        }
        tapWait(280, 215);
        // All 9 of material 10 are spent. Key 0 of list 12 rises from 1 (its count when the match
        // is refused) to 4.
        assertEquals(0, amount(3, 10));
        assertEquals(4, amount(12, 0));
    }

    @Test
    public void matchRefusedForWrongMaterialAndCancelled() {
        openMatching();
        tapWait(240, 107);
        tapWait(300, 150);
        tapWait(278, 125);
        tapWait(278, 125);
        assertEquals(57, Play.focus().type);
        tapWait(300, 200);
        tapWait(300, 150);
        tapWait(220, 125);
        tapWait(360, 215);
        assertEquals(4, amount(3, 10));
        // Material 2's total across lists 11 and 3 stays at 2, so the refused pick took nothing.
        assertEquals(2, amount(11, 2) + amount(3, 11));
        assertEquals(1, amount(12, 0));
    }

    @Test
    public void collectionCodesWrapAndDetailViews() {
        menu(3);
        tapWait(265, 91);
        Widget nine = Play.top();
        // Up wraps the collection codes to 4, whose grid has 3 entries.
        Play.key(-1);
        Play.frames(1);
        assertEquals(4, GameCanvas.selections[nine.dataIndex]);
        assertEquals(3, nine.children[2].count);
        tapWait(210, 162);
        tapWait(300, 150);
        tapWait(277, 100);
        tapWait(500, 296);
        assertEquals(9, Play.top().type);
        // After matching closes, the collection's grid cursor is on key 10.
        assertEquals(10, nine.children[2].cursor.key);
        tapWait(210, 110);
        tapWait(300, 150);
        tapWait(317, 100);
        tapWait(317, 100);
        assertEquals(37, Play.top().type);
        // The list view opens on the entry picked in the grid.
        assertEquals(11, Play.top().children[0].cursor.key);
        tapWait(280, 128);
        assertEquals(38, Play.top().type);
        tapWait(215, 100);
        assertEquals(57, Play.focus().type);
    }

    @Test
    public void buyInShopAndRefuseWhenFundsShort() {
        menu(4);
        tapWait(250, 104);
        assertEquals(30, Play.focus().type);
        tapWait(250, 268);
        // The buy leaves funds at 160 and raises item 1 from 3 to 4.
        assertEquals(160, GameCanvas.funds);
        assertEquals(4, amount(0, 1));
        tapWait(300, 200);
        // On the second tab item 6 costs more than the 160 left, so the buy is refused and nothing
        // changes.
        tapWait(354, 71);
        tapWait(250, 104);
        tapWait(250, 268);
        assertEquals(57, Play.focus().type);
        assertEquals(160, GameCanvas.funds);
        assertEquals(0, amount(0, 6));
        tapWait(300, 200);
        // The third tab's list is empty. Tapping its first row brings up type 3 instead of a buy
        // window.
        tapWait(421, 71);
        assertEquals(0, Play.top().children[0].count);
        tapWait(250, 104);
        assertEquals(3, Play.focus().type);
    }
}

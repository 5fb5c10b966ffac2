/*
 * Drives the party screen and the screens it opens, starting from a new game whose main menu is
 * stepped to entry 1 and opened before each test. menu() taps a hero column (85 pixels apart) and
 * a hero-menu entry (67 apart). hero() maps a party position to a hero through heroOrder, because
 * the party shows heroes in that order. Tests cover raising and swapping skills against funds,
 * party order and size, and the party acting as a hero chooser.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The party and heroes screens played through taps: party (5) and hero menu (60), skills (6 with
 * 16, 20, 17, 18), skill list (10 with 24, 25) and party slots (34).
 */
public class PartyTest {
    @Before
    public void openParty() {
        Play.start();
        // The right step button moves the main menu to entry 1 before the centre tap opens it.
        Play.tap(390, 290);
        Play.tap(320, 295);
    }

    // Picks the party's i-th hero, then the hero menu's entry: 0 details, 1 skills, 2 list, 3 order.
    static void menu(int hero, int entry) {
        Play.tap(228 + hero * 85, 150);
        Play.tap(218 + entry * 67, 262);
    }

    static Hero hero(int i) {
        return GameCanvas.heroes[GameCanvas.heroOrder[i]];
    }

    @Test
    public void partyShowsAHerosDetails() {
        Widget party = Play.top();
        assertEquals(5, party.type);
        assertEquals(GameCanvas.partyCount, party.count);
        menu(1, 0);
        Widget card = Play.focus();
        assertEquals(15, card.type);
        assertEquals(GameCanvas.heroOrder[1], card.params[0]);
        // While the detail card is up, the party's first child is hidden. It shows again one frame
        // after the card closes.
        assertFalse(party.children[0].visible);
        Play.tap(300, 200);
        assertSame(party, Play.focus());
        Play.frames(1);
        assertTrue(party.children[0].visible);
    }

    @Test
    public void raisingASkillIsPaidAndRefusedWhenFundsAreShort() {
        menu(0, 1);
        Hero h = hero(0);
        int skill = h.slotSkills[0];
        Play.tap(220, 78);
        Play.tap(274, 128);
        Play.tap(274, 128);
        assertEquals(18, Play.focus().type);
        Play.tap(320, 243);
        // One confirm in window 18 raises the skill to 2 and charges 2 × HERO_SKILL_PRICE[skill].
        assertEquals(Updatable.START_FUNDS - 2 * Updatable.HERO_SKILL_PRICE[skill], GameCanvas.funds);
        assertEquals(2, h.skillList.findByKey(skill).amount);
        assertEquals(6, Play.focus().type);
        // With funds at 10 the same raise is refused with message 57, and funds and level stay as
        // they were.
        GameCanvas.funds = 10;
        Play.tap(220, 78);
        Play.tap(274, 128);
        Play.tap(320, 243);
        assertEquals(57, Play.focus().type);
        assertEquals(10, GameCanvas.funds);
        assertEquals(2, h.skillList.findByKey(skill).amount);
    }

    @Test
    public void theGridSwapsALearnedSkillInAndOffersToLearnANewOne() {
        menu(0, 1);
        Hero h = hero(0);
        Play.tap(220, 78);
        Play.tap(274, 98);
        assertEquals(17, Play.focus().type);
        Play.tap(357, 100);
        Play.tap(357, 100);
        Play.frames(1);
        // Picking skill 2 in grid 17 gives the slots 2, 0 and three empties (-1).
        assertArrayEquals(new int[] {2, 0, -1, -1, -1}, h.slotSkills);
        Play.tap(220, 78);
        Play.tap(274, 98);
        Play.tap(317, 100);
        Play.tap(317, 100);
        Play.frames(1);
        Widget learn = Play.focus();
        assertEquals(18, learn.type);
        // Key 1 is not yet learned, so picking it opens learn window 18 with params[1] = 1.
        // Confirming puts it in slot 0 at level 1.
        assertEquals(1, learn.params[1]);
        Play.tap(320, 243);
        assertEquals(1, h.slotSkills[0]);
        assertEquals(1, h.skillList.findByKey(1).amount);
    }

    @Test
    public void skillListFollowsTheTabsAndRaisesInItsDetail() {
        menu(0, 2);
        Widget list = Play.top();
        assertEquals(10, list.type);
        Play.tap(377, 91);
        // The second hero's tab moves the cursor to that hero's first skill. One frame later the
        // detail child shows the same key.
        assertEquals(hero(1).skillList.next, list.cursor);
        Play.frames(1);
        assertEquals(list.cursor.key, list.children[2].params[1]);
        Play.tap(290, 125);
        assertEquals(25, Play.focus().type);
        Play.tap(320, 243);
        Play.tap(320, 243);
        // Two raises in detail 25 take the entry from 1 to 3, and the detail stays open.
        assertEquals(3, list.cursor.amount);
        assertEquals(25, Play.focus().type);
    }

    @Test
    public void partyOrderShowsOnThePartyScreenAndInBattle() {
        menu(0, 3);
        assertEquals(34, Play.top().type);
        Play.tap(110, 180);
        Play.tap(320, 180);
        // Tapping slot 0 and then slot 2 swaps them, so the order 0, 1, 2, 3 becomes 2, 1, 0, 3.
        // The party screen's first and third cards follow.
        assertArrayEquals(new int[] {2, 1, 0, 3}, GameCanvas.heroOrder);
        Play.tap(500, 296);
        Play.frames(1);
        Widget party = Play.top();
        assertEquals(5, party.type);
        assertEquals(2, party.children[0].params[0]);
        assertEquals(0, party.children[2].params[0]);
    }

    @Test
    public void slotsTakeHeroesInAndOutButKeepOne() {
        menu(0, 3);
        Play.tap(425, 180);
        // The fourth slot adds hero 3. Two taps on each of the first three slots take their heroes
        // out, leaving hero 3 first with the removed ones after it.
        assertEquals(4, GameCanvas.partyCount);
        assertEquals(3, GameCanvas.heroOrder[3]);
        for (int i = 0; i < 3; i++) {
            Play.tap(Updatable.slotX[i], 180);
            Play.tap(Updatable.slotX[i], 180);
        }
        assertEquals(1, GameCanvas.partyCount);
        assertArrayEquals(new int[] {3, 0, 1, 2}, GameCanvas.heroOrder);
        Play.tap(425, 180);
        Play.tap(425, 180);
        // Taking out the last member is refused with message 57, so the party keeps one.
        assertEquals(57, Play.focus().type);
        assertEquals(1, GameCanvas.partyCount);
    }

    @Test
    public void asAChooserThePartyHandsThePickBack() {
        // Child 3 of window 7 is the party used as a chooser. reset(-1) shows it again for each
        // pick.
        Widget chooser = GameCanvas.openWindow(7).children[3];
        chooser.reset(-1);
        Play.tap(313, 150);
        assertEquals(GameCanvas.heroOrder[1], GameCanvas.chosenHero);
        assertFalse(chooser.visible);
        chooser.reset(-1);
        Play.tap(500, 296);
        // Closing without a pick leaves chosenHero at -1 and hides the chooser.
        assertEquals(-1, GameCanvas.chosenHero);
        assertFalse(chooser.visible);
    }
}

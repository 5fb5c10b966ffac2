/*
 * Plays battles through the Play harness. levels() and begin() open the levels screen from a new
 * game and start a level, and fight() then runs frames, answering each waiting hero with two fire
 * keys, until a stop condition holds. Tests read GameCanvas's static state (windows, units,
 * levelState, funds, the task tree and its node pool), so each one calls Play.start() first. The
 * @After hook sets billing back to unpaid because the defeat test sets it, and the flag would
 * otherwise carry into later tests.
 */
import static org.junit.Assert.*;

import com.engine.device.billing.Billing;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

public class BattleTest {
    // The main menu's first entry opens the levels screen.
    static void levels() {
        Play.start();
        Play.tap(320, 295);
    }

    static void begin(int level) {
        levels();
        // Writes the level index straight into selections[2], so fire starts that level without
        // stepping to its cell. The levels screen must already be open.
        GameCanvas.selections[2] = level;
        Play.key(-5);
    }

    // Plays frames, each waiting hero striking by keys (fire picks the action, fire the target), until stop.
    static void fight(BooleanSupplier stop) {
        // The 3000-frame cap keeps a stalled battle from hanging the run. When the cap is hit, the
        // assertion below fails.
        for (int n = 0; n < 3000 && !stop.getAsBoolean(); n++) {
            // Keys go in only when input is awaited, the top and focused windows are both type 8
            // and the action list (child 0) is visible. In every other case one frame runs so the
            // battle moves on.
            if (GameCanvas.awaiting && Play.top().type == 8 && Play.focus().type == 8
                    && GameCanvas.battleWin.children[0].visible) {
                Play.key(-5);
                Play.key(-5);
            } else {
                Play.frames(1);
            }
        }
        assertTrue(stop.getAsBoolean());
    }

    /**
     * Stop condition for fight(): input is awaited, the action list is visible and the focus chain
     * ends at a type 8 window, so the next key acts on a fresh action choice.
     */
    static boolean waiting() {
        return GameCanvas.awaiting && GameCanvas.battleWin.children[0].visible && Play.focus().type == 8;
    }

    @After
    public void unpaid() {
        Billing.setPaid(false);
    }

    @Test
    public void levelCellsShowProgressAndOnlyOpenOnesStart() {
        Play.start();
        // Level 2 gets state 2 before the screen opens. The state read for level 3 (asserted as 1)
        // then comes from it.
        GameCanvas.levelState[2] = 2;
        Play.tap(320, 295);
        assertEquals(1, Play.top().type);
        assertEquals(1, GameCanvas.levelState[3]);
        java.awt.image.BufferedImage img = GameCanvas.instance.snapshot();
        // Reads one pixel inside three cells that sit 50 pixels apart, so each cell is drawn with
        // its own colour for its state.
        assertEquals(0x3070c0, img.getRGB(166, 83) & 0xffffff);
        assertEquals(0x505050, img.getRGB(216, 83) & 0xffffff);
        assertEquals(0x40a050, img.getRGB(266, 83) & 0xffffff);
        // Right (-4) steps to the next cell. Fire there opens a timed notice (type 64, the same
        // type showNotice opens) and starts no task.
        Play.key(-4);
        Play.key(-5);
        assertEquals(64, Play.top().type);
        assertNull(GameCanvas.task);
        // 25 frames let the notice's timer run out. The first tap on the open cell selects it and
        // the second starts it.
        Play.frames(25);
        Play.tap(185, 102);
        Play.tap(185, 102);
        assertNotNull(GameCanvas.task);
        // The type 8 window appears only after the new task has run for two frames.
        Play.frames(2);
        assertEquals(8, Play.top().type);
    }

    @Test
    public void battleByTapsAndKeysRunsRoundsUntilTheEnemiesAreGone() {
        begin(0);
        // On the frame the battle opens, the first action's text is wrapped to its box's width.
        fight(() -> Play.top().type == 8);
        Widget box = GameCanvas.battleWin.children[1];
        // textWidths is indexed by handle minus TEXT_HANDLE. The wrap width is the box's width
        // (bounds[2]) less 10.
        assertEquals(box.bounds[2] - 10, GameCanvas.textWidths[box.textHandle - GameCanvas.TEXT_HANDLE]);
        fight(BattleTest::waiting);
        // The text beside the action list follows its selection.
        Widget list = GameCanvas.battleWin.children[0];
        Play.key(-2);
        // The side text's first line must be the string at 672 plus the cursor's key, so it
        // follows each move.
        assertEquals(GameCanvas.getString(672 + list.cursor.key), GameCanvas.textLines[list.textHandle - GameCanvas.TEXT_HANDLE][0]);
        Play.key(-1);
        Play.tap(280, 95);
        Play.frames(1);
        assertEquals(67, Play.top().type);
        assertEquals(1, Widget.mode);
        // The target index starts at heroCount, the first unit after the heroes. Tapping that
        // unit's X/Y makes it hero 0's U_TARGET and puts mode back to 0.
        int t = GameCanvas.lastEnemyIndex[0];
        assertEquals(GameCanvas.heroCount, t);
        Play.tap(GameCanvas.units[t][GameCanvas.U_X], GameCanvas.units[t][GameCanvas.U_Y]);
        assertEquals(8, Play.top().type);
        assertEquals(0, Widget.mode);
        assertEquals(t, GameCanvas.units[0][GameCanvas.U_TARGET]);
        // At the type 40 window, standing() counts no units from heroCount to unitCount, and hero
        // 1 has taken damage.
        fight(() -> Play.top().type == 40);
        assertTrue(GameCanvas.round >= 2);
        assertEquals(0, GameCanvas.standing(GameCanvas.heroCount, GameCanvas.unitCount));
        assertTrue(GameCanvas.heroes[1].hp < GameCanvas.heroes[1].maxHp);
    }

    @Test
    public void targetKeysStepWrapAndCancel() {
        begin(0);
        fight(BattleTest::waiting);
        Play.key(-5);
        Widget target = Play.top();
        // Fire on the action list opens the target window with unit 3 picked. Down moves to 4 with
        // result 5; a second down wraps to 3, sets wrapped and gives result 6.
        assertEquals(3, GameCanvas.lastEnemyIndex[0]);
        Play.key(-2);
        assertEquals(4, GameCanvas.lastEnemyIndex[0]);
        assertEquals(5, target.result);
        Play.key(-2);
        assertEquals(3, GameCanvas.lastEnemyIndex[0]);
        assertTrue(GameCanvas.wrapped);
        assertEquals(6, target.result);
        // The right soft key cancels: the type 8 window is back, no target is held (-1) and hero 0
        // returns to S_READY.
        Play.key(-7);
        assertEquals(8, Play.top().type);
        assertEquals(-1, GameCanvas.lastEnemyIndex[0]);
        assertEquals(GameCanvas.S_READY, GameCanvas.units[0][GameCanvas.U_STATE]);
    }

    @Test
    public void winGrantsRewardsAndGainsAndOpensTheNextLevel() {
        // Starting count of item key 1 in list 0. A win adds 2.
        int items = 3;
        begin(0);
        fight(() -> Play.top().type == 40);
        assertEquals(11 - 2 * 3, Play.top().paramCount);
        Play.tap(500, 246);
        assertEquals(41, Play.top().type);
        Play.tap(300, 150);
        assertEquals(43, Play.focus().type);
        Play.tap(300, 150);
        Play.tap(300, 150);
        Play.frames(2);
        assertEquals(1, Play.top().type);
        assertNull(GameCanvas.task);
        // After the result windows (41, then a focused 43) close, the levels screen is back with
        // no task. Item 1 is up by 2, funds are 250 and hero 0 is at level 2 with 68 max hp.
        assertEquals(items + 2, GameCanvas.actorList[0].findByKey(1).amount);
        assertEquals(250, GameCanvas.funds);
        assertEquals(2, GameCanvas.heroes[0].level);
        assertEquals(68, GameCanvas.heroes[0].maxHp);
        // Level 0 moves to state 2 and level 1 opens with state 1.
        assertArrayEquals(new int[] {2, 1, 0, 0, 0, 0}, GameCanvas.levelState);
    }

    @Test
    public void taskTreeRunsInSequenceStepsItsStatusAndReleasesItsNodes() {
        levels();
        Play.key(-5);
        Parallel root = GameCanvas.task;
        // On its first frame the root's status goes from 1 to 2. Child 2 is a sequence whose
        // second child already reports 3 before any round starts.
        assertEquals(1, root.status);
        Play.frames(1);
        assertEquals(2, root.status);
        Parallel seq = root.children[2];
        assertEquals(3, seq.children[1].status);
        assertEquals(0, GameCanvas.round);
        // The level's tree holds 27 of the pool's 31 nodes, leaving poolTop at 4. The return to 31
        // after the task ends shows that every node was released.
        assertEquals(31 - 27, Parallel.poolTop);
        fight(() -> seq.step == 1);
        assertEquals(1, GameCanvas.round);
        fight(BattleTest::waiting);
        // Type 63 opens over the battle. The next tap plus 20 frames end the task, and
        // levelState[0] stays 1 instead of the 2 a win gives.
        Play.tap(500, 296);
        assertEquals(63, Play.top().type);
        Play.tap(285, 330);
        Play.frames(20);
        assertNull(GameCanvas.task);
        assertEquals(31, Parallel.poolTop);
        assertEquals(1, Play.top().type);
        assertEquals(1, GameCanvas.levelState[0]);
    }

    // A loss offers a continue; unpaid grants nothing and returns to the levels, paid revives the party.
    @Test
    public void defeatContinueIsGrantedOnlyWhenPaid() {
        for (int paid = 0; paid < 2; paid++) {
            Billing.setPaid(paid == 1);
            levels();
            // Level 5 is opened and selected. With every hero at 1 hp the battle ends in the type
            // 23 window.
            GameCanvas.levelState[5] = 1;
            GameCanvas.selections[2] = 5;
            for (Hero h : GameCanvas.heroes) {
                h.hp = 1;
            }
            Play.key(-5);
            fight(() -> Play.focus().type == 23);
            // The taps walk through windows 66, 27 and 57. The last tap and 15 frames then apply
            // the answer.
            Play.tap(300, 200);
            assertEquals(66, Play.focus().type);
            Play.tap(225, 240);
            assertEquals(27, Play.focus().type);
            Play.tap(245, 260);
            assertEquals(57, Play.focus().type);
            Play.tap(300, 200);
            Play.frames(15);
            if (paid == 0) {
                assertEquals(1, Play.top().type);
                assertNull(GameCanvas.task);
                assertEquals(1, GameCanvas.heroes[0].hp);
            } else {
                assertEquals(8, Play.top().type);
                assertEquals(GameCanvas.heroes[0].maxHp, GameCanvas.heroes[0].hp);
                assertEquals(0, GameCanvas.outcome);
            }
            // In both passes funds stay at 200 and level 1 stays closed, so the continue grants no
            // reward.
            assertEquals(200, GameCanvas.funds);
            assertEquals(0, GameCanvas.levelState[1]);
        }
    }
}

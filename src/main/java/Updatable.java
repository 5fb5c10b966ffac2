/**
 * Marks the game's classes; also holds the layout constants that Widget reads unqualified and the
 * game's fixed tables. Screen 640x360; the usual window is 180,50,280,260.
 */
public interface Updatable {
    // Header of the count chooser (type 33): its two halves start below it, its step buttons sit
    // inside.
    int headerHeight = 70;
    // The five list codes that the collection screen steps through (indexes of actorList).
    int[] rowCodes = {0, 1, 2, 3, 6};
    // Skill slot centres on the hero preview (type 16, 280 by 89).
    int[] cardOffsetX = {40, 90, 140, 190, 240};
    /**
     * All five centres sit 28 pixels down and 50 apart across, so they span x 40 to 240 of the
     * 280-pixel card.
     */
    int[] cardOffsetY = {28, 28, 28, 28, 28};
    // The message box (type 57): 250, dialogTop, 140 by dialogHeight.
    int dialogTop = 140;
    /**
     * The box runs y 140 to 220 and x 250 to 390, so it is centred on the 640-pixel screen, since
     * 250 + 140 / 2 = 320.
     */
    int dialogHeight = 80;
    // Centres of the five party slots (type 34).
    int[] slotX = {110, 215, 320, 425, 530};
    /**
     * Centres step 105 pixels from 110, so slot 4 is at 530, and all lie on y 180, the middle of
     * the 360-pixel screen.
     */
    int[] slotY = {180, 180, 180, 180, 180};
    // Battle body panels (types 23 and 66) at 180,80.
    int bodyHeight = 200;
    // Shop info box (type 31) at 240, shopInfoTop, 160 by shopInfoHeight.
    int shopInfoTop = 110;
    /**
     * The box runs y 110 to 250 and x 240 to 400, so it also centres on x 320.
     */
    int shopInfoHeight = 140;
    // Integer division: a rowHeight of 20 gives 5 rows in the 101-pixel scrolling list.
    int rowHeight = 20;
    // Gains stats panel (type 43) at 180, panelTop, 280 by panelHeight.
    int panelTop = 100;
    /**
     * At y 100 to 260 the panel stays inside the usual window's rows 50 to 310, and its x 180 and
     * width 280 match the window's.
     */
    int panelHeight = 160;
    // Exit panel (type 42) at 232, rectTop, 176 by rectHeight.
    int rectTop = 130;
    /**
     * The panel covers x 232 to 408 and y 130 to 230, centred on x 320 like the message box.
     */
    int rectHeight = 100;

    // The window type each main menu entry opens: levels, party, items, equipment, shop, system.
    int[] MENU_TYPES = {1, 5, 7, 11, 3, 2};
    // Strings table entries that the core reads.
    int TEXT_MENU = 0;
    int TEXT_TITLE = 14;
    int TEXT_CLOSE = 15;
    /**
     * Yes and no, at 12 and 13, come right after the system menu's rows, strings 6 to 11.
     */
    int TEXT_YES = 12;
    int TEXT_NO = 13;
    int TEXT_NO_FUNDS = 40;
    int TEXT_REST = 41;
    int TEXT_CONTINUE = 42;
    int TEXT_RESTED = 43;
    int TEXT_TAP = 44;
    int TEXT_FUNDS = 45;
    /**
     * Strings 40 to 46 come after the shop labels, which end at TEXT_CANNOT 39.
     */
    int TEXT_LEVEL = 46;
    // Where the texts of a detail box's source (its params[0]) start in the strings table: 0 items,
    // 1 descriptions, 2 skills, 5 collection, 6 equipment, 7 recipes, 8 entries, 9 goods, 10 actions.
    int[] DETAIL_BASE = {300, 394, 207, 300, 394, 47, 561, 660, 588, 671, 681};
    // The game's start: list index, key, amount, data, data2 of each entry put into actorList.
    int[][] START_LIST = {
        {0, 1, 3, 0, 30}, {0, 2, 1, 0, 60}, {0, 5, 2, 1, 0}, {1, 10, 4, 0, 0}, {1, 11, 2, 0, 0},
        {2, 20, 1, 0, 0}, {3, 10, 4, 0, 0}, {3, 11, 2, 0, 0}, {5, 0, 1, 0, 0}, {5, 1, 1, 0, 0},
        {5, 2, 1, 0, 0}, {6, 0, 1, 0, 5}, {6, 1, 1, 1, 4}, {6, 2, 1, 0, 9}, {7, 0, 1, 10, 3},
        {7, 1, 1, 11, 2}, {8, 0, 1, 0, 0}, {8, 1, 1, 1, 0}, {8, 2, 1, 2, 0}, {9, 1, 5, 0, 40},
        {9, 2, 5, 0, 90}, {9, 5, 3, 1, 150}, {9, 6, 1, 2, 300}, {10, 0, 1, 0, 10}, {10, 1, 1, 1, 18},
        {10, 2, 1, 2, 25}, {12, 0, 1, 0, 0}, {12, 1, 1, 0, 0}
    };
    // Heroes: level, max hp, attack, defense; the first partyCount of them form the party.
    int[][] HERO_STATS = {{1, 60, 12, 4}, {1, 48, 15, 3}, {1, 70, 9, 6}, {1, 40, 18, 2}};
    /**
     * START_FUNDS of 200 pays for four rests at REST_PRICE.
     */
    int START_FUNDS = 200;
    int START_PARTY = 3;
    // Resting the party at the welcome panel costs this much.
    int REST_PRICE = 50;

    // ---- levels and battle
    // Texts of the battle block.
    int TEXT_LOCKED = 16;
    /**
     * The battle texts take strings 16 to 23 in a row, ending just before TEXT_HERO_MENU at 24.
     */
    int TEXT_ROUND = 17;
    int TEXT_TARGET = 18;
    int TEXT_VICTORY = 19;
    int TEXT_DEFEAT = 20;
    int TEXT_OFFER = 21;
    int TEXT_FLEE = 22;
    int TEXT_UNPAID = 23;
    // The enemies of each level cell by unit id (named "unit N"), at most four.
    int[][] LEVEL_ENEMIES = {{0, 1}, {1, 2}, {0, 2, 3}, {3, 4}, {2, 4, 5}, {5, 6, 7}};
    // Each unit id's max hp, attack and defense.
    int[][] ENEMY_STATS = {{30, 8, 1}, {36, 10, 2}, {44, 12, 3}, {52, 14, 4}, {60, 16, 5}, {70, 18, 6},
        {80, 20, 7}, {100, 22, 8}};
    // Each level's rewards: funds and exp (each party hero), then list, key, amount, data, data2 per item.
    int[][] LEVEL_REWARDS = {
        {50, 20, 0, 1, 2, 0, 30}, {60, 25, 0, 2, 1, 0, 60, 3, 10, 2, 0, 0}, {80, 30, 3, 11, 2, 0, 0},
        {100, 40, 0, 5, 1, 1, 0, 3, 10, 3, 0, 0}, {120, 50, 0, 2, 2, 0, 60}, {200, 60, 3, 11, 3, 0, 0, 0, 1, 3, 0, 30}
    };
    // A hero needs level * EXP_STEP exp for the next level, which adds 8 max hp, 2 attack, 1 defense.
    int EXP_STEP = 20;
    // Frames (20 a second) a hero has to choose, and that an enemy takes aim; pixels a unit walks a frame.
    int TURN_TICKS = 200;
    /**
     * At 20 frames a second, 200 ticks give a hero 10 seconds to choose, and 8 ticks make an aim
     * of 0.4 seconds.
     */
    int AIM_TICKS = 8;
    /**
     * At 40 pixels a frame, a unit crosses the 640-pixel screen in 16 frames, which is 0.8
     * seconds.
     */
    int WALK_STEP = 40;

    // ---- party and heroes
    // Labels: the hero menu's four entries (60), the three-row slot menu (20), the party refusal.
    int TEXT_HERO_MENU = 24;
    /**
     * The hero menu's four labels take 24 to 27, so the slot menu's three rows are 28 to 30 and
     * TEXT_PARTY_NEEDS follows at 31.
     */
    int TEXT_SLOT_MENU = 28;
    int TEXT_PARTY_NEEDS = 31;
    // What the hero menu's entries open: 15 focuses the hero's card (details), then 6, 10, 34.
    int[] HERO_MENU_TYPES = {15, 6, 10, 34};
    // The skills each hero can learn, by hero id, in ascending skill id (the skill grid, 17).
    int[][] HERO_SKILLS = {{0, 1, 2, 3, 4, 5}, {2, 3, 6, 7, 8}, {0, 4, 9, 10}, {1, 5, 7, 11}};
    // The skills heroes start with: hero id, skill id, level, skill slot.
    int[][] HERO_START_SKILLS = {{0, 0, 1, 0}, {0, 2, 1, 1}, {1, 6, 1, 0}, {2, 9, 1, 0}, {2, 4, 1, 1},
        {3, 11, 1, 0}};
    // What the game charges for a skill's next level, by skill id: level L+1 costs L+1 times this.
    int[] HERO_SKILL_PRICE = {30, 40, 50, 60, 70, 80, 30, 45, 60, 35, 55, 65};
    /**
     * By the price rule, skill 0 at level 4 costs 5 × 30 = 150 for its last step to level 5.
     */
    int HERO_SKILL_MAX = 5;
    // The buy button of the skill dialogs (18, 25): x, y, width, height.
    int[] SKILL_BUY_RECT = {250, 226, 140, 34};

    // ---- items, equipment and shop
    // Labels of the items, equipment and shop screens.
    int TEXT_CATEGORY = 32;
    int TEXT_PRICE = 33;
    int TEXT_HP = 34;
    int TEXT_ATTACK = 35;
    int TEXT_DEFENSE = 36;
    int TEXT_WEAPON = 37;
    int TEXT_ARMOR = 38;
    int TEXT_CANNOT = 39;
    // The shop's goods rows (type 28): left, top and height of a row.
    int SHOP_X = 190;
    int SHOP_Y = 92;
    /**
     * Row n's top is 92 + n × 24, so row 2 starts at y 140.
     */
    int SHOP_ROW = 24;

    // ---- system menu
    // The system menu's six rows (strings 6 to 11) and the window each opens; -1 acts in the menu
    // itself (the new game, after its yes/no).
    int TEXT_SYSTEM = 6;
    /**
     * Indexed by row, so ROW_SETTINGS 0 opens 47, ROW_SPEED 3 opens 65 and ROW_EXIT 5 opens 42,
     * the exit panel.
     */
    int[] SYSTEM_TYPES = {47, 48, 49, 65, -1, 42};
    int ROW_SETTINGS = 0;
    int ROW_SPEED = 3;
    int ROW_EXIT = 5;
    // Help (48) and about (49) texts: a screen shows the entries from its style up to the next
    // start here.
    int[] TEXT_BLOCKS = {849, 860, 872};
    // The speed choice (65): the loop's wait per frame in ms, normal and fast, and their labels.
    int[] FRAME_TIMES = {50, 25};
    /**
     * Label i names FRAME_TIMES[i]: 50 ms gives the 20 frames a second that TURN_TICKS counts in,
     * and 25 ms doubles that to 40.
     */
    String[] SPEED_LABELS = {">", ">>"};
}

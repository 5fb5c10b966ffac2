/**
 * One hero: skills by slot and in a list, and the stats that battle, items and equipment change.
 */
public class Hero implements Updatable {
    /**
     * A skill id per slot, -1 when the slot is empty.
     */
    int[] slotSkills = {-1, -1, -1, -1, -1};
    /**
     * Sentinel head of the hero's skills: key skill id, amount its level.
     */
    Entity skillList;
    int id;
    /**
     * level, maxHp, attack and defense match the four columns of a HERO_STATS row in that order.
     */
    int level;
    /**
     * Reaching level * EXP_STEP exp earns the next level.
     */
    int exp;
    int hp;
    int maxHp;
    int attack;
    int defense;
    // Equipped entries of actorList[6] by key, -1 when none.
    int weapon = -1;
    int armor = -1;
}

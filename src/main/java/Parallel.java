/**
 * Pooled task node; children run together and the node finishes when its own status and all children reach 3.
 */
public class Parallel implements Updatable {
    /**
     * Cleared by acquire and by any update that finds a node unfinished; this class never sets it.
     */
    static boolean changed;
    static int counter;
    static final int POOL_SIZE = 32;
    private static Parallel[] pool;
    static int poolTop;
    int slot;
    Parallel parent;
    /**
     * Fixed room for eight children; addChild past eight throws.
     */
    Parallel[] children;
    int[] data;
    int subtype;
    int type;
    int param1;
    int param2;
    int step;
    int tick;
    int status;
    /**
     * Fixed room for eight values; addValue past eight throws.
     */
    int[] values;
    int valueCount;
    int limit;
    int childCount;
    int progress;
    
    private Parallel() {
        this.children = new Parallel[8];
        this.values = new int[8];
        this.childCount = 0;
        this.progress = 0;
    }
    
    /**
     * Pops the top node without resetting it; the counts, parent and data were cleared by release,
     * but setup must still set type and status.
     */
    static Parallel acquire() {
        final Parallel parallel = Parallel.pool[Parallel.poolTop];
        --Parallel.poolTop;
        Parallel.changed = false;
        return parallel;
    }
    
    /**
     * Only subtype 0 moves a pending node to status 1; it is dispatched on the next update, and
     * other subtypes stay pending.
     */
    private void stepPending() {
        switch (this.subtype) {
            case 0: {
                this.status = 1;
                break;
            }
        }
    }
    
    /**
     * Status becomes 2 before the handler runs, so a handler that writes status overrides it; each
     * dispatch also prints the type to the console.
     */
    private void dispatch() {
        this.status = 2;
        System.out.println("m_type" + this.type);
        switch (this.type) {
            case 0: {
                GameCanvas.queueMoveCommand(this);
                break;
            }
            case 1: {
                GameCanvas.startSequence(this);
                break;
            }
            case 2: {
                GameCanvas.saveMapData(this);
                break;
            }
            case 3: {
                GameCanvas.resetActorMotion(this);
                break;
            }
            case 4: {
                GameCanvas.startEnemyAim(this);
                break;
            }
            case 5: {
                GameCanvas.initSceneActors(this);
                break;
            }
            case 6: {
                GameCanvas.openBattleView(this);
                break;
            }
            case 7: {
                GameCanvas.applyActorsFromList(this);
                break;
            }
            case 8: {
                GameCanvas.updateUnit(this);
                break;
            }
            case 9: {
                GameCanvas.queueAttackCommand(this);
                break;
            }
            case 10: {
                GameCanvas.startNextHero(this);
                break;
            }
            case 11: {
                GameCanvas.initLevel(this);
                break;
            }
            case 12: {
                GameCanvas.resetRound(this);
                break;
            }
            case 13: {
                GameCanvas.queueSkillMenu(this);
                break;
            }
            case 14: {
                GameCanvas.startNextEnemy(this);
                break;
            }
            case 15: {
                GameCanvas.resetFrameCounter(this);
                break;
            }
            case 16: {
                GameCanvas.startTurnTimer(this);
                break;
            }
        }
    }
    
    /**
     * Polled once per update while status is 2; types 0 and 8 finish at once, type 1 sequences its
     * children, and the rest hand the check to GameCanvas; tick counts these polls.
     */
    private void stepActive() {
        switch (this.type) {
            case 0: {
                this.status = 3;
                break;
            }
            case 2: {
                GameCanvas.updateWindow(this);
                break;
            }
            // Needs at least two children; step 0 waits for every child including child 1 to reach
            // 3, then restart sends child 1 back to status 1 for a second run that step 1 waits
            // on.
            case 1: {
                // run the children one after another: the second restarts once the first is done
                switch (this.step) {
                    case 0: {
                        if (this.allChildrenDone()) {
                            this.children[1].restart();
                            this.step = 1;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.allChildrenDone()) {
                            this.status = 3;
                            break;
                        }
                        break;
                    }
                }
                // This case counts its own tick and returns, so the shared increment below is
                // skipped and tick still rises by one.
                ++this.tick;
                return;
            }
            case 3: {
                GameCanvas.checkUnitDone(this);
                break;
            }
            case 4: {
                GameCanvas.checkUnitIdle(this);
                break;
            }
            case 5: {
                GameCanvas.stepAnimation(this);
                break;
            }
            case 6: {
                GameCanvas.checkViewClosed(this);
                break;
            }
            case 7: {
                GameCanvas.clampUnitState(this);
                break;
            }
            case 8: {
                this.status = 3;
                break;
            }
            case 9: {
                GameCanvas.updateTaskState(this);
                break;
            }
            case 10: {
                GameCanvas.checkUnitIdle(this);
                break;
            }
            case 11: {
                GameCanvas.finishLevel(this);
                break;
            }
            case 12: {
                GameCanvas.checkNextRound(this);
                break;
            }
            case 13: {
                GameCanvas.checkHeroCommand(this);
                break;
            }
            case 14: {
                GameCanvas.checkAllUnitsIdle(this);
                break;
            }
            case 15: {
                GameCanvas.countAimPause(this);
                break;
            }
            case 16: {
                GameCanvas.finishIfReady(this);
                break;
            }
        }
        ++this.tick;
    }
    
    static void initPool() {
        if (Parallel.pool == null) {
            Parallel.pool = new Parallel[POOL_SIZE];
            Parallel.poolTop = POOL_SIZE - 1;
            for (int i = 0; i < POOL_SIZE; ++i) {
                Parallel.pool[i] = new Parallel();
            }
        }
    }
    
    /**
     * Sets the back link and appends in order; children are updated and released in this order.
     */
    void addChild(final Parallel child) {
        child.parent = this;
        this.children[this.childCount] = child;
        ++this.childCount;
    }
    
    /**
     * Leaves children, values and data as they are, so a reused node needs release or reset to
     * drop old ones.
     */
    void setup(final int type, final int subtype) {
        this.type = type;
        this.subtype = subtype;
        this.status = 0;
        this.progress = 0;
        this.tick = 0;
        this.step = 0;
    }
    
    /**
     * Releases the whole subtree, children before this node, nulling each child slot; reset then
     * clears counts, parent and data.
     */
    void release() {
        for (int i = 0; i < this.childCount; ++i) {
            this.children[i].release();
            this.children[i] = null;
        }
        this.reset();
        ++Parallel.poolTop;
        Parallel.pool[Parallel.poolTop] = this;
    }
    
    protected void reportFinalize() {
        System.out.println("Fatal Error: CParallel Finalize in GC()!");
        this.release();
    }
    
    void addValue(final int value) {
        this.values[this.valueCount] = value;
        ++this.valueCount;
    }
    
    void reset() {
        this.childCount = 0;
        this.valueCount = 0;
        this.parent = null;
        this.data = null;
    }
    
    /**
     * Follows the first child down to a node with no children and returns it; a childless node
     * returns itself.
     */
    Parallel root() {
        if (this.childCount <= 0) {
            return this;
        }
        Parallel leaf;
        for (leaf = this.children[0]; leaf.childCount > 0; leaf = leaf.children[0]) {}
        return leaf;
    }
    
    /**
     * True when there are no children.
     */
    boolean allChildrenDone() {
        for (int i = 0; i < this.childCount; ++i) {
            if (this.children[i].status != 3) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * A node is done only when its own status is 3 and every child reports done; with status 3 and
     * children at 3 and 2 the result is true & true & false, which is false.
     */
    boolean update() {
        boolean done = false;
        switch (this.status) {
            case 0: {
                this.stepPending();
                break;
            }
            case 1: {
                // No break: after dispatch control falls into default, so a dispatched node
                // reports not done on this call.
                this.dispatch();
            }
            default: {
                done = false;
                break;
            }
            case 2: {
                this.stepActive();
                done = false;
                break;
            }
            case 3: {
                done = true;
                break;
            }
        }
        for (int i = 0; i < this.childCount; ++i) {
            // The compound &= always calls update, so each child advances on every call even after
            // one has returned false.
            done &= this.children[i].update();
        }
        if (!done) {
            Parallel.changed = false;
        }
        return done;
    }
    
    /**
     * Each call allocates a fresh 74-int array; reset drops it.
     */
    void allocData() {
        this.data = new int[74];
    }
    
    /**
     * Back to status 1 so the next update dispatches again; step is left unchanged.
     */
    void restart() {
        this.status = 1;
        this.tick = 0;
    }
    
    /**
     * Only values[0] is written; valueCount may claim more entries, which keep whatever they held
     * before.
     */
    void init(final int param1, final int param2, final int limit, final int firstValue, final int valueCount) {
        this.param1 = param1;
        this.param2 = param2;
        this.limit = limit;
        this.values[0] = firstValue;
        this.valueCount = valueCount;
    }
}

/**
 * Pooled node of a doubly linked list kept sorted by key.
 */
public class Entity implements Updatable {
    /**
     * Number of nodes initPool builds; acquire reads index poolTop, so at most this many nodes may
     * be out of the pool at once.
     */
    static final int POOL_SIZE = 1280;
    static final int CHUNK_SIZE = 16;
    static Entity[] pool;
    static int poolTop;
    Entity prev;
    Entity next;
    byte kind;
    int key;
    int amount;
    int data;
    int data2;
    short weight;
    
    private Entity() {
        this.reset();
    }
    
    /**
     * Pops the node at poolTop and moves the top down one; reset then clears links, kind, key,
     * amount and data, while data2 and weight keep what the node last held.
     */
    static Entity acquire() {
        final Entity entity = Entity.pool[Entity.poolTop];
        --Entity.poolTop;
        entity.reset();
        return entity;
    }
    
    /**
     * Merges a (key, amount) entry into the sorted list headed by entity; kind selects how
     * GameCanvas.applyOperation combines amounts when the key is already present, and a new node
     * keeps kind 0 from reset.
     */
    static void addValue(final Entity entity, final int key, final int kind, final int amount, final int data, final int data2) {
        if (entity != null) {
            if (key < entity.key) {
                if (amount > 0) {
                    // The key is below the head's, so inserted.insertAfter(entity) links the new
                    // node in front of the head as its prev; the caller's head reference is
                    // unchanged.
                    final Entity inserted = acquire();
                    inserted.key = key;
                    inserted.amount = amount;
                    inserted.data = data;
                    inserted.data2 = data2;
                    inserted.insertAfter(entity);
                }
            }
            else {
                // Here key is at least entity.key, so findAtOrBefore returns a node, never null;
                // with keys 2, 5, 9 and key 7 it returns 5, and the new node goes after it to give
                // 2, 5, 7, 9.
                Entity node = entity.findAtOrBefore(key);
                if (node.key == key) {
                    node.amount = GameCanvas.applyOperation(node.amount, kind, amount);
                    // A combined amount of zero or less removes the entry, so an entry that stays
                    // in the list always has a positive amount.
                    if (node.amount <= 0) {
                        if (entity.equals(node)) {
                            // The caller keeps the head, so it takes its successor's entry and the
                            // successor is dropped instead; a head without one stays.
                            final Entity next = entity.next;
                            if (next == null) {
                                return;
                            }
                            entity.copyFrom(next);
                            node = next;
                        }
                        node.unlink();
                        node.release();
                    }
                }
                else if (amount > 0) {
                    final Entity inserted = acquire();
                    inserted.key = key;
                    inserted.amount = amount;
                    inserted.data = data;
                    inserted.data2 = data2;
                    node.insertAfter(inserted);
                }
            }
        }
    }
    
    static void link(final Entity entity, final Entity next) {
        if (entity != null) {
            entity.insertAfter(next);
        }
    }
    
    /**
     * Builds the pool only once; later calls leave it and poolTop untouched.
     */
    static void initPool() {
        if (Entity.pool == null) {
            Entity.pool = new Entity[POOL_SIZE];
            // poolTop holds the index of the topmost free node, so POOL_SIZE - 1 means all are free.
            Entity.poolTop = POOL_SIZE - 1;
            for (int i = 0; i < POOL_SIZE; ++i) {
                Entity.pool[i] = new Entity();
            }
        }
    }
    
    /**
     * Pushes this node back on the pool without unlinking or clearing it; the fields are cleared
     * when acquire hands it out again, and a node released twice would sit in two slots.
     */
    void release() {
        ++Entity.poolTop;
        Entity.pool[Entity.poolTop] = this;
    }
    
    /**
     * Returns every node after this one to the pool; this node and its next field are left as they
     * are.
     */
    void releaseNext() {
        Entity next;
        for (Entity entity = this.next; entity != null; entity = next) {
            next = entity.next;
            entity.release();
        }
    }
    
    int count() {
        int n = 0;
        for (Entity entity = this; entity != null; entity = entity.next) {
            ++n;
        }
        return n;
    }
    
    Entity last() {
        Entity entity;
        for (entity = this; entity.next != null; entity = entity.next) {}
        return entity;
    }
    
    void unlink() {
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }
        this.prev = null;
        this.next = null;
    }
    
    protected void reportFinalize() {
        System.out.println("Fatal Error: CEntity Finalize in GC()!");
    }
    
    /**
     * Splices the argument between this node and its old successor, updating the old successor's
     * prev before this.next is overwritten.
     */
    void insertAfter(final Entity next) {
        if (this.next != null) {
            this.next.prev = next;
            next.next = this.next;
        }
        this.next = next;
        next.prev = this;
    }
    
    void reset() {
        this.prev = null;
        this.next = null;
        this.kind = 0;
        this.key = 0;
        this.amount = 0;
        this.data = 0;
    }
    
    /**
     * Copies the payload but not the prev/next links or weight, so the receiver keeps its place in
     * the list.
     */
    void copyFrom(final Entity entity) {
        this.key = entity.key;
        this.kind = entity.kind;
        this.amount = entity.amount;
        this.data = entity.data;
        this.data2 = entity.data2;
    }
    
    void detach() {
        this.prev = null;
        this.next = null;
    }
    
    /**
     * Negative n gives null and n equal to the list length gives null; a larger n dereferences
     * null while walking.
     */
    Entity getAt(final int n) {
        Entity entity = null;
        if (n >= 0) {
            entity = this;
            for (int i = 0; i < n; ++i) {
                entity = entity.next;
            }
        }
        return entity;
    }
    
    /**
     * Counts the list first so the walk stays in bounds; an n outside 0..count-1 returns -1.
     */
    int keyAt(final int n) {
        Entity entity = this;
        final int count = this.count();
        for (int i = 0; i < count; ++i) {
            if (i == n) {
                return entity.key;
            }
            entity = entity.next;
        }
        return -1;
    }
    
    /**
     * Stops at the last node whose successor has a key of n or more; with keys 2, 5, 9 and n = 6
     * it returns 5, and the head is returned even when its own key is already n or more.
     */
    Entity findLastBefore(final int n) {
        Entity entity;
        for (entity = this; entity != null && entity.next != null && entity.next.key < n; entity = entity.next) {}
        return entity;
    }
    
    /**
     * Searching starts at the successor, so the head's own key never matches; null when no later
     * node has key n.
     */
    Entity findByKey(final int n) {
        Entity entity;
        for (entity = this.next; entity != null && entity.key != n; entity = entity.next) {}
        return entity;
    }
    
    /**
     * Returns the last node with a key of n or less; null when even the head's key is above n, for
     * example n = 1 on keys 2, 5, 9.
     */
    Entity findAtOrBefore(final int n) {
        Entity entity = this;
        if (this.key != n) {
            if (this.key > n) {
                entity = null;
            }
            else {
                while (entity.next != null && entity.next.key <= n) {
                    entity = entity.next;
                }
            }
        }
        return entity;
    }
}

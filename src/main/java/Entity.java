public class Entity {

    // The live actors form one list, kept ordered by y by updateAll so that paintScene draws the
    // ones further down the screen (nearer) last.
    public static Entity first;
    public static byte[] slotBytes;
    private Entity link;
    boolean linked;
    // x in the high and y in the low 32 bits, both world coordinates in 12-bit fixed point
    public long position;
    public int type;

    public Entity(int type) {
        this.type = type;
        link = first;
        first = this;
        linked = true;
    }

    public final Entity next() {
        return link;
    }

    // Unlinks the actor. Its own link is kept, so a loop that removes the actor it stands on can
    // still step to the next one.
    public void remove() {
        if (!linked) {
            return;
        }
        linked = false;
        if (first == this) {
            first = link;
            return;
        }
        for (Entity e = first; e != null; e = e.link) {
            if (e.link == this) {
                e.link = link;
                return;
            }
        }
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public static final int toFixed(int pixels) {
        return pixels << 12;
    }

    public static final int coordOf(int fixed) {
        return fixed >> 12;
    }

    public static final int getX(long position) {
        return (int) (position >> 32) >> 12;
    }

    public static final int getY(long position) {
        return (int) position >> 12;
    }

    // Types 2 to 5 are the four powerup pick-ups.
    public boolean isCollectible() {
        return type >= 2 && type <= 5;
    }

    // One step of the actor; Unit moves and animates.
    public void update() {
    }

    public static final void updateAll() {
        Entity e = first;
        while (e != null) {
            Entity n = e.link;
            // An actor removed by an earlier one's update this frame takes no step.
            if (e.linked) {
                e.update();
            }
            e = n;
        }
        // One insertion pass per frame keeps the list sorted by y as the actors move.
        Entity sorted = null;
        for (e = first; e != null; ) {
            Entity n = e.link;
            if (sorted == null || (int) e.position <= (int) sorted.position) {
                e.link = sorted;
                sorted = e;
            } else {
                Entity p = sorted;
                while (p.link != null && (int) p.link.position < (int) e.position) {
                    p = p.link;
                }
                e.link = p.link;
                p.link = e;
            }
            e = n;
        }
        first = sorted;
    }

    public static final void clearAll() {
        while (first != null) {
            first.remove();
        }
    }

    // True when the position lies in the 240 x 320 world view widened by margin (fixed point);
    // a negative margin keeps that much clear of the edges.
    public static final boolean canPlace(long position, int margin) {
        int x = (int) (position >> 32);
        int y = (int) position;
        return x >= AppTHQswfb.viewLeftFixed - margin && x <= AppTHQswfb.viewRightFixed + margin
                && y >= AppTHQswfb.viewTopFixed - margin && y <= AppTHQswfb.viewBottomFixed + margin;
    }

    // Up to three sprite ids drawn stacked over the entity; -1 marks an empty slot.
    public int[] stackedSprites = { -1, -1, -1 };
    // The choices a scene holds, in the order addChoice appended them.
    public int[] choiceValues = new int[9];

    // An entity set inactive leaves the list (remove); an active one stays where it is.
    public final void setActive(boolean active) {
        if (!active) {
            remove();
        }
    }

}

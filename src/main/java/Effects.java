public class Effects {

    // The overlays in play: short bursts (a marker over a unit, a muzzle flash) drawn over the
    // actors until their time is over. A looping one (the themes' weather) stays until cleared.
    private static final java.util.Vector live = new java.util.Vector();
    private static final int[] colors = { 16777215, 16764006, 16737792, 16711680, 16776960, 10079487, 6710886, 3381759, 13421772 };
    private static int now;
    // Followed by the overlay; x and y are pixels from its position, or world pixels without one
    private final Unit owner;
    private final boolean looping;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int color;
    private final int duration;
    private final int start;

    private Effects(Unit owner, boolean looping, int x, int y, int width, int height, int color, int duration) {
        this.owner = owner;
        this.looping = looping;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
        this.duration = duration;
        start = now;
    }

    public static final Effects create(Unit owner, boolean looping, int x, int y, int width, int height, int color, int duration) {
        Effects e = new Effects(owner, looping, x, y, width, height, color, duration);
        live.addElement(e);
        return e;
    }

    public static final void clear() {
        live.removeAllElements();
    }

    public static final void reset() {
        clear();
        now = 0;
    }

    // Layouts 7 and 8 have falling flakes over the whole view.
    public static final void loadThemeEffects() {
        for (int i = 0; i < 12; i++) {
            create(null, true, AppTHQswfb.viewLeft + AppTHQswfb.randomMod(240), AppTHQswfb.viewTop - AppTHQswfb.randomMod(320), 2, 2, 0, 4000 + AppTHQswfb.randomMod(2000));
        }
    }

    public static final void update(int time) {
        now = time;
        for (int i = live.size() - 1; i >= 0; i--) {
            Effects e = (Effects) live.elementAt(i);
            if (!e.looping && now - e.start > e.duration) {
                live.removeElementAt(i);
            }
        }
    }

    // Each burst grows to its full size over its duration; a looping one falls through the view
    // once per duration. Drawn in world coordinates, like the actors.
    public static final void drawAll(javax.microedition.lcdui.Graphics g) {
        for (int i = live.size() - 1; i >= 0; i--) {
            Effects e = (Effects) live.elementAt(i);
            int age = now - e.start;
            int px = e.x;
            int py = e.y;
            if (e.owner != null) {
                px += Entity.getX(e.owner.position);
                py += Entity.getY(e.owner.position) - e.owner.altitude;
            }
            g.setColor(colors[e.color % colors.length]);
            if (e.looping) {
                AppTHQswfb.fillBox(g, px, py + age % e.duration * 320 / e.duration, e.width, e.height);
            } else {
                int w = e.width * age / e.duration + 1;
                int h = e.height * age / e.duration + 1;
                AppTHQswfb.fillCircle(g, px - (w >> 1), py - (h >> 1), w, h);
            }
        }
    }

}

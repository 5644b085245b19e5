public class Draw {

    // Lightning: while on, renderScreen whitens the screen on random frames.
    public static boolean display;
    // 1 while renderScreen draws the layers over the scene (suns, foreground, HUD, bottom bar).
    public static int layer;

    public static final void queueOne(int pass) {
        layer = pass;
    }

}

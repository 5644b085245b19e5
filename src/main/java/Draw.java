public class Draw {

    // Lightning: while on, renderScreen whitens the screen on random frames.
    public static boolean lightningOn;
    // 1 while renderScreen draws the layers over the scene (suns, foreground, HUD, bottom bar).
    public static int layer;

    public static final void setLayer(int pass) {
        layer = pass;
    }

}

public class FixedMath {

    // 12-bit fixed point: 4096 is 1.0, so toFixed(240) is 983040 and toScreen(917504) is 224.
    public static final int toFixed(int n) {
        return n << 12;
    }

    public static final int toScreen(int fixed) {
        return fixed >> 12;
    }

}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The progress store "swfbgf" written and read back through the game's own dispatchers. */
public class SaveRoundTripTest {
    @Test
    public void progressSurvivesWriteAndRead() {
        AppTHQswfb.clearSave();
        AppTHQswfb.stage = 5;
        AppTHQswfb.lastValid = 4;
        AppTHQswfb.maxScore = 1234;
        byte[] data = new byte[8989];
        int written = AppTHQswfb.dispatchWrite("swfbgf", data, 0);
        AppTHQswfb.dispatchAction("swfbgf");
        assertEquals(0, AppTHQswfb.stage);
        assertEquals(written, AppTHQswfb.dispatchRead("swfbgf", data, 0));
        assertEquals(5, AppTHQswfb.stage);
        assertEquals(4, AppTHQswfb.lastValid);
        assertEquals(1234, AppTHQswfb.maxScore);
    }
}

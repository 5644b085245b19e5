import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The real start, from startApp through the splash, loading and language menu to the main menu. */
public class StartTest {
    @Test
    public void firstStartShowsTheLanguageMenuThenTheMainMenu() throws Exception {
        GameRunner game = GameRunner.start();
        game.waitForScreen(63, 30000);
        assertEquals(2, ((Number) game.call("getLanguageCount")).intValue());
        game.press(GameRunner.FIRE);
        game.waitForScreen(27, 30000);
        assertEquals("Play", game.call("getName", 8));
        assertTrue(((Number) game.call("getDbRows", 0)).intValue() >= 87);
        // initAll fills both stage tables, each section under its header: decor, and the level actors
        assertEquals(-32768, ((short[]) game.get("decorData"))[0]);
        assertTrue(game.getInt("actorLength") > 0);
        byte[][] fonts = (byte[][]) game.get("fontRecords");
        for (int i = 0; i < 5; i++) {
            assertEquals("font " + i + " is a bitmap font", 1, fonts[i][0]);
            assertNotNull(game.call("getImage", (int) fonts[i][7], 0));
        }
    }
}

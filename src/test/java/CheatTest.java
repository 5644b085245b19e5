import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Codes typed as * digits # (handleCheatKey), the Enable-Cheats gate and the string check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    static GameRunner game;

    @BeforeClass
    public static void startWithCheats() throws Exception {
        game = GameRunner.toMainMenu("Enable-Cheats: TRUE");
    }

    static void type(GameRunner g, String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            g.press(c);
        }
    }

    @Test
    public void codesActWithEnableCheatsOnly() throws Exception {
        // On the play screen *55503# (0x55503) jumps to stage 3: its chapter's stage list, 67.
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 10000);
        game.press(GameRunner.FIRE);
        game.waitForScreen(20, 30000);
        type(game, "*55503#");
        game.waitForScreen(67, 5000);
        assertEquals(3, game.getInt("selectedStage"));
        // *368# = 872 steps the font viewer, *878# = 2168 toggles the buffer, *2221# = 8737 debug on.
        type(game, "*368#");
        assertEquals(0, game.getInt("viewedFont"));
        assertNotNull(game.get("title"));
        type(game, "*368#*878#*2221#");
        assertEquals(1, game.getInt("viewedFont"));
        assertNotNull(game.get("dataBuffer"));
        assertTrue((Boolean) game.get("debugMode"));
        type(game, "*878#*2220#");
        assertNull(game.get("dataBuffer"));
        assertFalse((Boolean) game.get("debugMode"));
        // Digits pack as nibbles: the int keeps the last eight; * starts again, # ends the code.
        type(game, "*123456789");
        assertEquals(0x23456789, game.getInt("cheatCode"));
        type(game, "*4*55");
        assertEquals(0x55, game.getInt("cheatCode"));
        type(game, "#");
        assertEquals(-1, game.getInt("cheatCode"));

        // The same keys without the attribute: nothing acts (the second start ends the first).
        GameRunner off = GameRunner.toMainMenu();
        type(off, "*368#*878#*2221#");
        assertNull(off.get("title"));
        assertNull(off.get("dataBuffer"));
        assertFalse((Boolean) off.get("debugMode"));
    }

    @Test
    public void frozenTimerHoldsTheStageClockUntilTypedAgain() throws Exception {
        // *7676# = 30326 on the play screen holds the game clock; typed again, it goes on.
        GameRunner g = GameRunner.toMainMenu("Enable-Cheats: TRUE");
        g.press(GameRunner.FIRE);
        g.waitForScreen(12, 10000);
        g.press(GameRunner.FIRE);
        g.waitForScreen(20, 30000);
        type(g, "*7676#");
        int time = ((Number) g.call("gameTime")).intValue();
        Thread.sleep(1500);
        assertEquals(time, ((Number) g.call("gameTime")).intValue());
        type(g, "*7676#");
        Thread.sleep(1500);
        assertTrue(((Number) g.call("gameTime")).intValue() > time);
    }

    @Test
    public void stringCheckVerdicts() throws Exception {
        // checkString(text, width, height, heading font, body font, wrapped, wrapped one line high)
        assertEquals("hasMissingGlyph", 0, check("Play", 236, 0, false));
        assertEquals("too wide", 1, check("Play the game now", 40, 0, false));
        assertEquals("breaks inside a word", 3, check("Unbreakablelongword here", 60, 302, true));
        // buildReport (*787#) over /$check: every shipped string passes its record ("id:code" else).
        game.call("buildReport");
        assertEquals("", game.get("report"));
    }

    static int check(String text, int width, int height, boolean wrapped) throws Exception {
        return ((Number) game.call("checkString", text, width, height, 0, 0, wrapped, false)).intValue();
    }
}

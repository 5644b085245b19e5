import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus through the keys and the table-4 dispatch; help, about, the quit dialog and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameRunner game;

    @BeforeClass
    public static void reachMainMenu() throws Exception {
        game = GameRunner.toMainMenu();
    }

    int selection() throws Exception {
        return ((Number) game.call("getSelectedEntry")).intValue();
    }

    Object layer(String field) throws Exception {
        Object l = game.get("activeHandler");
        return l.getClass().getField(field).get(l);
    }

    void go(int screen, int... keys) throws Exception {
        for (int k : keys) game.press(k);
        game.waitForScreen(screen, 5000);
    }

    @Test
    public void a_conditionsChainsBackLinksAndUntakenKeys() throws Exception {
        // Bit 0x80 negates: 0x80 alone is "never", 0x83 is "no save".
        assertEquals(false, game.call("checkCondition", 0x80));
        assertEquals(!(Boolean) game.call("checkCondition", 3), game.call("checkCondition", 0x83));
        // A key no row of 27 takes (left, then event 61) changes nothing.
        assertEquals(false, game.call("executeAction", -2));
        game.press(GameRunner.LEFT);
        assertEquals(27, game.screen());
        assertEquals(0, selection());
        // Cond 21 (no game link) hides More games: five entries.
        assertEquals(5, ((Number) game.call("getEntryCount")).intValue());
        assertEquals("the listed entries count as marked", false, game.call("hasChange"));
        // A chain step's negative target is a code: -3 consumes, and the screen stays.
        int[] t3 = ((int[][]) game.get("dbTables"))[3];
        int row = (Integer) game.call("getDbValue", 2, 0, 0), kept = t3[row];
        t3[row] = -3 << 16;
        try {
            game.call("runEventChain", 87);
        } finally {
            t3[row] = kept;
        }
        assertEquals(27, game.screen());
        // Back links: 27 -> 12 -> 81 (below Tutorial), back to 12, then 27.
        go(12, GameRunner.FIRE);
        assertEquals("Select", game.call("getPrimaryLabel")); // tile 10 hidden by 0x80: slot 5
        go(81, GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE);
        // getHelpText in the layer, longer than its box: a line down, a page on, back to the top.
        String help = (String) layer("text");
        // A line that fills on a double space goes on at the next word, not a letter past it.
        int w = 1;
        while ((Integer) game.call("measureLine", 0, w, "a  b", 0) < 2) w++;
        assertEquals(3, game.call("measureLine", 0, w, "a  b", 0));
        assertTrue(help, help.contains(game.call("getName", 335) + "|") && help.endsWith((String) game.call("getName", 337)));
        game.press(GameRunner.DOWN);
        int line = (Integer) layer("offset");
        assertTrue(line > 0);
        game.press(GameRunner.RIGHT);
        assertTrue((Integer) layer("offset") > line);
        game.press(GameRunner.LEFT);
        game.press(GameRunner.UP);
        assertEquals(0, layer("offset"));
        go(12, GameRunner.RIGHT_SOFT);
        assertEquals(3, selection());
        go(27, GameRunner.RIGHT_SOFT);
        // Chain 94: the language kept (cond 16 false) leads back to 15; Back saves (24) and goes to 27.
        go(15, GameRunner.DOWN, GameRunner.FIRE);
        go(55, GameRunner.UP, GameRunner.FIRE); // the last entry: Language
        go(15, GameRunner.FIRE);
        go(27, GameRunner.RIGHT_SOFT);
    }

    @Test
    public void b_menuHelpAboutQuitDialogAndExit() throws Exception {
        game.press(GameRunner.UP);
        assertEquals(0, selection());
        game.press(GameRunner.UP);
        assertEquals(4, selection()); // wraps round
        assertEquals("Select", game.call("getPrimaryLabel"));
        assertEquals("Back", game.call("getSecondaryLabel"));
        // Help: the topics (headings of the pages 60..67), the second page, back, back.
        go(62, GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE);
        assertEquals(8, ((Number) game.call("getEntryCount")).intValue());
        go(62, GameRunner.DOWN);
        assertTrue(((String) game.call("getName", 61)).startsWith("{h}" + game.call("getEntryName", 1) + "|"));
        go(61, GameRunner.LEFT_SOFT);
        assertEquals(game.call("getName", 61), layer("text"));
        go(62, GameRunner.RIGHT_SOFT);
        assertEquals(1, selection());
        go(27, GameRunner.RIGHT_SOFT);
        go(35, GameRunner.DOWN, GameRunner.FIRE);
        String about = (String) layer("text");
        assertTrue(about, about.contains(game.midlet.getAppProperty("MIDlet-Name"))
                && about.contains(game.midlet.getAppProperty("MIDlet-Version")));
        go(27, GameRunner.RIGHT_SOFT);
        go(51, GameRunner.RIGHT_SOFT);
        go(27, GameRunner.RIGHT_SOFT); // Cancel
        go(51, GameRunner.RIGHT_SOFT);
        game.press(GameRunner.LEFT_SOFT); // OK: 57, then quitGame
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game.midlet; i++) Thread.sleep(50);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(0, game.screen());
    }
}

/*
 * Starts the game at the main menu with JAD lines for a game link, a live link, Demo-Mode and
 * cheats, and records every emulator info message. The link test walks the menus and checks that
 * each link reaches platformRequest, seen in those messages. The attribute test edits the
 * emulator's parsed JAD in place and has the game read it again. The demo test plays, jumps past
 * the demo's stages and checks that each way into play ends on the demo's end screen. All three
 * share one running game and expect it at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

/** The game link (GameLinkEnabled, GameUrl-xx, GameLinkName-xx) and Demo-Mode's limit. */
public class LinkDemoTest {
    static final String URL = "http://games.example/more", LIVE = "http://live.example/";
    /**
     * The listener adds from the emulator while awaitRequest streams over the list on the test
     * thread, so a copy-on-write list keeps that iteration from failing.
     */
    static final List<String> messages = new CopyOnWriteArrayList<>();
    static GameRunner game;

    @BeforeClass
    public static void start() throws Exception {
        // Headless MicroEmulator answers platformRequest with an info message naming the URL.
        Message.addListener((level, title, text, t) -> messages.add(text));
        game = GameRunner.toMainMenu("GameLinkEnabled: TRUE", "GameUrl-en: " + URL,
                "GameLinkName-en: More \\u0047ames", "Demo-Mode:  TRUE  ", "Enable-Cheats: TRUE",
                "VF-Live-URL: " + LIVE);
    }

    /**
     * Presses DOWN with no limit until the selection is item, so item must be an entry of the
     * current list.
     */
    static void select(int item) throws Exception {
        while (((Number) game.call("getSelectedEntry")).intValue() != item) {
            game.press(GameRunner.DOWN);
        }
        game.press(GameRunner.FIRE);
    }

    static void selectTile(int tile) throws Exception {
        // Matches by the tile shown at the selected index, not by position, so it still finds an
        // entry when conditions hide others above it.
        while (((int[]) game.get("listTiles"))[((Number) game.call("getSelectedEntry")).intValue()] != tile) {
            game.press(GameRunner.DOWN);
        }
        game.press(GameRunner.FIRE);
    }

    @Test
    public void theMenuOffersTheLinkAndOpensItThroughPlatformRequest() throws Exception {
        select(4); // Play, Options, Help, About, More games (condition 21)
        game.waitForScreen(86, 5000);
        awaitRequest(URL);
        assertEquals("More Games", game.get("gameLinkName"));
        assertEquals("an escape above 7FFF", "\uac00", game.call("unescapeUnicode", "\\uac00"));
        // headless platformRequest answers false (no exit needed): text 76, not 77
        assertEquals(game.call("buildText", 76, URL, null, null, null), game.call("buildGameLinkText"));
        game.press(GameRunner.FIRE);
        game.waitForScreen(27, 5000);
        select(0);
        game.waitForScreen(12, 5000);
        selectTile(39); // the play menu's VF-Live (condition 21 too)
        game.waitForScreen(83, 5000); // opened on entry (step 64)
        awaitRequest(LIVE);
        assertEquals(game.call("buildText", 76, LIVE, null, null, null), game.call("getLiveLinkText"));
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 5000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(27, 5000);
    }

    static void awaitRequest(String url) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for up to five seconds; the assert after the loop prints all messages
        // when none ends with the URL.
        while (messages.stream().noneMatch(m -> m.endsWith(url)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.endsWith(url)));
    }

    @Test
    public void attributesAreParsedAsTheCodeReadsThem() throws Exception {
        // Reaches the emulator's own JAD attributes, so put changes what the game reads on its
        // next readDemoMode or loadGameLink.
        Field emu = MIDletBridge.class.getDeclaredField("emulator");
        emu.setAccessible(true);
        Field jadField = Common.class.getDeclaredField("jad");
        jadField.setAccessible(true);
        Attributes jad = ((java.util.jar.Manifest) jadField.get(emu.get(null))).getMainAttributes();
        // Each pair is a value (null for absent) and the expected flag: surrounding spaces are
        // ignored, but only the upper-case TRUE turns demo mode on.
        String[][] demo = {{null, "false"}, {" TRUE ", "true"}, {"true", "false"}, {"TRUE", "true"}};
        for (String[] c : demo) {
            put(jad, "Demo-Mode", c[0]);
            game.call("readDemoMode");
            assertEquals("Demo-Mode " + c[0], Boolean.valueOf(c[1]), game.call("isDemoMode"));
        }
        // Here too the check is case-sensitive: "True" leaves the link off.
        String[][] link = {{null, "false"}, {"True", "false"}, {"TRUE", "true"}};
        for (String[] c : link) {
            put(jad, "GameLinkEnabled", c[0]);
            game.call("loadGameLink");
            assertEquals("GameLinkEnabled " + c[0], Boolean.valueOf(c[1]), game.call("isGameLinkEnabled"));
        }
        // Toggling the enabled flag leaves the URL read from GameUrl-en as it was.
        assertEquals(URL, game.get("gameLinkUrl"));
        put(jad, "VF-Live-URL", null);
        // Without VF-Live-URL the live text is built from "N/A"; the next line puts LIVE back for
        // the link test.
        assertEquals(game.call("buildText", 76, "N/A", null, null, null), game.call("getLiveLinkText"));
        put(jad, "VF-Live-URL", LIVE);
    }

    static void put(Attributes jad, String name, String value) {
        // A null value removes the attribute instead of storing an empty one.
        if (value == null) {
            jad.remove(new Attributes.Name(name));
        } else {
            jad.putValue(name, value);
        }
    }

    @Test
    public void nothingPassesTheDemoLimit() throws Exception {
        assertTrue((Boolean) game.call("isDemoMode"));
        select(0); // Play
        game.waitForScreen(12, 5000);
        select(0); // New game: stage 0 is in the demo
        game.waitForScreen(20, 30000);
        for (char c : "*55501#".toCharArray()) { // cheat: jump to stage 1
            game.press(c);
        }
        assertEquals(1, game.getInt("selectedStage"));
        // At stage 1 the effective level is the stage itself; only the trial's mapping of higher
        // stages differs.
        assertEquals(1, ((Number) game.call("effectiveLevel")).intValue());
        game.set("selectedStage", 5); // the trial plays stage 5 as 4, still past the limit
        assertEquals(4, ((Number) game.call("effectiveLevel")).intValue());
        game.press(GameRunner.RIGHT_SOFT); // back from the jump screen to play
        game.press(GameRunner.RIGHT_SOFT); // pause
        game.press(GameRunner.RIGHT_SOFT); // leave the game?
        game.press(GameRunner.FIRE); // yes
        game.waitForScreen(27, 5000);
        select(0);
        game.waitForScreen(12, 5000);
        select(0); // New game now starts the chosen stage: the end of the demo instead
        // Screen 9 is where every entry into play ends once the chosen stage is past the demo;
        // stage then reads 4.
        game.waitForScreen(9, 5000);
        assertEquals(4, game.getInt("stage"));
        game.set("lastUnlockedStage", 2); // with progress, Continue (condition 3) ends there too
        game.press(GameRunner.RIGHT_SOFT); // Exit
        game.waitForScreen(12, 5000);
        select(1);
        game.waitForScreen(9, 5000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(12, 5000);
        selectTile(27); // Tutorial (chain 101) ends there too
        game.waitForScreen(9, 5000);
        game.press(GameRunner.RIGHT_SOFT);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(27, 5000);
    }
}

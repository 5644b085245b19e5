/*
 * Checks that progress, settings and language survive in record stores, driving the game through
 * GameRunner with real key presses and by reading and setting its fields. The first test fills
 * settings and progress in a temporary home, quits, starts a second runner on the same home and
 * checks every value came back, then checks that resetting progress asks first and writes the
 * emptied record. The second test calls the store methods directly for a write, reset and read
 * round trip, then cuts one record short and deletes another store. The third checks a lost
 * stage's best score and the Continue line after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress "swfbgf", settings "swfbgd" and language "swfbla", kept in file record stores across a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Shared by all tests; the name-ascending order runs a_ first, so b_ can reuse the runner it
     * leaves behind.
     */
    static GameRunner game;

    @Test
    public void a_savesSurviveARestartAndResetAsksFirst() throws Exception {
        // A new empty directory makes this a first start, so the language menu (63) shows and
        // Continue is not offered; passing the same directory again on restart makes the second
        // runner read what this one wrote.
        java.io.File home = Files.createTempDirectory("home").toFile();
        game = GameRunner.startWithFileStores(home);
        game.waitForScreen(63, 30000);
        game.press(GameRunner.DOWN); // Deutsch
        game.press(GameRunner.FIRE);
        game.waitForScreen(27, 30000);
        assertFalse("nothing to continue on a first start", game.cond(3));
        game.choose(0); // Spielen -> 12
        game.waitForScreen(12, 5000);
        game.choose(4); // difficulty list 17
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(27, 5000);
        game.choose(1); // options 15
        game.waitForScreen(15, 5000);
        game.choose(1); // vibration 18: yes
        game.press(GameRunner.FIRE);
        game.waitForScreen(15, 5000);
        game.choose(0); // volume bar 52: two steps down, OK, sound on: yes
        game.press(GameRunner.LEFT);
        game.press(GameRunner.LEFT);
        game.press(GameRunner.FIRE);
        game.press(GameRunner.FIRE);
        game.waitForScreen(15, 5000);
        // Progress is set directly here, so the saves done on the language change carry it.
        game.set("selectedStage", 2); // as after a won stage
        game.set("lastUnlockedStage", 3);
        game.choose(2); // the language list opens on the one in use
        game.waitForScreen(55, 5000);
        // Entry 1 is Deutsch, chosen on the language menu at the start.
        assertEquals(1, game.call("getSelectedEntry"));
        game.press(GameRunner.UP); // English: 24 saves the settings, 69 the progress
        game.press(GameRunner.FIRE);
        game.waitForScreen(27, 30000);
        game.press(GameRunner.RIGHT_SOFT); // quit? yes
        game.press(GameRunner.FIRE);
        // The pause lets the quit finish before a second runner opens the same stores.
        Thread.sleep(2000);

        game = GameRunner.startWithFileStores(home);
        // With a language saved, the start goes straight to the title (76) and not to the language
        // menu (63).
        game.waitForScreen(76, 30000); // the saved language: no language menu, the title
        game.press(GameRunner.FIRE);
        game.waitForScreen(27, 5000);
        // "Play" in English shows that the language saved last, not the first choice, was
        // restored.
        assertEquals("Play", game.call("getName", 8));
        assertEquals(1, game.call("getVolume"));
        assertEquals(1, game.getInt("difficulty"));
        assertEquals(true, game.get("vibrationOn"));
        assertEquals(2, game.getInt("selectedStage"));
        assertEquals(3, game.getInt("lastUnlockedStage"));
        assertTrue("Continue is offered", game.cond(3));

        game.choose(0);
        game.waitForScreen(12, 5000);
        game.choose(6); // reset progress asks first: no
        game.waitForScreen(28, 5000);
        // Declining the prompt must leave the progress untouched, which the next assertion checks.
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(12, 5000);
        assertEquals(3, game.getInt("lastUnlockedStage"));
        game.choose(6); // yes
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 10000);
        assertFalse(game.cond(3));
        // Raising the field and then reloading proves that the reset reached the store and not
        // just memory.
        game.set("lastUnlockedStage", 5);
        game.call("loadRecord", "swfbgf");
        assertEquals("the emptied progress was written", 0, game.getInt("lastUnlockedStage"));
    }

    @Test
    public void b_storesRoundTripAndFallBackOnAMissingOrShortRecord() throws Exception {
        // When b_ runs on its own, it starts a plain runner.
        if (game == null) {
            game = GameRunner.start();
        }
        // One buffer serves all three stores; each write starts at offset 0, so it overwrites the
        // bytes of the previous one.
        byte[] data = new byte[8989];
        game.set("selectedStage", 5);
        game.set("lastUnlockedStage", 4);
        game.set("maxScore", 1234);
        // The count written is what a later read must report, proving both sides use the same
        // layout.
        int written = (Integer) game.call("writeStoreData", "swfbgf", data, 0);
        game.call("resetStoreData", "swfbgf");
        assertEquals(0, game.getInt("selectedStage"));
        assertEquals(written, game.call("readStoreData", "swfbgf", data, 0));
        assertEquals(5, game.getInt("selectedStage"));
        assertEquals(4, game.getInt("lastUnlockedStage"));
        assertEquals(1234, game.getInt("maxScore"));

        game.call("setVolume", 4);
        game.set("difficulty", 2);
        // Changing a setting raises cond 7; writing clears it, and reading the settings back must
        // not raise it again.
        assertTrue("changed settings are due for saving (cond 7)", game.cond(7));
        assertEquals(2, game.call("writeStoreData", "swfbgd", data, 0));
        assertFalse(game.cond(7));
        game.call("resetStoreData", "swfbgd");
        assertEquals(0, game.getInt("difficulty"));
        game.call("setVolume", 2);
        game.call("readStoreData", "swfbgd", data, 0);
        assertEquals(4, game.call("getVolume"));
        assertEquals(2, game.getInt("difficulty"));
        assertFalse(game.cond(7));

        game.set("languageIndex", 1);
        assertEquals(1, game.call("writeStoreData", "swfbla", data, 0));
        game.call("resetStoreData", "swfbla");
        // Reset leaves the language at -1, while the other fields reset to 0.
        assertEquals(-1, game.getInt("languageIndex"));
        game.call("readStoreData", "swfbla", data, 0);
        assertEquals(1, game.getInt("languageIndex"));

        game.call("saveRecord", "swfbgf");
        // Opening with createIfNecessary false fails unless saveRecord created the store.
        RecordStore store = RecordStore.openRecordStore("swfbgf", false);
        // A 20-byte record is too short for the progress layout, so loading must fall back to the
        // reset values.
        store.setRecord(1, data, 0, 20); // cut short
        store.closeRecordStore();
        game.call("loadRecord", "swfbgf");
        assertEquals(0, game.getInt("selectedStage"));
        assertEquals(0, game.getInt("lastUnlockedStage"));
        game.call("saveRecord", "swfbgd");
        // Deleting the whole store covers the missing-record case.
        RecordStore.deleteRecordStore("swfbgd");
        game.call("loadRecord", "swfbgd");
        assertEquals(0, game.getInt("difficulty"));
    }

    @Test
    public void c_aLostStagesBestAndTheContinueLineSurviveARestart() throws Exception {
        java.io.File home = Files.createTempDirectory("home").toFile();
        game = GameRunner.startWithFileStores(home);
        // Polls for up to 30 seconds, pressing FIRE on either the language menu or the title until
        // the main menu appears.
        for (long end = System.currentTimeMillis() + 30000; game.screen() != 27 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (game.screen() == 63 || game.screen() == 76) { // a first start, or the title of a later one
                game.press(GameRunner.FIRE);
            }
        }
        game.choose(0);
        game.waitForScreen(12, 5000);
        game.set("selectedStage", 2); // as after a won stage 2
        game.set("lastUnlockedStage", 2);
        game.choose(1); // Continue
        game.waitForScreen(20, 30000);
        // A lost stage with score 128 must still become that stage's best.
        game.endStage(2, 128); // lost
        game.waitForScreen(26, 10000);
        game.press(GameRunner.RIGHT_SOFT); // Menu: submitScore, the progress saved (69)
        game.waitForScreen(27, 10000);
        game.press(GameRunner.RIGHT_SOFT); // quit? yes
        game.press(GameRunner.FIRE);
        Thread.sleep(2000);

        game = GameRunner.startWithFileStores(home);
        game.waitForScreen(76, 30000);
        game.press(GameRunner.FIRE);
        game.waitForScreen(27, 5000);
        assertEquals(128, ((int[]) game.get("stageBestScores"))[2]);
        game.choose(0);
        game.waitForScreen(12, 5000);
        game.press(GameRunner.DOWN); // Continue: its line names the stage it plays
        // Holding the game's lock keeps this render from racing its own painting; the painter
        // draws onto an off-screen 240x320 image, and textBuffer keeps the last label it built.
        synchronized (game.get("lock")) { // its painter, on a picture of the screen
            game.set("graphics", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
            game.call("renderPlayMenu");
            game.set("graphics", null);
            assertEquals(game.call("formatStageLabel", game.call("toDisplayIndex", 2)), game.get("textBuffer").toString());
        }
        game.press(GameRunner.FIRE);
        game.waitForScreen(20, 30000);
        assertEquals(2, game.getInt("stage"));
    }
}

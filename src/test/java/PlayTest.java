import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A stage played through the real start and keys to its end, and the pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameRunner game;
    static Class<?> unit;

    @BeforeClass
    public static void start() throws Exception {
        game = GameRunner.toMainMenu();
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 5000);
        unit = game.game.getClassLoader().loadClass("Unit");
    }

    static int unitInt(String f) throws Exception {
        return unit.getField(f).getInt(null);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The first enemy on the field, null when there is none. */
    static Object firstEnemy() throws Exception {
        for (Object e = unit.getField("first").get(null); e != null; e = unit.getMethod("next").invoke(e)) {
            if (unit.getField("type").getInt(e) == 1) {
                return e;
            }
        }
        return null;
    }

    /** The gesture (0..8) shown by the first enemy on the field, -1 when there is none. */
    static int enemySign() throws Exception {
        Object e = firstEnemy();
        return e == null ? -1 : unit.getField("variant").getInt(e);
    }

    @Test
    public void a_newGameIsPlayedToAWinAndOpensTheNextStage() throws Exception {
        game.press(GameRunner.FIRE);
        game.waitForScreen(20, 15000);
        assertEquals(0, game.getInt("stage"));
        Thread.sleep(500);
        // The scene in the back buffer: the stage's ground grid from the horizon down (the top
        // edge of row 0's second tile); the story pages' call, with no stage (-1), draws none.
        Image plain = Image.createImage(240, 320);
        synchronized (game.get("lock")) {
            int horizon = ((Number) game.call("percentToY", 0, 0)).intValue();
            assertEquals(0x808080, pixel((Image) game.get("backImage"), 50, horizon));
            game.call("drawBackdrop", plain.getGraphics(), game.getInt("currentSection"), -1, false, true);
            assertEquals(0xFFFFFF, pixel(plain, 50, horizon));
        }
        long end = System.currentTimeMillis() + 120000;
        while (game.screen() == 20 && System.currentTimeMillis() < end) {
            int v = enemySign();
            if (v >= 0) {
                game.draw(v);
            }
        }
        game.waitForScreen(34, 5000);
        assertEquals(1, game.getInt("levelResult"));
        int score = game.getInt("score");
        int tier = ((Number) game.call("tierOf", 0, score)).intValue();
        assertTrue(score + " earns a medal", tier >= 0); // every enemy beaten, with combos
        game.press(GameRunner.FIRE);
        assertEquals(score, ((int[]) game.get("stageBestScores"))[0]); // the records' best and medal
        game.waitForScreen(49, 5000);
        assertEquals(game.call("getName", 71 + tier), game.call("getRankName"));
        game.press(GameRunner.FIRE); // the rank, its note (a new best), then the progress is saved
        game.waitForScreen(70, 5000);
        assertEquals(game.call("buildText", 311, "" + score, null, null, null), game.call("getRankNote"));
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 10000);
        assertEquals(1, game.getInt("lastUnlockedStage"));
        assertEquals(1, game.getInt("selectedStage"));
    }

    @Test
    public void b_aStageWithNoLivesLeftIsFailedAndOpensNothing() throws Exception {
        game.press(GameRunner.FIRE);
        game.waitForScreen(20, 15000);
        assertEquals(1, game.getInt("stage"));
        assertEquals(0, game.getInt("visitedCells")); // the pad starts clear of the last stage's signs
        game.waitForScreen(26, 90000);
        assertEquals(2, game.getInt("levelResult"));
        assertEquals(0, unitInt("lives"));
        game.press(GameRunner.FIRE);
        game.waitForScreen(70, 5000); // the rank note
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 10000);
        assertEquals(1, game.getInt("lastUnlockedStage"));
        assertEquals(1, game.getInt("selectedStage"));
    }

    @Test
    public void c_aStageWithACompanionIsWonOnceTheSignsHaveBeatenIt() throws Exception {
        game.set("selectedStage", 2);
        game.press(GameRunner.FIRE);
        game.waitForScreen(20, 15000);
        assertTrue((Boolean) game.call("hasCompanion"));
        long end = System.currentTimeMillis() + 150000;
        while (game.screen() == 20 && System.currentTimeMillis() < end) {
            game.draw(Math.max(0, enemySign()));
        }
        game.waitForScreen(34, 5000);
        assertEquals(1, game.getInt("levelResult"));
        assertEquals(-1, unitInt("companionHealth"));
        game.press(GameRunner.FIRE);
        game.press(GameRunner.FIRE);
        game.waitForScreen(70, 5000);
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 10000);
        assertEquals(3, game.getInt("lastUnlockedStage"));
    }

    /** Leaves the stage through the pause menu and the leave-game dialog to the main menu. */
    static void leaveStage() throws Exception {
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(2, 5000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(23, 5000);
        game.press(GameRunner.LEFT_SOFT);
        game.waitForScreen(27, 5000);
    }

    /** How long the first enemy on the field has been on its way (app clock), -1 with none. */
    static int chaseTime() throws Exception {
        Object e = firstEnemy();
        return e == null ? -1 : ((Number) game.call("getClockValue")).intValue() - unit.getField("chaseStartTime").getInt(e);
    }

    @Test
    public void d_pauseAppAndThePauseMenuHoldThePlayUntilItIsTakenUp() throws Exception {
        game.press(GameRunner.FIRE);
        game.waitForScreen(20, 15000);
        Thread.sleep(1000);
        game.midlet.getClass().getMethod("pauseApp").invoke(game.midlet);
        assertTrue((Boolean) game.call("isSuspended"));
        int time = ((Number) game.call("gameTime")).intValue();
        Thread.sleep(1000);
        assertEquals(time, ((Number) game.call("gameTime")).intValue());
        game.press(GameRunner.LEFT_SOFT);
        int keys = game.getInt("keySequenceLength");
        game.press('1'); // held for a second after the resume: dropped
        assertEquals(keys, game.getInt("keySequenceLength"));
        assertFalse((Boolean) game.call("isSuspended"));
        assertEquals(20, game.screen());
        Thread.sleep(1500);
        assertTrue(((Number) game.call("gameTime")).intValue() > time);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(2, 5000);
        time = ((Number) game.call("gameTime")).intValue();
        int chase = chaseTime();
        Thread.sleep(2000);
        assertEquals(time, ((Number) game.call("gameTime")).intValue());
        game.press(GameRunner.FIRE);
        game.waitForScreen(20, 5000);
        assertTrue(chaseTime() - chase < 1000);
    }

    @Test
    public void e_rules() throws Exception {
        // The pad: the first key of a sign clears the sign sent before it.
        Thread.sleep(1500);
        game.draw(0); // 1 9
        game.draw(8); // 4 6
        assertEquals((1 << 3) | (1 << 5), game.getInt("visitedCells"));
        assertArrayEquals(new int[] {3, 5, -1, -1, -1, -1, -1, -1, -1, -1}, (int[]) game.get("recentCells"));
        leaveStage();
        // Pattern matching: a drawn sign is its shape, in either direction; anything else fails.
        int[] seq = (int[]) game.get("keySequence");
        int[][] tries = {{1, 9}, {9, 1}, {2, 8}, {1, 2}};
        int[] expected = {0, 0, 7, Integer.MAX_VALUE};
        for (int i = 0; i < tries.length; i++) {
            System.arraycopy(tries[i], 0, seq, 0, 2);
            game.game.getField("keySequenceLength").setInt(null, 2);
            game.call("matchDrawnGesture");
            assertEquals(expected[i], game.getInt("lastGesture"));
        }
        // Combos: one sign beats all enemies showing it, two or more at once make a combo.
        unit.getMethod("clearAll").invoke(null);
        unit.getMethod("releaseAll").invoke(null);
        unit.getMethod("resetAll").invoke(null);
        for (int i = 0; i < 3; i++) {
            unit.getField("variant").setInt(unit.getConstructor(int.class).newInstance(1), i == 2 ? 5 : 4);
        }
        unit.getMethod("setScore", int.class).invoke(null, 0);
        unit.getMethod("notifyEvent", int.class).invoke(null, 4);
        assertEquals(1, ((int[]) unit.getField("typeCounts").get(null))[1]);
        assertEquals(1, unitInt("comboLevel"));
        int value = ((Number) game.call("pointValue")).intValue(); // a tenth of a beaten enemy
        assertEquals(20 * value, game.getInt("score"));
        unit.getMethod("notifyEvent", int.class).invoke(null, 5);
        assertEquals((20 + 10 * 2) * value, game.getInt("score"));
        // Powerups: never two of a kind, at most three at a time; an expired one frees its kind.
        unit.getMethod("clearAll").invoke(null);
        game.call("clearPowerups");
        game.call("activatePowerup", 0);
        assertFalse((Boolean) game.call("canSpawnPowerup", 0));
        game.call("activatePowerup", 1);
        game.call("activatePowerup", 2);
        assertFalse((Boolean) game.call("canSpawnPowerup", 3));
        game.call("deactivatePowerup", 1);
        assertTrue((Boolean) game.call("canSpawnPowerup", 3));
        game.call("clearPowerups");
        // The unlock stops at the last stage.
        game.call("setStage", 18);
        game.call("unlockLevel");
        assertEquals(3, game.getInt("lastUnlockedStage"));
        assertEquals(3, game.getInt("selectedStage"));
    }

    /** Tutorial on stages 2 and 3 plays their own lessons (steps 20 and 30) to the stage's objective. */
    @Test
    public void f_theTutorialOfStages2And3PlaysTheirOwnLessons() throws Exception {
        for (int stage = 1; stage <= 2; stage++) {
            game.press(GameRunner.FIRE);
            game.waitForScreen(12, 5000);
            game.set("selectedStage", stage);
            game.choose(3); // Tutorial, below New game, Continue and Bonus
            game.waitForScreen(73, 5000); // the sign practice first
            game.press(GameRunner.RIGHT_SOFT);
            game.waitForScreen(20, 15000);
            assertEquals(stage * 10 + 10, game.getInt("tutorialStep"));
            // Stage 2 waits for a sign (step 21, sign 2 asked) and the enemy beaten; stage 3 for a
            // key on the pad (step 31), a sign drawn (33, 39) and the champion hurt (40).
            long end = System.currentTimeMillis() + 60000;
            while (game.getInt("tutorialStep") != 0 && System.currentTimeMillis() < end) {
                game.draw(enemySign() < 0 ? 2 : enemySign());
            }
            assertEquals(0, game.getInt("tutorialStep"));
            assertTrue(unit.getField("objectiveActive").getBoolean(null));
            leaveStage();
        }
    }

    @Test
    public void g_theLastStageWonEndsTheGameOnTheFinalPicture() throws Exception {
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 5000);
        game.set("selectedStage", 18);
        game.choose(0); // New game
        game.waitForScreen(20, 15000);
        long end = System.currentTimeMillis() + 150000;
        while (game.screen() == 20 && System.currentTimeMillis() < end) {
            game.draw(Math.max(0, enemySign()));
        }
        game.waitForScreen(34, 5000);
        game.press(GameRunner.FIRE);
        game.press(GameRunner.FIRE); // the rank: no stage follows, so The End
        game.waitForScreen(8, 5000);
        assertEquals(3, ((int[]) game.get("backLinks"))[8]); // The End over the black of 3, not the rank
        game.press(GameRunner.RIGHT_SOFT); // then the rank note
        game.waitForScreen(70, 5000);
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 10000);
    }
}

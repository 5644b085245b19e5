import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 4: a stage played through the real start and keys to its end, and the pause. */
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
        assertTrue(score >= 300);
        game.press(GameRunner.FIRE);
        assertEquals(score, ((int[]) game.get("cellFlags"))[0]);
        game.press(GameRunner.FIRE); // the rank, then the progress is saved
        game.waitForScreen(12, 10000);
        assertEquals(1, game.getInt("lastValid"));
        assertEquals(1, game.getInt("selectedStage"));
    }

    @Test
    public void b_aStageWithNoLivesLeftIsFailedAndOpensNothing() throws Exception {
        game.press(GameRunner.FIRE);
        game.waitForScreen(20, 15000);
        assertEquals(1, game.getInt("stage"));
        game.waitForScreen(26, 90000);
        assertEquals(2, game.getInt("levelResult"));
        assertEquals(0, unitInt("lives"));
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 5000);
        assertEquals(1, game.getInt("lastValid"));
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
        game.waitForScreen(12, 10000);
        assertEquals(3, game.getInt("lastValid"));
    }

    /** How long the first enemy on the field has been on its way (app clock), -1 with none. */
    static int chaseTime() throws Exception {
        Object e = firstEnemy();
        return e == null ? -1 : ((Number) game.call("getClockValue")).intValue() - unit.getField("lastSpawnTime").getInt(e);
    }

    @Test
    public void d_pauseAppAndThePauseMenuHoldThePlayUntilItIsTakenUp() throws Exception {
        game.press(GameRunner.FIRE);
        game.waitForScreen(20, 15000);
        Thread.sleep(1000);
        game.midlet.getClass().getMethod("pauseApp").invoke(game.midlet);
        assertTrue((Boolean) game.call("isInPlayState"));
        int time = ((Number) game.call("gameTime")).intValue();
        Thread.sleep(1000);
        assertEquals(time, ((Number) game.call("gameTime")).intValue());
        game.press(GameRunner.LEFT_SOFT);
        assertFalse((Boolean) game.call("isInPlayState"));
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
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(2, 5000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(23, 5000);
        game.press(GameRunner.LEFT_SOFT);
        game.waitForScreen(27, 5000);
        // Pattern matching: a drawn sign is its shape, in either direction; anything else fails.
        int[] seq = (int[]) game.get("keySequence");
        int[][] tries = {{1, 9}, {9, 1}, {2, 8}, {1, 2}};
        int[] expected = {0, 0, 7, Integer.MAX_VALUE};
        for (int i = 0; i < tries.length; i++) {
            System.arraycopy(tries[i], 0, seq, 0, 2);
            game.game.getField("keySequenceLength").setInt(null, 2);
            game.call("checkWinPattern");
            assertEquals(expected[i], game.getInt("lastScore"));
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
        assertEquals(20, game.getInt("score"));
        unit.getMethod("notifyEvent", int.class).invoke(null, 5);
        assertEquals(20 + 10 * 2, game.getInt("score"));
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
        game.call("setCurrent", 18);
        game.call("unlockLevel");
        assertEquals(3, game.getInt("lastValid"));
        assertEquals(3, game.getInt("selectedStage"));
    }

    @Test
    public void f_theLastStageWonEndsTheGameOnTheFinalPicture() throws Exception {
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 5000);
        game.set("selectedStage", 18);
        game.press(GameRunner.FIRE);
        game.waitForScreen(20, 15000);
        long end = System.currentTimeMillis() + 150000;
        while (game.screen() == 20 && System.currentTimeMillis() < end) {
            game.draw(Math.max(0, enemySign()));
        }
        game.waitForScreen(34, 5000);
        game.press(GameRunner.FIRE);
        game.press(GameRunner.FIRE); // the rank: no stage follows, so The End
        game.waitForScreen(8, 5000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(12, 10000);
    }
}

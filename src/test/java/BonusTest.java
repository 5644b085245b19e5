import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The play menu's bonus round, played through the keys until no lives are left, and its best. */
public class BonusTest {

    @Test
    public void aBonusRoundPlaysToItsEndAndKeepsItsBest() throws Exception {
        GameRunner game = GameRunner.toMainMenu();
        Class<?> unit = game.game.getClassLoader().loadClass("Unit");
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 5000);
        game.choose(1); // New game, Bonus
        game.waitForScreen(20, 15000);
        assertTrue((Boolean) game.call("isBonusMode"));
        assertEquals(0, game.getInt("tutorialStep"));
        // a few enemies beaten, then the rest strike until the lives are gone
        long end = System.currentTimeMillis() + 60000;
        while (game.getInt("score") == 0 && System.currentTimeMillis() < end) {
            for (Object e = unit.getField("first").get(null); e != null; e = unit.getMethod("next").invoke(e)) {
                if (unit.getField("type").getInt(e) == 1) {
                    game.draw(unit.getField("variant").getInt(e));
                    break;
                }
            }
        }
        game.waitForScreen(34, 120000);
        assertEquals(3, game.getInt("levelResult"));
        int score = game.getInt("score");
        assertTrue(score > 0);
        String round = "" + score; // the summary: the round, the total and the best, each with the round
        assertEquals(game.call("buildText", 68, round, round, round, null), game.call("getScoreLine"));
        game.press(GameRunner.FIRE); // OK -> 38, the rank by the bonus table (the best kept before 34)
        game.waitForScreen(38, 5000);
        assertEquals(score, game.getInt("maxScore"));
        assertEquals(score, game.getInt("bestBonus"));
        assertEquals(0, game.getInt("lastUnlockedStage"));
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 10000);
        byte[] data = new byte[8989];
        game.call("writeStoreData", "swfbgf", data, 0);
        assertEquals(1, data[9]);
        assertEquals(score, ((Number) game.call("loadInt", data, 20)).intValue());
        game.choose(0); // New game leaves the mode: the stage's own medal limits
        game.waitForScreen(20, 15000);
        assertFalse((Boolean) game.call("isBonusMode"));
        assertTrue((Boolean) game.call("isObjectiveMode"));
    }
}

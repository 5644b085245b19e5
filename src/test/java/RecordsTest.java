import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Best scores (stageBestScores), tiers, the records screens 66/67 and the rank note. */
public class RecordsTest {
    static GameRunner game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameRunner.toMainMenu();
    }

    @Test
    public void aWonStageShowsInTheRecords() throws Exception {
        game.press(GameRunner.FIRE); // Play
        game.waitForScreen(12, 5000);
        game.press(GameRunner.FIRE); // New game
        game.waitForScreen(20, 30000);
        game.endStage(1, 42000); // won
        game.waitForScreen(34, 10000);
        game.press(GameRunner.FIRE); // OK: submitScore
        game.waitForScreen(49, 5000); // a stage's rank: its own thresholds, not the bonus table
        assertEquals(game.call("getName", 71), game.call("getRankName")); // bronze (30000 of stage 0)
        game.press(GameRunner.FIRE);
        game.waitForScreen(70, 5000); // the rank note
        game.press(GameRunner.FIRE);
        game.waitForScreen(12, 10000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(27, 5000);
        game.press(GameRunner.UP); // the list wraps to its last item, High scores
        game.press(GameRunner.FIRE);
        game.waitForScreen(54, 5000); // opening the ranking (step 35)
        game.waitForScreen(66, 10000);
        assertEquals(game.call("getName", 320), game.call("getEntryName", 0));
        game.press(GameRunner.FIRE);
        game.waitForScreen(67, 5000);
        assertEquals(42000, ((int[]) game.get("stageBestScores"))[0]);
        assertEquals(0, ((Number) game.call("tierOf", 0, 42000)).intValue());
        assertFalse((Boolean) game.call("isChosenStageLocked")); // stage 0 was reached: no notice
        game.press(GameRunner.UP); // previousHighScoreStage: from the first stage back to the last chapter's last
        assertEquals(4, game.getInt("selectedChapter"));
        assertEquals(((Number) game.call("countChapterStages")).intValue() - 1, game.getInt("chapterStageIndex"));
        game.press(GameRunner.DOWN); // nextHighScoreStage: on to the first chapter's first stage
        assertEquals(0, game.getInt("selectedChapter"));
        assertEquals(0, game.getInt("chapterStageIndex"));
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(66, 5000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(27, 5000);
    }

    @Test
    public void tierThresholds() throws Exception {
        // Stage 0 of stageMedalLimits: 30, 50, 55 (x1000); bonusTable: 140, 160, 175.
        int[][] stage0 = {{29999, -1}, {30000, 0}, {49999, 0}, {50000, 1}, {55000, 2}, {900000, 2}};
        for (int[] c : stage0) {
            assertEquals("" + c[0], c[1], ((Number) game.call("tierOf", 0, c[0])).intValue());
        }
        assertEquals(0, ((Number) game.call("tierOf", 18, 15000)).intValue()); // last row: 15, 23, 25
        assertEquals(2, ((Number) game.call("tierOf", 18, 25000)).intValue());
        int[][] bonus = {{139999, -1}, {140000, 0}, {160000, 1}, {174999, 1}, {175000, 2}};
        for (int[] c : bonus) {
            assertEquals("" + c[0], c[1], ((Number) game.call("bonusTierOf", c[0])).intValue());
        }
        int savedScore = game.getInt("score");
        game.set("score", 1000); // below bronze: tier -1 shows text 70 as it is, with no parameter
        assertFalse((String) game.call("getRankName"), ((String) game.call("getRankName")).contains("{0}"));
        game.set("score", savedScore);
    }

    @Test
    public void slotCountingSkipsStagesWithoutPlace() throws Exception {
        byte[] codes = (byte[]) game.get("stagePlaces");
        byte[] saved = codes.clone();
        int savedGroup = game.getInt("selectedChapter"), savedValid = game.getInt("lastUnlockedStage");
        try {
            game.set("selectedChapter", 2); // group 2: stages 6..11
            assertEquals(6, ((Number) game.call("countChapterStages")).intValue());
            codes[7] = -1; // a group's first stage always has its place (slot 0)
            codes[9] = -1;
            codes[12] = 0; // first stage of the next group: not counted
            assertEquals(4, ((Number) game.call("countChapterStages")).intValue());
            assertEquals(8, ((Number) game.call("chapterStageAt", 1)).intValue());
            assertEquals(10, ((Number) game.call("chapterStageAt", 2)).intValue());
            assertEquals(11, ((Number) game.call("chapterStageAt", 3)).intValue());
            game.set("selectedChapter", 4); // the last group ends at 18
            codes[18] = -1;
            assertEquals(3, ((Number) game.call("countChapterStages")).intValue());
            game.set("lastUnlockedStage", 16);
            game.set("chapterStageIndex", 1);
            assertFalse((Boolean) game.call("isChosenStageLocked"));
            game.set("chapterStageIndex", 2);
            assertTrue((Boolean) game.call("isChosenStageLocked")); // stage 17 is past lastUnlockedStage: notice
        } finally {
            System.arraycopy(saved, 0, codes, 0, saved.length);
            game.set("selectedChapter", savedGroup);
            game.set("lastUnlockedStage", savedValid);
            game.set("chapterStageIndex", 0);
        }
    }

    @Test
    public void rankNoteForANewBestAndALowerScore() throws Exception {
        int[] best = (int[]) game.get("stageBestScores");
        int savedStage = game.getInt("stage"), savedBest = best[3];
        try {
            game.set("stage", 3);
            best[3] = 5000;
            game.set("score", 7000);
            game.call("submitScore");
            assertEquals(7000, best[3]);
            assertEquals(game.call("buildText", 311, "7000", null, null, null), game.call("getRankNote"));
            game.set("score", 2000);
            game.call("submitScore");
            assertEquals(7000, best[3]);
            assertEquals(game.call("buildText", 69, "2000", "7000", null, null), game.call("getRankNote"));
        } finally {
            game.set("stage", savedStage);
            best[3] = savedBest;
        }
    }
}

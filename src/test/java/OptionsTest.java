import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each option through the options screens, its effect and its saved value; the sound command queue. */
public class OptionsTest {
    static GameRunner game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameRunner.toMainMenu();
    }

    /** What the store would hold now, through the game's own writer. */
    byte[] saved(String store) throws Exception {
        byte[] data = new byte[8989];
        game.call("writeStoreData", store, data, 0);
        return data;
    }

    static Object field(Object owner, Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(owner, value);
        }
        return f.get(owner);
    }

    @Test
    public void eachOptionTakesEffectAndIsSaved() throws Exception {
        game.choose(1); // options 15
        game.waitForScreen(15, 5000);
        game.choose(0); // volume bar 52
        game.press(GameRunner.RIGHT);
        assertEquals(4, game.call("getVolume"));
        assertEquals(4, saved("swfbgd")[0]);
        for (int i = 0; i < 6; i++) {
            game.press(GameRunner.LEFT);
        }
        assertEquals(0, game.call("getVolume"));
        assertFalse("volume 0 switches the sound off (cond 8)", game.cond(8));
        game.press(GameRunner.RIGHT);
        assertTrue(game.cond(8));
        game.press(GameRunner.FIRE); // sound on? no
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(15, 5000);
        assertFalse(game.cond(8));
        assertEquals(0, saved("swfbgd")[0]);
        game.choose(0); // sound on? yes: the level comes back
        game.press(GameRunner.FIRE);
        game.press(GameRunner.FIRE);
        game.waitForScreen(15, 5000);
        assertEquals(1, game.call("getVolume"));
        assertEquals("the sound question is not the bonus mode", false, game.call("isBonusMode"));

        game.choose(1); // vibration on? yes, then no
        game.press(GameRunner.FIRE);
        assertEquals(true, game.get("vibrationOn"));
        assertEquals(1, saved("swfbgf")[8]);
        game.choose(1);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForScreen(15, 5000);
        assertEquals(false, game.get("vibrationOn"));
        assertEquals(0, saved("swfbgf")[8]);

        game.choose(2); // language list 55: Deutsch
        game.waitForScreen(55, 5000);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitForScreen(27, 30000);
        assertEquals("Spielen", game.call("getName", 8));
        assertEquals(1, saved("swfbla")[0]);
        assertEquals("a last field of one letter", "x", game.call("splitField", "en,x", 1, ','));

        game.choose(0); // play menu 12, difficulty list 17
        game.waitForScreen(12, 5000);
        game.choose(4);
        game.waitForScreen(17, 5000);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        assertEquals(1, game.getInt("difficulty"));
        assertTrue("the medal limits name the difficulty", ((String) game.call("getMedalLimitsText")).contains((String) game.call("getName", 318)));
        assertTrue("a stage load saves it (cond 7)", game.cond(7));
        assertEquals(1, saved("swfbgd")[1]);
        assertFalse(game.cond(7));
    }

    @Test
    public void soundCommandQueue() throws Exception {
        synchronized (game.get("lock")) {
            int[] q = (int[]) game.get("commandQueue");
            Object[] soundSlots = (Object[]) game.get("soundSlots");
            Object player = ((Object[]) game.get("players"))[0];
            Class<?> task = player.getClass();

            enqueue(2, 1, 2, 2, 2, 1); // a newer type 2 replaces an older one of its id
            assertTrue(q[0] == 0 && q[1] != 0 && q[2] != 0);
            enqueue(2, 1, 5, 3, 5, 4, 5, 3); // type 5 drops older type 2 and older type 5 of its id
            assertTrue(q[0] == 0 && q[1] == 0 && q[2] != 0 && q[3] != 0);
            enqueue(5, 3, 2, 1, 5, 63); // id 63 (queueStop) stands for every id
            assertTrue(q[0] == 0 && q[1] == 0 && q[2] >>> 28 == 5);
            enqueue(5, 3, 2, 1, 7, 63, 2, 2); // type 7 wipes everything older only
            assertTrue(q[0] == 0 && q[1] == 0 && q[2] >>> 28 == 7 && q[3] != 0);
            enqueue();
            for (int i = 0; i < 20; i++) {
                game.call("enqueue", 2, i, 0, 0);
            }
            assertEquals("16 commands at most", 16, game.getInt("commandCount"));
            enqueue();
            game.call("queuePlay", 1, 100, 0); // queued only for a slot of state 1
            Object slot1 = soundSlots[1];
            soundSlots[1] = slot1.getClass().getConstructors()[0].newInstance(1, 1, 2, 0, false, false, 1, 0);
            game.call("queuePlay", 1, 100, 0);
            soundSlots[1] = slot1;
            assertEquals(1, game.getInt("commandCount"));
            enqueue();

            // Slot 0 (priority 2) plays on channel 1: a slot of priority 1 cannot take over, slot 1 (priority 2) can.
            task.getMethod("assign", soundSlots[0].getClass()).invoke(player, soundSlots[0]);
            field(player, task, "playing", true);
            int[] currentSlots = (int[]) game.get("currentSlots");
            currentSlots[1] = 0;
            Object slot2 = soundSlots[2];
            soundSlots[2] = slot2.getClass().getConstructors()[0].newInstance(2, 1, 1, 1, true, false, -1, 0);
            assertEquals(true, game.call("playCommand", 2 << 28 | 2 << 22 | 100 << 15));
            assertEquals(true, field(player, task, "playing", null));
            assertNull(game.call("pickTask", 2));
            soundSlots[2] = slot2;
            assertSame(player, game.call("pickTask", 1));
            assertEquals("the lower sound was stopped", false, field(player, task, "playing", null));

            // With the sound off a play request is dropped; with it on, the slot is taken.
            game.call("runStepAction", 47);
            assertEquals(true, game.call("playCommand", 2 << 28 | 1 << 22 | 100 << 15));
            assertSame(soundSlots[0], field(player, task.getSuperclass(), "panel", null));
            game.call("runStepAction", 46);
            game.call("playCommand", 2 << 28 | 1 << 22 | 100 << 15);
            assertSame(soundSlots[1], field(player, task.getSuperclass(), "panel", null));
            // A sound played to its end keeps its slot until a stop: the next request still finds it.
            field(player, task, "playing", true);
            currentSlots[1] = 1;
            for (java.lang.reflect.Method m : task.getMethods()) {
                if (m.getName().equals("playerUpdate")) {
                    m.invoke(player, field(player, task, "player", null), "endOfMedia", null);
                }
            }
            game.call("playCommand", 2 << 28 | 0 << 22 | 100 << 15);
            task.getMethod("release").invoke(player);
            // A channel whose sound was stopped elsewhere gives way: the next slot takes the player.
            currentSlots[1] = 1;
            game.call("playCommand", 2 << 28 | 0 << 22 | 100 << 15);
            assertSame(soundSlots[0], field(player, task.getSuperclass(), "panel", null));
            task.getMethod("release").invoke(player);
            currentSlots[1] = -1;
        }
    }

    /** Empties the queue, then queues (type, id) pairs and trims. */
    void enqueue(int... typeIds) throws Exception {
        java.util.Arrays.fill((int[]) game.get("commandQueue"), 0);
        field(null, game.game, "commandCount", 0);
        for (int i = 0; i < typeIds.length; i += 2) {
            game.call("enqueue", typeIds[i], typeIds[i + 1], 0, 0);
        }
        game.call("trimCommands");
    }
}

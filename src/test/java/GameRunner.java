import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet headless in MicroEmulator, as a phone would, and reaches into the
 * running game: its static fields and methods (through the class the emulator loaded) and its
 * canvas, which gets the keys.
 */
public class GameRunner {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public final MIDlet midlet;
    public final Class<?> game;

    private GameRunner(MIDlet midlet) {
        this.midlet = midlet;
        this.game = midlet.getClass();
    }

    /** Starts the game from target/game.jad, with extra JAD lines (such as "Enable-Cheats: TRUE"). */
    public static GameRunner start(String... jadLines) throws Exception {
        File jad = new File(System.getProperty("game.jad", "target/game.jad")).getAbsoluteFile();
        if (jadLines.length > 0) {
            String text = new String(Files.readAllBytes(jad.toPath()), StandardCharsets.UTF_8)
                    .replace("MIDlet-Jar-URL: game.jar", "MIDlet-Jar-URL: " + new File(jad.getParentFile(), "game.jar").toURI());
            File extra = File.createTempFile("game", ".jad");
            extra.deleteOnExit();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(extra), StandardCharsets.UTF_8)) {
                w.write(text);
                for (String line : jadLines) {
                    w.write(line + "\n");
                }
            }
            jad = extra;
        }
        Headless.main(new String[] {"--device", "org/microemu/device/resizable/phone240x320.xml", jad.toURI().toString()});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        return new GameRunner(m);
    }

    /** Starts the game and goes on to the main menu, choosing English where the language menu comes first. */
    public static GameRunner toMainMenu(String... jad) throws Exception {
        GameRunner g = start(jad);
        long end = System.currentTimeMillis() + 30000;
        while (g.screen() != 27 && System.currentTimeMillis() < end) {
            if (g.screen() == 63) {
                g.press(FIRE);
            }
            Thread.sleep(100);
        }
        g.waitForScreen(27, 1000);
        return g;
    }

    /** Starts target/game.jad with record stores kept as files under home, as a phone keeps them across starts. */
    public static GameRunner startWithFileStores(File home) throws Exception {
        System.setProperty("user.home", home.getAbsolutePath());
        File jad = new File(System.getProperty("game.jad", "target/game.jad")).getAbsoluteFile();
        Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/resizable/phone240x320.xml", jad.toURI().toString()});
        return new GameRunner(MIDletBridge.getCurrentMIDlet());
    }

    public Object get(String field) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The game's condition n (checkCondition, bit 0x80 negates). */
    public boolean cond(int c) throws Exception {
        return (Boolean) call("checkCondition", c);
    }

    /** Moves the list selection to item i and chooses it. */
    public void choose(int i) throws Exception {
        for (int n = 0; n < 8 && ((Number) call("getSelectedEntry")).intValue() != i; n++) {
            press(DOWN);
        }
        press(FIRE);
    }

    public int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    public Object call(String method, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : midlet, args);
                } catch (IllegalArgumentException otherOverload) {
                    // the arguments fit another method of the name
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    public int screen() throws Exception {
        return ((Number) call("getCurrentIndex")).intValue();
    }

    /** Waits until the game shows the screen, or fails after the given milliseconds. */
    public void waitForScreen(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached; at screen " + screen());
            }
            Thread.sleep(50);
        }
    }

    /** Ends the running stage with the result (1 won, 2 lost) and score, as updateGame ends it. */
    public void endStage(int result, int score) throws Exception {
        synchronized (get("lock")) {
            set("score", score);
            set("levelResult", result);
            call("switchTo", 65, false);
        }
    }

    /** Draws gesture v: its keys are the hex digits of gesturePatterns[v], then 0 ends it. */
    public void draw(int v) throws Exception {
        for (char key : Integer.toHexString(((int[]) get("gesturePatterns"))[v]).toCharArray()) {
            press(key);
        }
        press('0');
    }

    /** Presses and releases a key on the game's canvas, then gives the game loop time to act. */
    public void press(int keyCode) throws Exception {
        Canvas canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        Method down = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method up = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, keyCode);
        Thread.sleep(150);
        up.invoke(canvas, keyCode);
        Thread.sleep(250);
    }
}

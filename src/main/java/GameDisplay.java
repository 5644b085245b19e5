import javax.microedition.lcdui.*;
/**
 * The full-screen canvas the game is shown on. Painting and the key presses run under
 * AppTHQswfb.lock, like the actions they start.
 */
public class GameDisplay extends Canvas {
    public GameDisplay() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        AppTHQswfb.paintCanvas(g, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        synchronized (AppTHQswfb.lock) {
            AppTHQswfb.onKeyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        AppTHQswfb.onKeyReleased(keyCode);
    }

    // Hidden by a call or another application: the game waits as on pauseApp.
    protected void hideNotify() {
        AppTHQswfb.suspendLocked();
    }

    // Asks for a frame. Callers may hold AppTHQswfb.lock, which paint takes too, so this does not
    // wait for the paint (serviceRepaints would block on it).
    public void refresh() {
        repaint();
    }

}

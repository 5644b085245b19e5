import java.util.Random;
/**
 * A clock counting milliseconds in time. A clock with no parent follows the system clock; a
 * clock made with a parent follows that clock's time, so pausing the parent stops it too.
 * tick() adds the time passed since the last tick unless the clock is paused or stopped.
 */
public class Timer {
    private static final Random random = new Random();

    final Timer parent;
    public int time;
    // Reading of the source clock at the last tick, start or resume
    long last;
    boolean paused;
    boolean stopped;

    public Timer(Timer parent) {
        this.parent = parent;
        last = source();
    }

    final long source() {
        return parent == null ? System.currentTimeMillis() : parent.time;
    }

    public final void tick() {
        long now = source();
        // A parent restarted to 0 gives no backward step.
        if (!paused && !stopped && now > last) {
            time += (int) (now - last);
        }
        last = now;
    }

    public final void pause() {
        tick();
        paused = true;
    }

    // Time spent paused is skipped: counting goes on from the current reading.
    public final void resume() {
        last = source();
        paused = false;
    }

    public final void stop() {
        tick();
        stopped = true;
    }


    // Counts from 0 again: the game clock at each level start.
    public final void start() {
        time = 0;
        restart();
    }

    // Runs again after a stop or pause, going on from its time: the screen clock on each screen.
    public final void restart() {
        last = source();
        paused = false;
        stopped = false;
    }

    // The system clock in milliseconds, read by the loader and the frame loop.
    public static final long currentTime() {
        return System.currentTimeMillis();
    }

    public static final long now() {
        return currentTime();
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

}

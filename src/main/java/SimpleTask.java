import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
/**
 * Plays a slot's data (AppTHQswfb.soundData[kind]) with a MIDP Player: MIDI when the data
 * starts with "MThd", otherwise WAV. Failures are swallowed and the sound just does not play.
 */
public class SimpleTask extends Sound implements PlayerListener {

    private Player player;
    private boolean playing;
    private boolean paused;
    private boolean interrupted;
    private long resumeAt;
    // The fade: from one volume to another over fadeTime ms from fadeStart, then a stop if set.
    private int fadeFrom;
    private int fadeTo;
    private long fadeStart;
    private int fadeTime;
    private boolean stopAfterFade;

    public boolean start(int fade, int volume) {
        release();
        targetVolume = volume;
        startFade(fade > 0 ? 0 : volume, volume, fade, false);
        return playing = open(0L);
    }

    public void adjust(int fade, int volume) {
        targetVolume = volume;
        startFade(currentVolume(), volume, fade, false);
        update();
    }

    public void fadeOut(int fade) {
        if (fade <= 0) {
            release();
        } else {
            startFade(currentVolume(), 0, fade, true);
        }
    }

    public void update() {
        if (player == null) {
            return;
        }
        if (stopAfterFade && Timer.now() - fadeStart >= fadeTime) {
            release();
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // The group's level runs from 0 to 5.
                control.setLevel(currentVolume() * AppTHQswfb.getLevel(panel.group) / 5);
            }
        } catch (Exception e) {
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public Object currentPlayer() {
        return player;
    }

    public long remainingTime() {
        if (interrupted) {
            return -1L;
        }
        try {
            long duration = player.getDuration();
            long time = player.getMediaTime();
            if (duration > 0L && time >= 0L && time < duration) {
                return (duration - time) / 1000L;
            }
        } catch (Exception e) {
        }
        return 0L;
    }

    public void suspend(boolean keepPosition) {
        if (player != null && !paused) {
            resumeAt = 0L;
            try {
                if (keepPosition) {
                    resumeAt = player.getMediaTime();
                }
            } catch (Exception e) {
            }
            close();
            paused = true;
        }
    }

    // A sound of a switched-off group stays paused until the group is switched on.
    public void resume() {
        if (paused && playing && AppTHQswfb.getLevel(panel.group) != 0) {
            paused = false;
            playing = open(resumeAt);
        }
    }

    public void release() {
        close();
        playing = false;
        paused = false;
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (p != player) {
            return;
        }
        // A sound holds its slot past its end until it is stopped or replaced: only a stop command
        // clears a channel's current slot (currentSlots), which playCommand then reads as playing.
        if (PlayerListener.DEVICE_UNAVAILABLE.equals(event)) {
            interrupted = true;
        } else if (PlayerListener.DEVICE_AVAILABLE.equals(event)) {
            interrupted = false;
        }
    }

    private void startFade(int from, int to, int time, boolean stop) {
        fadeFrom = from;
        fadeTo = to;
        fadeStart = Timer.now();
        fadeTime = time;
        stopAfterFade = stop;
    }

    // The volume in percent the fade has reached.
    private int currentVolume() {
        long t = Timer.now() - fadeStart;
        if (fadeTime <= 0 || t >= fadeTime) {
            return fadeTo;
        }
        return fadeFrom + (int) ((fadeTo - fadeFrom) * t / fadeTime);
    }

    private boolean open(long time) {
        try {
            byte[] data = (byte[]) AppTHQswfb.soundData[panel.kind];
            String type = data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd' ? "audio/midi" : "audio/x-wav";
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player = p;
            interrupted = false;
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            if (panel.loop) {
                p.setLoopCount(-1);
            }
            if (time > 0L) {
                p.setMediaTime(time);
            }
            update();
            p.start();
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    private void close() {
        Player p = player;
        player = null;
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
            }
        }
    }

}

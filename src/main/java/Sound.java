public abstract class Sound {

    // The slot this sound plays, and the volume in percent it was last started or adjusted to (the command's
    // parameter), which a shared sound is started again with.
    public Panel panel;
    public int targetVolume;

    // Takes over a slot; the sound of another slot is dropped first.
    public void assign(Panel p) {
        if (p != panel) {
            release();
        }
        panel = p;
    }

    public int priority() {
        return panel.playPriority;
    }

    // Playing while its group's level or switch changed in this update.
    public boolean playingInChangedGroup() {
        return isPlaying() && AppTHQswfb.isDirty(panel.group);
    }

    // Starts the slot's data over fade ms up to volume; false when it cannot play.
    public abstract boolean start(int fade, int volume);

    // Moves the volume of the playing sound to volume over fade ms.
    public abstract void adjust(int fade, int volume);

    // Stops the sound, fading it out over fade ms (0 stops at once).
    public abstract void fadeOut(int fade);

    // Called every update while playing: applies the fade and the group's level.
    public abstract void update();

    public abstract boolean isPlaying();

    public abstract Object currentPlayer();

    // Milliseconds left to play, or -1 when the phone took the audio device away.
    public abstract long remainingTime();

    // Stops playing but keeps the sound to resume; keep resumes where it stopped, otherwise from
    // the start.
    public abstract void suspend(boolean keepPosition);

    public abstract void resume();

    public abstract void release();

}

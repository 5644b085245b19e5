public class Panel {

    // One entry of /audio, in the order initAudio reads it. kind is the slot; group is the
    // channel (0 to 2) whose level and switch apply; playPriority is the priority a sound of this slot
    // holds its player with and needs to take another's; state is the type slotHasState tests;
    // a looping sound repeats until stopped; a shared one is queued to play again when cut off;
    // parent is the slot whose data it plays, found at offset in the /audio stream.
    public final int kind;
    public final int group;
    public final int playPriority;
    public final int state;
    public final boolean loop;
    public final boolean shared;
    public final int parent;
    public final int offset;

    public Panel(int kind, int group, int capacity, int state, boolean loop, boolean shared, int parent, int offset) {
        this.kind = kind;
        this.group = group;
        this.playPriority = capacity;
        this.state = state;
        this.loop = loop;
        this.shared = shared;
        this.parent = parent;
        this.offset = offset;
    }

}

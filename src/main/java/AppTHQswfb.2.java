import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswfb extends MIDlet implements Runnable {
    public static GameDisplay engine;
    public static byte[] dataBuffer;
    public static int mode;
    public static AppTHQswfb app;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenHeight;
    public static int screenWidth;
    private static int[] workBuffer = new int[72];
    private static final int[] commandQueue = new int[16];
    private static int commandCount;
    public static final Object[] cachedObjects = new Object[4];
    public static final Panel[] channels = new Panel[4];
    public static final Sound[] players = new Sound[1];

    private static int[] defaultSpacing = {0, 3, 0};
    private static int[] fontSpacingB = {0, 3, 0};
    private static boolean[] dirty6 = new boolean[3];

    private static int initialScreen = 1;
    private static int midLevel = 2;
    private static int maxLevel = 3;
    public static final String[] stringTable = new String[339];
    private static final int[] levelData3 = new int[339];
    private static String report;
    public static final int[] crcTable = new int[129];
    public static int[] pairBuffer;
    public static final byte[] keys;
    public static int activeMask;
    public static int readPos;
    public static int[] flags;
    private static byte[][] packedData;
    private static byte[][] chunkData;
    private static byte[][] blockData;
    private static byte[][] rowData;
    private static short[][] shortData;
    private static long deadline;
    private static int stepCount;
    public static int gameState;
    public static int nextGameState;
    public static int subState;
    public static int stateTicks;
    public static int selection;

    private static Image[] cachedImages;
    public static int frame;
    public static volatile int frame2;
    private static boolean quitting;
    private static boolean suspended;
    public static int cameraY;
    public static final int buildNumber;
    public static byte language;
    public static Timer clock;

    public static final void updateTasks() {
        if (commandCount != 0) {
            trimCommands();
            runCommands();
            int i2 = commandCount;
            commandCount = 0;
            // Compacts the queue, dropping entries that runCommands left at zero. Decrementing i
            // re-checks the entry just shifted in. For example, [A, 0, B] with count 3 becomes [A,
            // B, 0] with count 2.
            for (int i = 0; i < i2; ++i) {
                if (commandQueue[i] == 0) {
                    for (int j = i + 1; j < i2; ++j) {
                        commandQueue[j - 1] = commandQueue[j];
                    }
                    commandQueue[i2 - 1] = 0;
                    --i2;
                    --i;
                    continue;
                }
                ++commandCount;
            }
        }
        for (int k = 0; k < 1; ++k) {
            Sound sound = players[k];
            if (sound != null && sound.panel != null && sound.isActive() && sound.panel.shared) {
                final int group = sound.panel.group;
                final int kind = sound.panel.kind;
                final int variant = sound.variant;
                // A shared panel's active sound is stopped (type 4 + group) and replayed with its
                // variant (type 1 + group).
                applyCommand(packCommand(4 + group, kind, 0, 0));
                playCommand(packCommand(1 + group, kind, variant, 0));
            }
            // A playing sound reporting -1 remaining time hands off to resumeGame2 and ends the
            // loop.
            if (sound != null && sound.currentSample() != null && sound.isPlaying() && sound.remainingTime() == -1L) {
                resumeGame2();
                break;
            }
            if (sound != null && sound.isPlaying()) {
                sound.update();
            }
        }
        // Dirty flags last a single update.
        for (int l = 0; l < 3; ++l) {
            dirty6[l] = false;
        }
    }

    private static final boolean isEnabled(final int n) {
        return enabledFlags[n];
    }


    private static final void dropAll() {
        for (int i = 0; i < 1; ++i) {
            if (players[i] != null && players[i].isPlaying()) {
                players[i].setCommand(0);
            }
        }
        // Stops every playing sound and forgets channel 1's current slot.
        lastKeys[1] = -1;
    }

    // Command layout: type in bits 28-31, slot in bits 22-27, parameter in bits 15-21, value in bits 0-14.
    private static final boolean playCommand(final int command) {
        final int slot = (command & 0xFC00000) >> 22;
        final int param = (command & 0x3F8000) >> 15;
        final int value = (command & 0x7FFF) >> 0;
        final int type;
        // The type is shifted with >>, which keeps the sign bit, so only types below 8 decode as
        // positive; the shown callers use 1 to 7. Play types 1 to 3 give channels 0 to 2, which
        // index the three-entry lastKeys and level arrays.
        final int channel = (type = (command & 0xF0000000) >> 28) - 1;
        if (channels[slot] == null) {
            return true;
        }
        if (type == 1) {
            if (isMuted) {
                return true;
            }
        } else {
            // A slot already held by channel 1 or 2 is adjusted in place rather than restarted;
            // while muted this returns false.
            if (slot == lastKeys[1] || slot == lastKeys[2]) {
                if (isMuted) {
                    return false;
                }
                final Sound sound;
                if ((sound = findActiveTask(slot)) != null) {
                    sound.adjust(value, param);
                    return true;
                }
                return false;
            }
            // The same applies when the player is already playing this slot, and the slot becomes
            // the channel's current one.
            for (int i = 0; i < 1; ++i) {
                if (players[0] != null && players[0].isPlaying() && players[0].panel.kind == slot) {
                    findActiveTask(slot).adjust(value, param);
                    lastKeys[channel] = slot;
                    return true;
                }
            }
        }
        if (!isMuted && hasLevel(channel)) {
            // Channels 1 and 2 keep their current sound when its priority exceeds the new panel's
            // capacity; the request still reports true.
            if (channel != 0 && lastKeys[channel] != -1 && findActiveTask(lastKeys[channel]).priority() > channels[slot].capacity) {
                return true;
            }
            Sound free = null;
            for (int i = 0; i < 1; ++i) {
                final Sound candidate;
                // An idle player that already holds this panel starts without reassignment. Any
                // other idle player is kept as the fallback before a playing one is taken.
                if ((candidate = players[0]) != null && !candidate.isPlaying()) {
                    if (candidate.panel == channels[slot]) {
                        if (candidate.start(value, param)) {
                            if (channel != 0) {
                                lastKeys[channel] = slot;
                            }
                            return true;
                        }
                        return false;
                    }
                    free = candidate;
                }
            }
            if (free == null) {
                free = pickTask(slot);
            }
            if (free != null) {
                free.assign(channels[slot]);
                if (free.start(value, param)) {
                    if (channel != 0) {
                        lastKeys[channel] = slot;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        // When muted or the group has no level, a non-shared panel reports true and a shared one
        // false.
        if (!channels[slot].shared) {
            return true;
        }
        return false;
    }

    private static final void applyCommand(final int command) {
        final int slot = (command & 0xFC00000) >> 22;
        final int value = (command & 0x7FFF) >> 0;
        final int type;
        final int channel = (type = (command & 0xF0000000) >> 28) - 4;
        for (int i = 0; i < 1; ++i) {
            // Slot 63 matches every kind in the group.
            if (players[0] != null && players[0].isPlaying() && players[0].panel.group == channel && (slot == 63 || players[0].panel.kind == slot)) {
                players[0].setCommand(value);
            }
        }
        // Channel 0 keeps no current slot, so only channels 1 and 2 are cleared.
        if (channel != 0) {
            lastKeys[channel] = -1;
        }
    }

    private static boolean checkCondition(final int n, final int n2) {
        if (channels[n2] == null) {
            return false;
        }
        if ((n == 1 && isTypeOne(n2)) || (n == 2 && isTypeTwo(n2)) || (n == 0 && isTypeZero(n2))) {
            return true;
        }
        return false;
    }

    private static final Sound pickTask(final int n) {
        final Panel panel = channels[n];
        final int capacity = panel.capacity;
        final int group = panel.group;
        int n2 = -1;
        int n3 = Integer.MAX_VALUE;
        for (int i = 0; i < 1; ++i) {
            if (players[i] != null) {
                if (players[i].isPlaying()) {
                    final int priority = players[i].priority();
                    final int group2;
                    // Picks the playing sound with the lowest priority that the new panel's
                    // capacity can override. A group 0 victim may be taken at equal priority. When
                    // only the newcomer is group 0, the victim's priority must be strictly lower.
                    if (((group2 = players[i].panel.group) == 0 && priority <= capacity && priority <= n3) || ((group2 != 0 && group == 0 && priority < capacity && priority < n3) || (group2 != 0 && group != 0 && priority <= capacity && priority < n3))) {
                        n2 = i;
                        n3 = priority;
                    }
                }
            }
        }
        if (n2 != -1) {
            final boolean shared = players[n2].panel.shared;
            final int kind = players[n2].panel.kind;
            final int group3 = players[n2].panel.group;
            final int variant = players[n2].variant;
            applyCommand(packCommand(4 + group3, kind, 0, 0));
            // A shared sound that loses its player to another group is queued to play again. This
            // is skipped when the queue already holds a type 7 command, a stop for its group, or a
            // play of the same kind, so it is not queued twice.
            if (shared && group3 != group) {
                boolean b = true;
                for (int j = 0; j < commandCount; ++j) {
                    final int n4 = (commandQueue[j] & 0xF0000000) >> 28;
                    final int n5 = (commandQueue[j] & 0xFC00000) >> 22;
                    if (n4 == 7 || (n4 == 4 + group3 && (n5 == -1 || n5 == kind)) || (n4 == 1 + group3 && n5 == kind)) {
                        b = false;
                        break;
                    }
                }
                if (b) {
                    enqueue(1 + group3, kind, variant, 0);
                }
            }
            return players[n2];
        }
        return null;
    }


    private static final void setLevel(final int n, final int n2) {
        if (defaultSpacing[n2] == n) {
            return;
        }
        final int n3 = defaultSpacing[n2];
        // Level 0 disables the group, and a non-zero level on a disabled group enables it; any
        // other change only marks the group dirty for this tick. The assignment below runs after
        // setEnabled, so the requested level overrides the one it restores.
        if (n == 0 && n3 != 0) {
            setEnabled(false, n2);
        } else if (n != 0 && n3 == 0) {
            setEnabled(true, n2);
        } else {
            dirty6[n2] = true;
        }
        defaultSpacing[n2] = n;
    }

    public static boolean isDirty(final int n) {
        return dirty6[n];
    }

    private static boolean[] enabledFlags = {false, true, false};
    private static int[] lastKeys = {-1, -1, -1};
    private static boolean audioLoaded;
    public static final void initAudio() {
        if (!audioLoaded) {
            Object class1 = null;
            try {
                class1 = ((Object)app).getClass().getResourceAsStream("/audio");
                final DataInputStream dataInputStream = new DataInputStream((InputStream)class1);
                // Layout of /audio: three skipped bytes and an entry count, then per entry a
                // presence flag and, when set, six bytes of settings ending in a parent index. i
                // tracks the stream position; 4 covers the header.
                dataInputStream.skipBytes(3);
                final int unsignedByte = dataInputStream.readUnsignedByte();
                int i = 4;
                for (int j = 0; j < unsignedByte; ++j) {
                    ++i;
                    if (dataInputStream.readBoolean()) {
                        final boolean boolean1 = dataInputStream.readBoolean();
                        final int unsignedByte2 = dataInputStream.readUnsignedByte();
                        final int unsignedByte3 = dataInputStream.readUnsignedByte();
                        final int unsignedByte4 = dataInputStream.readUnsignedByte();
                        final boolean boolean2 = dataInputStream.readBoolean();
                        final byte byte1 = dataInputStream.readByte();
                        i += 6;
                        int n3 = byte1;
                        if (byte1 == -1) {
                            n3 = j;
                        }
                        // offset is the position of the entry's length int. An entry with a parent
                        // reuses the parent's offset, so the parent must appear earlier in the
                        // file.
                        int offset = i;
                        if (n3 != j) {
                            offset = channels[n3].offset;
                        }
                        channels[j] = createSlot(j, unsignedByte2, unsignedByte3, unsignedByte4, boolean1, boolean2, n3, offset);
                        // Only entries that own their data (parent -1) carry a length and payload.
                        if (byte1 == -1) {
                            final int int1 = dataInputStream.readInt();
                            dataInputStream.skipBytes(int1);
                            i += 4 + int1;
                        }
                    }
                }
                dataInputStream.close();
                for (int k = 0; k < 1; ++k) {
                    players[k] = createTask();
                }
            }
            catch (Exception exception3) {
            }
            // A read failure is swallowed and audioLoaded still becomes true, so loading is not
            // retried.
            audioLoaded = true;
        }
    }
    public static void initAll() {
        initAudio();
    }

    public static final int countActiveSlots() {
        int n = 0;
        for (int i = 0; i < 4; ++i) {
            final boolean slotActive = isSlotActive(i);
            if (slotActive) {
                ++n;
            }
            if (!slotActive) {
                // An inactive slot drops its cached data and releases the player holding that
                // kind.
                cachedObjects[i] = null;
                for (int j = 0; j < 1; ++j) {
                    if (players[j] != null && players[j].panel != null && players[j].panel.kind == i) {
                        players[j].release();
                        players[j].panel = null;
                    }
                }
            }
        }
        return n;
    }

    public static DataInputStream input;
    public static int counter2;
    public static final void openResource() {
        if (input == null) {
            input = new DataInputStream(((Object)app).getClass().getResourceAsStream("/audio"));
            readPos = 0;
            counter2 = 0;
        }
    }

    private static final byte[] readSlotData(final Panel panel) {
        try {
            // skipBytes only moves forward, so slots must be read in increasing offset order from
            // the stream openResource opened. readPos then points past the payload, at offset + 4
            // + length. Any read error returns null.
            input.skipBytes(panel.offset - readPos);
            final byte[] array = new byte[input.readInt()];
            readFully(input, array, 0, array.length);
            readPos = panel.offset + 4 + array.length;
            return array;
        }
        catch (Exception exception) {
            return null;
        }
    }

    public static final Object getSlotData(final int n) {
        return readSlotData(channels[n]);
    }

    private static final boolean hasDependent(final int n) {
        for (int i = n + 1; i < 4; ++i) {
            if (isDependent(n, i)) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isDependent(final int n, final int n2) {
        return cachedObjects[n2] == null && channels[n2] != null && channels[n2].parent == n;
    }

    private static void setCached(final int n, final Object o) {
        cachedObjects[n] = o;
    }

    /**
     * Handles one slot per call so loading can be spread over frames. It returns true once all
     * four slots are processed and the reader is closed. openResource must run first.
     */
    public static final boolean advanceLoad2() {
        if (counter2 < 4) {
            final boolean slotActive = isSlotActive(counter2);
            boolean b;
            if (cachedObjects[counter2] == null && slotActive) {
                b = true;
            } else {
                b = false;
            }
            final boolean dependent = hasDependent(counter2);
            if (b || dependent) {
                Object slotData;
                // A slot not needed itself still supplies data to later slots that share it,
                // reusing its cached object when one exists.
                if (!b && (!dependent || cachedObjects[counter2] != null)) {
                    slotData = cachedObjects[counter2];
                } else {
                    slotData = getSlotData(counter2);
                }
                if (b) {
                    setCached(counter2, slotData);
                }
                if (dependent) {
                    for (int i = counter2 + 1; i < 4; ++i) {
                        if (isDependent(counter2, i)) {
                            setCached(i, slotData);
                        }
                    }
                }
            }
            // pairBuffer[1] counts loading progress, one step per active slot.
            if (slotActive) {
                final int[] pairBuffer = AppTHQswfb.pairBuffer;
                final int n = 1;
                ++pairBuffer[n];
            }
            ++counter2;
        }
        if (counter2 == 4) {
            closeReader();
            return true;
        }
        return false;
    }

    private static boolean isMuted;
    public static final void pauseAll() {
        isMuted = true;
        for (int i = 0; i < 1; ++i) {
            if (players[i] != null) {
                players[i].setPaused(true);
            }
        }
    }

    public static final void resumeAll() {
        isMuted = false;
        for (int i = 0; i < 1; ++i) {
            if (players[i] != null) {
                players[i].resume();
            }
        }
    }

    public static final void stopChannel(final int n) {
        // Only channels 1 and 2 track a current slot. Everything in the channel stops, and a
        // shared panel is queued to replay with the same variant.
        if (n != 1 && n != 2) {
            return;
        }
        final int n2 = lastKeys[n];
        if (n2 == -1) {
            return;
        }
        final Panel panel = channels[n2];
        if (panel == null) {
            return;
        }
        final Sound task = findActiveTask(n2);
        if (task == null) {
            return;
        }
        final int variant = task.variant;
        enqueue(4 + n, 63, 0, 0);
        if (panel.shared) {
            enqueue(1 + n, n2, variant, 0);
        }
    }
    private static boolean isSlotActive(final int n) {
        // A slot is active when its flags share a bit with activeMask.
        return channels[n] != null && (readUint8(7, n, 0) & AppTHQswfb.activeMask) != 0x0;
    }

    public static void closeReader() {
        if (input != null) {
            try {
                input.close();
            }
            catch (Exception ex) {}
            input = null;
        }
    }


    private static final Sound findActiveTask(final int n) {
        for (int i = 0; i < 1; ++i) {
            final Sound sound;
            if ((sound = players[i]) != null && sound.panel != null && sound.panel.kind == n && sound.isPlaying()) {
                return sound;
            }
        }
        return null;
    }

    private static final void setEnabled(final boolean b, final int n) {
        if (b == isEnabled(n)) {
            return;
        }
        enabledFlags[n] = b;
        // Enabling restores the level saved on disable, or 3 when none was saved.
        if (b) {
            if (fontSpacingB[n] != 0) {
                defaultSpacing[n] = fontSpacingB[n];
            } else {
                defaultSpacing[n] = 3;
            }
            if (n == 0) {
                return;
            }
            for (int i = 0; i < 1; ++i) {
                if (players[i] != null && players[i].panel != null && players[i].panel.group == n) {
                    players[i].resume();
                    dirty6[n] = true;
                }
            }
        } else {
            // Disabling saves the current level so a later enable can restore it.
            fontSpacingB[n] = defaultSpacing[n];
            defaultSpacing[n] = 0;
            if (n == 0) {
                // Group 0 has no pause path; disabling it queues a stop of every kind (slot 63)
                // instead.
                enqueue(4, 63, 0, 0);
                return;
            }
            for (int j = 0; j < 1; ++j) {
                if (players[j] != null && players[j].panel != null && players[j].panel.group == n) {
                    players[j].setPaused(false);
                    dirty6[n] = false;
                }
            }
        }
    }
    private static final boolean hasLevel(final int n) {
        return enabledFlags[n] && defaultSpacing[n] != 0;
    }

    public static final int getLevel(final int n) {
        return defaultSpacing[n];
    }

    public static boolean isAnyActive() {
        for (int i = 0; i < 1; ++i) {
            if (players[i] != null && players[i].isPlaying()) {
                return true;
            }
        }
        return false;
    }
    public static Sound createTask() {
        return new SimpleTask();
    }

    public static Panel createSlot(final int n, final int n2, final int n3, final int n4, final boolean b, final boolean b2, final int n5, final int n6) {
        return new Panel(n, n2, n3, n4, b, b2, n5, n6);
    }
    public static final String getName(final int n) {
        if (n < 0) {
            return null;
        }
        return stringTable[n];
    }

    public static final String getExtraName(final int n) {
        // Extra names start at index 11.
        return stringTable[11 + n];
    }

    public static final void loadOutfits() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(((Object)app).getClass().getResourceAsStream(new StringBuffer().append('/').append(getCurrentLanguage()).toString()));
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            final int unsignedShort = dataInputStream.readUnsignedShort();
            // The language file has three header bytes and an entry count, then an id, length and
            // text per entry. levelData3 stores the position of each length field; the first is 7,
            // so 0 means no entry.
            int i = 5;
            for (int j = 0; j < unsignedShort; ++j) {
                final int unsignedShort2 = dataInputStream.readUnsignedShort();
                i += 2;
                levelData3[unsignedShort2] = i;
                final int unsignedShort3 = dataInputStream.readUnsignedShort();
                dataInputStream.skipBytes(unsignedShort3);
                i += 2 + unsignedShort3;
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
        }
    }

    public static final int countNames() {
        int n = 0;
        for (int i = 0; i < 339; ++i) {
            if ((readUint8(5, i, 0) & activeMask) != 0x0) {
                // Counts active strings still to be read; inactive ones are dropped from
                // stringTable.
                if (stringTable[i] == null && levelData3[i] != 0) {
                    ++n;
                }
            }
            else {
                stringTable[i] = null;
            }
        }
        return n;
    }

    /**
     * This shares input, readPos and counter2 with the audio loader, so the two loads cannot
     * overlap. counter2 starts at -1 so advanceCursor lands on the first loadable string.
     */
    public static final void clearOutfits() {
        if (input == null) {
            input = new DataInputStream(((Object)app).getClass().getResourceAsStream(new StringBuffer().append('/').append(getCurrentLanguage()).toString()));
            readPos = 0;
            counter2 = -1;
            advanceCursor();
        }
    }

    public static final boolean isRendering() {
        boolean b = false;
        // Reads at most one missing string per call and skips loaded ones; returns true and closes
        // the stream once all 339 entries are passed.
        while (counter2 < 339 && !b) {
            try {
                input.skipBytes(levelData3[counter2] - readPos);
                final int unsignedShort = input.readUnsignedShort();
                if (stringTable[counter2] == null) {
                    stringTable[counter2] = input.readUTF();
                    final int[] pairBuffer = AppTHQswfb.pairBuffer;
                    final int n = 1;
                    ++pairBuffer[n];
                    b = true;
                }
                else {
                    input.skipBytes(unsignedShort);
                }
                readPos = levelData3[counter2] + 2 + unsignedShort;
                advanceCursor();
            }
            catch (Exception ex) {}
        }
        if (counter2 == 339) {
            try {
                input.close();
            }
            catch (Exception ex2) {}
            input = null;
            return true;
        }
        return false;
    }

    public static final void buildReport() {
        // Calling this with a report present clears it.
        if (report != null) {
            report = null;
            printLine(true);
            return;
        }
        final int activeMask = AppTHQswfb.activeMask;
        // Loads every string with activeMask set to -1 for checking. The mask is then restored,
        // and countNames drops the extra strings.
        AppTHQswfb.activeMask = -1;
        countNames();
        clearOutfits();
        while (!isRendering()) {}
        final StringBuffer sb = new StringBuffer();
        try {
            final DataInputStream dataInputStream = new DataInputStream(((Object)app).getClass().getResourceAsStream("/$check"));
            // Each /$check record is an id (-1 ends the list), two shorts, two bytes and a mode
            // byte, where 1 and 2 select different checks. Failures are listed as "id:code" joined
            // by ", ".
            short i = dataInputStream.readShort();
            while (i != -1) {
                final int unsignedShort = dataInputStream.readUnsignedShort();
                final int n = dataInputStream.readUnsignedShort();
                final int unsignedByte = dataInputStream.readUnsignedByte();
                final int unsignedByte2 = dataInputStream.readUnsignedByte();
                final byte byte1;
                final boolean b = (byte1 = dataInputStream.readByte()) == 1;
                final String name;
                if ((name = getName(i)) != null) {
                    final int checkResult;
                    if ((checkResult = checkResult(name, unsignedShort, n, unsignedByte2, unsignedByte, b, byte1 == 2)) != 0) {
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        sb.append(i);
                        sb.append(':');
                        sb.append(checkResult);
                    }
                }
                i = dataInputStream.readShort();
            }
            dataInputStream.close();
            System.gc();
            try {
                Thread.sleep(50L);
            }
            catch (Exception ex) {}
        }
        catch (Exception ex2) {}
        AppTHQswfb.activeMask = activeMask;
        countNames();
        clearOutfits();
        while (!isRendering()) {}
        report = sb.toString();
    }

    public static final void drawReport(final Graphics graphics, final int n, final int n2) {
        if (report != null) {
            // A non-empty report is drawn in white on a full red box. An empty one, meaning every
            // check passed, shows a green box of half height. Null draws nothing.
            if (report.length() > 0) {
                graphics.setColor(16711680);
                drawBox(graphics, 0, 0, n, n2);
                graphics.setColor(16777215);
                final int length = report.length();
                final Font font = graphics.getFont();
                int i = 0;
                int n3 = 0;
                final int height = font.getHeight();
                while (i < length) {
                    final int measureLine = measureLine(font, n, report, i);
                    graphics.drawSubstring(report, i, measureLine, 0, n3 * height, 0);
                    i += measureLine;
                    ++n3;
                }
                return;
            }
            graphics.setColor(65280);
            drawBox(graphics, 0, 0, n, n2 >> 1);
        }
    }

    /**
     * Returns how many chars from n2 fit in width n, breaking after a space. With no space left,
     * or a first word too wide, it returns the whole rest. The result is at least 1, so drawReport
     * always advances. Example: in "ab cd ef" where "ab cd" fits but the whole does not, it
     * returns 6 ("ab cd ").
     */
    private static int measureLine(final Font font, final int n, final String s, final int n2) {
        int n3 = s.length() - n2;
        int n4 = s.indexOf(32, n2);
        if (n4 < 0) {
            return n3;
        }
        while (font.substringWidth(s, n2, n4 - n2) < n && n4 < s.length()) {
            n3 = n4 - n2 + 1;
            n4 = s.indexOf(32, n4 + 1);
            if (n4 < 0) {
                n4 = s.length();
                if (font.substringWidth(s, n2, n4 - n2) < n) {
                    return s.length() - n2;
                }
            }
        }
        return n3;
    }

    private static void advanceCursor() {
        ++counter2;
        // Skips strings outside activeMask and ids with no index entry.
        while (counter2 < 339 && ((readUint8(5, counter2, 0) & activeMask) == 0x0 || levelData3[counter2] == 0)) {
            ++counter2;
        }
    }

    /**
     * Returns 0 when the text passes, and initialScreen (1) when a measured width or height
     * exceeds its limit. It returns midLevel (2) when either font has flag 1 and matches its
     * pattern, and maxLevel (3) when wrapping breaks inside a word.
     */
    private static final int checkResult(final String s, final int n, final int n2, final int n4, final int n3, final boolean b, final boolean b2) {
        final int fontFlag = fontFlag(n3);
        boolean b3 = false;
        if (fontFlag == 1 && matchesPattern(s, n3)) {
            b3 = true;
        }
        if (!b3) {
            final int fontFlag2 = fontFlag(n4);
            boolean b4 = false;
            if (fontFlag2 == 1 && matchesPattern(s, n4)) {
                b4 = true;
            }
            if (!b4) {
                final int fontDescent = fontDescent(n3);
                if (b) {
                    if (matchWords(s, n, n4, n3)) {
                        final int measureWrappedText;
                        if ((measureWrappedText = measureWrappedText(n, n2, s, n4, n3)) > n2) {
                            return initialScreen;
                        }
                        return 0;
                    }
                    else {
                        return maxLevel;
                    }
                }
                else {
                    if (b2) {
                        if (matchWords(s, n, n4, n3)) {
                            if (fontDescent > n2) {
                                return initialScreen;
                            }
                            return 0;
                        }
                        else {
                            return maxLevel;
                        }
                    }
                    else {
                        int ascent = fontDescent;
                        if (fontFlag(n3) == 1) {
                            ascent = fontAscent2(n3);
                        }
                        int textWidth;
                        // A limit of 0 is not checked here.
                        if ((textWidth = textWidth(n3, s)) > n && n > 0 || ascent > n2 && n2 > 0) {
                            return initialScreen;
                        }
                        return 0;
                    }
                }
            }
        }
        return midLevel;
    }

    /**
     * True when every wrap break falls just after a space, '-', '_' or '|'. Empty text counts as
     * true.
     */
    private static final boolean matchWords(final String s, final int n, final int n2, final int n3) {
        boolean b = true;
        final int length;
        if ((length = s.length()) == 0) {
            return true;
        }
        int n4 = 0;
        int n6;
        int n5 = n6 = -1;
        while (n4 < length && (n5 = fitChars(n6 = nextBreak(n6, s, n4, n2, n3), n, s, n4)) != 0 && (n4 += n5) < length) {
            final char char1;
            if ((char1 = s.charAt(n4 - 1)) != ' ' && char1 != '-' && char1 != '_' && char1 != '|') {
                b = false;
                break;
            }
        }
        return b;
    }

    public static final String unescapeUnicode(String s) {
        final StringBuffer sb = new StringBuffer();
        if (s != null) {
            int n = s.indexOf("\\u");
            int n2 = -2;
            final int n3 = s.length();
            for (; n < n3 && n >= 0; n = s.indexOf("\\u", n + 1)) {
                if (n > 0) {
                    sb.append(s.substring((n2 < 0) ? 0 : (n2 + 6), n));
                }
                sb.append(parseHexChar(s.substring(n + 2, n + 6)));
                n2 = n;
            }
            if (n2 >= 0) {
                sb.append(s.substring(n2 + 6));
            }
            else if (n2 == -2) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static final String parseHexChar(final String s) {
        // Short.parseShort accepts at most 7FFF, so higher escapes throw NumberFormatException.
        return String.valueOf((char)Short.parseShort(s.trim(), 16));
    }

    public static final int scaleTime(final int n) {
        // Multiplies by 2880/4096 (0.703125) in long to avoid int overflow; 1000 becomes 703.
        return (int)(n * 2880L >> 12);
    }
}

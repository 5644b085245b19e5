import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCore extends MIDlet implements Runnable {
    public static int score;

    public static GameCore app;

    public static Graphics graphics;

    public static int level;

    public static int tick;

    private static boolean isLoading;

    public static final String[] stringTable = new String[339];

    public static int counter2;

    public static int[] valueTable;

    private static byte[][] frameMeta;

    private static long startTime;

    private static long lastTime;

    public static int[][] layoutTable;

    public static int[] indexTable;

    private static char lastChar;

    private static int byteCount;

    public static int keySequenceLength;

    public static int extraScore;

    public static int tickCount;

    private static Thread[] threads;

    private static long pauseTime;

    private static byte[][] frameData;

    private static int[] hashTable;

    private static final Timer cache;

    private static int bonus2;

    private static int[] offsets;

    private static int[] speeds;

    private static int baseCount;

    private static int hitY;

    private static int maxTime;

    private static int dirty5;

    private static int[] markTable;

    public static int cameraX;

    public static int cameraY;

    public static final int cellWidth2;

    public static final int cellHeight2;

    public static final int boardLeft;

    public static final int layoutMargin;

    public static final int layoutGap;

    public static final int cellH;

    public static final int boardTop;

    public static final StringBuffer textBuffer;

    public static final StringBuffer hintBuffer;

    public static boolean advancing;

    public static byte flagByteA;

    public static byte flagByteB;

    public static Unit playerActor;

    public static int[] keyQueue;

    public static int counter;

    public static Unit targetActor;

    public static int hasPlayer;

    public static int frame;

    public static long flagBits;

    private static int packedCount;

    public static byte playMode;

    public static String[] labels;

    public static int coinCount;

    public static int keyCount;

    public static final int maxCoins;

    public static boolean isPaused;

    public static boolean downHeld;

    public static boolean pauseKey;

    public static boolean hasTimer;

    public static boolean isActive;

    public static short[] shortTable;

    public static int ammo;

    public static int ammoTotal;

    public static int coins;

    public static byte[] levelBytes;

    public static final byte[] stageBytes;

    public static byte[] spawnBytes;

    public static byte[] accelBytes;

    public static byte[] dropBytes;

    public static byte[] levelData2;

    public static final byte[] bestScores;

    public static final byte[] advanceTable;

    public static final byte[] stageFlags;

    public static int[] stageScores;

    public static byte[] tileBytes;

    public static byte[] mapBytes;

    public static byte[] itemBytes;

    public static final byte[] layoutBytes;

    public static int coins2;

    public static int menuDepth;

    public static int[] menuStack;

    public static long[] timeStamps;

    public static int[] itemsX;

    public static int[] itemsY;

    public static int[] itemTypes;

    public static int menuIndex;

    public static int menuCount;

    public static final int menuMax;

    public static int scrollX;

    public static int scrollY;

    public static int[] scrollTable;

    public static boolean audioEnabled;

    public static int currentIndex, lastValid;

    public static int currentLevel;

    public static int pendingBonus;

    public static int maxScore;

    public static int bestBonus;

    public static int lastBonus;

    public static String titleText;

    public static int menuSelection;

    public static int stage;

    public static int bonusPoints;

    public static int cooldown;

    public static boolean stageReady;

    public static boolean ducking;

    public static boolean airborne;

    public static boolean hasFire;

    public static int animFrame;

    public static final Random rng;

    public static byte[] saveBuffer;

    public static Image backImage;

    public static Graphics backGraphics;

    public static boolean redrawPending;

    public static boolean bannerVisible;

    public static int[] bannerTable;

    public static boolean isLoaded;

    public static String statusText;

    public static boolean hasMessage;

    public static void initTables() {
        // The marks are cleared before the mask bytes are patched and before switching. Patched
        // rows are written up to index 7, so every frameData row needs 8 bytes.
        clearMarks();
        (frameData[2])[0] = -96;
        (frameData[2])[5] = 7;
        (frameData[4])[0] = -128;
        (frameData[6])[0] = -128;
        (frameData[8])[0] = -128;
        (frameData[9])[7] = 12;
        (frameData[12])[0] = 32;
        (frameData[12])[1] = 4;
        (frameData[12])[2] = -128;
        (frameData[12])[3] = -35;
        (frameData[12])[4] = -128;
        (frameData[12])[5] = -120;
        (frameData[13])[0] = 12;
        (frameData[15])[0] = -96;
        (frameData[15])[4] = 67;
        (frameData[15])[5] = 16;
        (frameData[17])[0] = -96;
        (frameData[18])[0] = 12;
        (frameData[20])[2] = 16;
        (frameData[21])[0] = 1;
        (frameData[21])[1] = 16;
        (frameData[23])[0] = 12;
        (frameData[26])[0] = 1;
        (frameData[26])[1] = 16;
        (frameData[27])[0] = -96;
        (frameData[27])[1] = 1;
        (frameData[27])[3] = 96;
        (frameData[27])[4] = 50;
        (frameData[28])[0] = 12;
        (frameData[31])[0] = 64;
        (frameData[31])[1] = 64;
        (frameData[34])[0] = 1;
        (frameData[35])[0] = 1;
        (frameData[36])[0] = 64;
        (frameData[36])[1] = -128;
        (frameData[38])[0] = 1;
        (frameData[40])[0] = 1;
        (frameData[40])[1] = 16;
        (frameData[43])[0] = 1;
        (frameData[43])[1] = 16;
        (frameData[45])[0] = 1;
        (frameData[45])[1] = 16;
        (frameData[49])[0] = 1;
        (frameData[51])[0] = 12;
        (frameData[52])[0] = -128;
        (frameData[52])[2] = 2;
        (frameData[53])[0] = -128;
        (frameData[53])[2] = 2;
        (frameData[55])[0] = -96;
        (frameData[59])[0] = -96;
        (frameData[61])[0] = -128;
        (frameData[62])[0] = -96;
        (frameData[64])[0] = -128;
        (frameData[65])[1] = 4;
        (frameData[65])[2] = 8;
        (frameData[66])[0] = -96;
        (frameData[67])[0] = -96;
        (frameData[70])[0] = 1;
        (frameData[73])[2] = 32;
        (frameData[76])[2] = 32;
        (frameData[77])[2] = 32;
        (frameData[78])[2] = 32;
        (frameData[79])[0] = 1;
        (frameData[80])[0] = 1;
        (frameData[81])[1] = 4;
        (frameData[81])[2] = 4;
        (frameData[83])[0] = 1;
        (frameData[84])[1] = 4;
        (frameData[86])[0] = 1;
        switchTo(58, false);
    }

    // Registers every tile flagged in the current frame's 64-bit mask whose condition holds.
    private static final void refreshMarks() {
        // The current frame's row is read as 8 mask bytes. Bit x of byte i stands for tile i*8+x,
        // so bit 3 of byte 2 is tile 19. Rows must therefore hold at least 8 bytes.
        byte[] v = frameData[bonus2];
        for (int i = 0; i < 8; i++) {
            int m = v[i];
            int base = (i << 3);
            for (int x = 0; x < 8; x++) {
                if ((m & 1 << x) != 0 &&
                        checkCondition(getCellValue(base) & 255)) {
                    addTile(base);
                }
                base++;
            }
        }
        int jk;
        // A positive entry for this frame is pulled back to the last valid index of the list that
        // was just rebuilt. Zero and negative entries are left alone.
        if ((jk = hashTable[bonus2]) > 0 && jk > baseCount - 1) {
            hashTable[bonus2] = baseCount - 1;
        }
        dirty5 = -128;
        updateActiveHandler();
    }

    public static final void addTile(int tile) {
        int t;
        // Tiles whose type value is 2 are appended to the shared list, and several can be held at
        // once. Any other type owns the single slot offsets[t], so a later tile of the same type
        // replaces an earlier one.
        if ((t = getDbValue(1, tile, 0)) == 2) {
            speeds[baseCount++] = tile;
        } else {
            offsets[t] = tile;
        }
    }

    public static final void removeTile(int tile) {
        // -128 is the empty-slot marker written by clearMarks, so it is never looked up.
        if (tile == -128) {
            return;
        }
        int t;
        if ((t = getDbValue(1, tile, 0)) == 2) {
            for (int i = 0; i < baseCount; i++) {
                if (speeds[i] == tile) {
                    // Only the first matching entry is removed. The tail is shifted left by one,
                    // and baseCount keeps the live part of the list at the front.
                    System.arraycopy(speeds, i + 1, speeds, i,
                            speeds.length - (i + 1));
                    baseCount--;
                    break;
                }
            }
        } else {
            // Freeing the slot writes the same -128 marker that clearMarks uses.
            offsets[t] = -128;
        }
    }

    /**
     * This is true as soon as one flagged tile's condition and its marking disagree. The scan
     * stops at the first such tile.
     */
    private static final boolean hasChange() {
        int f = 0;
        byte[] v = frameData[bonus2];
        for (int i = 0; i < 8; i++) {
            int m = v[i];
            int base = (i << 3);
            for (int x = 0; x < 8; x++) {
                if ((m & 1 << x) != 0) {
                    if (checkCondition(getCellValue(base) & 255)) {
                        if (!isMarked(base)) {
                            f = 1;
                            break;
                        }
                    } else {
                        if (isMarked(base)) {
                            f = 1;
                            break;
                        }
                    }
                }
                base++;
            }
            if (f != 0) {
                break;
            }
        }
        return (f != 0);
    }

    private static final boolean isMarked(int tile) {
        int t;
        if ((t = getDbValue(1, tile, 0)) == 2) {
            int fnd = 0;
            for (int i = 0; i < baseCount; i++) {
                if (speeds[i] == tile) {
                    fnd = 1;
                    break;
                }
            }
            if (fnd == 0) {
                return true;
            }
        } else {
            if (offsets[t] == tile) {
                return true;
            }
        }
        return false;
    }

    private static final void updateTimer() {
        // The timer restarts before the clock is sampled, so hitY is taken after the restart.
        cache.restart();
        hitY = getClockValue();
        if (checkCondition(getCellValue(60) & 255)) {
            int bs;
            // The duration sits in the upper 16 bits of the value, read unsigned. A value of
            // 0x00050000 gives bs = 5 and maxTime = hitY + 5. Zero means no time limit. If cell
            // 60's condition fails, maxTime is left unchanged.
            if ((bs = getDbValue(0, bonus2, 1) >>> 16) > 0) {
                maxTime = hitY + bs;
            } else {
                maxTime = Integer.MAX_VALUE;
            }
        }
    }

    private static final void clearMarks() {
        // Resetting the count is enough for the list, because only the first baseCount entries of
        // speeds are ever read.
        baseCount = 0;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = -128;
        }
    }

    public static final void paintScene(final Graphics g) {
        if (airborne) {
            boolean jump;
            // The camera only creeps forward in play mode 0, once no units of type 2 or 3 remain,
            // and while the current index is 20.
            if (jump = playMode == 0 &&
                    Unit.typeCounts[2] + Unit.typeCounts[3] == 0 &&
                    getCurrentIndex() == 20) {
                cameraX++;
            }
            drawRow(g, 279);
        }
        // Everything up to the reverse translate is drawn in world coordinates. The two translate
        // calls must stay paired, or the HUD drawn after them is shifted.
        g.translate(-layoutMargin, -layoutGap);
        Entity act;
        for (act = Entity.head; act != null; act = act.next()) {
            drawUnit(g, (Unit) act);
        }
        for (act = Entity.head; act != null; act = act.next()) {
            if (act instanceof Unit) {
                drawEntity(g, act);
            }
        }
        if (Unit.infoTime != -1) {
            int a, b, ay, h, w;
            // The combo display lasts 1000 ms. After that, level and combo state are reset instead
            // of drawn.
            if ((a = (b = nowTicks()) - Unit.infoTime) > 1000) {
                Unit.resetLevel();
                Unit.resetCombo();
            } else {
                long p = ((Entity) playerActor).pos;
                int w2 = Entity.cellOf((int) (p >> 32));
                ay = Entity.cellOf((int) p) - playerActor.height;
                h = fontDescent(3);
                // Elapsed time is capped at 800 ms and mapped to a phase of 0 to 128. For example,
                // 400 ms gives (400<<7)/800 = 64.
                w = scaleSine((min(a, 800) << 7) / 800, h >> 1);
                ay += playerActor.labelHeight(1) - w;
                if (Unit.comboText != null) {
                    drawString(0, g, Unit.comboText, w2, ay, 3);
                    ay -= (fontDescent(0) * 10 >> 4);
                }
                // Stack the labels of all active combo bits above the player.
                for (int kk = 16; kk >= 1; kk--) {
                    if (Unit.hasComboBit(kk)) {
                        String s2 = getName(91 + (kk - 1));
                        int wi = textWidth(3, s2);
                        // Labels that would cross the 240-pixel-wide visible band are pinned to
                        // its left or right edge. Otherwise they are centred on the player.
                        if (w2 - (wi >> 1) < layoutMargin) {
                            drawLabel(g, layoutMargin, ay, s2, 6);
                        } else if (w2 + (wi >> 1) > 240 + layoutMargin) {
                            drawLabel(g, 240 - wi + layoutMargin, ay, s2, 6);
                        } else {
                            drawLabel(g, w2, ay, s2, 3);
                        }
                        // Each step up is 14/16 of the font height h.
                        ay -= (h * 14 >> 4);
                    }
                }
            }
        }

        g.translate(layoutMargin, layoutGap);

        if (airborne) {
            drawSprite(g, 61, getBannerX(), 296);
        }
        if (hasFire) {
            // The x position cycles every 480 frames over -85 to 394. The y position follows the
            // low 8 bits of the frame.
            drawSprite(g, 53, frame % 480 - 85,
                    scaleSine(frame & 0xff, 123));
        }
    }

    public static void initBuffers() {
        Entity.slotBytes = new byte[63];
    }

    public static final void setMessage(String text) {
        // textBuffer is shared by setMessage, formatScore, buildText and the help and about texts.
        // Each call overwrites it, so callers keep the returned String, not the buffer.
        textBuffer.setLength(0);
        if (text != null) {
            textBuffer.append(text);
        }
    }

    public static final String formatScore(int score) {
        textBuffer.setLength(0);
        textBuffer.append(getName(313));
        textBuffer.append(" ");
        textBuffer.append(score);
        return textBuffer.toString();
    }

    public static final String intToString(int n) {
        hintBuffer.setLength(0);
        hintBuffer.append(n);
        return hintBuffer.toString();
    }

    public static final String buildText(int resId, String p1, String p2,
                                         String p3, String p4) {
        textBuffer.setLength(0);
        textBuffer.append(getName(resId));
        // Placeholders 0 to 3 are filled in order, and a null argument leaves its placeholder as
        // it is.
        if (p1 != null) {
            replacePlaceholder(textBuffer, 0, p1);
        }
        if (p2 != null) {
            replacePlaceholder(textBuffer, 1, p2);
        }
        if (p3 != null) {
            replacePlaceholder(textBuffer, 2, p3);
        }
        if (p4 != null) {
            replacePlaceholder(textBuffer, 3, p4);
        }
        return textBuffer.toString();
    }

    public static int getInputMask(boolean keyOnly) {
        // Only one direction is reported, in the priority up, fire, down, left. getInputBits
        // instead combines all held keys with the same bits: up 1, left 2, fire 4, down 8.
        if (isUpHeld(keyOnly))
            return 1;
        if (isFireHeld(keyOnly)) {
            return 4;
        }
        if (isDownHeld(keyOnly)) {
            return 8;
        }
        if (isLeftHeld(keyOnly)) {
            return 2;
        }
        return 0;
    }

    public static int getInputBits(boolean any) {
        int f = 0;
        if (isUpHeld(any)) {
            f = 1;
        }
        if (isFireHeld(any)) {
            f |= 4;
        }
        if (isDownHeld(any)) {
            f |= 8;
        }
        if (isLeftHeld(any)) {
            f |= 2;
        }
        return f;
    }

    public static boolean isFireHeld(boolean any) {
        // Each direction accepts either a key code or a digit character code, where 48 to 57 are
        // '0' to '9'.
        return isKeyDown(6) || isHeldOnce(56);
    }

    public static boolean isUpHeld(boolean any) {
        return isKeyDown(1) || isHeldOnce(50);
    }

    public static boolean isDownHeld(boolean any) {
        return isKeyDown(2) || isHeldOnce(52);
    }

    public static boolean isLeftHeld(boolean any) {
        return isKeyDown(5) || isHeldOnce(54);
    }

    public static boolean isRightHeld() {
        return isKeyDown(8) || isHeldOnce(53);
    }

    public static final int getPressedKey() {
        // When several digits are down, the lowest of 1 to 9 wins, and 0 is checked last.
        if (isNumKey1())
            return '1';
        if (isNumKey2())
            return '2';
        if (isNumKey3())
            return '3';
        if (isNumKey4())
            return '4';
        if (isNumKey5())
            return '5';
        if (isNumKey6())
            return '6';
        if (isNumKey7())
            return '7';
        if (isNumKey8())
            return '8';
        if (isNumKey9())
            return '9';
        if (isNumKey0())
            return '0';
        return -1;
    }

    public static final boolean isNumKey0() {
        return isHeldOnce(48);
    }

    public static final boolean isNumKey1() {
        return isHeldOnce(49);
    }

    public static final boolean isNumKey2() {
        return isHeldOnce(50);
    }

    public static final boolean isNumKey3() {
        return isHeldOnce(51);
    }

    public static final boolean isNumKey4() {
        return isHeldOnce(52);
    }

    public static final boolean isNumKey5() {
        return isHeldOnce(53);
    }

    public static final boolean isNumKey6() {
        return isHeldOnce(54);
    }

    public static final boolean isNumKey7() {
        return isHeldOnce(55);
    }

    public static final boolean isNumKey8() {
        return isHeldOnce(56);
    }

    public static final boolean isNumKey9() {
        return isHeldOnce(57);
    }

    public static void resetLevel2() {
        playTone();
    }

    public static final void playTone() {
        queueCommand(1, 100, 0);
    }

    public static final void playToneLoop() {
        // Even stages queue command 3 and odd stages queue command 2.
        queueCommand(((stage & 1) == 0) ? 3 : 2, 100, 1000);
    }

    public static final void stopTone() {
        queueCommand(0, 100, 0);
    }

    public static final void readDemoMode() {
        String s;
        // A missing attribute means no demo mode. Surrounding spaces are ignored, but the value
        // must be exactly "TRUE" in upper case.
        advancing = ((s = ((MIDlet) app).getAppProperty("Demo-Mode")) != null &&
                "TRUE".equals(s.trim()));
    }

    public static boolean isDemoMode() {
        return advancing;
    }

    public static void showDialog() {
        scheduleFrame(3, 0);
    }

    public static boolean isDemoActive() {
        // Demo mode only counts from stage 1 onward.
        return advancing && stage >= 1;
    }

    public static void resetState() {
        showHelp2();
    }

    public final void refreshScreen() {
        clearAlert();
    }

    public final void refreshAll() {
        refreshScreen();
    }

    public static String getLevelName() {
        return app.getLevelNameText();
    }

    public static String getHelpText() {
        setMessage("");
        textBuffer.append("{c}");
        textBuffer.append(getName(335));
        textBuffer.append("|{c}");
        textBuffer.append(getName(337));
        return textBuffer.toString();
    }

    public static String getAboutText() {
        setMessage("{c}");
        textBuffer.append(getName(336));
        textBuffer.append("|{c}");
        textBuffer.append(getName(338));
        return textBuffer.toString();
    }

    public final void updateUi() {
        clearAlert();
    }

    public final void redrawUi() {
        clearAlert();
    }

    private static void clearAlert() {
        showAlert((String) null);
    }

    public static void setSoundOn() {
        setPaused(true);
        saveLevelState();
    }

    public static void setSoundOff() {
        setPaused(false);
        saveLevelState();
    }

    public static void toggleSound() {
        setPaused(!isAnyKeyHeld());
        markRedraw(false);
    }

    public static boolean hasStateChanged() {
        // flagByteA and flagByteB hold the values last written or loaded. After writeState, this
        // returns false until a key or the sequence length changes.
        return (flagByteA != getHeldKey() ||
                flagByteB != keySequenceLength);
    }

    public static final int writeState(byte[] data, int offset) {
        byte a = (byte) getHeldKey();
        // Two bytes are written, the held key and then the sequence length. The reading routine
        // consumes them in the same order.
        offset = writeByte(data, offset, a);
        flagByteA = a;
        offset = writeByte(data, offset, (byte) keySequenceLength);
        flagByteB = (byte) keySequenceLength;
        return offset;
    }

    public static final int readShortBE(byte[] data, int offset) {
        byte b = readByte(data, offset);
        offset++;
        queueOne(b);
        // This resyncs flagByteA after the queued key is applied, so a fresh load does not read as
        // changed.
        saveLevelState();
        b = readByte(data, offset);
        offset++;
        keySequenceLength = b;
        flagByteB = (byte) keySequenceLength;
        return offset;
    }

    public static final void resetSave() {
        saveLevelState();
        keySequenceLength = 0;
        flagByteB = (byte) keySequenceLength;
    }

    public static final void saveLevelState() {
        flagByteA = (byte) getHeldKey();
    }

    public static boolean isMultiPlayer() {
        return getLanguageCount() > 1;
    }

    public static int getBarCount() {
        return 3;
    }

    public static String getLabel(int index) {
        return getName(317 + index);
    }

    public static int getCount() {
        return getLanguageCount();
    }

    public static String getNameAt(int index) {
        return getLanguageNames()[index];
    }

    public static void reset() {
        requestRedraw();
    }

    public final void restoreGame() {
        setSlotValue(getSelectedIndex());
        refreshCache();
    }

    public final boolean isModified() {
        return getSlotValue() != getSelectedIndex();
    }

    // Adds a scaled offset to both 32-bit halves of a packed coordinate.
    public static final long addToLong(long value, int addend, int multiplier) {
        // Each 32-bit half of the packed value is shifted on its own. The low half is masked with
        // 0xffffffffL so a negative low value cannot sign-extend into the high half. The high half
        // gets the same addend advanced by 128.
        value = ((long) ((int) (value >> 32) + scaleSine(addend + 128, multiplier)) << 32) |
                ((int) value + scaleSine(addend, multiplier)) & 0xffffffffL;
        return value;
    }

    // Picks a set bit, starting the search at a random position.
    public static final int findBit(int bits, int maxBits) {
        // The search starts at a random offset and visits each of the low maxBits positions
        // exactly once. For example, with maxBits 4 and lst 2 the order is 1, 0, 3, 2. It returns
        // -1 when none of those bits is set.
        int lst = randomMod(maxBits);
        for (int i = maxBits - 1; i >= 0; i--) {
            int t;
            if ((bits & 1 << (t = (lst + i) % maxBits)) != 0) {
                return t;
            }
        }
        return -1;
    }

    public static final int readIntBE(byte[] data, int offset) {
        // The layout must match deserialize: 8 bytes of flags, two flag bytes, two index bytes,
        // then three 4-byte ints, 24 bytes in all before the row data. The indexes are stored as
        // single signed bytes, so only -128 to 127 survive a round trip.
        offset = writeLong(data, offset, flagBits);
        data[offset++] = (byte) (downHeld ? 1 : 0);
        data[offset++] = (byte) (audioEnabled ? 1 : 0);
        data[offset++] = (byte) currentIndex;
        data[offset++] = (byte) lastValid;
        offset = writeInt(data, offset, pendingBonus);
        offset = writeInt(data, offset, maxScore);
        offset = writeInt(data, offset, bestBonus);
        offset = readUint8(data, offset);
        return offset;
    }

    public static final int deserialize(final byte[] data, int offset) {
        flagBits = readLong(data, offset);
        offset += 8;
        downHeld = data[offset++] == 1;
        audioEnabled = data[offset++] == 1;
        currentIndex = data[offset++];
        lastValid = data[offset++];
        pendingBonus = readInt(data, offset);
        offset += 4;
        maxScore = readInt(data, offset);
        offset += 4;
        bestBonus = readInt(data, offset);
        offset += 4;
        // The bonus is applied only after all fixed fields are read, and before the row data.
        applyBonus(pendingBonus);
        offset = packRow(data, offset);
        return offset;
    }

    public static final void clearSave() {
        flagBits = 0L;
        downHeld = false;
        audioEnabled = false;
        currentIndex = 0;
        lastValid = 0;
        pendingBonus = 0;
        maxScore = 0;
        // Unlike the other fields, bestBonus starts at -1 rather than 0.
        bestBonus = -1;
        applyBonus(0);
        clearPacked();
    }

    public static final void createLayers() {
        playerActor = new Unit(0);
        targetActor = new Unit(8);
    }

    public static final void releaseLayers() {
        playerActor = null;
        targetActor = null;
        releaseImages(false);
    }

    public static final void releaseImages(boolean report) {
        // The back buffer references are dropped before the collection request, so the image can
        // actually be reclaimed.
        backImage = null;
        backGraphics = null;
        System.gc();
    }

    public static final void clearQueue() {
        // The queue has 5 slots, and -1 marks an empty one.
        for (int i = 4; i >= 0; i--) {
            keyQueue[i] = -1;
        }
        counter = 0;
    }

    public static final void pushQueue(int key) {
        keyQueue[counter] = key;
        counter++;
    }

    public static final int popQueue() {
        // Popping steps the counter back cyclically, so the most recent key comes out first. With
        // counter 0, slot 4 is read.
        counter = (5 + counter - 1) % 5;
        int key = keyQueue[counter];
        keyQueue[counter] = -1;
        return key;
    }

    public static final boolean isQueueEmpty() {
        // The slot just before counter decides emptiness. This matches the slot popQueue would
        // take next.
        int lastIndex = (5 + counter - 1) % 5;
        return keyQueue[lastIndex] == -1;
    }

    public static void updateSelection() {
        setCurrent(nextStageId());
        // hasPlayer is only updated for advance types 1 and 3, and is otherwise kept.
        if (bonusPoints == 1 ||
                bonusPoints == 3) {
            hasPlayer = cooldown;
        }
    }

    public static final void setCurrent(int id) {
        GameCore.stage = id;
        // The order matters, because bonusPoints is looked up from the cooldown just stored.
        GameCore.cooldown = bestScores[id];
        GameCore.bonusPoints = advanceTable[cooldown];

        updateFlags(id);
    }

    public static final void updateFlags(int id) {
        ducking = false;
        // Scanning downward leaves animFrame at the lowest matching index.
        for (int i = 6; i >= 0; i--) {
            if (accelBytes[i] == id) {
                ducking = true;
                animFrame = i;
            }
        }
        airborne = false;
        for (int i = 1; i >= 0; i--) {
            if (levelData2[i] == id) {
                airborne = true;
            }
        }
        hasFire = false;
        for (int i = 2; i >= 0; i--) {
            if (dropBytes[i] == id) {
                hasFire = true;
            }
        }
    }

    public static void updateKey() {
        byte t = bestScores[currentLevel];
        byte u;
        if ((u = advanceTable[t]) == 1 ||
                u == 3) {
            hasPlayer = t;
        }
    }

    public static final void startLevel() {
        resetGame2();
        Unit.resetLevel();
        Unit.resetCombo();
        Unit.comboRun = 1;
        Unit.shotTime = 0;
        coinCount = 0;
        // keyCount is 6000 plus a random extra drawn with randomMod(2000).
        keyCount = 6000 + randomMod(2000);
        drawScript2(stage);
        // Stage 18 alone schedules an extra event before the game starts.
        if (stage == 18) {
            scheduleEvent(17, 15, -20, 0, 0);
        }
        startGame2();
    }
}

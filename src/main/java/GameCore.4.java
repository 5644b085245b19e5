import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCore extends MIDlet implements Runnable {
    public static int appState;
    public static Graphics graphics;
    public static int frameCount;
    public static int lastEvent;
    public static final String[] texts = new String[339];
    public static DataInputStream dataInput;
    public static int keyStates;
    private static boolean initialized;
    private static int layoutLeft;
    private static int layoutTop;
    private static int layoutRight;
    private static int layoutBottom;
    private static int textX;
    public static int[] randomSeeds;
    private static int textY;
    private static int textWidth;
    private static char lastChar;
    private static int textHeight;
    public static int level;
    public static int selectedItem;
    public static int menuIndex;
    public static int cellH;
    public static int cellDepth;
    private static int scrollPos;
    private static int scrollMax;
    private static int cursorPos;
    private static int cursorMax;
    private static int blinkTimer;
    private static int fadeLevel;
    private static int fadeStep;
    private static int menuTop;
    private static int menuHeight;
    private static int itemHeight;
    private static int itemCount;
    public static boolean soundOn2;
    public static long startTime;
    public static int hasPlayer;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static final byte[] codeTable;
    public static int viewHeight;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    private static int savedX;
    private static int savedY;
    private static int savedWidth;
    private static int savedHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static int statusValue;
    public static int armorLevel;
    public static final int slotLimit;
    public static boolean timerRunning;
    public static boolean timerPaused;
    public static byte[] scoreBuffer;
    public static final byte[] fontData;
    public static final byte[] levelSizeTable;
    private static int pendingSound;
    public static final byte[] bitPositions;
    public static final int[] colorTable;
    public static int[] keySequence;
    public static int keySequenceLength;
    public static int[] cellMarks;
    private static int starPhase;
    public static long[] starPositions;
    public static int[] starSpeeds;
    private static int lastStarTime;
    public static int[] bucketCounts;
    public static int[] bucketSizes;
    public static int historyHead;
    public static int frames;
    private static int animX;
    private static int animY;
    public static final int blockSize;
    public static int unlockMask;
    public static int levelIndex;
    public static final short[] pitchTable;
    public static int[] cellFlags;
    private static boolean cheatEnabled;
    public static short[] bonusTable;
    public static int lastValid;
    public static int prevIndex;
    public static int score;
    public static int currentLevel;
    public static boolean levelChanged;
    public static Image backImage;
    public static Graphics backGraphics;
    public static int bonus;
    public static int combo;
    public static int anim;
    public static int lastAnim;
    public static boolean clipPending;
    public static boolean pauseKey;
    private static boolean lockFlag;
    public static boolean advanceFlag;

    
    public final void syncBoard() {
        resetBoard();
        resetLevel2();
    }

    
    public final void syncBoardOnce() {
        resetBoard();
        resetLevel2();
    }

    
    /**
     * Cells are numbered 1..9 in a 3x3 grid. A pair that spans a full row, column or diagonal is
     * split into its two halves through the middle cell, so the flags always land on adjacent
     * pairs. Pair order does not matter.
     */
    public static final void markWall(int a, int b, int wall) {
        if (isSameEdge(1, 3, a, b)) {
            setWallFlag(1, 2, wall);
            setWallFlag(2, 3, wall);
        } else if (isSameEdge(4, 6, a, b)) {
            setWallFlag(4, 5, wall);
            setWallFlag(5, 6, wall);
        } else if (isSameEdge(7, 9, a, b)) {
            setWallFlag(7, 8, wall);
            setWallFlag(8, 9, wall);
        } else if (isSameEdge(1, 7, a, b)) {
            setWallFlag(1, 4, wall);
            setWallFlag(4, 7, wall);
        } else if (isSameEdge(2, 8, a, b)) {
            setWallFlag(2, 5, wall);
            setWallFlag(5, 8, wall);
        } else if (isSameEdge(3, 9, a, b)) {
            setWallFlag(3, 6, wall);
            setWallFlag(6, 9, wall);
        } else if (isSameEdge(1, 9, a, b)) {
            setWallFlag(1, 5, wall);
            setWallFlag(5, 9, wall);
        } else if (isSameEdge(3, 7, a, b)) {
            setWallFlag(3, 5, wall);
            setWallFlag(5, 7, wall);
        } else {
            setWallFlag(a, b, wall);
        }
    }

    // Marks both directions of the 10x10 adjacency matrix.
    private static final void setWallFlag(int a, int b, int wall) {
        // a and b must be 0..9, and cellMarks needs at least 100 entries. The flags are ORed in,
        // so they accumulate and are never cleared here.
        cellMarks[b + (a * 10)] |= wall;
        cellMarks[(b * 10) + a] |= wall;
    }

    private static final boolean isSameEdge(int a, int b, int c, int d) {
        if ((a == c && b == d) || (a == d && b == c)) {
            return true;
        }
        return false;
    }

    private static final void clearRowCounts() {
        for (int i = 0; i < 10; i++) {
            keySequence[i] = 0;
        }
        keySequenceLength = 0;
    }

    // Each star packs x in the high word and y in the low word.
    public static final void initStars() {
        starPositions = new long[40];
        starSpeeds = new int[40];
        for (int i = 39; i >= 0; i--) {
            // & binds tighter than |, so only the low word is masked. Masking keeps a
            // sign-extended y from overwriting x.
            starPositions[i] = (long) randomMod(240) << 32 | randomMod(320) & 4294967295L;
            starSpeeds[i] = randomMod(8);
        }
    }

    public static final void updateStars() {
        int now = getClockValue();
        if (now - lastStarTime > 120) {
            int idx = randomMod(40);
            // & 7 cycles the value 0..7 back to 0. The value is used as the sprite frame in
            // drawStars.
            starSpeeds[idx] = (starSpeeds[idx] + 1) & 7;
            markRedraw(true);
            lastStarTime = now;
        }
    }

    public static final void drawStars(int phase) {
        int offset;
        if (phase == 1) {
            int span = getTimeSpan();
            offset = 120 + scaleSine(128 + ((getElapsedTime() << 8) / span), 120);
        } else if (phase == 0) {
            offset = 240;
        } else {
            offset = 0;
        }
        for (int i = 39; i >= 0; i--) {
            // y wraps at 320. Example: y 300 with offset 240 gives 540 % 320 = 220.
            drawSpriteAt(graphics, 13, (int) (starPositions[i] >> 32), ((int) starPositions[i] + offset) % 320, starSpeeds[i]);
        }
    }

    public static void resetHistory() {
        // -1 marks an empty entry. bucketCounts has 9 cells and bucketSizes has 10 ring slots.
        for (int i = 8; i >= 0; i--) {
            bucketCounts[i] = -1;
        }
        for (int i = 9; i >= 0; i--) {
            bucketSizes[i] = -1;
        }
        historyHead = 0;
        frames = 0;
    }

    public static final void pushHistory(int a, int b) {
        // bucketSizes is a ring of the last 10 visited cells. frames keeps one bit per visited
        // cell, so a must be 0..8, and bucketCounts[a] stores b.
        bucketSizes[historyHead] = a;
        frames |= 1 << a;
        historyHead = (historyHead + 1) % 10;
        bucketCounts[a] = b;
    }

    public static final void resetState2() {
        resetHistory();
    }

    public static final void drawScene(Graphics g, int now, int x, int y, boolean flag) {
        // clipPending overrides pauseKey for this call. Both flags are cleared at the end, so
        // either one lasts a single frame.
        if (clipPending) {
            pauseKey = false;
        }
        g.translate(x, y);
        if (!pauseKey) {
            int flash = 0;
            if (Unit.hitTime != -1) {
                // The hit flash lasts 100 time units. After that, hitTime is reset to -1 so the
                // check stops.
                if (now - Unit.hitTime < 100) {
                    flash = 1;
                } else {
                    Unit.hitTime = -1;
                }
            }
            if (flash != 0) {
                drawFrame2(g, 87, 87, 0, 9900088);
                drawFrame2(g, 87, 87, 1, 10952776);
                drawFrame2(g, 87, 87, 2, 10952776);
            } else {
                drawFrame2(g, 87, 87, 0, 132920);
                drawFrame2(g, 87, 87, 1, 1251911);
                drawFrame2(g, 87, 87, 2, 2304601);
            }
            drawSpriteAt(g, 48, 43, 3, 0);
            drawSpriteAt(g, 49, 43, 84, 0);
            drawPendingMarks(g, now);
            for (int c = 2; c >= 0; c--) {
                for (int r = 2; r >= 0; r--) {
                    // Cells whose bit is clear in frames, meaning not yet visited, get the unlit
                    // mark.
                    if ((frames & 1 << ((r * 3) + c)) == 0) {
                        drawCellMark(g, 23 + (c * 20), 23 + (r * 20), false);
                    }
                }
            }
        }
        drawHistory(g);
        if (!pauseKey) {
            drawSpriteAt(g, 47, 0, 0, 0);
            drawSpriteAt(g, 47, 43, 0, 1);
            drawSpriteAt(g, 47, 43, 43, 2);
            drawSpriteAt(g, 47, 0, 43, 3);
            if (Unit.slotA > 0) {
                int sel = Unit.selectedLevel;
                int total = Unit.slotA;
                // Progress is on a 0..512 scale, the same scale drawProgressArc uses. Example: sel
                // 2 of 4 gives stepA 256, stepB 128 and delta 128, so lim = 300*128*2/512 = 150.
                // At off 75, pos = 128 + 64 = 192.
                int stepA = (sel << 9) / total;
                int stepB = (max(0, sel - 1) << 9) / total;
                int delta = stepA - stepB;
                int lim = max(1, (300 * delta) << 1 >> 9);
                int off = now - Unit.slotB;
                int pos = stepB + min(delta, (delta * off) / lim);
                // The queue advances only once the arc has reached its target and another 200 time
                // units have passed. max(1, ...) keeps lim from being zero in the division above.
                if (pos == stepA && off > lim + 200) {
                    Unit.advanceQueue();
                }
                drawProgressArc(g, pos, 87, 87);
            }
        }
        g.translate(-x, -y);
        if (flag && !pauseKey) {
            drawBanner(g);
        }
        clipPending = false;
        pauseKey = false;
    }

    public static final void drawPendingMarks(Graphics g, int now) {
        for (int c = 2; c >= 0; c--) {
            for (int r = 2; r >= 0; r--) {
                int bucket = bucketCounts[(r * 3) + c];
                int abs = bucket;
                // bucketCounts holds a time stamp, or -1 for empty. The sign is dropped before the
                // distance is taken.
                int dist = now - (bucket < 0 ? -abs : abs);
                if (bucket != -1 && dist < 2000) {
                    int x0 = 23 + (c * 20);
                    int y0 = 23 + (r * 20);
                    // Steps run from the cell toward the centre (43,43) in sevenths. Integer
                    // division truncates toward zero, so the x0 of 23 and 63 give steps of 2 and
                    // -2.
                    int dx = (43 - x0) / 7;
                    int dy = (43 - y0) / 7;
                    // While dist is under 666, the trail grows from the cell outward. After that,
                    // lo rises and the trail shrinks from the cell end. Nothing is drawn once dist
                    // reaches 2000.
                    int hi = dist > 666 ? 6 : clamp(scaleSine((dist << 8) / 1000, 8), 1, 6);
                    int lo = dist < 666 ? 0 : clamp(scaleSine(((dist - 666) << 7) / 1000, 8), 1, 6);
                    for (int k = hi - 1; k >= lo; k--) {
                        drawSpriteAt(g, 51, x0 + (k * dx), y0 + (k * dy), k);
                    }
                }
            }
        }
    }

    private static void drawCellMark(Graphics g, int x, int y, boolean flag) {
        drawSpriteAt(g, 50, x, y, flag ? 1 : 0);
    }

    private static void drawFrame2(Graphics g, int w, int h, int i, int color) {
        g.setColor(color);
        // Frame i is inset by 14 pixels per level, and the inner frames get randomMod(2) jitter.
        // Example: w 87 and i 1 give width 87 - 28 - 1 = 58.
        int inset = (i * 14) + (i != 0 ? randomMod(2) : 0);
        drawFrame(g, inset, inset, w - (inset << 1) - 1, h - (inset << 1) - 1);
    }

    public static final void drawHistory(Graphics g) {
        // While pauseKey is set, only the latest move is drawn, and it is drawn without jitter.
        if (pauseKey) {
            // Adding 10 before % 10 keeps the ring index non-negative when the head is 0.
            int head = (10 + historyHead - 1) % 10;
            int prev = (10 + head - 1) % 10;
            drawTransition(g, bucketSizes[head], bucketSizes[prev], 1, false);
            return;
        }
        int drawn = 0;
        int cur = (10 + historyHead - 1) % 10;
        int prevPos = (10 + cur - 1) % 10;
        int cell = bucketSizes[cur];
        int prevCell = bucketSizes[prevPos];
        // This walks back from the newest entry and stops at the first empty (-1) slot or after 9
        // steps. The newest segment gets the wider jitter (2).
        for (int step = 0; cell != -1 && step < 9; step++) {
            drawTransition(g, cell, prevCell, step == 0 ? 2 : 1, true);
            cell = bucketSizes[prevPos];
            prevCell = bucketSizes[(10 + prevPos - 1) % 10];
            prevPos = (10 + prevPos - 1) % 10;
        }
    }

    /**
     * Each of the four drawMoveAnim passes moves animX/animY 20% of the way toward cell1, plus
     * jitter, starting from cell2. The segments chain into one jagged path, and the lines after
     * the loop close the gap from the last point to cell1. Example without jitter, size 1, x from
     * 23 toward 63: -1 + (23*80 + 63*20)/100 = 30.
     */
    public static final void drawTransition(Graphics g, int cell1, int cell2, int step, boolean flag) {
        int offsetX1 = 0;
        int offsetY1 = 0;
        int col = cell1 % 3;
        int row = cell1 / 3;
        int x1 = 23 + (col * 20);
        int y1 = 23 + (row * 20);
        if (cell2 != -1) {
            int offsetX2 = 0;
            int offsetY2 = 0;
            int col2 = cell2 % 3;
            int row2 = cell2 / 3;
            int x2 = 23 + (col2 * 20);
            int y2 = 23 + (row2 * 20);
            boolean sameRow = y2 == y1;
            animX = x2;
            animY = y2;
            for (int k = 3; k >= 0; k--) {
                drawMoveAnim(g, animX, animY, x1, y1, sameRow, step, flag);
            }
            g.setColor(11206655);
            if (sameRow) {
                drawLine(g, animX, animY + 1, x1, y1 + 1);
            } else {
                drawLine(g, animX + 1, animY, x1 + 1, y1);
            }
            g.setColor(16777215);
            drawLine(g, animX, animY, x1, y1);
            drawCellMark(g, x2, y2, true);
        }
        drawCellMark(g, x1, y1, true);
    }

    /**
     * angle covers four quarters of 128 each. Finished quarters are drawn unclipped, and only the
     * quarter in progress is clipped. At exactly 128, 256 or 384, the next quarter is not drawn
     * yet.
     */
    public static final void drawProgressArc(Graphics g, int angle, int w, int h) {
        drawAll(g);
        int a = angle & 127;
        // This is the clip length inside the current quarter. Example: w 87, angle 192 gives a =
        // 64 and len = 64*43/256 = 10.
        int len = (a * (w >> 1)) >> 8;
        if (angle > 0) {
            if (angle < 128) {
                g.setClip(0, h - len, w, h);
            }
            drawSpriteAt(g, 46, 0, h >> 1, 3);
            if (angle > 128) {
                if (angle < 256) {
                    g.setClip(0, 0, len, h);
                }
                drawSpriteAt(g, 46, 0, 0, 0);
                if (angle > 256) {
                    if (angle < 384) {
                        g.setClip(0, 0, w, len);
                    }
                    drawSpriteAt(g, 46, w >> 1, 0, 1);
                    if (angle > 384) {
                        if (angle < 512) {
                            g.setClip(w - len, 0, w, h);
                        }
                        drawSpriteAt(g, 46, w >> 1, h >> 1, 2);
                    }
                }
            }
        }
        drawOverlay(g);
    }

    /**
     * The new point is 80% of (x1,y1) plus 20% of (x2,y2), shifted by randomMod(2*size) - size
     * when useRand is set, or by a fixed size/2 - size otherwise (size 2 gives -1). When vertical
     * is set, the shadow lines are offset by ±1 in y; otherwise by ±1 in x.
     */
    private static final void drawMoveAnim(Graphics g, int x1, int y1, int x2, int y2, boolean vertical, int size, boolean useRand) {
        int baseX = useRand ? randomMod(size << 1) : size >> 1;
        int baseY = useRand ? randomMod(size << 1) : size >> 1;
        animX = (baseX - size) + (((x1 * 80) + (x2 * 20)) / 100);
        animY = (baseY - size) + (((y1 * 80) + (y2 * 20)) / 100);
        g.setColor(35071);
        if (vertical) {
            drawLine(g, x1, y1 + 1, animX, animY + 1);
            drawLine(g, x1, y1 - 1, animX, animY - 1);
        } else {
            drawLine(g, x1 + 1, y1, animX + 1, animY);
            drawLine(g, x1 - 1, y1, animX - 1, animY);
        }
        g.setColor(16777215);
        drawLine(g, x1, y1, animX, animY);
    }

    public static final void drawCellIcon(Graphics g, int x, int y, int tier, boolean lit, boolean big) {
        int col;
        int edge = shadeColor(col = lit ? 16721664 : colorForLevel(tier), 3, 6);
        if (big) {
            col = shadeColor(edge, 30, 4);
            edge = shadeColor(edge, 12, 4);
        }
        // The edge colour is drawn at the four 1-pixel neighbours first, and the centre colour
        // last so it stays on top.
        drawSegments(g, x, y - 1, tier, edge);
        drawSegments(g, x + 1, y, tier, edge);
        drawSegments(g, x - 1, y, tier, edge);
        drawSegments(g, x, y + 1, tier, edge);
        drawSegments(g, x, y, tier, col);
    }

    public static final void drawSegments(Graphics g, int x, int y, int index, int color) {
        g.setColor(color);
        int bits = colorTable[index];
        int prev = -1;
        // Each nibble of colorTable[index] is a slot 1..9, read from the low end, and consecutive
        // slots are joined by lines. Entries must be non-negative, because >> keeps the sign bit
        // and a negative value would never reach zero.
        while (bits != 0) {
            int cur = bits & 15;
            if (prev != -1) {
                drawLine(g, x + (colOfSlot(cur) * blockSize), y + (rowOfSlot(cur) * blockSize), x + (colOfSlot(prev) * blockSize), y + (rowOfSlot(prev) * blockSize));
            }
            prev = cur;
            bits >>= 4;
        }
    }

    public static final int colorForLevel(int v) {
        if (v < bitPositions[3]) {
            return 11197951;
        }
        if (v < bitPositions[8]) {
            return 10092441;
        }
        return 16777215;
    }

    private static int rowOfSlot(int s) {
        // Maps slot 1..9 to a row of -1..1. Slot 1 gives -1, slot 5 gives 0 and slot 9 gives 1.
        return ((s - 1) / 3) - 1;
    }

    private static int colOfSlot(int s) {
        return ((s - 1) % 3) - 1;
    }

    
    public static void flashHint() {
        scheduleFrame(1 | unlockMask | 0x80, 128);
    }

    
    public static void advanceLevel() {
        setCurrent(getCurrentIndex());
        buildUnlockMask(currentLevel + 1);
    }

    
    public static void resetLevel3() {
        setCurrent(prevIndex);
        buildUnlockMask(prevIndex + 1);
    }

    
    public static boolean isReady() {
        if (isMusicOn() && isArmorActive()) {
            return true;
        }
        return false;
    }

    
    public static String getTitle() {
        return getLevelTitle();
    }

    
    public static String getSubtitle() {
        return getLevelTitle();
    }

    
    public static String getHelpText2() {
        return getLevelTitle();
    }

    
    public static void renderFrame() {
        renderMenu();
    }

    
    public static void renderHud() {
        renderMenu();
    }

    
    public static void renderPanel() {
        renderMenu();
    }

    
    public static void showMenu() {
        fillFrame(0);
    }

    
    public static final void renderMenu() {
        Graphics graphics = getScreenGraphics();
        if (isTransitioning()) {
            GameCore.graphics.setColor(0);
            boolean overlay = isOverlayActive();
            // Without the overlay, the bottom 18 rows are left uncleared.
            drawBox(GameCore.graphics, 0, 0, 240, 320 - (overlay ? 0 : 18));
        }
        setSpeed(2);
        int fieldA = levelField(levelIndex, 3);
        int fieldB = levelField(levelIndex, 4);
        if (anim != lastAnim || fieldA != combo || fieldB != bonus) {
            combo = fieldA;
            drawBackdrop(graphics, fieldB, -1, false, true);
            int idx = 20 + fieldA;
            int anchor = outfitAnchorY(idx);
            // Outfits anchored below row 154 are shifted by the overflow plus 5. Example: anchor
            // 170 gives off 21 and y 21 + 114 = 135.
            int off = anchor > 154 ? anchor - 154 + 5 : 0;
            graphics.translate(0, 40);
            drawSprite(graphics, idx, slotHeight(fieldA), off + 154 - 40);
            graphics.translate(0, -40);
        }
        Graphics screen = GameCore.graphics;
        Image back = GameCore.backImage;
        drawAll(screen);
        // Only the 154-row band starting at y 40 is copied from the back image.
        screen.setClip(0, 40, 240, 154);
        screen.drawImage(back, 0, 40, Graphics.TOP | Graphics.LEFT);
        drawOverlay(screen);
        drawPlate(3097126701236296L, 32933813521219589L, 32933431269130245L, 0, 0, false);
        if (advanceFlag) {
            refreshStatus();
            drawBarShort(300, getElapsedTime());
            markRedraw(true);
        } else {
            if (!isTransitioning()) {
                return;
            }
            refreshStatus();
        }
    }

    
    public static final int slotHeight(int i) {
        int h;
        if (i == 5) {
            h = 90;
        } else if (i == 1 || i == 3) {
            h = 5;
        } else {
            h = 95;
        }
        // The result is a percentage of 240: 90 gives 216, 5 gives 12 and 95 gives 228.
        return (h * 240) / 100;
    }

    
    public static final String getLevelTitle() {
        return getName(161 + levelIndex);
    }

    
    public static boolean hasNextLevel() {
        // 141 is the last level index.
        if (levelIndex == 141) {
            return false;
        }
        boolean ok = levelField(levelIndex + 1, 0) == 0;
        return ok;
    }

    
    public final boolean canContinue() {
        LevelInfo info;
        if ((info = findLayer()).isActive() && !isLocked() && !hasNextLevel()) {
            return true;
        }
        return false;
    }

    
    public static void nextLevel() {
        markRedraw(true);
        advanceFlag = false;
        levelIndex++;
    }

    
    public static boolean isSolved() {
        int val = levelField(levelIndex, 2);
        if (val == 0) {
            return true;
        }
        return false;
    }

    
    public static boolean hasPrevLevel() {
        if (isMuted()) {
            return false;
        }
        int idx = getCurrentIndex();
        int found = findLevel(idx + 1, 2);
        if (found != -1) {
            return true;
        }
        return false;
    }

    
    public static boolean hasNextAt() {
        int prev = prevIndex;
        int found = findLevel(prev + 1, 3);
        if (found != -1) {
            return true;
        }
        return false;
    }

    
    public static void queueNextLevel() {
        advanceFlag = true;
        levelIndex++;
    }

    
    public final void goPrevious() {
        enterLevel(getCurrentIndex(), (byte) -1);
    }

    
    public final void goNext() {
        enterLevel(getCurrentIndex(), (byte) 2);
    }

    
    public final void goCurrent() {
        enterLevel(prevIndex, (byte) 3);
    }

    private static void enterLevel(int slot, byte kind) {
        advanceFlag = true;
        // levelIndex becomes -1 when findLevel finds no match.
        levelIndex = findLevel(slot + 1, kind);
        playTone();
    }

    public static final int findLevel(int target, int need) {
        for (int idx = 0; idx < 142; idx++) {
            // Returns the first active level whose field 1 equals target. A need of -1 accepts any
            // field 2, and -1 is returned when nothing matches.
            if (levelField(idx, 0) == 1 && levelField(idx, 1) == target && (need == -1 || levelField(idx, 2) == need)) {
                return idx;
            }
        }
        return -1;
    }

    public static final void buildUnlockMask(int target) {
        int mask = 0;
        for (int idx = 0; idx < 142; idx++) {
            int kind;
            if ((kind = levelField(idx, 1)) == target) {
                int slotIndex = levelField(idx, 4);
                byte tier;
                // Sets bit 11 + tier for each level whose field 1 matches target. hasPlayer keeps
                // the last matching slot of tier 1 or 3, and is left unchanged if there is none.
                mask |= 2048 << (tier = levelSizeTable[slotIndex]) - 0;
                if (tier == 1 || tier == 3) {
                    hasPlayer = slotIndex;
                }
            }
        }
        unlockMask = mask;
    }

    public static final int levelField(int index, int column) {
        // Rows 0..106 come from table 8 and rows 107..141 from table 9, giving 142 levels in all.
        if (index < 107) {
            return getDbValue(8, index, column);
        }
        return getDbValue(9, index - 107, column);
    }

    
    public static final boolean isMusicOn() {
        return cheatEnabled;
    }

    
    public static final boolean isMuted() {
        if (!cheatEnabled) {
            return true;
        }
        return false;
    }

    
    public static void enableMusic() {
        cheatEnabled = true;
    }

    
    public static void disableMusic() {
        cheatEnabled = false;
    }

    
    public static String getRankLabel() {
        String s = getName(317 + level);
        Object extra1 = null;
        Object extra2 = null;
        Object extra3 = null;
        int v1, v2, v3;
        if (isMuted()) {
            int cur = GameCore.currentLevel;
            // While muted, the thresholds come from the current level's pitchTable row. Otherwise
            // the shared bonusTable is used.
            v1 = pitchTable[(cur * 3) + 0] * 1000;
            v2 = pitchTable[(cur * 3) + 1] * 1000;
            v3 = pitchTable[(cur * 3) + 2] * 1000;
        } else {
            v1 = bonusTable[0] * 1000;
            v2 = bonusTable[1] * 1000;
            v3 = bonusTable[2] * 1000;
        }
        return buildText(75, s, intToString(v1), intToString(v2), intToString(v3));
    }

    public static final byte tierOf(int levelNo, int value) {
        // Returns the highest tier, 2 down to 0, whose threshold times 1000 the value reaches, or
        // -1 if it reaches none. Callers add this to a text base, so -1 selects the entry just
        // before it.
        for (byte tier = 2; tier >= 0; tier--) {
            if (value >= pitchTable[(levelNo * 3) + tier] * 1000) {
                return tier;
            }
        }
        return -1;
    }

    public static final int packRow(byte[] bytes, int pos) {
        // Reads 19 ints of 4 bytes each, 76 bytes, from index 18 down to 0. writeInt in readUint8
        // uses the same order, so the two stay compatible.
        for (int idx = 18; idx >= 0; idx--) {
            cellFlags[idx] = readInt(bytes, pos);
            pos += 4;
        }
        return pos;
    }

    public static final int readUint8(byte[] bytes, int pos) {
        for (int idx = 18; idx >= 0; idx--) {
            pos = writeInt(bytes, pos, cellFlags[idx]);
        }
        return pos;
    }

    public static final void clearPacked() {
        for (int idx = 18; idx >= 0; idx--) {
            cellFlags[idx] = 0;
        }
    }

    
    public static boolean canReachSlot() {
        if (findSlotIndex2(cellDepth) > lastValid) {
            return true;
        }
        return false;
    }

    
    public static void resetHits() {
        cellDepth = 0;
    }

    
    public static int getSlotCount() {
        return 5;
    }

    
    public static int countOpenSlots() {
        byte start = fontData[cellH];
        int end;
        // Group 4 is the last one and ends at index 18. Every other group ends one before the next
        // group's start.
        if (cellH == 4) {
            end = 18;
        } else {
            end = fontData[cellH + 1] - 1;
        }
        byte last = resolveSlot(end, false);
        int count = 0;
        for (int idx = last; idx >= start; idx--) {
            if (codeTable[idx] != -1) {
                count++;
            }
        }
        return count;
    }

    
    public static String getStatusText(int index) {
        return getName(320 + index);
    }

    
    public static String getCodeName(int slot) {
        return formatScore(codeTable[findSlotIndex2(slot)] + 1);
    }

    public static final byte findSlotIndex2(int slot) {
        byte idx = fontData[cellH];
        // Slot 0 returns the group start itself. Each later slot skips -1 entries. slot must not
        // exceed the group's valid entries, because the loop has no bound of its own.
        while (slot > 0) {
            idx++;
            if (codeTable[idx] != -1) {
                slot--;
            }
        }
        return idx;
    }

    
    public static void showIntro() {
        drawDialog(1, getName(37), null);
    }

    
    public static void showResult() {
        drawDialog(2, getName(320 + cellH), getName(37));
        byte slotIdx;
        // A slot past lastValid shows the notice and draws no option row.
        if ((slotIdx = findSlotIndex2(cellDepth)) > lastValid) {
            showNotice(3);
            return;
        }
        byte tier = tierOf(slotIdx, cellFlags[slotIdx]);
        drawOption(3, cellFlags[slotIdx], tier, getName(314));
    }

    public static final void showNotice(int row) {
        if (isReadyToShow()) {
            drawLabelRow(row, 0, getName(315));
        }
    }

    
    public static void showHelp() {
        showMessage(-1, getName(80), true, true, false);
    }

    
    public static void showSoundToggle() {
        showText(soundOn2 ? getName(1) : getName(2));
    }

    
    public static void showQuit() {
        showMessage(-1, getName(84), true, false, false);
    }

    
    public static void showRankUp() {
        showMessage(17 + tierOf(currentLevel, score), getName(112), true, false, false);
    }

    
    public static String getRankNote() {
        // A score that equals the stored best picks text 70 with the score alone. Otherwise text
        // 69 also shows the best.
        int hit = score != 0 && cellFlags[currentLevel] == score ? 1 : 0;
        String bestText = null;
        if (hit == 0) {
            bestText = intToString(cellFlags[currentLevel]);
        }
        return buildText(hit != 0 ? 70 : 69, intToString(score), bestText, null, null);
    }

    
    public static String getRankName() {
        return getName(71 + tierOf(currentLevel, score));
    }

    public static final byte tierForValue(int value) {
        for (byte tier = 2; tier >= 0; tier--) {
            if (value >= bonusTable[tier] * 1000) {
                return tier;
            }
        }
        return -1;
    }

}

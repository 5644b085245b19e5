import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswfb extends MIDlet implements Runnable
{

    public static int frameDelay = 60;
    public static GameDisplay engine;
    public static Display display;
    public static byte dataBuffer[];
    public static int tick;
    public static AppTHQswfb app;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int tickCount;
    public static int translateY;
    // Stack of saved translation and clip states, six entries per push
    private static int fontTable2[] = new int[72];
    /**
     * Next free slot in fontTable2. It is 2 after resetStack, and each push adds 6 more. So the 72
     * slots hold the base size pair plus at most 11 nested pushes.
     */
    private static int frameSkip;
    private static final int commandQueue[] = new int[16];
    private static int commandCount;
    public static final Object cachedObjects[] = new Object[4];
    public static final Panel sprites[] = new Panel[4];
    public static final Sound players[] = new Sound[1];
    private static boolean enabledFlags[] = {
        false, true, false
    };
    private static boolean paused;
    private static boolean isMuted;
    private static int currentLevels[] = {
        0, 3, 0
    };
    private static int defaultLevels[] = {
        0, 3, 0
    };
    private static boolean dirty6[] = new boolean[3];
    private static int lastKeys[] = {
        -1, -1, -1
    };
    private static int initialScreen = 1;
    private static int midLevel = 2;
    private static int maxLevel = 3;
    public static final String stringTable[] = new String[339];
    private static final int levelData3[] = new int[339];
    private static String report;
    public static final int crcTable[] = new int[129];
    public static int pairBuffer[];
    public static final byte dataBlob[];
    public static DataInputStream dataStream;
    public static int activeMask;
    public static int counter2;
    public static int readPos;
    public static int flags[];
    private static boolean dirty;
    private static boolean loaded;
    private static boolean dirty2;
    private static boolean isLoaded;
    private static long lastFrameTime;
    private static boolean soundOn;
    private static boolean prepared;
    private static byte levelData[][];
    private static byte packedData[][];
    private static byte chunkData[][];
    private static byte blockData[][];
    private static Image images[];
    private static byte scratch[];
    private static int imageCount;
    private static boolean dirty3;
    private static int lastImageLength;
    private static boolean imageChained;
    private static byte animData[][];
    private static short frameMeta[][];
    private static byte fontData2[][];
    private static short shortTables[][];
    private static byte dataBuffers[][];
    private static byte byteTables[][];
    private static short offsetTables[][];
    private static Font fonts[];
    public static String title;
    public static int currentFont;
    private static int keyBuffer;
    private static long deadline;
    private static long startTime;
    private static long elapsedTime;
    private static long heldNegKeys;
    private static long heldKeys;
    private static long heldNegEdge;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    public static int dbTables[][];
    public static int bestScores[];
    private static int colIndex;
    private static String pendingName;
    private static int chapterIndex;
    private static String cachedText;
    private static final LevelInfo levelInfos[];
    private static short lineSpans[];
    private static char separator;
    private static int bitsPerRow;
    public static int level;
    public static int lives2;
    public static int cellW;
    public static int cellH;
    public static int cellDepth;
    private static Thread threads[];
    private static Image frameImages[];
    private static int frameIndex;
    private static int frameTotal;
    private static long frameStamp;
    public static int gameTime;
    /**
     * volatile because this counter is read and written from more than one thread.
     */
    public static volatile int frame2;
    private static boolean quitting;
    private static byte frameData[][];
    private static int hashTable[];
    private static final Timer cache;
    private static int bonus2;
    private static int lives;
    private static int offsets[];
    private static int speeds[];
    private static int baseCount;
    private static int hitY;
    private static int maxTime;
    private static int timerLimit;
    private static boolean hasTimer;
    private static boolean timerStarted;
    private static boolean timerStopped;
    private static LevelInfo currentInfo;
    private static int infoIndex;
    private static int infoCount;
    private static boolean refreshPending;
    private static boolean layoutPending;
    private static boolean resetPending;
    private static boolean syncPending;
    private static int dirty5;
    private static int colors[];
    public static int cameraX;
    public static int cameraY;
    public static final int buildNumber;
    public static final int cellWidth2;
    public static final int cellHeight2;
    public static final int boardLeft;
    public static final int layoutMargin;
    public static final int layoutGap;
    public static final int centerLeft;
    public static final int boardTop;
    public static final int centerTop;
    public static final int bufferSize;
    public static int offsetX;
    public static int cursorX;
    public static int columnCount;
    public static int lineGapB;
    public static int lineGapC;
    public static final StringBuffer textBuffer;
    public static final StringBuffer hintBuffer;
    public static boolean soundOn2;
    public static byte flagByteA;
    public static byte flagByteB;
    public static Unit hud;
    public static boolean audioReady;
    public static boolean focusFlag;
    public static boolean hasSound;
    public static int keyQueue[];
    public static int counter;
    public static Unit currentScene;
    public static int lastEvent;
    public static long eventTime;
    public static int hasPlayer;
    public static int playerLevel;
    public static int bgX;
    public static int bgY;
    public static byte glyphRows[][];
    public static int currentPage;
    public static int delays[];
    public static final int cellSizes[];
    public static final byte alphaTable[];
    public static final byte codeTable[];
    public static Timer clock;
    public static int frame;
    public static boolean enabled;
    public static boolean dirty7;
    public static int indexMap[];
    public static int colCount;
    public static int pendingAction;
    public static int altAction;
    public static long actionTime;
    public static int isTutorial;
    private static int fadeStep;
    private static int anchorX;
    private static int anchorY;
    private static int bottomPad;
    private static int fxVolume;
    private static int lastRow;
    private static int lastCol;
    private static int holdFrames;
    public static byte paddingA;
    public static int colorIndex;
    public static boolean hasTitle;
    public static boolean dying;
    public static int difficulty;
    public static int armorValue;
    public static int ammoValue;
    public static String labels[];
    public static Unit menus[];
    public static int highScore;
    public static int lastScore;
    public static byte difficulty2;
    public static int flashStart;
    public static String message;
    public static int coinCount;
    public static int keyCount;
    public static final int levelLimit;
    public static boolean isLoading;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static boolean jumpHeld;
    public static boolean soundEnabled;
    public static boolean rightHeld;
    public static boolean backHeld;
    public static boolean hasTimer2;
    public static short keyMap[];
    public static int bonusCount;
    public static int bonusIndex;
    public static int damage;
    public static short widthTable[];
    public static int cursorX2;
    public static int ammo;
    public static int coins;
    public static byte enemySpeeds[];
    public static byte angleBytes[];
    public static final byte fontData[];
    public static byte glyphData[];
    public static byte accelBytes[];
    public static byte fontData3[];
    public static byte dropBytes[];
    public static byte levelData2[];
    public static byte mapData[];
    public static byte ammoBytes[];
    public static int keyMap2[];
    public static final byte slotOrder[];
    public static final byte fontData4[];
    public static final byte iconData[];
    public static byte fontWidths[];
    public static final byte speedTable[];
    public static final byte costBytes[];
    public static final byte costTable[];
    public static int advanceTable[];
    public static byte hitBytes[];
    public static byte paletteAlt[];
    public static int bonusTable2[];
    public static byte bounceBytes[];
    private static int selected;
    public static final byte bitPositions[];
    public static final int colorTable[];
    public static int keySequence[];
    public static int sequenceLength;
    public static int sequenceIndex;
    public static int cellMarks[];
    private static int historyCount;
    public static long markTimes[];
    public static int historyValues[];
    private static int historyIndex;
    public static int bucketCounts[];
    public static int bucketSizes[];
    public static int bucketTotal;
    public static int bucketIndex;
    private static int bucketMin;
    private static int bucketMax;
    public static final int blockSize;
    public static int clipOffsetX;
    public static int clipOffsetY;
    public static final short pitchTable[];
    public static int cellFlags[];
    private static boolean wasAtLast;
    public static short bonusTable[];
    public static boolean advancePending;
    public static int itemIndex;
    public static int moveSpeed;
    public static int currentLevel;
    public static int actionA;
    public static int actionB;
    public static int actionC;
    public static int baseY;
    public static String helpText;
    public static int focusIndex2;
    public static int bonusPoints;
    public static int colorIndex2;
    public static int animFrame;
    public static boolean firstFrame;
    public static boolean ducking;
    public static boolean airborne;
    public static boolean hasFire;
    public static int animTick;
    public static int focusIndex;
    public static final Random rng;
    public static byte starSpeeds[];
    public static int focusRow;
    public static int focusCol;
    public static int focusDepth;
    public static int bonus;
    public static Image backImage;
    public static Graphics backGraphics;
    public static int combo;
    public static int anim;
    public static int lastAnim;
    public static int lastKey;
    public static boolean hudVisible;
    public static boolean clipPending;
    public static boolean pauseKey;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean inputLocked;
    public static int lastMenuId;
    public static int ammoCapacity;
    public static int starPositions[];
    public static int chargeLevel;
    public static int burstCount;
    public static int selectedIndex;
    public static int offsetAdjust;
    public static int enemyCount;
    public static int bulletCount;
    public static int bombCount;
    public static int cellY;
    public static int cellWidth;
    public static int cellHeight;
    public static int comboTimer;
    public static int comboCount;
    public static boolean bossActive;
    public static int bossX;
    public static int bossY;
    public static int bossSpeed;
    public static String fallbackText;
    public static String linkUrl;
    public static boolean hintShown;
    private static boolean bonusActive;
    public static int markerValue;
    public static String footerText;
    public static boolean advanceFlag;
    private static int pendingIndex;
    public static int pendingCount;
    public static final int objectPool[];
    public static boolean canSave;
    public static boolean canLoad;

    static 
    {
        // Rotation recurrence filling the table
        long sin = 0L;
        long cos = 0x1000000L;
        // A plain rotation step grows the vector by about step*step/2 per pass, roughly 7.5e-5
        // here. damping / 2^24 is that same fraction, so subtracting it keeps the amplitude near
        // 1.0.
        long damping = 1263L;
        long step = 205882L;
        for(int j = 0; j < 128; j++)
        {
            // The sin update must use cos from before this pass, not the value just changed.
            long prevCos = cos;
            cos -= (damping * cos >> 24) + (step * sin >> 24);
            sin += (step * prevCos >> 24) - (damping * sin >> 24);
            // Shifting right by 8 stores 16.16 fixed point, so the last entry lands near 65536.
            // Index 0 is never written and stays 0.
            crcTable[j + 1] = (int)(sin >> 8);
        }

        pairBuffer = new int[2];
        dataBlob = new byte[8989];
        soundOn = false;
        levelData = new byte[304][];
        dataBuffers = new byte[5][];
        fonts = new Font[5];
        currentFont = -1;
        keyBuffer = -1;
        char keyChars[] = {
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '*',
            '0', '#'
        };
        int keyCodes[] = {
            49, 50, 51, 52, 53, 54, 55, 56, 57, 42,
            48, 35
        };
        levelInfos = new LevelInfo[6];
        lineSpans = new short[20];
        threads = new Thread[4];
        frame2 = 0;
        frameData = new byte[87][8];
        hashTable = new int[87];
        cache = new Timer(null);
        bonus2 = 0;
        lives = -1;
        offsets = new int[6];
        speeds = new int[16];
        // maxTime starts at Integer.MAX_VALUE, so any real time compares below it.
        maxTime = 0x7fffffff;
        syncPending = false;
        dirty5 = -128;
        colors = new int[87];
        buildNumber = FixedMath.toFixed(240);
        cellWidth2 = FixedMath.toFixed(320);
        cellHeight2 = FixedMath.toScreen(917504);
        boardLeft = FixedMath.toScreen(1179648);
        // The layout margins are measured against a 120 by 160 half-screen.
        layoutMargin = cellHeight2 - 120;
        layoutGap = boardLeft - 160;
        centerLeft = 917504 - (buildNumber >> 1);
        // boardTop - centerLeft is always buildNumber, and bufferSize - centerTop is always
        // cellWidth2.
        boardTop = centerLeft + buildNumber;
        centerTop = 1179648 - (cellWidth2 >> 1);
        bufferSize = centerTop + cellWidth2;
        offsetX = 0;
        cursorX = 26;
        // With cursorX 26 these come to 4, 8 and 19: 78 >> 4, 130 >> 4 and 312 >> 4.
        columnCount = cursorX * 3 >> 4;
        lineGapB = cursorX * 5 >> 4;
        lineGapC = cursorX * 12 >> 4;
        textBuffer = new StringBuffer(1000);
        hintBuffer = new StringBuffer(1000);
        keyQueue = new int[5];
        currentPage = -1;
        cellSizes = (new int[] {
            2, 2, 2, 1, 0x7fffffff
        });
        alphaTable = (new byte[] {
            15, 10, 13, 16, 17
        });
        codeTable = new byte[19];
        clock = new Timer(createTimer());
        indexMap = new int[4];
        levelLimit = FixedMath.toFixed(2);
        enemySpeeds = new byte[63];
        angleBytes = new byte[68];
        fontData = (new byte[] {
            0, 3, 6, 12, 15
        });
        slotOrder = (new byte[] {
            9, 10, 11, 0, 1, 2, 6, 7, 8, 31,
            32, 33, 3, 4, 5, 12, 13, 14, 30
        });
        fontData4 = (new byte[] {
            1, 1, 1, 1, 1, 1, 3, 3, 3, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 2, 2, 2
        });
        iconData = (new byte[] {
            5, 6, 12
        });
        speedTable = (new byte[] {
            0, 1, 1, 2, 2, 2, 3, 3, 3, 4,
            4, 4, 5, 5, 5, 5, 5, 5, 5
        });
        costBytes = (new byte[] {
            30, 30, 35, 35, 35, 45, 45, 50, 50, 50,
            55, 55, 55, 60, 60, 65, 65, 70, 80
        });
        costTable = (new byte[] {
            8, 8, 8, 8, 7, 7, 7, 7, 6, 6,
            6, 5, 5, 5, 4, 4, 3, 3, 3
        });
        bitPositions = (new byte[] {
            0, 1, 2, 7, 9, 13, 18, 23, 28
        });
        colorTable = (new int[] {
            25, 55, 387, 5257, 79761, 1268084, 19306561, 40, 70, 919,
            1811, 889, 1139, 29011, 28985, 21143, 29465, 16743, 231235, 157762,
            202313, 235591, 227685, 3622179, 4352117, 2331975, 3698985, 4339332, 206742, 292902,
            29544, 29065, 23, 57, 19, 121
        });
        keySequence = new int[10];
        cellMarks = new int[100];
        historyCount = 0;
        bucketCounts = new int[9];
        bucketSizes = new int[10];
        blockSize = packPair(4, 4);
        pitchTable = (new short[] {
            30, 50, 55, 60, 70, 75, 30, 50, 55, 120,
            140, 145, 160, 180, 185, 100, 120, 125, 45, 65,
            70, 150, 200, 250, 140, 160, 165, 60, 80, 85,
            60, 80, 85, 30, 50, 55, 75, 95, 100, 50,
            70, 75, 45, 65, 70, 60, 80, 85, 40, 60,
            65, 35, 55, 60, 15, 23, 25
        });
        cellFlags = new int[19];
        actionC = -1;
        rng = new Random();
        lastMenuId = -1;
        starPositions = new int[3];
        bossSpeed = 8;
        // markerValue starts at Integer.MIN_VALUE.
        markerValue = 0x80000000;
        objectPool = (new int[] {
            34816, 69632, 139264, 278528
        });
        canSave = true;
        canLoad = true;
    }

    public static void dispatchAction(String s)
    {
        // Names other than the three listed do nothing here. The read and write dispatchers return
        // 0 for them.
        if (s.equals("swfbla"))
        {
            resetSettings();
            return;
        }
        if (s.equals("swfbgd"))
        {
            resetGameData();
            return;
        }
        if (s.equals("swfbgf"))
        {
            resetProgress();
        }
    }

    public static int dispatchRead(String s, byte data[], int offset)
    {
        if (s.equals("swfbla"))
        {
            return readSelectedIndex(data, offset);
        }
        if (s.equals("swfbgd"))
        {
            return readShortBE(data, offset);
        }
        if (s.equals("swfbgf"))
        {
            return deserialize(data, offset);
        } else
        {
            return 0;
        }
    }

    public static int dispatchWrite(String s, byte data[], int offset)
    {
        if (s.equals("swfbla"))
        {
            return writeSelectedIndex(data, offset);
        }
        if (s.equals("swfbgd"))
        {
            return writeState(data, offset);
        }
        if (s.equals("swfbgf"))
        {
            return readIntBE(data, offset);
        } else
        {
            return 0;
        }
    }

    public static void initAll()
    {
        initTables2();
        initBuffers();
        initKeyMap();
        initPalette();
        readDemoMode();
        loadGameLink();
        initLabels();
        initStars();
        initCosts();
    }

    public static final void initTables2()
    {
        bonusTable = (new short[] {
            140, 160, 175
        });
        fontWidths = (new byte[] {
            2, 3, 10
        });
        advanceTable = (new int[] {
            100, 50, 38, 100, -1, 60, 60
        });
        hitBytes = (new byte[] {
            60, 20, 20, 60, 0, 70, 70
        });
        paletteAlt = (new byte[] {
            15, 25, 8, 25, 0, 8, 30
        });
        bonusTable2 = (new int[] {
            12, 25, 30, 35, 40, 40, 0x7fffffff
        });
        bounceBytes = (new byte[] {
            5, 5, 6, 6, 7, 7, 7
        });
        starSpeeds = (new byte[] {
            -20, -40, -21, -44, -128, -128, -9, -38, -128, -128,
            -48, -34, -21, -42
        });
        accelBytes = (new byte[] {
            2, 5, 11, 14, 16, 17, 18
        });
        fontData3 = (new byte[] {
            103, 105, 107, 109, 111, 113, 115
        });
        mapData = (new byte[] {
            23, 23, 22, 23, 25, 22, 21
        });
        ammoBytes = (new byte[] {
            5, 5, -1, 6, -1, -1, 7
        });
        delays = (new int[] {
            10000, 10000, 15000, -1
        });
        dropBytes = (new byte[] {
            0, 1, 15
        });
        levelData2 = (new byte[] {
            0, 17
        });
        glyphData = (new byte[] {
            2, 2, 2, 1, 1, 1, 0, 0, 0, 0,
            0, 0, 1, 1, 1, 0, 0, 0, 0
        });
        keyQueue = new int[5];
        labels = new String[20];
        menus = new Unit[20];
        keyMap2 = (new int[] {
            -1, -1, -1, 113, -1, -1, -1, 114, -1, -1,
            -1, -1, -1, 115, -1, -1, 116, -1, 117
        });
    }

    public static final void attach(AppTHQswfb midlet)
    {
        app = midlet;
        display = Display.getDisplay(midlet);
        engine = new GameDisplay();
    }

    public static final void toggleBuffer()
    {
        // Each call flips the 2048-byte buffer between allocated and null. It stamps the time in
        // tick so renderDebug shows the new state.
        if(dataBuffer == null)
        {
            dataBuffer = new byte[0x800];
        } else
        {
            dataBuffer = null;
        }
        tick = getClockValue();
    }

    public static final long getClipRect()
    {
        int top;
        // Below 6 means only the base 240x320 pair is on the stack, so the whole screen is
        // returned.
        if((top = frameSkip) < 6)
        {
            return packRect(0, 0, 240, 320);
        } else
        {
            // Gives the newest push's x and y, which are relative to the frame below it, plus its
            // width and height.
            return packRect(fontTable2[top - 6], fontTable2[top - 5], fontTable2[top - 2], fontTable2[top - 1]);
        }
    }

    public static final void applyClip(long rect)
    {
        applyClipAt(rect, 0, 0);
    }

    public static final void applyClipAt(long rect, int dx, int dy)
    {
        // Fields come out in the order packRect put them in: x in the top 16 bits, then y, width,
        // height.
        int height = (int)rect & 0xffff;
        int width = (int)(rect >> 16) & 0xffff;
        // The rect is in absolute screen coordinates. Subtracting the accumulated offsets makes it
        // relative to the current frame. For example, after a push with dx 10, a rect at x 30 is
        // pushed at x 20.
        int y = ((int)(rect >> 32) & 0xffff) - translateY;
        int x;
        pushState((x = ((int)(rect >> 48) & 0xffff) - tickCount) + dx, y + dy, width, height, x, y);
    }

    public static final void setClip(int x, int y, int width, int height)
    {
        // The offset pushed equals the translation, so later absolute rects account for this
        // frame's origin.
        pushState(x, y, width, height, x, y);
    }

    public static final void popState()
    {
        // Skips the popped frame's own width and height. The size below it becomes current again.
        frameSkip -= 2;
        int dy = fontTable2[--frameSkip];
        int dx = fontTable2[--frameSkip];
        int ty = fontTable2[--frameSkip];
        int tx = fontTable2[--frameSkip];
        // These are the width and height of the frame underneath: the previous push, or the base
        // 240x320.
        int height = screenHeight = fontTable2[frameSkip - 1];
        int width = screenWidth = fontTable2[frameSkip - 2];
        // Undoes exactly the x and y translation made by the matching pushState.
        graphics.translate(-tx, -ty);
        setClipRect(graphics, 0, 0, width, height);
        tickCount -= dx;
        translateY -= dy;
    }

    public static final void fillFrame(int color)
    {
        graphics.setColor(color);
        drawBox(graphics, 0, 0, screenWidth, screenHeight);
    }

    public static final int drawText(int font, String s, int anchor)
    {
        // Null text draws nothing and returns 0.
        if(s == null)
        {
            return 0;
        }
        int x = 0;
        int y = 0;
        // Bit 8 puts x at the right edge and takes precedence over bit 1, which centers. Otherwise
        // x stays at the left edge.
        if((anchor & 8) != 0)
        {
            x += screenWidth;
        } else
        if((anchor & 1) != 0)
        {
            x += screenWidth >> 1;
        }
        // Bit 0x20 puts y at the bottom and bit 2 centers. Bit 0x40 moves down by the font ascent.
        // The first bit found wins.
        if((anchor & 0x20) != 0)
        {
            y += screenHeight;
        } else
        if((anchor & 2) != 0)
        {
            y += screenHeight >> 1;
        } else
        if((anchor & 0x40) != 0)
        {
            y += fontAscent(font);
        }
        return drawTextAt(font, s, x, y, anchor);
    }

    public static final long packRect(int x, int y, int width, int height)
    {
        // Each field must fit in 16 bits, and all must be non-negative. width must stay below
        // 0x8000, because width << 16 is done in int and then widened. Example: (0, 0, 240, 320)
        // gives 0xF00140.
        return (long)x << 48 | (long)y << 32 | width << 16 | height;
    }

    public static final int unpackY(long rect)
    {
        // Reads bits 16-31, which packRect fills with the width.
        return (int)(rect >> 16) & 0xffff;
    }

    public static final int unpackX(long rect)
    {
        // Reads the low 16 bits, which packRect fills with the height.
        return (int)rect & 0xffff;
    }

    public static void attachGraphics(Graphics g)
    {
        graphics = g;
        // Each frame starts from an empty stack at 240x320 with zero offsets, so pushes left open
        // from a previous frame do not carry over.
        resetStack();
        if(isInPlayState())
        {
            // The full screen is cleared to black only while isInPlayState holds.
            graphics.setColor(0);
            drawBox(graphics, 0, 0, 240, 320);
        }
    }

    public static void renderDebug()
    {
        // After a toggle, the white overlay shows for 2500 clock units. Then tick is reset to 0 so
        // the check is skipped.
        if(tick > 0)
            if(tick >= getClockValue() - 2500)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("TST ").append(dataBuffer != null).toString(), 120, 160, 17);
                markRedraw(true);
            } else
            {
                tick = 0;
            }
        // graphics is cleared at the end of every frame. Nothing may draw after this until
        // attachGraphics runs again.
        graphics = null;
    }

    private static final void pushState(int x, int y, int width, int height, int dx, int dy)
    {
        // Order on the stack is x, y, dx, dy, width, height. popState and getClipRect read it back
        // at these offsets.
        fontTable2[frameSkip++] = x;
        fontTable2[frameSkip++] = y;
        fontTable2[frameSkip++] = dx;
        fontTable2[frameSkip++] = dy;
        fontTable2[frameSkip++] = width;
        screenWidth = width;
        fontTable2[frameSkip++] = height;
        screenHeight = height;
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, width, height);
        // tickCount and translateY sum the dx and dy of all open pushes. applyClipAt uses them to
        // turn absolute rects into frame-relative ones.
        tickCount += dx;
        translateY += dy;
    }

    private static final void resetStack()
    {
        frameSkip = 0;
        tickCount = 0;
        translateY = 0;
        fontTable2[frameSkip++] = 240;
        screenWidth = 240;
        fontTable2[frameSkip++] = 320;
        screenHeight = 320;
    }

    public static final void flushCommands()
    {
        flushAllCommands();
    }

    public static final void queueCommand(int id, int param, int value)
    {
        // The command is queued only when checkCondition(1, id) holds.
        if(checkCondition(1, id))
        {
            enqueue(2, id, param, value);
        }
    }

    public static final void queueStop(int value)
    {
        // Id 63 makes this stop cancel every older type 2 and type 5 command when trimmed.
        enqueue(5, 63, 0, value);
    }

    public static final void flushAllCommands()
    {
        // Id 63 with type 7 cancels everything queued before it.
        enqueue(7, 63, 0, 0);
    }

    public static final int getHeldKey()
    {
        return currentLevels[1];
    }

    public static final void queueOne(int id)
    {
        setLevel(id, 1);
    }

    public static final boolean isTypeOne(int index)
    {
        // index must be 0 to 3 and sprites[index] must be set. A null slot throws here.
        if(sprites[index].state == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final boolean isTypeTwo(int index)
    {
        if(sprites[index].state == 2)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final boolean isTypeZero(int index)
    {
        if(sprites[index].state == 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final void setPaused(boolean flag)
    {
        setEnabled(flag, 1);
    }

    public static final boolean isAnyKeyHeld()
    {
        // True when any of the three enabled flags is set.
        if(!isOneHeld() && !isTwoHeld() && !isZeroHeld())
        {
            return false;
        } else
        {
            return true;
        }
    }

    public static final boolean isOneHeld()
    {
        return isEnabled(1);
    }

    public static final boolean isTwoHeld()
    {
        return isEnabled(2);
    }

    public static final boolean isZeroHeld()
    {
        return isEnabled(0);
    }

    private static final void pushCommand(int command)
    {
        // When 16 commands are already queued, new ones are dropped without notice.
        if(commandCount < 16)
        {
            commandQueue[commandCount++] = command;
        }
    }

    private static final void enqueue(int type, int id, int param, int value)
    {
        pushCommand(packCommand(type, id, param, value));
    }

    // Type in bits 28-31, id in bits 22-27, param from bit 15, value in the low bits
    private static final int packCommand(int type, int id, int param, int value)
    {
        // No field is masked. A param above 127 or a value above 0x7fff runs into the field above
        // it. A type of 8 or more makes the int negative, and the signed >> 28 in the readers
        // would not read it back.
        return type << 28 | id << 22 | param << 15 | value << 0;
    }

    private static final void clearCommands(int count, int type, int id)
    {
        for(int index = 0; index < count; index++)
        {
            // -1 for type or id matches anything. A zeroed slot has type 0, which no switch below
            // acts on.
            if((type == -1 || (commandQueue[index] & 0xf0000000) >> 28 == type) && (id == -1 || (commandQueue[index] & 0xfc00000) >> 22 == id))
            {
                commandQueue[index] = 0;
            }
        }

    }

    private static final void trimCommands()
    {
        // Walks from the newest command back, so each command cancels the older ones queued before
        // it. A slot cleared here is skipped when the loop reaches it.
        for(int index = commandCount - 1; index >= 0; index--)
        {
            int id;
            // Id 63 stands for every id, so a command queued with 63 clears older commands of any
            // id.
            if((id = (commandQueue[index] & 0xfc00000) >> 22) == 63)
            {
                id = -1;
            }
            switch((commandQueue[index] & 0xf0000000) >> 28)
            {
            case 2:
                // A newer type 2 command replaces an older one with the same id.
                clearCommands(index, 2, id);
                break;

            case 7:
                // Type 7 wipes every older command.
                clearCommands(index, -1, -1);
                break;

            case 5:
                // Type 5 drops all older type 2 commands and any older type 5 with the same id.
                clearCommands(index, 2, -1);
                clearCommands(index, 5, id);
                break;
            }
        }

    }

    private static final void runCommands()
    {
        int count = commandCount;
        for(int index = 0; index < count; index++)
        {
            switch((commandQueue[index] & 0xf0000000) >> 28)
            {
            case 2:
                // A type 2 command stays queued until dispatchCommand returns true. Types 5 and 7
                // are cleared after one run.
                if(dispatchCommand(commandQueue[index]))
                {
                    commandQueue[index] = 0;
                }
                break;

            case 7:
                releaseChannel();
                commandQueue[index] = 0;
                break;

            case 5:
                applyCommand(commandQueue[index]);
                commandQueue[index] = 0;
                break;
            }
        }

    }
}

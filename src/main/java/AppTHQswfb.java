import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared; the key callbacks update the key bit sets under keyLock, while
 * clearKeyEdges and the readers do not take the lock.
 */
public class AppTHQswfb extends MIDlet implements Runnable
{


    public static int frameDelay = 60;
    public static GameDisplay engine;
    public static Display display;
    public static byte dataBuffer[];
    public static AppTHQswfb app;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int translateX;
    public static int translateY;
    // Stack of saved translation and clip states, six entries per push
    private static int clipStack[] = new int[72];
    private static final int commandQueue[] = new int[16];
    private static int commandCount;
    public static final Object soundData[] = new Object[4];
    public static final Sound players[] = new Sound[1];
    private static boolean enabledFlags[] = {
        false, true, false
    };
    private static boolean isMuted;
    private static int currentSlots[] = {
        -1, -1, -1
    };
    private static int checkTooBig = 1;
    private static int checkMissingGlyph = 2;
    private static int checkSplitWord = 3;
    public static final String stringTable[] = new String[339];
    private static final int stringOffsets[] = new int[339];
    private static String report;
    public static final int sineTable[] = new int[129];
    public static int loadProgress[];
    public static final byte dataBlob[];
    public static DataInputStream dataStream;
    public static int activeMask;
    public static int loadCursor;
    public static int readPos;
    public static int extraOutfits[];
    private static boolean loaded;
    private static boolean soundsLoaded;
    private static boolean prepared;
    private static byte packedData[][];
    private static byte chunkData[][];
    private static byte blockData[][];
    private static Image images[];
    private static byte imageWanted[];
    private static boolean groupBlobUnread;
    private static int lastImageLength;
    private static boolean imageChained;
    private static byte glyphIndices[][];
    private static byte fontRecords[][];
    private static short shortTables[][];
    private static byte charWidthTables[][];
    private static short offsetTables[][];
    private static Font fonts[];
    public static String title;
    public static int viewedFont;
    private static int keyBuffer;
    private static long deadline;
    private static long elapsedTime;
    private static long heldNegKeys;
    private static long heldKeys;
    private static long heldNegEdge;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    public static int dbTables[][];
    public static int dbColumnCounts[];
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    private static String languageCodes;
    private static final LevelInfo textLayers[];
    private static short lineSpans[];
    private static char alignMode;
    private static int widestLine;
    public static int level;
    public static int languageChoice;
    public static int helpTopic;
    public static int selectedChapter;
    public static int chapterStageIndex;
    private static Thread threads[];
    private static Image frameImages[];
    private static int frameIndex;
    private static int frameTotal;
    private static long frameStamp;
    public static int gameTime;
    /**
     * volatile because this counter is read and written from more than one thread.
     */
    public static volatile int lifecycleState;
    private static boolean quitting;
    private static byte screenTileMasks[][];
    private static final Timer appClock;
    private static int bonus2;
    private static int tileSlots[];
    private static int listTiles[];
    private static int listTileCount;
    private static int timerStart;
    private static int maxTime;
    private static int timerLimit;
    private static boolean timerStarted;
    private static boolean timerStopped;
    private static LevelInfo currentInfo;
    private static int infoIndex;
    private static int infoCount;
    private static boolean refreshPending;
    private static boolean layoutPending;
    private static boolean resetPending;
    private static boolean syncPending;
    private static int dirtyMark;
    private static int backLinks[];
    public static int cameraX;
    public static int cameraY;
    public static final int viewWidthFixed;
    public static final int viewHeightFixed;
    public static final int viewCenterX;
    public static final int viewCenterY;
    public static final int viewLeft;
    public static final int viewTop;
    public static final int viewLeftFixed;
    public static final int viewRightFixed;
    public static final int viewTopFixed;
    public static final int viewBottomFixed;
    public static int rowsAboveList;
    public static int cursorX;
    public static int topWaveHeight;
    public static int middleWaveHeight;
    public static int bottomWaveHeight;
    public static final StringBuffer textBuffer;
    public static final StringBuffer numberBuffer;
    public static boolean soundOn2;
    public static byte savedVolume;
    public static byte savedDifficulty;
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
    public static int powerupDurations[];
    public static final int comboLevelPoints[];
    public static final byte alphaTable[];
    public static final byte stagePlaces[];
    public static Timer gameClock;
    public static int frame;
    public static boolean enabled;
    public static boolean dirty7;
    public static int powerupStartTimes[];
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
    public static int colorIndex;
    public static int difficulty;
    public static int armorValue;
    public static int ammoValue;
    public static String labels[];
    public static Unit menus[];
    public static int highScore;
    public static int lastGesture;
    public static byte practiceKey;
    public static int flashStart;
    public static String message;
    public static int coinCount;
    public static int keyCount;
    public static final int crosserSpeed;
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
    public static byte layoutHorizons[];
    public static final byte chapterStarts[];
    public static byte stageOutfitSet[];
    public static byte companionStages[];
    public static byte companionOutfits[];
    public static byte flyoverStages[];
    public static byte bannerStages[];
    public static byte mapData[];
    public static byte ammoBytes[];
    public static int stageHints[];
    public static final byte stageLayouts[];
    public static final byte layoutKinds[];
    public static final byte livesByDifficulty[];
    public static byte specialsByDifficulty[];
    public static final byte attackIntervals[];
    public static int companionMaxHealths[];
    public static byte companionFireDelays[];
    public static byte companionRampTimes[];
    public static int bonusTable2[];
    public static byte bounceBytes[];
    private static int selected;
    public static final byte gestureGroupStarts[];
    public static final int gesturePatterns[];
    public static int keySequence[];
    public static int sequenceLength;
    public static int sequenceIndex;
    public static int segmentMarks[];
    private static int heldDirectionMask;
    public static long markTimes[];
    public static int historyValues[];
    private static int historyIndex;
    public static int cellPressTimes[];
    public static int recentCells[];
    public static int bucketTotal;
    public static int bucketIndex;
    private static int bucketMin;
    private static int bucketMax;
    public static final int patternIconStep;
    public static int clipOffsetX;
    public static int clipOffsetY;
    public static final short stageMedalLimits[];
    public static int stageBestScores[];
    private static boolean wasAtLast;
    public static short bonusTable[];
    public static boolean advancePending;
    public static int itemIndex;
    public static int moveSpeed;
    public static int actionA;
    public static int actionB;
    public static int actionC;
    public static int baseY;
    public static String scoreText;
    public static int focusIndex2;
    public static int layoutKind;
    public static int colorIndex2;
    public static int companionType;
    public static boolean firstFrame;
    public static boolean companionPresent;
    public static boolean hasBanner;
    public static boolean hasFlyingBanner;
    public static int animTick;
    public static int targetFrameGroup;

    public static byte companionShotOffsets[];
    public static int frameGroup;
    public static int frameGroupTime;
    public static int frameGroupDelay;
    public static int bonus;
    public static Image backImage;
    public static Graphics backGraphics;
    public static int drawnPicture;
    public static int anim;
    public static int lastAnim;
    public static int lastBandTop;
    public static boolean hudVisible;
    public static boolean padFullRedraw;
    public static boolean padMoveOnly;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean inputLocked;
    public static int lastMenuId;
    public static int bandSpacing;
    public static int starSlots[];
    public static int bandBaseSpacing;
    public static int wavePhase;
    public static int listFirstRow;
    public static int easeOffset;
    public static int easeAmplitude;
    public static int bulletCount;
    public static int waveDirection;
    public static int easeStartTime;
    public static int cellWidth;
    public static int cellHeight;
    public static int comboTimer;
    public static int comboCount;
    public static boolean titleFadeIn;
    public static int bossX;
    public static int bossY;
    public static int bossSpeed;
    public static String fallbackText;
    public static String linkUrl;
    public static boolean hintShown;
    public static int markerValue;
    public static String footerText;
    public static boolean levelFadeIn;
    private static int pendingIndex;
    public static int pendingCount;
    public static final int fixedSizes[];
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
            sineTable[j + 1] = (int)(sin >> 8);
        }

        loadProgress = new int[2];
        dataBlob = new byte[8989];
        loadInProgress = false;
        outfitData = new byte[304][];
        fontRecords = new byte[5][];
        fonts = new Font[5];
        viewedFont = -1;
        keyBuffer = -1;
        char keyChars[] = {
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '*',
            '0', '#'
        };
        int keyCodes[] = {
            49, 50, 51, 52, 53, 54, 55, 56, 57, 42,
            48, 35
        };
        textLayers = new LevelInfo[6];
        lineSpans = new short[20];
        threads = new Thread[4];
        lifecycleState = 0;
        screenTileMasks = new byte[87][8];
        tileSelections = new int[87];
        appClock = new Timer(null);
        bonus2 = 0;
        lives = -1;
        tileSlots = new int[6];
        listTiles = new int[16];
        // maxTime starts at Integer.MAX_VALUE, so any real time compares below it.
        maxTime = 0x7fffffff;
        syncPending = false;
        dirtyMark = -128;
        backLinks = new int[87];
        viewWidthFixed = FixedMath.toFixed(240);
        viewHeightFixed = FixedMath.toFixed(320);
        viewCenterX = FixedMath.toScreen(917504);
        viewCenterY = FixedMath.toScreen(1179648);
        // The layout margins are measured against a 120 by 160 half-screen.
        viewLeft = viewCenterX - 120;
        viewTop = viewCenterY - 160;
        viewLeftFixed = 917504 - (viewWidthFixed >> 1);
        // viewRightFixed - viewLeftFixed is always viewWidthFixed, and viewBottomFixed - viewTopFixed is always
        // viewHeightFixed.
        viewRightFixed = viewLeftFixed + viewWidthFixed;
        viewTopFixed = 1179648 - (viewHeightFixed >> 1);
        viewBottomFixed = viewTopFixed + viewHeightFixed;
        rowsAboveList = 0;
        cursorX = 26;
        // With cursorX 26 these come to 4, 8 and 19: 78 >> 4, 130 >> 4 and 312 >> 4.
        topWaveHeight = cursorX * 3 >> 4;
        middleWaveHeight = cursorX * 5 >> 4;
        bottomWaveHeight = cursorX * 12 >> 4;
        textBuffer = new StringBuffer(1000);
        numberBuffer = new StringBuffer(1000);
        keyQueue = new int[5];
        currentPage = -1;
        comboLevelPoints = (new int[] {
            2, 2, 2, 1, 0x7fffffff
        });
        alphaTable = (new byte[] {
            15, 10, 13, 16, 17
        });
        stagePlaces = new byte[19];
        gameClock = new Timer(getClock());
        powerupStartTimes = new int[4];
        crosserSpeed = FixedMath.toFixed(2);
        enemySpeeds = new byte[63];
        layoutHorizons = new byte[68];
        chapterStarts = (new byte[] {
            0, 3, 6, 12, 15
        });
        stageLayouts = (new byte[] {
            9, 10, 11, 0, 1, 2, 6, 7, 8, 31,
            32, 33, 3, 4, 5, 12, 13, 14, 30
        });
        layoutKinds = (new byte[] {
            1, 1, 1, 1, 1, 1, 3, 3, 3, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 2, 2, 2
        });
        livesByDifficulty = (new byte[] {
            5, 6, 12
        });
        speedTable = (new byte[] {
            0, 1, 1, 2, 2, 2, 3, 3, 3, 4,
            4, 4, 5, 5, 5, 5, 5, 5, 5
        });
        stageEnemyCounts = (new byte[] {
            30, 30, 35, 35, 35, 45, 45, 50, 50, 50,
            55, 55, 55, 60, 60, 65, 65, 70, 80
        });
        attackIntervals = (new byte[] {
            8, 8, 8, 8, 7, 7, 7, 7, 6, 6,
            6, 5, 5, 5, 4, 4, 3, 3, 3
        });
        gestureGroupStarts = (new byte[] {
            0, 1, 2, 7, 9, 13, 18, 23, 28
        });
        gesturePatterns = (new int[] {
            25, 55, 387, 5257, 79761, 1268084, 19306561, 40, 70, 919,
            1811, 889, 1139, 29011, 28985, 21143, 29465, 16743, 231235, 157762,
            202313, 235591, 227685, 3622179, 4352117, 2331975, 3698985, 4339332, 206742, 292902,
            29544, 29065, 23, 57, 19, 121
        });
        keySequence = new int[10];
        segmentMarks = new int[100];
        heldDirectionMask = 0;
        cellPressTimes = new int[9];
        recentCells = new int[10];
        patternIconStep = iconStep(4, 4);
        stageMedalLimits = (new short[] {
            30, 50, 55, 60, 70, 75, 30, 50, 55, 120,
            140, 145, 160, 180, 185, 100, 120, 125, 45, 65,
            70, 150, 200, 250, 140, 160, 165, 60, 80, 85,
            60, 80, 85, 30, 50, 55, 75, 95, 100, 50,
            70, 75, 45, 65, 70, 60, 80, 85, 40, 60,
            65, 35, 55, 60, 15, 23, 25
        });
        stageBestScores = new int[19];
        actionC = -1;
        random = new Random();
        lastMenuId = -1;
        starSlots = new int[3];
        bossSpeed = 8;
        // markerValue starts at Integer.MIN_VALUE.
        markerValue = 0x80000000;
        fixedSizes = (new int[] {
            34816, 69632, 139264, 278528
        });
        canSave = true;
        canLoad = true;
    }

    public static void resetStoreData(String s)
    {
        // Names other than the three listed do nothing here. The read and write dispatchers return
        // 0 for them.
        if (s.equals("swfbla"))
        {
            clearLanguageIndex();
            return;
        }
        if (s.equals("swfbgd"))
        {
            resetSettings();
            return;
        }
        if (s.equals("swfbgf"))
        {
            clearProgress();
        }
    }

    public static int readStoreData(String s, byte data[], int offset)
    {
        if (s.equals("swfbla"))
        {
            return readLanguageIndex(data, offset);
        }
        if (s.equals("swfbgd"))
        {
            return readSettings(data, offset);
        }
        if (s.equals("swfbgf"))
        {
            return readProgress(data, offset);
        } else
        {
            return 0;
        }
    }

    public static int writeStoreData(String s, byte data[], int offset)
    {
        if (s.equals("swfbla"))
        {
            return writeLanguageIndex(data, offset);
        }
        if (s.equals("swfbgd"))
        {
            return writeSettings(data, offset);
        }
        if (s.equals("swfbgf"))
        {
            return writeProgress(data, offset);
        } else
        {
            return 0;
        }
    }

    public static void initAll()
    {
        initGameTables();
        initBuffers();
        // resetTables fills all the stage tables (decor, actors, horizons, speeds) in one go.
        resetTables();
        readDemoMode();
        loadGameLink();
        initSlotOrder();
        loadCheatSetting();
        initStars();
    }

    public static final void initGameTables()
    {
        bonusTable = (new short[] {
            140, 160, 175
        });
        specialsByDifficulty = (new byte[] {
            2, 3, 10
        });
        companionMaxHealths = (new int[] {
            100, 50, 38, 100, -1, 60, 60
        });
        companionFireDelays = (new byte[] {
            60, 20, 20, 60, 0, 70, 70
        });
        companionRampTimes = (new byte[] {
            15, 25, 8, 25, 0, 8, 30
        });
        bonusTable2 = (new int[] {
            12, 25, 30, 35, 40, 40, 0x7fffffff
        });
        bounceBytes = (new byte[] {
            5, 5, 6, 6, 7, 7, 7
        });
        companionShotOffsets = (new byte[] {
            -20, -40, -21, -44, -128, -128, -9, -38, -128, -128,
            -48, -34, -21, -42
        });
        companionStages = (new byte[] {
            2, 5, 11, 14, 16, 17, 18
        });
        companionOutfits = (new byte[] {
            103, 105, 107, 109, 111, 113, 115
        });
        mapData = (new byte[] {
            23, 23, 22, 23, 25, 22, 21
        });
        ammoBytes = (new byte[] {
            5, 5, -1, 6, -1, -1, 7
        });
        powerupDurations = (new int[] {
            10000, 10000, 15000, -1
        });
        flyoverStages = (new byte[] {
            0, 1, 15
        });
        bannerStages = (new byte[] {
            0, 17
        });
        stageOutfitSet = (new byte[] {
            2, 2, 2, 1, 1, 1, 0, 0, 0, 0,
            0, 0, 1, 1, 1, 0, 0, 0, 0
        });
        keyQueue = new int[5];
        labels = new String[20];
        menus = new Unit[20];
        stageHints = (new int[] {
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
        // bufferToggleTime so renderDebug shows the new state.
        if(dataBuffer == null)
        {
            dataBuffer = new byte[0x800];
        } else
        {
            dataBuffer = null;
        }
        bufferToggleTime = getClockValue();
    }

    public static final long getClipRect()
    {
        int top;
        // Below 6 means only the base 240x320 pair is on the stack, so the whole screen is
        // returned.
        if((top = clipStackTop) < 6)
        {
            return packRect(0, 0, 240, 320);
        } else
        {
            // Gives the newest push's x and y, which are relative to the frame below it, plus its
            // width and height.
            return packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1]);
        }
    }

    public static final void pushClipRect(long rect)
    {
        pushClipRectAt(rect, 0, 0);
    }

    public static final void pushClipRectAt(long rect, int dx, int dy)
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
        pushState((x = ((int)(rect >> 48) & 0xffff) - translateX) + dx, y + dy, width, height, x, y);
    }

    public static final void pushClip(int x, int y, int width, int height)
    {
        // The offset pushed equals the translation, so later absolute rects account for this
        // frame's origin.
        pushState(x, y, width, height, x, y);
    }

    public static final void popState()
    {
        // Skips the popped frame's own width and height. The size below it becomes current again.
        clipStackTop -= 2;
        int dy = clipStack[--clipStackTop];
        int dx = clipStack[--clipStackTop];
        int ty = clipStack[--clipStackTop];
        int tx = clipStack[--clipStackTop];
        // These are the width and height of the frame underneath: the previous push, or the base
        // 240x320.
        int height = screenHeight = clipStack[clipStackTop - 1];
        int width = screenWidth = clipStack[clipStackTop - 2];
        // Undoes exactly the x and y translation made by the matching pushState.
        graphics.translate(-tx, -ty);
        setClipRect(graphics, 0, 0, width, height);
        translateX -= dx;
        translateY -= dy;
    }

    public static final void fillFrame(int color)
    {
        graphics.setColor(color);
        fillBox(graphics, 0, 0, screenWidth, screenHeight);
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
        return drawString(font, s, x, y, anchor);
    }

    public static final long packRect(int x, int y, int width, int height)
    {
        // Each field must fit in 16 bits, and all must be non-negative. width must stay below
        // 0x8000, because width << 16 is done in int and then widened. Example: (0, 0, 240, 320)
        // gives 0xF00140.
        return (long)x << 48 | (long)y << 32 | width << 16 | height;
    }

    public static final int rectWidth(long rect)
    {
        // Reads bits 16-31, which packRect fills with the width.
        return (int)(rect >> 16) & 0xffff;
    }

    public static final int rectHeight(long rect)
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
        if(isSuspended())
        {
            // The full screen is cleared to black only while isSuspended holds.
            graphics.setColor(0);
            fillBox(graphics, 0, 0, 240, 320);
        }
    }

    public static void renderDebug()
    {
        // After a toggle, the white overlay shows for 2500 clock units. Then bufferToggleTime is reset to 0 so
        // the check is skipped.
        if(bufferToggleTime > 0)
            if(bufferToggleTime >= getClockValue() - 2500)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append("TST ").append(dataBuffer != null).toString(), 120, 160, 17);
                markRedraw(true);
            } else
            {
                bufferToggleTime = 0;
            }
        // graphics is cleared at the end of every frame. Nothing may draw after this until
        // attachGraphics runs again.
        graphics = null;
    }

    private static final void pushState(int x, int y, int width, int height, int dx, int dy)
    {
        // Order on the stack is x, y, dx, dy, width, height. popState and getClipRect read it back
        // at these offsets.
        clipStack[clipStackTop++] = x;
        clipStack[clipStackTop++] = y;
        clipStack[clipStackTop++] = dx;
        clipStack[clipStackTop++] = dy;
        clipStack[clipStackTop++] = width;
        screenWidth = width;
        clipStack[clipStackTop++] = height;
        screenHeight = height;
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, width, height);
        // translateX and translateY sum the dx and dy of all open pushes. pushClipRectAt uses them to
        // turn absolute rects into frame-relative ones.
        translateX += dx;
        translateY += dy;
    }

    private static final void resetStack()
    {
        clipStackTop = 0;
        translateX = 0;
        translateY = 0;
        clipStack[clipStackTop++] = 240;
        screenWidth = 240;
        clipStack[clipStackTop++] = 320;
        screenHeight = 320;
    }

    public static final void cancelSounds()
    {
        queueStopAll();
    }

    public static final void queuePlay(int playSlot, int playVolume, int playFade)
    {
        // The command is queued only when slotHasState(1, playSlot) holds.
        if(slotHasState(1, playSlot))
        {
            enqueue(2, playSlot, playVolume, playFade);
        }
    }

    public static final void queueStop(int stopFadeMs)
    {
        // Id 63 makes this stop cancel every older type 2 and type 5 command when trimmed.
        enqueue(5, 63, 0, stopFadeMs);
    }

    public static final void queueStopAll()
    {
        // Id 63 with type 7 cancels everything queued before it.
        enqueue(7, 63, 0, 0);
    }

    public static final int getVolume()
    {
        return channelLevels[1];
    }

    public static final void setVolume(int newVolume)
    {
        setLevel(newVolume, 1);
    }

    public static final boolean isTypeOne(int index)
    {
        // index must be 0 to 3 and soundSlots[index] must be set. A null slot throws here.
        if(soundSlots[index].state == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final boolean isTypeTwo(int index)
    {
        if(soundSlots[index].state == 2)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final boolean isTypeZero(int index)
    {
        if(soundSlots[index].state == 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final void switchSound(boolean turnOn)
    {
        setEnabled(turnOn, 1);
    }

    public static final boolean isAnyChannelOn()
    {
        // True when any of the three enabled flags is set.
        if(!isChannelOneOn() && !isChannelTwoOn() && !isChannelZeroOn())
        {
            return false;
        } else
        {
            return true;
        }
    }

    public static final boolean isChannelOneOn()
    {
        return isEnabled(1);
    }

    public static final boolean isChannelTwoOn()
    {
        return isEnabled(2);
    }

    public static final boolean isChannelZeroOn()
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
                // A type 2 command stays queued until playCommand returns true. Types 5 and 7
                // are cleared after one run.
                if(playCommand(commandQueue[index]))
                {
                    commandQueue[index] = 0;
                }
                break;

            case 7:
                dropAll();
                commandQueue[index] = 0;
                break;

            case 5:
                applyStop(commandQueue[index]);
                commandQueue[index] = 0;
                break;
            }
        }

    }


    public static int mode;
    public static final Panel[] soundSlots = new Panel[4];

    private static int[] channelLevels = {0, 3, 0};
    private static int[] savedChannelLevels = {0, 3, 0};
    private static byte[][] rowData;
    private static short[][] shortData;
    private static int stepCount;
    public static int gameState;
    public static int nextGameState;
    public static int subState;
    public static int stateTicks;
    public static int selection;

    private static Image[] splashImages;
    private static boolean suspended;
    public static byte language;

    public static final void updateTasks() {
        if (commandCount != 0) {
            trimCommands();
            runCommands();
            int queuedCount = commandCount;
            commandCount = 0;
            // Compacts the queue, dropping entries that runCommands left at zero. Decrementing i
            // re-checks the entry just shifted in. For example, [A, 0, B] with count 3 becomes [A,
            // B, 0] with count 2.
            for (int i = 0; i < queuedCount; ++i) {
                if (commandQueue[i] == 0) {
                    for (int j = i + 1; j < queuedCount; ++j) {
                        commandQueue[j - 1] = commandQueue[j];
                    }
                    commandQueue[queuedCount - 1] = 0;
                    --queuedCount;
                    --i;
                    continue;
                }
                ++commandCount;
            }
        }
        for (int k = 0; k < 1; ++k) {
            Sound sound = players[k];
            if (sound != null && sound.panel != null && sound.playingInChangedGroup() && sound.panel.shared) {
                final int group = sound.panel.group;
                final int kind = sound.panel.kind;
                final int volume = sound.targetVolume;
                // A shared panel's active sound is stopped (type 4 + group) and replayed with its
                // volume (type 1 + group).
                applyStop(packCommand(4 + group, kind, 0, 0));
                playCommand(packCommand(1 + group, kind, volume, 0));
            }
            // A playing sound reporting -1 remaining time hands off to suspendGame and ends the
            // loop.
            if (sound != null && sound.currentPlayer() != null && sound.isPlaying() && sound.remainingTime() == -1L) {
                suspendGame();
                break;
            }
            if (sound != null && sound.isPlaying()) {
                sound.update();
            }
        }
        // Dirty flags last a single update.
        for (int l = 0; l < 3; ++l) {
            groupChanged[l] = false;
        }
    }

    private static final boolean isEnabled(final int n) {
        return enabledFlags[n];
    }


    private static final void dropAll() {
        for (int i = 0; i < 1; ++i) {
            if (players[i] != null && players[i].isPlaying()) {
                players[i].fadeOut(0);
            }
        }
        // Stops every playing sound and forgets channel 1's current slot.
        currentSlots[1] = -1;
    }

    // Command layout: type in bits 28-31, slot in bits 22-27, parameter in bits 15-21, value in bits 0-14.
    private static final boolean playCommand(final int command) {
        final int slot = (command & 0xFC00000) >> 22;
        final int param = (command & 0x3F8000) >> 15;
        final int value = (command & 0x7FFF) >> 0;
        final int type;
        // The type is shifted with >>, which keeps the sign bit, so only types below 8 decode as
        // positive; the shown callers use 1 to 7. Play types 1 to 3 give channels 0 to 2, which
        // index the three-entry currentSlots and level arrays.
        final int channel = (type = (command & 0xF0000000) >> 28) - 1;
        if (soundSlots[slot] == null) {
            return true;
        }
        if (type == 1) {
            if (isMuted) {
                return true;
            }
        } else {
            // A slot already held by channel 1 or 2 is adjusted in place rather than restarted;
            // while muted this returns false.
            if (slot == currentSlots[1] || slot == currentSlots[2]) {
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
                    currentSlots[channel] = slot;
                    return true;
                }
            }
        }
        if (!isMuted && hasLevel(channel)) {
            // Channels 1 and 2 keep their current sound, while it still plays, when its priority
            // exceeds the new panel's playPriority; the request still reports true.
            final Sound current;
            if (channel != 0 && currentSlots[channel] != -1 && (current = findActiveTask(currentSlots[channel])) != null && current.priority() > soundSlots[slot].playPriority) {
                return true;
            }
            Sound free = null;
            for (int i = 0; i < 1; ++i) {
                final Sound candidate;
                // An idle player that already holds this panel starts without reassignment. Any
                // other idle player is kept as the fallback before a playing one is taken.
                if ((candidate = players[0]) != null && !candidate.isPlaying()) {
                    if (candidate.panel == soundSlots[slot]) {
                        if (candidate.start(value, param)) {
                            if (channel != 0) {
                                currentSlots[channel] = slot;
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
                free.assign(soundSlots[slot]);
                if (free.start(value, param)) {
                    if (channel != 0) {
                        currentSlots[channel] = slot;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        // When muted or the group has no level, a non-shared panel reports true and a shared one
        // false.
        if (!soundSlots[slot].shared) {
            return true;
        }
        return false;
    }

    private static final void applyStop(final int command) {
        final int slot = (command & 0xFC00000) >> 22;
        final int value = (command & 0x7FFF) >> 0;
        final int type;
        final int channel = (type = (command & 0xF0000000) >> 28) - 4;
        for (int i = 0; i < 1; ++i) {
            // Slot 63 matches every kind in the group.
            if (players[0] != null && players[0].isPlaying() && players[0].panel.group == channel && (slot == 63 || players[0].panel.kind == slot)) {
                players[0].fadeOut(value);
            }
        }
        // Panel 0 keeps no current slot, so only channels 1 and 2 are cleared.
        if (channel != 0) {
            currentSlots[channel] = -1;
        }
    }

    private static boolean slotHasState(final int wantedState, final int testedSlot) {
        if (soundSlots[testedSlot] == null) {
            return false;
        }
        if ((wantedState == 1 && isTypeOne(testedSlot)) || (wantedState == 2 && isTypeTwo(testedSlot)) || (wantedState == 0 && isTypeZero(testedSlot))) {
            return true;
        }
        return false;
    }

    private static final Sound pickTask(final int newSlot) {
        final Panel panel = soundSlots[newSlot];
        final int capacity = panel.playPriority;
        final int group = panel.group;
        int victimIndex = -1;
        int victimPriority = Integer.MAX_VALUE;
        for (int i = 0; i < 1; ++i) {
            if (players[i] != null) {
                if (players[i].isPlaying()) {
                    final int priority = players[i].priority();
                    final int playingGroup;
                    // Picks the playing sound with the lowest priority that the new panel's
                    // capacity can override. A group 0 victim may be taken at equal priority. When
                    // only the newcomer is group 0, the victim's priority must be strictly lower.
                    if (((playingGroup = players[i].panel.group) == 0 && priority <= capacity && priority <= victimPriority) || ((playingGroup != 0 && group == 0 && priority < capacity && priority < victimPriority) || (playingGroup != 0 && group != 0 && priority <= capacity && priority < victimPriority))) {
                        victimIndex = i;
                        victimPriority = priority;
                    }
                }
            }
        }
        if (victimIndex != -1) {
            final boolean shared = players[victimIndex].panel.shared;
            final int kind = players[victimIndex].panel.kind;
            final int victimGroup = players[victimIndex].panel.group;
            final int variant = players[victimIndex].targetVolume;
            applyStop(packCommand(4 + victimGroup, kind, 0, 0));
            // A shared sound that loses its player to another group is queued to play again. This
            // is skipped when the queue already holds a type 7 command, a stop for its group, or a
            // play of the same kind, so it is not queued twice.
            if (shared && victimGroup != group) {
                boolean requeueNeeded = true;
                for (int j = 0; j < commandCount; ++j) {
                    final int queuedType = (commandQueue[j] & 0xF0000000) >> 28;
                    final int queuedSlot = (commandQueue[j] & 0xFC00000) >> 22;
                    if (queuedType == 7 || (queuedType == 4 + victimGroup && (queuedSlot == 63 || queuedSlot == kind)) || (queuedType == 1 + victimGroup && queuedSlot == kind)) {
                        requeueNeeded = false;
                        break;
                    }
                }
                if (requeueNeeded) {
                    enqueue(1 + victimGroup, kind, variant, 0);
                }
            }
            return players[victimIndex];
        }
        return null;
    }


    private static final void setLevel(final int newLevel, final int levelChannel) {
        if (channelLevels[levelChannel] == newLevel) {
            return;
        }
        final int oldLevel = channelLevels[levelChannel];
        // Level 0 disables the group, and a non-zero level on a disabled group enables it; any
        // other change only marks the group dirty for this tick. The assignment below runs after
        // setEnabled, so the requested level overrides the one it restores.
        if (newLevel == 0 && oldLevel != 0) {
            setEnabled(false, levelChannel);
        } else if (newLevel != 0 && oldLevel == 0) {
            setEnabled(true, levelChannel);
        } else {
            groupChanged[levelChannel] = true;
        }
        channelLevels[levelChannel] = newLevel;
    }

    public static boolean isDirty(final int n) {
        return groupChanged[n];
    }
    private static boolean audioLoaded;
    public static final void initAudio() {
        if (!audioLoaded) {
            Object class1 = null;
            try {
                class1 = app.getClass().getResourceAsStream("/audio");
                final DataInputStream dataInputStream = new DataInputStream((InputStream)class1);
                // Layout of /audio: three skipped bytes and an entry count, then per entry a
                // presence flag and, when set, six bytes of settings ending in a parent index. i
                // tracks the stream position; 4 covers the header.
                dataInputStream.skipBytes(3);
                final int slotCount = dataInputStream.readUnsignedByte();
                int streamPos = 4;
                for (int j = 0; j < slotCount; ++j) {
                    ++streamPos;
                    if (dataInputStream.readBoolean()) {
                        final boolean slotLoops = dataInputStream.readBoolean();
                        final int slotGroup = dataInputStream.readUnsignedByte();
                        final int slotCapacity = dataInputStream.readUnsignedByte();
                        final int slotState = dataInputStream.readUnsignedByte();
                        final boolean slotShared = dataInputStream.readBoolean();
                        final byte parentByte = dataInputStream.readByte();
                        streamPos += 6;
                        int slotParent = parentByte;
                        if (parentByte == -1) {
                            slotParent = j;
                        }
                        // offset is the position of the entry's length int. An entry with a parent
                        // reuses the parent's offset, so the parent must appear earlier in the
                        // file.
                        int offset = streamPos;
                        if (slotParent != j) {
                            offset = soundSlots[slotParent].offset;
                        }
                        soundSlots[j] = createSlot(j, slotGroup, slotCapacity, slotState, slotLoops, slotShared, slotParent, offset);
                        // Only entries that own their data (parent -1) carry a length and payload.
                        if (parentByte == -1) {
                            final int dataLength = dataInputStream.readInt();
                            dataInputStream.skipBytes(dataLength);
                            streamPos += 4 + dataLength;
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
    public static void initAllAudio() {
        initAudio();
    }

    public static final int countActiveSlots() {
        int activeCount = 0;
        for (int i = 0; i < 4; ++i) {
            final boolean slotActive = isSlotActive(i);
            if (slotActive) {
                ++activeCount;
            }
            if (!slotActive) {
                // An inactive slot drops its cached data and releases the player holding that
                // kind.
                soundData[i] = null;
                for (int j = 0; j < 1; ++j) {
                    if (players[j] != null && players[j].panel != null && players[j].panel.kind == i) {
                        players[j].release();
                        players[j].panel = null;
                    }
                }
            }
        }
        return activeCount;
    }

    public static DataInputStream input;
    public static final void openAudio() {
        if (input == null) {
            input = new DataInputStream(app.getClass().getResourceAsStream("/audio"));
            readPos = 0;
            loadCursor = 0;
        }
    }

    private static final byte[] readSlotData(final Panel panel) {
        try {
            // skipBytes only moves forward, so slots must be read in increasing offset order from
            // the stream openAudio opened. readPos then points past the payload, at offset + 4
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
        return readSlotData(soundSlots[n]);
    }

    private static final boolean hasDependent(final int ownerSlot) {
        for (int i = ownerSlot + 1; i < 4; ++i) {
            if (isDependent(ownerSlot, i)) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isDependent(final int parentSlot, final int laterSlot) {
        return soundData[laterSlot] == null && soundSlots[laterSlot] != null && soundSlots[laterSlot].parent == parentSlot;
    }

    private static void setCached(final int n, final Object o) {
        soundData[n] = o;
    }

    /**
     * Handles one slot per call so loading can be spread over frames. It returns true once all
     * four slots are processed and the reader is closed. openAudio must run first.
     */
    public static final boolean loadNextSlot() {
        if (loadCursor < 4) {
            final boolean slotActive = isSlotActive(loadCursor);
            boolean slotNeeded;
            if (soundData[loadCursor] == null && slotActive) {
                slotNeeded = true;
            } else {
                slotNeeded = false;
            }
            final boolean dependent = hasDependent(loadCursor);
            if (slotNeeded || dependent) {
                Object slotData;
                // A slot not needed itself still supplies data to later slots that share it,
                // reusing its cached object when one exists.
                if (!slotNeeded && (!dependent || soundData[loadCursor] != null)) {
                    slotData = soundData[loadCursor];
                } else {
                    slotData = getSlotData(loadCursor);
                }
                if (slotNeeded) {
                    setCached(loadCursor, slotData);
                }
                if (dependent) {
                    for (int i = loadCursor + 1; i < 4; ++i) {
                        if (isDependent(loadCursor, i)) {
                            setCached(i, slotData);
                        }
                    }
                }
            }
            // loadProgress[1] counts loading progress, one step per active slot.
            if (slotActive) {
                final int[] pairBuffer = AppTHQswfb.loadProgress;
                final int n = 1;
                ++pairBuffer[n];
            }
            ++loadCursor;
        }
        if (loadCursor == 4) {
            closeReader();
            return true;
        }
        return false;
    }
    public static final void pauseAll() {
        isMuted = true;
        for (int i = 0; i < 1; ++i) {
            if (players[i] != null) {
                players[i].suspend(true);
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

    public static final void stopChannel(final int channelNumber) {
        // Only channels 1 and 2 track a current slot. Everything in the channel stops, and a
        // shared panel is queued to replay with the same volume.
        if (channelNumber != 1 && channelNumber != 2) {
            return;
        }
        final int currentSlot = currentSlots[channelNumber];
        if (currentSlot == -1) {
            return;
        }
        final Panel panel = soundSlots[currentSlot];
        if (panel == null) {
            return;
        }
        final Sound task = findActiveTask(currentSlot);
        if (task == null) {
            return;
        }
        final int volume = task.targetVolume;
        enqueue(4 + channelNumber, 63, 0, 0);
        if (panel.shared) {
            enqueue(1 + channelNumber, currentSlot, volume, 0);
        }
    }
    private static boolean isSlotActive(final int n) {
        // A slot is active when its flags share a bit with activeMask.
        return soundSlots[n] != null && (getDbValue(7, n, 0) & AppTHQswfb.activeMask) != 0x0;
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

    private static final void setEnabled(final boolean switchOn, final int targetChannel) {
        if (switchOn == isEnabled(targetChannel)) {
            return;
        }
        enabledFlags[targetChannel] = switchOn;
        // Enabling restores the level saved on disable, or 3 when none was saved.
        if (switchOn) {
            if (savedChannelLevels[targetChannel] != 0) {
                channelLevels[targetChannel] = savedChannelLevels[targetChannel];
            } else {
                channelLevels[targetChannel] = 3;
            }
            if (targetChannel == 0) {
                return;
            }
            for (int i = 0; i < 1; ++i) {
                if (players[i] != null && players[i].panel != null && players[i].panel.group == targetChannel) {
                    players[i].resume();
                    groupChanged[targetChannel] = true;
                }
            }
        } else {
            // Disabling saves the current level so a later enable can restore it.
            savedChannelLevels[targetChannel] = channelLevels[targetChannel];
            channelLevels[targetChannel] = 0;
            if (targetChannel == 0) {
                // Group 0 has no pause path; disabling it queues a stop of every kind (slot 63)
                // instead.
                enqueue(4, 63, 0, 0);
                return;
            }
            for (int j = 0; j < 1; ++j) {
                if (players[j] != null && players[j].panel != null && players[j].panel.group == targetChannel) {
                    players[j].suspend(false);
                    groupChanged[targetChannel] = false;
                }
            }
        }
    }
    private static final boolean hasLevel(final int n) {
        return enabledFlags[n] && channelLevels[n] != 0;
    }

    public static final int getLevel(final int n) {
        return channelLevels[n];
    }

    public static boolean isAnyPlaying() {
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

    public static final void loadIndex() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(app.getClass().getResourceAsStream(new StringBuffer().append('/').append(getLanguageCode()).toString()));
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            final int stringCount = dataInputStream.readUnsignedShort();
            // The language file has three header bytes and an entry count, then an id, length and
            // text per entry. stringOffsets stores the position of each length field; the first is 7,
            // so 0 means no entry.
            int lengthPos = 5;
            for (int j = 0; j < stringCount; ++j) {
                final int stringId = dataInputStream.readUnsignedShort();
                lengthPos += 2;
                stringOffsets[stringId] = lengthPos;
                final int textLength = dataInputStream.readUnsignedShort();
                dataInputStream.skipBytes(textLength);
                lengthPos += 2 + textLength;
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
        }
    }

    public static final int countNames() {
        int n = 0;
        for (int i = 0; i < 339; ++i) {
            if ((getDbValue(5, i, 0) & activeMask) != 0x0) {
                // Counts active strings still to be read; inactive ones are dropped from
                // stringTable.
                if (stringTable[i] == null && stringOffsets[i] != 0) {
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
     * This shares input, readPos and loadCursor with the audio loader, so the two loads cannot
     * overlap. loadCursor starts at -1 so advanceCursor lands on the first loadable string.
     */
    public static final void openStrings() {
        if (input == null) {
            input = new DataInputStream(app.getClass().getResourceAsStream(new StringBuffer().append('/').append(getLanguageCode()).toString()));
            readPos = 0;
            loadCursor = -1;
            advanceCursor();
        }
    }

    public static final boolean loadNextString() {
        boolean stringRead = false;
        // Reads at most one missing string per call and skips loaded ones; returns true and closes
        // the stream once all 339 entries are passed.
        while (loadCursor < 339 && !stringRead) {
            try {
                input.skipBytes(stringOffsets[loadCursor] - readPos);
                final int entryLength = input.readUnsignedShort();
                if (stringTable[loadCursor] == null) {
                    stringTable[loadCursor] = input.readUTF();
                    final int[] pairBuffer = AppTHQswfb.loadProgress;
                    final int n = 1;
                    ++pairBuffer[n];
                    stringRead = true;
                }
                else {
                    input.skipBytes(entryLength);
                }
                readPos = stringOffsets[loadCursor] + 2 + entryLength;
                advanceCursor();
            }
            catch (Exception ex) {}
        }
        if (loadCursor == 339) {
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
            markRedraw(true);
            return;
        }
        final int savedMask = AppTHQswfb.activeMask;
        // Loads every string with activeMask set to -1 for checking. The mask is then restored,
        // and countNames drops the extra strings.
        AppTHQswfb.activeMask = -1;
        countNames();
        openStrings();
        while (!loadNextString()) {}
        final StringBuffer failures = new StringBuffer();
        try {
            final DataInputStream dataInputStream = new DataInputStream(app.getClass().getResourceAsStream("/$check"));
            // Each /$check record is an id (-1 ends the list), two shorts, two bytes and a mode
            // byte, where 1 and 2 select different checks. Failures are listed as "id:code" joined
            // by ", ".
            short checkId = dataInputStream.readShort();
            while (checkId != -1) {
                final int widthLimit = dataInputStream.readUnsignedShort();
                final int heightLimit = dataInputStream.readUnsignedShort();
                final int bodyFont = dataInputStream.readUnsignedByte();
                final int headingFont = dataInputStream.readUnsignedByte();
                final byte checkMode;
                final boolean wrappedMode = (checkMode = dataInputStream.readByte()) == 1;
                final String name;
                if ((name = getName(checkId)) != null) {
                    final int verdict;
                    if ((verdict = checkString(name, widthLimit, heightLimit, headingFont, bodyFont, wrappedMode, checkMode == 2)) != 0) {
                        if (failures.length() != 0) {
                            failures.append(", ");
                        }
                        failures.append(checkId);
                        failures.append(':');
                        failures.append(verdict);
                    }
                }
                checkId = dataInputStream.readShort();
            }
            dataInputStream.close();
            System.gc();
            try {
                Thread.sleep(50L);
            }
            catch (Exception ex) {}
        }
        catch (Exception ex2) {}
        AppTHQswfb.activeMask = savedMask;
        countNames();
        openStrings();
        while (!loadNextString()) {}
        report = failures.toString();
    }

    public static final void drawReport(final Graphics graphics, final int reportWidth, final int reportHeight) {
        if (report != null) {
            // A non-empty report is drawn in white on a full red box. An empty one, meaning every
            // check passed, shows a green box of half height. Null draws nothing.
            if (report.length() > 0) {
                graphics.setColor(16711680);
                fillBox(graphics, 0, 0, reportWidth, reportHeight);
                graphics.setColor(16777215);
                final int length = report.length();
                final Font font = graphics.getFont();
                int i = 0;
                int lineIndex = 0;
                final int height = font.getHeight();
                while (i < length) {
                    final int lineLength = measureLine(font, reportWidth, report, i);
                    graphics.drawSubstring(report, i, lineLength, 0, lineIndex * height, 0);
                    i += lineLength;
                    ++lineIndex;
                }
                return;
            }
            graphics.setColor(65280);
            fillBox(graphics, 0, 0, reportWidth, reportHeight >> 1);
        }
    }

    /**
     * Returns how many chars from n2 fit in width n, breaking after a space. With no space left,
     * or a first word too wide, it returns the whole rest. The result is at least 1, so drawReport
     * always advances. Example: in "ab cd ef" where "ab cd" fits but the whole does not, it
     * returns 6 ("ab cd ").
     */
    private static int measureLine(final Font font, final int fitWidth, final String s, final int lineStart) {
        int fitCount = s.length() - lineStart;
        int spaceAt = s.indexOf(32, lineStart);
        if (spaceAt < 0) {
            return fitCount;
        }
        while (font.substringWidth(s, lineStart, spaceAt - lineStart) < fitWidth && spaceAt < s.length()) {
            fitCount = spaceAt - lineStart + 1;
            spaceAt = s.indexOf(32, spaceAt + 1);
            if (spaceAt < 0) {
                spaceAt = s.length();
                if (font.substringWidth(s, lineStart, spaceAt - lineStart) < fitWidth) {
                    return s.length() - lineStart;
                }
            }
        }
        return fitCount;
    }

    private static void advanceCursor() {
        ++loadCursor;
        // Skips strings outside activeMask and ids with no index entry.
        while (loadCursor < 339 && ((getDbValue(5, loadCursor, 0) & activeMask) == 0x0 || stringOffsets[loadCursor] == 0)) {
            ++loadCursor;
        }
    }

    /**
     * Returns 0 when the text passes, and checkTooBig (1) when a measured width or height
     * exceeds its limit. It returns checkMissingGlyph (2) when either font has flag 1 and misses a
     * glyph, and checkSplitWord (3) when wrapping breaks inside a word.
     */
    private static final int checkString(final String checkedText, final int maxTextWidth, final int maxTextHeight, final int headingFontId, final int bodyFontId, final boolean isWrapped, final boolean oneLineHigh) {
        final int bodyFontFlag = fontKind(bodyFontId);
        boolean bodyLacksGlyph = false;
        if (bodyFontFlag == 1 && hasMissingGlyph(checkedText, bodyFontId)) {
            bodyLacksGlyph = true;
        }
        if (!bodyLacksGlyph) {
            final int headingFontFlag = fontKind(headingFontId);
            boolean headingLacksGlyph = false;
            if (headingFontFlag == 1 && hasMissingGlyph(checkedText, headingFontId)) {
                headingLacksGlyph = true;
            }
            if (!headingLacksGlyph) {
                final int bodyLineHeight = fontLineHeight(bodyFontId);
                if (isWrapped) {
                    if (breaksBetweenWords(checkedText, maxTextWidth, headingFontId, bodyFontId)) {
                        final int measureWrappedText;
                        if ((measureWrappedText = measureWrappedText(maxTextWidth, maxTextHeight, checkedText, headingFontId, bodyFontId)) > maxTextHeight) {
                            return checkTooBig;
                        }
                        return 0;
                    }
                    else {
                        return checkSplitWord;
                    }
                }
                else {
                    if (oneLineHigh) {
                        if (breaksBetweenWords(checkedText, maxTextWidth, headingFontId, bodyFontId)) {
                            if (bodyLineHeight > maxTextHeight) {
                                return checkTooBig;
                            }
                            return 0;
                        }
                        else {
                            return checkSplitWord;
                        }
                    }
                    else {
                        int singleLineHeight = bodyLineHeight;
                        if (fontKind(bodyFontId) == 1) {
                            singleLineHeight = glyphHeight(bodyFontId);
                        }
                        int textWidth;
                        // A limit of 0 is not checked here.
                        if ((textWidth = textWidth(bodyFontId, checkedText)) > maxTextWidth && maxTextWidth > 0 || singleLineHeight > maxTextHeight && maxTextHeight > 0) {
                            return checkTooBig;
                        }
                        return 0;
                    }
                }
            }
        }
        return checkMissingGlyph;
    }

    /**
     * True when every wrap break falls just after a space, '-', '_' or '|'. Empty text counts as
     * true.
     */
    private static final boolean breaksBetweenWords(final String s, final int wrapWidth, final int wrapHeadingFont, final int wrapBodyFont) {
        boolean allAtWordEnds = true;
        final int length;
        if ((length = s.length()) == 0) {
            return true;
        }
        int linePos = 0;
        int lineFont;
        int lineChars = lineFont = -1;
        while (linePos < length && (lineChars = measureLine(lineFont = pickLineFont(lineFont, s, linePos, wrapHeadingFont, wrapBodyFont), wrapWidth, s, linePos)) != 0 && (linePos += lineChars) < length) {
            final char breakChar;
            if ((breakChar = s.charAt(linePos - 1)) != ' ' && breakChar != '-' && breakChar != '_' && breakChar != '|') {
                allAtWordEnds = false;
                break;
            }
        }
        return allAtWordEnds;
    }

    public static final String unescapeUnicode(String s) {
        final StringBuffer sb = new StringBuffer();
        if (s != null) {
            int escapeAt = s.indexOf("\\u");
            int prevEscape = -2;
            final int inputLength = s.length();
            for (; escapeAt < inputLength && escapeAt >= 0; escapeAt = s.indexOf("\\u", escapeAt + 1)) {
                if (escapeAt > 0) {
                    sb.append(s.substring((prevEscape < 0) ? 0 : (prevEscape + 6), escapeAt));
                }
                sb.append(parseHexChar(s.substring(escapeAt + 2, escapeAt + 6)));
                prevEscape = escapeAt;
            }
            if (prevEscape >= 0) {
                sb.append(s.substring(prevEscape + 6));
            }
            else if (prevEscape == -2) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static final String parseHexChar(final String s) {
        return String.valueOf((char)Integer.parseInt(s.trim(), 16));
    }

    public static final int scaleTime(final int n) {
        // Multiplies by 2880/4096 (0.703125) in long to avoid int overflow; 1000 becomes 703.
        return (int)(n * 2880L >> 12);
    }


	public static int bufferToggleTime=0;
	public static final int max(int a, int b) {
		return a > b ? a : b;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}

		if (value > max) {
			return max;
		}

		return value;
	}

	public static final int scaleSine(int angle, int scale) {
		// There are 512 units per turn. sineTable covers the first quarter (indices 0 to 128), and
		// the other quadrants mirror or negate it.
		angle &= 511;
		long result = 0;
		switch(angle/128) {
		case 0:
			result = sineTable[angle];
			break;

		case 1:
			result = sineTable[256 - angle];
			break;

		case 2:
			result = -sineTable[angle - 256];
			break;

		case 3:
			result = -sineTable[512 - angle];
		}

		// Entries are 16.16 fixed point: an entry of 65536 with scale 100 yields 100.
		return (int)((result * scale) >> 16);
	}

	public static final int randomMod(int n) {
		int val;
		if ((val = Timer.nextRandom()) < 0) {
			val = -val;
		}

		return val % n;
	}

	private static final int[] buffer = new int[339];

	/** Replaces every "{n}" placeholder whose number equals index with value. */
	public static final void replaceArg(StringBuffer text, int index, String value) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '{') {
				int number = 0;
				int j = i + 1;
				// At most three digits are read after '{', so "{1234}" is left untouched.
				while (j < i + 4 && j < text.length()) {
					int digit;
					if ((digit = text.charAt(j) - '0') >= 0 && digit < 10) {
						number = number * 10 + digit;
						j++;
						continue;
					}
					if (digit == '}' - '0' && number == index) {
						j++;
						text.delete(i, j);
						text.insert(i, value);
						// Moves i to the last inserted character, so placeholders inside value are
						// never expanded.
						i += value.length() - 1;
					}
					break;
				}
			}
		}
	}

	/** Returns the field at the given index of a separator-delimited string, or null. */
	public static final String splitField(String s, int index, char separator) {
		int length = s.length();
		int end;
		// Adjacent separators yield empty fields. splitField("ab,cd,ef", 1, ',') returns "cd".
		for (int start = 0; start < length; start = end + 1) {
			if ((end = s.indexOf(separator, start)) == -1) {
				end = length;
			}
			if (index == 0) {
				return s.substring(start, end);
			}
			index--;
		}
		return null;
	}
	private static boolean reloadRequested;
	private static byte[][] imageHeaders;
	private static byte[][] objectData;
	private static byte[][] paletteExtra;

	private static final boolean inputsDiffer(int[] a, int[] b) {
		if (a != null && b != null) {
			if (a.length != b.length) {
				return true;
			}

			for(int i = a.length - 1; i >= 0; --i) {
				if (a[i] != b[i]) {
					return true;
				}
			}
		} else if (a != null || b != null) {
			return true;
		}

		return false;
	}

	/**
	 * Staged loader polled each frame. It returns true only once every stage is done and at least
	 * 1000 ms have passed since the first call. loadProgress[0] collects pending work and
	 * loadProgress[1] counts loaded images.
	 */
	private static final boolean updateLoad(int mask, int[] inputs, boolean block, boolean gc) {
		if (isAnyPlaying()) {
			loadProgress[0] = 1;
			loadProgress[1] = 0;
			return false;
		}

		long now = Timer.currentTime();
		// The first call only records the start time and starts the extra load. loadInProgress routes
		// later calls to the branches below until completion clears it.
		if (!loadInProgress) {
			loadStartTime = now;
			int pending;
			isLoaded = (pending = scheduleTasks(mask)) == 0;
			if (!isLoaded) {
				loadProgress[0] = pending;
				loadProgress[1] = 0;
			}

			loadInProgress = true;
			return false;
		} else if (reloadRequested || mask != activeMask || inputsDiffer(inputs, extraOutfits)) {
			reloadRequested = false;
			activeMask = mask;
			if (inputs != null) {
				// extraOutfits is a copy, so later edits to the caller's inputs array do not count as a
				// change.
				if (extraOutfits == null || extraOutfits.length != inputs.length) {
					extraOutfits = new int[inputs.length];
				}

				System.arraycopy(inputs, 0, extraOutfits, 0, inputs.length);
			} else {
				extraOutfits = null;
			}

			if (isLoaded) {
				loadProgress[0] = 0;
				loadProgress[1] = 0;
			}

			int imagesLeft;
			loaded = (imagesLeft = prepareImages()) == 0;
			int slotsLeft;
			soundsLoaded = (slotsLeft = countActiveSlots()) == 0;
			int namesLeft;
			namesLoaded = (namesLeft = countNames()) == 0;
			loadProgress[0] += imagesLeft + slotsLeft + namesLeft;
			if (gc) {
				System.gc();
			}

			return false;
		} else if (namesLoaded && loaded && soundsLoaded && isLoaded) {
			if (now - loadStartTime < 1000L) {
				return false;
			}

			loadInProgress = false;
			return true;
		} else {
			int i = frameDelay;

			// With block set, stages are stepped until all are done or frameDelay ms have passed
			// since now. Otherwise exactly one step runs.
			while(loadNextStep() && block && Timer.currentTime() - now < (long)i) {
			}

			return false;
		}
	}

	/**
	 * Advances only the first unfinished stage, in the fixed order images, slots, names, then
	 * processNextTask. Returns false once all four are done.
	 */
	private static boolean loadNextStep() {
		if (!loaded) {
			loaded = loadNextImages();
			return true;
		} else if (!soundsLoaded) {
			openAudio();
			soundsLoaded = loadNextSlot();
			return true;
		} else if (!namesLoaded) {
			openStrings();
			namesLoaded = loadNextString();
			return true;
		} else if (!isLoaded) {
			isLoaded = app.processNextTask();
			return true;
		} else {
			return false;
		}
	}
		public static final int currentMask() {
		return activeMask;
	}

	public static final void requestReload() {
		reloadRequested = true;
	}

	public static final int readResource(String path) {
		int readCount = 0;

		try {
			DataInputStream input1;
			readCount = (input1 = new DataInputStream(app.getClass().getResourceAsStream(path))).read(dataBlob);
			// One read may stop short of the end (a compressed jar entry comes in pieces), so the
			// reading goes on until the resource or dataBlob ends.
			for (int n; readCount > 0 && (n = input1.read(dataBlob, readCount, dataBlob.length - readCount)) > 0; readCount += n) {
			}
			input1.close();
		} catch (Exception e) {}

		return readCount;
	}

	/**
	 * Entries follow an optional 3-byte prefix, each preceded by an unsigned-short length, and a
	 * zero length ends the list. The chosen entry is copied into dataBlob and its length returned, or
	 * 0 when entry lies past the end.
	 */
	public static final int readResourceEntry(String path, int entry, boolean hasPrefix) {
		int length = 0;

		try {
			DataInputStream input = new DataInputStream(app.getClass().getResourceAsStream(path));
			if (hasPrefix) {
				input.skipBytes(3);
			}

			int size;
			length = size = input.readUnsignedShort();
			int index = 0;
			while (size > 0) {
				if (index == entry) {
					input.readFully(dataBlob, 0, size);
					break;
				}

				input.skipBytes(size);
				length = size = input.readUnsignedShort();
				index++;
			}

			input.close();
			return length;
		} catch (Exception e) {}

		return length;
	}

	public static final int readFully(DataInputStream input, byte[] buffer, int offset, int length) throws Exception {
		input.readFully(buffer, offset, length);
		return length;
	}

	/** The packed value holds x in its high 32 bits and y in its low 32 bits. */
	public static boolean withinRadius(long packed, int dist) {
		long dx = (int)(packed >> 32);
		long dy = (int)packed;
		// The comparison is strict and done in long, so squares are not cut to 32 bits. For (3, 4)
		// with dist 5 it returns false.
		return dx * dx + dy * dy < (long)dist * dist;
	}

	public static final int angleOf(long packed) {
		if (packed == 0L) {
			return 0;
		} else {
			int dx = (int)(packed >> 32);
			int dy = (int)packed;
			int angle = 0;
			int absY = dy < 0 ? -dy : dy;
			if (dx >= 0) {
				angle += 64 - fixedAtan(fixedDiv(dx - absY, dx + absY));
			} else {
				angle += 192 - fixedAtan(fixedDiv(dx + absY, absY - dx));
			}

			// Negative y mirrors to 512 - angle. The zero vector returns 0.
			if (dy < 0) {
				angle = 512 - angle;
			}

			return angle;
		}
	}

	public static final int countBits(int value) {
		int count = 0;
		// The loop runs 32 times until the bit shifts out, so the sign bit counts too:
		// countBits(-1) is 32.
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((value & bit) != 0) {
				count++;
			}
		}
		return count;
	}

	public static final int dirX(int dir) {
		// Opposite bits cancel, so dir 10 gives 0.
		return ((dir & 2) != 0 ? 1 : 0) + ((dir & 8) != 0 ? -1 : 0);
	}

	public static final int dirY(int dir) {
		return ((dir & 4) != 0 ? 1 : 0) + ((dir & 1) != 0 ? -1 : 0);
	}

	public static final int sign(int n) {
		if (n == 0) {
			return 0;
		} else {
			return n < 0 ? -1 : 1;
		}
	}

	public static final boolean pollLoad(int mask) {
		return updateLoad(mask, null, true, false);
	}

	public static int[][] valueTable;
	public static int[] valueList;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int scrollX;
	public static int scrollY;
	public static int cursorY;
	public static final int screenArea = 240 * 320;
	public static boolean running;
	public static boolean paused;
	public static int menuIndex;
	public static int menuCount;
	public static byte[] saveData;

	public static final void drawSprite(Graphics g, int id, int x, int y) {
		drawSpriteAt(g, id, x, y, 0);
	}

	public static final void drawSpriteAt(Graphics g, int id, int x, int y, int animTime) {
		drawOutfit(g, id, outfitData[id], x, y, animTime);
	}

	public static final boolean hasOutfit(int id) {
		return outfitData[id] != null;
	}

	public static final int outfitFrameCount(int id) {
		return outfitData[id][8] & 255;
	}

	public static final int outfitFrameInterval(int id) {
		byte data;
		// With bit 7 set, the low seven bits count in tens, so 0x85 gives 50.
		return ((data = outfitData[id][3]) & 128) != 0 ? (data & 127) * 10 : data & 127;
	}

	public static final int outfitCycleTime(int id) {
		return outfitFrameCount(id) * outfitFrameInterval(id);
	}

	public static final int outfitBoxWidth(int id) {
		return outfitData[id][6] & 255;
	}

	public static final int outfitBoxHeight(int id) {
		return outfitData[id][7] & 255;
	}

	public static final Image getImage(int id, int tileIndex) {
		return images[frameIndex(id, tileIndex)];
	}

	/**
	 * Each record built below holds 8 header bytes, the frame count at byte 8 and 4 bytes per
	 * frame. After that come a big-endian sequence length and that many big-endian image indices.
	 * outfitData must already have a slot per outfit. A swallowed exception leaves the tables
	 * partly filled.
	 */
	public static final void loadOutfits() {
		try {
			Class cls = app.getClass();
			DataInputStream input = new DataInputStream(cls.getResourceAsStream("/outfits"));
			input.skipBytes(3);
			imageCount = input.readUnsignedShort();
			imageHeaders = new byte[imageCount][];
			imageWanted = new byte[imageCount];
			images = new Image[imageCount];

			int i;
			for(i = 0; i < imageCount; ++i) {
				// Bytes 2 to 4 come from the stream, and bytes 3 and 4 form blobGroupOf. Bytes
				// 0 and 1 are copied from the header of the outfit using this image.
				byte[] tile = new byte[5];
				readFully(input, tile, 2, 3);
				imageHeaders[i] = tile;
			}

			int count = input.readUnsignedShort();

			for(i = 0; i < count; ++i) {
				byte[] header = new byte[8];
				readFully(input, header, 0, 8);
				int numFrames;
				byte[] positions = new byte[(numFrames = input.readByte() & 255) << 2];
				readFully(input, positions, 0, numFrames << 2);
				int seqLength;
				byte[] sequence = new byte[(seqLength = input.readUnsignedShort()) << 1];
				readFully(input, sequence, 0, seqLength << 1);
				byte[] full = new byte[9 + (numFrames << 2) + 2 + (seqLength << 1)];
				outfitData[i] = full;
				System.arraycopy(header, 0, full, 0, 8);
				full[8] = (byte)numFrames;
				System.arraycopy(positions, 0, full, 9, numFrames << 2);
				full[9 + (numFrames << 2)] = (byte)(seqLength >> 8);
				full[9 + (numFrames << 2) + 1] = (byte)seqLength;
				System.arraycopy(sequence, 0, full, 9 + (numFrames << 2) + 2, seqLength << 1);
				int frames = frameCount(i);

				for(int j = 0; j < frames; ++j) {
					int idx = frameIndex(i, j);
					imageHeaders[idx][0] = header[0];
					imageHeaders[idx][1] = header[1];
				}
			}

			int objectCount = input.readUnsignedShort();
			objectData = new byte[objectCount][];
			paletteExtra = new byte[objectCount][];

			int length;
			for(i = 0; i < objectCount; ++i) {
				byte[] data = new byte[length = input.readUnsignedShort() * 3];
				readFully(input, data, 0, length);
				objectData[i] = data;
				if ((length = input.readUnsignedShort()) > 0) {
					byte[] padding = new byte[length];
					readFully(input, padding, 0, length);
					paletteExtra[i] = padding;
				}
			}

			input.close();
		} catch (Exception e) {}

	}

	/**
	 * Marks images used by outfits that shouldLoad accepts, frees the unmarked ones and returns
	 * how many marked images are still missing. Rewinding loadCursor makes loadNextImages rescan
	 * from slot 0.
	 */
	public static final int prepareImages() {
		int toRead = 0;

		int i;
		for(i = 0; i < imageCount; ++i) {
			imageWanted[i] = 0;
		}

		for(i = 0; i < 304; ++i) {
			if (shouldLoad(i)) {
				int numFrames = frameCount(i);

				for(int j = 0; j < numFrames; ++j) {
					int idx = frameIndex(i, j);
					imageWanted[idx] = 1;
				}
			}
		}

		for(i = 0; i < imageCount; ++i) {
			if (imageWanted[i] == 0) {
				images[i] = null;
			} else if (images[i] == null) {
				++toRead;
			}
		}

		closeReader();
		loadCursor = 0;
		groupBlobUnread = true;
		return toRead;
	}

	/**
	 * Decodes at most one image per call. Once loadCursor reaches imageCount, it closes the stream
	 * and returns true.
	 */
	public static final boolean loadNextImages() {
		for(boolean loaded = false; loadCursor < imageCount && !loaded; loaded = loadImageStep()) {
		}

		if (loadCursor == imageCount) {
			try {
				input.close();
			} catch (Exception e) {}

			input = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the next image slot from the sequential "/images" stream, opened on demand past its
	 * 5-byte prefix. Consecutive slots with equal blobGroupOf values share one length-prefixed
	 * blob. loadCursor advances even when an exception is swallowed, so a failing slot is skipped
	 * and not retried.
	 */
	private static boolean loadImageStep() {
		boolean loaded = false;

		try {
			if (input == null) {
				Class cls = app.getClass();
				input = new DataInputStream(cls.getResourceAsStream("/images"));
				input.skipBytes(5);
			}

			int blobGroup = blobGroupOf(loadCursor);
			// At a group boundary, groupBlobUnread still true means no slot of the previous group read its
			// blob, so the blob's length is read and its bytes skipped to keep the stream aligned.
			if (loadCursor != 0 && blobGroup != blobGroupOf(loadCursor - 1)) {
				imageChained = false;
				if (groupBlobUnread) {
					int skip = readShortValue();
					input.skipBytes(skip);
				}

				groupBlobUnread = true;
			}

			// True when an earlier slot of the same group is loaded, so readImage reuses the bytes
			// already in dataBlob instead of reading the stream.
			boolean chained = chainedLoaded(blobGroup, loadCursor);
			if (imageWanted[loadCursor] == 1 && images[loadCursor] == null) {
				groupBlobUnread = false;
				images[loadCursor] = loadImage(chained);
				loaded = true;
			}
		} catch (Exception e) {}

		++loadCursor;
		return loaded;
	}

	private static boolean containsIndex(int index) {
		if (extraOutfits != null) {
			int i = 0;

			for(int length = extraOutfits.length; i < length; ++i) {
				if (extraOutfits[i] == index) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean shouldLoad(int id) {
		return hasOutfit(id) && ((getDbValue(6, id, 0) & activeMask) != 0 || containsIndex(id));
	}

	private static boolean chainedLoaded(int groupId, int index) {
		return imageChained && index > 0 && groupId == blobGroupOf(index - 1) ? (images[index - 1] != null ? true : chainedLoaded(groupId, index - 1)) : false;
	}

	private static int blobGroupOf(int index) {
		byte[] data;
		return ((data = imageHeaders[index])[3] & 255) << 8 | data[4] & 255;
	}

	private static int frameCount(int id) {
		byte[] data;
		int lengthPos = 9 + (((data = outfitData[id])[8] & 255) << 2);
		return (data[lengthPos] & 255) << 8 | data[lengthPos + 1] & 255;
	}

	private static int frameIndex(int id, int tileIndex) {
		byte[] data;
		int entryPos = 9 + (((data = outfitData[id])[8] & 255) << 2);
		// tileIndex wraps modulo the sequence length, so any non-negative counter works. A zero
		// length throws ArithmeticException.
		entryPos += 2 + (tileIndex % ((data[entryPos] & 255) << 8 | (data[entryPos + 1] & 255)) << 1);
		return (data[entryPos] & 255) << 8 | data[entryPos + 1] & 255;
	}

	private static int readShortValue() throws Exception {
		return input.readUnsignedShort();
	}

	private static Image loadImage(boolean sharesBlob) throws Exception {
		Image img = readImage(sharesBlob);
		++loadProgress[1];
		return img;
	}
	private static final Image readImage(boolean reuseBlob) throws Exception {
		if (!reuseBlob) {
			lastImageLength = input.readUnsignedShort();
			readFully(input, dataBlob, 0, lastImageLength);
			imageChained = true;
		}

		return createImage(dataBlob, lastImageLength);
	}

	private static final void drawOutfit(Graphics g, int id, byte[] data, int x, int y, int flags) {
		x += data[4];
		y += data[5];
		int maxWidth = data[6] & 255;
		int maxHeight = data[7] & 255;
		byte align = data[2];
		int numFrames = data[8] & 255;
		int interval = (data[3] & 128) != 0 ? (data[3] & 127) * 10 : data[3] & 127;
		byte transform = 0;
		if (numFrames > 0) {
			// The frame is flags / interval % numFrames, so interval must be non-zero. With
			// interval 5 and 3 frames, flags 17 picks frame 0.
			int cycleIndex = flags / interval % numFrames;
			int dataIndex = 9 + (cycleIndex << 2);
			interval = data[dataIndex];
			transform = data[1 + dataIndex];
			x += data[2 + dataIndex];
			y += data[3 + dataIndex];
			flags = interval & 255;
		}

		boolean tiled = true;
		Image sheetImage = null;
		int width = 0;
		int height = 0;
		// Tiling applies only when the record holds at most one sequence entry and the image
		// exceeds the maxWidth by maxHeight box in both orientations.
		if (data.length <= 9 + (numFrames << 2) + 2 + 3) {
			sheetImage = getImage(id, 0);
			width = sheetImage.getWidth();
			height = sheetImage.getHeight();
			if (maxWidth == 0 || maxHeight == 0 || width <= maxWidth && height <= maxHeight || height <= maxWidth && width <= maxHeight) {
				tiled = false;
			}
		} else {
			tiled = false;
		}

		if (tiled) {
			// Anchor bits follow Graphics: RIGHT (8) shifts x by the full box width and HCENTER
			// (1) by half. BOTTOM (32) and VCENTER (2) do the same for y.
			if ((align & 8) > 0) {
				x -= maxWidth;
			} else if ((align & 1) > 0) {
				x -= maxWidth >> 1;
			}

			if ((align & 32) > 0) {
				y -= maxHeight;
			} else if ((align & 2) > 0) {
				y -= maxHeight >> 1;
			}

			drawSheetTile(g, x, y, maxWidth, maxHeight, sheetImage, flags, transform);
		} else {
			Image img = getImage(id, flags);
			// The low two bits give 0, 90, 180 or 270, and bits 2 and 3 move up by 11. Transform 5
			// gives 90 | 8192 = 8282.
			int xform = ((transform & 3) * 90 | (transform & 12) << 11);
			if (xform == 0) {
				g.drawImage(img, x, y, align);
			} else {
				drawTransformed(g, img, x, y, align, xform);
			}

		}
	}
	private static byte[][] fontData1;
	private static short[][] fontRanges1;
	private static short[][] fontRanges2;


	public static final Font defaultFont() {
		return Font.getFont(0, 0, 0);
	}

	public static final int drawString(int id, String s, int x, int y, int anchor) {
		return drawString(id, graphics, s, x, y, anchor);
	}

	public static final int drawTextRange(int id, Graphics g, Object s, int offset, int length, int x, int y, int anchor) {
		int width = 0;

		byte flag;
		// Only fonts whose first data byte is 1 draw. Other kinds draw nothing and report 0, as do
		// the measuring methods below.
		if ((flag = fontRecords[id][0]) == 1) {
			width = drawString(id, g, s, offset, length, x, y, anchor);
		}

		return width;
	}

	public static final int drawString(int id, Graphics g, String s, int x, int y, int anchor) {
		return drawTextRange(id, g, s, 0, s.length(), x, y, anchor);
	}

	public static final int charWidth(int id, char c) {
		byte flag;
		if ((flag = fontRecords[id][0]) == 1) {
			return charAdvance(id, c);
		}
		return 0;
	}

	public static final int charGap(int id, char c) {
		byte flag;
		if ((flag = fontRecords[id][0]) == 1) {
			return charSpacing(id, c);
		}
		return 0;
	}

	public static final int textWidth(int id, Object s) {
		return s instanceof String ? measureText(id, s, 0, ((String)s).length()) : measureText(id, s, 0, ((char[])s).length);
	}

	public static final int measureText(int id, Object s, int offset, int length) {
		byte flag;
		if ((flag = fontRecords[id][0]) == 1) {
			return measureString(id, s, offset, length);
		}
		return 0;
	}

	public static final int fontAscent(int id) {
		byte flag;
		if ((flag = fontRecords[id][0]) == 1) {
			return baselineAt(id);
		}
		return 0;
	}

	public static final int fontLineHeight(int id) {
		byte flag;
		if ((flag = fontRecords[id][0]) == 1) {
			return lineHeightAt(id);
		}
		return 0;
	}

	public static final boolean hasMissingGlyph(String text, int id) {
		int i = 0;

		for(int len = text.length(); i < len; ++i) {
			char ch = text.charAt(i);
			// Returns true at the first character other than { } | _ for which findCharIndex
			// returns -2.
			if (ch != '{' && ch != '}' && ch != '|' && ch != '_' && findCharIndex(id, ch) == -2) {
				return true;
			}
		}

		return false;
	}

	public static final int fontKind(int id) {
		return fontRecords[id][0];
	}

	/**
	 * At offset o, dataBlob holds a signed 16-bit byte count. If it is positive, a range count
	 * follows, then per range a min, a max and max - min + 1 glyph bytes. Returns the offset after
	 * what was parsed.
	 */
	private static final int readCharTable(int id, byte[][] charTables, short[][] rangeTables, int o) {
		short bytes = loadShort(dataBlob, o);
		o+=2;
		if (bytes > 0) {
			short[] rangeList = new short[27];
			rangeTables[id] = rangeList;
			charTables[id] = new byte[bytes];
			int tableOffset = 0;
			byte rangeCount = dataBlob[o++];

			for(int i = 0; i < rangeCount; ++i) {
				short min = loadShort(dataBlob, o);
				o+=2;
				short max = loadShort(dataBlob, o);
				o+=2;
				int len = max - min + 1;
				System.arraycopy(dataBlob, o, charTables[id], tableOffset, len);
				o+=len;
				// Each range takes three shorts: min, max and the start offset in charTables. Slots
				// 0 to 23 fit 8 ranges. Slot 24 holds the count, 25 the first min and 26 the last
				// max.
				rangeList[i * 3] = (short)min;
				rangeList[i * 3 + 1] = (short)max;
				rangeList[i * 3 + 2] = (short)tableOffset;
				tableOffset += len;
			}

			rangeList[24] = (short)rangeCount;
			rangeList[24 + 1] = rangeList[0];
			rangeList[24 + 2] = rangeList[rangeCount * 3 - 2];
		}

		return o;
	}

	public static int					mainState;
	public static final Object			keyLock				= new Object();
	public static int					stateTimer;
	private static final int[]			dataTable			= new int[ 339 ];
	private static byte[]				rawBytes;
	private static boolean				ready;
	private static short[][]			glyphRanges;
	private static byte[][]				shadowGlyphs;
	private static short[][]			shadowRanges;
	private static short[][]			widthRanges;		// per font: the char ranges of its width table in charWidthTables
	private static int					cheatCode;
	private static long					actionState;		// game actions held down
	/**
	 * Bits of actions released in the same frame they were pressed; clearKeyEdges removes them
	 * from actionState at the end of the frame.
	 */
	private static long					actionReleasePending;
	private static long					keyState;			// key codes 0..63 held down
	private static long					negKeyState;		// negative key codes held down
	private static long					keyReleasePending;
	private static long					negKeyReleasePending;
	private static int					keyPressTime;
	private static int					keyReleaseTime;
	private static int					keyPressFrame;
	private static char					lastChar;
	public static int					areaWidth;
	public static int					areaHeight;
	private static int[]				indexBuffer;
	private static int[]				valueBuffer;
	private static Unit			activeObject;
	private static int[]				extraBuffer;
	public static boolean				optionEnabled;
	public static byte					currentMode;
	public static int[]					primaryValues;
	public static int[]					secondaryValues;
	public static boolean				namesLoaded;
	public static boolean				visible;
	public static byte[]				tempData;
	public static byte[]				loadData;
	public static final int[]			constants = new int[ 0 ];
	public static int[]					eventQueue;

	public static final void loadFonts()
	{
		final int FONTS = 5; // number of fonts

		readResource( "/fnt" );

		// Byte 3 of the resource holds the set count, and the entries start at byte 4.
		int ofs = 3;
		final byte[] blob = dataBlob;
		ofs++;
		final byte setCount;
		glyphRanges = new short[ setCount = blob[ 3 ] ][];
		glyphIndices = new byte[ setCount ][];
		shadowRanges = new short[ setCount ][];
		shadowGlyphs = new byte[ setCount ][];
		Object o = null;

		for( int i = 0; i < setCount; i++ )
		{
			// Glyphs
			ofs += 2;
			ofs = readCharTable( i, glyphIndices, glyphRanges, ofs );
			ofs = readCharTable( i, shadowGlyphs, shadowRanges, ofs );

			final int langCount = getLanguageCount();
			for( int langIndex = 0; langIndex < langCount; langIndex++ )
			{
				// Each entry is 4 bytes: a big-endian char, its glyph index and its shadow glyph
				// index.
				final byte entryCount = loadByte( dataBlob, ofs );
				ofs++;
				for( int ch = 0; ch < entryCount; ch++ )
				{
					// Only keep the entries of the selected language
					if( langIndex == getLanguageIndex() )
					{
						final char c = loadChar( dataBlob, ofs );
						ofs += 2;
						final byte glyph = loadByte( dataBlob, ofs );
						ofs++;
						final byte shadowGlyph = loadByte( dataBlob, ofs );
						ofs++;

						// The char must lie inside one of the set's ranges, because a -1 from
						// findRange would give a negative array index.
						final int glyphRange = findRange( glyphRanges[ i ], c );
						glyphIndices[ i ][ glyphRanges[ i ][ glyphRange * 3 + 2 ] + c - glyphRanges[ i ][ glyphRange * 3 + 0 ] ] = glyph;

						final int shadowRange = findRange( shadowRanges[ i ], c );
						shadowGlyphs[ i ][ shadowRanges[ i ][ shadowRange * 3 + 2 ] + c - shadowRanges[ i ][ shadowRange * 3 + 0 ] ] = shadowGlyph;
					} else
					{
						ofs += 4;
					}
				}
			}
		}

		// Fonts
		final byte fontCount;
		widthRanges = new short[ fontCount = dataBlob[ ofs++ ] ][];
		charWidthTables = new byte[ fontCount ][];
		for( int i = 0; i < fontCount; i++ )
		{
			ofs += 2;
			final short len = loadShort( dataBlob, ofs );
			ofs += 2;
			fontRecords[ i ] = new byte[ len ];
			System.arraycopy( dataBlob, ofs, fontRecords[ i ], 0, len );
			ofs += len;
			// Byte 0 is 1 for bitmap fonts, and byte 10 set means a per-char width table follows
			// this record.
			if( fontRecords[ i ][ 0 ] == 1 && ( fontRecords[ i ][ 10 ] == 1 ) )
			{ // Use glyph file for char-widths
				ofs = readCharTable( i, charWidthTables, widthRanges, ofs );
			}
		}

		// Native fonts
		for( int i = 0; i < FONTS; i++ )
		{
			if( fontRecords[ i ][ 0 ] == 0 )
			{
				final byte style = fontRecords[ i ][ 1 ];
				// The masks split one byte into the MIDP face (0, 32, 64), style bits (0..7) and
				// size (0, 8, 16).
				fonts[ i ] = Font.getFont( ( style & 0x60 ), ( style & 7 ), ( style & 0x18 ) );
			}
		}
	}

	private static final int drawString( int fontSet, Graphics g, Object s, int start, int len, int x, int y, int align )
	{
		if( len == 0 ) return 0;

		final byte[] font = fontRecords[ fontSet ];
		final boolean str = s instanceof String;

		int base = y + font[ 3 ];
		final byte glyphImg = font[ 7 ];
		final byte shadowImg = font[ 9 ];
		final boolean hasShadow = font[ 8 ] != 0;
		final int glyphLineHeight = lineHeightAt( fontSet );
		final int glyphCellW = outfitBoxWidth( glyphImg );

		final byte shadowDy = font[ 6 ];

		// These flags match the Graphics anchors: 8 RIGHT and 1 HCENTER shift x, while 0x20
		// BOTTOM, 2 VCENTER and 0x40 BASELINE shift y. For example, HCENTER with a 40 px string
		// moves x left by 20.
		if( ( align & 8 ) > 0 )
		{
			x -= measureString( fontSet, s, start, len );
		} else if( ( align & 1 ) > 0 )
		{
			x -= ( measureString( fontSet, s, start, len ) >> 1 );
		}

		if( ( align & 0x20 ) > 0 )
		{
			base -= glyphLineHeight;
		} else if( ( align & 2 ) > 0 )
		{
			base -= ( glyphLineHeight >> 1 );
		} else if( ( align & 0x40 ) > 0 )
		{
			base -= ( glyphLineHeight - font[ 4 ] );
		}

		final int x0 = x;
		int pendingGap = 0;
		for( int i = start; i < start + len; i++ )
		{
			// the spacing of the previous character is applied before drawing
			final int cx = x + pendingGap;
			final char ch = str ? ( (String) s ).charAt( i ) : ( ( (char[]) s )[ i ] );
			final int index = findCharIndex( fontSet, ch );
			pendingGap = charSpacing( fontSet, ch );

			// A stored -2 means the char is inside a range but has no glyph, so it is drawn as a
			// red box one cell wide. A -1 means it is outside every range and nothing is drawn.
			if( index == -2 )
			{
				g.setColor( 0x00ff0000 );
				fillBox( g, cx, base, glyphCellW, glyphLineHeight );
			} else if( index != -1 )
			{
				drawSpriteAt( g, glyphImg, cx, base, index );
				int shadowIndex;
				if( hasShadow && ( shadowIndex = glyphShadowIndex( fontSet, ch ) ) != -1 )
				{
					drawSpriteAt( g, shadowImg, cx, base + shadowDy, shadowIndex );
				}
			}

			x = cx + charAdvance( fontSet, ch );
			// If the last char is outside every range, its pending spacing is added so the
			// returned width still covers it.
			if( index == -1 && i == start + len - 1 )
			{
				x += pendingGap;
			}
		}
		if( len == 0 )
		{
			return 0;
		}
		return x - x0;
	}

	private static int findRange( final short[] ranges, final char c )
	{
		// Ranges are triples (first char, last char, table offset), with the triple count at index
		// 24. Indices 25 and 26 hold the lowest and highest mapped char.
		for( int j = 0; j < ranges[ 24 ]; j++ )
		{
			if( ( c >= ranges[ j * 3 + 0 ] ) && ( c <= ranges[ j * 3 + 1 ] ) )
			{
				return j;
			}
		}
		return -1;
	}

	private static final int findCharIndex( int fontSet, char c )
	{
		final int gi = fontRecords[ fontSet ][ 11 ];

		int ofs;
		if( ( ofs = findRange( glyphRanges[ gi ], c ) ) >= 0 )
		{
			return glyphIndices[ gi ][ glyphRanges[ gi ][ ofs * 3 + 2 ] + ( c - glyphRanges[ gi ][ ofs * 3 + 0 ] ) ];
		}
		return -1;
	}

	private static final int glyphShadowIndex( final int fontSet, final char c )
	{
		final int gi = fontRecords[ fontSet ][ 11 ];

		int ofs;
		if( ( ofs = findRange( shadowRanges[ gi ], c ) ) >= 0 )
		{
			return shadowGlyphs[ gi ][ shadowRanges[ gi ][ ofs * 3 + 2 ] + ( c - shadowRanges[ gi ][ ofs * 3 + 0 ] ) ];
		}
		return -1;
	}

	private static final int charAdvance( final int fontSet, final char c )
	{
		final byte[] font = fontRecords[ fontSet ];
		final short[] ranges = glyphRanges[ font[ 11 ] ];
		final short[] ranges2 = widthRanges[ fontSet ];

		// Chars outside the mapped span advance 0 here and take their whole width from
		// charSpacing.
		if( ( c < ranges[ 25 ] ) || ( c > ranges[ 26 ] ) )
		{
			return 0;
		} else
		{
			if( ( font[ 10 ] != 0 ) )
			{
				int ofs;
				if( ( ofs = findRange( ranges2, c ) ) >= 0 )
				{
					// The per-char width replaces the default spacing in font[1] and keeps the
					// cell width, so charSpacing plus this equals the table width.
					return charWidthTables[ fontSet ][ ranges2[ ofs * 3 + 2 ] + ( c - ranges2[ ofs * 3 + 0 ] ) ] - font[ 1 ] + outfitBoxWidth( font[ 7 ] );
				}
			}

			return outfitBoxWidth( font[ 7 ] );
		}
	}

	private static final int charSpacing( final int fontSet, final char c )
	{
		final byte[] font = fontRecords[ fontSet ];
		final short[] ranges = glyphRanges[ font[ 11 ] ];

		if( ( c < ranges[ 25 ] ) || ( c > ranges[ 26 ] ) )
		{
			if( font[ 2 ] < 0 )
			{
				return outfitBoxWidth( font[ 7 ] );
			} else
			{
				return font[ 2 ];
			}
		} else
		{
			return font[ 1 ] - outfitBoxWidth( font[ 7 ] );
		}
	}

	private static final int measureString( final int fontSet, final Object s, final int start,
			final int len )
	{
		if( len == 0 ) return 0;
		int width = 0;
		final boolean str = s instanceof String;

		final String asString = str ? (String) s : null;
		final char[] asChars = str ? null : (char[]) s;
		int lastVisible = -1;

		// The walk runs backwards so the first visible char found is the last one, which gets no
		// trailing spacing.
		for( int i = len - 1; i >= 0; i-- )
		{
			final char ch = ( str ? asString.charAt( start + i ) : asChars[ start + i ] );
			// '|' and {...} blocks have zero width.
			if( ch == '|' ) continue;
			// skip a {...} block
			if( ch == '}' )
			{
				char ch2;
				do
				{
					i--;
				} while( ( str ? ( ch2 = asString.charAt( start + i ) ) : ( ch2 = asChars[ start + i ] ) ) != '{' && i >= 0 );

				continue;
			}

			if( lastVisible == -1 ) lastVisible = i;
			width += charAdvance( fontSet, ch );

			// no spacing after the last visible character
			if( i < lastVisible ) width += charSpacing( fontSet, ch );
		}

		return width;
	}

	public static final int glyphHeight( int fontSet )
	{
		final byte[] font = fontRecords[ fontSet ];
		return outfitBoxHeight( font[ 7 ] ) - font[ 6 ];
	}

	private static final int lineHeightAt( int fontSet )
	{
		final byte[] font = fontRecords[ fontSet ];
		return outfitBoxHeight( font[ 7 ] ) + font[ 3 ] + font[ 4 ];
	}

	private static final int baselineAt( int fontSet )
	{
		final byte[] font = fontRecords[ fontSet ];
		return outfitBoxHeight( font[ 7 ] ) + font[ 3 ] + fontRecords[ fontSet ][ 5 ];
	}

	public static final void advanceFont()
	{
		viewedFont++;
		// Fonts cycle through 0..4, and after the last one the title is cleared and the index
		// becomes -1.
		if( viewedFont >= 5 )
		{
			viewedFont = -1;
			title = null;
			markRedraw( true );
			return;
		}
		// Only bitmap fonts whose glyph and shadow images both load get a title. Other fonts are
		// skipped by the recursion, which always ends once the index reaches 5.
		if( fontRecords[ viewedFont ][ 0 ] == 1 && ( getImage( fontRecords[ viewedFont ][ 7 ], 0 ) != null && getImage( fontRecords[ viewedFont ][ 9 ], 0 ) != null ) )
		{
			short rects[] = glyphRanges[ fontRecords[ viewedFont ][ 11 ] ];
			StringBuffer sb = new StringBuffer();
			for( int ofs = 0; ofs < rects[ 24 ]; ofs++ )
			{
				for( int cc = rects[ ofs * 3 + 0 ]; cc <= rects[ ofs * 3 + 1 ]; cc++ )
				{
					int ofs2;
					if( ( ofs2 = findCharIndex( viewedFont, (char)cc ) ) != -1 && ofs2 != -2 )
					{
						sb.append( (char)cc );
					}
				}
			}
			title = sb.toString();
			return;
		}
		advanceFont();
	}

	public static final void drawFontViewer( final Graphics g, int sheetWidth, int sheetHeight )
	{
		if( title != null )
		{
			g.setColor( 6710886 //0x666666
					);
			fillBox( g, 0, 0, sheetWidth, sheetHeight );
			drawWrappedText( g, 0, 0, sheetWidth, sheetHeight, title, viewedFont, viewedFont, 6 );
		}
	}

	/**
	 *  Gets the pressed keys as a directional code we are used to using
	 *
	 */
	public static final int readDirection()
	{
		if( isActionDown( Canvas.UP ) ) return 1;
		if( isActionDown( Canvas.DOWN ) ) return 4;
		if( isActionDown( Canvas.LEFT ) ) return 8;
		if( isActionDown( Canvas.RIGHT ) ) return 2;
		return 0;
	}

	public static final boolean isKeyCodeDown( int keyCode )
	{
		if( keyCode >= 0 )
		{
			// Only codes 0..63 are tracked, because larger shifts would wrap in the 64-bit set.
			return ( keyState & 1L << keyCode ) > 0L;
		}
		return ( negKeyState & 1L << -keyCode ) > 0L;
	}

	public static final boolean isActionDown( int action )
	{
		return ( actionState & 1L << action ) > 0L;
	}

	public static final void clearGameActions()
	{
		actionState = 0L;
	}

	public static final void clearKeyCodes()
	{
		keyState = 0L;
		negKeyState = 0L;
	}

	public static final int getKeyPressTime()
	{
		return keyPressTime;
	}

	public static final int getKeyReleaseTime()
	{
		return keyReleaseTime;
	}

	public static final void resetKeyTimes()
	{
		keyPressTime = 0;
		keyReleaseTime = 0;
	}

	/**
	 *  Returns the last press time, negated when it equals the given time and the key
	 *  was released since or is still within the given delay
	 */
	public static final int checkKeyPress( int time, int delay )
	{
		final int now = getClockValue();
		final int pressed = getKeyPressTime();
		final int released = getKeyReleaseTime();
		// Example: with time = pressed = 100, released = 50, now = 130 and delay = 50, the press
		// is still within the delay, so -100 is returned.
		if( time == pressed && ( pressed < released || now - pressed < delay ) )
		{
			return -pressed;
		}
		return pressed;
	}

	/**
	 *  Drops the keys whose release was deferred to the end of the frame
	 */
	public static final void clearKeyEdges()
	{
		actionState &= ~actionReleasePending;
		actionReleasePending = 0L;
		keyState &= ~keyReleasePending;
		keyReleasePending = 0L;
		negKeyState &= ~negKeyReleasePending;
		negKeyReleasePending = 0L;
	}

	public static final void onKeyPressed( int keyCode )
	{
		synchronized( keyLock )
		{
			keyPressFrame = frame;
			if( keyCode == 0 )
			{
				return;
			}
			keyPressTime = getClockValue();
			if( keyCode >= 0 && keyCode <= 63 )
			{
				keyState |= 1L << keyCode;
				// A new press cancels a deferred release from the same frame, so the key stays
				// down.
				keyReleasePending &= ~( 1L << keyCode );
			} else if( keyCode < 0 && keyCode >= -63 )
			{
				negKeyState |= 1L << -keyCode;
				negKeyReleasePending &= ~( 1L << -keyCode );
			}
			// Intercepted keys still update the raw key bits but produce no game action or event.
			if( handleSoftKey( keyCode ) )
			{
				return;
			}
			int action;
			if( ( action = toGameAction( keyCode ) ) != 0 )
			{
				actionState |= 1L << action;
				actionReleasePending &= ~( 1L << action );
			}
			handleCheatKey( keyCode );
			if( runPendingAction() )
			{
				return;
			}
			if( action != 0 && handleGameAction( action ) )
			{
				return;
			}
			// Event 61 is posted only when neither a pending action nor a game action consumed the
			// key.
			executeAction( 61 );
		}
	}

	public static final void onKeyReleased( int keyCode )
	{
		synchronized( keyLock )
		{
			if( keyCode == 0 )
			{
				return;
			}
			keyReleaseTime = getClockValue();
			// A key released in the frame it was pressed stays down until clearKeyEdges()
			if( frame > keyPressFrame )
			{
				if( keyCode >= 0 && keyCode <= 63 )
				{
					keyState &= ~( 1L << keyCode );
				} else if( keyCode < 0 && keyCode >= -63 )
				{
					negKeyState &= ~( 1L << -keyCode );
				}
			} else if( keyCode >= 0 && keyCode <= 63 )
			{
				keyReleasePending |= 1L << keyCode;
			} else if( keyCode < 0 && keyCode >= -63 )
			{
				negKeyReleasePending |= 1L << -keyCode;
			}
			int action;
			if( ( action = toGameAction( keyCode ) ) != 0 )
			{
				if( frame > keyPressFrame )
				{
					actionState &= ~( 1L << action );
				} else
				{
					actionReleasePending |= 1L << action;
				}
			}
		}
	}

	public static final int toGameAction( int keyCode )
	{
		if( keyCode == 0 )
		{
			// Code 0 maps to Canvas.FIRE; the key handlers return before they reach this with 0.
			return 8;
		}
		// keys -6 and -7 map to no action
		if( keyCode == -6 )
		{
			return 0;
		}
		if( keyCode == -7 )
		{
			return 0;
		}
		return engine.getGameAction( keyCode );
	}

	/**
	 *  '*' starts a code, digits are packed as nibbles, '#' submits it
	 */
	private static final void handleCheatKey( int keyCode )
	{
		// Without Enable-Cheats: TRUE (loadCheatSetting) no key takes part in a code.
		if( !cheatsEnabled )
		{
			return;
		}
		// ASCII: 42 is '*' and 35 is '#'.
		if( keyCode == 42 )
		{
			cheatCode = 0;
			return;
		}
		if( keyCode == 35 )
		{
			applyCheatCode( cheatCode );
			if( cheatCode == 2168 )
			{
				toggleBuffer();
			}
			// The string check runs only on a screen that shows a text layer.
			if( cheatCode == 1927 && getActiveHandler() != null )
			{
				buildReport();
			}
			if( cheatCode == 872 )
			{
				advanceFont();
			}
			cheatCode = -1;
			return;
		}
		if( keyCode >= 48 && keyCode <= 57 )
		{
			// Each digit takes 4 bits, so the int keeps only the last 8 digits.
			cheatCode <<= 4;
			cheatCode |= keyCode - 48;
		}
	}

	public static final void loadRecord( String name )
	{
		try
		{
			RecordStore store;
			if( ( store = RecordStore.openRecordStore( name, false ) ) == null )
			{
				resetStoreData( name );
				return;
			}
			if( store.getNumRecords() == 0 )
			{
				store.closeRecordStore();
				resetStoreData( name );
				return;
			}
			// Record 1 is read into the shared dataBlob, so it must fit there. Any failure falls
			// back to resetStoreData, as does a record shorter than what the reader takes.
			if( store.getRecord( 1, dataBlob, 0 ) < readStoreData( name, dataBlob, 0 ) )
			{
				resetStoreData( name );
			}
			store.closeRecordStore();
		} catch( Exception e1 )
		{
			resetStoreData( name );
		}
	}

	public static final void saveRecord( String name )
	{
		try
		{
			int ofs = 0;
			int len = writeStoreData( name, dataBlob, 0 );
			RecordStore store;
			// The first save adds record 1, and later saves overwrite it. Errors are silently
			// dropped.
			if( ( store = RecordStore.openRecordStore( name, true ) ).getNumRecords() == 0 )
			{
				store.addRecord( dataBlob, 0, len );
			} else
			{
				store.setRecord( 1, dataBlob, 0, len );
			}
			store.closeRecordStore();
		} catch( Exception e1 )
		{
		}
	}

	public static final byte loadByte( byte[] data, int ofs )
	{
		return data[ ofs ];
	}

	public static final char loadChar( byte[] data, int ofs )
	{
		// The low byte is masked to stop sign extension. Bytes 0x01, 0xFF give 0x01FF, where
		// without the mask the result would be 0xFFFF.
		return (char) ( data[ ofs ] << 8 | data[ ofs + 1 ] & 0xff );
	}

	public static final int loadInt( byte[] data, int ofs )
	{
		// The first byte is left unmasked so the value keeps its sign.
		return data[ ofs ] << 24 | ( data[ ofs + 1 ] & 0xff ) << 16 | ( data[ ofs + 2 ] & 0xff ) << 8 | data[ ofs + 3 ] & 0xff;
	}

	public static final long loadLong( byte[] data, int ofs )
	{
		return (long) data[ ofs ] << 56 | (long) ( data[ ofs + 1 ] & 0xff ) << 48 | (long) ( data[ ofs + 2 ] & 0xff ) << 40
				| (long) ( data[ ofs + 3 ] & 0xff ) << 32 | (long) ( data[ ofs + 4 ] & 0xff ) << 24 | (long) ( data[ ofs + 5 ] & 0xff ) << 16
				| (long) ( data[ ofs + 6 ] & 0xff ) << 8 | data[ ofs + 7 ] & 0xff;
	}

	public static final short loadShort( byte[] data, int ofs )
	{
		return (short) ( data[ ofs ] << 8 | data[ ofs + 1 ] & 0xff );
	}

	public static final int storeByte( byte[] data, int ofs, int value )
	{
		data[ ofs++ ] = (byte) value;
		return ofs;
	}

	public static final int storeInt( byte[] data, int ofs, int value )
	{
		data[ ofs++ ] = (byte) ( value >> 24 );
		data[ ofs++ ] = (byte) ( value >> 16 );
		data[ ofs++ ] = (byte) ( value >> 8 );
		data[ ofs++ ] = (byte) value;
		return ofs;
	}

	public static final int storeLong( byte[] data, int ofs, long value )
	{
		data[ ofs++ ] = (byte) (int) ( value >> 56 );
		data[ ofs++ ] = (byte) (int) ( value >> 48 );
		data[ ofs++ ] = (byte) (int) ( value >> 40 );
		data[ ofs++ ] = (byte) (int) ( value >> 32 );
		data[ ofs++ ] = (byte) (int) ( value >> 24 );
		data[ ofs++ ] = (byte) (int) ( value >> 16 );
		data[ ofs++ ] = (byte) (int) ( value >> 8 );
		data[ ofs++ ] = (byte) (int) value;
		return ofs;
	}

	public static final int getDbValue( final int type, final int entry, final int parameter )
	{
		// Tables are row-major with dbColumnCounts[type] columns. With 3 columns, entry 2 and
		// parameter 1 read index 7.
		return dbTables[ type ][ ( dbColumnCounts[ type ] ) * entry + parameter ];
	}

	public static final int getDbRows( final int type )
	{
		return dbTables[ type ].length / dbColumnCounts[ type ];
	}

	public static final void loadDatabase()
	{
		readResource( "/db" );

		int ofs = 3;
		final byte[] blob = dataBlob;
		ofs++;
		final byte count;
		dbTables = new int[ count = blob[ 3 ] ][];
		dbColumnCounts = new int[ count ];
		for( int k = 0; k < count; k++ )
		{
			// byte count of every column
			final byte columns;
			byte cellBytes[] = new byte[ columns = dataBlob[ ofs++ ] ];
			for( int i = 0; i < columns; i++ )
			{
				cellBytes[ i ] = dataBlob[ ofs++ ];
			}

			// The row count is an unsigned 16-bit big-endian value.
			int tableRows = ( ( dataBlob[ ofs++ ] & 0xff ) << 8 ) | ( dataBlob[ ofs++ ] & 0xff );
			int[] table = new int[ tableRows * columns ];
			int n = 0;
			for( int i = 0; i < tableRows; i++ )
			{
				for( int j = 0; j < columns; j++ )
				{
					// the first byte keeps its sign
					int result = 0;
					for( int b = 0; b < cellBytes[ j ]; b++ )
					{
						// Only the first byte is sign-extended. A 2-byte cell of 0xFF, 0x10 reads
						// as -240, and a width of 0 gives 0.
						result = ( result << 8 ) | ( dataBlob[ ofs++ ] & ( b > 0 ? 0xff : 0xffffffff ) );
					}
					table[ n++ ] = result;
				}
			}
			dbTables[ k ] = table;
			// dbColumnCounts holds each table's column count, which getDbValue and getDbRows divide
			// and multiply by.
			dbColumnCounts[ k ] = columns;
		}
	}

	public static final int fixedMul( int a, int b )
	{
		// This is 12-bit fixed point, where 4096 is 1.0. For example, fixedMul(8192, 2048) = 4096,
		// meaning 2.0 * 0.5 = 1.0.
		return (int) (((long) a * b) >> 12);
	}

	public static final int fixedDiv( int a, int b )
	{
		// Gives a / b in 12-bit fixed point, so fixedDiv(1, 2) = 2048. A b of 0 throws
		// ArithmeticException.
		return (int) (((long) a << 12) / b);
	}

	// Cubic arctangent approximation in 12-bit fixed point
	public static final int fixedAtan( final int x )
	{
		return -( ( 65519 * ( x * ( x * x >> 12 ) >> 12 ) >> 12 ) - ( 327664 * x >> 12 ) ) >> 12;
	}

	public static final Image loadImage( String name )
	{
		try
		{
			return Image.createImage( name );
		} catch( Exception e )
		{
			return null;
		}
	}

	public static final void drawTransformed( final Graphics g, Image i, int x, int y, int anchor, int manipulation )
	{
		DirectUtils.getDirectGraphics( g ).drawImage( i, x, y, anchor, manipulation );
	}

	public static final void drawSheetTile( final Graphics g,
			final int screenX, final int screenY,
			final int width, final int height,
			final Image tileSet, int index, int mode )
	{
		// Remember the original clipping area
		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();

		// Source image size
		final int imageW = tileSet.getWidth();
		final int imageH = tileSet.getHeight();

		// Find right tile
		final int tilesPerRow = imageW / width;
		// The tile width must not exceed the image width, or tilesPerRow is 0 and the modulo
		// throws. Rows past the image bottom wrap through % imageH.
		int srcX = index % tilesPerRow * width;
		int srcY = index / tilesPerRow * height % imageH;

		// Clip out the unwanted pixels
		final int clipX = max( screenX, cx );
		final int clipY = max( screenY, cy );
		// The clip becomes the intersection of the tile cell and the caller's clip, so the whole
		// sheet can be drawn and only the tile shows.
		setClipRect( g, clipX, clipY, min( screenX + width, cx + cw ) - clipX, min( screenY + height, cy + ch ) - clipY );

		boolean swap = false;
		switch( mode & 3 )
		{
			case 1:
			{
				int t = srcY;
				srcY = imageW - srcX - width;
				srcX = t;
				swap = true;
				break;
			}
			case 2:
				srcX = imageW - srcX - width;
				srcY = imageH - srcY - height;
				break;
			case 3:
			{
				int t = imageH - srcY - height;
				srcY = srcX;
				srcX = t;
				swap = true;
				break;
			}
			default:
				break;
		}

		int drawX;
		int drawY;
		switch( mode & 0xC )
		{
			case 4:
				// A flip mirrors the sheet, so the tile's offset is measured from the opposite
				// edge. With a quarter-turn rotation, the width and height swap roles.
				drawX = screenX - ( swap ? imageH - ( srcX + height ) : imageW - ( srcX + width ) );
				drawY = screenY - srcY;
				break;
			case 8:
				drawX = screenX - srcX;
				drawY = screenY - ( swap ? imageW - ( srcY + width ) : imageH - ( srcY + height ) );
				break;
			case 12:
				drawX = screenX - ( swap ? imageH - ( srcX + height ) : imageW - ( srcX + width ) );
				drawY = screenY - ( swap ? imageW - ( srcY + width ) : imageH - ( srcY + height ) );
				break;
			default:
				drawX = screenX - srcX;
				drawY = screenY - srcY;
				break;
		}

		// Nokia manipulation: rotation in degrees combined with the flip flags
		final int manipulation;
		// The rotation is in degrees, and flag 4 becomes 0x2000 (horizontal flip) while 8 becomes
		// 0x4000 (vertical flip). For example, mode 5 gives 90 | 0x2000.
		if( ( manipulation = ( mode & 3 ) * 90 | ( mode & 0xC ) << 11 ) == 0 )
		{
			g.drawImage( tileSet, drawX, drawY, Graphics.TOP | Graphics.LEFT );
		} else
		{
			drawTransformed( g, tileSet, drawX, drawY, Graphics.TOP | Graphics.LEFT, manipulation );
		}

		// Put the clipping area back to what it was before
		setClipRect( g, cx, cy, cw, ch );
	}

	public static final Image createImage( byte[] data, int len )
	{
		Image i = null;
		i = DirectUtils.createImage( data, 0, len );

		return i;
	}

	public static void gameLoop()
	{
		while( !isOtherThread( 1 ) )
		{
			final long last = Timer.now();
			advanceLoopFrame();
			final long first;
			// elapsed only covers advanceLoopFrame. Because the wait counts from first, the
			// refresh time falls inside the frame budget.
			final int elapsed = (int)( ( first = Timer.now() ) - last );
			engine.refresh();

			// Wait out the rest of the frame, at least 10
			final int pause = max( 10, frameDelay - elapsed );

			do
			{
				Thread.yield();
			} while( Timer.now() - first < pause );
		}
	}

	public static void startLoopThread()
	{
		startThread( 1 );
	}

	public static void stopLoopThread()
	{
		clearThread( 1 );
	}

	public static void endLoopThread()
	{
		clearThread( 1 );
	}

	/** Paint Frame
	 *
	 * @param g
	 * @param w view width
	 * @param h view height
	 */
	public static void paintFrame( final Graphics g, final int w, final int h )
	{
		// clearKeyEdges runs after updateFrame, so a press and release inside one frame is seen by
		// exactly one update.
		if( !isSuspended() )
		{
			tickClock();
			updateFrame();
			clearKeyEdges();
		}

		setClipRect( g, 0, 0, w, h );

		renderScene( g );

		runPendingAction();
	}


    public static int recordStore;
    private static byte[][] glyphSheets;
    private static long lastMark;
    private static long pauseStartTime;
    public static int gnbAnim;
    public static long loadStartTime;
    public static byte[] glyphOffsets;
    public static byte[] waveData;
    public static byte[] speedTable;
    public static byte[] stageEnemyCounts;
    public static int[] slotValues;
    public static short[] textOffsets;
    public static String hintText;
    public static boolean menuFlag;

    public static boolean handleSoftKey(int key) {
        // In play state every soft key is consumed, and only -6 acts.
        if (isSuspended()) {
            if (key == -6) {
                resumeByKey();
            }
            return true;
        }
        if (key == -6) {
            // If the first slot does not take the key, the second is tried.
            if (triggerSlot(0)) return true;
            return triggerSlot(5);
        }
        if (key == -7) {
            if (triggerSlot(1)) return true;
            return triggerSlot(3);
        }
        if (key == 0) {
            return triggerSlot(3);
        }
        return false;
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static int getLanguageCount() {
        return languageCount;
    }

    /** Draws the language selection menu. */
    public static void drawLanguageMenu() {
        Graphics gfx = AppTHQswfb.graphics;
        setClipRect(gfx, 0, 0, 240, 320);
        gfx.setColor(16777215);
        fillBox(gfx, 0, 0, 240, 320);
        Font font;
        int lineHeight = (font = defaultFont()).getHeight() + 2;
        int available = 320 - lineHeight;
        // With no languages the division uses 1, avoiding a division by zero.
        int rowHeight = max(lineHeight, available / (languageCount == 0 ? 1 : languageCount));
        gfx.setFont(font);
        int y = (available >> 1) - (languageCount * rowHeight >> 1);
        for (int i = 0; i < languageCount; i++) {
            String name = getLanguageName(i);
            // The selected row is drawn as a 0x444444 bar with white text.
            if (languageIndex == i) {
                gfx.setColor(4473924);
                fillBox(gfx, 0, y, 240, rowHeight);
                gfx.setColor(16777215);
            } else {
                gfx.setColor(4473924);
            }
            // Anchor 17 is HCENTER|TOP, and 36 and 40 below are BOTTOM|LEFT and BOTTOM|RIGHT.
            gfx.drawString(name, 120, y + 1, 17);
            y += rowHeight;
        }
        if (!isSuspended()) {
            gfx.setColor(4473924);
            String select = getSelectLabel();
            String exit = getExitLabel();
            gfx.drawString(select, 2, 318, 36);
            gfx.drawString(exit, 238, 318, 40);
        }
    }

    public final void reloadLanguage() {
        selectLanguage(languageIndex);
    }

    /**
     * On the first choice, when no language is set yet, the index is only stored and saved. Later
     * changes also reload the fonts and the index and empty the 339 cached strings, so they are
     * fetched again in the new language.
     */
    public static void selectLanguage(int index) {
        boolean wasUnset = languageCode == null;
        setLanguageIndex(index);
        saveRecord("swfbla");
        if (wasUnset) return;
        loadFonts();
        loadIndex();
        int i = 0;
        while (i < 339) {
            stringTable[i] = null;
            ++i;
        }
        System.gc();
    }

    /**
     * Each label list is in the same order as "en,de,es,fr,it" and is indexed by the current
     * language code.
     */
    public static String getResumeLabel() {
        return splitField("Resume,Weiter,Seguir,Retour,Riprendi", indexOfToken("en,de,es,fr,it", languageCode), ',');
    }

    public static String getPausedLabel() {
        return splitField("Paused,Pausiert,En pausa,Pause,In pausa", indexOfToken("en,de,es,fr,it", languageCode), ',');
    }

    public static String getExitLabel() {
        return splitField("Exit,Been.,Salir,Quit.,Esci", indexOfToken("en,de,es,fr,it", languageCode), ',');
    }

    public static String getSelectLabel() {
        return splitField("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfToken("en,de,es,fr,it", languageCode), ',');
    }

    /**
     * Maps the index-th available tag to its own-language name through the same fixed order.
     */
    private static String getLanguageName(int index) {
        String tag = splitField(languageCodes, index, ',');
        return splitField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfToken("en,de,es,fr,it", tag), ',');
    }

    public static String[] getLanguageNames() {
        String[] names = new String[languageCount];
        int i = 0;
        while (i < languageCount) {
            names[i] = getLanguageName(i);
            ++i;
        }
        return names;
    }

    /**
     * Steps one language up or down with wrap-around, then clears held and pressed input so the
     * same press is not handled again.
     */
    public final void nextLanguage() {
        int d = dirY(readDirection());
        if (d != 0) {
            setLanguageIndex(languageIndex + d);
            clearKeyCodes();
            clearGameActions();
            markRedraw(true);
        }
    }

    /**
     * Keeps only the supported tags from the JAD attribute, in attribute order. Without the
     * attribute, all five languages are offered.
     */
    private static void loadLanguageOptions() {
        String mlo = app.getAppProperty("Multi-Language-Options");
        if (mlo == null) { // No "Multi-Language-Options" attribute found
            languageCodes = "en,de,es,fr,it";
            return;
        }
        mlo = mlo.trim();
        int count = countTokens(mlo);
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < count) {
            String tag = splitField(mlo, i, ',');
            if (indexOfToken("en,de,es,fr,it", tag) != -1) {
                if (buffer.length() != 0) {
                    buffer.append(",");
                }
                buffer.append(tag);
            }
            ++i;
        }
        languageCodes = buffer.toString();
    }

    private static int indexOfToken(String list, String token) {
        int count = countTokens(list);
        int i = 0;
        while (i < count) {
            String s;
            if ((s = splitField(list, i, ',')).equals(token)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Counts the commas plus one, but a comma at index 0 is not counted. "en,de,es,fr,it" gives 5,
     * and an empty string gives 1, so an empty list still reads as one entry.
     */
    private static int countTokens(String list) {
        int count = 0;
        int pos = -1;
        do {
            if ((pos = list.indexOf(",", pos + 1)) != 0) {
                ++count;
            }
        } while (pos != -1);
        return count;
    }

    /**
     * Returns false when the language is settled, either because only one exists or because a
     * saved index is in range. Returns true when the language was taken from the locale or
     * defaulted to the first.
     */
    public static boolean initLanguages() {
        loadLanguageOptions(); // gets available languages
        languageCount = countTokens(languageCodes); // get number of available languages
        // Reset to -1 first, so a record that does not set the index fails the range check below.
        languageIndex = -1;
        if (languageCount == 1) {
            setLanguageIndex(0);
            return false;
        }
        loadRecord("swfbla");
        if (languageIndex >= 0 && languageIndex < languageCount) {
            setLanguageIndex(languageIndex);
            return false;
        }
        selectLocaleLanguage();
        if (languageIndex == -1) {
            setLanguageIndex(0);
        }
        return true;
    }

    private static void selectLocaleLanguage() {
        String locale;
        if ((locale = readLocale()) != null) {
            int i = 0;
            while (i < languageCount) {
                String s;
                if ((s = splitField(languageCodes, i, ',')).equals(locale)) {
                    setLanguageIndex(i);
                    return;
                }
                ++i;
            }
        }
        languageIndex = -1;
    }

    /**
     * Returns the language part of microedition.locale, so "de-DE" gives "de" and "fr_CA" gives
     * "fr". Returns null when the property is missing, empty, throws, or is not found in the
     * supported list string.
     */
    private static String readLocale() {
        String mel = null;
        try {
            mel = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        if (mel != null && !mel.equals("")) {
            int pos;
            if ((pos = mel.indexOf('-')) == -1) {
                pos = mel.indexOf('_');
            }
            if (pos != -1) {
                mel = mel.substring(0, pos);
            }
            if (!mel.equals("") && "en,de,es,fr,it".indexOf(mel) != -1) {
                if (mel.equals("ml")) {
                    mel = "en";
                }
                return mel;
            }
        }
        return null;
    }

    /**
     * Any negative index wraps to the last language and any index past the end wraps to the first,
     * so stepping by one cycles through the list.
     */
    public static void setLanguageIndex(int index) {
        if (index < 0) {
            index = languageCount - 1;
        }
        if (index >= languageCount) {
            index = 0;
        }
        languageIndex = index;
        languageCode = splitField(languageCodes, languageIndex, ',');
        // The game link (GameUrl-xx, GameLinkName-xx) is the one of the language now set.
        loadGameLink();
    }

    public static void clearLanguageIndex() {
        languageIndex = -1;
    }

    /**
     * The index is stored as one signed byte, so -1 survives a round trip. Both methods return the
     * offset after that byte.
     */
    public static int readLanguageIndex(byte[] data, int offset) {
        languageIndex = data[offset++];
        return offset;
    }

    public static int writeLanguageIndex(byte[] data, int offset) {
        data[offset++] = (byte) languageIndex;
        return offset;
    }

    public static final void setClipRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static final void fillCircle(Graphics graphics, int x, int y, int w, int h) {
        graphics.fillArc(x, y, w, h, 0, 360);
    }

    public static final void fillArc(Graphics graphics, int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    public static final void drawHLine(Graphics graphics, int x1, int y, int x2) {
        graphics.drawLine(x1, y, x2, y);
    }

    /**
     * Components are not masked, so each must be 0..255 or it spills into its neighbour.
     */
    public static final int packRgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    public static final int blendColor(int from, int to, int amount) {
        // Red and blue are interpolated together in one masked word and green separately. amount
        // runs from 0 to 256, where 0 keeps from, and the top byte of the result is always
        // cleared. Example: from 0x000000, to 0xFFFFFF, amount 128 gives 0x7F7F7F.
        return (from & 0xFF00FF) + (((to & 0xFF00FF) - (from & 0xFF00FF)) * amount >> 8) & 0xFF00FF | (from & 0xFF00) + (((to & 0xFF00) - (from & 0xFF00)) * amount >> 8) & 0xFF00;
    }

    public static final LevelInfo findLayer() {
        int value;
        // The entry packs a type in its low byte (only type 1 has a layer) and the textLayers slot
        // in byte 1.
        if (((value = getDbValue(0, getCurrentIndex(), 2)) & 0xFF) != 1) {
            return null;
        }
        return textLayers[value >> 8 & 0xFF];
    }

    /**
     * Only valid when findLayer returns non-null. Otherwise setText is called on null and throws a
     * NullPointerException.
     */
    public static final void refreshLayer() {
        LevelInfo layer;
        setActiveHandler(layer = findLayer());
        // Byte 2 of the entry picks the text. Code 0 asks getLayerText, and any other code n uses
        // name 59 + n, so 3 gives name 62.
        int code = getDbValue(0, getCurrentIndex(), 2) >> 16 & 0xFF;
        layer.setText(code == 0 ? app.getLayerText() : getName(59 + code));
    }

    public static final void registerLayer(LevelInfo layer, int slot, long packedArea, int textFont, int headerFont, int layerAction) {
        layer.setParams(packedArea, textFont, headerFont, layerAction);
        textLayers[slot] = layer;
    }

    public static final void drawWrappedText(Graphics graphics, int x, int y, int w, int h, String text, int fg, int bg, int flags) {
        AppTHQswfb.drawTextBlock(graphics, x, y, w, h, text, fg, bg, flags, true);
    }

    public static final void drawTextBlock(Graphics graphics, int x, int y, int w, int h, String text, int headingFont, int bodyFont, int flags, boolean hideUnderscores) {
        boolean hasUnderscore = false;
        if (hideUnderscores) {
            hasUnderscore = AppTHQswfb.containsUnderscore(text);
        }
        int measured = AppTHQswfb.measureWrappedText(w, h, text, headingFont, bodyFont);
        int lineStart = 0;
        int lineFont = -1;
        int lineNo = 0;
        while (lineNo < 20) {
            short span;
            // lineSpans is filled by the measureWrappedText call above, and a negative entry ends
            // the list.
            if ((span = lineSpans[lineNo]) < 0) {
                return;
            }
            lineFont = AppTHQswfb.pickLineFont(lineFont, text, lineStart, headingFont, bodyFont);
            int lineH = fontLineHeight(lineFont) + 0;
            if (lineNo == 0) {
                // Flag 2 centres the block vertically in h. Flag 32 puts its bottom at h and takes
                // y from h alone. Both are applied only on the first line.
                if ((flags & 2) != 0) {
                    y = y + (h >> 1) - (measured >> 1) + (lineH >> 1);
                } else if ((flags & 32) != 0) {
                    y = h - measured + lineH;
                }
            }
            drawLineSegment(graphics, lineFont, text, lineStart, span, -1, x, y, flags, hasUnderscore, w);
            y += lineH;
            lineStart += span;
            ++lineNo;
        }
    }

    public static final int measureWrappedText(int width, int h, String text, int fg, int bg) {
        int total = 0;
        int pos = 0;
        int count = 0;
        int breakAt = -1;
        int length = text.length();
        // At most 20 lines are laid out, and layout stops once the summed line heights reach h.
        while (count < 20 && pos < length && total < h) {
            breakAt = AppTHQswfb.pickLineFont(breakAt, text, pos, fg, bg);
            int lineH = fontLineHeight(breakAt) + 0;
            lineSpans[count] = (short) AppTHQswfb.measureLine(breakAt, width, text, pos);
            total += lineH;
            pos += lineSpans[count];
            ++count;
        }
        // Twenty lines are reported as h + 1, so callers treat the text as overflowing even if it
        // ended exactly on the twentieth line. In that case the spans get no -1 terminator.
        if (count >= 20) {
            return h + 1;
        }
        // Unused entries get -1, which drawTextBlock reads as the end of the list.
        int i = count;
        while (i < 20) {
            lineSpans[i] = -1;
            ++i;
        }
        return total;
    }

    /**
     * Returns how many characters from start fit on one line of the given width. It returns 0 when
     * text is empty or start is at or past its end. Tags in braces take no width, except {t},
     * which jumps to the next multiple of 24. widestLine only ever grows here, to the widest break
     * width seen.
     */
    public static final int measureLine(int fontOfLine, int width, String text, int start) {
        int length;
        if ((length = text.length()) >= 1 && start < length) {
            int lastBreak = -1;
            boolean done = false;
            int pos = start;
            int lastCharW = 0;
            scanAlignMode(text, start - 2);
            // indented lines start 24px in
            int w = 'i' == alignMode ? 24 : 0;
            while (!done && w < width && pos < length) {
                char charAt;
                if ((charAt = text.charAt(pos)) == '{') { // start of a tag
                    pos++;
                    for (; charAt != '}' && pos < length; pos++) {
                        if ((charAt = text.charAt(pos)) == 't') { // tab tag
                            // Example: w 30 becomes 48, and w 48 becomes 72.
                            w = (w / 24 + 1) * 24; // round up to next 24px boundary
                        }
                    }
                    continue;
                }
                int prevW = w + lastCharW;
                lastCharW = AppTHQswfb.charSpacing(fontOfLine, charAt);
                w = prevW + AppTHQswfb.charWidth(fontOfLine, charAt);
                if (charAt != ' ' && charAt != '\t') {
                    // A hyphen inside a word is a break point and stays on this line.
                    if (pos > 0 && charAt == '-' && w < width) {
                        char before;
                        if ((before = text.charAt(pos - 1)) != ' ' && before != '}') {
                            lastBreak = pos;
                            if (w > widestLine) {
                                widestLine = w;
                            }
                        }
                        pos++;
                        continue;
                    }
                    // An underscore is a break point that adds no width while the line continues.
                    if (charAt == '_' && w < width) {
                        lastBreak = pos;
                        if (w > widestLine) {
                            widestLine = w;
                        }
                        pos++;
                        w -= AppTHQswfb.charWidth(fontOfLine, charAt) + lastCharW; // soft hyphen takes no room mid-line
                        continue;
                    }
                    if (charAt == '|') { // explicit line break
                        done = true;
                        pos++;
                        continue;
                    }
                    // A character that does not fit is left for the next line. At that point w has
                    // reached width, so the loop ends.
                    if (0 < w && w < width) {
                        pos++; // char fits on the line
                    }
                    continue;
                }
                if (pos < length - 1) {
                    char nextChar;
                    // A space before a digit is a break point only when the character before the
                    // space is not a digit, so "12 000" stays together.
                    if ((nextChar = text.charAt(pos + 1)) >= '0' && nextChar <= '9') { // digit
                        char prevChar;
                        if (pos > 0 && ((prevChar = text.charAt(pos - 1)) < '0' || prevChar > '9')) {
                            lastBreak = pos;
                            if (w > widestLine) {
                                widestLine = w; // e.g. "abc 3"
                            }
                        }
                    } else if (nextChar != ':' && nextChar != '?' && nextChar != '!') {
                        lastBreak = pos;
                        if (w > widestLine) {
                            widestLine = w;
                        }
                    }
                } else {
                    lastBreak = pos;
                    if (w > widestLine) {
                        widestLine = w;
                    }
                }
                pos++;
            }
            if (!done && pos < length) {
                char c;
                if ((c = text.charAt(pos)) == ' ' || c == '\t') { // end line with whitespace
                    while (pos < length && ((c = text.charAt(pos)) == ' ' || c == '\t')) {
                        pos++;
                    }
                } else if (lastBreak > -1) { // text being wrapped
                    pos = lastBreak + 1;
                }
            }
            if (w < width && w > widestLine) {
                widestLine = w;
            }
            return pos - start;
        }
        return 0;
    }

    /**
     * Draws count lines whose lengths come from spans, starting at spanBase. Alignment is
     * recomputed from each line's end, and shift is passed on as the cut.
     */
    public static final void drawMeasuredLines(Graphics graphics, int x, int y, String text, int start, short[] spans, int drawLimit, int spanBase, int count, int fg, int bg, int flags, boolean softHyphens) {
        int pos = start;
        int runFont = -1;
        int k = 0;
        while (k < count) {
            short span = spans[spanBase + k];
            scanAlignMode(text, pos + span - 2);
            runFont = AppTHQswfb.pickLineFont(runFont, text, pos, fg, bg);
            drawLineSegment(graphics, runFont, text, pos, span, drawLimit, x, y, flags, softHyphens, rectWidth(getClipRect()));
            y = y + fontLineHeight(runFont) + 0;
            pos += span;
            ++k;
        }
    }

    /**
     * Picks the font for the line starting at pos. It returns fg when the line's paragraph (the
     * text after the last '|') opens with "{h}", and bg otherwise. When prev >= 0, the previous
     * choice is kept unless pos starts a new paragraph.
     */
    public static final int pickLineFont(int previousFont, String text, int pos, int headingFont, int bodyFont) {
        int length = text.length();
        if (previousFont < 0) {
            if (length - pos > 2) {
                char oneAhead = text.charAt(pos + 1);
                char twoAhead = text.charAt(pos + 2);
                // This runs for the first line only. It walks back to the nearest '|' or
                // paragraph-opening "{h}" using a three-character window. A "{h}" counts only at
                // index 0 or directly after a '|'.
                for (int j = pos; j >= 0; --j) {
                    char cj;
                    if ((cj = text.charAt(j)) == 123 && oneAhead == 104 && twoAhead == 125 && (j == 0 || text.charAt(j - 1) == 124)) {
                        return headingFont;
                    }
                    if (cj == 124) {
                        return bodyFont;
                    }
                    twoAhead = oneAhead;
                    oneAhead = cj;
                }
            }
            return bodyFont;
        }
        if (pos > 0 && text.charAt(pos - 1) != 124) {
            return previousFont;
        }
        if (length - pos > 2 && text.charAt(pos) == 123 && text.charAt(pos + 1) == 104 && text.charAt(pos + 2) == 125) {
            return headingFont;
        }
        return bodyFont;
    }

    /**
     * Finds "{tag}" starting at or after from and ending before to, and returns -1 if there is
     * none.
     */
    public static final int indexOfTag(String text, char tag, int from, int to) {
        for (int openBraceAt = text.indexOf((int) 123, from); openBraceAt >= from && openBraceAt < to - 2; openBraceAt = text.indexOf((int) 123, openBraceAt + 3)) {
            if (text.charAt(openBraceAt + 1) == tag && text.charAt(openBraceAt + 2) == '}') {
                return openBraceAt;
            }
        }
        return -1;
    }

    public static final boolean containsUnderscore(String text) {
        if (text.indexOf(95) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * When cut >= 0, only the first cut characters are drawn, while centring still measures the
     * full span.
     */
    private static final void drawLineSegment(Graphics graphics, int segmentFont, String text, int start, int span, int cut, int x, int y, int flags, boolean stripUnderscores, int width) {
        int fullSpan = span;
        if (cut >= 0) {
            span = cut;
        }
        char c;
        // Trailing spaces, tabs and '|' are not drawn.
        while (span > 0 && ((c = text.charAt(start + span - 1)) == ' ' || c == '\t' || c == '|')) {
            --span;
        }
        if (stripUnderscores) {
            StringBuffer shownText = new StringBuffer();
            int i = 0;
            // With z set, underscores vanish, except one in the last position, which becomes a
            // visible hyphen because the line broke there.
            while (i < span) {
                char ci;
                if ((ci = text.charAt(start + i)) == '_') {
                    if (i == span - 1) {
                        shownText.append('-');
                    }
                } else {
                    shownText.append(ci);
                }
                ++i;
            }
            text = shownText.toString();
            start = 0;
            span = text.length();
            fullSpan = span;
        }
        int end = start + span;
        int tagAt;
        // Text after an {r} tag is drawn by the recursive call at the end, with anchor 24
        // (RIGHT|TOP) at x = width, so it lines up on the right edge.
        if ((tagAt = AppTHQswfb.indexOfTag(text, 'r', start, end)) >= start) {
            end = tagAt + 3;
        }
        if (alignMode != 0) { // alignment mode from the last {l}, {c} or {i} tag
            // 'c' forces HCENTER and clears LEFT and RIGHT. The other modes force LEFT and clear
            // HCENTER and RIGHT.
            if (alignMode == 'c') {
                flags = (flags | 1) & -13;
            } else {
                flags = (flags | 4) & -10;
                if (alignMode == 'i') {
                    int indentTagAt = text.indexOf("{i}", start);
                    boolean holdsIndentTag;
                    if ((holdsIndentTag = (start < indentTagAt && indentTagAt < start + span)) && text.charAt(indentTagAt - 1) == '}') {
                        holdsIndentTag = false;
                    }
                    if (!holdsIndentTag) {
                        x += 24;
                    }
                }
            }
        }
        if ((flags & 1) != 0) {
            // Centring shifts x by half the free width and then draws with LEFT, because the line
            // is drawn as several runs. Example: width 240 and a segment 100 wide move x by 70.
            x += ((width - AppTHQswfb.measureText(segmentFont, text, start, fullSpan)) >> 1);
            flags = (flags & -2) | 4;
        } else if ((flags & 8) != 0) {
            x += width;
        }
        int pos = start;
        int braceAt;
        // Each run between tags is drawn and x advances by its width. The tag itself is skipped up
        // to its '}'.
        for (braceAt = text.indexOf(123, pos); braceAt >= 0 && braceAt < end; braceAt = text.indexOf(123, pos)) {
            x += AppTHQswfb.drawTextRange(segmentFont, graphics, text, pos, braceAt - pos, x, y, flags);
            pos = text.indexOf(125, pos);
            if (pos < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (text.charAt(pos - 1) == 't') { // {t} advances to the next tab stop
                x = (x / 24 + 1) * 24;
            }
            ++pos;
        }
        AppTHQswfb.drawTextRange(segmentFont, graphics, text, pos, end - pos, x, y, flags);
        if (end < start + span) {
            AppTHQswfb.drawLineSegment(graphics, segmentFont, text, end, start + span - end, cut, 0, y, 24, stripUnderscores, width);
        }
    }

    /**
     * Sets alignMode to the alignment tag in force at from: the nearest {l}, {c} or {i} before it
     * in the same paragraph. It is set to 0 when a '|' or the start of text comes first, or when
     * from is negative.
     */
    private static final void scanAlignMode(String text, int from) {
        for (int i = from; i >= 0; --i) {
            char c;
            if ((c = text.charAt(i)) == '|') {
                alignMode = '\0';
                return;
            }
            if (c == '}' && i > 1 && text.charAt(i - 2) == '{') {
                char modeCode;
                if ((modeCode = text.charAt(i - 1)) == 'l' || modeCode == 'c' || modeCode == 'i') {
                    alignMode = modeCode;
                    return;
                }
            }
        }
        alignMode = '\0';
    }

    public static LevelInfo createTextLayer() {
        return new LevelInfo(0);
    }

    public static LevelInfo createScrollingLayer() {
        LevelInfo layer;
        (layer = new LevelInfo(1)).setAnimated(true);
        layer.repeat = true;
        layer.pinned = true;
        return layer;
    }

    public static LevelInfo createNoOutlineLayer() {
        return new LevelInfo(2);
    }

    /**
     * Slots 0 to 5 must match the slot bytes stored in the entries that findLayer reads.
     */
    public static void registerLayers() {
        AppTHQswfb.registerLayer(AppTHQswfb.createTextLayer(), 0, 9289103739584677L, 4, 0, -128);
        AppTHQswfb.registerLayer(AppTHQswfb.createScrollingLayer(), 1, 9288674242855232L, 4, 0, -128);
        AppTHQswfb.registerLayer(AppTHQswfb.createNoOutlineLayer(), 2, 3097126701236296L, 4, 0, 11);
        AppTHQswfb.registerLayer(AppTHQswfb.createTextLayer(), 3, 3097126701236296L, 4, 0, -128);
        AppTHQswfb.registerLayer(AppTHQswfb.createTextLayer(), 4, 3097126701236296L, 4, 0, -128);
        AppTHQswfb.registerLayer(AppTHQswfb.createTextLayer(), 5, 9289103739584677L, 4, 4, -128);
    }

    public final String getLayerText() {
        switch (AppTHQswfb.getCurrentIndex()) {
            case 4: {
                return this.getStoryText();
            }
            case 21: {
                return this.getResultText();
            }
            case 23: {
                return this.getTipText();
            }
            case 26: {
                return this.getMedalLimitsText();
            }
            case 34: {
                return this.getSummary();
            }
            case 35: {
                return this.getAppInfo();
            }
            case 38: {
                return this.getRankText();
            }
            case 40: {
                return this.getStoryText40();
            }
            case 43: {
                return this.getStoryText43();
            }
            case 45: {
                return this.getStoryText45();
            }
            case 49: {
                return this.getRankName();
            }
            case 61: {
                return this.getHelpPageText();
            }
            case 64: {
                return this.getHelpPageText();
            }
            case 65: {
                return this.getStageOverText();
            }
            case 70: {
                return this.getRankNote();
            }
            case 79: {
                return this.getStageChangeText();
            }
            case 80: {
                return this.getStatsLine();
            }
            case 81: {
                return this.getHelpText();
            }
            case 83: {
                return this.getLiveLinkText();
            }
            case 84: {
                return this.getLevelName();
            }
            case 86: {
                return this.buildGameLinkText();
            }
        }
        return null;
    }

    /**
     * The four slot switches must list the same case numbers. Cases 59 and 62 both map to helpTopic,
     * and any other index uses the current history entry.
     */
    public static final int getSelectedEntry() {
        switch (AppTHQswfb.getCurrentIndex()) {
            case 17: {
                return difficulty;
            }
            case 55: {
                return languageChoice;
            }
            case 59: {
                return helpTopic;
            }
            case 62: {
                return helpTopic;
            }
            case 66: {
                return selectedChapter;
            }
            case 67: {
                return chapterStageIndex;
            }
        }
        return getTileSelection();
    }

    /**
     * The old value is read before the write, so refreshState runs only on a real change.
     */
    public static final void selectEntry(int value) {
        int previous = AppTHQswfb.getSelectedEntry();
        switch (AppTHQswfb.getCurrentIndex()) {
            case 17: {
                difficulty = value;
                break;
            }
            case 55: {
                languageChoice = value;
                break;
            }
            case 59: {
                helpTopic = value;
                break;
            }
            case 62: {
                helpTopic = value;
                break;
            }
            case 66: {
                selectedChapter = value;
                break;
            }
            case 67: {
                chapterStageIndex = value;
                break;
            }
            default: {
                AppTHQswfb.setTileSelection(value);
            }
        }
        if (value != previous) {
            AppTHQswfb.refreshState();
        }
    }

    public static final int getEntryCount() {
        switch (AppTHQswfb.getCurrentIndex()) {
            case 17: {
                return AppTHQswfb.getDifficultyCount();
            }
            case 55: {
                return AppTHQswfb.getLanguageOptionCount();
            }
            case 59: {
                return AppTHQswfb.getHelpTopicCount();
            }
            case 62: {
                return AppTHQswfb.getHelpTopicCount();
            }
            case 66: {
                return AppTHQswfb.getChapterCount();
            }
            case 67: {
                return AppTHQswfb.countChapterStages();
            }
        }
        return AppTHQswfb.getListTileCount();
    }

    public static final String getEntryName(int index) {
        switch (AppTHQswfb.getCurrentIndex()) {
            case 17: {
                return AppTHQswfb.getDifficultyName(index);
            }
            case 55: {
                return AppTHQswfb.getLanguageOption(index);
            }
            case 59: {
                return AppTHQswfb.getHelpTopicName(index);
            }
            case 62: {
                return AppTHQswfb.getHelpTopicName(index);
            }
            case 66: {
                return AppTHQswfb.getChapterName(index);
            }
            case 67: {
                return AppTHQswfb.getChapterStageNumber(index);
            }
        }
        return AppTHQswfb.getListTileName(index);
    }


    public static int clipStackTop;
    public static int frameCount;
    public static int levelFrame;
    private static int prevFrame;
    private static int[] tileSelections;
    private static int mixBase;
    private static boolean[] groupChanged=new boolean[3];
    public static int freezeFlag;
    private static boolean busy2;
    private static boolean reloadPending;
    private static byte[] imageFlags2;
    private static boolean debugShuffle;
    private static int firstTimeSlot;
    private static int stateOffset2;
    private static int crossSize;
    private static String messageText;
    private static int imageIndex2;
    public static int colCount2;
    public static int colCount3;
    public static int colCount4;
    private static int splashIndex;
    private static int splashShownAt;
    private static int lastStarTime;
    private static int animX;
    private static int lastPaintTime;
    private static boolean transitionMarked;
    private static boolean transitionDrawing;
    private static LevelInfo activeHandler;
    private static int enteredEntryCount;
    private static int enteredSelection;
    private static boolean onceStepDone;
    private static boolean screenJobStarted;
    private static boolean screenDrawn;
    private static boolean switchingScreen;
    private static int layerActionTile;
    public static int currentScore;
    public static final int screenCount=87;
    public static final int actionCount=67;
    public static final int textCount=339;
    public static int rowCount;
    public static boolean didPreAction;
    public static int edgePenalty;
    public static Unit mainObject;
    public static int objectCount;
    public static int scrollStep;
    private static int menuTop;
    private static int menuBottom;
    private static int menuLeft;
    private static int menuRight;
    private static int menuSpacing;
    private static int menuItemHeight;
    private static int menuFirstItem;
    public static int selectedItem;
    public static boolean leftSoftVisible;
    public static boolean rightSoftVisible;
    public static int itemCount;
    public static int visibleItems;
    public static Unit[] objects;
    public static int posX;
    public static int posY;
    public static int targetX;
    public static int targetY;
    public static boolean soundPlaying;
    public static boolean musicOn;
    public static boolean vibrationOn;
    public static boolean levelDone;
    public static boolean gameOver;
    public static boolean newRecord;
    public static boolean showFps;
    public static int levelIndex;
    public static int levelCount;
    public static int lives;
    public static int score;
    public static byte[] levelState;
    public static byte[] unlockState;
    public static byte[] scoreData;
    public static byte[] optionData;
    public static final byte[] tileTypes=new byte[64];
    public static final byte[] tileFlags=new byte[64];
    public static final byte[] tileColors=new byte[64];
    public static byte[] tileMap;
    public static final byte[] moveX={0, 0, 1, 1, 0, 0, 1, 1, -1, -1, 0, 0, -1, -1, 0, 0};
    public static final byte[] moveY={0, -1, 0, -1, 1, 0, 1, 0, 0, -1, 0, -1, 1, 0, 1, 0};
    public static int[] bonusHealth;
    public static int[] scoreTable;
    private static int animTimer;
    private static int animStep;
    public static int shakeX;

    public static int shakeY;
    private static boolean shaking;
    public static short[] imageFlags;
    public static int comboBest;
    public static byte[] comboData;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudColor;
    public static int hudTimer;
    public static int hudState;
    public static int currentFrame;
    private static int frameFactor;
    public static int levelTime;
    public static boolean timeUp;

    public final void runTask(int jobId) {
        switch(jobId) {
            case 0:
                runLoadingSequence();
                break;
            case 1:
                gameLoop();
                break;
        }
    }

    /**
     * Every worker thread runs this same instance. Its job comes from the slot in threads that holds
     * the current thread, and a thread found in no slot does nothing.
     */
    public final void run() {
        int jobId;
        synchronized(threads) {
            if ((jobId=findCurrentThreadIndex())==-1)
                return;
        }

        try {
            runTask(jobId);
        } catch (Exception all) {};

        // If startThread has since put a newer thread in this slot, the slot belongs to that
        // thread and is left as it is.
        synchronized(threads) {
            if (isOtherThread(jobId))
                return;
            clearThread(jobId);
        }
    }
    
    public static final boolean isOtherThread(int threadId) {
        synchronized(threads) {
            return threads[threadId]!=Thread.currentThread();
        }
    }
    
    public static final void clearThread(int threadId) {
        synchronized(threads) {
            threads[threadId]=null;
        }
    }

    public static final void startThread(int jobId) {
        startThreadWithPriority(jobId, 1);
    }

    /**
     * The thread is stored in threads before start(), so when run() looks it up it always finds its
     * own slot. The default priority of 1 is Thread.MIN_PRIORITY.
     */
    public static final void startThreadWithPriority(int jobId, int prio) {
        Thread thread=new Thread(app);
        thread.setPriority(prio);
        synchronized(threads) {
            threads[jobId]=thread;
        }
        thread.start();
    }

    private static final int findCurrentThreadIndex() {
        Thread current=Thread.currentThread();
        for (int i=0; i<4; i++) {
            if (threads[i]==current)
                return i;
        }
        return-1;
    }
    
    public void destroyApp(boolean c) {
        releaseResources();
    }

    public void startApp() {
        startGame();
    }

    public static void runSplash() {
        drawSplashPictures();
    }
    
    // Chargements initiaux, puis attente de la fin de l'ecran d'accueil
    public final void runLoadingSequence() {
        try {
            Thread.sleep(500);
        } catch(Exception tE) {}
        loadFonts();
        loadOutfits();
        registerLayers();
        initAudio();
        loadIndex();

        // Waits until about 6000 on the clock since timerStart, sleeping the remaining time each
        // turn. Example: at 4200 after loading it sleeps 1800 and then checks again, and under 100
        // remaining it stops.
        int sleepLeft=6000-getElapsedTime();
        while (sleepLeft>=100) {
            try {
                Thread.sleep(sleepLeft);
            } catch (Exception tE) {};
            sleepLeft=6000-getElapsedTime();
        }

        // Action 62 runs under lock like the other actions, so it never interleaves with painting
        // or key handling.
        synchronized(lock) {
            executeAction(62);
        }
    }
    
    public static void clearSplashImages() {
        splashImages=null;
    }
    
    public static final void loadSplashImages() {
        splashImages=new Image[2];
        for (int i=0; i<2; i++) {
            splashImages[i]=loadImage("/splash"+(1+i)+".png");
        }
        loadTablesAndStart();
    }

    /**
     * Shows the first splash image, then after 3000 has passed moves to the second and never
     * further. On the switch it records the time and drops the previous image so it can be
     * reclaimed.
     */
    private static final void drawSplashPictures() {
        int t=getElapsedTime();
        int nextIndex=splashIndex;
        if ((t-splashShownAt>3000)&&(nextIndex<1)) {
            nextIndex+=1;
        }
        if (isTransitioning()||(nextIndex!=splashIndex)) {
            clearScreen(nextIndex);
            
            // Anchor 3 is HCENTER with VCENTER, which centres the image on the 240x320 screen.
            graphics.drawImage(splashImages[nextIndex], 120, 160, 3);
            if (splashIndex!=nextIndex) {
                splashIndex=nextIndex;
                splashShownAt=t;
                if (splashIndex>0) {
                    splashImages[splashIndex-1]=null;
                }
            }
        }
    }

    private static final void clearScreen(int nextIndex) {
        setClipRect(graphics, 0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        fillBox(graphics, 0, 0, 240, 320);
    }
    
    public void pauseApp() {
        synchronized(lock) {
            suspendGame();
        }
    }
    
    public static final void advanceLoopFrame() {
        synchronized(lock) {
            frame+=1;

            updateTasks();
        }
    }

    public static final void syncLock() {
        synchronized(lock) {}
    }

    public static final void suspendLocked() {
        synchronized(lock) {
            suspendGame();
        }
    }

    public static final void resumeByKey() {
        resumeFromSuspend(false);
    }

    public static final void paintCanvas(Graphics gr, int w, int h) {
        synchronized(lock) {
            drawFontViewer(gr, w, h);

            paintFrame(gr, w, h);

            // The waiting bar goes over the scene, which renderScene redraws on every frame of
            // state 2.
            if (isSuspended()) {
                paintBottomBar(gr);
            }
            
            drawReport(gr, w, h);
        }
    }

    private static final void paintBottomBar(Graphics gr) {
        int h=max(44, 106);
        
        gr.setColor(0x000000);
        fillBox(gr, 0, 320-h, 240, h);

        gr.setColor(0xCCCCCC);
        drawLine(gr, 1, (320-h+2), 238, (320-h+2));

        gr.setFont(defaultFont());
        // Anchor 17 is TOP with HCENTER. Anchor 36 below is BOTTOM with LEFT, placing that text in
        // the bottom-left corner.
        gr.drawString(getPausedLabel(), 120, (320-h+6), 17);
        gr.drawString(getResumeLabel(), 2, 318, 36);
    }

    /**
     * State 2 is the one set by suspendGame, in which the clock and sounds are paused and the
     * waiting bar is drawn.
     */
    public static final boolean isSuspended() {
        if (lifecycleState==2) {
            return true;
        }
        return false;
    }
    
    /**
     * Moves state 2 to state 1 and resumes the clock and sounds. It first waits until 4000 have
     * passed since suspendGame stamped pauseStartTime. With pauseStartTime at 0, as after a previous call
     * or at startup, the difference is large and there is no wait.
     */
    public static final void resumeFromSuspend(boolean f) {
        // Attend que 4 secondes se soient ecoulees depuis la mise en pause
        long t=System.currentTimeMillis();
        if (t-pauseStartTime<4000) {
            try {
                Thread.sleep(4000-(t-pauseStartTime));
            } catch(Exception tE) {}
        }

        pauseStartTime=0;

        clearGameActions();
        clearKeyCodes();

        if (lifecycleState==2) {
            lifecycleState=1;

            resumeClock();
            resumeGame();

            resumeAll();
            
            markRedraw(true);
            engine.refresh();
        }
    }

    /**
     * Moves state 1 to state 2, pausing the clock and sounds. pauseStartTime is stamped after the
     * one-second sleep, so the 4000 wait in resumeFromSuspend counts from that moment.
     */
    public static final void suspendGame() {
        if (quitting)
            return;

        if (lifecycleState==1) {
            lifecycleState=2;

            try {
                Thread.sleep(1000);
            } catch (Exception tE) {};
            pauseStartTime=System.currentTimeMillis();

            clearGameActions();
            clearKeyCodes();
            
            pauseAll();

            markRedraw(true);
            
            pauseClock();
            pauseGameClock();

            engine.refresh();
        }
    }

    public final void releaseResources() {
        synchronized(lock) {
            stopClock();
            dropAll();
            if (getCurrentIndex()==1)
                return;
            cancelSounds();
            return;
        }
    }

    // Demarre le jeu
    public final void startGame() {
        // Acts only in state 0, so a second startApp after a pause does not initialise again.
        // resumeFromSuspend then leaves it in state 1.
        synchronized(lock) {
            if (lifecycleState==0) {
                lifecycleState=2;
                attach(this);

                initAll();
                
                resumeFromSuspend(true);
                display.setCurrent(engine);
                
                loadSplashImages();
                return;
            }
            return;
        }
    }

    public static final int getClockValue() {
        return appClock.time;
    }

    public static final int getElapsedTime() {
        return min(getClockValue()-timerStart, maxTime-timerStart);
    }
    
    public static final int getTimeSpan() {
        return(maxTime-timerStart);
    }

    public static final int getCurrentIndex() {
        return currentScreen;
    }
    
    public static final Timer getClock() {
        return appClock;
    }

    /**
     * -128 marks an empty slot. Slot 0 falls back to slot 5, and null means neither holds a label.
     */
    public static final String getPrimaryLabel() {
        int id=tileSlots[0];
        if (id==-128)
            id=tileSlots[5];
        if (id==-128)
            return null;
        return getName(id);
    }

    /**
     * Slot 1 falls back to slot 3, with -128 meaning empty.
     */
    public static final String getSecondaryLabel() {
        int id=tileSlots[1];
        if (id==-128)
            id=tileSlots[3];
        if (id==-128)
            return null;
        return getName(id);
    }

    /**
     * Returns -128 when both slot 0 and slot 5 are empty.
     */
    public static final int getPrimaryTile() {
        int id=tileSlots[0];
        if (id==-128)
            id=tileSlots[5];
        return id;
    }

    /**
     * Returns -128 when both slot 1 and slot 3 are empty.
     */
    public static final int getSecondaryTile() {
        int id=tileSlots[1];
        if (id==-128)
            id=tileSlots[3];
        return id;
    }

    public static final boolean triggerSlot(int slot) {
        int id=tileSlots[slot];
        if (id==-128)
            return false;
        executeAction(id);
        return true;
    }
    
    public static final int getListTileCount() {
        return listTileCount;
    }
    
    public static final int getTileSelection() {
        return tileSelections[currentScreen];
    }

    /**
     * Changes only the selection, so the repaint is marked without a transition.
     */
    public static final void setTileSelection(int itemPosition) {
        tileSelections[currentScreen]=itemPosition;
        markRedraw(false);
    }

    public static final String getListTileName(int slot) {
        int s=listTiles[slot];
        return getName(s);
    }

    // Indique que l'on doit mettre l'affichage a jour
    public static final void markRedraw(boolean withTransition) {
        redrawPending=true;
        transitionMarked=(transitionMarked||withTransition);
    }

    // Indique si l'on doit chercher a redessiner
    private static final boolean needsRedraw() {
        // A nonzero low byte in column 1 of table 0 makes the screen repaint every frame, even
        // with no mark.
        final boolean repaintsEveryFrame=(((getDbValue(0, currentScreen, 1)&0x000000FF)!=0));
        if (redrawPending||(repaintsEveryFrame)||(isSuspended())) {
            return true;            
        }
        return false;
    }

    public static final boolean isTransitioning() {
        if ((transitionDrawing)||(isSuspended())) {
            return true;
        }
        return false;
    }

    public static final void resumeClock() {
        appClock.resume();
    }

    public static final void pauseClock() {
        appClock.pause();
    }

    public static final void stopClock() {
        appClock.stop();
    }
    
    public static final void setActiveHandler(LevelInfo nextHandler) {
        activeHandler=nextHandler;
    }
    
    /**
     * backLinks holds back-links: backLinks[s] is the screen that s was entered from, 0 meaning none.
     * Going forward to a screen that already has a link unwinds the chain from the current screen,
     * clearing links until it reaches that screen or 0. Example: 10 to 20 to 30 gives
     * backLinks[20]=10 and backLinks[30]=20, and a forward switch from 30 to 20 clears only backLinks[30].
     */
    private static final void switchTo(int nextIndex, boolean goBack) {
        int fromIndex=currentScreen;

        if (!goBack) {
            if (backLinks[nextIndex]!=0) {
                int backLink;
                for (int pos=fromIndex; (pos!=nextIndex)&&(pos!=0); pos=backLink) {
                    backLink=backLinks[pos];
                    backLinks[pos]=0;
                }
            } else {
                backLinks[nextIndex]=fromIndex;
            }
        } else {
            backLinks[fromIndex]=0;
        }

        switchingScreen=true;
        leaveScreen();

        currentScreen=nextIndex;
        enterScreen();
        switchingScreen=false;

        // The transition flag is raised only when the screen actually changes.
        markRedraw(fromIndex!=nextIndex);
    }
    
    private static final boolean tryPressSlot(int slot) {
        if (triggerSlot(slot)) {
            clearKeyCodes();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Key code 8 tries slot 5 and -8 tries slot 4. When that slot is empty (-128), or for any
     * other key, the action id is the negated key code.
     */
    public static final boolean handleGameAction(int gameAction) {
        int c=0;
        if (gameAction==8) {
            c=5;
            if (tryPressSlot(c))
                return true;
        }
        if (gameAction==-8) {
            c=4;
            if (tryPressSlot(c))
                return true;
        }

        if (executeAction(-gameAction))
            return true;
        return false;
    }
    
    public static final void setPendingAction(int actionId) {
        pendingAction=actionId;
    }

    public static final boolean runPendingAction() {
        if (pendingAction!=-1) {
            return executeAction(pendingAction);
        }
        return false;
    }
    
    /**
     * Clears pendingAction first, so an action queued earlier never runs after any other action
     * has run. The handler bound to eventId takes the event before the screen's table is
     * consulted.
     */
    public static final boolean executeAction(int eventId) {
        pendingAction=-1;

        if ((activeHandler!=null)&&(activeHandler.getActionId()==eventId)) {
            activeHandler.turnPage();
            syncHandlerAction();
            return true;
        }

        int screenBefore=currentScreen;
        int actionEntry;
        // Table 4 packs three fields: the low byte is a condition, the second byte a step action
        // and the high half a target. Example: 0x00050A03 tests condition 3, runs action 10, then
        // goes to screen 5. An action with no row yields 0, which passes condition 0, runs nothing
        // and returns false.
        if (!checkCondition(((actionEntry=getEventEntry(eventId))&0x000000FF))) {
            return false;
        }

        runStepAction((actionEntry>>8)&0x000000FF);

        // If the step action already changed screen, the target is skipped and false is returned,
        // so a row's target never applies to a screen it did not belong to.
        if (screenBefore==currentScreen) {
            // The signed shift keeps a negative high half, so the codes -1 to -4 reach
            // applyTarget.
            return applyTarget((actionEntry>>16));
        }

        return false;
    }
    
    private static final void runStepAction(int stepCode) {
        switch(stepCode) {
            case 1:
            clearSplashImages();
            break;

            case 2:
            clearProgress();
            break;
            case 3:
            useSelectedStage();
            break;
            case 4:
            requestSettingsSave();
            break;
            case 5:
            requestStartupLoad();
            break;
            case 6:
            selectNext();
            break;
            case 7:
            selectPrevious();
            break;
            case 8:
            app.reloadLanguage();
            break;

            case 9:
            scrollUp();
            break;
            case 10:
            scrollDown();
            break;
            case 11:
            app.nextPage();
            break;
            case 12:
            app.previousPage();
            break;
            case 13:
            requestStringReload();
            break;
            case 14:
            app.nextLanguage();
            break;
            case 15:
            startLevel();
            break;
            case 16:
            endLevel();
            break;

            case 17:
            submitScore();
            break;
            case 18:
            clearBestScores();
            break;
            case 19:
            requestStageState();
            break;
            case 20:
            unlockLevel();
            break;
            case 21:
            enableVibration();
            break;
            case 22:
            requestProgressSave();
            break;
            case 23:
            requestProgressLoad();
            break;
            case 24:
            requestProgressReset();
            break;
            case 25:
            cycleDifficulty();
            break;
            case 26:
            disableVibration();
            break;
            case 27:
            increaseVolume();
            break;
            case 28:
            decreaseVolume();
            break;
            case 29:
            nextOption();
            break;
            case 30:
            previousOption();
            break;
            case 31:
            requestLevelGridLoad();
            break;
            case 32:
            app.updateLogic();
            break;
            case 33:
            resetSettings();
            break;
            case 34:
            requestLanguageChange();
            break;

            case 35:
            requestRankingLoad();
            break;
            case 36:
            app.openScreenStory();
            break;
            case 37:
            app.openScreenStoryKind2();
            break;
            case 38:
            app.openPrevScreenStoryKind3();
            break;
            case 39:
            nextHighScoreStage();
            break;
            case 40:
            previousHighScoreStage();
            break;
            case 41:
            requestBonusArtLoad();
            break;
            case 42:
            releaseActors();
            break;
            case 43:
            createActors();
            break;
            case 44:
            releaseLevel();
            break;
            case 45:
            preparePrevScreenStory();
            break;

            case 46:
            setSoundOn();
            break;
            case 47:
            setSoundOff();
            break;
            case 48:
            toggleSound();
            break;

            case 49:
            startTutorial();
            break;
            case 50:
            skipTutorial();
            break;
            case 51:
            finishTutorial();
            break;
            case 52:
            restartLoader();
            break;
            case 53:
            app.markLanguageInUse();
            break;
            case 54:
            selectLanguage(getSelectedEntry());
            break;
            case 55:

            selectFirstChapterStage();
            break;

            case 56:
            setBonusFlag();
            break;
            case 57:
            clearBonusFlag();
            break;

            case 58:
            resetLevelState();
            break;

            case 59:
            readSignKeys();
            break;
            case 60:
            prepareScreenStory();
            break;
            case 61:
            rewindTextLayer();
            break;

            case 62:
            resetTimeMarker();
            break;

            case 63:
            reloadMenuArt();
            break;
            case 64:
            app.openLiveLink();

            break;

            case 65:
            updateGame();

            break;
            case 66:
            dismissHint();

            break;
            case 67:
            if (!freezeTimer) holdPlay();
            break;
            case 68:
            if (!freezeTimer) resumePlay();
            break;
            case 69:
            setPracticeKey(1);
            break;

        }
    }
    
    private static final void startScreenJob(int jobId) {
        if (jobId==0xFF)
            return;

        startThread(jobId);
    }

    /**
     * The same listTiles entry is used as a text id in getListTileName and as an action id here.
     */
    private static final void runSelectedTile() {
        int k=tileSelections[currentScreen];
        executeAction(listTiles[k]);
    }

    /**
     * Targets: 0 does nothing and returns false, -3 consumes the event without moving, -2 runs the
     * selected item's action, -1 quits, -4 goes back along backLinks, 87 and above start a chain in
     * table 3, and any other value is a screen number. Screens stop below 87, so 87 is the
     * boundary.
     */
    private static final boolean applyTarget(int targetIndex) {
        if (targetIndex==0) {
            return false;
        } else if (targetIndex==-3) { // Fin
            return true;
        } else if (targetIndex==-2) {
            runSelectedTile();
            
        } else if (targetIndex==-1) { // Quitte
            quitGame();
        } else if (targetIndex==-4) { // Revient...
            switchTo(backLinks[currentScreen], true);
        } else if (targetIndex>=87) { // Execute une suite d'actions
            runEventChain(targetIndex);
        } else { // Se deplace vers...
            switchTo(targetIndex, false);
        }
        return true;
    }
    
    private static final void quitGame() {
        // Set to 0 before destroyApp, so the screen-1 test in releaseResources fails and
        // cancelSounds runs.
        currentScreen=0;

        clearMarks();
        app.destroyApp(true);
        app.notifyDestroyed();
    }
    
    // Execute la premiere etape de la suite dont la condition est remplie
    private static final void runEventChain(int eventId) {
        int chainRow=getDbValue(2, eventId-87, 0);
        int chainEntry;
        while (true) {
            chainEntry=getDbValue(3, chainRow, 0);
            if (checkCondition(((chainEntry>>0)&0x000000FF))) {
                runStepAction((chainEntry>>8)&0x000000FF);
                // The signed shift keeps a negative high half, so the codes -1 to -4 reach
                // applyTarget here too.
                applyTarget(chainEntry>>16);
                return;
            }
            chainRow+=1;
        }
    }
    
    // Le bit 0x80 inverse le resultat de la condition
    private static final boolean checkCondition(int conditionCode) {
        boolean conditionMet=true;
        switch(conditionCode&0x7F) {
            case 1:
            conditionMet=initLanguages();
            break;
            case 2:
            conditionMet=isDemoMode();
            break;
            case 3:
            conditionMet=hasSaveData();
            break;
            case 4:
            conditionMet=isLevelFailed();
            break;
            case 5:
            conditionMet=isLevelWon();
            break;
            case 6:
            conditionMet=isNextStageOpen();
            break;
            case 7:
            conditionMet=settingsChanged();
            break;
            case 8:
            conditionMet=isAnyChannelOn();
            break;
            case 9:
            conditionMet=hasScreenStoryKind2();
            break;
            case 10:
            conditionMet=hasMoreLevels();
            break;
            case 11:
            conditionMet=hasPrevScreenStoryKind3();
            break;
            case 12:
            conditionMet=isStoryKindZero();
            break;
            case 13:
            conditionMet=storyGoesOn();
            break;
            case 14:
            conditionMet=app.isStoryEnd();
            break;
            case 15:
            conditionMet=hasSeveralLanguages();
            break;
            case 16:
            conditionMet=app.isLanguageChanged();
            break;
            case 17:
            conditionMet=isChosenStageLocked();
            break;
            case 18:
            conditionMet=isBonusFinished();
            break;
            case 19:
            conditionMet=isNewBest();
            break;
            case 20:
            conditionMet=isDemoActive();
            break;
            case 21:
            conditionMet=isGameLinkEnabled();
            break;
        }
        if (conditionCode>0x7F) {
            if (!conditionMet) {
                return true;
            } else {
                return false;
            }
        }
        return conditionMet;
    }
    
    /**
     * lastPaintTime is stamped even when nothing is drawn, so the expiry test in updateFrame
     * follows the clock every frame.
     */
    public static final void renderScene(Graphics g) {
        lastPaintTime=getClockValue();

        if (!needsRedraw())
            return;
        redrawPending=false;

        // The transition flag is handed to transitionDrawing for the length of this draw, so
        // isTransitioning is true while the screen paints. Marks made meanwhile wait for the next
        // frame.
        transitionDrawing=transitionMarked;
        transitionMarked=false;

        attachGraphics(g);

        switch(currentScreen) {
            case 1:
                runSplash();
            break;
            case 2:
                renderPauseMenu();
            break;
            case 3:
                renderBlackFade3();
            break;
            case 4:
                renderStoryPage();
            break;
            case 5:
                renderBlackFade5();
            break;
            case 6:
                renderSplitState();
            break;
            case 7:
                renderBlackFade7();
            break;
            case 8:
                renderFinalScreen();
            break;
            case 9:
                renderMessageState11();
            break;
            case 10:
                renderStartupLoading();
            break;
            case 11:
                renderUntitledPage11();
            break;
            case 12:
                renderPlayMenu();
            break;
            case 13:
                renderSoundQuestion();
            break;
            case 14:
                renderClearState();
            break;
            case 15:
                renderOptionsMenu();
            break;
            case 16:
                renderStageLoading();
            break;
            case 17:
                renderDifficultyList();
            break;
            case 18:
                renderVibrationQuestion();
            break;
            case 19:
                renderUntitledPage19();
            break;
            case 20:
                paintPlayScreen();
            break;
            case 21:
                renderResultMessage();
            break;
            case 22:
                renderUntitledPage22();
            break;
            case 23:
                renderLeaveQuestion();
            break;
            case 24:
                renderSettingsSaving();
            break;
            case 25:
                renderProgressState();
            break;
            case 26:
                renderStageFailed();
            break;
            case 27:
                app.paintTitleScreen();
            break;
            case 28:
                renderResetQuestion();
            break;
            case 29:
                renderBlankScreen29();
            break;
            case 30:
                renderOpeningPage();
            break;
            case 31:
                renderTipScreen();
            break;
            case 32:
                renderProgressSaving();
            break;
            case 33:
                renderUntitledPage33();
            break;
            case 34:
                renderStageComplete();
            break;
            case 35:
                renderAboutPage();
            break;
            case 36:
                renderHowToPlayPage();
            break;
            case 37:
                renderUntitledPage37();
            break;
            case 38:
                renderRankMessage();
            break;
            case 39:
                renderUntitledPage39();
            break;
            case 40:
                paintStoryPage40();
            break;
            case 41:
                paintBlackScreen();
            break;
            case 42:
                renderStringsReloading();
            break;
            case 43:
                paintStoryPage43();
            break;
            case 44:
                renderUntitledPage44();
            break;
            case 45:
                paintStoryPage45();
            break;
            case 46:
                renderTutorialLoading();
            break;
            case 47:
                renderLanguageLoading();
            break;
            case 49:
                showStageMedal();
            break;
            case 50:
                renderUntitledPage50();
            break;
            case 51:
                renderQuitQuestion();
            break;
            case 52:
                renderVolumeScreen();
            break;
            case 53:
                app.paintFrontVolumeScreen();
            break;
            case 54:
                renderRankingWait();
            break;
            case 55:
                renderLanguageList();
            break;
            case 56:
                renderBlankScreen56();
            break;
            case 57:
                renderFlushState();
            break;
            case 59:
                renderHelpTopics();
            break;
            case 60:
                renderBlackFade60();
            break;
            case 61:
                renderHelpPage();
            break;
            case 62:
                app.paintFrontHelpTopics();
            break;
            case 63:
                drawLanguageMenu();
            break;
            case 64:
                renderBodyState();
            break;
            case 65:
                app.paintStageOverScreen();
            break;
            case 66:
                paintHighScoreChapters();
            break;
            case 67:
                paintHighScoreStage();
            break;
            case 68:
                showEnemyReport();
            break;
            case 69:
                paintProgressSaving();
            break;
            case 70:
                showStageMedal();
            break;
            case 71:
                paintUntitledText71();
            break;
            case 72:
                paintSkyScreen();
            break;
            case 73:
                paintPractice();
            break;
            case 74:
                paintPadDone();
            break;
            case 75:
                clearFrame();
            break;
            case 76:
                drawTitleScreen();
            break;
            case 77:
                paintStarPicture();
            break;
            case 78:
                paintStarText();
            break;
            case 79:
                renderTipAlert();
            break;
            case 80:
                renderEnemyReport();
            break;
            case 81:
                app.paintHelpTextScreen();
            break;
            case 82:
                paintHelpScreen();
            break;
            case 83:
                app.paintLiveLinkScreen();
            break;
            case 84:
                app.paintLevelNameScreen();
            break;
            case 85:
                renderProgressResetting();
            break;
            case 86:
                // The painter opens the link and shows its name over the text of buildGameLinkText.
                app.openGameLink();
                showGameLinkName();
            break;
        }

        renderDebug();

        transitionDrawing=false;
        // screenDrawn records that the screen has been drawn once and gates the once-only step and the
        // job start in updateFrame. Screen numbers without a case draw only renderDebug.
        screenDrawn=true;
    }
    
    public static final void tickClock() {
        appClock.tick();
    }

    /**
     * Column 0 of table 0 packs step actions: the low byte runs every frame, the second byte on
     * leaving, the third on entering, and the top byte once per visit.
     */
    public static final void updateFrame() {
        if (lastPaintTime>=maxTime) {
            executeAction(60); // Action si le timer expire
        }

        final int screenSteps=getDbValue(0, currentScreen, 0);
        runStepAction(screenSteps&0x000000FF);

        if (screenDrawn) {
            if (!onceStepDone) {
                onceStepDone=true;
                // The top-byte action runs once, after the first draw. leaveScreen runs it if no
                // draw came first.
                runStepAction(screenSteps>>>24);
            }
            if (!screenJobStarted) {
                screenJobStarted=true;
                // Byte 1 of column 1 names a job to start after the first draw, with 0xFF meaning
                // none.
                startScreenJob((getDbValue(0, currentScreen, 1)>>8)&0x000000FF);
            }
        }

        if (activeHandler!=null) {
            activeHandler.update();

            syncHandlerAction();
        }
    }

    /**
     * When the handler's action id changes, the soft-key tile is swapped. -128 means no action,
     * and then the view is refreshed.
     */
    private static void syncHandlerAction() {
        if (activeHandler!=null) {
            int layerAction=activeHandler.getActionId();
            if (layerActionTile!=layerAction) {
                removeTile(tileSlots[0]);
                removeTile(tileSlots[5]);
                if (layerAction!=-128) {
                    layerActionTile=layerAction;
                    addTile(layerAction);
                } else {
                    layerActionTile=-128;
                    refreshAfterChange();
                }
                markRedraw(true);
            }
        }
    }
    
    public static final void refreshAfterChange() {
        // switchingScreen is set by switchTo while screens change, so this refresh is skipped until the new
        // screen is entered.
        if (!switchingScreen) {
            if (!hasChange())
                return;
            clearMarks();
            refreshMarks();
            markRedraw(true);
        }
    }
        
    // Initialise l'ecran courant "currentScreen" d'apres la table 0
    private static final void enterScreen() {
        onceStepDone=false;
        screenDrawn=false;
        screenJobStarted=false;
        
        runStepAction(getDbValue(0, currentScreen, 0)>>16&0x000000FF);

        final int layoutType;
        if ((layoutType=getDbValue(0, currentScreen, 2)&0x000000FF)==1) {
            refreshLayer();
        } else if (layoutType==2) {
            enteredEntryCount=getEntryCount();
            enteredSelection=getSelectedEntry();
            // Example: a step count of 5 with selection 7 clamps the selection to 4 and stores it.
            if (enteredSelection>=enteredEntryCount) {
                enteredSelection=enteredEntryCount-1;
                selectEntry(enteredSelection);
            }
        }

        refreshMarks();
        startScreenTimer();
    }

    private static final void leaveScreen() {
        final int leavingSteps=getDbValue(0, currentScreen, 0);
        // Runs the once-only action here when no draw happened on this visit, so it runs exactly
        // once per visit.
        if (!onceStepDone) {
            runStepAction(leavingSteps>>>24);
            onceStepDone=true;
        }
        runStepAction(leavingSteps>>8&0x000000FF);

        if (activeHandler!=null)
            activeHandler.release();
        activeHandler=null;
        enteredEntryCount=0;
        enteredSelection=0;
        
        clearMarks();
        resetInputState();
    }
    
    // Recherche la ligne de la table 4 pour l'action "valueId" dans l'ecran courant
    private static final int findEventRow(int eventNumber) {
        final int rowKey=currentScreen|(eventNumber<<16);

        final int tableRows=getDbRows(4);
        for (int i=0; i<tableRows; i++) {
            if (getDbValue(4, i, 0)==rowKey)
                return i;
        }
        return-1;
    }

    // Recupere la valeur associee a l'action "valueId" dans l'ecran courant
    private static final int getEventEntry(int eventCode) {
        final int eventRow=findEventRow(eventCode);
        if (eventRow==-1)
            return 0;
        return getDbValue(4, eventRow, 1);
    }



	public static int runState;
	public static int canvasWidth;
	public static int canvasHeight;
	public static int[] scores;
	private static int loadStep;
	public static int[] settings;
	private static int[] keyCodes;
	public static int frameTime;
	public static int selectedSlot;
	public static long startPosition;
	public static boolean levelJump;
	public static int bestScore;
	// clip rectangle saved by saveClipA / restored by restoreClipA
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	// clip rectangle saved by saveClipB / restored by restoreClipB
	private static int savedClipX2;
	private static int savedClipY2;
	private static int savedClipWidth2;
	private static int savedClipHeight2;
	public static boolean cheatsEnabled;
	public static boolean cheatUsed;
	public static boolean debugMode;
	public static boolean godMode;
	public static boolean freezeTimer;
	public static boolean showHitboxes;
	public static boolean showStats;
	public static boolean linkNeedsExit;
	public static short[] decorData;
	public static int decorCapacity;
	public static int decorLength;
	public static int decorLastSection;
	public static short[] actorData;
	public static int actorCapacity;
	public static int actorLength;
	public static int actorLastSection;
	public static byte[] roundAnswers;
	public static byte[] roundFlags;
	public static int quickStage;
	public static int selectedStage;
	public static boolean quickMode;
	public static int roundIndex;
	public static int menuCursor;
	public static int moneyTotal;
	public static int statKills;
	public static int statShots;
	public static int statHits;
	public static int statBonus;
	public static int statTime;
	public static int statCombo;
	public static int statItems;
	public static int statLevels;

	/**
	 * tutorialStep is the scripted step. 0 means no step is running, and values with no case do
	 * nothing. Cases 13, 27 and 42 end the script by setting it back to 0 and refreshing
	 * tutorialStepTime.
	 */
	public static final void runTutorialStep() { switch (tutorialStep) { case 1: Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveEntries[0], 1, 3, 7, 0, 2, false, 0); nextTutorialStep(); break; case 2: if (advanceTutorialOnTarget()) { showHint(118, -1, true); } break; case 3: if (advanceTutorialAfterHint(Unit.enemyCount == 0, 119, 8000, 7)) { showHint(120, -1, true); } break; case 4: if (advanceTutorialAfter(500)) { Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveEntries[0], 1, 3, 7, 1, 2, false, 0); } break; case 5: if (advanceTutorialOnTarget()) { showHint(121, -1, true); } break; case 6: if (advanceTutorialAfterHint(Unit.enemyCount == 0, 122, 8000, 7)) { showHint(123, -1, true); } break; case 7: if (advanceTutorialAfter(500)) { Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveEntries[0], 1, 3, 8, 3, 1, false, 0); } break; case 8: if (advanceTutorialOnTarget()) { showHint(124, -1, true); } break; case 9: if (advanceTutorialAfterHint(Unit.enemyCount == 0, 125, 8000, 8)) { showHint(126, -1, true); } break; case 10: if (advanceTutorialAfter(500)) { Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveEntries[0], 1, 3, 8, 1, 1, false, 0); Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveEntries[1], 1, 3, 8, 2, 1, false, 0); } break; case 11: if (advanceTutorialOnTarget()) { showHint(127, -1, true); } break; case 12: if (advanceTutorialAfterHint(Unit.enemyCount == 0, 128, 8000, 8)) { showHint(129, -1, true); } break; case 13: if (Unit.enemyCount == 0) { tutorialStep = 0; tutorialStepTime = gameTime(); Unit.startObjective(effectiveLevel()); } break; case 20: if (advanceTutorialAfter(1000)) { showHint(130, -1, true); } break; case 21: advanceTutorialAfterHint(Unit.gestureCount > 0, 131, 8000, 2); break; case 22: if (advanceTutorialAfter(300)) { Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveEntries[0], 1, 3, 7, 3, 1, false, 0); showHint(132, -1, true); } break; case 23: advanceTutorialOnTarget(); break; case 24: if (advanceTutorialAfter(2000)) { showHint(133, -1, true); } break; case 25: if (Unit.enemyCount == 0) { nextTutorialStep(); nextTutorialStep(); } else advanceTutorialAfterHint(Unit.gestureCount == 0, 134, 8000, 0); break; case 26: if (advanceTutorialAfter(1000)) { showHint(135, -1, true); } break; case 27: if (Unit.enemyCount == 0) { tutorialStep = 0; tutorialStepTime = gameTime(); Unit.startObjective(effectiveLevel()); } break; case 30: if (advanceTutorialAfter(1000)) { showHint(136, -1, true); } break; case 31: advanceTutorialIf(tutorialMoveDone); break; case 32: if (advanceTutorialAfter(2000)) { showHint(137, -1, true); } break; case 33: if (Unit.companionHealth == -1) { tutorialStep = 42; tutorialStepTime = gameTime(); } else if (Unit.targetsLeft == 0) { tutorialStep = 38; tutorialStepTime = gameTime(); } else advanceTutorialIf(tutorialFireDone); break; case 34: if (advanceTutorialAfter(500)) { showHint(138, -1, true); } break; case 35: advanceTutorialAfterHint(Unit.targetsLeft < 3, 139, 10000, -1); break; case 36: if (advanceTutorialAfter(500)) { showHint(140, -1, true); } break; case 37: advanceTutorialAfterHint(Unit.targetsLeft == 0, 141, 10000, -1); break; case 38: if (advanceTutorialAfter(500)) { showHint(142, -1, true); } break; case 39: advanceTutorialAfterHint(Unit.gestureCount > 0, 143, 10000, -1); break; case 40: advanceTutorialAfterHint(Unit.companionHealth < Unit.companionMaxHealth, 144, 10000, -1); break; case 41: if (advanceTutorialAfter(500)) { showHint(145, -1, true); } break; case 42: tutorialStep = 0; tutorialStepTime = gameTime(); if (Unit.companionHealth > 0) { Unit.startObjective(effectiveLevel()); } break;
		}
	}

	/**
	 * The marker sits 28 pixels above the unit's raised position, since altitude is subtracted
	 * from the ground y.
	 */
	public static final void showMarkerAbove(Unit unit) {
		long pos;
		Effects.create(null, false, Entity.getX(pos = unit.position), Entity.getY(pos) - unit.altitude - 28, 20, 20, 7, 1000);
	}

	/**
	 * Each of the three targets adds three choices to the scene, so nine in all. The group's
	 * choice count must be at least 1, or the modulo throws ArithmeticException. With fewer than 3
	 * choices, the same choice repeats.
	 */
	public static final void spawnTargets(long position) {
		Unit scene = AppTHQswfb.currentScene;
		scene.resetState(false, scene.type);
		for (int slot = 0; slot < 3; slot++) {
			Unit target = new Unit(9);
			target.setPosition(position);
			target.slot = slot;
			// Three quarters of the view height, e.g. 200 -> 150.
			target.altitude = viewHeight * 3 >> 2;
			int group = scene.groupIndex;
			byte start = gestureGroupStarts[group];
			int count = gestureGroupStarts[group + 1] - start;
			// choices are rotated by a random amount while a scripted step is running
			int shift = tutorialStep != 0 ? randomMod(count) : 0;
			scene.addChoice(start + shift);
			scene.addChoice(start + (shift + 1) % count);
			scene.addChoice(start + (shift + 2) % count);
		}
		scene.setAction(roundAnswers[roundIndex]);
		selectedSlot = -1;
		Unit.targetsLeft = 3;
	}

	/**
	 * Only the first target with this slot is released. If none matches, nothing changes and
	 * targetsLeft stays as it was.
	 */
	public static final void releaseTarget(int slot) {
		for (Entity entity = Entity.first; entity != null; entity = entity.next()) {
			Unit target;
			if (entity.type == 9 && (target = (Unit) entity).slot == slot) {
				Unit dropped = new Unit(10);
				dropped.itemId = currentScene.choiceValues[target.slot];
				dropped.setPosition(entity.position);
				dropped.altitude = target.altitude;
				dropped.baseAltitude = dropped.altitude;
				entity.setActive(false);
				Unit.targetsLeft--;
				return;
			}
		}
	}

	/**
	 * Only one rectangle is kept per slot: a second saveClipA overwrites the first. Use slot B for
	 * a nested save.
	 */
	public static final void saveClipA(Graphics graphics) {
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
	}

	public static final void restoreClipA(Graphics graphics) {
		setClipRect(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	public static final void saveClipB(Graphics graphics) {
		savedClipX2 = graphics.getClipX();
		savedClipY2 = graphics.getClipY();
		savedClipWidth2 = graphics.getClipWidth();
		savedClipHeight2 = graphics.getClipHeight();
	}

	public static final void restoreClipB(Graphics graphics) {
		setClipRect(graphics, savedClipX2, savedClipY2, savedClipWidth2, savedClipHeight2);
	}

	// Picks the type 13/14 entity with the largest low position word, other than the excluded one.
	public static final void triggerLowestOther(Entity excluded) {
		Unit lowest = null;
		for (Entity entity = Entity.first; entity != null; entity = entity.next()) {
			if (entity != excluded && (entity.type == 13 || entity.type == 14)
					&& (lowest == null || (int) entity.position > (int) lowest.position)) {
				lowest = (Unit) entity;
			}
		}
		// When no other candidate is left, the quick mode marks everything collected.
		if (lowest == null) {
			if (isQuickMode()) {
				Unit.allCollected = true;
			}
		} else {
			lowest.setAction(113);
		}
	}

	/**
	 * In trial mode, stage 5 is played as stage 4.
	 */
	public static final int effectiveLevel() {
		if (isDemoMode() && selectedStage == 5) {
			return 4;
		}
		return selectedStage;
	}

	public static final boolean isQuickMode() {
		return quickMode;
	}

	public static final void loadCheatSetting() {
		String appProperty;
		// Only the exact text "TRUE", after trimming, enables cheats. The check is case-sensitive,
		// and a missing property disables them.
		cheatsEnabled = (appProperty = app.getAppProperty("Enable-Cheats")) != null
				&& "TRUE".equals(appProperty.trim());
	}

	public static void applyCheatCode(int code) {
		if (cheatsEnabled) {
			if (getCurrentIndex() == 20) {
				if (isDemoMode() && code == 13107) {
					cheatUsed = true;
					levelResult = 3;
					switchTo(65, false);
				} else if (isQuickMode() && code == 4369) {
					cheatUsed = true;
					levelResult = 2;
					switchTo(65, false);
				} else if (isQuickMode() && code == 8738) {
					cheatUsed = true;
					levelResult = 1;
					switchTo(65, false);
				} else if (code >= 39313 && code <= 39317) {
					cheatUsed = true;
					clearProgress();
					clearBestScores();
					Unit.unlockStage(0);
					Unit.unlockStage(code - 39313 + 1);
				} else if (code == 30577) {
					cheatUsed = true;
					addCash(5000);
				} else if (code == 30578) {
					cheatUsed = true;
					addCash(10000);
				} else if (code == 30579) {
					cheatUsed = true;
					addCash(100000);
				} else if (code == 30580) {
					cheatUsed = true;
					addCash(1000000);
				} else if (code == 35209) {
					cheatUsed = true;
					godMode = !godMode;
				} else if (code == 30326) {
					cheatUsed = true;
					freezeTimer = !freezeTimer;
					if (freezeTimer) holdPlay(); else resumePlay();
				} else if (code == 8773) {
					cheatUsed = true;
					showHitboxes = !showHitboxes;
				} else if (code == 21811) {
					cheatUsed = true;
					showStats = !showStats;
				} else if (code == 34833) {
					cheatUsed = true;
					resetTables();
					Unit.initLevel(currentSection, AppTHQswfb.startPosition);
				} else if (code == 34850) {
					cheatUsed = true;
					resetTables();
					levelJump = true;
					switchTo(67, false);
				} else if (code >= 9008 && code <= 9011) {
					cheatUsed = true;
					long origin = AppTHQswfb.startPosition;
					long offset = (long) 0 << 32 | 131072 & 0xffffffffL;
					// adds the high and low 32-bit halves of the packed positions separately
					trySpawnPowerup(100, (long) ((int) (origin >> 32) + (int) (offset >> 32)) << 32 | (int) origin + (int) offset & 0xffffffffL,
							0 + code - 9008);
				} else if (code == 33573) {
					cheatUsed = true;
					unlockAll();
				} else {
					int low;
					byte stageNo;
					// low byte holds the stage number as two decimal digits
					if (code >= 349440 && code <= 349464 && (stageNo = (byte) (((low = code & 0xff) >> 4) * 10 + (low & 0xf))) < 19
							&& stagePlaces[stageNo] != -1) {
						cheatUsed = true;
						if (isQuickMode()) {
							quickStage = stageNo;
						} else {
							int chapterIdx;
							// Picks the highest of the five chapters whose start is not after the
							// stage.
							for (chapterIdx = 4; chapterIdx >= 0 && chapterStarts[chapterIdx] > stageNo; chapterIdx--) {}
							selectedChapter = chapterIdx;
							chapterStageIndex = stageNo - chapterStarts[chapterIdx];
						}
						selectedStage = stageNo;
						// The chosen stage is stored before the jump screen is set.
						saveRecord("swfbgf");
						levelJump = true;
						switchTo(67, false);
					}
				}
			}
			// These three codes are honoured on any screen. All the codes above apply only on
			// screen 20.
			if (code == 17476) {
				cheatUsed = true;
				lastUnlockedStage = 18;
				saveRecord("swfbgf");
				return;
			}
			if (code == 8737) {
				cheatUsed = true;
				debugMode = true;
				return;
			}
			if (code == 8736) {
				cheatUsed = true;
				debugMode = false;
			}
		}
	}

	/**
	 * Text 77 is used once a platform request reported that the MIDlet must exit first. A missing
	 * property shows "N/A".
	 */
	public final String getLiveLinkText() {
		String appProperty;
		if ((appProperty = getAppProperty("VF-Live-URL")) == null) {
			appProperty = "N/A";
		}
		if (linkNeedsExit) {
			return buildText(77, appProperty, null, null, null);
		}
		return buildText(76, appProperty, null, null, null);
	}

	public final void openLiveLink() {
		try {
			String appProperty;
			if ((appProperty = getAppProperty("VF-Live-URL")) != null) {
				// By MIDP rules, true means the request is handled only after the MIDlet exits.
				// Any exception is swallowed and leaves linkNeedsExit unchanged.
				linkNeedsExit = platformRequest(appProperty);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void addLayoutEntry(int group, int first, int second, int third) {
		appendLayoutRecord(group, first, second, third, 3);
	}

	public static final void addActorEntry(int group, int first, int second, int third) {
		appendActorRecord(group, first, second, third, 3);
	}

	public static final void resetTables() {
		// Group -1 makes the first appended group, even group 0, get its marker. The tables must
		// be cleared before the init calls refill them, or the new entries would land in the old
		// last group without markers.
		decorData = null;
		decorCapacity = 0;
		decorLength = 0;
		decorLastSection = -1;
		actorData = null;
		actorCapacity = 0;
		actorLength = 0;
		actorLastSection = -1;
		initLayoutTable();
		initSectionHorizons();
		initLevelSpeeds();
		initActorTable();
	}

	// Appends a triple; a new group is preceded by the marker -32768 and the group number.
	public static final void appendLayoutRecord(int group, int first, int second, int third, int needed) {
		if (group > AppTHQswfb.decorLastSection) {
			needed += 2;
		}
		// Uses >=, so at least one cell always stays free past the write. Example: the first call
		// for group 0 needs 3+2=5; 0+5 >= 0 grows the array to 50, then writes -32768, 0 and the
		// triple, leaving length 5.
		if (decorLength + needed >= decorCapacity) {
			int newCapacity;
			short[] grown = new short[newCapacity = decorCapacity + 50];
			// Unused cells hold -32767, which differs from the -32768 group marker.
			for (int k = newCapacity - 1; k >= 0; k--) {
				grown[k] = -32767;
			}
			if (decorData != null) {
				System.arraycopy(decorData, 0, grown, 0, decorCapacity);
			}
			decorData = grown;
			decorCapacity = newCapacity;
		}
		if (group > AppTHQswfb.decorLastSection) {
			decorData[decorLength++] = -32768;
			decorData[decorLength++] = (short) group;
			AppTHQswfb.decorLastSection = group;
		}
		decorData[decorLength++] = (short) first;
		decorData[decorLength++] = (short) second;
		decorData[decorLength++] = (short) third;
	}

	// Appends a triple; a new group is preceded by the marker -32768 and the group number.
	public static final void appendActorRecord(int group, int first, int second, int third, int needed) {
		if (group > AppTHQswfb.actorLastSection) {
			needed += 2;
		}
		if (actorLength + needed >= actorCapacity) {
			int newCapacity;
			short[] grown = new short[newCapacity = actorCapacity + 50];
			for (int k = newCapacity - 1; k >= 0; k--) {
				grown[k] = -32767;
			}
			if (actorData != null) {
				System.arraycopy(actorData, 0, grown, 0, actorCapacity);
			}
			actorData = grown;
			actorCapacity = newCapacity;
		}
		if (group > AppTHQswfb.actorLastSection) {
			actorData[actorLength++] = -32768;
			actorData[actorLength++] = (short) group;
			AppTHQswfb.actorLastSection = group;
		}
		actorData[actorLength++] = (short) first;
		actorData[actorLength++] = (short) second;
		actorData[actorLength++] = (short) third;
	}

	public static final void initActorTable() {
		addActorEntry(0, 61, 13, 45);
		addActorEntry(1, 61, 85, 42);
		addActorEntry(1, 61, 95, 48);
		addActorEntry(3, 68, 5, 40);
		addActorEntry(3, 73, 15, 45);
		addActorEntry(4, 67, 48, 105);
		addActorEntry(4, 67, 100, 50);
		addActorEntry(5, 67, 36, 107);
		addActorEntry(5, 68, 38, 115);
		addActorEntry(5, 73, 2, 47);
		addActorEntry(7, 100, 10, 0);
		addActorEntry(7, 100, 18, 9);
		addActorEntry(7, 100, 23, 0);
		addActorEntry(9, 90, 100, 38);
		addActorEntry(9, 88, 90, 44);
		addActorEntry(9, 83, 70, 45);
		addActorEntry(10, 86, 90, 45);
		addActorEntry(11, 89, 50, 42);
		addActorEntry(12, 71, 87, 45);
		addActorEntry(12, 70, 96, 42);
		addActorEntry(12, 68, 14, 43);
		addActorEntry(12, 68, 50, 110);
		addActorEntry(13, 79, 30, 2);
		addActorEntry(13, 79, 38, 0);
		addActorEntry(13, 79, 60, 0);
		addActorEntry(13, 79, 45, 8);
		addActorEntry(13, 79, 50, 0);
		addActorEntry(13, 79, 65, 7);
		addActorEntry(13, 79, 70, 3);
		addActorEntry(14, 71, 97, 55);
		addActorEntry(14, 73, 93, 49);
		addActorEntry(14, 68, -2, 50);
		addActorEntry(14, 68, 34, 101);
		addActorEntry(15, 61, 43, 23);
		addActorEntry(15, 61, 60, 18);
	}


    public static int tickSpan;
    private static final int[] tickQueue = new int[16];
    private static boolean queueFull;
    public static boolean loadInProgress;
    public static boolean elapsedTime2;
    public static int currentScreen;
    public static int totalScore;
    public static int maxScore;
    public static int stageStartTotal;
    public static int currentSection;
    public static int drawnSection;
    public static int drawnLevel;
    public static boolean sceneRedrawNeeded;
    public static boolean hudRedrawPending;
    public static boolean panelOnlyRedraw;
    public static boolean flagE;
    public static int previousBandTop;
    public static int[] bandTops = new int[3];
    public static int bandBaseY;
    public static int savedSelection;
    public static int capturedSelection;
    public static int capturedItemCount;

    public static final void drawUnitOverlay(Graphics g, Entity entity)
    {
        Unit unit = (Unit) entity;
        int visible = 1;
        // Kind 8 is hidden while hitCounter is positive and blinks on even frames once 7500 ms
        // pass without an event, except in state 25. Kind 16 is never drawn.
        if (unit.type == 8) {
            if (Unit.hitCounter > 0) {
                visible = 0;
            }
            // blink while the unit has been idle for a while
            if (unit.state != 25 && getClockValue() - lastEvent > 7500 && (frame & 1) == 0) {
                visible = 0;
            }
        } else if (unit.type == 16) {
            visible = 0;
        }

        if (visible != 0) {
            int height = unit.height;
            // pos packs x in its high 32 bits and y in its low 32 bits; y is raised by the unit's
            // height so drawing starts from its top.
            int x = Entity.coordOf((int) (unit.position >> 32));
            int y = Entity.coordOf((int) unit.position) - height;
            int slot = 0;

            // Empty slots hold -1 and are skipped; slot counts only drawn sprites, so stacked
            // offsets leave no gaps.
            for (int i = 2; i >= 0; i--) {
                int sprite;
                if ((sprite = unit.stackedSprites[i]) != -1) {
                    drawSpriteAt(g, 122, x, y + unit.slotOffset(slot), sprite);
                    slot++;
                }
            }
            int elapsed;
            // The marker appears 500 ms after the chase starts, stays steady until 13000 ms, then
            // blinks on odd frames.
            if (unit.type == 1 && unit.chasing && (elapsed = getClockValue() - unit.chaseStartTime) > 500
                    && (elapsed < 13000 || (frame & 1) == 0)) {
                drawSpriteAt(g, 288, x, y + unit.slotOffset(slot), 0);
            }
            if (showHitboxes) {
                // Code 8773: the box (bytes 6 and 7) of the outfit drawn here, centred as it is drawn.
                g.setColor(0xFF0000);
                drawFrame(g, x - (outfitBoxWidth(122) >> 1), y - (outfitBoxHeight(122) >> 1), outfitBoxWidth(122), outfitBoxHeight(122));
            }
        }
    }

    public static final void drawLabel(Graphics g, int x, int y, String text, int anchor) {
        drawString(3, g, text, x, y, anchor);
    }

    private static void drawUnitIcon(Graphics g, Unit unit, int x, int y)
    {
        // The angle is mirrored inside a 512-step circle; & 0x1FF keeps it in 0..511, so 0 maps to
        // 0 rather than 512.
        drawSpriteAt(g, 286, x, y, directionFrame(512 - unit.angle & 0x1FF) * 10);
    }

    public static final void drawSuns(Graphics g)
    {
        if (colorIndex == 3) {
            // Odd entries of layoutHorizons give a percentage of 320; a value of 50 gives an amplitude
            // of 160, and this sun bobs by a quarter of it. The wave is folded to its absolute
            // value so the sun never rises above the top edge.
            int amplitude = layoutHorizons[(currentSection << 1) + 1] * 320 / 100;
            int wave;
            // Subtracting from Integer.MAX_VALUE keeps the dividend non-negative, so the sun
            // drifts left 3 pixels per frame and wraps every 858 without % going negative, as long
            // as frame * 3 stays within int range.
            drawSpriteAt(g, 302, (Integer.MAX_VALUE - frame * 3) % 858 - 9,
                    (wave = scaleSine(frame >> 1, amplitude >> 2)) < 0 ? -wave : wave, getClockValue());
        }
        if (colorIndex == 3) {
            int amplitude = layoutHorizons[(currentSection << 1) + 1] * 320 / 100;
            int wave;
            drawSpriteAt(g, 303, (frame << 1) % 1698 - 9,
                    (wave = scaleSine(frame / 3, amplitude / 3)) < 0 ? -wave : wave, getClockValue());
        }
    }

    public static final void drawNamedRow(Graphics g, int x, int y, int labelIndex) {
        drawString(3, g, labels[labelIndex], x, y, 3);
    }

    public static final void drawUnitCard(Graphics g, int size, int x, int y, int length)
    {
        int width = max(10, length - (size >> 1));
        int height = width / 3;
        drawFrame(g, -4 + x - (width >> 1), 2 + size + y - (height >> 1), width, height);
    }

    public static final void drawPlayerFigure(Graphics g, Unit unit, int x, int y)
    {
        int age = unit.ageTicks();
        if (Unit.cashTime != -1) {
            // Within 400 ms of cashTime the unit is skipped on even gameTime values, making it
            // blink.
            if ((Unit.blinkAfterCash) && (getClockValue() - Unit.cashTime < 400) && ((gameTime & 0x1) == 0) && (getCurrentIndex() == 20))
            {
                return;
            }
        }
        int state = unit.state;
        int stateOffset = state - 0;
        // Each state owns four consecutive sprites, with a separate set when focusFlag is on; the
        // fourth (base + 3) is always drawn first as the back layer.
        int baseSprite = (focusFlag ? 126 : 158) + (stateOffset << 2);
        int animatedSprite = baseSprite + 1;
        int firstSprite = baseSprite + 0;
        int thirdSprite = baseSprite + 2;
        drawSpriteAt(g, baseSprite + 3, x, y, age);
        // The animated layer takes its frame from focusRowFrame instead of the raw age.
        int animatedFrame = focusRowFrame(animatedSprite, age);

        // the draw order of the three layers depends on the pose and facing
        if (state == 6) {
            if (!focusFlag) {
                drawSpriteAt(g, thirdSprite, x, y, age);
                drawSpriteAt(g, firstSprite, x, y, age);
                drawSpriteAt(g, animatedSprite, x, y, animatedFrame);
            } else {
                drawSpriteAt(g, thirdSprite, x, y, age);
                drawSpriteAt(g, animatedSprite, x, y, animatedFrame);
                drawSpriteAt(g, firstSprite, x, y, age);
            }
        } else if ((state == 5) && (focusFlag)) {
            drawSpriteAt(g, animatedSprite, x, y, animatedFrame);
            drawSpriteAt(g, firstSprite, x, y, age);
            drawSpriteAt(g, thirdSprite, x, y, age);
        } else if (focusFlag) {
            drawSpriteAt(g, firstSprite, x, y, age);
            drawSpriteAt(g, animatedSprite, x, y, animatedFrame);
            drawSpriteAt(g, thirdSprite, x, y, age);
        } else {
            drawSpriteAt(g, thirdSprite, x, y, age);
            drawSpriteAt(g, animatedSprite, x, y, animatedFrame);
            drawSpriteAt(g, firstSprite, x, y, age);
        }

        if (isPowerupActive(0)) {
            for (int i = 3; i >= 0; i--) {
                drawSpriteAt(g, 121, x + scaleSine(i * age + 128, 1), y - 30, (age << 1) + i);
            }
        }
    }

    public static final void drawUnitBody(Graphics g, Unit unit, int x, int y, int yOffset)
    {
        int age = unit.ageTicks();
        int state = unit.state;
        int direction = unit.lane;

        if (unit.ready) {
            // Adding 2 of 4 directions gives the opposite facing; & 0x3 wraps it, so 3 becomes 1.
            direction = direction + 2 & 0x3;
        } else {
            Entity target;
            // face the unit being chased
            if (unit.chasing && getClockValue() - unit.chaseStartTime > 1000 && state != 10
                    && (target = Unit.findOtherUnit(unit.id)) != null) {
                long targetPos = target.position;
                long ownPos = unit.position;
                // dy is masked to 32 bits before the OR so a negative dy cannot sign-extend over
                // dx in the high word; the angle is then cut down to one of four directions.
                direction = angleOf((long) ((int) (targetPos >> 32) - (int) (ownPos >> 32)) << 32
                        | (int) targetPos - (int) ownPos & 0xFFFFFFFFL) >> 7 & 0x3;
            }
        }
        // Each outfit row holds four facings, so the sprite offset is row * 4 + direction.
        int frameIndex = (outfitFrame(unit, state) << 2) + direction + 0;
        drawSpriteAt(g, 262 + frameIndex, x, y + yOffset, age);
        boolean chasing = unit.chasing;
        if (chasing) {
            // The ring is drawn in two passes, before and after the body, so its back half is
            // hidden by the unit and its front half covers it.
            drawCountdownRing(g, x, y, getClockValue() - unit.chaseStartTime, true);
        }

        byte glyph = stageOutfitSet[stage];
        int spriteBase;
        if (glyph == 1) {
            spriteBase = 214;
        } else if (glyph == 2) {
            spriteBase = 238;
        } else {
            spriteBase = 190;
        }
        // State 57 keeps this layer on frame 0 instead of animating it.
        drawSpriteAt(g, spriteBase + frameIndex, x, y, state == 57 ? 0 : age);
        if (state == 12) {
            drawSpriteAt(g, 287, x, y, direction);
        }
        if (chasing) {
            drawCountdownRing(g, x, y, getClockValue() - unit.chaseStartTime, false);
        }

        // Sparks show only while age is between 100 and 3400, the same span in which outfitFrame
        // maps state 57 to row 14.
        if ((state == 57) && (age > 100) && (age < 3400)) {
            g.setColor(16777215);
            int phase = age + unit.randomSeed;
            for (int i = 2; i >= 0; i--) {
                int angle = phase + (i << 9) / 3;
                fillBox(g, x + scaleSine(angle + 128, 11), y + scaleSine(angle, 4) - 42, 2, 2);
            }
        }
    }

    public static final void drawCountdownRing(Graphics g, int x, int y, int elapsed, boolean behindPass) {
        if (elapsed < 500) return;
        // The ring turns one step every 10 ms, a full turn every 5120 ms.
        int phase = getClockValue() / 10 & 0x1FF;
        // The radius grows with elapsed time and stops at 1500 ms; 750 ms gives 10 pixels and 1500
        // ms or more gives the largest radius, 20.
        int radius = (min(1500, elapsed) * 33 * 5 >> 3) / 1500;
        int centerY = y - 28;
        for (int i = 5; i >= 0; i--) {
            // Six dots spaced a sixth of the 512-step circle apart: offsets 0, 85, 170, 256, 341,
            // 426, all turned together by phase.
            int angle = phase + (i << 9) / 6 & 0x1FF;
            // dots in the second half of the circle belong to the pass drawn behind the unit
            int isBehind = angle >= 256 && angle <= 512 ? 1 : 0;
            if (behindPass && isBehind != 0 || !behindPass && isBehind == 0) {
                int dotX = x + scaleSine(angle + 128, radius);
                // Halving the vertical radius turns the circle into a flat ellipse around the
                // unit.
                int dotY = centerY + scaleSine(angle, radius >> 1);
                drawSpriteAt(g, 289, dotX, dotY, 2);
                drawSpriteAt(g, 289, dotX, dotY, 1);
                if (isBehind == 0) {
                    drawSpriteAt(g, 289, dotX + 2, dotY + 2, 2);
                }
            }
        }
    }

    /**
     * Folds the extra states onto rows 10 to 15 and returns the row counted from 0. Unlisted
     * states pass through, so state 12 gives row 2.
     */
    public static final int outfitFrame(Unit unit, int state) {
        if ((state == 50) || (state == 53) || (state == 58) || (state == 56)) {
            state = 11;
        } else if ((state == 55) || (state == 14)) {
            state = unit.ageTicks() < 100 ? 13 : 14;
        } else if (state == 57) {
            int age = unit.ageTicks();
            state = age < 100 ? 13 : age > 3400 ? 10 : 14;
        } else if (state == 51) {
            state = 10;
        } else if (state == 52) {
            state = 15;
        } else if ((state == 54) || (state == 59)) {
            state = 13;
        }

        return state - 10;
    }

    /**
     * frameGroup moves one step toward targetFrameGroup at most once per frameGroupDelay milliseconds; frameGroupTime
     * holds the time of the last step.
     */
    public static final void updateFocusRow() {
        if (frameGroup == targetFrameGroup) return;
        int now = getClockValue();
        if (now - frameGroupTime > frameGroupDelay) {
            frameGroup += sign(targetFrameGroup - frameGroup);
            frameGroupTime = now;
        }
    }

    /**
     * Age wraps within one band of bandWidth / 5 * count frames, placed after frameGroup earlier
     * bands; a count of 0 or less returns the band start only.
     */
    public static final int focusRowFrame(int sprite, int age)
    {
        int span = outfitFrameCount(sprite) / 5;
        int count = outfitFrameInterval(sprite);
        if (count > 0) {
            span *= (count > 0 ? count : 1);
            age %= span;
            return frameGroup * span + age;
        }
        return frameGroup * span;
    }

    /**
     * Requests within 500 ms of the last change to frameGroupTime are dropped; this timestamp is shared
     * with updateFocusRow.
     */
    public static final void setFocusIndex(int target)
    {
        int now = getClockValue();
        if (now - frameGroupTime > 500) {
            targetFrameGroup = target;
            frameGroupTime = now;
        }
    }

    /**
     * The back buffer is created once at 240 x 320; the -1 markers record that nothing has been
     * drawn into it yet, and menuBackgroundDrawn that the menu background is not in it.
     */
    public static final Graphics ensureBackBuffer()
    {
        if (backGraphics == null) {
            backImage = Image.createImage(240, 320);
            backGraphics = backImage.getGraphics();

            drawnSection = -1;
            drawnLevel = -1;
            anim = -1;
            lastAnim = -1;
            flagE = false;
            menuBackgroundDrawn = false;
        }
        return backGraphics;
    }

    /**
     * Changing the value makes anim differ from lastAnim, which makes renderScreen rebuild the
     * back buffer; a repeated call with the same value makes them equal again.
     */
    public static final void setAnim(int newAnim) {
        ensureBackBuffer();
        lastAnim = anim;
        anim = newAnim;
    }

    public static final void drawFlashOverlay() {
        if ((Draw.lightningOn) && (randomMod(700) < 10)) {
            graphics.setColor(16777215);
            fillBox(graphics, 0, 0, screenWidth, screenHeight);
        }
    }

    public static final void renderScreen(boolean showWarningPicture, boolean showHud, boolean showScore, boolean showTitle) {
        Graphics screen = graphics;
        Graphics buffer = ensureBackBuffer();
        Image image = backImage;

        boolean overlay = isOverlayActive();
        if (!overlay) {
            saveClipA(screen);
            clipRect(screen, 0, 0, 240, 299);
        }

        // the static scene is redrawn into the back buffer only when it changed
        int redraw = !sceneRedrawNeeded && currentSection == drawnSection && anim == lastAnim ? 0 : 1;
        if (redraw != 0) {
            padFullRedraw = true;
            hudRedrawPending = true;
            sceneRedrawNeeded = false;
            // the scene takes the buffer: the menus draw their background into it again
            menuBackgroundDrawn = false;
            drawScene(buffer, currentSection, stage, showWarningPicture, false);
            if (anim == 1) {
                drawSuns(buffer);
                paintScene(buffer);
            }
        }

        if (((redraw != 0) || (padFullRedraw) || (padMoveOnly)) && (anim == 1) && (showHud)) {
            drawGesturePad(buffer, getClockValue(), 78, 7, true);
        }

        if ((redraw != 0) || (hudRedrawPending) || (panelOnlyRedraw)) {
            if ((anim == 1) && (showHud)) {
                drawHud(buffer, showTitle, showScore);
            }
            if (anim == 1) {
                Draw.setLayer(1);
                paintPauseLabel(buffer);
                Draw.setLayer(0);
            }
        }

        // Anchor 20 is TOP | LEFT, so the buffer covers the screen from its origin.
        screen.drawImage(image, 0, 0, 20);

        if (anim == 0) {
            drawFlashOverlay();
            Draw.setLayer(1);
            drawSuns(screen);
            paintScene(screen);
        }

        if ((anim == 0) && (showHud)) {
            drawGesturePad(screen, getClockValue(), 78, 7, true);
            drawHud(screen, showTitle, showScore);
        }

        if (anim == 0) {
            paintPauseLabel(screen);
            Draw.setLayer(0);
        }

        if (!overlay)
            restoreClipA(screen);
    }

    private static void drawScore(Graphics g) {
        // The translation must be undone so later drawing uses the original origin.
        g.translate(173, 5);
        drawString(0, g, scoreText, 56, 0, 24);
        g.translate(-173, -5);
    }

    private static void drawHud(Graphics g, boolean showTitle, boolean showScore)
    {
        if (hudRedrawPending) {
            panelOnlyRedraw = false;
        }
        drawHudBar(g, true);

        if (isNumKey7()) {
            drawHudBar(g, false);
        }

        if (!panelOnlyRedraw) {
            if (showTitle) {
                drawFontViewer(g, 173, 20);
            }

            if (showScore) {
                drawScore(g);
            }
        }

        // Both flags are cleared only after the HUD is drawn, so a pending request lasts until the
        // next redraw.
        hudRedrawPending = (panelOnlyRedraw = false);
    }

    /**
     * step is clamped so calls past total stay at the end point; total must not be zero.
     */
    public static final int easeIn(int from, int to, int step, int total) {
        int clamped = min(step, total);
        int delta = to - from;
        int distance = delta < 0 ? -delta : delta;
        return from + sign(delta) * (scaleSine(384 + (clamped << 7) / total, distance) + distance);
    }

    public static final int easeOut(int from, int to, int step, int total) {
        int clamped = min(step, total);
        int delta = to - from;
        int distance = delta < 0 ? -delta : delta;
        return from + scaleSine((clamped << 7) / total, distance) * sign(delta);
    }

    /**
     * Each channel is scaled by amount / scale and capped at 255: 0x808080 with amount 3 and scale
     * 2 gives 0xC0C0C0. Zero or negative amount gives black.
     */
    public static final int scaleRgb(int color, int amount, int scale) {
        if (amount <= 0) {
            return 0;
        }
        int red = (color & 0xFF0000) >> 16;
        int green = (color & 0xFF00) >> 8;
        int blue = color & 0xFF;

        red = min(255, amount * red / scale) << 16;
        green = min(255, amount * green / scale) << 8;
        blue = min(255, amount * blue / scale);

        return red | green | blue;
    }

    /**
     * Each line is 2 pixels shorter and starts 1 further in, giving a triangle. Modes 1 and 4 draw
     * rows from the bottom and top; mode 2 draws columns from the left, others from the right.
     * Width 6 in mode 4 gives lengths 5, 3, 1 on rows 0, 1, 2.
     */
    public static void drawArrow(Graphics g, int x, int y, int width, int height, int color, int mode)
    {
        g.setColor(color);

        int length = mode == 1 ? width - 1 : mode == 4 ? width - 1 : height - 1;
        int step = 0;
        for (; length >= 0; length -= 2) {
            int offset = (mode == 4 ? step : mode == 2 ? step : height - step - 1);
            if (mode == 1) {
                drawLine(g, x + step, y + offset, x + step + length, y + offset);
            }
            else if (mode == 4) {
                drawLine(g, x + step, y + offset, x + step + length, y + offset);
            }
            else {
                drawLine(g, x + offset, y + step, x + offset, y + step + length);
            }
            step++;
        }
    }

    /**
     * The three band tops sit at y, y + spacing and y + 3 * spacing: 400 with spacing 7 gives 400,
     * 407, 421. The old first top is kept in previousBandTop.
     */
    public static final void placeBands(int y)
    {
        previousBandTop = bandTops[0];
        bandTops[0] = y;
        bandTops[1] = (y + bandSpacing);
        bandTops[2] = (y + bandSpacing * 3);
    }

    public static final void resetBands()
    {
        // 400 lies below the 320-pixel buffer, so the bands start out of sight.
        placeBands(400);
        bandSpacing = 7;
        waveDirection = -1;

        bandBaseY = 400;
        bandBaseSpacing = 7;
    }

    /**
     * bandBaseY and bandBaseSpacing stay fixed until the move ends, so every step eases from the same
     * start; the targets are copied into them only once settled or when the first band already
     * sits at targetY.
     */
    public static final boolean approachBands(int elapsed, int duration, int targetY, int targetSpacing)
    {
        if ((elapsed < duration) && (bandTops[0] != targetY)) {
            int spacingDelta = targetSpacing - bandBaseSpacing;
            bandSpacing = bandBaseSpacing + (spacingDelta + scaleSine(384 + (elapsed << 8) / duration, spacingDelta) >> 1);
            int yDelta = targetY - bandBaseY;
            placeBands(bandBaseY + (yDelta + scaleSine(384 + (elapsed << 8) / duration, yDelta) >> 1));
            return false;
        }
        bandBaseY = targetY;
        bandBaseSpacing = targetSpacing;
        bandSpacing = targetSpacing;
        placeBands(targetY);
        return true;
    }

    public static final boolean drawSky(int clipHeight, int targetY)
    {
        if (isTransitioning()) {
            startSkyTimers(0);
        }

        // Spacing follows the target: 0 when lowering to 400, 21 at 140, 7 otherwise.
        boolean settled = approachBands(getElapsedTime(), 1000, targetY, targetY == 400 ? 0 : targetY == 140 ? 21 : 7);

        // Once fully lowered nothing is drawn.
        if ((settled) && (targetY == 400)) {
            return true;
        }

        int sinceStart;
        // For the first second after easeStartTime the wave speed ramps up, then holds at 60 per call;
        // waveDirection only sets the direction.
        if ((sinceStart = getClockValue() - easeStartTime) < 1000) {
            wavePhase += sign(waveDirection) * (60 + scaleSine(128 + (sinceStart << 7) / 1000, 120));
        } else {
            wavePhase += sign(waveDirection) * 60;
        }

        int clipped = clipHeight != 320 ? 1 : 0;

        if (clipped != 0) {
            saveClipB(graphics);
            graphics.setClip(0, 0, screenWidth, clipHeight);
        }

        int amplitude1 = 1 * topWaveHeight / 1;
        int amplitude2 = 1 * middleWaveHeight / 1;
        int amplitude3 = 1 * bottomWaveHeight / 1;

        int wave1 = scaleSine(wavePhase / 10, amplitude1);
        int wave2 = -scaleSine(wavePhase / 12, amplitude2);
        int wave3 = scaleSine(wavePhase / 15, amplitude3);

        int period1 = screenWidth * 10 >> 4;
        int period2 = screenWidth * 14 >> 4;
        int period3 = screenWidth * 20 >> 4;

        int band2 = bandTops[1];
        int band1 = bandTops[0];
        int band3 = bandTops[2];

        int color1 = 198993;
        int color2 = 2240642;
        int color3 = 4477613;

        // lastBandTop holds the highest band top of the last frame, so the strip it vacated is cleared
        // to black; -1 means no earlier frame.
        int top = lastBandTop != -1 ? lastBandTop : band1 - amplitude1;
        int bottom = band1 + amplitude1;

        graphics.setColor(0);
        fillBox(graphics, 0, top, screenWidth, bottom - top);

        int shift1 = scaleSine(200 + wavePhase / 100, screenWidth * 7 >> 1);
        int shift2 = scaleSine((10000 - wavePhase) / 70, screenWidth << 1);
        int shift3 = scaleSine((wavePhase - 5000) / 40, screenWidth);

        // Below the lowest reach of the third band the screen is filled solid.
        int floor = band3 + (wave3 < 0 ? -wave3 : wave3);

        // three wavy bands, drawn one screen column at a time
        for (int column = 239; column >= 0; column--) {
            int y1 = band1 + scaleSine((column + shift1 << 9) / period1, wave1);
            int y2 = band2 + scaleSine((column + shift2 << 9) / period2, wave2);
            int y3 = band3 + scaleSine((column + shift3 << 9) / period3, wave3);

            graphics.setColor(color1);
            drawLine(graphics, column, y1, column, y2);

            graphics.setColor(color2);
            drawLine(graphics, column, y2 + 1, column, y3);

            graphics.setColor(color3);
            drawLine(graphics, column, y3 + 1, column, floor);
        }

        graphics.setColor(color3);
        fillBox(graphics, 0, floor + 1, screenWidth, 320 - floor);

        lastBandTop = min(band1 - amplitude1, min(band2 - amplitude2, band3 - amplitude3));

        if (clipped != 0) {
            restoreClipB(graphics);
        }
        markRedraw(false);

        return settled;
    }

    public static final void drawRepeated(Graphics g, int sprite, int count, int spacing, boolean centered, boolean alignEnd, int x, int y)
    {
        // Spacing 10, count 3: centered draws at x - 10, x, x + 10; alignEnd at x - 20, x - 10, x.
        int start = centered ? -((spacing * count >> 1) - (spacing >> 1)) : alignEnd ? -spacing * count + spacing : 0;

        for (int i = count - 1; i >= 0; i--) {
            drawSpriteAt(g, sprite, x + i * spacing + start, y, i);
        }
    }

    public static boolean layerHasMoreText() {
        LevelInfo info = getActiveHandler();
        if (info == null) return false;
        return LevelInfo.activeHasTextBelow();
    }

    public static final boolean drawTextLayer(long layerArea, long moreBelowArea, long moreAboveArea, int x, int y, boolean display)
    {
        LevelInfo info = getActiveHandler();
        if (info == null) return false;

        info.fillFromBack = display;
        info.paint(graphics);

        if (LevelInfo.activeHasTextBelow()) {
            pushClipRectAt(moreBelowArea, x, y);
            // The outline is four black copies offset by one pixel plus a white copy inset by one;
            // mode 2 leaves it out.
            if (info.mode != 2) {
                drawArrow(graphics, -1, 0, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 1, 0, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 0, -1, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 0, 1, screenWidth, screenHeight, 0, 4);
                drawArrow(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 4);
            }
            popState();
        }

        if (LevelInfo.activeHasTextAbove()) {
            pushClipRectAt(moreAboveArea, x, y);
            if (info.mode != 2) {
                drawArrow(graphics, -1, 0, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 1, 0, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 0, -1, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 0, 1, screenWidth, screenHeight, 0, 1);
                drawArrow(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 1);
            }
            popState();
        }
        return true;
    }

    public static int maxLevels() {
        return 5;
    }

    public static String getTipTextAt(int level) { return getName(305 + level); }

    public static String getChosenHelpText() {
        return getName(60 + helpTopic);
    }

    public final String getHelpPageText() { return getChosenHelpText(); }

    public final String getAppInfo() {
        return readAppInfo();
    }

    private static String readAppInfo() {
        String name = app.getAppProperty("MIDlet-Name");
        if (name == null) name = "Star Wars: The Force Unleashed";
        String version = app.getAppProperty("MIDlet-Version");
        if (version == null) version = "Not available";
        return buildText(303, name, version, null, null);
    }

    public static String getStageChangeText() {
        // stage must be at least 1. A speed rise wins over a cost rise, which wins over a
        // shorter reload; with none of them hint 1 is used.
        int previous = stage - 1;
        byte previousSpeed = speedTable[previous];
        byte previousCost = stageEnemyCounts[previous];
        byte previousReload = attackIntervals[previous];
        int current = stage;
        byte speed = speedTable[current];
        byte cost = stageEnemyCounts[current];
        byte reload = attackIntervals[current];
        int hint = -1;
        if (speed > previousSpeed) {
            hint = 2 + (speed - 1);
        } else if (cost > previousCost) {
            hint = 0;
        } else if (reload < previousReload) {
            hint = 1;
        }

        if (hint == -1) hint = 1;
        return getName(154 + hint);
    }

    public static String getStatsLine() {
        int index = stage;


        // Speed is out of 5 and cost out of 80; reload maps 3 to 100 percent and 11 to 0.
        int speed = speedTable[index] * 100 / 5;
        int cost = stageEnemyCounts[index] * 100 / 80;
        int reload = attackIntervals[index] * 100;
        int remaining = 1100 - reload;
        int reloadPercent = remaining * 100 / 800;

        return buildText(74, intToString(speed), intToString(cost), intToString(reloadPercent), null);
    }

    public final String getSummary() { return getScoreLine(); }

    public static String getScoreLine() {
        return buildText(68, intToString(totalScore - stageStartTotal), intToString(totalScore), intToString(maxScore), null);
    }

    public static void saveSelection()
    {
        savedSelection = getSelectedEntry();
    }

    public static void restoreSelection()
    {
        // The restored value never exceeds the current slot step.
        selectEntry(min(savedSelection, getEntryCount()));
    }

    public static void captureSelection()
    {
        capturedSelection = getSelectedEntry();
        capturedItemCount = getEntryCount();
    }

    public static void enableTitleFade() { titleFadeIn = true; }
    public static void disableTitleFade() { titleFadeIn = false; }

    public final void updateLogic() {
        int input = getInputMask(false);
        int state;
        // A nonzero state empties both command queues before stopping: positive stops with 64,
        // negative with 5.
        if ((state = choiceFromInput(input)) != 0) {
            cancelSounds();
            queueStopAll();

            if (state > 0) {
                queueStop(64);
                return;
            }
            if (state < 0) {
                queueStop(5);
            }
            return;
        }

        if (isFireKeyHeld()) {
            queueStop(5);
            return;
        }

        int key = tryDigitMove(input) ? 1 : 0;
        int now = getClockValue();

        if (key != 0) {
            skipEasing(key, now);
        }

        if (easeAmplitude != 0) {
            int elapsed;
            // Once cellWidth ms have passed the round is prepared; until then easeOffset eases
            // over a phase of 0 to 127.
            if ((elapsed = now - easeStartTime) >= cellWidth) {
                endEasing();
                return;
            }
            easeOffset = scaleSine((elapsed << 7) / cellWidth, easeAmplitude);
        }
    }



   public static int stateCode;

   public static int displayMode;


   public static final String[] strings = ((String[]) (new String[339]));

   public static final int[] offsetTable = ((int[]) (new int[129]));

   public static DataInputStream dataInput;

   private static long lastTime;

   public static int tipIndex;

   public static int tipCount;

   public static int tipTimer;

   public static int auxValue;

   public static boolean useLoadingText;

   public static byte modeByte;

   public static boolean enabledFlag;

   public static int loadedGridStage = -1;

   public static int scrollOffset;

   public static int resultTextId = -1;

   public static int subtitleTextId;

   public static int auxCounter;

   public static boolean firstFlag;

   public static boolean secondFlag;

   public static boolean thirdFlag;

   public static boolean fourthFlag;

   public static byte[] byteData;

   // backdrop art of each stage, loaded as mask bit 8 + entry; stages share it in threes
   public static byte[] stageShifts = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6 };

   public static int bestBonus;

   public static int stage;

   public static int auxIndex;

   public static int blinkStart;

   public static final Random random;

   public static boolean scrollingSkyShown;

   public static boolean menuBackgroundDrawn;

   public static String gameLinkName;

   public static String gameLinkUrl;

   public static boolean gameLinkEnabled;

   private static boolean gameLinkNeedsExit;

   // bit set of tasks still to be run by handleTask
   private static int pendingTasks;

   public static int requestedTasks;

   // the mask bit of each of the three difficulties' art
   public static final int[] difficultyFlags = { 16, 32, 128 };

   public static boolean needsReset;

   public static boolean needsFlush;

   private static void drawWarning(boolean warningWanted, Graphics graphics2, int warningHorizon) {
      if (isWarningStage(warningWanted)) {
         drawSprite(graphics2, 294, -stage * 188 / 3 / 19, warningHorizon - 57);
      }
   }

   public static final boolean isWarningStage(boolean warningAsked) {
      if (warningAsked && (stage == 2 || stage == 16 || stage == 17 || stage == 18 || stage == 19)) {
         return true;
      }
      return false;
   }

   private static void drawHatch(Graphics graphics2, int h, int speed, int x) {
      graphics2.setColor(3225665);
      int baseX = x;

      for (int col = 7; col >= 0; col--) {
         for (int y = h - speed - 18; y > 0; y -= 9) {
            fillBox(graphics2, baseX + col * 3 - 10, y - ((col & 1) == 0 ? 3 : 0), 2, 7);
         }
      }
   }

   private static void drawSkySpeckles(boolean warnStageAsked, int h, Graphics graphics2) {
      boolean speckleScrolls = !isWarningStage(warnStageAsked);
      random.setSeed(stage);
      drawSpeckles(h, graphics2, speckleScrolls, 8947848, 5, 1, scrollOffset * 3 >> 2);
      drawSpeckles(h, graphics2, speckleScrolls, 14540253, 10, 1, scrollOffset << 1);
      drawSpeckles(h, graphics2, speckleScrolls, 15658734, 6, 2, scrollOffset * 3);
      if (speckleScrolls && getCurrentIndex() == 20) {
         scrollingSkyShown = true;
      }
   }

   // The static scene of a section (renderScreen's, and the story pages' paintStoryPage): the
   // speckles of the sky down to the section's horizon (layoutHorizons, as percentToY reads it), the
   // far picture of a warning stage where warn asks, the hatch where hatch asks, the ground of the
   // stage's level grid where a stage is given (none for -1), and the section's decor over them.
   public static final void drawBackdrop(Graphics graphics2, int section, int level, boolean warn, boolean hatch) {
      int horizon = layoutHorizons[(section << 1) + 1] * 320 / 100;
      drawSkySpeckles(warn, horizon, graphics2);
      drawWarning(warn, graphics2, horizon);
      if (hatch) {
         drawHatch(graphics2, horizon, 0, 120);
      }
      if (level != -1) {
         // Ground tiles (outfit 295) in cells of 24 px, 16 rows of 11 px from the horizon down.
         drawLevelGrid(graphics2, 295, 1, -10, horizon, 0);
      }
      drawDecor(graphics2, section);
   }

   // renderScreen's name for the same painter.
   public static final void drawScene(Graphics graphics2, int section, int level, boolean warn, boolean hatch) {
      drawBackdrop(graphics2, section, level, warn, hatch);
   }

   private static void drawSpeckles(int h, Graphics graphics2, boolean scrollWithOffset, int color, int count, int size, int offset) {
      graphics2.setColor(color);

      for (int j = count;j >= 0;j--) {
         int xPos = random.nextInt();
         if (xPos < 0) {
            xPos = -xPos;
         }

         xPos = (xPos - (scrollWithOffset ? offset : 0)) % 240;
         int yPos = random.nextInt();
         if (yPos < 0) {
            yPos = -yPos;
         }

         yPos %= h;
         fillBox(graphics2, xPos, yPos, size, size);
      }

   }

   public static final void showMessage(int iconSprite, String messageTitle, boolean clearAllLayers, boolean withFadeIn, boolean withDarkFade) {
      advanceScroll(1);
      if (clearAllLayers) {
         restoreBackground(true, true, true, true);
      } else {
         restoreBackground(true, false, false, false);
      }

      boolean finished = false;
      if (withFadeIn) {
         finished = fadeInTiles(500, getElapsedTime());
      } else if (withDarkFade) {
         finished = fadeTilesFromDark(500, getElapsedTime());
      } else {
         drawMenuBackground();
         finished = true;
      }

      drawTextLayer(3097126701236296L, 32933813521219589L, 32933431269130245L, 0, 0, true);
      if (iconSprite != -1) {
         int iconAnchorY = outfitBoxHeight(iconSprite);
         int xPos = 120;
         int yPos = 130 - iconAnchorY;
         drawSprite(graphics, iconSprite, xPos, yPos);
      }

      if (messageTitle != null) {
         drawTitle(messageTitle, 0);
      }

      if (isTransitioning()) {
         drawSoftKeyBar();
      }

      if (!finished) {
         markRedraw(true);
      }

   }

   public static final void drawTitle(String str, int titleFont) {
      pushClip(0, 130, 240, 64);
      drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, str, titleFont, titleFont, 3);
      popState();
   }

   public static final void loadGameLink() {
      String enabledProperty = app.getAppProperty("GameLinkEnabled");
      if (enabledProperty != null && "TRUE".equals(enabledProperty)) {
         gameLinkEnabled = true;
         String gameLanguage = getLanguageCode();
         gameLinkUrl = app.getAppProperty("GameUrl-" + gameLanguage);
         String gameName = app.getAppProperty("GameLinkName-" + gameLanguage);
         if (gameName != null) {
            gameLinkName = unescapeUnicode(gameName);
         }

      } else {
         gameLinkEnabled = false;
      }
   }

   public static final int getPlatformFlags() {
      return 0;
   }

   public static void showGameLinkName() {
      paintTextScreen(gameLinkName);
   }

   public static boolean isGameLinkEnabled() {
      return gameLinkEnabled;
   }

   public final void openGameLink() {
      try {
         gameLinkNeedsExit = platformRequest(gameLinkUrl);
      } catch (Exception ignored) {
      }

   }

   public static void renderFlushState() {
      queueStopAll();
   }

   public static void renderProgressState() {
      loadProgress[0] = 128;
      loadProgress[1] = (min(getElapsedTime(), getTimeSpan()) << 7) / getTimeSpan();
      paintWaitScreen(getName(1));
   }

   public static void resetInputState() {
      clearGameActions();
      clearKeyCodes();
      playShortTone();
   }

   public static String buildGameLinkText() {
      setMessage((String) null);
      if (gameLinkNeedsExit) {
         textBuffer.append(getName(77));
      } else {
         textBuffer.append(getName(76));
      }

      replaceArg(textBuffer, 0, gameLinkUrl);
      return textBuffer.toString();
   }

   public static void renderBlankScreen29() {
      fillFrame(0);
   }

   public static void renderBodyState() {
      paintPictureScreen((String) null, 400);
   }

   public static void renderSplitState() {
      fillFrame(1118481);
      drawRepeated(graphics, 0, 8, 30, false, false, 0, 0);
      drawRepeated(graphics, 1, 8, 30, false, false, 0, 160);
   }

   public static void renderUntitledPage11() {
      paintUntitledText();
   }

   public static void renderUntitledPage19() {
      paintUntitledText();
   }

   public static void renderUntitledPage22() {
      paintUntitledText();
   }

   public static void renderPlayMenu() {
      drawDialog(0, null, null);
      String selectedRowLabel = getListTileName(getTileSelection());
      if (getName(35).equals(selectedRowLabel)) {
         byte bestBonusTier = -1;
         if (bestBonus != -1) {
            bestBonusTier = bonusTierOf(bestBonus);
         }

         drawOption(1, maxScore, bestBonusTier, getName(314));
      } else if (getName(34).equals(selectedRowLabel)) {
         int shownStageNumber = toDisplayIndex(selectedStage);

         drawOption(1, totalScore, -1, formatStageLabel(shownStageNumber));
      }

   }

   public static void renderDifficultyList() {
      drawDialog(2, getName(43), getName(42));
   }

   public static void renderOptionsMenu() {
      drawDialog(1, getName(42), null);
   }

   public static void renderPauseMenu() {
      drawDialog(1, getName(50), null);
   }

   public static void renderVolumeScreen() {
      drawMenuPanel(140);
      drawChoiceList(1, rowsAboveList, getName(42), null, getEntryCount(), listFirstRow, getSelectedEntry(), false);
      drawVolumeBar(1, 0);
   }

   public final void paintFrontVolumeScreen() {
      restoreBackground(true, true, true, true);
      drawBlinkText(false);
      drawChoiceList(0, 0, null, null, getEntryCount(), listFirstRow, getSelectedEntry(), true);
      drawVolumeBar(0, 0);
      drawSoftKeyBar();
   }

   // bar of five steps showing the current level
   public static final void drawVolumeBar(int rowsBelow, int xOffset) {
      byte barHeight = 10;
      int rowBottom = 265 - rowsBelow * 21 - barHeight;
      byte barWidth = 42;
      int barX = (screenWidth >> 1) - barWidth / 2 + xOffset;
      int barY = rowBottom - barHeight;
      graphics.setColor(9336864);
      fillBox(graphics, barX, barY, barWidth, barHeight);
      graphics.setColor(14661657);
      graphics.drawRect(barX, barY, barWidth, barHeight);
      int volumeLevel = getVolume();
      int fillWidth = volumeLevel * barWidth / 5;
      graphics.setColor(16767033 - (5 - volumeLevel) * 460551);
      fillBox(graphics, barX, barY, fillWidth, barHeight);
   }

   public static void updateVolumeInput() {
      int volumeInput = getInputMask(false);
      int dy = dirY(volumeInput);
      if (dy > 0) {
         clearGameActions();
         clearKeyCodes();
         setPendingAction(64);
      } else {
         int dx = dirX(volumeInput);
         if (dx != 0) {
            int currentVolume = getVolume();
            int newVolume = currentVolume + dx;
            newVolume = clamp(newVolume, 0, 5);
            setVolume(newVolume);
            clearGameActions();
            clearKeyCodes();
            markRedraw(false);
         }

      }
   }

   public static void renderHelpTopics() {
      drawDialog(1, getName(41), null);
   }

   public final void paintFrontHelpTopics() {
      restoreBackground(true, true, true, true);
      drawBlinkText(false);
      drawChoiceMenu(0, 1, getName(41), null, true);
      drawSoftKeyBar();
   }

   public static void renderRankingWait() {
      paintPlainMessage(getName(78));
   }

   public static void renderEmptyText() {
      paintWaitScreen((String) null);
   }

   public static void renderBlackFade3() {
      fadeToBlack(0, 140);
      drawBlankSoftKeyBar();
   }

   public static void renderBlackFade5() {
      fadeToBlack(0, 140);
      drawBlankSoftKeyBar();
   }

   public static void renderBlackFade7() {
      fadeToBlack(0, 140);
      drawBlankSoftKeyBar();
   }

   public static void renderHowToPlayPage() {
      paintTextScreen(getName(51));
   }

   public static void renderStoryPage() {
      paintTextScreen(getName(52));
   }

   public static void renderAboutPage() {
      paintTextScreen(getName(53));
   }

   public static void renderBlackFade60() {
      fadeToBlack(0, 140);
      drawBlankSoftKeyBar();
   }

   public final void paintTitleScreen() {
      advanceScroll(1);
      restoreBackground(true, true, true, true);
      if (titleFadeIn) {
         fadeInTiles(300, getElapsedTime());
      }

      drawBlinkText(titleFadeIn);
      drawChoiceMenu(0, 0, null, null, true);
      if (isTransitioning()) {
         drawSoftKeyBar();
      }

   }

   private static void drawBlinkText(boolean delayBlink) {
      if (!delayBlink || getElapsedTime() > 500) {
         int blinkFont = 0;
         if ((getClockValue() - blinkStart) % 1000 < 500) {
            blinkFont = 1;
         } else {
            blinkFont = 0;
         }

         drawTitle(getName(0), blinkFont);
      }

   }

   public static final void fadeFromTiles(int fadeOutDuration, int fadeOutElapsed) {
      drawTileFade(fadeOutDuration, fadeOutElapsed, 5, 0, false);
   }

   public static final void fadeToBlack(int blackoutDuration, int elapsed) {
      if (elapsed >= blackoutDuration) {
         graphics.setColor(0);
         fillBox(graphics, 0, 0, 240, 320);
      } else {
         drawTileFade(blackoutDuration, elapsed, 0, 10, true);
      }

   }

   public static final boolean fadeTilesFromDark(int darkFadeDuration, int darkFadeElapsed) {
      return runTileFade(darkFadeDuration, darkFadeElapsed, 15, 5);
   }

   public static final void fadeFromAltTiles(int altFadeDuration, int altFadeElapsed) {
      drawTileFade(altFadeDuration, altFadeElapsed, 5, 0, true);
   }

   public static final boolean fadeInTiles(int fadeInDuration, int fadeInElapsed) {
      return runTileFade(fadeInDuration, fadeInElapsed, 0, 5);
   }

   // draws the tile grid a number of times that moves from base to delta over the duration
   public static final void drawTileFade(int tileFadeDuration, int tileFadeElapsed, int startPasses, int endPasses, boolean altTiles) {
      int passCount;
      if (tileFadeElapsed > tileFadeDuration) {
         passCount = endPasses;
      } else {
         passCount = startPasses + tileFadeElapsed * (endPasses - startPasses) / tileFadeDuration;
      }

      if (passCount == 0) {
         return;
      }

      boolean overlay;
      if (!(overlay = isOverlayActive())) {
         saveClipA(graphics);
         clipRect(graphics, 0, 0, 240, 300);
      }

      for (int pass = passCount - 1;pass >= 0;pass--) {
         drawGridTiles(graphics, altTiles);
      }

      if (!overlay) {
         restoreClipA(graphics);
      }

   }

   public static final boolean isOverlayActive() {
      int primary = getPrimaryTile();
      int secondary = getSecondaryTile();
      return secondary == 21 || secondary == 20 || primary == -128 && secondary == -128;
   }

   public static final void drawGridTiles(Graphics g, boolean useAltTile) {
      for (int i = 8;i >= 0;i--) {
         for (int j = 10;j >= 0;j--) {
            drawSprite(g, useAltTile ? 11 : 10, i * 30, j * 30);
         }
      }

   }

   public static void renderTipAlert() {
      paintTextScreen(getName(305 + tipIndex));
   }

   public static void renderClearState() {
      restoreBackground(true, true, true, true);
      drawBlankSoftKeyBar();
   }

   public static void renderTipScreen() {
      if (isTransitioning()) {
         restoreBackground(true, true, true, true);
         drawTextTitle(getName(305 + tipIndex));
         drawSoftKeyBar();
      }

      drawTextLayer(9289103739584677L, 32933731916840965L, 32932963117694981L, 0, 0, true);
   }

   public static void renderStageFailed() {
      showMessage(-1, getName(85), true, false, false);
   }

   public static void renderFinalScreen() {
      fadeToBlack(320, 260);
      drawSoftKeyBar();
      pushClipRect(15728960L);
      drawText(0, getName(310), 3);
      popState();
   }

   public static void renderOpeningPage() {
      paintPlainMessage(getName(79));
   }

   public static void renderUntitledPage33() {
      paintUntitledText();
   }

   public static void renderStartupLoading() {
      paintWaitScreen(getName(1));
   }

   public static void renderSettingsSaving() {
      paintWaitScreen(getName(2));
   }

   public static void renderProgressResetting() {
      paintWaitScreen(getName(2));
   }

   public static void renderUntitledPage37() {
      paintUntitledText();
   }

   public static void renderUntitledPage39() {
      paintUntitledText();
   }

   public static void renderUntitledPage44() {
      paintUntitledText();
   }

   public static void renderUntitledPage50() {
      paintUntitledText();
   }

   public static void renderFadeScreen() {
      if (resultTextId != -1) {
         return;
      }

      advanceScroll(0);
      restoreBackground(true, true, true, true);
      drawViewBorder();
      drawSoftKeys(3, false);
      fadeFromAltTiles(300, getElapsedTime());
   }

   public static void renderResultMessage() {
      String text = null;
      if (subtitleTextId != -1) {
         text = getName(subtitleTextId);
      }

      showMessage(-1, text, true, true, false);
   }

   public static void renderStageLoading() {
      String stageText = intToString(toDisplayIndex(stage));
      String text = buildText(90, stageText, (String) null, (String) null, (String) null);
      showMessage(-1, text, true, false, true);
   }

   public static String getStoryText() {
      return getName(304);
   }

   public static String getResultText() {
      return getName(resultTextId);
   }

   public static void renderHelpPage() {
      paintTextScreen(getName(81));
   }

   public static void renderLeaveQuestion() {
      showMessage(-1, getName(82), false, false, false);
   }

   public static void renderStageComplete() {
      showMessage(-1, getName(83), true, true, false);
   }

   public static void renderBlankScreen56() {
      fillFrame(0);
   }

   public static void renderSoundQuestion() {
      showMessage(-1, getName(84), false, false, false);
   }

   public static void renderRankMessage() {
      int index = 17 + bonusTierOf(score);
      showMessage(index, getName(112), false, false, false);
   }

   public static String getRankText() {
      int temp = 71 + bonusTierOf(score);
      return getName(temp);
   }

   public static void renderStringsReloading() {
      paintWaitScreen(getName(1));
   }

   public static void renderProgressSaving() {
      paintWaitScreen(useLoadingText ? getName(1) : getName(2));
   }

   public static void renderVibrationQuestion() {
      showMessage(-1, getName(89), false, false, false);
   }

   public static void renderEnemyReport() {
      showMessage(-1, getName(80), true, true, false);
   }

   public static void renderResetQuestion() {
      showMessage(-1, getName(86), true, false, false);
   }

   public static void renderQuitQuestion() {
      showMessage(-1, getName(87), false, false, false);
   }

   public static void renderMessageState11() {
      showMessage(-1, getName(88), false, false, false);
   }

   public static void renderTutorialLoading() {
      paintWaitScreen(getName(1));
   }

   public static void renderLanguageLoading() {
      paintWaitScreen(getName(1));
   }

   public static void renderLanguageList() {
      drawDialog(2, getName(55), getName(42));
   }

   private static boolean runTileFade(int fadeDuration, int fadeElapsed, int fadeStartPasses, int fadeEndPasses) {
      if (fadeElapsed >= fadeDuration) {
         drawMenuBackground();
         return true;
      } else {
         drawTileFade(fadeDuration, fadeElapsed, fadeStartPasses, fadeEndPasses, true);
         return false;
      }
   }

   public static final void drawMenuBackground() {
      if (!menuBackgroundDrawn) {
         drawGridTiles(ensureBackBuffer(), false);
         // the play scene in the buffer is gone: renderScreen draws it again
         sceneRedrawNeeded = true;
         boolean overlay;
         if (!(overlay = isOverlayActive())) {
            saveClipB(graphics);
            clipRect(graphics, 0, 0, 240, 300);
         }

         graphics.drawImage(backImage, 0, 0, 20);
         if (!overlay) {
            restoreClipB(graphics);
         }

         menuBackgroundDrawn = true;
      }

   }

   public final void handleTask(int task) {
      switch (task) {
         case 1:
            saveRecord("swfbgd");
            return;
         case 2:
            loadRecord("swfbgd");
            return;
         case 4:
            saveRecord("swfbgf");
            return;
         case 8:
            loadRecord("swfbgf");
            return;
         case 16:
            saveChangedSettings();
            return;
         case 32:
            clearProgress();
            resetSettings();

            saveRecord("swfbgf");
            saveRecord("swfbgd");
            tipIndex = 0;
            tipCount = 0;
            tipTimer = 0;
            return;
         case 64:
            selectLanguage(languageChoice);
            loadGameLink();
            return;
         case 128:
            if (loadedGridStage != stage) {
               loadLevelGrid(stage);
               loadedGridStage = stage;
            }
            pendingTasks &= ~0x80;
            break;
         case 16777216:
            return;
         case 33554432:
            return;
         default:
            break;
      }
   }

   public static boolean takeTask(int mask) {
      boolean taken;
      if (taken = (pendingTasks & mask) != 0) {
         pendingTasks &= ~mask;
         loadProgress[1]++;
      }
      return taken;
   }

   // runs the lowest pending task; true once none are left
   public final boolean processNextTask() {
      for (int bitIndex = 0; bitIndex < 32; bitIndex++) {
         int bit;
         if (takeTask(bit = 1 << bitIndex)) {
            handleTask(bit);
            break;
         }
      }
      if (pendingTasks == 0) {
         return true;
      }
      return false;
   }

   public static int scheduleTasks(int loadMask) {
      int taskCount = 0;
      int requested;
      if ((requested = requestedTasks & 0xffffff) != 0) {
         pendingTasks |= requested;
         taskCount = 0 + countBits(requested);
      }
      int platformTasks;
      if ((platformTasks = getPlatformFlags()) != 0) {
         pendingTasks |= platformTasks;
         taskCount += countBits(platformTasks);
      }
      return taskCount;
   }

   public static void requestStringReload() {
      sendRequest(64, 0);
   }

   public static void requestProgressReset() {
      sendRequest(menuLoadGroups(), 32);
   }

   // Step 35, requestRankingLoad: the records' loading screen 54 (High scores) loads what they show.
   public static void requestRankingLoad() {
      sendRequest(805306371, 0);
   }

   public static void requestProgressLoad() {
      sendRequest(menuLoadGroups(), 8);
   }

   public static void requestStageState() {
      sendRequest(0x10000005 | (isBonusMode() ? 1073741824 : 0) | 256 << stageShifts[stage]
            | ((stage & 1) == 0 ? 134217728 : 67108864) | difficultyFlags[difficulty]
            | (hasCompanion() ? 524288 << companionType : 0), 144);
   }

   public static void requestStartupLoad() {
      sendRequest(1, 10);
   }

   public static void requestBonusArtLoad() {
      sendRequest(1073741827, 0);
   }

   public static void requestLevelGridLoad() {
      sendRequest(1 | difficultyFlags[difficulty] | 0x40000000, 128);
   }

   public static void requestProgressSave() {
      sendRequest(menuLoadGroups(), 4);
   }

   public static void requestSettingsSave() {
      sendRequest(menuLoadGroups(), 1);
   }

   public static void requestGroup8Load() {
      sendRequest(8, 0);
   }

   public static final void sendRequest(int flags, int pendingMask) {
      if (needsReset) {
         setBusy(false);
         delay(1000);
         needsReset = false;
      }
      if (getElapsedTime() < 1000) {
         return;
      }
      if (needsFlush) {
         queueStopAll();
         needsFlush = false;
      }
      AppTHQswfb.requestedTasks = pendingMask;
      if (pollLoad(flags)) {
         AppTHQswfb.requestedTasks = 0;
         needsReset = true;
         needsFlush = true;
         System.gc();
         clearKeyCodes();
         clearGameActions();
         setPendingAction(63);
      }
   }

   public static void requestLanguageChange() {
      sendRequest(menuLoadGroups(), 64);
   }

   public static void requestMenuArtLoad() {
      sendRequest(menuLoadGroups(), 0);
   }



    public static int[][] layoutTable;

    public static int[] indexTable;

    private static int byteCount;

    public static int keySequenceLength;

    public static int extraScore;

    private static long pauseTime;

    private static int[] markTable;

    public static boolean advancing;

    public static Unit playerActor;

    public static Unit companionActor;

    public static long flagBits;

    private static int packedCount;

    public static byte playMode;


    public static boolean isPaused;

    public static boolean hasTimer;

    public static boolean isActive;

    public static short[] shortTable;

    public static int ammoTotal;

    public static byte[] levelBytes;


    public static byte[] spawnBytes;



    public static int[] stageScores;

    public static byte[] tileBytes;

    public static byte[] mapBytes;

    public static byte[] itemBytes;


    public static int coins2;

    public static int menuDepth;

    public static long[] timeStamps;

    public static int[] itemsX;

    public static int[] itemsY;

    public static int[] itemTypes;


    public static int[] scrollTable;

    public static boolean audioEnabled;

    public static int lastUnlockedStage;

    public static int lastBonus;

    public static String titleText;

    public static int menuSelection;

    public static boolean stageReady;

    public static byte[] saveBuffer;

    public static boolean redrawPending;

    public static boolean bannerVisible;

    public static int[] bannerTable;

    public static boolean isLoaded;

    public static String statusText;

    public static boolean hasMessage;

    public static void initScreenMasks() {
        // The marks are cleared before the mask bytes are patched and before switching. Patched
        // rows are written up to index 7, so every screenTileMasks row needs 8 bytes.
        clearMarks();
        (screenTileMasks[2])[0] = -96;
        (screenTileMasks[2])[5] = 7;
        (screenTileMasks[4])[0] = -128;
        (screenTileMasks[6])[0] = -128;
        (screenTileMasks[8])[0] = -128;
        (screenTileMasks[9])[7] = 12;
        (screenTileMasks[12])[0] = 32;
        (screenTileMasks[12])[1] = 4;
        (screenTileMasks[12])[2] = -128;
        (screenTileMasks[12])[3] = -35;
        (screenTileMasks[12])[4] = -128;
        (screenTileMasks[12])[5] = -120;
        (screenTileMasks[13])[0] = 12;
        (screenTileMasks[15])[0] = -96;
        (screenTileMasks[15])[4] = 67;
        (screenTileMasks[15])[5] = 16;
        (screenTileMasks[17])[0] = -96;
        (screenTileMasks[18])[0] = 12;
        (screenTileMasks[20])[2] = 16;
        (screenTileMasks[21])[0] = 1;
        (screenTileMasks[21])[1] = 16;
        (screenTileMasks[23])[0] = 12;
        (screenTileMasks[26])[0] = 1;
        (screenTileMasks[26])[1] = 16;
        (screenTileMasks[27])[0] = -96;
        (screenTileMasks[27])[1] = 1;
        (screenTileMasks[27])[3] = 96;
        (screenTileMasks[27])[4] = 50;
        (screenTileMasks[28])[0] = 12;
        (screenTileMasks[31])[0] = 64;
        (screenTileMasks[31])[1] = 64;
        (screenTileMasks[34])[0] = 1;
        (screenTileMasks[35])[0] = 1;
        (screenTileMasks[36])[0] = 64;
        (screenTileMasks[36])[1] = -128;
        (screenTileMasks[38])[0] = 1;
        (screenTileMasks[40])[0] = 1;
        (screenTileMasks[40])[1] = 16;
        (screenTileMasks[43])[0] = 1;
        (screenTileMasks[43])[1] = 16;
        (screenTileMasks[45])[0] = 1;
        (screenTileMasks[45])[1] = 16;
        (screenTileMasks[49])[0] = 1;
        (screenTileMasks[51])[0] = 12;
        (screenTileMasks[52])[0] = -128;
        (screenTileMasks[52])[2] = 2;
        (screenTileMasks[53])[0] = -128;
        (screenTileMasks[53])[2] = 2;
        (screenTileMasks[55])[0] = -96;
        (screenTileMasks[59])[0] = -96;
        (screenTileMasks[61])[0] = -128;
        (screenTileMasks[62])[0] = -96;
        (screenTileMasks[64])[0] = -128;
        (screenTileMasks[65])[1] = 4;
        (screenTileMasks[65])[2] = 8;
        (screenTileMasks[66])[0] = -96;
        (screenTileMasks[67])[0] = -96;
        (screenTileMasks[70])[0] = 1;
        (screenTileMasks[73])[2] = 32;
        (screenTileMasks[76])[2] = 32;
        (screenTileMasks[77])[2] = 32;
        (screenTileMasks[78])[2] = 32;
        (screenTileMasks[79])[0] = 1;
        (screenTileMasks[80])[0] = 1;
        (screenTileMasks[81])[1] = 4;
        (screenTileMasks[81])[2] = 4;
        (screenTileMasks[83])[0] = 1;
        (screenTileMasks[84])[1] = 4;
        (screenTileMasks[86])[0] = 1;
        switchTo(58, false);
    }

    // Registers every tile flagged in the current frame's 64-bit mask whose condition holds.
    private static final void refreshMarks() {
        // The current frame's row is read as 8 mask bytes. Bit x of byte i stands for tile i*8+x,
        // so bit 3 of byte 2 is tile 19. Rows must therefore hold at least 8 bytes.
        byte[] v = screenTileMasks[currentScreen];
        for (int i = 0; i < 8; i++) {
            int m = v[i];
            int base = (i << 3);
            for (int x = 0; x < 8; x++) {
                if ((m & 1 << x) != 0 &&
                        checkCondition(getEventEntry(base) & 255)) {
                    addTile(base);
                }
                base++;
            }
        }
        int selectedRow;
        // A positive entry for this frame is pulled back to the last valid index of the list that
        // was just rebuilt. Zero and negative entries are left alone.
        if ((selectedRow = tileSelections[currentScreen]) > 0 && selectedRow > listTileCount - 1) {
            tileSelections[currentScreen] = listTileCount - 1;
        }
        layerActionTile = -128;
        syncHandlerAction();
    }

    public static final void addTile(int tile) {
        int t;
        // Tiles whose type value is 2 are appended to the shared list, and several can be held at
        // once. Any other type owns the single slot tileSlots[t], so a later tile of the same type
        // replaces an earlier one.
        if ((t = getDbValue(1, tile, 0)) == 2) {
            listTiles[listTileCount++] = tile;
        } else {
            tileSlots[t] = tile;
        }
    }

    public static final void removeTile(int tile) {
        // -128 is the empty-slot marker written by clearMarks, so it is never looked up.
        if (tile == -128) {
            return;
        }
        int t;
        if ((t = getDbValue(1, tile, 0)) == 2) {
            for (int i = 0; i < listTileCount; i++) {
                if (listTiles[i] == tile) {
                    // Only the first matching entry is removed. The tail is shifted left by one,
                    // and listTileCount keeps the live part of the list at the front.
                    System.arraycopy(listTiles, i + 1, listTiles, i,
                            listTiles.length - (i + 1));
                    listTileCount--;
                    break;
                }
            }
        } else {
            // Freeing the slot writes the same -128 marker that clearMarks uses.
            tileSlots[t] = -128;
        }
    }

    /**
     * This is true as soon as one flagged tile's condition and its marking disagree. The scan
     * stops at the first such tile.
     */
    private static final boolean hasChange() {
        int changeFound = 0;
        byte[] v = screenTileMasks[currentScreen];
        for (int i = 0; i < 8; i++) {
            int m = v[i];
            int base = (i << 3);
            for (int x = 0; x < 8; x++) {
                if ((m & 1 << x) != 0) {
                    if (checkCondition(getEventEntry(base) & 255)) {
                        if (!isMarked(base)) {
                            changeFound = 1;
                            break;
                        }
                    } else {
                        if (isMarked(base)) {
                            changeFound = 1;
                            break;
                        }
                    }
                }
                base++;
            }
            if (changeFound != 0) {
                break;
            }
        }
        return (changeFound != 0);
    }

    private static final boolean isMarked(int tile) {
        int t;
        if ((t = getDbValue(1, tile, 0)) == 2) {
            int foundTile = 0;
            for (int i = 0; i < listTileCount; i++) {
                if (listTiles[i] == tile) {
                    foundTile = 1;
                    break;
                }
            }
            if (foundTile != 0) {
                return true;
            }
        } else {
            if (tileSlots[t] == tile) {
                return true;
            }
        }
        return false;
    }

    private static final void startScreenTimer() {
        // The timer restarts before the clock is sampled, so timerStart is taken after the restart.
        appClock.restart();
        timerStart = getClockValue();
        if (checkCondition(getEventEntry(60) & 255)) {
            int timerLength;
            // The duration sits in the upper 16 bits of the value, read unsigned. A value of
            // 0x00050000 gives bs = 5 and maxTime = timerStart + 5. Zero means no time limit. If cell
            // 60's condition fails, maxTime is left unchanged.
            if ((timerLength = getDbValue(0, currentScreen, 1) >>> 16) > 0) {
                maxTime = timerStart + timerLength;
            } else {
                maxTime = Integer.MAX_VALUE;
            }
        }
    }

    private static final void clearMarks() {
        // Resetting the count is enough for the list, because only the first listTileCount entries of
        // listTiles are ever read.
        listTileCount = 0;
        for (int i = 0; i < tileSlots.length; i++) {
            tileSlots[i] = -128;
        }
    }

    public static final void paintScene(final Graphics g) {
        if (hasBanner) {
            boolean jump;
            // The camera only creeps forward in play mode 0, once no units of type 2 or 3 remain,
            // and while the current index is 20.
            if (jump = playMode == 0 &&
                    Unit.typeCounts[2] + Unit.typeCounts[3] == 0 &&
                    getCurrentIndex() == 20) {
                cameraX++;
            }
            drawTiledRow(g, 279);
        }
        // Everything up to the reverse translate is drawn in world coordinates. The two translate
        // calls must stay paired, or the HUD drawn after them is shifted.
        g.translate(-viewLeft, -viewTop);
        Entity act;
        for (act = Entity.first; act != null; act = act.next()) {
            drawUnit(g, (Unit) act);
        }
        for (act = Entity.first; act != null; act = act.next()) {
            if (act instanceof Unit) {
                drawUnitOverlay(g, act);
            }
        }
        if (Unit.comboShownTime != -1) {
            int comboElapsed, b, comboLabelY, h, comboLift;
            // The combo display lasts 1000 ms. After that, level and combo state are reset instead
            // of drawn.
            if ((comboElapsed = (b = getClockValue()) - Unit.comboShownTime) > 1000) {
                Unit.resetComboLevel();
                Unit.resetCombo();
            } else {
                long playerPos = playerActor.position;
                int comboPlayerX = Entity.coordOf((int) (playerPos >> 32));
                comboLabelY = Entity.coordOf((int) playerPos) - playerActor.height;
                h = fontLineHeight(3);
                // Elapsed time is capped at 800 ms and mapped to a phase of 0 to 128. For example,
                // 400 ms gives (400<<7)/800 = 64.
                comboLift = scaleSine((min(comboElapsed, 800) << 7) / 800, h >> 1);
                comboLabelY += playerActor.labelHeight(1) - comboLift;
                if (Unit.comboText != null) {
                    drawString(0, g, Unit.comboText, comboPlayerX, comboLabelY, 3);
                    comboLabelY -= (fontLineHeight(0) * 10 >> 4);
                }
                // Stack the labels of all active combo bits above the player.
                for (int comboBitIndex = 16; comboBitIndex >= 1; comboBitIndex--) {
                    if (Unit.hasComboBit(comboBitIndex)) {
                        String comboLabel = getName(91 + (comboBitIndex - 1));
                        int comboLabelWidth = textWidth(3, comboLabel);
                        // Labels that would cross the 240-pixel-wide visible band are pinned to
                        // its left or right edge. Otherwise they are centred on the player.
                        if (comboPlayerX - (comboLabelWidth >> 1) < viewLeft) {
                            drawLabel(g, viewLeft, comboLabelY, comboLabel, 6);
                        } else if (comboPlayerX + (comboLabelWidth >> 1) > 240 + viewLeft) {
                            drawLabel(g, 240 - comboLabelWidth + viewLeft, comboLabelY, comboLabel, 6);
                        } else {
                            drawLabel(g, comboPlayerX, comboLabelY, comboLabel, 3);
                        }
                        // Each step up is 14/16 of the font height h.
                        comboLabelY -= (h * 14 >> 4);
                    }
                }
            }
        }
        Effects.drawAll(g);

        g.translate(viewLeft, viewTop);

        if (hasBanner) {
            drawSprite(g, 61, bannerX(), 296);
        }
        if (hasFlyingBanner) {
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
        // textBuffer is shared by setMessage, formatStageLabel, buildText and the help and about texts.
        // Each call overwrites it, so callers keep the returned String, not the buffer.
        textBuffer.setLength(0);
        if (text != null) {
            textBuffer.append(text);
        }
    }

    public static final String formatStageLabel(int score) {
        textBuffer.setLength(0);
        textBuffer.append(getName(313));
        textBuffer.append(" ");
        textBuffer.append(score);
        return textBuffer.toString();
    }

    public static final String intToString(int n) {
        numberBuffer.setLength(0);
        numberBuffer.append(n);
        return numberBuffer.toString();
    }

    public static final String buildText(int resId, String p1, String p2,
                                         String p3, String p4) {
        textBuffer.setLength(0);
        textBuffer.append(getName(resId));
        // Placeholders 0 to 3 are filled in order, and a null argument leaves its placeholder as
        // it is.
        if (p1 != null) {
            replaceArg(textBuffer, 0, p1);
        }
        if (p2 != null) {
            replaceArg(textBuffer, 1, p2);
        }
        if (p3 != null) {
            replaceArg(textBuffer, 2, p3);
        }
        if (p4 != null) {
            replaceArg(textBuffer, 3, p4);
        }
        return textBuffer.toString();
    }

    public static int getInputMask(boolean keyOnly) {
        // Only one direction is reported, in the priority up, fire, down, left. getInputBits
        // instead combines all held keys with the same bits: up 1, left 2, fire 4, down 8.
        if (isUpKeyHeld(keyOnly))
            return 1;
        if (isDownKeyHeld(keyOnly)) {
            return 4;
        }
        if (isLeftKeyHeld(keyOnly)) {
            return 8;
        }
        if (isRightKeyHeld(keyOnly)) {
            return 2;
        }
        return 0;
    }

    public static int getInputBits(boolean any) {
        int f = 0;
        if (isUpKeyHeld(any)) {
            f = 1;
        }
        if (isDownKeyHeld(any)) {
            f |= 4;
        }
        if (isLeftKeyHeld(any)) {
            f |= 8;
        }
        if (isRightKeyHeld(any)) {
            f |= 2;
        }
        return f;
    }

    public static boolean isDownKeyHeld(boolean any) {
        // Each direction accepts either a key code or a digit character code, where 48 to 57 are
        // '0' to '9'.
        return isActionDown(6) || isKeyCodeDown(56);
    }

    public static boolean isUpKeyHeld(boolean any) {
        return isActionDown(1) || isKeyCodeDown(50);
    }

    public static boolean isLeftKeyHeld(boolean any) {
        return isActionDown(2) || isKeyCodeDown(52);
    }

    public static boolean isRightKeyHeld(boolean any) {
        return isActionDown(5) || isKeyCodeDown(54);
    }

    public static boolean isFireKeyHeld() {
        return isActionDown(8) || isKeyCodeDown(53);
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
        return isKeyCodeDown(48);
    }

    public static final boolean isNumKey1() {
        return isKeyCodeDown(49);
    }

    public static final boolean isNumKey2() {
        return isKeyCodeDown(50);
    }

    public static final boolean isNumKey3() {
        return isKeyCodeDown(51);
    }

    public static final boolean isNumKey4() {
        return isKeyCodeDown(52);
    }

    public static final boolean isNumKey5() {
        return isKeyCodeDown(53);
    }

    public static final boolean isNumKey6() {
        return isKeyCodeDown(54);
    }

    public static final boolean isNumKey7() {
        return isKeyCodeDown(55);
    }

    public static final boolean isNumKey8() {
        return isKeyCodeDown(56);
    }

    public static final boolean isNumKey9() {
        return isKeyCodeDown(57);
    }

    public static void playShortTone() {
        playTone();
    }

    public static final void playTone() {
        queuePlay(1, 100, 0);
    }

    public static final void playToneLoop() {
        // Even stages queue command 3 and odd stages queue command 2.
        queuePlay(((stage & 1) == 0) ? 3 : 2, 100, 1000);
    }

    public static final void stopTone() {
        queuePlay(0, 100, 0);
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

    public static void reloadMenuArt() {
        sendRequest(3, 0);
    }

    public static boolean isDemoActive() {
        // Demo mode only counts from stage 1 onward.
        return advancing && stage >= 1;
    }

    public static void paintHelpScreen() {
        paintUntitledText();
    }

    public final void paintLiveLinkScreen() {
        showUntitledAlert();
    }

    public final void paintLevelNameScreen() {
        paintLiveLinkScreen();
    }

    public static String getLevelName() {
        return getStoryLine();
    }

    public static String getHelpText() {
        setMessage("");
        textBuffer.append("{c}");
        textBuffer.append(getName(335));
        textBuffer.append("|{c}");
        textBuffer.append(getName(337));
        return textBuffer.toString();
    }

    public static String getStageOverText() {
        setMessage("{c}");
        textBuffer.append(getName(336));
        textBuffer.append("|{c}");
        textBuffer.append(getName(338));
        return textBuffer.toString();
    }

    public final void paintStageOverScreen() {
        showUntitledAlert();
    }

    public final void paintHelpTextScreen() {
        showUntitledAlert();
    }

    private static void showUntitledAlert() {
        paintTextScreen((String) null);
    }

    public static void setSoundOn() {
        switchSound(true);
        markVolumeSaved();
    }

    public static void setSoundOff() {
        switchSound(false);
        markVolumeSaved();
    }

    public static void toggleSound() {
        switchSound(!isAnyChannelOn());
        markRedraw(false);
    }

    public static boolean settingsChanged() {
        // savedVolume and savedDifficulty hold the values last written or loaded. After writeSettings, this
        // returns false until the volume or the difficulty changes.
        return (savedVolume != getVolume() ||
                savedDifficulty != difficulty);
    }

    public static final int writeSettings(byte[] data, int offset) {
        byte volumeLevel = (byte) getVolume();
        // Two bytes are written, the volume (level of sound group 1, 0 when the sound is off) and
        // then the difficulty. The reading routine consumes them in the same order.
        offset = storeByte(data, offset, volumeLevel);
        savedVolume = volumeLevel;
        offset = storeByte(data, offset, (byte) difficulty);
        savedDifficulty = (byte) difficulty;
        return offset;
    }

    public static final int readSettings(byte[] data, int offset) {
        byte b = loadByte(data, offset);
        offset++;
        setVolume(b);
        // This resyncs savedVolume after the loaded volume is applied, so a fresh load does not read as
        // changed.
        markVolumeSaved();
        b = loadByte(data, offset);
        offset++;
        difficulty = b;
        savedDifficulty = (byte) difficulty;
        return offset;
    }

    public static final void resetSettings() {
        markVolumeSaved();
        difficulty = 0;
        savedDifficulty = (byte) difficulty;
    }

    public static final void markVolumeSaved() {
        savedVolume = (byte) getVolume();
    }

    public static boolean hasSeveralLanguages() {
        return getLanguageCount() > 1;
    }

    public static int getDifficultyCount() {
        return 3;
    }

    public static String getDifficultyName(int index) {
        return getName(317 + index);
    }

    public static int getLanguageOptionCount() {
        return getLanguageCount();
    }

    public static String getLanguageOption(int index) {
        return getLanguageNames()[index];
    }

    public static void restartLoader() {
        requestReload();
    }

    public final void markLanguageInUse() {
        selectEntry(getLanguageIndex());
        redrawList();
    }

    // The list is drawn again with the slot value just set; the strings stay as they are.
    public static final void redrawList() {
        markRedraw(false);
    }

    public final boolean isLanguageChanged() {
        return getSelectedEntry() != getLanguageIndex();
    }

    // Adds a scaled offset to both 32-bit halves of a packed coordinate.
    public static final long offsetByAngle(long value, int stepAngle, int stepLength) {
        // Each 32-bit half of the packed value is shifted on its own. The low half is masked with
        // 0xffffffffL so a negative low value cannot sign-extend into the high half. The high half
        // gets the same addend advanced by 128.
        value = ((long) ((int) (value >> 32) + scaleSine(stepAngle + 128, stepLength)) << 32) |
                ((int) value + scaleSine(stepAngle, stepLength)) & 0xffffffffL;
        return value;
    }

    // Picks a set bit, starting the search at a random position.
    public static final int findBit(int bits, int maxBits) {
        // The search starts at a random offset and visits each of the low maxBits positions
        // exactly once. For example, with maxBits 4 and lst 2 the order is 1, 0, 3, 2. It returns
        // -1 when none of those bits is set.
        int scanStart = randomMod(maxBits);
        for (int i = maxBits - 1; i >= 0; i--) {
            int t;
            if ((bits & 1 << (t = (scanStart + i) % maxBits)) != 0) {
                return t;
            }
        }
        return -1;
    }

    public static final int writeProgress(byte[] data, int offset) {
        // The layout must match readProgress: 8 bytes of flags, two flag bytes (vibration, bonus
        // mode: the options' enableVibration, the play menu's setBonusFlag), two index bytes,
        // then three 4-byte ints, 24 bytes in all before the row data. The indexes are stored as
        // single signed bytes, so only -128 to 127 survive a round trip.
        offset = storeLong(data, offset, flagBits);
        data[offset++] = (byte) (vibrationOn ? 1 : 0);
        data[offset++] = (byte) (bonusFlag ? 1 : 0);
        data[offset++] = (byte) selectedStage;
        data[offset++] = (byte) lastUnlockedStage;
        offset = storeInt(data, offset, totalScore);
        offset = storeInt(data, offset, maxScore);
        offset = storeInt(data, offset, bestBonus);
        offset = writeBestScores(data, offset);
        return offset;
    }

    public static final int readProgress(final byte[] data, int offset) {
        flagBits = loadLong(data, offset);
        offset += 8;
        vibrationOn = data[offset++] == 1;
        bonusFlag = data[offset++] == 1;
        selectedStage = data[offset++];
        lastUnlockedStage = data[offset++];
        totalScore = loadInt(data, offset);
        offset += 4;
        maxScore = loadInt(data, offset);
        offset += 4;
        bestBonus = loadInt(data, offset);
        offset += 4;
        // The bonus is applied only after all fixed fields are read, and before the row data.
        setBaseTotal(totalScore);
        offset = readBestScores(data, offset);
        return offset;
    }

    public static final void clearProgress() {
        flagBits = 0L;
        vibrationOn = false;
        bonusFlag = false;
        selectedStage = 0;
        lastUnlockedStage = 0;
        totalScore = 0;
        maxScore = 0;
        // Unlike the other fields, bestBonus starts at -1 rather than 0.
        bestBonus = -1;
        setBaseTotal(0);
        clearBestScores();
    }

    public static final void createActors() {
        playerActor = new Unit(0);
        companionActor = new Unit(8);
    }

    public static final void releaseActors() {
        playerActor = null;
        companionActor = null;
        releaseBackBuffer(false);
    }

    public static final void releaseBackBuffer(boolean report) {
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
        counter = (counter + 1) % 5;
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

    public static void useSelectedStage() {
        setStage(effectiveLevel());
        // hasPlayer is only updated for advance types 1 and 3, and is otherwise kept.
        if (layoutKind == 1 ||
                layoutKind == 3) {
            hasPlayer = currentSection;
        }
    }

    public static final void setStage(int id) {
        AppTHQswfb.stage = id;
        // The order matters, because layoutKind is looked up from the currentSection just stored.
        AppTHQswfb.currentSection = stageLayouts[id];
        AppTHQswfb.layoutKind = layoutKinds[currentSection];

        updateStageFlags(id);
    }

    public static final void updateStageFlags(int id) {
        companionPresent = false;
        // Scanning downward leaves companionType at the lowest matching index.
        for (int i = 6; i >= 0; i--) {
            if (companionStages[i] == id) {
                companionPresent = true;
                companionType = i;
            }
        }
        hasBanner = false;
        for (int i = 1; i >= 0; i--) {
            if (bannerStages[i] == id) {
                hasBanner = true;
            }
        }
        hasFlyingBanner = false;
        for (int i = 2; i >= 0; i--) {
            if (flyoverStages[i] == id) {
                hasFlyingBanner = true;
            }
        }
    }

    public static void updateKey() {
        byte t = stageLayouts[stage];
        byte u;
        if ((u = layoutKinds[t]) == 1 ||
                u == 3) {
            hasPlayer = t;
        }
    }

    public static final void startLevel() {
        setUpStage();
        Unit.resetComboLevel();
        Unit.resetCombo();
        Unit.comboRun = 1;
        Unit.shotTime = 0;
        coinCount = 0;
        // keyCount is 6000 plus a random extra drawn with randomMod(2000).
        keyCount = 6000 + randomMod(2000);
        loadLevelGrid(stage);
        // Stage 18 alone gets an extra actor (type 17, above the horizon) before the game starts.
        if (stage == 18) {
            createActor(17, 15, -20, 0, 0);
        }
        startPlay();
    }



	public static int appState;
	private static int settingCount = 3;
	public static DataInputStream resourceStream;
	public static int[] palette;
	public static int[] textIndex;
	public static int levelStartFrame;
	public static int menuScroll;
	public static boolean playerAlive;
	public static boolean playerVisible;
	public static int selectedTarget;
	public static int companionLevel;
	public static int companionSprite;
	public static int companionWidth;
	public static int companionHeight;
	public static byte[][] outfitData;
	public static byte[][] levelGrid;
	public static boolean levelEnding;
	public static boolean levelHalted;
	/**
	 * powerupStartTimes holds each powerup's gameTime at activation; -1 marks an inactive powerup.
	 */
	public static int activePowerups;
	/**
	 * -1 means no hint is shown.
	 */
	public static int hintId;
	public static int hintParam;
	public static long shownHints;
	public static int hintDeadline;
	/**
	 * 0 means no tutorial is running.
	 */
	public static byte tutorialStep;
	public static int tutorialStepTime;
	public static boolean tutorialMoveDone;
	public static boolean tutorialFireDone;
	public static int waveNumber;
	/**
	 * 1 means won, 2 failed, 3 bonus finished.
	 */
	public static int levelResult;
	public static int lastCrosserTime;
	public static int crosserInterval;
	public static boolean musicEnabled;
	public static boolean vibrationEnabled;
	public static byte[] stringData;
	public static int bonusDifficulty;
	public static int selectedMessage;
	public static int baseScore;
	public static int levelScore;
	public static int levelPhase;
	public static boolean messagesShown;
	public static boolean hudDirty;
	public static int pauseStart;
	public static int playHeldAt;
	public static int hudMode;
	public static int hudValue;
	public static int hudTimestamp;
	public static int hudPercent;
	public static Image backgroundImage;
	public static boolean redrawBackground;
	public static boolean redrawHud;
	public static boolean redrawScore;
	public static boolean redrawLives;
	public static boolean redrawMenu;
	public static int cursorFrame;
	public static int transitionFrame;
	public static int transitionTime;
	public static int transitionType;
	public static boolean fullRedraw;

	// Loads a 5 x 16 level grid; the resource is stored row by row
	public static final void loadLevelGrid(int level) {
		if (levelGrid == null) {
			levelGrid = new byte[5][16];
		}
		readResourceEntry("levels", level, false);
		for (int row = 0; row < 16; row++) {
			for (int col = 0; col < 5; col++) {
				// levelGrid is indexed [column][row], so the row-major resource is transposed
				// here.
				levelGrid[col][row] = dataBlob[row * 5 + col];
			}
		}
	}

	// Each grid cell holds the frame in its high nibble and a vertical lift in its low nibble (15 = empty)
	public static final void drawLevelGrid(Graphics graphics, int sprite, int gapX, int overlapY, int top, int fillFrame) {
		int cellWidth = spriteWidth(sprite) + gapX - 1;
		// overlapY must stay below 1 so rowHeight is positive; extraRows divides by it.
		int rowHeight = 1 - overlapY;
		// Centres ten cells in the 240 px width. For example, a cell width of 24 fills it exactly,
		// leaving only the half-gap shift.
		int left = (-gapX >> 1) + (240 - 10 * cellWidth >> 1);
		// Columns beyond the ten that fit, plus a margin of four, split evenly to both sides.
		int extraColumns = max(0, 240 / cellWidth - 10 + 4);
		int extraRows = max(0, (320 - top) / rowHeight - 16 + 2);
		for (int row = 0; row < 16 + extraRows; row++) {
			for (int col = -extraColumns >> 1; col < 5 + (extraColumns >> 1); col++) {
				int frame;
				int lift;
				if (row >= 16) {
					frame = fillFrame;
					lift = 0;
				} else if (col >= 0 && col < 5) {
					byte cell = levelGrid[col][row];
					frame = cell >> 4 & 0xf;
					lift = cell & 0xf;
				} else {
					frame = levelGrid[2][0] >> 4 & 0xf;
					lift = 0;
				}
				if (lift != 15) {
					// Columns sit two cells apart and odd rows shift right by one cell, giving a
					// staggered grid.
					drawSpriteAt(graphics, sprite, ((col << 1) + (row & 1)) * cellWidth + left, row * rowHeight - lift + top, frame);
				}
			}
		}
	}

	public static final void releaseLevel() {
		Entity.clearAll();
		Unit.releaseAll();
		releaseBackBuffer(false);
		Effects.clear();
	}

	private static final void resetLevelState() {
		Unit.resetAll();
		messagesShown = false;
		for (int i = 19; i >= 0; i--) {
			menus[i] = null;
			labels[i] = null;
		}
		selectedMessage = -1;
		if (isBonusMode()) {
			startBonusRound(0);
		}
		int now = gameTime();
		Unit.setScore(0);
		Unit.lastHitType = -1;
		Unit.gestureCount = 0;
		Unit.lastHitTime = -1;
		Effects.reset();
		if (currentTheme() == 7 | currentTheme() == 8) {
			Effects.loadThemeEffects();
		}
		// Bonus rounds use their own difficulty to pick starting specials, lives and energy.
		int difficultyIndex = isBonusMode() ? bonusDifficulty : difficulty;
		Unit.specialCount = specialsByDifficulty[difficultyIndex];
		Unit.maxLives = livesByDifficulty[difficultyIndex];
		Unit.maxEnergy = bonusTable[difficultyIndex] * 100;
		// The shown lives start equal to the real lives, so nothing animates at level start.
		Unit.shownLives = Unit.maxLives;
		Unit.lives = Unit.shownLives;
		Unit.lastLifeChange = -1;
		Unit.hudStepTime = now;
		if (hasCompanion()) {
			Unit.companionMaxHealth = companionMaxHealths[companionType];
			Unit.companionHealth = Unit.companionMaxHealth;
			Unit.companionShownHealth = Unit.companionHealth;
			Unit.companionHealthChange = -1;
			companionActor.visible = true;
		}
		selectedTarget = -1;
		hudTimestamp = now;
		hudMode = 2;
		hudPercent = 100;
		levelScore = baseScore;
		redrawBackground = true;
		redrawHud = true;
		redrawScore = true;
		clearPowerups();
	}

	private static final void startStage() {
		if (hasCompanion()) {
			companionSprite = companionOutfits[companionType];
			companionWidth = spriteWidth(companionSprite);
			companionHeight = spriteHeight(companionSprite);
		}
		int companionOffset = placePlayer(false);
		playerActor.resetState(false, -1);
		if (Unit.specialCount > 0) {
			playerActor.setWeapon(2);
		}
		playerVisible = true;
		playerAlive = true;
		playerActor.target = null;
		Unit.initLevel(currentSection, startPosition);
		if (hasCompanion()) {
			Entity follower = companionActor;
			long base = startPosition;
			// The companion starts companionOffset to the side of the start position and a tenth
			// of its height lower.
			long offset = (long) companionOffset << 32 | Entity.toFixed(companionHeight / 10) & 0xffffffffL;
			// Positions pack x in the high and y in the low 32 bits; add both halves separately
			follower.setPosition((long) ((int) (base >> 32) + (int) (offset >> 32)) << 32 | (int) base + (int) offset & 0xffffffffL);
			companionActor.target = null;
		}
		markSceneRedraw();
		if (!isBonusMode()) {
			int level = stage;
			if (level == 0) {
				// A nonzero tutorialStep runs the tutorial; levels 0, 1 and 2 start at steps 1, 20
				// and 30.
				tutorialStep = 1;
			} else if (level == 1) {
				tutorialStep = 20;
			} else if (level == 2) {
				tutorialStep = 30;
			} else {
				tutorialStep = 0;
			}
		} else {
			tutorialStep = 0;
		}
		tutorialStepTime = 0;
		tutorialMoveDone = false;
		tutorialFireDone = false;
		if (!showLevelHint(stage)) {
			clearHint();
		}
		// The objective is enabled only when no tutorial is running.
		if (tutorialStep == 0) {
			Unit.startObjective(effectiveLevel());
		} else {
			Unit.objectiveActive = false;
		}
		markHudRedraw();
		resetCounters();
		Unit.killCount = 0;
		scrollOffset = 0;
		levelStartFrame = frameCount;
		levelEnding = false;
		levelHalted = false;
	}

	public static final int placePlayer(boolean smooth) {
		int horizon = layoutHorizons[(currentSection << 1) + 1] * 320 / 100;
		int baseY = max(groundLine(horizon, 320), playerBaseline(81, 21));
		int companionOffset = 0;
		int x = viewLeftFixed + (viewWidthFixed >> 1);
		if (hasCompanion()) {
			companionOffset = Entity.toFixed(companionWidth << 1);
			// Moves the player left by 3/8 of the companion offset (12 / 32).
			x -= companionOffset * 12 >> 5;
		}
		// Packs x into the high 32 bits and y into the low; the mask keeps a negative y from
		// spilling into x.
		startPosition = (long) x << 32 | viewTopFixed + Entity.toFixed(baseY) & 0xffffffffL;
		long position = offsetByAngle(offsetByAngle(startPosition, 730, Unit.playerWidth >> 1), 38, Unit.playerWidth >> 1);
		if (smooth) {
			playerActor.moveTo(position);
		} else {
			playerActor.setPosition(position);
		}
		return companionOffset;
	}

	public static final int groundLine(int top, int bottom) {
		// Returns the point 3/8 of the way from top to bottom. For example, top 100 and bottom 320
		// give 100 + 82 = 182.
		return top + ((bottom - top) * 12 >> 5);
	}

	public static final int playerBaseline(int height, int margin) {
		return height + margin + 86;
	}

	public static final void spawnCrosser(int x, int y, int speed, int state) {
		Unit crosser = createActor(15, x, y, 0, 0);
		crosser.speedX = speed;
		crosser.setAction(state);
	}

	private static Unit createActor(int type, int x, int y, int yOffset, int variant) {
		Unit actor = new Unit(type);
		actor.variant = variant;
		actor.setPosition(percentToPosition(x, y + yOffset, variant));
		return actor;
	}

	public static final long percentToPosition(int x, int y, int sprite) {
		int px = percentToX(sprite, x);
		int py = percentToY(sprite, y);
		return (long) (viewLeftFixed + Entity.toFixed(px)) << 32 | viewTopFixed + Entity.toFixed(py) & 0xffffffffL;
	}

	public static final void drawDecor(Graphics graphics, int section) {
		int base = baselinePercent(320, 81, 21);
		int index = findSection(section, decorData, decorLength);
		// Records are sprite, x and y as three shorts; the section ends at the next -32768 header
		// or at -32767.
		while (index < decorLength && decorData[index] != -32768 && decorData[index] != -32767) {
			short sprite = decorData[index++];
			short x = decorData[index++];
			int y = decorData[index++] + base;
			int px = percentToX(sprite, x);
			int py = percentToY(sprite, y);
			if (sprite == 65) {
				drawTiledRow(graphics, py);
				continue;
			}
			if (sprite == 91) {
				drawAnimatedSprite(graphics, sprite, 4, 65, false, true, px, py);
				continue;
			}
			drawSprite(graphics, sprite, px, py);
		}
	}

	public static final void drawTiledRow(Graphics graphics, int y) {
		// Starts at 0, -1 or -2 so the 3 px tiles scroll with the phase.
		for (int x = -scrollPhase() % 3; x < 240; x += 3) {
			drawSprite(graphics, 65, x, y);
		}
	}

	public static final boolean isBannerVisible() {
		if (levelPhase == 0 && (stage == 0 || stage == 17)) {
			int x = bannerX();
			return x + 23 >= 0 && x - 23 <= 240;
		}
		return false;
	}

	public static final int scrollPhase() {
		// Stays in 0..573 while scrollOffset is not negative; the phase falls as scrollOffset
		// grows.
		return (Integer.MAX_VALUE - scrollOffset) % 574;
	}

	public static final int bannerX() {
		// Ranges from -47 to 526; isBannerVisible treats the banner as 23 px to each side of this
		// x.
		return (Integer.MAX_VALUE - scrollPhase()) % 574 - 47;
	}

	public static final int percentToX(int sprite, int percent) {
		if (sprite == 89) {
			// Sprites 89 and 90 sit within 45 px of the left and right edge. For example, 50
			// percent maps to 22 px.
			return clamp(percent, 0, 100) * 45 / 100;
		}
		if (sprite == 90) {
			return 240 - clamp(percent, 0, 100) * 45 / 100;
		}
		return percent * 240 / 100;
	}

	public static final int percentToY(int sprite, int percent) {
		int horizon = layoutHorizons[(currentSection << 1) + 1] * 320 / 100;
		if (sprite != 53 && sprite != 54) {
			// Other sprites map 0..100 percent onto the area from the horizon to the bottom;
			// sprites 53 and 54 map onto 0..123 px from the top.
			return horizon + percent * (320 - horizon) / 100;
		}
		return clamp(percent, 0, 100) * 123 / 100;
	}

	public static final void spawnLevelActors(int section) {
		boolean special = false;
		int index = findSection(section, actorData, actorLength);
		int base = baselinePercent(320, 81, 21);
		while (index < actorLength && actorData[index] != -32768 && actorData[index] != -32767) {
			short sprite = actorData[index++];
			// Sprite 79 becomes type 13, sprite 100 type 14, and all others type 12.
			int type = sprite == 79 ? 13 : sprite == 100 ? 14 : 12;
			special = special || sprite == 79 || sprite == 100;
			// Arguments evaluate left to right, so x is read before y. The baseline percent is
			// added to y, and the sprite becomes the variant.
			createActor(type, actorData[index++], actorData[index++], base, sprite);
		}
		if (special) {
			triggerLowestOther(null);
		}
	}

	public static final int baselinePercent(int height, int baseHeight, int margin) {
		int horizon = layoutHorizons[(currentSection << 1) + 1] * height / 100;
		int ground = groundLine(horizon, height);
		int baseline = playerBaseline(baseHeight, margin);
		if (baseline > ground) {
			// This is the distance of the baseline below the ground line as a percent of the
			// height below the horizon. For example, horizon 80 of 320 gives ground 170 and
			// baseline 188, so the result is 18 * 100 / 240 = 7.
			return (baseline - ground) * 100 / (height - horizon);
		}
		return 0;
	}

	// Sections start with -32768 followed by their id; returns the index after that header
	private static final int findSection(int section, short[] data, int length) {
		for (int i = 0; i < length; i++) {
			if (data[i] == -32768 && data[i + 1] == section) {
				return i + 2;
			}
		}
		// An absent section returns length, so callers loop zero times.
		return length;
	}

	public static final void initSlotOrder() {
		byte next = 0;
		// Slots 0..18 receive order 0..18, so stagePlaces needs at least 19 entries.
		for (byte slot = 0; slot <= 18; slot++) {
			next = assignSlot(true, slot, next);
		}
	}

	private static final byte assignSlot(boolean enabled, byte slot, byte next) {
		if (enabled) {
			stagePlaces[slot] = next;
			next++;
		} else {
			stagePlaces[slot] = -1;
		}
		return next;
	}

	public static void endLevel() {
		pendingAction = -1;
		setGameState(1);
		Unit.specialCount = 0;
		resetCounters();
		markHudRedraw();
	}

	public static void readSignKeys() {
		updateGestureInput(gameTime());
	}

	public static boolean isBonusFinished() {
		if (levelResult == 3) {
			return true;
		}
		return false;
	}

	public static boolean isLevelFailed() {
		if (levelResult == 2) {
			return true;
		}
		return false;
	}

	public static boolean isLevelWon() {
		if (levelResult == 1) {
			return true;
		}
		return false;
	}

	public static final int freeMessageSlot() {
		// Searches from slot 19 down; returns -1 when all 20 slots are taken.
		for (int i = 19; i >= 0; i--) {
			if (labels[i] == null) {
				return i;
			}
		}
		return -1;
	}

	public static final void markHintShown(int hint) {
		int bit = hintBit(hint);
		shownHints |= 1L << bit;
	}

	public static final boolean isHintShown(int hint) {
		int bit = hintBit(hint);
		if ((shownHints & 1L << bit) != 0L) {
			return true;
		}
		return false;
	}

	public static final int hintBit(int hint) {
		// Hints 113..176 each map to one bit of the 64-bit shownHints.
		return hint - 113;
	}

	public static final boolean showHint(int hint, int param, boolean repeat) {
		return requestHint(true, hint, param, repeat);
	}

	public static final boolean requestHint(boolean skipInBonus, int hint, int param, boolean repeat) {
		if (isBonusMode() && skipInBonus) {
			return false;
		}
		if (!repeat && isHintShown(hint)) {
			return false;
		}
		hintId = hint;
		hintParam = param;
		// A hint stays until the next one replaces it or the player dismisses it (step 66): it has
		// no deadline of its own, so updateGame's jump to screen 66 is never taken for it.
		hintDeadline = Integer.MAX_VALUE;
		// This marks the hint as shown even on a repeat, so later non-repeat requests are refused.
		markHintShown(hint);
		return true;
	}

	public static final void clearHint() {
		hintId = -1;
	}

	public static final boolean showLevelHint(int level) {
		int hint;
		if ((hint = stageHints[level]) != -1) {
			// The parameter is hint - 6, e.g. hint 113 gets 107. A level hint is shown even if
			// already seen.
			return showHint(hint, 107 + (hint - 113), true);
		}
		return false;
	}

	public static void dismissHint() {
		clearHint();
	}

	public static final boolean isPowerupActive(int kind) {
		if (powerupStartTimes[kind] != -1) {
			return true;
		}
		return false;
	}

	public static final void activatePowerup(int kind) {
		powerupStartTimes[kind] = gameTime();
		activePowerups++;
		Unit.notifyEvent(13 + kind);
	}

	public static final void deactivatePowerup(int kind) {
		powerupStartTimes[kind] = -1;
		// Call only for an active kind, or activePowerups drifts from the start times.
		activePowerups--;
	}

	public static final void clearPowerups() {
		for (int i = 3; i >= 0; i--) {
			powerupStartTimes[i] = -1;
		}
		activePowerups = 0;
	}

	public static final void expirePowerups() {
		for (int i = 3; i >= 0; i--) {
			int start;
			int duration;
			// A duration of -1 means the powerup never expires on its own.
			if ((start = powerupStartTimes[i]) != -1 && (duration = powerupDurations[i]) != -1 && gameTime() - start > duration) {
				deactivatePowerup(i);
			}
		}
	}

	// At most three powerups, active or lying on the field, and never two of a kind
	public static final boolean canSpawnPowerup(int kind) {
		int count = 0;
		for (int i = 3; i >= 0; i--) {
			if (isPowerupActive(i)) {
				if (i == kind) {
					return false;
				}
				count++;
			}
		}
		for (Entity entity = Entity.first; entity != null; entity = entity.next()) {
			if (entity.isCollectible()) {
				// Collectible types 2..5 are powerup kinds 0..3, matching new Unit(2 +
				// kind).
				if (entity.type - 2 == kind) {
					return false;
				}
				count++;
			}
		}
		if (count < 3) {
			return true;
		}
		return false;
	}

	public static final void trySpawnPowerup(int chance, long position, int forcedKind) {
		if (randomMod(100) < chance) {
			int kind;
			if (forcedKind != -1) {
				kind = forcedKind;
			} else {
				int roll;
				// Kind 2 has a 40 percent chance, kinds 1, 0 and 3 have 20 percent each.
				if ((roll = randomMod(100)) < 40) {
					kind = 2;
				} else if (roll < 60) {
					kind = 1;
				} else if (roll < 80) {
					kind = 0;
				} else {
					kind = 3;
				}
			}
			if (canSpawnPowerup(kind)) {
				Unit item = new Unit(2 + kind);
				if (Entity.canPlace(position, -Unit.itemSize)) {
					item.setPosition(position);
					item.altitude = 28;
					item.launch();
					// The pickup hint is shown only outside the tutorial and only once.
					if (tutorialStep == 0) {
						showHint(147, -1, false);
					}
				}
			}
		}
	}

	public static final void startPlay() {
		gameClock.start();
		app.clearPad();
		clearGestureInput();
		resetKeyTimes();
		resetBands();
	}

	public static final void pauseGameClock() {
		gameClock.pause();
		pauseStart = gameTime();
	}

	public static final void resumeGame() {
		gameClock.resume();
		holdInput(1000);
	}

	// Leaving and entering the play screen (steps 67 and 68), or the frozen timer (code 30326)
	// turned on and off: while another screen, such as the pause menu, is shown or the timer is
	// frozen the game clock holds and the stage's tune stops, and the enemies' chase, timed by the
	// app clock, goes on from where it was.
	public static final void holdPlay() {
		stopTone();
		pauseGameClock();
		playHeldAt = getClockValue();
	}

	public static final void resumePlay() {
		int held = getClockValue() - playHeldAt;
		for (Entity e = Entity.first; e != null; e = e.next()) {
			((Unit) e).chaseStartTime += held;
		}
		resumeGame();
		playToneLoop();
	}

	public static final void updateGame() {
		if (levelHalted) {
			return;
		}
		gameClock.tick();
		if (hintId != -1 && gameTime() > hintDeadline) {
			switchTo(66, false);
			return;
		}
		// The objective is complete when no enemies or pending spawns remain and the companion is
		// absent or has health -1.
		if (isObjectiveMode() && Unit.objectiveActive && Unit.enemyCount == 0 && Unit.pendingCount == 0 && (!hasCompanion() || Unit.companionHealth == -1)) {
			levelEnding = true;
			// While leftovers of type 18 or 7 still exist, the result waits; levelEnding blocks
			// normal updates until a later frame finds none.
			if (!removeLeftovers()) {
				levelResult = 1;
				switchTo(65, false);
			}
			return;
		}
		if (Unit.lives == 0) {
			levelEnding = true;
			if (!removeLeftovers()) {
				int result;
				if (isBonusMode()) {
					result = 3;
				} else {
					byte saved = stagePlaceOrDifficulty(18, false);
					// With no lives left, the level still counts as won on wave 10 if difficulty
					// matches saved setting 18.
					result = difficulty == saved && waveNumber == 10 ? 1 : 2;
				}
				levelResult = result;
				switchTo(65, false);
			}
			return;
		}
		if (levelEnding) {
			return;
		}
		lastEvent = -1;
		updateGestureInput(gameTime());
		// The frozen timer (code 30326) holds the rest, the chase and the spawns, with the clock.
		if (freezeTimer) { gameClock.pause(); return; }
		if (tutorialStep != 0) {
			runTutorialStep();
		}
		Entity.updateAll();
		Effects.update(gameTime());
		processSpawns();
		Unit.updateActors();
		spawnCrossers();
		Unit.updateHealth();
		Unit.updateEnergy();
		expirePowerups();
		if (Unit.comboLevel >= 1) {
			// comboLevel 1..5 indexes comboPoints; powerup 3 adds one point except at level 5.
			Unit.addPoints(comboLevelPoints[Unit.comboLevel - 1] + (Unit.comboLevel != 5 && isPowerupActive(3) ? 1 : 0));
		}
		frameCount++;
	}

	// Removes leftover actors; returns whether any of types 18 or 7 were still present
	public static final boolean removeLeftovers() {
		boolean found = false;
		for (Entity entity = Entity.first; entity != null; entity = entity.next()) {
			if (entity.type != 18 && entity.type != 7) {
				if (entity.type == 0) {
					entity.remove();
				}
			} else {
				found = true;
				entity.remove();
			}
		}
		return found;
	}

	public static final int gameTime() {
		return gameClock.time;
	}

	public static final void spawnCrossers() {
		// Crossers appear from level 3 on, except level 17, only in phase 0 and with no blockers.
		if (stage >= 3 && stage != 17 && levelPhase == 0 && Unit.blockerCount <= 0) {
			int now = gameTime();
			if (now - lastCrosserTime > crosserInterval) {
				boolean fromLeft;
				int y;
				if (hasCompanion() && companionType == 4) {
					if (Unit.blockerCount > 0) {
						return;
					}
					if (Unit.companionHealth == -1 || Unit.companionHealth >= Unit.companionMaxHealth) {
						return;
					}
					fromLeft = false;
					int horizon = layoutHorizons[(currentSection << 1) + 1] * 320 / 100;
					int companionY = Entity.coordOf((int) companionActor.position - viewTopFixed);
					// For companion type 4, crossers come from the right, only while the companion
					// is alive and hurt. They appear 9..15 px below it, converted to percent below
					// the horizon.
					y = (companionY + 9 + randomMod(7) - horizon) * 100 / (320 - horizon);
				} else {
					fromLeft = randomMod(2) == 0;
					y = 1 + randomMod(5);
				}
				// Starting at -5 or 105 percent puts the crosser just off screen.
				spawnCrosser(fromLeft ? -5 : 105, y, fromLeft ? crosserSpeed : -crosserSpeed, 3);
				// The next crosser comes after 6000..15999 time units, measured with gameTime.
				crosserInterval = 6000 + randomMod(10000);
				lastCrosserTime = now;
			}
		}
	}

	// The companion fires faster over time, reaching half its delay after the ramp time
	public static final void updateCompanionAttack() {
		int now = gameTime();
		int slowDelay = companionFireDelays[companionType] * 100;
		int fastDelay = slowDelay >> 1;
		int rampTime = companionRampTimes[companionType] * 100;
		int delay = now >= rampTime ? fastDelay : easeOut(slowDelay, fastDelay, now, rampTime);
		if (isObjectiveMode() && stage == 18 && waveNumber == 10) {
			delay >>= 1;
		}
		int frames = delay / 60;
		// frames is delay / 60, so delay must be at least 60 or the modulo divides by zero. For
		// example, a stored delay of 20 gives 2000 slow, 1000 fast, and 2000 / 60 = 33 frames
		// between shots.
		if (frameCount % frames == 0) {
			Unit shot = new Unit(16);
			shot.altitude = companionHeight * 3 >> 2;
			byte offsetX = companionShotOffsets[companionType << 1];
			byte offsetY = companionShotOffsets[(companionType << 1) + 1];
			long origin = companionActor.position;
			long offset = (long) Entity.toFixed((int) offsetX) << 32 | Entity.toFixed(offsetY + shot.altitude) & 0xffffffffL;
			shot.setPosition((long) ((int) (origin >> 32) + (int) (offset >> 32)) << 32 | (int) origin + (int) offset & 0xffffffffL);
			shot.variant = shot.altitude;
			companionActor.setAction(24);
			Unit.countShot(1);
			companionActor.effect = Effects.create(companionActor, false, offsetX, offsetY, 2, 2, 4, 1000);
		}
	}

	public static final boolean advanceTutorialIf(boolean condition) {
		if (condition) {
			nextTutorialStep();
			return true;
		}
		return false;
	}

	public static final boolean advanceTutorialAfterHint(boolean condition, int hint, int delay, int event) {
		// When the hint is shown, the step does not advance on that call.
		if (tryTutorialHint(hint, delay, event)) {
			return false;
		}
		return advanceTutorialIf(condition);
	}

	public static final boolean advanceTutorialAfter(int delay) {
		return advanceTutorialIf(gameTime() - tutorialStepTime >= delay);
	}

	public static final boolean advanceTutorialOnTarget() {
		// Advances once any enemy holds a locked target or no enemies remain.
		if (!hasTargetedEnemy() && Unit.enemyCount != 0) {
			return false;
		}
		nextTutorialStep();
		return true;
	}

	// Repeats the hint once the delay has passed or a different event was seen
	public static final boolean tryTutorialHint(int hint, int delay, int event) {
		int now = gameTime();
		// The hint repeats once the delay has elapsed, or earlier when a recorded event differs
		// from event.
		if (now - tutorialStepTime < delay && (event == -1 || lastEvent == -1 || lastEvent == event)) {
			return false;
		}
		showHint(hint, -1, true);
		tutorialStepTime = now;
		lastEvent = -1;
		return true;
	}

	public static final boolean hasTargetedEnemy() {
		if (Unit.enemyCount == 0) {
			return false;
		}
		for (Entity entity = Entity.first; entity != null; entity = entity.next()) {
			if (entity.type == 1 && ((Unit) entity).lockedTarget != -1) {
				return true;
			}
		}
		return false;
	}

	public static final void nextTutorialStep() {
		tutorialStep++;
		tutorialStepTime = gameTime();
	}


	private static int GAME_SCREEN_ID = 1;
	private static int LEVEL_SCREEN_ID = 2;
	private static int HIGHSCORE_TEXT_ID = 3;
	private static int imageCount;
	public static int grapHH;
	public static int levelNumber2;
	public static int setupRandomWindow;
	public static int offsetY;
	public static boolean formUnfolding2;
	private static int fadeStartTime;
	public static int lastPressTime;
	public static int cellSize;
	public static int hudAlpha;
	public static int actionValue2;
	
	public static final void initLayoutTable() {
		addLayoutEntry(0, 60, 100, 38);
		addLayoutEntry(0, 53, 8, 100);
		addLayoutEntry(0, 55, 10, 20);
		
		addLayoutEntry(0, 55, 35, 20);
		addLayoutEntry(0, 55, 80, 20);
		addLayoutEntry(0, 55, 105, 20);
		addLayoutEntry(0, 56, 20, 70);
		addLayoutEntry(0, 56, 45, 70);
		addLayoutEntry(0, 56, 85, 70);
		addLayoutEntry(0, 56, 110, 70);
		addLayoutEntry(1, 53, 5, 50);
		addLayoutEntry(1, 65, 0, 38);
		addLayoutEntry(2, 57, 0, 30);
		addLayoutEntry(2, 58, 0, 36);
		addLayoutEntry(2, 57, 40, 60);
		addLayoutEntry(2, 58, 40, 66);
		addLayoutEntry(2, 59, 100, 66);
		
		addLayoutEntry(3, 75, 15, 50);
		addLayoutEntry(3, 69, 100, 5);
		addLayoutEntry(3, 67, 100, 5);
		addLayoutEntry(3, 69, 5, 40);
		// Literals with a leading 0 are octal in Java. Every such value here is below 8, so it
		// equals its decimal value; 08 or 09 would not compile.
		addLayoutEntry(3, 72, 22, 00);
		addLayoutEntry(3, 71, 22, 00);
		addLayoutEntry(3, 72, 29, 6);
		addLayoutEntry(3, 70, 29, 6);
		addLayoutEntry(3, 75, 73, 6);
		addLayoutEntry(3, 73, 73, 6);
		addLayoutEntry(3, 76, 50, 10);
		
		addLayoutEntry(3, 76, 60, 15);
		addLayoutEntry(3, 76, 45, 20);
		addLayoutEntry(3, 76, 20, 80);
		addLayoutEntry(3, 78, 70, 70);
		addLayoutEntry(3, 78, 80, 80);
		
		addLayoutEntry(4, 69, 100, 50);
		addLayoutEntry(4, 75, 50, 95);
		addLayoutEntry(4, 73, 50, 95);
		addLayoutEntry(4, 69, -5, 0);
		addLayoutEntry(4, 68, -5, 0);
		addLayoutEntry(4, 75, 10, 3);
		addLayoutEntry(4, 74, 10, 3);
		addLayoutEntry(4, 69, 32, 8);
		addLayoutEntry(4, 67, 32, 8);
		addLayoutEntry(4, 72, 55, 00);
		addLayoutEntry(4, 71, 55, 00);
		addLayoutEntry(4, 75, 65, 5);
		addLayoutEntry(4, 73, 65, 5);
		addLayoutEntry(4, 72, 70, 6);
		addLayoutEntry(4, 71, 70, 6);
		addLayoutEntry(4, 72, 80, 3);
		addLayoutEntry(4, 70, 80, 3);
		addLayoutEntry(4, 77, 90, 60);
		addLayoutEntry(4, 77, 70, 10);
		addLayoutEntry(4, 78, 85, 63);
		
		addLayoutEntry(4, 78, 0, 40);
		addLayoutEntry(4, 78, 0, 50);
		addLayoutEntry(4, 78, 7, 45);
		
		addLayoutEntry(5, 75, 10, 47);
		addLayoutEntry(5, 72, 100, 2);
		addLayoutEntry(5, 71, 100, 2);
		addLayoutEntry(5, 69, 90, 3);
		addLayoutEntry(5, 67, 90, 3);
		addLayoutEntry(5, 77, 85, 3);
		addLayoutEntry(5, 77, 47, 85);
		addLayoutEntry(5, 75, 15, 3);
		addLayoutEntry(5, 73, 15, 3);
		addLayoutEntry(5, 72, 60, 2);
		addLayoutEntry(5, 70, 60, 2);
		addLayoutEntry(5, 72, 40, 5);
		addLayoutEntry(5, 71, 40, 5);
		addLayoutEntry(5, 75, 45, 10);
		addLayoutEntry(5, 74, 45, 10);
		
		addLayoutEntry(5, 76, 75, 35);
		addLayoutEntry(5, 76, 95, 40);
		addLayoutEntry(5, 76, 65, 43);
		addLayoutEntry(5, 76, 70, 45);
		addLayoutEntry(5, 76, 80, 50);
		addLayoutEntry(5, 78, 40, 70);
		addLayoutEntry(5, 78, 80, 70);
		addLayoutEntry(5, 76, 14, 25);
		addLayoutEntry(5, 78, 50, 50);
		
		addLayoutEntry(6, 96, 55, 83);
		addLayoutEntry(6, 92, 36, 86);
		addLayoutEntry(6, 94, 70, 62);
		addLayoutEntry(6, 99, 73, 70);
		addLayoutEntry(6, 97, 33, 17);
		addLayoutEntry(6, 99, 100, 77);
		addLayoutEntry(6, 98, 95, 50);
		addLayoutEntry(7, 94, 40, 77);
		addLayoutEntry(7, 94, 30, 82);
		addLayoutEntry(7, 99, 42, 92);
		addLayoutEntry(7, 96, 53, 85);
		addLayoutEntry(7, 96, 56, 90);
		addLayoutEntry(7, 97, 20, 00);
		addLayoutEntry(7, 98, 90, 05);
		addLayoutEntry(8, 94, 30, 45);
		addLayoutEntry(8, 96, 80, 49);
		addLayoutEntry(8, 98, 50, 00);
		addLayoutEntry(8, 97, 43, 04);
		addLayoutEntry(8, 99, 70, 30);
		
		addLayoutEntry(8, 92, 90, 80);
		addLayoutEntry(8, 93, 25, 70);
		addLayoutEntry(8, 95, 88, 90);
		addLayoutEntry(8, 94, 96, 96);
		addLayoutEntry(8, 95, 89, 102);
		addLayoutEntry(9, 84, 70, 80);
		addLayoutEntry(9, 82, 70, 70);
		addLayoutEntry(9, 82, 83, 80);
		addLayoutEntry(9, 91, 100, 60);
		addLayoutEntry(9, 81, 13, 15);
		addLayoutEntry(9, 81, 00, 25);
		addLayoutEntry(9, 85, 60, 20);
		addLayoutEntry(9, 85, 70, 30);
		addLayoutEntry(10, 85, 50, 50);
		addLayoutEntry(10, 84, 40, 60);
		addLayoutEntry(10, 81, 40, 60);
		addLayoutEntry(10, 81, 50, 53);
		addLayoutEntry(10, 81, 60, 46);
		addLayoutEntry(10, 82, 00, 15);
		addLayoutEntry(10, 82, 10, 85);
		addLayoutEntry(10, 85, 53, 57);
		addLayoutEntry(10, 85, 30, 00);
		addLayoutEntry(10, 86, 22, 00);
		addLayoutEntry(10, 86, 75, 11);
		addLayoutEntry(10, 84, 100, 90);
		addLayoutEntry(10, 85, 90, 100);
		addLayoutEntry(10, 91, 120, 70);
		
		addLayoutEntry(11, 88, 75, -8);
		addLayoutEntry(11, 88, 88, -5);
		addLayoutEntry(11, 81, 7, 15);
		addLayoutEntry(11, 82, 30, 80);
		addLayoutEntry(11, 82, 40, 87);
		addLayoutEntry(11, 83, 76, 07);
		addLayoutEntry(11, 83, 56, 04);
		addLayoutEntry(11, 83, 36, 01);
		addLayoutEntry(11, 83, 16, 00);
		addLayoutEntry(11, 84, 05, 60);
		addLayoutEntry(11, 85, 90, 20);
		addLayoutEntry(11, 85, 12, 70);
		addLayoutEntry(11, 91, 130, 80);
		addLayoutEntry(12, 77, 15, 8);
		addLayoutEntry(12, 76, 80, 30);
		addLayoutEntry(12, 76, 70, 86);
		addLayoutEntry(12, 78, 50, 50);
		addLayoutEntry(12, 78, 20, 70);
		addLayoutEntry(12, 72, 79, 1);
		addLayoutEntry(12, 75, 73, 7);
		addLayoutEntry(12, 75, 50, 29);
		addLayoutEntry(12, 69, 60, 20);
		addLayoutEntry(12, 69, 14, 43);
		addLayoutEntry(12, 75, 15, 6);
		addLayoutEntry(12, 69, 30, 00);
		addLayoutEntry(12, 72, 88, 43);
		addLayoutEntry(12, 72, 97, 40);
		addLayoutEntry(12, 67, 30, 00);
		addLayoutEntry(12, 67, 112, 00);
		addLayoutEntry(12, 73, 50, 29);
		addLayoutEntry(12, 73, 15, 6);
		addLayoutEntry(12, 70, 81, 2);
		addLayoutEntry(12, 74, 73, 7);
		addLayoutEntry(13, 75, 10, 3);
		addLayoutEntry(13, 72, 9, 6);
		addLayoutEntry(13, 69, 85, 3);
		addLayoutEntry(13, 69, 15, 5);
		addLayoutEntry(13, 75, 93, 3);
		addLayoutEntry(13, 75, 88, 7);
		addLayoutEntry(13, 73, 10, 3);
		addLayoutEntry(13, 71, 9, 6);
		addLayoutEntry(13, 67, 85, 3);
		addLayoutEntry(13, 68, 15, 5);
		addLayoutEntry(13, 68, 93, 3);
		addLayoutEntry(13, 73, 88, 7);
		addLayoutEntry(13, 76, 30, 30);
		addLayoutEntry(13, 76, 83, 48);
		addLayoutEntry(13, 76, 87, 55);
		addLayoutEntry(13, 76, 50, 24);
		addLayoutEntry(13, 78, 5, 90);
		addLayoutEntry(13, 78, 53, 50);
		addLayoutEntry(13, 77, 53, 58);
		addLayoutEntry(14, 77, 30, 13);
		addLayoutEntry(14, 77, 100, 50);
		addLayoutEntry(14, 78, 20, 50);
		addLayoutEntry(14, 78, 30, 60);
		addLayoutEntry(14, 76, 70, 20);
		addLayoutEntry(14, 76, 30, 81);
		addLayoutEntry(14, 75, 7, 45);
		addLayoutEntry(14, 72, 15, 46);
		addLayoutEntry(14, 69, -2, 50);
		addLayoutEntry(14, 69, 105, 42);
		addLayoutEntry(14, 72, 60, 00);
		addLayoutEntry(14, 72, 90, 03);
		addLayoutEntry(14, 69, 16, 03);
		addLayoutEntry(14, 75, 30, 10);
		addLayoutEntry(14, 75, 76, 7);
		addLayoutEntry(14, 75, 61, 13);
		addLayoutEntry(14, 75, 42, 15);
		addLayoutEntry(14, 69, 50, 20);
		addLayoutEntry(14, 71, 60, 00);
		addLayoutEntry(14, 70, 90, 03);
		addLayoutEntry(14, 68, 16, 03);
		addLayoutEntry(14, 73, 30, 10);
		addLayoutEntry(14, 74, 76, 7);
		addLayoutEntry(14, 73, 61, 13);
		addLayoutEntry(14, 73, 42, 15);
		addLayoutEntry(14, 67, 50, 20);
		addLayoutEntry(15, 53, 15, 40);
		addLayoutEntry(15, 53, 80, 50);
		addLayoutEntry(15, 62, 00, 80);
		addLayoutEntry(15, 62, 35, 80);
		addLayoutEntry(15, 62, 70, 80);
		addLayoutEntry(15, 62, 105, 80);
		addLayoutEntry(15, 56, 58, 43);
		addLayoutEntry(15, 56, -7, 43);
		addLayoutEntry(15, 65, 0, 50);
		addLayoutEntry(16, 64, 20, 0);
		addLayoutEntry(16, 64, 80, 0);
		addLayoutEntry(16, 63, -2, 10);
		addLayoutEntry(16, 63, 33, 10);
		addLayoutEntry(16, 63, 68, 10);
		addLayoutEntry(16, 63, 103, 10);
		addLayoutEntry(16, 62, 2, 90);
		addLayoutEntry(16, 62, 37, 90);
		addLayoutEntry(16, 62, 72, 90);
		addLayoutEntry(16, 62, 107, 90);
		addLayoutEntry(17, 54, 20, 60);
		addLayoutEntry(17, 53, 00, 92);
		addLayoutEntry(17, 54, 83, 40);
		addLayoutEntry(17, 60, 100, 50);
		addLayoutEntry(17, 57, 43, 38);
		addLayoutEntry(17, 57, 05, 60);
		addLayoutEntry(17, 58, 43, 48);
		addLayoutEntry(17, 58, 05, 70);
		addLayoutEntry(17, 64, 43, 23);
		addLayoutEntry(17, 64, 05, 40);
		addLayoutEntry(18, 63, -2, 10);
		addLayoutEntry(18, 63, 33, 10);
		addLayoutEntry(18, 63, 68, 10);
		addLayoutEntry(18, 63, 103, 10);
		addLayoutEntry(18, 63, 2, 90);
		addLayoutEntry(18, 62, 37, 90);
		addLayoutEntry(18, 62, 72, 90);
		addLayoutEntry(18, 62, 107, 90);
	}
	
	public static final void initLevelSpeeds() {
		// Values are stored as bytes, so each must stay within -128..127. The array needs at least
		// 63 slots.
		enemySpeeds[0] = 50 + 20;
		enemySpeeds[1] = 50;
		enemySpeeds[2] = 30;
		enemySpeeds[3] = 30 + 15;
		enemySpeeds[4] = 30 + 5;
		enemySpeeds[5] = 20;
		enemySpeeds[6] = 30;
		enemySpeeds[7] = 60;
		enemySpeeds[8] = 0;
		
		enemySpeeds[9] = 40;
		enemySpeeds[10] = 20 + 12;
		enemySpeeds[11] = 20;
		
		enemySpeeds[12] = 50 + 50;
		enemySpeeds[13] = 50 + 40;
		
		enemySpeeds[14] = 50;
		enemySpeeds[15] = 50;
		enemySpeeds[16] = 50 + 40;
		enemySpeeds[17] = 60;
		
		enemySpeeds[18] = 20;
		enemySpeeds[19] = 80;
		
		enemySpeeds[20] = 0;
		enemySpeeds[21] = 100;
		enemySpeeds[22] = 50;
		
		enemySpeeds[23] = 30;
		enemySpeeds[24] = 30;
		enemySpeeds[25] = 20;
		
		enemySpeeds[26] = 50;
		enemySpeeds[27] = 20;
		
		enemySpeeds[28] = 80;
		enemySpeeds[29] = 0;
		
		
		enemySpeeds[30] = 50 + 50;
		enemySpeeds[31] = 50;
		enemySpeeds[32] = 30;
		enemySpeeds[33] = 30;
		enemySpeeds[34] = 20;
		enemySpeeds[35] = 50;
		enemySpeeds[36] = 20;
		enemySpeeds[37] = 80;
		enemySpeeds[38] = 0;
		
		
		enemySpeeds[39] = 50 + 50;
		enemySpeeds[40] = 50;
		enemySpeeds[41] = 30;
		enemySpeeds[42] = 30;
		enemySpeeds[43] = 20;
		enemySpeeds[44] = 50;
		enemySpeeds[45] = 20;
		
		enemySpeeds[46] = 80;
		enemySpeeds[47] = 0;
		enemySpeeds[48] = 50 + 50;
		enemySpeeds[49] = 50;
		enemySpeeds[50] = 30;
		enemySpeeds[51] = 30;
		enemySpeeds[52] = 20;
		enemySpeeds[53] = 50;
		enemySpeeds[54] = 20;
		
		enemySpeeds[55] = 80;
		enemySpeeds[56] = 0;
		enemySpeeds[57] = 50 + 50;
		enemySpeeds[58] = 80;
		enemySpeeds[59] = 30;
		enemySpeeds[60] = 30;
		enemySpeeds[61] = 20;
		enemySpeeds[62] = 20;
	}
	
	public static final void initSectionHorizons() {
		// min(50, n) caps these at 50. Every n here is below that, so the value is n.
		byte fl = (byte) min(50, 45);
		
		byte bx = (byte) min(50, 37);
		
		byte vx = (byte) min(50, 37);
		byte ex = (byte) min(50, 43);
		
		byte qx = (byte) min(50, 43);
		
		// min(Integer.MAX_VALUE, n) is always n. Results over 127 would wrap when cast to byte.
		int noCap = Integer.MAX_VALUE;
		layoutHorizons[0] = fl;
		layoutHorizons[1] = fl;
		layoutHorizons[2] = fl;
		layoutHorizons[3] = fl;
		layoutHorizons[4] = fl;
		layoutHorizons[5] = fl;
		layoutHorizons[6] = fl;
		layoutHorizons[7] = fl;
		layoutHorizons[8] = fl;
		layoutHorizons[9] = fl;
		layoutHorizons[10] = fl;
		layoutHorizons[11] = fl;
		layoutHorizons[12] = bx;
		layoutHorizons[13] = vx;
		layoutHorizons[14] = bx;
		layoutHorizons[15] = vx;
		layoutHorizons[16] = bx;
		layoutHorizons[17] = vx;
		layoutHorizons[18] = (byte) min(noCap, 54);
		layoutHorizons[19] = (byte) min(noCap, 54);
		layoutHorizons[20] = (byte) min(noCap, 40);
		layoutHorizons[21] = (byte) min(noCap, 40);
		layoutHorizons[22] = (byte) min(noCap, 60);
		layoutHorizons[23] = (byte) min(noCap, 60);
		layoutHorizons[24] = (byte) min(noCap, 43);
		layoutHorizons[25] = (byte) min(noCap, 43);
		layoutHorizons[26] = (byte) min(noCap, 40);
		layoutHorizons[27] = (byte) min(noCap, 40);
		layoutHorizons[28] = (byte) min(noCap, 50);
		layoutHorizons[29] = (byte) min(noCap, 50);
		layoutHorizons[30] = (byte) min(noCap, 54);
		layoutHorizons[31] = (byte) min(noCap, 54);
		layoutHorizons[32] = (byte) min(noCap, 35);
		layoutHorizons[33] = (byte) min(noCap, 35);
		layoutHorizons[34] = (byte) min(noCap, 60);
		layoutHorizons[35] = (byte) min(noCap, 60);
		layoutHorizons[36] = (byte) min(noCap, 54);
		layoutHorizons[37] = (byte) min(noCap, 54);
		layoutHorizons[38] = (byte) min(noCap, 35);
		layoutHorizons[39] = (byte) min(noCap, 35);
		layoutHorizons[40] = (byte) min(noCap, 60);
		layoutHorizons[41] = (byte) min(noCap, 60);
		layoutHorizons[42] = (byte) min(noCap, 54);
		layoutHorizons[43] = (byte) min(noCap, 54);
		layoutHorizons[44] = (byte) min(noCap, 35);
		layoutHorizons[45] = (byte) min(noCap, 35);
		layoutHorizons[46] = (byte) min(noCap, 60);
		layoutHorizons[47] = (byte) min(noCap, 60);
		layoutHorizons[48] = (byte) min(noCap, 54);
		layoutHorizons[49] = (byte) min(noCap, 54);
		layoutHorizons[50] = (byte) min(noCap, 35);
		layoutHorizons[51] = (byte) min(noCap, 35);
		layoutHorizons[52] = (byte) min(noCap, 60);
		layoutHorizons[53] = (byte) min(noCap, 60);
		layoutHorizons[54] = (byte) min(noCap, 40);
		layoutHorizons[55] = (byte) min(noCap, 40);
		layoutHorizons[56] = (byte) min(noCap, 60);
		layoutHorizons[57] = (byte) min(noCap, 60);
		layoutHorizons[58] = (byte) min(noCap, 40);
		layoutHorizons[59] = (byte) min(noCap, 40);
		layoutHorizons[60] = (byte) min(noCap, 53);
		layoutHorizons[61] = (byte) min(noCap, 53);
		layoutHorizons[62] = ex;
		layoutHorizons[63] = qx;
		layoutHorizons[64] = ex;
		layoutHorizons[65] = qx;
		layoutHorizons[66] = ex;
		layoutHorizons[67] = qx;
	}
	
	public static final boolean isPracticeScreen() {
		// Index 73 counts as the sign-practice state for input handling.
		if (getCurrentIndex() == 73) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void paintUntitledText71() {
		paintUntitledText();
	}
	
	public static void paintSkyScreen() {
		drawSky(320, 400);
	}
	
	// Draws the current message, bouncing briefly after flashStart is set
	public static void paintPractice() {
		fillFrame(0);

		int offset=getElapsedTime()-AppTHQswfb.flashStart;
		
		// -1 means no flash is running. After 200 ticks the text rests at offset 0.
		if (AppTHQswfb.flashStart==-1 || offset>200) {
			offset=0;
		} else {
			// Maps 0..200 onto 0..180 (100 gives 90). The amplitude is half the font descent, and
			// the result is made positive so the text only moves down.
			offset=scaleSine(offset*180/200,fontLineHeight(0)>>1);
			if (offset<0)
				offset=-offset;
		}
		
		drawPadWithText(message, offset);
		drawSoftKeys(2, false);
		
		markRedraw(false);
	}

	public static final void drawPadWithText(String msg, int offset) {
		final int bouncedTop = 76 + offset;
		// The text box begins 87 plus the descent below sy and always ends at y=320. With offset 0
		// and descent 4, sh=167 and height=153.
		final int textTop = bouncedTop + 87 +
		  fontLineHeight(0);
		
		// Centres a 130-wide column on the screen.
		drawWrappedText(graphics,
		  (screenWidth >> 1) - 65,
		  textTop, 130, 320 - textTop, msg,
		  0,
		  0, 17);
		
		// The board stays at 76,76, so only the text bounces.
		drawGesturePad(graphics, getElapsedTime(), 76, 76, false);
	}
	
	public static void paintPadDone() {
		fillFrame(0);
		drawPadWithText(getName(10), 0);
	}
	
	public static void clearFrame() {
		fillFrame(0);
	}
	
	public static void drawTitleScreen() {
		fillFrame(0);
		pushClipRect(9288674242855232L);
		drawWrappedText(graphics,
		  0, 0,
		  screenWidth, screenHeight, getName(316), 2,
		  2,
		  6);
		// Undoes the state set by pushClipRect, so drawSoftKeys draws outside it.
		popState();
		drawSoftKeys(2, false);
	}
	
	public static void paintStarPicture() {
		fillFrame(0);
		
		drawStars(0);
		updateStars();
		int x = screenWidth >> 1;
		drawSprite(graphics, 14, x, 160);
		
		drawSoftKeys(2, false);
		fadeFromTiles(300, getElapsedTime());
		markRedraw(true);
	}
	
	public static void paintStarText() {
		fillFrame(0);
		drawStars(0);
		updateStars();
		LevelInfo textLayer = findLayer();
		pushClipRect(9288674242855232L);
		
		int playerX = screenWidth >> 1, playerY = textLayer.getHeight() - 160;
		drawSprite(graphics, 14, playerX, playerY);
		textLayer.paint(graphics);
		popState();
		drawSoftKeys(2, false);
		int timenow = getClockValue();
		// fadeStartTime -1 means the 4000-tick timer is idle. It starts only on stages up to 8.
		if (fadeStartTime == -1 && stage <= 8) {
			fadeStartTime = timenow;
			queueStop(4000);
		}
		
		if (fadeStartTime != -1) {
			fadeToBlack(4000, timenow - fadeStartTime);
		}
		
		// Raises action 63 while the level is incomplete, or once the timer has run 4000 ticks.
		if (!textLayer.isComplete() || (fadeStartTime != -1 && timenow - fadeStartTime >= 4000)) {
			setPendingAction(63);
		}
	}
	
	public static void resetTimeMarker() {
		stopTone();
		// Returns the timer to idle so the next play screen can restart it.
		fadeStartTime = -1;
	}
	
	public static void rewindTextLayer() {
		LevelInfo screenLayer;
		// Updates only while findLayer returns a level.
		if ((screenLayer = findLayer()) == null) {
			return;
		}
		
		screenLayer.scrollTo(0);
		return;
	}
	
	public static final int pickOtherGesture(int gestureGroup, int previousGesture) {
		byte groupStart = gestureGroupStarts[gestureGroup];
		int length;
		// The last group (index 8) runs from its start bit up to bit 32. Every other group ends
		// where the next one begins, so gestureGroupStarts must be in ascending order.
		if (gestureGroup == 9 - 1) {
			length = 32 - groupStart;
		} else {
			length = gestureGroupStarts[gestureGroup + 1] - groupStart;
		}
		// A one-value group has nothing else to pick from, so cur may be returned.
		if (length == 1) {
			return groupStart;
		}
		int val = groupStart + randomMod(length);
		if (val == previousGesture) {
			// Redraws within a group of `length` values, skipping cur. For example, min=4,
			// length=3, cur=val=5 gives 4 + (2 + r) % 3, so r=0 gives 6 and r=1 gives 4. cur comes
			// back only if randomMod(length-1) returns length-1 or more.
			val = groupStart + (1 + val - groupStart + randomMod(length - 1)) % length;
		}
		return val;
	}
	
	public static final void clearGestureInput() {
		// Zeroing lastPressTime lets the next press time differ from it, so tryDigitMove accepts
		// that press.
		lastPressTime = 0;
		clearKeySequence();
	}
	
	public static final void updateGestureInput(int inputTime) {
		// For holdFrames frames after a resume (holdInput) the keys are dropped.
		if (holdFrames > 0) {
			holdFrames--;
			AppTHQswfb.clearKeyCodes();
			AppTHQswfb.clearGameActions();
			return;
		}
		// Ends entry when the 0 key is down or 10 keys are stored. This caps the packed sequence
		// at 40 bits of the long.
		boolean signEnded = !isNumKey0() && (keySequenceLength < 10) ? false : true;
		if (signEnded) {
			if (isPracticeScreen() && practiceKey != 0) {
				AppTHQswfb.flashStart = inputTime;
				return;
			}
			AppTHQswfb.clearKeyCodes();
			AppTHQswfb.clearGameActions();
			
			matchDrawnGesture();
			return;
		}
		
		if (!tryDigitMove(inputTime)) {
			tryJoystickMove(inputTime);
		}
	}
	
	private static final boolean tryJoystickMove(int gt) {
		int padKey = -1;
		if (isActionDown(8)) {
			padKey = 5;
		} else {
			int heldDirections = getInputBits(true);
			if (heldDirections == 0) {
				if (heldDirectionMask == 0) {
					return false;
				}
				padKey = keyForDirections();
			} else {
				// Keeps the widest direction mask seen while keys are held. Holding 0x01 then
				// adding 0x02 stores 0x03. Releasing one key (0x02 is a subset of 0x03 and
				// smaller) keeps 0x03, so the diagonal survives. A disjoint mask such as 0x02
				// after 0x01 replaces the stored one.
				if ((heldDirectionMask & heldDirections) == 0 || heldDirections > heldDirectionMask) {
					heldDirectionMask = heldDirections;
				}
				// Nothing fires while a direction is held. The move is applied on release, when
				// cval drops to 0.
				return false;
			}
		}
		if (padKey != -1) {
			applyMove(padKey, gt);
			AppTHQswfb.clearKeyCodes();
			AppTHQswfb.clearGameActions();
			heldDirectionMask = 0;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Masks follow the phone keypad. 0x01=2, 0x02=6, 0x04=8 and 0x08=4, and a two-bit mask picks
	 * the corner between its keys: 0x01|0x02 gives 3 and 0x04|0x08 gives 7. Any other mask, such
	 * as 0x05, yields 5.
	 */
	private static final int keyForDirections() {
		switch (heldDirectionMask) {
			case 0x01: {
				return 2;
			}
			case 0x02: {
				return 6;
			}
			case 0x03: {
				return 3;
			}
			case 0x04: {
				return 8;
			}
			case 0x06: {
				return 9;
			}
			case 0x08: {
				return 4;
			}
			case 0x09: {
				return 1;
			}
			case 0x0c: {
				return 7;
			}
		}
		return 5;
	}
	
	private static final boolean tryDigitMove(int gt) {
		// Acts once per new press time, so a held key is not applied again.
		int pressedAt = getKeyPressTime();
		if (pressedAt != lastPressTime) {
			lastPressTime = pressedAt;
			int key = getPressedKey();
			// key codes '1'..'9'
			if (key >= 49 && key <= 57) {
				// Maps '1'..'9' to moves 1..9.
				applyMove((key - 49) + 1, gt);
				AppTHQswfb.clearKeyCodes();
				AppTHQswfb.clearGameActions();
				return true;
			}
		}
		return false;
	}
	
	public static final void setPracticeKey(int value) {
		practiceKey = (byte) (value);
		// The message text index is 325 + practiceKey, which must stay below the 339 table entries.
		message = buildText(9, getName(325 + AppTHQswfb.practiceKey), null, null, null);
	}
	
	private static final void applyMove(int movedKey, int gt) {
		// On the sign-practice screen, pressing the key equal to the current practiceKey steps it 1
		// to 8 to 3 to 0. Those presses still fall through and are added to the sequence.
		// Key 0 never matches, because keys are 1..9.
		if (isPracticeScreen()) {
			final int nKey = movedKey;
			if (AppTHQswfb.practiceKey == 1 && AppTHQswfb.practiceKey ==
			  nKey) {
				setPracticeKey(8);
				markRedraw(true);
			} else if (AppTHQswfb.practiceKey == 8 &&
			  AppTHQswfb.practiceKey == nKey) {
				setPracticeKey(0+3);
				markRedraw(true);
			} else if (AppTHQswfb.practiceKey == 0+3 &&
			  AppTHQswfb.practiceKey == nKey) {
				setPracticeKey(0);
				markRedraw(true);
			} else {
				AppTHQswfb.flashStart = gt;
				// Stores the press time negated in that key's slot, then skips adding to the
				// sequence.
				cellPressTimes[movedKey - 1] = -gt;
				return;
			}
		}
		// A key equal to the previous one is dropped, so no sequence holds two equal neighbours.
		if (keySequenceLength > 0 && movedKey == keySequence[keySequenceLength - 1]) {
			return;
		}
		// The first key of a sign clears the pad of the sign sent before it.
		if (keySequenceLength == 0) {
			app.clearPad();
		}
		// Only updateGestureInput bounds keySequenceLength, by refusing moves once 10 keys are stored.
		keySequence[keySequenceLength] = movedKey;
		++keySequenceLength;
		pushHistory(movedKey - 1, gt);
		tutorialMoveDone = true;
	}
	
	// Checks the entered key sequence against the pattern table; the lesson of stage 3 waits for one.
	public static final void matchDrawnGesture() {
		tutorialFireDone = true;
		long drawnKeys = encodeKeySequence();
		int matchedGesture = -1;
		// Scans from 35 down, so the higher index wins when several patterns match.
		for (int i = 35; i >= 0; --i) {
			boolean state = matchesPattern(gesturePatterns[i], drawnKeys);
			if (state) {
				matchedGesture = i;
				break;
			}
		}
		if (matchedGesture != -1) {
			// Indices 32..35 are folded onto results 7 and 8.
			if (matchedGesture == 32 || matchedGesture == 32 + 1) {
				matchedGesture = 7;
			} else if (matchedGesture == 32 + 2 || matchedGesture == 32 + 3) {
				matchedGesture = 8;
			}
			AppTHQswfb.lastGesture = matchedGesture;
			Unit.queueGesture(matchedGesture);
		} else {
			// Integer.MAX_VALUE marks a failed match in lastGesture.
			AppTHQswfb.lastGesture = Integer.MAX_VALUE;
			Unit.rejectGesture();
		}
		clearKeySequence();
	}
	
	/**
	 * Packs one key per 4 bits with the first key highest: keys 1,5,9 give 0x159. Keys are 1..9,
	 * so a 0 nibble only appears above the sequence.
	 */
	public static final long encodeKeySequence() {
		long packedKeys = 0;
		for (int i = 0; i < keySequenceLength; ++i) {
			packedKeys <<= 4;
			packedKeys |= (long) keySequence[i];
		}
		return packedKeys;
	}
	
	/**
	 * Patterns are ints, so they hold at most 8 keys. Each call clears the first 100 cells of
	 * segmentMarks before marking.
	 */
	public static final boolean matchesPattern(int patternKeys, long enteredKeys) {
		for (int i = 0; i < 100; ++i) {
			segmentMarks[i] = 0;
		}
		fillCellMarks(patternKeys, 1);
		fillCellMarks(enteredKeys, 2);
		for (int i = 0; i < 100; ++i) {
			final int cellMark = segmentMarks[i];
			// A cell passes only at 0 or 3. Any other value, including one marked by just one of
			// the two passes, fails the match.
			if (cellMark != 3 && cellMark != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads nibbles from the lowest, the last key entered, and stops at the first 0 nibble.
	 * markEdge gets each neighbouring pair, later key first. A single key marks nothing.
	 */
	public static final void fillCellMarks(long keyNibbles, int markFlag) {
		int last = 0;
		while (keyNibbles != 0) {
			int value = (int) (keyNibbles & 0x0fL);
			if (last != 0) {
				markEdge(last, value, markFlag);
			}
			last = value;
			keyNibbles >>= 4;
		}
	}


    public static final String[] texts = new String[339];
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
    private static int textHeight;
    private static int scrollPos;
    private static int scrollMax;
    private static int cursorPos;
    private static int cursorMax;
    private static int blinkTimer;
    private static int fadeLevel;
    private static int menuHeight;
    private static int itemHeight;
    public static long startTime;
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
    public static final int slotLimit = 19; // the stage slots of stagePlaces
    public static boolean timerRunning;
    public static boolean timerPaused;
    public static byte[] scoreBuffer;
    private static int pendingSound;
    private static int starPhase;
    public static long[] starPositions;
    public static int[] starFrames;
    public static int historyHead;
    public static int visitedCells;
    private static int animY;
    public static int storyLoadMask;
    private static boolean bonusFlag;
    public static int prevIndex;
    public static boolean levelChanged;
    private static boolean lockFlag;

    
    public final void clearPad() {
        clearPadHistory();
        playShortTone();
    }

    
    public final void clearPadUnused() {
        clearPadHistory();
        playShortTone();
    }

    
    /**
     * Cells are numbered 1..9 in a 3x3 grid. A pair that spans a full row, column or diagonal is
     * split into its two halves through the middle cell, so the flags always land on adjacent
     * pairs. Pair order does not matter.
     */
    public static final void markEdge(int a, int b, int edgeFlag) {
        if (isSameEdge(1, 3, a, b)) {
            setEdgeFlag(1, 2, edgeFlag);
            setEdgeFlag(2, 3, edgeFlag);
        } else if (isSameEdge(4, 6, a, b)) {
            setEdgeFlag(4, 5, edgeFlag);
            setEdgeFlag(5, 6, edgeFlag);
        } else if (isSameEdge(7, 9, a, b)) {
            setEdgeFlag(7, 8, edgeFlag);
            setEdgeFlag(8, 9, edgeFlag);
        } else if (isSameEdge(1, 7, a, b)) {
            setEdgeFlag(1, 4, edgeFlag);
            setEdgeFlag(4, 7, edgeFlag);
        } else if (isSameEdge(2, 8, a, b)) {
            setEdgeFlag(2, 5, edgeFlag);
            setEdgeFlag(5, 8, edgeFlag);
        } else if (isSameEdge(3, 9, a, b)) {
            setEdgeFlag(3, 6, edgeFlag);
            setEdgeFlag(6, 9, edgeFlag);
        } else if (isSameEdge(1, 9, a, b)) {
            setEdgeFlag(1, 5, edgeFlag);
            setEdgeFlag(5, 9, edgeFlag);
        } else if (isSameEdge(3, 7, a, b)) {
            setEdgeFlag(3, 5, edgeFlag);
            setEdgeFlag(5, 7, edgeFlag);
        } else {
            setEdgeFlag(a, b, edgeFlag);
        }
    }

    // Marks both directions of the 10x10 adjacency matrix.
    private static final void setEdgeFlag(int a, int b, int edgeBit) {
        // a and b must be 0..9, and segmentMarks needs at least 100 entries. The flags are ORed in,
        // so they accumulate and are never cleared here.
        segmentMarks[b + (a * 10)] |= edgeBit;
        segmentMarks[(b * 10) + a] |= edgeBit;
    }

    private static final boolean isSameEdge(int a, int b, int c, int d) {
        if ((a == c && b == d) || (a == d && b == c)) {
            return true;
        }
        return false;
    }

    private static final void clearKeySequence() {
        for (int i = 0; i < 10; i++) {
            keySequence[i] = 0;
        }
        keySequenceLength = 0;
    }

    // Each star packs x in the high word and y in the low word.
    public static final void initStars() {
        starPositions = new long[40];
        starFrames = new int[40];
        for (int i = 39; i >= 0; i--) {
            // & binds tighter than |, so only the low word is masked. Masking keeps a
            // sign-extended y from overwriting x.
            starPositions[i] = (long) randomMod(240) << 32 | randomMod(320) & 4294967295L;
            starFrames[i] = randomMod(8);
        }
    }

    public static final void updateStars() {
        int now = getClockValue();
        if (now - lastStarTime > 120) {
            int idx = randomMod(40);
            // & 7 cycles the value 0..7 back to 0. The value is used as the sprite frame in
            // drawStars.
            starFrames[idx] = (starFrames[idx] + 1) & 7;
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
            drawSpriteAt(graphics, 13, (int) (starPositions[i] >> 32), ((int) starPositions[i] + offset) % 320, starFrames[i]);
        }
    }

    public static void resetHistory() {
        // -1 marks an empty entry. cellPressTimes has 9 cells and recentCells has 10 ring slots.
        for (int i = 8; i >= 0; i--) {
            cellPressTimes[i] = -1;
        }
        for (int i = 9; i >= 0; i--) {
            recentCells[i] = -1;
        }
        historyHead = 0;
        visitedCells = 0;
    }

    public static final void pushHistory(int visitedCell, int visitTime) {
        // recentCells is a ring of the last 10 visited cells. visitedCells keeps one bit per visited
        // cell, so a must be 0..8, and cellPressTimes[a] stores b.
        recentCells[historyHead] = visitedCell;
        visitedCells |= 1 << visitedCell;
        historyHead = (historyHead + 1) % 10;
        cellPressTimes[visitedCell] = visitTime;
    }

    public static final void clearPadHistory() {
        resetHistory();
    }

    public static final void drawGesturePad(Graphics g, int now, int x, int y, boolean withQueue) {
        // padFullRedraw overrides padMoveOnly for this call. Both flags are cleared at the end, so
        // either one lasts a single frame.
        if (padFullRedraw) {
            padMoveOnly = false;
        }
        g.translate(x, y);
        if (!padMoveOnly) {
            int flash = 0;
            if (Unit.missTime != -1) {
                // The hit flash lasts 100 time units. After that, missTime is reset to -1 so the
                // check stops.
                if (now - Unit.missTime < 100) {
                    flash = 1;
                } else {
                    Unit.missTime = -1;
                }
            }
            if (flash != 0) {
                drawInsetFrame(g, 87, 87, 0, 9900088);
                drawInsetFrame(g, 87, 87, 1, 10952776);
                drawInsetFrame(g, 87, 87, 2, 10952776);
            } else {
                drawInsetFrame(g, 87, 87, 0, 132920);
                drawInsetFrame(g, 87, 87, 1, 1251911);
                drawInsetFrame(g, 87, 87, 2, 2304601);
            }
            drawSpriteAt(g, 48, 43, 3, 0);
            drawSpriteAt(g, 49, 43, 84, 0);
            drawPressTrails(g, now);
            for (int c = 2; c >= 0; c--) {
                for (int r = 2; r >= 0; r--) {
                    // Cells whose bit is clear in visitedCells, meaning not yet visited, get the unlit
                    // mark.
                    if ((visitedCells & 1 << ((r * 3) + c)) == 0) {
                        drawCellMark(g, 23 + (c * 20), 23 + (r * 20), false);
                    }
                }
            }
        }
        drawHistory(g);
        if (!padMoveOnly) {
            drawSpriteAt(g, 47, 0, 0, 0);
            drawSpriteAt(g, 47, 43, 0, 1);
            drawSpriteAt(g, 47, 43, 43, 2);
            drawSpriteAt(g, 47, 0, 43, 3);
            if (Unit.queuedGestures > 0) {
                int sel = Unit.startedGestures;
                int total = Unit.queuedGestures;
                // Progress is on a 0..512 scale, the same scale drawProgressArc uses. Example: sel
                // 2 of 4 gives stepA 256, stepB 128 and delta 128, so lim = 300*128*2/512 = 150.
                // At off 75, pos = 128 + 64 = 192.
                int stepA = (sel << 9) / total;
                int stepB = (max(0, sel - 1) << 9) / total;
                int delta = stepA - stepB;
                int lim = max(1, (300 * delta) << 1 >> 9);
                int off = now - Unit.gestureStartTime;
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
        if (withQueue && !padMoveOnly) {
            drawGestureQueue(g);
        }
        padFullRedraw = false;
        padMoveOnly = false;
    }

    public static final void drawPressTrails(Graphics g, int now) {
        for (int c = 2; c >= 0; c--) {
            for (int r = 2; r >= 0; r--) {
                int bucket = cellPressTimes[(r * 3) + c];
                int abs = bucket;
                // cellPressTimes holds a time stamp, or -1 for empty. The sign is dropped before the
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

    private static void drawCellMark(Graphics g, int x, int y, boolean litMark) {
        drawSpriteAt(g, 50, x, y, litMark ? 1 : 0);
    }

    private static void drawInsetFrame(Graphics g, int w, int h, int frameDepth, int color) {
        g.setColor(color);
        // Frame i is inset by 14 pixels per level, and the inner frames get randomMod(2) jitter.
        // Example: w 87 and i 1 give width 87 - 28 - 1 = 58.
        int inset = (frameDepth * 14) + (frameDepth != 0 ? randomMod(2) : 0);
        drawFrame(g, inset, inset, w - (inset << 1) - 1, h - (inset << 1) - 1);
    }

    public static final void drawHistory(Graphics g) {
        // While padMoveOnly is set, only the latest move is drawn, and it is drawn without jitter.
        if (padMoveOnly) {
            // Adding 10 before % 10 keeps the ring index non-negative when the head is 0.
            int head = (10 + historyHead - 1) % 10;
            int prev = (10 + head - 1) % 10;
            drawStroke(g, recentCells[head], recentCells[prev], 1, false);
            return;
        }
        int drawn = 0;
        int cur = (10 + historyHead - 1) % 10;
        int prevPos = (10 + cur - 1) % 10;
        int cell = recentCells[cur];
        int prevCell = recentCells[prevPos];
        // This walks back from the newest entry and stops at the first empty (-1) slot or after 9
        // steps. The newest segment gets the wider jitter (2).
        for (int step = 0; cell != -1 && step < 9; step++) {
            drawStroke(g, cell, prevCell, step == 0 ? 2 : 1, true);
            cell = recentCells[prevPos];
            prevCell = recentCells[(10 + prevPos - 1) % 10];
            prevPos = (10 + prevPos - 1) % 10;
        }
    }

    /**
     * Each of the four drawStrokeStep passes moves animX/animY 20% of the way toward cell1, plus
     * jitter, starting from cell2. The segments chain into one jagged path, and the lines after
     * the loop close the gap from the last point to cell1. Example without jitter, size 1, x from
     * 23 toward 63: -1 + (23*80 + 63*20)/100 = 30.
     */
    public static final void drawStroke(Graphics g, int cell1, int cell2, int jitterSize, boolean randomJitter) {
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
                drawStrokeStep(g, animX, animY, x1, y1, sameRow, jitterSize, randomJitter);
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
        saveClipB(g);
        int a = angle & 127;
        // This is the clip length inside the current quarter, which spans half the width. Example:
        // w 87, angle 192 gives a = 64 and len = 64*43/128 = 21.
        int len = (a * (w >> 1)) >> 7;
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
        restoreClipB(g);
    }

    /**
     * The new point is 80% of (x1,y1) plus 20% of (x2,y2), shifted by randomMod(2*size) - size
     * when useRand is set, or by a fixed size/2 - size otherwise (size 2 gives -1). When vertical
     * is set, the shadow lines are offset by ±1 in y; otherwise by ±1 in x.
     */
    private static final void drawStrokeStep(Graphics g, int x1, int y1, int x2, int y2, boolean vertical, int size, boolean useRand) {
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

    public static final void drawGestureIcon(Graphics g, int x, int y, int gestureIndex, boolean lit, boolean big) {
        int col;
        int edge = scaleRgb(col = lit ? 16721664 : gestureColor(gestureIndex), 3, 6);
        if (big) {
            col = scaleRgb(edge, 30, 4);
            edge = scaleRgb(edge, 12, 4);
        }
        // The edge colour is drawn at the four 1-pixel neighbours first, and the centre colour
        // last so it stays on top.
        drawSegments(g, x, y - 1, gestureIndex, edge);
        drawSegments(g, x + 1, y, gestureIndex, edge);
        drawSegments(g, x - 1, y, gestureIndex, edge);
        drawSegments(g, x, y + 1, gestureIndex, edge);
        drawSegments(g, x, y, gestureIndex, col);
    }

    public static final void drawSegments(Graphics g, int x, int y, int index, int color) {
        g.setColor(color);
        int bits = gesturePatterns[index];
        int prev = -1;
        // Each nibble of gesturePatterns[index] is a slot 1..9, read from the low end, and consecutive
        // slots are joined by lines. Entries must be non-negative, because >> keeps the sign bit
        // and a negative value would never reach zero.
        while (bits != 0) {
            int cur = bits & 15;
            if (prev != -1) {
                drawLine(g, x + (colOfSlot(cur) * patternIconStep), y + (rowOfSlot(cur) * patternIconStep), x + (colOfSlot(prev) * patternIconStep), y + (rowOfSlot(prev) * patternIconStep));
            }
            prev = cur;
            bits >>= 4;
        }
    }

    public static final int gestureColor(int gestureId) {
        if (gestureId < gestureGroupStarts[3]) {
            return 11197951;
        }
        if (gestureId < gestureGroupStarts[8]) {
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

    
    public static void requestStoryLoad() {
        sendRequest(1 | storyLoadMask | 0x80, 128);
    }

    
    public static void prepareScreenStory() {
        setStage(getCurrentIndex());
        buildStoryLoadMask(stage + 1);
    }

    
    public static void preparePrevScreenStory() {
        setStage(prevIndex);
        buildStoryLoadMask(prevIndex + 1);
    }

    
    public static boolean isReady() {
        if (bonusFlagSet() && isArmorActive()) {
            return true;
        }
        return false;
    }

    
    public static String getStoryText40() {
        return getStoryLine();
    }

    
    public static String getStoryText43() {
        return getStoryLine();
    }

    
    public static String getStoryText45() {
        return getStoryLine();
    }

    
    public static void paintStoryPage40() {
        paintStoryPage();
    }

    
    public static void paintStoryPage45() {
        paintStoryPage();
    }

    
    public static void paintStoryPage43() {
        paintStoryPage();
    }

    
    public static void paintBlackScreen() {
        fillFrame(0);
    }

    
    public static final void paintStoryPage() {
        Graphics bufferGraphics = ensureBackBuffer();
        if (isTransitioning()) {
            AppTHQswfb.graphics.setColor(0);
            boolean overlay = isOverlayActive();
            // Without the overlay, the bottom 18 rows are left uncleared.
            fillBox(AppTHQswfb.graphics, 0, 0, 240, 320 - (overlay ? 0 : 18));
        }
        advanceScroll(2);
        int pictureId = storyField(levelIndex, 3);
        int sectionId = storyField(levelIndex, 4);
        if (anim != lastAnim || pictureId != drawnPicture || sectionId != bonus) {
            drawnPicture = pictureId;
            drawBackdrop(bufferGraphics, sectionId, -1, false, true);
            int idx = 20 + pictureId;
            int anchor = outfitBoxHeight(idx);
            // Outfits anchored below row 154 are shifted by the overflow plus 5. Example: anchor
            // 170 gives off 21 and y 21 + 114 = 135.
            int off = anchor > 154 ? anchor - 154 + 5 : 0;
            bufferGraphics.translate(0, 40);
            drawSprite(bufferGraphics, idx, storyPictureX(pictureId), off + 154 - 40);
            bufferGraphics.translate(0, -40);
        }
        Graphics screen = AppTHQswfb.graphics;
        Image back = AppTHQswfb.backImage;
        saveClipA(screen);
        // Only the 154-row band starting at y 40 is copied from the back image.
        screen.setClip(0, 40, 240, 154);
        screen.drawImage(back, 0, 40, Graphics.TOP | Graphics.LEFT);
        restoreClipA(screen);
        drawTextLayer(3097126701236296L, 32933813521219589L, 32933431269130245L, 0, 0, false);
        if (levelFadeIn) {
            drawSoftKeyBar();
            fadeFromTiles(300, getElapsedTime());
            markRedraw(true);
        } else {
            if (!isTransitioning()) {
                return;
            }
            drawSoftKeyBar();
        }
    }

    
    public static final int storyPictureX(int i) {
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

    
    public static final String getStoryLine() {
        return getName(161 + levelIndex);
    }

    
    public static boolean storyGoesOn() {
        // 141 is the last level index.
        if (levelIndex == 141) {
            return false;
        }
        boolean ok = storyField(levelIndex + 1, 0) == 0;
        return ok;
    }

    
    public final boolean isStoryEnd() {
        LevelInfo info;
        if ((info = findLayer()).isActive() && !isLocked() && !storyGoesOn()) {
            return true;
        }
        return false;
    }

    
    public static void nextStoryLine() {
        markRedraw(true);
        levelFadeIn = false;
        levelIndex++;
    }

    
    public static boolean isStoryKindZero() {
        int val = storyField(levelIndex, 2);
        if (val == 0) {
            return true;
        }
        return false;
    }

    
    public static boolean hasScreenStoryKind2() {
        if (bonusFlagClear()) {
            return false;
        }
        int idx = getCurrentIndex();
        int found = findStoryRow(idx + 1, 2);
        if (found != -1) {
            return true;
        }
        return false;
    }

    
    public static boolean hasPrevScreenStoryKind3() {
        int prev = prevIndex;
        int found = findStoryRow(prev + 1, 3);
        if (found != -1) {
            return true;
        }
        return false;
    }

    
    public static void fadeInNextStoryLine() {
        levelFadeIn = true;
        levelIndex++;
    }

    
    public final void openScreenStory() {
        openStoryRow(getCurrentIndex(), (byte) -1);
    }

    
    public final void openScreenStoryKind2() {
        openStoryRow(getCurrentIndex(), (byte) 2);
    }

    
    public final void openPrevScreenStoryKind3() {
        openStoryRow(prevIndex, (byte) 3);
    }

    private static void openStoryRow(int screenId, byte kind) {
        levelFadeIn = true;
        // levelIndex becomes -1 when findStoryRow finds no match.
        levelIndex = findStoryRow(screenId + 1, kind);
        playTone();
    }

    public static final int findStoryRow(int ownerScreen, int wantedKind) {
        for (int idx = 0; idx < 142; idx++) {
            // Returns the first active level whose field 1 equals target. A need of -1 accepts any
            // field 2, and -1 is returned when nothing matches.
            if (storyField(idx, 0) == 1 && storyField(idx, 1) == ownerScreen && (wantedKind == -1 || storyField(idx, 2) == wantedKind)) {
                return idx;
            }
        }
        return -1;
    }

    public static final void buildStoryLoadMask(int target) {
        int mask = 0;
        for (int idx = 0; idx < 142; idx++) {
            int kind;
            if ((kind = storyField(idx, 1)) == target) {
                int rowSection = storyField(idx, 4);
                byte loadGroup;
                // Sets bit 11 + tier for each level whose field 1 matches target. hasPlayer keeps
                // the last matching slot of tier 1 or 3, and is left unchanged if there is none.
                mask |= 2048 << (loadGroup = layoutKinds[rowSection]) - 0;
                if (loadGroup == 1 || loadGroup == 3) {
                    hasPlayer = rowSection;
                }
            }
        }
        storyLoadMask = mask;
    }

    public static final int storyField(int index, int column) {
        // Rows 0..106 come from table 8 and rows 107..141 from table 9, giving 142 levels in all.
        if (index < 107) {
            return getDbValue(8, index, column);
        }
        return getDbValue(9, index - 107, column);
    }

    
    public static final boolean bonusFlagSet() {
        return bonusFlag;
    }

    
    public static final boolean bonusFlagClear() {
        if (!bonusFlag) {
            return true;
        }
        return false;
    }

    
    public static void setBonusFlag() {
        bonusFlag = true;
    }

    
    public static void clearBonusFlag() {
        bonusFlag = false;
    }

    
    public static String getMedalLimitsText() {
        String s = getName(317 + difficulty);
        Object extra1 = null;
        Object extra2 = null;
        Object extra3 = null;
        int v1, v2, v3;
        if (bonusFlagClear()) {
            int cur = AppTHQswfb.stage;
            // Outside bonus, the thresholds come from the current level's stageMedalLimits row. Otherwise
            // the shared bonusTable is used.
            v1 = stageMedalLimits[(cur * 3) + 0] * 1000;
            v2 = stageMedalLimits[(cur * 3) + 1] * 1000;
            v3 = stageMedalLimits[(cur * 3) + 2] * 1000;
        } else {
            v1 = bonusTable[0] * 1000;
            v2 = bonusTable[1] * 1000;
            v3 = bonusTable[2] * 1000;
        }
        return buildText(75, s, intToString(v1), intToString(v2), intToString(v3));
    }

    public static final byte tierOf(int medalStage, int value) {
        // Returns the highest tier, 2 down to 0, whose threshold times 1000 the value reaches, or
        // -1 if it reaches none. Callers add this to a text base, so -1 selects the entry just
        // before it.
        for (byte tier = 2; tier >= 0; tier--) {
            if (value >= stageMedalLimits[(medalStage * 3) + tier] * 1000) {
                return tier;
            }
        }
        return -1;
    }

    public static final int readBestScores(byte[] bytes, int pos) {
        // Reads 19 ints of 4 bytes each, 76 bytes, from index 18 down to 0. storeInt in writeBestScores
        // uses the same order, so the two stay compatible.
        for (int idx = 18; idx >= 0; idx--) {
            stageBestScores[idx] = loadInt(bytes, pos);
            pos += 4;
        }
        return pos;
    }

    public static final int writeBestScores(byte[] bytes, int pos) {
        for (int idx = 18; idx >= 0; idx--) {
            pos = storeInt(bytes, pos, stageBestScores[idx]);
        }
        return pos;
    }

    public static final void clearBestScores() {
        for (int idx = 18; idx >= 0; idx--) {
            stageBestScores[idx] = 0;
        }
    }

    
    public static boolean isChosenStageLocked() {
        if (chapterStageAt(chapterStageIndex) > lastUnlockedStage) {
            return true;
        }
        return false;
    }

    
    public static void selectFirstChapterStage() {
        chapterStageIndex = 0;
    }

    
    public static int getChapterCount() {
        return 5;
    }

    
    public static int countChapterStages() {
        byte start = chapterStarts[selectedChapter];
        int end;
        // Group 4 is the last one and ends at index 18. Every other group ends one before the next
        // group's start.
        if (selectedChapter == 4) {
            end = 18;
        } else {
            end = chapterStarts[selectedChapter + 1] - 1;
        }
        byte last = resolveSlot(end, false);
        int count = 0;
        for (int idx = last; idx >= start; idx--) {
            if (stagePlaces[idx] != -1) {
                count++;
            }
        }
        return count;
    }

    
    public static String getChapterName(int index) {
        return getName(320 + index);
    }

    
    public static String getChapterStageNumber(int slot) {
        return formatStageLabel(stagePlaces[chapterStageAt(slot)] + 1);
    }

    public static final byte chapterStageAt(int slot) {
        byte idx = chapterStarts[selectedChapter];
        // Slot 0 returns the group start itself. Each later slot skips -1 entries. slot must not
        // exceed the group's valid entries, because the loop has no bound of its own.
        while (slot > 0) {
            idx++;
            if (stagePlaces[idx] != -1) {
                slot--;
            }
        }
        return idx;
    }

    
    public static void paintHighScoreChapters() {
        drawDialog(1, getName(37), null);
    }

    
    public static void paintHighScoreStage() {
        drawDialog(2, getName(320 + selectedChapter), getName(37));
        byte chosenStage;
        // A slot past lastUnlockedStage shows the notice and draws no option row.
        if ((chosenStage = chapterStageAt(chapterStageIndex)) > lastUnlockedStage) {
            drawNotPlayedRow(3);
            return;
        }
        byte tier = tierOf(chosenStage, stageBestScores[chosenStage]);
        drawOption(3, stageBestScores[chosenStage], tier, getName(314));
    }

    public static final void drawNotPlayedRow(int row) {
        if (isReadyToShow()) {
            drawLabelRow(row, 0, getName(315));
        }
    }

    
    public static void showEnemyReport() {
        showMessage(-1, getName(80), true, true, false);
    }

    
    public static void paintProgressSaving() {
        paintWaitScreen(soundOn2 ? getName(1) : getName(2));
    }

    
    public static void showSoundQuestion() {
        showMessage(-1, getName(84), true, false, false);
    }

    
    public static void showStageMedal() {
        showMessage(17 + tierOf(stage, score), getName(112), true, false, false);
    }

    
    public static String getRankNote() {
        // A score that equals the stored best (a new best) picks text 311 with the score alone;
        // text 70 is the medal name below bronze. Otherwise text 69 also shows the best.
        int newBest = score != 0 && stageBestScores[stage] == score ? 1 : 0;
        String bestText = null;
        if (newBest == 0) {
            bestText = intToString(stageBestScores[stage]);
        }
        return buildText(newBest != 0 ? 311 : 69, intToString(score), bestText, null, null);
    }

    
    public static String getRankName() {
        return getName(71 + tierOf(stage, score));
    }

    public static final byte bonusTierOf(int value) {
        for (byte tier = 2; tier >= 0; tier--) {
            if (value >= bonusTable[tier] * 1000) {
                return tier;
            }
        }
        return -1;
    }

    /**
     * Runs once the splash pictures are loaded, still under lock in startGame: reads the tables
     * of /db, enters the first screen and starts the frame loop (job 1).
     */
    public static final void loadTablesAndStart() {
        loadDatabase();
        initScreenMasks();
        startLoopThread();
    }

    // Step actions 6 and 7: the selection moves through the screen's items and wraps around.
    public static final void selectNext() {
        selectEntry((getSelectedEntry()+1)%getEntryCount());
    }

    public static final void selectPrevious() {
        selectEntry((getSelectedEntry()+getEntryCount()-1)%getEntryCount());
    }

    // Step actions 29 and 30: the option value steps without wrapping.
    public static final void nextOption() {
        selectEntry(min(getSelectedEntry()+1, getEntryCount()-1));
    }

    public static final void previousOption() {
        selectEntry(max(getSelectedEntry()-1, 0));
    }

    // The text layer of the screen moves by dy pixels, kept between its top and its last page.
    private static final void scrollText(int dy) {
        LevelInfo layer=activeHandler;
        if (layer!=null) {
            layer.offset=max(0, min(layer.offset+dy, layer.textHeight-layer.boxHeight()));
            markRedraw(false);
        }
    }

    public static final void scrollUp() {
        if (activeHandler!=null)
            scrollText(-fontLineHeight(activeHandler.font));
    }

    public static final void scrollDown() {
        if (activeHandler!=null)
            scrollText(fontLineHeight(activeHandler.font));
    }

    public final void nextPage() {
        if (activeHandler!=null)
            scrollText(activeHandler.boxHeight());
    }

    public final void previousPage() {
        if (activeHandler!=null)
            scrollText(-activeHandler.boxHeight());
    }

    // Keeps the score as the level's best when it beats the stored one; a bonus round's as the
    // best bonus figures (the play menu's Bonus row, the summary's Best).
    public static final void submitScore() {
        if (isBonusMode()) {
            maxScore=max(maxScore, score);
            bestBonus=max(bestBonus, score);
        } else if (score>stageBestScores[stage])
            stageBestScores[stage]=score;
    }

    public static final boolean isNewBest() {
        return score!=0&&stageBestScores[stage]==score;
    }

    public static final void enableVibration() {
        vibrationOn=true;
    }

    public static final void disableVibration() {
        vibrationOn=false;
    }

    public static final void cycleDifficulty() {
        difficulty=(difficulty+1)%difficultyFlags.length;
    }

    // The volume has the six levels 0 to 5 of the bar in updateVolumeInput.
    public static final void increaseVolume() {
        setVolume(min(getVolume()+1, 5));
        markRedraw(false);
    }

    public static final void decreaseVolume() {
        setVolume(max(getVolume()-1, 0));
        markRedraw(false);
    }

    // Steps 39 and 40 on the records' stage list (67): the ranking pages through the stages of
    // its chapter (chapterStageIndex) and on into the next or previous chapter (selectedChapter).
    public static final void nextHighScoreStage() {
        if (++chapterStageIndex>=countChapterStages()) {
            selectedChapter=(selectedChapter+1)%getChapterCount();
            chapterStageIndex=0;
        }
        refreshState();
    }

    public static final void previousHighScoreStage() {
        if (--chapterStageIndex<0) {
            selectedChapter=(selectedChapter+getChapterCount()-1)%getChapterCount();
            chapterStageIndex=countChapterStages()-1;
        }
        refreshState();
    }

    // startLevel has set the stage's own first step (1, 20 or 30, none past stage 3).
    public static final void startTutorial() {
        tutorialStepTime=0;
    }

    public static final void skipTutorial() {
        tutorialStep=0;
        clearHint();
    }

    // As when a level starts without tutorial, the objective is enabled.
    public static final void finishTutorial() {
        skipTutorial();
        Unit.startObjective(effectiveLevel());
    }

    // Condition 3: progress was saved beyond the first level, so Continue is offered.
    public static final boolean hasSaveData() {
        return lastUnlockedStage>0;
    }

    // Condition 6: the level after the current stage is open.
    public static final boolean isNextStageOpen() {
        return stage<lastUnlockedStage;
    }

    // Condition 10: a level follows the current stage.
    public static final boolean hasMoreLevels() {
        return stage+1<stageBestScores.length;
    }


    // Screen 20, the stage: its static scene is drawn again on the first paint of the screen (on
    // the blank back buffer, which the menus shown meanwhile have drawn on), then renderScreen
    // draws the actors, the gesture pad and the HUD live over it every frame, and the hint of the
    // moment (hintId) in a box at the bottom.
    public static void paintPlayScreen() {
        if (isTransitioning()) {
            Graphics back = ensureBackBuffer();
            back.setColor(0xFFFFFF);
            fillBox(back, 0, 0, 240, 320);
            markSceneRedraw();
        }
        setAnim(0);
        // The HUD shows the score (drawScore) as text, made again when it changed.
        if (redrawScore) {
            scoreText = intToString(score);
            redrawScore = false;
        }
        renderScreen(false, true, true, true);
        if (showStats) {
            // Code 21811: the stats message (text 80) over the play, with screen 80's enemy
            // figures (getStatsLine), the enemies beaten and the champion's shots.
            drawWrappedText(graphics, 4, 100, 232, 150, getName(80) + "|" + getStatsLine() + "|" + buildText(107, intToString(statKills), intToString(statShots), null, null), 0, 0, 17);
        }
        if (hintId != -1) {
            graphics.setColor(0);
            fillBox(graphics, 0, 250, 240, 50);
            drawWrappedText(graphics, 4, 252, 232, 46, getName(hintId), 0, 0, 17);
        }
    }

    // The play screen has no soft-key bar of its own (isOverlayActive): the right key's label
    // (Pause) is drawn over the scene's bottom corner.
    public static final void paintPauseLabel(Graphics g) {
        drawString(0, g, getSecondaryLabel(), 238, 318, 40);
    }

    // Step 20, after a won stage or a bonus round: its score joins the game's total (the summary's
    // "this stage" is what the total gained since stageStartTotal), and after a won stage the next one
    // opens (lastUnlockedStage, kept by the progress save) and becomes the one New game and Continue
    // start (useSelectedStage).
    public static final void unlockLevel() {
        setBaseTotal(totalScore);
        totalScore += score;
        if (hasMoreLevels() && isObjectiveMode()) {
            Unit.unlockStage(stage + 1);
            selectedStage = stage + 1;
        }
    }

    // The vibration option (enableVibration/disableVibration): an enemy's strike on the player
    // shakes the phone while it is on.
    public static final void vibrate() {
        if (vibrationOn)
            display.vibrate(200);
    }

    // The notice of a records slot not yet reached (drawNotPlayedRow, text 315) is drawn once its text
    // is loaded (strings are loaded by group, table 5). layerHasMoreText, a test of the active text
    // layer, never holds on the records list, which has no layer.
    public static final boolean isReadyToShow() {
        return getName(315) != null;
    }

    // Screens 59 and 62 choose among the texts 60 to 67 (getChosenHelpText shows the chosen one).
    public static final int getHelpTopicCount() {
        return 8;
    }

    // A list row shows the page's first line, its heading, without the heading tag.
    public static final String getHelpTopicName(int index) {
        String page = getName(60 + index);
        int end = page.indexOf('|');
        return page.substring(page.startsWith("{") ? page.indexOf('}') + 1 : 0, end < 0 ? page.length() : end);
    }

    // After a slot value changed: the list is drawn again and the tiles that depend on it are
    // checked again.
    public static final void refreshState() {
        markRedraw(false);
        refreshAfterChange();
    }

    // Stage numbers as shown: stagePlaces holds each stage's place, -1 for a stage without one.
    public static final int toDisplayIndex(int stage) {
        return stagePlaces[stage] + 1;
    }

    // The scrolling backdrop (scrollOffset: scrollPhase, drawSpeckles) moves on by speed pixels
    // with each painted frame.
    public static final void advanceScroll(int speed) {
        scrollOffset += speed;
    }

    /**
     * Paints the background, the back buffer (dimmed once by drawMenuBackground), again over the layers
     * whose flags are set: the whole view, the title band and the menu panel. The soft-key bar is
     * never covered: the painters that call this every frame draw the bar only on their first
     * paint (drawSoftKeyBar under isTransitioning).
     */
    public static final void restoreBackground(boolean all, boolean title, boolean panel, boolean bar) {
        if (all) {
            drawMenuBackground();
            copyBack(0, 302);
        }
        if (title) copyBack(130, 64);
        if (panel) copyBack(194, 108);
    }

    private static void copyBack(int y, int h) {
        ensureBackBuffer();
        pushClip(0, y, 240, h);
        drawBack();
        popState();
    }

    // Draws the back buffer at its screen place, whatever frame is pushed.
    private static void drawBack() {
        graphics.drawImage(backImage, -graphics.getTranslateX(), -graphics.getTranslateY(), 20);
    }

    // A grey outline round the view above the soft-key bar.
    public static final void drawViewBorder() {
        graphics.setColor(13421772);
        drawFrame(graphics, 0, 0, 239, 301);
    }

    /**
     * The soft-key bar, the bottom 18 rows, in black with the left (mask bit 1) and right (bit 2)
     * labels; keep leaves what is under the labels. Screens without the bar (isOverlayActive)
     * draw nothing.
     */
    public static final void drawSoftKeys(int mask, boolean keep) {
        if (isOverlayActive()) return;
        if (!keep) {
            graphics.setColor(0);
            fillBox(graphics, 0, 302, 240, 18);
        }
        pushClip(2, 302, 236, 16);
        if ((mask & 1) != 0) drawText(0, getPrimaryLabel(), 36);
        if ((mask & 2) != 0) drawText(0, getSecondaryLabel(), 40);
        popState();
    }

    public static final void drawSoftKeyBar() {
        drawSoftKeys(3, false);
    }

    public static final void drawBlankSoftKeyBar() {
        drawSoftKeys(0, false);
    }

    // One 21-pixel row at y: text centred in font 0, or in font 1 on a 0x444444 bar when selected.
    private static void drawRow(String text, int y, boolean selected) {
        if (selected) {
            graphics.setColor(4473924);
            fillBox(graphics, 0, y, 240, 21);
        }
        if (text != null) drawString(selected ? 1 : 0, text, 120, y + 3, 17);
    }

    /**
     * A list of count entries (getEntryName) in rows of 21 pixels: above rows of text (line1, then
     * line2) over the entries, below rows under them, the last ending on the soft-key bar (y 302).
     * The six rows from y 176 (under the title text) hold them: when the entries need more, those
     * that fit show, from first on, moved so that the selected one shows. With clear the rows are
     * filled black first.
     */
    public static final void drawChoiceList(int below, int above, String line1, String line2, int count, int first, int selected, boolean clear) {
        int rows = min(count, 6 - above - below);
        first = max(0, max(min(first, selected), selected - rows + 1));
        int y = 302 - (above + rows + below) * 21;
        if (clear) {
            graphics.setColor(0);
            fillBox(graphics, 0, y, 240, (above + rows + below) * 21);
        }
        for (int k = 0; k < above + below; k++) {
            drawRow(k == 0 ? line1 : line2, y + (k < above ? k : k + rows) * 21, false);
        }
        for (int i = 0; i < rows; i++) {
            drawRow(getEntryName(first + i), y + (above + i) * 21, first + i == selected);
        }
    }

    // The list of the screen's own entries and selection.
    public static final void drawChoiceMenu(int below, int above, String line1, String line2, boolean clear) {
        drawChoiceList(below, above, line1, line2, getEntryCount(), 0, getSelectedEntry(), clear);
    }

    // The menu panel: black from top down to the soft-key bar, under a grey line.
    public static final void drawMenuPanel(int top) {
        graphics.setColor(0);
        fillBox(graphics, 0, top, 240, 302 - top);
        graphics.setColor(13421772);
        drawHLine(graphics, 0, top, 239);
    }

    /**
     * A dialog from y 200 in rows of 21 pixels: lines rows of text (line1, line2), then the
     * screen's selected entry, when it has entries; drawOption fills the rows after it. The
     * background and the soft keys are drawn on the first paint.
     */
    public static final void drawDialog(int lines, String line1, String line2) {
        if (isTransitioning()) {
            restoreBackground(true, false, false, false);
            drawSoftKeyBar();
        }
        graphics.setColor(0);
        fillBox(graphics, 0, 200, 240, 102);
        if (lines > 0) drawRow(line1, 200, false);
        if (lines > 1) drawRow(line2, 221, false);
        if (getEntryCount() > 0) drawRow(getEntryName(getSelectedEntry()), 200 + lines * 21, true);
    }

    // A dialog row: label and value, and the medal of tier (sprites 17 to 19) unless tier is -1.
    public static final void drawOption(int row, int value, int tier, String label) {
        drawRow(label + " " + value, 200 + row * 21, false);
        if (tier >= 0) drawSprite(graphics, 17 + tier, 220, 210 + row * 21);
    }

    // A title over the text box of paintTextScreen, in the band from y 30 to 90.
    public static final void drawTextTitle(String text) {
        pushClip(0, 30, 240, 60);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 3);
        popState();
    }

    /**
     * A text screen: title (when given) over the text layer in its 174x165 box at (33, 100),
     * with its marks. The background and the soft keys are drawn on the first paint.
     */
    public static final void paintTextScreen(String title) {
        if (isTransitioning()) {
            restoreBackground(true, true, true, true);
            if (title != null) drawTextTitle(title);
            drawSoftKeyBar();
        }
        drawTextLayer(9289103739584677L, 32933731916840965L, 32932963117694981L, 0, 0, true);
    }

    // The help pages are text screens without a title.
    public static final void paintUntitledText() {
        paintTextScreen(null);
    }

    /**
     * The wait screen of the loads: text over a bar filled as loadProgress[1] of the loadProgress[0]
     * steps are done, drawn again each frame while it shows.
     */
    public static final void paintWaitScreen(String text) {
        fillFrame(0);
        if (text != null) drawTitle(text, 0);
        int total = max(loadProgress[0], 1);
        graphics.setColor(9336864);
        fillBox(graphics, 40, 210, 160, 8);
        graphics.setColor(16767033);
        fillBox(graphics, 40, 210, min(loadProgress[1], total) * 160 / total, 8);
        markRedraw(false);
    }

    // A picture screen: the background fades in over duration, with text in the title band.
    public static final void paintPictureScreen(String text, int duration) {
        restoreBackground(true, true, true, true);
        if (!fadeTilesFromDark(duration, getElapsedTime())) markRedraw(true);
        if (text != null) drawTitle(text, 0);
        drawSoftKeyBar();
    }

    // A plain message: text centred on black, with the soft keys.
    public static final void paintPlainMessage(String text) {
        fillFrame(0);
        drawWrappedText(graphics, 10, 0, 220, 302, text, 0, 0, 3);
        drawSoftKeyBar();
    }

    // Loader task 16 of a stage load: settings changed since they were saved are written.
    public static final void saveChangedSettings() {
        if (settingsChanged()) saveRecord("swfbgd");
    }

    // The art the menus need: mask bits 0 and 1.
    public static final int menuLoadGroups() {
        return 3;
    }

    // Before the next load after a finished one: the loader's request to prepare again
    // (requestReload) is dropped and the phone gets a second to settle.
    public static final void setBusy(boolean flag) {
        reloadRequested = flag;
    }

    public static final void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    // Screen 23, the leave-game dialog, shows the tip of tipIndex under its question.
    public static final String getTipText() {
        return getName(305 + tipIndex);
    }


    // Under the gesture pad of the play screen (drawn at 78,7): the queued gestures, the one
    // acting now lit.
    public static final void drawGestureQueue(Graphics g) {
        int x = 120 - (Unit.queuedGestures - 1) * 7;
        for (int i = Unit.queuedGestures - 1; i >= 0; i--) {
            drawGestureIcon(g, x + i * 14, 104, Unit.gestureQueue[i], i == Unit.startedGestures - 1, false);
        }
    }

    public static final boolean isArmorActive() {
        return armorLevel > 0;
    }

    public static final boolean isLocked() {
        return lockFlag;
    }

    // The stage index, cut back to the last unlocked stage (lastUnlockedStage) when unlockedOnly is set.
    public static final byte resolveSlot(int index, boolean unlockedOnly) {
        return (byte) (unlockedOnly ? min(index, lastUnlockedStage) : index);
    }

    // Text in row `row` of a dialog (the 21-pixel rows from y 200 of drawDialog), centred and
    // moved by dx.
    public static final void drawLabelRow(int row, int dx, String text) {
        drawString(0, text, 120 + dx, 203 + row * 21, 17);
    }


    // A unit at its place in the world, raised by its altitude: the player is the layered figure
    // of drawPlayerFigure, enemies the facing bodies of drawUnitBody, the companion its sprite, the other
    // actors their sprite (variant), animated by the time in their state. A companion shot shows
    // only as its flash (Effects).
    public static final void drawUnit(Graphics g, Unit unit) {
        if (!unit.visible) {
            return;
        }
        int x = Entity.getX(unit.position);
        int y = Entity.getY(unit.position) - unit.altitude;
        if (unit.type == 0) {
            drawPlayerFigure(g, unit, x, y);
        } else if (unit.type == 1) {
            drawUnitBody(g, unit, x, y, 0);
        } else if (unit.type == 8) {
            // The companion is its own pair of outfits (companionOutfits, sized in startStage): the
            // second one while it fires (action 24, updateCompanionAttack).
            drawSpriteAt(g, companionSprite + (unit.state == 24 ? 1 : 0), x, y, unit.ageTicks());
        } else if (unit.type != 16) {
            drawSpriteAt(g, unit.variant, x, y, unit.ageTicks());
        }
    }

    // The stages of companionStages have a companion (updateStageFlags), its type being companionType.
    public static final boolean hasCompanion() {
        return companionPresent;
    }

    // The stage's layout decides its theme.
    public static final int currentTheme() {
        return currentSection;
    }

    // The mode flag of the progress store (setBonusFlag / clearBonusFlag): on for a bonus round.
    public static final boolean isBonusMode() {
        return bonusFlagSet();
    }

    // Outside the bonus rounds a stage is won by beating its objective.
    public static final boolean isObjectiveMode() {
        return bonusFlagClear();
    }

    // Bonus round n takes the n-th starting specials, lives and energy.
    public static final void startBonusRound(int round) {
        bonusDifficulty = round;
    }

    public static final int spriteWidth(int id) {
        return getImage(id, 0).getWidth();
    }

    public static final int spriteHeight(int id) {
        return getImage(id, 0).getHeight();
    }

    // Shows image (game time / interval) of a sprite's frames images, wrapping when looping and
    // holding the last one otherwise (backwards when reverse); for sprites whose data has no
    // animation of their own.
    public static final void drawAnimatedSprite(Graphics g, short id, int frames, int interval, boolean reverse,
            boolean loop, int x, int y) {
        int f = gameTime() / interval;
        f = loop ? f % frames : min(f, frames - 1);
        drawSpriteAt(g, id, x, y, reverse ? frames - 1 - f : f);
    }

    public static final void setGameState(int state) {
        appState = state;
    }

    // The stage's actors are in place: the static scene of its layout is drawn again.
    public static final void markSceneRedraw() {
        sceneRedrawNeeded = true;
    }

    // The keys held through the pause count as released, and the next ms of frames hold input.
    public static final void holdInput(int ms) {
        clearKeyCodes();
        clearGameActions();
        holdFrames = ms / frameDelay;
    }

    public static final void markHudRedraw() {
        hudDirty = true;
        redrawHud = true;
        redrawScore = true;
        redrawLives = true;
    }

    // The waves and the crossers count again from the start.
    public static final void resetCounters() {
        waveNumber = 0;
        levelPhase = 0;
        lastCrosserTime = gameTime();
        crosserInterval = 6000 + randomMod(10000);
    }

    // The objective's enemies come a wave at a time, when the field holds none: up to three, in
    // one of the shapes, from an entry point on either side, each showing one of gestures 0 to 8.
    public static final void processSpawns() {
        // A bonus round ends only with the lives: its waves start over.
        if (isBonusMode() && Unit.pendingCount == 0 && Unit.enemyCount == 0) {
            Unit.startObjective(effectiveLevel());
        }
        if (Unit.objectiveActive && Unit.pendingCount > 0 && Unit.enemyCount == 0) {
            int n = min(3, Unit.pendingCount);
            Unit.pendingCount -= n;
            waveNumber++;
            Unit.spawnWave(Unit.waveShapes[n - 1], 1000, 200, 1500, 200, Unit.waveEntries[randomMod(2)], 1, n,
                    randomMod(9), randomMod(4), n, true, 0);
        }
    }

    // Loading a stage: the last one's actors go, the game clock counts from 0, the player and
    // companion are made again (the companion shows only on its stages), the counters reset and
    // the stage set up (startStage).
    public static final void setUpStage() {
        releaseLevel();
        gameClock.start();
        createActors();
        companionActor.visible = false;
        resetLevelState();
        startStage();
    }

    // The stage's points (Unit.addPoints) count in tenths of a beaten enemy, which is worth the
    // stage's bronze limit (stageMedalLimits x 1000) shared among its enemies (stageEnemyCounts): a stage won
    // with every enemy beaten and no life lost reaches bronze, and the combos' points a frame
    // (comboLevelPoints, powerup 3) lead on to silver and gold. A bonus round's limits are bonusTable's,
    // as getMedalLimitsText reads them.
    public static final int pointValue() {
        int bronze = isObjectiveMode() ? stageMedalLimits[stage * 3] : bonusTable[0];
        return (bronze * 100 + stageEnemyCounts[stage] - 1) / stageEnemyCounts[stage];
    }

    // The coins of the loaded save: what was earned since the load is the score line's first
    // figure (totalScore - stageStartTotal).
    public static final void setBaseTotal(int total) {
        stageStartTotal = total;
    }

    // The stage's place in stagePlaces (initSlotOrder), or the difficulty when it has none (-1) and orCurrent is set.
    public static final byte stagePlaceOrDifficulty(int stage, boolean orCurrent) {
        return stagePlaces[stage] == -1 && orCurrent ? (byte) difficulty : stagePlaces[stage];
    }


    // Cheat cash goes into the saved total, and what depends on the total follows as after a load.
    public static final void addCash(int amount) {
        setBaseTotal(totalScore += amount);
    }

    // Opens every stage; unlike code 17476 it is kept only by the next save.
    public static final void unlockAll() {
        Unit.unlockStage(18);
    }

    public static final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    // The ground row in front of the scene and the suns.
    public static final void drawForeground(Graphics g) {
        drawTiledRow(g, 279);
    }

    // HUD bar, black with a grey rule: the top one always, the bottom one while key 7 is held.
    private static void drawHudBar(Graphics g, boolean top) {
        int y = top ? 0 : 278;
        g.setColor(0);
        fillBox(g, 0, y, 240, 21);
        g.setColor(0xCCCCCC);
        drawLine(g, 0, top ? y + 20 : y, 239, top ? y + 20 : y);
        if (top) {
            // The lives shown (red squares), the energy toward the next special (a yellow bar
            // under them) and, on a stage with a companion, its health (an orange bar).
            g.setColor(0xCC3333);
            for (int i = 0; i < Unit.shownLives; i++) {
                fillBox(g, 4 + i * 8, 3, 6, 6);
            }
            g.setColor(0xCCCC33);
            fillBox(g, 4, 13, Unit.energy * 96 / Unit.maxEnergy, 3);
            if (hasCompanion() && Unit.companionShownHealth > 0) {
                g.setColor(0xFF9933);
                fillBox(g, 104, 3, Unit.companionShownHealth * 64 / Unit.companionMaxHealth, 13);
            }
        }
    }

    /**
     * Starts the timed effects from now: the sky's speed ramp, and the offset easing in over
     * cellWidth ms with the given amplitude (0 for none).
     */
    public static final void startSkyTimers(int amplitude) {
        easeStartTime = getClockValue();
        easeAmplitude = amplitude;
    }

    // The easing is over: the offset rests at 0.
    public static final void endEasing() {
        easeAmplitude = 0;
        easeOffset = 0;
    }

    // A key taken while the offset eases in cuts the easing short; the next step prepares the round.
    public static final void skipEasing(int key, int time) {
        easeStartTime = time - cellWidth;
    }

    // Down (input bit 4) gives 1, right (bit 2) gives -1, other input 0.
    public static final int choiceFromInput(int input) {
        return (input & 4) != 0 ? 1 : (input & 2) != 0 ? -1 : 0;
    }

    public static final LevelInfo getActiveHandler() {
        return activeHandler;
    }

    // A 512-step angle as one of 16 direction frames.
    public static final int directionFrame(int angle) {
        return angle >> 5;
    }


    // One step of the 3x3 pattern icons (drawSegments): the smaller of the width and the height
    // given, so the step fits both ways.
    public static final int iconStep(int width, int height) {
        return min(width, height);
    }

}

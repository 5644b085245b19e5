import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswfb extends MIDlet implements Runnable {
    public static GameDisplay engine;
    public static Display display;
    public static int frameSkip;
    public static AppTHQswfb app;
    public static final Object lock=new Object();
    public static Graphics graphics;
    public static int frameCount;
    public static int levelFrame;
    private static int prevFrame;
    private static final int[] hashTable=new int[16];
    private static int mixBase;
    private static int[] defaultSpacing={0, 3, 0};
    private static int[] fontSpacingB={0, 3, 0};
    private static boolean[] slotEnabled=new boolean[3];
    private static int initialScreen=1;
    private static int midLevel=2;
    private static final int[] levelData3=new int[339];
    public static int freezeFlag;
    private static boolean loaded;
    private static boolean dirty2;
    private static boolean isLoaded;
    private static boolean busy2;
    private static boolean reloadPending;
    private static byte[] imageFlags2;
    private static boolean busy;
    private static boolean debugShuffle;
    private static short[][] frameOffsets;
    public static String hintText;
    private static int firstTimeSlot;
    private static int stateOffset2;
    private static int crossSize;
    private static String messageText;
    private static int imageIndex2;
    public static int colCount2;
    public static int colCount3;
    public static int colCount4;
    private static Thread[] jobs;
    private static Image[] cachedImages;
    private static int bestTime;
    private static int bestLevel;
    private static long startTime2;
    public static int tickCount;
    public static volatile int frame2;
    private static boolean quitting;
    private static byte[][] frameData;
    private static int[] historySlots;
    private static final Timer cache;
    private static int currentIndex;
    private static int pendingAction;
    private static int[] offsets;
    private static int[] speeds;
    private static int baseCount;
    private static int lastStarTime;
    private static int animX;
    private static int frameCounter;
    private static boolean redrawPending;
    private static boolean inGame;
    private static boolean redrawPause;
    private static LevelInfo activeHandler;
    private static int lastX;
    private static int lastY;
    private static boolean dirty5;
    private static boolean didPostAction;
    private static boolean dirty4;
    private static boolean dirty6;
    private static int activeActionId;
    private static int[] colors;
    public static int currentScore;
    public static final int screenCount;
    public static final int actionCount;
    public static final int textCount;
    public static final int imageCount;
    public static int bonus;
    public static int rowCount;
    public static final StringBuffer textBuffer;
    public static final StringBuffer lineBuffer;
    public static boolean didPreAction;
    public static int edgePenalty;
    public static GameObject mainObject;
    public static int objectCount;
    public static int cursorX;
    public static int cursorY;
    public static Timer frameClock;
    public static int scrollX;
    public static int scrollY;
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
    public static GameObject[] objects;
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
    public static byte[] saveData;
    public static byte[] levelState;
    public static byte[] unlockState;
    public static byte[] scoreData;
    public static byte[] optionData;
    public static final byte[] tileTypes;
    public static final byte[] tileFlags;
    public static final byte[] tileColors;
    public static byte[] tileMap;
    public static final byte[] moveX;
    public static final byte[] moveY;
    public static int[] bonusHealth;
    public static byte[] rowData;
    public static final byte[] columnData;
    public static final int[] palette;
    public static int[] scoreTable;
    private static int animFrame;
    private static int animTimer;
    private static int animStep;
    public static final int animLength;
    public static int shakeX;
    public static int shakeY;
    private static boolean shaking;
    public static short[] imageFlags;
    public static int comboCount;
    public static int comboTimer;
    public static int comboBest;
    public static byte[] comboData;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudColor;
    public static int hudTimer;
    public static int hudState;
    private static boolean hudDirty;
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
                runBackgroundTask();
                break;
        }
    }

    /**
     * Every worker thread runs this same instance. Its job comes from the slot in jobs that holds
     * the current thread, and a thread found in no slot does nothing.
     */
    public final void run() {
        int jobId;
        synchronized(jobs) {
            if ((jobId=findCurrentThreadIndex())==-1)
                return;
        }

        try {
            runTask(jobId);
        } catch (Exception all) {};

        // If startThread has since put a newer thread in this slot, the slot belongs to that
        // thread and is left as it is.
        synchronized(jobs) {
            if (isOtherThread(jobId))
                return;
            clearThread(jobId);
        }
    }
    
    public static final boolean isOtherThread(int threadId) {
        synchronized(jobs) {
            return jobs[threadId]!=Thread.currentThread();
        }
    }
    
    public static final void clearThread(int threadId) {
        synchronized(jobs) {
            jobs[threadId]=null;
        }
    }

    public static final void startThread(int jobId) {
        startThreadWithPriority(jobId, 1);
    }

    /**
     * The thread is stored in jobs before start(), so when run() looks it up it always finds its
     * own slot. The default priority of 1 is Thread.MIN_PRIORITY.
     */
    public static final void startThreadWithPriority(int jobId, int prio) {
        Thread thread=new Thread(app);
        thread.setPriority(prio);
        synchronized(jobs) {
            jobs[jobId]=thread;
        }
        thread.start();
    }

    private static final int findCurrentThreadIndex() {
        Thread current=Thread.currentThread();
        for (int i=0; i<4; i++) {
            if (jobs[i]==current)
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
        drawSplash2();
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

        // Waits until about 6000 on the clock since lastStarTime, sleeping the remaining time each
        // turn. Example: at 4200 after loading it sleeps 1800 and then checks again, and under 100
        // remaining it stops.
        int t=6000-getElapsedTime();
        while (t>=100) {
            try {
                Thread.sleep(t);
            } catch (Exception tE) {};
            t=6000-getElapsedTime();
        }

        // Action 62 runs under lock like the other actions, so it never interleaves with painting
        // or key handling.
        synchronized(lock) {
            executeAction(62);
        }
    }
    
    public static void clearSplashImages() {
        cachedImages=null;
    }
    
    public static final void loadSplashImages() {
        cachedImages=new Image[2];
        for (int i=0; i<2; i++) {
            cachedImages[i]=loadImage("/splash"+(1+i)+".png");
        }
        prepareSplash();
    }

    /**
     * Shows the first splash image, then after 3000 has passed moves to the second and never
     * further. On the switch it records the time and drops the previous image so it can be
     * reclaimed.
     */
    private static final void drawSplash2() {
        int t=getElapsedTime();
        int nextIndex=bestTime;
        if ((t-bestLevel>3000)&&(nextIndex<1)) {
            nextIndex+=1;
        }
        if (isTransitioning()||(nextIndex!=bestTime)) {
            clearScreen(nextIndex);
            
            // Anchor 3 is HCENTER with VCENTER, which centres the image on the 240x320 screen.
            graphics.drawImage(cachedImages[nextIndex], 120, 160, 3);
            if (bestTime!=nextIndex) {
                bestTime=nextIndex;
                bestLevel=t;
                if (bestTime>0) {
                    cachedImages[bestTime-1]=null;
                }
            }
        }
    }

    private static final void clearScreen(int nextIndex) {
        setClipRect(graphics, 0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        drawBox(graphics, 0, 0, 240, 320);
    }
    
    public void pauseApp() {
        synchronized(lock) {
            resumeGame2();
        }
    }
    
    public static final void incrementPauseCount() {
        synchronized(lock) {
            tickCount+=1;
            onPauseRequested();
        }
    }

    public static final void syncLock() {
        synchronized(lock) {}
    }

    public static final void resumeLocked() {
        synchronized(lock) {
            resumeGame2();
        }
    }

    public static final void resumeGame() {
        pauseGame(false);
    }

    public static final void paintFrame2(Graphics gr, int w, int h) {
        synchronized(lock) {
            paintBackground(gr, w, h);

            if (isInPlayState()) {
                paintBottomBar(gr);
            }
            
            paintScene(gr, w, h);
            paintOverlay(gr, w, h);
        }
    }

    private static final void paintBottomBar(Graphics gr) {
        int h=max(44, 106);
        
        gr.setColor(0x000000);
        drawBox(gr, 0, 320-h, 240, h);

        gr.setColor(0xCCCCCC);
        drawLine(gr, 1, (320-h+2), 238, (320-h+2));

        gr.setFont(defaultFont());
        // Anchor 17 is TOP with HCENTER. Anchor 36 below is BOTTOM with LEFT, placing that text in
        // the bottom-left corner.
        gr.drawString(waitingText(), 120, (320-h+6), 17);
        gr.drawString(startText(), 2, 318, 36);
    }

    /**
     * State 2 is the one set by resumeGame2, in which the clock and sounds are paused and the
     * waiting bar is drawn.
     */
    public static final boolean isInPlayState() {
        if (frame2==2) {
            return true;
        }
        return false;
    }
    
    /**
     * Moves state 2 to state 1 and resumes the clock and sounds. It first waits until 4000 have
     * passed since resumeGame2 stamped startTime2. With startTime2 at 0, as after a previous call
     * or at startup, the difference is large and there is no wait.
     */
    public static final void pauseGame(boolean f) {
        // Attend que 4 secondes se soient ecoulees depuis la mise en pause
        long t=System.currentTimeMillis();
        if (t-startTime2<4000) {
            try {
                Thread.sleep(4000-(t-startTime2));
            } catch(Exception tE) {}
        }

        startTime2=0;

        clearPressed();
        clearHeld();

        if (frame2==2) {
            frame2=1;

            resumeClock();
            resumeSounds();

            resumeAll();
            
            markRedraw(true);
            engine.refresh();
        }
    }

    /**
     * Moves state 1 to state 2, pausing the clock and sounds. startTime2 is stamped after the
     * one-second sleep, so the 4000 wait in pauseGame counts from that moment.
     */
    public static final void resumeGame2() {
        if (quitting)
            return;

        if (frame2==1) {
            frame2=2;

            try {
                Thread.sleep(1000);
            } catch (Exception tE) {};
            startTime2=System.currentTimeMillis();

            clearPressed();
            clearHeld();
            
            pauseAll();

            markRedraw(true);
            
            pauseClock();
            pauseSounds();

            engine.refresh();
        }
    }

    public final void releaseResources() {
        synchronized(lock) {
            stopClock();
            releaseMedia();
            if (getCurrentIndex()==1)
                return;
            flushCommands();
            return;
        }
    }

    // Demarre le jeu
    public final void startGame() {
        // Acts only in state 0, so a second startApp after a pause does not initialise again.
        // pauseGame then leaves it in state 1.
        synchronized(lock) {
            if (frame2==0) {
                frame2=2;
                attachMidlet(this);

                initialize();
                
                pauseGame(true);
                display.setCurrent(engine);
                
                loadSplashImages();
                return;
            }
            return;
        }
    }

    public static final int getClockValue() {
        return cache.time;
    }

    public static final int getElapsedTime() {
        return clamp(getClockValue()-lastStarTime, animX-lastStarTime);
    }
    
    public static final int getTimeSpan() {
        return(animX-lastStarTime);
    }

    public static final int getCurrentIndex() {
        return currentIndex;
    }
    
    public static final Timer getClock() {
        return cache;
    }

    /**
     * -128 marks an empty slot. Slot 0 falls back to slot 5, and null means neither holds a label.
     */
    public static final String getPrimaryLabel() {
        int id=offsets[0];
        if (id==-128)
            id=offsets[5];
        if (id==-128)
            return null;
        return getText(id);
    }

    /**
     * Slot 1 falls back to slot 3, with -128 meaning empty.
     */
    public static final String getSecondaryLabel() {
        int id=offsets[1];
        if (id==-128)
            id=offsets[3];
        if (id==-128)
            return null;
        return getText(id);
    }

    /**
     * Returns -128 when both slot 0 and slot 5 are empty.
     */
    public static final int getPrimaryKey() {
        int id=offsets[0];
        if (id==-128)
            id=offsets[5];
        return id;
    }

    /**
     * Returns -128 when both slot 1 and slot 3 are empty.
     */
    public static final int getSecondaryKey() {
        int id=offsets[1];
        if (id==-128)
            id=offsets[3];
        return id;
    }

    public static final boolean triggerSlot(int slot) {
        int id=offsets[slot];
        if (id==-128)
            return false;
        executeAction(id);
        return true;
    }
    
    public static final int getBaseCount() {
        return baseCount;
    }
    
    public static final int getCurrentHistory() {
        return historySlots[currentIndex];
    }

    /**
     * Changes only the selection, so the repaint is marked without a transition.
     */
    public static final void setCurrentHistory(int historyId) {
        historySlots[currentIndex]=historyId;
        markRedraw(false);
    }

    public static final String getSlotLabel(int slot) {
        int s=speeds[slot];
        return getText(s);
    }

    // Indique que l'on doit mettre l'affichage a jour
    public static final void markRedraw(boolean emptyTransition) {
        redrawPending=true;
        inGame=(inGame||emptyTransition);
    }

    // Indique si l'on doit chercher a redessiner
    private static final boolean needsRedraw() {
        // A nonzero low byte in column 1 of table 0 makes the screen repaint every frame, even
        // with no mark.
        final boolean nextInGame=(((getDbValue(0, currentIndex, 1)&0x000000FF)!=0));
        if (redrawPending||(nextInGame)||(isInPlayState())) {
            return true;            
        }
        return false;
    }

    public static final boolean isTransitioning() {
        if ((redrawPause)||(isInPlayState())) {
            return true;
        }
        return false;
    }

    public static final void resumeClock() {
        cache.resume();
    }

    public static final void pauseClock() {
        cache.pause();
    }

    public static final void stopClock() {
        cache.stop();
    }
    
    public static final void setActiveHandler(LevelInfo nextHandler) {
        activeHandler=nextHandler;
    }
    
    /**
     * colors holds back-links: colors[s] is the screen that s was entered from, 0 meaning none.
     * Going forward to a screen that already has a link unwinds the chain from the current screen,
     * clearing links until it reaches that screen or 0. Example: 10 to 20 to 30 gives
     * colors[20]=10 and colors[30]=20, and a forward switch from 30 to 20 clears only colors[30].
     */
    private static final void switchTo(int nextIndex, boolean goBack) {
        int c=currentIndex;

        if (!goBack) {
            if (colors[nextIndex]!=0) {
                int nextScene;
                for (int pos=c; (pos!=nextIndex)&&(pos!=0); pos=nextScene) {
                    nextScene=colors[pos];
                    colors[pos]=0;
                }
            } else {
                colors[nextIndex]=c;
            }
        } else {
            colors[c]=0;
        }

        dirty6=true;
        leaveScreen();

        currentIndex=nextIndex;
        enterScreen();
        dirty6=false;

        // The transition flag is raised only when the screen actually changes.
        markRedraw(c!=nextIndex);
    }
    
    private static final boolean tryPressSlot(int slot) {
        if (triggerSlot(slot)) {
            clearHeld();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Key code 8 tries slot 5 and -8 tries slot 4. When that slot is empty (-128), or for any
     * other key, the action id is the negated key code.
     */
    public static final boolean handleKeyCode(int code) {
        int c=0;
        if (code==8) {
            c=5;
            if (tryPressSlot(c))
                return true;
        }
        if (code==-8) {
            c=4;
            if (tryPressSlot(c))
                return true;
        }

        if (executeAction(-code))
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
            activeHandler.activate();
            syncHandlerAction();
            return true;
        }

        int c=currentIndex;
        int steps;
        // Table 4 packs three fields: the low byte is a condition, the second byte a step action
        // and the high half a target. Example: 0x00050A03 tests condition 3, runs action 10, then
        // goes to screen 5. An action with no row yields 0, which passes condition 0, runs nothing
        // and returns false.
        if (!checkCondition(((steps=getSlotValue(eventId))&0x000000FF))) {
            return false;
        }

        runStepAction((steps>>8)&0x000000FF);

        // If the step action already changed screen, the target is skipped and false is returned,
        // so a row's target never applies to a screen it did not belong to.
        if (c==currentIndex) {
            // The signed shift keeps a negative high half, so the codes -1 to -4 reach
            // applyTarget.
            return applyTarget((steps>>16));
        }

        return false;
    }
    
    private static final void runStepAction(int c) {
        switch(c) {
            case 1:
            clearSplashImages();
            break;

            case 2:
            app.startNewGame();
            break;
            case 3:
            app.continueGame();
            break;
            case 4:
            saveSettings();
            break;
            case 5:
            loadSettings();
            break;
            case 6:
            selectNext();
            break;
            case 7:
            selectPrevious();
            break;
            case 8:
            app.confirmSelection();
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
            openHelpPage();
            break;
            case 14:
            app.applySelection();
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
            clearScores();
            break;
            case 19:
            loadLevel();
            break;
            case 20:
            unlockLevel();
            break;
            case 21:
            enableVibration();
            break;
            case 22:
            saveProgress();
            break;
            case 23:
            loadProgress();
            break;
            case 24:
            clearProgress();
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
            applyOption();
            break;
            case 32:
            app.commitOptions();
            break;
            case 33:
            resetOptions();
            break;
            case 34:
            selectLanguage();
            break;

            case 35:
            openRanking();
            break;
            case 36:
            app.goPrevious();
            break;
            case 37:
            app.goNext();
            break;
            case 38:
            app.goCurrent();
            break;
            case 39:
            nextRank();
            break;
            case 40:
            previousRank();
            break;
            case 41:
            openProfile();
            break;
            case 42:
            closeProfile();
            break;
            case 43:
            prepareLevel();
            break;
            case 44:
            clearLevel();
            break;
            case 45:
            retryLevel();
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
            reset();
            break;
            case 53:
            app.restoreGame();
            break;
            case 54:
            app.storeGame();
            break;
            case 55:
            resetHits();
            break;

            case 56:
            enableMusic();
            break;
            case 57:
            disableMusic();
            break;

            case 58:
            resetLevel();
            break;

            case 59:
            refreshClock();
            break;
            case 60:
            advanceScreen();
            break;
            case 61:
            updateScene();
            break;

            case 62:
            resetTimeMarker();
            break;

            case 63:
            showDialog();
            break;
            case 64:
            app.launchPlatformUrl();
            break;

            case 65:
            refreshView();
            break;
            case 66:
            closeDialog();
            break;

        }
    }
    
    private static final void handleSecondary(int jobId) {
        if (jobId==0xFF)
            return;

        startThread(jobId);
    }

    /**
     * The same speeds entry is used as a text id in getSlotLabel and as an action id here.
     */
    private static final void executeCurrentSlot() {
        int k=historySlots[currentIndex];
        executeAction(speeds[k]);
    }

    /**
     * Targets: 0 does nothing and returns false, -3 consumes the event without moving, -2 runs the
     * selected item's action, -1 quits, -4 goes back along colors, 87 and above start a chain in
     * table 3, and any other value is a screen number. Screens stop below 87, so 87 is the
     * boundary.
     */
    private static final boolean applyTarget(int targetIndex) {
        if (targetIndex==0) {
            return false;
        } else if (targetIndex==-3) { // Fin
            return true;
        } else if (targetIndex==-2) {
            executeCurrentSlot();
            
        } else if (targetIndex==-1) { // Quitte
            quitGame();
        } else if (targetIndex==-4) { // Revient...
            switchTo(colors[currentIndex], true);
        } else if (targetIndex>=87) { // Execute une suite d'actions
            runEventChain(targetIndex);
        } else { // Se deplace vers...
            switchTo(targetIndex, false);
        }
        return true;
    }
    
    private static final void quitGame() {
        // Set to 0 before destroyApp, so the screen-1 test in releaseResources fails and
        // flushCommands runs.
        currentIndex=0;

        clearMarks();
        app.destroyApp(true);
        ((MIDlet) app).notifyDestroyed();
    }
    
    // Execute la premiere etape de la suite dont la condition est remplie
    private static final void runEventChain(int eventId) {
        int i=getDbValue(2, eventId-87, 0);
        int steps;
        while (true) {
            steps=getDbValue(3, i, 0);
            if (checkCondition(((steps>>0)&0x000000FF))) {
                runStepAction((steps>>8)&0x000000FF);
                // The unsigned shift reads the target as 0 to 65535, so inside a chain the
                // negative target codes are never produced.
                applyTarget(steps>>>16);
                return;
            }
            i+=1;
        }
    }
    
    // Le bit 0x80 inverse le resultat de la condition
    private static final boolean checkCondition(int stepId) {
        boolean r=true;
        switch(stepId&0x7F) {
            case 1:
            r=initLanguages();
            break;
            case 2:
            r=isDemoMode();
            break;
            case 3:
            r=hasSaveData();
            break;
            case 4:
            r=isMode2();
            break;
            case 5:
            r=isMode1();
            break;
            case 6:
            r=isLevelUnlocked();
            break;
            case 7:
            r=hasStateChanged();
            break;
            case 8:
            r=isSoundEnabled();
            break;
            case 9:
            r=hasPrevLevel();
            break;
            case 10:
            r=hasMoreLevels();
            break;
            case 11:
            r=hasNextAt();
            break;
            case 12:
            r=isSolved();
            break;
            case 13:
            r=hasNextLevel();
            break;
            case 14:
            r=app.canContinue();
            break;
            case 15:
            r=isMultiPlayer();
            break;
            case 16:
            r=app.isModified();
            break;
            case 17:
            r=canReachSlot();
            break;
            case 18:
            r=isMode3();
            break;
            case 19:
            r=isScoreSubmitted();
            break;
            case 20:
            r=isDemoActive();
            break;
            case 21:
            r=isGameLinked();
            break;
        }
        if (stepId>0x7F) {
            if (!r) {
                return true;
            } else {
                return false;
            }
        }
        return r;
    }
    
    /**
     * frameCounter is stamped even when nothing is drawn, so the expiry test in updateFrame
     * follows the clock every frame.
     */
    public static final void renderScene(Graphics g) {
        frameCounter=getClockValue();

        if (!needsRedraw())
            return;
        redrawPending=false;

        // The transition flag is handed to redrawPause for the length of this draw, so
        // isTransitioning is true while the screen paints. Marks made meanwhile wait for the next
        // frame.
        redrawPause=inGame;
        inGame=false;

        attachGraphics(g);

        switch(currentIndex) {
            case 1:
                runSplash();
            break;
            case 2:
                showInfoC();
            break;
            case 3:
                showStoreA();
            break;
            case 4:
                showLabelA();
            break;
            case 5:
                showStoreB();
            break;
            case 6:
                showLabelB();
            break;
            case 7:
                showStoreC();
            break;
            case 8:
                showLabelC();
            break;
            case 9:
                paintMenu();
            break;
            case 10:
                openMainMenu();
            break;
            case 11:
                returnToPause();
            break;
            case 12:
                handleStatusAction();
            break;
            case 13:
                showCredits();
            break;
            case 14:
                clearPrompt();
            break;
            case 15:
                showInfoB();
            break;
            case 16:
                showLevelSelect();
            break;
            case 17:
                showInfoA();
            break;
            case 18:
                showLabelE();
            break;
            case 19:
                returnToHub();
            break;
            case 20:
                startGameLoop();
            break;
            case 21:
                showSelectedText();
            break;
            case 22:
                returnToLoad();
            break;
            case 23:
                showLoading();
            break;
            case 24:
                showSettings();
            break;
            case 25:
                showStartup();
            break;
            case 26:
                showMenuItem();
            break;
            case 27:
                app.playIntro();
            break;
            case 28:
                showPrompt();
            break;
            case 29:
                showTipB();
            break;
            case 30:
                showWarningB();
            break;
            case 31:
                showTipC();
            break;
            case 32:
                showMode();
            break;
            case 33:
                returnToRank();
            break;
            case 34:
                showTipA();
            break;
            case 35:
                showWarningC();
            break;
            case 36:
                showWarningA();
            break;
            case 37:
                returnToStart();
            break;
            case 38:
                showRankUp2();
            break;
            case 39:
                returnToScore();
            break;
            case 40:
                renderFrame();
            break;
            case 41:
                showMenu();
            break;
            case 42:
                goBack();
            break;
            case 43:
                renderPanel();
            break;
            case 44:
                returnToOptions();
            break;
            case 45:
                renderHud();
            break;
            case 46:
                showDialog2();
            break;
            case 47:
                showHelp3();
            break;
            case 49:
                showRankUp();
            break;
            case 50:
                returnToMenu();
            break;
            case 51:
                showPauseMenu();
            break;
            case 52:
                showSummary();
            break;
            case 53:
                app.beginPlay();
            break;
            case 54:
                showVersion();
            break;
            case 55:
                showTutorial();
            break;
            case 56:
                showTipF();
            break;
            case 57:
                showTipG();
            break;
            case 59:
                showNotice();
            break;
            case 60:
                showStoreD();
            break;
            case 61:
                showLabelD();
            break;
            case 62:
                app.beginRecord();
            break;
            case 63:
                showWelcome();
            break;
            case 64:
                showScoreScreen();
            break;
            case 65:
                app.updateUi();
            break;
            case 66:
                showIntro();
            break;
            case 67:
                showResult();
            break;
            case 68:
                showHelp();
            break;
            case 69:
                showSoundToggle();
            break;
            case 70:
                showQuit();
            break;
            case 71:
                restartGame2();
            break;
            case 72:
                initScreen();
            break;
            case 73:
                drawCountdown();
            break;
            case 74:
                drawHelpScreen();
            break;
            case 75:
                clearFrame();
            break;
            case 76:
                drawTitleScreen();
            break;
            case 77:
                drawResultScreen();
            break;
            case 78:
                drawPlayScreen();
            break;
            case 79:
                showTipD();
            break;
            case 80:
                showTipE();
            break;
            case 81:
                app.redrawUi();
            break;
            case 82:
                resetState();
            break;
            case 83:
                app.refreshScreen();
            break;
            case 84:
                app.refreshAll();
            break;
            case 85:
                initStats();
            break;
            case 86:
                openGameLink();
            break;
        }

        renderDebug();

        redrawPause=false;
        // dirty4 records that the screen has been drawn once and gates the once-only step and the
        // job start in updateFrame. Screen numbers without a case draw only renderDebug.
        dirty4=true;
    }
    
    public static final void tickClock() {
        cache.tick();
    }

    /**
     * Column 0 of table 0 packs step actions: the low byte runs every frame, the second byte on
     * leaving, the third on entering, and the top byte once per visit.
     */
    public static final void updateFrame() {
        if (frameCounter>=animX) {
            executeAction(60); // Action si le timer expire
        }

        final int s=getDbValue(0, currentIndex, 0);
        runStepAction(s&0x000000FF);

        if (dirty4) {
            if (!dirty5) {
                dirty5=true;
                // The top-byte action runs once, after the first draw. leaveScreen runs it if no
                // draw came first.
                runStepAction(s>>>24);
            }
            if (!didPostAction) {
                didPostAction=true;
                // Byte 1 of column 1 names a job to start after the first draw, with 0xFF meaning
                // none.
                handleSecondary((getDbValue(0, currentIndex, 1)>>8)&0x000000FF);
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
            int j=activeHandler.getActionId();
            if (activeActionId!=j) {
                removeTile(offsets[0]);
                removeTile(offsets[5]);
                if (j!=-128) {
                    activeActionId=j;
                    addTile(j);
                } else {
                    activeActionId=-128;
                    refreshAfterChange();
                }
                markRedraw(true);
            }
        }
    }
    
    public static final void refreshAfterChange() {
        // dirty6 is set by switchTo while screens change, so this refresh is skipped until the new
        // screen is entered.
        if (!dirty6) {
            if (!hasChange())
                return;
            clearMarks();
            refreshVisible();
            markRedraw(true);
        }
    }
        
    // Initialise l'ecran courant "currentIndex" d'apres la table 0
    private static final void enterScreen() {
        dirty5=false;
        dirty4=false;
        didPostAction=false;
        
        runStepAction(getDbValue(0, currentIndex, 0)>>16&0x000000FF);

        final int t;
        if ((t=getDbValue(0, currentIndex, 2)&0x000000FF)==1) {
            refreshLayer();
        } else if (t==2) {
            lastX=getSlotStep();
            lastY=getSlotSelection();
            // Example: a step count of 5 with selection 7 clamps the selection to 4 and stores it.
            if (lastY>=lastX) {
                lastY=lastX-1;
                setSlotValue(lastY);
            }
        }

        refreshVisible();
        updateTimer();
    }

    private static final void leaveScreen() {
        final int s=getDbValue(0, currentIndex, 0);
        // Runs the once-only action here when no draw happened on this visit, so it runs exactly
        // once per visit.
        if (!dirty5) {
            runStepAction(s>>>24);
            dirty5=true;
        }
        runStepAction(s>>8&0x000000FF);

        if (activeHandler!=null)
            LevelInfo.release();
        activeHandler=null;
        lastX=0;
        lastY=0;
        
        clearMarks();
        resetInput();
    }
    
    // Recherche la ligne de la table 4 pour l'action "valueId" dans l'ecran courant
    private static final int findSlotIndex(int valueId) {
        final int id=currentIndex|(valueId<<16);

        final int total=getDbRows(4);
        for (int i=0; i<total; i++) {
            if (getDbValue(4, i, 0)==id)
                return i;
        }
        return-1;
    }

    // Recupere la valeur associee a l'action "valueId" dans l'ecran courant
    private static final int getSlotValue(int valueId) {
        final int j=findSlotIndex(valueId);
        if (j==-1)
            return 0;
        return getDbValue(4, j, 1);
    }

}

public class Unit extends Entity {


    // The gesture pad (AppTHQswfb.drawGesturePad). missTime is when the last gesture matched no
    // pattern, -1 when none; the pad flashes red for 100 ms after it.
    public static int missTime = -1;
    // Recognised gestures wait in this queue and act one after another: queuedGestures are queued,
    // startedGestures of them have started, the last at gestureStartTime. The ring round the pad shows it.
    public static final int[] gestureQueue = new int[10];
    public static int queuedGestures;
    public static int startedGestures;
    public static int gestureStartTime;

    // A recognised gesture (matchDrawnGesture): the tutorial sees it as this frame's event, and it
    // joins the queue; the first one starts at once. A full queue takes no more.
    public static final void queueGesture(int gesture) {
        AppTHQswfb.lastEvent = gesture;
        gestureCount++;
        if (queuedGestures < gestureQueue.length) {
            gestureQueue[queuedGestures++] = gesture;
            if (startedGestures == 0) {
                startedGestures = 1;
                gestureStartTime = AppTHQswfb.getClockValue();
            }
        }
    }

    // A gesture that matched no pattern: the pad flashes and the queued gestures are dropped.
    public static final void rejectGesture() {
        missTime = AppTHQswfb.getClockValue();
        queuedGestures = 0;
        startedGestures = 0;
    }

    // Called by drawGesturePad once the ring has shown the current gesture: the units get it as an
    // event, then the next queued gesture starts, or the queue is empty again.
    public static final void advanceQueue() {
        notifyEvent(gestureQueue[startedGestures - 1]);
        if (startedGestures < queuedGestures) {
            startedGestures++;
            gestureStartTime = AppTHQswfb.getClockValue();
        } else {
            queuedGestures = 0;
            startedGestures = 0;
        }
    }


    // Types: 0 player, 1 enemy, 2 to 5 the four pick-ups, 8 companion (the stage's opponent), 12
    // to 14 scenery (13 and 14 are the blockers), 15 crosser, 16 companion shot.
    // Live units of each type; kept by the constructor and remove.
    public static final int[] typeCounts = new int[20];
    // Enemies alive and blockers, counted each frame, and enemies of the objective still to come.
    public static int enemyCount;
    public static int pendingCount;
    public static int blockerCount;
    public static boolean objectiveActive;
    // The point the enemies close in on: the player's start position.
    public static long home;
    public static int lives;
    public static int maxLives;
    // The lives and companion health shown by the HUD step toward the real ones, one every 100 ms.
    public static int shownLives;
    public static int lastLifeChange;
    public static int hudStepTime;
    // -1 when the companion is beaten, or has no health at all; the stage needs it beaten.
    public static int companionHealth;
    public static int companionMaxHealth;
    public static int companionShownHealth;
    public static int companionHealthChange;
    // Energy fills up with game time; each time it reaches maxEnergy a special is earned.
    public static int energy;
    public static int maxEnergy;
    public static int energyTime;
    public static int specialCount;
    public static int killCount;
    public static int shotTime;
    public static int lastHitType;
    public static int lastHitTime;
    // A gesture that beats several enemies at once is a combo: comboLevel (1 to 5) earns points
    // every frame while its text and the label bits comboBits (1 to 16) show for 1000 ms from
    // comboShownTime; comboRun counts the combos made while one is shown.
    public static int comboLevel;
    public static int comboRun;
    public static int comboBits;
    public static String comboText;
    public static int comboShownTime = -1;
    // Sizes in fixed point
    public static int playerWidth = AppTHQswfb.fixedSizes[2];
    public static int itemSize = AppTHQswfb.fixedSizes[1];

    public boolean visible = true;
    public Unit target;
    public Effects effect;
    // Fixed point per frame along x; crossers walk with it
    public int speedX;
    // The sprite of scenery, the gesture that beats an enemy, the start height of a shot
    public int variant;
    // Id of the unit an enemy has in its sights, -1 before it has come in
    public int lockedTarget = -1;
    public int weapon;
    // A hop: upward speed in pixels per frame, falling back to baseAltitude
    public int climb;
    public boolean hopping;
    private long destination;
    private boolean moving;

    public Unit(int type) {
        super(type);
        typeCounts[type]++;
        stateTime = AppTHQswfb.getClockValue();
    }

    public void remove() {
        if (linked) {
            typeCounts[type]--;
        }
        super.remove();
    }

    public static final void releaseAll() {
        for (int i = typeCounts.length - 1; i >= 0; i--) {
            typeCounts[i] = 0;
        }
        enemyCount = 0;
        pendingCount = 0;
        blockerCount = 0;
    }

    public static final void resetAll() {
        objectiveActive = false;
        killCount = 0;
        energy = 0;
        energyTime = 0;
        shotTime = 0;
        // Gestures still queued at the end of a stage do not act in the next one.
        queuedGestures = 0;
        startedGestures = 0;
        missTime = -1;
        resetComboLevel();
        resetCombo();
    }

    // The combo's earning level and its display end together.
    public static final void resetComboLevel() {
        comboLevel = 0;
        comboShownTime = -1;
    }

    public static final void resetCombo() {
        comboBits = 0;
        comboText = null;
        comboRun = 1;
    }

    public static final boolean hasComboBit(int bit) {
        return (comboBits & 1 << bit) != 0;
    }

    // The offset of n label rows stacked over the unit, upwards.
    public final int labelHeight(int rows) {
        return -rows * AppTHQswfb.fontLineHeight(3);
    }

    public static final void setScore(int value) {
        AppTHQswfb.score = value;
        AppTHQswfb.redrawScore = true;
    }

    // Points count in tenths of a beaten enemy (AppTHQswfb.pointValue). The score stops at
    // Integer.MAX_VALUE, which the top combo level pays at once.
    public static final void addPoints(int points) {
        int value = AppTHQswfb.pointValue();
        AppTHQswfb.score = points > (Integer.MAX_VALUE - AppTHQswfb.score) / value ? Integer.MAX_VALUE : AppTHQswfb.score + points * value;
        AppTHQswfb.redrawScore = true;
    }

    public static final void countShot(int shots) {
        AppTHQswfb.statShots += shots;
        shotTime = AppTHQswfb.gameTime();
    }

    // The layout's scenery and blockers come in; the enemies make for start.
    public static final void initLevel(int layout, long start) {
        home = start;
        AppTHQswfb.spawnLevelActors(layout);
    }

    // Back to the first state, standing on the ground, chasing or not, with lockedTarget.
    public final void resetState(boolean chasing, int lockedTarget) {
        this.chasing = chasing;
        this.lockedTarget = lockedTarget;
        altitude = 0;
        hopping = false;
        moving = false;
        setAction(0);
    }

    public final void setWeapon(int weapon) {
        this.weapon = weapon;
    }

    // Walks to the position over the next frames instead of jumping there.
    public final void moveTo(long position) {
        destination = position;
        moving = true;
    }

    // A dropped pick-up hops up and falls back to the ground.
    public final void launch() {
        baseAltitude = 0;
        climb = 6;
        hopping = true;
    }

    /**
     * A gesture (or a powerup's event 13 to 16): every enemy showing it is beaten, 10 points (one
     * enemy's worth) each times comboRun, and the landed pick-ups are collected. Two or more enemies at once make a
     * combo, shown as "x" and their number. Each gesture also takes 10 off the companion's health
     * while it stands.
     */
    public static final void notifyEvent(int event) {
        if (AppTHQswfb.hasCompanion() && companionHealth > 0 && (companionHealth -= 10) <= 0) {
            companionHealth = -1;
            AppTHQswfb.companionActor.visible = false;
        }
        int beaten = 0;
        for (Entity e = first; e != null; e = e.next()) {
            Unit u = (Unit) e;
            if (!u.linked) {
                continue;
            }
            if (u.type == 1 && u.variant == event) {
                AppTHQswfb.trySpawnPowerup(10, u.position, -1);
                u.remove();
                beaten++;
            } else if (u.isCollectible() && !u.hopping) {
                // Removed first: the powerup's own event runs this loop again.
                u.remove();
                AppTHQswfb.activatePowerup(u.type - 2);
            }
        }
        if (beaten == 0) {
            return;
        }
        killCount += beaten;
        AppTHQswfb.statKills += beaten;
        addPoints(beaten * 10 * comboRun);
        if (beaten > 1) {
            comboLevel = AppTHQswfb.min(beaten - 1, 5);
            comboBits |= 1 << AppTHQswfb.min(beaten, 16);
            comboText = "x" + beaten;
            comboRun++;
            comboShownTime = AppTHQswfb.getClockValue();
        }
    }

    // Counts the field, and the companion fires while it has health.
    public static final void updateActors() {
        enemyCount = typeCounts[1];
        blockerCount = typeCounts[13] + typeCounts[14];
        if (AppTHQswfb.hasCompanion() && companionHealth > 0) {
            AppTHQswfb.updateCompanionAttack();
        }
    }

    public static final void updateHealth() {
        int now = AppTHQswfb.gameTime();
        if (now - hudStepTime >= 100) {
            hudStepTime = now;
            if (shownLives != lives) {
                shownLives += AppTHQswfb.sign(lives - shownLives);
                lastLifeChange = now;
            }
            if (companionShownHealth != companionHealth) {
                companionShownHealth += AppTHQswfb.sign(companionHealth - companionShownHealth);
                companionHealthChange = now;
            }
        }
    }

    public static final void updateEnergy() {
        int now = AppTHQswfb.gameTime();
        energy += now - energyTime;
        energyTime = now;
        if (energy >= maxEnergy) {
            energy = 0;
            specialCount++;
        }
    }

    // An enemy's strike costs a life.
    private final void strike() {
        lastHitType = variant;
        lastHitTime = AppTHQswfb.gameTime();
        AppTHQswfb.vibrate();
        if (!AppTHQswfb.godMode && lives > 0) {
            lives--;
        }
        remove();
    }

    public void update() {
        if (hopping) {
            altitude += climb--;
            if (altitude <= baseAltitude) {
                altitude = baseAltitude;
                hopping = false;
            }
        }
        if (moving) {
            int dx = (int) (destination >> 32) - (int) (position >> 32);
            int dy = (int) destination - (int) position;
            int step = toFixed(4);
            if (AppTHQswfb.withinRadius((long) dx << 32 | dy & 0xffffffffL, step)) {
                position = destination;
                moving = false;
            } else {
                int moveAngle = AppTHQswfb.angleOf((long) dx << 32 | dy & 0xffffffffL);
                position = AppTHQswfb.offsetByAngle(position, moveAngle, step);
            }
        }
        if (speedX != 0) {
            position += (long) speedX << 32;
            if (!canPlace(position, itemSize << 1)) {
                remove();
            }
        }
        if (type == 1) {
            // An enemy has the player in its sights once its time has come; a chasing one closes
            // in, and strikes at 15 s (a8's marker blinks from 13 s).
            int elapsed = AppTHQswfb.getClockValue() - chaseStartTime;
            if (elapsed >= 0) {
                lockedTarget = AppTHQswfb.playerActor.id;
            }
            if (chasing && elapsed >= 15000) {
                strike();
            } else if (chasing && elapsed > 0) {
                moveTo(home);
            }
        }
        if (type == 16) {
            // A companion shot shows as its firing frame and flash only (Effects), and is spent.
            remove();
        }
    }

    private static int lastId;
    // Formations: x and y percent offsets of each member from the wave's entry point.
    public static final byte[][] waveShapes = { { 0, 0 }, { -10, 0, 10, 0 }, { -15, 0, 0, 5, 15, 0 } };
    // Entry points of a wave, x and y percent of the view, chosen by the wave's entry index.
    public static final byte[][] waveEntries = { { 20, 10, 80, 10, 50, 5, 35, 15 }, { 80, 10, 20, 10, 50, 5, 65, 15 } };
    // Gestures recognised since the stage began; the lessons of stages 2 and 3 wait for one.
    public static int gestureCount;
    // Targets of the current choice round still standing.
    public static int targetsLeft;
    public static boolean allCollected;
    // While positive, the type 8 unit is not drawn.
    public static int hitCounter;
    // Time of the last cash pick-up, -1 for none; with blinkAfterCash set units blink 400 ms after it.
    public static int cashTime = -1;
    public static boolean blinkAfterCash;

    public final int id = ++lastId;
    // Pixels above the ground position; baseAltitude is where a dropped item rests.
    public int altitude;
    public int baseAltitude;
    public int height;
    public int slot;
    public int groupIndex;
    public int itemId;
    public int choiceCount;
    public int state;
    public int stateTime;
    // Facing, 0 to 3, and the angle of the unit's icon in a 512-step circle.
    public int lane;
    public int angle;
    public boolean ready;
    // A chasing unit counts its chase from chaseStartTime.
    public boolean chasing;
    public int chaseStartTime;
    public int randomSeed = AppTHQswfb.randomMod(512);

    public final void addChoice(int choice) {
        choiceValues[choiceCount++] = choice;
    }

    public final void setAction(int action) {
        state = action;
        stateTime = AppTHQswfb.getClockValue();
    }

    // Milliseconds spent in the current state; the sprites take their frame from it.
    public final int ageTicks() {
        return AppTHQswfb.getClockValue() - stateTime;
    }

    // Stacked sprites over the unit sit 12 pixels apart, upwards.
    public final int slotOffset(int n) {
        return -n * 12;
    }

    // The unit a chaser faces: the player, or failing that any other unit.
    public static final Unit findOtherUnit(int id) {
        Unit other = null;
        for (Entity e = first; e != null; e = e.next()) {
            if (e instanceof Unit && ((Unit) e).id != id && (other == null || e.type == 0)) {
                other = (Unit) e;
            }
        }
        return other;
    }

    // Opens the stage and every one before it.
    public static final void unlockStage(int stage) {
        if (stage > AppTHQswfb.lastUnlockedStage) {
            AppTHQswfb.lastUnlockedStage = stage;
        }
    }

    /**
     * Brings in count enemies (type 1) of the given variant at entry point entry of entries, each
     * on the next member of shape (members taken step apart, size members in all). The first
     * starts its chase after delay plus up to delayJitter ms, each next one interval plus up to
     * intervalJitter ms later; chase starts them chasing at once. All face lane.
     */
    public static final void spawnWave(byte[] shape, int delay, int delayJitter, int interval, int intervalJitter,
            byte[] entries, int step, int size, int variant, int entry, int count, boolean chase, int lane) {
        int start = AppTHQswfb.getClockValue() + delay + AppTHQswfb.randomMod(delayJitter);
        for (int i = 0; i < count; i++) {
            int member = (entry + i * step) % size << 1;
            Unit enemy = new Unit(1);
            enemy.variant = variant;
            // The first of the body rows drawUnitBody draws (actions 10 to 15, outfitFrame).
            enemy.setAction(10);
            enemy.setPosition(AppTHQswfb.percentToPosition(entries[entry << 1] + shape[member], entries[(entry << 1) + 1] + shape[member + 1], variant));
            enemy.lane = lane;
            enemy.chasing = chase;
            enemy.chaseStartTime = start;
            start += interval + AppTHQswfb.randomMod(intervalJitter);
        }
    }

    // The stage's objective starts: its enemies (stageEnemyCounts, 30 to 80) come in waves (processSpawns).
    public static final void startObjective(int stage) {
        objectiveActive = true;
        pendingCount = AppTHQswfb.stageEnemyCounts[stage];
    }

}

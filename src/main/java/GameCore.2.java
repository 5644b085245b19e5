import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCore
    extends MIDlet
    implements Runnable {

	public static int appState;
	public static GameCore instance;
	public static final Object lock = new Object();
	public static int lastKey;
	private static final int[] keyBuffer = new int[16];
	public static final Channel[] channels = new Channel[4];
	private static boolean paused;
	private static int[] INDEX_DEFAULT = { 0, 3, 0 };
	private static boolean[] INDEX_SAVE = new boolean[3];
	private static int settingCount = 3;
	private static final int[] textOffsets = new int[339];
	public static final byte[] resourceData;
	public static DataInputStream resourceStream;
	public static int[] palette;
	private static Image[] images;
	private static long lastFrameTime;
	private static int frameDelay;
	private static int frameSkip;
	public static int[] textIndex;
	public static int canvasWidth;
	public static int canvasHeight;
	private static boolean soundEnabled;
	public static int scrollOffset;
	public static int levelStartFrame;
	public static final int worldWidth;
	public static final int worldOriginX;
	public static final int worldOriginY;
	public static int menuIndex;
	public static int menuCount;
	public static int menuScroll;
	public static GameObject player;
	public static boolean playerAlive;
	public static boolean playerVisible;
	public static GameObject companion;
	public static int selectedTarget;
	public static long startPosition;
	public static int companionLevel;
	public static int companionSprite;
	public static int companionWidth;
	public static int companionHeight;
	public static byte[][] levelData;
	public static int[] powerupDurations;
	public static final int[] comboPoints;
	public static final byte[] slotOrder;
	public static GameClock clock;
	public static int frameCount;
	public static boolean levelEnding;
	public static boolean levelHalted;
	/**
	 * -1 marks an inactive powerup; otherwise the value is its gameTime at activation.
	 */
	public static int[] powerupStartTimes;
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
	public static String[] messages;
	public static GameObject[] messageActors;
	/**
	 * 1 means won, 2 failed, 3 bonus finished.
	 */
	public static int levelResult;
	public static int lastEvent;
	public static int pendingAction;
	public static int lastCrosserTime;
	public static int crosserInterval;
	public static final int crosserSpeed;
	public static boolean musicEnabled;
	public static boolean vibrationEnabled;
	public static short[] decorData;
	public static int decorLength;
	public static short[] spawnData;
	public static int spawnLength;
	public static byte[] levelLayouts;
	public static byte[] companionSprites;
	public static byte[] stringData;
	public static int[] levelHints;
	public static final byte[] startSpecials;
	public static final byte[] startLives;
	public static final byte[] startEnergy;
	public static int[] companionFireDelays;
	public static byte[] companionRampTimes;
	public static int[] companionHealthValues;
	public static int menuSelection;
	public static int difficulty;
	public static int bonusDifficulty;
	public static int selectedMessage;
	public static int baseScore;
	public static int levelScore;
	public static int levelIndex;
	public static int levelPhase;
	public static int layoutIndex;
	public static boolean messagesShown;
	public static boolean hudDirty;
	public static int companionType;
	public static int pauseStart;
	public static byte[] companionFireOffsets;
	public static int hudMode;
	public static int hudValue;
	public static int hudTimestamp;
	public static int hudPercent;
	public static Image backgroundImage;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static boolean redrawBackground;
	public static boolean redrawHud;
	public static boolean redrawScore;
	public static boolean redrawLives;
	public static boolean redrawMenu;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFrame;
	public static int transitionFrame;
	public static int transitionTime;
	public static int transitionType;
	public static final int[] soundIds;
	public static boolean fullRedraw;

	// Loads a 5 x 16 level grid; the resource is stored row by row
	public static final void loadLevelGrid(int level) {
		if (levelData == null) {
			levelData = new byte[5][16];
		}
		loadResource("levels", level, false);
		for (int row = 0; row < 16; row++) {
			for (int col = 0; col < 5; col++) {
				// levelData is indexed [column][row], so the row-major resource is transposed
				// here.
				levelData[col][row] = resourceData[row * 5 + col];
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
					byte cell = levelData[col][row];
					frame = cell >> 4 & 0xf;
					lift = cell & 0xf;
				} else {
					frame = levelData[2][0] >> 4 & 0xf;
					lift = 0;
				}
				if (lift != 15) {
					// Columns sit two cells apart and odd rows shift right by one cell, giving a
					// staggered grid.
					drawSpriteFrame(graphics, sprite, ((col << 1) + (row & 1)) * cellWidth + left, row * rowHeight - lift + top, frame);
				}
			}
		}
	}

	public static final void releaseLevel() {
		Entity.clearAll();
		GameObject.releaseAll();
		GameObject.releaseImages();
		Effects.clear();
	}

	private static final void resetLevelState() {
		GameObject.resetAll();
		messagesShown = false;
		for (int i = 19; i >= 0; i--) {
			messageActors[i] = null;
			messages[i] = null;
		}
		selectedMessage = -1;
		if (isBonusMode()) {
			startBonusRound(0);
		}
		int now = gameTime();
		GameObject.setScore(0);
		GameObject.lastHitType = -1;
		GameObject.hitCount = 0;
		GameObject.lastHitTime = -1;
		Effects.reset();
		if (currentTheme() == 7 | currentTheme() == 8) {
			Effects.loadThemeEffects();
		}
		// Bonus rounds use their own difficulty to pick starting specials, lives and energy.
		int difficultyIndex = isBonusMode() ? bonusDifficulty : difficulty;
		GameObject.specialCount = startSpecials[difficultyIndex];
		GameObject.maxLives = startLives[difficultyIndex];
		GameObject.maxEnergy = startEnergy[difficultyIndex] * 100;
		// The shown lives start equal to the real lives, so nothing animates at level start.
		GameObject.shownLives = GameObject.maxLives;
		GameObject.lives = GameObject.shownLives;
		GameObject.lastLifeChange = -1;
		GameObject.livesTimestamp = now;
		if (hasCompanion()) {
			GameObject.companionMaxHealth = companionHealthValues[companionType];
			GameObject.companionHealth = GameObject.companionMaxHealth;
			GameObject.companionShownHealth = GameObject.companionHealth;
			GameObject.companionHealthChange = -1;
			companion.visible = true;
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

	private static final void startLevel() {
		if (hasCompanion()) {
			companionSprite = companionSprites[companionType];
			companionWidth = spriteWidth(companionSprite);
			companionHeight = spriteHeight(companionSprite);
		}
		int companionOffset = placePlayer(false);
		player.resetState(false, -1);
		if (GameObject.specialCount > 0) {
			player.setWeapon(2);
		}
		playerVisible = true;
		playerAlive = true;
		player.target = null;
		GameObject.initLevel(layoutIndex, startPosition);
		if (hasCompanion()) {
			Entity follower = companion;
			long base = startPosition;
			// The companion starts companionOffset to the side of the start position and a tenth
			// of its height lower.
			long offset = (long) companionOffset << 32 | Entity.toFixed(companionHeight / 10) & 0xffffffffL;
			// Positions pack x in the high and y in the low 32 bits; add both halves separately
			follower.setPosition((long) ((int) (base >> 32) + (int) (offset >> 32)) << 32 | (int) base + (int) offset & 0xffffffffL);
			companion.target = null;
		}
		prepareLevel();
		if (!isBonusMode()) {
			int level = levelIndex;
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
		if (!showLevelHint(levelIndex)) {
			clearHint();
		}
		// The objective is enabled only when no tutorial is running.
		if (tutorialStep == 0) {
			GameObject.enableObjective(initialTarget());
		} else {
			GameObject.objectiveActive = false;
		}
		resetHud();
		resetCounters();
		GameObject.killCount = 0;
		scrollOffset = 0;
		levelStartFrame = frameCount;
		levelEnding = false;
		levelHalted = false;
	}

	public static final int placePlayer(boolean smooth) {
		int horizon = levelLayouts[(layoutIndex << 1) + 1] * 320 / 100;
		int baseY = max(groundLine(horizon, 320), playerBaseline(81, 21));
		int companionOffset = 0;
		int x = worldOriginX + (worldWidth >> 1);
		if (hasCompanion()) {
			companionOffset = Entity.toFixed(companionWidth << 1);
			// Moves the player left by 3/8 of the companion offset (12 / 32).
			x -= companionOffset * 12 >> 5;
		}
		// Packs x into the high 32 bits and y into the low; the mask keeps a negative y from
		// spilling into x.
		startPosition = (long) x << 32 | worldOriginY + Entity.toFixed(baseY) & 0xffffffffL;
		long position = adjustPosition(adjustPosition(startPosition, 730, GameObject.playerWidth >> 1), 38, GameObject.playerWidth >> 1);
		if (smooth) {
			player.moveTo(position);
		} else {
			player.setPosition(position);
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
		GameObject crosser = createActor(15, x, y, 0, 0);
		crosser.speedX = speed;
		crosser.setState(state);
	}

	private static GameObject createActor(int type, int x, int y, int yOffset, int variant) {
		GameObject actor = new GameObject(type);
		actor.variant = variant;
		actor.setPosition(percentToPosition(x, y + yOffset, variant));
		return actor;
	}

	public static final long percentToPosition(int x, int y, int sprite) {
		int px = percentToX(sprite, x);
		int py = percentToY(sprite, y);
		return (long) (worldOriginX + Entity.toFixed(px)) << 32 | worldOriginY + Entity.toFixed(py) & 0xffffffffL;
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
		if (levelPhase == 0 && (levelIndex == 0 || levelIndex == 17)) {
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
		int horizon = levelLayouts[(layoutIndex << 1) + 1] * 320 / 100;
		if (sprite != 53 && sprite != 54) {
			// Other sprites map 0..100 percent onto the area from the horizon to the bottom;
			// sprites 53 and 54 map onto 0..123 px from the top.
			return horizon + percent * (320 - horizon) / 100;
		}
		return clamp(percent, 0, 100) * 123 / 100;
	}

	public static final void spawnLevelActors(int section) {
		boolean special = false;
		int index = findSection(section, spawnData, spawnLength);
		int base = baselinePercent(320, 81, 21);
		while (index < spawnLength && spawnData[index] != -32768 && spawnData[index] != -32767) {
			short sprite = spawnData[index++];
			// Sprite 79 becomes type 13, sprite 100 type 14, and all others type 12.
			int type = sprite == 79 ? 13 : sprite == 100 ? 14 : 12;
			special = special || sprite == 79 || sprite == 100;
			// Arguments evaluate left to right, so x is read before y. The baseline percent is
			// added to y, and the sprite becomes the variant.
			createActor(type, spawnData[index++], spawnData[index++], base, sprite);
		}
		if (special) {
			setTracked((Entity) null);
		}
	}

	public static final int baselinePercent(int height, int baseHeight, int margin) {
		int horizon = levelLayouts[(layoutIndex << 1) + 1] * height / 100;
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
		// Slots 0..18 receive order 0..18, so slotOrder needs at least 19 entries.
		for (byte slot = 0; slot <= 18; slot++) {
			next = assignSlot(true, slot, next);
		}
	}

	private static final byte assignSlot(boolean enabled, byte slot, byte next) {
		if (enabled) {
			slotOrder[slot] = next;
			next++;
		} else {
			slotOrder[slot] = -1;
		}
		return next;
	}

	public static void endLevel() {
		pendingAction = -1;
		setGameState(1);
		GameObject.specialCount = 0;
		resetCounters();
		resetHud();
	}

	public static void syncClock() {
		syncTime(currentTime());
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
			if (messages[i] == null) {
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
		// This marks the hint as shown even on a repeat, so later non-repeat requests are refused.
		markHintShown(hint);
		return true;
	}

	public static final void clearHint() {
		hintId = -1;
	}

	public static final boolean showLevelHint(int level) {
		int hint;
		if ((hint = levelHints[level]) != -1) {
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
		GameObject.notifyEvent(13 + kind);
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
				// Collectible types 2..5 are powerup kinds 0..3, matching new GameObject(2 +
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
		if (random(100) < chance) {
			int kind;
			if (forcedKind != -1) {
				kind = forcedKind;
			} else {
				int roll;
				// Kind 2 has a 40 percent chance, kinds 1, 0 and 3 have 20 percent each.
				if ((roll = random(100)) < 40) {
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
				GameObject item = new GameObject(2 + kind);
				if (Entity.canPlace(position, -GameObject.itemSize)) {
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

	public static final void startGame() {
		clock.start();
		resetKeys();
		resetTimers();
		resetEffects();
	}

	public static final void pauseGame() {
		clock.pause();
		pauseStart = captureTimestamp();
	}

	public static final void resumeGame() {
		clock.resume();
		holdInput(1000);
	}

	public static final void updateGame() {
		if (levelHalted) {
			return;
		}
		clock.tick();
		if (hintId != -1 && currentTime() > hintDeadline) {
			changeScreen(66);
			return;
		}
		// The objective is complete when no enemies or pending spawns remain and the companion is
		// absent or has health -1.
		if (isObjectiveMode() && GameObject.objectiveActive && GameObject.enemyCount == 0 && GameObject.pendingCount == 0 && (!hasCompanion() || GameObject.companionHealth == -1)) {
			levelEnding = true;
			// While leftovers of type 18 or 7 still exist, the result waits; levelEnding blocks
			// normal updates until a later frame finds none.
			if (!removeLeftovers()) {
				levelResult = 1;
				changeScreen(65);
			}
			return;
		}
		if (GameObject.lives == 0) {
			levelEnding = true;
			if (!removeLeftovers()) {
				int result;
				if (isBonusMode()) {
					result = 3;
				} else {
					byte saved = readSetting(18, false);
					// With no lives left, the level still counts as won on wave 10 if difficulty
					// matches saved setting 18.
					result = difficulty == saved && waveNumber == 10 ? 1 : 2;
				}
				levelResult = result;
				changeScreen(65);
			}
			return;
		}
		if (levelEnding) {
			return;
		}
		lastEvent = -1;
		syncTime(gameTime());
		if (tutorialStep != 0) {
			updateTutorial();
		}
		Entity.updateAll();
		Effects.update(gameTime());
		processSpawns();
		GameObject.updateActors();
		spawnCrossers();
		GameObject.updateHealth();
		GameObject.updateEnergy();
		expirePowerups();
		if (GameObject.comboLevel >= 1) {
			// comboLevel 1..5 indexes comboPoints; powerup 3 adds one point except at level 5.
			GameObject.addPoints(comboPoints[GameObject.comboLevel - 1] + (GameObject.comboLevel != 5 && isPowerupActive(3) ? 1 : 0));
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
		return clock.time;
	}

	public static final void spawnCrossers() {
		// Crossers appear from level 3 on, except level 17, only in phase 0 and with no blockers.
		if (levelIndex >= 3 && levelIndex != 17 && levelPhase == 0 && GameObject.blockerCount <= 0) {
			int now = gameTime();
			if (now - lastCrosserTime > crosserInterval) {
				boolean fromLeft;
				int y;
				if (hasCompanion() && companionType == 4) {
					if (GameObject.blockerCount > 0) {
						return;
					}
					if (GameObject.companionHealth == -1 || GameObject.companionHealth >= GameObject.companionMaxHealth) {
						return;
					}
					fromLeft = false;
					int horizon = levelLayouts[(layoutIndex << 1) + 1] * 320 / 100;
					int companionY = Entity.fromFixed((int) ((Entity) companion).position - worldOriginY);
					// For companion type 4, crossers come from the right, only while the companion
					// is alive and hurt. They appear 9..15 px below it, converted to percent below
					// the horizon.
					y = (companionY + 9 + random(7) - horizon) * 100 / (320 - horizon);
				} else {
					fromLeft = random(2) == 0;
					y = 1 + random(5);
				}
				// Starting at -5 or 105 percent puts the crosser just off screen.
				spawnCrosser(fromLeft ? -5 : 105, y, fromLeft ? crosserSpeed : -crosserSpeed, 3);
				// The next crosser comes after 6000..15999 time units, measured with gameTime.
				crosserInterval = 6000 + random(10000);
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
		int delay = now >= rampTime ? fastDelay : interpolate(slowDelay, fastDelay, now, rampTime);
		if (isObjectiveMode() && levelIndex == 18 && waveNumber == 10) {
			delay >>= 1;
		}
		int frames = delay / 60;
		// frames is delay / 60, so delay must be at least 60 or the modulo divides by zero. For
		// example, a stored delay of 20 gives 2000 slow, 1000 fast, and 2000 / 60 = 33 frames
		// between shots.
		if (frameCount % frames == 0) {
			GameObject shot = new GameObject(16);
			shot.altitude = companionHeight * 3 >> 2;
			byte offsetX = companionFireOffsets[companionType << 1];
			byte offsetY = companionFireOffsets[(companionType << 1) + 1];
			long origin = ((Entity) companion).position;
			long offset = (long) Entity.toFixed((int) offsetX) << 32 | Entity.toFixed(offsetY + shot.altitude) & 0xffffffffL;
			shot.setPosition((long) ((int) (origin >> 32) + (int) (offset >> 32)) << 32 | (int) origin + (int) offset & 0xffffffffL);
			shot.variant = shot.altitude;
			companion.playAnimation(24);
			GameObject.countShot(1);
			companion.effect = Effects.create(companion, false, offsetX, offsetY, 2, 2, 4, 1000);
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
		if (!hasTargetedEnemy() && GameObject.enemyCount != 0) {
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
		if (GameObject.enemyCount == 0) {
			return false;
		}
		for (Entity entity = Entity.first; entity != null; entity = entity.next()) {
			if (entity.type == 1 && ((GameObject) entity).lockedTarget != -1) {
				return true;
			}
		}
		return false;
	}

	public static final void nextTutorialStep() {
		tutorialStep++;
		tutorialStepTime = gameTime();
	}
}

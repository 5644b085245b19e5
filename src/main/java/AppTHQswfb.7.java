import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswfb extends MIDlet implements Runnable {

	public static int runState;
	public static AppTHQswfb instance;
	public static final Object lock = new Object();
	public static int canvasWidth;
	public static int canvasHeight;
	private static int maxLevel = 3;
	public static int[] scores;
	private static byte[][] levelData;
	private static Image[] images;
	private static int loadStep;
	public static int[] settings;
	public static int menuIndex;
	public static int chapter;
	public static int chapterStage;
	private static int[] keyCodes;
	private static boolean soundOn;
	private static boolean vibrationOn;
	public static int frameTime;
	public static Unit currentScene;
	public static int selectedSlot;
	public static long startPosition;
	public static int timer;
	public static int viewHeight;
	public static final byte[] codeTable;
	public static boolean levelJump;
	public static int score;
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
	public static byte paddingA;
	public static int colorIndex;
	public static boolean hasTitle;
	public static boolean dying;
	public static int cheatMode;
	public static String message;
	public static boolean cheatsEnabled;
	public static boolean cheatUsed;
	public static boolean debugMode;
	public static boolean godMode;
	public static boolean freezeTimer;
	public static boolean showHitboxes;
	public static boolean showStats;
	public static boolean linkNeedsExit;
	public static short[] primaryData;
	public static int primaryCapacity;
	public static int primaryLength;
	public static int primaryGroup;
	public static short[] secondaryData;
	public static int secondaryCapacity;
	public static int secondaryLength;
	public static int secondaryGroup;
	public static final byte[] chapterStarts;
	public static byte[] roundAnswers;
	public static byte[] roundFlags;
	public static final byte[] groupBounds;
	public static int quickStage;
	public static int unlockedCount;
	public static int lives;
	public static int selectedStage;
	public static int levelId;
	public static boolean specialMode;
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
	 * paddingA is the scripted step. 0 means no step is running, and values with no case do
	 * nothing. Cases 13, 27 and 42 end the script by setting it back to 0 and refreshing
	 * colorIndex.
	 */
	public static final void stepScene() { switch (paddingA) { case 1: Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveTargets[0], 1, 3, 7, 0, 2, false, 0); advancePhase(); break; case 2: if (tryAdvance()) { tryAction(118, -1, true); } break; case 3: if (tryCommit(Unit.liveCount == 0, 119, 8000, 7)) { tryAction(120, -1, true); } break; case 4: if (elapsedAtLeast(500)) { Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveTargets[0], 1, 3, 7, 1, 2, false, 0); } break; case 5: if (tryAdvance()) { tryAction(121, -1, true); } break; case 6: if (tryCommit(Unit.liveCount == 0, 122, 8000, 7)) { tryAction(123, -1, true); } break; case 7: if (elapsedAtLeast(500)) { Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveTargets[0], 1, 3, 8, 3, 1, false, 0); } break; case 8: if (tryAdvance()) { tryAction(124, -1, true); } break; case 9: if (tryCommit(Unit.liveCount == 0, 125, 8000, 8)) { tryAction(126, -1, true); } break; case 10: if (elapsedAtLeast(500)) { Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveTargets[0], 1, 3, 8, 1, 1, false, 0); Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveTargets[1], 1, 3, 8, 2, 1, false, 0); } break; case 11: if (tryAdvance()) { tryAction(127, -1, true); } break; case 12: if (tryCommit(Unit.liveCount == 0, 128, 8000, 8)) { tryAction(129, -1, true); } break; case 13: if (Unit.liveCount == 0) { paddingA = 0; colorIndex = getActiveCount(); Unit.startSequence(effectiveLevel()); } break; case 20: if (elapsedAtLeast(1000)) { tryAction(130, -1, true); } break; case 21: tryCommit(Unit.hitCount > 0, 131, 8000, 2); break; case 22: if (elapsedAtLeast(300)) { Unit.spawnWave(Unit.waveShapes[2], 2500, 200, 2200, 200, Unit.waveTargets[0], 1, 3, 7, 3, 1, false, 0); tryAction(132, -1, true); } break; case 23: tryAdvance(); break; case 24: if (elapsedAtLeast(2000)) { tryAction(133, -1, true); } break; case 25: if (Unit.liveCount == 0) { advancePhase(); advancePhase(); } else tryCommit(Unit.hitCount == 0, 134, 8000, 0); break; case 26: if (elapsedAtLeast(1000)) { tryAction(135, -1, true); } break; case 27: if (Unit.liveCount == 0) { paddingA = 0; colorIndex = getActiveCount(); Unit.startSequence(effectiveLevel()); } break; case 30: if (elapsedAtLeast(1000)) { tryAction(136, -1, true); } break; case 31: commitIfTrue(hasTitle); break; case 32: if (elapsedAtLeast(2000)) { tryAction(137, -1, true); } break; case 33: if (Unit.progress == -1) { paddingA = 42; colorIndex = getActiveCount(); } else if (Unit.targetsLeft == 0) { paddingA = 38; colorIndex = getActiveCount(); } else commitIfTrue(dying); break; case 34: if (elapsedAtLeast(500)) { tryAction(138, -1, true); } break; case 35: tryCommit(Unit.targetsLeft < 3, 139, 10000, -1); break; case 36: if (elapsedAtLeast(500)) { tryAction(140, -1, true); } break; case 37: tryCommit(Unit.targetsLeft == 0, 141, 10000, -1); break; case 38: if (elapsedAtLeast(500)) { tryAction(142, -1, true); } break; case 39: tryCommit(Unit.hitCount > 0, 143, 10000, -1); break; case 40: tryCommit(Unit.progress < Unit.goal, 144, 10000, -1); break; case 41: if (elapsedAtLeast(500)) { tryAction(145, -1, true); } break; case 42: paddingA = 0; colorIndex = getActiveCount(); if (Unit.progress > 0) { Unit.startSequence(effectiveLevel()); } break;
		}
	}

	/**
	 * The marker sits 28 pixels above the unit's raised position, since altitude is subtracted
	 * from the ground y.
	 */
	public static final void showMarkerAbove(Unit unit) {
		long pos;
		Overlay.spawn(null, false, Entity.getX(pos = ((Entity) unit).position), Entity.getY(pos) - unit.altitude - 28, 20, 20, 7, 1000);
	}

	/**
	 * Each of the three targets adds three choices to the scene, so nine in all. The group's
	 * choice count must be at least 1, or the modulo throws ArithmeticException. With fewer than 3
	 * choices, the same choice repeats.
	 */
	public static final void spawnTargets(long position) {
		Unit scene = AppTHQswfb.currentScene;
		scene.reinit(false, scene.type);
		for (int slot = 0; slot < 3; slot++) {
			Unit target = new Unit(9);
			target.setPosition(position);
			target.slot = slot;
			// Three quarters of the view height, e.g. 200 -> 150.
			target.altitude = viewHeight * 3 >> 2;
			int group = scene.groupIndex;
			byte start = groupBounds[group];
			int count = groupBounds[group + 1] - start;
			// choices are rotated by a random amount while a scripted step is running
			int shift = paddingA != 0 ? randomInt(count) : 0;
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
				dropped.itemId = ((Entity) currentScene).slotValues[target.slot];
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
		setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	public static final void saveClipB(Graphics graphics) {
		savedClipX2 = graphics.getClipX();
		savedClipY2 = graphics.getClipY();
		savedClipWidth2 = graphics.getClipWidth();
		savedClipHeight2 = graphics.getClipHeight();
	}

	public static final void restoreClipB(Graphics graphics) {
		setClip(graphics, savedClipX2, savedClipY2, savedClipWidth2, savedClipHeight2);
	}

	// Picks the type 13/14 entity with the largest low position word, other than the excluded one.
	public static final void triggerLowestOther(Entity excluded) {
		Unit lowest = null;
		for (Entity entity = Entity.first; entity != null; entity = entity.next()) {
			if (entity != excluded && (entity.type == 13 || entity.type == 14)
					&& (lowest == null || (int) entity.position > (int) ((Entity) lowest).position)) {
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
		if (isTrialMode() && selectedStage == 5) {
			return 4;
		}
		return selectedStage;
	}

	public static final boolean isSpecialMode() {
		return specialMode;
	}

	public static final void loadCheatSetting() {
		String appProperty;
		// Only the exact text "TRUE", after trimming, enables cheats. The check is case-sensitive,
		// and a missing property disables them.
		cheatsEnabled = (appProperty = instance.getAppProperty("Enable-Cheats")) != null
				&& "TRUE".equals(appProperty.trim());
	}

	public static void applyCheatCode(int code) {
		if (cheatsEnabled) {
			if (currentScreen() == 20) {
				if (isTrialMode() && code == 13107) {
					cheatUsed = true;
					cheatMode = 3;
					setScreen(65);
				} else if (isQuickMode() && code == 4369) {
					cheatUsed = true;
					cheatMode = 2;
					setScreen(65);
				} else if (isQuickMode() && code == 8738) {
					cheatUsed = true;
					cheatMode = 1;
					setScreen(65);
				} else if (code >= 39313 && code <= 39317) {
					cheatUsed = true;
					resetProgress();
					resetRecords();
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
				} else if (code == 8773) {
					cheatUsed = true;
					showHitboxes = !showHitboxes;
				} else if (code == 21811) {
					cheatUsed = true;
					showStats = !showStats;
				} else if (code == 34833) {
					cheatUsed = true;
					resetTables();
					Unit.startLevel(levelId, AppTHQswfb.startPosition);
				} else if (code == 34850) {
					cheatUsed = true;
					resetTables();
					levelJump = true;
					setScreen(67);
				} else if (code >= 9008 && code <= 9011) {
					cheatUsed = true;
					long origin = AppTHQswfb.startPosition;
					long offset = (long) 0 << 32 | 131072 & 0xffffffffL;
					// adds the high and low 32-bit halves of the packed positions separately
					spawnEntity(100, (long) ((int) (origin >> 32) + (int) (offset >> 32)) << 32 | (int) origin + (int) offset & 0xffffffffL,
							0 + code - 9008);
				} else if (code == 33573) {
					cheatUsed = true;
					unlockAll();
				} else {
					int low;
					byte stageNo;
					// low byte holds the stage number as two decimal digits
					if (code >= 349440 && code <= 349464 && (stageNo = (byte) (((low = code & 0xff) >> 4) * 10 + (low & 0xf))) < 19
							&& codeTable[stageNo] != -1) {
						cheatUsed = true;
						if (isQuickMode()) {
							quickStage = stageNo;
						} else {
							int chapterIdx;
							// Picks the highest of the five chapters whose start is not after the
							// stage.
							for (chapterIdx = 4; chapterIdx >= 0 && chapterStarts[chapterIdx] > stageNo; chapterIdx--) {}
							chapter = chapterIdx;
							chapterStage = stageNo - chapterStarts[chapterIdx];
						}
						selectedStage = stageNo;
						// The chosen stage is stored before the jump screen is set.
						saveStore("swfbgf");
						levelJump = true;
						setScreen(67);
					}
				}
			}
			// These three codes are honoured on any screen. All the codes above apply only on
			// screen 20.
			if (code == 17476) {
				cheatUsed = true;
				unlockedCount = 18;
				saveStore("swfbgf");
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
			return formatText(77, appProperty, null, null, null);
		}
		return formatText(76, appProperty, null, null, null);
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

	public static final void addPrimaryEntry(int group, int first, int second, int third) {
		appendPrimary(group, first, second, third, 3);
	}

	public static final void addSecondaryEntry(int group, int first, int second, int third) {
		appendSecondary(group, first, second, third, 3);
	}

	public static final void resetTables() {
		// Group -1 makes the first appended group, even group 0, get its marker. The tables must
		// be cleared before the init calls refill them, or the new entries would land in the old
		// last group without markers.
		primaryData = null;
		primaryCapacity = 0;
		primaryLength = 0;
		primaryGroup = -1;
		secondaryData = null;
		secondaryCapacity = 0;
		secondaryLength = 0;
		secondaryGroup = -1;
		initBaseEntries();
		initMoreEntries();
		initExtraEntries();
		initSecondaryEntries();
	}

	// Appends a triple; a new group is preceded by the marker -32768 and the group number.
	public static final void appendPrimary(int group, int first, int second, int third, int needed) {
		if (group > AppTHQswfb.primaryGroup) {
			needed += 2;
		}
		// Uses >=, so at least one cell always stays free past the write. Example: the first call
		// for group 0 needs 3+2=5; 0+5 >= 0 grows the array to 50, then writes -32768, 0 and the
		// triple, leaving length 5.
		if (primaryLength + needed >= primaryCapacity) {
			int newCapacity;
			short[] grown = new short[newCapacity = primaryCapacity + 50];
			// Unused cells hold -32767, which differs from the -32768 group marker.
			for (int k = newCapacity - 1; k >= 0; k--) {
				grown[k] = -32767;
			}
			if (primaryData != null) {
				System.arraycopy(primaryData, 0, grown, 0, primaryCapacity);
			}
			primaryData = grown;
			primaryCapacity = newCapacity;
		}
		if (group > AppTHQswfb.primaryGroup) {
			primaryData[primaryLength++] = -32768;
			primaryData[primaryLength++] = (short) group;
			AppTHQswfb.primaryGroup = group;
		}
		primaryData[primaryLength++] = (short) first;
		primaryData[primaryLength++] = (short) second;
		primaryData[primaryLength++] = (short) third;
	}

	// Appends a triple; a new group is preceded by the marker -32768 and the group number.
	public static final void appendSecondary(int group, int first, int second, int third, int needed) {
		if (group > AppTHQswfb.secondaryGroup) {
			needed += 2;
		}
		if (secondaryLength + needed >= secondaryCapacity) {
			int newCapacity;
			short[] grown = new short[newCapacity = secondaryCapacity + 50];
			for (int k = newCapacity - 1; k >= 0; k--) {
				grown[k] = -32767;
			}
			if (secondaryData != null) {
				System.arraycopy(secondaryData, 0, grown, 0, secondaryCapacity);
			}
			secondaryData = grown;
			secondaryCapacity = newCapacity;
		}
		if (group > AppTHQswfb.secondaryGroup) {
			secondaryData[secondaryLength++] = -32768;
			secondaryData[secondaryLength++] = (short) group;
			AppTHQswfb.secondaryGroup = group;
		}
		secondaryData[secondaryLength++] = (short) first;
		secondaryData[secondaryLength++] = (short) second;
		secondaryData[secondaryLength++] = (short) third;
	}

	public static final void initSecondaryEntries() {
		addSecondaryEntry(0, 61, 13, 45);
		addSecondaryEntry(1, 61, 85, 42);
		addSecondaryEntry(1, 61, 95, 48);
		addSecondaryEntry(3, 68, 5, 40);
		addSecondaryEntry(3, 73, 15, 45);
		addSecondaryEntry(4, 67, 48, 105);
		addSecondaryEntry(4, 67, 100, 50);
		addSecondaryEntry(5, 67, 36, 107);
		addSecondaryEntry(5, 68, 38, 115);
		addSecondaryEntry(5, 73, 2, 47);
		addSecondaryEntry(7, 100, 10, 0);
		addSecondaryEntry(7, 100, 18, 9);
		addSecondaryEntry(7, 100, 23, 0);
		addSecondaryEntry(9, 90, 100, 38);
		addSecondaryEntry(9, 88, 90, 44);
		addSecondaryEntry(9, 83, 70, 45);
		addSecondaryEntry(10, 86, 90, 45);
		addSecondaryEntry(11, 89, 50, 42);
		addSecondaryEntry(12, 71, 87, 45);
		addSecondaryEntry(12, 70, 96, 42);
		addSecondaryEntry(12, 68, 14, 43);
		addSecondaryEntry(12, 68, 50, 110);
		addSecondaryEntry(13, 79, 30, 2);
		addSecondaryEntry(13, 79, 38, 0);
		addSecondaryEntry(13, 79, 60, 0);
		addSecondaryEntry(13, 79, 45, 8);
		addSecondaryEntry(13, 79, 50, 0);
		addSecondaryEntry(13, 79, 65, 7);
		addSecondaryEntry(13, 79, 70, 3);
		addSecondaryEntry(14, 71, 97, 55);
		addSecondaryEntry(14, 73, 93, 49);
		addSecondaryEntry(14, 68, -2, 50);
		addSecondaryEntry(14, 68, 34, 101);
		addSecondaryEntry(15, 61, 43, 23);
		addSecondaryEntry(15, 61, 60, 18);
	}
}

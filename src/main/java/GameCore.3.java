import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCore extends MIDlet implements Runnable {
	public static int tick;
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	private static int frameSkip;
	private static final int[] commandQueue = new int[16];
	private static int commandCount;
	private static int[] iconYOffset = {0, 3, 0};
	private static int GAME_SCREEN_ID = 1;
	private static int LEVEL_SCREEN_ID = 2;
	private static int HIGHSCORE_TEXT_ID = 3;
	public static final String[] stringTable = new String[339];
	private static int imageCount;
	private static int keyBuffer;
	private static long heldKeys;
	public static int[] bestLevel;
	public static int[] bestScores;
	public static int grapHH;
	public static int cellH;
	public static final int cellWidth2;
	public static int levelNumber2;
	public static int setupRandomWindow;
	public static long lastFrameTime;
	public static int offsetY;
	public static long flagBits;
	public static int lastScore;
	public static byte difficulty2;
	public static int flashStart;
	public static String message;
	public static boolean formUnfolding2;
	public static boolean elapsedTime2;
	public static short[] fontWidths;
	public static byte[] enemySpeeds;
	public static byte[] angleBytes;
	public static byte[] ammoBytes;
	private static int bestDistance;
	public static final byte[] bitPositions;
	public static final int[] colorTable;
	public static int[] keySequence;
	public static int keySequenceLength;
	public static int lastDirection;
	public static int[] levelStart2;
	private static int historyCount;
	public static Graphics backGraphics;
	public static int bombCount;
	public static int cellY;
	public static int cellWidth;
	public static int cellHeight;
	public static int hudX;
	public static int hudY;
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
	
	public static final void initEnemyTypes() {
		// min(50, n) caps these at 50. Every n here is below that, so the value is n.
		byte fl = (byte) min(50, 45);
		
		byte bx = (byte) min(50, 37);
		
		byte vx = (byte) min(50, 37);
		byte ex = (byte) min(50, 43);
		
		byte qx = (byte) min(50, 43);
		
		// min(Integer.MAX_VALUE, n) is always n. Results over 127 would wrap when cast to byte.
		int ic = Integer.MAX_VALUE;
		angleBytes[0] = fl;
		angleBytes[1] = fl;
		angleBytes[2] = fl;
		angleBytes[3] = fl;
		angleBytes[4] = fl;
		angleBytes[5] = fl;
		angleBytes[6] = fl;
		angleBytes[7] = fl;
		angleBytes[8] = fl;
		angleBytes[9] = fl;
		angleBytes[10] = fl;
		angleBytes[11] = fl;
		angleBytes[12] = bx;
		angleBytes[13] = vx;
		angleBytes[14] = bx;
		angleBytes[15] = vx;
		angleBytes[16] = bx;
		angleBytes[17] = vx;
		angleBytes[18] = (byte) min(ic, 54);
		angleBytes[19] = (byte) min(ic, 54);
		angleBytes[20] = (byte) min(ic, 40);
		angleBytes[21] = (byte) min(ic, 40);
		angleBytes[22] = (byte) min(ic, 60);
		angleBytes[23] = (byte) min(ic, 60);
		angleBytes[24] = (byte) min(ic, 43);
		angleBytes[25] = (byte) min(ic, 43);
		angleBytes[26] = (byte) min(ic, 40);
		angleBytes[27] = (byte) min(ic, 40);
		angleBytes[28] = (byte) min(ic, 50);
		angleBytes[29] = (byte) min(ic, 50);
		angleBytes[30] = (byte) min(ic, 54);
		angleBytes[31] = (byte) min(ic, 54);
		angleBytes[32] = (byte) min(ic, 35);
		angleBytes[33] = (byte) min(ic, 35);
		angleBytes[34] = (byte) min(ic, 60);
		angleBytes[35] = (byte) min(ic, 60);
		angleBytes[36] = (byte) min(ic, 54);
		angleBytes[37] = (byte) min(ic, 54);
		angleBytes[38] = (byte) min(ic, 35);
		angleBytes[39] = (byte) min(ic, 35);
		angleBytes[40] = (byte) min(ic, 60);
		angleBytes[41] = (byte) min(ic, 60);
		angleBytes[42] = (byte) min(ic, 54);
		angleBytes[43] = (byte) min(ic, 54);
		angleBytes[44] = (byte) min(ic, 35);
		angleBytes[45] = (byte) min(ic, 35);
		angleBytes[46] = (byte) min(ic, 60);
		angleBytes[47] = (byte) min(ic, 60);
		angleBytes[48] = (byte) min(ic, 54);
		angleBytes[49] = (byte) min(ic, 54);
		angleBytes[50] = (byte) min(ic, 35);
		angleBytes[51] = (byte) min(ic, 35);
		angleBytes[52] = (byte) min(ic, 60);
		angleBytes[53] = (byte) min(ic, 60);
		angleBytes[54] = (byte) min(ic, 40);
		angleBytes[55] = (byte) min(ic, 40);
		angleBytes[56] = (byte) min(ic, 60);
		angleBytes[57] = (byte) min(ic, 60);
		angleBytes[58] = (byte) min(ic, 40);
		angleBytes[59] = (byte) min(ic, 40);
		angleBytes[60] = (byte) min(ic, 53);
		angleBytes[61] = (byte) min(ic, 53);
		angleBytes[62] = ex;
		angleBytes[63] = qx;
		angleBytes[64] = ex;
		angleBytes[65] = qx;
		angleBytes[66] = ex;
		angleBytes[67] = qx;
	}
	
	public static final boolean isLevelClear() {
		// Index 73 counts as the level-clear state for input handling.
		if (getCurrentIndex() == 73) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void restartGame2() {
		showHelp2();
	}
	
	public static void initScreen() {
		setViewSize(320, 400);
	}
	
	// Draws the current message, bouncing briefly after flashStart is set
	public static void drawCountdown() {
		fillFrame(0);

		int offset=getElapsedTime()-GameCore.flashStart;
		
		// -1 means no flash is running. After 200 ticks the text rests at offset 0.
		if (GameCore.flashStart==-1 || offset>200) {
			offset=0;
		} else {
			// Maps 0..200 onto 0..180 (100 gives 90). The amplitude is half the font descent, and
			// the result is made positive so the text only moves down.
			offset=scaleSine(offset*180/200,fontDescent(0)>>1);
			if (offset<0)
				offset=-offset;
		}
		
		drawMessage(message, offset);
		drawPanel(2, false);
		
		markRedraw(false);
	}

	public static final void drawMessage(String msg, int offset) {
		final int sy = 76 + offset;
		// The text box begins 87 plus the descent below sy and always ends at y=320. With offset 0
		// and descent 4, sh=167 and height=153.
		final int sh = sy + 87 +
		  fontDescent(0);
		
		// Centres a 130-wide column on the screen.
		drawWrappedText(graphics,
		  (screenWidth >> 1) - 65,
		  sh, 130, 320 - sh, msg,
		  0,
		  0, 17);
		
		// The board stays at 76,76, so only the text bounces.
		drawBoard(graphics, getElapsedTime(), 76, 76, false);
	}
	
	public static void drawHelpScreen() {
		fillFrame(0);
		drawMessage(getString(10), 0);
	}
	
	public static void clearFrame() {
		fillFrame(0);
	}
	
	public static void drawTitleScreen() {
		fillFrame(0);
		applyClip(9288674242855232L);
		drawWrappedText(graphics,
		  0, 0,
		  screenWidth, screenHeight, getString(316), 2,
		  2,
		  6);
		// Undoes the state set by applyClip, so drawPanel draws outside it.
		popState();
		drawPanel(2, false);
	}
	
	public static void drawResultScreen() {
		fillFrame(0);
		
		drawStars(0);
		updateStars();
		int x = screenWidth >> 1;
		drawSprite(graphics, 14, x, 160);
		
		drawPanel(2, false);
		drawBarShort(300, getElapsedTime());
		markRedraw(true);
	}
	
	public static void drawPlayScreen() {
		fillFrame(0);
		drawStars(0);
		updateStars();
		LevelInfo level = findLayer();
		applyClip(9288674242855232L);
		
		int playerX = screenWidth >> 1, playerY = LevelInfo.getHeight() - 160;
		drawSprite(graphics, 14, playerX, playerY);
		level.draw(graphics);
		popState();
		drawPanel(2, false);
		int timenow = getClockValue();
		// bestDistance -1 means the 4000-tick timer is idle. It starts only on stages up to 8.
		if (bestDistance == -1 && LevelInfo.stage <= 8) {
			bestDistance = timenow;
			queueStop(4000);
		}
		
		if (bestDistance != -1) {
			drawFill(4000, timenow - bestDistance);
		}
		
		// Raises action 63 while the level is incomplete, or once the timer has run 4000 ticks.
		if (!LevelInfo.isComplete() || (bestDistance != -1 && timenow - bestDistance >= 4000)) {
			setPendingAction(63);
		}
	}
	
	public static void resetTimeMarker() {
		stopTone();
		// Returns the timer to idle so the next play screen can restart it.
		bestDistance = -1;
	}
	
	public static void updateScene() {
		LevelInfo level;
		// Updates only while findLayer returns a level.
		if ((level = findLayer()) == null) {
			return;
		}
		
		LevelInfo.update(0);
		return;
	}
	
	public static final int nextBitValue(int limit, int cur) {
		byte min = bitPositions[limit];
		int length;
		// The last group (index 8) runs from its start bit up to bit 32. Every other group ends
		// where the next one begins, so bitPositions must be in ascending order.
		if (limit == 9 - 1) {
			length = 32 - min;
		} else {
			length = bitPositions[limit + 1] - min;
		}
		// A one-value group has nothing else to pick from, so cur may be returned.
		if (length == 1) {
			return min;
		}
		int val = min + randomMod(length);
		if (val == cur) {
			// Redraws within a group of `length` values, skipping cur. For example, min=4,
			// length=3, cur=val=5 gives 4 + (2 + r) % 3, so r=0 gives 6 and r=1 gives 4. cur comes
			// back only if randomMod(length-1) returns length-1 or more.
			val = min + (1 + val - min + randomMod(length - 1)) % length;
		}
		return val;
	}
	
	public static final void resetDirection() {
		// Zeroing lastDirection lets the next press time differ from it, so tryScanKey accepts
		// that press.
		lastDirection = 0;
		clearRowCounts();
	}
	
	public static final void handleKeyPress(int gt) {
		// Ends entry when the 0 key is down or 10 keys are stored. This caps the packed sequence
		// at 40 bits of the long.
		boolean miss = !isNumKey0() && (keySequenceLength < 10) ? false : true;
		if (miss) {
			if (isLevelClear() && difficulty2 != 0) {
				GameCore.flashStart = gt;
				return;
			}
			GameCore.clearHeld();
			GameCore.clearPressed();
			
			checkWinPattern();
			return;
		}
		
		if (!tryScanKey(gt)) {
			tryDirectKey(gt);
		}
	}
	
	private static final boolean tryDirectKey(int gt) {
		int val = -1;
		if (isKeyDown(8)) {
			val = 5;
		} else {
			int cval = getInputBits(true);
			if (cval == 0) {
				if (historyCount == 0) {
					return false;
				}
				val = mapCodeToKey();
			} else {
				// Keeps the widest direction mask seen while keys are held. Holding 0x01 then
				// adding 0x02 stores 0x03. Releasing one key (0x02 is a subset of 0x03 and
				// smaller) keeps 0x03, so the diagonal survives. A disjoint mask such as 0x02
				// after 0x01 replaces the stored one.
				if ((historyCount & cval) == 0 || cval > historyCount) {
					historyCount = cval;
				}
				// Nothing fires while a direction is held. The move is applied on release, when
				// cval drops to 0.
				return false;
			}
		}
		if (val != -1) {
			applyMove(val, gt);
			GameCore.clearHeld();
			GameCore.clearPressed();
			historyCount = 0;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Masks follow the phone keypad. 0x01=2, 0x02=6, 0x04=8 and 0x08=4, and a two-bit mask picks
	 * the corner between its keys: 0x01|0x02 gives 3 and 0x04|0x08 gives 7. Any other mask, such
	 * as 0x05, yields 5.
	 */
	private static final int mapCodeToKey() {
		switch (historyCount) {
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
	
	private static final boolean tryScanKey(int gt) {
		// Acts once per new press time, so a held key is not applied again.
		int ct = getLastPressTime();
		if (ct != lastDirection) {
			lastDirection = ct;
			int key = getPressedKey();
			// key codes '1'..'9'
			if (key >= 49 && key <= 57) {
				// Maps '1'..'9' to moves 1..9.
				applyMove((key - 49) + 1, gt);
				GameCore.clearHeld();
				GameCore.clearPressed();
				return true;
			}
		}
		return false;
	}
	
	public static final void setDifficulty(int value) {
		difficulty2 = (byte) (value);
		// The message text index is 325 + difficulty, which must stay below the 339 table entries.
		message = buildText(9, getString(325 + GameCore.difficulty2), null, null, null);
	}
	
	private static final void applyMove(int value, int gt) {
		// On the level-clear screen, pressing the key equal to the current difficulty steps it 1
		// to 8 to 3 to 0. Those presses still fall through and are added to the sequence.
		// Difficulty 0 never matches, because keys are 1..9.
		if (isLevelClear()) {
			final int nKey = value;
			if (GameCore.difficulty2 == 1 && GameCore.difficulty2 ==
			  nKey) {
				setDifficulty(8);
				markRedraw(true);
			} else if (GameCore.difficulty2 == 8 &&
			  GameCore.difficulty2 == nKey) {
				setDifficulty(0+3);
				markRedraw(true);
			} else if (GameCore.difficulty2 == 0+3 &&
			  GameCore.difficulty2 == nKey) {
				setDifficulty(0);
				markRedraw(true);
			} else {
				GameCore.flashStart = gt;
				// Stores the press time negated in that key's slot, then skips adding to the
				// sequence.
				bestScores[value - 1] = -gt;
				return;
			}
		}
		// A key equal to the previous one is dropped, so no sequence holds two equal neighbours.
		if (keySequenceLength > 0 && value == keySequence[keySequenceLength - 1]) {
			return;
		}
		// Only handleKeyPress bounds keySequenceLength, by refusing moves once 10 keys are stored.
		keySequence[keySequenceLength] = value;
		++keySequenceLength;
		pushHistory(value - 1, gt);
	}
	
	// Checks the entered key sequence against the pattern table.
	public static final void checkWinPattern() {
		long ci = encodeKeySequence();
		int sh = -1;
		// Scans from 35 down, so the higher index wins when several patterns match.
		for (int i = 35; i >= 0; --i) {
			boolean state = matchesPattern(colorTable[i], ci);
			if (state) {
				sh = i;
				break;
			}
		}
		if (sh != -1) {
			// Indices 32..35 are folded onto results 7 and 8.
			if (sh == 32 || sh == 32 + 1) {
				sh = 7;
			} else if (sh == 32 + 2 || sh == 32 + 3) {
				sh = 8;
			}
			GameCore.lastScore = sh;
			Unit.updateAll(sh);
		} else {
			// Integer.MAX_VALUE marks a failed match in lastScore.
			GameCore.lastScore = Integer.MAX_VALUE;
			Unit.resetTurn();
		}
		clearRowCounts();
	}
	
	/**
	 * Packs one key per 4 bits with the first key highest: keys 1,5,9 give 0x159. Keys are 1..9,
	 * so a 0 nibble only appears above the sequence.
	 */
	public static final long encodeKeySequence() {
		long ci = 0;
		for (int i = 0; i < keySequenceLength; ++i) {
			ci <<= 4;
			ci |= (long) keySequence[i];
		}
		return ci;
	}
	
	/**
	 * Patterns are ints, so they hold at most 8 keys. Each call clears the first 100 cells of
	 * levelStart2 before marking.
	 */
	public static final boolean matchesPattern(int l, long l2) {
		for (int i = 0; i < 100; ++i) {
			levelStart2[i] = 0;
		}
		fillCellMarks(l, 1);
		fillCellMarks(l2, 2);
		for (int i = 0; i < 100; ++i) {
			final int sh = levelStart2[i];
			// A cell passes only at 0 or 3. Any other value, including one marked by just one of
			// the two passes, fails the match.
			if (sh != 3 && sh != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads nibbles from the lowest, the last key entered, and stops at the first 0 nibble.
	 * markWall gets each neighbouring pair, later key first. A single key marks nothing.
	 */
	public static final void fillCellMarks(long ln, int st) {
		int last = 0;
		while (ln != 0) {
			int value = (int) (ln & 0x0fL);
			if (last != 0) {
				markWall(last, value, st);
			}
			last = value;
			ln >>= 4;
		}
	}

}

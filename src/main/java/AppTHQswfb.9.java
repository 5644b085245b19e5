import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswfb extends MIDlet implements Runnable {

   public static int stateCode;

   public static AppTHQswfb instance;

   public static Graphics graphics;

   public static int screenWidth;

   public static int screenHeight;

   public static int displayMode;

   private static final int[] commandQueue = new int[16];

   private static int[] version = { 0, 3, 0 };

   public static final String[] strings = ((String[]) (new String[339]));

   public static final int[] offsetTable = ((int[]) (new int[129]));

   public static int[] pairBuffer;

   public static DataInputStream dataInput;

   public static int counter;

   private static boolean ready;

   private static boolean paused;

   private static boolean running;

   private static long lastTime;

   public static int languageIndex;

   public static int tipIndex;

   public static int tipCount;

   public static int tipTimer;

   private static final GameTimer timer;

   public static int auxValue;

   public static int offsetX;

   public static final StringBuffer messageBuffer;

   public static boolean firstLabel;

   public static byte modeByte;

   public static boolean enabledFlag;

   public static int requestedSetting;

   public static int appliedSetting;

   public static final int[] valueTable;

   public static int scrollOffset;

   public static int resultTextId;

   public static int subtitleTextId;

   public static int auxCounter;

   public static final int baseValue;

   public static boolean firstFlag;

   public static boolean secondFlag;

   public static boolean thirdFlag;

   public static boolean fourthFlag;

   public static byte[] byteData;

   public static byte[] stageShifts;

   public static byte[] levelData;

   public static final byte[] constData;

   public static short[] shortData;

   public static int currentIndex;

   public static int pendingBonus;

   public static int maxScore;

   public static int bestBonus;

   public static int score;

   public static int stage;

   public static int difficulty;

   public static int auxIndex;

   public static int extraIndex;

   public static int blinkStart;

   public static final Random random;

   public static Image splashImage;

   public static boolean endReached;

   public static boolean splashDrawn;

   public static int selectedIndex;

   public static boolean bossActive;

   public static int hudX;

   public static int hudY;

   public static String gameLinkName;

   public static String gameLinkUrl;

   public static boolean gameLinkEnabled;

   private static boolean gameLinkOpened;

   // bit set of tasks still to be run by handleTask
   private static int pendingTasks;

   public static int pendingMask;

   public static final int[] difficultyFlags;

   public static boolean needsReset;

   public static boolean needsFlush;

   private static void drawWarning(boolean checkAltDraw, Graphics graphics2, int temp) {
      if (isWarningStage(checkAltDraw)) {
         drawSprite(graphics2, 294, -stage * 188 / 3 / 19, temp - 57);
      }
   }

   public static final boolean isWarningStage(boolean checkAltDraw) {
      if (checkAltDraw && (stage == 2 || stage == 16 || stage == 17 || stage == 18 || stage == 19)) {
         return true;
      }
      return false;
   }

   private static void drawHatch(Graphics graphics2, int h, int speed, int x) {
      graphics2.setColor(3225665);
      int baseX = x;

      for (int col = 7; col >= 0; col--) {
         for (int y = h - speed - 18; y > 0; y -= 9) {
            drawBox(graphics2, baseX + col * 3 - 10, y - ((col & 1) == 0 ? 3 : 0), 2, 7);
         }
      }
   }

   private static void drawBackdrop(boolean checkAltDraw, int h, Graphics graphics2) {
      boolean isAltDraw = !isWarningStage(checkAltDraw);
      random.setSeed(stage);
      drawSpeckles(h, graphics2, isAltDraw, 8947848, 5, 1, scrollOffset * 3 >> 2);
      drawSpeckles(h, graphics2, isAltDraw, 14540253, 10, 1, scrollOffset << 1);
      drawSpeckles(h, graphics2, isAltDraw, 15658734, 6, 2, scrollOffset * 3);
      if (isAltDraw && getCurrentIndex() == 20) {
         endReached = true;
      }
   }

   private static void drawSpeckles(int h, Graphics graphics2, boolean isAltDraw, int color, int count, int size, int offset) {
      graphics2.setColor(color);

      for (int j = count;j >= 0;j--) {
         int xPos = random.nextInt();
         if (xPos < 0) {
            xPos = -xPos;
         }

         xPos = (xPos - (isAltDraw ? offset : 0)) % 240;
         int yPos = random.nextInt();
         if (yPos < 0) {
            yPos = -yPos;
         }

         yPos %= h;
         drawBox(graphics2, xPos, yPos, size, size);
      }

   }

   public static final void showMessage(int index, String a1, boolean f0, boolean f1, boolean f2) {
      setSpeed(1);
      if (f0) {
         clearLayers(true, true, true, true);
      } else {
         clearLayers(true, false, false, false);
      }

      boolean finished = false;
      if (f1) {
         finished = isDone(500, getElapsedTime());
      } else if (f2) {
         finished = isReached(500, getElapsedTime());
      } else {
         drawSplash();
         finished = true;
      }

      drawCommandBar(3097126701236296L, 32933813521219589L, 32933431269130245L, 0, 0, true);
      if (index != -1) {
         int ad1 = outfitAnchorY(index);
         int xPos = 120;
         int yPos = 130 - ad1;
         drawSprite(graphics, index, xPos, yPos);
      }

      if (a1 != null) {
         drawTitle(a1, 0);
      }

      if (isTransitioning()) {
         refreshStatus();
      }

      if (!finished) {
         markRedraw(true);
      }

   }

   public static final void drawTitle(String str, int animTick) {
      pushClip(0, 130, 240, 64);
      drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, str, animTick, animTick, 3);
      popState();
   }

   public static final void loadGameLink() {
      String isEnabled = instance.getAppProperty("GameLinkEnabled");
      if (isEnabled != null && "TRUE".equals(isEnabled)) {
         gameLinkEnabled = true;
         String gameLanguage = getCurrentLanguage();
         gameLinkUrl = instance.getAppProperty("GameUrl-" + gameLanguage);
         String gameName = instance.getAppProperty("GameLinkName-" + gameLanguage);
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
      showAlert(gameLinkName);
   }

   public static boolean isGameLinkEnabled() {
      return gameLinkEnabled;
   }

   public final void openGameLink() {
      try {
         gameLinkOpened = platformRequest(gameLinkUrl);
      } catch (Exception ignored) {
      }

   }

   public static void renderFlushState() {
      flushAllCommands();
   }

   public static void renderProgressState() {
      pairBuffer[0] = 128;
      pairBuffer[1] = (min(getElapsedTime(), getStateDuration()) << 7) / getStateDuration();
      showText(getName(1));
   }

   public static void resetInputState() {
      clearPressed();
      clearHeld();
      resetLevel2();
   }

   public static String buildGameLinkText() {
      setMessage((String) null);
      if (gameLinkOpened) {
         messageBuffer.append(getName(77));
      } else {
         messageBuffer.append(getName(76));
      }

      insertArgument(messageBuffer, 0, gameLinkUrl);
      return messageBuffer.toString();
   }

   public static void renderBlankState1() {
      fillFrame(0);
   }

   public static void renderBodyState() {
      showBody((String) null, 400);
   }

   public static void renderSplitState() {
      fillFrame(1118481);
      drawLayer(graphics, 0, 8, 30, false, false, 0, 0);
      drawLayer(graphics, 1, 8, 30, false, false, 0, 160);
   }

   public static void renderHelpState1() {
      showHelp2();
   }

   public static void renderHelpState2() {
      showHelp2();
   }

   public static void renderHelpState3() {
      showHelp2();
   }

   public static void renderRecordState() {
      drawDialog(0, null, null);
      String crossTextFirst = getSlotLabel(getCurrentHistory());
      if (getName(35).equals(crossTextFirst)) {
         byte crossTierFirst = -1;
         if (bestBonus != -1) {
            crossTierFirst = tierForValue(bestBonus);
         }

         drawOption(1, maxScore, crossTierFirst, getName(314));
      } else if (getName(34).equals(crossTextFirst)) {
         int animFrame1 = toDisplayIndex(currentIndex);
         drawOption(1, pendingBonus, -1, formatScore(animFrame1));
      }

   }

   public static void renderConfirmDialog() {
      drawDialog(2, getName(43), getName(42));
   }

   public static void renderSingleDialog() {
      drawDialog(1, getName(42), null);
   }

   public static void renderNoticeDialog() {
      drawDialog(1, getName(50), null);
   }

   public static void renderLevelMenu() {
      drawMenuBar(140);
      drawChoiceList(1, offsetX, getName(42), null, hudX, selectedIndex, hudY, false);
      drawProgressBar(1, 0);
   }

   public final void paintLevelMenu() {
      clearLayers(true, true, true, true);
      drawBlinkText(false);
      drawChoiceList(0, 0, null, null, hudX, selectedIndex, hudY, true);
      drawProgressBar(0, 0);
      refreshStatus();
   }

   // bar of five steps showing the current level
   public static final void drawProgressBar(int bulletCount, int xOffset) {
      byte barHeight = 10;
      int rowBottom = 265 - bulletCount * 21 - barHeight;
      byte barWidth = 42;
      int barX = (screenWidth >> 1) - barWidth / 2 + xOffset;
      int barY = rowBottom - barHeight;
      graphics.setColor(9336864);
      drawBox(graphics, barX, barY, barWidth, barHeight);
      graphics.setColor(14661657);
      graphics.drawRect(barX, barY, barWidth, barHeight);
      int level = getHeldKey();
      int fillWidth = level * barWidth / 5;
      graphics.setColor(16767033 - (5 - level) * 460551);
      drawBox(graphics, barX, barY, fillWidth, barHeight);
   }

   public static void updateLevelMenu() {
      int con = getInputMask(false);
      int dy = dirY(con);
      if (dy > 0) {
         clearPressed();
         clearHeld();
         setPendingAction(64);
      } else {
         int dx = dirX(con);
         if (dx != 0) {
            int k = getHeldKey();
            int j = k + dx;
            j = clamp(j, 0, 5);
            queueOne(j);
            clearPressed();
            clearHeld();
            markRedraw(false);
         }

      }
   }

   public static void renderInfoDialog() {
      drawDialog(1, getName(41), null);
   }

   public final void paintInfoScreen() {
      clearLayers(true, true, true, true);
      drawBlinkText(false);
      drawChoiceMenu(0, 1, getName(41), null, true);
      refreshStatus();
   }

   public static void renderLogState1() {
      logMessage(getName(78));
   }

   public static void renderEmptyText() {
      showText((String) null);
   }

   public static void renderCheckState1() {
      checkRange(0, 140);
      clearStatus();
   }

   public static void renderCheckState2() {
      checkRange(0, 140);
      clearStatus();
   }

   public static void renderCheckState3() {
      checkRange(0, 140);
      clearStatus();
   }

   public static void renderAlertState1() {
      showAlert(getName(51));
   }

   public static void renderAlertState2() {
      showAlert(getName(52));
   }

   public static void renderAlertState3() {
      showAlert(getName(53));
   }

   public static void renderCheckState4() {
      checkRange(0, 140);
      clearStatus();
   }

   public final void paintTitleScreen() {
      setSpeed(1);
      clearLayers(true, true, true, true);
      if (bossActive) {
         isDone(300, getElapsedTime());
      }

      drawBlinkText(bossActive);
      drawChoiceMenu(0, 0, null, null, true);
      if (isTransitioning()) {
         refreshStatus();
      }

   }

   private static void drawBlinkText(boolean animTick) {
      if (!animTick || getElapsedTime() > 500) {
         int animTick1 = 0;
         if ((getClockValue() - blinkStart) % 1000 < 500) {
            animTick1 = 1;
         } else {
            animTick1 = 0;
         }

         drawTitle(getName(0), animTick1);
      }

   }

   public static final void fadeFromTiles(int loadingBarOffset, int armorHungerX) {
      drawTileFade(loadingBarOffset, armorHungerX, 5, 0, false);
   }

   public static final void fadeToBlack(int loadingBarOffset, int elapsed) {
      if (elapsed >= loadingBarOffset) {
         graphics.setColor(0);
         drawBox(graphics, 0, 0, 240, 320);
      } else {
         drawTileFade(loadingBarOffset, elapsed, 0, 10, true);
      }

   }

   public static final boolean isReached(int a1, int a2) {
      return checkProgress(a1, a2, 15, 5);
   }

   public static final void fadeFromAltTiles(int loadingBarOffset, int healthRegenCounter) {
      drawTileFade(loadingBarOffset, healthRegenCounter, 5, 0, true);
   }

   public static final boolean isDone(int a1, int a2) {
      return checkProgress(a1, a2, 0, 5);
   }

   // draws the tile grid a number of times that moves from base to delta over the duration
   public static final void drawTileFade(int sfxOffset, int offset, int base, int delta, boolean a4) {
      int partial;
      if (offset > sfxOffset) {
         partial = delta;
      } else {
         partial = base + offset * (delta - base) / sfxOffset;
      }

      if (partial == 0) {
         return;
      }

      boolean overlay;
      if (!(overlay = isOverlayActive())) {
         beginFrame(graphics);
         clipTo(graphics, 0, 0, 240, 300);
      }

      for (int pass = partial - 1;pass >= 0;pass--) {
         drawGridTiles(graphics, a4);
      }

      if (!overlay) {
         endFrame(graphics);
      }

   }

   public static final boolean isOverlayActive() {
      int primary = getPrimaryKey();
      int secondary = getSecondaryKey();
      return secondary == 21 || secondary == 20 || primary == -128 && secondary == -128;
   }

   public static final void drawGridTiles(Graphics g, boolean b) {
      for (int i = 8;i >= 0;i--) {
         for (int j = 10;j >= 0;j--) {
            drawSprite(g, b ? 11 : 10, i * 30, j * 30);
         }
      }

   }

   public static void renderTipAlert() {
      showAlert(getName(305 + tipIndex));
   }

   public static void renderClearState() {
      clearLayers(true, true, true, true);
      clearStatus();
   }

   public static void renderTipScreen() {
      if (isTransitioning()) {
         clearLayers(true, true, true, true);
         showNotice(getName(305 + tipIndex));
         refreshStatus();
      }

      drawCommandBar(9289103739584677L, 32933731916840965L, 32932963117694981L, 0, 0, true);
   }

   public static void renderMessageState1() {
      showMessage(-1, getName(85), true, false, false);
   }

   public static void renderFinalScreen() {
      checkRange(320, 260);
      refreshStatus();
      applyClip(15728960L);
      drawCenteredText(0, getName(310), 3);
      popState();
   }

   public static void renderLogState2() {
      logMessage(getName(79));
   }

   public static void renderHelpState4() {
      showHelp2();
   }

   public static void renderTextState1() {
      showText(getName(1));
   }

   public static void renderTextState2() {
      showText(getName(2));
   }

   public static void renderTextState3() {
      showText(getName(2));
   }

   public static void renderHelpState5() {
      showHelp2();
   }

   public static void renderHelpState6() {
      showHelp2();
   }

   public static void renderHelpState7() {
      showHelp2();
   }

   public static void renderHelpState8() {
      showHelp2();
   }

   public static void renderFadeScreen() {
      if (resultTextId != -1) {
         return;
      }

      setSpeed(0);
      clearLayers(true, true, true, true);
      drawFrame();
      drawPanel(3, false);
      fadeFromAltTiles(300, getElapsedTime());
   }

   public static void renderMessageState2() {
      String text = null;
      if (subtitleTextId != -1) {
         text = getName(subtitleTextId);
      }

      showMessage(-1, text, true, true, false);
   }

   public static void renderMessageState3() {
      String stageText = intToString(toDisplayIndex(stage));
      String text = buildText(90, stageText, (String) null, (String) null, (String) null);
      showMessage(-1, text, true, false, true);
   }

   public static String getDefaultTitle() {
      return getName(304);
   }

   public static String getResultText() {
      return getName(resultTextId);
   }

   public static void renderAlertState4() {
      showAlert(getName(81));
   }

   public static void renderMessageState4() {
      showMessage(-1, getName(82), false, false, false);
   }

   public static void renderMessageState5() {
      showMessage(-1, getName(83), true, true, false);
   }

   public static void renderBlankState2() {
      fillFrame(0);
   }

   public static void renderMessageState6() {
      showMessage(-1, getName(84), false, false, false);
   }

   public static void renderRankMessage() {
      int index = 17 + tierForValue(score);
      showMessage(index, getName(112), false, false, false);
   }

   public static String getRankText() {
      int temp = 71 + tierForValue(score);
      return getName(temp);
   }

   public static void renderTextState4() {
      showText(getName(1));
   }

   public static void renderToggleText() {
      showText(firstLabel ? getName(1) : getName(2));
   }

   public static void renderMessageState7() {
      showMessage(-1, getName(89), false, false, false);
   }

   public static void renderMessageState8() {
      showMessage(-1, getName(80), true, true, false);
   }

   public static void renderMessageState9() {
      showMessage(-1, getName(86), true, false, false);
   }

   public static void renderMessageState10() {
      showMessage(-1, getName(87), false, false, false);
   }

   public static void renderMessageState11() {
      showMessage(-1, getName(88), false, false, false);
   }

   public static void renderTextState5() {
      showText(getName(1));
   }

   public static void renderTextState6() {
      showText(getName(1));
   }

   public static void renderChoiceDialog() {
      drawDialog(2, getName(55), getName(42));
   }

   private static boolean checkProgress(int a1, int a2, int a3, int a4) {
      if (a2 >= a1) {
         drawSplash();
         return true;
      } else {
         drawTileFade(a1, a2, a3, a4, true);
         return false;
      }
   }

   public static final void drawSplash() {
      if (!splashDrawn) {
         drawGridTiles(getBufferGraphics(), false);
         boolean overlay;
         if (!(overlay = isOverlayActive())) {
            beginImageFrame(graphics);
            clipTo(graphics, 0, 0, 240, 300);
         }

         graphics.drawImage(splashImage, 0, 0, 20);
         if (!overlay) {
            endImageFrame(graphics);
         }

         splashDrawn = true;
      }

   }

   public final void handleTask(int task) {
      switch (task) {
         case 1:
            saveStore("swfbgd");
            return;
         case 2:
            loadStore("swfbgd");
            return;
         case 4:
            saveStore("swfbgf");
            return;
         case 8:
            loadStore("swfbgf");
            return;
         case 16:
            refreshSettings();
            return;
         case 32:
            resetProgress();
            resetOptions();
            saveStore("swfbgf");
            saveStore("swfbgd");
            tipIndex = 0;
            tipCount = 0;
            tipTimer = 0;
            return;
         case 64:
            selectLanguage(languageIndex);
            loadGameLink();
            return;
         case 128:
            if (appliedSetting != requestedSetting) {
               applySetting(requestedSetting);
               appliedSetting = requestedSetting;
            }
            pendingTasks &= ~0x80;
            pairBuffer[1]++;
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
         pairBuffer[1]++;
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

   public static int scheduleTasks(int tick) {
      int taskCount = 0;
      int requested;
      if ((requested = pendingMask & 0xffffff) != 0) {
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

   public static void requestState1() {
      sendRequest(64, 0);
   }

   public static void requestState2() {
      sendRequest(getDefaultFlags(), 32);
   }

   public static void requestState3() {
      sendRequest(805306371, 0);
   }

   public static void requestState4() {
      sendRequest(getDefaultFlags(), 8);
   }

   public static void requestStageState() {
      sendRequest(0x10000005 | (isBonusActive() ? 1073741824 : 0) | 256 << stageShifts[stage]
            | ((stage & 1) == 0 ? 134217728 : 67108864) | difficultyFlags[difficulty]
            | (hasExtraFlag() ? 524288 << extraIndex : 0), 144);
   }

   public static void requestState5() {
      sendRequest(1, 10);
   }

   public static void requestState6() {
      sendRequest(1073741827, 0);
   }

   public static void requestState7() {
      sendRequest(1 | difficultyFlags[difficulty] | 0x40000000, 128);
   }

   public static void requestState8() {
      sendRequest(getDefaultFlags(), 4);
   }

   public static void requestState9() {
      sendRequest(getDefaultFlags(), 1);
   }

   public static void requestState10() {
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
         flushAllCommands();
         needsFlush = false;
      }
      AppTHQswfb.pendingMask = pendingMask;
      if (submitRequest(flags)) {
         AppTHQswfb.pendingMask = 0;
         needsReset = true;
         needsFlush = true;
         System.gc();
         clearHeld();
         clearPressed();
         setPendingAction(63);
      }
   }

   public static void requestState11() {
      sendRequest(getDefaultFlags(), 64);
   }

   public static void requestState12() {
      sendRequest(getDefaultFlags(), 0);
   }

}

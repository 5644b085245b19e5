import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQswfb extends MIDlet implements Runnable
{
    public static int tickSpan;
    public static AppTHQswfb instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int tickCount;
    private static final int[] tickQueue = new int[16];
    private static boolean queueFull;
    private static int[] presetValues = {0, 3, 0};
    public static final String[] stringTable = new String[339];
    public static int counter;
    private static boolean dirty;
    private static boolean loaded;
    private static short[][] fontWidths2;
    public static int[] bestScores;
    public static int lives2;
    public static int cellW;
    public static int cellH;
    public static int cellDepth;
    private static Image[] images;
    public static int gameTime;
    public static int columnCount;
    public static int lineGapB;
    public static int lineGapC;
    public static boolean focusFlag;
    public static int lastEvent;
    public static long lastFrameTime;
    public static int hasPlayer;
    public static int frame;
    public static String[] labels;
    public static boolean isLoading;
    public static boolean fireHeld;
    public static boolean soundOn;
    public static boolean elapsedTime2;
    public static boolean hasTimer2;
    public static byte[] angleBytes;
    public static byte[] glyphData;
    public static byte[] levelData2;
    public static byte[] ammoBytes;
    public static final byte[] speedTable;
    public static final byte[] costBytes;
    public static final byte[] costTable;
    public static int currentIndex;
    public static int pendingBonus;
    public static int maxScore;
    public static String helpText;
    public static int nextScore;
    public static int currentLevel;
    public static int colorIndex;
    public static int cooldown;
    public static int focusIndex;
    public static int focusRow;
    public static int focusCol;
    public static int focusDepth;
    public static Image backImage;
    public static Graphics backGraphics;
    public static int drawnCooldown;
    public static int drawnLevel;
    public static int anim;
    public static int lastAnim;
    public static boolean flagA;
    public static boolean clipPending;
    public static boolean pauseKey;
    public static boolean flagC;
    public static boolean flagD;
    public static boolean flagE;
    public static int lastKey;
    public static int menuStackPrev;
    public static int[] menuStack;
    public static int ammoCapacity;
    public static int bandBaseY;
    public static int chargeLevel;
    public static int burstCount;
    public static int offsetAdjust;
    public static int enemyCount;
    public static int bombCount;
    public static int cellY;
    public static int cellWidth;
    public static int pendingTick;
    public static boolean bossActive;
    public static int bonusTickA;
    public static int bonusTickB;
    private static boolean bonusActive;

    public static final void drawEntity(Graphics g, Entity entity)
    {
        Unit unit = (Unit) entity;
        int visible = 1;
        // Kind 8 is hidden while hitCounter is positive and blinks on even frames once 7500 ms
        // pass without an event, except in state 25. Kind 16 is never drawn.
        if (unit.kind == 8) {
            if (Unit.hitCounter > 0) {
                visible = 0;
            }
            // blink while the unit has been idle for a while
            if (unit.state != 25 && clockNow() - lastEvent > 7500 && (frame & 1) == 0) {
                visible = 0;
            }
        } else if (unit.kind == 16) {
            visible = 0;
        }

        if (visible != 0) {
            int height = unit.height;
            // pos packs x in its high 32 bits and y in its low 32 bits; y is raised by the unit's
            // height so drawing starts from its top.
            int x = Entity.coordOf((int) (((Entity) unit).pos >> 32));
            int y = Entity.coordOf((int) ((Entity) unit).pos) - height;
            int slot = 0;

            // Empty slots hold -1 and are skipped; slot counts only drawn sprites, so stacked
            // offsets leave no gaps.
            for (int i = 2; i >= 0; i--) {
                int sprite;
                if ((sprite = ((Entity) unit).slots[i]) != -1) {
                    drawSprite(g, 122, x, y + unit.slotOffset(slot), sprite);
                    slot++;
                }
            }
            int elapsed;
            // The marker appears 500 ms after the chase starts, stays steady until 13000 ms, then
            // blinks on odd frames.
            if (unit.kind == 1 && unit.chasing && (elapsed = clockNow() - unit.lastSpawnTime) > 500
                    && (elapsed < 13000 || (frame & 1) == 0)) {
                drawSprite(g, 288, x, y + unit.slotOffset(slot), 0);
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
        drawSprite(g, 286, x, y, sinTick(512 - unit.angle & 0x1FF) * 10);
    }

    public static final void drawSuns(Graphics g)
    {
        if (colorIndex == 3) {
            // Odd entries of angleBytes give a percentage of 320; a value of 50 gives an amplitude
            // of 160, and this sun bobs by a quarter of it. The wave is folded to its absolute
            // value so the sun never rises above the top edge.
            int amplitude = angleBytes[(cooldown << 1) + 1] * 320 / 100;
            int wave;
            // Subtracting from Integer.MAX_VALUE keeps the dividend non-negative, so the sun
            // drifts left 3 pixels per frame and wraps every 858 without % going negative, as long
            // as frame * 3 stays within int range.
            drawSprite(g, 302, (Integer.MAX_VALUE - frame * 3) % 858 - 9,
                    (wave = scaleSine(frame >> 1, amplitude >> 2)) < 0 ? -wave : wave, clockNow());
        }
        if (colorIndex == 3) {
            int amplitude = angleBytes[(cooldown << 1) + 1] * 320 / 100;
            int wave;
            drawSprite(g, 303, (frame << 1) % 1698 - 9,
                    (wave = scaleSine(frame / 3, amplitude / 3)) < 0 ? -wave : wave, clockNow());
        }
    }

    public static final void drawNamedRow(Graphics g, int x, int y, int labelIndex) {
        drawString(3, g, labels[labelIndex], x, y, 3);
    }

    public static final void drawUnitCard(Graphics g, int size, int x, int y, int length)
    {
        int width = measureLine(10, length - (size >> 1));
        int height = width / 3;
        drawFrame(g, -4 + x - (width >> 1), 2 + size + y - (height >> 1), width, height);
    }

    public static final void drawUnit(Graphics g, Unit unit, int x, int y)
    {
        int age = unit.ageTicks();
        if (Unit.cashTime != -1) {
            // Within 400 ms of cashTime the unit is skipped on even gameTime values, making it
            // blink.
            if ((Unit.flagAlt) && (clockNow() - Unit.cashTime < 400) && ((gameTime & 0x1) == 0) && (getPausedLabel() == 20))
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
        drawSprite(g, baseSprite + 3, x, y, age);
        // The animated layer takes its frame from slotSpan instead of the raw age.
        int animatedFrame = slotSpan(animatedSprite, age);

        // the draw order of the three layers depends on the pose and facing
        if (state == 6) {
            if (!focusFlag) {
                drawSprite(g, thirdSprite, x, y, age);
                drawSprite(g, firstSprite, x, y, age);
                drawSprite(g, animatedSprite, x, y, animatedFrame);
            } else {
                drawSprite(g, thirdSprite, x, y, age);
                drawSprite(g, animatedSprite, x, y, animatedFrame);
                drawSprite(g, firstSprite, x, y, age);
            }
        } else if ((state == 5) && (focusFlag)) {
            drawSprite(g, animatedSprite, x, y, animatedFrame);
            drawSprite(g, firstSprite, x, y, age);
            drawSprite(g, thirdSprite, x, y, age);
        } else if (focusFlag) {
            drawSprite(g, firstSprite, x, y, age);
            drawSprite(g, animatedSprite, x, y, animatedFrame);
            drawSprite(g, thirdSprite, x, y, age);
        } else {
            drawSprite(g, thirdSprite, x, y, age);
            drawSprite(g, animatedSprite, x, y, animatedFrame);
            drawSprite(g, firstSprite, x, y, age);
        }

        if (unitFlagsSet(0)) {
            for (int i = 3; i >= 0; i--) {
                drawSprite(g, 121, x + scaleSine(i * age + 128, 1), y - 30, (age << 1) + i);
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
            if (unit.chasing && clockNow() - unit.lastSpawnTime > 1000 && state != 10
                    && (target = Unit.findOtherUnit(unit.id)) != null) {
                long targetPos = target.pos;
                long ownPos = ((Entity) unit).pos;
                // dy is masked to 32 bits before the OR so a negative dy cannot sign-extend over
                // dx in the high word; the angle is then cut down to one of four directions.
                direction = angleOf((long) ((int) (targetPos >> 32) - (int) (ownPos >> 32)) << 32
                        | (int) targetPos - (int) ownPos & 0xFFFFFFFFL) >> 7 & 0x3;
            }
        }
        // Each outfit row holds four facings, so the sprite offset is row * 4 + direction.
        int frameIndex = (outfitFrame(unit, state) << 2) + direction + 0;
        drawSprite(g, 262 + frameIndex, x, y + yOffset, age);
        boolean chasing = unit.chasing;
        if (chasing) {
            // The ring is drawn in two passes, before and after the body, so its back half is
            // hidden by the unit and its front half covers it.
            drawCountdownRing(g, x, y, clockNow() - unit.lastSpawnTime, true);
        }

        byte glyph = glyphData[currentLevel];
        int spriteBase;
        if (glyph == 1) {
            spriteBase = 214;
        } else if (glyph == 2) {
            spriteBase = 238;
        } else {
            spriteBase = 190;
        }
        // State 57 keeps this layer on frame 0 instead of animating it.
        drawSprite(g, spriteBase + frameIndex, x, y, state == 57 ? 0 : age);
        if (state == 12) {
            drawSprite(g, 287, x, y, direction);
        }
        if (chasing) {
            drawCountdownRing(g, x, y, clockNow() - unit.lastSpawnTime, false);
        }

        // Sparks show only while age is between 100 and 3400, the same span in which outfitFrame
        // maps state 57 to row 14.
        if ((state == 57) && (age > 100) && (age < 3400)) {
            g.setColor(16777215);
            int phase = age + unit.randomSeed;
            for (int i = 2; i >= 0; i--) {
                fillRect(g, x + scaleSine(phase + 128, 11), y + scaleSine(phase, 4) - 42, 2, 2);
            }
        }
    }

    public static final void drawCountdownRing(Graphics g, int x, int y, int elapsed, boolean behindPass) {
        if (elapsed < 500) return;
        // The ring turns one step every 10 ms, a full turn every 5120 ms.
        int phase = clockNow() / 10 & 0x1FF;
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
                drawSprite(g, 289, dotX, dotY, 2);
                drawSprite(g, 289, dotX, dotY, 1);
                if (isBehind == 0) {
                    drawSprite(g, 289, dotX + 2, dotY + 2, 2);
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
     * focusRow moves one step toward focusIndex at most once per focusDepth milliseconds; focusCol
     * holds the time of the last step.
     */
    public static final void updateFocusRow() {
        if (focusRow == focusIndex) return;
        int now = clockNow();
        if (now - focusCol > focusDepth) {
            focusRow += sign(focusIndex - focusRow);
            focusCol = now;
        }
    }

    /**
     * Age wraps within one band of bandWidth / 5 * count frames, placed after focusRow earlier
     * bands; a count of 0 or less returns the band start only.
     */
    public static final int slotSpan(int sprite, int age)
    {
        int span = bandWidth(sprite) / 5;
        int count = bandCount(sprite);
        if (count > 0) {
            span *= (count > 0 ? count : 1);
            age %= span;
            return focusRow * span + age;
        }
        return focusRow * span;
    }

    /**
     * Requests within 500 ms of the last change to focusCol are dropped; this timestamp is shared
     * with updateFocusRow.
     */
    public static final void setFocusIndex(int target)
    {
        int now = clockNow();
        if (now - focusCol > 500) {
            focusIndex = target;
            focusCol = now;
        }
    }

    /**
     * The back buffer is created once at 240 x 320; the -1 markers record that nothing has been
     * drawn into it yet.
     */
    public static final Graphics ensureBackBuffer()
    {
        if (backGraphics == null) {
            backImage = Image.createImage(240, 320);
            backGraphics = backImage.getGraphics();

            drawnCooldown = -1;
            drawnLevel = -1;
            anim = -1;
            lastAnim = -1;
            flagE = false;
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
        if ((Draw.display) && (nextRandom(700) < 10)) {
            graphics.setColor(16777215);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
        }
    }

    public static final void renderScreen(boolean sceneOption, boolean showHud, boolean showScore, boolean showTitle) {
        Graphics screen = graphics;
        Graphics buffer = ensureBackBuffer();
        Image image = backImage;

        boolean overlay = isOverlayActive();
        if (!overlay) {
            fillFrame(screen);
            clipRect(screen, 0, 0, 240, 299);
        }

        // the static scene is redrawn into the back buffer only when it changed
        int redraw = !flagA && cooldown == drawnCooldown && anim == lastAnim ? 0 : 1;
        if (redraw != 0) {
            clipPending = true;
            flagC = true;
            flagA = false;
            drawScene(buffer, cooldown, currentLevel, sceneOption, false);
            if (anim == 1) {
                drawSuns(buffer);
                drawForeground(buffer);
            }
        }

        if (((redraw != 0) || (clipPending) || (pauseKey)) && (anim == 1) && (showHud)) {
            drawClipped(buffer, clockNow(), 78, 7, true);
        }

        if ((redraw != 0) || (flagC) || (flagD)) {
            if ((anim == 1) && (showHud)) {
                drawHud(buffer, showTitle, showScore);
            }
            if (anim == 1) {
                Draw.queueOne(1);
                paintBottomBar(buffer);
                Draw.queueOne(0);
            }
        }

        // Anchor 20 is TOP | LEFT, so the buffer covers the screen from its origin.
        screen.drawImage(image, 0, 0, 20);

        if (anim == 0) {
            drawFlashOverlay();
            Draw.queueOne(1);
            drawSuns(screen);
            drawForeground(screen);
        }

        if ((anim == 0) && (showHud)) {
            drawClipped(screen, clockNow(), 78, 7, true);
            drawHud(screen, showTitle, showScore);
        }

        if (anim == 0) {
            paintBottomBar(screen);
            Draw.queueOne(0);
        }

        if (!overlay)
            paintFrame2(screen);
    }

    private static void drawScore(Graphics g) {
        // The translation must be undone so later drawing uses the original origin.
        g.translate(173, 5);
        drawString(0, g, helpText, 56, 0, 24);
        g.translate(-173, -5);
    }

    private static void drawHud(Graphics g, boolean showTitle, boolean showScore)
    {
        if (flagC) {
            flagD = false;
        }
        drawPanel(g, true);

        if (isNumKey7()) {
            drawPanel(g, false);
        }

        if (!flagD) {
            if (showTitle) {
                drawTitle(g);
            }

            if (showScore) {
                drawScore(g);
            }
        }

        // Both flags are cleared only after the HUD is drawn, so a pending request lasts until the
        // next redraw.
        flagC = (flagD = false);
    }

    /**
     * step is clamped so calls past total stay at the end point; total must not be zero.
     */
    public static final int interpolateX(int from, int to, int step, int total) {
        int clamped = min(step, total);
        int delta = to - from;
        int distance = delta < 0 ? -delta : delta;
        return from + sign(delta) * (scaleSine(384 + (clamped << 7) / total, distance) + distance);
    }

    public static final int interpolateY(int from, int to, int step, int total) {
        int clamped = min(step, total);
        int delta = to - from;
        int distance = delta < 0 ? -delta : delta;
        return from + scaleSine((clamped << 7) / total, distance) * sign(delta);
    }

    /**
     * Each channel is scaled by amount / scale and capped at 255: 0x808080 with amount 3 and scale
     * 2 gives 0xC0C0C0. Zero or negative amount gives black.
     */
    public static final int blendRgb(int color, int amount, int scale) {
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
    public static void drawStripes(Graphics g, int x, int y, int width, int height, int color, int mode)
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
     * 407, 421. The old first top is kept in menuStackPrev.
     */
    public static final void resetBandX(int y)
    {
        menuStackPrev = menuStack[0];
        menuStack[0] = y;
        menuStack[1] = (y + ammoCapacity);
        menuStack[2] = (y + ammoCapacity * 3);
    }

    public static final void resetBands()
    {
        // 400 lies below the 320-pixel buffer, so the bands start out of sight.
        resetBandX(400);
        ammoCapacity = 7;
        bombCount = -1;

        bandBaseY = 400;
        chargeLevel = 7;
    }

    /**
     * bandBaseY and chargeLevel stay fixed until the move ends, so every step eases from the same
     * start; the targets are copied into them only once settled or when the first band already
     * sits at targetY.
     */
    public static final boolean approachBands(int elapsed, int duration, int targetY, int targetSpacing)
    {
        if ((elapsed < duration) && (menuStack[0] != targetY)) {
            int spacingDelta = targetSpacing - chargeLevel;
            ammoCapacity = chargeLevel + (spacingDelta + scaleSine(384 + (elapsed << 8) / duration, spacingDelta) >> 1);
            int yDelta = targetY - bandBaseY;
            resetBandX(bandBaseY + (yDelta + scaleSine(384 + (elapsed << 8) / duration, yDelta) >> 1));
            return false;
        }
        bandBaseY = targetY;
        chargeLevel = targetSpacing;
        ammoCapacity = targetSpacing;
        resetBandX(targetY);
        return true;
    }

    public static final boolean drawSky(int clipHeight, int targetY)
    {
        if (isTransitioning()) {
            setState(0);
        }

        // Spacing follows the target: 0 when lowering to 400, 21 at 140, 7 otherwise.
        boolean settled = approachBands(getSlotValue(), 1000, targetY, targetY == 400 ? 0 : targetY == 140 ? 21 : 7);

        // Once fully lowered nothing is drawn.
        if ((settled) && (targetY == 400)) {
            return true;
        }

        int sinceStart;
        // For the first second after cellY the wave speed ramps up, then holds at 60 per call;
        // bombCount only sets the direction.
        if ((sinceStart = getClockValue() - cellY) < 1000) {
            burstCount += sign(bombCount) * (60 + scaleSine(128 + (sinceStart << 7) / 1000, 120));
        } else {
            burstCount += sign(bombCount) * 60;
        }

        int clipped = clipHeight != 320 ? 1 : 0;

        if (clipped != 0) {
            drawCurrentFrame(graphics);
            graphics.setClip(0, 0, screenWidth, clipHeight);
        }

        int amplitude1 = 1 * columnCount / 1;
        int amplitude2 = 1 * lineGapB / 1;
        int amplitude3 = 1 * lineGapC / 1;

        int wave1 = scaleSine(burstCount / 10, amplitude1);
        int wave2 = -scaleSine(burstCount / 12, amplitude2);
        int wave3 = scaleSine(burstCount / 15, amplitude3);

        int period1 = screenWidth * 10 >> 4;
        int period2 = screenWidth * 14 >> 4;
        int period3 = screenWidth * 20 >> 4;

        int band2 = menuStack[1];
        int band1 = menuStack[0];
        int band3 = menuStack[2];

        int color1 = 198993;
        int color2 = 2240642;
        int color3 = 4477613;

        // lastKey holds the highest band top of the last frame, so the strip it vacated is cleared
        // to black; -1 means no earlier frame.
        int top = lastKey != -1 ? lastKey : band1 - amplitude1;
        int bottom = band1 + amplitude1;

        graphics.setColor(0);
        fillRect(graphics, 0, top, screenWidth, bottom - top);

        int shift1 = scaleSine(200 + burstCount / 100, screenWidth * 7 >> 1);
        int shift2 = scaleSine((10000 - burstCount) / 70, screenWidth << 1);
        int shift3 = scaleSine((burstCount - 5000) / 40, screenWidth);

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
        fillRect(graphics, 0, floor + 1, screenWidth, 320 - floor);

        lastKey = min(band1 - amplitude1, min(band2 - amplitude2, band3 - amplitude3));

        if (clipped != 0) {
            drawSegments(graphics);
        }
        restoreLeftoverClip(false);

        return settled;
    }

    public static final void drawRepeated(Graphics g, int sprite, int count, int spacing, boolean centered, boolean alignEnd, int x, int y)
    {
        // Spacing 10, count 3: centered draws at x - 10, x, x + 10; alignEnd at x - 20, x - 10, x.
        int start = centered ? -((spacing * count >> 1) - (spacing >> 1)) : alignEnd ? -spacing * count + spacing : 0;

        for (int i = count - 1; i >= 0; i--) {
            drawSprite(g, sprite, x + i * spacing + start, y, i);
        }
    }

    public static boolean isGameReady() {
        LevelInfo info = getActiveHandler();
        if (info == null) return false;
        return LevelInfo.isPhaseOneActive();
    }

    public static final boolean drawFlash(long time, long firstArea, long secondArea, int x, int y, boolean display)
    {
        LevelInfo info = getActiveHandler();
        if (info == null) return false;

        info.display = display;
        info.paint(graphics);

        if (LevelInfo.isPhaseOneActive()) {
            applyClipAt(firstArea, x, y);
            // The outline is four black copies offset by one pixel plus a white copy inset by one;
            // mode 2 leaves it out.
            if (info.mode != 2) {
                drawStripes(graphics, -1, 0, screenWidth, screenHeight, 0, 4);
                drawStripes(graphics, 1, 0, screenWidth, screenHeight, 0, 4);
                drawStripes(graphics, 0, -1, screenWidth, screenHeight, 0, 4);
                drawStripes(graphics, 0, 1, screenWidth, screenHeight, 0, 4);
                drawStripes(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 4);
            }
            toggleBuffer();
        }

        if (LevelInfo.isPhaseTwoActive()) {
            applyClipAt(secondArea, x, y);
            if (info.mode != 2) {
                drawStripes(graphics, -1, 0, screenWidth, screenHeight, 0, 1);
                drawStripes(graphics, 1, 0, screenWidth, screenHeight, 0, 1);
                drawStripes(graphics, 0, -1, screenWidth, screenHeight, 0, 1);
                drawStripes(graphics, 0, 1, screenWidth, screenHeight, 0, 1);
                drawStripes(graphics, 1, 1, screenWidth - 2, screenHeight - 2, 16777215, 1);
            }
            toggleBuffer();
        }
        return true;
    }

    public static int maxLevels() {
        return 5;
    }

    public static String getLevelName(int level) { return stringName(305 + level); }

    public static String getCurrentName() {
        return stringName(60 + cellW);
    }

    public final String getAppName() { return getCurrentName(); }

    public final String getAppInfo() {
        return readAppInfo();
    }

    private static String readAppInfo() {
        String name = instance.getAppProperty("MIDlet-Name");
        if (name == null) name = "Star Wars: The Force Unleashed";
        String version = instance.getAppProperty("MIDlet-Version");
        if (version == null) version = "Not available";
        return buildText(303, name, version, null, null);
    }

    public static String getHintText() {
        // currentIndex must be at least 1. A speed rise wins over a cost rise, which wins over a
        // shorter reload; with none of them hint 1 is used.
        int previous = currentIndex - 1;
        byte previousSpeed = speedTable[previous];
        byte previousCost = costBytes[previous];
        byte previousReload = costTable[previous];
        int current = currentIndex;
        byte speed = speedTable[current];
        byte cost = costBytes[current];
        byte reload = costTable[current];
        int hint = -1;
        if (speed > previousSpeed) {
            hint = 2 + (speed - 1);
        } else if (cost > previousCost) {
            hint = 0;
        } else if (reload < previousReload) {
            hint = 1;
        }

        if (hint == -1) hint = 1;
        return stringName(154 + hint);
    }

    public static String getStatsLine() {
        int index = currentIndex;

        // Speed is out of 5 and cost out of 80; reload maps 3 to 100 percent and 11 to 0.
        int speed = speedTable[index] * 100 / 5;
        int cost = costBytes[index] * 100 / 80;
        int reload = costTable[index] * 100;
        int remaining = 1100 - reload;
        int reloadPercent = remaining * 100 / 800;

        return buildText(74, formatInt(speed), formatInt(cost), formatInt(reloadPercent), null);
    }

    public final String getSummary() { return getScoreLine(); }

    public static String getScoreLine() {
        return buildText(68, formatInt(pendingBonus - nextScore), formatInt(pendingBonus), formatInt(maxScore), null);
    }

    public static void saveTimers()
    {
        pendingTick = readShortValue();
    }

    public static void restoreTimers()
    {
        // The restored value never exceeds the current slot step.
        setSlotValue(min(pendingTick, getSlotStep()));
    }

    public static void captureTimers()
    {
        bonusTickA = readShortValue();
        bonusTickB = getSlotStep();
    }

    public static void enableBoss() { bossActive = true; }
    public static void disableBoss() { bossActive = false; }

    public final void updateLogic() {
        int input = getInputMask(false);
        int state;
        // A nonzero state empties both command queues before stopping: positive stops with 64,
        // negative with 5.
        if ((state = getState(input)) != 0) {
            flushCommands();
            flushAllCommands();

            if (state > 0) {
                queueStop(64);
                return;
            }
            if (state < 0) {
                queueStop(5);
            }
            return;
        }

        if (isRightHeld()) {
            queueStop(5);
            return;
        }

        int key = tryScanKey(input);
        int now = getClockValue();

        if (key != 0) {
            clearPendingKey(key, now);
        }

        if (enemyCount != 0) {
            int elapsed;
            // Once cellWidth ms have passed the round is prepared; until then offsetAdjust eases
            // over a phase of 0 to 127.
            if ((elapsed = now - cellY) >= cellWidth) {
                prepareRound();
                return;
            }
            offsetAdjust = scaleSine((elapsed << 7) / cellWidth, enemyCount);
        }
    }
}

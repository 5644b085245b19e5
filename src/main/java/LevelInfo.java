import javax.microedition.lcdui.*;
/**
 * A text layer: text wrapped into the box area (a packRect value) with the fonts font and headingFont,
 * scrolled by offset pixels (the text top is drawn at the box top minus offset). Mode 0 shows
 * pages, mode 1 scrolls by itself (animated), mode 2 offers action while text lies below the box.
 * setText stores the text, its height textHeight (measureWrappedText) and startTime, and resets
 * offset (an animated layer starts at -boxHeight(), below the box).
 */
public class LevelInfo {
    public final int mode;
    public String text;
    public long area;
    public int font;
    public int headingFont;
    // Action offered while more text follows; -128 means none
    public int action = -128;
    public int offset;
    public int textHeight;
    public boolean animated;
    public int startTime;

    public LevelInfo(int mode) {
        this.mode = mode;
    }

    public final int boxHeight() {
        return AppTHQswfb.rectHeight(area);
    }

    public final int getActionId() {
        if (text != null && offset + boxHeight() < textHeight) {
            return action;
        }
        return -128;
    }

    // Turns to the next page.
    public final void turnPage() {
        offset += boxHeight();
        AppTHQswfb.markRedraw(false);
    }

    /**
     * Runs every frame. An animated layer moves up one pixel each 40 ms from below the box until
     * its end has passed the top; a repeating one then starts again.
     */
    public final void update() {
        if (animated && text != null) {
            int y = (AppTHQswfb.getClockValue() - startTime) / 40 - boxHeight();
            if (y > textHeight) {
                if (repeat) {
                    startTime = AppTHQswfb.getClockValue();
                    y = -boxHeight();
                } else {
                    y = textHeight;
                }
            }
            if (y != offset) {
                offset = y;
                AppTHQswfb.markRedraw(false);
            }
        }
    }

    // Drops the text when its screen is left.
    public final void release() {
        text = null;
        offset = 0;
    }

    // repeat: an animated layer starts again after its end; pinned: no marks for more text are drawn
    public boolean repeat;
    public boolean pinned;

    // font draws the text, font2 its "{h}" paragraphs; action is offered while text lies below
    public final void setParams(long area, int font, int font2, int action) {
        this.area = area;
        this.font = font;
        this.headingFont = font2;
        this.action = action;
    }

    public final void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public final void setText(String text) {
        this.text = text;
        textHeight = text == null ? 0 : AppTHQswfb.measureWrappedText((int) (area >> 16) & 0xffff, 32767, text, headingFont, font);
        startTime = AppTHQswfb.getClockValue();
        offset = animated ? -boxHeight() : 0;
    }


    // The height of the wrapped text, as setText measured it.
    public final int getHeight() {
        return textHeight;
    }

    // True once the end of the text is inside the box (the last page, or scrolled up to it).
    public final boolean isComplete() {
        return offset + boxHeight() >= textHeight;
    }

    // Shows the text from y again (0 puts its first line at the box top); an animated layer
    // scrolls on from there.
    public final void scrollTo(int y) {
        offset = y;
        startTime = AppTHQswfb.getClockValue() - (y + boxHeight()) * 40;
        AppTHQswfb.markRedraw(false);
    }

    // True while the layer holds a text, from setText until its screen releases it.
    public final boolean isActive() {
        return text != null;
    }

    // Set by the caller for the next paint only: the box is first filled from the back buffer.
    public boolean fillFromBack;

    // Draws the text in its box, moved up by offset and clipped to the box.
    public final void paint(Graphics g) {
        AppTHQswfb.pushClipRect(area);
        if (fillFromBack) {
            fillFromBack = false;
            AppTHQswfb.ensureBackBuffer();
            g.drawImage(AppTHQswfb.backImage, -g.getTranslateX(), -g.getTranslateY(), 20);
        }
        if (text != null) {
            AppTHQswfb.drawTextBlock(g, 0, -offset, AppTHQswfb.screenWidth, offset + boxHeight(), text, headingFont, font, 20, true);
        }
        AppTHQswfb.popState();
    }

    // The active layer (AppTHQswfb.getActiveHandler) has more text below its box; a pinned
    // layer shows no marks for it.
    public static final boolean activeHasTextBelow() {
        LevelInfo activeLayer = AppTHQswfb.getActiveHandler();
        return activeLayer != null && activeLayer.text != null && !activeLayer.pinned && activeLayer.offset + activeLayer.boxHeight() < activeLayer.textHeight;
    }

    // The active layer's text has scrolled up out of its box.
    public static final boolean activeHasTextAbove() {
        LevelInfo activeLayer = AppTHQswfb.getActiveHandler();
        return activeLayer != null && activeLayer.text != null && !activeLayer.pinned && activeLayer.offset > 0;
    }

}

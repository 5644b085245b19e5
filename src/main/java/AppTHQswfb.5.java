import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQswfb extends MIDlet implements Runnable {
    public static GameDisplay engine;
    public static byte[] dataBuffer;
    public static int tick;
    public static AppTHQswfb instance;
    public static Graphics graphics;
    public static int screenHeight;
    public static int recordStore;
    private static final int[] commandQueue = new int[16];
    private static boolean paused;
    private static boolean isMuted;
    private static int[] defaultSpacing = {0, 3, 0};
    public static final String[] stringTable = new String[339];
    private static boolean loaded;
    private static byte[][] glyphSheets;
    public static String title;
    private static long lastMark;
    private static int colIndex;
    private static String pendingName;
    private static int chapterIndex;
    private static String cachedText;
    private static final LevelInfo[] fontTable;
    private static short[] lineSpans;
    private static char separator;
    private static int bitsPerRow;
    public static int level;
    public static int lives2;
    public static int cellW;
    public static int cellH;
    public static int cellDepth;
    private static long startTime2;
    private static final Timer cache;
    private static boolean ready;
    public static int cameraY;
    public static final int buildNumber;
    public static int gnbAnim;
    public static int cursorX;
    public static final StringBuffer hintBuffer;
    public static byte flagByteA;
    public static byte flagByteB;
    public static Unit hud;
    public static boolean audioReady;
    public static boolean focusFlag;
    public static int counter;
    public static long lastFrameTime;
    public static byte[][] glyphRows;
    public static int[] delays;
    public static final int[] cellSizes;
    public static final byte[] alphaTable;
    public static final byte[] codeTable;
    public static boolean enabled;
    public static int[] indexMap;
    public static byte paddingA;
    public static byte difficulty2;
    public static int flashStart;
    public static boolean isLoading;
    public static boolean fireHeld;
    public static boolean jumpHeld;
    public static boolean hasTimer2;
    public static final byte[] fontData;
    public static byte[] glyphData;
    public static byte[] glyphOffsets;
    public static byte[] accelBytes;
    public static byte[] waveData;
    public static byte[] fontData3;
    public static final byte[] levelData2;
    public static final byte[] mapData;
    public static int[] frameOffsets;
    public static byte[] speedTable;
    public static byte[] costBytes;
    public static int[] slotValues;
    public static final short[] pitchTable;
    public static short[] textOffsets;
    public static String hintText;
    public static boolean menuFlag;

    public static boolean handleSoftKey(int key) {
        // In play state every soft key is consumed, and only -6 acts.
        if (isInPlayState()) {
            if (key == -6) {
                restartRound();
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
        return pendingName;
    }

    public static int getLanguageIndex() {
        return chapterIndex;
    }

    public static int getLanguageCount() {
        return colIndex;
    }

    /** Draws the language selection menu. */
    public static void drawLanguageMenu() {
        Graphics gfx = AppTHQswfb.graphics;
        setClipRect(gfx, 0, 0, 240, 320);
        gfx.setColor(16777215);
        drawBox(gfx, 0, 0, 240, 320);
        Font font;
        int lineHeight = (font = getMenuFont()).getHeight() + 2;
        int available = 320 - lineHeight;
        // With no languages the division uses 1, avoiding a division by zero.
        int rowHeight = max(lineHeight, available / (colIndex == 0 ? 1 : colIndex));
        gfx.setFont(font);
        int y = (available >> 1) - (colIndex * rowHeight >> 1);
        for (int i = 0; i < colIndex; i++) {
            String name = getLanguageName(i);
            // The selected row is drawn as a 0x444444 bar with white text.
            if (chapterIndex == i) {
                gfx.setColor(4473924);
                drawBox(gfx, 0, y, 240, rowHeight);
                gfx.setColor(16777215);
            } else {
                gfx.setColor(4473924);
            }
            // Anchor 17 is HCENTER|TOP, and 36 and 40 below are BOTTOM|LEFT and BOTTOM|RIGHT.
            gfx.drawString(name, 120, y + 1, 17);
            y += rowHeight;
        }
        if (!isInPlayState()) {
            gfx.setColor(4473924);
            String select = getSelectLabel();
            String exit = getExitLabel();
            gfx.drawString(select, 2, 318, 36);
            gfx.drawString(exit, 238, 318, 40);
        }
    }

    public final void reloadLanguage() {
        selectLanguage(chapterIndex);
    }

    /**
     * On the first choice, when no language is set yet, the index is only stored and saved. Later
     * changes also reload the fonts and the index and empty the 339 cached strings, so they are
     * fetched again in the new language.
     */
    public static void selectLanguage(int index) {
        boolean wasUnset = pendingName == null;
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
        return splitField("Resume,Weiter,Seguir,Retour,Riprendi", indexOfToken("en,de,es,fr,it", pendingName), ',');
    }

    public static String getPausedLabel() {
        return splitField("Paused,Pausiert,En pausa,Pause,In pausa", indexOfToken("en,de,es,fr,it", pendingName), ',');
    }

    public static String getExitLabel() {
        return splitField("Exit,Been.,Salir,Quit.,Esci", indexOfToken("en,de,es,fr,it", pendingName), ',');
    }

    public static String getSelectLabel() {
        return splitField("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfToken("en,de,es,fr,it", pendingName), ',');
    }

    /**
     * Maps the index-th available tag to its own-language name through the same fixed order.
     */
    private static String getLanguageName(int index) {
        String tag = splitField(cachedText, index, ',');
        return splitField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfToken("en,de,es,fr,it", tag), ',');
    }

    public static String[] getLanguageNames() {
        String[] names = new String[colIndex];
        int i = 0;
        while (i < colIndex) {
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
            setLanguageIndex(chapterIndex + d);
            clearHeld();
            clearPressed();
            markRedraw(true);
        }
    }

    /**
     * Keeps only the supported tags from the JAD attribute, in attribute order. Without the
     * attribute, all five languages are offered.
     */
    private static void loadLanguageOptions() {
        String mlo = ((MIDlet) instance).getAppProperty("Multi-Language-Options");
        if (mlo == null) { // No "Multi-Language-Options" attribute found
            cachedText = "en,de,es,fr,it";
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
        cachedText = buffer.toString();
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
        colIndex = countTokens(cachedText); // get number of available languages
        // Reset to -1 first, so a record that does not set the index fails the range check below.
        chapterIndex = -1;
        if (colIndex == 1) {
            setLanguageIndex(0);
            return false;
        }
        loadRecord("swfbla");
        if (chapterIndex >= 0 && chapterIndex < colIndex) {
            setLanguageIndex(chapterIndex);
            return false;
        }
        selectLocaleLanguage();
        if (chapterIndex == -1) {
            setLanguageIndex(0);
        }
        return true;
    }

    private static void selectLocaleLanguage() {
        String locale;
        if ((locale = readLocale()) != null) {
            int i = 0;
            while (i < colIndex) {
                String s;
                if ((s = splitField(cachedText, i, ',')).equals(locale)) {
                    setLanguageIndex(i);
                    return;
                }
                ++i;
            }
        }
        chapterIndex = -1;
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
            index = colIndex - 1;
        }
        if (index >= colIndex) {
            index = 0;
        }
        chapterIndex = index;
        pendingName = splitField(cachedText, chapterIndex, ',');
    }

    public static void resetSelection() {
        chapterIndex = -1;
    }

    /**
     * The index is stored as one signed byte, so -1 survives a round trip. Both methods return the
     * offset after that byte.
     */
    public static int readSelectedIndex(byte[] data, int offset) {
        chapterIndex = data[offset++];
        return offset;
    }

    public static int writeSelectedIndex(byte[] data, int offset) {
        data[offset++] = (byte) chapterIndex;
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

    public static final void drawBox(Graphics graphics, int x, int y, int w, int h) {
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
        // The entry packs a type in its low byte (only type 1 has a layer) and the fontTable slot
        // in byte 1.
        if (((value = getDbValue(0, getCurrentIndex(), 2)) & 0xFF) != 1) {
            return null;
        }
        return fontTable[value >> 8 & 0xFF];
    }

    /**
     * Only valid when findLayer returns non-null. Otherwise setText is called on null and throws a
     * NullPointerException.
     */
    public static final void refreshLayer() {
        LevelInfo layer;
        setActiveHandler(layer = findLayer());
        // Byte 2 of the entry picks the text. Code 0 asks getLabelByKey, and any other code n uses
        // name 59 + n, so 3 gives name 62.
        int code = getDbValue(0, getCurrentIndex(), 2) >> 16 & 0xFF;
        layer.setText(code == 0 ? instance.getLabelByKey() : getName(59 + code));
    }

    public static final void registerLayer(LevelInfo layer, int slot, long mask, int p1, int p2, int p3) {
        layer.setParams(mask, p1, p2, p3);
        fontTable[slot] = layer;
    }

    public static final void drawWrappedText(Graphics graphics, int x, int y, int w, int h, String text, int fg, int bg, int flags) {
        AppTHQswfb.drawTextBlock(graphics, x, y, w, h, text, fg, bg, flags, true);
    }

    public static final void drawTextBlock(Graphics graphics, int x, int y, int w, int h, String text, int fg, int bg, int flags, boolean z) {
        boolean hasUnderscore = false;
        if (z) {
            hasUnderscore = AppTHQswfb.containsUnderscore(text);
        }
        int measured = AppTHQswfb.measureWrappedText(w, h, text, fg, bg);
        int i = 0;
        int breakAt = -1;
        int i2 = 0;
        while (i2 < 20) {
            short span;
            // lineSpans is filled by the measureWrappedText call above, and a negative entry ends
            // the list.
            if ((span = lineSpans[i2]) < 0) {
                return;
            }
            breakAt = AppTHQswfb.breakPoint(breakAt, text, i, fg, bg);
            int lineH = fontDescent(breakAt) + 0;
            if (i2 == 0) {
                // Flag 2 centres the block vertically in h. Flag 32 puts its bottom at h and takes
                // y from h alone. Both are applied only on the first line.
                if ((flags & 2) != 0) {
                    y = y + (h >> 1) - (measured >> 1) + (lineH >> 1);
                } else if ((flags & 32) != 0) {
                    y = h - measured + lineH;
                }
            }
            drawLineSegment(graphics, breakAt, text, i, span, -1, x, y, flags, hasUnderscore, w);
            y += lineH;
            i += span;
            ++i2;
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
            breakAt = AppTHQswfb.breakPoint(breakAt, text, pos, fg, bg);
            int lineH = fontDescent(breakAt) + 0;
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
     * which jumps to the next multiple of 24. bitsPerRow only ever grows here, to the widest break
     * width seen.
     */
    public static final int measureLine(int breakAt, int width, String text, int start) {
        int length;
        if ((length = text.length()) >= 1 && start < length) {
            int lastBreak = -1;
            boolean done = false;
            int pos = start;
            int lastCharW = 0;
            scanAlignMode(text, start - 2);
            // indented lines start 24px in
            int w = 'i' == separator ? 24 : 0;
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
                lastCharW = AppTHQswfb.charSpacing(breakAt, charAt);
                w = prevW + AppTHQswfb.charWidth(breakAt, charAt);
                if (charAt != ' ' && charAt != '\t') {
                    // A hyphen inside a word is a break point and stays on this line.
                    if (pos > 0 && charAt == '-' && w < width) {
                        char before;
                        if ((before = text.charAt(pos - 1)) != ' ' && before != '}') {
                            lastBreak = pos;
                            if (w > bitsPerRow) {
                                bitsPerRow = w;
                            }
                        }
                        pos++;
                        continue;
                    }
                    // An underscore is a break point that adds no width while the line continues.
                    if (charAt == '_' && w < width) {
                        lastBreak = pos;
                        if (w > bitsPerRow) {
                            bitsPerRow = w;
                        }
                        pos++;
                        w -= AppTHQswfb.charWidth(breakAt, charAt) + lastCharW; // soft hyphen takes no room mid-line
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
                            if (w > bitsPerRow) {
                                bitsPerRow = w; // e.g. "abc 3"
                            }
                        }
                    } else if (nextChar != ':' && nextChar != '?' && nextChar != '!') {
                        lastBreak = pos;
                        if (w > bitsPerRow) {
                            bitsPerRow = w;
                        }
                    }
                } else {
                    lastBreak = pos;
                    if (w > bitsPerRow) {
                        bitsPerRow = w;
                    }
                }
                pos++;
            }
            if (!done && pos < length) {
                char c;
                if ((c = text.charAt(pos)) == ' ' || c == '\t') { // end line with whitespace
                    while ((c == ' ' || c == '\t') && pos < length) {
                        c = text.charAt(pos);
                        pos++;
                    }
                } else if (lastBreak > -1) { // text being wrapped
                    pos = lastBreak + 1;
                }
            }
            if (w < width && w > bitsPerRow) {
                bitsPerRow = w;
            }
            return pos - start;
        }
        return 0;
    }

    /**
     * Draws count lines whose lengths come from spans, starting at spanBase. Alignment is
     * recomputed from each line's end, and shift is passed on as the cut.
     */
    public static final void drawShortRuns(Graphics graphics, int x, int y, String text, int start, short[] spans, int shift, int spanBase, int count, int fg, int bg, int flags, boolean z) {
        int pos = start;
        int breakAt = -1;
        int k = 0;
        while (k < count) {
            short span = spans[spanBase + k];
            scanAlignMode(text, pos + span - 2);
            breakAt = AppTHQswfb.breakPoint(breakAt, text, pos, fg, bg);
            drawLineSegment(graphics, breakAt, text, pos, span, shift, x, y, flags, z, areaWidth(getTextArea()));
            y = y + fontDescent(breakAt) + 0;
            pos += span;
            ++k;
        }
    }

    /**
     * Picks the font for the line starting at pos. It returns fg when the line's paragraph (the
     * text after the last '|') opens with "{h}", and bg otherwise. When prev >= 0, the previous
     * choice is kept unless pos starts a new paragraph.
     */
    public static final int breakPoint(int prev, String text, int pos, int fg, int bg) {
        int length = text.length();
        if (prev < 0) {
            if (length - pos > 2) {
                char lastc = text.charAt(pos + 1);
                char c0 = text.charAt(pos + 2);
                // This runs for the first line only. It walks back to the nearest '|' or
                // paragraph-opening "{h}" using a three-character window. A "{h}" counts only at
                // index 0 or directly after a '|'.
                for (int j = pos; j >= 0; --j) {
                    char cj;
                    if ((cj = text.charAt(j)) == 123 && lastc == 104 && c0 == 125 && (j == 0 || text.charAt(j - 1) == 124)) {
                        return fg;
                    }
                    if (cj == 124) {
                        return bg;
                    }
                    c0 = lastc;
                    lastc = cj;
                }
            }
            return bg;
        }
        if (pos > 0 && text.charAt(pos - 1) != 124) {
            return prev;
        }
        if (length - pos > 2 && text.charAt(pos) == 123 && text.charAt(pos + 1) == 104 && text.charAt(pos + 2) == 125) {
            return fg;
        }
        return bg;
    }

    /**
     * Finds "{tag}" starting at or after from and ending before to, and returns -1 if there is
     * none.
     */
    public static final int indexOfTag(String text, char tag, int from, int to) {
        for (int indexOf = text.indexOf((int) 123, from); indexOf >= from && indexOf < to - 2; indexOf = text.indexOf((int) 123, indexOf + 3)) {
            if (text.charAt(indexOf + 1) == tag && text.charAt(indexOf + 2) == '}') {
                return indexOf;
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
    private static final void drawLineSegment(Graphics graphics, int breakAt, String text, int start, int span, int cut, int x, int y, int flags, boolean z, int width) {
        int fullSpan = span;
        if (cut >= 0) {
            span = cut;
        }
        char c;
        // Trailing spaces, tabs and '|' are not drawn.
        while (span > 0 && ((c = text.charAt(start + span - 1)) == ' ' || c == '\t' || c == '|')) {
            --span;
        }
        if (z) {
            StringBuffer tmp = new StringBuffer();
            int i = 0;
            // With z set, underscores vanish, except one in the last position, which becomes a
            // visible hyphen because the line broke there.
            while (i < span) {
                char ci;
                if ((ci = text.charAt(start + i)) == '_') {
                    if (i == span - 1) {
                        tmp.append('-');
                    }
                } else {
                    tmp.append(ci);
                }
                ++i;
            }
            text = tmp.toString();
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
        if (separator != 0) { // alignment mode from the last {l}, {c} or {i} tag
            // 'c' forces HCENTER and clears LEFT and RIGHT. The other modes force LEFT and clear
            // HCENTER and RIGHT.
            if (separator == 'c') {
                flags = (flags | 1) & -13;
            } else {
                flags = (flags | 4) & -10;
                if (separator == 'i') {
                    int indexOf = text.indexOf("{i}", start);
                    boolean flag;
                    if ((flag = (start < indexOf && indexOf < start + span)) && text.charAt(indexOf - 1) == '}') {
                        flag = false;
                    }
                    if (!flag) {
                        x += 24;
                    }
                }
            }
        }
        if ((flags & 1) != 0) {
            // Centring shifts x by half the free width and then draws with LEFT, because the line
            // is drawn as several runs. Example: width 240 and a segment 100 wide move x by 70.
            x += ((width - AppTHQswfb.segmentWidth(breakAt, text, start, fullSpan)) >> 1);
            flags = (flags & -2) | 4;
        } else if ((flags & 8) != 0) {
            x += width;
        }
        int pos = start;
        int tagVal;
        // Each run between tags is drawn and x advances by its width. The tag itself is skipped up
        // to its '}'.
        for (tagVal = text.indexOf(123, pos); tagVal >= 0 && tagVal < end; tagVal = text.indexOf(123, pos)) {
            x += AppTHQswfb.drawRun(breakAt, graphics, text, pos, tagVal - pos, x, y, flags);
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
        AppTHQswfb.drawRun(breakAt, graphics, text, pos, end - pos, x, y, flags);
        if (end < start + span) {
            AppTHQswfb.drawLineSegment(graphics, breakAt, text, end, start + span - end, cut, 0, y, 24, z, width);
        }
    }

    /**
     * Sets separator to the alignment tag in force at from: the nearest {l}, {c} or {i} before it
     * in the same paragraph. It is set to 0 when a '|' or the start of text comes first, or when
     * from is negative.
     */
    private static final void scanAlignMode(String text, int from) {
        for (int i = from; i >= 0; --i) {
            char c;
            if ((c = text.charAt(i)) == '|') {
                separator = '\0';
                return;
            }
            if (c == '}' && i > 1 && text.charAt(i - 2) == '{') {
                char modeCode;
                if ((modeCode = text.charAt(i - 1)) == 'l' || modeCode == 'c' || modeCode == 'i') {
                    separator = modeCode;
                    return;
                }
            }
        }
        separator = '\0';
    }

    public static LevelInfo createLayerA() {
        return new LevelInfo(0);
    }

    public static LevelInfo createLayerB() {
        LevelInfo layer;
        (layer = new LevelInfo(1)).setAnimated(true);
        layer.repeat = true;
        layer.pinned = true;
        return layer;
    }

    public static LevelInfo createLayerC() {
        return new LevelInfo(2);
    }

    /**
     * Slots 0 to 5 must match the slot bytes stored in the entries that findLayer reads.
     */
    public static void registerLayers() {
        AppTHQswfb.registerLayer(AppTHQswfb.createLayerA(), 0, 9289103739584677L, 4, 0, -128);
        AppTHQswfb.registerLayer(AppTHQswfb.createLayerB(), 1, 9288674242855232L, 4, 0, -128);
        AppTHQswfb.registerLayer(AppTHQswfb.createLayerC(), 2, 3097126701236296L, 4, 0, 11);
        AppTHQswfb.registerLayer(AppTHQswfb.createLayerA(), 3, 3097126701236296L, 4, 0, -128);
        AppTHQswfb.registerLayer(AppTHQswfb.createLayerA(), 4, 3097126701236296L, 4, 0, -128);
        AppTHQswfb.registerLayer(AppTHQswfb.createLayerA(), 5, 9289103739584677L, 4, 4, -128);
    }

    public final String getLabelByKey() {
        switch (AppTHQswfb.getCurrentIndex()) {
            case 4: {
                return this.getIntro();
            }
            case 21: {
                return this.getTextC();
            }
            case 23: {
                return this.getTextB();
            }
            case 26: {
                return this.getRankLabel();
            }
            case 34: {
                return this.getSummary();
            }
            case 35: {
                return this.getDescription();
            }
            case 38: {
                return this.getRankText();
            }
            case 40: {
                return this.getTitle();
            }
            case 43: {
                return this.getSubtitle();
            }
            case 45: {
                return this.getHelpText2();
            }
            case 49: {
                return this.getRankName();
            }
            case 61: {
                return this.getNote();
            }
            case 64: {
                return this.getCaption();
            }
            case 65: {
                return this.getAboutText();
            }
            case 70: {
                return this.getRankNote();
            }
            case 79: {
                return this.getFlavor();
            }
            case 80: {
                return this.getDetail();
            }
            case 81: {
                return this.getHelpText();
            }
            case 83: {
                return this.getStatusLabel();
            }
            case 84: {
                return this.getLevelName();
            }
            case 86: {
                return this.buildInfoText();
            }
        }
        return null;
    }

    /**
     * The four slot switches must list the same case numbers. Cases 59 and 62 both map to cellW,
     * and any other index uses the current history entry.
     */
    public static final int getSlotValue() {
        switch (AppTHQswfb.getCurrentIndex()) {
            case 17: {
                return level;
            }
            case 55: {
                return lives2;
            }
            case 59: {
                return cellW;
            }
            case 62: {
                return cellW;
            }
            case 66: {
                return cellH;
            }
            case 67: {
                return cellDepth;
            }
        }
        return getCurrentHistory();
    }

    /**
     * The old value is read before the write, so refreshState runs only on a real change.
     */
    public static final void setSlotValue(int value) {
        int previous = AppTHQswfb.getSlotValue();
        switch (AppTHQswfb.getCurrentIndex()) {
            case 17: {
                level = value;
                break;
            }
            case 55: {
                lives2 = value;
                break;
            }
            case 59: {
                cellW = value;
                break;
            }
            case 62: {
                cellW = value;
                break;
            }
            case 66: {
                cellH = value;
                break;
            }
            case 67: {
                cellDepth = value;
                break;
            }
            default: {
                AppTHQswfb.setCurrentHistory(value);
            }
        }
        if (value != previous) {
            AppTHQswfb.refreshState();
        }
    }

    public static final int getSlotStep() {
        switch (AppTHQswfb.getCurrentIndex()) {
            case 17: {
                return AppTHQswfb.getBarCount();
            }
            case 55: {
                return AppTHQswfb.getCount();
            }
            case 59: {
                return AppTHQswfb.getDbLimit();
            }
            case 62: {
                return AppTHQswfb.getDbLimit();
            }
            case 66: {
                return AppTHQswfb.getSlotCount();
            }
            case 67: {
                return AppTHQswfb.countOpenSlots();
            }
        }
        return AppTHQswfb.getBaseCount();
    }

    public static final String getSlotName(int index) {
        switch (AppTHQswfb.getCurrentIndex()) {
            case 17: {
                return AppTHQswfb.getLabel(index);
            }
            case 55: {
                return AppTHQswfb.getNameAt(index);
            }
            case 59: {
                return AppTHQswfb.getDbName(index);
            }
            case 62: {
                return AppTHQswfb.getDbName(index);
            }
            case 66: {
                return AppTHQswfb.getStatusText(index);
            }
            case 67: {
                return AppTHQswfb.getCodeName(index);
            }
        }
        return AppTHQswfb.getSlotLabel(index);
    }

}

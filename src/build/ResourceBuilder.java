import java.awt.*;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources from the readable sources in src/main/data.
 * Usage: java src/build/ResourceBuilder.java SOURCE_DIR OUTPUT_DIR
 * The byte formats are the ones the MIDlet's loaders parse; the source formats are described in
 * the head comment of each source file. A missing source file is reported and its resource left out.
 */
public class ResourceBuilder {
    static final int BLOB = 8989;  // the loaders' read buffer (dataBlob): /db, /fnt and each PNG must fit
    static final int OUTFITS = 304;
    static Path src, out;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        src = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        buildDb();
        TreeSet<Integer> textChars = new TreeSet<>();
        TreeSet<Integer> stringIds = buildStrings(textChars);
        buildGraphics(textChars);
        buildAudio();
        buildCheck(stringIds);
        buildLevels();
    }

    // ---- source reading ----

    /** The lines of a source file without '#' comments, split on blanks; empty if the file is missing. */
    static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        Path p = src.resolve(name);
        if (!Files.exists(p)) {
            System.err.println("ResourceBuilder: no " + p + ", skipped");
            return rows;
        }
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            String s = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!s.isEmpty()) rows.add(s.split("\\s+"));
        }
        return rows;
    }

    static int num(String s) {
        boolean neg = s.startsWith("-");
        String t = neg ? s.substring(1) : s;
        int v = t.startsWith("0x") ? (int) Long.parseLong(t.substring(2), 16) : Integer.parseInt(t);
        return neg ? -v : v;
    }

    /** "a-b" or "a" as the list of ids a..b. */
    static int[] ids(String s) {
        int dash = s.indexOf('-', 1);
        int a = num(dash < 0 ? s : s.substring(0, dash)), b = dash < 0 ? a : num(s.substring(dash + 1));
        int[] r = new int[b - a + 1];
        for (int i = 0; i < r.length; i++) r[i] = a + i;
        return r;
    }

    static void write(String name, byte[] data, int limit) throws IOException {
        if (limit > 0 && data.length > limit)
            throw new IOException(name + " is " + data.length + " bytes, more than " + limit);
        Files.write(out.resolve(name), data);
    }

    static class Bytes extends DataOutputStream {
        Bytes() { super(new ByteArrayOutputStream()); }
        byte[] get() { return ((ByteArrayOutputStream) out).toByteArray(); }
        void put(int... bytes) throws IOException { for (int b : bytes) writeByte(b); }
        void le(int v, int n) throws IOException { for (int i = 0; i < n; i++) writeByte(v >> 8 * i); }
    }

    // ---- /db: tables 0..9 from db/tN.txt (format in DATAFORMAT.md) ----

    static void buildDb() throws IOException {
        Bytes b = new Bytes();
        b.put(0, 0, 0, 10);
        for (int t = 0; t < 10; t++) {
            List<String[]> rows = rows("db/t" + t + ".txt");
            int[] widths = {1};
            if (!rows.isEmpty()) {
                String[] head = rows.remove(0);
                if (!head[0].equals("columns:")) throw new IOException("db/t" + t + ".txt: no 'columns:' line");
                widths = new int[head.length - 1];
                for (int i = 0; i < widths.length; i++) widths[i] = num(head[i + 1]);
            }
            b.put(widths.length);
            for (int w : widths) b.put(w);
            b.writeShort(rows.size());
            for (String[] row : rows) {
                if (row.length != widths.length)
                    throw new IOException("db/t" + t + ".txt: row '" + String.join(" ", row) + "' has " + row.length + " cells");
                for (int c = 0; c < widths.length; c++) {
                    long v = cell(row[c]);
                    int w = widths[c];
                    if (w < 4 && (v >= 1L << 8 * w || v < -(1L << 8 * w - 1)))
                        throw new IOException("db/t" + t + ".txt: " + row[c] + " does not fit " + w + " bytes");
                    for (int k = w - 1; k >= 0; k--) b.put((int) (v >> 8 * k));
                }
            }
        }
        write("db", b.get(), BLOB);
    }

    /** An integer, or f0:f1:..:fn = bytes f0.. at bits 0, 8, .. and fn shifted by 8n. */
    static long cell(String s) {
        String[] f = s.split(":");
        long v = (long) num(f[f.length - 1]) << 8 * (f.length - 1);
        for (int i = 0; i < f.length - 1; i++) v |= (num(f[i]) & 255L) << 8 * i;
        return f.length > 1 ? (int) v : v;
    }

    // ---- language files "/<code>" from strings/<code>.txt ----

    static TreeSet<Integer> buildStrings(TreeSet<Integer> chars) throws IOException {
        TreeSet<Integer> allIds = new TreeSet<>();
        File[] files = src.resolve("strings").toFile().listFiles((d, n) -> n.endsWith(".txt"));
        if (files == null) return allIds;
        for (File f : files) {
            Bytes entries = new Bytes();
            int count = 0, last = -1;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                int tab = line.indexOf('\t');
                int id = Integer.parseInt(line.substring(0, tab).trim());
                String text = line.substring(tab + 1);
                if (id <= last || id >= 339) throw new IOException(f + ": id " + id + " out of order or >= 339");
                last = id;
                Bytes utf = new Bytes();
                utf.writeUTF(text);
                entries.writeShort(id);
                entries.writeShort(utf.size());
                entries.write(utf.get());
                count++;
                allIds.add(id);
                text.codePoints().filter(c -> c >= 32 && c < 0x8000 && "|{}_".indexOf(c) < 0).forEach(chars::add);
            }
            Bytes b = new Bytes();
            b.put(0, 0, 0);
            b.writeShort(count);
            b.write(entries.get());
            write(f.getName().replace(".txt", ""), b.get(), 0);
        }
        return allIds;
    }

    // ---- /fnt, /outfits, /images and the splash pictures from outfits.txt and fonts.txt ----

    static class Outfit { int slot, anchor, w, h; }

    static void buildGraphics(TreeSet<Integer> chars) throws Exception {
        List<BufferedImage> images = new ArrayList<>();
        Outfit[] outfits = new Outfit[OUTFITS];
        for (String[] r : rows("outfits.txt")) {
            if (r[0].equals("image")) {
                if (num(r[1]) != images.size()) throw new IOException("outfits.txt: image slots must count up from 0");
                images.add(placeholder(num(r[2]), num(r[3]), r[4]));
            } else if (r[0].equals("splash")) {
                write("splash" + r[1] + ".png", png(placeholder(num(r[2]), num(r[3]), r[4])), 0);
            } else if (r[0].equals("outfit")) {
                for (int id : ids(r[1])) {
                    Outfit o = outfits[id] = new Outfit();
                    o.slot = num(r[2]);
                    o.anchor = num(r[3]);
                }
            }
        }
        for (Outfit o : outfits) {  // the box of a picture outfit is its image's size
            if (o == null) continue;
            o.w = images.get(o.slot).getWidth();
            o.h = images.get(o.slot).getHeight();
        }
        byte[] fnt = buildFonts(chars, images, outfits);
        if (fnt != null) write("fnt", fnt, BLOB);

        Bytes b = new Bytes();
        b.put(0, 0, 0);
        b.writeShort(images.size());
        for (int s = 0; s < images.size(); s++) b.put(0, s >> 8, s); // each slot its own blob group
        b.writeShort(OUTFITS);
        for (Outfit o : outfits) {
            if (o == null) o = outfits[0] != null ? outfits[0] : new Outfit();
            // header: 2 unused, anchor, frame interval, x/y offset, box w/h; no frames; one image
            b.put(0, 0, o.anchor, 0, 0, 0, o.w, o.h, 0);
            b.writeShort(1);
            b.writeShort(o.slot);
        }
        b.writeShort(0);
        write("outfits", b.get(), 0);

        Bytes im = new Bytes();
        im.put(0, 0, 0, 0, 0);
        for (BufferedImage img : images) {
            byte[] png = png(img);
            if (png.length > BLOB) throw new IOException("an image is " + png.length + " bytes, more than " + BLOB);
            im.writeShort(png.length);
            im.write(png);
        }
        write("images", im.get(), 0);
    }

    /** A W x H picture filled with RRGGBB ("-": transparent) and a 1-px grey outline. */
    static BufferedImage placeholder(int w, int h, String colour) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (!colour.equals("-")) {
            g.setColor(new Color(Integer.parseInt(colour, 16)));
            g.fillRect(0, 0, w, h);
        }
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /**
     * /fnt: one glyph set shared by all five fonts (glyph = the char's tile in each font's sheet,
     * the same order in every sheet), no shadow table, one empty block per offered language, then
     * the five font records, each with its width table. The sheets are appended to the images.
     */
    static byte[] buildFonts(TreeSet<Integer> chars, List<BufferedImage> images, Outfit[] outfits) throws Exception {
        List<String[]> rows = rows("fonts.txt");
        String dir = ".";
        List<String[]> fonts = new ArrayList<>();
        for (String[] r : rows) {
            if (r[0].equals("fontdir")) dir = r[1];
            else if (r[0].equals("chars")) for (int i = 1; i < r.length; i++) for (int c : ids(r[i])) chars.add(c);
            else if (r[0].equals("font")) fonts.add(r);
        }
        if (fonts.size() != 5) {
            System.err.println("ResourceBuilder: fonts.txt must name 5 fonts; /fnt skipped");
            return null;
        }
        List<Integer> glyphs = new ArrayList<>(chars);  // glyph (tile) number = position here
        glyphs.remove(Integer.valueOf(' '));
        if (glyphs.size() > 128) throw new IOException(glyphs.size() + " glyphs, at most 128 fit a byte");
        List<int[]> ranges = ranges(chars);

        Bytes b = new Bytes();
        b.put(0, 0, 0, 1);                           // 1 glyph set
        b.put(0, 0);
        glyphTable(b, ranges, c -> c == ' ' ? -1 : glyphs.indexOf(c) < 0 ? -2 : glyphs.indexOf(c));
        b.writeShort(0);                             // no shadow table
        for (int k = 0; k < languageCount(); k++) b.put(0);
        b.put(5);
        for (String[] f : fonts) {
            int id = num(f[1]), outfit = num(f[2]), px = num(f[4]), gap = num(f[6]);
            if (id != fonts.indexOf(f) || outfit > 127) throw new IOException("fonts.txt: fonts 0..4 in order, outfits <= 127");
            Path file = Path.of(dir, f[3]);
            Font font = Files.exists(file)
                ? Font.createFont(Font.TRUETYPE_FONT, file.toFile()).deriveFont((float) px)
                : new Font(Font.SANS_SERIF, f[3].contains("Bold") ? Font.BOLD : Font.PLAIN, px);
            FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
            int cellW = 0;
            for (int c : glyphs) cellW = Math.max(cellW, fm.charWidth(c) + 3);
            int[] ink = inkRows(glyphs, font, px);
            int cellH = ink[1] - ink[0] + 3, base = 1 - ink[0], cw = cellW;  // 1-px outline all round
            Outfit o = outfits[outfit] = new Outfit();
            o.slot = images.size();
            o.w = cellW;
            o.h = cellH;
            images.add(sheet(glyphs, font, base, cellW, cellH, Integer.parseInt(f[5], 16)));
            // record: bitmap, pitch, out-of-range step (-1: cell), y offset, line gap, baseline
            // - cell height, shadow offset, glyph outfit, no shadow, shadow outfit, width table, set 0
            b.put(0, 0);
            b.writeShort(12);
            b.put(1, cellW, -1, 0, gap, base - cellH, 0, outfit, 0, outfit, 1, 0);
            glyphTable(b, ranges, c -> glyphs.contains(c) || c == ' ' ? fm.charWidth(c) : cw);
        }
        return b.get();
    }

    /** The chars in at most 8 ranges: runs joined across the smallest gaps. */
    static List<int[]> ranges(TreeSet<Integer> chars) {
        List<int[]> r = new ArrayList<>();
        for (int c : chars) {
            if (!r.isEmpty() && r.get(r.size() - 1)[1] == c - 1) r.get(r.size() - 1)[1] = c;
            else r.add(new int[] {c, c});
        }
        while (r.size() > 8) {
            int best = 1;
            for (int i = 1; i < r.size(); i++)
                if (r.get(i)[0] - r.get(i - 1)[1] < r.get(best)[0] - r.get(best - 1)[1]) best = i;
            r.get(best - 1)[1] = r.remove(best)[1];
        }
        return r;
    }

    /** GLYPHTABLE: s16 total, s8 range count, per range s16 min, s16 max and one byte per char. */
    static void glyphTable(Bytes b, List<int[]> ranges, java.util.function.IntUnaryOperator value) throws IOException {
        int total = 0;
        for (int[] r : ranges) total += r[1] - r[0] + 1;
        b.writeShort(total);
        b.put(ranges.size());
        for (int[] r : ranges) {
            b.writeShort(r[0]);
            b.writeShort(r[1]);
            for (int c = r[0]; c <= r[1]; c++) b.put(value.applyAsInt(c));
        }
    }

    /** The highest and lowest pixel rows the glyphs ink, relative to the baseline. */
    static int[] inkRows(List<Integer> glyphs, Font font, int px) {
        BufferedImage img = new BufferedImage(3 * px, 3 * px, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        for (int c : glyphs) g.drawString(new String(Character.toChars(c)), px, 2 * px);
        int top = 3 * px, bottom = 0;
        for (int y = 0; y < 3 * px; y++)
            for (int x = 0; x < 3 * px; x++)
                if (img.getRGB(x, y) >>> 24 != 0) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
        return new int[] {top - 2 * px, bottom - 2 * px};
    }

    /** The glyphs drawn 16 to a row in cells of cellW x cellH, in the colour with a black outline. */
    static BufferedImage sheet(List<Integer> glyphs, Font font, int base, int cellW, int cellH, int rgb) {
        int cols = 16, rows = (glyphs.size() + cols - 1) / cols;
        BufferedImage ink = new BufferedImage(cols * cellW, rows * cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = ink.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int i = 0; i < glyphs.size(); i++) {
            int x = i % cols * cellW, y = i / cols * cellH;
            g.setClip(x + 1, y + 1, cellW - 2, cellH - 2);
            g.drawString(new String(Character.toChars(glyphs.get(i))), x + 1, y + base);
        }
        g.dispose();
        byte[] r = {0, (byte) (rgb >> 16), 0}, gr = {0, (byte) (rgb >> 8), 0}, bl = {0, (byte) rgb, 0};
        IndexColorModel cm = new IndexColorModel(2, 3, r, gr, bl, 0);
        BufferedImage img = new BufferedImage(ink.getWidth(), ink.getHeight(), BufferedImage.TYPE_BYTE_BINARY, cm);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int p = ink.getRGB(x, y) >>> 24 != 0 ? 1 : 0;
                for (int dy = -1; dy <= 1 && p == 0; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;  // outline: an ink neighbour in the same cell
                        if (nx >= 0 && ny >= 0 && nx / cellW == x / cellW && ny / cellH == y / cellH
                            && ny < img.getHeight() && ink.getRGB(nx, ny) >>> 24 != 0) p = 2;
                    }
                img.getRaster().setSample(x, y, 0, p);
            }
        return img;
    }

    /** The number of languages the JAD offers (Multi-Language-Options; the code's default is 5). */
    static int languageCount() throws IOException {
        Path jad = src.resolveSibling("jad").resolve("game.jad");
        if (Files.exists(jad))
            for (String line : Files.readAllLines(jad))
                if (line.startsWith("Multi-Language-Options:")) return line.substring(23).trim().split(",").length;
        return 5;
    }

    // ---- /audio from audio.txt ----

    static void buildAudio() throws IOException {
        List<String[]> rows = rows("audio.txt");
        if (rows.isEmpty()) return;
        Map<Integer, String[]> slots = new TreeMap<>();
        for (String[] r : rows) slots.put(num(r[0]), r);
        Bytes b = new Bytes();
        b.put(0, 0, 0, 4);
        for (int s = 0; s < 4; s++) {
            String[] r = slots.get(s);
            if (r == null) { b.put(0); continue; }
            // present, loop, group, priority, state, shared, parent
            b.put(1, num(r[1]), num(r[2]), num(r[3]), num(r[4]), num(r[5]), num(r[6]));
            if (num(r[6]) == -1) {
                byte[] wav = wav(r[7].split(","));
                b.writeInt(wav.length);
                b.write(wav);
            }
        }
        write("audio", b.get(), 0);
    }

    /**
     * A WAV file (8 kHz, 8-bit mono) playing the MIDI note numbers one after another as square
     * waves of 1/20 s each. (A WAV, not a MIDI file: where the machine has no sound device,
     * MicroEmulator's WAV player fails at once, its MIDI player instead never ends.)
     */
    static byte[] wav(String[] notes) throws IOException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (String n : notes) {
            double hz = 440 * Math.pow(2, (num(n) - 69) / 12.0);
            for (int i = 0; i < 400; i++) pcm.write((int) (i * hz / 8000 * 2) % 2 == 0 ? 0xA0 : 0x60);
        }
        Bytes w = new Bytes();
        w.writeBytes("RIFF");
        w.le(36 + pcm.size(), 4);
        w.writeBytes("WAVEfmt ");
        w.le(16, 4);
        w.le(1, 2);     // PCM
        w.le(1, 2);     // mono
        w.le(8000, 4);  // samples per second
        w.le(8000, 4);  // bytes per second
        w.le(1, 2);     // bytes per sample
        w.le(8, 2);     // bits per sample
        w.writeBytes("data");
        w.le(pcm.size(), 4);
        w.write(pcm.toByteArray());
        return w.get();
    }

    // ---- /$check from check.txt: one record per shipped string in the listed ranges ----

    static void buildCheck(TreeSet<Integer> stringIds) throws IOException {
        List<String[]> rows = rows("check.txt");
        if (rows.isEmpty()) return;
        TreeMap<Integer, String[]> checks = new TreeMap<>();
        for (String[] r : rows) for (int id : ids(r[0])) if (stringIds.contains(id)) checks.put(id, r);
        Bytes b = new Bytes();
        for (Map.Entry<Integer, String[]> e : checks.entrySet()) {
            String[] r = e.getValue();
            b.writeShort(e.getKey());
            b.writeShort(num(r[1]));
            b.writeShort(num(r[2]));
            b.put(num(r[3]), num(r[4]), num(r[5]));
        }
        b.writeShort(-1);
        write("$check", b.get(), 0);
    }

    // ---- levels from levels.txt: entries of 80 bytes (16 rows x 5 cells) ----

    static void buildLevels() throws IOException {
        List<String[]> rows = rows("levels.txt");
        if (rows.isEmpty()) return;
        Map<String, byte[]> grids = new TreeMap<>();
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            if (r[0].equals("grid")) {
                byte[] grid = new byte[80];
                for (int row = 0; row < 16; row++) {
                    String[] cells = rows.get(++i);
                    for (int col = 0; col < 5; col++)
                        grid[row * 5 + col] = (byte) (cells[col].equals("--") ? 0x0F : Integer.parseInt(cells[col], 16));
                }
                grids.put(r[1], grid);
            } else if (r[0].equals("levels")) {
                for (int id : ids(r[1])) entries.put(id, grids.get(r[2]));
            }
        }
        Bytes b = new Bytes();
        for (int id = 0; id <= entries.lastKey(); id++) {
            byte[] g = entries.get(id);
            if (g == null) throw new IOException("levels.txt: no grid for entry " + id);
            b.writeShort(80);
            b.write(g);
        }
        b.writeShort(0);
        write("levels", b.get(), 0);
    }
}

/*
 * Builds the game's resource files from tools/data:
 *   src/main/resources/<n>   one load group per file: u16 count, then count x {s16 id, u8 type,
 *                            s32 length, bytes}; types 0 palette, 1 board, 2 image (PNG), 3 font,
 *                            4 string table, 7 sound. Groups -1..25 are written, empty ones too.
 *   src/main/resources/666   the 57 level tables of tools/data/666.txt.
 * Images are one-colour placeholders (a border and a checker per cell), fonts are drawn from the
 * JDK's "Dialog" font, sounds are short generated MIDI tunes. The output depends only on the inputs
 * (and the JDK's font rendering), so re-running gives identical bytes.
 *
 * Run from the repo root with a JDK (11 or later):   java tools/MakeResources.java
 * Optional arguments: [dataDir [outDir]] (defaults tools/data and src/main/resources).
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Everything runs from main through static state: readStrings fills strings and chars, tables()
 * may raise colours, and writeGroup turns each group spec into bytes by dispatching on the item's
 * letter. The order matters: fonts need the full chars set, palettes 117-119 need the final
 * colours, and images 11, 12 and 133 need labelHeight, which font 1 sets while group 0 is written,
 * before group 14 in GROUPS order.
 */
public class MakeResources {
    /**
     * Group contents in load order: P palette, I image, F font, S string table, A sound, B board
     * (boards come last and are left out, with a warning, while their data file is missing).
     * Groups 2+row (strings) and 9+row (per-language images, none) are added in main.
     */
    static final String[][] GROUPS = {
        { "0", "P0 F1" },
        { "1", "S2 F26 F130 I8 I9 I10" },
        { "7", "A25 A143 A144 A145 A146 A147 A148" },
        { "8", "I17 I18 I19" },
        { "14", "P35 I11 I12 I13 I14 I27 I28 I29 I30 I31 I32 I33 I34 I36 I133 I136 I139 I140" },
        { "15", "I37 I38 I39 I40 I41 I42 B43" },
        { "16", "I44 I45 I46 I47 I48 I49 B50" },
        { "17", "I51 I52 I53 I54 I55 I56 B57" },
        { "18", "I58 I59 I60 I61 I62 I63 I64 I65 I66 I67" },
        { "19", "B68" },
        { "20", "B69" },
        { "21", "I70 I71 I72 I73 I74 I75 B76" },
        { "22", "I77 I78 I79 I80 I81 I82 B83" },
        { "23", "I84 I85 I86 I88 I89 I90 I91 I95 I96 B87 B92" },
        { "24", "P97 P131 P132 I93 I94 I98 I99 I100 I101 I102 I134 I135 I137 I138 I141 I142" },
        { "25", "P117 P118 P119 I15 I16 I103 I104 I105 I106 I107 I108 I109 I110 I111 I112 I113 I114"
                + " I115 I116 I120 I121 I122 I123 I124 I125 I126 I127 I128 I129" },
        { "-1", "P-1 I-1 B-1" },
    };

    /** Height of the menu-label images 11, 12 and 133; set from font 1's line height. */
    static final int LABEL = -1;

    /** id, width, height, cell width, cell height (cell width 0: plain, no border). Others 16x16. */
    static final int[][] SIZES = {
        { 8, 12, 12, 12, 12 }, { 9, 12, 12, 12, 12 }, { 10, 9, 18, 9, 9 },
        { 11, 33, LABEL, 11, LABEL }, { 12, 3, LABEL, 0, 0 }, { 13, 16, 320, 0, 0 },
        { 14, 160, 100, 160, 100 }, { 17, 120, 40, 40, 40 }, { 18, 176, 208, 0, 0 },
        { 19, 100, 40, 100, 40 }, { 27, 6, 9, 3, 9 }, { 28, 16, 320, 0, 0 }, { 29, 8, 3, 0, 0 },
        { 30, 3, 8, 0, 0 }, { 31, 8, 3, 0, 0 }, { 32, 7, 7, 7, 7 }, { 33, 7, 7, 7, 7 },
        { 34, 98, 30, 98, 30 }, { 36, 96, 32, 96, 32 }, { 133, 5, LABEL, 0, 0 },
        { 136, 12, 12, 12, 12 }, { 137, 12, 12, 12, 12 }, { 138, 3, 12, 0, 0 },
        { 139, 12, 12, 12, 12 }, { 140, 12, 12, 12, 12 }, { 98, 20, 20, 20, 20 },
        { 99, 160, 10, 0, 0 }, { 100, 160, 10, 0, 0 }, { 101, 10, 160, 0, 0 }, { 102, 10, 160, 0, 0 },
        { 134, 14, 8, 0, 0 }, { 135, 14, 6, 0, 0 }, { 120, 50, 10, 10, 10 }, { 121, 40, 10, 10, 10 },
        { 122, 10, 10, 10, 10 }, { 123, 36, 12, 12, 12 }, { 124, 10, 10, 10, 10 },
        { 125, 40, 30, 10, 10 }, { 126, 20, 10, 10, 10 }, { 127, 60, 20, 20, 20 },
        { 128, 50, 10, 10, 10 }, { 129, 96, 24, 24, 24 }, { 15, 36, 12, 12, 12 }, { 16, 80, 10, 10, 10 },
    };

    /** Overlay images drawn over pieces: only their borders are opaque. */
    static final int[] HOLLOW = { 122, 127, 129, 141, 142 };

    /** Fixed colours where readability matters: backdrop, panel, frame, focus. */
    static final int[][] COLOURS = {
        { 13, 0x304060 }, { 28, 0x1C2A44 }, { 29, 0x8899AA }, { 30, 0x8899AA }, { 31, 0x8899AA },
        { 32, 0x8899AA }, { 33, 0x8899AA }, { 11, 0x0A6A9A }, { 12, 0x7FD0FF }, { 133, 0x0A6A9A },
        { 10, 0x30A030 }, { 18, 0x203048 },
    };

    /** Text colours of font 1's palette 0 rows: menu, locked, focus/header, dialog. */
    static final int[] FONT1_ROWS = { 0xFFFFFF, 0x9A9A9A, 0xFFD800, 0xFFFFE0 };

    /** Expected kinds of the 57 /666 tables, in GameScreen.initGame's stream order. */
    static final String KINDS = "b1 b1 b4 b4 b4 b4 b1 b1 s2 b2 b2 b3 b2 s1 b1 s2 b1 s1 b1 b2 b2 b2 b2 b3"
            + " s1 b1 b1 b1 b1 s1 b1 b1 b1 b1 b1 b1 b1 b1"
            + " b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2 b2";

    /**
     * Input directory; set once in main before any reader runs.
     */
    static File data;
    /**
     * Output directory that main and writeGroup write into.
     */
    static File out;
    /** Piece colours C (rows of palettes 117-119): at least 3, raised by the /666 tables. */
    static int colours = 3;
    /**
     * Set only by font(1), to its line height plus 2; it stays 0 until group 0 has been written.
     */
    static int labelHeight;
    /**
     * String file number to its table, indexed by string id, with gaps filled by "".
     */
    static Map<Integer, String[]> strings = new TreeMap<Integer, String[]>();
    /**
     * Every character each font must draw; being sorted, consecutive characters come out adjacent,
     * which lets font() merge them into ranges.
     */
    static TreeSet<Character> chars = new TreeSet<Character>();

    /**
     * Reads strings, writes /666, then writes every group in list order; any bad input ends the
     * run through fail with exit status 1.
     */
    public static void main(String[] args) throws IOException {
        // Headless mode lets the AWT font rendering in font() run without a display.
        System.setProperty("java.awt.headless", "true");
        data = new File(args.length > 0 ? args[0] : "tools/data");
        out = new File(args.length > 1 ? args[1] : "src/main/resources");
        out.mkdirs();
        // Must come before any F item, since each font draws exactly the characters gathered here.
        readStrings();
        // Written before the groups because tables() may raise colours, which sets the row count
        // of palettes 117-119 in group 25.
        File tables = new File(data, "666.txt");
        if (tables.exists()) {
            Files.write(new File(out, "666").toPath(), tables(tables));
        } else {
            System.err.println("warning: " + tables + " missing, /666 not written");
        }
        List<String[]> groups = new ArrayList<String[]>();
        for (String[] g : GROUPS) {
            groups.add(g);
        }
        // For row 0 this adds group "2" holding S3 S20 and an empty group "9"; rows 0-4 give
        // groups 2-6 and 9-13, so together with GROUPS the list holds 27 groups.
        for (int row = 0; row < 5; row++) {
            groups.add(new String[] { "" + (2 + row), "S" + (3 + row) + " S" + (20 + row) });
            // An empty spec still yields a file that holds only a zero count.
            groups.add(new String[] { "" + (9 + row), "" });
        }
        for (String[] g : groups) {
            writeGroup(g[0], g[1]);
        }
        System.out.println("piece colours " + colours + ", label height " + labelHeight
                + ", glyphs " + chars.size() + ", groups " + groups.size());
    }

    /**
     * Writes one group file: a u16 count of the entries actually produced, then each entry as {s16
     * id, u8 type, s32 length, bytes}.
     */
    static void writeGroup(String name, String spec) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        int count = 0;
        // "".split(" ") gives one empty item, which the check below skips, so an empty spec writes
        // count 0.
        for (String item : spec.split(" ")) {
            if (item.isEmpty()) {
                continue;
            }
            // The letter is dropped and the rest parsed, so "P-1" gives id -1, which writeShort
            // stores as 0xFFFF.
            int id = Integer.parseInt(item.substring(1));
            byte[] bytes;
            int type;
            switch (item.charAt(0)) {
            case 'P': type = 0; bytes = palette(id); break;
            case 'I': type = 2; bytes = image(id); break;
            case 'F': type = 3; bytes = font(id); break;
            case 'S': type = 4; bytes = stringTable(id); break;
            case 'A': type = 7; bytes = sound(id); break;
            // Any other letter, in GROUPS only B, is read as a board.
            default:
                type = 1;
                bytes = board(id);
            }
            // A null means an absent strings or board file; the item is skipped and not counted,
            // so count always matches the entries written.
            if (bytes == null) {
                continue;
            }
            o.writeShort(id);
            o.writeByte(type);
            o.writeInt(bytes.length);
            o.write(bytes);
            count++;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        // The count is known only after the loop, so the entries are buffered and the header is
        // written in front of them here.
        f.writeShort(count);
        f.write(buf.toByteArray());
        Files.write(new File(out, name).toPath(), file.toByteArray());
    }

    /** Reports a bad input and stops with exit status 1 (callers write `throw fail(...)`). */
    static RuntimeException fail(String message) {
        System.err.println("error: " + message);
        // System.exit does not return, so the return below only satisfies the compiler; callers
        // throw its result so the failing branch counts as ending.
        System.exit(1);
        return new RuntimeException(message);
    }

    // ---------------------------------------------------------------- images and palettes

    static int paletteOf(int id) {
        // Maps an image id to the palette whose row 0 colours it; Integer.MIN_VALUE means no
        // palette, and image() then uses colourOf(id) directly.
        switch (id) {
        case -1: return -1;
        case 36: return 35;
        case 135: return 131;
        case 134: return 132;
        case 120: return 117;
        case 121: return 118;
        case 126: return 119;
        case 99:
        case 100:
        case 102: return 97;
        default: return Integer.MIN_VALUE;
        }
    }

    /**
     * Rows per palette; 117-119 follow colours, so their size depends on tables() having run
     * first.
     */
    static int rowsOf(int palette) {
        switch (palette) {
        case 0: return 4;
        case 97: return 6;
        case 132: return 4;
        case 117:
        case 118:
        case 119: return colours;
        default: return 3; // 35, 131, -1
        }
    }

    /** A distinct colour per id (golden-ratio hues), unless COLOURS fixes one. */
    static int colourOf(int id) {
        // The first matching COLOURS entry wins.
        for (int[] c : COLOURS) {
            if (c[0] == id) {
                return c[1];
            }
        }
        // The hue is the fractional part of (id + 2) × 0.618034: id 8 gives 10 × 0.618034 =
        // 6.18034, hue 0.18034. The mask drops the alpha byte HSBtoRGB sets.
        return Color.HSBtoRGB(((id + 2) * 0.618034f) % 1f, 0.6f, 0.85f) & 0xFFFFFF;
    }

    /** Entries per palette row: fill, border (darker), checker (lighter). */
    static int[] shades(int rgb) {
        // The border halves each channel and the checker averages it with 255: 0x304060 gives
        // border 0x182030 and checker 0x979FAF.
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        return new int[] { rgb, (r * 5 / 10) << 16 | (g * 5 / 10) << 8 | b * 5 / 10,
                (r + 255) / 2 << 16 | (g + 255) / 2 << 8 | (b + 255) / 2 };
    }

    /** Palette row r of palette p: hues spread evenly from the palette's own colour. */
    static int rowColour(int p, int r) {
        // Palette 0 rows are fixed font colours; r must stay below 4, the row count rowsOf gives
        // palette 0.
        if (p == 0) {
            return FONT1_ROWS[r];
        }
        // Hue advances by r/rows of a turn, saturation alternates 0.65 and 0.95 on even and odd
        // rows, brightness is 0.9 for r mod 4 of 0-1 and 0.65 for 2-3; row 1 of a 3-row palette is
        // a third of a turn on, at 0.95 and 0.9. HSBtoRGB wraps hues above 1.
        float[] hsb = Color.RGBtoHSB(colourOf(p) >> 16 & 255, colourOf(p) >> 8 & 255, colourOf(p) & 255, null);
        return Color.HSBtoRGB(hsb[0] + (float) r / rowsOf(p), 0.65f + 0.3f * (r & 1), 0.9f - 0.25f * (r / 2 % 2))
                & 0xFFFFFF;
    }

    /**
     * Layout: row count byte, entries-per-row byte, then rows × entries RGB triples; palette 97 is
     * 2 + 6 × 3 × 3 = 56 bytes.
     */
    static byte[] palette(int p) {
        int rows = rowsOf(p);
        // Palette 0 stores only each row's fill shade; the others store fill, border and checker.
        int entries = p == 0 ? 1 : 3;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(rows);
        o.write(entries);
        for (int r = 0; r < rows; r++) {
            int[] c = shades(rowColour(p, r));
            for (int e = 0; e < entries; e++) {
                // write(int) keeps the low 8 bits, so the shifts select red, green and blue.
                o.write(c[e] >> 16);
                o.write(c[e] >> 8);
                o.write(c[e]);
            }
        }
        return o.toByteArray();
    }

    static byte[] image(int id) throws IOException {
        // Used when SIZES has no row for the id: 16x16 with one 16x16 cell.
        int[] s = { id, 16, 16, 16, 16 };
        // There is no break, so a later row for the same id would win; the clone keeps the LABEL
        // substitution from altering SIZES.
        for (int[] z : SIZES) {
            if (z[0] == id) {
                s = z.clone();
            }
        }
        // Indices 2 and 4 are height and cell height, the only places LABEL appears.
        for (int i = 2; i < 5; i += 2) {
            if (s[i] == LABEL) {
                s[i] = labelHeight;
            }
        }
        int w = s[1], h = s[2], cw = s[3], ch = s[4];
        int p = paletteOf(id);
        // Images tied to a palette take that palette's row 0, so their fill, border and checker
        // match it.
        int[] plte = shades(p == Integer.MIN_VALUE ? colourOf(id) : rowColour(p, 0));
        // Zero-filled, so plain images (cell width 0) are solid index 0, the fill.
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // In cell images index 1 marks each cell's one-pixel border and index 2 the
                // checker on cells whose column plus row is odd: image 17 (120x40 with 40x40
                // cells) gets a checkered middle cell while the outer two stay fill.
                if (cw > 0) {
                    int cx = x % cw, cy = y % ch;
                    boolean edge = cx == 0 || cy == 0 || cx == cw - 1 || cy == ch - 1;
                    px[y * w + x] = (byte) (edge ? 1 : (x / cw + y / ch) % 2 * 2);
                }
            }
        }
        int[] alpha = null;
        for (int hollow : HOLLOW) {
            if (hollow == id) {
                // Index 0 (fill) and 2 (checker) become transparent, 1 (border) opaque.
                alpha = new int[] { 0, 255, 0 };
            }
        }
        return png(w, h, px, plte, alpha);
    }

    /** Indexed 8-bit PNG: IHDR, PLTE, [tRNS], one IDAT holding one stored deflate block, IEND. */
    static byte[] png(int w, int h, byte[] px, int[] plte, int[] alpha) throws IOException {
        // Each scanline is one filter byte plus w index bytes, and a stored deflate block holds at
        // most 65535 bytes; image 18 (176x208) needs 208 × 177 = 36816 and fits.
        int len = h * (w + 1);
        if (len > 65535) {
            throw fail("image " + w + "x" + h + " is too big for one stored block");
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        // Fixed PNG signature.
        d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        DataOutputStream cd = new DataOutputStream(c);
        cd.writeInt(w);
        cd.writeInt(h);
        // Bit depth 8, colour type 3 (indexed), default compression, filter and interlace.
        cd.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(d, "IHDR", c.toByteArray());
        // cd writes into c, so resetting c reuses both for the next chunk body.
        c.reset();
        for (int rgb : plte) {
            c.write(rgb >> 16);
            c.write(rgb >> 8);
            c.write(rgb);
        }
        chunk(d, "PLTE", c.toByteArray());
        if (alpha != null) {
            c.reset();
            for (int a : alpha) {
                c.write(a);
            }
            chunk(d, "tRNS", c.toByteArray());
        }
        // Zero-filled, so each row's leading filter byte is 0 (no filter); the copy fills only the
        // w bytes after it.
        byte[] raw = new byte[len];
        for (int y = 0; y < h; y++) {
            System.arraycopy(px, y * w, raw, y * (w + 1) + 1, w);
        }
        Adler32 adler = new Adler32();
        adler.update(raw);
        c.reset();
        // zlib header 0x78 0x01 (deflate, 32K window, valid check bits since 0x7801 = 31 × 991),
        // then a final stored block header, LEN and its one's complement NLEN, both little-endian.
        cd.write(new byte[] { 0x78, 0x01, 0x01, (byte) len, (byte) (len >> 8), (byte) ~len, (byte) (~len >> 8) });
        cd.write(raw);
        // zlib ends with the Adler-32 of the uncompressed bytes in big-endian order, as writeInt
        // writes it.
        cd.writeInt((int) adler.getValue());
        chunk(d, "IDAT", c.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return o.toByteArray();
    }

    /**
     * A PNG chunk: big-endian body length, type, body, then a CRC-32 over type and body but not
     * the length.
     */
    static void chunk(DataOutputStream d, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- fonts

    /**
     * GameMedia's font form: 4 unused bytes, line height, ascent (0: y is the top), spacing, sheet
     * rows {height, glyphs}, u16le glyph count, glyphs {advance, y offset}, u16le range count,
     * ranges {u16le first char, u8 count}, u16 PNG length, PNG. Glyph 0 is the space.
     */
    static byte[] font(int id) throws IOException {
        // Font 130 is bold, the others plain, all at 11 point.
        Font f = new Font("Dialog", id == 130 ? Font.BOLD : Font.PLAIN, 11);
        // The 1x1 image only supplies a Graphics to read metrics from.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        // The line height leaves out leading.
        int lh = fm.getAscent() + fm.getDescent();
        Character[] cs = chars.toArray(new Character[0]);
        int[] adv = new int[cs.length];
        List<Integer> rowCounts = new ArrayList<Integer>();
        int x = 0, n = 0, width = 0;
        for (int i = 0; i < cs.length; i++) {
            // Advances are clamped to 1..127 so each fits its byte and every glyph takes at least
            // one column.
            adv[i] = Math.max(1, Math.min(127, fm.charWidth(cs[i])));
            // A row closes when the next glyph would pass 256 pixels or the row already holds 255
            // glyphs, the most its count byte can say; the sheet is as wide as the widest row.
            if (x + adv[i] > 256 || n == 255) {
                rowCounts.add(n);
                x = n = 0;
            }
            x += adv[i];
            n++;
            width = Math.max(width, x);
        }
        rowCounts.add(n);
        int h = rowCounts.size() * lh;
        BufferedImage sheet = new BufferedImage(width, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Integer metrics keep drawn glyphs aligned with the integer charWidth advances the layout
        // used.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        int i = 0;
        for (int row = 0; row < rowCounts.size(); row++) {
            x = 0;
            for (int k = 0; k < rowCounts.get(row); k++, i++) {
                // The clip keeps a glyph that overhangs its advance from painting into its
                // neighbour's cell.
                g.setClip(x, row * lh, adv[i], lh);
                // y is the baseline: the row's top plus the ascent.
                g.drawString(String.valueOf(cs[i]), x, row * lh + fm.getAscent());
                x += adv[i];
            }
        }
        byte[] px = new byte[width * h];
        for (int y = 0; y < h; y++) {
            for (x = 0; x < width; x++) {
                int v = sheet.getRaster().getSample(x, y, 0);
                // Grey 150 and up becomes index 1 (opaque text), 60-149 index 2 (text at alpha
                // 128), below 60 index 0 (transparent magenta).
                px[y * width + x] = (byte) (v >= 150 ? 1 : v >= 60 ? 2 : 0);
            }
        }
        int text = id == 1 ? FONT1_ROWS[0] : id == 130 ? 0xFFFF60 : 0xF0F0F0;
        byte[] png = png(width, h, px, new int[] { 0xFF00FF, text, text }, new int[] { 0, 255, 128 });
        // The length must fit the u16 written just before the PNG.
        if (png.length > 65535) {
            throw fail("font " + id + ": glyph sheet too big (" + cs.length + " glyphs)");
        }
        if (id == 1) {
            // Menu label images 11, 12 and 133 take this as their height, so font 1 must be built
            // before group 14.
            labelHeight = lh + 2;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Four zero bytes, line height, ascent 0, spacing 0, then the sheet row count.
        o.write(new byte[] { 0, 0, 0, 0, (byte) lh, 0, 0, (byte) rowCounts.size() });
        for (int c : rowCounts) {
            o.write(lh);
            o.write(c);
        }
        // Counts here are little-endian, unlike the PNG length at the end.
        o.write(cs.length);
        o.write(cs.length >> 8);
        for (int a : adv) {
            o.write(a);
            // 0 is each glyph's y offset.
            o.write(0);
        }
        List<int[]> ranges = new ArrayList<int[]>();
        // Consecutive characters extend the last range up to 255; with printable ASCII alone, ' '
        // to '~' is the single range {32, 95}. Glyph 0 is the space because nothing below 32 is
        // ever added.
        for (char c : cs) {
            int[] last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
            if (last != null && last[0] + last[1] == c && last[1] < 255) {
                last[1]++;
            } else {
                ranges.add(new int[] { c, 1 });
            }
        }
        o.write(ranges.size());
        o.write(ranges.size() >> 8);
        for (int[] r : ranges) {
            o.write(r[0]);
            o.write(r[0] >> 8);
            o.write(r[1]);
        }
        // The PNG length is big-endian.
        o.write(png.length >> 8);
        o.write(png.length);
        o.write(png);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- strings

    /** Reads every strings/NN.txt (`id=text`, `#` comments, `\n` and `\\` escapes). */
    static void readStrings() throws IOException {
        // Printable ASCII 32-126 is in every font, whatever the strings hold.
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        // listFiles gives null when the directory is absent; then no tables exist and stringTable
        // warns for each S item.
        File[] files = new File(data, "strings").listFiles();
        if (files == null) {
            files = new File[0];
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.matches("\\d+\\.txt")) {
                continue;
            }
            TreeMap<Integer, String> table = new TreeMap<Integer, String>();
            int lineNo = 0;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                lineNo++;
                // A UTF-8 byte order mark would otherwise be read as part of the first id.
                if (lineNo == 1 && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                // Only a '#' in the first column starts a comment.
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                // eq < 1 rejects lines with no '=' (-1) or nothing before it (0); the id must be
                // all digits.
                if (eq < 1 || !line.substring(0, eq).trim().matches("\\d+")) {
                    throw fail(file + ":" + lineNo + ": expected id=text");
                }
                int id = Integer.parseInt(line.substring(0, eq).trim());
                StringBuilder s = new StringBuilder();
                for (int i = eq + 1; i < line.length(); i++) {
                    char c = line.charAt(i);
                    // Only \n and \\ are escapes; a backslash before anything else is kept, so
                    // a\tb stays four characters.
                    if (c == '\\' && i + 1 < line.length() && (line.charAt(i + 1) == 'n' || line.charAt(i + 1) == '\\')) {
                        c = line.charAt(++i) == 'n' ? '\n' : '\\';
                    }
                    s.append(c);
                }
                // put returns the earlier value, so a repeated id is fatal.
                if (table.put(id, s.toString()) != null) {
                    throw fail(file + ":" + lineNo + ": id " + id + " given twice");
                }
                // Adds each character and its upper-case form, leaving out controls such as the
                // newline from \n.
                for (char c : (s + s.toString().toUpperCase()).toCharArray()) {
                    if (c >= 32) {
                        chars.add(c);
                    }
                }
            }
            // Ids 0, 1 and 3 give a 4-entry table whose entry 2 is "".
            int count = table.isEmpty() ? 0 : table.lastKey() + 1;
            String[] all = new String[count];
            for (int i = 0; i < count; i++) {
                all[i] = table.containsKey(i) ? table.get(i) : "";
            }
            // Keyed by the file's number: 03.txt is table 3.
            strings.put(Integer.parseInt(name.substring(0, name.length() - 4)), all);
        }
    }

    /**
     * Table form: u16 entry count, then each entry by writeUTF (a u16 byte length and modified
     * UTF-8).
     */
    static byte[] stringTable(int id) throws IOException {
        String[] table = strings.get(id);
        // With no such file a warning is printed and writeGroup leaves the item out.
        if (table == null) {
            System.err.println("warning: strings/" + id + ".txt missing, table " + id + " left out");
            return null;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeShort(table.length);
        for (String s : table) {
            d.writeUTF(s);
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    /** Notes (MIDI numbers) and note length in ticks (96 per quarter note at 120 bpm). */
    static int[] notes(int id) {
        // Element 0 is each note's length in ticks, the rest are MIDI note numbers: 143 plays four
        // 24-tick notes.
        switch (id) {
        case 25: return new int[] { 48, 60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 74, 69, 65, 62, 59, 62, 67, 71, 67, 60 };
        case 143: return new int[] { 24, 67, 64, 60, 55 };
        case 144: return new int[] { 24, 65, 62, 58 };
        case 145: return new int[] { 24, 60, 64, 67, 72 };
        case 146: return new int[] { 12, 72, 76 };
        case 147: return new int[] { 12, 76, 79, 84 };
        default: return new int[] { 24, 67, 72 }; // 148
        }
    }

    /** loadSound record: format 1 (audio/midi), duration in ms, not external, a format-1 MIDI file. */
    static byte[] sound(int id) throws IOException {
        // Builds a format-1 MIDI file with a tempo track and a note track, behind a 6-byte record
        // header.
        int[] n = notes(id);
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, program change on channel 0 to program 0.
        track.write(new byte[] { 0, (byte) 0xC0, 0 });
        for (int i = 1; i < n.length; i++) {
            // Notes play one after another: note-on (velocity 100) at delta 0, note-off (velocity
            // 64) n[0] ticks later.
            track.write(new byte[] { 0, (byte) 0x90, (byte) n[i], 100 });
            vlq(track, n[0]);
            track.write(new byte[] { (byte) 0x80, (byte) n[i], 64 });
        }
        // A 96-tick (500 ms) rest before the track end: the stored duration ends first, so
        // GameMedia restarts or stops the sound before the player closes itself at the end.
        track.write(new byte[] { 96, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(midi);
        // Header: 6 bytes long, format 1, two tracks, 96 ticks per quarter note.
        m.writeBytes("MThd");
        m.writeInt(6);
        m.writeShort(1);
        m.writeShort(2);
        m.writeShort(96);
        m.writeBytes("MTrk");
        // Tempo track, 11 bytes: tempo meta event 0x07A120 = 500000 µs per quarter note, then end
        // of track.
        m.writeInt(11);
        m.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xFF, 0x2F, 0 });
        m.writeBytes("MTrk");
        // The track length must equal the bytes in track, so that track is built first.
        m.writeInt(track.size());
        m.write(track.toByteArray());
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeByte(1);
        // Ticks × 500 / 96 gives ms at 500 ms per quarter: 143 gives 24 × 4 × 500 / 96 = 500 ms,
        // 25 gives 48 × 20 × 500 / 96 = 5000 ms.
        d.writeInt(n[0] * (n.length - 1) * 500 / 96);
        d.writeByte(0);
        d.write(midi.toByteArray());
        return o.toByteArray();
    }

    /**
     * MIDI variable-length quantity: 7-bit groups, most significant first, every group but the
     * last with bit 7 set; 200 becomes 0x81 0x48.
     */
    static void vlq(ByteArrayOutputStream o, int v) {
        if (v > 127) {
            vlq7(o, v >> 7);
        }
        o.write(v & 127);
    }

    /**
     * Writes the leading groups, each with the continuation bit.
     */
    static void vlq7(ByteArrayOutputStream o, int v) {
        if (v > 127) {
            vlq7(o, v >> 7);
        }
        o.write(v & 127 | 128);
    }

    // ---------------------------------------------------------------- boards and /666

    /** boards/ID.txt: whitespace-separated signed bytes, `#` comments to end of line. */
    static byte[] board(int id) throws IOException {
        // An absent board file is warned about and left out of its group.
        File file = new File(data, "boards/" + id + ".txt");
        if (!file.exists()) {
            System.err.println("warning: " + file + " missing, board " + id + " left out");
            return null;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            // Strips a # comment: "1 -2 # top" leaves "1 -2".
            String text = line.replaceFirst("#.*", "").trim();
            // A blank line gives no tokens, since splitting "" would yield one empty token.
            for (String t : text.isEmpty() ? new String[0] : text.split("\\s+")) {
                // Each value in -128..127 becomes one byte; -2 is written as 0xFE.
                o.write((int) number(t, -128, 127, file + ":" + lineNo));
            }
        }
        return o.toByteArray();
    }

    /**
     * The 1-6 digit pattern keeps parseInt from overflowing; the long result boxes to Long in
     * parse, the leaf type that write and max test for.
     */
    static long number(String t, int min, int max, String where) {
        if (!t.matches("-?\\d{1,6}") || Integer.parseInt(t) < min || Integer.parseInt(t) > max) {
            throw fail(where + ": '" + t + "' is not a number in " + min + ".." + max);
        }
        return Integer.parseInt(t);
    }

    /**
     * 666.txt: `name kind [nested list]` per table. Each dimension is written as a signed count
     * byte followed by its elements last first; leaves are s8 (kind b) or s16 (kind s).
     */
    static byte[] tables(File file) throws IOException {
        // Kind "b4" means byte leaves at list depth 4, "s2" short leaves at depth 2.
        String[] kinds = KINDS.split(" ");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        int table = 0;
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            String where = file + ":" + lineNo;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            // Limit 3 keeps the list text whole, spaces and all; they are removed below.
            String[] parts = line.trim().split("\\s+", 3);
            // Only the kind is checked against KINDS; the name is not.
            if (parts.length < 3 || table >= kinds.length || !parts[1].equals(kinds[table])) {
                throw fail(where + ": expected table " + (table + 1) + " of kind "
                        + (table < kinds.length ? kinds[table] : "(none: only 57 tables)") + ", got '" + line + "'");
            }
            int[] pos = { 0 };
            String list = parts[2].replaceAll("\\s", "");
            // pos is a one-element array so nested parse calls share one cursor.
            Object value = parse(list, pos, where);
            if (pos[0] != list.length()) {
                throw fail(where + ": text after the list");
            }
            // write checks the nesting depth and leaf ranges before the colour scans below cast
            // elements, so those casts meet the structure they expect.
            write(d, value, parts[1].charAt(0) == 's', parts[1].charAt(1) - '0', where);
            // Tables 7, 9 and 10 (counted from 0): their largest value, with a floor of 0, raises
            // colours.
            if (table == 7 || table == 9 || table == 10) {
                colours = Math.max(colours, max(value));
            }
            // Tables 2-5 (kind b4): each entry with first element 0 and at least four elements
            // raises colours to its fourth element plus 1.
            if (table >= 2 && table <= 5) {
                for (Object seq : (List<?>) value) {
                    for (Object step : (List<?>) seq) {
                        for (Object entry : (List<?>) step) {
                            List<?> e = (List<?>) entry;
                            if (e.size() > 3 && ((Long) e.get(0)) == 0) {
                                colours = Math.max(colours, (int) (long) (Long) e.get(3) + 1);
                            }
                        }
                    }
                }
            }
            table++;
        }
        if (table != kinds.length) {
            throw fail(file + ": " + table + " tables, 57 expected");
        }
        return o.toByteArray();
    }

    /**
     * Recursive descent over the space-free text: '[' starts a list of items separated by single
     * commas, anything else is a number token.
     */
    static Object parse(String s, int[] pos, String where) {
        if (pos[0] < s.length() && s.charAt(pos[0]) == '[') {
            List<Object> list = new ArrayList<Object>();
            pos[0]++;
            while (pos[0] < s.length() && s.charAt(pos[0]) != ']') {
                list.add(parse(s, pos, where));
                // A comma is consumed only when another item follows, so "[1,]" fails and "[]"
                // gives an empty list.
                if (pos[0] < s.length() && s.charAt(pos[0]) == ',' && pos[0] + 1 < s.length() && s.charAt(pos[0] + 1) != ']') {
                    pos[0]++;
                } else if (pos[0] >= s.length() || s.charAt(pos[0]) != ']') {
                    throw fail(where + ": expected ',' or ']' at column " + pos[0]);
                }
            }
            // Consumes the ']'; reaching the end instead means the list was never closed.
            if (pos[0]++ >= s.length()) {
                throw fail(where + ": missing ']'");
            }
            return list;
        }
        int start = pos[0];
        // The token is the run of digits and minus signs; an empty run, as in "[,1]", or one like
        // "1-2" fails in number.
        while (pos[0] < s.length() && "-0123456789".indexOf(s.charAt(pos[0])) >= 0) {
            pos[0]++;
        }
        return number(s.substring(start, pos[0]), -32768, 32767, where);
    }

    /**
     * Writes value as lists nested depth levels deep, with s8 or s16 leaves.
     */
    static void write(DataOutputStream d, Object value, boolean shorts, int depth, String where) throws IOException {
        if (depth == 0) {
            // The short range is already enforced by parse's -32768..32767, so only byte leaves
            // are checked again.
            if (!(value instanceof Long) || !shorts && ((Long) value < -128 || (Long) value > 127)) {
                throw fail(where + ": " + value + " is not a " + (shorts ? "short" : "byte"));
            }
            if (shorts) {
                d.writeShort((int) (long) (Long) value);
            } else {
                d.writeByte((int) (long) (Long) value);
            }
            return;
        }
        // The count is a signed byte, so a list holds at most 127 items.
        if (!(value instanceof List) || ((List<?>) value).size() > 127) {
            throw fail(where + ": expected a list of at most 127 at depth " + depth + ", got " + value);
        }
        List<?> list = (List<?>) value;
        d.writeByte(list.size());
        // Items go last first: [1,2,3] of kind b1 becomes 03 03 02 01.
        for (int i = list.size() - 1; i >= 0; i--) {
            write(d, list.get(i), shorts, depth - 1, where);
        }
    }

    /**
     * The largest leaf, never below 0: an empty list or all-negative values give 0.
     */
    static int max(Object value) {
        if (value instanceof Long) {
            return (int) (long) (Long) value;
        }
        int m = 0;
        for (Object v : (List<?>) value) {
            m = Math.max(m, max(v));
        }
        return m;
    }
}

/*
 * Plays sounds, holds a string table, draws bitmap-font text and draws PNG images with palette and
 * flip variants; the constructor used decides which of these roles an object takes. The same
 * fields carry different data in each role, so spacing, count, loopCount, activeSound, charWidths,
 * charOffsets, pixelData and palette mean different things depending on how the object was built.
 * For sound, loadSound fills slots, play queues a slot, and update starts it, times it against its
 * stored length and then repeats or stops it; pause, resume, stop and release act on the active
 * slot. Images are recoloured and flipped by patching the raw PNG bytes and their checksums before
 * Image.createImage decodes them, and a font reads its glyph tables and then loads its sheet as
 * such an image.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameMedia {
	/**
	 * Returns the object last built by the no-argument constructor, or null before that and after
	 * release().
	 */
	public static GameMedia getInstance() {
		return instance;
	}
    /**
     * Image the draw methods paint; a font object leaves it null and keeps its sheet in font.
     */
    public Image currentImage;
    /**
     * Prebuilt images indexed by flip state and then palette row; a flip not allowed at load time
     * has a null entry.
     */
    public Image[][] frames;
    /**
     * Raw PNG file bytes while an image is loaded, kept afterwards only in anchor-only mode; in a
     * font, the height of each glyph's sheet row.
     */
    public byte[] pixelData;
    /**
     * Palette table from readPalette in image mode; in a font, each glyph's signed vertical offset
     * applied in drawString.
     */
    public byte[] palette;
    /**
     * Image size read from the PNG header; drawAligned and drawTiled anchor and step by it.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * First character of each character range, sorted ascending for the binary search in
     * charIndex.
     */
    private char[] charCodes;
    /**
     * Position of each glyph inside the sheet image, X here and Y in offsetY.
     */
    private short[] offsetX;
    private short[] offsetY;
    /**
     * Width of each glyph, used both as its advance and as the width of its clip box.
     */
    private byte[] advances;
    /**
     * Font mode: length of each character range. Sound mode: format byte per slot, -1 for a free
     * slot.
     */
    private int[] charWidths;
    /**
     * Font mode: index of the first glyph of each range. Sound mode: length of each slot's sound
     * in milliseconds, used to detect its end.
     */
    private int[] charOffsets;
    /**
     * Number of character ranges (font), palette rows (image), or the pending play count with -1
     * for endless (sound).
     */
    public int count;
    /**
     * Extra pixels between letters (font), data offset of the palette chunk (image), queued slot
     * or -1 (sound), or string count (table).
     */
    public int spacing;
    /**
     * Distance from the drawString y up to the line top (font), data offset of the image data
     * chunk (image), or plays left (sound).
     */
    public int loopCount;
    /**
     * Line height (font), number of palette entries in the PNG (image), or the playing slot with
     * -1 for none (sound).
     */
    public int activeSound;
    /**
     * Glyph sheet image; each glyph is drawn by clipping to its box and drawing the whole sheet
     * shifted.
     */
    private GameMedia font;
    /**
     * Set by the no-argument constructor and cleared by release().
     */
    private static GameMedia instance;
    /**
     * Bit 1 mirrors left to right and bit 2 top to bottom, so 3 turns the image half a turn.
     */
    public int flipState;
    /**
     * Palette row that the current image, or in anchor mode the pixel data, is coloured with.
     */
    public int frameIndex;
    /**
     * mimeTypes holds the read strings in a string-table object and the MIME type list in a sound
     * object.
     */
    public String getString(final int id) {
        return this.mimeTypes[id];
    }
    
    /**
     * Recolours every glyph drawn afterwards with palette row paletteRow of the sheet.
     */
    public void selectFontFrame(final int paletteRow) {
        this.font.setFrame(paletteRow);
    }
    
    /**
     * Characters outside every range measure as glyph 0, since charIndex returns 0 for them.
     */
    private int advanceOf(final char ch) {
        return this.advances[this.charIndex(ch)];
    }
    
    /**
     * The slot must hold a player; setting its format to -1 frees it for reuse by loadSound.
     */
    public void unloadSound(final int slot) {
        this.stopPlayer(slot);
        this.players[slot].close();
        this.players[slot] = null;
        this.charWidths[slot] = -1;
    }
    
    /**
     * Font whose sheet is read without palette data, so it has one colour row.
     */
    public GameMedia(final InputStream in) throws IOException {
        this(in, null);
    }
    
    /**
     * Image read without palette data or flips, so only frames[0][0] is built.
     */
    public GameMedia(final InputStream in, final int length) {
        this(in, length, 0, null, false);
    }
    
    /**
     * Layout: row count, entries per row, then rows × entries RGB triples; 2 rows of 4 entries
     * give 2 + 24 = 26 bytes. Both counts are read as unsigned bytes.
     */
    public static byte[] readPalette(final InputStream in) throws IOException {
        final int rows = in.read();
        final int entries = in.read();
        final byte[] data = new byte[rows * entries * 3 + 2];
        data[0] = (byte)rows;
        data[1] = (byte)entries;
        in.read(data, 2, data.length - 2);
        return data;
    }
    
    private GameMedia(final InputStream in, final byte[] paletteData) throws IOException {
        this(in, paletteData, null);
    }
    
    /**
     * Writes v big-endian at offset and returns the 4 bytes written, which transformPixels adds to
     * its running offset.
     */
    private static int writeInt(final byte[] buf, final int v, int offset) {
        buf[offset++] = (byte)(v >> 24 & 0xFF);
        buf[offset++] = (byte)(v >> 16 & 0xFF);
        buf[offset++] = (byte)(v >> 8 & 0xFF);
        buf[offset++] = (byte)(v & 0xFF);
        return 4;
    }
    
    /**
     * Binary search over ranges that must be sorted and not overlap. With a range at 32 of length
     * 95 starting at glyph 0 and one at 192 of length 64 starting at glyph 95, 'A' (65) gives 65 -
     * 32 = 33 and character 200 gives 95 + 8 = 103; anything outside every range gives 0.
     */
    private int charIndex(final char ch) {
        int lo = 0;
        int hi = this.count - 1;
        while (lo <= hi) {
            final int mid = lo + hi >> 1;
            if (ch < this.charCodes[mid]) {
                hi = mid - 1;
            }
            else {
                if (ch < this.charCodes[mid] + this.charWidths[mid]) {
                    return this.charOffsets[mid] + ch - this.charCodes[mid];
                }
                lo = mid + 1;
            }
        }
        return 0;
    }
    
    /**
     * Queues slot for the next update(). loop stores -1 as the play count, which repeats until
     * stopped. Otherwise the sound plays once.
     */
    public void play(final int slot, final boolean loop) {
    	if (loop) {
            this.count = -1;
        }
        else {
            this.count = 1;
        }
        this.spacing = slot;
    }
    
    /**
     * Stops playback, closes every loaded player and clears the shared instance.
     */
    public void release() {
        this.stop();
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) {
                this.unloadSound(i);
            }
        }
        GameMedia.instance = null;
    }
    
    /**
     * Also drops any slot queued by play() that update() has not started yet.
     */
    public void stop() {
        if (this.activeSound != -1) {
            this.stopPlayer(this.activeSound);
        }
        this.spacing = -1;
    }
    /**
     * Silences the player but keeps activeSound, so isPlaying() stays true and update() leaves the
     * sound alone until resume().
     */
    public void pause() {
        this.paused = true;
        if (this.activeSound != -1) {
            // keep the sound selected so that resume() can continue it
            final int sound = this.activeSound;
            this.stopPlayer(sound);
            this.activeSound = sound;
        }
    }
    
    /**
     * Backdates startTime so the sound looks finished 30 ms from now; the next update() after that
     * repeats or stops it instead of continuing mid-way. A 2000 ms sound resumed at time 10000
     * gets startTime 8030, and its end is seen at 10030.
     */
    public void resume() {
        this.paused = false;
        if (this.activeSound != -1) {
            this.startTime = System.currentTimeMillis() - this.charOffsets[this.activeSound] + 30L;
        }
    }
    
    /**
     * A slot queued by play() only counts once update() has started it.
     */
    public boolean isPlaying() {
        return this.activeSound != -1;
    }
    
    /**
     * Drives playback: a queued slot replaces the active one; otherwise the active sound's elapsed
     * time is checked against its stored length to count down plays.
     */
    public void update() {
        if (!this.paused) {
            if (this.spacing != -1) {
                if (this.activeSound != -1) {
                    this.stopPlayer(this.activeSound);
                }
                // Any failure while starting leaves nothing playing and the queue empty, through
                // stop().
                try {
                    this.activeSound = this.spacing;
                    this.spacing = -1;
                    this.loopCount = this.count;
                    // A realized player is prefetched first so that start() need not do it.
                    if (this.players[this.activeSound].getState() == Player.REALIZED) {
                        this.players[this.activeSound].prefetch();
                        waitForState(this.players[this.activeSound], Player.PREFETCHED);
                    }
                    // Rewinding is optional; a player that rejects it still starts.
                    try {
                        this.players[this.activeSound].setMediaTime(0L);
                    }
                    catch (Exception ex) {}
                    waitForState(this.players[this.activeSound], Player.PREFETCHED);
                    // A failed start is tried once more; a second failure reaches the outer catch.
                    try {
                        this.players[this.activeSound].start();
                    }
                    catch (Exception ex2) {
                        this.players[this.activeSound].start();
                    }
                    // The end of play is found by elapsed time against the stored length, not by
                    // player events.
                    this.startTime = System.currentTimeMillis();
                }
                catch (Exception e) {
                    this.stop();
                }
            }
            else if (this.activeSound != -1 && System.currentTimeMillis() - this.startTime >= this.charOffsets[this.activeSound]) {
                // A negative count never reaches 0 here, so a looping sound repeats until stop().
                if (this.loopCount > 0) {
                    --this.loopCount;
                }
                if (this.loopCount == 0) {
                    this.stop();
                }
                else {
                    // Re-queues the same slot so the next update() rewinds and starts it again.
                    this.play(this.activeSound, true);
                }
            }
        }
        else {
            // Requests made while paused are discarded rather than kept for resume().
            this.spacing = -1;
        }
    }
    
    /**
     * Reads four bytes at offset as a big-endian int, the byte order PNG uses.
     */
    private static int readInt(final byte[] buf, final int offset) {
        return (buf[offset] & 0xFF) << 24 | (buf[offset + 1] & 0xFF) << 16 | (buf[offset + 2] & 0xFF) << 8 | (buf[offset + 3] & 0xFF);
    }
    
    /**
     * Table-driven CRC as stored after each PNG chunk: starts from all ones, folds in one byte per
     * step and inverts the result.
     */
    private static int crc32(final byte[] buf, final int offset, final int length) {
        int crc = -1;
        for (int i = offset; i < offset + length; ++i) {
            crc = (int)(GameMedia.crcTable[(crc ^ buf[i]) & 0xFF] ^ crc >>> 8);
        }
        return ~crc;
    }
    
    /**
     * String table: a big-endian short count followed by that many readUTF strings, kept in
     * mimeTypes for getString and format.
     */
    public GameMedia(final InputStream in, final boolean stringTable) throws IOException {
        final DataInputStream din = new DataInputStream(in);
        this.spacing = din.readShort();
        this.mimeTypes = new String[this.spacing];
        for (int i = 0; i < this.spacing; ++i) {
            this.mimeTypes[i] = din.readUTF();
        }
    }
    
    /**
     * Sound manager with 16 empty slots; it becomes the shared instance.
     */
    public GameMedia() {
        // Indexed by the format byte of each sound record read in loadSound.
        this.mimeTypes = new String[] { "audio/x-wav", "audio/midi", "", "audio/amr", "", "audio/mpeg", "audio/vnd.qcelp" };
        GameMedia.instance = this;
        this.players = new Player[16];
        this.charWidths = new int[16];
        this.charOffsets = new int[16];
        for (int i = 0; i < 16; ++i) {
            this.charWidths[i] = -1;
        }
        this.activeSound = -1;
        this.spacing = -1;
        this.startTime = 0L;
    }
    
    /**
     * Stops, waits briefly for the player to leave STARTED, then deallocates back to REALIZED.
     * Exceptions are ignored, so an empty slot only clears the active mark.
     */
    private void stopPlayer(final int slot) {
        try {
            this.players[slot].stop();
            final Player player = this.players[slot];
            // Waits at most 50 ms for the stop to take effect before deallocating.
            final long deadline = System.currentTimeMillis() + 50L;
            while (System.currentTimeMillis() < deadline && player.getState() == Player.STARTED) {
                Thread.yield();
            }
            // Deallocating returns the player to REALIZED, so update() prefetches it again before
            // the next start.
            this.players[slot].deallocate();
            waitForState(this.players[slot], Player.REALIZED);
        }
        catch (Exception ex) {}
        if (slot == this.activeSound) {
            this.activeSound = -1;
        }
    }
    
    /**
     * Polls with yields for up to 50 ms and returns whether or not the state was reached.
     */
    private static void waitForState(final Player player, final int stateToWaitFor) {
        final long deadline = System.currentTimeMillis() + 50L;
        while (System.currentTimeMillis() < deadline && player.getState() != stateToWaitFor) {
            Thread.yield();
        }
    }
    
    /**
     * Record: format byte, big-endian int length in ms, a flag, then either a short and a resource
     * path or the media bytes. length is the record size; the slot index is returned and any
     * failure is rethrown unchecked.
     */
    public Integer loadSound(InputStream in, int length) {
        try {
            final DataInputStream din = new DataInputStream(in);
            final byte fmt = din.readByte();
            int slot;
            // The first slot whose format is -1 is free.
            for (slot = 0; slot < this.charWidths.length && this.charWidths[slot] != -1; ++slot) {}
            // With no free slot the arrays grow by five, new formats are set to -1 and old entries
            // copied; slot then indexes the first new one.
            if (slot >= this.charWidths.length) {
                final Player[] ps = new Player[this.charWidths.length + 5];
                final int[] wms = new int[this.charWidths.length + 5];
                final int[] ems = new int[this.charWidths.length + 5];
                for (int i = this.charWidths.length; i < wms.length; ++i) {
                    wms[i] = -1;
                }
                for (int i = 0; i < this.charWidths.length; ++i) {
                    ps[i] = this.players[i];
                    wms[i] = this.charWidths[i];
                    ems[i] = this.charOffsets[i];
                }
                this.players = ps;
                this.charWidths = wms;
                this.charOffsets = ems;
            }
            this.charWidths[slot] = fmt;
            this.charOffsets[slot] = din.readInt();
            // Removes the 6 header bytes read so far (1 + 4 + 1), leaving the media byte count; a
            // 1006-byte record yields 1000 media bytes.
            length -= 6;
            if (din.readBoolean()) {
                // The short is read and discarded; the path names a resource loaded through this
                // class.
                din.readShort();
                in = this.getClass().getResourceAsStream(din.readUTF());
            }
            else {
                final byte[] data = new byte[length];
                in.read(data, 0, length);
                in = new ByteArrayInputStream(data);
            }
            // The format byte picks the content type; realizing here leaves update() only to
            // prefetch and start.
            this.players[slot] = Manager.createPlayer(in, this.mimeTypes[fmt]);
            this.players[slot].realize();
            waitForState(this.players[slot], Player.REALIZED);
            return new Integer(slot);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Font: four skipped bytes, line height, top distance, signed spacing, then sheet rows, glyphs
     * and character ranges, and finally the sheet PNG with its palette rows; indices, when given,
     * limits which rows are built.
     */
    public GameMedia(final InputStream in, final byte[] paletteData, final int[] indices) throws IOException {
        in.read();
        in.read();
        in.read();
        in.read();
        this.activeSound = in.read();
        this.loopCount = in.read();
        this.spacing = (byte)in.read();
        final int rowCount = in.read();
        final int[] rowHeights = new int[rowCount];
        final int[] rowGlyphs = new int[rowCount];
        for (int i = 0; i < rowCount; ++i) {
            rowHeights[i] = in.read();
            rowGlyphs[i] = in.read();
        }
        // Glyph count and character codes are little-endian 16-bit values.
        final int glyphCount = in.read() | in.read() << 8;
        this.advances = new byte[glyphCount];
        this.pixelData = new byte[glyphCount];
        this.palette = new byte[glyphCount];
        this.offsetX = new short[glyphCount];
        this.offsetY = new short[glyphCount];
        int offY = 0;
        // rowHeights[k] is used as the height of sheet row k and rowGlyphs[k] as its glyph count. A
        // glyph's sheet position is the sum of earlier advances in its row and of the rowGlyphs of
        // earlier rows.
        int h = rowHeights[0];
        int offX = 0;
        int slot = 0;
        int rowLength = 0;
        int i = 0;
        // Example: rows of height 10 holding 2 glyphs and height 12 holding 1; glyphs of advance 5
        // and 6 sit at (0,0) and (5,0), and the third starts the second row at (0,10) with height
        // 12.
        while (i < glyphCount) {
            this.advances[i] = (byte)in.read();
            this.palette[i] = (byte)in.read();
            this.pixelData[i] = (byte)h;
            this.offsetX[i] = (short)offX;
            this.offsetY[i] = (short)offY;
            ++rowLength;
            offX += this.advances[i];
            if (rowLength >= rowGlyphs[slot]) {
                offX = 0;
                offY += h;
                rowLength = 0;
                ++slot;
                // The bound check keeps the last row from reading past rowHeights.
                if (slot < rowCount) {
                    h = rowHeights[slot];
                }
            }
            ++i;
        }
        int offset = 0;
        // Each range gives its first character and length; its glyphs follow those of earlier
        // ranges, so charOffsets is a running sum of lengths.
        this.count = (in.read() | in.read() << 8);
        this.charCodes = new char[this.count];
        this.charWidths = new int[this.count];
        this.charOffsets = new int[this.count];
        for (int i2 = 0; i2 < this.count; ++i2) {
            this.charCodes[i2] = (char)(in.read() | in.read() << 8);
            this.charWidths[i2] = in.read();
            this.charOffsets[i2] = offset;
            offset += this.charWidths[i2];
        }
        // The sheet's byte length is read high byte first, unlike the counts above.
        final int imageLength = in.read() << 8 | in.read();
        // The sheet is loaded with flipActions 0, so only unflipped images exist.
        if (indices != null) {
            this.font = new GameMedia(in, imageLength, 0, paletteData, indices);
        }
        else {
            this.font = new GameMedia(in, imageLength, 0, paletteData, false);
        }
    }
    
    /**
     * Breaks at spaces and newlines so each line fits maxWidth, measured as advances plus spacing.
     * A newline always breaks. Spaces after a break are left out. Start and end pairs go into
     * bounds, so at most 200 lines fit.
     */
    public String[] wrapText(final String str, final int maxWidth) {
        // Trace with advance 4, spacing 1 and maxWidth 12 on "ab cd": a and b make wordWidth 10;
        // at the space textWidth becomes 10 and wordWidth 5, 15 > 12 stores "ab", skipping the
        // space drops wordWidth to 0, and "cd" is stored at the end.
        int lineStart = 0;
        int wordWidth = 0;
        int textWidth = 0;
        int lineEnd = 0;
        int nextLineStart = 0;
        final short[] bounds = new short[400];
        int writer = 0;
        final int strLength = str.length();
        for (int reader = 0; reader < strLength; ++reader) {
            final char ch = str.charAt(reader);
            // A space or newline commits the pending word to textWidth and marks the break point.
            if (ch == ' ' || ch == '\n') {
                textWidth += wordWidth;
                lineEnd = reader;
                wordWidth = 0;
                if (ch == ' ') {
                    nextLineStart = reader;
                    // The space is counted with the word after it, so it adds width only if that
                    // word stays on the line.
                    wordWidth += this.advanceOf(ch) + this.spacing;
                }
                else {
                    nextLineStart = reader + 1;
                }
            }
            else {
                wordWidth += this.advanceOf(ch) + this.spacing;
            }
            // The line is cut at the last break point, not at the character that overflowed.
            if (textWidth + wordWidth > maxWidth || ch == '\n') {
                bounds[writer++] = (short)lineStart;
                bounds[writer++] = (short)lineEnd;
                // skip the spaces at the start of the next line
                while (nextLineStart < str.length() && str.charAt(nextLineStart) == ' ') {
                    ++nextLineStart;
                    wordWidth -= this.advanceOf(' ') + this.spacing;
                }
                lineStart = nextLineStart;
                lineEnd = nextLineStart;
                textWidth = 0;
            }
        }
        // Text after the last break is stored; a trailing newline adds no empty line.
        if (wordWidth != 0) {
            bounds[writer++] = (short)lineStart;
            bounds[writer++] = (short)strLength;
        }
        final String[] lines = new String[writer >> 1];
        for (int line = 0; line < lines.length; ++line) {
            lines[line] = str.substring(bounds[line << 1], bounds[(line << 1) + 1]);
        }
        return lines;
    }
    
    /**
     * Replaces each '%' with the next argument's toString, and "%%" gives one '%'. For example,
     * "Lives: % of %" with 3 and 5 gives "Lives: 3 of 5". args needs one entry per placeholder.
     */
    public String format(final int id, final Object[] args) {
        // Looks the pattern up in mimeTypes, so id indexes the string table.
        final String pattern = this.mimeTypes[id];
        final int len = pattern.length();
        String result = "";
        int lastIndex = 0;
        int argIndex = 0;
        int i = 0;
        while (i < len) {
            if (pattern.charAt(i) == '%') {
                final int start = lastIndex;
                lastIndex = i + 1;
                result += pattern.substring(start, lastIndex - 1);
                // "%%" keeps one '%', any other '%' takes the next argument
                if (lastIndex >= len || pattern.charAt(lastIndex) != '%') {
                    result += args[argIndex++].toString();
                }
                // The next pass resumes after the character following '%', which is known not to
                // be '%'; after a pair, lastIndex still points at the second '%', so it is copied
                // as text.
                i = lastIndex;
            }
            ++i;
        }
        return result + pattern.substring(lastIndex);
    }
    
    /**
     * Reads size bytes of a PNG file and records where its palette and image data begin, without
     * decoding it.
     */
    private void parsePng(final InputStream in, final int size, final int supportedFlipActions, final byte[] paletteData) {
        this.pixelData = new byte[size];
        try {
            in.read(this.pixelData);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
        // Width and height sit at offsets 16 and 20, inside the header chunk after the 8-byte
        // signature.
        this.frameWidth = readInt(this.pixelData, 16);
        this.frameHeight = readInt(this.pixelData, 20);
        this.spacing = -1;
        this.loopCount = -1;
        // Each chunk is a 4-byte length and 4-byte type, then data and a 4-byte CRC; pos steps to
        // the data, then past data and CRC.
        int pos = 8;
        while (pos < size) {
            final int data_len = readInt(this.pixelData, pos);
            final int id = readInt(this.pixelData, pos + 4);
            pos += 8;
            // PLTE chunk
            if (this.spacing == -1 && id == 1347179589) {
                this.activeSound = data_len / 3;
                this.spacing = pos;
            }
            // IDAT chunk
            else if (this.loopCount == -1 && id == 1229209940) {
                this.loopCount = pos;
            }
            else if (this.loopCount != -1 && this.spacing != -1) {
                break;
            }
            pos += data_len + 4;
        }
        // count is the number of palette rows, or 1 when no palette data is given.
        this.count = 1;
        if (paletteData != null) {
            this.count = (paletteData[0] & 0xFF);
        }
        this.palette = paletteData;
    }
    
    /**
     * Sums advance plus spacing per character and removes the last spacing; advances 5 and 6 with
     * spacing 1 give 6 + 7 - 1 = 12, and an empty string gives 0.
     */
    public int measureWidth(final String s) {
        int width = 0;
        int i = s.length() - 1;
        while (i >= 0) {
            width += this.advanceOf(s.charAt(i)) + this.spacing;
            --i;
        }
        if (s.length() < 1) {
            return width;
        }
        return width - this.spacing;
    }
    
    public final void drawRegion(final Graphics g, final int x_dest, final int y_dest, final int x_src, final int y_src, final int w, final int h) {
        this.drawRegionAnchored(g, x_dest, y_dest, x_src, y_src, w, h, 0);
    }
    
    public final void drawImage(final Graphics g, final int x_dest, final int y_dest) {
        g.drawImage(this.currentImage, x_dest, y_dest, 0);
    }
    
    /**
     * Image with variants: flipActions bits choose the flips and pal supplies palette rows. With
     * loadAnchorFrameOnly one image is built and the PNG bytes are kept so setFrame and
     * setFlipState can rebuild it; otherwise all chosen variants are built now and the bytes
     * dropped.
     */
    public GameMedia(final InputStream in, final int length, final int flipActions, final byte[] pal, final boolean loadAnchorFrameOnly) {
        this.parsePng(in, length, flipActions, pal);
        // paused doubles as the keep-the-bytes flag read by setFrame and setFlipState.
        if (this.paused = loadAnchorFrameOnly) {
            this.currentImage = Image.createImage(this.pixelData, 0, this.pixelData.length);
            System.gc();
        }
        else {
            this.flipState = 0;
            this.frameIndex = 0;
            this.frames = new Image[4][];
            for (int i = 0; i < 4; ++i) {
                // A flip is built only if all its bits are in flipActions; flip 0 always is, and
                // flipActions 3 builds all four.
                if ((i & flipActions) == i) {
                    this.frames[i] = new Image[this.count];
                    // XOR with the current flip gives the step to flip i, since each flip undoes
                    // itself; going from 1 to 2 applies 3.
                    this.transformPixels(i ^ this.flipState);
                    this.flipState = i;
                    for (int r = 0; r < this.count; ++r) {
                        // Remaps from the row the bytes currently hold, so rows chain 0, 1, 2 and
                        // the next flip starts by mapping back to row 0.
                        this.remapColors(this.frameIndex, r);
                        this.frameIndex = r;
                        this.frames[i][r] = Image.createImage(this.pixelData, 0, this.pixelData.length);
                    }
                }
                else {
                    this.frames[i] = null;
                }
            }
            this.pixelData = null;
            this.palette = null;
            System.gc();
            this.currentImage = this.frames[0][0];
        }
        // The loops leave flipState and frameIndex at the last variant built; resetting matches
        // currentImage, which shows flip 0, row 0.
        this.flipState = 0;
        this.frameIndex = 0;
    }
    
	/**
	 * Like the constructor above without anchor mode, but builds only the palette rows listed in
	 * frameIds; other rows stay null and currentImage is the first image built.
	 */
	public GameMedia(final InputStream in, final int length, final int flipActions, final byte[] pal, final int[] frameIds) {
        this.parsePng(in, length, flipActions, pal);
        this.flipState = 0;
        this.frameIndex = 0;
        this.frames = new Image[4][];
        for (int i = 0; i < 4; ++i) {
            if ((i & flipActions) == i) {
                this.frames[i] = new Image[this.count];
                this.transformPixels(i ^ this.flipState);
                this.flipState = i;
                for (int r0 = 0; r0 < this.count; ++r0) {
                    for (int r2 = 0; r2 < frameIds.length; ++r2) {
                        if (frameIds[r2] == r0) {
                            this.remapColors(this.frameIndex, r0);
                            this.frameIndex = r0;
                            this.frames[i][r0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
                            if (this.currentImage == null) {
                                this.currentImage = this.frames[i][r0];
                            }
                            break;
                        }
                    }
                }
            }
            else {
                this.frames[i] = null;
            }
        }
        this.pixelData = null;
        this.palette = null;
        System.gc();
        this.paused = false;
        this.flipState = 0;
        this.frameIndex = 0;
    }
    
    /**
     * In anchor mode the PNG bytes are flipped and decoded again; otherwise the prebuilt image for
     * the state and current row is picked, so state must be a flip that was built.
     */
    public final void setFlipState(final int state) {
        if (state != this.flipState) {
            if (this.paused) {
                // Letting the old image go first means it can be reclaimed before the new one is
                // decoded.
                this.currentImage = null;
                System.gc();
                this.transformPixels(state ^ this.flipState);
                this.flipState = state;
                this.currentImage = Image.createImage(this.pixelData, 0, this.pixelData.length);
            }
            else {
                this.currentImage = this.frames[state][this.frameIndex];
            }
            this.flipState = state;
        }
    }
    
    /**
     * A null current image forces a reload even for the same row. In anchor mode with palette data
     * the bytes are recoloured and decoded again; otherwise the prebuilt image is picked.
     */
    public final void setFrame(final int frame) {
        if (frame != this.frameIndex || this.currentImage == null) {
            if (this.paused && this.palette != null) {
                this.currentImage = null;
                System.gc();
                this.remapColors(this.frameIndex, frame);
                this.currentImage = Image.createImage(this.pixelData, 0, this.pixelData.length);
            }
            else {
                this.currentImage = this.frames[this.flipState][frame];
            }
            this.frameIndex = frame;
        }
    }
    
    /**
     * Recolours the PNG palette chunk: each entry matching a colour of row color_from takes the
     * colour at the same place in row color_to. With 4 entries per row, going from 0 to 2 starts
     * at byte 2 with diff 2 × 4 × 3 = 24, so a match at bytes 5 to 7 becomes bytes 29 to 31.
     */
    private void remapColors(final int color_from, final int color_to) {
        if (color_from != color_to && this.pixelData != null && this.palette != null) {
            final int palCount = this.palette[1] & 0xFF;
            int j = this.spacing;
            int start = 2 + color_from * palCount * 3;
            final int diff = (color_to - color_from) * palCount * 3;
            for (int i = 0; i < this.activeSound; ++i) {
                final byte r = this.pixelData[j];
                final byte g = this.pixelData[j + 1];
                final byte b = this.pixelData[j + 2];
                for (int k = start, limit = palCount; limit > 0; --limit) {
                    // The first matching entry wins; entries with no match keep their colour.
                    if (this.palette[k] == r && this.palette[k + 1] == g && this.palette[k + 2] == b) {
                        this.pixelData[j] = this.palette[k + diff];
                        this.pixelData[j + 1] = this.palette[k + diff + 1];
                        this.pixelData[j + 2] = this.palette[k + diff + 2];
                        break;
                    }
                    k += 3;
                }
                j += 3;
            }
            // rewrite the CRC of the palette chunk
            final int crc = crc32(this.pixelData, this.spacing - 4, j - this.spacing + 4);
            writeInt(this.pixelData, crc, this.spacing + this.activeSound * 3);
        }
    }
    
    /**
     * Flips the pixel bytes in place and then restores the checksums so the PNG still decodes. The
     * image data must be one uncompressed zlib block of rows, each a filter byte plus one byte per
     * pixel.
     */
    private void transformPixels(final int flipAction) {
        if (flipAction != 0 && this.pixelData != null) {
            // Skips the 2-byte zlib header and 5-byte stored-block header to row 0's filter byte;
            // each row then takes frameWidth + 1 bytes.
            final int pstart = this.loopCount + 7;
            // Left to right: swaps frameWidth / 2 pairs per row, leaving the filter byte and an
            // odd width's middle pixel in place; width 5 swaps pixels 1 and 5, and 2 and 4.
            if (flipAction == 1) {
                int rowStart = pstart;
                final int len = this.frameWidth >> 1;
                for (int i = 0; i < this.frameHeight; ++i) {
                    int j = rowStart + this.frameWidth;
                    int k = rowStart + 1;
                    for (int l = 0; l < len; ++l) {
                        final byte w = this.pixelData[k];
                        this.pixelData[k] = this.pixelData[j];
                        this.pixelData[j] = w;
                        --j;
                        ++k;
                    }
                    rowStart += this.frameWidth + 1;
                }
            }
            else if (flipAction == 2) {
                final int half = this.frameHeight >> 1;
                int j = pstart + 1;
                int k = pstart + 1 + (this.frameWidth + 1) * (this.frameHeight - 1);
                for (int l = 0; l < half; ++l) {
                    for (int m = 0; m < this.frameWidth; ++m) {
                        final byte w2 = this.pixelData[j];
                        this.pixelData[j] = this.pixelData[k];
                        this.pixelData[k] = w2;
                        ++j;
                        ++k;
                    }
                    k -= (this.frameWidth + 1 << 1) - 1;
                    ++j;
                }
            }
            else if (flipAction == 3) {
                int limit = this.frameWidth * this.frameHeight;
                int j = pstart + limit + 1 + this.frameHeight - 2;
                int k = pstart + 1;
                limit >>= 1;
                int lim = this.frameWidth;
                while (limit > 0) {
                    final byte w3 = this.pixelData[j];
                    this.pixelData[j] = this.pixelData[k];
                    this.pixelData[k] = w3;
                    ++k;
                    --limit;
                    --j;
                    --lim;
                    if (lim == 0) {
                        --j;
                        lim = this.frameWidth;
                        ++k;
                    }
                }
            }
            // recompute the Adler-32 of the stored zlib data, then the CRC of the image data chunk
            int s1 = 1;
            int s2 = 0;
            // Rows plus their filter bytes, all covered by the Adler-32; 4 × 3 pixels give 12 + 3
            // = 15 bytes.
            final int uncompressedSize = this.frameWidth * this.frameHeight + this.frameHeight;
            int strmEnd = pstart + uncompressedSize;
            for (int end = pstart + uncompressedSize, i2 = pstart; i2 < end; ++i2) {
                if (this.pixelData[i2] < 0) {
                    s1 = (s1 + this.pixelData[i2] + 256) % 65521;
                }
                else {
                    s1 = (s1 + this.pixelData[i2]) % 65521;
                }
                s2 = (s2 + s1) % 65521;
            }
            final int adler = s2 * 65536 + s1;
            strmEnd += writeInt(this.pixelData, adler, strmEnd);
            // The chunk CRC covers the 4 type bytes and the data: 7 header bytes, the rows and the
            // 4-byte Adler-32, hence uncompressedSize + 11 + 4.
            final int crc = crc32(this.pixelData, this.loopCount - 4, uncompressedSize + 11 + 4);
            writeInt(this.pixelData, crc, strmEnd);
        }
    }
    
    /**
     * Anchor bits follow Graphics: RIGHT, HCENTER, BOTTOM, VCENTER, and anything else means left
     * and top. The image is then drawn with anchor 0, which is top-left.
     */
    public final void drawAligned(final Graphics g, int x_dest, int y_dest, final int anchorConstants) {
        if ((anchorConstants & Graphics.RIGHT) == 0) {
            if ((anchorConstants & Graphics.HCENTER) != 0) {
                x_dest -= this.frameWidth >> 1;
            }
        }
        else {
            x_dest -= this.frameWidth;
        }
        if ((anchorConstants & Graphics.BOTTOM) == 0) {
            if ((anchorConstants & Graphics.VCENTER) != 0) {
                y_dest -= this.frameHeight >> 1;
            }
        }
        else {
            y_dest -= this.frameHeight;
        }
        g.drawImage(this.currentImage, x_dest, y_dest, 0);
    }
    
    /**
     * Anchors as drawAligned does, using the measureWidth result as width and the line height as
     * height.
     */
    public void drawString(final Graphics g, final String str, int x_dest, int y_dest, final int anchorConstants) {
        final int width = this.measureWidth(str);
        if ((anchorConstants & Graphics.RIGHT) == 0) {
            if ((anchorConstants & Graphics.HCENTER) != 0) {
                x_dest -= width >> 1;
            }
        }
        else {
            x_dest -= width;
        }
        if ((anchorConstants & Graphics.BOTTOM) == 0) {
            if ((anchorConstants & Graphics.VCENTER) != 0) {
                y_dest -= this.activeSound >> 1;
            }
        }
        else {
            y_dest -= this.activeSound;
        }
        this.drawString(g, str, x_dest, y_dest);
    }
    
    /**
     * The anchor bits are used as in drawAligned. Draws the w x h part at (x_src, y_src) by
     * clipping and shifting, then restores the old clip.
     */
    public final void drawRegionAnchored(final Graphics g, int x_dest, int y_dest, int x_src, int y_src, int w, int h, final int anchor) {
        if (anchor != 0) {
            if ((anchor & Graphics.RIGHT) == 0) {
                if ((anchor & Graphics.HCENTER) != 0) {
                    x_dest -= w >> 1;
                }
            }
            else {
                x_dest -= w;
            }
            if ((anchor & Graphics.BOTTOM) == 0) {
                if ((anchor & Graphics.VCENTER) != 0) {
                    y_dest -= h >> 1;
                }
            }
            else {
                y_dest -= h;
            }
        }
        // clipRect narrows the current clip; the saved values restore it afterwards.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.clipRect(x_dest, y_dest, w, h);
        g.drawImage(this.currentImage, x_dest - x_src, y_dest - y_src, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Fills w × h from (x_dest, y_dest) with copies of currentImage stepped by the image size,
     * skipping copies outside the clip; the area clips the last row and column.
     */
    public final void drawTiled(final Graphics g, int x_dest, final int y_dest, final int w, final int h) {
        final int pastX = x_dest + w;
        final int pastY = y_dest + h;
        final int sx = g.getClipX();
        final int sy = g.getClipY();
        final int sw = g.getClipWidth();
        final int sh = g.getClipHeight();
        g.clipRect(x_dest, y_dest, w, h);
        for (int y_dest2 = y_dest; y_dest2 < pastY && y_dest2 <= sy + sh; y_dest2 += this.frameHeight) {
            if (y_dest2 + this.frameHeight >= sy) {
                for (int x = x_dest; x < pastX && x <= sx + sw; x += this.frameWidth) {
                    if (x + this.frameWidth >= sx) {
                        g.drawImage(this.currentImage, x, y_dest2, 0);
                    }
                }
            }
        }
        g.setClip(sx, sy, sw, sh);
    }
    
    /**
     * Draws str with its top at y - loopCount, skipping the line if it misses the clip vertically.
     * Each glyph is clipped to its box within the old clip and the sheet is placed so the glyph
     * lands at the pen; drawing ends once the pen passes the clip's right edge.
     */
    public void drawString(final Graphics g, final String str, final int x, final int y) {
        final int src_x = g.getClipX();
        final int src_y = g.getClipY();
        final int src_w = g.getClipWidth();
        final int src_h = g.getClipHeight();
        final int len = str.length();
        final int baseline = y - this.loopCount;
        if (baseline > src_y + src_h || baseline + this.activeSound < src_y) {
            return;
        }
        int j = 0;
        int x2 = x;
        while (j < len && x2 <= src_x + src_w) {
            final int ci = this.charIndex(str.charAt(j));
            final int y2 = baseline + this.palette[ci];
            final byte adv = this.advances[ci];
            final byte h = this.pixelData[ci];
            if (x2 + adv > src_x) {
                final int y3 = (src_y > y2) ? src_y : y2;
                final int clip_height = (src_y + src_h <= y2 + h) ? (src_y + src_h - y3) : (y2 + h - y3);
                final int x3 = (src_x > x2) ? src_x : x2;
                final int clip_w = (src_x + src_w <= x2 + adv) ? (src_x + src_w - x3) : (x2 + adv - x3);
                if (clip_height > 0 && clip_w > 0) {
                    g.setClip(x3, y3, clip_w, clip_height);
                    // Subtracting the glyph's sheet position puts that glyph at (x2, y2).
                    this.font.drawImage(g, x2 - this.offsetX[ci], y2 - this.offsetY[ci]);
                }
            }
            ++j;
            x2 += adv + this.spacing;
        }
        g.setClip(src_x, src_y, src_w, src_h);
    }
    
    /**
     * Like drawTiled, but repeats the tile_w × tile_h part of the image at (x_src, y_src); each
     * tile's clip is the intersection of the tile, the old clip and the target area.
     */
    public final void drawTiledRegion(final Graphics g, int x_dest, int y_dest, final int w, final int h, final int x_src, final int y_src, final int tile_w, final int tile_h) {
        final int pastX = x_dest + w;
        final int pastY = y_dest + h;
        final int src_x = g.getClipX();
        final int src_y = g.getClipY();
        final int src_w = g.getClipWidth();
        final int src_h = g.getClipHeight();
        for (int y_dest2 = y_dest; y_dest2 < pastY && y_dest2 <= src_y + src_h; y_dest2 += tile_h) {
            if (y_dest2 + tile_h >= src_y) {
                for (int x_dest2 = x_dest; x_dest2 < pastX && x_dest2 <= src_x + src_w; x_dest2 += tile_w) {
                    if (x_dest2 + tile_w >= src_x) {
                        final int x = (x_dest2 >= src_x) ? x_dest2 : src_x;
                        final int y = (y_dest2 >= src_y) ? y_dest2 : src_y;
                        int tw = (src_x + src_w <= x_dest2 + tile_w) ? (src_x + src_w - x) : (x_dest2 + tile_w - x);
                        int th = (src_y + src_h <= y_dest2 + tile_h) ? (src_y + src_h - y) : (y_dest2 + tile_h - y);
                        if (x + tw > pastX) {
                            tw = pastX - x;
                        }
                        if (y + th > pastY) {
                            th = pastY - y;
                        }
                        g.setClip(x, y, tw, th);
                        g.drawImage(this.currentImage, x_dest2 - x_src, y_dest2 - y_src, 0);
                    }
                }
            }
        }
        g.setClip(src_x, src_y, src_w, src_h);
    }
    
    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    static {
        // Fills the lookup table for crc32: each byte value is shifted eight times, folding in the
        // constant whenever the low bit is set.
        GameMedia.crcTable = new long[256];
        for (int i = 0; i < 256; ++i) {
            long v = i;
            for (int j = 0; j < 8; ++j) {
                if ((v & 0x1L) == 0x1L) {
                    v = (3988292384L ^ v >> 1);
                }
                else {
                    v >>= 1;
                }
            }
            GameMedia.crcTable[i] = v;
        }
    }
	/**
	 * Player per slot, null when the slot is free.
	 */
	private Player[] players;
	/**
	 * MIME types indexed by format byte (sound) or the loaded strings (table).
	 */
	private String[] mimeTypes;
	/**
	 * Time the active sound started, compared with its length in update().
	 */
	private long startTime;
	/**
	 * Sound mode: set by pause(). Image mode: keeps the raw PNG bytes so variants are built on
	 * demand.
	 */
	public boolean paused;
	private static long[] crcTable;
}

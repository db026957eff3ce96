/*
 * A sprite sheet and the text font. A sheet has modules (rectangles, each a picture of its own),
 * frames (modules placed at offsets) and animations (frames shown for a number of ticks), and
 * palettes of 8 colours. Enemy draws one animation of a sheet at a time; MainCanvas and Actor draw
 * single frames and text with it.
 *
 * The art is missing, so a module's image is a plain block of its size filled with colour
 * (module index & 7) of a palette, and text is drawn with the device's small font.
 *
 * Byte layout read by load, from the given offset. u8/s8 are one unsigned/signed byte, u16 is two
 * bytes little-endian (low byte first), as in the other packs.
 *   u16 n                  modules
 *   n x { u8 width, u8 height }
 *                          a module of width or height 0 is a marker: a point that frames carry
 *                          and Enemy.getAnchor finds, never drawn
 *   u16 f                  frames
 *   f x u8                 parts in each frame
 *   then, frame after frame, each part in 4 bytes:
 *       u8 module (bits 0-7), s8 x, s8 y, u8 flags
 *                          x and y are the part's top left from the frame's origin; flags bit 0
 *                          takes the module's mirrored image, bits 6-7 are bits 8-9 of the module
 *                          index
 *   u16 a                  animations
 *   a x u8                 frames in each animation
 *   then, animation after animation, each frame in 5 bytes:
 *       u8 frame, u8 duration in ticks (0 holds the frame), s8 x, s8 y, u8 flags
 *                          x and y move the frame; flags bit 0 mirrors it: a part at x, width w
 *                          goes to -x - w, as when the sprite itself faces the other way
 *   u8 p                   palettes
 *   p x 8 x { u8 red, u8 green, u8 blue }
 * Unless load is given a number of image slots (images[slot], built by loadImage), a sheet has
 * one per palette, so a body sheet that dresses several actors needs a palette per actor, plus
 * the last slot, which Actor.buildFrames keeps for parts without a variant.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Label
{
    /** Set by measureText: width of the widest line. */
    static int textWidth;
    /** Set by measureFits: width of the widest line and height of all lines. */
    static int lineWidth;
    static int lineHeight;
    /** Pixels between two lines of text. */
    static int lineSpacing = 1;

    // Text colours of style 0 and style 1, each plain and highlighted ('^').
    private static final int[] TEXT_COLORS = {0xFFFFFF, 0xFFD800, 0x9C9C9C, 0xB89C00};
    private static Font font;

    /** Modules, and the module sizes. */
    int count;
    byte[] moduleWidths;
    byte[] moduleHeights;
    /**
     * moduleData, moduleOffsets and imageData would hold the modules' pictures (their formats,
     * where each one starts, and the pixels). The art is missing, so sheets carry none and they
     * stay null (Actor.loadParts clears them, with the frames and animations of the part sheets,
     * which are never drawn themselves).
     */
    byte[] moduleData;
    int[] moduleOffsets;
    byte[] imageData;
    /** Parts in each frame, each frame's first part, and the 4-byte parts. */
    byte[] frameParts;
    int[] frameOffsets;
    byte[] frameData;
    /** Frames in each animation, each animation's first record, and the 5-byte records. */
    byte[] animLengths;
    int[] animOffsets;
    byte[] animData;
    /** The palettes, 8 colours each (0xRRGGBB). Actor.loadParts puts those of pack /6 here. */
    int[][] frameLists;
    /** Number of image slots, one per palette unless load was given a number. */
    int frameCount;
    /** Module images by slot and module: half 0 as stored, half 1 mirrored; null until built. */
    Image[][][] images;
    /** The image slot that drawing uses. */
    int palette;
    /** The bytes the sheet was read from, kept only when load is asked to. */
    byte[] data;
    /** Height of a line of text, and the text baseline below the top of a line. */
    int fontHeight;
    int offsetY;

    private int pos; // read position in load

    /**
     * Reads a sheet laid out as above from data at offset. A positive palettes gives the number of
     * image slots; otherwise there is one per palette. keepData keeps data in the field data.
     */
    final void load(byte[] data, int offset, int palettes, boolean keepData)
    {
        pos = offset;
        count = readShort(data);
        moduleWidths = new byte[count];
        moduleHeights = new byte[count];
        for (int m = 0; m < count; m++) {
            moduleWidths[m] = data[pos++];
            moduleHeights[m] = data[pos++];
        }
        frameParts = new byte[readShort(data)];
        frameOffsets = new int[frameParts.length];
        frameData = readRecords(data, frameParts, frameOffsets, 4);
        animLengths = new byte[readShort(data)];
        animOffsets = new int[animLengths.length];
        animData = readRecords(data, animLengths, animOffsets, 5);
        frameLists = new int[data[pos++] & 0xFF][8];
        for (int p = 0; p < frameLists.length; p++)
            for (int c = 0; c < 8; c++, pos += 3)
                frameLists[p][c] = (data[pos] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | data[pos + 2] & 0xFF;
        frameCount = palettes > 0 ? palettes : frameLists.length;
        this.data = keepData ? data : null;
        if (font == null)
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        offsetY = font.getBaselinePosition();
    }

    private int readShort(byte[] data)
    {
        pos += 2;
        return (data[pos - 2] & 0xFF) | (data[pos - 1] & 0xFF) << 8;
    }

    // Reads one length byte per entry, then all the entries' records; each entry's first record
    // goes to firsts.
    private byte[] readRecords(byte[] data, byte[] lengths, int[] firsts, int size)
    {
        int total = 0;
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = data[pos++];
            firsts[i] = total;
            total += lengths[i] & 0xFF;
        }
        byte[] records = new byte[total * size];
        System.arraycopy(data, pos, records, 0, records.length);
        pos += records.length;
        return records;
    }

    /**
     * Builds the images of modules first to last (a negative last means the last module) in image
     * slot slot, coloured from palette pal, or all in colour when it is not negative. Bit 0 of
     * halves builds half 0, bit 1 half 1.
     */
    final void loadImage(int pal, int first, int last, int color, int slot, int halves)
    {
        if (last < 0)
            last = count - 1;
        if (images == null)
            images = new Image[frameCount][][];
        if (images[slot] == null)
            images[slot] = new Image[count][2];
        for (int m = first; m <= last; m++) {
            int w = moduleWidths[m] & 0xFF;
            int h = moduleHeights[m] & 0xFF;
            if (w == 0 || h == 0)
                continue;
            Image block = Image.createImage(w, h);
            Graphics g = block.getGraphics();
            g.setColor(color >= 0 ? color : frameLists[pal][m & 7]);
            g.fillRect(0, 0, w, h);
            // A plain block is its own mirror image, so both halves can share it.
            if ((halves & 1) != 0)
                images[slot][m][0] = block;
            if ((halves & 2) != 0)
                images[slot][m][1] = block;
        }
    }

    /** Drops the raw bytes and the palettes, which only building images needs. */
    final void releaseData()
    {
        data = null;
        frameLists = null;
    }

    /** Drops the built images. */
    final void release()
    {
        images = null;
    }

    /** Forgets everything load read, as for a new Label. */
    final void reset()
    {
        count = 0;
        moduleWidths = moduleHeights = frameParts = frameData = animLengths = animData = null;
        frameOffsets = animOffsets = null;
        frameLists = null;
        frameCount = 0;
        images = null;
        palette = 0;
        data = null;
    }

    /** Duration in ticks of frame frame of animation anim. */
    final int frameDuration(int anim, int frame)
    {
        return animData[(animOffsets[anim] + frame) * 5 + 1] & 0xFF;
    }

    /**
     * Draws module module of image slot slot (a negative slot is palette) with its top left at
     * x, y; bit 0 of flags takes the mirrored half.
     */
    final void drawModule(Graphics g, int slot, int module, int x, int y, int flags)
    {
        Image[][] set = images == null ? null : images[slot < 0 ? palette : slot];
        if (set == null)
            return;
        Image img = set[module][flags & 1];
        // Only half 0 may have been built; a plain block looks the same mirrored.
        if (img == null)
            img = set[module][0];
        if (img != null)
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame frame of animation anim at x, y, or frame frame of the sheet when anim is
     * negative. Bit 0 of flags mirrors it; offX and offY are taken off the position, as in
     * getFrameBox.
     */
    final void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offX, int offY)
    {
        if (anim >= 0) {
            int base = (animOffsets[anim] + frame) * 5;
            offX += (flags & 1) != 0 ? animData[base + 2] : -animData[base + 2];
            offY -= animData[base + 3];
            flags ^= animData[base + 4] & 0xF;
            frame = animData[base] & 0xFF;
        }
        for (int i = 0; i < (frameParts[frame] & 0xFF); i++) {
            int p = (frameOffsets[frame] + i) << 2;
            int m = (frameData[p] & 0xFF) | ((frameData[p + 3] & 0xFF) << 2 & 0x300);
            int w = moduleWidths[m] & 0xFF;
            if (w == 0 || (moduleHeights[m] & 0xFF) == 0)
                continue;
            int px = (flags & 1) != 0 ? -frameData[p + 1] - w : frameData[p + 1];
            drawModule(g, -1, m, x - offX + px, y - offY + frameData[p + 2], flags ^ frameData[p + 3] & 1);
        }
    }

    /**
     * Puts the box around the modules of frame frame, mirrored by bit 0 of flags and moved by
     * -offX, -offY pixels, into box as left, top, right, bottom, at the fixed-point (8 fractional
     * bits) position x, y.
     */
    final void getFrameBox(int[] box, int frame, int x, int y, int flags, int offX, int offY)
    {
        int left = 0, top = 0, right = 0, bottom = 0;
        boolean empty = true;
        for (int i = 0; i < (frameParts[frame] & 0xFF); i++) {
            int p = (frameOffsets[frame] + i) << 2;
            int m = (frameData[p] & 0xFF) | ((frameData[p + 3] & 0xFF) << 2 & 0x300);
            int w = moduleWidths[m] & 0xFF;
            int h = moduleHeights[m] & 0xFF;
            if (w == 0 || h == 0)
                continue;
            int px = (flags & 1) != 0 ? -frameData[p + 1] - w : frameData[p + 1];
            int py = frameData[p + 2];
            if (empty || px < left)
                left = px;
            if (empty || py < top)
                top = py;
            if (empty || px + w > right)
                right = px + w;
            if (empty || py + h > bottom)
                bottom = py + h;
            empty = false;
        }
        box[0] = x + (left - offX << 8);
        box[1] = y + (top - offY << 8);
        box[2] = x + (right - offX << 8);
        box[3] = y + (bottom - offY << 8);
    }

    /** Sets textWidth to the width of the widest line of s. */
    final void measureText(String s)
    {
        measureFits(s);
        textWidth = lineWidth;
    }

    /**
     * Sets lineWidth and lineHeight to the size s takes in drawText, and returns whether s ends
     * highlighted, that is whether it has an odd number of '^'.
     */
    final boolean measureFits(String s)
    {
        lineWidth = 0;
        lineHeight = fontHeight;
        int start = 0;
        for (int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1) {
            lineWidth = Math.max(lineWidth, width(s, start, end));
            lineHeight += lineSpacing + fontHeight;
        }
        lineWidth = Math.max(lineWidth, width(s, start, s.length()));
        boolean highlight = false;
        for (int i = s.indexOf('^'); i >= 0; i = s.indexOf('^', i + 1))
            highlight = !highlight;
        return highlight;
    }

    // width of s from from to to, leaving out the '^' marks
    private static int width(String s, int from, int to)
    {
        int w = 0;
        for (int i = from; i < to; i++)
            if (s.charAt(i) != '^')
                w += font.charWidth(s.charAt(i));
        return w;
    }

    /**
     * Draws s at x, y with a Graphics anchor (0 is TOP | LEFT; VCENTER centres the lines). '\n'
     * starts a line and '^' switches the highlight colour on or off; style picks colour set 0 or
     * 1. A black shadow keeps the text readable on light backgrounds.
     */
    final void drawText(Graphics g, String s, int x, int y, int anchor, int style)
    {
        measureFits(s);
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= lineHeight;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= lineHeight >> 1;
        g.setFont(font);
        boolean highlight = false;
        for (int start = 0; start <= s.length(); y += fontHeight + lineSpacing) {
            int end = s.indexOf('\n', start);
            if (end < 0)
                end = s.length();
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0)
                lx -= width(s, start, end) >> 1;
            else if ((anchor & Graphics.RIGHT) != 0)
                lx -= width(s, start, end);
            // Draw the runs between '^' marks, each in its colour.
            for (int run = start, i = start; i <= end; i++) {
                if (i < end && s.charAt(i) != '^')
                    continue;
                if (i > run) {
                    String part = s.substring(run, i);
                    g.setColor(0);
                    g.drawString(part, lx + 1, y + offsetY + 1, Graphics.BASELINE | Graphics.LEFT);
                    g.setColor(TEXT_COLORS[(style << 1) + (highlight ? 1 : 0)]);
                    g.drawString(part, lx, y + offsetY, Graphics.BASELINE | Graphics.LEFT);
                    lx += width(s, run, i);
                }
                if (i < end)
                    highlight = !highlight;
                run = i + 1;
            }
            start = end + 1;
        }
    }
}

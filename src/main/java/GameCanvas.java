/*
 * Saves and loads game state through a MIDP record store named "NYNights2", run-length encoding
 * the first 2213 bytes of gameVars into a single record, and draws menu lists, panels and rating
 * bars on a 240 by 300 area. Before a save, the int counters held in fields are split big-endian
 * into fixed offsets of gameVars, and a load rebuilds them from the same offsets. moveCursor turns
 * inputMask bits into changes of the shared stateBytes cursor and scroll values, and drawMenuList
 * reads those values back to decide which strings appear and which row is highlighted. Flags
 * stored in gameVars, such as byte 2164 and byte 114, also decide which menu entries are shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field and method shown is static, so the menu cursor, the save image and the fonts are
 * shared by all instances of the canvas rather than held per object.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int baseIndex = 26;
    /**
     * The three operands are static, so reading them through a null-typed expression resolves by
     * class and does not throw; the sum is taken once at class initialisation, when baseIndex
     * already holds 26 because it is declared above.
     */
    public static int combinedOffset = ((GameCanvas) null).screenHeight + ((GameCanvas) null).slotHeight + ((GameCanvas) null).baseIndex;
    private static long timestamp = 0L;
    private static byte[] byteBuffer;
    private static Image[] images;
    /**
     * As read by moveCursor and drawMenuList, index 1 is the highlighted visible row, 2 the scroll
     * offset, 3 the total item count, 5 and 6 a horizontal index and its count, and 7 the row held
     * before the last vertical move.
     */
    private static byte[] stateBytes;
    public static int[] counters;
    /**
     * Compressed record bytes, reallocated at twice the raw size before each compression.
     */
    private static byte[] recordData;
    static boolean hasSave;
    private static boolean specialUnlocked;
    /**
     * Raw save image: its first 2213 bytes are stored and loaded, with multi-byte counters at
     * fixed offsets, such as 46-49 for money and 81-84 for clockDays.
     */
    public static byte[] gameVars;
    private static Graphics screenGraphics;
    public static int frameCounter2;
    /**
     * menuDirty and dirty are set by moveCursor and resetMenuState whenever the menu changes;
     * drawMenuList draws row text while either one is set.
     */
    private static boolean menuDirty;
    private static boolean dirty;
    private static Sprite font;
    private static Sprite font2;
    public static Sprite cursorPainter;
    public static int delayTicks;
    private static int clockMillis;
    private static int coins;
    private static int clockDays;
    private static int bestScore;
    private static int money;
    private static int adjustedMillis;
    private static int adjustedDays;
    private static int playTime;
    private static int playTimeAlt;
    private static int bitFlags;
    private static int energy;
    public static int lastLevel;
    public static int difficulty;
    public static int inputMask;
    private static int highlightColor;
    private static int cursorColor;

    // Run-length encoding: a run is written as (0xC0 | count) followed by the value;
    // single bytes that already have both top bits set are escaped with a count of 1.
    private static int compressBytes(final byte[] b, final int n, final byte[] r) {
        int n2 = 0;
        int n3 = 0;
        // j is n rounded up to an even count: for n = 2214, (17712 + 15) / 16 = 1107, and twice
        // that is 2214 again; for n = 5 it is 6.
        int j = 2 * (((n << 3) + 15) / 16);
        while (j > 0) {
            byte b2 = 1;
            byte b3 = b[n2++];
            j--;
            // A run is capped at 63 because the count must fit in the six low bits of the marker
            // byte; it also ends on the first differing byte or when the input count runs out.
            while (b2 < 63 && j != 0 && b[n2] == b3) {
                b2++;
                n2++;
                j--;
            }
            if (b2 == 1) {
                // A lone byte whose top two bits are set would be read back as a marker, so it is
                // written as 0xC1 (count 1, the value -63 here) followed by the byte itself.
                if ((b3 & 0xC0) == 0xC0) {
                    r[n3++] = -63;
                    r[n3++] = b3;
                }
                else {
                    r[n3++] = b3;
                }
            }
            else {
                // Example: five 0x00 bytes in a row become 0xC5, 0x00. In the worst case every
                // byte is escaped, which doubles the size, and that is why callers allocate an
                // output buffer twice the input length.
                r[n3++] = (byte)(b2 | 0xC0);
                r[n3++] = b3;
            }
        }
        return n3;
    }

    /**
     * n is the number of bytes to produce, not the compressed length; decoding stops once that
     * many have been written, and the count written is returned.
     */
    private static int decompressBytes(final byte[] b, int n, final byte[] r) {
        int n2 = 0;
        int n3 = 0;
        while (n > 0) {
            byte b2;
            // A byte with both top bits set is a marker whose low six bits give the repeat count
            // for the byte after it, so 0xC3, 0x07 expands to three 0x07 bytes; any other byte is
            // copied as it is.
            if (((b2 = b[n2++]) & 0xC0) == 0xC0) {
                final byte b3 = (byte)(b2 & 0x3F);
                for (int i = 0; i < b3; i++) {
                    r[n3++] = b[n2];
                }
                // The source position moves past the repeated value only after the loop, because
                // every copy reads that same byte.
                n2++;
                n -= b3;
            }
            else {
                r[n3++] = b2;
                n--;
            }
        }
        return n3;
    }

    /**
     * Byte 2164 is the flag that lets drawMenuList show entry 23, and saving straight away keeps
     * the stored record in step with it.
     */
    private static void markFlagAndSave() {
        gameVars[2164] = 1;
        syncSaveRecord(true);
    }

    // Writes the game state to the record store when b is true, otherwise loads it back.
    private static boolean syncSaveRecord(final boolean b) {
        // The store is opened with create set to true, so the first save creates it; only the
        // first record returned by the enumeration is read or written.
        RecordStore openRecordStore = null;
        try {
            RecordEnumeration enumeration = (openRecordStore = RecordStore.openRecordStore("NYNights2", true))
                    .enumerateRecords(null, null, false);
            if (b) {
                byte[] data = new byte[2214];
                // Each int is split into four bytes, most significant first, and each 16-bit value
                // into two, so the load branch can rebuild them by shifting and masking with 0xFF.
                gameVars[81] = (byte)(clockDays >> 24);
                gameVars[82] = (byte)(clockDays >>> 16);
                gameVars[83] = (byte)(clockDays >>> 8);
                gameVars[84] = (byte)clockDays;
                gameVars[46] = (byte)(money >> 24);
                gameVars[47] = (byte)(money >>> 16);
                gameVars[48] = (byte)(money >>> 8);
                gameVars[49] = (byte)money;
                gameVars[50] = (byte)(clockMillis >> 24);
                gameVars[51] = (byte)(clockMillis >>> 16);
                gameVars[52] = (byte)(clockMillis >>> 8);
                gameVars[53] = (byte)clockMillis;
                gameVars[54] = (byte)(coins >> 24);
                gameVars[55] = (byte)(coins >>> 16);
                gameVars[56] = (byte)(coins >>> 8);
                gameVars[57] = (byte)coins;
                gameVars[58] = (byte)(adjustedMillis >> 24);
                gameVars[59] = (byte)(adjustedMillis >>> 16);
                gameVars[60] = (byte)(adjustedMillis >>> 8);
                gameVars[61] = (byte)adjustedMillis;
                gameVars[62] = (byte)(adjustedDays >> 24);
                gameVars[63] = (byte)(adjustedDays >>> 16);
                gameVars[64] = (byte)(adjustedDays >>> 8);
                gameVars[65] = (byte)adjustedDays;
                gameVars[117] = (byte)(playTime >> 24);
                gameVars[118] = (byte)(playTime >>> 16);
                gameVars[119] = (byte)(playTime >>> 8);
                gameVars[120] = (byte)playTime;
                gameVars[121] = (byte)(playTimeAlt >> 24);
                gameVars[122] = (byte)(playTimeAlt >>> 16);
                gameVars[123] = (byte)(playTimeAlt >>> 8);
                gameVars[124] = (byte)playTimeAlt;
                gameVars[99] = (byte)(bitFlags >>> 8);
                gameVars[100] = (byte)bitFlags;
                gameVars[2162] = (byte)(energy >>> 8);
                gameVars[2163] = (byte)energy;
                gameVars[111] = (byte)(lastLevel >>> 8);
                gameVars[112] = (byte)lastLevel;
                // Only the low byte of delayTicks is kept, and the load reads it back without
                // masking, so only values from -128 to 127 return unchanged.
                gameVars[2150] = (byte)delayTicks;
                // Bytes 0 to 2212 are copied; the last byte of the 2214-byte buffer stays zero but
                // is still compressed and stored.
                for (int i = 0; i < 2213; i++) {
                    data[i] = gameVars[i];
                }
                recordData = new byte[data.length * 2];
                final int size = compressBytes(data, data.length, recordData);
                // An existing first record is overwritten in place, otherwise a new record is
                // added, so repeated saves reuse the same record id.
                if (enumeration.hasNextElement()) {
                    openRecordStore.setRecord(enumeration.nextRecordId(), recordData, 0, size);
                }
                else {
                    openRecordStore.addRecord(recordData, 0, size);
                }
            }
            else {
                try {
                    // With no saved record, nextRecordId throws InvalidRecordIDException, and the
                    // inner catch turns this into a false result that means no save exists.
                    recordData = openRecordStore.getRecord(enumeration.nextRecordId());
                    final byte[] data2 = new byte[2214];
                    decompressBytes(recordData, data2.length, data2);
                    if (data2.length < 2213) {
                        return false;
                    }
                    for (int j = 0; j < 2213; j++) {
                        gameVars[j] = data2[j];
                    }
                    // Each byte is masked with 0xFF before shifting so that negative bytes do not
                    // sign-extend into the higher bits; bestScore is then reset to the loaded
                    // clockDays.
                    clockDays = ((gameVars[81] & 0xFF) << 24 | (gameVars[82] & 0xFF) << 16 | (gameVars[83] & 0xFF) << 8 | (gameVars[84] & 0xFF));
                    bestScore = clockDays;
                    money = ((gameVars[46] & 0xFF) << 24 | (gameVars[47] & 0xFF) << 16 | (gameVars[48] & 0xFF) << 8 | (gameVars[49] & 0xFF));
                    coins = ((gameVars[54] & 0xFF) << 24 | (gameVars[55] & 0xFF) << 16 | (gameVars[56] & 0xFF) << 8 | (gameVars[57] & 0xFF));
                    // A stored coins value below 1, including the zero left by a reset, is raised
                    // to 1.
                    if (coins < 1) {
                        coins = 1;
                    }
                    clockMillis = ((gameVars[50] & 0xFF) << 24 | (gameVars[51] & 0xFF) << 16 | (gameVars[52] & 0xFF) << 8 | (gameVars[53] & 0xFF));
                    adjustedMillis = ((gameVars[58] & 0xFF) << 24 | (gameVars[59] & 0xFF) << 16 | (gameVars[60] & 0xFF) << 8 | (gameVars[61] & 0xFF));
                    adjustedDays = ((gameVars[62] & 0xFF) << 24 | (gameVars[63] & 0xFF) << 16 | (gameVars[64] & 0xFF) << 8 | (gameVars[65] & 0xFF));
                    playTime = ((gameVars[117] & 0xFF) << 24 | (gameVars[118] & 0xFF) << 16 | (gameVars[119] & 0xFF) << 8 | (gameVars[120] & 0xFF));
                    playTimeAlt = ((gameVars[121] & 0xFF) << 24 | (gameVars[122] & 0xFF) << 16 | (gameVars[123] & 0xFF) << 8 | (gameVars[124] & 0xFF));
                    bitFlags = ((gameVars[99] & 0xFF) << 8 | (gameVars[100] & 0xFF));
                    // The 16-bit values come back unsigned, from 0 to 65535, whatever sign they
                    // had when saved.
                    energy = ((gameVars[2162] & 0xFF) << 8 | (gameVars[2163] & 0xFF));
                    delayTicks = gameVars[2150];
                    lastLevel = ((gameVars[111] & 0xFF) << 8 | (gameVars[112] & 0xFF));
                }
                catch (InvalidRecordIDException ex2) {
                    enumeration.reset();
                    closeStore(openRecordStore);
                    return false;
                }
            }
        }
        catch (RecordStoreException ex3) {
            closeStore(openRecordStore);
            return false;
        }
        // Errors on close are ignored because the record has already been written or read by this
        // point.
        try {
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex4) {}
        // Asks the VM to reclaim the temporary buffers before returning success.
        System.gc();
        return true;
    }

    // Copies only the listed indices of array2 into the stored record.
    private static boolean saveSelectedBytes(final int[] array, final byte[] array2) {
        // The first record must already exist; without one, the InvalidRecordIDException it raises
        // is a RecordStoreException, so it is caught and false is returned. Stored bytes not
        // listed keep their saved values, whatever gameVars holds in memory.
        RecordStore openRecordStore = null;
        try {
            RecordEnumeration enumeration;
            int nextRecordId = (enumeration = (openRecordStore = RecordStore.openRecordStore("NYNights2", true))
                    .enumerateRecords(null, null, false)).nextRecordId();
            recordData = openRecordStore.getRecord(nextRecordId);
            final byte[] data = new byte[2214];
            decompressBytes(recordData, data.length, data);
            if (data.length < 2213) {
                return false;
            }
            for (int i = 0; i < array.length; i++) {
                // Each listed index must be below 2214, the size of the decoded buffer. Example:
                // array {114} with array2 set to gameVars rewrites only byte 114.
                data[array[i]] = array2[array[i]];
            }
            recordData = new byte[data.length * 2];
            final int size = compressBytes(data, data.length, recordData);
            // The record is written back under the same id it was read from.
            openRecordStore.setRecord(nextRecordId, recordData, 0, size);
        }
        catch (RecordStoreException ex) {
            closeStore(openRecordStore);
            return false;
        }
        try {
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
        return true;
    }

    /**
     * Close failures are swallowed so that error paths can call this and still return their own
     * result.
     */
    private static void closeStore(final RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }

    private static void resetSaveData() {
        // Bytes below 32 and indices 78, 80, 114 and 1511 survive the reset. The save then copies
        // money, clockDays and the other counter fields back into gameVars, so their current
        // in-memory values are stored, not zero.
        for (int i = 32; i < 2213; i++) {
            if (i != 114 && i != 78 && i != 80 && i != 1511) {
                gameVars[i] = 0;
            }
        }
        syncSaveRecord(true);
    }

    private static void resetMenuState() {
        // Clears row, scroll, total, horizontal index and horizontal count, then flags both kinds
        // of redraw.
        stateBytes[1] = 0;
        stateBytes[2] = 0;
        stateBytes[3] = 0;
        stateBytes[4] = 0;
        stateBytes[5] = 0;
        stateBytes[6] = 0;
        menuDirty = true;
        dirty = true;
    }

    /**
     * n is the number of rows visible at once; a negative value skips all input handling.
     */
    private static void moveCursor(final int n) {
        if (n < 0) {
            return;
        }
        // n2 becomes the number of rows actually shown: the smaller of the item total and n.
        int n2 = stateBytes[3];
        if (n2 > n) {
            n2 = n;
        }
        // Up (either bit of 0x4004) moves the highlight up, else scrolls up, else wraps to the
        // last item; with 7 items and 5 rows that gives row 4 and scroll 2.
        if ((GameCanvas.inputMask & 0x4004) > 0) {
            menuDirty = true;
            if (stateBytes[1] > 0) {
                dirty = true;
                // The post-decrement stores the old row in stateBytes[7] before the move.
                stateBytes[7] = stateBytes[1]--;
            }
            else if (stateBytes[2] > 0) {
                dirty = true;
                stateBytes[2]--;
            }
            else {
                dirty = true;
                stateBytes[7] = stateBytes[1];
                stateBytes[1] = (byte)(n2 - 1);
                stateBytes[2] = (byte)(stateBytes[3] - n2);
            }
        }
        // Down mirrors up: from the last item (row 4, scroll 2 with 7 items and 5 rows) it wraps
        // to row 0, scroll 0.
        if ((GameCanvas.inputMask & 0x20100) > 0) {
            menuDirty = true;
            if (stateBytes[1] < n2 - 1) {
                dirty = true;
                stateBytes[7] = stateBytes[1]++;
            }
            else if (stateBytes[2] < stateBytes[3] - n2) {
                dirty = true;
                stateBytes[2]++;
            }
            else {
                dirty = true;
                stateBytes[7] = stateBytes[1];
                stateBytes[2] = (stateBytes[1] = 0);
            }
        }
        // Left and right step stateBytes[5] through 0 to stateBytes[6] - 1, wrapping at both ends;
        // they mark only menuDirty, not dirty.
        if ((GameCanvas.inputMask & 0x8010) > 0) {
            menuDirty = true;
            if (stateBytes[5] > 0) {
                stateBytes[5]--;
            }
            else {
                // A stateBytes[6] of 0 leaves the index at -1 here.
                stateBytes[5] = (byte)(stateBytes[6] - 1);
            }
        }
        if ((GameCanvas.inputMask & 0x10040) > 0) {
            menuDirty = true;
            if (stateBytes[5] < stateBytes[6] - 1) {
                stateBytes[5]++;
            }
            else {
                stateBytes[5] = 0;
            }
        }
    }

    /**
     * The black fill stays at (n, n2), while the coloured box and its outline are drawn one pixel
     * right and one up, which leaves a one-pixel black edge on the left and bottom.
     */
    private static void drawShadowRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int color) {
        graphics.setColor(0);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(color);
        graphics.fillRect(n + 1, n2 - 1, n3, n4);
        graphics.setColor(0);
        graphics.drawRect(n + 1, n2 - 1, n3 - 1, n4 - 1);
    }

    /**
     * n is the number of visible rows, n2 the title string index and n3 the first item's string
     * index; b selects the layout where labels sit 10 pixels inside the box's left edge and the
     * selected one is redrawn near its right edge.
     */
    private static void drawMenuList(final Graphics graphics, final byte[] array, final int n, final int n2, int n3, final boolean b) {
        // n4 is the string index of the first visible item: the first item plus the scroll offset.
        int n4 = n3 + stateBytes[2];
        int n5;
        if ((n5 = stateBytes[3]) > n) {
            n5 = n;
        }
        int n7 = 0;
        // Centres the rows on y = 150, each taking 28 pixels less 4 trailing; with 4 rows n8 = 150
        // - 54 = 96. Titles 22 and 123 push the list down by 20 and 26.
        int n8 = 150 - (n5 * 28 - 4) / 2;
        if (n2 == 22) {
            n8 += 20;
        }
        if (n2 == 123) {
            n8 += 26;
        }
        if (n2 == 25 && difficulty != 4) {
            n7 = 0;
        }
        GameCanvas.font.setStyle(1);
        GameCanvas.font2.setStyle(1);
        // dirty is set here, so the row text block below runs on every call.
        GameCanvas.dirty = true;
        if (n7 == 0) {
            // Title 22 shows images[0] centred at x 120 (Graphics HCENTER | TOP) instead of a text
            // banner; any other title gets a 190-wide framed bar 20 pixels above the first row.
            if (n2 == 22) {
                graphics.drawImage(GameCanvas.images[0], 112 + 8, 0, 17);
            }
            if (n2 != 22) {
                drawFramedRect(graphics, 25, n8 - 20, 190, 24, 12243688, 2965845);
                GameCanvas.font2.setStyle(0);
                GameCanvas.font2.drawString(graphics, readString(array, n2), 112 + 8, n8 - 20 + 12 - 3, 3);
                GameCanvas.font2.setStyle(1);
            }
        }
        for (int i = 0; i < n5; i++) {
            n7 = 0;
            int n9;
            // Text x is 85 when stateBytes[0] is 6 or counters[0] is 22, otherwise the screen
            // centre of 120.
            if (stateBytes[0] == 6 || counters[0] == 22) {
                n9 = 37 + 48;
            }
            else {
                n9 = 112 + 8;
            }
            // String 115 is always skipped, 23 until gameVars[2164] is set, and 26 while the
            // special entry is locked; each check moves on by only one index and the row count
            // stays the same, so a skip pulls a later string into view.
            if (n4 == 115) {
                n4++;
            }
            if (n4 == 23 && gameVars[2164] == 0) {
                n4++;
            }
            if (!GameCanvas.specialUnlocked && n4 == 26) {
                n4++;
            }
            // Rows sit 28 pixels apart, and each 24-high box is drawn 20 pixels below n8 + i * 28.
            final int n10 = n8 + i * 28;
            int n11 = 0;
            if (n2 == 22) {
                // Under title 22 the boxes step left by 5 pixels per row, from x 53 for row 0 to x
                // 38 for row 3, instead of the fixed x 40.
                n11 = 53 - i * 5;
            }
            if (n2 != 22) {
                drawFramedRect(graphics, 40, n10 + 20, 160, 24, 0, 12243688);
            }
            else {
                drawFramedRect(graphics, n11, n10 + 20, 160, 24, 0, 12243688);
            }
            if (GameCanvas.dirty || GameCanvas.menuDirty) {
                graphics.setColor(GameCanvas.highlightColor);
                if (GameCanvas.specialUnlocked && n4 == 26) {
                    GameCanvas.font.setStyle(2);
                    GameCanvas.font2.setStyle(2);
                }
                else {
                    GameCanvas.font.setStyle(1);
                    GameCanvas.font2.setStyle(1);
                }
                if (b) {
                    if (n4 == 26 && gameVars[114] == 0) {
                        n9 = 112;
                    }
                    if (n4 == 26 && gameVars[114] == 1) {
                        n9 = 112 + 8;
                    }
                    if (n4 == 26) {
                        GameCanvas.font2.drawString(graphics, readString(array, 188), n11 + 10, n10 + 20 + 9, 6);
                    }
                    else {
                        // The highlighted row's label uses style 0 and the others style 1.
                        if (i == stateBytes[1]) {
                            GameCanvas.font2.setStyle(0);
                        }
                        else {
                            GameCanvas.font2.setStyle(1);
                        }
                        if (n2 != 22) {
                            GameCanvas.font2.drawString(graphics, readString(array, n4), 40 + 10, n10 + 20 + 9, 6);
                        }
                        else {
                            GameCanvas.font2.drawString(graphics, readString(array, n4), n11 + 10, n10 + 20 + 9, 6);
                        }
                    }
                }
                else if (n2 == 0) {
                    // On the main menu (title 0), entry 5 is drawn in style 0 while hasSave is
                    // set.
                    if (n4 == 5 && GameCanvas.hasSave) {
                        GameCanvas.font2.setStyle(0);
                    }
                    GameCanvas.font2.drawString(graphics, readString(array, n4), n9, n10 + 20 + 9, 3);
                }
                else {
                    GameCanvas.font2.drawString(graphics, readString(array, n4), n9 - 30, n10 + 20 + 9, 6);
                }
            }
            // Selected entry is drawn again over the normal one.
            if (i == stateBytes[1]) {
                n7 = 0;
                if (n2 != 22) {
                    // The highlight box uses colours 65535 and 1524850 in place of 0 and 12243688.
                    drawFramedRect(graphics, 40, n10 + 20, 160, 24, 65535, 1524850);
                }
                else {
                    drawFramedRect(graphics, n11, n10 + 20, 160, 24, 65535, 1524850);
                }
                if (GameCanvas.specialUnlocked && n4 == 26) {
                    GameCanvas.font.setStyle(2);
                    GameCanvas.font2.setStyle(2);
                }
                else {
                    GameCanvas.font.setStyle(1);
                    GameCanvas.font2.setStyle(1);
                }
                if (b) {
                    if (n4 == 26) {
                        // In the b layout the selected label is anchored 10 pixels inside the
                        // right edge of its 160-wide box.
                        GameCanvas.font2.drawString(graphics, readString(array, 188), n11 + 160 - 10, n10 + 20 + 9, 11);
                    }
                    else {
                        if (i == stateBytes[1]) {
                            GameCanvas.font2.setStyle(0);
                        }
                        else {
                            GameCanvas.font2.setStyle(1);
                        }
                        if (n2 != 22) {
                            GameCanvas.font2.drawString(graphics, readString(array, n4), 40 + 160 - 10, n10 + 20 + 9, 11);
                        }
                        else {
                            GameCanvas.font2.drawString(graphics, readString(array, n4), n11 + 160 - 10, n10 + 20 + 9, 11);
                        }
                    }
                }
                else if (n2 == 0) {
                    GameCanvas.font2.drawString(graphics, readString(array, n4), n9, n10 + 20 + 9, 3);
                }
                else {
                    GameCanvas.font2.drawString(graphics, readString(array, n4), n9 - 30, n10 + 20 + 9, 6);
                }
            }
            // While the special entry is unlocked but gameVars[114] is still 0, frame 345 is drawn
            // beside its label on five of every ten values of frameCounter2, which makes it blink;
            // its x is the centre plus half the label width plus 51.
            if (GameCanvas.specialUnlocked && n4 == 26 && gameVars[114] == 0) {
                final int textWidth = GameCanvas.font.stringWidth(readString(array, 188));
                if (GameCanvas.frameCounter2 % 10 < 5) {
                    GameCanvas.cursorPainter.drawFrame(graphics, 345, 112 + 8 + textWidth / 2 + 51, n10 + 20 + 7, 0, 0, 0);
                }
                else if ((gameVars[2164] != 0 || 1 == stateBytes[1]) && (gameVars[2164] != 1 || 2 == stateBytes[1]) && n4 != 26) {
                    graphics.setColor(GameCanvas.cursorColor);
                    graphics.fillRect(112 + 8 + textWidth / 2 + 51, n10 + 20 + 7, 0, 0);
                }
            }
            // Moves to the next string after each drawn row, on top of any skips above.
            n4++;
        }
    }

    private static int drawPanelSimple(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        // Passes no header sprite or text and a header height of -1, which drawPanel raises to 0.
        return drawPanel(graphics, n, n2, n3, n4, null, null, -1, -1, n5);
    }

    // Returns the inner content area packed as x, y, width, height (one byte each).
    private static int drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final Sprite sprite, final String s, final int n5, int n6, final int n7) {
        // A negative header height counts as no header.
        if (n6 < 0) {
            n6 = 0;
        }
        // Draws two nested borders: a black one at the full size, then a light one inset by one
        // pixel on every side.
        drawBorderedRect(0, 0, n, n2, n3, n4, 3, false);
        drawBorderedRect(15661055, 15661055, n + 1, n2 + 1, n3 - 2, n4 - 2, 3, false);
        if (n6 > 0) {
            // The header strip is 16 high and starts n6 / 2 above the panel top, so it straddles
            // the top edge.
            drawFramedRect(graphics, n, n2 - n6 / 2, n3, 16, 0, 2965845);
        }
        final int n9 = n + 3;
        int n10 = n2 + n6 + 3;
        final int n11 = n3 - 6;
        // Example: drawPanelSimple(g, 10, 20, 200, 100, 8) gives x 13, y 20 + 4 + 2 = 26, width
        // 194 and height 100 - 11 = 89, packed as 0x0D1AC259.
        final int n12 = n4 - (n6 + 6 + n7 / 2 + 1);
        if (n6 == 0) {
            n10 = n2 + n7 / 2 + 2;
        }
        // Each field keeps only its low eight bits, so every value must lie in 0 to 255 to unpack
        // correctly; x sits in the top byte.
        return (n9 & 0xFF) << 24 | (n10 & 0xFF) << 16 | (n11 & 0xFF) << 8 | (n12 & 0xFF);
    }

    private static void drawTitle(final String s, final int n) {
        GameCanvas.font2.setStyle(0);
        // Draws in style 0 at x 120, y 64 on the shared screen graphics.
        GameCanvas.font2.drawString(GameCanvas.screenGraphics, s, 120, 64, 1);
    }

    // A negative rating is drawn with the alternate bar frames.
    private static void drawRatingBars(final Graphics graphics, final int n, final int n2, int rating, final int n3) {
        int n4 = 0;
        if (rating < 0) {
            rating = Math.abs(rating);
            n4 = 1;
        }
        // In the negative style n5 is the count of fully filled bars at 20 points each; the
        // positive pass overwrites it for each bar.
        int n5 = rating / 20;
        int n6 = 0;
        // Draws all five empty frames 14 pixels apart. Bit 0 of byte 15 in the 19-byte block for
        // index n3, starting at gameVars[150], selects frames 137/136 drawn 14 above n2 instead of
        // 135/134 drawn 11 above.
        for (int i = 0; i < 5; i++) {
            if (n4 == 0) {
                if ((gameVars[150 + n3 * 19 + 15] & 0x1) == 0x1) {
                    GameCanvas.cursorPainter.drawFrame(graphics, 137, n + i * 14, n2 - 14, 0, 0, 0);
                }
                else {
                    GameCanvas.cursorPainter.drawFrame(graphics, 135, n + i * 14, n2 - 11, 0, 0, 0);
                }
            }
            else {
                GameCanvas.cursorPainter.drawFrame(graphics, 139, n + i * 14, n2 - 11, 0, 0, 0);
            }
        }
        for (int j = 0; j < 5; j++) {
            if (n4 == 0) {
                int n7 = 0;
                // Positive bars cover unequal spans of 0-10, 10-30, 30-50, 50-70 and 70-100, and
                // n5 is set to the span width. A bar is full once the rating passes the end of its
                // span, and the last bar only at exactly 100; otherwise n6 is the points inside
                // the span.
                switch (j) {
                    case 0: {
                        n5 = 10;
                        if (rating > 9) {
                            n7 = 1;
                            break;
                        }
                        n6 = rating;
                        break;
                    }
                    case 1: {
                        n5 = 20;
                        if (rating > 29) {
                            n7 = 1;
                            break;
                        }
                        n6 = rating - 10;
                        // Within the second bar, 17 or 18 points are drawn as 17.
                        if (n6 >= 17 && n6 < 19) {
                            n6 = 17;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        n5 = 20;
                        if (rating > 49) {
                            n7 = 1;
                            break;
                        }
                        n6 = rating - 30;
                        break;
                    }
                    case 3: {
                        n5 = 20;
                        if (rating > 69) {
                            n7 = 1;
                            break;
                        }
                        n6 = rating - 50;
                        break;
                    }
                    case 4: {
                        n5 = 30;
                        if (rating == 100) {
                            n7 = 1;
                            break;
                        }
                        n6 = rating - 70;
                        break;
                    }
                }
                // Example: a rating of 40 fills bars 0 and 1, clips bar 2 to 10 * 13 / 20 = 6
                // pixels, and leaves bars 3 and 4 empty because their n6 is negative.
                if (n7 != 0) {
                    if ((gameVars[150 + n3 * 19 + 15] & 0x1) == 0x1) {
                        GameCanvas.cursorPainter.drawFrame(graphics, 136, n + j * 14, n2 - 14, 0, 0, 0);
                    }
                    else {
                        GameCanvas.cursorPainter.drawFrame(graphics, 134, n + j * 14, n2 - 11, 0, 0, 0);
                    }
                }
                else if (n6 > 0) {
                    // Partially filled bar: clip to the filled width.
                    setClipRect(graphics, n + j * 14, n2 - 14, n6 * 13 / n5, 16);
                    if ((gameVars[150 + n3 * 19 + 15] & 0x1) == 0x1) {
                        GameCanvas.cursorPainter.drawFrame(graphics, 136, n + j * 14, n2 - 14, 0, 0, 0);
                    }
                    else {
                        GameCanvas.cursorPainter.drawFrame(graphics, 134, n + j * 14, n2 - 11, 0, 0, 0);
                    }
                    // Resets the clip to the whole 240 by 300 area so that later drawing is not
                    // cut off.
                    setClipRect(graphics, 0, 0, 240, 300);
                }
            }
            else {
                // The negative style uses five equal 20-point bars: -50 fills bars 0 and 1, clips
                // bar 2 to 10 * 15 / 20 = 7 pixels, and clips bars 3 and 4 to zero width.
                n6 = rating - j * 20;
                if (j < n5) {
                    GameCanvas.cursorPainter.drawFrame(graphics, 138, n + j * 14, n2 - 11, 0, 0, 0);
                }
                else {
                    if (n6 < 0) {
                        n6 = 0;
                    }
                    setClipRect(graphics, n + j * 14, n2 - 11, n6 * 15 / 20, 16);
                    GameCanvas.cursorPainter.drawFrame(graphics, 138, n + j * 14, n2 - 11, 0, 0, 0);
                    setClipRect(graphics, 0, 0, 240, 300);
                }
            }
        }
    }

    private static void clearScreen(final Graphics graphics) {
        // Fills the same fixed 240 by 300 area that the clip resets in this class use as the full
        // screen.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 300);
    }
}

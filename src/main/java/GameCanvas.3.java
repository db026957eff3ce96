/*
 * Holds the game's state in static fields and paints parts of a 240 by 300 screen with MIDP
 * Graphics calls. Saved bytes flow through loadSlot into Actor slots, gameVars and loadedIds, and
 * releaseUnusedSprites then frees those Actor slots from 30 to 109 that neither dirtyFlags nor
 * loadedIds keep. The paint helpers share frameCounter2 for animation, both a bobbing offset and a
 * pulsing colour blend. The dirty and flags[3] fields decide when the header and the time box get
 * redrawn. Event flags from several groups are packed into three int masks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
    implements Runnable
{
    /**
     * Sum of the three counts as they stand when the class is initialised; it is not recomputed if
     * they change later.
     */
    public static int totalCount = GameCanvas.bonusCount + GameCanvas.extraCount + GameCanvas.baseCount;
    private static int tickDelay = 35;
    private static long lastTick = 0L;
    private static int animationSteps = 4;
    private static byte[] textData;
    private static byte[] buffer;
    public static byte[] mapData;
    private static byte[] compressedB;
    private static byte[] dataBuffer;
    private static Sprite[] sprites;
    public static boolean[] flags;
    public static int[] counters;
    private static Sprite headerSprite;
    private static Sprite footerSprite;
    private static Sprite fontSprite;
    /**
     * Ten-byte record that resetState hands to loadSlot; loadSlot reads bytes 0 and 2 to 7.
     */
    private static byte[] saveBuffer = new byte[10];
    private static int menuState = 0;
    private static int currentPage = 1;
    private static boolean isSaving = false;
    /**
     * Must be allocated before releaseUnusedSprites runs, with at least 110 entries, since indices
     * 30 to 109 are read.
     */
    private static boolean[] dirtyFlags = null;
    /**
     * Must be allocated with at least five entries; loadSlot writes 0 to 3 and
     * releaseUnusedSprites reads 0 to 4.
     */
    private static int[] loadedIds       = null;
    private static boolean[] clearedFlags;
    private static boolean[] shownFlags;
    private static int[] bobOffsets;
    private static int   pendingCount2;
    /**
     * Bits 0 to 31 of the combined event index live here, 32 to 63 in eventMaskMid, and the rest
     * in eventMaskHigh.
     */
    private static int eventMaskLow;
    private static int eventMaskMid;
    private static int eventMaskHigh;
    private static boolean drawn;
    public static byte[] gameVars;
    public static int frameCounter2;
    private static boolean dirty;
    private static Sprite font;
    public static Sprite cursorPainter;
    public static Sprite animation;
    private static int neutralShadowColor;
    private static int paletteColor4;
    private static int fillColor;
    private static int borderColor;
    private static int paletteColor9;
    private static int paletteColor10;
    private static int paletteColor11;
    private static int altShadowColor;
    private static int altFillColor;
    private static int altBorderColor;

    private static int[][] layoutTable;
    private static int[][] colorTable;
    public static int[] cellOffsetsA;
    public static int[] cellOffsetsB;

    private static int coins;
    private static int bestScore;

    /** Sets one bit in the event masks; groups 4, 6 and 8 shift the index by 15, 30 and 45. */
    private static void setEventFlag(int group, int index, boolean flag)
    {
        // Groups other than 4, 6 and 8 use the index unchanged; for example group 6 with index 5
        // gives bit 35, which sets bit 3 of eventMaskMid.
        int bit = index;
        if(group == 4)
            bit += 15;
        if(group == 6)
            bit += 30;
        if(group == 8)
            bit += 45;
        if(bit < 32)
        {
            eventMaskLow |= 1 << bit;
            return;
        }
        if(bit < 64)
        {
            // Subtraction binds tighter than shift, so this is 1 << (bit - 32).
            eventMaskMid |= 1 << bit - 32;
            return;
        }
        eventMaskHigh |= 1 << bit - 64;
    }

    private static void resetState()
    {
        Actor.hidden = false;
        headerSprite = null;
        footerSprite = null;
        fontSprite = null;
        drawn = false;
        // The saved record is reloaded in mode 0 before sprites are released, so the slot ids it
        // records in loadedIds are protected from being freed.
        if(!isSaving)
        {
            loadSlot(0, saveBuffer);
        }
        releaseUnusedSprites();
        clearedFlags = null;
        shownFlags = null;
        menuState = 0;
        pendingCount2 = 0;
    }

    private static void releaseUnusedSprites()
    {
        // Only slots 30 to 109 are considered; slots outside that range are never freed here.
        for(int i = 30; i < 110; i++)
        {
            // A slot is dropped only if it is not flagged dirty, matches none of the five loaded
            // ids, and is currently non-null.
            if(!dirtyFlags[i] && loadedIds[0] != i && loadedIds[1] != i && loadedIds[2] != i && loadedIds[3] != i && loadedIds[4] != i && Actor.slots[i] != null)
            {
                Actor.slots[i] = null;
            }
        }

        // Asks the VM to reclaim the sprites whose references were just dropped.
        System.gc();
    }

    public static void initLayout()
    {
        layoutTable = new int[5][4];
        // Row 0 is copied from the sign-extended bytes gameVars[1504] to gameVars[1507].
        layoutTable[0][0] = gameVars[0x5e0];
        layoutTable[0][1] = gameVars[0x5e1];
        layoutTable[0][2] = gameVars[0x5e2];
        layoutTable[0][3] = gameVars[1507];
        // Rows 1 to 4 take one of two fixed sets of values, chosen by whether gameVars[0] is zero.
        if(gameVars[0] == 0)
        {
            layoutTable[1][0] = 15;
            layoutTable[1][1] = 0;
            layoutTable[1][2] = 1;
            layoutTable[1][3] = 8;
            layoutTable[2][0] = 2;
            layoutTable[2][1] = 9;
            layoutTable[2][2] = 2;
            layoutTable[2][3] = 9;
            layoutTable[3][0] = 3;
            layoutTable[3][1] = 8;
            layoutTable[3][2] = 3;
            layoutTable[3][3] = 8;
            layoutTable[4][0] = 4;
            layoutTable[4][1] = 8;
            layoutTable[4][2] = 4;
            layoutTable[4][3] = 8;
        } else
        {
            layoutTable[1][0] = 13;
            layoutTable[1][1] = 0;
            layoutTable[1][2] = 4;
            layoutTable[1][3] = 9;
            layoutTable[2][0] = 12;
            layoutTable[2][1] = 9;
            layoutTable[2][2] = 2;
            layoutTable[2][3] = 9;
            layoutTable[3][0] = 11;
            layoutTable[3][1] = 8;
            layoutTable[3][2] = 1;
            layoutTable[3][3] = 8;
            layoutTable[4][0] = 10;
            layoutTable[4][1] = 8;
            layoutTable[4][2] = 0;
            layoutTable[4][3] = 8;
        }
    }

    private static void loadSlot(int mode, byte[] data)
    {
        byte type = data[0];
        // A type byte of 0 selects the slot bases 36, 42, 48 and 54; any other value selects 60,
        // 65, 70 and 75.
        int slotA = type == 0 ? 36 : 60;
        slotA += data[2];
        // cellOffsetsA and cellOffsetsB hold a pair per data[4] value; for type 0 and data[4] of
        // 2, slotB is 42 plus cellOffsetsA[4] and slotC is 48 plus cellOffsetsA[5].
        int slotB = (type == 0 ? 42 : 65) + (type == 0 ? cellOffsetsA[data[4] << 1] : cellOffsetsB[data[4] << 1]);
        int slotC = (type == 0 ? 48 : 70) + (type == 0 ? cellOffsetsA[(data[4] << 1) + 1] : cellOffsetsB[(data[4] << 1) + 1]);
        int slotD = (type == 0 ? 54 : 75) + data[6];
        // The whole record is loaded into the actor before any slot is set.
        Actor.actor.load(data, 0);
        // Mode 0 sets slots A, B and C and then falls through to set D as well; mode 1 sets only B
        // and C, mode 2 only D, and any other mode sets none.
        switch(mode)
        {
        case 0:
            Actor.setSlot(slotA);
            // The chained assignment stores the byte in gameVars first, then copies the same value
            // into the actor.
            Actor.actor.values[2] = gameVars[2] = data[2];
            Actor.actor.values[3] = gameVars[3] = data[3];
            loadedIds[0] = slotA;
            Actor.setSlot(slotB);
            Actor.setSlot(slotC);
            Actor.actor.values[4] = gameVars[4] = data[4];
            Actor.actor.values[5] = gameVars[5] = data[5];
            loadedIds[1] = slotB;
            loadedIds[2] = slotC;
            // fall through

        case 2:
            Actor.setSlot(slotD);
            Actor.actor.values[6] = gameVars[6] = data[6];
            Actor.actor.values[7] = gameVars[7] = data[7];
            loadedIds[3] = slotD;
            break;

        case 1:
            Actor.setSlot(slotB);
            Actor.setSlot(slotC);
            Actor.actor.values[4] = gameVars[4] = data[4];
            Actor.actor.values[5] = gameVars[5] = data[5];
            loadedIds[1] = slotB;
            loadedIds[2] = slotC;
            break;
        }
        // Runs after the switch for every mode, including modes that set no slot.
        closeResourceStream();
    }

    private static int[] choices;

    private static void paintMenu(Graphics g)
    {
        // Rebuilt on every paint; only entries 2 and 3 are filled, because the row loop reads
        // choices[i + 2].
        choices = new int[5];
        choices[2] = gameVars[5];
        choices[3] = gameVars[7];
        drawn = true;
        // The header and title are redrawn only while dirty is set.
        if(dirty)
        {
            Graphics graphics = g;
            clearHeader(g, false);
            font.setStyle(0);
            font.drawText(graphics, readString(buffer, 22), 120 - 2, 10, 1);
        }

        if(menuState == 0 || dirty)
        {
            if(dirty)
                drawFramedRect(g, 4, 133 - 5, 232, 112 - 10, 0, 15661055);
        }
        drawFramedRect(g, 4, 93, 232, 30 - 4, 0, 12243688);
        font.setStyle(1);
        font.drawText(g, readRawString(textData, 0xa9), 4 + 3, 104 - 2, 20);
        if(menuState == 0)
        {
            // frameCounter2 / 6 % 2 switches between frames 7 and 8 every six frames.
            animation.draw(g, 7 + frameCounter2 / 6 % 2, 232, 115 + animation.getOffset(1) - 9, 0, 0, 0);
        }
        Graphics graphics = g;
        font.setStyle(1);
        // bobOffsets is indexed by frameCounter2 % 8, so it needs at least eight entries.
        int bob = bobOffsets[frameCounter2 % 8];
        int row = 0;
        String s[] = {
            readString(textData, 0xac), readString(textData, 131)
        };
        for(int i = 0; i < 2; i++)
        {
            // With menuState 0 the pointer bobs beside the title; otherwise its area lower down is
            // cleared and it is redrawn pointing another way.
            if(menuState == 0)
            {
                drawTriangle(graphics, 190 + 4, bob + 104, 3, 0, 7, 15766544);
            } else
            {
                graphics.setColor(15661055);
                graphics.fillRect(181 + 4, 134 + 4, 17, 9);
                drawTriangle(graphics, 190 + 4, bob + 136 + 4, 3, 2, 7, 15766544);
            }
            graphics.setColor(4486908);
            // menuState 1 highlights row 0 and menuState 2 highlights row 1; the two side arrows
            // move in opposite directions with bob.
            if(menuState > 0 && menuState - 1 == i)
            {
                graphics.fillRect(5 + 2, 153 + 2 + i * 24, 220 + 4, 20 + 2);
                drawTriangle(graphics, 168 + 4 - bob, 153 + 2 + i * 24 + 9 + 2, 9, 3, 4, 15766544);
                drawTriangle(graphics, 211 + 4 + bob, 153 + 2 + i * 24 + 9 + 2, 9, 1, 4, 15766544);
            }
            // Masking with 0xffffff keeps only the RGB part of the colour, dropping any alpha
            // byte.
            drawSwatch(graphics, 180, 155 + 4 + i * 24, 27, 10 + 4, colorTable[choices[i + 2]][1] & 0xffffff);
            font.drawText(graphics, s[i], 10 + 4, 153 + 2 + i * 24 + 9 + 2, 6);
        }

        Graphics graphics1 = g;
        drawFace();
        Actor.actor.draw(graphics1, currentPage, gameVars[0], 120 + 5, 204 + 6);
        drawSoftKeys(g, 0);
        drawSoftKeys(g, 1);
    }

    private static void paintBar(Graphics g, int x, int y, int w, int h, int color)
    {
        int fill = fillColor;
        int border = borderColor;
        int shadow = paletteColor4;
        // Styles 0, 1 and 2 replace the palette; any other value keeps fillColor, borderColor and
        // paletteColor4.
        switch(color)
        {
        case 0:
            fill = paletteColor10;
            border = paletteColor11;
            shadow = paletteColor9;
            break;

        case 1:
            fill = altFillColor;
            border = altBorderColor;
            shadow = altShadowColor;
            break;

        case 2:
            border = fill = 12243688;
            shadow = neutralShadowColor;
            break;
        }
        if(flags[8])
        {
            int phase;
            // frameCounter2 % 10 gives 0 to 9, and values above 4 are mirrored, giving
            // 0,1,2,3,4,5,4,3,2,1; for example a counter of 17 gives 7, which becomes 3.
            if((phase = frameCounter2 % 10) > 4)
                phase = 10 - phase;
            g.setColor(blendColor(fill, shadow, phase, 5));
        } else
        {
            g.setColor(fill);
        }
        // Only a width of 140 gets the extra frame; it starts a fifth in, at x + 28, and is 112
        // wide.
        if(w != 50 * 2 && w == 140)
        {
            drawGradientBox(g, x, y, w, h, 6787316, 10730740, true, -1, 3, true);
            drawFramedRect(g, x + w / 5, y, w * 4 / 5, h, -1, 2965845);
        } else
        {
            drawGradientBox(g, x, y, w, h, 6787316, 10730740, true, -1, 3, true);
        }
        if(flags[8])
        {
            int phase;
            if((phase = frameCounter2 % 10) > 4)
                phase = 10 - phase;
            g.setColor(blendColor(border, fill, phase, 5));
        } else
        {
            g.setColor(border);
        }
    }

    private static void paintPanel(Graphics g, int x, int y, int w, int h, boolean flag)
    {
        // The x and h arguments are not read; the panel is placed from y and w only.
        drawBorderedRect(0, 0, 62, y + 2, w - 4, 24, 3, false);
        drawBorderedRect(15661055, 15661055, 63, y + 3, w - 6, 22, 3, false);
        if(flag)
        {
            drawBorderedRect(0, 0, 62 + 4, y + 2, w - 12, 24, 3, false);
            drawBorderedRect(10600414, 10600414, 67, y + 3, w - 14, 22, 3, false);
            drawGradientBar(g, 66, y + 4, w - 12, 20, 14413307, 9942228, true, -1);
            // Restores the full-screen clip after the gradient is drawn.
            setClipRect(g, 0, 0, 240, 300);
        }
    }

    private static void paintCounter(Graphics g)
    {
        // lastTitle caches the last formatted time, so the time box is flagged for repaint only
        // when the text changes.
        if(lastTitle == null || !lastTitle.equals(formatTime()))
        {
            lastTitle = formatTime();
            flags[3] = true;
        }
        // While counters[0] is not a valid key, the shown score moves toward coins by 11 when the
        // gap is more than 11, else by 1; from 0 toward 25 it goes 11, 22, 23, 24, 25.
        if(!isValidKey(counters[0]))
        {
            if(bestScore < coins)
            {
                if(Math.abs(coins - bestScore) > 11)
                    bestScore += 11;
                else
                    bestScore++;
                dirty = true;
            } else
            if(bestScore > coins)
            {
                if(Math.abs(coins - bestScore) > 11)
                    bestScore -= 11;
                else
                    bestScore--;
                dirty = true;
            }
        }
        // A header redraw also sets flags[3], because clearing the header erases the time box.
        if(dirty)
        {
            clearHeader(g, true);
            font.setStyle(0);
            cursorPainter.draw(g, 0, 8, 5, 0, 0, 0);
            font.drawText(g, (new StringBuffer()).append("_").append(bestScore).append("_").toString(), 10 + 13, 10 + 2, 6);
            font.setStyle(1);
            flags[3] = true;
        }
        if(flags[3])
        {
            // Drawing is clipped to the time box; the flag is then cleared and the full 240 by 300
            // clip restored.
            setClipRect(g, 50 * 2 - 3, 1, 46, 24);
            drawFramedRect(g, 50 * 2 - 5, 1, 50, 24, 12243688, 2965845);
            font.setStyle(0);
            font.drawText(g, (new StringBuffer()).append("_").append(formatTime()).append("_").toString(), 50 * 2 + 20, 10 + 2, 3);
            flags[3] = false;
            setClipRect(g, 0, 0, 240, 300);
        }
    }

    private static void clearHeader(Graphics g, boolean flag)
    {
        paintFooter(g, 0, 300 - 27, 240, 300);
        paintHeaderBar(g, 0, 0, 240, 26);
    }

    private static void paintHeaderBar(Graphics g, int w, int x, int y, int z)
    {
        // Clears the top 26 rows to black and frames them, then restores the full clip; the four
        // parameters are not read.
        setClipRect(g, 0, 0, 240, 26);
        g.setColor(0);
        g.fillRect(0, 0, 240, 26);
        drawFramedRect(g, 2 + 1, 1, 240 - 6, 26 - 2, 12243688, 2965845);
        setClipRect(g, 0, 0, 240, 300);
    }

    private static void paintFooter(Graphics g, int w, int x, int y, int z)
    {
        setClipRect(g, w, x, y, z);
        g.setColor(2974361);
        // Fills the bottom 27 rows, from y 273 down to 300.
        g.fillRect(0, 300 - 27, 240, 27);
        setClipRect(g, 0, 0, 240, 300);
    }

    private static String lastTitle;
}

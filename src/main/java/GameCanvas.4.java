/*
 * Draws a four-slot menu (top, right, bottom, left around a centre) on an MIDP Canvas and carries
 * out a chosen action about 300 time units after it is requested. drawMenu first advances any
 * pending action: at level 0 it moves to another level, at level 1 or 2 it opens a list (a plain
 * item list or a list of four randomly drawn rows), and otherwise it commits the choice through
 * updateState and changeState(0). It then paints the selected slot's bar, each slot's label and
 * icon, and, while a list is open, a column of row bars and texts stacked upward from that slot.
 * counters[14] to [17] (slot, level, list mode, selected row), the drag fields and descOffset are
 * static state shared between frames. langStore, itemSubtable, optionIds, iconTable2, rowOffsets
 * and the sprites are indexed without null checks, so they must be filled before drawMenu runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all menu state in static fields, so every call reads and updates one shared set of values.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * One shared generator; each draw is masked with Integer.MAX_VALUE before a modulo so the
     * result is never negative.
     */
    private static Random random = new Random();

    public static int totalOffset = GameCanvas.baseOffset + GameCanvas.extraOffset;

    /**
     * Highlight indices passed to Sprite.setHighlight to pick between the two text styles.
     */
    private static final int FONT_GREY = 0, FONT_CAPS = 1;

    private static long frameTime = 0;

    /**
     * dataP, dataQ, altTipBytes and helpBytes start as null and are unpacked from resources 67,
     * 68, 64 and 65 the first time a generated list needs them; langStore supplies the fixed
     * string ids read by readString.
     */
    private static byte[] langStore, dataP, dataQ, altTipBytes, helpBytes;

    /**
     * flags[8] is set only around each row bar's paintBar call and is cleared again after it.
     */
    public static boolean[] flags;

    /**
     * Shared counters: [14] is the selected slot (0 to 3), [15] the menu level, [16] the list mode
     * (0 closed, 1 item list, 2 generated list) and [17] the selected row in mode 1; [41] to [43]
     * are set when the style index first reaches 30.
     */
    public static int[] counters;

    private static Sprite fontSprite;

    private static int[][] layoutTable;

    /**
     * Compared with the player's stats[12] on each frame to decide whether the drag marker may be
     * shown.
     */
    private static int lastSlot = -1;

    private static boolean isCurrentSlot = false;

    private static boolean[] enabledMenus = new boolean[5];

    private static Image backgroundImage = null;

    public static Actor[] actors;
    public static String[] labels;

    /**
     * optionIds[level][slot] holds the label string id of each slot; itemSubtable[slot + (level -
     * 1) * 4] holds a list's row string ids, where a first entry of -1 means the list is empty.
     */
    private static int[][] optionIds, itemSubtable;

    /**
     * Selected row of the generated list (mode 2); it starts at the last row when the list opens.
     */
    private static int lastIndex2;

    /**
     * Description text of the highlighted generated row, rebuilt only when descOffset changes.
     */
    public static String inputText;
    private static String inputText2;
    /**
     * rowOffsets holds the four drawn rows as offsets from 32 (0 to 168) and -1 for unused
     * entries; shuffleTypes holds the type byte of each of those rows in the same order.
     */
    private static int[] rowOffsets, shuffleTypes;
    /**
     * Icon frame ids indexed as [level][slot].
     */
    private static int[][] iconTable2;

    /**
     * Accumulates elapsedTicks while a drag marker exists and flips blinkPhase between 0 and 1
     * each time it passes 1000.
     */
    private static long blinkTimer;
    private static int blinkPhase;
    /**
     * Mark one entry: dragStartX is the level minus 1, dragStartY the slot and dragMode the row;
     * -1 means no mark.
     */
    private static int dragStartX, dragStartY, dragMode;

    private static long delayTimer;
    private static long accumTime;
    /**
     * pendingTick non-zero means an action waits for accumTime to reach 300; pendingCount is added
     * to the level when leaving level 0 and pendingEnd becomes the row passed to updateState on
     * commit.
     */
    private static int pendingTick, pendingCount, pendingEnd;
    private static boolean needsRedraw;
    private static short dialogResult;

    /**
     * Per-look records of 19 bytes start at offset 150: byte 0 of a record is the style index and
     * byte 6 marks that the style-30 notice was already given.
     */
    public static byte[] gameVars;
    private static long elapsedTicks;
    public static int frameCounter2;

    /**
     * Per-look blocks of 201 bytes; the bytes at offsets 32 to 200 give the type of each drawable
     * row.
     */
    public static byte[] actorData;
    private static Sprite font;
    public static Sprite cursorPainter;
    private static Sprite titlePanel;
    private static int bitFlags;

    private static boolean shuffled;

    /**
     * Row offset whose description is currently in inputText; -1 forces a new description the next
     * time a row is highlighted.
     */
    private static int descOffset = -1;

    /**
     * Advances the pending action, then paints bars, labels, icons and any open list; must run
     * once per frame, since timers add elapsedTicks on each call.
     */
    private static void drawMenu(Graphics g) {
        drawArrowButtons();

        // The action is only applied after at least 300 units of elapsedTicks have built up, so a
        // short delay separates the request from its effect.
        if (pendingTick != 0) {
            accumTime += elapsedTicks;

            if (accumTime >= 300L) {
                // At level 0 the action moves to level pendingCount + 1 and resets the selected
                // slot to the top one.
                if (counters[15] == 0) {
                    counters[15] += pendingCount + 1;
                    counters[14] = 0;
                    if (counters[15] == 2) {
                    }
                } else if (counters[15] == 1 && counters[16] == 0
                    && (counters[14] == 0 || counters[14] == 1)) {
                    // Opening the generated list clears descOffset so the first highlighted row
                    // gets a fresh description.
                    counters[16] = 2;
                    descOffset = -1;
                    // At level 1 the table index is just the slot, since (1 - 1) << 2 is 0; the
                    // selection starts on the last row.
                    lastIndex2 = itemSubtable[counters[14] + ((counters[15] - 1) << 2)].length - 1;

                    if (counters[14] == 0) {
                        int menuIndex = counters[14];
                        Actor leon = actors[indexOfUnit(Actor.player)];
                        int looks = leon.stats[12];
                        int searchStyle = counters[15] - 1 << 2;
                        int listSize = itemSubtable[counters[14] + searchStyle].length;
                        // Rows must be -1 before the draws below: a -1 entry compares with
                        // candidate as 31, which no candidate can equal, so empty entries never
                        // count as duplicates.
                        for (int i = 0; i < listSize; i++)
                            rowOffsets[i] = -1;
                        if (counters[14] == 0) {
                            int indexOffset = -1;
                            int range = -1;
                            // Only slot 0 sets a range; candidates then run from 32 to 200
                            // inclusive.
                            switch (menuIndex) {
                                case 0:
                                    indexOffset = 32;
                                    range = 169;
                                    break;
                                default:
                                    break;
                            }

                            // pick four distinct random rows, each with the row type wanted for its slot
                            byte type = -1;
                            int pick = 0;
                            int duplicate = 0;
                            // The update reads the type of the row just drawn, so the loop repeats
                            // until the row is of type 1 or 4 and unused; type starts at -1 to
                            // force the first draw.
                            for (; type != 1 && type != 4 || duplicate == 1; type = actorData[looks * 201 + pick]) {
                                int candidate;
                                // Redraws whenever the candidate is 32 + 167 = 199, which happens
                                // when the masked draw modulo 169 is 167, so that row is never
                                // chosen.
                                while ((candidate = (random.nextInt() & Integer.MAX_VALUE) % range + indexOffset) == indexOffset + (range - 2)) {
                                }
                                duplicate = 0;
                                for (int k = 0; k < listSize; k++) {
                                    if (candidate == rowOffsets[k] + 32) {
                                        duplicate = 1;
                                    }
                                }
                                pick = candidate;
                            }
                            rowOffsets[0] = pick - 32;

                            // duplicate is set to 1 so each following loop draws at least once
                            // even if the previous row's type already matches.
                            duplicate = 1;
                            for (; type != 2 || duplicate == 1; type = actorData[looks * 201 + pick]) {
                                int candidate;
                                while ((candidate = (random.nextInt() & Integer.MAX_VALUE) % range + indexOffset) == indexOffset + (range - 2)) {
                                }
                                duplicate = 0;
                                for (int k = 0; k < listSize; k++) {
                                    if (candidate == rowOffsets[k] + 32) {
                                        duplicate = 1;
                                    }
                                }
                                pick = candidate;
                            }
                            rowOffsets[1] = pick - 32;

                            duplicate = 1;
                            for (; type != 0 || duplicate == 1; type = actorData[looks * 201 + pick]) {
                                int candidate;
                                while ((candidate = (random.nextInt() & Integer.MAX_VALUE) % range + indexOffset) == indexOffset + (range - 2)) {
                                }
                                duplicate = 0;
                                for (int k = 0; k < listSize; k++) {
                                    if (candidate == rowOffsets[k] + 32) {
                                        duplicate = 1;
                                    }
                                }
                                pick = candidate;
                            }
                            rowOffsets[2] = pick - 32;

                            duplicate = 1;
                            // The fourth row again must be of type 1 or 4, like the first; the
                            // second is type 2 and the third type 0.
                            for (; duplicate == 1 || type != 4 && type != 1; type = actorData[looks * 201 + pick]) {
                                int candidate;
                                while ((candidate = (random.nextInt() & Integer.MAX_VALUE) % range + indexOffset) == indexOffset + (range - 2)) {
                                }
                                duplicate = 0;
                                for (int k = 0; k < listSize; k++) {
                                    if (candidate == rowOffsets[k] + 32) {
                                        duplicate = 1;
                                    }
                                }
                                pick = candidate;
                            }
                            rowOffsets[3] = pick - 32;

                            // Places the four rows in random order: rowOffsets[0] goes to a random
                            // slot, then each further row is redrawn until it hits a slot still
                            // holding -1, which works because drawn offsets are never negative.
                            if (!shuffled) {
                                int holder[] = new int[4];
                                for (int i = 0; i < 4; i++) {
                                    holder[i] = -1;
                                }
                                holder[(random.nextInt() & Integer.MAX_VALUE) % 4] = rowOffsets[0];
                                for (int i = 1; i < 4; ) {
                                    int r = (random.nextInt() & Integer.MAX_VALUE) % 4;
                                    if (holder[r] == -1) {
                                        holder[r] = rowOffsets[i];
                                        i++;
                                    }
                                }
                                for (int i = 0; i < 4; i++) {
                                    rowOffsets[i] = holder[i];
                                }
                            }
                            // The types are read after shuffling so shuffleTypes[i] always
                            // describes rowOffsets[i].
                            shuffleTypes[0] = actorData[looks * 201 + (rowOffsets[0] + 32)];
                            shuffleTypes[1] = actorData[looks * 201 + (rowOffsets[1] + 32)];
                            shuffleTypes[2] = actorData[looks * 201 + (rowOffsets[2] + 32)];
                            shuffleTypes[3] = actorData[looks * 201 + (rowOffsets[3] + 32)];
                        } else if (counters[14] == 1) {
                        } else if (counters[14] == 2) {
                        } else if (counters[14] == 3) {
                            rowOffsets[0] = -1;
                            rowOffsets[1] = -1;
                            rowOffsets[2] = -1;
                            rowOffsets[3] = -1;
                        }
                    }

                } else if (counters[15] == 2 && counters[16] == 0 && counters[14] == 0) {
                    // At level 2 on the top slot, opens item list 4 with the last row selected.
                    counters[16] = 1;
                    counters[17] = itemSubtable[counters[14] + ((counters[15] - 1) << 2)].length - 1;
                } else {
                    // Any other pending action commits: the chosen row goes to updateState and the
                    // menu returns to its closed state.
                    delayTimer = 0;
                    counters[17] = pendingEnd;

                    int menuTarget;

                    // Same table index as used for itemSubtable, for example slot 2 at level 3
                    // gives 2 + 8 = 10.
                    menuTarget = counters[14] + (counters[15] - 1 << 2);

                    Actor leon1;

                    leon1 = Actor.player;

                    // The style index is read before and after updateState so a change caused by
                    // this commit can be detected.
                    byte oldStyleIndex = gameVars[150 + leon1.stats[12] * 19];

                    // Mode 2 keeps its selection in lastIndex2 rather than counters[17], so the
                    // row passed depends on which list was open.
                    if (counters[16] != 2) {
                        updateState(menuTarget, counters[17]);
                    } else {
                        updateState(menuTarget, lastIndex2);
                    }

                    // Committing the marked entry clears the mark.
                    if (counters[15] - 1 == dragStartX
                        && counters[14] == dragStartY) {
                        dragStartX = -1;
                        dragStartY = -1;
                        dragMode = -1;
                    }
                    counters[14] = 0;
                    counters[15] = 0;
                    counters[16] = 0;
                    counters[17] = 0;

                    lastIndex2 = 0;

                    byte styleIndex = gameVars[150 + leon1.stats[12] * 19];
                    boolean styleSubFlag = (gameVars[150 + (leon1.stats[12] * 19 + 6)]) > 0;

                    // Fires once per look: only when the style index crosses from below 30 to 30
                    // or more and byte 6 is still 0, which is then set to 1.
                    if (styleIndex >= 30 && oldStyleIndex < 30
                        && styleSubFlag == false) {
                        counters[43] = 110;
                        counters[41] = -1;
                        counters[42] = 42;
                        gameVars[150 + (leon1.stats[12] * 19 + 6)] = (byte) 1;

                        dialogResult = 1;
                    }
                    // Called after every counter is reset, so the next state starts from the
                    // closed menu.
                    changeState(0);
                }
                // Returns to idle whichever branch ran, so each request is applied only once.
                pendingTick = 0;
                accumTime = 0;
                pendingCount = -1;
                pendingEnd = -1;
            }
        }

        titlePanel.setHighlight(0);

        // This choice is overridden by the FONT_GREY set before the labels are drawn.
        if (counters[16] > 0)
            font.setHighlight(FONT_CAPS);
        else
            font.setHighlight(FONT_GREY);

        // Bar of the selected slot: top (58,120), right (84,147), bottom (58,174) or left
        // (34,147).
        switch (counters[14]) {
            case 0:
                paintBar(g, 58, 120, 140, 22, 2);
                break;
            case 1:
                paintBar(g, 84, 147, 140, 22, 2);
                break;
            case 2:
                paintBar(g, 58, 174, 140, 22, 2);
                break;
            case 3:
                paintBar(g, 34, 147, 140, 22, 2);
                break;

        }

        Actor current = actors[indexOfUnit(Actor.player)];
        int styleI = current.stats[14];
        int currentLooks = current.stats[12];

        // The drag marker is only shown when the player's look equals lastSlot.
        if (lastSlot == currentLooks) {
            isCurrentSlot = true;
        } else {
            isCurrentSlot = false;
        }

        // blinkPhase toggles only while a mark exists and is left as it was otherwise.
        if (dragStartX != -1) {
            blinkTimer += elapsedTicks;
            if (blinkTimer > 1000) {
                blinkTimer = 0;
                if (blinkPhase == 1)
                    blinkPhase = 0;
                else
                    blinkPhase = 1;
            }
        }

        // Each label is drawn between underscores at its slot's position, with
        // optionIds[level][slot] as the default text.
        font.setHighlight(FONT_GREY);
        switch (counters[14]) {
            case 0:
                drawText(
                    g,
                    "_"
                        + readString(langStore, optionIds[counters[15]][0])
                        + "_",
                    font, 143, 131, 112, true, 3);
                break;
            case 1:
                // At level 2 the right slot shows inputText2 instead of a fixed string.
                if (counters[15] == 2) {
                    font.drawText(g, "_" + inputText2
                            + "_", 169, 158, 3);
                } else {
                    drawText(
                        g,
                        "_"
                            + readString(langStore, optionIds[counters[15]][1])
                            + "_",
                        font, 169, 158, 112, true, 3);
                }
                break;
            case 2:
                // At level 2 the bottom slot shows string 44 when unit flag (2, 2) of the player's
                // style is 1.
                if (counters[15] == 2 && getUnitFlag(styleI, 2,
                    2) == 1) {
                    font.drawText(g, "_" + readString(langStore, 44)
                        + "_", 143, 185, 3);
                } else {
                    drawText(
                        g,
                        "_"
                            + readString(langStore, optionIds[counters[15]][2])
                            + "_",
                        font, 143, 185, 112, true, 3);

                }
                break;
            case 3:
                // At level 2 the left slot shows string 42 when gameVars[86] equals the player's
                // look; at level 3 the label is hidden when unit flag (2, 5) is 1.
                if (counters[15] == 2 && gameVars[86] == currentLooks)
                {
                    font.drawText(g, "_" + readString(langStore, 42)
                        + "_", 119, 158, 3);
                } else {
                    if (counters[15] == 3 && getUnitFlag(styleI,
                        2, 5) == 1) {

                    } else {
                        drawText(
                            g,
                            "_"
                                + readString(langStore,
                                optionIds[counters[15]][3])
                                + "_",
                            font, 119, 158, 112, true, 3);
                    }
                }
                break;

        }
        // Any exception while drawing icons abandons the remaining icons for this frame, and
        // drawing goes on with the lists below.
        try {
            // The top icon is hidden only while the left slot's list is open.
            if (counters[16] == 0
                || ((counters[16] == 1 || counters[16] == 2) && counters[14] != 3)) {
                cursorPainter.drawFrame(g, iconTable2[counters[15]][0],
                    41, 134, 0, 0, 0);
                g.setColor(1870806);
                // The animated marker (frames 192 to 205, one per frameCounter2 step) overlays a
                // slot when it is marked at level 0, or marked at level dragStartX + 1 unless that
                // slot's list is open with a row marked, since the list then blinks the row
                // itself.
                if (((dragStartX == 0 && counters[15] == 0) || (dragStartY == 0
                    && counters[15] == (dragStartX + 1) && ((counters[14] != 0)
                    || ((counters[16] != 1) && (counters[16] != 2)) || dragMode == -1)))
                    && isCurrentSlot) {
                    cursorPainter.drawFrame(g, 192 + frameCounter2 % 14, 40, 128, 0, 0, 0);
                }
            }
            // The right icon is hidden while the left slot's list is open and, at level 2, when
            // inputText2 is empty.
            if (counters[14] != 3
                && !(counters[15] == 2 && "".equals(inputText2))) {
                cursorPainter.drawFrame(g, iconTable2[counters[15]][1],
                    65, 160, 0, 0, 0);
                if (((dragStartX == 1 && counters[15] == 0) || (dragStartY == 1
                    && counters[15] == (dragStartX + 1) && ((counters[14] != 1) || ((counters[16] != 1) && (counters[16] != 2)) || dragMode == -1)))
                    && isCurrentSlot) {
                    cursorPainter.drawFrame(g, 192 + frameCounter2 % 14, 65, 153, 0, 0, 0);
                }
            }
            // Level 2 has no bottom or left icon.
            if (counters[15] != 2) {
                cursorPainter.drawFrame(g, iconTable2[counters[15]][2],
                    42, 185, 0, 0, 0);
                if (((dragStartX == 2 && counters[15] == 0) || (dragStartY == 2
                    && counters[15] == (dragStartX + 1) && ((counters[14] != 2) || ((counters[16] != 1) && (counters[16] != 2)) || dragMode == -1)))
                    && isCurrentSlot) {
                    cursorPainter.drawFrame(g, 192 + frameCounter2 % 14, 40, 178, 0, 0, 0);
                }
                // The left icon is also skipped at level 3 when unit flag (2, 5) is 1, matching
                // the hidden label.
                if (!(counters[15] == 3
                        && getUnitFlag(styleI, 2, 5) == 1)) {
                    cursorPainter.drawFrame(g, iconTable2[counters[15]][3],
                        17, 160, 0, 0, 0);

                }
                if (((dragStartX == 3 && counters[15] == 0) || (dragStartY == 3
                    && counters[15] == (dragStartX + 1) && ((counters[14] != 3) || ((counters[16] != 1) && (counters[16] != 2)) || dragMode == -1)))
                    && isCurrentSlot) {
                    cursorPainter.drawFrame(g, 192 + frameCounter2 % 14, 19, 153, 0, 0, 0);
                }
            }
        } catch (Exception e) {
        }

        // depth is the itemSubtable index of the list that belongs to the selected slot and level.
        int slot = counters[15] - 1 << 2;
        int depth = counters[14] + slot;

        int x = -1, y = -1, w = -1, h = -1, cmin = -1, cmax = -1;

        //set default settings
        if ((counters[16] == 1 || counters[16] == 2)
            && (counters[15] == 1 || (counters[15] == 2 && counters[14] == 0) || (counters[15] == 3
            && counters[14] == 3
            && getUnitFlag(styleI, 2, 5) == 1))) {
            w = 100;
            h = 19;
            switch (counters[14]) {
                case 0:
                    x = 58;
                    y = 120;
                    break;
                case 1:
                    x = 84;
                    y = 147;
                    break;
                case 2:
                    x = 86;
                    y = 174;
                    break;
                case 3:
                    x = 90;
                    y = 147;
                    break;
            }
            // Index 11 is the left slot at level 3; its list must have length 1 when bit value 8
            // of bitFlags is set and length 0 otherwise, else it is replaced by {-1}.
            if ((counters[14] + slot) == 11) {
                int index = 0;
                if ((bitFlags & 8) != 0) {
                    index = 1;
                }
                // With the bit clear, the replacement {-1} has length 1, not 0, so it is replaced
                // again each frame and counters[17] stays -1, selecting nothing.
                if (itemSubtable[counters[14] + slot].length != index) {
                    itemSubtable[11] = new int[] { -1 };
                    counters[17] = index - 1;
                }
            }

            // set specific settings
            if (counters[16] == 1) {
                // cmin is the number of rows (0 for a list starting with -1) and cmax the selected
                // row; both stay -1 when no list geometry applies, so the loops below draw
                // nothing.
                if (itemSubtable[counters[14] + slot][0] == -1) {
                    cmin = 0;
                } else {
                    cmin = itemSubtable[counters[14] + slot].length;
                }
                cmax = counters[17];
            } else if (counters[16] == 2) {
                if (itemSubtable[counters[14] + slot][0] == -1) {
                    cmin = 0;
                } else {
                    cmin = itemSubtable[counters[14] + slot].length;
                }
                cmax = lastIndex2;
            }
        }
        // Row bars are drawn for item lists at levels 1 to 3 and for the generated list at level
        // 1.
        if ((counters[16] == 1 && (counters[15] == 1 || counters[15] == 2 || counters[15] == 3))
            || (counters[16] == 2 && counters[15] == 1)) {
            // Rows stack upward 21 pixels apart: for the top slot (y 120) row 0 sits at y 97 and
            // row 1 at y 76.
            for (int j = 0; j < cmin; j++) {
                // set highlight flag

                if (dragMode == j
                    && counters[15] - 1 == dragStartX
                    && counters[14] == dragStartY) {
                    flags[8] = true;
                } else {
                    flags[8] = false;
                }

                // The selected row uses bar style 1, the others style 0.
                if (j != cmax)
                    paintBar(g, x, y - 2 - (j + 1) * 21, w, h,
                        0);
                else
                    paintBar(g, x, y - 2 - (j + 1) * 21, w, h,
                        1);

                // Cleared so the mark does not carry into the next row or a later paintBar call.
                flags[8] = false;
            }
        }
        int tx = -1, ty = -1;
        // set x,y coords for text
        if ((counters[16] == 1 || counters[16] == 2)
            && (counters[15] == 1 || counters[15] == 2 || counters[15] == 3)) {
            switch (counters[14]) {
                case 0:
                    tx = 108;
                    ty = 129;
                    break;
                case 1:
                    tx = 134;
                    ty = 156;
                    break;
                case 2:
                    tx = 136;
                    ty = 183;
                    break;
                case 3:
                    tx = 140;
                    ty = 156;
                    break;
            }
        }
        // Item list rows: the selected row uses FONT_GREY and the others FONT_CAPS.
        if (counters[16] == 1
            && (counters[15] == 1 || counters[15] == 2 || counters[15] == 3)) {
            for (int j = 0; j < cmin; j++) {
                if (j != counters[17])
                    font.setHighlight(FONT_CAPS);
                else
                    font.setHighlight(FONT_GREY);
                // override highlight flag

                if (dragMode == j
                    && counters[15] - 1 == dragStartX
                    && counters[14] == dragStartY) {
                    // A marked row alternates styles on a 10-frame cycle: frames 5 to 9 use
                    // FONT_CAPS and frames 0 to 4 FONT_GREY.
                    if (frameCounter2 % 10 > 4)
                        font.setHighlight(FONT_CAPS);
                    else
                        font.setHighlight(FONT_GREY);
                }

                drawText(g, readString(langStore, itemSubtable[depth][j]),
                    font, tx, ty - 2 - (j + 1) * 21, w,
                    j == cmax, 3);
            }
        }
        // Generated list rows use the opposite styles to item lists: the selected row is
        // FONT_CAPS.
        if (counters[16] == 2 && counters[15] == 1)
            {
            String ledLabel = "";

            for (int j = 0; j < cmin; j++) {
                if (j == cmax)
                    font.setHighlight(FONT_CAPS);
                else
                    font.setHighlight(FONT_GREY);

                // depth here equals the slot, since level 1 adds no offset; slot 0 reads each
                // drawn row's name from dataP by its offset.
                switch (depth) {
                    case 0:
                        if (dataP == null) {
                            dataP = unpackResource(67, true);
                        }
                        ledLabel = readString(dataP, rowOffsets[j]);
                        break;
                    case 1:
                        // Rows past the third keep the label of the previous row, since ledLabel
                        // is carried over between rows.
                        switch (j) {
                            case 0:
                                ledLabel = readString(langStore, 38);
                                break;
                            case 1:
                                ledLabel = readString(langStore, 39);
                                break;
                            case 2:
                                ledLabel = readString(langStore, 40);
                                break;
                        }
                        break;
                    case 2:
                        ledLabel = readString(langStore, 6);
                        break;
                    case 3:
                        ledLabel =
                            readString(langStore, 47);
                        break;
                    default:
                        ledLabel = "Invalid Depth for Extended Text String Setup";
                }
                if (dragMode == j
                    && counters[15] - 1 == dragStartX
                    && counters[14] == dragStartY) {
                    if (frameCounter2 % 10 > 4)
                        font.setHighlight(FONT_CAPS);
                    else
                        font.setHighlight(FONT_GREY);
                }
                drawText(g, ledLabel, font, tx, ty
                    - 2 - (j + 1) * 21, w, j == cmax, 3);
                // Only the selected row gets a description, and only in the top slot's list.
                if (j == lastIndex2) //show description
                {
                    switch (depth) {
                        case 0:
                            // Type 0 rows take one of 20 strings from helpBytes at random; type 2
                            // rows take one from altTipBytes in the same way.
                            if (shuffleTypes[j] == 0)
                            {
                                if (helpBytes == null) {
                                    helpBytes = unpackResource(65, true);
                                }
                                // Picks an entry from 0..19 once each time this row becomes
                                // highlighted.
                                if (rowOffsets[j] != descOffset) {
                                    descOffset = rowOffsets[j];
                                    inputText = readString(helpBytes, (random.nextInt() & Integer.MAX_VALUE) % 20);
                                }

                            } else if (shuffleTypes[j] == 2) {
                                if (altTipBytes == null) {
                                    altTipBytes = unpackResource(64, true);
                                }
                                // Comparing with descOffset keeps the same random string while
                                // this row stays selected.
                                if (rowOffsets[j] != descOffset) {
                                    descOffset = rowOffsets[j];
                                    inputText = readString(altTipBytes, (random.nextInt() & Integer.MAX_VALUE) % 20);
                                }

                            } else {
                                if (dataQ == null) {
                                    dataQ = unpackResource(68, true);
                                }
                                // Other types read their description from dataQ by row offset; the
                                // discarded draw still advances the shared generator.
                                random.nextInt();
                                inputText = readString(dataQ, rowOffsets[j]);
                                descOffset = rowOffsets[j];

                            }
                            break;
                        default:
                            break;
                    }
                }

            }

        } else {
            // Cleared on every frame in which the generated list at level 1 is not shown.
            needsRedraw = false;
        }
    }

}

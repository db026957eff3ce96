/*
 * Draws parts of a MIDP Canvas game's on-screen display and updates the game state behind them,
 * all held in static fields. drawActorInfo shows the focused actor's name or rating bars at the
 * bottom of the screen. resetSlots prepares a round of stat panels, and drawSlots then animates
 * that round frame by frame: each panel slides in, the panels count their shown values to their
 * targets one slot at a time, and all slide out before the state changes. updateSelection raises
 * entry levels from scores, and updateActionButton reacts to the entry it picked. moveSelection,
 * updateTapState and drawMenuButtons handle the cursor, a key sequence and the menu row, and the
 * timers advance by elapsedTicks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Top edge, in pixels, of the band drawActorInfo clips to; the clip runs from here down to y
     * 300.
     */
    public static int barTopY = 26;

    private static int W = 240;

    public static int bar_Background_x = GameCanvas.W + GameCanvas.ms_Offset_X;

    public static int bar_Background_y = GameCanvas.H + GameCanvas.ms_Offset_X + GameCanvas.barTopY;

    /**
     * Number of stat slots; slot i pairs the shown value counters[i+18] with the target
     * VariableData[i+34], and every per-slot array is indexed 0 to cellSize-1.
     */
    private static int cellSize = 12;

    /**
     * Used as the vertical step between stacked slot panels, so each drawn panel sits 38 pixels
     * below the previous one, starting at y 75.
     */
    private static int arrow_size_x = 38;

    private static int arrow_size_y = 35;

    private static int bon_width = 140;

    /**
     * Resting value of slotY once a panel has slid in; since the panel's x is slotY - 70, a panel
     * travels from x 170 at slotY 240 to x 50.
     */
    private static int bon_height = 120;

    private static int barRowHeight = 11;

    /**
     * Milliseconds a counting slot must accumulate before its value moves; drawSlots divides the
     * accumulated time by this to get whole steps.
     */
    private static long timeTakenByThread = 40L;

    private static int speedChange = 1;

    /**
     * Milliseconds per slide step for panels moving in or out.
     */
    private static long diff = 12L;

    /**
     * Pixels moved per slide step; 40 ms of accumulated time gives 40 / 12 = 3 steps, or 6 pixels.
     */
    private static int averMode = 2;

    /**
     * How long a slot rests in state 3 after counting before it finishes and the turn passes on.
     */
    private static long pauseTime = 1200L;

    /**
     * Slide-time accumulator shared by all slots in states 0 and 5, reset to zero whenever it pays
     * out a move.
     */
    private static long frameTime = 0L;

    private static byte[] KidsBar;

    private static byte[] buf;

    private static byte[] extraStrings;

    public static byte[] pipe;

    private static byte[] BackgroundStringValues;

    private static byte[] actionItems;

    private static byte[] FoodStore;

    /**
     * Slot labels; entry k names slot k.
     */
    private static byte[] spriteStringValues;

    /**
     * Indexes 6 and 7 are set by drawActorInfo together with the position in counters[39] and
     * counters[40]; index 10 is set by updateActionButton.
     */
    public static boolean[] displayFlags;

    /**
     * Cursor record read by moveSelection: index 7 is the entry from 0 to 4, and indexes 5 and 2
     * are its coordinates, with index 2 the column of a three-wide selectionMap.
     */
    private static byte[] selection;

    /**
     * Shared indexed values: [18..29] are the shown slot values, [30] is the shown rating, [39]
     * and [40] hold the marker position, [0] is compared as a state code and [1] is passed to
     * changeState.
     */
    public static int[] counters;

    private static int[][] layoutTable;

    private static String[] StarCreation = null;

    public static int ms_Offset_X1 = 0;

    public static int ms_Offset_Y1 = 0;

    private static short[] boardLocation;

    public static Actor[] actors;

    public static String[] CallBoard;

    private static int[] barIcons;

    private static int slotCursor;

    /**
     * Per-slot marker: resetSlots treats 1 as rise and 2 as fall when the shown value already
     * matches the target; drawSlots sets 1 on the counting slot and clears every entry when the
     * round ends.
     */
    private static int[] pendingCounts;

    /**
     * Per-slot phase: -2 inactive, 0 sliding in, 1 waiting, 2 counting, 3 pausing, 4 finished, 5
     * sliding out.
     */
    private static int[] slotState;

    /**
     * Per-slot slide position; it sets the panel's x as slotY - 70.
     */
    private static int[] slotY;

    private static long[] slotTimers;

    /**
     * +1 when the shown value must rise to its target, -1 when it must fall, 0 for inactive slots.
     */
    private static int[] slotDirection;

    private static boolean showSplashScreen;

    private static boolean roundEnded;

    private static boolean exitRequested2;

    /**
     * Index of the slot holding the counting turn, or -1 before the first; activateNextSlot only
     * moves it forward.
     */
    private static int activeSlot;

    /**
     * Code for the sound and arrow: 0 for a rising counting slot, 1 for a falling one, 3 while
     * sliding in, 4 while sliding out, -1 otherwise; only 0 and 1 pick a track in drawSlots.
     */
    private static int pendingAction;

    private static int resultState;

    private static int[] screenShown;

    private static int resultFlag;

    private static int selectedIndex;

    private static int conflict;

    /**
     * Milliseconds the focused actor's info has been shown; drives the one-second alternation
     * between name and rating.
     */
    private static long al_difTime;

    private static boolean isActionItemsOnActor;

    /**
     * Entry number for each cell, indexed by column plus row times 3.
     */
    private static byte[] selectionMap;

    /**
     * Coordinates per entry: [e][0] goes to selection[5] and [e][1] to selection[2].
     */
    private static byte[][] selectionCoords;

    /**
     * Entry e can be selected only where this holds 1.
     */
    private static int[] boardCharacter;

    private static boolean showInfoRect;

    private static boolean al_temp_flag;

    private static boolean al_firstTime;

    private static boolean infoConsider;

    private static short streak;

    private static boolean pendingSound;

    private static boolean firstPress;

    /**
     * Indexed store: slot targets at 34 to 45, levels at 101 to 108, and from 150 a 19-byte record
     * per kid whose byte 0 is its rating and whose byte 15 holds flags.
     */
    public static byte[] VariableData;

    private static Graphics g;

    /**
     * Milliseconds since the previous frame, added to the timers here.
     */
    private static long elapsedTicks;

    public static int frameCounter2;

    private static boolean forceError;

    /**
     * One 201-byte record per kid; byte 0 of each holds the name index into pipe.
     */
    public static byte[] KidState;

    private static Sprite gameRenderer;

    public static Sprite mSprite1;

    private static Sprite frameRenderer;

    private static int coins;

    /**
     * Progress through the four-key sequence in updateTapState, 0 to 4.
     */
    private static int tapState;

    private static boolean pendingTap;

    /**
     * While set, drawActorInfo overwrites the focused kid's stored rating with 100.
     */
    private static boolean shuffled;

    public static int inputMode;

    private static boolean audioReady;

    private static int sparkleFrame;

    private static int changeArrowTimer;

    private static void drawActorInfo(Graphics g) {
        isActionItemsOnActor = false;
        // Drawing is limited to the band from barTopY down to y 300 across the full 240-pixel
        // width.
        setClip(g, 0, barTopY, 240, 300 - barTopY);
        gameRenderer.setMode(1);
        // With no focused actor outside state 11, the info state is cleared and the fallback label
        // from buf entry 79 is shown in the bottom frame.
        if (Actor.focusId < 0 && counters[0] != 11) {
            if (showInfoRect) {
                showInfoRect = false;
            }
            if (infoConsider) {
                infoConsider = false;
            }
            al_difTime = 0L;
            displayFlags[6] = false;
            displayFlags[7] = false;
            gameRenderer.setMode(0);
            drawFramedRect(g, 60, 276, 120, 21, 0, 2965845);
            gameRenderer.drawText(g, readRawString(buf, 79), 120, 285, 3);
        } else {
            infoConsider = true;
            Actor ms = null;
            int i;
            // findUnitById returns -1 when no actor has this id, which leaves ms null so nothing
            // more is drawn.
            if ((i = findUnitById(Actor.focusId)) > -1) {
                ms = GameCanvas.actors[i];
            }
            if (al_temp_flag || counters[0] == 11) {
                al_temp_flag = false;
            }

            if (ms != null) {
                // Actor name strings are unpacked on first need and kept for later frames.
                if (BackgroundStringValues == null) {
                    BackgroundStringValues = unpackResource(62, true);
                }

                // Kinds 1 and 2 show a name from attributes[0] with no frame, and kinds 5 and 8
                // show a framed name from attributes[10] or [9]. Kind 4, and any actor while
                // counters[0] is 11, takes the rating branch; other kinds draw nothing.
                if (ms.kind != 4 && counters[0] != 11) {
                    if (ms.kind != 2 && ms.kind != 1) {
                        if (ms.kind == 5 || ms.kind == 8) {
                            // World coordinates carry four fractional bits, so shifting by 4
                            // divides by 16: worldX 1600 with a zero offset lands at x 100.
                            int actor_screenPosX = (ms.worldX + GameCanvas.ms_Offset_X1) >> 4;
                            int actor_screenPosY = (ms.worldY + GameCanvas.ms_Offset_Y1) >> 4;
                            counters[39] = actor_screenPosX + ms.anchorX;
                            counters[40] = actor_screenPosY + ms.anchorY;
                            displayFlags[6] = true;
                            displayFlags[7] = false;
                            int textIndex;
                            if (ms.kind == 5) {
                                textIndex = ms.attributes[10];
                            } else {
                                textIndex = ms.attributes[9];
                            }
                            String ms_name = readString(BackgroundStringValues, textIndex);
                            gameRenderer.setMode(0);
                            drawFramedRect(g, 60, 276, 120, 21, 0, 2965845);
                            gameRenderer.drawText(g, ms_name, 120, 286, 3);
                            al_difTime = 0L;
                            al_temp_flag = false;
                        }
                    } else {
                        int actor_screenPosX = (ms.worldX + GameCanvas.ms_Offset_X1) >> 4;
                        int actor_screenPosY = (ms.worldY + GameCanvas.ms_Offset_Y1) >> 4;
                        int textIndex = ms.attributes[0];
                        String ms_name = readString(BackgroundStringValues, textIndex);
                        gameRenderer.drawText(g, ms_name, 120, 292, 1);
                        counters[39] = actor_screenPosX + ms.anchorX;
                        counters[40] = actor_screenPosY + ms.anchorY;
                        displayFlags[6] = true;
                        displayFlags[7] = false;
                        al_difTime = 0L;
                        al_temp_flag = false;
                    }
                } else {
                    // Forces the stored rating to 100; the shown value then climbs toward it
                    // below.
                    if (shuffled) {
                        VariableData[150 + ms.attributes[12] * 19] = 100;
                    }

                    int actor_screenPosX = (ms.worldX + GameCanvas.ms_Offset_X1) >> 4;
                    int actor_screenPosY = (ms.worldY + GameCanvas.ms_Offset_Y1) >> 4;
                    // Stored as a signed byte; map back to 0..255
                    if ((i = KidState[ms.attributes[12] * 201]) < 0) {
                        i += 256;
                    }
                    String ms_name = readString(pipe, i);

                    // Step the displayed rating towards the stored one
                    if (counters[30] > VariableData[150 + ms.attributes[12] * 19]) {
                        // The shown rating moves one unit on even frames only, so a gap of 10
                        // takes 20 frames. It is frozen while Actor.roma is 5, and it cannot rise
                        // in states 2 and 11.
                        if (Actor.roma != 5 && frameCounter2 % 2 == 0) {
                            --counters[30];
                            sparkleFrame = 0;
                        }
                    } else if (counters[30] < VariableData[150 + ms.attributes[12] * 19]) {
                        if (Actor.roma != 5 && counters[0] != 2 && counters[0] != 11) {
                            if (frameCounter2 % 2 == 0) {
                                ++counters[30];
                                ++sparkleFrame;
                            }
                            // Bit 0 of byte 15 in this kid's 19-byte record enables the sparkle,
                            // which cycles nine frames from 312, 64 pixels above the actor.
                            if ((VariableData[150 + ms.attributes[12] * 19 + 15] & 1) == 1) {
                                mSprite1.drawFrame(g, 312 + sparkleFrame % 9, actor_screenPosX,
                                        actor_screenPosY - 64, 0, 0, 0);
                            }
                            isActionItemsOnActor = true;
                        }
                    } else {
                        sparkleFrame = 0;
                    }

                    // al_difTime equals elapsedTicks only on the first frame after it was zeroed,
                    // which marks a new display.
                    al_difTime += elapsedTicks;
                    gameRenderer.setMode(0);
                    if (al_difTime == elapsedTicks && ms_name.length() != 0) {
                        al_temp_flag = true;
                        al_firstTime = true;
                    } else {
                        al_temp_flag = true;
                        if (al_difTime >= 2000L + elapsedTicks && al_difTime < 4000L + elapsedTicks && al_firstTime) {
                            al_temp_flag = true;
                            al_firstTime = false;
                        }
                    }

                    // Both branches above leave al_temp_flag set, so the panel is drawn whenever
                    // counters[0] is none of 11, 12, 13, 14, 22 or 26.
                    if (al_temp_flag) {
                        if (counters[0] != 22
                                && counters[0] != 26
                                && counters[0] != 13
                                && counters[0] != 12
                                && counters[0] != 14) {
                            if (counters[0] != 11) {
                                // Alternate each second between the name and the rating bars
                                if (al_difTime / 1000L % 2L == 1L) {
                                    // At al_difTime 1500 the quotient 1 is odd, so the name shows;
                                    // at 2300 the quotient 2 is even and the bars return, as they
                                    // do on the first frame.
                                    drawFramedRect(g, 60, 276, 120, 21, 0, 2965845);
                                    gameRenderer.drawText(g, ms_name, 120, 285, 3);
                                } else {
                                    drawFramedRect(g, 60, 276, 120, 21, 0, 2965845);
                                    drawRatingBars(g, 85, 291, counters[30], ms.attributes[12]);
                                }
                            }
                            al_temp_flag = true;
                        }
                    }

                    displayFlags[6] = true;
                    // The marker sits 60 pixels above the actor, and flag 7 follows whether the
                    // actor's mode is 1.
                    counters[39] = actor_screenPosX;
                    counters[40] = actor_screenPosY - 60;
                    if (ms.mode == 1) {
                        displayFlags[7] = true;
                    } else {
                        displayFlags[7] = false;
                    }
                }
                showInfoRect = true;
            }
        }
    }

    /**
     * Resolves the cursor to an entry from 0 to 4. If that entry is unavailable, the cursor steps
     * by i, wrapping between 4 and 0, until boardCharacter shows 1; for i = 1, unavailable entry 4
     * wraps to 0. At most six steps are tried, so with no available entry the cursor ends where
     * the sixth step leaves it. The chosen entry's coordinates are then written back to
     * selection[5] and selection[2].
     */
    private static void moveSelection(int i) {
        if (selection[2] < 0) {
            selection[2] = 0;
        }

        // selectionMap holds three entries per row, so row 1, column 2 reads index 5.
        selection[7] = selectionMap[selection[2] + selection[5] * 3];
        if (selection[7] < 0) {
            selection[7] = 4;
        } else {
            if (selection[7] > 4) {
                selection[7] = 0;
            }
        }
        // Skip entries that are not available, wrapping around
        int ms_tempCounter = 0;
        while (boardCharacter[selection[7]] != 1 && ms_tempCounter < 6) {
            ms_tempCounter++;
            selection[7] += i;
            if (selection[7] < 0) {
                selection[7] = 4;
            } else {
                if (selection[7] > 4) {
                    selection[7] = 0;
                }
            }
        }
        selection[5] = selectionCoords[selection[7]][0];
        selection[2] = selectionCoords[selection[7]][1];
    }

    // A four-key sequence arms a one-shot toggle for the next key
    private static void updateTapState() {

        // The keys must arrive as bit 0x80, then 2, then 0x200, then 8. A wrong key among 2, 0x200
        // or 8 drops back to 0, while 0x80 always restarts at step 1. The tests run in this order,
        // so when several bits are set only the first match counts.
        if ((0x80 & inputMode) > 0) {
            tapState = 1;
        } else {
            if ((2 & inputMode) > 0) {
                if (tapState == 1) {
                    tapState = 2;
                } else {
                    tapState = 0;
                }
            } else {
                if ((0x200 & inputMode) > 0) {
                    if (tapState == 2) {
                        tapState = 3;
                    } else {
                        tapState = 0;
                    }
                } else {
                    if ((8 & inputMode) > 0) {
                        if (tapState == 3) {
                            tapState = 4;
                            pendingTap = true;
                        } else {
                            tapState = 0;
                        }
                    } else if ((0x20 & inputMode) > 0) {
                        if (pendingTap) {
                            shuffled = !shuffled;
                            pendingTap = false;
                        }
                    } else {
                        if ((0x400 & inputMode) > 0) {
                            if (pendingTap) {
                                coins += 1000;
                                pendingTap = false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a new round: clears the exit and end flags and sets activeSlot to -1 so
     * activateNextSlot scans from slot 0, then classifies each slot.
     */
    private static void resetSlots() {
        exitRequested2 = false;
        roundEnded = false;
        activeSlot = -1;
        streak = 0;
        firstPress = true;

        for (int i = 0; i < cellSize; i++) {
            // A slot whose shown value differs from its target slides in and counts toward it;
            // shown 40 and target 55 gives direction +1.
            if (VariableData[i + 34] != counters[i + 18]) {
                slotState[i] = 0; // move up
                if (counters[i + 18] > VariableData[i + 34]) {
                    slotDirection[i] = -1;
                } else {
                    if (counters[i + 18] < VariableData[i + 34]) {
                        slotDirection[i] = 1;
                    }
                }
            } else {
                // Equal values still animate when pendingCounts asks for it; otherwise the slot
                // sits out the round.
                if (pendingCounts[i] == 1) {
                    slotState[i] = 0; // move up
                    slotDirection[i] = 1;
                } else {
                    if (pendingCounts[i] == 2) {
                        slotState[i] = 0; // move up
                        slotDirection[i] = -1;
                    } else {
                        slotState[i] = -2; // inactive
                        slotDirection[i] = 0;
                    }
                }
            }
            // Every slot starts at 240, which is also the position drawSlots requires before it
            // ends the round.
            slotY[i] = 240;
            slotTimers[i] = 0L;
        }
    }

    /**
     * Gives the counting turn to the first later slot that is waiting in state 1; when there is
     * none, activeSlot stays as it was and nothing counts until a later call finds one.
     */
    private static void activateNextSlot() {
        if (activeSlot + 1 < cellSize) {
            for (int i = activeSlot + 1; i < cellSize; i++) {
                if (slotState[i] == 1) {
                    slotState[i] = 2;
                    activeSlot = i;
                    return;
                }
            }
        }
    }

    /**
     * Runs one frame of the round begun by resetSlots and draws each active panel. Slots slide in
     * from 240 to 120 and wait. They then count in turn, pause and finish, and once all have
     * finished they slide out together. When every slot is back at 240, the round ends with
     * changeState(counters[1]).
     */
    private static void drawSlots(Graphics g) {
        int amount = 0;
        int direction_arrow = -1, startY = 75;
        int range = bon_height;
        long moveSpeed = diff;
        long frameSpeed = timeTakenByThread;
        long pauseSpeed = pauseTime;

        approachTarget();

        // An exit request skips the animation: every slot still sliding in, waiting or counting
        // jumps to its target value, parks at 120 and enters the pause.
        if (exitRequested2) {
            exitRequested2 = false;
            for (int i = 0; i < cellSize; i++) {
                if (slotState[i] >= 0 && slotState[i] < 3) {
                    slotState[i] = 3; // down
                    slotY[i] = range;
                    slotTimers[i] = 0L;
                    counters[i + 18] = VariableData[i + 34];
                }
            }
        }

        // Phases advance and panels are drawn only outside state 31 unless forceError is set; the
        // checks after the loop run either way.
        if (counters[0] != 31 || forceError) {

            for (int k = 0; k < cellSize; k++) {
                if (slotState[k] > -2) {
                    switch (slotState[k]) {
                        case 0:
                            pendingAction = 3;
                            frameTime += elapsedTicks;
                            // frameTime is shared, so each slot in state 0 or 5 adds elapsedTicks
                            // to it again before testing it.
                            if (frameTime > moveSpeed) {
                                slotY[k] = (int) (slotY[k] - averMode * (frameTime / moveSpeed));
                                frameTime = 0L;
                            }
                            // Passing the resting position snaps the panel to it, and the slot
                            // waits in state 1.
                            if (slotY[k] < range) {
                                slotY[k] = range;
                                slotState[k] = 1;
                                frameTime = 0L;
                            }
                            break;
                        case 2:
                            if (pendingCounts[k] == 1) {
                                if (firstPress) {
                                    pendingSound = true;
                                    firstPress = false;
                                }
                                streak++;
                            }
                            slotTimers[k] += elapsedTicks;
                            // Once the timer passes 40, amount takes the whole steps elapsed: 45
                            // gives 45 / 40 x 1 = 1. The slot drops to state 3 here and is put
                            // back to state 2 below while its value still differs from the target,
                            // so it only truly pauses once the target is reached.
                            if (slotTimers[k] > frameSpeed) {
                                amount = (int) (amount + slotTimers[k] / frameSpeed * speedChange);
                                slotTimers[k] = 0L;
                                slotState[k] = 3;
                            }
                            break;
                        case 3:
                            pendingAction = -1;
                            slotTimers[k] += elapsedTicks;
                            // After the pause the slot finishes and the next waiting slot gets the
                            // turn.
                            if (slotTimers[k] > pauseSpeed) {
                                slotState[k] = 4;
                                activateNextSlot();
                                streak = 0;
                                firstPress = true;
                            }
                            break;
                        case 4:
                            streak = 0;
                            break;
                        case 5:
                            streak = 0;
                            pendingAction = 4;
                            frameTime += elapsedTicks;
                            if (frameTime > moveSpeed) {
                                // Sliding out moves right with no stop; the round ends once every
                                // slot is at 240 or beyond.
                                slotY[k] += (int) (averMode * (frameTime / moveSpeed));
                                frameTime = 0L;
                            }
                            break;
                        default:
                            break;
                    }

                    // A falling slot maps to 1 and a rising one to 0; the last active slot in the
                    // loop sets the value.
                    if (slotDirection[k] == -1) {
                        direction_arrow = 1;
                    } else if (slotDirection[k] == 1) {
                        direction_arrow = 0;
                    }

                    // Only the slot holding the turn counts, and an overshoot is clamped: shown
                    // 48, target 50, direction +1 and amount 3 gives 51, which is set back to 50.
                    if (slotState[k] != 0 && VariableData[k + 34] != counters[k + 18]) {
                        if (activeSlot == k) {
                            pendingCounts[k] = 1;
                            counters[k + 18] += amount * slotDirection[k];
                            if ((counters[k + 18] > VariableData[k + 34] && slotDirection[k] == 1)
                                    || (counters[k + 18] < VariableData[k + 34] && slotDirection[k] == -1)) {
                                counters[k + 18] = VariableData[k + 34];
                            }
                            slotState[k] = 2;
                        }
                    }

                    int tempValue;
                    // Arrows show only from state 2 on; panels that are sliding in or waiting use
                    // 0.
                    if (slotState[k] >= 2) {
                        tempValue = slotDirection[k];
                    } else {
                        tempValue = 0; //normal
                    }

                    // slotY drives the horizontal slide: 240 puts the panel text at x 170 and 120
                    // puts it at x 50.
                    int startX = slotY[k] - 70;
                    int y = startY;
                    int value;
                    // While an arrow shows and the shown value is already at or past the target in
                    // its direction, the target is displayed instead.
                    if ((value = counters[k + 18]) <= VariableData[k + 34] && tempValue == -1) {
                        value = VariableData[k + 34];
                    }
                    if (value >= VariableData[k + 34] && tempValue == 1) {
                        value = VariableData[k + 34];
                    }
                    // This bar is shown inverted
                    if (k == 2) {
                        value = 100 - value;
                        tempValue *= -1;
                    }

                    drawPanelSimple(g, startX - 10, y, bon_width + 17, arrow_size_y, 8);
                    y++;
                    gameRenderer.setMode(1);
                    gameRenderer.drawText(g, readString(spriteStringValues, k + 0), startX, y + 3, 4);
                    gameRenderer.drawText(g, Integer.toString(value), startX + bon_width - 44, y + 3, 8);

                    // The bar has five blocks of 18 pixels plus a 1-pixel gap, one block per 20
                    // units. For 47 there are two full blocks and a remainder of 7 x 5 = 35
                    // percent of a block, drawn 35 x 18 / 100 = 6 pixels wide at startX + 38.
                    int fullBlocks = value / 20;
                    int remainder = value % 20 * 5;
                    int i99 = remainder * 18 / 100;
                    frameRenderer.drawFrame(g, 0, startX - 1, y + 2 * barRowHeight - 5 + 1, 0, 0, 0);
                    mSprite1.drawFrame(g, barIcons[k], startX - 1 + 130, y + 2 * barRowHeight - 5 + 1, 0, 0, 0);

                    g.setColor(16757760);
                    for (int block = 0; block < fullBlocks; block++) {
                        g.fillRoundRect(startX + block * 18 + block, y + 12 + 1 + 6, 18, 6, 3, 3);
                    }
                    if (remainder > 0) {
                        g.setColor(16744512);
                        g.fillRoundRect(startX + fullBlocks * 18 + fullBlocks, y + 12 + 1 + 6, i99, 6, 3, 3);
                    }

                    g.setColor(16777215);
                    for (int block = 0; block < fullBlocks; block++) {
                        g.fillRect(startX + block * 18 + block + 2, y + 13 + 1 + 6, 9, 2);
                    }
                    // The partial block gets a highlight only above 20 percent: at 35 percent it
                    // is 35 x 10 / 100 - 2 = 1 pixel wide.
                    if (remainder > 20) {
                        g.fillRect(startX + fullBlocks * 18 + fullBlocks + 2, y + 13 + 1 + 6, remainder * 10 / 100 - 2, 2);
                    }

                    // The thin tick bar shows the units digit at 8 pixels each: 47 gives 7 x 2 =
                    // 14 and a width of 56, while a units digit of 9 gives 72, cut to 69.
                    int i97 = value % 10 << 1;
                    int tickWidth = i97 << 2;
                    if (i97 > 17) {
                        tickWidth -= 3;
                    }
                    g.setColor(40960);
                    g.fillRect(startX, y + 2 * barRowHeight + 10 + 3 - 11 + 2 + 1, tickWidth, 3);
                    g.setColor(65280);
                    g.fillRect(startX, y + 2 * barRowHeight + 10 + 3 - 11 + 2 + 1, tickWidth, 2);

                    // Slots 0, 1, 3, 8 and 11 swap the two arrow colours, so the same direction is
                    // drawn in the other colour for them; the arrow bobs by up to 2 pixels with
                    // frameCounter2.
                    if (tempValue == 1) {
                        if (k != 0 && k != 1 && k != 3 && k != 8 && k != 11) {
                            drawArrow(g, startX + 110, y + 17 - frameCounter2 % 3 + 4, 7, 65280, 0);
                        } else {
                            drawArrow(g, startX + 110, y + 17 - frameCounter2 % 3 + 4, 7, 10485760, 0);
                        }
                    } else if (tempValue == -1) {
                        if (k != 0 && k != 1 && k != 3 && k != 8 && k != 11) {
                            drawArrow(g, startX + 110, y + 14 + frameCounter2 % 3 + 4, 7, 10485760, 2);
                        } else {
                            drawArrow(g, startX + 110, y + 14 + frameCounter2 % 3 + 4, 7, 65280, 2);
                        }
                    }
                    // Only active slots take vertical space, so inactive slots leave no gap in the
                    // stack.
                    startY += arrow_size_x;

                    if (k < 4) {
                        screenShown[k] = 1;
                    }

                    // A counting slot publishes its direction so the queued sound matches it: 0
                    // plays track 6 and 1 plays track 5.
                    if (slotState[k] == 2) {
                        pendingAction = direction_arrow;
                    }

                    if (pendingSound && audioReady) {
                        pendingSound = false;
                        switch (pendingAction) {
                            case 0:
                                playTrack(6);
                                changeArrowTimer = 0;
                                break;

                            case 1:
                                playTrack(5);
                                changeArrowTimer = 0;
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

        }

        // When every active slot has arrived and is waiting, the first one gets the turn.
        boolean startNext = true;
        for (int i = 0; i < cellSize; i++) {
            if (slotState[i] > -2 && slotState[i] != 1) {
                startNext = false;
            }
        }
        if (startNext) {
            activateNextSlot();
        }

        // A slot counts as resolved only at 240 or beyond and not sliding in; inactive slots
        // already sit at 240 from resetSlots.
        boolean queueComplete = true, scoresResolved = true;
        for (int i = 0; i < cellSize; i++) {
            if (slotState[i] > -2 && slotState[i] != 4) {
                queueComplete = false;
            }
            if (slotY[i] < 240 || slotState[i] == 0) {
                scoresResolved = false;
            }
        }
        // Once all active slots have finished, they start sliding out together.
        if (queueComplete) {
            for (int i = 0; i < cellSize; i++) {
                if (slotState[i] == 4) {
                    slotState[i] = 5;
                }
            }
        }
        // Closing the round clears the cursor and the per-slot markers, then moves to the state
        // held in counters[1].
        if (scoresResolved) {
            slotCursor = 0;
            for (int i = 0; i < cellSize; i++) {
                pendingCounts[i] = 0;
            }
            pendingAction = -1;
            resultState = 1;
            resultFlag = 1;
            showSplashScreen = true;
            changeState(counters[1]);
        }
    }

    /**
     * Raises the level of at most one of eight entries per call. Entry i keeps its level in
     * VariableData[101 + i] and its score, read unsigned, in VariableData[38 + i]; thresholds 25,
     * 50, 75, 100 and 254 give levels 1 to 5. The entry jumps to the highest level its score
     * reaches, provided that level is above its current one: score 120 at level 1 jumps to 4,
     * while score 120 at level 4 stays. The first raised entry is stored as i + 4; a later
     * qualifying entry only sets conflict and waits for another call.
     */
    private static void updateSelection() {
        selectedIndex = -1;
        for (int i = 0; i < 8; i++) {
            int curstar = (int) VariableData[101 + i];
            int curScore = VariableData[i + 34 + 4] & 0xFF;
            if (curScore >= 254 && curstar < 5) {
                if (selectedIndex != -1) {
                    conflict = 1;
                } else {
                    VariableData[101 + i] = 5;
                    selectedIndex = i + 4;
                }
            } else if (curScore >= 100 && curstar < 4) {
                if (selectedIndex != -1) {
                    conflict = 1;
                } else {
                    VariableData[101 + i] = 4;
                    selectedIndex = i + 4;
                }
            } else if (curScore >= 75 && curstar < 3) {
                if (selectedIndex != -1) {
                    conflict = 1;
                } else {
                    VariableData[101 + i] = 3;
                    selectedIndex = i + 4;
                }
            } else if (curScore >= 50 && curstar < 2) {
                if (selectedIndex != -1) {
                    conflict = 1;
                } else {

                    VariableData[101 + i] = 2;
                    selectedIndex = i + 4;
                }
            } else if (curScore >= 25 && curstar < 1) {
                if (selectedIndex != -1) {
                    conflict = 1;
                } else {
                    VariableData[101 + i] = 1;
                    selectedIndex = i + 4;
                }
            }
        }
    }

    /**
     * Acts only while counters[41] is between 38 and 45. Flag 10 is cleared for selectedIndex 8 or
     * 11, which are entries 4 and 7 of updateSelection, and set otherwise; when value is true,
     * counters[42] is set to 47 or 42 to match.
     */
    private static void updateActionButton(boolean value) {
        if (counters[41] >= 38 && counters[41] <= 45) {
            if (selectedIndex != 8 && selectedIndex != 11) {
                displayFlags[10] = true;
                if (value) {
                    counters[42] = 42;
                }
            } else {
                displayFlags[10] = false;
                if (value) {
                    counters[42] = 47;
                }
            }
        }
    }

    /**
     * Draws through the static field g. When hl is set, the rect grows by one pixel on every side
     * and is filled in lineColor; otherwise fillColor is used. Each pass i adds a band i pixels
     * wider on each side and i pixels shorter at top and bottom, giving stepped corners; with bw 3
     * the widest band reaches 2 pixels out.
     */
    private static void drawBorderedRect(int fillColor, int lineColor, int x, int y, int w, int h, int bw, boolean hl) {
        int i;
        g.setColor(fillColor);
        if (hl) //background
        {
            g.setColor(lineColor);
            x--;
            y--;
            w += 2;
            h += 2;
        }

        for (i = 0; i < bw; i++) {
            g.fillRect(x, y, w, h);
            g.fillRect(x - i, y + i, w + (i << 1), h - (i << 1));
        }
    }

    /**
     * Draws four 56-pixel buttons in a row at y 140, then redraws the one picked by counters[3]
     * with hl set. Values 4 and 11 pick the first button, 5 and 8 the second, 6 and 9 the third,
     * and 7 and 10 the fourth; any other value highlights none.
     */
    private static void drawMenuButtons(Graphics g) {

        drawBorderedRect(15661055, 11323104, 2, 140, 56, 22, 3, false);
        drawBorderedRect(15661055, 11323104, 62, 140, 56, 22, 3, false);
        drawBorderedRect(15661055, 11323104, 122, 140, 56, 22, 3, false);
        drawBorderedRect(15661055, 11323104, 182, 140, 56, 22, 3, false);

        switch (counters[3]) {
            case 4:
            case 11:
                drawBorderedRect(15661055, 11323104, 3, 141, 54, 22, 3, true);
                break;
            case 5:
            case 8:
                drawBorderedRect(15661055, 11323104, 63, 141, 54, 22, 3, true);
                break;
            case 6:
            case 9:
                drawBorderedRect(15661055, 11323104, 123, 141, 54, 22, 3, true);
                break;
            case 7:
            case 10:
                drawBorderedRect(15661055, 11323104, 183, 141, 54, 22, 3, true);
                break;
            default:
                break;
        }
        String[] labels = new String[5];

        labels[0] = readRawString(KidsBar, 170);
        labels[1] = readRawString(KidsBar, 171);
        labels[2] = readRawString(KidsBar, 172);
        labels[3] = readRawString(KidsBar, 131);
        labels[4] = readRawString(KidsBar, 132);

        gameRenderer.setMode(1);

        // Labels 0 to 3 are centred 60 pixels apart, at x 30, 90, 150 and 210.
        for (int i = 0; i < 4; i++) {
            gameRenderer.drawText(g, labels[i], 30 + i * 60, 140 + 6, Graphics.HCENTER | Graphics.VCENTER);
        }
        // This black band is drawn last, so it covers rows 155 to 178 across the screen, including
        // the lower part of the buttons.
        g.setColor(0);
        g.fillRect(0, 155, 240, 24);
    }

}

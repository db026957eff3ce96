/*
 * Runs a city-selection map screen on a J2ME Canvas and hands selected commands on to the rest of
 * the game, keeping all state in static fields. handleState is called with a phase number: 8 loads
 * resources one step per call, chosen by phase; 0 places the cursor from saved values; 1 turns the
 * key mask into cursor moves, a sub-list opening, a travel event or an exit; 2 repaints; 3 drops
 * the resources again. Phases 0 to 2 use stateBytes, sprites and images, which case 8 allocates
 * and case 3 sets to null, so case 8 has to run again before the screen is reused. setEvent
 * records a pending event, applyPendingCommand turns counters into a command and switches to state
 * 10, and clearWorldData drops the world references and empties the actor slot tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int barRight      = screenWidth + slotHeight;
    public static int barBottom     = screenHeight + slotHeight + bannerHeight;
    private static int lineLimit = 11;
    private static int pendingState = 0;
    private static long frameTime = 0L;
    private static byte[] textData;
    private static byte[] buffer;
    private static byte[] actorTextData;
    private static byte[] attrBytes;
    private static byte[] dataP;
    private static byte[] dataQ;
    private static byte[] altTipBytes;
    private static byte[] helpBytes;
    private static byte[] itemIconData;
    private static byte[] paletteData;
    private static byte[] flagData;
    private static byte[] extraData;
    private static Sprite[] sprites;
    private static Image[] images;
    /**
     * Per-screen state: [0] is the sub-mode (0 browsing the map, 1 list open), [2] and [5] a
     * column and row, [7] the selected entry index, [9] and [10] the entry and cell saved when a
     * list opens, [3] the list size; case 8 allocates 11 bytes so indices 0 to 10 are valid.
     */
    private static byte[] stateBytes;
    /**
     * applyPendingCommand reads counters[0] as the command type and counters[1] as its argument.
     */
    public static int[] counters;
    private static int phase;

    private static int modeFlag = 0;
    private static int cursorY = 0;
    private static int[][] layoutTable;

    private static byte[] dataC;
    private static byte[] dataD;
    private static byte[][] entryTable;

    private static byte[] bufferE = null;
    private static byte[] bufferF;

    private static Sprite menu = null;
    private static byte[] cellFrameX;
    private static byte[] cellFrameY;
    private static byte[] cellDestX;
    private static byte[] cellDestY;
    private static byte[] cellWidths;
    private static byte[] cellHeights;
    /**
     * Starts at -10000 and clearWorldData puts the same value back, so both paths leave the draw
     * position in one known state.
     */
    private static int lastDrawX = -10000;
    private static int lastDrawY = -10000;

    public static int currentIndex;
    private static int fadeState;
    public static int scrollRequest;

    public static Actor[] actors;
    public static Actor currentCity;
    public static Actor secondaryActor;
    private static Actor cursorActor;
    private static Actor focusActor2;
    public static int[] actorIds;
    public static int[] actorSlots2;
    private static int[] drawOrder;
    private static int[] routeB;

    public static byte[] entries;

    private static int[][] connections;

    private static int[][] dialogEntries;

    public static String[] labels;

    private static int dragStartX;
    private static int dragStartY;
    private static int dragMode;

    private static byte[][] counterTable;

    /**
     * Four ints per entry: the offset of its name in textData, the number of items in its list,
     * then an x and y used for the marker drawn in case 2.
     */
    private static int[] cityInfo;
    /**
     * Eight flags indexed like cityInfo entries; in case 2 a value of 0 draws marker frame 6 for
     * that entry and 1 suppresses it; flagsB uses the same layout filled from energy.
     */
    private static int[] blocked;
    private static int[] flagsB;

    private static int direction;

    private static int pendingCmd;
    private static int savedCmd;

    private static int cmdType;
    private static int cmdArg;
    private static int cmdSource;
    private static int cmdCost;

    private static int cmdSlot;

    public static byte[] gameVars;

    private static int[] cityOrder;
    private static long[] lastSync;

    private static Graphics screenGraphics;
    public static int frameCounter2;

    private static boolean menuDirty;
    private static boolean dirty;
    private static int animStep;
    private static int animDelay;

    private static Sprite font;
    private static Sprite mapLayer;
    private static Sprite titlePanel;

    public static int delayTicks;
    private static int clockMillis;

    private static int bitFlags;
    private static int energy;
    private static int eventType;
    private static int eventArg;
    private static boolean eventPending;
    private static boolean exitRequested;
    public static int inputMask;

    /**
     * Acts when no command is pending or counters[0] is nonzero; types 1 and 2 copy the request
     * into the cmd fields, keep the old pendingCmd in savedCmd and switch to state 10, and any
     * other type returns without change.
     */
    private static void applyPendingCommand() {
        // The second half of the test reduces to counters[0] != 0, since pendingCmd == -1 is
        // already handled by the first half.
        if (pendingCmd == -1 || (pendingCmd != -1 && counters[0] != 0)) {
            switch (counters[0]) {
                case 1:
                case 2:
                    cmdSource = Actor.player.location;
                    cmdType = counters[0];
                    cmdArg = counters[1];
                    savedCmd = pendingCmd;
                    // Only type 1 asks Actor for a cost; type 2 leaves cmdCost holding whatever an
                    // earlier command stored.
                    if (counters[0] == 1) {
                        cmdCost = Actor.getCost();
                    }
                    resetMenuState();
                    stateBytes[3] = 1;
                    changeState(10);
                    // Cleared after changeState(10) returns, so this byte is 0 once the method
                    // ends whatever that call wrote to it.
                    stateBytes[1] = 0;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Drops every reference to the loaded world so it can be collected, and restores the cursor,
     * slot and draw values to their start values for the next load.
     */
    private static void clearWorldData() {
        Actor.releaseAll();

        actors                  = null;
        actorIds                  = null;
        actorSlots2           = null;
        Actor.cache    		   = null;
        drawOrder              = null;
        routeB                = null;
        connections       	   = null;

        dialogEntries          = null;
        labels        		   = null;
        entries             = null;
        focusActor2              = null;
        currentCity          	   = null;
        secondaryActor               = null;
        cursorActor         = null;
        modeFlag      		   = 0;
        cursorY          	   = 0;
        cityOrder       = null;
        lastSync          = null;
        counterTable      		   = null;
        dataC          		   = null;
        dataD          = null;
        entryTable      = null;
        bufferE 			   = null;
        bufferF      					   = null;
        // The menu sprite is released before its reference is cleared, because once the field is
        // null it can no longer be reached to release it.
        if (menu != null) {
            menu.release();
        }
        menu       		   = null;
        cellFrameY      		   = null;
        cellFrameX       		   = null;
        cellDestX      		   = null;
        cellDestY      		   = null;
        cellWidths     		   = null;
        cellHeights    		   = null;
        lastDrawX     		   = -10000;
        lastDrawY     		   = -10000;
        // Only indices below slotCount are reset to -1; slotCount is then set to 0, so no stale
        // slot can be counted again.
        for (int i = 0; i < Actor.slotCount; ++i) {
            Actor.slotIds[i] = -1;
            Actor.slotTypes[i] = -1;
            Actor.slotXs[i] = -1;
            Actor.slotYs[i] = -1;
            Actor.slotFrames[i] = -1;
            Actor.slotStates[i] = -1;
            Actor.slotLinks[i] = -1;
        }
        Actor.slotCount                 = 0;

        // currentIndex -1 means no entry chosen, and fadeState and scrollRequest are set to 1 for
        // the next screen.
        currentIndex  = -1;
        fadeState              = 1;
        scrollRequest                 = 1;
        titlePanel 			  = null;
        // The arrays set to null after this call are still referenced while it runs, so only a
        // later collection can reclaim them.
        System.gc();
        actorTextData  = null;
        attrBytes   = null;
        itemIconData     = null;
        dataP       = null;
        dataQ        = null;
        altTipBytes = null;
        helpBytes        = null;
        paletteData       = null;
        flagData       = null;
        extraData       = null;
    }

    // Phase 0 sets up the city select screen, 1 handles input, 2 draws it,
    // 3 frees it and 8 loads its resources one step at a time.
    private static void handleState(int nextState) {
        switch (nextState) {
            case 0:
                animStep                  = 1;
                animDelay               = 5;
                resetMenuState();
                stateBytes[0]                  = 0;
                dirty                 = true;
                blocked             = null;
                // Both flag arrays are rebuilt on every entry, so flags from an earlier visit
                // never carry over.
                blocked             = new int[8];
                flagsB             = null;
                flagsB             = new int[8];
                // Entries 6 and 7 are always flagged, so their markers are never drawn.
                blocked[6] 		   = 1;
                blocked[7] 		   = 1;
                flagsB[6] 			   = 1;
                flagsB[7] 			   = 1;
                // Each bitFlags bit sets one entry: 0x02 entry 0, 0x04 entry 1, 0x08 entry 3, 0x10
                // entry 2, 0x01 entry 4; entry 5 gets no bit here.
                if ((bitFlags & 0x02) != 0) {
                    blocked[0] 		   = 1;
                }
                if ((bitFlags & 0x04) != 0) {
                    blocked[1] 		   = 1;
                }
                if ((bitFlags & 0x08) != 0) {
                    blocked[3] 		   = 1;
                }
                if ((bitFlags & 0x10) != 0) {
                    blocked[2]  	= 1;
                }
                if ((bitFlags & 0x01) != 0) {
                    blocked[4] 		   = 1;
                }
                // energy fills flagsB using the same bit-to-entry mapping as bitFlags uses for
                // blocked.
                if ((energy & 0x02) != 0) {
                    flagsB[0]  	= 1;
                }
                if ((energy & 0x04) != 0) {
                    flagsB[1]  	= 1;
                }
                if ((energy & 0x08) != 0) {
                    flagsB[3]  	= 1;
                }
                if ((energy & 0x10) != 0) {
                    flagsB[2]  	= 1;
                }
                if ((energy & 0x01) != 0) {
                    flagsB[4]  	= 1;
                }
                // delayTicks chooses the starting entry: for example 6 gives 2, 1 or 2 gives 4, 4
                // gives 3, and a value outside 0 to 7 leaves -1.
                int d = -1;
                switch (delayTicks) {
                    case 0: case 3: case 5:
                        d = 0;
                        break;
                    case 1: case 2:
                        d = 4;
                        break;
                    case 4:
                        d = 3;
                        break;
                    case 6:
                        d = 2;
                        break;
                    case 7:
                        d = 1;
                }
                direction = d;
                stateBytes[7] 		   = (byte) direction;
                // The index becomes a column and row in a three-wide grid: index 2 gives column 2
                // row 0, index 3 column 1 row 1, index 4 column 0 row 2.
                if (stateBytes[7] < 3) {
                    stateBytes[2] 		   = (byte) (stateBytes[7] % 3);
                    stateBytes[5]   = 0;
                } else if (stateBytes[7] == 3) {
                    stateBytes[2] 		   = 1;
                    stateBytes[5]   = 1;
                } else {
                    stateBytes[2] 		   = 0;
                    stateBytes[5]   = 2;
                }
                // delayTicks 0 maps to index 0 above, but the cursor is still placed at column 2
                // of row 0.
                if (delayTicks == 0) {
                    stateBytes[2] 	   = 2;
                    stateBytes[5] = 0;
                }
                moveSelection(1);
                selectSprite();
                // This clock value sets the index, column and row all to 0; case 1 also ignores
                // direction keys while it holds.
                if (clockMillis == 32100000) {
                    stateBytes[5] = 0;
                    stateBytes[2] = 0;
                    stateBytes[7] = 0;
                }
                // cmdSlot can then override the index alone, leaving the column and row as set
                // above; values not listed keep the index.
                switch (cmdSlot) {
                    case 0: case 1: case 2:
                        stateBytes[7] = 0;
                        break;
                    case 3: case 5:
                        stateBytes[7] = 2;
                        break;
                    case 6:
                        stateBytes[7] = 4;
                }
                break;
            case 1:
                switch (stateBytes[0]) {
                    case 0:
                        // Keeps the index as it was before this frame so a change can mark the
                        // screen for a full redraw at the end.
                        byte b = stateBytes[7];
                        if (clockMillis != 32100000) {
                            // Each key group is tested on its own, so bits from several groups in
                            // one mask all apply in the order written.
                            if ((inputMask & 0x8010) > 0) {
                                menuDirty = true;
                                // Example: row 0 column 1 moves to column 0, row 0 column 0 wraps
                                // to column 2, and row 2 column 1 becomes row 1 column 0.
                                if (stateBytes[5] != 1 && stateBytes[5] != 2) {
                                    if (stateBytes[5] == 0 && stateBytes[2] > 0) {
                                        stateBytes[2]--;
                                    } else if (stateBytes[5] > 0) {
                                        stateBytes[5]--;
                                    } else {
                                        stateBytes[2] 	   = 2;
                                    }
                                } else {
                                    stateBytes[2] 		   = 0;
                                    stateBytes[5]--;
                                }
                                moveSelection(-1);
                            }
                            // Row 0 column 2 goes back to column 0; rows below 2 jump to row 0
                            // column 2; row 2 keeps its column and moves to row 0.
                            if ((inputMask & 0x10040) > 0) {
                                menuDirty = true;
                                if (stateBytes[5] == 0 && stateBytes[2] == 2) {
                                    stateBytes[5] = 0;
                                    stateBytes[2] = 0;
                                } else if (stateBytes[5] < 2) {
                                    stateBytes[5] = 0;
                                    stateBytes[2] = 2;
                                } else {
                                    stateBytes[5] = 0;
                                }
                                moveSelection(1);
                            }
                            // From row 0 or 2 the cursor goes to row 0 column 2 before the usual
                            // step of -1; on row 1 the column steps down, wrapping from 0 to 2.
                            if ((inputMask & 0x20100) > 0) {
                                menuDirty = true;
                                if (stateBytes[5] == 2 || stateBytes[5] == 0) {
                                    stateBytes[5] = 0;
                                    stateBytes[2] = 2;
                                    moveSelection(0);
                                } else if (stateBytes[2] > 0) {
                                    stateBytes[2]--;
                                } else {
                                    stateBytes[2] 	   = 2;
                                }
                                moveSelection(-1);
                            }
                            // Row 0 column 2 jumps to row 2 column 0; otherwise the column steps
                            // up, wrapping from 2 to 0, before the usual step of +1.
                            if ((inputMask & 0x4004) > 0) {
                                menuDirty = true;
                                if (stateBytes[5] == 0 && stateBytes[2] == 2) {
                                    stateBytes[5] = 2;
                                    stateBytes[2] = 0;
                                    moveSelection(0);
                                } else if (stateBytes[2] < 2) {
                                    stateBytes[2]++;
                                } else {
                                    stateBytes[2] = 0;
                                }
                                moveSelection(1);
                            }
                        }
                        // Exit wins over confirm, since confirm is only tested in the else branch;
                        // delayTicks is restored from the saved game byte before the event is
                        // raised.
                        if ((inputMask & 0x2000) > 0) {
                            exitRequested  = true;
                            delayTicks = gameVars[2150];
                            setEvent(98, 4);
                        } else if ((inputMask & 0x41020) > 0) {
                            // s is the item count of the selected entry, stored in the second of
                            // its four ints.
                            int s = cityInfo[(stateBytes[7] << 2) + 1];
                            // A list opens only when the entry has more than one item and its name
                            // offset is paired with a set bitFlags bit; entry 7 opens a list
                            // whatever its count.
                            if ((s > 1 && (
                                    (cityInfo[stateBytes[7] << 2] == 29 && ((bitFlags & 2) != 0))  ||
                                    (cityInfo[stateBytes[7] << 2] == 57 && ((bitFlags & 64) != 0))   ||
                                    (cityInfo[stateBytes[7] << 2] == 61 && ((bitFlags & 128) != 0))  ||
                                    (cityInfo[stateBytes[7] << 2] == 48 && ((bitFlags & 32) != 0))   ||
                                    (cityInfo[stateBytes[7] << 2] == 39 && ((bitFlags & 16) != 0))))
                                    || stateBytes[7] == 7) {
                                stateBytes[9]   = stateBytes[7];
                                // The cell is saved as column + row * 3, e.g. column 1 row 2 gives
                                // 7.
                                stateBytes[10] 	= (byte) (stateBytes[2] + (stateBytes[5] * 3));
                                resetMenuState();
                                stateBytes[3] = (byte) s;
                                stateBytes[0] = 1;
                                dirty  = true;
                            } else {
                                // Entries that do not open a list raise a travel event instead,
                                // storing a delayTicks value that case 0 maps back to an index,
                                // for example 6 to index 2; unlisted offsets do nothing.
                                switch (cityInfo[stateBytes[7] << 2]) {
                                    case 29:
                                        delayTicks = 6;
                                        setEvent(98, 4);
                                        break;
                                    case 57:
                                        delayTicks = 5;
                                        setEvent(98, 4);
                                        break;
                                    case 48:
                                        delayTicks = 1;
                                        setEvent(98, 4);
                                        break;
                                    case 39:
                                        delayTicks = 3;
                                        setEvent(98, 4);
                                        break;
                                    case 60:
                                        delayTicks = 0;
                                        setEvent(98, 4);
                                }
                            }
                        }
                        if (b != stateBytes[7]) {
                            dirty = true;
                        }
                }
                break;
            case 2:
                // This repaint runs only while browsing; the full background is drawn only when
                // dirty is set, and the blinking marker and entry markers are drawn over it every
                // frame.
                if (stateBytes[0] != 1) {
                    if (dirty) {
                        // The 240-wide area is why both title and entry name are centred at x 120.
                        clearArea(screenGraphics, 0, 0, 240, 300);
                        screenGraphics.drawImage(images[0], 0, 0, 0);
                        mapLayer.drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                        drawFramedRect(screenGraphics, 73, 1, 95, 24, 12377852, 3951968);
                        font.setPalette(0);
                        font.drawString(screenGraphics, "NEW YORK CITY", 120, 12, Graphics.HCENTER | Graphics.VCENTER);
                        drawFramedRect(screenGraphics, 25, 250, 190, 24, 12377852, 3951968);
                        font.setPalette(0);
                        font.drawString(screenGraphics, readRawString(textData, cityInfo[stateBytes[7] << 2]), 120, 260, Graphics.HCENTER | Graphics.VCENTER);
                        if (stateBytes[0] == 1) {
                            drawMenuList(screenGraphics, textData, cityInfo[(stateBytes[9] << 2) + 1], cityInfo[stateBytes[9] << 2], cityInfo[stateBytes[9] << 2] + 1, true);
                        }
                        drawSoftKeys(screenGraphics, 0);
                        drawSoftKeys(screenGraphics, 1);
                    }
                    // frameCounter2 / 6 alternates every six frames, so the marker is drawn on
                    // frames 0 to 5, skipped on 6 to 11, and so on.
                    if (stateBytes[0] == 0 && ((frameCounter2 / 6) % 2) == 0) {
                        sprites[0].drawFrame(screenGraphics, stateBytes[7], 120, 91, 0, 0, 0);
                    } else if (stateBytes[0] == 1 && ((frameCounter2 / 6) % 2) == 0) {
                        sprites[0].drawFrame(screenGraphics, stateBytes[9], 120, 91, 0, 0, 0);
                    }
                    // Walks every cityInfo entry and indexes blocked with it, so cityInfo must
                    // hold at most eight entries; entries 1 and 3 never get a marker.
                    int j = cityInfo.length / 4;
                    for (int i = 0; i < j; i++) {
                        int x = cityInfo[(i << 2) + 2];
                        int y = cityInfo[(i << 2) + 3];
                        if (i != 1 && i != 3) {
                            // Entry 5 is cleared on each pass, so its marker is drawn whenever the
                            // loop reaches it.
                            blocked[5] = 0;
                            if (blocked[i] == 0) {
                                if (i == 2) {
                                    sprites[0].drawFrame(screenGraphics, 6, x, y + 15, 0, 0, 0);
                                } else {
                                    sprites[0].drawFrame(screenGraphics, 6, x + 135, y + 15, 0, 0, 0);
                                }
                            }
                        }
                    }
                }
                // In list mode only the list is redrawn, and only after something set dirty.
                if (dirty && stateBytes[0] == 1) {
                    drawMenuList(screenGraphics, textData, cityInfo[(stateBytes[9] << 2) + 1], cityInfo[stateBytes[9] << 2], cityInfo[stateBytes[9] << 2] + 1, true);
                }
                // Cleared at the end of every draw, so a full repaint happens once per change.
                dirty  = false;
                break;
            case 3:
                // The map layer is released before its reference is cleared; after this the arrays
                // are null until case 8 runs again.
                blocked   = null;
                flagsB    = null;
                Actor.releaseAll();
                mapLayer.release();
                mapLayer   = null;
                sprites       = null;
                images    	   = null;
                stateBytes    	   = null;
                counters   	= null;
                break;
            case 8:
                // Each call does the work of the current phase only.
                switch (phase) {
                    case 0:
                        sprites         = new Sprite[2];
                        images      = new Image[1];
                        stateBytes      = new byte[11];
                        counters    = new int[1];
                        break;
                    case 1:
                        try {
                            // The image is loaded only if missing; a load error is swallowed and
                            // leaves images[0] null.
                            if (images[0] == null) {
                                images[0] = Image.createImage("/worldmap_bg.png");
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 2:
                        sprites[0] = loadSprite(73, 1, false);
                        mapLayer     = loadSprite(32, 1, true);
                }
            // Case 8 falls through to this default, which does nothing more.
            default:
                break;
        }
    }

    /**
     * Records an event and marks it pending; only type 98 resets the drag start and mode to -1 and
     * stores arg, so other types keep the previous eventArg.
     */
    private static void setEvent(int type, int arg) {
        eventType  = type;
        if (eventType == 98) {
            dragStartX = -1;
            dragStartY = -1;
            dragMode  = -1;
            eventArg = arg;
        }
        eventPending  = true;
    }

}

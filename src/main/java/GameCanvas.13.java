/*
 * Runs a game canvas through one phase dispatcher. handleEvent starts an area, reads keys for the
 * screen held in gameState[0], paints that screen into bufferGraphics, suspends or resumes, and
 * builds an area over numbered loading steps. Almost all state is static and shared. gameState,
 * menuState and saveData hold the current screen, cursors and saved progress. Flags such as
 * fullRedraw, screenDirty, menuRowsDirty and overlayDirty tell the paint phase how much to redraw.
 * Many actions begun in the input phase (a travel confirm, a skip prompt, a reward check) finish
 * only in a later paint. Loading step 0 allocates gameState, actors and the other arrays that
 * later steps and the area start write into, so it must run first.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Shared generator used by the customization screen when its first slot rerolls two colours.
     * The result is masked to a non-negative value before taking modulo 16, so every roll falls in
     * 0..15.
     */
    private static Random random = new Random();
    private static int idleCounter = 0;
    /**
     * Height of the strip above the play view. The viewport clip starts at this y, and the back
     * buffer is made this much taller than bufferHeight.
     */
    public static int topBarHeight = 26;
    /**
     * Viewport width in pixels; loading step 2 sets it back to 240 before it allocates the back
     * buffer.
     */
    private static int viewWidth = 240;
    /**
     * Viewport height. 26 + 247 = 273, the y where the bottom soft-key strip is restored and drawn
     * (restoreArea at 190, 273, 50, 27).
     */
    private static int viewHeight = 247;
    public static int minScrollX = 0 - GameCanvas.margin;
    public static int maxScrollX = viewWidth + GameCanvas.margin;
    public static int maxScrollY = viewHeight + GameCanvas.margin + topBarHeight;
    /**
     * Number of stats. Area start copies saveData[34..45] into gameState[18..29]. The stat page
     * scrolls through indices 0..11 and wraps at this count.
     */
    private static int statCount = 12;
    private static int listTop = 38;
    private static int listRowHeight = 35;
    /**
     * Places the stat value text at x = 36 + 140 - 50 = 126 on each stat row.
     */
    private static int barWidth = 140;
    private static int centerX = 120;
    private static int iconSize = 60;
    /**
     * The meter frame on a stat row sits 2 * 11 + 3 = 25 pixels below the row top. The thin
     * progress meter sits 2 * 11 + 12 = 34 pixels below it.
     */
    private static int rowSpacing = 11;
    private static int baseOffset = 0;
    private static long frameDelay = 40L;
    private static int scrollStep = 1;
    private static int fastScrollStep = 2;
    private static long lastTickTime = 0L;
    private static int layerCount = 4;
    /**
     * Text tables are byte blocks read by index through getText. travelText and bonusText start
     * out unloaded and are filled by loadText on first use, with resources 72 and 63.
     */
    private static byte[] commonText;
    private static byte[] menuText;
    private static byte[] confirmText;
    public static byte[] nameText;
    private static byte[] itemText;
    private static byte[] travelText;
    private static byte[] skillText;
    private static byte[] statText;
    private static byte[] mapText;
    private static byte[] guideText;
    private static byte[] questText;
    private static byte[] shopText;
    private static byte[] eventText;
    private static byte[] helpText;
    private static byte[] creditText;
    private static byte[] bonusText;
    public static byte[] titleText;
    private static byte[] tipText;
    private static byte[] endingText;
    private static Image[] images;
    /**
     * Eleven flags, allocated at loading step 0. The paint phase uses flags[4] for the off-screen
     * target arrow and flags[6] to stop that arrow once the target is reached. flags[10] picks
     * between the two palettes of the reward screen.
     */
    public static boolean[] flags;
    /**
     * Eight bytes, allocated at loading step 0. [0] is 10 from loading step 117 until the first
     * input phase turns it into an opening transition. On the list screens, [1] + [2] gives the
     * chosen row. [3] receives the roster count and [7] is compared while the main menu skips a
     * row.
     */
    private static byte[] menuState;
    /**
     * Fifty-two ints, allocated at loading step 0. [0] is the current screen and [1] the screen
     * that dialog, choice and travel return to. Other slots hold cursors (for example [9] travel,
     * [13] choice, [14]..[17] shop), the coin countdown [44] and the soft-key countdown [50].
     */
    public static int[] gameState;
    private static int loadStep;
    private static boolean needsRefresh;
    private static Actor focusActor;
    /**
     * Option index on screen 26, cycled through 0..2 by two key masks.
     */
    private static int optionIndex = 0;
    /**
     * 1 while the list menu (screen 7 pages) is shown. The paint phase tests this before any other
     * screen, so an open menu hides the world view.
     */
    private static int menuOpen = 0;
    /**
     * Page of the list menu: 0 shows a guide entry, 1 the stat meters, 2 the roster of characters.
     */
    private static int menuPage = 0;
    /**
     * Highlighted row on the open menu page. On page 0 it runs 0..4 together with pageOffset. On
     * other pages it is limited by pageItemCounts.
     */
    private static int menuCursor = 0;
    /**
     * Largest cursor row + 1 for each menu page: page 1 allows rows 0..1. Page 2 has -1, so its
     * cursor is never advanced by that test; moveCursor drives that page instead.
     */
    private static int[] pageItemCounts = {5, 2, -1, 3, 2, 2};
    /**
     * Page 0 scroll offset. It moves down when the cursor passes the last row and maxRowId still
     * exceeds the last filled entry in rowIds.
     */
    private static int pageOffset = 0;
    private static int rowCount = 0;
    /**
     * Ids shown on the five rows of menu page 0. Each redraw resets all of them to -1, and the
     * paging test looks for the last entry that is not -1.
     */
    private static int[] rowIds = new int[5];
    private static Sprite menuSprite;
    /**
     * Ten-byte buffer passed to applyCustomSlot. Slot 0 rerolls write [3] and [5]; after every
     * change [5] and [7] are copied from customValues[1] and customValues[2].
     */
    private static byte[] customData = new byte[10];
    /**
     * Customization slot under the cursor, wrapped in 0..2 by two key masks.
     */
    private static int customSlot = 0;
    private static int customValue = 0;
    /**
     * Preset index. It selects presetUnlocked before screen 27 opens and is stored in saveData[97]
     * on confirm. Any manual change on screen 24 puts it back to 0.
     */
    private static int customPreset = 0;
    /**
     * Values of the three customization slots. Entries 1 and 2 are colour indices in 0..15, kept
     * different from the matching bytes of the first two character records.
     */
    private static int[] customValues = new int[3];
    private static int[][] layoutTable;
    private static boolean customConfirmed = false;
    /**
     * Five entries indexed by customPreset. Screen 24 opens the confirm screen only when the
     * current preset's entry is true.
     */
    private static boolean[] presetUnlocked = new boolean[5];
    /**
     * Highest row id available to menu page 0. Paging forward is allowed only while this exceeds
     * the last id drawn.
     */
    private static int maxRowId = -1;
    /**
     * 1 forces the whole menu page to be repainted. It is also set during paint whenever
     * fullRedraw is true, and it is cleared once the page is painted.
     */
    private static int menuRedraw = 0;
    private static int menuTitleDirty = 0;
    /**
     * 1 when only the rows of the menu page changed; the page then redraws its rows without its
     * chrome.
     */
    private static int menuRowsDirty = 0;
    /**
     * First stat shown on page 1. Row r shows stat (r + statScroll) % 12, so the five visible rows
     * wrap past the last stat.
     */
    private static int statScroll = 0;
    private static String[] messageLines = null;
    /**
     * One pair per character: [0] the character index, or -1 when it is not listed; [1] the saved
     * level. Pages 1 and 2 rebuild it on every paint.
     */
    private static int[][] rosterEntries = null;
    /**
     * Camera offset added to actor coordinates before they are shifted right by 4 to get screen
     * pixels.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int prevCameraX = 0;
    private static int prevCameraY = 0;
    private static Actor followActor = null;
    /**
     * Cell width of the map layout. For a 240-wide view, 240 / 44 = 5 with remainder 20, so the
     * buffer gets 5 + 2 = 7 cells, 308 pixels.
     */
    public static int cellWidth = 44;
    /**
     * True whenever a top bar exists or the view differs from 240 x 300. When true, transition
     * type 1 clips drawing to the viewport before it draws the buffered frame.
     */
    private static boolean viewClipped = topBarHeight > 0 || viewWidth != 240 || viewHeight != 300;
    /**
     * Rounds the view up to whole cells plus one spare cell. Loading step 2 replaces this with 328
     * x 344 before it creates the back buffer.
     */
    public static int bufferWidth = (viewWidth / cellWidth + (viewWidth % cellWidth > 0 ? 2 : 1))
            * cellWidth;
    public static int bufferHeight = (viewHeight / GameCanvas.cellHeight
            + (viewHeight % GameCanvas.cellHeight > 0 ? 2 : 1)) * GameCanvas.cellHeight;
    /**
     * Created once, at loading step 2, only while still null. Its size is bufferWidth by
     * bufferHeight + topBarHeight.
     */
    private static Image backBuffer = null;
    /**
     * Tileset table holding 90 bytes per tileset. The first 45 bytes give three values for each of
     * 15 tiles (frame x, frame y, cell height). The next 45 bytes give three more per tile (dest
     * x, dest y, cell width).
     */
    private static byte[] tileData;
    /**
     * Three bytes per area. Byte 0 picks the map layer and byte 2 picks the tileset.
     */
    private static byte[] mapInfo;
    private static int mapIndex;
    private static int tileSetIndex;
    /**
     * One entry per layer in the map pack. Only the entry for mapIndex is unpacked; earlier layers
     * are skipped and later ones are never read.
     */
    private static byte[][] mapLayers;
    private static int tileSetOffset;
    /**
     * The unpacked layer: [0] width, [1] height, then one cell per byte, whose low nibble is the
     * tile number.
     */
    private static byte[] mapGrid = null;
    private static int gridWidth = -1;
    private static int gridHeight = -1;
    /**
     * Layout width from the map size. It works out to (rows + cols) * 22, for example 18 * 22 =
     * 396 for 10 rows and 8 columns.
     */
    static int layoutX;
    /**
     * Vertical draw offset: (rows + cols) * 11 + 65, for example 18 * 11 + 65 = 263 for a 10 by 8
     * map.
     */
    static int drawOffsetY;
    /**
     * Multipliers scaled by 256, so the >> 8 in loading step 1 leaves whole pixel units. Using
     * -128 for the first column term makes rows and columns add rather than cancel.
     */
    private static int[] offsetMulX = {128, 128};
    private static int[] offsetMulY = {-128, 128};
    /**
     * Temporary 16-entry marker of the tiles a map uses. It is set to null once the layout sprite
     * has been built.
     */
    private static byte[] usedTiles;
    private static Sprite layoutSprite = null;
    /**
     * Per-tile placement tables, 15 entries each, copied from the tileset rows during loading step
     * 1.
     */
    private static byte[] cellFrameX;
    private static byte[] cellFrameY;
    private static byte[] cellDestX;
    private static byte[] cellDestY;
    private static byte[] cellWidths;
    private static byte[] cellHeights;
    /**
     * Script table from the area's script resource: offset and event count for each script. Events
     * are numbered in script order across all scripts.
     */
    private static int scriptCount;
    private static short[] scriptOffsets;
    private static byte[] scriptEventCounts;
    private static int eventCount;
    /**
     * Start of each event's bytes in scriptData, plus one extra entry holding the end position.
     * Event i therefore spans eventOffsets[i] up to eventOffsets[i + 1].
     */
    private static short[] eventOffsets;
    private static byte[] scriptData;
    /**
     * Per-event run state, sized to eventCount and recreated at loading step 3 for each area.
     */
    private static boolean[] eventActive;
    private static int[] eventTimers;
    private static byte[] eventTypes;
    private static byte[] eventParams;
    private static int[] eventX;
    private static int[] eventY;
    private static int[] eventTargetX;
    private static int[] eventTargetY;
    private static int[] eventStates;
    private static Actor[] eventSources;
    private static Actor[] eventTargets;
    private static int activeEventCount;
    private static boolean skipAllowed;
    /**
     * Two hundred actor slots in the order of the area's actor records. Records of kind 5 whose
     * props[0] and props[10] are both 0 are not stored.
     */
    public static Actor[] actors;
    public static Actor cursorActor;
    public static Actor markerActor;
    private static Actor arrowActor;
    private static Actor pointerActor;
    /**
     * Actor slot numbers of the NPCs. The first gameState[2] entries are used to build the draw
     * order at loading step 4.
     */
    public static int[] npcIds;
    public static int[] pendingIds;
    /**
     * Draw order of the NPCs, indexes into npcIds. After loading it is split so that entries on
     * layers below 3 come first.
     */
    private static int[] npcOrder;
    private static int[] npcLayers;
    /**
     * Twenty-two scene variables, recreated at each area start with [1] and [7] set to -1 and the
     * rest 0.
     */
    public static int[] sceneVars;
    public static byte[] mapLayout;
    /**
     * Last byte of the area layout resource.
     */
    public static int mapLayoutTag;
    /**
     * One row per travel option: [0] label text id, [1] travel time in minutes, [2] target (1000
     * or more starts scene value % 1000, otherwise a location), [3] cost, [4] icon frame.
     */
    private static int[][] destinations;
    /**
     * Choice rows. Entry [1] of the chosen row is passed to applyChoice.
     */
    private static int[][] choiceList;
    /**
     * Dialog text. [0] is the header line drawn beside the speaker, and gameState[5] indexes the
     * line being shown.
     */
    public static String[] dialogLines;
    public static boolean cutsceneActive;
    /**
     * Shop item lists indexed by gameState[14] + (gameState[15] - 1) * 4, four entries per shop
     * page.
     */
    private static int[][] shopCategories;
    private static int shopScroll;
    public static String shopMessage;
    private static String shopItemName;
    /**
     * Loft prices indexed by the menu row sum menuState[1] + menuState[2].
     */
    private static int[] loftCosts;
    /**
     * uiSprite frame of the icon drawn on each stat row, indexed by stat.
     */
    private static int[] statIcons;
    /**
     * Dialog portrait frame. It is set to -1 once the last dialog line has passed.
     */
    private static int portraitFrame;
    /**
     * 1 shows the HUD panel and blanks both soft keys. Any 0x40020 key then requests a skip. The
     * main menu puts it back to 0.
     */
    private static int hudMode;
    /**
     * Per-stat change amounts, zeroed at area start and when a chained dialog finishes.
     */
    private static int[] statDeltas;
    /**
     * When set, the next paint calls refreshHud once before it draws the HUD panel.
     */
    private static boolean hudPending;
    private static boolean skipRequested;
    private static int speedLevel;
    public static int stepCounter;
    private static int zoomLevel;
    private static int pauseFlag;
    private static int specialArea;
    /**
     * Transition effect. -1 is none, 0 a one-frame full redraw, 1 the plain buffered view, 3/4
     * closing or opening bars, 5/6/9/10 horizontal wipes, 7/8 letterbox on/off, 11 close-hold-open
     * bars, 12/13 circles.
     */
    private static int transitionType;
    /**
     * Counts down by one per painted frame from transitionLength. It is not decremented while
     * screen 31 is shown, so paused transitions freeze.
     */
    private static int transitionStep;
    private static int transitionLength;
    /**
     * Frames to hold the fully closed state halfway through transition type 11.
     */
    private static int transitionHold;
    /**
     * Result of runTask(5) on screen 16. It is cleared first, and only a result still 0 afterwards
     * queues the follow-up event.
     */
    private static int saveResult;
    private static String pendingText;
    private static int textPending;
    private static int[] textParams;
    /**
     * Choice mode. Paint skips the world and overlay drawing while it is 1. A choice made while it
     * is 2 sets it to 1.
     */
    private static int choiceMode;
    /**
     * 1 asks the next paint, outside screen 11, to search for a reward with findReward.
     */
    private static int rewardCheck;

    /**
     * Runs one phase of the game loop: 0 starts an area, 1 handles input, 2 paints,
     * 3 suspends, 6 resumes and 8 performs the current loading step.
     */
    private static void handleEvent(int event) {
        // Labelled so that loading step 1 can leave the whole dispatcher from inside nested
        // switches; the other cases return or break directly.
        phase: switch (event) {
            // Area start: resets camera, menus and scene variables, copies saved stats, allocates
            // timers and layer buffers, records the visit and starts the area music.
            case 0:
                cameraX = 0;
                cameraY = 0;
                prevCameraX = cameraX;
                prevCameraY = cameraY;
                gameState[36] = 20;
                menuOpen = 0;
                menuCursor = 0;
                backgroundCached = false;
                Actor.talkingId = -1;
                (sceneVars = new int[22])[1] = -1;
                sceneVars[7] = -1;
                cutsceneActive = false;
                followActor = Actor.player;
                speedLevel = 1;
                zoomLevel = 1;
                stepCounter = 0;
                resetScene();
                runTask(3);
                // Clears leftover stat changes so the HUD does not show deltas from the previous
                // area.
                for (int i = 0; i < statCount; i++) {
                    statDeltas[i] = 0;
                }
                // Copies stat i from saveData[34 + i] into gameState[18 + i]. With 12 stats this
                // fills gameState[18..29] from saveData[34..45].
                for (int i = 0; i < statCount; i++) {
                    gameState[i + 18] = saveData[i + 34];
                }
                // saveGame runs here only when saveData[78] is 1. The same test guards the saves
                // after the intro, on vibration toggles and on suspend.
                if (saveData[78] == 1) {
                    saveGame();
                }
                // 112 and 21 are the soft-key labels this method restores whenever it returns to
                // the plain game view.
                leftSoftKey = 112;
                rightSoftKey = 21;
                fullRedraw = true;
                // Seventy-seven timers, each with a start time of -1, a value that cannot be a
                // real start time.
                timerValues = new int[77];
                timerStarts = new long[77];
                for (int i = 0; i < 77; i++) {
                    timerStarts[i] = -1L;
                }
                // One buffer per layer count in gameState[32]. Each is as long as the last entry
                // of layerSizes, so every buffer fits the largest layer size listed.
                layerBuffers = new byte[gameState[32]][];
                for (int i = 0; i < gameState[32]; i++) {
                    layerBuffers[i] = new byte[layerSizes[layerSizes.length - 1]];
                }
                // Marks the area in a bit set, for example area 5 sets bit value 32. The area id
                // is also written into saveData[2150].
                visitedAreas |= 1 << areaId;
                saveData[2150] = (byte) areaId;
                initArea();
                // specialArea is 1 only while area 3 is loaded. Entering any other area clears it.
                if (areaId == 3) {
                    specialArea = 1;
                } else if (areaId != 3 && specialArea == 1) {
                    specialArea = 0;
                }
                if (pauseFlag == 1) {
                    pauseFlag = 0;
                }
                // -1 keeps both soft-key countdown branches of the paint phase from decrementing
                // it.
                gameState[50] = -1;
                // Areas 1, 3, 5 and 6 each start their own sound. Other areas start none, and
                // every path returns here.
                switch (areaId) {
                    case 1:
                        playSound(8);
                        return;
                    case 3:
                        playSound(1);
                        return;
                    case 5:
                        playSound(9);
                        return;
                    case 6:
                        playSound(10);
                        return;
                    default:
                        return;
                }
            // Input phase: one-off intro handling, then per-screen key handling selected by
            // gameState[0], then debug clock keys.
            case 1:
                // Runs once when saveData[1854] is 1. A new game opens an empty dialog, queues
                // event 101 and saves field 114. A continued game reloads the font and queues
                // event 98 with 3. The field then becomes 2 so this branch is not taken again.
                switch (saveData[1854]) {
                    case 1:
                        if (newGame) {
                            Dialog.open("", 0);
                            queueEvent(101, 101);
                            saveData[114] = 1;
                            saveFields(new int[]{114}, saveData);
                        } else {
                            // Font reload: release the old sprite set, then load set 35 variant 7.
                            // Screen 13 uses the same sequence.
                            if (null != font) {
                                font.release();
                                font = null;
                                font = loadSpriteSet(35, 7, true);
                            }
                            continueGame = false;
                            queueEvent(98, 3);
                        }
                        saveData[1854] = 2;
                        if (saveData[78] == 1) {
                            saveGame();
                        }
                        break;
                    default:
                        break;
                }
                // menuState[0] is 10 after loading step 117. The first input phase arms the
                // opening transition and then, with no break, continues into normal input handling
                // on the same frame.
                switch (menuState[0]) {
                    case 10:
                        // Transition 4 with step 5 of length 5 draws bars of 5 * 150 / 5 = 150
                        // pixels from the top and bottom, so the 300-pixel screen starts covered.
                        // The bars shrink to nothing over five frames.
                        transitionType = 4;
                        transitionStep = 5;
                        transitionLength = 5;
                        menuState[0] = 0;
                    case 0:
                        // While the HUD panel is shown, any 0x40020 key requests a skip, except on
                        // the pause screen.
                        if (hudMode == 1 && gameState[0] != 31 && (keyPressed & 0x40020) > 0) {
                            skipRequested = true;
                        }
                        // Labelled so that the nested row switch of screen 27 can leave the screen
                        // switch in one step.
                        screens: switch (gameState[0]) {
                            // Screen 0: plain game. Updates the world, advances the clock by 60
                            // times the frame time (40 becomes 2400), then runs dialog and actors.
                            case 0:
                                updateWorld();
                                advanceClock((int) (frameTime * 60L));
                                updateDialog();
                                updateActors();
                                // Key 0x2000 closes the list menu if it is open. Otherwise it
                                // opens the main menu, but only when the coin countdown
                                // gameState[44] has run out.
                                if (menuEnabled && (keyPressed & 0x2000) > 0) {
                                    if (menuOpen == 1) {
                                        menuOpen = 0;
                                        menuCursor = 0;
                                        break;
                                    }
                                    if (gameState[44] <= 0) {
                                        pauseWorld();
                                        // returnScreen 0 makes leaving the main menu call
                                        // resumeGame after pauseWorld.
                                        returnScreen = 0;
                                        setScreen(10);
                                        menuState[1] = 0;
                                    }
                                }
                                break;
                            // Screen 1: dialog. Keys advance lines or request a skip; passing the
                            // last line returns to a screen chosen by dialogExit.
                            case 1:
                                updateDialog();
                                // This only raises the skip prompt. The paint phase draws the
                                // prompt and sets skipConfirmed, so the skip itself happens in the
                                // next input phase.
                                if ((keyPressed & 0x1000) > 0 && scriptRunning) {
                                    skipPrompt = true;
                                }
                                if (skipConfirmed) {
                                    skipConfirmed = false;
                                    // nextScene -1 ends the script. Otherwise the scene is loaded
                                    // and the game view resumed. The prompt is cleared and the
                                    // phase returns, so no other key is handled this frame.
                                    if (nextScene == -1) {
                                        endScript();
                                    } else {
                                        loadScene(nextScene);
                                        updateDialog();
                                        setScreen(0);
                                        resumeGame();
                                    }
                                    skipPrompt = false;
                                    return;
                                }
                                // In a chained dialog the advance key requests a skip instead of
                                // stepping to the next line.
                                if ((keyPressed & 0x40020) > 0) {
                                    if (dialogChained == 1) {
                                        skipRequested = true;
                                    } else {
                                        gameState[5]++;
                                        screenDirty = true;
                                        playSound(7);
                                    }
                                } else if ((keyPressed & 0x2000) > 0) {
                                    requestSkip();
                                }
                                // gameState[4] is the last line index, so this holds once the
                                // reader has gone past it.
                                if (gameState[5] > gameState[4]) {
                                    portraitFrame = -1;
                                    if (dialogChained == 1) {
                                        dialogChained = 0;
                                        for (int i = 0; i < statCount; i++) {
                                            statDeltas[i] = 0;
                                        }
                                    }
                                    // dialogExit 0 or 1 returns to the screen in gameState[1], and
                                    // 1 is also reset to 0. 2 or 3 is reset to 0 and returns to
                                    // screen 0; any other value leaves the screen unchanged.
                                    if (dialogExit != 2 && dialogExit != 3) {
                                        if (dialogExit == 1) {
                                            dialogExit = 0;
                                            setScreen(gameState[1]);
                                            break;
                                        }
                                        if (dialogExit == 0) {
                                            setScreen(gameState[1]);
                                        }
                                        break;
                                    }
                                    dialogExit = 0;
                                    setScreen(0);
                                }
                                break;
                            // Screen 2: script playback. The skip prompt needs skipAllowed as well
                            // as a running script. A confirmed skip behaves as on screen 1;
                            // otherwise resumeGame runs when advanceScript returns true.
                            case 2:
                                updateWorld();
                                updateActors();
                                if (scriptRunning && skipAllowed && (keyPressed & 0x1000) > 0) {
                                    skipPrompt = true;
                                }
                                if (skipConfirmed) {
                                    skipConfirmed = false;
                                    if (nextScene == -1) {
                                        endScript();
                                    } else {
                                        loadScene(nextScene);
                                        updateDialog();
                                        setScreen(0);
                                        resumeGame();
                                    }
                                    skipPrompt = false;
                                } else if (advanceScript()) {
                                    resumeGame();
                                }
                                // Key 0x2000 requests a skip only while a script runs and the coin
                                // countdown is over.
                                if (scriptRunning && (keyPressed & 0x2000) > 0 && gameState[44] <= 0) {
                                    requestSkip();
                                }
                                break;
                            // Screen 3 clears props[28] on every kind-4 actor among the
                            // gameState[3] slots loaded for this area, then returns to screen 0.
                            case 3:
                                for (int i = 0; i < gameState[3]; i++) {
                                    Actor actor;
                                    if ((actor = actors[i]) != null && actor.kind == 4) {
                                        actor.props[28] = 0;
                                    }
                                }
                                updateDialog();
                                setScreen(0);
                                break;
                            // Screen 4: travel. With gameState[51] above 0 the options form a
                            // list; otherwise four map positions are picked directly.
                            case 4:
                                // The list cursor wraps across gameState[8] options: with 3
                                // options, 0x20100 from 2 goes to 0 and 0x4004 from 0 goes to 2.
                                if (gameState[51] > 0) {
                                    if ((keyPressed & 0x20100) > 0) {
                                        gameState[9]++;
                                        if (gameState[9] > gameState[8] - 1) {
                                            gameState[9] = 0;
                                        }
                                    } else if ((keyPressed & 0x4004) > 0) {
                                        gameState[9]--;
                                        if (gameState[9] < 0) {
                                            gameState[9] = gameState[8] - 1;
                                        }
                                    }
                                } else if ((keyPressed & 0x4004) > 0) {
                                    playClick();
                                    gameState[9] = 0;
                                } else if ((keyPressed & 0x10040) > 0) {
                                    if (gameState[8] > 1) {
                                        playClick();
                                        gameState[9] = 1;
                                    }
                                } else if ((keyPressed & 0x20100) > 0) {
                                    if (gameState[8] > 2) {
                                        playClick();
                                        gameState[9] = 2;
                                    }
                                } else if ((keyPressed & 0x8010) > 0 && gameState[8] > 3) {
                                    playClick();
                                    gameState[9] = 3;
                                }
                                if ((keyPressed & 0x2000) > 0) {
                                    setScreen(gameState[1]);
                                }
                                // Confirm only sets travelConfirmed. The paint phase acts on it
                                // once enough frame time has passed, so the travel is charged
                                // there.
                                if ((keyPressed & 0x41020) > 0) {
                                    travelConfirmed = 1;
                                }
                                break;
                            // Screen 5: shop navigation, handled only while shopPhase is 0.
                            // gameState[14] is the highlighted option, [15] the page, [16] the
                            // focus level and [17] the item index.
                            case 5:
                                if (shopPhase == 0) {
                                    Actor actor;
                                    // Bits read by getBits(itemFlags, 2, 5) decide whether option
                                    // 3 is offered on page 3.
                                    int itemFlags = (actor = actors[indexOf(Actor.partner)]).props[14];
                                    // Subtraction binds tighter than the shift, so page 2 gives (2
                                    // - 1) << 2 = 4. With option 1 highlighted the list is then
                                    // shopCategories[5].
                                    int categoryBase = gameState[15] - 1 << 2;
                                    int itemCount = 0;
                                    if (gameState[15] > 0) {
                                        itemCount = shopCategories[gameState[14] + categoryBase].length;
                                    }
                                    // Focus 0 selects option 2 unless option 2 is already selected
                                    // or the page is 2. Focus 1 steps the item index back,
                                    // wrapping to the list end. Focus 2 steps shopScroll back,
                                    // wrapping to itemCount - 1.
                                    if ((keyPressed & 0x20100) > 0) {
                                        playClick();
                                        if (gameState[16] == 0) {
                                            if (gameState[14] != 2 && gameState[15] != 2) {
                                                gameState[14] = 2;
                                            }
                                        } else if (gameState[16] == 1) {
                                            gameState[17]--;
                                            if (gameState[17] < 0) {
                                                gameState[17] = shopCategories[gameState[14] + categoryBase].length - 1;
                                            }
                                        } else if (gameState[16] == 2 && --shopScroll < 0) {
                                            shopScroll = itemCount - 1;
                                        }
                                    }
                                    // Mirror of the previous block: focus 0 selects option 0,
                                    // focus 1 steps the item forward with wrap to 0, focus 2 steps
                                    // shopScroll forward with wrap to 0.
                                    if ((keyPressed & 0x4004) > 0) {
                                        playClick();
                                        if (gameState[16] == 0) {
                                            if (gameState[14] != 0) {
                                                gameState[14] = 0;
                                            }
                                        } else if (gameState[16] == 1) {
                                            gameState[17]++;
                                            if (gameState[17] > shopCategories[gameState[14] + categoryBase].length - 1) {
                                                gameState[17] = 0;
                                            }
                                        } else if (gameState[16] == 2 && ++shopScroll > itemCount - 1) {
                                            shopScroll = 0;
                                        }
                                    }
                                    // Option 1 can be selected only at focus 0, and on page 2 only
                                    // once shopItemName is not empty.
                                    if ((keyPressed & 0x10040) > 0 && gameState[16] == 0 && gameState[14] != 1
                                            && (gameState[15] != 2 || !"".equals(shopItemName))) {
                                        playClick();
                                        gameState[14] = 1;
                                    }
                                    if ((keyPressed & 0x8010) > 0 && gameState[16] == 0 && gameState[14] != 3
                                            && (gameState[15] != 2 || !"".equals(shopItemName))
                                            && (gameState[15] != 3 || getBits(itemFlags, 2, 5) != 1)) {
                                        playClick();
                                        gameState[14] = 3;
                                    }
                                    // Confirm clears the message and enters shopPhase 1 with the
                                    // highlighted option. Only the last branch also clears
                                    // shopDelay and records the item from gameState[17].
                                    if ((keyPressed & 0x41020) > 0) {
                                        shopMessage = "";
                                        playClick();
                                        if (gameState[15] == 0) {
                                            shopTimer = 0L;
                                            shopPhase = 1;
                                            shopSelection = gameState[14];
                                        } else if (gameState[15] == 1 && gameState[16] == 0
                                                && (gameState[14] == 0 || gameState[14] == 1)) {
                                            shopSelection = gameState[14];
                                            shopTimer = 0L;
                                            shopPhase = 1;
                                        } else if (gameState[15] == 2 && gameState[16] == 0 && gameState[14] == 0
                                                || gameState[15] == 3 && gameState[14] == 3 && gameState[16] == 0
                                                && getBits(itemFlags, 2, 5) == 1) {
                                            shopTimer = 0L;
                                            shopPhase = 1;
                                            shopSelection = gameState[14];
                                        } else {
                                            shopDelay = 0L;
                                            shopTimer = 0L;
                                            shopPhase = 1;
                                            shopSelection = gameState[14];
                                            shopItem = gameState[17];
                                        }
                                    }
                                    // Back key unwinds one level: focus 2 or 1 returns to focus 0
                                    // and resets its index. On page 0 it leaves the shop, clearing
                                    // saveData[1904]; on any other page it returns to page 0.
                                    if ((keyPressed & 0x2000) > 0) {
                                        playClick();
                                        if (gameState[16] == 2) {
                                            gameState[16] = 0;
                                            shopScroll = 0;
                                            break;
                                        }
                                        if (gameState[16] == 1) {
                                            gameState[16] = 0;
                                            gameState[17] = 0;
                                            break;
                                        }
                                        if (gameState[15] == 0) {
                                            gameState[14] = 0;
                                            shopDelay = 0L;
                                            setScreen(0);
                                            if (saveData[1904] == 1) {
                                                saveData[1904] = 0;
                                            }
                                            break;
                                        }
                                        gameState[15] = 0;
                                    }
                                }
                                break;
                            // Screen 6: choice list. The cursor wraps, so with 3 choices 0x4004
                            // from 0 goes to 2. Each move resets scrollTick.
                            case 6:
                                if ((keyPressed & 0x4004) > 0) {
                                    gameState[13]--;
                                    if (gameState[13] < 0) {
                                        gameState[13] = choiceList.length - 1;
                                    }
                                    scrollTick = 0;
                                }
                                if ((keyPressed & 0x20100) > 0) {
                                    gameState[13]++;
                                    if (gameState[13] > choiceList.length - 1) {
                                        gameState[13] = 0;
                                    }
                                    scrollTick = 0;
                                }
                                // Only 0x1000 or 0x40020 confirms. Any other key leaves the screen
                                // in place.
                                if ((keyPressed & 0x1000) <= 0 && (keyPressed & 0x40020) <= 0) {
                                    break;
                                }
                                // Returns to the screen in gameState[1], applies the chosen row's
                                // value, resets the cursor to 0 and plays sound 7.
                                setScreen(gameState[1]);
                                applyChoice(choiceList[gameState[13]][1], false);
                                if (choiceMode == 2) {
                                    choiceMode = 1;
                                }
                                gameState[13] = 0;
                                playSound(7);
                                scrollTick = 0;
                                break;
                            // Screen 7: the open list menu. Soft keys are forced to 1 and -1 on
                            // every frame it handles.
                            case 7:
                                leftSoftKey = 1;
                                rightSoftKey = -1;
                                // Stat page scrolling wraps across the 12 stats, from 0 back to 11
                                // and from 11 to 0.
                                if (menuPage == 1) {
                                    if ((keyPressed & 0x4004) > 0) {
                                        playClick();
                                        menuRowsDirty = 1;
                                        if (statScroll > 0) {
                                            statScroll--;
                                        } else {
                                            statScroll = statCount - 1;
                                        }
                                    }
                                    if ((keyPressed & 0x20100) > 0) {
                                        playClick();
                                        menuRowsDirty = 1;
                                        if (statScroll < statCount - 1) {
                                            statScroll++;
                                        } else {
                                            statScroll = 0;
                                        }
                                    }
                                }
                                // Roster page: a confirm on a listed character (gameState[46] set
                                // by the last paint) runs the eligibility checks.
                                if (menuPage == 2 && gameState[0] == 7) {
                                    moveCursor(6);
                                    if ((keyPressed & 0x40020) > 0 && gameState[46] >= 0) {
                                        int character = gameState[46];
                                        // Character records in saveData are 19 bytes long starting
                                        // at 150, so byte 17 of character c is at 150 + c * 19 +
                                        // 17.
                                        saveData[66] = (byte) gameState[46];
                                        saveData[68] = saveData[150 + gameState[46] * 19 + 17];
                                        int spare = 0;
                                        int eligible = 1;
                                        byte level = saveData[150 + character * 19];
                                        int spareCount = 0;
                                        int maxed = 0;
                                        // saveData[45] is the last of the 12 stats copied at area
                                        // start (34 + 11). A value of 30 or more blocks the
                                        // selection.
                                        if (saveData[45] >= 30) {
                                            maxed = 1;
                                        }
                                        // characterData holds 201 bytes per character. The
                                        // character is refused if byte 17 is not -1, byte 22 is 1,
                                        // its saved level is below 11, it is already in
                                        // saveData[86], or the stat above is maxed.
                                        if (characterData[character * 201 + 17] != -1
                                                || characterData[character * 201 + 22] == 1 || level < 11
                                                || saveData[86] == character || maxed == 1) {
                                            eligible = 0;
                                        }
                                        if (saveData[1806] < 7) {
                                            eligible = 0;
                                        }
                                        // Combined with the test above, eligibility needs
                                        // saveData[86] to be 127. A value equal to the character
                                        // fails the first test, and any other non-127 value fails
                                        // this one. saveData[87] must also differ from the
                                        // character.
                                        if (saveData[86] != 127 && saveData[86] != character
                                                || saveData[87] == character) {
                                            eligible = 0;
                                        }
                                        int specialFlag;
                                        // The special route is taken when saveData[70] is 0 or
                                        // less and bit value 8 of progressFlags is set. An
                                        // eligible character then goes to screen 21 instead of 18.
                                        if (saveData[70] <= 0 && (progressFlags & 8) != 0) {
                                            specialFlag = 1;
                                        } else {
                                            specialFlag = 0;
                                        }
                                        if (eligible == 1 && specialFlag == 1) {
                                            setScreen(21);
                                        } else if (eligible == 1) {
                                            setScreen(18);
                                        }
                                    }
                                }
                                // Key 0x2000 closes the menu, restores the default soft keys and
                                // returns to the main menu with menuState[2] reset.
                                if ((keyPressed & 0x2000) > 0) {
                                    menuOpen = 0;
                                    menuCursor = 0;
                                    leftSoftKey = 112;
                                    rightSoftKey = 21;
                                    setScreen(10);
                                    menuState[2] = 0;
                                }
                                // Both of these masks reset the cursor and clear menuRedraw.
                                // Unless fullRedraw is set, the next paint then redraws only the
                                // dirty rows.
                                if ((keyPressed & 0x8010) > 0) {
                                    menuRedraw = 0;
                                    playClick();
                                    menuCursor = 0;
                                }
                                if ((keyPressed & 0x10040) > 0) {
                                    menuRedraw = 0;
                                    playClick();
                                    menuCursor = 0;
                                }
                                // On page 0 the cursor moving above row 0 scrolls back a page and
                                // lands on row 4. For example, pageOffset 2 becomes 1 with the
                                // cursor on the last row.
                                if ((keyPressed & 0x4004) > 0) {
                                    if (menuPage == 0 && menuCursor == 0 && pageOffset > 0) {
                                        pageOffset--;
                                        menuCursor = 4;
                                        menuRowsDirty = 1;
                                    } else if (menuCursor > 0) {
                                        menuCursor--;
                                        menuRowsDirty = 1;
                                    }
                                }
                                if ((keyPressed & 0x20100) > 0) {
                                    if (menuPage == 0) {
                                        menuRowsDirty = 1;
                                        // At the last filled row, the cursor pages forward only
                                        // when maxRowId exceeds the last id shown. The break
                                        // leaves the screen switch.
                                        if (menuCursor >= rowCount - 1) {
                                            // last filled row id on the page
                                            int lastId = -1;
                                            int index = rowIds.length - 1;
                                            // Reads rowIds from the end until an entry is not -1.
                                            // For {3, 7, -1, -1, -1} it reads three -1 values,
                                            // then 7. If every entry is -1, lastId stays -1.
                                            for (; lastId == -1 && index > -1; lastId = rowIds[index], index--) {}
                                            int spare = 0;
                                            if (maxRowId > lastId) {
                                                pageOffset++;
                                                menuCursor = 0;
                                                menuRowsDirty = 1;
                                            }
                                            break;
                                        }
                                        menuCursor++;
                                        break;
                                    }
                                    // Other pages stop at pageItemCounts[menuPage] - 1, so page 1
                                    // allows rows 0 and 1.
                                    if (menuCursor < pageItemCounts[menuPage] - 1) {
                                        menuRowsDirty = 1;
                                        menuCursor++;
                                    }
                                }
                                break;
                            // Screen 10: main menu. The selected row is menuState[1] +
                            // menuState[2].
                            case 10:
                                refreshMenu();
                                moveCursor(menuItemCount);
                                // While a script runs, row 4 is skipped. Arriving with
                                // menuState[7] at 3 moves on to 5; arriving with 5 moves back to
                                // 3.
                                if (scriptRunning && menuState[1] == 4 && menuState[7] == 3) {
                                    menuState[1]++;
                                } else if (scriptRunning && menuState[1] == 4 && menuState[7] == 5) {
                                    menuState[1]--;
                                }
                                hudMode = 0;
                                // Leaving the menu after it was opened over dialog or script
                                // (savedScreen 1 or 2) restores that screen, its return screen,
                                // the player's action and any pending action command. All saved
                                // fields are then set back to -1.
                                if ((keyPressed & 0x2000) > 0) {
                                    leftSoftKey = 112;
                                    rightSoftKey = 21;
                                    if (savedScreen == 1 || savedScreen == 2) {
                                        if (savedActionState != -1) {
                                            Actor.player.action = savedActionState;
                                        }
                                        savedActionState = -1;
                                        setScreen(savedScreen);
                                        gameState[1] = savedPrevScreen;
                                        returnScreen = savedReturnScreen;
                                        if (savedActionCommand != -1) {
                                            if (!scriptRunning && !inBattle) {
                                                Actor.player.setAction(savedActionCommand);
                                            }
                                            savedActionCommand = -1;
                                        }
                                        savedReturnScreen = -1;
                                        savedScreen = -1;
                                        savedPrevScreen = -1;
                                        break;
                                    }
                                    // A menu opened from the game view (returnScreen 0) resumes
                                    // the world before returning to screen 0.
                                    if (returnScreen == 0) {
                                        resumeGame();
                                    }
                                    setScreen(0);
                                }
                                // Rows: 0 opens the stat page, 1 the guide page, 2 settings, 3
                                // screen 13, 4 queues event 98 with 8 (not while a script runs), 5
                                // screen 12, 6 closes. Sound 7 plays for every confirm.
                                if ((keyPressed & 0x41020) > 0) {
                                    switch (menuState[1] + menuState[2]) {
                                        case 0:
                                            menuOpen = 1;
                                            menuRedraw = 1;
                                            menuPage = 1;
                                            setScreen(7);
                                            break;
                                        case 1:
                                            menuOpen = 1;
                                            menuRedraw = 1;
                                            menuPage = 0;
                                            setScreen(7);
                                            break;
                                        case 2:
                                            initSettings(advancedSettings);
                                            setScreen(22);
                                            break;
                                        case 3:
                                            setScreen(13);
                                            break;
                                        case 4:
                                            if (!scriptRunning) {
                                                saveArea = areaId;
                                                saveData[1900] = -1;
                                                queueEvent(98, 8);
                                            }
                                            break;
                                        case 5:
                                            setScreen(12);
                                            break;
                                        case 6:
                                            leftSoftKey = 112;
                                            rightSoftKey = 21;
                                            setScreen(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    playSound(7);
                                }
                                break;
                            // Screen 11: reward display. Confirm resets rewardState 1 or -1 to 0
                            // and returns to gameState[1], or to screen 0 when that is 11. It
                            // clears the reward, asks the next paint to search again, and moves
                            // rewardPending from 1 to 2.
                            case 11:
                                if ((keyPressed & 0x41020) > 0) {
                                    if (rewardState == 1 || rewardState == -1) {
                                        rewardState = 0;
                                    }
                                    if (gameState[1] != 11) {
                                        restoreBackground();
                                        setScreen(gameState[1]);
                                    } else {
                                        setScreen(0);
                                    }
                                    rewardId = -1;
                                    rewardCheck = 1;
                                    if (rewardPending == 1) {
                                        rewardPending = 2;
                                    }
                                }
                                break;
                            // Screen 12: row 0 flips vibration between 0 and 1 with XOR. Row 1 and
                            // the back key return to the main menu with returnScreen 12.
                            case 12:
                                moveCursor(menuItemCount);
                                if ((keyPressed & 0x41020) > 0) {
                                    switch (menuState[1] + menuState[2]) {
                                        case 0:
                                            playSound(7);
                                            vibration ^= 1;
                                            if (saveData[78] == 1) {
                                                saveGame();
                                            }
                                            break;
                                        case 1:
                                            playSound(7);
                                            leftSoftKey = 112;
                                            rightSoftKey = 21;
                                            menuState[1] = 0;
                                            returnScreen = 12;
                                            setScreen(10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((keyPressed & 0x2000) > 0) {
                                    menuState[1] = 0;
                                    returnScreen = 12;
                                    setScreen(10);
                                }
                                break;
                            // Screen 13: row 0 reloads the font, flags the game as continuing and
                            // queues event 98 with 3. It saves progress when saveData[78] is 0,
                            // clears every saved menu state and enables the menu. Row 1 returns to
                            // the main menu.
                            case 13:
                                moveCursor(menuItemCount);
                                if ((keyPressed & 0x41020) > 0) {
                                    switch (menuState[1] + menuState[2]) {
                                        case 0:
                                            if (null != font) {
                                                font.release();
                                                font = null;
                                                font = loadSpriteSet(35, 7, true);
                                            }
                                            playSound(7);
                                            continueGame = true;
                                            queueEvent(98, 3);
                                            if (saveData[78] == 0) {
                                                saveProgress(false);
                                            }
                                            savedActionState = -1;
                                            savedScreen = -1;
                                            savedPrevScreen = -1;
                                            savedReturnScreen = -1;
                                            menuEnabled = true;
                                            savedActionCommand = -1;
                                            break;
                                        case 1:
                                            leftSoftKey = 112;
                                            rightSoftKey = 21;
                                            menuState[1] = 0;
                                            returnScreen = 13;
                                            playSound(7);
                                            setScreen(10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((keyPressed & 0x2000) > 0) {
                                    menuState[1] = 0;
                                    returnScreen = 13;
                                    setScreen(10);
                                }
                                break;
                            // Screen 14: while saveStep is 0, row 0 saves and starts the step
                            // counter; row 1 goes back to the main menu. If the save was made from
                            // dialog (pausedScreen 1), the dialog screen is restored with return
                            // screen 2.
                            case 14:
                                moveCursor(menuItemCount);
                                if (saveStep == 0) {
                                    if ((keyPressed & 0x41020) > 0) {
                                        switch (menuState[1] + menuState[2]) {
                                            case 0:
                                                playSound(7);
                                                saveGame();
                                                saveStep++;
                                                fullRedraw = true;
                                                screenDirty = true;
                                                if (pausedScreen == 1) {
                                                    setScreen(1);
                                                    gameState[1] = 2;
                                                }
                                                break;
                                            case 1:
                                                playSound(7);
                                                menuState[1] = 0;
                                                returnScreen = 14;
                                                setScreen(10);
                                                break;
                                            default:
                                                break;
                                        }
                                        leftSoftKey = 112;
                                        rightSoftKey = 21;
                                    }
                                } else {
                                    fullRedraw = true;
                                    if (++saveStep > 10) {
                                        setScreen(0);
                                    }
                                }
                                if ((keyPressed & 0x2000) > 0) {
                                    menuState[1] = 0;
                                    returnScreen = 14;
                                    setScreen(10);
                                }
                                break;
                            case 15:
                                moveCursor(menuItemCount);
                                if ((keyPressed & 0x41020) > 0) {
                                    switch (menuState[1] + menuState[2]) {
                                        case 0:
                                            setScreen(17);
                                            break;
                                        case 1:
                                            leftSoftKey = 112;
                                            rightSoftKey = 125;
                                            setScreen(7);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Screen 16: row 0 runs task 5 and queues event 98 with 8 when
                            // saveResult stays 0. Row 1 returns to the list menu if it is open,
                            // otherwise to the main menu.
                            case 16:
                                moveCursor(menuItemCount);
                                if ((keyPressed & 0x41020) > 0) {
                                    playSound(7);
                                    switch (menuState[1] + menuState[2]) {
                                        case 0:
                                            saveResult = 0;
                                            runTask(5);
                                            if (saveResult == 0) {
                                                queueEvent(98, 8);
                                            }
                                            break;
                                        case 1:
                                            leftSoftKey = 112;
                                            rightSoftKey = 21;
                                            if (menuOpen == 1) {
                                                setScreen(7);
                                                break;
                                            }
                                            menuState[1] = 0;
                                            returnScreen = 16;
                                            setScreen(10);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if ((keyPressed & 0x2000) > 0) {
                                    menuState[1] = 0;
                                    returnScreen = 13;
                                    setScreen(10);
                                }
                                break;
                            // Screen 17: confirm sets saveData[67] to 3 and the clock to 21600000
                            // (six times the 3600000 the debug key adds). It closes the menu and
                            // sets gameState[0] directly to 0 instead of calling setScreen, then
                            // posts event 133.
                            case 17:
                                moveCursor(menuItemCount);
                                if ((keyPressed & 0x2000) > 0) {
                                    leftSoftKey = 112;
                                    rightSoftKey = 21;
                                    setScreen(7);
                                }
                                if ((keyPressed & 0x41020) > 0) {
                                    saveData[67] = 3;
                                    setClockTime(21600000);
                                    leftSoftKey = 112;
                                    rightSoftKey = 125;
                                    menuOpen = 0;
                                    fullRedraw = true;
                                    gameState[0] = 0;
                                    postEvent(133, -3, 30, 0, -1);
                                }
                                break;
                            // Screens 18 and 19 both return to the list menu. Back restores right
                            // soft key 21; confirm sets it to 125.
                            case 18:
                                moveCursor(menuItemCount);
                                if ((keyPressed & 0x2000) > 0) {
                                    leftSoftKey = 112;
                                    rightSoftKey = 21;
                                    setScreen(7);
                                }
                                if ((keyPressed & 0x41020) > 0) {
                                    leftSoftKey = 112;
                                    rightSoftKey = 125;
                                    setScreen(7);
                                }
                                break;
                            case 19:
                                moveCursor(menuItemCount);
                                if ((keyPressed & 0x2000) > 0) {
                                    leftSoftKey = 112;
                                    rightSoftKey = 21;
                                    setScreen(7);
                                }
                                if ((keyPressed & 0x41020) > 0) {
                                    leftSoftKey = 112;
                                    rightSoftKey = 125;
                                    setScreen(7);
                                }
                                break;
                            // Screen 20: four rows. The back key returns to the game view.
                            case 20:
                                moveCursor(4);
                                if ((keyPressed & 0x2000) > 0) {
                                    setScreen(0);
                                }
                                break;
                            // Screen 21: row 0 continues to screen 18, row 1 to screen 15.
                            case 21:
                                moveCursor(menuItemCount);
                                if ((keyPressed & 0x2000) > 0) {
                                    leftSoftKey = 112;
                                    rightSoftKey = 21;
                                    setScreen(7);
                                }
                                if ((keyPressed & 0x41020) > 0) {
                                    switch (menuState[1] + menuState[2]) {
                                        case 0:
                                            setScreen(18);
                                            break;
                                        case 1:
                                            setScreen(15);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Screen 22: settings with 4 rows when advancedSettings is set,
                            // otherwise 2.
                            case 22:
                                moveCursor(advancedSettings ? 4 : 2);
                                if ((keyPressed & 0x2000) > 0) {
                                    menuState[1] = 0;
                                    returnScreen = 22;
                                    setScreen(10);
                                    screenDirty = true;
                                    break;
                                }
                                // Row 0 accepts any key in 0x59070 and applies settingValue false.
                                // The other rows apply settingValue true on confirm only.
                                if (menuState[1] + menuState[2] == 0) {
                                    if ((keyPressed & 0x59070) > 0) {
                                        settingValue = false;
                                        fullRedraw = true;
                                        applySettings();
                                        if (clickSound) {
                                            playSound(7);
                                        }
                                    }
                                    break;
                                }
                                if ((keyPressed & 0x41020) > 0) {
                                    settingValue = true;
                                    fullRedraw = true;
                                    applySettings();
                                    playSound(7);
                                }
                                break;
                            // Screen 24: look customization. Three slots are cycled by two masks.
                            // step records +1 or -1 when the pressed mask fits the current slot.
                            case 24:
                                {
                                    int step = 0;
                                    if ((keyPressed & 0x2000) > 0) {
                                        fullRedraw = true;
                                        customConfirmed = false;
                                        applyCustomization();
                                        setScreen(2);
                                    } else if ((keyPressed & 0x1000) > 0) {
                                        if (presetUnlocked[customPreset]) {
                                            fullRedraw = true;
                                            playSound(7);
                                            setScreen(27);
                                        }
                                    } else if ((keyPressed & 0x20100) > 0) {
                                        fullRedraw = true;
                                        if (++customSlot >= 3) {
                                            customSlot = 0;
                                        }
                                    } else if ((keyPressed & 0x4004) > 0) {
                                        fullRedraw = true;
                                        if (--customSlot < 0) {
                                            customSlot = 2;
                                        }
                                    } else if ((keyPressed & 0x10040) > 0) {
                                        if (customSlot != 0) {
                                            step = 1;
                                        }
                                    } else if ((keyPressed & 0x40020) > 0) {
                                        if (customSlot == 0) {
                                            step = 1;
                                        }
                                    } else if ((keyPressed & 0x8010) > 0 && customSlot != 0) {
                                        step = -1;
                                    }
                                    // A nonzero step marks the look changed for customSlot and
                                    // clears Actor.lookDirty before the slot's value is updated.
                                    if (step != 0) {
                                        int randomized = 0;
                                        lookChanged = 1;
                                        lookSlot = customSlot;
                                        Actor.lookDirty = false;
                                        switch (customSlot) {
                                            // Slot 0 rerolls both colour slots at random instead
                                            // of stepping its own value. randomized keeps
                                            // customValues[0] unchanged.
                                            case 0:
                                                {
                                                    fullRedraw = true;
                                                    customValue = customValues[customSlot] + step;
                                                    randomized = 1;
                                                    int spare = 0;
                                                    // pick two random colours that differ from both reference characters
                                                    for (int slot = 0; slot < 2; slot++) {
                                                        int base;
                                                        int color;
                                                        do {
                                                            if (slot == 0) {
                                                                base = 5;
                                                            } else {
                                                                base = 7;
                                                            }
                                                        } while ((color = (random.nextInt() & 0x7fffffff) % 16)
                                                                == characterData[base + 1] || color == characterData[base + 202]);
                                                        int[] values = customValues;
                                                        byte[] data = customData;
                                                        byte colorByte = (byte) color;
                                                        // Colour slot 0 goes to customData[3] and
                                                        // customValues[1]; colour slot 1 goes to
                                                        // customData[5] and customValues[2].
                                                        data[(slot << 1) + 3] = colorByte;
                                                        values[slot + 1] = colorByte;
                                                    }
                                                    break;
                                                }
                                            // Steps within 0..15 with wrap, skipping the colours
                                            // of the first two character records. For example, 15
                                            // + 1 wraps to 0, and if 0 is excluded it moves on to
                                            // 1.
                                            case 1:
                                                customValue = customValues[customSlot];
                                                do {
                                                    if ((customValue += step) > 15) {
                                                        customValue = 0;
                                                    }
                                                    if (customValue < 0) {
                                                        customValue = 15;
                                                    }
                                                } while (customValue == characterData[6] || customValue == characterData[207]);
                                                colorIndices[2] = colorIndices[2] - 1;
                                                if (colorIndices[2] < 0) {
                                                    colorIndices[2] = 15;
                                                }
                                                saveData[5] = (byte) colorIndices[2];
                                                break;
                                            case 2:
                                                customValue = customValues[customSlot];
                                                do {
                                                    if ((customValue += step) > 15) {
                                                        customValue = 0;
                                                    }
                                                    if (customValue < 0) {
                                                        customValue = 15;
                                                    }
                                                } while (customValue == characterData[8] || customValue == characterData[209]);
                                                colorIndices[3] = colorIndices[3] - 1;
                                                if (colorIndices[3] < 0) {
                                                    colorIndices[3] = 15;
                                                }
                                                saveData[7] = (byte) colorIndices[3];
                                                break;
                                            default:
                                                break;
                                        }
                                        // Slots 1 and 2 store their stepped value. Slot 0 already
                                        // wrote its colours directly.
                                        if (randomized == 0) {
                                            customValues[customSlot] = customValue;
                                        }
                                        customPreset = 0;
                                        fullRedraw = true;
                                        leftSoftKey = 1;
                                        rightSoftKey = 5;
                                        // Bytes 5 and 7 are refreshed from both colour slots
                                        // before the slot is applied and the player redrawn.
                                        customData[5] = (byte) customValues[1];
                                        customData[7] = (byte) customValues[2];
                                        applyCustomSlot(customSlot, customData);
                                        refreshPlayer();
                                        customPreset = 0;
                                    }
                                    break;
                                }
                            // Screen 25: confirm sets the Actor permission flags, puts the
                            // partner's props[28] to 3, posts event 182 with the row and sets
                            // player action 5. Back returns to screen 0 without these changes.
                            case 25:
                                moveCursor(8);
                                if ((keyPressed & 0x41020) > 0) {
                                    Actor.allowMove = 1;
                                    Actor.allowRun = 0;
                                    Actor.allowTalk = 1;
                                    Actor.allowMenu = 1;
                                    Actor.allowSkip = 0;
                                    Actor.allowSave = 1;
                                    Actor companion;
                                    (companion = Actor.partner).props[28] = 3;
                                    postEvent(182, menuState[1] + menuState[2], -1, -1, -1);
                                    Actor.player.setAction(5);
                                    setScreen(0);
                                }
                                if ((keyPressed & 0x2000) > 0) {
                                    setScreen(0);
                                }
                                break;
                            // Screen 26: back opens settings with returnScreen 26. Two masks cycle
                            // optionIndex through 0..2 and force a full redraw.
                            case 26:
                                if ((keyPressed & 0x2000) > 0) {
                                    menuState[1] = 0;
                                    returnScreen = 26;
                                    initSettings(advancedSettings);
                                    setScreen(22);
                                    screenDirty = true;
                                }
                                if ((keyPressed & 0x10040) > 0) {
                                    if (++optionIndex > 2) {
                                        optionIndex = 0;
                                    }
                                    fullRedraw = true;
                                }
                                if ((keyPressed & 0x8010) > 0) {
                                    if (--optionIndex < 0) {
                                        optionIndex = 2;
                                    }
                                    fullRedraw = true;
                                }
                                break;
                            // Screen 27: confirm or return for the customization.
                            case 27:
                                moveCursor(menuItemCount);
                                if ((keyPressed & 0x41020) > 0) {
                                    playSound(7);
                                    switch (menuState[1] + menuState[2]) {
                                        case 0:
                                            {
                                                // Row 0 applies the look and stores the preset.
                                                // Preset 0 also copies saveData[4..7] into
                                                // saveData[1504..1507].
                                                customConfirmed = true;
                                                applyCustomization();
                                                saveData[97] = (byte) customPreset;
                                                if (customPreset == 0) {
                                                    saveData[1504] = saveData[4];
                                                    saveData[1505] = saveData[5];
                                                    saveData[1506] = saveData[6];
                                                    saveData[1507] = saveData[7];
                                                }
                                                // Renders the player's four sprite parts into the
                                                // buffer at x 720 with prerendering set, the same
                                                // steps as loading step 116. Then it goes to screen
                                                // 2.
                                                Sprite sprite = Actor.sprites[Actor.player.spriteIndex];
                                                renderProps = Actor.player.props;
                                                prerendering = true;
                                                sprite.render(bufferGraphics, 0, 720, 0);
                                                sprite.render(bufferGraphics, 1, 720, 0);
                                                sprite.render(bufferGraphics, 2, 720, 0);
                                                sprite.render(bufferGraphics, 3, 720, 0);
                                                prerendering = false;
                                                setScreen(2);
                                                break screens;
                                            }
                                        case 1:
                                            fullRedraw = true;
                                            setScreen(24);
                                            break screens;
                                        default:
                                            break screens;
                                    }
                                }
                                // Back key returns to the customization screen with a full redraw.
                                if ((keyPressed & 0x2000) > 0) {
                                    fullRedraw = true;
                                    setScreen(24);
                                }
                                break;
                            // Screen 31: pause. Key 0x40020 restores the soft keys and screens
                            // saved at pause time, replays the held sound once and marks every
                            // layer dirty.
                            case 31:
                                if ((keyPressed & 0x40020) > 0) {
                                    leftSoftKey = pausedLeftKey;
                                    rightSoftKey = pausedRightKey;
                                    gameState[0] = pausedScreen;
                                    gameState[1] = pausedPrevScreen;
                                    if (pausedSound > -1) {
                                        playSound(pausedSound);
                                        pausedSound = -1;
                                    }
                                    overlayDirty = true;
                                    fullRedraw = true;
                                    statusDirty = true;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Debug clock keys in debug mode 4: 0x400 adds 3600000 and 0x800 adds 600000. The
                // second ends the phase at once.
                if (debugMode == 4) {
                    if ((keyPressed & 0x400) > 0) {
                        advanceClock(3600000);
                    }
                    if ((keyPressed & 0x800) > 0) {
                        advanceClock(600000);
                        return;
                    }
                }
                break;
            // Paint phase. An exception anywhere in it ends the frame silently, without the final
            // reset of fullRedraw.
            case 2:
                try {
                    // The pause screen is not repainted while nothing is dirty.
                    if (gameState[0] == 31 && !fullRedraw && !screenDirty && !statusDirty) {
                        return;
                    }
                    // Screens are painted only while menuState[0] is 0. While it is still 10 only
                    // the letterbox and soft-key parts below run.
                    switch (menuState[0]) {
                        case 0:
                            // An open list menu hides everything else. menuRedraw becomes 1 when
                            // fullRedraw is set or it was already 1.
                            if (menuOpen == 1) {
                                if (!fullRedraw && menuRedraw != 1) {
                                    menuRedraw = 0;
                                } else {
                                    menuRedraw = 1;
                                }
                                Graphics gfx = bufferGraphics;
                                gameState[50] = 0;
                                if (menuRedraw == 1) {
                                    gfx.setColor(6291570);
                                    gfx.fillRect(0, 26, 240, 248);
                                    gfx.setColor(6291570);
                                    gfx.drawLine(0, 26, 240, 26);
                                }
                                switch (menuPage) {
                                    case 0:
                                        {
                                            // Guide page chrome: title bar, framed box and five
                                            // separator lines at y 76, 89, 102, 115 and 128.
                                            if (menuRedraw == 1) {
                                                drawMenuBackground();
                                                bufferGraphics.setColor(1780800);
                                                bufferGraphics.fillRect(13, 30, 214, 13);
                                                bufferGraphics.setColor(14413307);
                                                bufferGraphics.fillRect(13, 43, 214, 2);
                                                String title = getText(menuText, 2);
                                                font.setPalette(0);
                                                font.drawString(bufferGraphics, title, 20, 31, 32);
                                                drawBox(0, 0, 22, 59, 196, 80, 3, false);
                                                drawBox(15661055, 15661055, 23, 60, 194, 78, 3, false);
                                                int spare = 0;
                                                for (int line = 1; line <= 5; line++) {
                                                    drawGradientBar(bufferGraphics, 25, 63 + line * 13, 190, 1, 15527, 15661055,
                                                            false, 4);
                                                }
                                            }
                                            // The cursor frame sits 14 pixels per row below 59, so
                                            // row 2 draws at y 87.
                                            if (menuRedraw == 1 || menuRowsDirty == 1) {
                                                int spareX = 0;
                                                int spareY = 0;
                                                int cursorY = 59 + menuCursor * 14;
                                                uiSprite.drawFrame(bufferGraphics, 110, 26, cursorY, 0, 0, 0);
                                            }
                                            if (menuRedraw != 1 && menuRowsDirty != 1) {
                                                break;
                                            }
                                            // All row ids are reset and a single entry is drawn,
                                            // so rowCount ends at 1.
                                            for (int i = 0; i < 5; i++) {
                                                rowIds[i] = -1;
                                            }
                                            int spare = 0;
                                            rowCount = 0;
                                            // Each guide entry takes three texts. saveData[109] =
                                            // 4 reads title 12, body 13 and footer 14.
                                            int entry = saveData[109] * 3;
                                            drawBox(0, 0, 22, 184, 196, 82, 3, false);
                                            drawBox(15661055, 15661055, 23, 185, 194, 80, 3, false);
                                            drawGradientBar(bufferGraphics, 18, 184, 203, 17, 6209, 15527, false, 1);
                                            bufferGraphics.setColor(0);
                                            bufferGraphics.fillRect(18, 184, 204, 1);
                                            bufferGraphics.setColor(0);
                                            bufferGraphics.fillRect(18, 200, 204, 1);
                                            font.setPalette(0);
                                            font.drawString(bufferGraphics, getText(commonText, 176), 25, 190, 0);
                                            font.drawString(bufferGraphics, getText(guideText, entry), 80, 190, 0);
                                            font.setPalette(1);
                                            // With rowCount 0 the body starts at y 25 + 0 + 37 + 4
                                            // = 66.
                                            font.drawStringIn(bufferGraphics, getText(guideText, entry + 1), 55,
                                                    25 + rowCount * 15 + 37 + 4, 160, 4);
                                            font.drawStringIn(bufferGraphics, getText(guideText, entry + 2), 25, 206, 194, 4);
                                            rowCount++;
                                            break;
                                        }
                                    case 1:
                                        {
                                            // Stat page: the background, frames and the three
                                            // roster counts are redrawn only on a full menu
                                            // redraw.
                                            if (menuRedraw == 1) {
                                                bufferGraphics.setColor(11427265);
                                                bufferGraphics.fillRect(0, 0, 240, 300);
                                                drawFramedRect(bufferGraphics, 20, 3, 198, 24, 0, 2965845);
                                                drawBox(0, 0, 19, 102, 200, 172, 3, false);
                                                drawBox(15661055, 15661055, 20, 103, 198, 170, 3, false);
                                                drawBox(0, 0, 19, 29, 200, 68, 3, false);
                                                drawBox(15661055, 15661055, 20, 30, 198, 66, 3, false);
                                                int grownCount = 0;
                                                int missingCount = 0;
                                                int specialCount = 0;
                                                int characterCount;
                                                // characterData holds 201 bytes per character, so
                                                // its length divided by 201 is the character count.
                                                rosterEntries = new int[characterCount = characterData.length / 201][2];
                                                for (int c = 0; c < characterCount; c++) {
                                                    rosterEntries[c][0] = -1;
                                                }
                                                for (int c = 0; c < characterCount; c++) {
                                                    byte level = saveData[150 + c * 19];
                                                    rosterEntries[c][0] = c;
                                                    rosterEntries[c][1] = level;
                                                    // A negative saved level counts as missing. Bit 0 of
                                                    // record byte 15 counts as special; otherwise a
                                                    // level of 30 or more counts as grown.
                                                    if (level >= 0) {
                                                        if ((saveData[150 + c * 19 + 15] & 1) == 1) {
                                                            specialCount++;
                                                        } else if (saveData[150 + c * 19] >= 30) {
                                                            grownCount++;
                                                        }
                                                    } else {
                                                        missingCount++;
                                                    }
                                                }
                                                // Bytes 184 and 203 are byte 15 of characters 1 and
                                                // 2 (150 + c * 19 + 15). When both are set, they
                                                // count as one special character.
                                                if ((saveData[184] & 1) == 1 && (saveData[203] & 1) == 1) {
                                                    specialCount--;
                                                }
                                                if (menuRedraw == 1 || overlayDirty) {
                                                    font.setPalette(1);
                                                    uiSprite.drawFrame(bufferGraphics, 167, 36, 40, 0, 0, 0);
                                                    font.drawString(bufferGraphics, Integer.toString(grownCount), 196, 40, 4);
                                                    font.drawString(bufferGraphics, getText(commonText, 178), 55, 40, 0);
                                                    uiSprite.drawFrame(bufferGraphics, 168, 36, 59, 0, 0, 0);
                                                    font.drawString(bufferGraphics, Integer.toString(specialCount), 196, 59, 4);
                                                    font.drawString(bufferGraphics, getText(commonText, 179), 55, 59, 0);
                                                    uiSprite.drawFrame(bufferGraphics, 165, 36, 78, 0, 0, 0);
                                                    font.drawString(bufferGraphics, Integer.toString(missingCount), 196, 78, 4);
                                                    font.drawString(bufferGraphics, getText(commonText, 180), 55, 78, 4);
                                                }
                                            }
                                            int spare = 0;
                                            if (menuRedraw == 1 || menuRowsDirty == 1) {
                                                // Five rows, 34 pixels apart starting at y 96, show
                                                // stats (row + statScroll) % 12. With statScroll 10
                                                // they show stats 10, 11, 0, 1 and 2.
                                                for (int row = 0; row < 5; row++) {
                                                    int rowY = 75 + row * 34 + 21;
                                                    Graphics rowGraphics = bufferGraphics;
                                                    int stat = (row + statScroll) % statCount;
                                                    int parity = row % 2;
                                                    int statIndex = stat;
                                                    int y = rowY;
                                                    int left = 36;
                                                    Graphics graphics = rowGraphics;
                                                    if (parity == 0) {
                                                        graphics.setColor(15661055);
                                                    } else if (parity == 1) {
                                                        graphics.setColor(14468607);
                                                    }
                                                    // The row background is not filled while the reward
                                                    // screen is current.
                                                    if (gameState[0] != 11) {
                                                        graphics.fillRect(29, y + 7, 165, 32);
                                                    }
                                                    font.setPalette(1);
                                                    font.drawString(graphics, getText(statText, statIndex + 0), 29, y + 12 + 2, 4);
                                                    int value = saveData[statIndex + 34];
                                                    // Stat 2 is shown as 100 minus its saved value, so a
                                                    // saved 30 reads 70.
                                                    if (statIndex == 2) {
                                                        value = 100 - value;
                                                    }
                                                    font.drawString(graphics, Integer.toString(value), 36 + barWidth - 50, y + 14, 8);
                                                    // A value of 47 gives 2 full 18-pixel blocks and
                                                    // remainder 7 * 5 = 35, that is 35 percent of a
                                                    // block. The partial block is 35 * 18 / 100 = 6
                                                    // pixels wide.
                                                    int fullBlocks = value / 20;
                                                    int remainder = value % 20 * 5;
                                                    int partialWidth = remainder * 18 / 100;
                                                    meterSprite.drawFrame(graphics, 0, 29, y + 2 * rowSpacing + 3, 0, 0, 0);
                                                    uiSprite.drawFrame(graphics, statIcons[statIndex], 164, y + 2 * rowSpacing + 3, 0, 0, 0);
                                                    graphics.setColor(16757760);
                                                    for (int block = 0; block < fullBlocks; block++) {
                                                        graphics.fillRoundRect(30 + block * 18 + block, y + 27 - 1, 18, 6,
                                                                3, 3);
                                                    }
                                                    if (remainder > 0) {
                                                        graphics.setColor(16744512);
                                                        graphics.fillRoundRect(30 + fullBlocks * 18 + fullBlocks, y + 27 - 1,
                                                                partialWidth, 6, 3, 3);
                                                    }
                                                    graphics.setColor(16777215);
                                                    for (int block = 0; block < fullBlocks; block++) {
                                                        graphics.fillRect(30 + block * 18 + block + 2, y + 27 + 1, 14, 2);
                                                    }
                                                    // The partial block gets its highlight only above 20
                                                    // percent. For 35 percent it is 35 * 10 / 100 - 2 =
                                                    // 1 pixel wide.
                                                    if (remainder > 20) {
                                                        graphics.fillRect(30 + fullBlocks * 18 + fullBlocks + 2, y + 27 + 1,
                                                                remainder * 10 / 100 - 2, 2);
                                                    }
                                                    // The thin meter shows progress inside the current
                                                    // block on a 75-pixel scale: 47 gives 7 * 75 / 20 =
                                                    // 26 pixels.
                                                    int meterWidth = value % 20 * 75 / 20;
                                                    graphics.setColor(40960);
                                                    graphics.fillRect(30, y + 2 * rowSpacing + 10 + 3 - 1, meterWidth, 3);
                                                    graphics.setColor(65280);
                                                    graphics.fillRect(30, y + 2 * rowSpacing + 10 + 3 - 1, meterWidth, 2);
                                                }
                                                menuRowsDirty = 0;
                                            }
                                            int spareY = 170;
                                            bufferGraphics.setColor(15596543);
                                            // animTick % 10 >> 1 cycles 0..4, animating the two
                                            // scroll arrows through five frames.
                                            uiSprite.drawFrame(bufferGraphics, 216 + (animTick % 10 >> 1), 202, 103, 0, 0, 0);
                                            uiSprite.drawFrame(bufferGraphics, 211 + (animTick % 10 >> 1), 202, 273, 0, 0, 0);
                                            drawSoftKey(gfx, 1);
                                            break;
                                        }
                                    // Roster page: lists characters whose record byte 16 has bit
                                    // 0x20. It is rebuilt and redrawn in full on every paint.
                                    case 2:
                                        {
                                            byte count = 0;
                                            int characterCount;
                                            rosterEntries = new int[characterCount = characterData.length / 201][2];
                                            for (int c = 0; c < characterCount; c++) {
                                                rosterEntries[c][0] = -1;
                                            }
                                            for (int c = 0; c < characterCount; c++) {
                                                byte level = saveData[150 + c * 19];
                                                int flagged = 0;
                                                if ((saveData[150 + c * 19 + 16] & 0x20) == 32) {
                                                    flagged = 1;
                                                }
                                                if (flagged != 0) {
                                                    rosterEntries[c][0] = c;
                                                    rosterEntries[c][1] = level;
                                                    count++;
                                                }
                                            }
                                            drawMenuBackground();
                                            bufferGraphics.setColor(1780800);
                                            bufferGraphics.fillRect(13, 30, 214, 13);
                                            bufferGraphics.setColor(14413307);
                                            bufferGraphics.fillRect(13, 43, 214, 2);
                                            String title = getText(menuText, 28);
                                            font.setPalette(0);
                                            font.drawString(bufferGraphics, title, 20, 31, 32);
                                            int spareX = 0;
                                            int spareY = 0;
                                            Object spareObject = null;
                                            // While the menu is current, the listed count goes to
                                            // menuState[3], and the row and scroll move into
                                            // gameState[45] and gameState[47].
                                            if (gameState[0] == 7) {
                                                menuState[3] = count;
                                                gameState[45] = menuState[1];
                                                gameState[47] = menuState[2];
                                            }
                                            if (menuRedraw == 1 || menuRowsDirty == 1 || overlayDirty) {
                                                // Six 30-pixel frames, 32 apart from y 62. The
                                                // highlighted frame is drawn only when at least one
                                                // character is listed.
                                                for (int row = 0; row < 6; row++) {
                                                    if (count > 0 && gameState[45] == row) {
                                                        drawFramedRect(bufferGraphics, 25, 62 + (row << 5), 190, 30, 16777215,
                                                                14413307);
                                                    } else {
                                                        drawFramedRect(bufferGraphics, 25, 62 + (row << 5), 190, 30, 0, 15661055);
                                                    }
                                                }
                                                int entry = 0;
                                                int shown = 0;
                                                // Stays -1 unless the highlighted row holds a
                                                // character. The input phase tests for -1 before
                                                // acting on a confirm.
                                                gameState[46] = -1;
                                                // Skips the first gameState[47] listed characters
                                                // and draws at most six. With scroll 2, listed
                                                // entries 2..7 appear in rows 0..5 at y 79 + row *
                                                // 32.
                                                for (; shown < 6 + gameState[47] && entry < characterCount; entry++) {
                                                    if (rosterEntries[entry][0] != -1) {
                                                        if (shown >= gameState[47]) {
                                                            int character = rosterEntries[entry][0];
                                                            if (shown == gameState[45] + gameState[47]) {
                                                                gameState[46] = character;
                                                            }
                                                            byte level = saveData[150 + character * 19];
                                                            String name = getText(nameText, characterData[character * 201] & 0xff);
                                                            // Record byte 1 picks between two marker frames, 128
                                                            // for 0 and 127 otherwise.
                                                            if (characterData[character * 201 + 1] == 0) {
                                                                uiSprite.drawFrame(bufferGraphics, 128, 19,
                                                                        79 + (shown - gameState[47] << 5), 0, 0, 0);
                                                            } else {
                                                                uiSprite.drawFrame(bufferGraphics, 127, 19,
                                                                        79 + (shown - gameState[47] << 5), 0, 0, 0);
                                                            }
                                                            font.setPalette(shown == gameState[45] + gameState[47] ? 1 : 0);
                                                            font.setPalette(1);
                                                            drawTextBlock(bufferGraphics, name, font, 35,
                                                                    74 + (shown - gameState[47] << 5), 100, true, 4);
                                                            drawBadge(bufferGraphics, 140, 83 + (shown - gameState[47] << 5), level,
                                                                    character);
                                                        }
                                                        shown++;
                                                    }
                                                }
                                            }
                                            uiSprite.drawFrame(bufferGraphics, 216 + (animTick % 10 >> 1), 115, 45, 0, 0, 0);
                                            uiSprite.drawFrame(bufferGraphics, 211 + (animTick % 10 >> 1), 115, 268, 0, 0, 0);
                                            menuRowsDirty = 0;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if (!fullRedraw) {
                                    fullRedraw = true;
                                    fullRedraw = false;
                                }
                                // Only page 1 draws a title on the top strip. menuTitleDirty is
                                // cleared on every full redraw.
                                if (menuRedraw == 1 || overlayDirty) {
                                    font.setPalette(1);
                                    switch (menuPage) {
                                        case 1:
                                            titleFont.setPalette(0);
                                            titleFont.drawString(gfx, getLabel(menuText, 29), 120, 12, 3);
                                            break;
                                        default:
                                            break;
                                    }
                                    menuTitleDirty = 0;
                                }
                                menuRedraw = 0;
                            } else if (gameState[0] == 20) {
                                if (fullRedraw) {
                                    drawBackdrop(bufferGraphics, false);
                                    font.setPalette(1);
                                    font.drawString(bufferGraphics, "_E - LOFT_", 120, 12, 3);
                                }
                                if (overlayDirty) {
                                    bufferGraphics.setColor(loftColor);
                                    bufferGraphics.fillRect(0, 142, 240, 32);
                                    bufferGraphics.fillRect(0, 67, 240, 48);
                                    font.setPalette(0);
                                    font.drawWrapped(bufferGraphics,
                                            new StringBuffer().append("Cost|$").append(loftCosts[menuState[2] + menuState[1]]).toString(),
                                            180, 75, 3);
                                }
                            } else if (choiceMode != 1) {
                                // rewardPending 2 triggers an immediate reward search outside the
                                // reward screen. For reward 6 at tier 2 the text index is 4 + 2 *
                                // 6 + 2 = 18, and screen 11 opens.
                                if (rewardPending == 2 && gameState[0] != 11) {
                                    rewardPending = 0;
                                    rewardCheck = 1;
                                    rewardId = -1;
                                    if (rewardCheck == 1) {
                                        rewardId = -1;
                                        rewardCheck = 0;
                                        findReward();
                                    }
                                    if (rewardId != -1) {
                                        gameState[49] = 0;
                                        gameState[41] = rewardId;
                                        prepareReward(true);
                                        byte tier = saveData[101 + (rewardId - 4)];
                                        gameState[43] = 4 + (rewardId - 4) * 6 + tier;
                                        setScreen(11);
                                    }
                                } else if (gameState[0] == 24) {
                                    drawCustomizeScreen(bufferGraphics);
                                } else if (gameState[0] == 27) {
                                    if (fullRedraw) {
                                        drawCustomizeScreen(bufferGraphics);
                                    }
                                    drawFramedRect(bufferGraphics, 4, 128, 232, 102, 0, 15661055);
                                    drawMenuList(bufferGraphics, commonText, menuItemCount, 123, 8, true);
                                    if (fullRedraw) {
                                        fullRedraw = false;
                                    }
                                } else {
                                    // The world is redrawn only when no cached background exists
                                    // or something is dirty. useBuffer chooses between one
                                    // buffered draw and separate map and actor draws.
                                    if (!backgroundCached || screenDirty || mapDirty || statusDirty) {
                                        if (useBuffer) {
                                            drawBuffered(bufferGraphics);
                                        } else {
                                            drawMap(bufferGraphics);
                                            drawActors(bufferGraphics);
                                        }
                                        screenDirty = false;
                                        frameReady = true;
                                    }
                                    // Actor coordinates are 16 times screen scale: x 1600 with
                                    // cameraX -320 gives pixel 80.
                                    int playerX = Actor.player.x + cameraX >> 4;
                                    int playerY = Actor.player.y + cameraY >> 4;
                                    // The alert effect is drawn 60 pixels above the player for one
                                    // frame, then the timer is cleared. It is suppressed on
                                    // screens 2, 3 and 5 and in some Actor modes.
                                    if (Actor.alertTimer > 0 && gameState[0] != 2 && gameState[0] != 5 && gameState[0] != 3
                                            && Actor.mode != 2) {
                                        if (Actor.mode != 5 && Actor.mode != 6 && Actor.mode != 4) {
                                            effectSprite.drawFrame(bufferGraphics, 2 + animTick % 5, playerX, playerY - 60, 0, 0, 0);
                                        }
                                        Actor.alertTimer = 0;
                                    }
                                    if (flags[6]) {
                                        if ((gameState[0] != 3 && gameState[0] != 2 && gameState[0] == 0
                                                && (Actor.mode == 0 || Actor.mode == 1)
                                                || gameState[0] == 1 && gameState[6] == -2) && gameState[0] == 1
                                                && gameState[6] == -2) {
                                            effectSprite.drawFrame(bufferGraphics, 2 + animTick % 5, playerX, playerY - 60, 0, 0, 0);
                                        }
                                        // Reaching the target (gameState[39..40] equal to
                                        // [37..38]) turns the off-screen arrow off.
                                        if (gameState[39] == gameState[37] && gameState[40] == gameState[38]) {
                                            flags[4] = false;
                                        }
                                    }
                                    // Points at gameState[37..38] from the screen edge when the
                                    // target lies outside 240 x 300 and neither dialog nor script
                                    // is shown.
                                    if (flags[4]) {
                                        // arrow at the screen edge pointing to an off-screen target
                                        int[] screen = {0, 0, 240, 300};
                                        int arrowX = 120;
                                        int arrowY = 150;
                                        int direction = 0;
                                        if (!Actor.contains(gameState[37], gameState[38], screen) && gameState[0] != 1
                                                && gameState[0] != 2) {
                                            // The vertical test sets y and direction first, and
                                            // the horizontal test then overrides the direction. A
                                            // target at (-40, 400) gets an arrow at (30, 270) with
                                            // direction 1, so horizontal wins when both apply.
                                            if (gameState[38] < 0) {
                                                arrowY = 60;
                                                direction = 3;
                                            } else if (gameState[38] > 300) {
                                                arrowY = 270;
                                                direction = 4;
                                            }
                                            if (gameState[37] < 0) {
                                                arrowX = 30;
                                                direction = 1;
                                            } else if (gameState[37] > 240) {
                                                arrowX = 210;
                                                direction = 2;
                                            }
                                            switch (direction) {
                                                case 1:
                                                    effectSprite.drawFrame(bufferGraphics, 19 + animTick % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                case 2:
                                                    effectSprite.drawFrame(bufferGraphics, 29 + animTick % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                case 3:
                                                    effectSprite.drawFrame(bufferGraphics, 24 + animTick % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                case 4:
                                                    effectSprite.drawFrame(bufferGraphics, 14 + animTick % 5, arrowX, arrowY, 0, 0, 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // Cleared after every paint, so the arrow shows only on
                                        // frames where flags[4] was set again.
                                        flags[4] = false;
                                    }
                                    // Type 1 clips to the viewport when viewClipped is true and
                                    // draws the buffered view under the overlays.
                                    if (transitionType == 1) {
                                        if (viewClipped) {
                                            setClip(bufferGraphics, 0, topBarHeight, viewWidth, viewHeight);
                                        }
                                        drawBuffered(bufferGraphics);
                                    }
                                    Graphics gfx = bufferGraphics;
                                    switch (transitionType) {
                                        // Type 0 lasts one frame: it forces a full redraw and
                                        // ends.
                                        case 0:
                                            transitionType = -1;
                                            fullRedraw = true;
                                            break;
                                        // Type 1 stays on until changed elsewhere. On screen 26 it
                                        // forces full redraws instead of drawing again.
                                        case 1:
                                            if (gameState[0] != 26) {
                                                drawBuffered(gfx);
                                                break;
                                            }
                                            fullRedraw = true;
                                            break;
                                        // Bars from the top and bottom: type 4 uses step, type 3
                                        // uses length minus step. With length 5, type 3 at step 4
                                        // covers 1 * 150 / 5 = 30 pixels each. Once step hits 0,
                                        // type 3 turns into type 1 and type 4 ends.
                                        case 3:
                                        case 4:
                                            {
                                                Graphics graphics = gfx;
                                                int progress;
                                                int barHeight = (progress = transitionType == 4 ? transitionStep
                                                        : transitionLength - transitionStep) * 150 / transitionLength;
                                                graphics.setColor(0);
                                                graphics.fillRect(0, 0, 240, barHeight);
                                                graphics.fillRect(0, 300 - barHeight, 240, barHeight);
                                                if (gameState[0] != 31) {
                                                    transitionStep--;
                                                }
                                                if (transitionStep == 0) {
                                                    if (transitionType == 3) {
                                                        transitionType = 1;
                                                        break;
                                                    }
                                                    transitionType = -1;
                                                }
                                                break;
                                            }
                                        // A left-anchored black wipe. Type 10 shrinks with step,
                                        // the others grow. Type 9 divides by length - 1, so with
                                        // length 5 it is full width at step 1: 4 * 240 / 4 = 240.
                                        case 5:
                                        case 6:
                                        case 9:
                                        case 10:
                                            {
                                                Graphics graphics = gfx;
                                                int progress;
                                                int coverWidth = (progress = transitionType == 10 ? transitionStep
                                                        : transitionLength - transitionStep) * 240
                                                        / (transitionLength - (transitionType == 9 ? 1 : 0));
                                                graphics.setColor(0);
                                                graphics.fillRect(0, 0, coverWidth, 300);
                                                if (gameState[0] != 31) {
                                                    transitionStep--;
                                                }
                                                if (transitionStep == 0) {
                                                    transitionType = -1;
                                                }
                                                break;
                                            }
                                        // Type 7 keeps the letterbox bands on; type 8 turns them
                                        // off and ends.
                                        case 7:
                                            letterbox = true;
                                            break;
                                        case 8:
                                            transitionType = -1;
                                            letterbox = false;
                                            break;
                                        // Bars grow to full cover, hold, then open. With length 10
                                        // they measure 0 at step 10, 120 at step 6 and 150 at step
                                        // 5. Step 5 holds for transitionHold frames, then the bars
                                        // shrink through 120 at step 4 to 0.
                                        case 11:
                                            {
                                                Graphics graphics = gfx;
                                                if (transitionStep == transitionLength >> 1 && transitionHold > 0) {
                                                    drawBuffered(graphics);
                                                    if (gameState[0] != 31) {
                                                        transitionHold--;
                                                    }
                                                    break;
                                                }
                                                int spareA = 0;
                                                int spareB = 0;
                                                int coverHeight;
                                                if (transitionStep > transitionLength >> 1) {
                                                    int remaining;
                                                    coverHeight = (remaining = transitionLength - transitionStep) * 150
                                                            / (transitionLength >> 1);
                                                } else {
                                                    int steps;
                                                    coverHeight = (steps = transitionStep) * 150 / (transitionLength >> 1);
                                                }
                                                graphics.setColor(0);
                                                graphics.fillRect(0, 0, 240, coverHeight);
                                                graphics.fillRect(0, 300 - coverHeight, 240, coverHeight);
                                                if (gameState[0] != 31) {
                                                    transitionStep--;
                                                }
                                                if (transitionStep == 0) {
                                                    transitionType = -1;
                                                    transitionHold = 0;
                                                }
                                                break;
                                            }
                                        // A black circle centred at (120, 150). Type 13 shrinks
                                        // and draws the plain view on its first step; type 12
                                        // grows and shows the plain view at step 1. With length
                                        // 10, type 12 at step 4 has diameter 6 * 300 / 9 = 200.
                                        case 12:
                                        case 13:
                                            {
                                                Graphics graphics = gfx;
                                                int progress;
                                                int diameter = (progress = transitionType == 13 ? transitionStep
                                                        : transitionLength - transitionStep) * 300
                                                        / (transitionLength - (transitionType == 12 ? 1 : 0));
                                                if (transitionType == 13 && transitionStep == transitionLength
                                                        || transitionType == 12 && transitionStep == 1) {
                                                    drawBuffered(graphics);
                                                } else {
                                                    graphics.setColor(0);
                                                    graphics.fillRoundRect(120 - (diameter >> 1), 150 - (diameter >> 1),
                                                            diameter, diameter, diameter, diameter);
                                                }
                                                if (gameState[0] != 31) {
                                                    transitionStep--;
                                                }
                                                if (transitionStep == 0) {
                                                    transitionType = -1;
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    Graphics screenGfx = bufferGraphics;
                                    switch (gameState[0]) {
                                        case 1:
                                            // The dialog box is drawn only when the dialog is not
                                            // chained and lines exist.
                                            if (dialogChained == 0) {
                                                Graphics graphics = screenGfx;
                                                if (dialogLines != null) {
                                                    String text;
                                                    int lines;
                                                    // The wrapped line count is raised to at least 2 and
                                                    // then grows by 1: a one-line text counts as 3.
                                                    if ((lines = countLines(text = font.wrap(dialogLines[gameState[5]], 172))) < 2) {
                                                        lines++;
                                                    }
                                                    lines++;
                                                    int boxY = 150;
                                                    // Box centre: 191 for position 0; for position 1, 58
                                                    // (98 for speaker -2) plus lines * 12; for position
                                                    // 2, 195 raised by (lines - 3) * 12 when lines
                                                    // exceed 3.
                                                    switch (gameState[7]) {
                                                        case 0:
                                                            boxY = 191;
                                                            break;
                                                        case 1:
                                                            {
                                                                int top;
                                                                if (gameState[6] == -2) {
                                                                    top = 98;
                                                                } else {
                                                                    top = 58;
                                                                }
                                                                boxY = top + (lines * 24 >> 1);
                                                                break;
                                                            }
                                                        case 2:
                                                            boxY = 195;
                                                            if (lines > 3) {
                                                                boxY = 195 - ((lines - 3) * 24 >> 1);
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (gameState[6] == -2 && transitionType != 1) {
                                                        Actor.player.setAction(0);
                                                    }
                                                    // For 3 lines at position 0 the box starts at 191 -
                                                    // 36 + 1 = 156 and is 3 * 14 + 34 = 76 tall.
                                                    drawDialogBox(graphics, 8, boxY - (lines * 24 >> 1) + 1, 223,
                                                            lines * 14 + 12 + 22, null, null, -1, 16, 8);
                                                    // gameState[6] picks the speaker. 0 or more is an
                                                    // actor slot (badge, plus a portrait for kind 4), -1
                                                    // is the player, and lower values choose header
                                                    // variants. The portrait is clipped to a 35-pixel
                                                    // strip, then the full clip is restored.
                                                    if (gameState[6] > -2) {
                                                        if (gameState[6] > -1) {
                                                            drawBadge(graphics, 158, boxY - (lines * 24 >> 1) + 6, gameState[30],
                                                                    actors[gameState[6]].props[12]);
                                                            font.setPalette(1);
                                                        }
                                                        font.setPalette(0);
                                                        font.drawString(graphics, dialogLines[0], 36, boxY - (lines * 24 >> 1) - 3, 36);
                                                        if (gameState[7] == 1) {
                                                            setClip(graphics, 0, 32, 240, 35);
                                                        } else {
                                                            setClip(graphics, 0, boxY - (lines * 24 >> 1) - 26, 240, 35);
                                                        }
                                                        if (gameState[6] > -1 && actors[gameState[6]].kind == 4) {
                                                            actors[gameState[6]]
                                                                    .drawPortrait(graphics, portraitFrame,
                                                                    characterData[actors[gameState[6]].props[12] * 201 + 1], 22,
                                                                    boxY - (lines * 24 >> 1) + 34);
                                                        } else if (gameState[6] == -1) {
                                                            Actor.player.drawPortrait(graphics, portraitFrame, saveData[0], 22,
                                                                    boxY - (lines * 24 >> 1) + 34);
                                                        }
                                                        setClip(graphics, 0, 0, 240, 300);
                                                    }
                                                    if (gameState[6] == -3) {
                                                        font.setPalette(0);
                                                        font.drawString(graphics, dialogLines[0], 42,
                                                                boxY - (lines * 24 >> 1) - 7 + 6 - 3, 36);
                                                        uiSprite.drawFrame(graphics, 112, 18, boxY - (lines * 24 >> 1) - 10, 0, 0, 0);
                                                    } else if (gameState[6] != -6 && gameState[6] != -2) {
                                                        if (gameState[6] == -7) {
                                                            font.setPalette(0);
                                                            font.drawString(graphics, getText(menuText, 24), 29,
                                                                    boxY - (lines * 24 >> 1) - 7 + 6 + 8, 36);
                                                            font.drawString(graphics, dialogLines[0], 219,
                                                                    boxY - (lines * 24 >> 1) - 7 + 6 + 8, 40);
                                                            uiSprite.drawFrame(graphics, 124, 18, boxY - (lines * 24 >> 1) + 10, 0, 0, 0);
                                                        } else if (gameState[6] == -5) {
                                                            font.setPalette(0);
                                                            font.drawString(graphics, getText(menuText, 23), 30,
                                                                    boxY - (lines * 24 >> 1) - 7 + 6 + 5, 36);
                                                            uiSprite.drawFrame(graphics, 124, 13, boxY - (lines * 24 >> 1) + 6, 0, 0, 0);
                                                        }
                                                    } else {
                                                        font.setPalette(0);
                                                        font.drawString(graphics, getText(menuText, 25), 35,
                                                                boxY - (lines * 24 >> 1) - 7 + 6 + 6 - 10, 36);
                                                        uiSprite.drawFrame(graphics, 166, 18, boxY - (lines * 24 >> 1) + 8 - 10, 0, 0,
                                                                0);
                                                    }
                                                    font.setPalette(1);
                                                    if (gameState[6] == -6) {
                                                        font.drawWrapped(graphics, text, 24, boxY - (lines * 24 >> 1) + 7 - 10 + 20,
                                                                20);
                                                    } else {
                                                        font.drawWrapped(graphics, text, 24, boxY - (lines * 24 >> 1) + 7 + 20, 20);
                                                    }
                                                    // The continue arrow is drawn in the same place for
                                                    // every speaker.
                                                    if (gameState[6] == -6) {
                                                        arrowActor.draw(graphics, 232, boxY + 40, 0, 0, 0);
                                                        break;
                                                    }
                                                    arrowActor.draw(graphics, 232, boxY + 40, 0, 0, 0);
                                                }
                                            }
                                            break;
                                        case 4:
                                            {
                                                Graphics graphics = screenGfx;
                                                if (travelText == null) {
                                                    travelText = loadText(72, true);
                                                }
                                                // The confirm waits until more than 300 of frame
                                                // time has built up. At 40 per frame it acts on the
                                                // eighth frame (320).
                                                if (travelConfirmed != 0 && (travelTimer += frameTime) > 300L) {
                                                    int remaining = money - destinations[gameState[9]][3];
                                                    int spare = 0;
                                                    // Travel is refused when paying would leave under
                                                    // 20: with 50 money and cost 40, 10 remains, so
                                                    // event 133 is posted instead.
                                                    if (remaining < 20 && destinations[gameState[9]][3] > 0) {
                                                        setScreen(gameState[1]);
                                                        postEvent(133, -2, 7777, 0, -1);
                                                    } else {
                                                        // Travel time is added to the clock in minutes times
                                                        // 60000 and wraps at 86400000 into the next day. For
                                                        // example, 82800000 + 90 minutes gives 88200000,
                                                        // which becomes 1800000 on day + 1.
                                                        int travelTime = destinations[gameState[9]][1] * 60000;
                                                        targetTime = clockTime;
                                                        targetDay = clockDay;
                                                        if ((targetTime += travelTime) > 86400000) {
                                                            targetTime -= 86400000;
                                                            targetDay++;
                                                        }
                                                        clockChanged = true;
                                                        money -= destinations[gameState[9]][3];
                                                        if (destinations[gameState[9]][3] != 0) {
                                                            // Paid trips start the 12-frame coin countdown that
                                                            // the paint phase animates.
                                                            gameState[44] = 12;
                                                        }
                                                        postEvent(206, 1, -1, -1, -1);
                                                        setScreen(gameState[1]);
                                                        // A target of 1000 or more starts scene target %
                                                        // 1000 on the game view with player action 2.
                                                        // Smaller targets enter a location.
                                                        if (destinations[gameState[9]][2] >= 1000) {
                                                            startScene(destinations[gameState[9]][2] % 1000);
                                                            setScreen(0);
                                                            Actor.player.setAction(2);
                                                        } else {
                                                            enterLocation(destinations[gameState[9]][2]);
                                                        }
                                                    }
                                                    travelTimer = 0L;
                                                    travelConfirmed = 0;
                                                }
                                                // List mode sizes the boxes from the longest label.
                                                // It returns before the map is drawn.
                                                if (gameState[51] > 0) {
                                                    int maxLength = 0;
                                                    Object spareA = null;
                                                    Object spareB = null;
                                                    for (int option = 0; option < gameState[8]; option++) {
                                                        String label;
                                                        // Whenever a label beats the current maximum, the
                                                        // maximum becomes its length + 3. Labels of 8 then 5
                                                        // give 11, so the box is 11 * 6 + 13 = 79 wide.
                                                        if ((label = getText(travelText, destinations[option][0])).length() > maxLength) {
                                                            maxLength = label.length() + 3;
                                                        }
                                                    }
                                                    int boxWidth = maxLength * 6 + 13;
                                                    // Keeps the box plus its 82-pixel surround inside
                                                    // 240: a width of 193 becomes 193 - 35 = 158.
                                                    if (boxWidth + 60 + 22 > 240) {
                                                        boxWidth -= boxWidth + 60 + 22 - 240;
                                                    }
                                                    for (int option = 0; option < gameState[8]; option++) {
                                                        int width;
                                                        // The drawn width is the box width plus 15, capped
                                                        // at 100.
                                                        int clamped = (width = boxWidth + 15) > 100 ? 100 : width;
                                                        if (option == gameState[9]) {
                                                            font.setPalette(1);
                                                            // The cost tag is drawn only on the selected option,
                                                            // and only when that trip costs something.
                                                            if (destinations[option][3] > 0) {
                                                                drawFramedRect(graphics, 20, 134 + option * 28 + 19, 40, 21, 2182534,
                                                                        5281000);
                                                                uiSprite.drawFrame(graphics, 0, 22, 134 + option * 28 + 26, 0, 0, 0);
                                                                font.drawString(graphics,
                                                                        new StringBuffer().append(" ")
                                                                        .append(destinations[option][3]).toString(), 33,
                                                                        134 + option * 28 + 14 + 14, 6);
                                                            }
                                                            drawOption(graphics, 60, 134 + option * 26, clamped, 28, true);
                                                            int icon = destinations[option][4];
                                                            uiSprite.drawFrame(graphics, icon, clamped + 60 + 14, 150 + option * 28 + 1 - 1,
                                                                    0, 0, 0);
                                                        } else {
                                                            drawOption(graphics, 60, 134 + option * 26, clamped, 28, false);
                                                        }
                                                        font.setPalette(1);
                                                        drawTextBlock(graphics, getText(travelText, destinations[option][0]), font, 73,
                                                                134 + option * 26 + 14, clamped - 26, true, 6);
                                                    }
                                                    break;
                                                }
                                                // Map mode: up to four option icons at fixed spots,
                                                // then a bubble with the selected label, a time
                                                // bubble and an optional cost bubble.
                                                drawTravelMap();
                                                Object spareA = null;
                                                Object spareB = null;
                                                // saveData[0] equal to 1 selects palette 1, the same
                                                // test that selects hero sprite set variant 2 at
                                                // loading step 0.
                                                if (saveData[0] == 1) {
                                                    heroSprite.setPalette(1);
                                                } else {
                                                    heroSprite.setPalette(0);
                                                }
                                                int iconX = 0;
                                                int iconY = 0;
                                                int labelX = -1;
                                                int labelY = -1;
                                                int optionCount = gameState[8];
                                                if (gameState[8] > 4) {
                                                    optionCount = 4;
                                                }
                                                for (int option = 0; option < optionCount; option++) {
                                                    // Fixed icon spots: option 0 at (41, 134), 1 at (65,
                                                    // 160), 2 at (42, 185), 3 at (17, 160).
                                                    switch (option) {
                                                        case 0:
                                                            iconX = 41;
                                                            iconY = 134;
                                                            break;
                                                        case 1:
                                                            iconX = 65;
                                                            iconY = 160;
                                                            break;
                                                        case 2:
                                                            iconX = 42;
                                                            iconY = 185;
                                                            break;
                                                        case 3:
                                                            iconX = 17;
                                                            iconY = 160;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    uiSprite.drawFrame(graphics, destinations[option][4], iconX, iconY, 0, 0, 0);
                                                }
                                                font.setPalette(0);
                                                // The label bubble uses style 2 before confirm and
                                                // style 1 after it.
                                                switch (gameState[9]) {
                                                    case 0:
                                                        iconX = 41;
                                                        iconY = 134;
                                                        if (travelConfirmed == 0) {
                                                            drawBubble(graphics, 58, 120, 140, 22, 2);
                                                        } else {
                                                            drawBubble(graphics, 58, 120, 140, 22, 1);
                                                        }
                                                        graphics.setColor(1870806);
                                                        drawTextBlock(graphics,
                                                                new StringBuffer().append("").append(getText(travelText, destinations[0][0]))
                                                                .toString(), font, 143, 131, 108, true, 3);
                                                        labelX = 58;
                                                        labelY = 120;
                                                        break;
                                                    case 1:
                                                        iconX = 65;
                                                        iconY = 160;
                                                        if (travelConfirmed == 0) {
                                                            drawBubble(graphics, 84, 147, 140, 22, 2);
                                                        } else {
                                                            drawBubble(graphics, 84, 147, 140, 22, 1);
                                                        }
                                                        drawTextBlock(graphics,
                                                                new StringBuffer().append("").append(getText(travelText, destinations[1][0]))
                                                                .toString(), font, 169, 158, 108, true, 3);
                                                        labelX = 84;
                                                        labelY = 147;
                                                        break;
                                                    case 2:
                                                        iconX = 42;
                                                        iconY = 185;
                                                        if (travelConfirmed == 0) {
                                                            drawBubble(graphics, 58, 174, 140, 22, 2);
                                                        } else {
                                                            drawBubble(graphics, 58, 174, 140, 22, 1);
                                                        }
                                                        drawTextBlock(graphics,
                                                                new StringBuffer().append("").append(getText(travelText, destinations[2][0]))
                                                                .toString(), font, 143, 185, 108, true, 3);
                                                        labelX = 58;
                                                        labelY = 174;
                                                        break;
                                                    case 3:
                                                        iconX = 17;
                                                        iconY = 160;
                                                        if (travelConfirmed == 0) {
                                                            drawBubble(graphics, 34, 147, 140, 22, 2);
                                                        } else {
                                                            drawBubble(graphics, 34, 147, 140, 22, 1);
                                                        }
                                                        drawTextBlock(graphics,
                                                                new StringBuffer().append("").append(getText(travelText, destinations[3][0]))
                                                                .toString(), font, 119, 158, 108, true, 3);
                                                        labelX = 34;
                                                        labelY = 147;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                font.setPalette(1);
                                                drawBubble(graphics, labelX, labelY - 21, 100, 19, 0);
                                                uiSprite.drawFrame(graphics, 1, labelX + 9, labelY - 12, 0, 0, 0);
                                                // Minutes are split into zero-padded hours and
                                                // minutes: 75 shows 01:15 and 605 shows 10:05.
                                                int minutes = destinations[gameState[9]][1] % 60;
                                                int hours = destinations[gameState[9]][1] / 60;
                                                String minuteText;
                                                if (minutes < 10) {
                                                    minuteText = new StringBuffer().append("0").append(minutes).toString();
                                                } else {
                                                    minuteText = new StringBuffer().append("").append(minutes).toString();
                                                }
                                                String hourText;
                                                if (hours < 10) {
                                                    hourText = new StringBuffer().append("0").append(hours).toString();
                                                } else {
                                                    hourText = new StringBuffer().append("").append(hours).toString();
                                                }
                                                font.drawString(graphics,
                                                        new StringBuffer().append(hourText).append(":").append(minuteText).toString(),
                                                        labelX + 35, labelY - 12, 3);
                                                uiSprite.drawFrame(graphics, destinations[gameState[9]][4], iconX, iconY, 0, 0, 0);
                                                // With a cost, a second bubble is drawn 5 pixels
                                                // further right, showing the price.
                                                if (destinations[gameState[9]][3] > 0) {
                                                    labelX += 5;
                                                    drawBubble(graphics, labelX + 50, labelY - 2 - 19, 50, 19, 0);
                                                    uiSprite.drawFrame(graphics, 0, labelX + 85, labelY - 19, 0, 0, 0);
                                                    font.setPalette(0);
                                                    font.drawString(graphics,
                                                            new StringBuffer().append("").append(destinations[gameState[9]][3])
                                                            .toString(), labelX + 70, labelY - 13, 6);
                                                    font.setPalette(1);
                                                }
                                                break;
                                            }
                                        case 5:
                                            drawShop(screenGfx);
                                            break;
                                        case 6:
                                            drawChoiceList(screenGfx);
                                            break;
                                        // Screen 11: marks the background cached, so the world
                                        // redraw above is skipped while it is shown, and freezes
                                        // the player.
                                        case 11:
                                            {
                                                backgroundCached = true;
                                                Actor.player.frozen = true;
                                                flags[10] = true;
                                                // Rewards 8 and 11, or rewardState -1, use the
                                                // second palette and title text 27; others use title
                                                // 26.
                                                if (gameState[41] == 11 || gameState[41] == 8 || rewardState == -1) {
                                                    flags[10] = false;
                                                }
                                                setClip(screenGfx, 0, 26, 240, 274);
                                                screenGfx.setColor(rewardBackColor);
                                                screenGfx.fillRect(0, 26, 240, 274);
                                                screenGfx.setColor(0);
                                                screenGfx.drawLine(0, 26, 240, 26);
                                                screenGfx.setColor(0);
                                                screenGfx.fillRoundRect(4, 26, 232, 245, 4, 4);
                                                screenGfx.setColor(flags[10] ? 16777215 : 16403789);
                                                screenGfx.fillRoundRect(5, 27, 230, 12, 4, 4);
                                                screenGfx.setColor(flags[10] ? 11523311 : 8730166);
                                                screenGfx.fillRect(5, 36, 230, 8);
                                                screenGfx.setColor(flags[10] ? rewardBarColor : 11875894);
                                                screenGfx.fillRect(5, 36, 230, 4);
                                                int titleIndex = flags[10] ? 26 : 27;
                                                font.setPalette(flags[10] ? 1 : 0);
                                                font.drawString(screenGfx, getText(menuText, titleIndex), 120, 33, 3);
                                                screenGfx.setColor(flags[10] ? 11523311 : 11875894);
                                                screenGfx.fillRoundRect(5, 196, 230, 52, 4, 4);
                                                drawGradientBox(5, 42, 229, 153, flags[10] ? 464436 : 2754569,
                                                        flags[10] ? 537191 : 5376532, 0, false, false);
                                                if (bonusText == null) {
                                                    bonusText = loadText(63, true);
                                                }
                                                font.setPalette(flags[10] ? 1 : 0);
                                                font.drawStringIn(screenGfx, getText(bonusText, gameState[43]), 120, 226, 224, 3);
                                                drawStatusBar(screenGfx);
                                                drawSoftKey(screenGfx, 0);
                                                if (flags[10]) {
                                                    drawRays(screenGfx, 468819, 10593895, 88, 42, 64, 139, 27, 16);
                                                } else {
                                                    drawRays(screenGfx, 4594209, 5994634, 88, 42, 64, 139, 27, 16);
                                                }
                                                if (flags[10]) {
                                                    uiSprite.drawFrame(screenGfx, 289 + animTick % 5, 120, 116, 0, 0, 0);
                                                }
                                                // With flags[10] set the portrait frame is always
                                                // 42. Otherwise 0 becomes 42 and any nonzero value
                                                // becomes 47.
                                                if (gameState[42] != 0 && !flags[10]) {
                                                    if (gameState[42] == 0 || !flags[10]) {
                                                        gameState[42] = 47;
                                                    }
                                                } else {
                                                    gameState[42] = 42;
                                                }
                                                // The player's portrait is drawn at x 124 when
                                                // saveData[0] is 1, otherwise at x 120.
                                                if (saveData[0] == 1) {
                                                    Actor.player.drawPortrait(screenGfx, gameState[42], saveData[0], 124, 186);
                                                } else {
                                                    Actor.player.drawPortrait(screenGfx, gameState[42], saveData[0], 120, 186);
                                                }
                                                // With flags[10] set, three animated sparkles are
                                                // drawn. Otherwise nine fixed frames are drawn along
                                                // the top and bottom.
                                                if (flags[10]) {
                                                    uiSprite.drawFrame(screenGfx, 294 + animTick % 3, 29, 34, 0, 0, 0);
                                                    uiSprite.drawFrame(screenGfx, 294 + animTick % 3, 211, 34, 0, 0, 0);
                                                    uiSprite.drawFrame(screenGfx, 294 + animTick % 3, 120, 261, 0, 0, 0);
                                                    break;
                                                }
                                                uiSprite.drawFrame(screenGfx, 332, 14, 32, 0, 0, 0);
                                                uiSprite.drawFrame(screenGfx, 332, 27, 32, 0, 0, 0);
                                                uiSprite.drawFrame(screenGfx, 332, 40, 32, 0, 0, 0);
                                                uiSprite.drawFrame(screenGfx, 332, 223, 32, 0, 0, 0);
                                                uiSprite.drawFrame(screenGfx, 332, 210, 32, 0, 0, 0);
                                                uiSprite.drawFrame(screenGfx, 332, 197, 32, 0, 0, 0);
                                                uiSprite.drawFrame(screenGfx, 332, 102, 258, 0, 0, 0);
                                                uiSprite.drawFrame(screenGfx, 165, 121, 258, 0, 0, 0);
                                                uiSprite.drawFrame(screenGfx, 332, 138, 258, 0, 0, 0);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    if (!useBuffer) {
                                        drawStatusBar(bufferGraphics);
                                    }
                                    // The speaker is the actor whose id matches Actor.talkingId,
                                    // or none.
                                    Actor speaker = null;
                                    int speakerIndex;
                                    if ((speakerIndex = indexOfActorId(Actor.talkingId)) > -1) {
                                        speaker = actors[speakerIndex];
                                    }
                                    // Outside screen 0 the HUD draws on partial frames (and always
                                    // on screen 11) for dialog or shop. In dialog it is skipped
                                    // when the speaker's record byte 0 differs from the talking
                                    // actor's props[12]. On other screens it needs a kind-4
                                    // speaker outside transition 1. Screen 0 and full redraws
                                    // always draw it.
                                    if (gameState[0] != 0 && (!fullRedraw || gameState[0] == 11)) {
                                        if (gameState[0] == 5 || gameState[0] == 1) {
                                            hudVisible = true;
                                            if (gameState[0] != 1 || speaker == null || speaker.kind != 4 || gameState[6] < 0
                                                    || characterData[speaker.props[12] * 201] == actors[gameState[6]].props[12]) {
                                                drawHud(bufferGraphics);
                                            }
                                        } else if (speaker != null && gameState[0] != 11 && speaker.kind == 4 && transitionType != 1) {
                                            drawHud(bufferGraphics);
                                        }
                                    } else {
                                        hudVisible = true;
                                        drawHud(bufferGraphics);
                                    }
                                    // The HUD panel refreshes once when requested. Both soft keys
                                    // are blanked while it is shown.
                                    if (hudMode == 1) {
                                        if (hudPending) {
                                            hudPending = false;
                                            refreshHud();
                                        }
                                        drawHudPanel(bufferGraphics);
                                        leftSoftKey = -1;
                                        rightSoftKey = -1;
                                    }
                                    // Consumes a pending text request and zeroes the four text
                                    // parameters.
                                    if (textPending == 1) {
                                        textPending = 0;
                                        pendingText = "";
                                        int spare = 0;
                                        if (pendingText != "") {
                                            showPendingText();
                                        }
                                        textParams[0] = 0;
                                        textParams[1] = 0;
                                        textParams[2] = 0;
                                        textParams[3] = 0;
                                    }
                                    // A reward search asked for by rewardCheck runs here. A found
                                    // reward fills gameState[41] and [43] with the same formula as
                                    // above and opens screen 11.
                                    if (gameState[0] != 11) {
                                        if (rewardCheck == 1) {
                                            rewardId = -1;
                                            rewardCheck = 0;
                                            findReward();
                                        }
                                        if (rewardId != -1) {
                                            gameState[41] = rewardId;
                                            byte tier = saveData[101 + (rewardId - 4)];
                                            gameState[43] = 4 + (rewardId - 4) * 6 + tier;
                                            setScreen(11);
                                        }
                                    }
                                    // Coin countdown: the top strip is restored, and frame 180 +
                                    // (12 - gameState[44]) / 2 is drawn, so 12 gives 180 and 1
                                    // gives 185. When the count reaches 0, one extra frame draws
                                    // frame 0 with the status bar, then coinIconShown goes false.
                                    if (gameState[44] > 0 && !isMenuScreen(gameState[0]) || coinIconShown) {
                                        fullRedraw = true;
                                        statusDirty = true;
                                        restoreArea(bufferGraphics, 0, 0, 30, 26);
                                        copyArea(bufferGraphics, 0, 0, 240, 26);
                                        if (!coinIconShown) {
                                            uiSprite.drawFrame(bufferGraphics, 188, 8, 5, 0, 0, 0);
                                            uiSprite.drawFrame(bufferGraphics, 180 + (12 - gameState[44] >> 1), 24, 5, 0, 0, 0);
                                        } else {
                                            uiSprite.drawFrame(bufferGraphics, 0, 8, 5, 0, 0, 0);
                                            drawStatusBar(bufferGraphics);
                                        }
                                        gameState[44]--;
                                        if (gameState[44] <= 0 && !coinIconShown) {
                                            coinIconShown = true;
                                        } else {
                                            coinIconShown = false;
                                        }
                                        // Clips back to the viewport after drawing into the top
                                        // strip.
                                        setClip(bufferGraphics, 0, topBarHeight, viewWidth, viewHeight);
                                    } else {
                                        statusDirty = false;
                                    }
                                }
                            }
                            if (gameState[0] == 26) {
                                drawOptions(bufferGraphics, true);
                            }
                            // Menu screens each redraw their list with their own text table and
                            // offsets on every frame. The main menu also restores the background
                            // and idles the player unless its Actor mode is 4 or 6.
                            if (gameState[0] == 10) {
                                restoreBackground();
                                if (Actor.mode != 6 && Actor.mode != 4) {
                                    Actor.player.setAction(0);
                                }
                                fullRedraw = true;
                                drawMenuList(bufferGraphics, menuText, 6, 0, 1, false);
                                break;
                            }
                            if (gameState[0] == 12) {
                                fullRedraw = true;
                                drawMenuList(bufferGraphics, menuText, menuItemCount, 15, 7, true);
                                break;
                            }
                            // Before saving, screen 14 shows its list; after saving it shows
                            // common text 113 in a panel.
                            if (gameState[0] == 14) {
                                fullRedraw = true;
                                if (saveStep == 0) {
                                    drawMenuList(bufferGraphics, menuText, 6, 9, 7, true);
                                    break;
                                }
                                drawPanel(bufferGraphics, 26, 50, 190, 44, 9);
                                font.setPalette(1);
                                font.drawString(bufferGraphics, getText(commonText, 113), 120, 72, 1);
                                break;
                            }
                            if (gameState[0] == 16) {
                                fullRedraw = true;
                                drawMenuList(bufferGraphics, menuText, menuItemCount, 14, 7, true);
                                break;
                            }
                            if (gameState[0] == 13) {
                                fullRedraw = true;
                                drawMenuList(bufferGraphics, menuText, 6, 16, 7, true);
                                break;
                            }
                            if (gameState[0] == 15) {
                                fullRedraw = true;
                                drawMenuList(bufferGraphics, menuText, menuItemCount, 11, 7, true);
                                break;
                            }
                            if (gameState[0] == 18) {
                                fullRedraw = true;
                                drawMenuList(bufferGraphics, menuText, menuItemCount, 10, 7, true);
                                break;
                            }
                            if (gameState[0] == 19) {
                                fullRedraw = true;
                                drawMenuList(bufferGraphics, menuText, menuItemCount, 17, 7, true);
                                break;
                            }
                            if (gameState[0] == 21) {
                                fullRedraw = true;
                                drawMenuList(bufferGraphics, menuText, menuItemCount, 18, 10, true);
                                break;
                            }
                            if (gameState[0] == 17) {
                                fullRedraw = true;
                                drawMenuList(bufferGraphics, confirmText, menuItemCount, 48, 27, true);
                                break;
                            }
                            if (gameState[0] == 22) {
                                Actor.player.setAction(0);
                                fullRedraw = true;
                                drawSettings(bufferGraphics);
                                break;
                            }
                            // Pause: every second pair of pixel rows (2 of every 4) is blacked out
                            // over the whole frame.
                            if (gameState[0] == 31) {
                                // paused: darken the frame with scan lines
                                drawStatusBar(bufferGraphics);
                                bufferGraphics.setClip(0, 0, 240, 300);
                                bufferGraphics.setColor(0);
                                for (int y = 0; y < 300; y += 4) {
                                    bufferGraphics.fillRect(0, y, 240, 2);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The letterbox bands cover y 0..26 and 273..300. Drawing the skip prompt sets
                    // skipConfirmed, which the next input phase acts on.
                    if (letterbox && menuOpen != 1 || skipPrompt) {
                        Graphics gfx;
                        setClip(gfx = bufferGraphics, 0, 0, 240, 300);
                        gfx.setColor(2974361);
                        gfx.fillRect(0, 0, 240, 26);
                        gfx.fillRect(0, 273, 240, 27);
                        if (skipPrompt) {
                            skipConfirmed = true;
                            font.drawString(gfx, getText(menuText, 75), 120, 285, 3);
                        }
                    }
                    // Soft keys for screens 0..9 other than travel and shop, or for those two
                    // while gameState[50] is above 0. Each counting frame restores the key strip
                    // and draws key 4 (not on screen 2).
                    if (gameState[0] <= 9 && (gameState[0] != 4 && gameState[0] != 5 || gameState[50] > 0)) {
                        if (gameState[0] == 1) {
                            if (gameState[50] > 0) {
                                gameState[50]--;
                                restoreArea(bufferGraphics, 190, 273, 50, 27);
                                if (gameState[0] != 2) {
                                    drawSoftKey(bufferGraphics, 4);
                                }
                            } else {
                                drawSoftKey(bufferGraphics, 5);
                            }
                            if (scriptRunning && !skipPrompt) {
                                drawSoftKey(bufferGraphics, 6);
                            }
                        } else if (gameState[0] != 0 && menuState[0] != 10) {
                            if (gameState[0] < 7) {
                                if (menuEnabled && gameState[0] != 2 && gameState[0] != 6 && currentEvent != 98) {
                                    restoreArea(bufferGraphics, 190, 273, 50, 27);
                                    if (gameState[50] > 0) {
                                        drawSoftKey(bufferGraphics, 0);
                                    }
                                    drawSoftKey(bufferGraphics, 1);
                                } else if (scriptRunning && !skipPrompt) {
                                    drawSoftKey(bufferGraphics, 5);
                                    drawSoftKey(bufferGraphics, 6);
                                } else if (currentEvent != 98) {
                                    if (gameState[50] > 0) {
                                        gameState[50]--;
                                        restoreArea(bufferGraphics, 190, 273, 50, 27);
                                        if (gameState[0] != 2) {
                                            drawSoftKey(bufferGraphics, 4);
                                        }
                                    } else if (gameState[0] != 2) {
                                        drawSoftKey(bufferGraphics, 0);
                                    }
                                }
                            }
                        } else if (gameState[50] > 0) {
                            gameState[50]--;
                            restoreArea(bufferGraphics, 190, 273, 50, 27);
                            if (gameState[0] != 2) {
                                drawSoftKey(bufferGraphics, 4);
                            }
                        } else {
                            drawSoftKey(bufferGraphics, 5);
                        }
                    } else {
                        if (gameState[0] != 26) {
                            drawSoftKey(bufferGraphics, 0);
                        }
                        if (gameState[0] != 11) {
                            drawSoftKey(bufferGraphics, 1);
                        }
                    }
                    // Partial redraw is the default for the next frame unless something sets
                    // fullRedraw again.
                    if (fullRedraw) {
                        fullRedraw = false;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            // Suspend saves first when saveData[78] is 1.
            case 3:
                if (saveData[78] == 1) {
                    saveGame();
                }
                suspendGame();
                return;
            // Resume redraws the map under the customization screens. It cancels any transition
            // unless the screen saved at pause had 2 as its previous screen.
            case 6:
                if (gameState[0] == 24 || gameState[0] == 27) {
                    drawMap(bufferGraphics);
                }
                if (pausedPrevScreen != 2) {
                    transitionType = -1;
                }
                break;
            // Loading, one step per call, selected by loadStep. Steps 6..115 load actor groups
            // 0..109.
            case 8:
                switch (loadStep) {
                    // Step 0 allocates the arrays for screens, flags, actors and NPC ids, and
                    // resets Actor paths before the hero sprite set is loaded.
                    case 0:
                        menuState = new byte[8];
                        flags = new boolean[11];
                        gameState = new int[52];
                        actors = new Actor[200];
                        npcIds = new int[100];
                        pendingIds = new int[10];
                        Actor.paths = new int[60][];
                        Actor.pathCount = 0;
                        if (saveData[0] == 1) {
                            heroSprite = loadSpriteSet(34, 2, true);
                            return;
                        }
                        heroSprite = loadSpriteSet(34, 1, true);
                        return;
                    // Step 1 reads the area's map layer from a resource pack and builds the layout
                    // sprite and per-tile placement tables.
                    case 1:
                        {
                            tileData = loadResource(74, false);
                            mapInfo = loadResource(76, true);
                            // Area 2 reads mapInfo bytes 6 and 8.
                            int infoIndex = areaId * 3;
                            mapIndex = mapInfo[infoIndex];
                            tileSetIndex = mapInfo[infoIndex + 2];
                            byte packId = resourceIndex[750];
                            // The pack offset is a big-endian int from resourceIndex[756..759]:
                            // bytes 00 00 01 2C give 300.
                            int offset = (resourceIndex[756] & 0xff) << 24 | (resourceIndex[757] & 0xff) << 16
                                    | (resourceIndex[758] & 0xff) << 8 | resourceIndex[759] & 0xff;
                            // Any stream still open is closed, so the pack is always opened afresh
                            // from its start before skipping.
                            if (resourceStream != null) {
                                closeResourceStream();
                            }
                            if (resourceStream == null) {
                                resourceStream = openResource(packId);
                            }
                            int skipCount = offset;
                            // Skip errors are caught and ignored, and reading then continues from
                            // wherever the stream stands.
                            if (offset >= 0) {
                                try {
                                    skipBytes(resourceStream, skipCount);
                                } catch (Exception e) {}
                            }
                            // only the current map layer is unpacked, the others are skipped
                            int layerTotal;
                            mapLayers = new byte[layerTotal = readByte()][];
                            // Each layer starts with a width byte and a height byte, followed by
                            // width * height / 2 packed bytes. A 10 x 6 layer takes 30 bytes and
                            // unpacks into 62 bytes (2 header + 60 cells).
                            for (int layer = 0; layer <= mapIndex; layer++) {
                                int width = readByte();
                                int height = readByte();
                                int packedSize = width * height >> 1;
                                if (layer == mapIndex) {
                                    int pos = 0;
                                    mapLayers[layer] = new byte[width * height + 2];
                                    byte[] header = mapLayers[layer];
                                    pos++;
                                    header[0] = (byte) width;
                                    byte[] headerRow = mapLayers[layer];
                                    pos++;
                                    headerRow[1] = (byte) height;
                                    // Each packed byte holds two cells, high nibble first: 0x5A
                                    // gives 5 then 10.
                                    for (int k = 0; k < packedSize; k++) {
                                        int packed = readByte();
                                        mapLayers[layer][pos++] = (byte) (packed >> 4 & 0xf);
                                        mapLayers[layer][pos++] = (byte) (packed & 0xf);
                                    }
                                } else {
                                    try {
                                        skipBytes(resourceStream, packedSize);
                                    } catch (Exception e) {}
                                }
                            }
                            // The pack stream is closed once the wanted layer is unpacked.
                            closeResourceStream();
                            // gridWidth and gridHeight take the signed header bytes, while cols
                            // and rows mask with 0xff; the two agree for sizes up to 127.
                            gridWidth = (mapGrid = mapLayers[mapIndex])[0];
                            gridHeight = mapGrid[1];
                            // Each tileset takes 90 bytes of tileData.
                            tileSetOffset = tileSetIndex * 90;
                            int cols = mapLayers[mapIndex][0] & 0xff;
                            int rows;
                            layoutX = ((rows = mapLayers[mapIndex][1] & 0xff) * offsetMulX[0] - cols * offsetMulY[0]) * 44 >> 8;
                            drawOffsetY = (drawOffsetY = (rows * offsetMulX[1] + cols * offsetMulY[1]) * 22 >> 8) + 65;
                            int spareFrame = 1;
                            int spareResource = 77;
                            Sprite sprite = new Sprite(loadResource(77, true), 0);
                            usedTiles = new byte[16];
                            int cellCount = gridWidth * gridHeight;
                            // A cell's low nibble is 0 for empty or 1..15 for a tile, marked at
                            // index tile - 1.
                            for (int c = 0; c < cellCount; c++) {
                                int tile;
                                if ((tile = mapGrid[c + 2] & 0xf) > 0) {
                                    tile--;
                                    usedTiles[tile] = 1;
                                }
                            }
                            // Only tiles the map uses get a sprite frame, and a frame byte of 255
                            // adds nothing.
                            for (int t = 0; t < 15; t++) {
                                int frame;
                                if (usedTiles[t] != 0 && (frame = tileData[tileSetOffset + t * 3] & 0xff) != 255) {
                                    sprite.addFrame(0, frame, frame, -1, 0);
                                }
                            }
                            usedTiles = null;
                            sprite.build();
                            layoutSprite = sprite;
                            cellFrameX = new byte[15];
                            cellFrameY = new byte[15];
                            cellDestX = new byte[15];
                            cellDestY = new byte[15];
                            cellWidths = new byte[15];
                            cellHeights = new byte[15];
                            // For tile t, frame x, frame y and cell height come from the first
                            // 45-byte half (offset t * 3); dest x, dest y and cell width come from
                            // the second half (offset 45 + t * 3).
                            for (int t = 0; t < 15; t++) {
                                cellFrameX[t] = (byte) tileData[tileSetOffset + t * 3];
                                cellFrameY[t] = (byte) tileData[tileSetOffset + t * 3 + 1];
                                cellDestX[t] = (byte) tileData[tileSetOffset + 45 + t * 3];
                                cellDestY[t] = (byte) tileData[tileSetOffset + 45 + t * 3 + 1];
                                cellWidths[t] = (byte) (tileData[tileSetOffset + 45 + t * 3 + 2] * 100 / 100);
                                cellHeights[t] = (byte) tileData[tileSetOffset + t * 3 + 2];
                            }
                            break phase;
                        }
                    // Step 2 fixes the view to 240 x 247 and the buffer to 328 x 344 (plus the top
                    // bar) the first time it runs.
                    case 2:
                        if (backBuffer == null) {
                            viewWidth = 240;
                            viewHeight = 247;
                            viewClipped = topBarHeight > 0 || viewWidth != 240 || viewHeight != 300;
                            bufferWidth = 328;
                            bufferHeight = 344;
                            backBuffer = Image.createImage(bufferWidth, bufferHeight + topBarHeight);
                        }
                        return;
                    // Step 3 parses the area's script resource into the script table and the
                    // per-event offsets and types.
                    case 3:
                        {
                            byte[] data = loadResource(78 + (areaId << 2), false);
                            int spare = 0;
                            eventCount = 0;
                            short pos = 1;
                            // Byte 0 is the script count. Each script then has a 2-byte
                            // little-endian offset and a 1-byte event count: bytes 34 12 05 give
                            // offset 0x1234 with 5 events.
                            scriptOffsets = new short[scriptCount = data[0] & 0xff];
                            scriptEventCounts = new byte[scriptCount];
                            for (int script = 0; script < scriptCount; script++) {
                                scriptOffsets[script] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
                                short next = (short) (pos + 2);
                                byte[] counts = scriptEventCounts;
                                pos = (short) (next + 1);
                                counts[script] = data[next];
                                eventCount += scriptEventCounts[script];
                            }
                            // Per-event tables are sized from the sum of the event counts. The
                            // offsets table gets one extra entry for the end position.
                            eventOffsets = new short[eventCount + 1];
                            eventActive = new boolean[eventCount];
                            eventTimers = new int[eventCount];
                            eventTypes = new byte[eventCount];
                            eventParams = new byte[eventCount];
                            eventX = new int[eventCount];
                            eventY = new int[eventCount];
                            eventTargetX = new int[eventCount];
                            eventTargetY = new int[eventCount];
                            eventStates = new int[eventCount];
                            eventSources = new Actor[eventCount];
                            eventTargets = new Actor[eventCount];
                            activeEventCount = 0;
                            scriptData = data;
                            // walk every command once to record where each event starts
                            int eventIndex = 0;
                            // Walks every command once without running it, only to find where each
                            // event starts.
                            for (int script = 0; script < scriptCount; script++) {
                                for (int ev = 0; ev < scriptEventCounts[script]; ev++) {
                                    eventOffsets[eventIndex] = pos;
                                    byte type = data[pos];
                                    eventTypes[eventIndex] = type;
                                    eventParams[eventIndex] = data[pos + 1];
                                    short next = (short) (pos + 2);
                                    // An event header is a type byte and a parameter byte. Types 2
                                    // and 3 carry two more bytes before the 2-byte little-endian
                                    // step count.
                                    if (type == 2 || type == 3) {
                                        next += 2;
                                    }
                                    short stepCount = (short) ((data[next + 1] & 0xff) << 8 | data[next] & 0xff);
                                    pos = (short) (next + 2);
                                    // Each step is 2 bytes, then a command count byte, then its
                                    // commands.
                                    for (int step = 0; step < stepCount; step++) {
                                        short cursor = (short) (pos + 2);
                                        pos = (short) (cursor + 1);
                                        byte commandCount = data[cursor];
                                        for (int command = 0; command < commandCount; command++) {
                                            short opPos = pos;
                                            pos++;
                                            byte opcode;
                                            // Each opcode is followed by a fixed number of operand
                                            // bytes. Opcodes not listed have none. pos is a short,
                                            // so positions above 32767 wrap negative.
                                            switch (opcode = data[opPos]) {
                                                case 11:
                                                    pos += 4;
                                                    break;
                                                case 12:
                                                    pos += 4;
                                                    break;
                                                case 13:
                                                    pos += 5;
                                                    break;
                                                case 21:
                                                    pos += 4;
                                                    break;
                                                case 22:
                                                    pos++;
                                                    break;
                                                case 23:
                                                    pos += 4;
                                                    break;
                                                case 24:
                                                    pos += 4;
                                                    break;
                                                case 31:
                                                    pos += 4;
                                                    break;
                                                case 32:
                                                    pos += 2;
                                                    break;
                                                case 34:
                                                    pos += 4;
                                                    break;
                                                case 35:
                                                    pos += 6;
                                                    break;
                                                case 36:
                                                    pos += 8;
                                                    break;
                                                case 37:
                                                    pos += 2;
                                                    break;
                                                case 38:
                                                    pos += 4;
                                                    break;
                                                case 39:
                                                    pos += 6;
                                                    break;
                                                case 41:
                                                    pos += 4;
                                                    break;
                                                case 42:
                                                    pos++;
                                                    break;
                                                case 43:
                                                    pos += 4;
                                                    break;
                                                case 44:
                                                    pos += 4;
                                                    break;
                                                case 50:
                                                    pos += 8;
                                                    break;
                                                case 51:
                                                    pos += 6;
                                                    break;
                                                case 52:
                                                    pos += 2;
                                                    break;
                                                case 53:
                                                    pos += 8;
                                                    break;
                                                case 54:
                                                    pos += 6;
                                                    break;
                                                case 55:
                                                    pos += 6;
                                                    break;
                                                case 57:
                                                    pos += 2;
                                                    break;
                                                case 58:
                                                    pos += 6;
                                                    break;
                                                case 59:
                                                    pos += 6;
                                                    break;
                                                case 62:
                                                    pos += 2;
                                                    break;
                                                case 64:
                                                    pos += 2;
                                                    break;
                                                case 65:
                                                    pos += 2;
                                                    break;
                                                case 66:
                                                    pos += 6;
                                                    break;
                                                case 67:
                                                    pos += 4;
                                                    break;
                                                case 68:
                                                    pos += 2;
                                                    break;
                                                case 69:
                                                    pos += 6;
                                                    break;
                                                case 70:
                                                    pos += 4;
                                                    break;
                                                case 71:
                                                    pos += 2;
                                                    break;
                                                case 73:
                                                    pos += 2;
                                                    break;
                                                case 74:
                                                    pos += 6;
                                                    break;
                                                case 75:
                                                    pos += 2;
                                                    break;
                                                case 76:
                                                    pos += 2;
                                                    break;
                                                case 78:
                                                    pos += 4;
                                                    break;
                                                case 79:
                                                    pos += 6;
                                                    break;
                                                case 80:
                                                    pos += 4;
                                                    break;
                                                case 81:
                                                    pos += 4;
                                                    break;
                                                case 82:
                                                    pos += 2;
                                                    break;
                                                case 83:
                                                    pos += 2;
                                                    break;
                                                case 84:
                                                    pos += 2;
                                                    break;
                                                case 85:
                                                    pos += 6;
                                                    break;
                                                case 86:
                                                    pos += 2;
                                                    break;
                                                case 87:
                                                    pos += 2;
                                                    break;
                                                case 88:
                                                    pos += 2;
                                                    break;
                                                case 99:
                                                    pos += 16;
                                                    break;
                                                case 100:
                                                    pos += 4;
                                                    break;
                                                case 101:
                                                    pos += 4;
                                                    break;
                                                case 102:
                                                    pos += 6;
                                                    break;
                                                case 103:
                                                    pos += 2;
                                                    break;
                                                case 104:
                                                    pos += 10;
                                                    break;
                                                case 105:
                                                    pos += 4;
                                                    break;
                                                case 106:
                                                    pos += 4;
                                                    break;
                                                case 107:
                                                    pos += 2;
                                                    break;
                                                case 108:
                                                    pos += 2;
                                                    break;
                                                case 109:
                                                    pos += 10;
                                                    break;
                                                case 110:
                                                    pos += 4;
                                                    break;
                                                case 111:
                                                    pos += 8;
                                                    break;
                                                case 112:
                                                    pos += 4;
                                                    break;
                                                case 113:
                                                    pos += 8;
                                                    break;
                                                case 114:
                                                    pos += 2;
                                                    break;
                                                case 115:
                                                    pos += 6;
                                                    break;
                                                case 116:
                                                    pos += 2;
                                                    break;
                                                case 117:
                                                    pos += 6;
                                                    break;
                                                case 118:
                                                    pos += 6;
                                                    break;
                                                case 119:
                                                    pos += 6;
                                                    break;
                                                case 121:
                                                    pos += 4;
                                                    break;
                                                case 122:
                                                    pos += 4;
                                                    break;
                                                case 123:
                                                    pos += 6;
                                                    break;
                                                case 124:
                                                    pos += 6;
                                                    break;
                                                case 125:
                                                    pos += 4;
                                                    break;
                                                case 126:
                                                    pos += 4;
                                                    break;
                                                case 127:
                                                    pos += 4;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    eventIndex++;
                                }
                            }
                            // The end position closes the last event's span.
                            eventOffsets[eventCount] = pos;
                            return;
                        }
                    // Step 4 loads the layout and the actor records. It then orders the NPCs so
                    // that entries on layers below 3 come first.
                    case 4:
                        {
                            byte[] layout = loadResource(78 + (areaId << 2) + 1, false);
                            byte[] layoutCopy = layout;
                            mapLayout = layout;
                            mapLayoutTag = layout[mapLayout.length - 1];
                            runTask(1);
                            byte[] actorData = loadResource(78 + (areaId << 2) + 2, false);
                            int pos = 0;
                            int actorIndex = 0;
                            Actor.resetAll();
                            while (pos < actorData.length) {
                                int fieldCount;
                                // Each actor record stores, in its fifth 16-bit field (bytes
                                // 8..9), how many fields follow the first five. A count of 3 means
                                // 8 fields in 16 bytes.
                                int[] values = new int[fieldCount = ((actorData[pos + 8 + 1] & 0xff) << 8 | actorData[pos + 8] & 0xff) + 5];
                                for (int f = 0; f < fieldCount; f++) {
                                    // Fields are little-endian 16-bit signed values: bytes FE FF
                                    // give -2.
                                    values[f] = actorData[pos + 1] << 8 | actorData[pos] & 0xff;
                                    pos += 2;
                                }
                                Actor actor;
                                // Kind-5 actors are stored only if props[0] or props[10] is
                                // nonzero.
                                if ((actor = new Actor(values, actorIndex)).kind != 5 || actor.props[0] != 0 || actor.props[10] != 0) {
                                    actors[actorIndex] = actor;
                                }
                                // The slot index grows for every record, kept or not, so each
                                // actor's slot matches its record position.
                                actorIndex++;
                            }
                            // gameState[3] becomes the record count, the bound used by loops over
                            // the actor slots.
                            gameState[3] = actorIndex;
                            npcOrder = new int[gameState[2]];
                            npcLayers = new int[gameState[2]];
                            frontLayerStart = 0;
                            // Each of the first gameState[2] entries of npcIds must name an actor
                            // stored above, since its layer is read here.
                            for (int i = 0; i < npcOrder.length; i++) {
                                npcOrder[i] = i;
                                npcLayers[i] = actors[npcIds[i]].layer;
                            }
                            // partition the npc order so that layers below 3 come first
                            int last = gameState[2] - 1;
                            // Partitions npcOrder in place like a quicksort partition, moving
                            // entries with layer below the threshold to the front.
                            int threshold = 3;
                            int end = last;
                            int spare = 0;
                            int left = 0;
                            int right = end;
                            int spareSwap = 0;
                            // Layers [3, 1, 4, 2] start in order [0, 1, 2, 3]. The first pass
                            // swaps positions 0 and 3, giving [3, 1, 2, 0]. The second pass finds
                            // no more swaps and stops with split 2, so frontLayerStart becomes 1,
                            // the position of the last entry below layer 3. With no NPCs it
                            // becomes 0.
                            while (true) {
                                if (left < end && npcLayers[npcOrder[left]] < 3) {
                                    left++;
                                    continue;
                                }
                                int split = left;
                                for (; right > 0 && npcLayers[npcOrder[right]] >= 3; right--) {}
                                if (left <= right) {
                                    int swap = npcOrder[left];
                                    npcOrder[left] = npcOrder[right];
                                    npcOrder[right] = swap;
                                    left++;
                                    right--;
                                }
                                if (left > right) {
                                    if (split > 0) {
                                        split--;
                                    }
                                    frontLayerStart = split;
                                    return;
                                }
                            }
                        }
                    // Step 5 loads the area's map text, the fourth resource in the area's block of
                    // four (78 + area * 4 + 3).
                    case 5:
                        mapText = loadText(78 + (areaId << 2) + 3, true);
                        return;
                    // Step 116 closes the resource stream and pre-renders the player's four sprite
                    // parts at x 720 with prerendering on.
                    case 116:
                        {
                            closeResourceStream();
                            Sprite sprite = Actor.sprites[Actor.player.spriteIndex];
                            renderProps = Actor.player.props;
                            prerendering = true;
                            sprite.render(bufferGraphics, 0, 720, 0);
                            sprite.render(bufferGraphics, 1, 720, 0);
                            sprite.render(bufferGraphics, 2, 720, 0);
                            sprite.render(bufferGraphics, 3, 720, 0);
                            prerendering = false;
                            return;
                        }
                    // Step 117 creates the cursor, marker and two arrow actors. It sets
                    // menuState[0] to 10, which makes the first input phase start the opening
                    // transition.
                    case 117:
                        {
                            int[] cursorProps = {7, 0, 0, 0, 0};
                            int[] arrowProps = {11, 0, 0, 0, 0};
                            cursorActor = new Actor(cursorProps, 0);
                            markerActor = new Actor(cursorProps, 0);
                            arrowActor = new Actor(arrowProps, 0);
                            (pointerActor = new Actor(arrowProps, 0)).setFrame(2);
                            arrowActor.setFrame(0);
                            menuState[0] = 10;
                            return;
                        }
                    // Any other step loads actor group loadStep - 6, so step 6 loads group 0.
                    default:
                        Actor.loadGroup(loadStep - 6);
                        return;
                }
            default:
                return;
        }
    }
}

/*
 * Runs the whole game as a frame-driven state machine inside paint: each call times the frame,
 * dispatches on screenState, and within a screen on subState or commandCode, then updates keys and
 * settles the repaint flags for the next call. Screens hand over by writing screenState plus a
 * starting subState, usually -1 or -2, so the next frame lands on that screen's setup branch.
 * During play, steps mostly write nextAction, which becomes commandCode only at the end of the
 * frame, with tick reset to 0. Nearly all state is static and shared with GameState, Actor,
 * GloftNYLF and Igp, so the code communicates through fields rather than parameters or return
 * values.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {
    private static byte[] scratchBytes;
    private static int scratchIndex;
    private static long startTime;
    private static long elapsedTime;
    private static byte[] pendingBytes;
    private static int scratchCount;
    private static short[] shortTable;
    /**
     * Gates movement, the action button and the pause and map shortcuts during play step 0; it
     * turns true only when fade step 86 or 87 reports that its fade has finished.
     */
    static boolean gameStarted = false;
    /**
     * Top-level screen chosen by paint's main switch; values 0 to 21 are handled. A new value
     * normally takes effect on the next frame, because each case reads it only once at the top of
     * the dispatch.
     */
    static int screenState;
    /**
     * Screen to go back to from a side screen: the three-page screen returns to play when it holds
     * 8, the map treats 13 as a special entry that counts pages and confirms into play, and -1
     * means none.
     */
    static int returnState;
    /**
     * Per-screen step counter. Loading screens add one per frame so each value is one loading
     * step; other screens use it as a mode. Writers use -1 or -2 so that the increment at the end
     * of a case, or the next frame's check, lands on the setup branch.
     */
    static int subState;
    static int currentItemType;
    /**
     * Raised once per frame while the second map page is shown after the map was entered with
     * returnState 13.
     */
    static int pageCounter;
    /**
     * True for exactly one frame after drawPending was raised, and read by most screens as a
     * request to repaint everything; some screens clear it themselves once they have repainted.
     */
    static boolean animating;
    /**
     * Request for a full repaint; at the end of paint it is copied into animating for the next
     * frame, cleared, and highlightRow is reset to -1 with it.
     */
    private static boolean drawPending;
    private static boolean inputConsumed;
    /**
     * Result of syncSaveRecord when the main menu is built; it decides whether entry 210 is
     * listed, how a row number maps to an entry, and whether entry 1 first asks for confirmation
     * on screen 17.
     */
    private static boolean hasError = false;
    /**
     * Sprites indexed by an actor's info[5]; entry 0 is the player's sprite. Game loading
     * allocates 20 entries.
     */
    static Enemy[] enemyArray;
    /**
     * Labels loaded during game loading; entries 0 and 1 are picked by the hero's state[0] in
     * character creation, and entry 2 is loaded from pack entry 11.
     */
    static Label[] frameSets;
    /**
     * Indexed by the hero's state[0] and then by part number; character creation divides a part's
     * frameTotal by the matching count in animFrame2.
     */
    static Label[][] spriteSets;
    /**
     * One byte list per set whose non-negative entries are part numbers 0 to 3; animFrame2 keeps
     * how many times each part appears in it.
     */
    static byte[][] entrance;
    static byte[][] animFrame2;
    /**
     * All game actors; entry 0 is the player. GameState.selectedSlot and the results of
     * GameState.slotIndex index into this array.
     */
    static Actor[] actorArray;
    static Enemy[] spriteArray;
    static Label[] ENEMY_LABELS;
    /**
     * Shared sprites at fixed indices, built once from ENEMY_LABELS[1] and [4]; this file uses 7
     * and 8 for map and creation frames, 9 for map markers and the scroll bar, 11 for the marker
     * above the player, 12 on the level screen and 18 after an action ends.
     */
    static Enemy[] WALL_LABELS;
    /**
     * Effect byte read from the action table and added to the target's stat 9 when an action is
     * applied in step 14.
     */
    private static byte actionValue;
    /**
     * Current play step on screen 8 and sub-mode on screens 10 and 20; -1 means no step, and the
     * drawing and hand-over block at the end of play skips entirely while it is -1.
     */
    static byte commandCode;
    /**
     * Step requested during a frame; play frames copy it into commandCode at the end, set tick to
     * 0 and put it back to -1, so a step started this way begins on the next frame.
     */
    static byte nextAction;
    /**
     * Step to resume after the camera move of step 1; -1 means resume at step 0. It is set when a
     * move is queued and cleared when the move is applied.
     */
    private static byte resumeAction = -1;
    static byte selectedItem;
    static int menuItemCount;
    /**
     * Number of entries filled in actionQueue; the action-end step 15 reads the two most recent
     * ones and then sets it back to 0.
     */
    static int actionPointer;
    /**
     * Up to three item indices queued by step 34 outside its use branch; a fourth item is ignored.
     */
    static byte[] actionQueue = {-1, -1, -1};
    /**
     * Hitbox anchor the camera was last sent to; -1 before the first move. A new move is only
     * queued when the hitbox under the player has a different anchor.
     */
    private static int cameraTargetX = -1;
    private static int cameraTargetY = -1;
    /**
     * Compared with 0 to 3 by the story checks, passed to GameState.drawSlots and copied into
     * currentLevel before the level screen; character creation sets it to 1 for a fresh game.
     */
    static int checksum = 0;
    /**
     * Set to 1 or 3 together with Actor.level by some story branches.
     */
    static int frameCounter2 = 0;
    /**
     * Clock value taken when the splash image is loaded; the last start-up step waits until more
     * than 1000 ms have passed since then.
     */
    private static long lastTick;
    /**
     * Frames spent in the current play step; steps draw once on tick 0 and use small values for
     * timed work. It is reset to 0 whenever nextAction is promoted.
     */
    static int tick;
    static boolean needsRepaint = false;
    /**
     * Millisecond accumulator raised by frameDelta for timed steps 18, 19, 86 and 87; step 20 uses
     * it instead as a two-value flag, 0 then 1.
     */
    static int stateTimer;
    static Label textRenderer;
    private static Image logoImage;
    private static Image cursorImage;
    private static Image titleImage;
    /**
     * Text ids shown in the current menu, one per row, written by each menu's setup before
     * paintMenu draws them.
     */
    static int[] menuIds = new int[16];
    private static int[] menuValues = new int[16];
    private static String[] menuStrings = new String[16];
    static String statusText;
    private static String helpText;
    /**
     * Menu cursor state shared with setupMenu, wrapMenuIndex and paintMenu: entry 0 is read as the
     * chosen row and entry 1 compared with row counts 5 to 7, while entries 2, 3 and 5 are filled
     * per menu with text ids, 0 or -1.
     */
    private static int[] menuIndices = new int[6];
    static int[] paletteData = null;
    /**
     * Set to 1 while game loading runs, to 0 when it finishes and to 2 for a freshly created
     * character; the message step 17 moves on to step 5 in modes 1 and 2 and to step 0 otherwise.
     */
    static int gameMode;
    /**
     * Chooses the start-up path: with it, loading shows backImage and then the start-up dialog;
     * without it, a text progress bar and a direct jump to the menu. Pause rows 4 and 5 set it to
     * choose between reloading and leaving the application.
     */
    static boolean hasTitle;
    /**
     * While true, steps 0 and 5 skip the clock and timer updates; step 7 clears it and returns to
     * step 0, and step 5 moves the player to the position of slot 39.
     */
    static boolean inputBlocked;
    private static int blinkCounter;
    /**
     * Player position saved when an item starts in step 34 and written back when the item finishes
     * in step 5.
     */
    private static int[] rowTarget;
    static String characterName;
    private static byte optionMode;
    /**
     * Map page shown by map command 24, kept between 0 and mapPageCount - 1.
     */
    static byte mapPage;
    private static boolean mapDirty;
    static int mapPageCount;
    /**
     * Toggled by key 12 while keysLocked is on; it sets or clears the actors' stat values
     * together.
     */
    private static boolean cheatMode;
    /**
     * Set when the key sequence on the main menu completes; it turns on the "Enable" label and the
     * extra key handling at the start of play.
     */
    private static boolean keysLocked;
    /**
     * Index into keyStates that the main-menu key sequence expects next: 6, then 12, then 11.
     */
    private static int cheatKeyIndex;
    private static Image backImage;
    /**
     * True while the main menu shows the four-row panel instead of the entry list.
     */
    private static boolean active;
    /**
     * Highlighted row of the four-row panel; each row is 12 pixels high.
     */
    private static int cursorPos;
    private static int cursorX;
    private static int cursorY;
    private static boolean hintVisible;
    private static boolean autoScroll;
    private static int highlightRow;
    private static int menuSelection;
    private static int pendingHint;
    private static boolean actionLocked;
    private static boolean leftPressed;
    private static boolean debugOutput;
    static byte playerFacing;
    private static byte[] saveBuffer;
    static byte[] levelData;
    /**
     * Answer of the current yes/no dialog, read after drawDialog; this code sets 0 or 1 as the
     * starting answer before a dialog and -1 when leaving one.
     */
    private static int highlight;
    private static int lastPage;
    /**
     * While false, play frames stop right after the guide pointers are drawn, so the message box,
     * status bar, tick count and nextAction hand-over that follow in screen 8 do not run.
     */
    private static boolean hardMode;
    /**
     * Asks character creation to draw frame 20 once more; set on every main-menu frame and when
     * the hero's state[0] flips, cleared once used.
     */
    private static boolean fireHeld;
    private static int[] layoutValues;
    static boolean backRequested;
    /**
     * Row the level menu opens on; play copies checksum into it before switching to screen 9.
     */
    static int currentLevel;
    private static int panelMode;
    private static int debugStep;
    /**
     * Seven shorts: entries 0 to 2 are a slot, a hint and a hitbox index for the guide pointers
     * (-1 means none), 3 and 4 a goal position in camera units, and 5 and 6 an offset for the
     * hitbox pointer.
     */
    private static short[] counterCache;
    private static boolean hintSuppressed;
    public static int pendingEvent;
    public static boolean menuLocked;
    /**
     * Set when the map is confirmed from returnState 13; the next step-0 or step-5 frame that
     * still finds storyFlags[1] at -1 saves once and clears it.
     */
    private static boolean isDemoMode;
    /**
     * statMax, statMin and statStep hold, per creation option 0 to 5, the limits and step for
     * hero.state[option + 2]; values wrap from one limit to the other.
     */
    private static int[] statMax;
    private static int[] statMin;
    private static int[] statStep;
    static Graphics screenGraphics;
    /**
     * Per-key input read by every screen and updated by updateKeys at the end of paint; this code
     * moves on positive entries and treats negative entries as one-off triggers, with entries 1 to
     * 4 driving direction and page changes.
     */
    private static byte[] keyStates;
    private static boolean paused;
    private static long now;
    /**
     * paint returns immediately while this is false, so nothing is timed or drawn.
     */
    private boolean ready = false;
    /**
     * Counts painted frames; blinking prompts use frameCounter % 10 < 5, which gives five frames
     * of one style followed by five of the other.
     */
    private static long frameCounter;
    /**
     * Milliseconds between the last two painted frames; clocks, timers and idle time all advance
     * by it.
     */
    static long frameDelta;
    private static long lastFrameTime;
    private static boolean forceRedraw;
    /**
     * Copied from Igp.fullVersion at start-up; it adds a main-menu row, changes the row-to-entry
     * mapping and sends the ending screen to Igp instead of the help screen.
     */
    private static boolean igpAvailable;
    /**
     * Set at the end of a play frame when cooldowns[17] reads 0 and cleared on any frame whose
     * step is not 0; the marker above the player needs it.
     */
    private static boolean hintReady;
    private long lastEventTime = -1L;
    /**
     * Confirm input for the current frame; dialogs and menus act on it, usually together with a
     * negative keyStates[14].
     */
    private static boolean actionConfirmed;
    /**
     * Two values shared between screens: the map scroll position (0 or 5) and, in character
     * creation, the frames per entry and part number of the edited part.
     */
    static int[] scrollState;
    /**
     * Page of the two-page text screen, 0 or 1; helpDirty asks for that page to be drawn again.
     */
    private static int helpPage;
    private static boolean helpDirty;
    /**
     * On the confirmation of screen 17, sends both answers back to the main-menu panel instead of
     * loading.
     */
    private static boolean returnToMenu;
    /**
     * Letterbox state for step 8: panelTop is the bar height, panelBottom the upper edge of the
     * lower bar, panelLimit the height at which the story actors are placed and panelStep the
     * pixels moved per frame.
     */
    private static int panelStep;
    private static int panelTop;
    private static int panelBottom;
    private static int panelLimit;
    /**
     * Raised while the letterbox of step 8 runs and cleared by step 92; it hides the character
     * panel at flag 49 and the marker above the player.
     */
    static boolean cutsceneActive;
    /**
     * True once the letterbox bars have started to retract, which keeps them retracting until
     * panelTop reaches 0.
     */
    static boolean fadeClosing;

    /**
     * One complete frame per call: input handling, game logic and drawing all happen here, and the
     * results are field changes that the next call picks up rather than a return value.
     */
    public final void paint(Graphics g) {
        // A paused call returns before lastFrameTime is updated, so the first frame after a pause
        // gets a frameDelta that covers the whole pause.
        if (!ready) {
            return;
        }
        if (paused) {
            return;
        }
        // On the very first frame lastFrameTime is still 0, so frameDelta holds the whole clock
        // value; afterwards it is the gap between frames, for example 1050 - 1000 = 50 ms.
        frameDelta = (now = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = now;
        frameCounter += 1L;
        // Helpers and later steps draw through screenGraphics, so it must be set before any screen
        // code runs in this frame.
        screenGraphics = g;
        g.translate(0, 0);
        // Inner switches leave the whole dispatch with break screen, which skips the rest of the
        // current case but still runs the end-of-frame work after this switch.
        screen: switch (screenState) {
            case 0:
                // State 0 only redirects, so start-up loading begins on the next frame.
                screenState = 4;
                break;
            // Start-up dialog: subState 0 clears input, then subState 1 shows the text in
            // Actor.hint until it is cleared; the answer then sets GloftNYLF.isAltMode and the
            // game moves to screen 5 with sound 0 started.
            case 3:
                debugOutput = false;
                backImage = null;
                if (animating) {
                    fillScreen(0);
                }
                if (subState == 0) {
                    // Clears keys 0 to 14 and the confirm flag so input left over from earlier
                    // frames cannot answer the dialog on its first frame.
                    for (int key = 0; key < 15; key++) {
                        keyStates[key] = 0;
                        actionConfirmed = false;
                    }
                    subState = 1;
                }
                if (subState == 1) {
                    drawDialog(screenGraphics, false);
                    drawSoftkeyLabels();
                    if (Actor.hint == null) {
                        // Answer 0 turns alt mode on; the loading screen enters this dialog with
                        // highlight set to 1, so alt mode stays off unless the answer is changed
                        // while the dialog is shown.
                        GloftNYLF.isAltMode = highlight == 0;
                        subState = 0;
                        screenState = 5;
                        drawPending = true;
                        GloftNYLF.playSound(0);
                    }
                }
                break;
            // Start-up loading, one step per frame: the increment at the end of this case moves
            // subState from 0 to 5, and step 5 decides when to leave.
            case 4:
                // Entering with -1 or -2 is treated as step 0.
                if (subState < 0) {
                    subState = 0;
                }
                // Without hasTitle the progress is text plus a one-pixel bar: step 3, for example,
                // shows 60% and a bar 127 * 3 / 5 = 76 pixels wide.
                if (!hasTitle) {
                    fillScreen(0);
                    if (subState <= 5) {
                        textRenderer.drawText(screenGraphics, GloftNYLF.getText(175), 64, 64, 17, 0);
                    }
                    textRenderer.drawText(screenGraphics, new StringBuffer().append("").append(subState * 20).append("%").toString(), 64, 80, 17, 0);
                    screenGraphics.setColor(16711680);
                    screenGraphics.fillRect(0, 118, 127 * subState / 5, 1);
                }
                switch (subState) {
                    case 0:
                        {
                            GloftNYLF midlet = GloftNYLF.instance;
                            MainCanvas game = GloftNYLF.canvas;
                            new StringBuffer().append("initialize(midlet = ").append(midlet).append(", game = ")
                                    .append(game).append(", screenWidth = ").append(128).append(", screenHeight = ")
                                    .append(128).append(", cmdListener = ").append((Object) null).append(")").toString();
                            // The screen is fixed at 128 by 128, so the centre is 64, 64, step is
                            // (128 << 1) / 100 = 2 and gap is 64.
                            Igp.width = 128;
                            Igp.height = 128;
                            Igp.centerX = Igp.width >> 1;
                            Igp.centerY = Igp.height >> 1;
                            Igp.lineHeight = Igp.height;
                            Igp.step = (Igp.height << 1) / 100;
                            Igp.gap = Igp.height / 2;
                            // These branches only apply to widths below 8 pixels, so neither runs
                            // with the fixed width of 128.
                            if (8 > Igp.width) {
                                Igp.scaleX = 2;
                            }
                            if (8 > Igp.width) {
                                Igp.scaleY = 2;
                            }
                            // Igp is given an owner and started only once, on the first pass that
                            // has a canvas and finds no owner set.
                            if (Igp.owner == null && game != null) {
                                Igp.owner = midlet;
                                Igp.init();
                                String version = Igp.version;
                                new StringBuffer().append(version).append("").toString();
                                Igp.startEngine();
                            }
                            // Copied once here; the main menu, the ending screen and the row
                            // mapping all read this copy instead of asking Igp again.
                            igpAvailable = Igp.fullVersion;
                            // Drops earlier references before loading starts; with hasTitle the
                            // text renderer is released too.
                            actorArray = null;
                            frameSets = null;
                            enemyArray = null;
                            spriteSets = null;
                            if (hasTitle) {
                                textRenderer = null;
                            }
                            spriteArray = null;
                            Actor.itemCount = 10;
                            frameSets = new Label[3];
                            enemyArray = new Enemy[2];
                            enemyArray = null;
                            // Pack "/0" stays open for the next steps: step 2 reads resources 1,
                            // 2, 3 and 5 from it and then calls releaseResources.
                            GloftNYLF.openPack("/0");
                            if (hasTitle) {
                                byte[] bytes;
                                // The splash image is resource 0, and lastTick starts the minimum
                                // display time checked in step 5.
                                backImage = Image.createImage(bytes = GloftNYLF.readResource(0), 0, bytes.length);
                                lastTick = System.currentTimeMillis();
                            }
                            break;
                        }
                    case 1:
                        // Steps 1 and 3 load nothing; debugOutput, which screen 3 clears, only
                        // adds console output and a marker debugStep * 15 pixels wide.
                        debugStep = 1;
                        if (debugOutput) {
                            System.out.println(new StringBuffer().append("-------------------------=").append(debugStep)
                                    .toString());
                            screenGraphics.setColor(16711680);
                            screenGraphics.fillRect(0, 104, debugStep * 15, 2);
                        }
                        tick = 0;
                        break;
                    case 2:
                        {
                            debugStep = 2;
                            if (debugOutput) {
                                System.out.println(new StringBuffer().append("-------------------------=").append(debugStep)
                                        .toString());
                                screenGraphics.setColor(16711680);
                                screenGraphics.fillRect(0, 104, debugStep * 15, 2);
                            }
                            byte[] logoBytes;
                            // Logo, cursor and title images are decoded from the bytes of
                            // resources 1, 2 and 3; the logo is drawn on the menu and the cursor
                            // blinks next to menu entries.
                            logoImage = Image.createImage(logoBytes = GloftNYLF.readResource(1), 0, logoBytes.length);
                            byte[] cursorBytes;
                            cursorImage = Image.createImage(cursorBytes = GloftNYLF.readResource(2), 0, cursorBytes.length);
                            byte[] extraBytes;
                            Image.createImage(extraBytes = GloftNYLF.readResource(5), 0, extraBytes.length);
                            byte[] titleBytes;
                            titleImage = Image.createImage(titleBytes = GloftNYLF.readResource(3), 0, titleBytes.length);
                            GloftNYLF.releaseResources();
                            break;
                        }
                    case 3:
                        debugStep = 3;
                        if (debugOutput) {
                            System.out.println(new StringBuffer().append("-------------------------=").append(debugStep)
                                    .toString());
                            screenGraphics.setColor(16711680);
                            screenGraphics.fillRect(0, 104, debugStep * 15, 2);
                        }
                        break;
                    case 4:
                        debugStep = 4;
                        if (debugOutput) {
                            System.out.println(new StringBuffer().append("-------------------------=").append(debugStep)
                                    .toString());
                            screenGraphics.setColor(16711680);
                            screenGraphics.fillRect(0, 104, debugStep * 15, 2);
                        }
                        // Title data is prepared only on the hasTitle path, but levelCounts is
                        // always created because character creation writes both of its entries.
                        if (hasTitle) {
                            GameState.prepareTitle();
                            GloftNYLF.openPackAt("/2", 0);
                            GloftNYLF.releaseResources();
                        }
                        Actor.levelCounts = new byte[2];
                        break;
                    case 5:
                        {
                            debugStep = 5;
                            if (debugOutput) {
                                System.out.println(new StringBuffer().append("-------------------------=").append(debugStep)
                                        .toString());
                                screenGraphics.setColor(16711680);
                                screenGraphics.fillRect(0, 104, debugStep * 15, 2);
                            }
                            GloftNYLF.flushResources();
                            // The first byte is masked to 0..255 before it is added, so a stored
                            // value of -3 counts as 253.
                            Actor.queueLimit = textRenderer.offsetY + (textRenderer.data[0] & 0xff);
                            debugStep = 7;
                            if (debugOutput) {
                                System.out.println(new StringBuffer().append("-------------------------=").append(debugStep)
                                        .toString());
                                screenGraphics.setColor(16711680);
                                screenGraphics.fillRect(0, 104, debugStep * 15, 2);
                            }
                            if (hasTitle) {
                                // keep the splash screen up for at least one second
                                if (System.currentTimeMillis() - lastTick > 1000L) {
                                    debugStep = 8;
                                    if (debugOutput) {
                                        System.out.println(new StringBuffer().append("-------------------------=")
                                                .append(debugStep).toString());
                                        screenGraphics.setColor(16711680);
                                        screenGraphics.fillRect(0, 104, debugStep * 15, 2);
                                    }
                                    fillScreen(0);
                                    // Leaves for the start-up dialog: subState -1 plus the
                                    // increment below gives 0, the dialog's input-clearing step,
                                    // and hint text 208 with answer 1 is prepared for it.
                                    screenState = 3;
                                    Actor.hint = GloftNYLF.getText(208);
                                    highlight = 1;
                                    subState = -1;
                                    break;
                                }
                                // Cancels the increment at the end of the case, so step 5 runs
                                // again next frame until more than a second has passed since
                                // lastTick.
                                subState--;
                                break;
                            }
                            // Without hasTitle the menu follows directly: -2 plus the increment
                            // below gives -1, the value that makes screen 6 build its entry list.
                            GloftNYLF.playSound(0);
                            screenState = 6;
                            subState = -2;
                            drawPending = true;
                            break;
                        }
                    default:
                        break;
                }
                if (hasTitle && animating) {
                    fillScreen(0);
                    // Anchor 3 is HCENTER | VCENTER, so the splash image is centred on the 128 by
                    // 128 screen on repaint frames.
                    screenGraphics.drawImage(backImage, 64, 64, 3);
                }
                subState++;
                break;
            // Waits on the logo screen for a confirm press; the prompt text switches style every
            // five frames and confirm moves to the menu with its list rebuilt.
            case 5:
                {
                    if (subState == 0) {
                        subState = 1;
                    }
                    logoImage.getHeight();
                    drawLogo(screenGraphics);
                    animating = false;
                    drawSoftkeyLabels();
                    textRenderer.drawText(screenGraphics, GloftNYLF.getText(209), 64, 85, 17, frameCounter % 10L < 5L ? 0 : 1);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 117, 128, 20);
                    textRenderer.drawText(screenGraphics, GloftNYLF.getText(235), 64, 126, 33, 0);
                    if (actionConfirmed) {
                        subState = -1;
                        screenState = 6;
                        drawPending = true;
                    }
                    break;
                }
            case 6:
                {
                    // Releases the buffer image that the ending screen draws into; screen 18
                    // creates it again whenever it finds it null.
                    GameState.bufferGraphics = null;
                    if (GameState.bufferImage != null) {
                        GameState.bufferImage = null;
                    }
                    // Four-row options panel: the highlight bar is drawn at y 46 + cursorPos * 12,
                    // so row 2 sits at y 70, and the text rows are 12 pixels apart starting at y
                    // 48.
                    if (active) {
                        screenGraphics.setColor(12182003);
                        screenGraphics.fillRect(0, 0, 128, 128);
                        Actor.drawBox(screenGraphics, 9, 33, 110, 13, 1585787, 16777215);
                        textRenderer.drawText(screenGraphics, GloftNYLF.getText(190), 64, 35, 17, 0);
                        Actor.drawBox(screenGraphics, 9, 45, 110, 50, 4231117, 16777215);
                        textRenderer.drawText(screenGraphics, GloftNYLF.getText(195), 2, 127, 36, 1);
                        textRenderer.drawText(screenGraphics, GloftNYLF.getText(232), 126, 127, 40, 1);
                        screenGraphics.setColor(5289184);
                        screenGraphics.fillRect(10, 46 + cursorPos * 12, 108, 12);
                        // Row one reads 215 while alt mode is on and 219 otherwise; with alt mode
                        // off, stopSound runs on every frame this panel is drawn.
                        if (GloftNYLF.isAltMode) {
                            textRenderer.drawText(screenGraphics, GloftNYLF.getText(215), 22, 48, 0, 0);
                        } else {
                            textRenderer.drawText(screenGraphics, GloftNYLF.getText(219), 22, 48, 0, 0);
                            GloftNYLF.stopSound();
                        }
                        textRenderer.drawText(screenGraphics, GloftNYLF.getText(216), 22, 60, 0, 0);
                        textRenderer.drawText(screenGraphics, GloftNYLF.getText(217), 22, 72, 0, 0);
                        textRenderer.drawText(screenGraphics, GloftNYLF.getText(264), 22, 84, 0, 0);
                        // The panel stays until confirm or a negative keyStates[13]; then active
                        // is cleared and subState -1 makes the next frame rebuild the entry list.
                        if (!actionConfirmed && keyStates[13] >= 0) {
                            break;
                        }
                        screenState = 6;
                        drawPending = true;
                        subState = -1;
                        commandCode = -1;
                        stateTimer = -1;
                        active = false;
                        break;
                    }
                    // Every list frame resets the panel cursor, the footer and confirm flags of
                    // Actor, and fireHeld, so these hold whenever play or creation is entered from
                    // here.
                    cursorPos = 0;
                    Actor.hasFooter = true;
                    Actor.showStatus = true;
                    Actor.pendingConfirm = true;
                    fireHeld = true;
                    // A pending hint turns the menu into a yes/no dialog: answer 1 only asks for a
                    // repaint, answer 0 replaces the hint with text 231 and moves to the exit
                    // confirmation on screen 16.
                    if (Actor.hint != null) {
                        if (animating) {
                            paintMenu(screenGraphics, false, true);
                        }
                        drawDialog(screenGraphics, false);
                        if (actionConfirmed) {
                            if (highlight == 1) {
                                drawPending = true;
                                break;
                            }
                            if (highlight == 0) {
                                Actor.hint = GloftNYLF.getText(231);
                                screenState = 16;
                            }
                        }
                        break;
                    }
                    // Builds the entry list once per visit; the code below sets subState back to 0
                    // so this runs only on the first frame.
                    if (subState == -1) {
                        returnState = -1;
                        commandCode = -1;
                        screenGraphics.setColor(0);
                        screenGraphics.setClip(0, 114, 128, 14);
                        screenGraphics.fillRect(0, 114, 128, 14);
                        drawSoftkeyLabels();
                        // Both calls differ only in the last argument, true while levelData is
                        // still null; either result is stored in hasError and decides which
                        // entries appear.
                        if (levelData == null) {
                            hasError = syncSaveRecord(false, true, true);
                        } else {
                            hasError = syncSaveRecord(false, true, false);
                        }
                        // Row count for setupMenu: 7, less one without igpAvailable and less one
                        // without hasError; with Igp available and hasError false this gives 6.
                        subState = 7;
                        if (!igpAvailable) {
                            subState--;
                        }
                        if (!hasError) {
                            subState--;
                        }
                        setupMenu(subState, 0, false);
                        handleMenuInput(false, true);
                        int count = 0;
                        // Fills menuIds in display order from ids 210 to 216: 210 only with
                        // hasError, 211 always, 212 only with igpAvailable, 215 and 216 always,
                        // and 213 and 214 never; 215 is shown as 219 while alt mode is off.
                        for (int textId = 210; textId <= 216; textId++) {
                            if (hasError && textId == 210 || textId >= 215 || textId == 211 || igpAvailable && textId == 212) {
                                if (textId == 215 && !GloftNYLF.isAltMode) {
                                    menuIds[count] = 219;
                                } else {
                                    menuIds[count] = textId;
                                }
                                count++;
                            }
                        }
                        // Extra texts for this menu; the pause menu writes different values into
                        // the same entries.
                        menuIndices[2] = 220;
                        menuIndices[3] = 221;
                        menuIndices[5] = -1;
                        // With hasError the cursor starts on the first row.
                        if (hasError) {
                            menuIndices[0] = 0;
                        }
                        subState = 0;
                    }
                    wrapMenuIndex();
                    if (animating && !active) {
                        drawLogo(screenGraphics);
                        screenGraphics.setColor(0);
                        if (screenState != 6) {
                            screenGraphics.setClip(0, 114, 128, 14);
                            screenGraphics.fillRect(0, 114, 128, 14);
                        }
                        drawSoftkeyLabels();
                    }
                    if (!active) {
                        paintMenu(screenGraphics, false, true);
                    }
                    // A confirm or a negative keyStates[14] takes the highlighted row; the row is
                    // first turned back into a fixed entry number.
                    if (actionConfirmed || keyStates[14] < 0) {
                        int choice;
                        // map the visible row back to a fixed menu entry
                        if ((choice = menuIndices[0]) >= 0) {
                            // Rows missing from the list shift the rest up, so the row index is
                            // raised past each hidden entry: without hasError row 0 means entry 1,
                            // and without igpAvailable any entry above 1 moves up once more, so
                            // row 1 then means entry 3.
                            if (!hasError) {
                                choice++;
                            }
                            if (!igpAvailable && choice > 1) {
                                choice++;
                            }
                        }
                        System.out.println(new StringBuffer().append("XXXXXXssssssssssssssssXXXXXXXXXXXXX=").append(choice)
                                .toString());
                        // With igpAvailable, entries 2 and 3 swap places; in both cases the row
                        // that matches menuSelection for the given row count becomes entry 6, the
                        // exit entry.
                        if (igpAvailable) {
                            if (screenState == 6) {
                                if (choice == 3) {
                                    choice = 2;
                                } else if (choice == 2) {
                                    choice = 3;
                                }
                                if (menuIndices[1] == 6 && menuSelection == 3) {
                                    choice = 6;
                                }
                                if (menuIndices[1] == 7 && menuSelection == 4) {
                                    choice = 6;
                                }
                            }
                        } else if (screenState == 6) {
                            if (menuIndices[1] == 5 && menuSelection == 2) {
                                choice = 6;
                            }
                            if (menuIndices[1] == 6 && menuSelection == 3) {
                                choice = 6;
                            }
                        }
                        // Entries: 0 and 1 start game loading on screen 7 (0 marks a new game), 2
                        // opens Igp, 3 the options panel, 4 the three-page screen, 5 the two-page
                        // screen and 6 the exit dialog.
                        switch (choice) {
                            case 0:
                                GameState.isNewGame = true;
                                screenState = 7;
                                subState = -1;
                                break;
                            case 1:
                                // Entry 1 clears the pending event and menu flags before loading;
                                // with hasError it first asks for confirmation on screen 17.
                                Actor.lastChoice = -1;
                                pendingEvent = -2;
                                Actor.menuOpened = false;
                                Actor.eventReady = false;
                                menuLocked = false;
                                tick = 0;
                                if (hasError) {
                                    screenState = 17;
                                    drawPending = true;
                                    break;
                                }
                                screenState = 7;
                                subState = -1;
                                break;
                            case 2:
                                {
                                    // Igp is entered through screen 20 starting at command 69; the
                                    // menu sound is stopped first.
                                    optionMode = 1;
                                    handleMenuInput(true, false);
                                    subState = 0;
                                    commandCode = 69;
                                    screenState = 20;
                                    GloftNYLF.stopSound();
                                    break;
                                }
                            case 3:
                                {
                                    if (screenState == 6) {
                                        active = true;
                                        break;
                                    }
                                    System.out.println("VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVv");
                                    highlightRow = 0;
                                    // The net effect is one flip of isAltMode; when the flip turns
                                    // it on, it is flipped off and on again, restarting sound 0
                                    // two more times.
                                    GloftNYLF.isAltMode = !GloftNYLF.isAltMode;
                                    GloftNYLF.stopSound();
                                    GloftNYLF.playSound(0);
                                    if (GloftNYLF.isAltMode) {
                                        GloftNYLF.isAltMode = !GloftNYLF.isAltMode;
                                        GloftNYLF.stopSound();
                                        GloftNYLF.playSound(0);
                                        GloftNYLF.isAltMode = !GloftNYLF.isAltMode;
                                        GloftNYLF.stopSound();
                                        GloftNYLF.playSound(0);
                                    }
                                    // row = menuIndices[1] - 4, so with a row count of 7 the label
                                    // on row 3 is replaced.
                                    int row = 3 - (7 - menuIndices[1]);
                                    if (GloftNYLF.isAltMode) {
                                        menuIds[row] = 215;
                                        break;
                                    }
                                    menuIds[row] = 219;
                                    GloftNYLF.stopSound();
                                    break;
                                }
                            case 4:
                                screenState = 15;
                                subState = -1;
                                break;
                            case 5:
                                screenState = 14;
                                subState = -1;
                                break;
                            case 6:
                                Actor.hint = GloftNYLF.getText(231);
                                highlight = 0;
                                screenState = 16;
                                drawPending = true;
                                break;
                            default:
                                break;
                        }
                    }
                    // The cursor image blinks at cursorX, cursorY: in the off half of each ten
                    // frames it is covered with one of two fill colours, chosen by autoScroll.
                    if (hintVisible && igpAvailable) {
                        if (frameCounter % 10L < 5L) {
                            screenGraphics.drawImage(cursorImage, cursorX, cursorY, 0);
                        } else if (autoScroll) {
                            screenGraphics.setColor(5289184);
                            screenGraphics.fillRect(cursorX, cursorY, 16, 7);
                        } else {
                            screenGraphics.setColor(4231117);
                            screenGraphics.fillRect(cursorX, cursorY, 16, 7);
                        }
                    }
                    // key sequence that unlocks the debug mode
                    if (!keysLocked) {
                        // Key 6 advances to 12, 12 to 11, and 11 sets keysLocked. Starting from 0,
                        // pressing key 0 only keeps waiting; the loop below sends any other
                        // unexpected press back to 6, and a matching press leaves the dispatch
                        // early.
                        if (keyStates[cheatKeyIndex] < 0) {
                            switch (cheatKeyIndex) {
                                case 6:
                                    cheatKeyIndex = 12;
                                    break screen;
                                case 11:
                                    cheatKeyIndex = 6;
                                    keysLocked = true;
                                    break screen;
                                case 12:
                                    cheatKeyIndex = 11;
                                    break screen;
                                default:
                                    break screen;
                            }
                        }
                        for (int key = 0; key < keyStates.length; key++) {
                            if (keyStates[key] < 0) {
                                cheatKeyIndex = 6;
                                break;
                            }
                        }
                    }
                    break;
                }
            // Game loading, one step per frame from subState -1 to 8; any exception in a step is
            // swallowed by the surrounding catch, so the next frame simply runs the next step.
            case 7:
                Actor.isInMenuFlag = true;
                Actor.introPending = true;
                Actor.queuedIntro = false;
                if (animating) {
                    fillScreen(0);
                }
                try {
                    screenGraphics.setClip(0, 0, 128, 128);
                    if (subState == -1) {
                        GloftNYLF.stopSound();
                        drawSoftkeyLabels();
                    }
                    // Step 0 releases the menu images, marks the loading mode and clears the
                    // screen.
                    if (subState == 0) {
                        logoImage = null;
                        cursorImage = null;
                        titleImage = null;
                        gameMode = 1;
                        fillScreen(0);
                    }
                    if (subState == 1) {
                        // The first five entries start at -1, meaning no guide target and no goal;
                        // the pointer offsets start at 0.
                        counterCache = new short[]{-1, -1, -1, -1, -1, 0, 0};
                    }
                    if (subState == 2) {
                        // Step 2 allocates 20 sprites, 20 actors and a single-entry sprite array
                        // for the new session.
                        GameState.bufferWidth = 0;
                        enemyArray = new Enemy[20];
                        spriteArray = new Enemy[1];
                        actorArray = new Actor[20];
                    }
                    if (subState == 3) {
                        // A fresh generator seeded with the clock for this session.
                        GloftNYLF.random = new Random(System.currentTimeMillis());
                    }
                    // Step 5 loads the action tables and text resources 1, 2 and 3 and the action
                    // table from resource 5.
                    if (subState == 5) {
                        Actor.loadTables();
                        GameState.textData = GloftNYLF.readResource(1);
                        GameState.textIndex = GloftNYLF.readResource(2);
                        GameState.textRoot = GloftNYLF.readResource(3);
                        Actor.actionTable = GloftNYLF.readResource(5);
                        GloftNYLF.readResource(6);
                    }
                    if (subState == 6) {
                        // Two sets: resources 7 and 9 map to sets 0 and 1 through (resource - 7) /
                        // 2, and their part lists come from resources 8 and 10.
                        entrance = new byte[2][];
                        animFrame2 = new byte[2][];
                        for (int resource = 7; resource <= 9; resource += 2) {
                            int set = (resource - 7) / 2;
                            loadLabel(7, frameSets, set, false, false, -1, false);
                            entrance[set] = GloftNYLF.readResource(resource + 1);
                            animFrame2[set] = new byte[4];
                            // count how many frames each part has
                            for (int k = 0; k < entrance[set].length; k++) {
                                byte part;
                                // Negative entries are skipped; a list 0, 0, 2, -1 gives counts 2,
                                // 0, 1, 0. Part values must stay between 0 and 3 to fit the four
                                // counters.
                                if ((part = entrance[set][k]) >= 0) {
                                    byte[] counts = animFrame2[set];
                                    counts[part] = (byte) (counts[part] + 1);
                                }
                            }
                        }
                        loadLabel(11, frameSets, 2, false, false, -1, false);
                        GloftNYLF.releaseResources();
                        Actor.loadResources(false);
                        // The player actor is created last in this step, after the resources it
                        // draws from are loaded.
                        actorArray[0] = new Actor(7, 0, 0, false, false);
                        GloftNYLF.releaseResources();
                    }
                    // Map data is count * 90 bytes from section 1 of pack "/7" and fill data three
                    // bytes per entry from section 3; failures here are caught locally, so
                    // storyFlags are still read.
                    if (subState == 7) {
                        GameState.labels = new Label[40];
                        try {
                            GloftNYLF.openPack("/7");
                            GloftNYLF.seekTo(1);
                            int count = GloftNYLF.readCount();
                            int size;
                            GloftNYLF.readInto(GameState.mapData = new byte[size = count * 90], size);
                            GloftNYLF.seekTo(3);
                            byte[] fill = new byte[GloftNYLF.readCount() * 3];
                            GameState.fillData = fill;
                            GloftNYLF.readInto(fill, fill.length);
                            GameState.loadTiles();
                        } catch (Exception ignored) {}
                        GameState.storyFlags = GloftNYLF.readResource(5);
                        GloftNYLF.releaseResources();
                    }
                    // Step 8 finishes loading: slots are initialised, the shared sprites are built
                    // if needed, and the game either starts or goes to character creation.
                    if (subState == 8) {
                        gameMode = 0;
                        GameState.initSlots();
                        // The shared labels and sprites are built only the first time; later loads
                        // reuse them.
                        if (ENEMY_LABELS == null || WALL_LABELS == null) {
                            ENEMY_LABELS = new Label[6];
                            WALL_LABELS = new Enemy[21];
                            GloftNYLF.openPack("/9");
                            loadLabel(4, ENEMY_LABELS, 4, true, true, 1, true);
                            loadLabel(1, ENEMY_LABELS, 1, true, true, 1, false);
                            GloftNYLF.releaseResources();
                            // All sprites share labels 1 and 4; copies 17, 11 and 18 start with
                            // dir -1, and sprite 8 is built at 64, 64 with animation 3.
                            WALL_LABELS[7] = new Enemy(ENEMY_LABELS[4], 0, 0, null);
                            WALL_LABELS[1] = new Enemy(ENEMY_LABELS[1], 0, 0, null);
                            WALL_LABELS[17] = new Enemy(ENEMY_LABELS[1], 0, 0, null);
                            WALL_LABELS[17].dir = -1;
                            WALL_LABELS[11] = new Enemy(ENEMY_LABELS[1], 0, 0, null);
                            WALL_LABELS[11].dir = -1;
                            WALL_LABELS[18] = new Enemy(ENEMY_LABELS[1], 0, 0, null);
                            WALL_LABELS[18].dir = -1;
                            WALL_LABELS[19] = new Enemy(ENEMY_LABELS[1], 0, 0, null);
                            WALL_LABELS[9] = new Enemy(ENEMY_LABELS[4], 0, 0, null);
                            WALL_LABELS[10] = new Enemy(ENEMY_LABELS[4], 0, 0, null);
                            WALL_LABELS[8] = new Enemy(ENEMY_LABELS[4], 64, 64, null);
                            WALL_LABELS[8].setAnim(3);
                            WALL_LABELS[12] = new Enemy(ENEMY_LABELS[1], 0, 0, null);
                            WALL_LABELS[20] = new Enemy(ENEMY_LABELS[1], 0, 0, null);
                        }
                        // A new game saves and enters play at command 20; otherwise character
                        // creation follows, its setup running when subState reaches -1 after the
                        // increment below.
                        if (GameState.isNewGame) {
                            screenState = 8;
                            syncSaveRecord(false, false, false);
                            commandCode = 20;
                            stateTimer = 0;
                            nextAction = -1;
                        } else {
                            screenState = 11;
                            subState = -2;
                        }
                    }
                } catch (Exception ignored) {}
                // Progress passed is subState + 2, so step 3 reports 5; the total is 36 for a new
                // game and 9 otherwise.
                if (subState > -2) {
                    if (GameState.isNewGame) {
                        GameState.drawLoading(screenGraphics, subState + 2, 36);
                    } else {
                        GameState.drawLoading(screenGraphics, subState + 2, 9);
                    }
                }
                subState++;
                break;
            // Play: optional keysLocked extras, clock update, the step switch on commandCode,
            // camera handling, world redraw, a second per-step drawing switch, overlays and
            // finally the hand-over from nextAction to commandCode.
            case 8:
                {
                    if (pendingBytes != null) {
                        pendingBytes = null;
                    }
                    Enemy playerSprite = enemyArray[0];
                    Actor player = actorArray[0];
                    // With keysLocked, Actor.keyState 0, 2 and 3 are forced to 1 each frame, and
                    // key 12 toggles cheatMode, which sets or clears every actor's state[9] and
                    // the player's state[14] and state[24] together.
                    if (keysLocked) {
                        Actor.keyState[2] = 1;
                        Actor.keyState[0] = 1;
                        Actor.keyState[3] = 1;
                        if (keyStates[12] < 0) {
                            if (cheatMode = !cheatMode) {
                                for (int k = 0; k < actorArray.length; k++) {
                                    if (actorArray[k] != null) {
                                        actorArray[k].state[9] = 100;
                                    }
                                }
                                actorArray[0].state[14] = 100;
                                actorArray[0].state[24] = 99999;
                            } else {
                                for (int k = 0; k < actorArray.length; k++) {
                                    if (actorArray[k] != null) {
                                        actorArray[k].state[9] = 0;
                                    }
                                }
                                actorArray[0].state[14] = 0;
                                actorArray[0].state[24] = 0;
                            }
                            GameState.drawPanel(screenGraphics);
                        }
                    }
                    // Only steps 0 and 5 advance the world: clock, player timers, idle logic and
                    // story updates.
                    if (commandCode == 0 || commandCode == 5) {
                        if (GameState.pendingLevel == -1) {
                            GloftNYLF.stopSound();
                        }
                        // storyFlags[1] of -1 marks the first play frame after character creation;
                        // it is set to 0 once, and a save requested by isDemoMode happens on that
                        // same frame.
                        if (GameState.storyFlags[1] == -1) {
                            GameState.storyFlags[1] = 0;
                            if (isDemoMode) {
                                playerFacing = 1;
                                syncSaveRecord(true, false, false);
                                isDemoMode = false;
                            }
                        }
                        if (!inputBlocked) {
                            // From story flag 5 on, GameState.gold grows by goldRate percent of
                            // elapsed milliseconds: 50 ms at rate 100 adds 50, at rate 300 adds
                            // 150. It is compared with cooldown timestamps below, so it acts as
                            // the game clock.
                            if (GameState.storyFlags[0] >= 5) {
                                GameState.gold += frameDelta * GameState.goldRate / 100L;
                            }
                            if (commandCode == 5 && GameState.gold > GameState.goldCap) {
                                GameState.gold = GameState.goldCap;
                            }
                            player.updateTimers();
                            Actor.updateIdle(false);
                            Actor.updateStory();
                        }
                    }
                    switch (commandCode) {
                        case 0:
                            {
                                // While hintReady is off, this rewrites cooldowns[17] to 1 on
                                // every step-0 frame; the end-of-frame check only sets hintReady
                                // when that cooldown reads 0.
                                if (!hintReady) {
                                    Actor.cooldowns[17] = 1L;
                                }
                                Actor.idleTime += frameDelta;
                                // Diagonal pairs and keys 7 to 10 are tested before single
                                // directions, so a combined press never also runs a
                                // single-direction move; up with right, or key 8, moves by (0,
                                // -721) with animation 3.
                                int keyLeft = keyStates[3] > 0 ? 1 : 0;
                                int keyRight = keyStates[4] > 0 ? 1 : 0;
                                int keyUp = keyStates[1] > 0 ? 1 : 0;
                                int keyDown = keyStates[2] > 0 ? 1 : 0;
                                if ((keyUp != 0 && keyRight != 0 || keyStates[8] > 0) && gameStarted) {
                                    player.moveBy(0, -721, 3, 0);
                                } else if ((keyUp != 0 && keyLeft != 0 || keyStates[7] > 0) && gameStarted) {
                                    player.moveBy(-721, 0, 3, 1);
                                } else if ((keyDown != 0 && keyRight != 0 || keyStates[10] > 0) && gameStarted) {
                                    player.moveBy(721, 0, 2, 0);
                                } else if ((keyDown != 0 && keyLeft != 0 || keyStates[9] > 0) && gameStarted) {
                                    player.moveBy(0, 721, 2, 1);
                                } else if (keyRight != 0 && gameStarted) {
                                    player.moveBy(512, -512, 2, 0);
                                } else if (keyLeft != 0 && gameStarted) {
                                    player.moveBy(-512, 512, 2, 1);
                                } else if (keyUp != 0 && gameStarted) {
                                    player.moveBy(-768, -768, 3, playerSprite.facing);
                                } else if (keyDown != 0 && gameStarted) {
                                    player.moveBy(768, 768, 2, playerSprite.facing);
                                }
                                // The action button either talks to the selected actor, shows the
                                // hint of a slot, or, with a chosen slot, saves and opens the
                                // level screen.
                                if (actionConfirmed && gameStarted) {
                                    actionPointer = 0;
                                    if (GameState.selectedSlot >= 0) {
                                        Actor selected;
                                        // An info[7] of -1 is filled with the facing of that
                                        // actor's sprite on the first interaction.
                                        if ((selected = actorArray[GameState.selectedSlot]).info[7] == -1) {
                                            selected.info[7] = (byte) enemyArray[selected.info[5]].facing;
                                        }
                                        Actor target = actorArray[GameState.selectedSlot];
                                        int cell = GameState.cellAt(target.info[13]);
                                        // eventHandled starts true; every story branch below
                                        // leaves the talk block with break talk and keeps it,
                                        // while reaching the end clears it so an ordinary dialog
                                        // opens instead.
                                        Actor.eventHandled = true;
                                        // story progress when talking to a character
                                        talk: {
                                            // With no cell, actor types 57 and 53 end quietly with
                                            // no dialog; every other type falls through to the
                                            // ordinary dialog.
                                            if (cell == -1) {
                                                if (target.info[2] == 57 || target.info[2] == 53) {
                                                    break talk;
                                                }
                                                if (target.info[2] == 60) {}
                                            } else if (cell == Actor.modeIntro) {
                                                if (GameState.storyFlags[1] == 1) {
                                                    enterScreen(Actor.modeIntro, 0, 0, true);
                                                    Actor.setMessage(603, -1);
                                                    Actor.applyMessage(GloftNYLF.getText(603), -1);
                                                    GameState.storyFlags[0] = 0;
                                                    GameState.storyFlags[1] = 0;
                                                    Actor.introPending = false;
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 4) {
                                                    enterScreen(11, 0, 0, false);
                                                    Actor.setMessage(610, Actor.modeIntro);
                                                    Actor.addMessage(GloftNYLF.getText(610), Actor.modeIntro);
                                                    Actor.keyState[2] = 1;
                                                    frameCounter2 = 1;
                                                    Actor.level = 2;
                                                    GameState.storyFlags[0] = 5;
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[1] == 0 && GameState.storyFlags[0] == 0) {
                                                    enterScreen(19, 0, 0, false);
                                                    Actor.setMessage(604, Actor.modeIntro);
                                                    Actor.addMessage(GloftNYLF.getText(604), Actor.modeIntro);
                                                    GameState.storyFlags[0] = 1;
                                                    Actor.eventHandled = true;
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 46 && checksum == 3) {
                                                    Actor.setMessage(600, Actor.modeIntro);
                                                    Actor.setMessage(601, Actor.slotRaider);
                                                    Actor.setMessage(602, Actor.slotGuard);
                                                    Actor.setMessage(603, Actor.slotGuard);
                                                    Actor.setMessage(604, 0);
                                                    Actor.setMessage(605, Actor.slotGuard);
                                                    Actor.setMessage(606, 0);
                                                    Actor.setMessage(607, Actor.slotGuard);
                                                    Actor.setMessage(608, 0);
                                                    Actor.setMessage(609, Actor.slotGuard);
                                                    Actor.setMessage(610, Actor.slotGuard);
                                                    GameState.storyFlags[0] = 47;
                                                    break talk;
                                                }
                                            } else if (cell == Actor.slotRaider) {
                                                // At the raider's cell the story moves 5 to 6, 20 to
                                                // 21, 40 to 22, 30 to 31 and 42 to 45, each with its
                                                // own queued messages and scene.
                                                if (GameState.storyFlags[0] == 5) {
                                                    GameState.storyFlags[0] = 6;
                                                    Actor.setMessage(600, Actor.slotRaider);
                                                    Actor.setMessage(601, Actor.slotRaider);
                                                    Actor.setMessage(602, Actor.slotRaider);
                                                    Actor.setMessage(603, Actor.slotRaider);
                                                    Actor.setMessage(604, -1);
                                                    Actor.setMessage(605, -1);
                                                    Actor.applyMessage(GloftNYLF.getText(605), -1);
                                                    enterScreen(Actor.slotRaider, 0, 0, true);
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 20) {
                                                    GameState.storyFlags[0] = 21;
                                                    Actor.setMessage(616, Actor.slotRaider);
                                                    Actor.setMessage(617, -1);
                                                    Actor.applyMessage(GloftNYLF.getText(617), -1);
                                                    enterScreen(5, 0, 0, false);
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 40) {
                                                    Actor.setMessage(609, Actor.slotRaider);
                                                    GameState.storyFlags[0] = 22;
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 30) {
                                                    Actor.setMessage(616, Actor.slotRaider);
                                                    Actor.setMessage(617, Actor.slotRaider);
                                                    Actor.addMessage(GloftNYLF.getText(617), Actor.slotRaider);
                                                    GameState.storyFlags[0] = 31;
                                                    enterScreen(11, 0, 0, false);
                                                    frameCounter2 = 3;
                                                    Actor.level = 0;
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 42) {
                                                    Actor.setMessage(602, Actor.slotRaider);
                                                    Actor.setMessage(603, Actor.slotGuard);
                                                    Actor.setMessage(604, Actor.slotMage);
                                                    Actor.setMessage(605, Actor.slotGuard);
                                                    GameState.storyFlags[0] = 45;
                                                    enterScreen(Actor.slotMage, 0, 0, true);
                                                    break talk;
                                                }
                                            } else if (cell != Actor.slotMage) {
                                                if (cell == Actor.slotGuard) {
                                                    if (GameState.storyFlags[0] == 16) {
                                                        Actor.setMessage(601, Actor.slotGuard);
                                                        Actor.setMessage(602, Actor.slotGuard);
                                                        Actor.setMessage(603, -1);
                                                        Actor.applyMessage(GloftNYLF.getText(603), -1);
                                                        enterScreen(Actor.slotGuard, 0, 0, true);
                                                        GameState.storyFlags[0] = 17;
                                                        break talk;
                                                    }
                                                    // Flag 18 needs the player's state[24] to be at
                                                    // least 250, which is then deducted, so 300 leaves
                                                    // 50; with less, message 605 is queued and the story
                                                    // stays at 18.
                                                    if (GameState.storyFlags[0] == 18 && actorArray[0].state[24] >= 250) {
                                                        Actor.setMessage(606, Actor.slotGuard);
                                                        Actor.setMessage(607, -1);
                                                        Actor.setMessage(608, -1);
                                                        Actor.applyMessage(GloftNYLF.getText(608), -1);
                                                        actorArray[0].state[24] -= 250;
                                                        GameState.storyFlags[0] = 19;
                                                        frameCounter2 = 3;
                                                        Actor.level = 2;
                                                        enterScreen(11, 0, 0, false);
                                                        break talk;
                                                    }
                                                    if (GameState.storyFlags[0] == 18) {
                                                        Actor.setMessage(605, Actor.slotGuard);
                                                        Actor.applyMessage(GloftNYLF.getText(602), -1);
                                                        break talk;
                                                    }
                                                    if (GameState.storyFlags[0] == 34) {
                                                        Actor.setMessage(600, Actor.slotGuard);
                                                        Actor.setMessage(601, Actor.slotGuard);
                                                        Actor.setMessage(602, Actor.slotGuard);
                                                        Actor.setMessage(603, -1);
                                                        Actor.applyMessage(GloftNYLF.getText(603), -1);
                                                        enterScreen(Actor.slotGuard, 0, 0, true);
                                                        GameState.storyFlags[0] = 35;
                                                        break talk;
                                                    }
                                                    // eventReady is raised by the threshold checks of
                                                    // steps 3, 4 and 16 and consumed here, so this
                                                    // branch needs one of those steps to have run first.
                                                    if (GameState.storyFlags[0] == 35 && Actor.eventReady) {
                                                        Actor.eventReady = false;
                                                        GameState.storyFlags[0] = 36;
                                                        Actor.setMessage(604, Actor.slotGuard);
                                                        enterScreen(Actor.slotGuard, 0, 0, true);
                                                        break talk;
                                                    }
                                                } else if (cell == Actor.slotScout && GameState.storyFlags[0] == 31) {
                                                    Actor.setMessage(623, Actor.slotScout);
                                                    Actor.setMessage(624, Actor.slotScout);
                                                    Actor.setMessage(616, Actor.slotScout);
                                                    Actor.setMessage(626, Actor.slotScout);
                                                    enterScreen(29, 0, 0, false);
                                                    GameState.storyFlags[0] = 32;
                                                    break talk;
                                                }
                                            }
                                            Actor.eventHandled = false;
                                        }
                                        // An unhandled talk opens the ordinary dialog; a handled
                                        // one clears the selection so the same actor is not
                                        // processed again on the next frame.
                                        if (!Actor.eventHandled) {
                                            GameState.openDialog(screenGraphics, true);
                                        } else if (Actor.eventHandled) {
                                            GameState.selectedSlot = -1;
                                        }
                                    } else if (GameState.slotHint >= 0) {
                                        GameState.drawHint(screenGraphics, 3);
                                    } else if (GameState.chosenSlot >= 0) {
                                        subState = -1;
                                        currentLevel = checksum;
                                        screenState = 9;
                                        playerFacing = 1;
                                        syncSaveRecord(true, false, false);
                                        break;
                                    }
                                }
                                // Play leaves for the map only when started, without confirm, and
                                // either keyStates[14] is negative or bit 0x100 of Actor.textFlags
                                // is set with gold - deadline at least 1500; deadline 1000 and
                                // gold 2600 give 1600, which opens the map.
                                if (keyStates[14] >= 0 && ((Actor.textFlags & 0x100) != 256 || GameState.gold - Actor.deadline < 1500L) || !gameStarted || actionConfirmed) {
                                    // A negative keyStates[13], or any repaint frame while in step
                                    // 0, opens the pause menu; both subState values are negative,
                                    // which makes step 32 build its menu.
                                    if ((keyStates[13] < 0 || animating) && gameStarted) {
                                        commandCode = 32;
                                        if (animating) {
                                            subState = -2;
                                        } else {
                                            subState = -1;
                                        }
                                    }
                                    // Under 6000 ms of idle the sprite is set each frame to
                                    // animation 1 or 0 by the parity of dir; after that it returns
                                    // to 0 only once the current animation finishes.
                                    if (Actor.idleTime > 0L) {
                                        if (Actor.idleTime < 6000L) {
                                            if ((playerSprite.dir & 1) == 1) {
                                                playerSprite.setAnim(1);
                                            } else {
                                                playerSprite.setAnim(0);
                                            }
                                        } else if (playerSprite.isFinished()) {
                                            playerSprite.setAnim(0);
                                        }
                                    }
                                    // With no step pending, the player's cell becomes the target
                                    // whenever it is not blocked.
                                    if (nextAction == -1 && !GameState.isBlocked(player.position[0], player.position[1]) && gameStarted) {
                                        GameState.setTarget(player.position[0], player.position[1]);
                                    }
                                    // Queued messages start step 17 after the first frame, unless
                                    // a menu is open.
                                    if (tick > 0 && !GameState.menuOpen && Actor.messages.size() > 0) {
                                        nextAction = 17;
                                    }
                                    break;
                                }
                                // Leaving for the map: command 24 shows page 0, and bit 0x100 of
                                // Actor.textFlags is cleared so the timed condition above does not
                                // fire again at once.
                                GloftNYLF.stopSound();
                                screenState = 10;
                                commandCode = 24;
                                drawPending = true;
                                mapPage = 0;
                                Actor.textFlags &= ~0x100;
                                tick = 0;
                                break;
                            }
                        // Item step: the price for the selected item is checked against
                        // player.state[24], and an affordable item is applied.
                        case 2:
                            {
                                if (tick == 0) {
                                    GameState.drawAll(screenGraphics, false, true);
                                }
                                // costTable is indexed by the slot of the item's type, and
                                // pathCost with last argument true turns that cost plus 5 into the
                                // price compared below.
                                int type = GameState.itemType(GameState.itemIds[selectedItem], 5);
                                int cost = GameState.costTable[GameState.slotOf(type, -1)];
                                int price = GameState.pathCost(actorArray[0], GameState.menuSpan, cost + 5, false, true);
                                if (price > player.state[24]) {
                                    nextAction = 0;
                                    break;
                                }
                                int itemId;
                                int itemType;
                                int slot = GameState.slotOf(itemType = GameState.itemType(itemId = GameState.itemIds[selectedItem], 5), -1);
                                currentItemType = itemType;
                                int minutes = GameState.slotOf(itemType, 3);
                                long started;
                                // minutes * 60 * 1000 / 60 is minutes * 1000, so an item with 5
                                // started at 10000 is ready at 15000 on the gold clock.
                                long readyAt = (started = GameState.cooldowns[slot]) + minutes * 60L * 1000L / 60L;
                                if (started != 0L && GameState.gold < readyAt) {
                                    GameState.applyItem(itemId);
                                    break;
                                }
                                GameState.applyItem(itemId);
                                break;
                            }
                        // Story thresholds: when the named actor's state[9] reaches the value for
                        // the current flag and checksum, eventReady is raised and play returns to
                        // step 0; flag 6 with checksum 2 needs the raider's state[9] at 35 or
                        // more.
                        case 3:
                        case 4:
                        case 16:
                            if (GameState.storyFlags[0] == 6 && checksum == 2) {
                                if (actorArray[GameState.slotIndex(Actor.slotRaider)].state[9] >= 35) {
                                    Actor.eventReady = true;
                                    Actor.eventHandled = true;
                                    commandCode = 0;
                                }
                            } else if (GameState.storyFlags[0] == 14 && checksum == 1) {
                                if (actorArray[GameState.slotIndex(Actor.slotGuard)].state[9] >= 35) {
                                    Actor.eventReady = true;
                                    Actor.eventHandled = true;
                                    commandCode = 0;
                                }
                            } else if (GameState.storyFlags[0] == 29 && checksum == 0) {
                                if (actorArray[GameState.slotIndex(Actor.slotLeader)].state[9] >= 55) {
                                    Actor.eventReady = true;
                                    Actor.eventHandled = true;
                                    commandCode = 0;
                                }
                            } else if (GameState.storyFlags[0] == 35 && checksum == 3) {
                                if (actorArray[GameState.slotIndex(Actor.slotGuard)].state[9] >= 75) {
                                    Actor.eventReady = true;
                                    Actor.eventHandled = true;
                                    commandCode = 0;
                                }
                            } else if (GameState.storyFlags[0] == 17 && checksum == 0 && actorArray[GameState.slotIndex(Actor.slotGuard)].state[9] >= 55) {
                                Actor.eventReady = true;
                                Actor.eventHandled = true;
                                commandCode = 0;
                            }
                            // Step 16 passes false to processMenu, steps 3 and 4 pass true.
                            if (commandCode == 16) {
                                processMenu(false);
                            } else {
                                processMenu(true);
                            }
                            if (tick == 0) {
                                GameState.drawWorld(screenGraphics);
                                GameState.drawAll(screenGraphics, false, true);
                            }
                            Actor.idleTime = 0L;
                            break;
                        // Finishes an item in progress: waits for rowCount animation cycles of the
                        // player sprite, then applies the result and puts the player back.
                        case 5:
                            {
                                if (tick == 0) {
                                    GameState.drawAll(screenGraphics, false, true);
                                }
                                Enemy sprite = enemyArray[0];
                                boolean done = false;
                                // A rowCount of 0, or 127 and above, finishes at once; with
                                // rowCount 3, three frames in which the sprite reports finished
                                // are needed.
                                if (GameState.rowCount > 0 && GameState.rowCount < 127) {
                                    if (sprite.isFinished()) {
                                        GameState.rowSteps++;
                                    }
                                    if (GameState.rowSteps == GameState.rowCount) {
                                        done = true;
                                        needsRepaint = true;
                                    }
                                } else {
                                    done = true;
                                }
                                if (done) {
                                    int type = GameState.itemType(GameState.pendingItem, 5);
                                    GameState.soundPlayer.play(GameState.soundId);
                                    GameState.soundActive = false;
                                    int cost = GameState.costTable[GameState.slotOf(type, -1)];
                                    if (GameState.storyFlags[0] >= 5 && GameState.gold < GameState.goldCap) {
                                        GameState.gold = GameState.goldCap;
                                    }
                                    // After the cost is applied the clock rate goes back to 100,
                                    // one game millisecond per real millisecond.
                                    GameState.goldRate = 100L;
                                    GameState.pathCost(actorArray[0], GameState.menuSpan, cost + 5, false, false);
                                    sprite.setAnim(0);
                                    // The position saved in rowTarget by step 34 is restored
                                    // before any special placement below.
                                    actorArray[0].position[0] = rowTarget[0];
                                    actorArray[0].position[1] = rowTarget[1];
                                    // Returns without choosing a next step when portraits[0] is
                                    // null, asking for a repaint instead.
                                    if (GameState.portraits[0] == null) {
                                        Actor.initSaveBuffer();
                                        animating = true;
                                        break;
                                    }
                                    if (inputBlocked) {
                                        int slot = GameState.findSlot(39, 0);
                                        int[] pos = new int[2];
                                        GameState.posOf(slot, pos);
                                        actorArray[0].position[0] = pos[0];
                                        actorArray[0].position[1] = pos[1];
                                    }
                                    if (type == 11) {
                                        Actor.setPosition(0, 6);
                                    }
                                    // When goldRoll entries 48 and 49 differ, the value in 48
                                    // replaces the player's state[24] and step 6 runs before step
                                    // 7; otherwise step 7 follows directly.
                                    int goldNow = GameState.goldRoll[48];
                                    int goldBefore = GameState.goldRoll[49];
                                    if (goldBefore != goldNow) {
                                        actorArray[0].state[24] = goldNow;
                                        nextAction = 6;
                                        break;
                                    }
                                    nextAction = 7;
                                    break;
                                }
                                // Counts frames spent waiting for the item to finish.
                                GameState.menuCount++;
                                break;
                            }
                        // Starts an action chosen from the action table at (actionRow, actionCol):
                        // guards first, then cost checks on actionQueue, then the animation once
                        // the previous animation and movement have finished.
                        case 11:
                            {
                                // Refusals queue their message and jump straight to step 17 to
                                // show it.
                                if (actionLocked) {
                                    Actor.setMessage(251, -1);
                                    commandCode = 17;
                                    break;
                                }
                                if (Actor.lastChoice != -1) {
                                    Actor.setMessage(247 + Actor.lastChoice, -1);
                                    commandCode = 17;
                                    break;
                                }
                                if (GameState.selectedSlot == GameState.slotIndex(Actor.modeIntro) && menuSelection == 3 && pendingHint != -1) {
                                    Actor.setMessage(245, Actor.modeIntro);
                                    pendingHint = -1;
                                    nextAction = 0;
                                    break;
                                }
                                // With checksum 1, early story flags block the action: flags 0 and
                                // 1 give message 249 and flag 2 gives 248, because the first test
                                // already catches the lower values.
                                if (GameState.storyFlags[0] <= 1 && checksum == 1) {
                                    Actor.setMessage(249, -1);
                                    nextAction = 0;
                                    break;
                                }
                                if (GameState.storyFlags[0] <= 2 && checksum == 1) {
                                    Actor.setMessage(248, -1);
                                    nextAction = 0;
                                    break;
                                }
                                if (tick == 0) {
                                    GameState.drawAll(screenGraphics, false, true);
                                }
                                // Each action row is read at fixed offsets: +5 animation, +6 and
                                // +7 target position, +8 effect, and +10 the cost data that step
                                // 14 passes to pathCost.
                                int offset = Actor.actionOffset(GameState.actionRow, GameState.actionCol);
                                byte effect = Actor.actionTable[offset + 8];
                                // Queued pair (1, 0) needs state[24] of at least 20, (1, 1) at
                                // least 100 and (1, 2) at least 50; below that the action is
                                // dropped and play returns to step 0.
                                if (actionQueue[0] == 1 && actionQueue[1] == 0 && actorArray[0].state[24] < 20) {
                                    nextAction = 0;
                                    backRequested = true;
                                    break;
                                }
                                if (actionQueue[0] == 1 && actionQueue[1] == 1 && actorArray[0].state[24] < 100) {
                                    nextAction = 0;
                                    backRequested = true;
                                    break;
                                }
                                if (actionQueue[0] == 1 && actionQueue[1] == 2 && actorArray[0].state[24] < 50) {
                                    nextAction = 0;
                                    backRequested = true;
                                    break;
                                }
                                // Both done flags are cleared when the next part starts, so step
                                // 12 can wait for the same pair to turn true again; a positive
                                // effect byte marks the action active with index -1.
                                if (GameState.animDone && GameState.moveDone) {
                                    GameState.actionTargetX = Actor.actionTable[offset + 6] & 0xff;
                                    GameState.actionTargetY = Actor.actionTable[offset + 7] & 0xff;
                                    playerSprite.dir = -1;
                                    playerSprite.setAnim(Actor.actionTable[offset + 5] & 0xff);
                                    GameState.animDone = false;
                                    GameState.moveDone = false;
                                    GameState.stepAction();
                                    if (effect > 0) {
                                        Actor.actionIndex = -1;
                                        Actor.setActionActive(true);
                                    }
                                    nextAction = 12;
                                    break;
                                }
                                GameState.stepAction();
                                break;
                            }
                        // Waits for the action's animation and movement to finish; meanwhile the
                        // gold clock gains 100 per frame, so 30 frames add 3000.
                        case 12:
                            if (tick == 0) {
                                GameState.drawAll(screenGraphics, false, true);
                            }
                            if (GameState.animDone && GameState.moveDone) {
                                Actor.setActionActive(false);
                                nextAction = 14;
                            } else {
                                GameState.stepAction();
                            }
                            GameState.gold += 100L;
                            break;
                        // With more than one message, the second becomes current and the list is
                        // emptied before nextMessage runs; with one or none, a confirm ends at
                        // step 14.
                        case 13:
                            if (actionConfirmed) {
                                if (Actor.messages.size() > 1) {
                                    Actor.message = (String) Actor.messages.elementAt(1);
                                    Actor.messages.removeAllElements();
                                    Actor.nextMessage();
                                    break;
                                }
                                nextAction = 14;
                                Actor.message = null;
                            }
                            break;
                        // Applies the action: pathCost runs on the cost data at offset + 10, the
                        // effect byte is added to the target's stat 9, and the item cursor moves
                        // to the last item before step 7.
                        case 14:
                            {
                                Actor.pendingItem = null;
                                Actor target = actorArray[GameState.selectedSlot];
                                int offset = Actor.actionOffset(GameState.actionRow, GameState.actionCol);
                                GameState.pathCost(player, Actor.actionTable, offset + 10, false, false);
                                actionValue = Actor.actionTable[offset + 8];
                                target.adjustStat(9, actionValue);
                                selectedItem = (byte) (menuItemCount - 1);
                                nextAction = 7;
                                break;
                            }
                        // Ends an action sequence: clears per-action state, then either returns to
                        // step 0 or inspects the last two queued actions for a story trigger.
                        case 15:
                            {
                                Actor target = actorArray[GameState.selectedSlot];
                                playerSprite.setAnim(0);
                                GameState.tick();
                                Actor.pendingItem = null;
                                WALL_LABELS[18].dir = -1;
                                target.busy = false;
                                // With nothing queued, the target is reset and play resumes at
                                // step 0 with the rest of this frame treated as a repaint.
                                if (actionPointer <= 0) {
                                    actionPointer = 0;
                                    nextAction = 0;
                                    animating = true;
                                    target.resetAction();
                                    break;
                                }
                                // The two most recent queued actions sit at actionPointer - 2 and
                                // actionPointer - 1, so this path expects at least two entries.
                                byte firstAction = actionQueue[actionPointer - 2];
                                byte secondAction = actionQueue[actionPointer - 1];
                                int cell = GameState.cellAt(target.info[13]);
                                // Only the pair 3 then 2, at the mage's cell while the flag is 45,
                                // triggers the raider scene and moves the flag to 40.
                                if ((firstAction != 2 || secondAction != 1) && firstAction == 3 && secondAction == 2 && GameState.storyFlags[0] == 45 && cell == Actor.slotMage) {
                                    GameState.storyFlags[0] = 40;
                                    Actor.setMessage(606, Actor.slotRaider);
                                    Actor.setMessage(607, Actor.slotRaider);
                                    Actor.setMessage(608, Actor.slotRaider);
                                    enterScreen(Actor.slotRaider, 0, 0, true);
                                    Actor.eventHandled = true;
                                }
                                actionPointer = 0;
                                // Pending messages are shown first through step 17.
                                if (Actor.messages.size() > 0) {
                                    nextAction = 17;
                                    break;
                                }
                                if (Actor.eventHandled) {
                                    target.resetAction();
                                    nextAction = 0;
                                    animating = true;
                                    GameState.selectedSlot = -1;
                                    Actor.eventHandled = false;
                                    break;
                                }
                                // Otherwise the target stays selected and hint 4 is drawn for it.
                                GameState.drawHint(screenGraphics, 4);
                                break;
                            }
                        // Shows queued messages one at a time: waits for confirm or a negative
                        // keyStates[14], then removes the first message and picks the next step.
                        case 17:
                            {
                                // Except at flag 9, a frame graphic fills the bottom bar and key
                                // 13 opens the pause menu from here.
                                if (GameState.storyFlags[0] != 9) {
                                    ENEMY_LABELS[4].drawFrame(screenGraphics, 18, 0, 118, 124, 0, 0, 0);
                                    if (keyStates[13] < 0) {
                                        commandCode = 32;
                                        if (animating) {
                                            subState = -2;
                                        } else {
                                            subState = -1;
                                        }
                                    }
                                }
                                int size = Actor.messages.size();
                                // A confirm during the first four frames is stored as subState
                                // 255, and the check below removes the message once tick reaches
                                // 4, so an early press is kept instead of lost.
                                if (tick < 4 && size > 0) {
                                    if (!actionConfirmed && keyStates[14] >= 0) {
                                        break;
                                    }
                                    subState = 255;
                                    break;
                                }
                                if (size > 0 && !actionConfirmed && keyStates[14] >= 0 && subState != 255) {
                                    break;
                                }
                                subState = 0;
                                Actor.message = null;
                                if (size > 0) {
                                    Actor.messages.removeElementAt(0);
                                    Actor.advanceMessage();
                                    Actor.lastSceneSetFlag = true;
                                }
                                // Outside gameMode 1 and 2, play continues at step 0, or at 17
                                // again while messages remain; in those two modes it goes on to
                                // step 5.
                                if (gameMode != 1 && gameMode != 2) {
                                    nextAction = 0;
                                    if (Actor.messages.size() > 0) {
                                        nextAction = 17;
                                    } else {
                                        Actor.nextMessage();
                                        Actor.eventHandled = false;
                                    }
                                    backRequested = true;
                                    if (nextAction == 0) {
                                        GameState.drawAll(screenGraphics, false, true);
                                    }
                                    break;
                                }
                                nextAction = 5;
                                break;
                            }
                        // Pause menu in play.
                        case 32:
                            {
                                // Built while subState is negative: six rows with ids 146, 143,
                                // 191 or 192, 203, 166 and 167 from top to bottom, row 2 following
                                // alt mode.
                                if (subState < 0) {
                                    GloftNYLF.stopSound();
                                    setupMenu(6, 0, false);
                                    menuIndices[2] = 164;
                                    menuIndices[5] = 0;
                                    menuIds[0] = 146;
                                    if (GloftNYLF.isAltMode) {
                                        menuIds[2] = 191;
                                    } else {
                                        menuIds[2] = 192;
                                    }
                                    menuIds[4] = 166;
                                    menuIds[5] = 167;
                                    menuIds[3] = 203;
                                    menuIds[1] = 143;
                                    subState = 0;
                                    GameState.drawAll(screenGraphics, false, true);
                                }
                                if (Actor.hint != null) {
                                    drawDialog(screenGraphics, false);
                                    break;
                                }
                                wrapMenuIndex();
                                int choice = -1;
                                // A repaint frame sets subState back to -2, so the menu is rebuilt
                                // on the next frame instead of reading input now.
                                if (animating) {
                                    subState = -2;
                                } else if (actionConfirmed || keyStates[14] < 0) {
                                    // Row 2 flips alt mode as on the main menu and relabels
                                    // itself; rows 4 and 5 both go to confirmation step 74,
                                    // differing in hasTitle; row 3 opens the three-page screen and
                                    // remembers screen 8; row 1 asks through step 91.
                                    if ((choice = menuIndices[0]) == 2) {
                                        highlightRow = 0;
                                        GloftNYLF.isAltMode = !GloftNYLF.isAltMode;
                                        GloftNYLF.stopSound();
                                        GloftNYLF.playSound(2);
                                        if (GloftNYLF.isAltMode) {
                                            GloftNYLF.isAltMode = !GloftNYLF.isAltMode;
                                            GloftNYLF.stopSound();
                                            GloftNYLF.playSound(2);
                                            GloftNYLF.isAltMode = !GloftNYLF.isAltMode;
                                            GloftNYLF.stopSound();
                                            GloftNYLF.playSound(2);
                                        }
                                        if (GloftNYLF.isAltMode) {
                                            menuIds[2] = 191;
                                        } else {
                                            menuIds[2] = 192;
                                        }
                                    } else if (choice == 4) {
                                        hasTitle = true;
                                        nextAction = 74;
                                        Actor.restartPending = true;
                                    } else if (choice == 5) {
                                        hasTitle = false;
                                        nextAction = 74;
                                    } else if (choice == 3) {
                                        returnState = screenState;
                                        screenState = 15;
                                        subState = -1;
                                    } else if (choice == 1) {
                                        nextAction = 91;
                                    }
                                }
                                // The menu closes only for row 0 or a negative keyStates[13];
                                // choice stays -1 without confirm, so otherwise the menu stays up.
                                if (keyStates[13] >= 0 && choice != 0) {
                                    break;
                                }
                                animating = true;
                                commandCode = 0;
                                GameState.drawAll(screenGraphics, true, true);
                                break;
                            }
                        default:
                            break;
                    }
                    // Camera handling, skipped during steps 7, 11 to 16 and 20.
                    if (screenState == 8) {
                        if (commandCode != 20 && (commandCode < 11 || commandCode > 16) && commandCode != 7) {
                            int[] screenPos = new int[2];
                            GameState.toScreen(player.position[0], player.position[1], screenPos);
                            short[] hitbox = null;
                            // Step 1 snaps the camera to the stored target and resumes the saved
                            // step, or 0 when none was saved, clearing the history and asking for
                            // a redraw.
                            if (commandCode == 1) {
                                GameState.cameraX = cameraTargetX;
                                GameState.cameraY = cameraTargetY;
                                if (resumeAction == -1) {
                                    nextAction = 0;
                                } else {
                                    nextAction = resumeAction;
                                }
                                resumeAction = -1;
                                GameState.needsRedraw = true;
                                GameState.history.removeAllElements();
                            } else if (commandCode != 20 && commandCode != 67) {
                                // scroll the camera when the player nears a screen edge
                                int edge = screenPos[0] < 8 ? 0 : screenPos[0] > 120 ? 1 : screenPos[1] - 49 < 7 ? 2 : screenPos[1] > 108 ? 3 : -1;
                                // Edges are x below 8, x above 120, y below 56 and y above 108 in
                                // screen pixels, so a player drawn at (5, 70) gives edge 0.
                                if (GameState.menuOpen || edge != -1) {
                                    int index;
                                    // A move is queued only when the hitbox under the player has
                                    // an anchor other than the current target; the running step,
                                    // or a pending one, is kept in resumeAction for step 1.
                                    if ((index = GameState.findHitbox(screenPos)) != -1 && ((hitbox = GameState.hitboxes[index])[1] != cameraTargetX || hitbox[2] != cameraTargetY)) {
                                        cameraTargetX = hitbox[1];
                                        cameraTargetY = hitbox[2];
                                        resumeAction = commandCode;
                                        if (nextAction != -1) {
                                            resumeAction = nextAction;
                                        }
                                        nextAction = 1;
                                    }
                                    // With a menu open the scroll is pushed far away and the
                                    // camera jumps straight to the hitbox instead of going through
                                    // step 1.
                                    if (GameState.menuOpen) {
                                        GameState.scrollX = -10000;
                                        GameState.scrollY = -10000;
                                        if (hitbox != null) {
                                            cameraTargetX = hitbox[1];
                                            cameraTargetY = hitbox[2];
                                            GameState.cameraX = cameraTargetX;
                                            GameState.cameraY = cameraTargetY;
                                        }
                                        if (commandCode == 0) {
                                            GameState.drawAll(screenGraphics, true, true);
                                        }
                                    }
                                }
                            }
                        }
                        // Steps 3, 4, 15 and 16 never set redraw; 7, 13, 17, 32, 34, 74 and 92 set
                        // it only on their first frame; the rest on every frame. Step 20, and 35
                        // or 91 outside a repaint frame, count as overlays and skip it even on
                        // repaint frames.
                        boolean firstFrame = tick == 0;
                        boolean redraw = false;
                        boolean overlay;
                        if (!(overlay = commandCode == 35 && !animating || commandCode == 91 && !animating || commandCode == 20) && commandCode != 15
                                && commandCode != 3 && commandCode != 4 && commandCode != 16 && (firstFrame || commandCode != 7 && commandCode != 13
                                && commandCode != 17 && commandCode != 34 && commandCode != 32 && commandCode != 74 && commandCode != 92)) {
                            redraw = true;
                        }
                        if (commandCode == 17 && nextAction == 17) {
                            redraw = true;
                        }
                        if (!animating && commandCode == 74) {
                            redraw = false;
                        }
                        if (redraw || animating && !overlay) {
                            if (animating) {
                                GameState.drawBar(screenGraphics, false);
                                GameState.drawPanel(screenGraphics);
                            }
                            GameState.refreshLayers();
                            if (commandCode == 17) {
                                Actor.lastSceneSetFlag = true;
                            }
                            GameState.drawWorld(screenGraphics);
                            backRequested = true;
                            GameState.drawScene(screenGraphics);
                            GameState.flushDraw();
                            GameState.drawOverlay(screenGraphics);
                            // The selected actor's panel is drawn during action steps 11, 12 and
                            // 14, in step 7 with a selection, or while idle with a selection
                            // outside steps 8, 16 and 17, except at flag 49 during a cutscene.
                            if (commandCode == 11 || commandCode == 12 || commandCode == 14 || commandCode == 7 && GameState.selectedSlot != -1 || Actor.idleTime != 0L
                                    && GameState.selectedSlot != -1 && commandCode != 16 && commandCode != 17 && commandCode != 8 && (GameState.storyFlags[0] != 49 || !cutsceneActive)) {
                                Actor.render(screenGraphics, false);
                            }
                        }
                        // Per-step drawing and short transitions that run after the world has been
                        // drawn.
                        switch (commandCode) {
                            case 0:
                                if (GameState.chosenSlot >= 0) {}
                                break;
                            case 3:
                            case 4:
                                // Steps 3 and 4 show their item menu only while no next step is
                                // pending; step 4 passes true as the second argument.
                                if (nextAction < 0) {
                                    paintMenu(screenGraphics, commandCode != 3, false);
                                }
                                break;
                            case 6:
                                // Waits until tick passes 10, then moves to step 7.
                                if (tick > 10) {
                                    nextAction = 7;
                                }
                                break;
                            case 7:
                                // Step 7 returns to step 0 once when inputBlocked is set;
                                // otherwise it draws its prompt each frame.
                                if (inputBlocked) {
                                    commandCode = 0;
                                    inputBlocked = false;
                                    break;
                                }
                                GameState.drawPrompt(screenGraphics);
                                break;
                            case 8:
                                {
                                    // letterbox bars closing and opening around a cutscene
                                    panelMode = 1;
                                    // commandCode is reset to 0 in this same frame, so the bars
                                    // move by one panelStep for each frame in which step 8 is
                                    // issued again.
                                    cutsceneActive = true;
                                    commandCode = 0;
                                    Graphics fade = screenGraphics;
                                    // Bars grow until panelTop reaches panelLimit + 10 or more,
                                    // then shrink to 0; with step 4 and limit 20 the height runs
                                    // 4, 8 up to 32, then 28 back down, and the story actors are
                                    // placed on each frame from height 20 on.
                                    if (panelTop < panelLimit + 10 && !fadeClosing) {
                                        panelTop += panelStep;
                                        panelBottom -= panelStep;
                                        if (panelTop >= panelLimit) {
                                            if (GameState.storyFlags[0] == 47) {
                                                Actor.setPosition(Actor.slotGuard, 3);
                                                Actor.setFacing(Actor.slotGuard, 3);
                                                enemyArray[GameState.slotIndex(Actor.slotGuard)].setAnim(18);
                                                Actor.setPosition(0, 7);
                                                actorArray[0].setState(18, 0, -1);
                                                enemyArray[0].setAnim(18);
                                            } else {
                                                Actor.setPosition(Actor.slotScout, 4);
                                                Actor.setFacing(Actor.slotScout, 4);
                                            }
                                        }
                                    } else {
                                        panelTop -= panelStep;
                                        panelBottom += panelStep;
                                        fadeClosing = true;
                                        // Fully open again: flags are reset and the story moves to
                                        // 49 after the flag-47 scene, or to 33 with a new scene
                                        // otherwise; the bars are not drawn on this last frame.
                                        if (panelTop <= 0) {
                                            panelMode = 0;
                                            panelTop = 0;
                                            panelBottom = 128;
                                            fadeClosing = false;
                                            if (GameState.storyFlags[0] == 47) {
                                                GameState.storyFlags[0] = 49;
                                                break;
                                            }
                                            enterScreen(29, 0, 0, false);
                                            GameState.storyFlags[0] = 33;
                                            break;
                                        }
                                    }
                                    fade.setColor(0);
                                    fade.fillRect(0, 0, 128, panelTop);
                                    // The lower bar starts at panelBottom with the same height as
                                    // the upper bar.
                                    fade.fillRect(0, panelBottom, 128, panelTop);
                                    break;
                                }
                            case 16:
                                if (nextAction < 0) {
                                    paintMenu(screenGraphics, false, false);
                                }
                                break;
                            case 32:
                                if (subState >= 0) {
                                    if (tick == 0) {
                                        GameState.drawAll(screenGraphics, false, true);
                                    }
                                    paintMenu(screenGraphics, false, true);
                                }
                                break;
                            case 34:
                                screenGraphics.setClip(0, 10, 128, 115);
                                // At subState 3 the selected item is checked against the story,
                                // cooldowns and player.state[24]; any refusal queues a message and
                                // returns to step 0. With other subStates the item is appended to
                                // actionQueue.
                                if (subState == 3) {
                                    // Unless the type is 26, lastChoice limits the type: 2 allows
                                    // 4 and 21, 1 allows 2 and 6, and 0 allows 0, 7 and 18.
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) != 26) {
                                        if (Actor.lastChoice == 2 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 4 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 21) {
                                            Actor.setMessage(249, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                        if (Actor.lastChoice == 1 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 2 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 6) {
                                            Actor.setMessage(248, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                        if (Actor.lastChoice == 0 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 0 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 7
                                                && GameState.itemType(GameState.itemIds[selectedItem], 5) != 18) {
                                            Actor.setMessage(247, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                    }
                                    // Type 11 is refused once Actor.actionLevel reaches 3.
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 11 && Actor.actionLevel >= 3) {
                                        Actor.setMessage(260, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    // With checksum 1, early flags block types 2, 19 and 0 with
                                    // message 253 or 249 depending on how early the story is; type
                                    // 0 also gives 248 at flag 2.
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 2 || GameState.itemType(GameState.itemIds[selectedItem], 5) == 19) {
                                        if (GameState.storyFlags[0] <= 0 && checksum == 1) {
                                            Actor.setMessage(253, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                        if (GameState.storyFlags[0] <= 1 && checksum == 1) {
                                            Actor.setMessage(249, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 0) {
                                        if (GameState.storyFlags[0] <= 0 && checksum == 1) {
                                            Actor.setMessage(253, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                        if (GameState.storyFlags[0] <= 1 && checksum == 1) {
                                            Actor.setMessage(249, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                        if (GameState.storyFlags[0] <= 2 && checksum == 1) {
                                            Actor.setMessage(248, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                    }
                                    // Type 11 is refused before flag 8 and at flag 20; 15 works
                                    // only at 33, 14 from 33 on, and 13 only at 15, where it
                                    // advances the story to 16 instead of being used.
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 11 && GameState.storyFlags[0] < 8) {
                                        Actor.setMessage(253, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 11 && GameState.storyFlags[0] == 20) {
                                        Actor.setMessage(253, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 15 && GameState.storyFlags[0] != 33) {
                                        Actor.setMessage(254, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 14 && GameState.storyFlags[0] < 33) {
                                        Actor.setMessage(254, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 13 && GameState.storyFlags[0] == 15) {
                                        enterScreen(Actor.slotGuard, 0, 0, true);
                                        Actor.setMessage(600, -1);
                                        nextAction = 0;
                                        GameState.storyFlags[0] = 16;
                                        break;
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 13 && GameState.storyFlags[0] != 15) {
                                        Actor.setMessage(254, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    // Minimum player state[24] by type: 2, 27, 28, 8 and 10 need
                                    // 5, 9 needs 15, 14 and 15 need 500, and other types pass;
                                    // failing gives message 251.
                                    if ((GameState.itemType(GameState.itemIds[selectedItem], 5) != 2 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 27 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 28
                                            || actorArray[0].state[24] >= 5) && (GameState.itemType(GameState.itemIds[selectedItem], 5) != 8 || actorArray[0].state[24] >= 5)
                                            && (GameState.itemType(GameState.itemIds[selectedItem], 5) != 9 || actorArray[0].state[24] >= 15)
                                            && (GameState.itemType(GameState.itemIds[selectedItem], 5) != 10 || actorArray[0].state[24] >= 5) && (GameState.itemType(GameState.itemIds[selectedItem], 5)
                                            != 14 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 15 || actorArray[0].state[24] >= 500)) {
                                        // Types with a cooldown are refused with message 244 while
                                        // it is above 0, otherwise it is set: 360 for most, 180
                                        // for type 25; type 22 only counts when featureUnlocked,
                                        // and type 24 not at flag 7.
                                        if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 20) {
                                            if (Actor.cooldowns[15] > 0L) {
                                                Actor.setMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[15] = 360L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 5) {
                                            if (Actor.cooldowns[9] > 0L) {
                                                Actor.setMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[9] = 360L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 22 && Actor.featureUnlocked) {
                                            if (Actor.cooldowns[16] > 0L) {
                                                Actor.setMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[16] = 360L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 27) {
                                            if (Actor.cooldowns[22] > 0L) {
                                                Actor.setMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[22] = 360L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 24 && GameState.storyFlags[0] != 7) {
                                            if (Actor.cooldowns[24] > 0L) {
                                                Actor.setMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[24] = 360L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 25) {
                                            if (Actor.cooldowns[14] > 0L) {
                                                Actor.setMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[14] = 180L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 28) {
                                            if (Actor.cooldowns[19] > 0L) {
                                                Actor.setMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[19] = 360L;
                                        }
                                        Actor hero = actorArray[0];
                                        // The start position is kept in rowTarget so step 5 can
                                        // put the player back when the item finishes.
                                        rowTarget[0] = actorArray[0].position[0];
                                        rowTarget[1] = actorArray[0].position[1];
                                        int[] spot;
                                        // A field 9 value of 0 or more is kept in targetSlot and
                                        // picks a random slot; a negative value uses slotHint
                                        // instead.
                                        if ((GameState.targetSlot = (byte) GameState.itemType(GameState.itemIds[selectedItem], 9)) >= 0) {
                                            int slot = GameState.randomSlot();
                                            spot = GameState.spotFor(slot);
                                        } else {
                                            spot = GameState.spotFor(GameState.slotHint);
                                        }
                                        if (spot != null) {
                                            GameState.clampPos(spot);
                                            int tile;
                                            // The spot is used only when its tile is not 1 and
                                            // canEnter returns false for it; otherwise, or without
                                            // a spot, the player stays where it is.
                                            if ((tile = GameState.tileAt(spot[0], spot[1])) != 1 && !GameState.canEnter(tile, spot[0], spot[1], 0, true)) {
                                                GameState.targetPos[0] = spot[0];
                                                GameState.targetPos[1] = spot[1];
                                            } else {
                                                GameState.targetPos[0] = hero.position[0];
                                                GameState.targetPos[1] = hero.position[1];
                                            }
                                        } else {
                                            GameState.targetPos[0] = hero.position[0];
                                            GameState.targetPos[1] = hero.position[1];
                                        }
                                        hero.position[0] = GameState.targetPos[0];
                                        hero.position[1] = GameState.targetPos[1];
                                        // Type 19 reloads the resources around a new random stat
                                        // set and restarts the player's level.
                                        if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 19) {
                                            Actor.loadResources(false);
                                            randomizeStats(actorArray[0], true);
                                            startLevel(actorArray[0], 0);
                                            Actor.loadResources(true);
                                        }
                                        nextAction = 2;
                                        break;
                                    }
                                    Actor.setMessage(251, -1);
                                    nextAction = 0;
                                    break;
                                }
                                // Queues up to three items; a fourth is ignored and hint 4 is
                                // shown for each accepted one.
                                if (actionPointer < 3) {
                                    actionQueue[actionPointer++] = selectedItem;
                                    GameState.drawHint(screenGraphics, 4);
                                }
                                break;
                            // Save confirmation: answer 1 returns to the pause menu; answer 0
                            // shows text 176 on one frame and saves on the next, so the message is
                            // painted before syncSaveRecord runs.
                            case 35:
                                if (animating) {
                                    if (subState < 2) {
                                        paintMenu(screenGraphics, false, true);
                                        tick = 0;
                                    }
                                    if (subState >= 2) {
                                        nextAction = 32;
                                        animating = true;
                                    }
                                }
                                if (tick == 0) {
                                    Actor.hint = GloftNYLF.getText(187);
                                }
                                if (subState < 2) {
                                    drawDialog(screenGraphics, false);
                                    if (actionConfirmed || keyStates[14] < 0) {
                                        if (highlight == 1) {
                                            subState = 0;
                                            nextAction = 32;
                                            animating = true;
                                        } else if (highlight == 0) {
                                            subState = 2;
                                            tick = 0;
                                        }
                                    }
                                }
                                if (subState >= 2) {
                                    if (tick == 0) {
                                        screenGraphics.setClip(0, 0, 128, 128);
                                        screenGraphics.setColor(0);
                                        screenGraphics.fillRect(0, 63, 128, Label.lineHeight + 5);
                                        textRenderer.drawText(screenGraphics, GloftNYLF.getText(176), 64, 64, 17, 0);
                                        break;
                                    }
                                    if (tick == 1) {
                                        playerFacing = 1;
                                        syncSaveRecord(true, false, false);
                                        break;
                                    }
                                    subState = 0;
                                    nextAction = 32;
                                    animating = true;
                                }
                                break;
                            // Confirmation for pause rows 4 and 5: answer 1 returns to the menu
                            // and clears hasTitle, answer 0 continues with the save in step 83.
                            case 74:
                                if (animating) {
                                    paintMenu(screenGraphics, false, true);
                                    highlight = 1;
                                }
                                if (Actor.hint == null) {
                                    Actor.hint = GloftNYLF.getText(187);
                                    highlight = 1;
                                }
                                drawDialog(screenGraphics, false);
                                if (!actionConfirmed && keyStates[14] >= 0) {
                                    break;
                                }
                                if (highlight == 1) {
                                    nextAction = 32;
                                    hasTitle = false;
                                    break;
                                }
                                if (highlight == 0) {
                                    nextAction = 83;
                                }
                                break;
                            // Without hasTitle the application is destroyed; with it, world and
                            // players are reset and start-up loading runs again from screen 4.
                            case 82:
                                {
                                    if (!hasTitle) {
                                        GloftNYLF.instance.destroyApp(true);
                                        break;
                                    }
                                    screenState = 4;
                                    hasTitle = false;
                                    GameState.slotPage = 0;
                                    GameState.drawSlots(screenGraphics, checksum);
                                    GameState.resetWorld();
                                    GameState.resetPlayers();
                                    backRequested = true;
                                    subState = 0;
                                    commandCode = -1;
                                    returnState = -1;
                                    break;
                                }
                            // Draws text 176 at tick 0 and 1, saves at tick 1 and moves on to 82
                            // from tick 2.
                            case 83:
                                screenGraphics.setClip(0, 0, 128, 128);
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 63, 128, Label.lineHeight + 5);
                                textRenderer.drawText(screenGraphics, GloftNYLF.getText(176), 64, 64, 17, 0);
                                if (tick == 1) {
                                    playerFacing = 1;
                                    syncSaveRecord(true, false, false);
                                }
                                if (tick > 1) {
                                    nextAction = 82;
                                }
                                break;
                            // Waits for the player sprite's animation to end, then returns to step
                            // 0.
                            case 85:
                                if (playerSprite.isFinished()) {
                                    nextAction = 0;
                                    enemyArray[0].setAnim(0);
                                }
                                break;
                            // Answer 0 saves and opens the level screen, remembering screen 8 in
                            // returnState.
                            case 91:
                                if (animating) {
                                    paintMenu(screenGraphics, false, true);
                                    highlight = 1;
                                }
                                if (Actor.hint == null) {
                                    Actor.hint = GloftNYLF.getText(230);
                                    highlight = 1;
                                }
                                drawDialog(screenGraphics, false);
                                if (!actionConfirmed && keyStates[14] >= 0) {
                                    break;
                                }
                                if (highlight == 1) {
                                    subState = 0;
                                    nextAction = 32;
                                    animating = true;
                                    break;
                                }
                                if (highlight == 0) {
                                    drawPending = true;
                                    returnState = screenState;
                                    screenState = 9;
                                    subState = -1;
                                    playerFacing = 1;
                                    syncSaveRecord(true, false, false);
                                }
                                break;
                            // Ends the final scene: flag 57, back to step 0 with a repaint; flag
                            // 57 also hides the guide arrow.
                            case 92:
                                {
                                    if (subState == -1) {
                                        subState = 0;
                                    }
                                    screenGraphics.setColor(0);
                                    screenGraphics.fillRect(0, 119, 128, 9);
                                    drawSoftkeyLabels();
                                    screenState = 8;
                                    GameState.storyFlags[0] = 57;
                                    subState = -1;
                                    commandCode = 0;
                                    animating = true;
                                    cutsceneActive = false;
                                    break;
                                }
                            default:
                                break;
                        }
                        // The rest of the frame's drawing and the step hand-over, skipped entirely
                        // while commandCode is -1.
                        if (commandCode != -1) {
                            // An open menu blanks the play area each frame and is closed once no
                            // step is pending.
                            if (GameState.menuOpen && commandCode != 20) {
                                screenGraphics.setClip(0, 10, 128, 115);
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 10, 128, 115);
                                if (nextAction == -1) {
                                    GameState.menuOpen = false;
                                }
                            } else if (commandCode == 18) {
                                if (!isTimerDone(stateTimer, 0) && !animating) {
                                    stateTimer += (int) frameDelta;
                                } else {
                                    stateTimer = 0;
                                    nextAction = 20;
                                }
                            } else if (commandCode == 20) {
                                if (stateTimer == 0) {
                                    GameState.slotPage = 0;
                                    stateTimer = 1;
                                } else if (stateTimer == 1) {
                                    GameState.drawSlots(screenGraphics, checksum);
                                }
                            } else if (commandCode == 19) {
                                if (nextAction == -1) {
                                    if (!isTimerDone(stateTimer, 1) && !animating) {
                                        stateTimer += (int) frameDelta;
                                    } else {
                                        nextAction = 0;
                                        GameState.drawAll(screenGraphics, true, true);
                                    }
                                }
                            } else {
                                Graphics target = screenGraphics;
                                // Menu and message steps blank the bottom bar and redraw the
                                // softkeys instead of the whole scene.
                                if (commandCode != 3 && commandCode != 4 && commandCode != 34 && commandCode != 16 && commandCode != 32 && commandCode != 74
                                        && commandCode != 83 && commandCode != 35 && commandCode != 91 && commandCode != 17) {
                                    GameState.drawScene(target);
                                    GameState.drawPanel(target);
                                } else {
                                    target.setClip(0, 0, 128, 128);
                                    target.setColor(0);
                                    target.fillRect(0, 119, 128, 9);
                                    if (commandCode == 17) {
                                        if (GameState.storyFlags[0] != 9) {
                                            ENEMY_LABELS[4].drawFrame(target, 18, 0, 118, 124, 0, 0, 0);
                                        }
                                        if (GameState.slotHint == 8) {
                                            textRenderer.drawText(target, GloftNYLF.getText(194), 2, 127, 36, 0);
                                        }
                                    }
                                    drawSoftkeyLabels();
                                    GameState.drawPanel(target);
                                }
                                Graphics pointerGraphics = screenGraphics;
                                // counterCache[2] names a hitbox to point at; its anchor becomes
                                // screen pixels x + 14 - cameraX and y - 7 - cameraY + 10, and the
                                // pointer is drawn only for x 1 to 127 and y 38 to 124.
                                if (counterCache[2] >= 0) {
                                    short hitboxIndex = counterCache[2];
                                    int[] pos;
                                    (pos = new int[2])[0] = GameState.hitboxes[hitboxIndex][1] + 14 - GameState.cameraX;
                                    pos[1] = GameState.hitboxes[hitboxIndex][2] - 7 - GameState.cameraY + 10;
                                    if (pos[0] > 0 && pos[0] < 128 && pos[1] > 37 && pos[1] < 125) {
                                        drawPointer(pointerGraphics, pos[0] + counterCache[5], pos[1] - 12 + counterCache[6], 56);
                                    }
                                }
                                Graphics arrowGraphics = screenGraphics;
                                // Guide arrow in step 0 when some target is set, no set target is
                                // already selected, shouldShowPointer agrees and the story is not
                                // at 57.
                                if (commandCode == 0 && (!hintSuppressed && (counterCache[0] >= 0 || counterCache[1] >= 0 || counterCache[2] >= 0)
                                        && (counterCache[0] < 0 || counterCache[0] != GameState.selectedSlot) && (counterCache[1] < 0 || counterCache[1] != GameState.slotHint)
                                        && (counterCache[2] < 0 || counterCache[2] != GameState.chosenSlot) && shouldShowPointer() && GameState.storyFlags[0] != 57)) {
                                    // arrow towards the current goal, clamped to the screen border
                                    short goalX = counterCache[3];
                                    short goalY = counterCache[4];
                                    int frame = 56;
                                    int y;
                                    // Frame 62 is used above the view, 63 left and 64 right,
                                    // otherwise 56; an on-screen goal sits at goalY - cameraY +
                                    // 17. A goal 200 right of cameraX and 50 below cameraY gives x
                                    // 126, frame 64 and y 67.
                                    if (goalY < GameState.cameraY) {
                                        y = 11;
                                        frame = 62;
                                    } else if (goalY > GameState.cameraY + 115) {
                                        y = 123;
                                    } else {
                                        y = goalY - GameState.cameraY + 10 + 7;
                                    }
                                    int x;
                                    if (goalX < GameState.cameraX) {
                                        x = 1;
                                        frame = 63;
                                    } else if (goalX > GameState.cameraX + 128) {
                                        x = 126;
                                        frame = 64;
                                    } else {
                                        x = goalX - GameState.cameraX;
                                    }
                                    // Arrows on the top or bottom keep x between 11 and 117; side
                                    // arrows keep y between 22 and 113.
                                    if (frame != 63 && frame != 64) {
                                        if (x < 11) {
                                            x = 11;
                                        } else if (x > 117) {
                                            x = 117;
                                        }
                                    } else if (y < 22) {
                                        y = 22;
                                    } else if (y > 113) {
                                        y = 113;
                                    }
                                    // With checksum 2, two exact arrow positions are moved to
                                    // other fixed spots.
                                    if (checksum == 2) {
                                        if (x == 68 && y == 80) {
                                            x = 57;
                                            y = 98;
                                        }
                                        if (x == 21 && y == 81) {
                                            x = 10;
                                            y = 100;
                                        }
                                    }
                                    drawPointer(arrowGraphics, x, y, frame);
                                }
                                // At flags 55 and 56 with no messages, text 209 replaces the
                                // bottom bar.
                                if (Actor.messages.size() == 0 && System.currentTimeMillis() > 2000L
                                        && (GameState.storyFlags[0] == 56 || GameState.storyFlags[0] == 55)) {
                                    screenGraphics.setClip(0, 0, 128, 128);
                                    screenGraphics.fillRect(0, 119, 128, 9);
                                    textRenderer.drawText(screenGraphics, GloftNYLF.getText(209), 64, 119, 17, 0);
                                }
                                // This break leaves paint's main switch, not just this block.
                                if (!hardMode) {
                                    break;
                                }
                                // Message box for step 17, drawn once after each message change: a
                                // message with no speaker gets a box sized to its text, others are
                                // drawn through Actor.render with the speaker selected.
                                if (commandCode == 17) {
                                    if (tick == 0) {
                                        GameState.drawAll(screenGraphics, false, true);
                                    }
                                    Graphics messageGraphics = screenGraphics;
                                    if (Actor.lastSceneSetFlag) {
                                        messageGraphics.setClip(0, 10, 128, 115);
                                        if (Actor.messages.size() > 0) {
                                            String text = (String) Actor.messages.elementAt(0);
                                            if (Actor.queue[0] == -1) {
                                                int headerColor = 11632793;
                                                // The box allows one 10-pixel line per 20 characters
                                                // plus room: a 45-character text gives (2 + 2) * 10
                                                // + 10 = 50.
                                                int boxHeight = (text.length() / 20 + 2) * 10 + 10;
                                                Actor.drawBox(messageGraphics, 1, 11, 126, 10, headerColor, 0);
                                                Actor.drawBox(messageGraphics, 1, 20, 126, boxHeight, 4231117, 0);
                                                String wrapped = Actor.wrapText(text, 122);
                                                // Text is centred vertically when it fits in the
                                                // box, starting at 15 + (boxHeight - textHeight) / 2
                                                // - 1 + 3.
                                                textRenderer.drawText(messageGraphics, wrapped, 64, 15 + (Actor.textHeight < boxHeight - 3 ? (boxHeight - Actor.textHeight) / 2 - 1 : 0) + 3,
                                                        17, 0);
                                                Actor.messages.size();
                                            } else {
                                                // selectedSlot is swapped to the speaker only for
                                                // drawing and put back afterwards.
                                                int savedSlot = GameState.selectedSlot;
                                                int speaker;
                                                if ((speaker = GameState.slotIndex(Actor.queue[0] != -1 ? Actor.queue[0] : -1)) != -1) {
                                                    GameState.selectedSlot = speaker;
                                                }
                                                messageGraphics.setClip(0, 0, 128, 128);
                                                Actor.render(messageGraphics, false);
                                                Actor.message = Actor.wrapText(text, 122);
                                                Actor.render(messageGraphics, true);
                                                GameState.selectedSlot = savedSlot;
                                            }
                                        }
                                        Actor.lastSceneSetFlag = false;
                                    }
                                }
                                // phase is tick % 30; the status bar uses true except on phase 1,
                                // in step 5 or on repaint frames, where false is used if no step
                                // is pending.
                                if (commandCode != 32) {
                                    int phase = tick % 30;
                                    if (animating) {
                                        GameState.drawAll(screenGraphics, true, true);
                                    }
                                    GameState.drawOverlay(screenGraphics);
                                    GameState.tick();
                                    if (commandCode != 1) {
                                        if (phase != 1 && commandCode != 5 && !animating) {
                                            GameState.drawBar(screenGraphics, true);
                                        } else if (nextAction < 0) {
                                            GameState.drawBar(screenGraphics, false);
                                        }
                                    }
                                    // Step 13 always renders the panel and zeroes lastTickCopy.
                                    if (commandCode == 13) {
                                        Actor.render(screenGraphics, false);
                                        Actor.lastTickCopy = 0L;
                                    } else if (commandCode == 11 || commandCode == 12 || commandCode == 14 || commandCode == 7 && GameState.selectedSlot != -1
                                            || Actor.idleTime != 0L && GameState.selectedSlot != -1 && commandCode != 16 && commandCode != 17) {
                                        if (commandCode == 0 && !cutsceneActive || commandCode != 32 && commandCode != 91 && commandCode != 33 && commandCode != 35
                                                && commandCode != 74 && commandCode != 8 && !cutsceneActive) {
                                            Actor.render(screenGraphics, false);
                                        } else {
                                            Actor.lastTickCopy = 0L;
                                        }
                                    }
                                    // While browsing items in step 3 with leftPressed, a strip
                                    // shows the item's time and price; the last row, where
                                    // menuIndices[0] is menuIndices[1] - 1, shows zero time and no
                                    // price.
                                    if (GameState.slotHint != -1 && commandCode == 3 && leftPressed) {
                                        // time and price of the highlighted item
                                        screenGraphics.setClip(0, 10, 128, 115);
                                        paintMenu(screenGraphics, false, false);
                                        int itemId;
                                        int type = GameState.itemType(itemId = GameState.itemIds[selectedItem], 5);
                                        int minutes = GameState.slotOf(GameState.itemType(itemId, 5), 1);
                                        int cost = GameState.costTable[GameState.slotOf(type, -1)];
                                        int price = GameState.pathCost(actorArray[0], GameState.menuSpan, cost + 5, false, true);
                                        if (menuIndices[0] == menuIndices[1] - 1) {
                                            minutes = 0;
                                        }
                                        Actor.drawBox(screenGraphics, 0, 11, 64, 11, 4231117, 16777215);
                                        textRenderer.drawText(screenGraphics, GameState.formatTime(minutes * 60L, false), 3, 13, 20, 0);
                                        if (GameState.slotHint == 2 && checksum == 1 || GameState.slotHint == 1 && checksum == 0 || GameState.slotHint == 3 && checksum == 2) {
                                            Actor.drawBox(screenGraphics, 69, 11, 57, 11, 15773840, 16777215);
                                        }
                                        if (menuIndices[0] != menuIndices[1] - 1 && price > 0) {
                                            Actor.drawBox(screenGraphics, 69, 11, 57, 11, 15773840, 16777215);
                                            textRenderer.drawText(screenGraphics,
                                                    new StringBuffer().append("-").append(GameState.formatMoney(price)).append("$")
                                                    .toString(), 125, 13, 24, 0);
                                        } else {
                                            textRenderer.drawText(screenGraphics, "     ", 125, 13, 24, 0);
                                        }
                                    }
                                } else if (GameState.selectedSlot != -1 && animating) {
                                    Actor.render(screenGraphics, false);
                                }
                            }
                            // Hand-over: tick counts frames of the current step, and a pending
                            // nextAction becomes commandCode with tick back to 0 and nextAction
                            // -1, so steps set through nextAction start on the next frame.
                            if (screenState == 8) {
                                tick++;
                                if (nextAction >= 0) {
                                    commandCode = nextAction;
                                    nextAction = -1;
                                    tick = 0;
                                }
                            }
                            // Steps 86 and 87 add frameDelta until isFadeDone agrees, then start
                            // play, clear the history and ask for a redraw; 86 also draws the
                            // scene once.
                            if (commandCode == 86) {
                                if (isFadeDone(stateTimer)) {
                                    gameStarted = true;
                                    backRequested = true;
                                    GameState.drawScene(screenGraphics);
                                    stateTimer = 0;
                                    nextAction = 0;
                                    GameState.needsRedraw = true;
                                    GameState.history.removeAllElements();
                                } else {
                                    stateTimer += (int) frameDelta;
                                }
                            }
                            if (commandCode == 87) {
                                if (isFadeDone(stateTimer)) {
                                    gameStarted = true;
                                    backRequested = true;
                                    stateTimer = 0;
                                    nextAction = 0;
                                    GameState.needsRedraw = true;
                                    GameState.history.removeAllElements();
                                    break;
                                }
                                stateTimer += (int) frameDelta;
                            }
                        }
                    }
                    break;
                }
            // Level screen: built on its first frame with four rows starting at currentLevel; the
            // same frame then resets the players and copies checksum into subState.
            case 9:
                {
                    if (subState == -1) {
                        setupMenu(4, currentLevel, false);
                        menuIds[0] = 102;
                        menuIds[1] = 103;
                        menuIds[2] = 104;
                        menuIds[3] = 105;
                        menuIndices[2] = 186;
                        menuIndices[3] = -1;
                        menuIndices[5] = -1;
                        screenGraphics.setClip(0, 0, 128, 128);
                        fillScreen(0);
                        GameState.bufferImage = null;
                        subState = -2;
                        commandCode = 31;
                        GameState.drawAll(screenGraphics, false, true);
                    }
                    if (animating) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 128, 128);
                        paintMenu(screenGraphics, false, true);
                    }
                    paintMenu(screenGraphics, false, true);
                    if (subState == -2) {
                        GameState.resetPlayers();
                        subState = checksum;
                        menuIndices[0] = currentLevel;
                        WALL_LABELS[12].setAnim(61);
                    } else {
                        drawTitleScreen(screenGraphics);
                    }
                    tick++;
                    break;
                }
            // Map screen: command 24 is the page list, 25 the second page, and -1 returns to play.
            case 10:
                {
                    Enemy mapSprite = WALL_LABELS[7];
                    switch (commandCode) {
                        // Returns to step 0 with idleTime 1000, which starts the short idle
                        // animation.
                        case -1:
                            screenState = 8;
                            commandCode = 0;
                            GameState.drawAll(screenGraphics, true, true);
                            Actor.idleTime = 1000L;
                            tick = 0;
                            break;
                        case 24:
                            if (tick == 0 || animating || mapDirty) {
                                if (animating) {
                                    screenGraphics.setClip(0, 0, 128, 128);
                                    screenGraphics.fillRect(0, 0, 128, 128);
                                    screenGraphics.setColor(0);
                                    animating = false;
                                }
                                // Sprite positions have eight fractional bits, so 16384 and 15360
                                // put the frame at 64, 60 pixels.
                                mapSprite.x = 16384;
                                mapSprite.y = 15360;
                                mapSprite.setAnim(8);
                                mapSprite.draw(screenGraphics);
                                mapDirty = false;
                            }
                            // Keys 1 and 2 move mapPage within 0 to mapPageCount - 1 and ask for a
                            // redraw; key 13 returns to play.
                            if (keyStates[13] < 0) {
                                commandCode = -1;
                            } else if (keyStates[1] < 0) {
                                if (mapPage > 0) {
                                    mapPage--;
                                }
                                mapDirty = true;
                            } else if (keyStates[2] < 0) {
                                if (mapPage < mapPageCount - 1) {
                                    mapPage++;
                                }
                                mapDirty = true;
                            }
                            // From the third page on, an animated marker is drawn over the map.
                            if (mapPage > 1) {
                                screenGraphics.setClip(0, 0, 128, 128);
                                Enemy marker;
                                (marker = WALL_LABELS[9]).setAnim(9);
                                marker.x = 16384;
                                marker.y = 15360;
                                marker.draw(screenGraphics);
                                marker.update();
                            }
                            break;
                        // Second page: scrollState[0] toggles between 0 and 5 on keys 1 or 2,
                        // moving the bar by 5 * 9 = 45 pixels, from y 60 - 35 = 25 to 70.
                        case 25:
                            {
                                if (tick == 0) {
                                    scrollState[0] = 0;
                                }
                                if (animating) {
                                    screenGraphics.setClip(0, 0, 128, 128);
                                    screenGraphics.fillRect(0, 0, 128, 128);
                                    screenGraphics.setColor(0);
                                    animating = false;
                                }
                                mapSprite.x = 16384;
                                mapSprite.y = 15360;
                                mapSprite.setAnim(10);
                                if (returnState == 13) {
                                    pageCounter++;
                                }
                                mapSprite.draw(screenGraphics);
                                screenGraphics.setClip(0, 0, 128, 128);
                                Enemy scrollBar;
                                (scrollBar = WALL_LABELS[9]).setAnim(11);
                                scrollBar.x = 16384;
                                scrollBar.y = 15360;
                                scrollBar.draw(screenGraphics);
                                scrollBar.update();
                                screenGraphics.setColor(12434932);
                                screenGraphics.fillRect(120, (scrollBar.y >> 8) - 35 + scrollState[0] * 9, 5, 44);
                                if (tick > 0) {
                                    if (keyStates[2] < 0 || keyStates[1] < 0) {
                                        if (scrollState[0] == 5) {
                                            scrollState[0] = 0;
                                        } else {
                                            scrollState[0] = 5;
                                        }
                                    }
                                    // Entered with returnState 13, confirm goes to play at step 20
                                    // and sets isDemoMode; otherwise key 13 returns to play.
                                    if (returnState == 13) {
                                        if (keyStates[14] < 0 || actionConfirmed) {
                                            screenState = 8;
                                            commandCode = 20;
                                            returnState = -1;
                                            isDemoMode = true;
                                        }
                                    } else if (keyStates[13] < 0) {
                                        commandCode = -1;
                                    }
                                }
                                screenGraphics.setClip(0, 0, 128, 128);
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 119, 128, 9);
                                break;
                            }
                        default:
                            break;
                    }
                    screenGraphics.setClip(0, 0, 128, 128);
                    // On the first frame and on repaints the scene behind the map is drawn; sprite
                    // 7's position and dir are restored after highlightSlot is cleared.
                    if (screenState != 8 && (tick == 0 || animating)) {
                        GameState.drawAll(screenGraphics, true, false);
                        Enemy sprite;
                        int savedX = (sprite = WALL_LABELS[7]).x;
                        int savedY = sprite.y;
                        int savedDir = sprite.dir;
                        sprite.x = 16384;
                        sprite.y = 16384;
                        GameState.highlightSlot = -1;
                        sprite.x = savedX;
                        sprite.y = savedY;
                        sprite.dir = savedDir;
                        drawSoftkeyLabels();
                    }
                    drawSoftkeyLabels();
                    // With returnState 13 the pages cannot be switched.
                    if (returnState == 13) {
                        tick++;
                        break;
                    }
                    if (screenState != 8 && commandCode >= 0) {
                        if (commandCode > 0) {
                            // The overlay animation follows the page: 3 + 3 * (command - 24) gives
                            // 3 for page 24 and 6 for page 25.
                            int anim = 3 + 3 * (commandCode - 24);
                            WALL_LABELS[8].setAnim(anim);
                            WALL_LABELS[8].x = 16384;
                            WALL_LABELS[8].y = 15360;
                            WALL_LABELS[8].label.drawFrame(screenGraphics, WALL_LABELS[8].dir - 1, 0, 64, 60, 0, 0, 0);
                            WALL_LABELS[8].draw(screenGraphics);
                            WALL_LABELS[8].update();
                        }
                        // left and right switch between the two map pages
                        if ((Actor.textFlags & 0x200) == 0 && Actor.hint == null) {
                            // Values wrap: left on 24 gives 23, replaced by 25, and right on 25
                            // gives 26, replaced by 24; the keys are read only while bit 0x200 of
                            // Actor.textFlags is clear and no hint is shown.
                            if (keyStates[3] == 1 && (nextAction = (byte) (commandCode - 1)) < 24) {
                                nextAction = 25;
                            }
                            if (keyStates[4] == 1 && (nextAction = (byte) (commandCode + 1)) > 25) {
                                nextAction = 24;
                            }
                        }
                        if (nextAction >= 0) {
                            commandCode = nextAction;
                            nextAction = -1;
                            tick = 0;
                            break;
                        }
                        tick++;
                    }
                    break;
                }
            // Character creation: subState selects the edited row; 0 flips hero.state[0], 2
            // randomises the stats, 3 to 8 change hero.state[2] to [7], and confirming the hint
            // starts the game.
            case 11:
                {
                    // A pending step is consumed at once here, without the end-of-frame hand-over
                    // used in play.
                    if (nextAction != -1) {
                        commandCode = nextAction;
                        nextAction = -1;
                    }
                    Actor hero = actorArray[0];
                    Enemy heroSprite = enemyArray[0];
                    Enemy frame = WALL_LABELS[7];
                    Enemy overlay = WALL_LABELS[8];
                    screenGraphics.setClip(0, 0, 128, 128);
                    Actor.levelCounts[0] = 0;
                    Actor.levelCounts[1] = 0;
                    int background = 3633322;
                    // Setup defaults: state[0] 1, state[2] to [7] set to 2, 8, 1, 6, 1, 8, the
                    // label from frameSets[1], and appearance 7 + (1 << 1) = 9.
                    if (subState == -1) {
                        logoImage = null;
                        Actor.loadResources(false);
                        for (int k = 2; k <= 6; k += 2) {
                            hero.state[k] = 0;
                            hero.state[k + 1] = 0;
                        }
                        hero.state[0] = 1;
                        heroSprite.label = frameSets[1];
                        hero.state[2] = 2;
                        hero.state[3] = 8;
                        hero.state[4] = 1;
                        hero.state[5] = 6;
                        hero.state[6] = 1;
                        hero.state[7] = 8;
                        hero.loadAppearance(7 + (hero.state[0] << 1), false);
                        if (characterName == null) {
                            characterName = GloftNYLF.getText(147);
                        }
                        subState = 0;
                        fillScreen(background);
                        frame.drawAt(screenGraphics, 16384, 16384, 19);
                        GameState.drawAll(screenGraphics, false, true);
                        break;
                    }
                    // Confirm and keyStates[14] are set just before drawDialog, so the check after
                    // it proceeds unless both change in between.
                    if (Actor.hint != null) {
                        actionConfirmed = true;
                        keyStates[14] = -1;
                        drawDialog(screenGraphics, false);
                        if (!actionConfirmed && keyStates[14] >= 0) {
                            break;
                        }
                        if (highlight == 1) {
                            fillScreen(background);
                            frame.drawAt(screenGraphics, 16384, 16384, 19);
                            GameState.drawAll(screenGraphics, false, true);
                            break;
                        }
                        // Any answer other than 1 starts a new game: checksum 1, gameMode 2,
                        // storyFlags[1] -1 so the first play frame sees a fresh start, and step 20
                        // on screen 8.
                        Actor.loadResources(true);
                        checksum = 1;
                        frameCounter2 = 0;
                        Actor.level = 1;
                        gameMode = 2;
                        Actor.resetState();
                        pendingEvent = -2;
                        GameState.storyFlags[1] = -1;
                        Actor.inputText = "";
                        screenState = 8;
                        drawPending = true;
                        stateTimer = 0;
                        hasTitle = true;
                        commandCode = 20;
                        nextAction = -1;
                        drawPending = true;
                        break;
                    }
                    int appearance = 7 + (hero.state[0] << 1);
                    int gender = hero.state[0];
                    int keyLeft = keyStates[3] == 1 ? 1 : 0;
                    int keyRight = keyStates[4] == 1 ? 1 : 0;
                    int keyUp = keyStates[1] == 1 ? 1 : 0;
                    // keyFire is 1 only when keyStates[5] equals 1.
                    int keyFire = keyStates[5] != 1 && keyStates[5] != 1 ? 0 : 1;
                    // Row 1 is not editable: it becomes 0 when keyStates[1] is 1 and 2 otherwise.
                    if (subState != 63 && subState == 1) {
                        subState = keyUp != 0 ? 0 : 2;
                    }
                    int changed = 0;
                    frame.x = 16384;
                    frame.y = 16384;
                    frame.dir = -1;
                    frame.setAnim(19);
                    int part = -1;
                    // Rows 3 and 4 show part 3, rows 5 and 6 part 0, rows 7 and 8 part 2;
                    // scrollState gets the part's frames per entry and the part number.
                    if (subState != 3 && subState != 4) {
                        if (subState != 5 && subState != 6) {
                            if (subState == 7 || subState == 8) {
                                part = 2;
                            }
                        } else {
                            part = 0;
                        }
                    } else {
                        part = 3;
                    }
                    if (part != -1) {
                        int frames = spriteSets[gender][part].frameTotal / animFrame2[gender][part];
                        scrollState[0] = frames;
                        scrollState[1] = part;
                    }
                    int anim;
                    int[] anchor;
                    if (subState == 0) {
                        anim = 22;
                        anchor = frame.getAnchor(40);
                        if (keyLeft != 0 || keyRight != 0) {
                            fireHeld = true;
                            // state[0] flips between 0 and 1 through value + 1 & 1; the label and
                            // the state[2] to [7] preset follow: 0, 15, 0, 0, 0, 12 for 0, and 2,
                            // 8, 1, 6, 1, 8 for 1.
                            hero.state[0] = hero.state[0] + 1 & 1;
                            gender = ((appearance = 7 + (hero.state[0] << 1)) - 7) / 2;
                            heroSprite.label = frameSets[gender];
                            for (int k = 2; k <= 6; k += 2) {
                                hero.state[k] = 0;
                                hero.state[k + 1] = 0;
                            }
                            if (hero.state[0] == 0) {
                                hero.state[2] = 0;
                                hero.state[3] = 15;
                                hero.state[4] = 0;
                                hero.state[5] = 0;
                                hero.state[6] = 0;
                                hero.state[7] = 12;
                            } else {
                                hero.state[2] = 2;
                                hero.state[3] = 8;
                                hero.state[4] = 1;
                                hero.state[5] = 6;
                                hero.state[6] = 1;
                                hero.state[7] = 8;
                            }
                            changed = 1;
                            background = 3633322;
                        }
                        if (hero.state[0] == 0) {
                            characterName = GloftNYLF.getText(145);
                        } else {
                            characterName = GloftNYLF.getText(147);
                        }
                    } else if (subState == 1) {
                        anim = 24;
                        anchor = frame.getAnchor(41);
                    } else if (subState == 1) {
                        anim = 24;
                        anchor = frame.getAnchor(41);
                    } else {
                        if (subState == 2) {
                            anim = 25;
                            anchor = frame.getAnchor(43);
                            if (keyFire != 0) {
                                randomizeStats(hero, false);
                                changed = 1;
                            }
                        } else {
                            int option;
                            // option = subState - 3 runs 0 to 5; even options use animation 26 and
                            // odd ones 28, and the marker sits 22 pixels lower per pair plus 13,
                            // so option 3 is 35 below anchor 42.
                            anim = ((option = subState - 3) & 1) == 0 ? 26 : 28;
                            int[] pos = frame.getAnchor(42);
                            anchor = pos;
                            pos[1] += 22 * (option / 2) + 13;
                            if (keyLeft != 0) {
                                hero.state[option + 2] -= statStep[option];
                            } else if (keyRight != 0) {
                                hero.state[option + 2] += statStep[option];
                            }
                            // wrap around at the limits
                            if (keyLeft != 0 || keyRight != 0) {
                                // With min 0, max 8 and step 1, left from 0 gives -1, which
                                // becomes 8, and right from 8 gives 9, which becomes 0.
                                if (hero.state[option + 2] < statMin[option]) {
                                    hero.state[option + 2] = statMax[option];
                                }
                                if (hero.state[option + 2] > statMax[option]) {
                                    hero.state[option + 2] = statMin[option];
                                }
                            }
                            changed = keyLeft == 0 && keyRight == 0 ? 0 : 1;
                        }
                    }
                    // The creation frame is redrawn after a change or a forced redraw, with the
                    // whole background on repaint frames.
                    if (subState != 63 && (changed != 0 || forceRedraw)) {
                        forceRedraw = false;
                        if (animating) {
                            fillScreen(background);
                            GameState.drawAll(screenGraphics, false, true);
                        }
                        frame.drawAt(screenGraphics, 16384, 16384, 19);
                    }
                    // Draws the row highlight at the anchor, converted to fixed point with << 8,
                    // plus an overlay layer except on rows using animations 24 and 25.
                    if (!forceRedraw) {
                        forceRedraw = false;
                        if (anchor != null) {
                            screenGraphics.setClip(0, 0, 128, 128);
                            frame.x = anchor[0] << 8;
                            frame.y = anchor[1] << 8;
                            frame.dir = -1;
                            frame.drawAt(screenGraphics, anchor[0] << 8, anchor[1] << 8, anim);
                            if (anim != 24 && anim != 25) {
                                screenGraphics.setClip(0, 0, 128, 128);
                                overlay.drawAt(screenGraphics, frame.x, frame.y, anim + 1);
                                overlay.update();
                            }
                        }
                        screenGraphics.setClip(0, 0, 128, 128);
                        if (changed != 0) {
                            // A change drops the frame cache of the edited part: subState / 2 - 1
                            // indexes {3, 0, 2, 2}, so row 3 clears part 3, row 5 part 0 and row 7
                            // part 2, matching the parts shown above.
                            int[] parts = {3, 0, 2, 2};
                            if (subState > 1 && spriteSets[gender][parts[subState / 2 - 1]] != null) {
                                spriteSets[gender][parts[subState / 2 - 1]].frameCache = null;
                            }
                            hero.loadAppearance(appearance, false);
                        }
                        frame.x = 16384;
                        frame.y = 16384;
                        if (anim == 26) {
                            frame.setAnim(26);
                        } else {
                            frame.setAnim(20);
                        }
                        if (fireHeld) {
                            fireHeld = false;
                            frame.drawAt(screenGraphics, 16384, 16384, 20);
                        }
                    }
                    // A negative keyStates[14] asks for confirmation with text 187 and returns to
                    // row 0.
                    if (subState != 63 && keyStates[14] < 0) {
                        Actor.hint = GloftNYLF.getText(187);
                        subState = 0;
                        drawPending = true;
                    }
                    // Key 13 leaves for start-up loading without the title path; the bar is drawn
                    // from the current subState.
                    if (keyStates[13] < 0) {
                        fillScreen(0);
                        if (subState <= 5) {
                            textRenderer.drawText(screenGraphics, GloftNYLF.getText(175), 64, 64, 17, 0);
                        }
                        textRenderer.drawText(screenGraphics, "0%", 64, 80, 17, 0);
                        screenGraphics.setColor(16711680);
                        screenGraphics.fillRect(0, 118, 127 * subState / 5, 1);
                        drawPending = true;
                        screenState = 4;
                        hasTitle = false;
                        subState = 0;
                        commandCode = -1;
                    }
                    break;
                }
            // Two-page text screen; pages come from texts 241 and 263.
            case 14:
                if (subState == -1) {
                    animating = true;
                    subState = 256;
                    commandCode = -1;
                    stateTimer = 0;
                    tick = 0;
                    drawSoftkeyLabels();
                }
                // Drawn only on repaint or page change; the arrows are four one-pixel columns of
                // heights 1, 3, 5 and 7, the left one growing from x 45 to 48 and the right one
                // shrinking from x 82 to 85.
                if (animating || helpDirty) {
                    helpDirty = false;
                    fillScreen(0);
                    String page;
                    if (helpPage == 0) {
                        page = GloftNYLF.getText(241);
                    } else {
                        page = GloftNYLF.getText(263);
                    }
                    helpText = Actor.wrapText(page, 126);
                    drawSoftkeyLabels();
                    screenGraphics.setClip(0, 0, 128, 117);
                    textRenderer.drawText(screenGraphics, GloftNYLF.getText(262), 64, -17, 17, 0);
                    screenGraphics.setColor(16757077);
                    for (int k = 0; k < 4; k++) {
                        screenGraphics.fillRect(64 + k - 19, 14 - k + 100 - 1, 1, (k << 1) + 1);
                    }
                    for (int k = 3; k >= 0; k--) {
                        screenGraphics.fillRect(64 - k + 21, 14 - k + 100 - 1, 1, (k << 1) + 1);
                    }
                    textRenderer.drawText(screenGraphics, new StringBuffer().append("").append(helpPage + 1).append("/2").toString(), 65, 109, 17, 0);
                    textRenderer.drawText(screenGraphics, helpText, 64, 18, 17, 0);
                    animating = false;
                }
                // Key 13 returns to the main menu's options panel with the page reset.
                if (keyStates[13] < 0) {
                    cursorPos = 0;
                    active = true;
                    helpPage = 0;
                    helpDirty = true;
                    helpText = null;
                    drawPending = true;
                    subState = -1;
                    commandCode = -1;
                    stateTimer = -1;
                    screenState = 6;
                }
                // A negative keyStates[3] or [4] turns the page; with two pages both keys have the
                // same effect.
                if (keyStates[3] >= 0 && keyStates[4] >= 0) {
                    break;
                }
                System.out.println("BBBBBBBBBBBBBBBBBBBBBBBBBBBB");
                helpPage = (helpPage + 1) % 2;
                animating = true;
                helpDirty = true;
                break;
            // Three-page text screen using texts 200, 201 and 202.
            case 15:
                {
                    short[] pages = {200, 201, 202};
                    if (subState == -1) {
                        subState = 0;
                        drawSoftkeyLabels();
                    }
                    // The page is drawn again only on repaint or when subState differs from the
                    // last drawn page.
                    if (animating || lastPage != subState) {
                        lastPage = subState;
                        fillScreen(0);
                        textRenderer.drawText(screenGraphics, GloftNYLF.getText(261), 64, -17, 17, 0);
                        textRenderer.drawText(screenGraphics, Actor.wrapText(GloftNYLF.getText(pages[subState]), 118), 64, 64, 3, 0);
                        textRenderer.drawText(screenGraphics, new StringBuffer().append(subState + 1).append(" /3").toString(), 64, 114, 3, 0);
                    }
                    screenGraphics.setColor(16757077);
                    // blinking page arrows
                    if (blinkCounter % 10 < 5) {
                        // The two halves differ only in where the left black patch is cleared, x
                        // 43 or x 42, so it shifts by one pixel every five frames; the arrows are
                        // redrawn either way.
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(43, 10, 6, 9);
                        screenGraphics.fillRect(80, 10, 6, 9);
                        screenGraphics.setColor(16757077);
                        for (int k = 0; k < 4; k++) {
                            screenGraphics.fillRect(64 + k - 20, 14 - k + 100, 1, (k << 1) + 1);
                        }
                        for (int k = 3; k >= 0; k--) {
                            screenGraphics.fillRect(64 - k + 20, 14 - k + 100, 1, (k << 1) + 1);
                        }
                    } else {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(42, 10, 6, 9);
                        screenGraphics.fillRect(80, 10, 6, 9);
                        screenGraphics.setColor(16757077);
                        for (int k = 0; k < 4; k++) {
                            screenGraphics.fillRect(64 + k - 20, 14 - k + 100, 1, (k << 1) + 1);
                        }
                        for (int k = 3; k >= 0; k--) {
                            screenGraphics.fillRect(64 - k + 20, 14 - k + 100, 1, (k << 1) + 1);
                        }
                    }
                    // blinkCounter stays between 0 and 9.
                    blinkCounter = ++blinkCounter % 10;
                    drawSoftkeyLabels();
                    // Key 14 or 4 goes forward with 2 wrapping to 0; key 3 goes back with 0
                    // wrapping to 2.
                    if (keyStates[14] >= 0 && keyStates[4] >= 0) {
                        if (keyStates[3] < 0 && --subState < 0) {
                            subState = 2;
                        }
                    } else if (++subState > 2) {
                        subState = 0;
                    }
                    // Leaving returns to play when opened from it, since the pause menu sets
                    // returnState to 8; otherwise the main menu is rebuilt, opening the options
                    // panel when commandCode is -1.
                    if (keyStates[13] < 0) {
                        if (commandCode == -1) {
                            cursorPos = 0;
                            active = true;
                        }
                        lastPage = -1;
                        drawPending = true;
                        if (8 == returnState) {
                            GameState.scrollX = -128;
                            returnState = screenState;
                            screenState = 8;
                            break;
                        }
                        screenState = 6;
                        drawPending = true;
                        subState = -1;
                        commandCode = -1;
                        stateTimer = -1;
                    }
                    break;
                }
            // Exit confirmation: the dialog starts on answer 0; answer 1 returns to the menu, any
            // other answer destroys the application.
            case 16:
                if (animating) {
                    drawLogo(screenGraphics);
                    paintMenu(screenGraphics, false, true);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 114, 128, 14);
                    drawSoftkeyLabels();
                }
                if (Actor.hint == null) {
                    Actor.hint = GloftNYLF.getText(228);
                    highlight = 0;
                }
                drawDialog(screenGraphics, false);
                if (!actionConfirmed && keyStates[14] >= 0) {
                    break;
                }
                if (highlight == 1) {
                    screenState = 6;
                    drawPending = true;
                    highlight = -1;
                    break;
                }
                GloftNYLF.instance.destroyApp(true);
                break;
            // Confirmation before loading: answer 1 returns to the menu; otherwise the session is
            // reset and loading starts on screen 7, or the options panel opens when returnToMenu
            // is set.
            case 17:
                if (animating) {
                    drawLogo(screenGraphics);
                    paintMenu(screenGraphics, false, true);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 114, 128, 14);
                    drawSoftkeyLabels();
                }
                if (Actor.hint == null) {
                    Actor.hint = GloftNYLF.getText(236);
                    highlight = 0;
                }
                drawDialog(screenGraphics, false);
                if (!actionConfirmed && keyStates[14] >= 0) {
                    break;
                }
                if (highlight == 1) {
                    if (returnToMenu) {
                        cursorPos = 0;
                        returnToMenu = false;
                        active = true;
                        highlight = -1;
                    }
                    screenState = 6;
                    drawPending = true;
                    highlight = -1;
                    break;
                }
                if (returnToMenu) {
                    cursorPos = 0;
                    returnToMenu = false;
                    resetSession();
                    active = true;
                    screenState = 6;
                    drawPending = true;
                    highlight = -1;
                    break;
                }
                resetSession();
                screenState = 7;
                subState = -1;
                break;
            // Ending picture, held for about 40 frames or until confirm.
            case 18:
                if (subState == -1) {
                    // The picture is composed once into GameState.bufferImage and copied to the
                    // screen on repaint frames.
                    if (GameState.bufferImage == null) {
                        GameState.bufferGraphics = (GameState.bufferImage = Image.createImage(GameState.bufferWidth, GameState.bufferHeight)).getGraphics();
                    }
                    Graphics buffer;
                    (buffer = GameState.bufferGraphics).setClip(0, 0, 128, 128);
                    buffer.setColor(0);
                    buffer.fillRect(0, 0, 128, 128);
                    textRenderer.drawText(buffer, GloftNYLF.getText(246), 64, 25, 1, 0);
                    Actor hero = actorArray[0];
                    Enemy heroSprite;
                    Label heroLabel = (heroSprite = enemyArray[hero.info[5]]).label;
                    heroLabel.palette = hero.info[15];
                    heroSprite.facing = 0;
                    // Positions have eight fractional bits: 15104 and 20224 are x 59 and 79, and
                    // 24576 is y 96; facings 0 and 1 turn the two figures towards each other.
                    heroSprite.drawAt(buffer, 15104, 24576, 19);
                    Actor partner = actorArray[GameState.slotIndex(Actor.slotGuard)];
                    Enemy partnerSprite;
                    (partnerSprite = enemyArray[partner.info[5]]).label.palette = partner.info[15];
                    partnerSprite.facing = 1;
                    partnerSprite.drawAt(buffer, 20224, 24576, 19);
                    drawSoftkeyLabels();
                }
                if (animating) {
                    fillScreen(0);
                    screenGraphics.drawImage(GameState.bufferImage, 0, 0, 0);
                }
                // Frame 2 resets the world, players and caches while the picture stays up.
                if (subState == 2) {
                    GameState.resetWorld();
                    GameState.resetPlayers();
                    resetSession();
                    GameState.tileCache = null;
                    GameState.objectCache = null;
                    GameState.pathCache = null;
                    hintReady = false;
                } else if (subState > 40 || actionConfirmed) {
                    GameState.bufferImage = null;
                    subState = -2;
                    commandCode = -1;
                    if (igpAvailable) {
                        screenState = 19;
                    } else {
                        screenState = 14;
                        subState = -2;
                        GloftNYLF.playSound(0);
                    }
                }
                subState++;
                break;
            // Prompt before Igp; confirm enters screen 20 at command 69.
            case 19:
                screenGraphics.fillRect(0, 0, 128, 128);
                textRenderer.drawText(screenGraphics, GloftNYLF.getText(205), 64, 64, 3, 0);
                textRenderer.drawText(screenGraphics, GloftNYLF.getText(209), 64, 102, 17, frameCounter % 10L < 5L ? 0 : 1);
                if (actionConfirmed) {
                    optionMode = 1;
                    handleMenuInput(true, false);
                    subState = -1;
                    commandCode = 69;
                    screenState = 20;
                    GloftNYLF.stopSound();
                }
                break;
            // Igp screens: 69 starts it, 71 forwards keys and draws its stages, 70 returns to the
            // main menu.
            case 20:
                screenGraphics.setClip(0, 0, 128, 128);
                switch (commandCode) {
                    case 69:
                        {
                            // Either resumes a prepared Igp in a new thread or, on first use, sets
                            // its fields and starts it; progressMax is 4 plus the page count.
                            logoImage = null;
                            String loadingMessage = GloftNYLF.getText(175);
                            new StringBuffer().append("enterIGP(loadingMsg = ").append(loadingMessage).append(", appLanguage = ")
                                    .append(0).append(" (").append(Igp.languageNames[0]).append(")").toString();
                            if (Igp.initialized) {
                                Igp.running = true;
                                new Thread(new Igp()).start();
                                Igp.currentState = Igp.resumeState;
                            } else {
                                if (0 < Igp.languageNames.length) {
                                    Igp.loadingMessage = loadingMessage;
                                    Igp.selection = -1;
                                    Igp.stage = 0;
                                    Igp.progress = 0;
                                    Igp.offsetX = 0;
                                    Igp.offsetY = 0;
                                    Igp.pageItems = new int[10];
                                    Igp.running = true;
                                    Igp.font = Font.getFont(0, 0, 8);
                                    Igp.currentPage = 0;
                                    new Thread(new Igp()).start();
                                }
                                Igp.progressMax = 4 + Igp.pageCount;
                                Igp.progress = Igp.countProgress();
                            }
                            // make sure the record store used by the promo screen exists
                            RecordStore store = null;
                            // Opening without create fails when the store does not exist, so a
                            // second call creates it; the store is closed at once and every
                            // failure is ignored.
                            try {
                                store = RecordStore.openRecordStore("igp19", false);
                            } catch (Exception openFailed) {
                                try {
                                    store = RecordStore.openRecordStore("igp19", true);
                                } catch (Exception createFailed) {}
                            }
                            try {
                                if (store != null) {
                                    store.closeRecordStore();
                                }
                            } catch (Exception ignored) {}
                            commandCode = 71;
                            break screen;
                        }
                    case 70:
                        {
                            // Igp is finished: the images released on entry are loaded again from
                            // pack "/0", and the menu is rebuilt with sound 0 restarted.
                            logoImage = null;
                            frameSets[0] = null;
                            GloftNYLF.openPack("/0");
                            byte[] logoBytes;
                            logoImage = Image.createImage(logoBytes = GloftNYLF.readResource(1), 0, logoBytes.length);
                            if (titleImage == null) {
                                byte[] titleBytes;
                                titleImage = Image.createImage(titleBytes = GloftNYLF.readResource(3), 0, titleBytes.length);
                            }
                            GloftNYLF.releaseResources();
                            screenState = 6;
                            GloftNYLF.playSound(0);
                            drawPending = true;
                            subState = -1;
                            break screen;
                        }
                    case 71:
                        {
                            // Maps the first pressed key to an Igp code: 1 gives 21, 2 gives 32, 3
                            // gives 23, 4 gives 24, 14 or 5 give 25, 13 gives 26, and no key gives
                            // 0.
                            int igpKey = 0;
                            if (keyStates[1] < 0) {
                                igpKey = 21;
                            } else if (keyStates[2] < 0) {
                                igpKey = 32;
                            } else if (keyStates[3] < 0) {
                                igpKey = 23;
                            } else if (keyStates[4] < 0) {
                                igpKey = 24;
                            } else if (keyStates[14] < 0) {
                                igpKey = 25;
                            } else if (keyStates[5] < 0) {
                                igpKey = 25;
                            } else if (keyStates[13] < 0) {
                                igpKey = 26;
                            } else if (keyStates[1] < 0) {
                                igpKey = 21;
                            } else if (keyStates[3] < 0) {
                                igpKey = 23;
                            } else if (keyStates[5] < 0) {
                                igpKey = 25;
                            } else if (keyStates[4] < 0) {
                                igpKey = 24;
                            } else if (keyStates[2] < 0) {
                                igpKey = 32;
                            }
                            boolean finished = Igp.handleKey(igpKey);
                            if (finished) {
                                commandCode = 70;
                            }
                            Graphics target = screenGraphics;
                            // While Igp is not yet initialised and fullVersion is set, this frame
                            // draws its loading, prompt, error or confirmation stage.
                            if (!Igp.initialized && Igp.fullVersion) {
                                Graphics screen = target;
                                Igp.resetClip(target, 0, 0, Igp.width, Igp.height);
                                Igp.resetClip(screen, 0, 0, Igp.width, Igp.height);
                                switch (Igp.stage) {
                                    case 0:
                                        target.setColor(0);
                                        target.fillRect(0, 0, Igp.width, Igp.height);
                                        // The progress bar is centred vertically and 128 * 3 / 4 =
                                        // 96 pixels wide, with the loading message just above it
                                        // when not blank.
                                        Igp.drawProgressBar(target, Igp.centerY, Igp.width * 3 / 4, Igp.selection, Igp.progressMax);
                                        screen.setColor(0);
                                        screen.fillRect(0, 0, Igp.width, Igp.height);
                                        Igp.drawProgressBar(screen, Igp.centerY, Igp.width * 3 / 4, Igp.selection, Igp.progressMax);
                                        if (Igp.loadingMessage != null && !Igp.loadingMessage.trim().equals("")) {
                                            target.setColor(16777215);
                                            target.setFont(Igp.font);
                                            target.drawString(Igp.loadingMessage, Igp.centerX, Igp.centerY - 5, 33);
                                            screen.setColor(16777215);
                                            screen.setFont(Igp.font);
                                            screen.drawString(Igp.loadingMessage, Igp.centerX, Igp.centerY - 5, 33);
                                        }
                                        break;
                                    case 1:
                                        Igp.drawBackground(screen);
                                        // The prompt shows in the second half of each second.
                                        if (System.currentTimeMillis() % 1000L > 500L) {
                                            Igp.drawPrompt(target);
                                            Igp.drawPrompt(screen);
                                        }
                                        break;
                                    case 2:
                                        {
                                            // Error stage: a band two font heights high behind the
                                            // text, with textOffset held at 0 only while the text
                                            // is drawn.
                                            int height = Igp.font.getHeight();
                                            target.setColor(6324884);
                                            target.fillRect(0, Igp.centerY - height - 5, Igp.width, height << 1);
                                            screen.setColor(6324884);
                                            screen.fillRect(0, Igp.centerY - height - 5, Igp.width, height << 1);
                                            int savedOffset = Igp.textOffset;
                                            Igp.textOffset = 0;
                                            Igp.drawWrapped(Igp.errorText, target, Igp.centerX, Igp.centerY - height, 65);
                                            Igp.drawWrapped(Igp.errorText, screen, Igp.centerX, Igp.centerY - height, 65);
                                            Igp.textOffset = savedOffset;
                                            break;
                                        }
                                    case 3:
                                        {
                                            Igp.drawBackground(screen);
                                            // The box covers the middle fifth: top = 128 * 40 /
                                            // 100 = 51 and height 128 - 102 = 26, filled with
                                            // drawRGB using per-pixel alpha since its last
                                            // argument is true.
                                            int top = Igp.height * 40 / 100;
                                            int boxWidth = Igp.width;
                                            int boxHeight = Igp.height - (top << 1);
                                            // translucent box behind the confirmation text
                                            int[] pixels = new int[boxWidth * boxHeight];
                                            for (int k = 0; k < pixels.length; k++) {
                                                pixels[k] = -220209185;
                                            }
                                            target.drawRGB(pixels, 0, boxWidth, 0, top, boxWidth, boxHeight, true);
                                            target.setColor(39423);
                                            target.drawRect(0, top, boxWidth - 1, Igp.height - (top << 1) - 1);
                                            target.drawRect(1, top + 1, boxWidth - 3, Igp.height - (top << 1) - 3);
                                            Igp.drawWrapped(Igp.confirmText, target, Igp.centerX, Igp.centerY, 3);
                                            Igp.drawSoftkeys(target);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            break screen;
                        }
                    default:
                        break screen;
                }
            // Draws the logo once and returns to the main menu.
            case 21:
                {
                    drawLogo(screenGraphics);
                    screenState = 6;
                    break;
                }
            default:
                break;
        }
        // Marks the screen while keysLocked is on.
        if (keysLocked) {
            g.setColor(16711680);
            g.drawString("Enable", 20, 20, 0);
        }
        // Key states are updated after every screen has read them for this frame.
        updateKeys();
        // animating lives for one frame: it is cleared here and raised again only by a drawPending
        // set during this frame.
        animating = false;
        if (drawPending) {
            animating = true;
            highlightRow = -1;
            drawPending = false;
        }
        // These two flags last one frame and start cleared on every frame.
        inputConsumed = false;
        hintSuppressed = false;
        // hintReady turns on in play once cooldowns[17] reads 0 and is lost on any frame whose
        // step is not 0.
        if (screenState == 8 && Actor.cooldowns[17] == 0L) {
            hintReady = true;
        }
        if (commandCode != 0) {
            hintReady = false;
        }
        // Marker above the player while a choice is pending in step 0: the frame goes at ((x +
        // 1200) >> 8, (y - 8000) >> 8), so x 16384 gives pixel 68, and the animated sprite 2400
        // units, about 9 pixels, to the right and 11700 higher.
        if (screenState == 8 && commandCode == 0 && Actor.lastChoice != -1 && hintReady && !Actor.dialogOpen && !cutsceneActive) {
            screenGraphics.setClip(0, 10, 128, 128);
            Enemy marker;
            (marker = WALL_LABELS[11]).label.drawFrame(screenGraphics, 3, 0, enemyArray[0].x + 1200 >> 8, -8000 + enemyArray[0].y >> 8, 0, 0, 0);
            marker.x = enemyArray[0].x + 2400;
            marker.y = -11700 + enemyArray[0].y;
            marker.draw(screenGraphics);
            marker.update();
        }
    }
}

/*
 * Holds the game canvas state in static fields and provides an LZMA decoder, a Label loader, black
 * wipe effects and a boxed menu painter. decompressLzma drives readInputByte, decodeBit,
 * decodeBitTree, decodeLength and decodeReverseBits. These share the static input cursor, range
 * (lastTime), code (codeValue) and probability array (pressedKeys), which are only meaningful
 * during one call, so decoding calls must not overlap. Menus start with initMenu, which sets
 * highlightRow to -1 so the next paintMenu lays out and draws the whole box; later paintMenu calls
 * repaint only the rows whose highlight moved. The wipe helpers draw through screenGraphics, which
 * must be assigned before they run.
 */

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field is static, so all instances share one menu, decoder and game state.
 */
public final class MainCanvas extends Canvas implements Runnable
{
    /**
     * Gates movement, the action button and the pause and map shortcuts during play step 0; it
     * turns true only when fade step 86 or 87 reports that its fade has finished.
     */
    static boolean gameStarted = false;
    /**
     * paintMenu changes its layout for the values 6, 8, 9, 13 and 16.
     *
     * Top-level screen chosen by paint's main switch; values 0 to 21 are handled. A new value
     * normally takes effect on the next frame, because each case reads it only once at the top of
     * the dispatch.
     *
     * Chooses the screen the menu code lays out for; states 6, 9, 13 and 16 change how rows are
     * drawn and wrapped below.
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
    static boolean drawPending;
    private static boolean animating2;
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
    static Enemy[] actorSprites;
    /**
     * Labels loaded during game loading; entries 0 and 1 are picked by the hero's state[0] in
     * character creation, and entry 2 is loaded from pack entry 11.
     */
    static Label[] frameSets;
    /**
     * Indexed by the hero's state[0] and then by part number; character creation divides a part's
     * frameTotal by the matching count in partCounts.
     */
    static Label[][] partSheets;
    /**
     * One byte list per set whose non-negative entries are part numbers 0 to 3; partCounts keeps
     * how many times each part appears in it.
     */
    static byte[][] partLists;
    static byte[][] partCounts;
    /**
     * All game actors; entry 0 is the player. GameState.selectedSlot and the results of
     * GameState.slotIndex index into this array.
     */
    static Actor[] actorArray;
    static Enemy[] spriteArray;
    static Label[] uiSheets;
    /**
     * Shared sprites at fixed indices, built once from uiSheets[1] and [4]; this file uses 7
     * and 8 for map and creation frames, 9 for map markers and the scroll bar, 11 for the marker
     * above the player, 12 on the level screen and 18 after an action ends.
     */
    static Enemy[] uiSprites;
    /**
     * Effect byte read from the action table and added to the target's stat 9 when an action is
     * applied in step 14.
     */
    private static byte actionValue;
    /**
     * paintMenu gives the menu a minimum width of 64 for some codes, and code 3 makes the
     * highlight fills one pixel taller and wider.
     *
     * Current play step on screen 8 and sub-mode on screens 10 and 20; -1 means no step, and the
     * drawing and hand-over block at the end of play skips entirely while it is -1.
     *
     * When 3, the last row and the back key both go back instead of confirming; see
     * handleMenuInput.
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
     * When this is 0, paintMenu copies the selected row into menuSelection; when it is 1, into
     * pendingHint.
     *
     * Number of entries filled in actionQueue; the action-end step 15 reads the two most recent
     * ones and then sets it back to 0.
     *
     * Index into actionQueue of the choice now being made, rising as menus nest.
     */
    static int actionPointer;
    /**
     * Up to three item indices queued by step 34 outside its use branch; a fourth item is ignored.
     *
     * The three nested menu choices, -1 until chosen; drawInventoryRow reads the first to decide
     * which rows get an arrow.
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
    static int currentLocation = 0;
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
    private static Image iconImage;
    /**
     * Text ids shown in the current menu, one per row, written by each menu's setup before
     * paintMenu draws them.
     */
    static int[] menuIds = new int[16];
    private static int[] menuFlags = new int[16];
    private static String[] menuLabels = new String[16];
    static String messageText;
    private static String helpText;
    /**
     * Menu descriptor: [0] is the selected row, [1] is the row count including any back row, [2]
     * is the title text id, and initMenu sets [4] and [5] to -1.
     *
     * Menu cursor state shared with initMenu, wrapMenuIndex and paintMenu: entry 0 is read as the
     * chosen row and entry 1 compared with row counts 5 to 7, while entries 2, 3 and 5 are filled
     * per menu with text ids, 0 or -1.
     *
     * Element 0 is the highlighted row and element 1 the row count; no other elements are read
     * here.
     */
    private static int[] menuIndices = new int[6];
    static int[] goldAmount = null;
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
    static int[] frameTimes;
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
    static byte[] soundIds;
    private static Image backImage;
    /**
     * True while the main menu shows the four-row panel instead of the entry list.
     */
    private static boolean active;
    /**
     * Highlighted row of the four-row panel; each row is 12 pixels high.
     *
     * Menu cursor, kept in the range 0 to 3 by the wrap-around in keyPressed.
     */
    private static int cursorPos;
    private static int cursorX;
    private static int cursorY;
    private static boolean hintVisible;
    private static boolean autoScroll;
    private static int highlightRow;
    private static int menuX;
    private static int menuTop;
    private static int menuWidth;
    private static int menuHeight;
    private static int rowHeight;
    private static int columnWidth;
    private static int menuSelection;
    private static int pendingHint;
    private static boolean forceExit;
    private static boolean leftPressed;
    private static boolean debugOutput;
    static byte fontSize;
    /**
     * Byte 0 carries optionMode; the whole buffer is the single record of store 1.
     */
    private static byte[] settingsBuffer;
    /**
     * Image of the saved-game record, 2375 bytes, laid out by the fixed offsets used in
     * syncSaveRecord.
     */
    static byte[] levelData;
    /**
     * Answer of the current yes/no dialog, read after drawMenu; this code sets 0 or 1 as the
     * starting answer before a dialog and -1 when leaving one.
     */
    private static int highlight;
    private static int lastHighlight;
    private static boolean hasDetails;
    /**
     * While false, play frames stop right after the guide pointers are drawn, so the message box,
     * status bar, tick count and nextAction hand-over that follow in screen 8 do not run.
     */
    private static boolean gameActive;
    private static int pressCount;
    /**
     * Asks character creation to draw frame 20 once more; set on every main-menu frame and when
     * the hero's state[0] flips, cleared once used.
     */
    private static boolean fireHeld;
    /**
     * Read as x,y pairs per entry index i, at i<<1 and (i<<1)+1, when placing the blinking marker
     * on the title screen.
     */
    private static int[] colorSequence;
    static boolean backRequested;
    /**
     * Row the level menu opens on; play copies currentLocation into it before it shows screen 9.
     */
    static int currentLevel;
    private static int levelScore;
    private static boolean hasHighScore;
    private static int debugStep;
    /**
     * Seven shorts: entries 0 to 2 are a slot, a hint and a hitbox index for the guide pointers
     * (-1 means none), 3 and 4 a goal position in camera units, and 5 and 6 an offset for the
     * hitbox pointer.
     *
     * setGuide writes slots 0 to 6: actor index, enemy slot, object slot, x, y and two zeroed
     * counters. Slots 0 to 2 hold -1 when unused, so the array needs at least seven entries.
     */
    private static short[] guideMarkers;
    private static boolean hintSuppressed;
    public static int guideTarget;
    public static boolean keyHeld;
    /**
     * Set when the map is confirmed from returnState 13; the next step-0 or step-5 frame that
     * still finds storyFlags[1] at -1 saves once and clears it.
     */
    private static boolean savePending;
    /**
     * maxStats, minStats and statSteps hold, per creation option 0 to 5, the limits and step for
     * hero.state[option + 2]; values wrap from one limit to the other.
     *
     * maxStats, minStats and statSteps give the max, min and step of each of the six stats that
     * randomizeStats rolls. Every statSteps entry must be nonzero.
     */
    private static int[] maxStats;
    private static int[] minStats;
    private static int[] statSteps;
    /**
     * drawLoadingBar and drawFadeBar draw through this without a null check, so it must be set
     * before either is called.
     */
    static Graphics screenGraphics = null;
    private long frameStart;
    /**
     * Per-key input read by every screen and updated by updateKeyStates at the end of paint; this code
     * moves on positive entries and treats negative entries as one-off triggers, with entries 1 to
     * 4 driving direction and page changes.
     *
     * A negative entry fires its action: 1 moves up, 2 moves down, 13 is back and 14 is confirm.
     *
     * Allocated with 15 entries in the constructor, so indices 0 to 14 are valid.
     *
     * One counter per slot from mapKeyToIndex, 15 slots in all. Positive means pressed and counts
     * updates, negative means released, and 0 means idle. The cap of 126 keeps the count inside a
     * byte.
     */
    private static byte[] keyStates;
    private static boolean paused;
    private static long now;
    /**
     * paint returns immediately while this is false, so nothing is timed or drawn.
     */
    private boolean isDirty = false;
    /**
     * paintMenu's blink uses this counter modulo 10, so a blinking row shows for 5 frames out of
     * every 10.
     *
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
    /**
     * Time of the last accepted press, used for a 500 ms debounce. Starting at -1 lets the first
     * press always pass.
     */
    private long idleTimestamp = -1L;
    /**
     * When set to 1, drawSoftkeyLabels draws nothing, so an overlay drawn in keyPressed is not
     * painted over.
     */
    private static int drawSkip;
    /**
     * Confirm input for the current frame; dialogs and menus act on it, usually together with a
     * negative keyStates[14].
     */
    static boolean actionConfirmed;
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
    static int panelTop;
    static int panelBottom;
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
    private static byte[] inputBuffer;
    private static int inputLength;
    private static int inputPos;
    /**
     * Range decoder code value, primed from the first five input bytes in decompressLzma.
     */
    private static long codeValue;
    /**
     * Range decoder range. It starts at 0xFFFFFFFF and is renormalised back above 2^24 after each
     * bit.
     */
    private static long lastTime;
    /**
     * The decoded bytes; this stays referenced after decompressLzma returns the same array.
     */
    private static byte[] outputBuffer;
    /**
     * Adaptive bit probabilities on an 11-bit scale (0..2048), allocated per decompressLzma call
     * and dropped at its end.
     */
    private static short[] pressedKeys;
    private static long timeStamp;
    private static short[] shortTable;
    private static int gameTimer;


    // Next compressed byte for the range decoder, 0xFF once the input is exhausted.
    private static int readInputByte() {
        // After the last real byte, 255 is fed in. This lets final renormalisations finish without
        // a bounds error.
        if (inputPos == inputLength) {
            return 255;
        }
        return inputBuffer[inputPos++] & 0xff;
    }


    // Decodes one bit with the adaptive probability at probIndex.
    private static int decodeBit(int probIndex) {
        // Splits the range by the probability. With range 0xFFFFFFFF and probability 1024, bound
        // is 2097151*1024, about half the range.
        long bound = (lastTime >> 11) * (long) pressedKeys[probIndex];
        // A code below the bound decodes a 0, and the range shrinks to the bound.
        if (codeValue < bound) {
            lastTime = bound;
            int complement = (int) (2048L - (long) pressedKeys[probIndex]);
            short[] probs = pressedKeys;
            // Moves the probability 1/32 of the way toward 2048, so 1024 becomes 1056 after a 0.
            probs[probIndex] = (short) ((int) ((long) probs[probIndex] + ((long) complement >> 5)));
            // Shifts in another input byte whenever the range falls below 2^24, keeping 24 or more
            // bits of precision.
            if (lastTime < 16777216) {
                codeValue = codeValue << 8 | (long) readInputByte();
                lastTime <<= 8;
            }
            return 0;
        } else {
            lastTime -= bound;
            codeValue -= bound;
            short[] probs = pressedKeys;
            // After a 1, the probability drops by 1/32 of itself, so 1024 becomes 992.
            probs[probIndex] = (short) ((int) ((long) probs[probIndex] - ((long) pressedKeys[probIndex] >> 5)));
            if (lastTime < 16777216) {
                codeValue = codeValue << 8 | (long) readInputByte();
                lastTime <<= 8;
            }
            return 1;
        }
    }


    /**
     * Decodes bits most-significant first down a binary tree whose node index doubles each step.
     * For bits=3 with decoded bits 1,0,1, i goes 1, 3, 6, 13, and 13-8 returns 5.
     */
    private static int decodeBitTree(int base, int bits) {
        int i = 1;
        for (int j = bits; j > 0; --j) {
            i = (i << 1) + decodeBit(base + i);
        }
        return i - (1 << bits);
    }


    /**
     * Decodes a match length offset from 0 to 271. One choice bit picks the low band (0-7, three
     * bits per posState), a second choice bit picks the middle band (8-15), and otherwise eight
     * bits give 16-271. Each posState owns 8 tree entries.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }


    /**
     * Decodes numBits least-significant bit first. m walks the probability tree and symbol
     * collects bits by position, so bits 1 then 0 give symbol 1.
     */
    private static int decodeReverseBits(int base, int numBits) {
        int i, m, symbol;
        for (i = 0, m = 1, symbol = 0; i < numBits; i++) {
            int bit = decodeBit(base + m);
            m = (m << 1) + bit;
            symbol |= (bit << i);
        }
        return symbol;
    }


    // Unpacks LZMA data that starts with a 13-byte header.
    public static byte[] decompressLzma(byte[] compressed) {
        byte[] header = new byte[13];
        // The first 13 bytes are the header. A shorter array makes this length negative and the
        // allocation throws.
        byte[] input = new byte[compressed.length - 13];
        System.arraycopy(compressed, 0, header, 0, 13);
        System.arraycopy(compressed, 13, input, 0, input.length);
        int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xff;
        }
        // Only the low four bytes of the stored size are read.
        int uncompressedSize = 0;
        for (int i = 0; i < 4; i++) {
            uncompressedSize += (header[i + 5] & 0xff) << (i << 3);
        }
        // Header byte 0 packs pb, lp and lc as (pb*5+lp)*9+lc. For 93, two subtractions of 45 give
        // pb=2, and the remainder 3 is below 9, so lp=0 and lc=3.
        int numLiteralPosStateBits = 0;
        int lc = props[0];
        int pb = 0;
        while (lc >= 45) {
            ++pb;
            lc -= 45;
        }
        while (lc >= 9) {
            ++numLiteralPosStateBits;
            lc -= 9;
        }
        int numLiteralContextBits = lc;
        // 1846 fixed probabilities plus 768 per literal context. With lc=3 and lp=0 this is
        // 1846+6144=7990.
        int probsSize = 1846 + (768 << (numLiteralContextBits + numLiteralPosStateBits));
        outputBuffer = new byte[uncompressedSize];
        pressedKeys = new short[probsSize];
        int _uncompressedSize = uncompressedSize;
        byte[] _input = input;
        int _numPosStateBits = pb;
        int _numLiteralPosStateBits = numLiteralPosStateBits;
        int _numLiteralContextBits = numLiteralContextBits;
        int outSize = probsSize << 1;
        int inSize = _input.length;
        probsSize = 1846 + (768 << (_numLiteralContextBits + _numLiteralPosStateBits));
        short[] probs = pressedKeys;
        int state = 0;
        int prevWasMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int nowPos = 0;
        int posStateMask = (1 << _numPosStateBits) - 1;
        int literalPosMask = (1 << _numLiteralPosStateBits) - 1;
        // This holds whenever the array sizes fit, because outSize was set to twice the same
        // probsSize.
        if (outSize >= probsSize << 1) {
            for (int i = 0; i < probsSize; ++i) {
                // Every probability starts at 1024, an even chance for 0 and 1.
                probs[i] = (short) ((1 << 11) / 2);
            }
            inputBuffer = _input;
            inputLength = inSize;
            inputPos = 0;
            codeValue = 0L;
            lastTime = 4294967295L;
            // Primes the code with five bytes, giving the decoder its initial 32-bit window.
            for (int i = 0; i < 5; ++i) {
                codeValue = codeValue << 8 | (long) readInputByte();
            }
            while (nowPos < _uncompressedSize) {
                // posState is the low pb bits of the output position. It selects among probability
                // sets together with the 12-value state.
                int posState = nowPos & posStateMask;
                // The is-match bits sit at state*16+posState. A 0 means the next output is a
                // literal byte.
                if (decodeBit((state << 4) + posState) == 0) {
                    // literal byte
                    int probBase = 1846 + 768
                            * (((nowPos & literalPosMask) << _numLiteralContextBits)
                            + ((prevByte & 0xFF) >> (8 - _numLiteralContextBits)));
                    // After a literal the state moves back toward 0, so later is-match decisions
                    // know a literal came last.
                    if (state < 4)
                        state = 0;
                    else if (state < 10)
                        state -= 3;
                    else
                        state -= 6;
                    // Right after a match, the byte at distance rep0 predicts this literal. While
                    // decoded bits agree with it, the predicted bit selects one of two extra
                    // 256-entry probability sets.
                    if (prevWasMatch != 0) {
                        byte matchByte = outputBuffer[nowPos - rep0];
                        int probIndex = probBase;
                        int symbol = 1;
                        do {
                            int matchBit = (matchByte >> 7) & 1;
                            matchByte <<= 1;
                            // (1+matchBit)<<8 is offset 256 or 512 into the literal's 768-entry
                            // block.
                            int bit = decodeBit(probIndex + ((1 + matchBit) << 8) + symbol);
                            symbol = (symbol << 1) | bit;
                            // After the first disagreement, the prediction is dropped and the
                            // remaining bits use the plain literal tree.
                            if (matchBit != bit) {
                                while (symbol < 256)
                                    symbol = (symbol << 1) | decodeBit(probIndex + symbol);
                                break;
                            }
                        } while (symbol < 256);
                        prevByte = symbol & 0xFF;
                        prevWasMatch = 0;
                    } else {
                        int probIndex = probBase;
                        int symbol = 1;
                        // Builds the byte from a leading 1 bit; once the symbol reaches 256 or
                        // more, all eight bits are in place.
                        while ((symbol = (symbol << 1) | decodeBit(probIndex + symbol)) < 256)
                            ;
                        prevByte = symbol & 0xFF;
                    }
                    outputBuffer[nowPos++] = (byte) prevByte;
                    continue;
                }
                // Set after every match or repeat, so the next literal is decoded as a matched
                // literal.
                prevWasMatch = 1;
                int len;
                // Bit at 192+state: 1 reuses one of the four recent distances, 0 reads a new
                // distance.
                if (decodeBit(192 + state) == 1) {
                    if (decodeBit(204 + state) == 0) {
                        // With rep0 chosen, a 0 here copies a single byte from distance rep0 with
                        // no length field.
                        if (decodeBit(240 + (state << 4) + posState) == 0) {
                            // single byte repeated from rep0
                            if (state < 7)
                                state = 9;
                            else
                                state = 11;
                            // The stream must only reference bytes already written; a distance
                            // beyond nowPos makes this index negative and throws.
                            prevByte = outputBuffer[nowPos - rep0] & 0xFF;
                            outputBuffer[nowPos++] = (byte) prevByte;
                            continue;
                        }
                    } else {
                        int distance;
                        // Picking rep1, rep2 or rep3 moves it to the front, and the distances
                        // ahead of it shift back one slot.
                        if (decodeBit(216 + state) == 0) {
                            distance = rep1;
                        } else {
                            if (decodeBit(228 + state) == 0)
                                distance = rep2;
                            else {
                                distance = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = distance;
                    }
                    // Repeat matches use their own length coder at 1332, separate from the
                    // new-match coder at 818.
                    len = decodeLength(1332, posState);
                    // States 8 and 11 record that a repeat match came last.
                    if (state < 7)
                        state = 8;
                    else
                        state = 11;
                } else {
                    // A new distance pushes the older distances back one slot, and rep3 is
                    // discarded.
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    if (state < 7)
                        state = 7;
                    else
                        state = 10;
                    len = decodeLength(818, posState);
                    // The distance slot tree is chosen by the length offset capped at 3, so short
                    // matches get their own slot statistics.
                    int posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
                    if (posSlot >= 4) {
                        // Slots 4 and up encode a power-of-two range plus extra bits. For slot 9,
                        // numDirectBits is 3 and distanceBase is 3<<3=24, so the distance falls in
                        // 24..31 and its bits are modelled at 688+24-9-1.
                        int numDirectBits = (posSlot >> 1) - 1;
                        int distanceBase = (2 | posSlot & 1) << numDirectBits;
                        if (posSlot < 14) {
                            rep0 = distanceBase + decodeReverseBits(688 + distanceBase - posSlot - 1, numDirectBits);
                        } else {
                            // direct bits, then four aligned bits
                            numDirectBits -= 4;
                            // Large slots read their upper extra bits with fixed even odds by
                            // halving the range, working on local copies written back afterwards.
                            // For slot 20 that is 5 such bits, then 4 modelled bits at 802:
                            // distance = 1024 + directBits*16 + align.
                            long range = lastTime;
                            long value = codeValue;
                            int directBits = 0;
                            while (numDirectBits > 0) {
                                --numDirectBits;
                                range >>= 1;
                                directBits <<= 1;
                                if (value >= range) {
                                    value -= range;
                                    directBits |= 1;
                                }
                                if (range < 16777216) {
                                    range <<= 8;
                                    value = value << 8 | (long) readInputByte();
                                }
                            }
                            lastTime = range;
                            codeValue = value;
                            rep0 = distanceBase + (directBits << 4) + decodeReverseBits(802, 4);
                        }
                    } else {
                        // Slots 0 to 3 are the distance itself.
                        rep0 = posSlot;
                    }
                    // Distances are stored one-based, so rep0=1 reads the byte just written.
                    rep0++;
                }
                // Lengths start at 2, so the decoded offset 0..271 becomes a copy of 2..273 bytes.
                len += 2;
                // Copying one byte at a time lets a match overlap its own output. Distance 1 with
                // length 4 repeats the last byte four times. The loop also stops at the declared
                // size even when the length runs further.
                do {
                    prevByte = outputBuffer[nowPos - rep0] & 0xFF;
                    outputBuffer[nowPos++] = (byte) prevByte;
                } while (--len > 0 && nowPos < _uncompressedSize);
            }
        }
        // Drops the probability and input arrays so they can be collected; the static decoder
        // fields must be reset by the next call before reuse.
        pressedKeys = null;
        inputBuffer = null;
        return outputBuffer;
    }


    /**
     * Builds the Label at labels[index] from resourceId, replacing any Label already there. Frames
     * are built only when buildFrames is set, and the data is released only after building. A
     * positive palette count is also stored on the Label after loading as its number of image
     * slots.
     */
    static void loadLabel(int resourceId, Label[] labels, int index, boolean buildFrames, boolean release, int palette, boolean loadFlag) {
        byte[] data = GloftNYLF.readResource(resourceId);
        labels[index] = new Label();
        labels[index].load(data, 0, palette, loadFlag);
        if (buildFrames)
            labels[index].loadImage(0, 0, -1, -1, 0, 1);
        if ((buildFrames) && (release))
            labels[index].releaseData();
        if (palette > 0)
            labels[index].frameCount = palette;
    }


    /**
     * Fills the 128x128 screen with a black bar that grows with frame, capped at 500, and returns
     * true once frame reaches 500.
     */
    private static boolean drawLoadingBar(int frame, int mode) {
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(0);
        if (frame > 500)
            frame = 500;
        // progress is an 8-bit fraction (0..256) of 500. At frame 250 it is 128, so the bar is
        // 128*128/256 = 64 pixels wide.
        int progress = (frame << 8) / 500;
        screenGraphics.fillRect(0, 0, progress << 7 >> 8, 128);
        if (mode == 0) {
            screenGraphics.fillRect(0, 0, progress << 7 >> 8, 128);
        } else if (mode == 1) {
            // Mode 1 also fills the strip from the bar edge to the right side of the screen.
            int temp = 128 - (progress << 7 >> 8);
            screenGraphics.fillRect(128 - temp, 0, temp, 128);
        }
        if (frame >= 500)
            return true;
        return false;
    }


    /**
     * Covers the screen in black before 1000, uncovers it from the right between 1000 and 2000,
     * and returns true at 2000 or later. At exactly 1000 nothing is filled.
     */
    private static boolean drawFadeBar(int time) {
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(0);
        if (time < 1000) {
            screenGraphics.fillRect(0, 0, 128, 128);
        } else if (time > 1000) {
            // The black width shrinks linearly from 128 to 0. At time 1500, (500<<8)/1000 is 128,
            // giving 64 pixels.
            int temp = 128 - ((time - 1000 << 8) / 1000 << 7 >> 8);
            screenGraphics.fillRect(0, 0, temp, 128);
        }
        if (time >= 2000)
            return true;
        return false;
    }


    /**
     * Resets the shared menu arrays for count rows, plus one for a back row when withBack is set.
     * The total must not exceed 16, the size of menuIds, menuFlags and menuLabels.
     */
    static void initMenu(int count, int selected, boolean withBack) {
        if (withBack)
            ++count;
        menuIndices[1] = count;
        menuIndices[0] = selected;
        for (int i = 0; i < count; ++i) {
            menuIds[i] = 133;
            menuFlags[i] = -1;
            menuLabels[i] = null;
        }
        // The back row always takes the last slot, with text id 193; the other rows default to id
        // 133 until the caller fills them.
        if (withBack)
            menuIds[((count) - 1)] = 193;
        menuIndices[4] = -1;
        menuIndices[5] = -1;
        // -1 makes the next paintMenu measure and draw the whole menu instead of only the changed
        // rows.
        highlightRow = -1;
    }


    /**
     * Draws the menu described by menuIndices. If nothing is drawn yet (highlightRow -1), it
     * measures, positions and draws the box, title and rows; otherwise it repaints only the row
     * that lost the highlight and the newly selected row. highlightRow then records what is on
     * screen.
     */
    static void paintMenu(Graphics graphics, boolean rowOption, boolean showTitle) {
        if (screenState == 6)
            showTitle = false;
        // Records which row was chosen at each step of a two-step action.
        if (actionPointer == 0)
            menuSelection = menuIndices[0];
        if (actionPointer == 1)
            pendingHint = menuIndices[0];
        // An unchanged selection draws nothing, except that screen 8 may blink a row it wants
        // noticed.
        if (highlightRow == menuIndices[0]) {
            if ((GameState.selectedSlot != ((-1))) && (screenState == 8)) {
                int blinkRow = -1;
                // The blink row is 2 when menuIds[2] is 41, else 3 when menuIds[3] is 31, and only
                // applies under this pending-action and actor-slot condition.
                if ((GameState.storyFlags != null) && (GameState.storyFlags[0] == 45) && (actorArray[GameState.selectedSlot].state[13] == Actor.slotMage) && ((actionPointer == 0) || (actionPointer == 1))) {
                    int fallbackRow = (menuIds[3] == 31) ? 3 : -1;
                    blinkRow = (menuIds[2] == 41) ? 2 : fallbackRow;
                }
                if ((blinkRow != ((-1))) && (menuIndices[0] != blinkRow) && (menuIndices[1] != 3)) {
                    // Alternates every 5 frames between drawing the blink row and painting over it
                    // with the background fill.
                    if (frameCounter % 10L < 5L) {
                        drawInventoryRow(blinkRow, rowOption);
                        return;
                    }
                    graphics.setColor(4231117);
                    graphics.fillRect(menuX + 1, menuTop + rowHeight + blinkRow * columnWidth + 1, menuWidth, columnWidth - 1);
                }
            }
            return;
        }
        // The clip keeps the top 10 pixels out of all menu drawing.
        graphics.setClip(0, 10, 128, 128);
        int offsetY = 0;
        if (screenState == 8) {
            offsetY = -26;
        } else if ((screenState != 13) && (screenState != 8)) {
            // Outside screens 8 and 13, menus move up 7 pixels per row beyond 4. With 6 rows the
            // offset is -19.
            offsetY = (-7) * ((menuIndices[1]) - 4) - 5;
        }
        if (highlightRow == -1) {
            menuWidth = 0;
            // These screens and commands give the menu a minimum text width of 64.
            if ((screenState == 6) || (screenState == 16) || (commandCode == 32) || (commandCode == 74) || (commandCode == 35) || (commandCode == 91))
                menuWidth = 64;
            hintVisible = (optionMode != 1);
            for (int i = 0; i < menuIndices[1]; ++i) {
                if (menuIds[i] >= 0) {
                    textRenderer.measureText(GloftNYLF.getText(menuIds[i]));
                    if (Label.textWidth > menuWidth) {
                        // Screens 6 and 16 reserve 12 extra pixels per row for a hint when
                        // optionMode is not 1.
                        if (((screenState == 6) || (screenState == 16)) && hintVisible) {
                            menuWidth = (Label.textWidth) + 12;
                        } else {
                            menuWidth = Label.textWidth;
                        }
                    }
                }
            }
            rowHeight = 0;
            // The title band is 12 pixels high (32 on screen 13) and widens the menu to fit the
            // title text and iconImage.
            if (showTitle) {
                textRenderer.measureText(GloftNYLF.getText(menuIndices[2]));
                if (Label.textWidth > menuWidth)
                    menuWidth = Label.textWidth;
                if ((iconImage != null) && (iconImage.getWidth() > menuWidth))
                    menuWidth = iconImage.getWidth();
                rowHeight = 12;
                if (screenState == 13)
                    rowHeight += 20;
            }
            // With 4 rows, row pitch 11 and no title, the height is 45 and menuTop starts at
            // (128-45)/2 = 41. The offset of -5 then adds 22, so the box sits at y=63.
            menuHeight = (menuIndices[1]) * columnWidth + rowHeight + 1;
            // 28 pixels of padding are added, and the width is capped at 126 so the box fits the
            // 128-pixel screen.
            menuWidth += 28;
            if (menuWidth > 126)
                menuWidth = 126;
            menuX = (128 - menuWidth) / 2;
            menuTop = (128 - menuHeight) / 2;
            if (screenState == 9)
                menuTop -= 30;
            if (screenState == 13)
                menuTop -= 30;
            // Five- and seven-row menus get extra vertical nudges on top of the common 27+offsetY
            // shift.
            if (menuIndices[1] == 5)
                menuTop += (27 + offsetY) - 5;
            else if (menuIndices[1] == 7)
                menuTop += (27 + offsetY) + 8;
            else
                menuTop += (27 + offsetY);
            if (screenState != 16) {
                // Screen 6 trims the box height and moves it down depending on row count.
                if (screenState == 6) {
                    menuHeight -= 11;
                    if (menuIndices[1] == 6) {
                        menuHeight -= 11;
                        menuTop += 21;
                    }
                    if (menuIndices[1] == 7) {
                        menuTop += 25;
                        menuHeight -= 11;
                    }
                    if (menuIndices[1] == 5) {
                        menuHeight -= 11;
                        menuTop += 15;
                    }
                }
                // Screen 16 skips the box and row drawing, so only the selected row gets drawn
                // further down.
                Actor.drawBox(graphics, menuX, menuTop, menuWidth, menuHeight, 4231117, 16777215);
                // Inner width used by all row fills, which start at menuX+1 inside the border.
                menuWidth -= 2;
                if (showTitle) {
                    graphics.setColor(1585787);
                    graphics.fillRect(menuX + 1, menuTop + 1, menuWidth, rowHeight);
                    // Anchor 17 is HCENTER|TOP, so the title is centered on the inner width, 3
                    // pixels below the band top.
                    textRenderer.drawText(graphics, GloftNYLF.getText(menuIndices[2]), menuX + menuWidth / 2, menuTop + 1 + 3, 17, 0);
                }
                // The selected row is left out here because it is drawn after its highlight fill.
                for (int i = 0; i < menuIndices[1]; ++i) {
                    if (i != menuIndices[0])
                        drawInventoryRow(i, rowOption);
                }
            }
        } else {
            // repaint only the row that lost the highlight
            graphics.setColor(4231117);
            // Clears the old highlight with the same fill geometry used to draw it.
            if (commandCode == 3) {
                graphics.fillRect(menuX + 1, menuTop + rowHeight + highlightRow * columnWidth, menuWidth + 1, columnWidth + 1);
            } else {
                graphics.fillRect(menuX + 1, menuTop + rowHeight + highlightRow * columnWidth + 1, menuWidth, columnWidth - 1);
            }
            drawInventoryRow(highlightRow, rowOption);
        }
        // Row i starts at menuTop+rowHeight+i*columnWidth. Row 2 with a 12-pixel title band sits
        // 34 pixels below menuTop.
        if (screenState != 16) {
            graphics.setColor(5289184);
            if (commandCode == 3) {
                graphics.fillRect(menuX + 1, menuTop + rowHeight + (menuIndices[0]) * columnWidth, menuWidth + 1, columnWidth + 1);
            } else {
                graphics.fillRect(menuX + 1, menuTop + rowHeight + (menuIndices[0]) * columnWidth + 1, menuWidth, columnWidth - 1);
            }
        }
        // Screen 13 draws frame 30 of buttons[4] beside the selected row.
        if ((screenState == 13) && (uiSheets[4] != null))
            uiSheets[4].drawFrame(graphics, 30, 0, menuX + 3, menuTop + rowHeight + (menuIndices[0]) * columnWidth + 4, 0, 0, 0);
        drawInventoryRow(menuIndices[0], rowOption);
        // Remembering the drawn highlight is what lets the next call repaint only the changed
        // rows.
        highlightRow = menuIndices[0];
    }


    static {
        // Unused tables.
        int[] palette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
        blinkCounter = 0;
        rowTarget = new int[2];
        mapDirty = false;
        cheatKeyIndex = 0;
        soundIds = new byte[] {3, 11, 1};
        active = false;
        cursorPos = 0;
        // Row pitch in pixels used by paintMenu for every row position and fill.
        columnWidth = 11;
        // -1 marks that no choice has been recorded yet by paintMenu.
        menuSelection = -1;
        pendingHint = -1;
        forceExit = false;
        leftPressed = true;
        debugOutput = true;
        fontSize = 1;
        settingsBuffer = new byte[1];
        levelData = null;
        lastHighlight = -1;
        hasDetails = false;
        gameActive = true;
        fireHeld = true;
        colorSequence = new int[] {115, 43, 115, 53, 115, 63, 115, 73};
        currentLevel = 1;
        levelScore = 0;
        hasHighScore = true;
        debugStep = 0;
        guideMarkers = new short[] {-1, -1, -1, -1, -1, 0, 0};
        hintSuppressed = false;
        guideTarget = -2;
        keyHeld = false;
        savePending = false;
        maxStats = new int[] {2, 16, 2, 15, 2, 15};
        minStats = new int[] {0, 0, 0, 0, 0, 0};
        statSteps = new int[] {1, 1, 1, 1, 1, 1};
        byte[] letters2 = {3, -1, -1, 3, -1, -1, 3, -1, 0, 3, -1, -1, 3, 3, -3, -1, -1, 3, 3, -3, -1, 3, -1, 0, 3, 3, -1, -1,
                -2, 3, -1, 3, -1, 0, 3, 3, -1, -1, -1, 2, -1, -1, 3, 1, 0, -1, -1, 3, -1, 3, 3, -1, -1, -1, -3, -1, 3,
                0, 0, -1};
        screenGraphics = null;
        paused = false;
        frameCounter = 0L;
        frameDelta = 0L;
        lastFrameTime = 0L;
        forceRedraw = false;
        igpAvailable = false;
        hintReady = false;
        drawSkip = 0;
        scrollState = new int[21];
        helpPage = 0;
        helpDirty = true;
        returnToMenu = false;
        panelStep = 10;
        panelTop = 0;
        panelBottom = 128;
        panelLimit = 64;
        cutsceneActive = false;
        fadeClosing = false;
    }

    /*
     * Holds the game's shared static state and implements menu row drawing, menu key handling and
     * persistence of settings and the saved game in the MIDP record store. Menu state lives in
     * menuIndices (highlighted row and row count), menuIds (label id per row) and actionQueue with
     * actionPointer, which records up to three nested choices. handleMenuInput moves and confirms the
     * index and pushes choices, while drawInventoryRow renders one row from the same arrays and sets
     * cursor and hint flags. The byte helpers pack integers big-endian into the fixed 2375-byte
     * levelData, which syncSaveRecord fills from player, actor and GameState data and stores as the
     * first record of store 0, or reads back; loadSettings does the same for settingsBuffer in store
     * 1. Each store access works on the first enumerated record and closes the store in a finally
     * block.
     */


    /**
     * Draws menu row `row` from the menu geometry fields and, as side effects, may rewrite menuIds
     * and sets forceExit, the cursor position and the hint flags.
     */
    private static void drawInventoryRow(int row, boolean showArrow) {
        if (screenState == 6) {
            if (igpAvailable && menuIndices[1] == 6) {
                menuIds[2] = 212;
                if (GloftNYLF.isAltMode) {
                    menuIds[1] = 215;
                } else {
                    menuIds[1] = 219;
                }
            } else if (igpAvailable && menuIndices[1] == 7) {
                menuIds[3] = 212;
                if (GloftNYLF.isAltMode) {
                    menuIds[2] = 215;
                } else {
                    menuIds[2] = 219;
                }
            }
        }

        // Ids 215 and 219 never reach drawing in the first seven slots; they become 190 here,
        // including any assigned just above.
        for(int slot = 0; slot < 7; ++slot) {
            if (menuIds[slot] == 215 || menuIds[slot] == 219) {
                menuIds[slot] = 190;
            }
        }

        int textX = menuX;
        // columnWidth serves as the spacing between rows: with menuTop 20, rowHeight 10 and
        // columnWidth 12, row 2 lands at y 55.
        int rowY = menuTop + rowHeight + row * columnWidth + 1;
        if (menuWidth == 124 && screenState != 13) {
            textX -= 11;
        }

        // Id 212 draws an icon instead of text and parks the cursor beside it.
        if (menuIds[row] == 212) {
            System.out.println(new StringBuffer().append("ddddddddddddddd=").append(row).append("  ").append(212).toString());
            screenGraphics.drawImage(iconImage, textX + 1 + 13, rowY + 2, 0);
            if (cursorImage != null && optionMode != 1) {
                // Centres on a 128-pixel width: menuWidth 124 gives 251 / 2 - 16 = 109.
                cursorX = (128 + menuWidth - 1) / 2 - 1 - 15;
                cursorY = rowY + 2;
                hintVisible = true;
                autoScroll = true;
            }
        } else {
            autoScroll = false;
            // Screens 13 and 16 draw no text for ordinary rows.
            if (screenState != 13 && screenState != 16) {
                if (screenState == 9) {
                    textX += 14;
                    textRenderer.drawText(screenGraphics, GloftNYLF.getText(menuIds[row]), textX - 5, rowY + 1, 20, 0);
                } else {
                    // The id is replaced in menuIds itself, so every later draw of this row also
                    // shows 218.
                    if (screenState == 6 && menuIds[row] == 216) {
                        menuIds[row] = 218;
                    }

                    textX += 14;
                    textRenderer.drawText(screenGraphics, GloftNYLF.getText(menuIds[row]), textX, rowY + 1, 20, 0);
                }
            }
        }

        // The flag reflects the row drawn last; with stats[24] at 60, row 1 (limit 100) sets it
        // while rows 0 and 2 clear it.
        if (menuSelection == 1 && actionPointer == 1 && (row == 0 && actorArray[0].stats[24] < 20 || row == 1 && actorArray[0].stats[24] < 100 || row == 2 && actorArray[0].stats[24] < 50)) {
            forceExit = true;
        } else {
            forceExit = false;
        }

        if (showArrow && row < menuIndices[1]) {
            int arrowAllowed = 1;
            int code;
            if (actionPointer == 1) {
                // Combinations of first choice and row that have no follow-up menu
                int[] noArrowCodes = new int[]{32, 48, 1, 17, 33, 2, 18, 34, 50, 3, 19, 35, 51};
                // The first choice sits in the low four bits and the row above them: first choice
                // 2 on row 1 gives 18, which is listed, so no arrow.
                code = actionQueue[0] + (row << 4);

                for(int k = 0; k < noArrowCodes.length; ++k) {
                    if (noArrowCodes[k] == code) {
                        arrowAllowed = 0;
                        break;
                    }
                }
            }

            if (arrowAllowed != 0) {
                textRenderer.drawText(screenGraphics, ">", menuX + 1 + menuWidth - 8, rowY + 1, 20, 0);
            }
        }

        // Option mode 1 never shows the hint, whatever the row set.
        if (optionMode == 1) {
            hintVisible = false;
        }

    }


    /**
     * Steps menuIndices[0] on up or down, then wraps it with (i + n) % n, so -1 with n = 5 becomes
     * 4 and 5 becomes 0.
     */
    private static void wrapMenuIndex() {
        if (keyStates[1] < 0) {
            --menuIndices[0];
        }

        if (keyStates[2] < 0) {
            ++menuIndices[0];
        }

        // Screen 6 wraps over two fewer rows than the count, so the last two rows are never
        // highlighted.
        int shortCount = menuIndices[1] - 2;
        if (screenState != 6) {
            menuIndices[0] = (menuIndices[0] + menuIndices[1]) % menuIndices[1];
        } else {
            menuIndices[0] = (menuIndices[0] + shortCount) % shortCount;
        }
    }


    /**
     * Handles confirm, back and up/down for the current menu; topLevel decides whether confirm
     * sets nextAction or records a nested choice in actionQueue.
     */
    private static void handleMenuInput(boolean topLevel) {
        if (actionConfirmed || keyStates[14] < 0) {
            boolean selecting = topLevel;
            // With commandCode 3 the last row acts as back at the top level; a nested menu does
            // nothing on confirm there.
            if (menuIndices[0] == menuIndices[1] - 1 && commandCode == 3) {
                if (selecting) {
                    nextAction = 0;
                    backRequested = true;
                }
            } else if (selecting) {
                subState = commandCode;
                nextAction = 34;
            } else {
                // The third choice under first and second choices 0 is stored through
                // GameState.lookupTable rather than as the raw index.
                if (actionPointer == 2 && actionQueue[0] == 0 && actionQueue[1] == 0) {
                    actionQueue[actionPointer] = (byte)GameState.lookupTable[selectedItem];
                } else {
                    actionQueue[actionPointer] = selectedItem;
                }

                // The scene is redrawn only after the queue entry has been stored.
                GameState.drawScene(screenGraphics, false);
            }
        }

        if (keyStates[13] < 0) {
            if (topLevel) {
                if (commandCode == 3) {
                    nextAction = 0;
                    backRequested = true;
                } else if (actionPointer <= 0) {
                    nextAction = (byte)15;
                } else {
                    --actionPointer;
                    GameState.fillScreen(screenGraphics, 4);
                }
            } else {
                --actionPointer;
                GameState.fillScreen(screenGraphics, 4);
            }
        }

        // Up wraps from row 0 to the last row; with 4 rows, 0 becomes 3.
        if (keyStates[1] < 0) {
            if (menuIndices[0] > 0) {
                --menuIndices[0];
            } else {
                menuIndices[0] = menuIndices[1] - 1;
            }

            // After the wrap the index is always in range, so this guard leaves it unchanged.
            selectedItem = (byte)(menuIndices[0] >= 0 ? menuIndices[0] : 0);
        }

        if (keyStates[2] < 0) {
            if (menuIndices[0] < menuIndices[1] - 1) {
                ++menuIndices[0];
            } else {
                menuIndices[0] = 0;
            }

            // Down wraps from the last row to 0, and the clamp likewise never changes the result.
            selectedItem = (byte)(menuIndices[0] < menuIndices[1] - 1 ? menuIndices[0] : menuIndices[1] - 1);
        }

    }


    /**
     * Big-endian: 300 is stored as bytes 1 and 44.
     */
    private static void writeShort(short value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value >>> 8);
        buffer[offset + 1] = (byte)value;
    }


    /**
     * Masks each byte, so the result is unsigned 0 to 65535; a stored -1 reads back as 65535 until
     * cast to short.
     */
    private static int readShort(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 8 | buffer[offset + 1] & 255;
    }


    /**
     * High byte first, the same order readInt expects.
     */
    private static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value >> 24);
        buffer[offset + 1] = (byte)(value >>> 16);
        buffer[offset + 2] = (byte)(value >>> 8);
        buffer[offset + 3] = (byte)value;
    }


    static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }


    /**
     * Shifts by 56, 48 and so on down to 0, so byte k holds bits 63 - 8k down to 56 - 8k.
     */
    private static void writeLong(long value, byte[] buffer, int offset) {
        for(int k = 0; k < 8; ++k) {
            buffer[offset + k] = (byte)((int)(value >>> 56 - (k << 3)));
        }

    }


    /**
     * Inverse of writeLong; each byte is masked before widening so sign bits do not spread into
     * higher bytes.
     */
    static long readLong(byte[] buffer, int offset) {
        return (long)(buffer[offset] & 255) << 56 | (long)(buffer[offset + 1] & 255) << 48 | (long)(buffer[offset + 2] & 255) << 40 | (long)(buffer[offset + 3] & 255) << 32 | (long)(buffer[offset + 4] & 255) << 24 | (long)(buffer[offset + 5] & 255) << 16 | (long)(buffer[offset + 6] & 255) << 8 | (long)(buffer[offset + 7] & 255);
    }


    // Settings live in record store 1; its first byte is the option mode.
    private static boolean loadSettings(boolean write, boolean probe) {
        // write without probe saves optionMode; any other combination reads it back. Returns false
        // on an empty store, a zero-length record or any exception, such as a record longer than
        // settingsBuffer.
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            // Opened with create true, so the first call makes an empty store.
            store = RecordStore.openRecordStore(new StringBuffer().append("My Life in New York").append(1).toString(), true);
            records = store.enumerateRecords(null, null, false);
            if (!probe && write) {
                settingsBuffer[0] = optionMode;
                if (records.hasNextElement()) {
                    // Only the first record is ever replaced; later records are left untouched.
                    store.setRecord(records.nextRecordId(), settingsBuffer, 0, settingsBuffer.length);
                } else {
                    store.addRecord(settingsBuffer, 0, settingsBuffer.length);
                }
            } else {
                try {
                    byte[] record;
                    // On an empty store nextRecordId throws, which the catch below reports as no
                    // settings.
                    if ((record = store.getRecord(records.nextRecordId())).length >= 1) {
                        System.arraycopy(record, 0, settingsBuffer, 0, record.length);
                        optionMode = settingsBuffer[0];
                        if (probe) {
                            return true;
                        }
                    } else {
                        return false;
                    }
                } catch (InvalidRecordIDException ex) {
                    records.reset();
                    return false;
                }
            }

            return true;
        } catch (Exception ex) {
            return false;
        } finally {
                    // The enumeration is destroyed and the store closed on every path, the early
                    // returns included.
                    if (records != null) {
                        records.destroy();
                    }

                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreException ignored) {
                        }
                    }

        }
    }


    /**
     * Writes a blank save: with fontSize 0, syncSaveRecord stores the buffer with byte 0 zero,
     * which later probes report as no save.
     */
    private static void initSaveBuffer() {
        try {
            levelData = new byte[2375];
            // Offset 2368 is the guideTarget byte in the save layout.
            levelData[2368] = -2;
            fontSize = 0;
            syncSaveRecord(true, false, false);
        } catch (Exception ex) {
        }

    }


    /**
     * Ends the saved game so that the next one starts from the beginning: the record is blanked,
     * so Continue is no longer offered, loading goes on to character creation, and the story state
     * kept outside the record starts as on a fresh start.
     */
    static void resetSession() {
        initSaveBuffer();
        GameState.isNewGame = false;
        Actor.sceneIndex = 0;
        Actor.introPlayed = false;
        Actor.actionLevel = 0;
        Actor.nextScene = -1;
        Actor.messages.removeAllElements();
        Actor.clearQueue();
    }

    // The saved game lives in record store 0 as one fixed-size record.
    static boolean syncSaveRecord(boolean write, boolean probe, boolean skipRestore) {
        // A write on screen 8 while saveFlags[0] is 0 skips the store entirely and reports
        // success.
        if (write && screenState == 8 && GameState.storyFlags != null && GameState.storyFlags[0] == 0) {
            return true;
        } else {
            // write without probe packs state into levelData and stores it; otherwise the first
            // record is loaded. probe only reports whether byte 0 is non-zero, and skipRestore
            // loads the buffer without copying fields back.
            RecordStore store = null;
            RecordEnumeration records = null;

            try {
                if (levelData == null) {
                    levelData = new byte[2375];
                }

                store = RecordStore.openRecordStore(new StringBuffer().append("My Life in New York").append(0).toString(), true);
                records = store.enumerateRecords(null, null, false);
                if (!probe && write) {
                    Actor player;
                    int index;
                    // fontSize doubles as the save marker in byte 0; when it is 0 the buffer is
                    // written as it stands and the method returns false.
                    if (fontSize == 0) {
                        levelData[0] = fontSize;
                        if (records.hasNextElement()) {
                            store.setRecord(records.nextRecordId(), levelData, 0, levelData.length);
                        } else {
                            store.addRecord(levelData, 0, levelData.length);
                        }
                        return false;
                    } else {
                        levelData[0] = fontSize;
                        player = actorArray[0];

                        // Stat 9 of each actor goes to 2346 + index, so indices up to 19 fill
                        // bytes 2347 to 2365, just before the flag bytes at 2366.
                        for(index = 1; index < actorArray.length; ++index) {
                            int slot;
                            if ((slot = GameState.slotIndex(index)) >= 0) {
                                levelData[2346 + index] = (byte)actorArray[slot].stats[9];
                            }
                        }

                        if (Actor.chapterDone) {
                            levelData[2366] = 1;
                        } else {
                            levelData[2366] = 0;
                        }

                        if (Actor.eventReady) {
                            levelData[2367] = 1;
                        } else {
                            levelData[2367] = 0;
                        }

                        // guideTarget is truncated to one byte.
                        levelData[2368] = (byte)guideTarget;
                        if (keyHeld) {
                            levelData[2369] = 1;
                        } else {
                            levelData[2369] = 0;
                        }

                        if (GameState.hardMode) {
                            levelData[2370] = 1;
                        } else {
                            levelData[2370] = 0;
                        }

                        // Player stats start at offset 2; a statCount up to 25 ends them before
                        // the position at 27.
                        for(index = 0; index < Actor.statCount; ++index) {
                            levelData[2 + index] = (byte)player.stats[index];
                        }

                        // Positions at 27 and 31, stats[24] at 35, currentLocation at 39, clock at
                        // 40, flags at 48 to 61, then 16 timers from 62 to 189, 24 cooldowns from
                        // 190 to 237 and items from 238.
                        writeInt(player.position[0], levelData, 27);
                        writeInt(player.position[1], levelData, 31);
                        writeInt(player.stats[24], levelData, 35);
                        levelData[39] = (byte)currentLocation;
                        writeLong(GameState.clock, levelData, 40);
                        System.arraycopy(GameState.storyFlags, 0, levelData, 48, 2);
                        System.arraycopy(Actor.pendingFlags, 0, levelData, 50, 4);

                        for(index = 0; index < 4; ++index) {
                            levelData[58 + index] = Actor.unlocked[index] ? (byte)1 : (byte)0;
                        }

                        for(index = 0; index < 16; ++index) {
                            writeLong(Actor.timers[index], levelData, 62 + (index << 3));
                        }

                        for(index = 0; index < 24; ++index) {
                            writeShort((short)Actor.cooldowns[index], levelData, 190 + (index << 1));
                        }

                        System.arraycopy(player.itemTable, 0, levelData, 238, player.itemTable.length);

                        // Up to 64 longs from 278 to 789; slots past messageText's length keep
                        // whatever bytes levelData already held.
                        for(index = 0; index < 64; ++index) {
                            if (index < GameState.messageText.length) {
                                writeLong(GameState.messageText[index], levelData, 278 + (index << 3));
                            }
                        }

                        for(index = 0; index < 168; ++index) {
                            levelData[815 + index] = (byte)Actor.hitScratch[index];
                        }

                        writeInt(Actor.textFlags, levelData, 983);

                        // Up to 200 characters at 987, zero-padded; only the low byte of each char
                        // is kept.
                        for(index = 0; index < 200; ++index) {
                            if (Actor.currentText != null && index < Actor.currentText.length()) {
                                levelData[987 + index] = (byte)Actor.currentText.charAt(index);
                            } else {
                                levelData[987 + index] = 0;
                            }
                        }

                        // Caption bytes 1520 to 1529, padded with -127 rather than zero.
                        for(index = 0; index < 10; ++index) {
                            if (index < characterName.length()) {
                                levelData[1520 + index] = (byte)characterName.charAt(index);
                            } else {
                                levelData[1520 + index] = -127;
                            }
                        }

                        int saved = 0;

                        // Actors with tile data are packed into 49-byte entries from 1530: index
                        // byte, 24 stats, 21 state bytes and 3 tile bytes; 16 entries end at 2313,
                        // before frameCounter2 at 2324.
                        for(int actorIndex = 1; actorIndex < actorArray.length; ++actorIndex) {
                            Actor actor = actorArray[actorIndex];
                            int base = 1530 + saved * 49;
                            if (actor == null || actor.tileData == null) {
                                continue;
                            }

                            // Only 16 actor entries fit in the record
                            if (saved >= 16) {
                                // Returning here leaves the store unwritten for this call, though
                                // the finally block still closes it.
                                return false;
                            }

                            levelData[base] = (byte)actorIndex;

                            for(int stat = 0; stat < 24; ++stat) {
                                levelData[base + 1 + stat] = (byte)actor.stats[stat];
                                if (stat == 1) {
                                    // The second stat is stored less 145
                                    byte[] buffer = levelData;
                                    int pos = base + 1 + stat;
                                    // A stat of 200 is stored as byte 55.
                                    buffer[pos] = (byte) (buffer[pos] - 145);
                                }
                            }

                            System.arraycopy(actor.state, 0, levelData, base + 25, 21);

                            for(int tile = 0; tile < 3; ++tile) {
                                levelData[base + 46 + tile] = actor.tileData[tile];
                            }

                            ++saved;
                        }

                        // frameCounter2, animation shorts and scene index fill 2324 to 2345;
                        // guideMarkers must hold at most seven entries to stay below 2342.
                        writeInt(frameCounter2, levelData, 2324);

                        for(index = 0; index < guideMarkers.length; ++index) {
                            writeShort(guideMarkers[index], levelData, 2328 + (index << 1));
                        }

                        writeInt(Actor.sceneIndex, levelData, 2342);
                        // blinkCounter is kept as one byte at 2371.
                        levelData[2371] = (byte)Actor.pageIndex;
                        if (records.hasNextElement()) {
                            store.setRecord(records.nextRecordId(), levelData, 0, levelData.length);
                        } else {
                            store.addRecord(levelData, 0, levelData.length);
                        }
                    }
                } else {
                    try {
                        byte[] record;
                        // A record shorter than 2375 bytes counts as no save; a longer one
                        // overflows levelData and is caught below as a failure.
                        if ((record = store.getRecord(records.nextRecordId())).length >= 2375) {
                            System.arraycopy(record, 0, levelData, 0, record.length);
                            // Cooldowns are restored on every successful read, probes included,
                            // once Actor.cooldowns exists.
                            if (Actor.cooldowns != null) {
                                for(int k = 0; k < 24; ++k) {
                                    Actor.cooldowns[k] = readShort(levelData, 190 + (k << 1));
                                }
                            }

                            if (probe) {
                                // A probe also sets fontSize from byte 0 and returns whether it is
                                // non-zero.
                                if ((fontSize = levelData[0]) != 0) {
                                    return true;
                                }

                                return false;
                            }

                            // Only these fields are copied back here; the rest of the record stays
                            // in levelData.
                            if (!skipRestore) {
                                // currentLocation comes back as a signed byte, so values above 127
                                // return negative.
                                currentLocation = levelData[39];
                                frameCounter2 = readInt(levelData, 2324);

                                for(int k = 0; k < guideMarkers.length; ++k) {
                                    guideMarkers[k] = (short)readShort(levelData, 2328 + (k << 1));
                                }

                                Actor.sceneIndex = readInt(levelData, 2342);
                                GameState.buttons = true;
                            }

                            return true;
                        }

                        return false;
                    } catch (InvalidRecordIDException ex) {
                        records.reset();
                        return false;
                    }
                }

                return true;
            } catch (Exception ex) {
                return false;
            } finally {
                    if (records != null) {
                        records.destroy();
                    }

                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreException ignored) {
                        }
                    }

            }
        }
    }

    /*
     * A full-screen MIDP canvas that runs the game loop and holds static screen routines that share
     * static state. run() repaints about every 142 ms while screenState stays non-negative, then
     * destroys the app. Each screen routine reads keyStates, where a negative entry triggers that
     * key's action. The confirm handlers change screenState, commandCode and related flags to move to
     * another screen. setGuide records a target's slot and screen position in guideMarkers.
     */


    /**
     * Draws a right-pointing triangle 6 pixels wide and 8 tall, with its tip at x 16 and y + 4.
     */
    private static void drawArrow(Graphics g, int y) {
        g.fillTriangle(10, y, 10, y + 8, 16, y + 4);
    }


    /**
     * Two-choice dialog, redrawn in pieces. lastHighlight == -1 forces the whole box to be drawn
     * again. A change of highlight repaints only the two rows, so an idle frame draws nothing.
     */
    private static void drawMenu(Graphics g, boolean flag) {
        String menuItems = null;
        int viewH = 0;
        hasDetails = false;
        if (animating) {
            lastHighlight = -1;
        }
        // On first entry or after showNotify, the default choice is 1, or 0 for commandCode 35 or
        // screen 11.
        if (gameActive || animating2) {
            gameActive = false;
            highlight = 1;
            if (commandCode == 35 || MainCanvas.screenState == 11) {
                highlight = 0;
            }
        }
        if (lastHighlight == -1 && MainCanvas.screenState != 11) {
            menuItems = "";
            viewH = 17;
            if (Actor.hint != null) {
                menuItems = Actor.wrapText(Actor.hint, 105);
                viewH = 17 + Actor.textHeight;
            }
            // With no hint, viewH is 17, so boxH = 51 and boxY = 10 + (64 >> 1) + 4 = 46. The
            // divider falls at lineY 56 and the rows start at gameTimer 60 and 75.
            int boxH = 4 + viewH + 30;
            int boxY = 10 + ((115 - boxH) >> 1);
            boxY += 4;
            int midY = 0 + boxY;
            int lineY = midY + viewH - 7;
            Actor.drawBox(g, 4, boxY, 120, boxH, 0x408FCD, 0);
            g.setColor(0x3069B9);
            g.drawLine(16, lineY, 112, lineY);
            textRenderer.drawText(g, menuItems, 64, midY + 7, 17, 0);
            gameTimer = lineY + 4;
        }
        if (highlight != lastHighlight && MainCanvas.screenState != 11) {
            for (int i = 0; i < 2; i++) {
                g.setColor(i == highlight ? 0x50B4E0 : 0x408FCD);
                g.fillRect(5, gameTimer + (i * 15), 118, 15);
                g.setColor(0xFFFFFF);
                if (MainCanvas.screenState == 17) {
                    if (highlight == 0) {
                        drawArrow(g, 75);
                    }
                    if (highlight == 1) {
                        drawArrow(g, 91);
                    }
                } else {
                    if (highlight == 0) {
                        drawArrow(g, 67);
                    }
                    if (highlight == 1) {
                        drawArrow(g, 82);
                    }
                }
                // The row labels are text ids 134 and 135.
                textRenderer.drawText(g, GloftNYLF.getText(134 + i), 64,
                        (gameTimer + (i * 15)) + 1 + 4 - 2, 17, 0);
            }
            lastHighlight = highlight;
        }
        // Confirming only when neither key 1 nor key 2 is active. Confirm sets gameActive and
        // animating, so the next call resets the highlight and redraws the box. The return keeps
        // the toggle below from running.
        if ((keyStates[1] >= 0) && (keyStates[2] >= 0)) {
            if ((((actionConfirmed) || (keyStates[14] < 0)) && (MainCanvas.screenState != 6))
                    || ((keyStates[13] < 0) && (MainCanvas.commandCode == 32))) {
                Actor.hint = null;
                hasDetails = true;
                gameActive = true;
                lastHighlight = -1;
                highlightRow = -1;
                animating = true;
            }
            return;
        }
        // up or down pressed: toggle between the two entries
        highlight = 1 - highlight;
    }


    /**
     * Picks one of four levels and starts it on confirm. Called once per frame, it also clears any
     * setGuide marker.
     */
    private static void drawTitleScreen(Graphics g) {
        setGuide(-1, 0, 0, false);
        // The level wraps around within 0 to 3. At 0, key 1 goes to 3; at 3, key 2 goes to 0.
        if (keyStates[1] < 0) {
            if (currentLevel > 0) {
                currentLevel--;
            } else {
                currentLevel = 3;
            }

        }
        if (keyStates[2] < 0) {
            if (currentLevel < 3) {
                currentLevel++;
            } else {
                currentLevel = 0;
            }

        }
        g.setColor(0);
        // Clears the strip at y 99 to 127 before the label is drawn again.
        g.fillRect(0, 99, 128, 29);
        new StringBuffer(GloftNYLF.getText(102 + currentLevel));
        // Levels whose pendingFlags entry is 0 get text 206 in parentheses.
        if (Actor.pendingFlags[currentLevel] == 0) {
            textRenderer.drawText(g, new StringBuffer().append("(").append(GloftNYLF.getText(206)).append(")").toString(), 64, 107 + (Label.lineSpacing + textRenderer.fontHeight << 1) - 7 - 14, 17, 0);
        }

        // Draws only for the index equal to Actor.sceneIndex, and not when stateFlags[0] is 55 or
        // 57. Frame 68 shows when tick % 8 is 5 to 7 and frame 69 the other five ticks, so
        // the marker blinks. The y nudge is +1 for index 0, +3 for index 3 and +2 otherwise.
        for (int i = 0; i < 4; i++) {
            if ((i != Actor.sceneIndex) || (GameState.storyFlags[0] == 55)) {
                continue;
            }
            if (GameState.storyFlags[0] != 57) {
                if (i == 0) {
                    if (tick % 8 >= 5) {
                        uiSheets[1].drawFrame(g, 68, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 1, 0, 0, 0);
                    } else {
                        uiSheets[1].drawFrame(g, 69, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 1, 0, 0, 0);
                    }
                } else if (i == 3) {
                    if (tick % 8 >= 5) {
                        uiSheets[1].drawFrame(g, 68, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 3, 0, 0, 0);
                    } else {
                        uiSheets[1].drawFrame(g, 69, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 3, 0, 0, 0);
                    }
                } else if (tick % 8 >= 5) {
                    uiSheets[1].drawFrame(g, 68, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 2, 0, 0, 0);
                } else {
                    uiSheets[1].drawFrame(g, 69, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 2, 0, 0, 0);
                }
            }
            break;
        }

        // Confirm enters screen 8 only for a level whose pendingFlags entry is 1, and it records
        // that level in currentLocation. Key 13 enters screen 8 whatever the level, and leaves
        // currentLocation unchanged.
        if ((actionConfirmed) || (keyStates[14] < 0)) {
            if (Actor.pendingFlags[currentLevel] == 1) {
                currentLocation = currentLevel;
                screenState = 8;
                commandCode = 20;
                hasTitle = true;
                stateTimer = 0;
            }
        } else if (keyStates[13] < 0) {
            screenState = 8;
            commandCode = 20;
            hasTitle = true;
            stateTimer = 0;
        }
        drawSoftkeyLabels();
        wrapMenuIndex();
    }


    private static void drawAt(Graphics g, int x, int y, int type) {
        // Set before the early returns, so every call blocks input even when nothing is drawn.
        hintSuppressed = true;
        if (levelScore > 0) {
            return;
        }
        if (canDraw()) {
            // Type 61 is kept at y 37 or lower on screen, and every type is capped at y 105.
            if ((type == 61) && (y < 37)) {
                y = 37;
            }
            // Outside screen 9 the clip covers only rows 10 to 124. The full clip is restored
            // after drawing.
            if (screenState == 9) {
                g.setClip(0, 0, 128, 128);
            } else {
                g.setClip(0, 10, 128, 115);
            }
            if (y > 105) {
                y = 105;
            }
            if (currentLocation == 2) {
                // On level 2, two exact anchor points are moved down to y 99.
                if ((x == 62) && (y == 80)) {
                    x = 58;
                    y = 99;
                }
                if ((x == 15) && (y == 81)) {
                    x = 8;
                    y = 99;
                }
            }
            System.out.println(new StringBuffer().append("AAAAAAAAAAAAAAAAAA=").append(x).append(" ").append(y).toString());
            uiSheets[1].drawFrame(g, type, 0, x, y, 0, 0, 0);
            g.setClip(0, 0, 128, 128);
        }
    }


    private static boolean canDraw() {
        // Drawing needs commandCode 0 or screen 9, and also either hasHighScore or a negative
        // now.
        if (((commandCode != 0) && (screenState != 9)) || ((!hasHighScore) && (0L <= now))) {
            return false;
        }
        return true;
    }


    /**
     * Target id -1 clears the markers without setting a new target. guideTarget and keyHeld change
     * only for a valid id, except that id 11 needs currentLocation to match Actor.sceneIndex. When
     * stateFlags[0] is 34 they change for any id, -1 included.
     */
    static void setGuide(int targetId, int posX, int posY, boolean held) {
        if ((targetId != -1) && ((targetId != 11) || (currentLocation == Actor.sceneIndex)) || (GameState.storyFlags[0] == 34)) {
            guideTarget = targetId;
            keyHeld = held;
        }
        Actor.menuOpened = false;
        guideMarkers[0] = -1;
        guideMarkers[1] = -1;
        guideMarkers[2] = -1;
        if (targetId >= 0) {
            if (!held) {
                int i = GameState.objectCount - 1;
                int id = targetId;
                int actorIdx = 0;
                // find the object whose id matches, or -1
                while (actorIdx <= i) {
                    if (GameState.objects[actorIdx][0] == id) {
                        break;
                    }
                    actorIdx++;
                }
                if (actorIdx > i) {
                    actorIdx = -1;
                }
                int slot = actorIdx;
                // Object ids below 30 are enemies. Their map position is stored in 8-bit fixed
                // point, hence the << 8.
                if (GameState.objects[slot][0] < 30) {
                    guideMarkers[1] = (short) slot;
                    Enemy enemy;
                    (enemy = GameState.enemies[slot]).x = GameState.objects[slot][1] << 8;
                    enemy.y = GameState.objects[slot][2] << 8;
                    int[] coordArr = enemy.getPoints();
                    // Half the sum of bounds[0] and bounds[2], taken out of fixed point by one
                    // shift of 9. For example, 2560 + 3584 = 6144 gives 6144 >> 9 = 12.
                    int posX2 = coordArr[2] + coordArr[0];
                    posX2 >>= 9;
                    guideMarkers[3] = (short) posX2;
                    int posY2 = coordArr[1];
                    posY2 >>= 8;
                    guideMarkers[4] = (short) posY2;
                } else {
                    guideMarkers[2] = (short) slot;
                    // Other objects get a fixed offset from their map position: +14 on x and -19
                    // on y.
                    guideMarkers[3] = (short) (GameState.objects[slot][1] + 14);
                    guideMarkers[4] = (short) (GameState.objects[slot][2] - 7 - 12);
                }
            } else {
                guideMarkers[0] = (short) GameState.slotIndex(targetId);
                // With no such actor, the method returns with all three slots at -1 and does not
                // set hintSuppressed.
                if (guideMarkers[0] == -1) {
                    return;
                }
                Actor actor = actorArray[guideMarkers[0]];
                int[] coordArray = {0, 0};
                GameState.toScreen(actor.position[0], actor.position[1], coordArray);
                guideMarkers[3] = (short) coordArray[0];
                guideMarkers[4] = (short) (coordArray[1] - 49);
            }
            guideMarkers[5] = 0;
            guideMarkers[6] = 0;
            hintSuppressed = true;
        }
    }


    /**
     * Drops the cached frames of every cell item on the actor's layer, so buildFrames rebuilds
     * them. The base frame is 7 + 2 * layer, so layer 1 gives 9.
     */
    public static void startLevel(Actor actor, int frameIdx) {
        int baseFrame = 7 + (actor.stats[0] << 1);

        int layer = actor.stats[0];
        int[] info = {0, 2, 3, 1};
        int[] frequencies = {0, 2};

        for (int i = 0; i < partSheets[layer].length; i++) {
            if (partSheets[layer][i] != null) {
                partSheets[layer][i].images = null;
            }
        }
        System.out.println("mmmmmmmmmmmmm");
        actor.buildBaseFrames(baseFrame, true);
    }


    /**
     * Rolls stats[2] to stats[7] from the six min, max and step tables. With keepFirst set, the
     * rolls for i 0 and 1 are skipped and stats[2] and stats[3] keep their values.
     */
    private static void randomizeStats(Actor actor, boolean keepFirst) {
        int layer = actor.stats[0];
        int frameSubIdx = -1;
        int frameIdx = 0;
        int randomSeed = 0;
        long currentTimeMillis = System.currentTimeMillis();

        for (int i = 0; i < 6; i++) {
            if ((i != 0) && (i != 1) || (keepFirst)) {
                if (((i == 0) || (i == 1)) && (keepFirst)) {
                    continue;
                }
                if ((i == 2) || (i == 3)) {
                    frameSubIdx = 0;
                } else {
                    if ((i == 4) || (i == 5)) {
                        frameSubIdx = 2;
                    }
                }
            } else {
                frameSubIdx = 3;
            }

            if (frameSubIdx != -1) {
                frameIdx = (partSheets[layer][frameSubIdx]).count / partCounts[layer][frameSubIdx];
                System.out.println(new StringBuffer().append("XXXXXXXXXXXXXXXXX=").append(frameIdx).toString());
            }

            // pick a random value from min to max in steps of the given spacing
            int range = (maxStats[i] - minStats[i]) / statSteps[i] + 1;
            Random rand;
            (rand = new Random()).setSeed(currentTimeMillis);
            randomSeed = Math.abs(rand.nextInt() % range);
            // Each roll uses a new Random. The first is seeded from the clock and each later one
            // from the previous generator's output.
            currentTimeMillis = rand.nextInt();
            actor.stats[2 + i] = minStats[i] + statSteps[i] * randomSeed;
            // A roll of 2 for stats[4] is replaced by 0.
            if ((i == 2) &&
                    (actor.stats[2 + i] == 2)) {
                actor.stats[2 + i] = 0;
            }

        }
    }


    /**
     * screenGraphics must be assigned before this is called.
     */
    static void fillScreen(int color) {
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 128, 128);
    }


    MainCanvas() {
        // screenState 0 keeps run() looping, and returnState starts at -1.
        super.setFullScreenMode(true);
        keyStates = new byte[15];
        hasTitle = true;
        MainCanvas.screenState = 0;
        MainCanvas.returnState = -1;
    }


    public final void hideNotify() {
        // While paused, run() keeps looping but skips repainting. Clearing the keys keeps a key
        // held at hide time from firing later.
        paused = true;
        clearKeyStates();
        GloftNYLF.onCanvasHidden();
    }


    public final void showNotify() {
        // A commandCode of 17 becomes 32 on return, and subState records -2 if animating and -1
        // otherwise.
        if (commandCode == 17) {
            commandCode = 32;
            if (animating) {
                subState = -2;
            } else {
                subState = -1;
            }
        }
        fireHeld = true;
        clearKeyStates();
        forceRedraw = true;
        // animating and animating2 make drawMenu redraw its box and reset its highlight on the
        // next frame.
        animating = true;
        paused = false;
        animating2 = true;
        lastFrameTime = System.currentTimeMillis();
        drawPending = true;
        // On screen 8 with no command pending, the scene is redrawn at once.
        if ((MainCanvas.screenState == 8) && (commandCode == 0)) {
            backRequested = true;
            GameState.redraw(screenGraphics);
        }
    }


    /**
     * Setting screenState negative ends the loop and calls destroyApp(true).
     */
    public final void run() {
        isDirty = true;
        while (MainCanvas.screenState >= 0) {
            frameStart = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            // hold each frame for at least 142 ms unless the clock jumped
            long elapsed;
            // The wait is skipped when elapsed is negative or 1000 ms or more. A frame that ran
            // long, or a clock that moved back, then gets no extra delay. Otherwise the loop
            // yields until 142 ms have passed, about 7 frames a second.
            if ((((elapsed = System.currentTimeMillis() - frameStart) < 1000L) && (elapsed >= 0L))) {
                while (System.currentTimeMillis() - frameStart < 142L) {
                    Thread.yield();
                }
            }
        }
        GloftNYLF.instance.destroyApp(true);
    }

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


    /**
     * One complete frame per call: input handling, game logic and drawing all happen here, and the
     * results are field changes that the next call picks up rather than a return value.
     */
    public final void paint(Graphics g) {
        // A paused call returns before lastFrameTime is updated, so the first frame after a pause
        // gets a frameDelta that covers the whole pause.
        if (!isDirty) {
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
                    drawMenu(screenGraphics, false);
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
                            actorSprites = null;
                            partSheets = null;
                            if (hasTitle) {
                                textRenderer = null;
                            }
                            spriteArray = null;
                            Actor.itemCount = 10;
                            frameSets = new Label[3];
                            actorSprites = new Enemy[2];
                            actorSprites = null;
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
                            iconImage = Image.createImage(titleBytes = GloftNYLF.readResource(3), 0, titleBytes.length);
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
                        // Title data is prepared only on the hasTitle path, but nextImageSlots is
                        // always created because character creation writes both of its entries.
                        if (hasTitle) {
                            GameState.prepareTitle();
                            GloftNYLF.openPackAt("/2", 0);
                            GloftNYLF.releaseResources();
                        }
                        Actor.nextImageSlots = new byte[2];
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
                    Actor.firstSeen = true;
                    Actor.firstMeet = true;
                    Actor.firstBattle = true;
                    fireHeld = true;
                    // A pending hint turns the menu into a yes/no dialog: answer 1 only asks for a
                    // repaint, answer 0 replaces the hint with text 231 and moves to the exit
                    // confirmation on screen 16.
                    if (Actor.hint != null) {
                        if (animating) {
                            paintMenu(screenGraphics, false, true);
                        }
                        drawMenu(screenGraphics, false);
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
                        // Row count for initMenu: 7, less one without igpAvailable and less one
                        // without hasError; with Igp available and hasError false this gives 6.
                        subState = 7;
                        if (!igpAvailable) {
                            subState--;
                        }
                        if (!hasError) {
                            subState--;
                        }
                        initMenu(subState, 0, false);
                        loadSettings(false, true);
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
                                guideTarget = -2;
                                Actor.menuOpened = false;
                                Actor.eventReady = false;
                                keyHeld = false;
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
                                    loadSettings(true, false);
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
                Actor.firstRest = true;
                Actor.autoSave = true;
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
                        iconImage = null;
                        gameMode = 1;
                        fillScreen(0);
                    }
                    if (subState == 1) {
                        // The first five entries start at -1, meaning no guide target and no goal;
                        // the pointer offsets start at 0.
                        guideMarkers = new short[]{-1, -1, -1, -1, -1, 0, 0};
                    }
                    if (subState == 2) {
                        // Step 2 allocates 20 sprites, 20 actors and a single-entry sprite array
                        // for the new session.
                        GameState.bufferWidth = 0;
                        actorSprites = new Enemy[20];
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
                        Actor.loadStats();
                        GameState.textData = GloftNYLF.readResource(1);
                        GameState.textIndex = GloftNYLF.readResource(2);
                        GameState.textRoot = GloftNYLF.readResource(3);
                        Actor.textData = GloftNYLF.readResource(5);
                        GloftNYLF.readResource(6);
                    }
                    if (subState == 6) {
                        // Two sets: resources 7 and 9 map to sets 0 and 1 through (resource - 7) /
                        // 2, and their part lists come from resources 8 and 10.
                        partLists = new byte[2][];
                        partCounts = new byte[2][];
                        for (int resource = 7; resource <= 9; resource += 2) {
                            int set = (resource - 7) / 2;
                            loadLabel(resource, frameSets, set, false, false, -1, false);
                            partLists[set] = GloftNYLF.readResource(resource + 1);
                            partCounts[set] = new byte[4];
                            // count how many frames each part has
                            for (int k = 0; k < partLists[set].length; k++) {
                                byte part;
                                // Negative entries are skipped; a list 0, 0, 2, -1 gives counts 2,
                                // 0, 1, 0. Part values must stay between 0 and 3 to fit the four
                                // counters.
                                if ((part = partLists[set][k]) >= 0) {
                                    byte[] counts = partCounts[set];
                                    counts[part] = (byte) (counts[part] + 1);
                                }
                            }
                        }
                        loadLabel(11, frameSets, 2, false, false, -1, false);
                        GloftNYLF.releaseResources();
                        Actor.loadParts(false);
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
                        if (uiSheets == null || uiSprites == null) {
                            uiSheets = new Label[6];
                            uiSprites = new Enemy[21];
                            GloftNYLF.openPack("/9");
                            loadLabel(4, uiSheets, 4, true, true, 1, true);
                            loadLabel(1, uiSheets, 1, true, true, 1, false);
                            GloftNYLF.releaseResources();
                            // All sprites share labels 1 and 4; copies 17, 11 and 18 start with
                            // dir -1, and sprite 8 is built at 64, 64 with animation 3.
                            uiSprites[7] = new Enemy(uiSheets[4], 0, 0, null);
                            uiSprites[1] = new Enemy(uiSheets[1], 0, 0, null);
                            uiSprites[17] = new Enemy(uiSheets[1], 0, 0, null);
                            uiSprites[17].action = -1;
                            uiSprites[11] = new Enemy(uiSheets[1], 0, 0, null);
                            uiSprites[11].action = -1;
                            uiSprites[18] = new Enemy(uiSheets[1], 0, 0, null);
                            uiSprites[18].action = -1;
                            uiSprites[19] = new Enemy(uiSheets[1], 0, 0, null);
                            uiSprites[9] = new Enemy(uiSheets[4], 0, 0, null);
                            uiSprites[10] = new Enemy(uiSheets[4], 0, 0, null);
                            uiSprites[8] = new Enemy(uiSheets[4], 64, 64, null);
                            uiSprites[8].setAnim(3);
                            uiSprites[12] = new Enemy(uiSheets[1], 0, 0, null);
                            uiSprites[20] = new Enemy(uiSheets[1], 0, 0, null);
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
                    if (outputBuffer != null) {
                        outputBuffer = null;
                    }
                    Enemy playerSprite = actorSprites[0];
                    Actor player = actorArray[0];
                    // With keysLocked, Actor.pendingFlags 0, 2 and 3 are forced to 1 each frame, and
                    // key 12 toggles cheatMode, which sets or clears every actor's state[9] and
                    // the player's state[14] and state[24] together.
                    if (keysLocked) {
                        Actor.pendingFlags[2] = 1;
                        Actor.pendingFlags[0] = 1;
                        Actor.pendingFlags[3] = 1;
                        if (keyStates[12] < 0) {
                            if (cheatMode = !cheatMode) {
                                for (int k = 0; k < actorArray.length; k++) {
                                    if (actorArray[k] != null) {
                                        actorArray[k].stats[9] = 100;
                                    }
                                }
                                actorArray[0].stats[14] = 100;
                                actorArray[0].stats[24] = 99999;
                            } else {
                                for (int k = 0; k < actorArray.length; k++) {
                                    if (actorArray[k] != null) {
                                        actorArray[k].stats[9] = 0;
                                    }
                                }
                                actorArray[0].stats[14] = 0;
                                actorArray[0].stats[24] = 0;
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
                        // it is set to 0 once, and a save requested by savePending happens on that
                        // same frame.
                        if (GameState.storyFlags[1] == -1) {
                            GameState.storyFlags[1] = 0;
                            if (savePending) {
                                fontSize = 1;
                                syncSaveRecord(true, false, false);
                                savePending = false;
                            }
                        }
                        if (!inputBlocked) {
                            // From story flag 5 on, GameState.clock grows by clockRate percent of
                            // elapsed milliseconds: 50 ms at rate 100 adds 50, at rate 300 adds
                            // 150. It is compared with cooldown timestamps below, so it acts as
                            // the game clock.
                            if (GameState.storyFlags[0] >= 5) {
                                GameState.clock += frameDelta * GameState.clockRate / 100L;
                            }
                            if (commandCode == 5 && GameState.clock > GameState.clockLimit) {
                                GameState.clock = GameState.clockLimit;
                            }
                            player.tickCooldowns();
                            Actor.updateEvents(false);
                            Actor.updateScript();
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
                                Actor.lastTick += frameDelta;
                                // Diagonal pairs and keys 7 to 10 are tested before single
                                // directions, so a combined press never also runs a
                                // single-direction move; up with right, or key 8, moves by (0,
                                // -721) with animation 3.
                                int keyLeft = keyStates[3] > 0 ? 1 : 0;
                                int keyRight = keyStates[4] > 0 ? 1 : 0;
                                int keyUp = keyStates[1] > 0 ? 1 : 0;
                                int keyDown = keyStates[2] > 0 ? 1 : 0;
                                if ((keyUp != 0 && keyRight != 0 || keyStates[8] > 0) && gameStarted) {
                                    player.move(0, -721, 3, 0);
                                } else if ((keyUp != 0 && keyLeft != 0 || keyStates[7] > 0) && gameStarted) {
                                    player.move(-721, 0, 3, 1);
                                } else if ((keyDown != 0 && keyRight != 0 || keyStates[10] > 0) && gameStarted) {
                                    player.move(721, 0, 2, 0);
                                } else if ((keyDown != 0 && keyLeft != 0 || keyStates[9] > 0) && gameStarted) {
                                    player.move(0, 721, 2, 1);
                                } else if (keyRight != 0 && gameStarted) {
                                    player.move(512, -512, 2, 0);
                                } else if (keyLeft != 0 && gameStarted) {
                                    player.move(-512, 512, 2, 1);
                                } else if (keyUp != 0 && gameStarted) {
                                    player.move(-768, -768, 3, playerSprite.facing);
                                } else if (keyDown != 0 && gameStarted) {
                                    player.move(768, 768, 2, playerSprite.facing);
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
                                        if ((selected = actorArray[GameState.selectedSlot]).state[7] == -1) {
                                            selected.state[7] = (byte) actorSprites[selected.state[5]].facing;
                                        }
                                        Actor target = actorArray[GameState.selectedSlot];
                                        int cell = GameState.cellAt(target.state[13]);
                                        // eventHandled starts true; every story branch below
                                        // leaves the talk block with break talk and keeps it,
                                        // while reaching the end clears it so an ordinary dialog
                                        // opens instead.
                                        Actor.waiting = true;
                                        // story progress when talking to a character
                                        talk: {
                                            // With no cell, actor types 57 and 53 end quietly with
                                            // no dialog; every other type falls through to the
                                            // ordinary dialog.
                                            if (cell == -1) {
                                                if (target.state[2] == 57 || target.state[2] == 53) {
                                                    break talk;
                                                }
                                                if (target.state[2] == 60) {}
                                            } else if (cell == Actor.slotIntro) {
                                                if (GameState.storyFlags[1] == 1) {
                                                    setGuide(Actor.slotIntro, 0, 0, true);
                                                    Actor.queueMessage(603, -1);
                                                    Actor.setText(GloftNYLF.getText(603), -1);
                                                    GameState.storyFlags[0] = 0;
                                                    GameState.storyFlags[1] = 0;
                                                    Actor.autoSave = false;
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 4) {
                                                    setGuide(11, 0, 0, false);
                                                    Actor.queueMessage(610, Actor.slotIntro);
                                                    Actor.showText(GloftNYLF.getText(610), Actor.slotIntro);
                                                    Actor.pendingFlags[2] = 1;
                                                    frameCounter2 = 1;
                                                    Actor.sceneIndex = 2;
                                                    GameState.storyFlags[0] = 5;
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[1] == 0 && GameState.storyFlags[0] == 0) {
                                                    setGuide(19, 0, 0, false);
                                                    Actor.queueMessage(604, Actor.slotIntro);
                                                    Actor.showText(GloftNYLF.getText(604), Actor.slotIntro);
                                                    GameState.storyFlags[0] = 1;
                                                    Actor.waiting = true;
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 46 && currentLocation == 3) {
                                                    Actor.queueMessage(600, Actor.slotIntro);
                                                    Actor.queueMessage(601, Actor.slotRaider);
                                                    Actor.queueMessage(602, Actor.slotGuard);
                                                    Actor.queueMessage(603, Actor.slotGuard);
                                                    Actor.queueMessage(604, 0);
                                                    Actor.queueMessage(605, Actor.slotGuard);
                                                    Actor.queueMessage(606, 0);
                                                    Actor.queueMessage(607, Actor.slotGuard);
                                                    Actor.queueMessage(608, 0);
                                                    Actor.queueMessage(609, Actor.slotGuard);
                                                    Actor.queueMessage(610, Actor.slotGuard);
                                                    GameState.storyFlags[0] = 47;
                                                    break talk;
                                                }
                                            } else if (cell == Actor.slotRaider) {
                                                // At the raider's cell the story moves 5 to 6, 20 to
                                                // 21, 40 to 22, 30 to 31 and 42 to 45, each with its
                                                // own queued messages and scene.
                                                if (GameState.storyFlags[0] == 5) {
                                                    GameState.storyFlags[0] = 6;
                                                    Actor.queueMessage(600, Actor.slotRaider);
                                                    Actor.queueMessage(601, Actor.slotRaider);
                                                    Actor.queueMessage(602, Actor.slotRaider);
                                                    Actor.queueMessage(603, Actor.slotRaider);
                                                    Actor.queueMessage(604, -1);
                                                    Actor.queueMessage(605, -1);
                                                    Actor.setText(GloftNYLF.getText(605), -1);
                                                    setGuide(Actor.slotRaider, 0, 0, true);
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 20) {
                                                    GameState.storyFlags[0] = 21;
                                                    Actor.queueMessage(616, Actor.slotRaider);
                                                    Actor.queueMessage(617, -1);
                                                    Actor.setText(GloftNYLF.getText(617), -1);
                                                    setGuide(5, 0, 0, false);
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 40) {
                                                    Actor.queueMessage(609, Actor.slotRaider);
                                                    GameState.storyFlags[0] = 22;
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 30) {
                                                    Actor.queueMessage(616, Actor.slotRaider);
                                                    Actor.queueMessage(617, Actor.slotRaider);
                                                    Actor.showText(GloftNYLF.getText(617), Actor.slotRaider);
                                                    GameState.storyFlags[0] = 31;
                                                    setGuide(11, 0, 0, false);
                                                    frameCounter2 = 3;
                                                    Actor.sceneIndex = 0;
                                                    break talk;
                                                }
                                                if (GameState.storyFlags[0] == 42) {
                                                    Actor.queueMessage(602, Actor.slotRaider);
                                                    Actor.queueMessage(603, Actor.slotGuard);
                                                    Actor.queueMessage(604, Actor.slotMage);
                                                    Actor.queueMessage(605, Actor.slotGuard);
                                                    GameState.storyFlags[0] = 45;
                                                    setGuide(Actor.slotMage, 0, 0, true);
                                                    break talk;
                                                }
                                            } else if (cell != Actor.slotMage) {
                                                if (cell == Actor.slotGuard) {
                                                    if (GameState.storyFlags[0] == 16) {
                                                        Actor.queueMessage(601, Actor.slotGuard);
                                                        Actor.queueMessage(602, Actor.slotGuard);
                                                        Actor.queueMessage(603, -1);
                                                        Actor.setText(GloftNYLF.getText(603), -1);
                                                        setGuide(Actor.slotGuard, 0, 0, true);
                                                        GameState.storyFlags[0] = 17;
                                                        break talk;
                                                    }
                                                    // Flag 18 needs the player's state[24] to be at
                                                    // least 250, which is then deducted, so 300 leaves
                                                    // 50; with less, message 605 is queued and the story
                                                    // stays at 18.
                                                    if (GameState.storyFlags[0] == 18 && actorArray[0].stats[24] >= 250) {
                                                        Actor.queueMessage(606, Actor.slotGuard);
                                                        Actor.queueMessage(607, -1);
                                                        Actor.queueMessage(608, -1);
                                                        Actor.setText(GloftNYLF.getText(608), -1);
                                                        actorArray[0].stats[24] -= 250;
                                                        GameState.storyFlags[0] = 19;
                                                        frameCounter2 = 3;
                                                        Actor.sceneIndex = 2;
                                                        setGuide(11, 0, 0, false);
                                                        break talk;
                                                    }
                                                    if (GameState.storyFlags[0] == 18) {
                                                        Actor.queueMessage(605, Actor.slotGuard);
                                                        Actor.setText(GloftNYLF.getText(602), -1);
                                                        break talk;
                                                    }
                                                    if (GameState.storyFlags[0] == 34) {
                                                        Actor.queueMessage(600, Actor.slotGuard);
                                                        Actor.queueMessage(601, Actor.slotGuard);
                                                        Actor.queueMessage(602, Actor.slotGuard);
                                                        Actor.queueMessage(603, -1);
                                                        Actor.setText(GloftNYLF.getText(603), -1);
                                                        setGuide(Actor.slotGuard, 0, 0, true);
                                                        GameState.storyFlags[0] = 35;
                                                        break talk;
                                                    }
                                                    // eventReady is raised by the threshold checks of
                                                    // steps 3, 4 and 16 and consumed here, so this
                                                    // branch needs one of those steps to have run first.
                                                    if (GameState.storyFlags[0] == 35 && Actor.eventReady) {
                                                        Actor.eventReady = false;
                                                        GameState.storyFlags[0] = 36;
                                                        Actor.queueMessage(604, Actor.slotGuard);
                                                        setGuide(Actor.slotGuard, 0, 0, true);
                                                        break talk;
                                                    }
                                                } else if (cell == Actor.slotScout && GameState.storyFlags[0] == 31) {
                                                    Actor.queueMessage(623, Actor.slotScout);
                                                    Actor.queueMessage(624, Actor.slotScout);
                                                    Actor.queueMessage(616, Actor.slotScout);
                                                    Actor.queueMessage(626, Actor.slotScout);
                                                    setGuide(29, 0, 0, false);
                                                    GameState.storyFlags[0] = 32;
                                                    break talk;
                                                }
                                            }
                                            Actor.waiting = false;
                                        }
                                        // An unhandled talk opens the ordinary dialog; a handled
                                        // one clears the selection so the same actor is not
                                        // processed again on the next frame.
                                        if (!Actor.waiting) {
                                            GameState.openDialog(screenGraphics, true);
                                        } else if (Actor.waiting) {
                                            GameState.selectedSlot = -1;
                                        }
                                    } else if (GameState.slotHint >= 0) {
                                        GameState.drawHint(screenGraphics, 3);
                                    } else if (GameState.chosenSlot >= 0) {
                                        subState = -1;
                                        currentLevel = currentLocation;
                                        screenState = 9;
                                        fontSize = 1;
                                        syncSaveRecord(true, false, false);
                                        break;
                                    }
                                }
                                // Play leaves for the map only when started, without confirm, and
                                // either keyStates[14] is negative or bit 0x100 of Actor.textFlags
                                // is set with clock - deadline at least 1500; deadline 1000 and
                                // clock 2600 give 1600, which opens the map.
                                if (keyStates[14] >= 0 && ((Actor.textFlags & 0x100) != 256 || GameState.clock - Actor.deadline < 1500L) || !gameStarted || actionConfirmed) {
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
                                    if (Actor.lastTick > 0L) {
                                        if (Actor.lastTick < 6000L) {
                                            if ((playerSprite.action & 1) == 1) {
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
                                if (price > player.stats[24]) {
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
                                // started at 10000 is ready at 15000 on the clock.
                                long readyAt = (started = GameState.cooldowns[slot]) + minutes * 60L * 1000L / 60L;
                                if (started != 0L && GameState.clock < readyAt) {
                                    GameState.applyItem(itemId);
                                    break;
                                }
                                GameState.applyItem(itemId);
                                break;
                            }
                        // Story thresholds: when the named actor's state[9] reaches the value for
                        // the current flag and location, eventReady is raised and play returns to
                        // step 0; flag 6 in location 2 needs the raider's state[9] at 35 or
                        // more.
                        case 3:
                        case 4:
                        case 16:
                            if (GameState.storyFlags[0] == 6 && currentLocation == 2) {
                                if (actorArray[GameState.slotIndex(Actor.slotRaider)].stats[9] >= 35) {
                                    Actor.eventReady = true;
                                    Actor.waiting = true;
                                    commandCode = 0;
                                }
                            } else if (GameState.storyFlags[0] == 14 && currentLocation == 1) {
                                if (actorArray[GameState.slotIndex(Actor.slotGuard)].stats[9] >= 35) {
                                    Actor.eventReady = true;
                                    Actor.waiting = true;
                                    commandCode = 0;
                                }
                            } else if (GameState.storyFlags[0] == 29 && currentLocation == 0) {
                                if (actorArray[GameState.slotIndex(Actor.slotLeader)].stats[9] >= 55) {
                                    Actor.eventReady = true;
                                    Actor.waiting = true;
                                    commandCode = 0;
                                }
                            } else if (GameState.storyFlags[0] == 35 && currentLocation == 3) {
                                if (actorArray[GameState.slotIndex(Actor.slotGuard)].stats[9] >= 75) {
                                    Actor.eventReady = true;
                                    Actor.waiting = true;
                                    commandCode = 0;
                                }
                            } else if (GameState.storyFlags[0] == 17 && currentLocation == 0 && actorArray[GameState.slotIndex(Actor.slotGuard)].stats[9] >= 55) {
                                Actor.eventReady = true;
                                Actor.waiting = true;
                                commandCode = 0;
                            }
                            // Step 16 passes false to handleMenuInput, steps 3 and 4 pass true.
                            if (commandCode == 16) {
                                handleMenuInput(false);
                            } else {
                                handleMenuInput(true);
                            }
                            if (tick == 0) {
                                GameState.drawWorld(screenGraphics);
                                GameState.drawAll(screenGraphics, false, true);
                            }
                            Actor.lastTick = 0L;
                            break;
                        // Finishes an item in progress: waits for rowCount animation cycles of the
                        // player sprite, then applies the result and puts the player back.
                        case 5:
                            {
                                if (tick == 0) {
                                    GameState.drawAll(screenGraphics, false, true);
                                }
                                Enemy sprite = actorSprites[0];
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
                                    int type = GameState.itemType(GameState.pendingRecord, 5);
                                    GameState.soundPlayer.play(GameState.soundId, 1);
                                    GameState.soundActive = false;
                                    int cost = GameState.costTable[GameState.slotOf(type, -1)];
                                    if (GameState.storyFlags[0] >= 5 && GameState.clock < GameState.clockLimit) {
                                        GameState.clock = GameState.clockLimit;
                                    }
                                    // After the cost is applied the clock rate goes back to 100,
                                    // one game millisecond per real millisecond.
                                    GameState.clockRate = 100L;
                                    GameState.pathCost(actorArray[0], GameState.menuSpan, cost + 5, false, false);
                                    sprite.setAnim(0);
                                    // The position saved in rowTarget by step 34 is restored
                                    // before any special placement below.
                                    actorArray[0].position[0] = rowTarget[0];
                                    actorArray[0].position[1] = rowTarget[1];
                                    // Returns without choosing a next step when portraits[0] is
                                    // null, asking for a repaint instead.
                                    if (GameState.portraits[0] == null) {
                                        initSaveBuffer();
                                        animating = true;
                                        break;
                                    }
                                    if (inputBlocked) {
                                        int slot = GameState.lookupSlot(39, 0);
                                        int[] pos = new int[2];
                                        GameState.posOf(slot, pos);
                                        actorArray[0].position[0] = pos[0];
                                        actorArray[0].position[1] = pos[1];
                                    }
                                    if (type == 11) {
                                        Actor.placeActor(0, 6);
                                    }
                                    // When goldRoll entries 48 and 49 differ, the value in 48
                                    // replaces the player's state[24] and step 6 runs before step
                                    // 7; otherwise step 7 follows directly.
                                    int goldNow = GameState.goldRoll[48];
                                    int goldBefore = GameState.goldRoll[49];
                                    if (goldBefore != goldNow) {
                                        actorArray[0].stats[24] = goldNow;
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
                                if (forceExit) {
                                    Actor.queueMessage(251, -1);
                                    commandCode = 17;
                                    break;
                                }
                                if (Actor.lastChoice != -1) {
                                    Actor.queueMessage(247 + Actor.lastChoice, -1);
                                    commandCode = 17;
                                    break;
                                }
                                if (GameState.selectedSlot == GameState.slotIndex(Actor.slotIntro) && menuSelection == 3 && pendingHint != -1) {
                                    Actor.queueMessage(245, Actor.slotIntro);
                                    pendingHint = -1;
                                    nextAction = 0;
                                    break;
                                }
                                // In location 1, early story flags block the action: flags 0 and
                                // 1 give message 249 and flag 2 gives 248, because the first test
                                // already catches the lower values.
                                if (GameState.storyFlags[0] <= 1 && currentLocation == 1) {
                                    Actor.queueMessage(249, -1);
                                    nextAction = 0;
                                    break;
                                }
                                if (GameState.storyFlags[0] <= 2 && currentLocation == 1) {
                                    Actor.queueMessage(248, -1);
                                    nextAction = 0;
                                    break;
                                }
                                if (tick == 0) {
                                    GameState.drawAll(screenGraphics, false, true);
                                }
                                // Each action row is read at fixed offsets: +5 animation, +6 and
                                // +7 target position, +8 effect, and +10 the cost data that step
                                // 14 passes to pathCost.
                                int offset = Actor.textEntry(GameState.actionRow, GameState.actionCol);
                                byte effect = Actor.textData[offset + 8];
                                // Queued pair (1, 0) needs state[24] of at least 20, (1, 1) at
                                // least 100 and (1, 2) at least 50; below that the action is
                                // dropped and play returns to step 0.
                                if (actionQueue[0] == 1 && actionQueue[1] == 0 && actorArray[0].stats[24] < 20) {
                                    nextAction = 0;
                                    backRequested = true;
                                    break;
                                }
                                if (actionQueue[0] == 1 && actionQueue[1] == 1 && actorArray[0].stats[24] < 100) {
                                    nextAction = 0;
                                    backRequested = true;
                                    break;
                                }
                                if (actionQueue[0] == 1 && actionQueue[1] == 2 && actorArray[0].stats[24] < 50) {
                                    nextAction = 0;
                                    backRequested = true;
                                    break;
                                }
                                // Both done flags are cleared when the next part starts, so step
                                // 12 can wait for the same pair to turn true again; a positive
                                // effect byte marks the action active with index -1.
                                if (GameState.animDone && GameState.moveDone) {
                                    GameState.actionTargetX = Actor.textData[offset + 6] & 0xff;
                                    GameState.actionTargetY = Actor.textData[offset + 7] & 0xff;
                                    playerSprite.action = -1;
                                    playerSprite.setAnim(Actor.textData[offset + 5] & 0xff);
                                    GameState.animDone = false;
                                    GameState.moveDone = false;
                                    GameState.stepAction();
                                    if (effect > 0) {
                                        Actor.nextScene = -1;
                                        Actor.setSceneLock(true);
                                    }
                                    nextAction = 12;
                                    break;
                                }
                                GameState.stepAction();
                                break;
                            }
                        // Waits for the action's animation and movement to finish; meanwhile the
                        // clock gains 100 per frame, so 30 frames add 3000.
                        case 12:
                            if (tick == 0) {
                                GameState.drawAll(screenGraphics, false, true);
                            }
                            if (GameState.animDone && GameState.moveDone) {
                                Actor.setSceneLock(false);
                                nextAction = 14;
                            } else {
                                GameState.stepAction();
                            }
                            GameState.clock += 100L;
                            break;
                        // With more than one message, the second becomes current and the list is
                        // emptied before nextMessage runs; with one or none, a confirm ends at
                        // step 14.
                        case 13:
                            if (actionConfirmed) {
                                if (Actor.messages.size() > 1) {
                                    Actor.message = (String) Actor.messages.elementAt(1);
                                    Actor.messages.removeAllElements();
                                    Actor.clearQueue();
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
                                Actor.selected = null;
                                Actor target = actorArray[GameState.selectedSlot];
                                int offset = Actor.textEntry(GameState.actionRow, GameState.actionCol);
                                GameState.pathCost(player, Actor.textData, offset + 10, false, false);
                                actionValue = Actor.textData[offset + 8];
                                target.addStat(9, actionValue);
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
                                Actor.selected = null;
                                uiSprites[18].action = -1;
                                target.dirty = false;
                                // With nothing queued, the target is reset and play resumes at
                                // step 0 with the rest of this frame treated as a repaint.
                                if (actionPointer <= 0) {
                                    actionPointer = 0;
                                    nextAction = 0;
                                    animating = true;
                                    target.restartAction();
                                    break;
                                }
                                // The two most recent queued actions sit at actionPointer - 2 and
                                // actionPointer - 1, so this path expects at least two entries.
                                byte firstAction = actionQueue[actionPointer - 2];
                                byte secondAction = actionQueue[actionPointer - 1];
                                int cell = GameState.cellAt(target.state[13]);
                                // Only the pair 3 then 2, at the mage's cell while the flag is 45,
                                // triggers the raider scene and moves the flag to 40.
                                if ((firstAction != 2 || secondAction != 1) && firstAction == 3 && secondAction == 2 && GameState.storyFlags[0] == 45 && cell == Actor.slotMage) {
                                    GameState.storyFlags[0] = 40;
                                    Actor.queueMessage(606, Actor.slotRaider);
                                    Actor.queueMessage(607, Actor.slotRaider);
                                    Actor.queueMessage(608, Actor.slotRaider);
                                    setGuide(Actor.slotRaider, 0, 0, true);
                                    Actor.waiting = true;
                                }
                                actionPointer = 0;
                                // Pending messages are shown first through step 17.
                                if (Actor.messages.size() > 0) {
                                    nextAction = 17;
                                    break;
                                }
                                if (Actor.waiting) {
                                    target.restartAction();
                                    nextAction = 0;
                                    animating = true;
                                    GameState.selectedSlot = -1;
                                    Actor.waiting = false;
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
                                    uiSheets[4].drawFrame(screenGraphics, 18, 0, 118, 124, 0, 0, 0);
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
                                    Actor.shiftQueue();
                                    Actor.lastSceneSet = true;
                                }
                                // Outside gameMode 1 and 2, play continues at step 0, or at 17
                                // again while messages remain; in those two modes it goes on to
                                // step 5.
                                if (gameMode != 1 && gameMode != 2) {
                                    nextAction = 0;
                                    if (Actor.messages.size() > 0) {
                                        nextAction = 17;
                                    } else {
                                        Actor.clearQueue();
                                        Actor.waiting = false;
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
                                    initMenu(6, 0, false);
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
                                    drawMenu(screenGraphics, false);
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
                                    if ((index = GameState.findHitbox(screenPos)) != -1 && ((hitbox = GameState.objects[index])[1] != cameraTargetX || hitbox[2] != cameraTargetY)) {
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
                                Actor.lastSceneSet = true;
                            }
                            GameState.drawWorld(screenGraphics);
                            backRequested = true;
                            GameState.drawScene(screenGraphics);
                            GameState.flushDraw();
                            GameState.drawOverlay(screenGraphics);
                            // The selected actor's panel is drawn during action steps 11, 12 and
                            // 14, in step 7 with a selection, or while idle with a selection
                            // outside steps 8, 16 and 17, except at flag 49 during a cutscene.
                            if (commandCode == 11 || commandCode == 12 || commandCode == 14 || commandCode == 7 && GameState.selectedSlot != -1 || Actor.lastTick != 0L
                                    && GameState.selectedSlot != -1 && commandCode != 16 && commandCode != 17 && commandCode != 8 && (GameState.storyFlags[0] != 49 || !cutsceneActive)) {
                                Actor.drawHud(screenGraphics, false);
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
                                    levelScore = 1;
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
                                                Actor.placeActor(Actor.slotGuard, 3);
                                                Actor.copySlotPosition(Actor.slotGuard, 3);
                                                actorSprites[GameState.slotIndex(Actor.slotGuard)].setAnim(18);
                                                Actor.placeActor(0, 7);
                                                actorArray[0].setAction(18, 0, -1);
                                                actorSprites[0].setAnim(18);
                                            } else {
                                                Actor.placeActor(Actor.slotScout, 4);
                                                Actor.copySlotPosition(Actor.slotScout, 4);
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
                                            levelScore = 0;
                                            panelTop = 0;
                                            panelBottom = 128;
                                            fadeClosing = false;
                                            if (GameState.storyFlags[0] == 47) {
                                                GameState.storyFlags[0] = 49;
                                                break;
                                            }
                                            setGuide(29, 0, 0, false);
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
                                            Actor.queueMessage(249, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                        if (Actor.lastChoice == 1 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 2 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 6) {
                                            Actor.queueMessage(248, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                        if (Actor.lastChoice == 0 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 0 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 7
                                                && GameState.itemType(GameState.itemIds[selectedItem], 5) != 18) {
                                            Actor.queueMessage(247, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                    }
                                    // Type 11 is refused once Actor.actionLevel reaches 3.
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 11 && Actor.actionLevel >= 3) {
                                        Actor.queueMessage(260, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    // In location 1, early flags block types 2, 19 and 0 with
                                    // message 253 or 249 depending on how early the story is; type
                                    // 0 also gives 248 at flag 2.
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 2 || GameState.itemType(GameState.itemIds[selectedItem], 5) == 19) {
                                        if (GameState.storyFlags[0] <= 0 && currentLocation == 1) {
                                            Actor.queueMessage(253, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                        if (GameState.storyFlags[0] <= 1 && currentLocation == 1) {
                                            Actor.queueMessage(249, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 0) {
                                        if (GameState.storyFlags[0] <= 0 && currentLocation == 1) {
                                            Actor.queueMessage(253, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                        if (GameState.storyFlags[0] <= 1 && currentLocation == 1) {
                                            Actor.queueMessage(249, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                        if (GameState.storyFlags[0] <= 2 && currentLocation == 1) {
                                            Actor.queueMessage(248, -1);
                                            nextAction = 0;
                                            break;
                                        }
                                    }
                                    // Type 11 is refused before flag 8 and at flag 20; 15 works
                                    // only at 33, 14 from 33 on, and 13 only at 15, where it
                                    // advances the story to 16 instead of being used.
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 11 && GameState.storyFlags[0] < 8) {
                                        Actor.queueMessage(253, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 11 && GameState.storyFlags[0] == 20) {
                                        Actor.queueMessage(253, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 15 && GameState.storyFlags[0] != 33) {
                                        Actor.queueMessage(254, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 14 && GameState.storyFlags[0] < 33) {
                                        Actor.queueMessage(254, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 13 && GameState.storyFlags[0] == 15) {
                                        setGuide(Actor.slotGuard, 0, 0, true);
                                        Actor.queueMessage(600, -1);
                                        nextAction = 0;
                                        GameState.storyFlags[0] = 16;
                                        break;
                                    }
                                    if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 13 && GameState.storyFlags[0] != 15) {
                                        Actor.queueMessage(254, -1);
                                        nextAction = 0;
                                        break;
                                    }
                                    // Minimum player state[24] by type: 2, 27, 28, 8 and 10 need
                                    // 5, 9 needs 15, 14 and 15 need 500, and other types pass;
                                    // failing gives message 251.
                                    if ((GameState.itemType(GameState.itemIds[selectedItem], 5) != 2 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 27 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 28
                                            || actorArray[0].stats[24] >= 5) && (GameState.itemType(GameState.itemIds[selectedItem], 5) != 8 || actorArray[0].stats[24] >= 5)
                                            && (GameState.itemType(GameState.itemIds[selectedItem], 5) != 9 || actorArray[0].stats[24] >= 15)
                                            && (GameState.itemType(GameState.itemIds[selectedItem], 5) != 10 || actorArray[0].stats[24] >= 5) && (GameState.itemType(GameState.itemIds[selectedItem], 5)
                                            != 14 && GameState.itemType(GameState.itemIds[selectedItem], 5) != 15 || actorArray[0].stats[24] >= 500)) {
                                        // Types with a cooldown are refused with message 244 while
                                        // it is above 0, otherwise it is set: 360 for most, 180
                                        // for type 25; type 22 only counts when featureUnlocked,
                                        // and type 24 not at flag 7.
                                        if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 20) {
                                            if (Actor.cooldowns[15] > 0L) {
                                                Actor.queueMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[15] = 360L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 5) {
                                            if (Actor.cooldowns[9] > 0L) {
                                                Actor.queueMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[9] = 360L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 22 && Actor.featureUnlocked) {
                                            if (Actor.cooldowns[16] > 0L) {
                                                Actor.queueMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[16] = 360L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 27) {
                                            if (Actor.cooldowns[22] > 0L) {
                                                Actor.queueMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[22] = 360L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 24 && GameState.storyFlags[0] != 7) {
                                            if (Actor.cooldowns[24] > 0L) {
                                                Actor.queueMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[24] = 360L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 25) {
                                            if (Actor.cooldowns[14] > 0L) {
                                                Actor.queueMessage(244, -1);
                                                nextAction = 0;
                                                break;
                                            }
                                            Actor.cooldowns[14] = 180L;
                                        } else if (GameState.itemType(GameState.itemIds[selectedItem], 5) == 28) {
                                            if (Actor.cooldowns[19] > 0L) {
                                                Actor.queueMessage(244, -1);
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
                                            Actor.loadParts(false);
                                            randomizeStats(actorArray[0], true);
                                            startLevel(actorArray[0], 0);
                                            Actor.loadParts(true);
                                        }
                                        nextAction = 2;
                                        break;
                                    }
                                    Actor.queueMessage(251, -1);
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
                                    drawMenu(screenGraphics, false);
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
                                        fontSize = 1;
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
                                drawMenu(screenGraphics, false);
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
                                    GameState.drawSlots(screenGraphics, currentLocation);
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
                                    fontSize = 1;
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
                                    actorSprites[0].setAnim(0);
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
                                drawMenu(screenGraphics, false);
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
                                    fontSize = 1;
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
                                if (!drawLoadingBar(stateTimer, 0) && !animating) {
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
                                    GameState.drawSlots(screenGraphics, currentLocation);
                                }
                            } else if (commandCode == 19) {
                                if (nextAction == -1) {
                                    if (!drawLoadingBar(stateTimer, 1) && !animating) {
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
                                            uiSheets[4].drawFrame(target, 18, 0, 118, 124, 0, 0, 0);
                                        }
                                        if (GameState.slotHint == 8) {
                                            textRenderer.drawText(target, GloftNYLF.getText(194), 2, 127, 36, 0);
                                        }
                                    }
                                    drawSoftkeyLabels();
                                    GameState.drawPanel(target);
                                }
                                Graphics pointerGraphics = screenGraphics;
                                // guideMarkers[2] names a hitbox to point at; its anchor becomes
                                // screen pixels x + 14 - cameraX and y - 7 - cameraY + 10, and the
                                // pointer is drawn only for x 1 to 127 and y 38 to 124.
                                if (guideMarkers[2] >= 0) {
                                    short hitboxIndex = guideMarkers[2];
                                    int[] pos;
                                    (pos = new int[2])[0] = GameState.objects[hitboxIndex][1] + 14 - GameState.cameraX;
                                    pos[1] = GameState.objects[hitboxIndex][2] - 7 - GameState.cameraY + 10;
                                    if (pos[0] > 0 && pos[0] < 128 && pos[1] > 37 && pos[1] < 125) {
                                        drawAt(pointerGraphics, pos[0] + guideMarkers[5], pos[1] - 12 + guideMarkers[6], 56);
                                    }
                                }
                                Graphics arrowGraphics = screenGraphics;
                                // Guide arrow in step 0 when some target is set, no set target is
                                // already selected, canDraw agrees and the story is not
                                // at 57.
                                if (commandCode == 0 && (!hintSuppressed && (guideMarkers[0] >= 0 || guideMarkers[1] >= 0 || guideMarkers[2] >= 0)
                                        && (guideMarkers[0] < 0 || guideMarkers[0] != GameState.selectedSlot) && (guideMarkers[1] < 0 || guideMarkers[1] != GameState.slotHint)
                                        && (guideMarkers[2] < 0 || guideMarkers[2] != GameState.chosenSlot) && canDraw() && GameState.storyFlags[0] != 57)) {
                                    // arrow towards the current goal, clamped to the screen border
                                    short goalX = guideMarkers[3];
                                    short goalY = guideMarkers[4];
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
                                    // In location 2, two exact arrow positions are moved to
                                    // other fixed spots.
                                    if (currentLocation == 2) {
                                        if (x == 68 && y == 80) {
                                            x = 57;
                                            y = 98;
                                        }
                                        if (x == 21 && y == 81) {
                                            x = 10;
                                            y = 100;
                                        }
                                    }
                                    drawAt(arrowGraphics, x, y, frame);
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
                                if (!gameActive) {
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
                                    if (Actor.lastSceneSet) {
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
                                                Actor.drawHud(messageGraphics, false);
                                                Actor.message = Actor.wrapText(text, 122);
                                                Actor.drawHud(messageGraphics, true);
                                                GameState.selectedSlot = savedSlot;
                                            }
                                        }
                                        Actor.lastSceneSet = false;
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
                                        Actor.drawHud(screenGraphics, false);
                                        Actor.animTime = 0L;
                                    } else if (commandCode == 11 || commandCode == 12 || commandCode == 14 || commandCode == 7 && GameState.selectedSlot != -1
                                            || Actor.lastTick != 0L && GameState.selectedSlot != -1 && commandCode != 16 && commandCode != 17) {
                                        if (commandCode == 0 && !cutsceneActive || commandCode != 32 && commandCode != 91 && commandCode != 33 && commandCode != 35
                                                && commandCode != 74 && commandCode != 8 && !cutsceneActive) {
                                            Actor.drawHud(screenGraphics, false);
                                        } else {
                                            Actor.animTime = 0L;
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
                                        if (GameState.slotHint == 2 && currentLocation == 1 || GameState.slotHint == 1 && currentLocation == 0 || GameState.slotHint == 3 && currentLocation == 2) {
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
                                    Actor.drawHud(screenGraphics, false);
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
                            // Steps 86 and 87 add frameDelta until drawFadeBar agrees, then start
                            // play, clear the history and ask for a redraw; 86 also draws the
                            // scene once.
                            if (commandCode == 86) {
                                if (drawFadeBar(stateTimer)) {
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
                                if (drawFadeBar(stateTimer)) {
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
            // same frame then resets the players and copies currentLocation into subState.
            case 9:
                {
                    if (subState == -1) {
                        initMenu(4, currentLevel, false);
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
                        subState = currentLocation;
                        menuIndices[0] = currentLevel;
                        uiSprites[12].setAnim(61);
                    } else {
                        drawTitleScreen(screenGraphics);
                    }
                    tick++;
                    break;
                }
            // Map screen: command 24 is the page list, 25 the second page, and -1 returns to play.
            case 10:
                {
                    Enemy mapSprite = uiSprites[7];
                    switch (commandCode) {
                        // Returns to step 0 with idleTime 1000, which starts the short idle
                        // animation.
                        case -1:
                            screenState = 8;
                            commandCode = 0;
                            GameState.drawAll(screenGraphics, true, true);
                            Actor.lastTick = 1000L;
                            tick = 0;
                            break;
                        case 24:
                            if (tick == 0 || animating || mapDirty) {
                                if (animating) {
                                    screenGraphics.setClip(0, 0, 128, 128);
                                    screenGraphics.setColor(0);
                                    screenGraphics.fillRect(0, 0, 128, 128);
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
                                (marker = uiSprites[9]).setAnim(9);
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
                                    screenGraphics.setColor(0);
                                    screenGraphics.fillRect(0, 0, 128, 128);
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
                                (scrollBar = uiSprites[9]).setAnim(11);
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
                                    // and sets savePending; otherwise key 13 returns to play.
                                    if (returnState == 13) {
                                        if (keyStates[14] < 0 || actionConfirmed) {
                                            screenState = 8;
                                            commandCode = 20;
                                            returnState = -1;
                                            savePending = true;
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
                        int savedX = (sprite = uiSprites[7]).x;
                        int savedY = sprite.y;
                        int savedDir = sprite.action;
                        sprite.x = 16384;
                        sprite.y = 16384;
                        GameState.highlightSlot = -1;
                        sprite.x = savedX;
                        sprite.y = savedY;
                        sprite.action = savedDir;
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
                            uiSprites[8].setAnim(anim);
                            uiSprites[8].x = 16384;
                            uiSprites[8].y = 15360;
                            uiSprites[8].label.drawFrame(screenGraphics, uiSprites[8].action - 1, 0, 64, 60, 0, 0, 0);
                            uiSprites[8].draw(screenGraphics);
                            uiSprites[8].update();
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
                    Enemy heroSprite = actorSprites[0];
                    Enemy frame = uiSprites[7];
                    Enemy overlay = uiSprites[8];
                    screenGraphics.setClip(0, 0, 128, 128);
                    Actor.nextImageSlots[0] = 0;
                    Actor.nextImageSlots[1] = 0;
                    int background = 3633322;
                    // Setup defaults: state[0] 1, state[2] to [7] set to 2, 8, 1, 6, 1, 8, the
                    // label from frameSets[1], and appearance 7 + (1 << 1) = 9.
                    if (subState == -1) {
                        logoImage = null;
                        Actor.loadParts(false);
                        for (int k = 2; k <= 6; k += 2) {
                            hero.stats[k] = 0;
                            hero.stats[k + 1] = 0;
                        }
                        hero.stats[0] = 1;
                        heroSprite.label = frameSets[1];
                        hero.stats[2] = 2;
                        hero.stats[3] = 8;
                        hero.stats[4] = 1;
                        hero.stats[5] = 6;
                        hero.stats[6] = 1;
                        hero.stats[7] = 8;
                        hero.buildBaseFrames(7 + (hero.stats[0] << 1), false);
                        if (characterName == null) {
                            characterName = GloftNYLF.getText(147);
                        }
                        subState = 0;
                        fillScreen(background);
                        frame.drawAt(screenGraphics, 16384, 16384, 19);
                        GameState.drawAll(screenGraphics, false, true);
                        break;
                    }
                    // Confirm and keyStates[14] are set just before drawMenu, so the check after
                    // it proceeds unless both change in between.
                    if (Actor.hint != null) {
                        actionConfirmed = true;
                        keyStates[14] = -1;
                        drawMenu(screenGraphics, false);
                        if (!actionConfirmed && keyStates[14] >= 0) {
                            break;
                        }
                        if (highlight == 1) {
                            fillScreen(background);
                            frame.drawAt(screenGraphics, 16384, 16384, 19);
                            GameState.drawAll(screenGraphics, false, true);
                            break;
                        }
                        // Any answer other than 1 starts a new game: currentLocation 1, gameMode 2,
                        // storyFlags[1] -1 so the first play frame sees a fresh start, and step 20
                        // on screen 8.
                        Actor.loadParts(true);
                        currentLocation = 1;
                        frameCounter2 = 0;
                        Actor.sceneIndex = 1;
                        gameMode = 2;
                        Actor.resetState();
                        guideTarget = -2;
                        GameState.storyFlags[1] = -1;
                        Actor.currentText = "";
                        screenState = 8;
                        drawPending = true;
                        stateTimer = 0;
                        hasTitle = true;
                        commandCode = 20;
                        nextAction = -1;
                        drawPending = true;
                        break;
                    }
                    int appearance = 7 + (hero.stats[0] << 1);
                    int gender = hero.stats[0];
                    int keyLeft = keyStates[3] == 1 ? 1 : 0;
                    int keyRight = keyStates[4] == 1 ? 1 : 0;
                    int keyUp = keyStates[1] == 1 ? 1 : 0;
                    // keyFire is 1 only when keyStates[5] equals 1.
                    int keyFire = keyStates[5] != 1 && keyStates[5] != 1 ? 0 : 1;
                    // Up and down move between the rows; the screen is drawn again without the
                    // old highlight.
                    if (keyUp != 0 && subState > 0 || keyStates[2] == 1 && subState < 8) {
                        subState += keyUp != 0 ? -1 : 1;
                        fillScreen(background);
                        GameState.drawAll(screenGraphics, false, true);
                    }
                    // Row 1 is not editable: it becomes 0 when keyStates[1] is 1 and 2 otherwise.
                    if (subState != 63 && subState == 1) {
                        subState = keyUp != 0 ? 0 : 2;
                    }
                    int changed = 0;
                    frame.x = 16384;
                    frame.y = 16384;
                    frame.action = -1;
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
                        int frames = partSheets[gender][part].count / partCounts[gender][part];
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
                            hero.stats[0] = hero.stats[0] + 1 & 1;
                            gender = ((appearance = 7 + (hero.stats[0] << 1)) - 7) / 2;
                            heroSprite.label = frameSets[gender];
                            for (int k = 2; k <= 6; k += 2) {
                                hero.stats[k] = 0;
                                hero.stats[k + 1] = 0;
                            }
                            if (hero.stats[0] == 0) {
                                hero.stats[2] = 0;
                                hero.stats[3] = 15;
                                hero.stats[4] = 0;
                                hero.stats[5] = 0;
                                hero.stats[6] = 0;
                                hero.stats[7] = 12;
                            } else {
                                hero.stats[2] = 2;
                                hero.stats[3] = 8;
                                hero.stats[4] = 1;
                                hero.stats[5] = 6;
                                hero.stats[6] = 1;
                                hero.stats[7] = 8;
                            }
                            changed = 1;
                            background = 3633322;
                        }
                        if (hero.stats[0] == 0) {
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
                                hero.stats[option + 2] -= statSteps[option];
                            } else if (keyRight != 0) {
                                hero.stats[option + 2] += statSteps[option];
                            }
                            // wrap around at the limits
                            if (keyLeft != 0 || keyRight != 0) {
                                // With min 0, max 8 and step 1, left from 0 gives -1, which
                                // becomes 8, and right from 8 gives 9, which becomes 0.
                                if (hero.stats[option + 2] < minStats[option]) {
                                    hero.stats[option + 2] = maxStats[option];
                                }
                                if (hero.stats[option + 2] > maxStats[option]) {
                                    hero.stats[option + 2] = minStats[option];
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
                            frame.action = -1;
                            frame.drawAt(screenGraphics, anchor[0] << 8, anchor[1] << 8, anim);
                            if (anim != 24 && anim != 25) {
                                screenGraphics.setClip(0, 0, 128, 128);
                                overlay.drawAt(screenGraphics, frame.x, frame.y, anim + 1);
                                overlay.update();
                            }
                        }
                        screenGraphics.setClip(0, 0, 128, 128);
                        if (changed != 0) {
                            // A change drops the frame cache of the edited part: (subState - 1) / 2
                            // indexes {3, 3, 0, 2}, so rows 3 and 4 clear part 3, rows 5 and 6
                            // part 0 and rows 7 and 8 part 2, matching the parts shown above.
                            int[] parts = {3, 3, 0, 2};
                            if (subState > 1 && partSheets[gender][parts[(subState - 1) / 2]] != null) {
                                partSheets[gender][parts[(subState - 1) / 2]].images = null;
                            }
                            hero.buildBaseFrames(appearance, false);
                            // The next frame draws everything again with the new look.
                            forceRedraw = true;
                            drawPending = true;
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
                    if (animating || lastHighlight != subState) {
                        lastHighlight = subState;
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
                        lastHighlight = -1;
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
                drawMenu(screenGraphics, false);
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
                drawMenu(screenGraphics, false);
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
                    Label heroLabel = (heroSprite = actorSprites[hero.state[5]]).label;
                    heroLabel.palette = hero.state[15];
                    heroSprite.facing = 0;
                    // Positions have eight fractional bits: 15104 and 20224 are x 59 and 79, and
                    // 24576 is y 96; facings 0 and 1 turn the two figures towards each other.
                    heroSprite.drawAt(buffer, 15104, 24576, 19);
                    Actor partner = actorArray[GameState.slotIndex(Actor.slotGuard)];
                    Enemy partnerSprite;
                    (partnerSprite = actorSprites[partner.state[5]]).label.palette = partner.state[15];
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
                    loadSettings(true, false);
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
                            if (iconImage == null) {
                                byte[] titleBytes;
                                iconImage = Image.createImage(titleBytes = GloftNYLF.readResource(3), 0, titleBytes.length);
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
        updateKeyStates();
        // animating lives for one frame: it is cleared here and raised again only by a drawPending
        // set during this frame.
        animating = false;
        if (drawPending) {
            animating = true;
            highlightRow = -1;
            drawPending = false;
        }
        // These two flags last one frame and start cleared on every frame.
        animating2 = false;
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
            (marker = uiSprites[11]).label.drawFrame(screenGraphics, 3, 0, actorSprites[0].x + 1200 >> 8, -8000 + actorSprites[0].y >> 8, 0, 0, 0);
            marker.x = actorSprites[0].x + 2400;
            marker.y = -11700 + actorSprites[0].y;
            marker.draw(screenGraphics);
            marker.update();
        }
    }

    /*
     * Handles key input and draws the soft-key labels and a logo, keeping everything in static fields
     * that other classes read and set. While active is set, keyPressed drives a four-entry menu.
     * Otherwise it turns raw key codes into slots of keyStates through mapKeyToIndex, and keyReleased
     * and updateKeyStates then age those slots. drawSoftkeyLabels picks its two labels from
     * screenState, returnState, commandCode and Actor.hint. screenGraphics must be set before any
     * drawing, or before fire is pressed in stage 8.
     */


    protected final void keyPressed(int keyCode)
    {
        // In menu mode every key except -7 is handled here and then returns, so keyStates is left
        // untouched.
        if (active && keyCode != -7) {
            if (keyCode == -1 || keyCode == 50) {
                      // Moving up from 0 gives -1, which wraps to 3; moving down from 3 gives 4,
                      // which wraps to 0.
                      if (--cursorPos < 0)  cursorPos = 3;
                  }
            if (keyCode == -2 || keyCode == 56) {
    if (++cursorPos == 4) cursorPos = 0;
                  }
            if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
                if (cursorPos == 0) {
                    highlightRow = 0;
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
                    // This simplifies to menuIndices[1] - 4, so a value of 7 writes to menuIds[3].
                    int index = 3 - (7 - menuIndices[1]);
                    if (GloftNYLF.isAltMode)  {
                        menuIds[index] = 215;
                    } else  {
                        menuIds[index] = 219;
                        GloftNYLF.stopSound();
                    }
                } else if (cursorPos == 1) {
                    active = false;
                    screenState = 15;
                    subState = -1;
                } else if (cursorPos == 2) {
                    active = false;
                    screenState = 14;
                    subState = -1;
                } else {
                    active = false;
                    returnToMenu = true;
                    screenState = 17;
                    drawPending = true;
                    commandCode = 100;
                }
            }
            System.out.println(new StringBuffer().append("bbbbbbb=").append(keyCode).toString());
            return;
        }
        if (keyCode == -7) {
            // Presses of -7 that come within 500 ms of the last accepted press are dropped.
            if (System.currentTimeMillis() - idleTimestamp <= 500L) return;
            idleTimestamp = System.currentTimeMillis();
        }
        if (screenState != 8) drawSkip = 0;
        if ((keyCode == 53 || keyCode == -5) && screenState == 8) {
            backRequested = true;
        }
        if (backRequested) drawSkip = 0;
        if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
            fireHeld = true;
            // Fire keys get their own debounce, and -7 is not among them, so each key passes at
            // most one check.
            if (System.currentTimeMillis() - idleTimestamp <= 500L) return;
            idleTimestamp = System.currentTimeMillis();
            // Draws a filled box with string 175 straight onto screenGraphics. drawSkip = 1 then
            // stops the labels from covering it.
            if (screenState == 8 && !hintReady && commandCode == 3) {
                drawSkip = 1;
                screenGraphics.setColor(5289184);
                screenGraphics.fillRect(10, 45, 108, 30);
                textRenderer.drawText(screenGraphics, GloftNYLF.getText(175), 38, 55, 0, 0);
            }
        }
        // Only the newest key counts. After this reset, the lines below always leave the mapped
        // slot at 1.
        clearKeyStates();
        byte keyIndex = mapKeyToIndex(keyCode);
       if (keyStates[keyIndex] > 0) return;
                if(keyStates[keyIndex] < 0)keyStates[keyIndex] = 0;
                  if(keyStates[keyIndex] < 126) keyStates[keyIndex] = (keyStates[keyIndex] += 1);
     }


    protected final void keyReleased(int keyCode)
    {
        // Shared slots mean that releasing '2' or -1 both mark slot 1. Unknown codes fall into
        // slot 0.
        byte keyIndex = mapKeyToIndex(keyCode);
         // a negative count marks a key that has been released
         if(keyStates[keyIndex] > 0)keyStates[keyIndex] = (byte) (-keyStates[keyIndex]);
    }


    private static byte mapKeyToIndex(int keyCode)
    {
        // Returns a slot in the range 0 to 14 to match the 15-entry loops. Direction codes and
        // digit codes share slots, so for example both -3 and 52 give 3.
        if (keyCode == -7 || keyCode == -21 || keyCode == 21) return 13;
          if (keyCode == -6 || keyCode == -22 || keyCode == 22) return 14;
          if (keyCode == -1) return 1;
          if (keyCode == -3) return 3;
          if (keyCode == -4) return 4;
          if (keyCode == -2) return 2;
          if (keyCode == -5) return 5;
          if (keyCode == 35) return 12;
          if (keyCode == 42) return 11;
          if (keyCode == 48) return 6;
          if (keyCode == 49) return 7;
          if (keyCode == 50) return 1;
          if (keyCode == 51) return 8;
          if (keyCode == 52) return 3;
          if (keyCode == 53) return 5;
          if (keyCode == 54) return 4;
          if (keyCode == 55) return 9;
          if (keyCode == 56) return 2;
          if (keyCode == 57) return 10;
          return 0;
    }


    /**
     * Call this once per update. A new press at 1 becomes 2 and is then negated to -2, and on the
     * next call it is cleared to 0, so a press is seen for a single update.
     */
    private static void updateKeyStates()
    {
        for (int i = 0; i < 15; i++)
        {
            if (i == 5) {
                actionConfirmed = false;
                // This is checked before the slot is advanced, so it only catches a press or
                // release that happened since the last call.
                if (keyStates[i] == 1 || keyStates[i] == -1) actionConfirmed = true;
            }
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                    continue;
                }
                if (keyStates[i] < 126) {
                    keyStates[i]++;
                    // On screen 8 with commandCode 0, slots below 13 are not negated. They keep
                    // counting up to 126 for as long as the key is held.
                    if (screenState == 8 && commandCode == 0) {
                        if (i >= 13) {
                            keyStates[i] = (byte) (-keyStates[i]);
                        }
                    } else {
                        keyStates[i] = (byte) (-keyStates[i]);
                    }
                }
            }
        }
    }


    private static void clearKeyStates()
    {
        for (int i = 0; i < 15; i++) {
            keyStates[i] = 0;
        }
    }


    static void drawSoftkeyLabels()
    {
        String s1 = " ";
        // s1 becomes the right label, which is copied into s2. Screens 3, 16 and 17, and screen 11
        // when it has a hint or a positive commandCode, always get a blank.
        if (screenState != 3 && screenState != 16 && screenState != 17 && (screenState != 11 || Actor.hint == null && commandCode <= 0)) {
            if (screenState == 14 || screenState == 15) {
                s1 = GloftNYLF.getText(232);
            } else if (commandCode == 74 || commandCode == 17 || (screenState == 10 && returnState == 13)) {
                 s1 = " ";
            }else if ((screenState == 10 && returnState != 13) || (screenState == 11 && Actor.hint == null && commandCode != 90) || commandCode == 32 || commandCode == 3 || commandCode == 4 || commandCode == 34 || commandCode == 16 || (screenState == 9 && commandCode == 31)) {
                s1 = GloftNYLF.getText(193);
            } else if (screenState == 6) {
                 s1 = " ";
            } else if (screenState == 8 && commandCode != 0) {
                 s1 = " ";
            } else if (screenState == 5 || screenState == 21) {
                 s1 = " ";
            } else if (screenState != 8) {
                 s1 = "";
            }
        } else {
            s1 = " ";
        }
        String s2 = s1;
        String s3 = " ";
        // s3 is the left label. The order of these tests matters, because the first match wins.
        if (screenState == 16 || screenState == 17 || (screenState == 11 && Actor.hint != null) || (screenState == 10 && returnState == 13) || screenState == 3 || (screenState != 9 && commandCode == 91)) {
            s3 = GloftNYLF.getText(234);
        } else if (screenState == 14 || screenState == 5 || screenState == 21) {
             s3 = " ";
        } else if (commandCode == 74) {
                s3 = GloftNYLF.getText(195);
        } else if (screenState == 15 || commandCode == 17) {
                s3 = GloftNYLF.getText(194);
        } else if (screenState == 11 && Actor.hint == null) {
            if (commandCode <= 0) s3 = GloftNYLF.getText(178);
            if(commandCode == 90) {
                s3 = GloftNYLF.getText(234);
            }
        } else if ((commandCode == 3 || commandCode == 4 || commandCode == 34 || commandCode == 16 || commandCode == 32 || commandCode == 92 || (commandCode == 35 && Actor.hint != null)) || (screenState == 6 || (screenState == 13 && subState < 4))) {
                s3 = GloftNYLF.getText(195);
        } else if (screenState == 6) {
                s3 = GloftNYLF.getText(221);
        } else if (screenState == 8 && commandCode != 0) {
                s3 = " ";
        } else if (screenState == 9 && Actor.pendingFlags[currentLevel] == 1 && commandCode == 31) {
                s3 = GloftNYLF.getText(195);
        } else if (screenState != 10 && screenState != 8) {
                s3 = "";
        }
        if (drawSkip != 1)
        {
            // Labels are also hidden in stage 8 after a back request when commandCode is 3 or 34,
            // unless hintReady is set.
            if (screenState != 8 || !backRequested || hintReady || (commandCode != 3 && commandCode != 34))
            {
                if (screenState == 6)  {
                    textRenderer.drawText(screenGraphics, s3, 2, 127, 36, 1);
                } else  {
                    textRenderer.drawText(screenGraphics, s3, 2, 127, 36, 0);
                }
                textRenderer.drawText(screenGraphics, s2, 126, 127, 40, 0);
            }
        }
    }


    /**
     * Always returns 1. The logo is not drawn while the menu is active or an exit is being
     * confirmed.
     */
    private static int drawLogo(Graphics graphics) {
        if (active || returnToMenu) return 1;
        // The logo is loaded only once, from item 1 of resource "/0", and is cached in logoImage
        // for later calls.
        if (logoImage == null) {
            GloftNYLF.openPack("/0");
            byte[] array = GloftNYLF.readResource(1);
            GloftNYLF.releaseResources();
            logoImage = Image.createImage(array, 0, array.length);
        }
        MainCanvas.fillScreen(12182003);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the image is centred on x = 64.
        graphics.drawImage(logoImage, 64, 2, 17);
        return 1;
    }
}

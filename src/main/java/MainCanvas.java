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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share one menu, decoder and game state.
 */
public final class MainCanvas extends Canvas implements Runnable
{
    static boolean gameStarted = false;
    /**
     * paintMenu changes its layout for the values 6, 8, 9, 13 and 16.
     */
    static int screenState;
    static int subState;
    static int lastAction;
    static int itemCount;
    static int lastTextWidth;
    static boolean animating;
    private static boolean drawPending;
    private static boolean animating2;
    private static boolean dirty = false;
    static Enemy[] actors;
    static Label[] frameSets;
    static Label[][] cellItems;
    static byte[][] animFrames;
    static byte[][] frameCounts;
    static Actor[] actors2;
    static Enemy[] effectSprites;
    static Label[] buttons;
    static Enemy[] cursorSprites;
    private static byte previousCommand;
    /**
     * paintMenu gives the menu a minimum width of 64 for some codes, and code 3 makes the
     * highlight fills one pixel taller and wider.
     */
    static byte commandCode;
    static byte nextAction;
    private static byte lastKey = -1;
    static byte selectedIndex;
    static int actionCount;
    /**
     * When this is 0, paintMenu copies the selected row into lastChoice; when it is 1, into
     * choiceLimit.
     */
    static int actionPointer;
    static byte[] actionQueue = {-1, -1, -1};
    private static int pendingKey = -1;
    private static int lastHighlight2 = -1;
    static int frameCounter2 = 0;
    static int checksum = 0;
    private static long lastTickTime;
    static int actionTicks;
    static boolean needsRepaint = false;
    static int menuIndex;
    static Label textRenderer;
    private static Image logoImage;
    private static Image cursorImage;
    private static Image iconImage;
    static int[] menuIds = new int[16];
    private static int[] menuFlags = new int[16];
    private static String[] menuLabels = new String[16];
    static String messageText;
    private static String prevStatusText;
    /**
     * Menu descriptor: [0] is the selected row, [1] is the row count including any back row, [2]
     * is the title text id, and initMenu sets [4] and [5] to -1.
     */
    private static int[] menuIndices = new int[6];
    static int[] goldAmount = null;
    static int menuCount;
    static boolean hasTitle;
    static boolean hasFooter;
    private static int pageIndex;
    private static int[] pageStack;
    static String currentCaption;
    private static byte optionMode;
    static byte playerFacing;
    private static boolean hasSaveData;
    static int menuLength;
    static int[] frameTimes;
    private static boolean hasError;
    private static boolean keysLocked;
    private static int animPhase;
    static byte[] soundIds;
    private static Image backImage;
    private static boolean active;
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
    private static int lastChoice;
    private static int choiceLimit;
    private static boolean forceExit;
    private static boolean leftPressed;
    private static boolean debugOutput;
    static byte fontSize;
    private static byte[] settingsBuffer;
    static byte[] levelData;
    private static int highlight;
    private static int lastHighlight;
    private static boolean hasDetails;
    private static boolean gameActive;
    private static int pressCount;
    private static boolean fireHeld;
    private static int[] colorSequence;
    static boolean backRequested;
    static int currentLevel;
    private static int levelScore;
    private static boolean hasHighScore;
    private static int highScore;
    private static short[] animFrames2;
    private static boolean inputBlocked;
    public static int coins;
    public static boolean keyHeld;
    private static boolean isDemoMode;
    private static int[] levelData2;
    private static int[] minStats;
    private static int[] rowSpacing;
    /**
     * drawLoadingBar and drawFadeBar draw through this without a null check, so it must be set
     * before either is called.
     */
    static Graphics screenGraphics = null;
    private long frameStart;
    private static byte[] keyStates;
    private static boolean paused;
    private static long elapsedTime;
    private boolean isDirty = false;
    /**
     * paintMenu's blink uses this counter modulo 10, so a blinking row shows for 5 frames out of
     * every 10.
     */
    private static long frameCounter;
    static long frameDelta;
    private static long lastFrameTime;
    private static boolean isFirstRun;
    private static boolean fullVersion;
    private static boolean autoPlayActive;
    private long idleTimestamp = -1L;
    private static int drawSkip;
    private static boolean actionConfirmed;
    static int[] scoreTable;
    private static int bonusCount;
    private static boolean isSoundOn;
    private static boolean confirmExit;
    private static int maxLives;
    private static int livesLeft;
    private static int panelBottom;
    private static int panelMiddle;
    static boolean hardMode;
    static boolean isPrivacyShown;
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
     * positive palette is also stored on the Label after loading.
     */
    static void loadLabel(int resourceId, Label[] labels, int index, boolean buildFrames, boolean release, int palette, boolean loadFlag) {
        byte[] data = GloftNYLF.loadResource(resourceId);
        labels[index] = new Label();
        labels[index].load(data, 0, palette, loadFlag);
        if (buildFrames)
            labels[index].buildFrames(0, 0, -1, -1, 0, 1);
        if ((buildFrames) && (release))
            labels[index].releaseData();
        if (palette > 0)
            labels[index].palette = palette;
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
            lastChoice = menuIndices[0];
        if (actionPointer == 1)
            choiceLimit = menuIndices[0];
        // An unchanged selection draws nothing, except that screen 8 may blink a row it wants
        // noticed.
        if (highlightRow == menuIndices[0]) {
            if ((GameState.selectedActor != ((-1))) && (screenState == 8)) {
                int blinkRow = -1;
                // The blink row is 2 when menuIds[2] is 41, else 3 when menuIds[3] is 31, and only
                // applies under this pending-action and actor-slot condition.
                if ((GameState.pendingActions != null) && (GameState.pendingActions[0] == 45) && (actors2[GameState.selectedActor].state[13] == Actor.slotMage) && ((actionPointer == 0) || (actionPointer == 1))) {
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
                    textRenderer.drawString(graphics, GloftNYLF.getText(menuIndices[2]), menuX + menuWidth / 2, menuTop + 1 + 3, 17, 0);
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
        if ((screenState == 13) && (buttons[4] != null))
            buttons[4].paintFrame(graphics, 30, 0, menuX + 3, menuTop + rowHeight + (menuIndices[0]) * columnWidth + 4, 0, 0, 0);
        drawInventoryRow(menuIndices[0], rowOption);
        // Remembering the drawn highlight is what lets the next call repaint only the changed
        // rows.
        highlightRow = menuIndices[0];
    }

    static {
        // Unused tables.
        int[] palette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
        pageIndex = 0;
        pageStack = new int[2];
        hasSaveData = false;
        animPhase = 0;
        soundIds = new byte[] {3, 11, 1};
        active = false;
        cursorPos = 0;
        // Row pitch in pixels used by paintMenu for every row position and fill.
        columnWidth = 11;
        // -1 marks that no choice has been recorded yet by paintMenu.
        lastChoice = -1;
        choiceLimit = -1;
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
        highScore = 0;
        animFrames2 = new short[] {-1, -1, -1, -1, -1, 0, 0};
        inputBlocked = false;
        coins = -2;
        keyHeld = false;
        isDemoMode = false;
        levelData2 = new int[] {2, 16, 2, 15, 2, 15};
        minStats = new int[] {0, 0, 0, 0, 0, 0};
        rowSpacing = new int[] {1, 1, 1, 1, 1, 1};
        byte[] letters2 = {3, -1, -1, 3, -1, -1, 3, -1, 0, 3, -1, -1, 3, 3, -3, -1, -1, 3, 3, -3, -1, 3, -1, 0, 3, 3, -1, -1,
                -2, 3, -1, 3, -1, 0, 3, 3, -1, -1, -1, 2, -1, -1, 3, 1, 0, -1, -1, 3, -1, 3, 3, -1, -1, -1, -3, -1, 3,
                0, 0, -1};
        screenGraphics = null;
        paused = false;
        frameCounter = 0L;
        frameDelta = 0L;
        lastFrameTime = 0L;
        isFirstRun = false;
        fullVersion = false;
        autoPlayActive = false;
        drawSkip = 0;
        scoreTable = new int[21];
        bonusCount = 0;
        isSoundOn = true;
        confirmExit = false;
        maxLives = 10;
        livesLeft = 0;
        panelBottom = 128;
        panelMiddle = 64;
        hardMode = false;
        isPrivacyShown = false;
    }
}

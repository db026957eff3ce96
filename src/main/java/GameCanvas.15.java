/*
 * Drives the game's canvas. A thread started by startGame runs a loop that repaints about every 80
 * ms, and each unpaused paint hands the value in difficulty to updateState in numbered phases: 0
 * on entry, 1 and 2 every frame, 3 on leaving, 6 on resume and 7 on pause. A change of that value
 * is queued in eventType and eventPending and applied at the end of a paint. Resources are read
 * through a 10-byte-per-entry index loaded from resource "0": readResourceBlock keeps one
 * forward-only stream open, and unpackResource turns a block into an offset table that readString
 * reads. hideNotify and showNotify stop and resume audio, pause and unpause the loop, and remember
 * and restore the screen held in counters[0].
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The same instance is both the displayed Canvas and the Runnable of the game thread, so every
 * field is static and shared between that thread and the system's paint and key callbacks.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * run sleeps for whatever part of this interval the measured time since the previous iteration
     * has not used.
     */
    private static final int FRAME_TIME_MS = 80;

    // bits of inputFlags
    private static final int RUNNING_FLAG = 1;
    private static final int PAUSED_FLAG = 2;

    public static int barBottom = ((GameCanvas) null).barTop + ((GameCanvas) null).barHeight + ((GameCanvas) null).barOffset;

    private static int itemHeight = 11;

    private static int lastIndex = 2;

    private static long frameTime = 0L;

    private static int columnCount = 4;

    private static byte[] buffer;

    private static Sprite[] sprites;

    private static Image[] images;

    public static boolean[] flags;

    private static byte[] stateBytes;

    public static int[] counters;

    /**
     * Number of usable slots in trackData and trackTimes; playTrack ignores any id at or above it.
     */
    private static int trackTotal;

    /**
     * One complete encoded audio file per track, wrapped in a stream when played; a null slot
     * makes playTrack return without stopping the current track.
     */
    private static byte[][] trackData;

    private static boolean backgroundDrawn;

    private static boolean flagThree;

    private static Actor activeSprite;

    /**
     * When it is 1, hideNotify does not record the current screen in savedScreen.
     */
    private static int modeFlag = 0;

    private static int[][] layoutTable;

    private static String[] stringList = null;

    private static int[][] valueTable = null;

    private static byte[][] dataBlocks;

    public static String[] texts;

    public static boolean settingFlag;

    private static boolean active;

    public static boolean musicOn;

    static boolean ready;
    /**
     * Read with busy in showNotify: a resume to screen 2 calls restoreSaved only when this is set
     * and busy is not.
     */
    static boolean hasSave;

    /**
     * While set, hideNotify returns at once, so audio, input and the pause bit are left as they
     * are.
     */
    private static boolean busy;

    private static Graphics screenGraphics;
    /**
     * Holds RUNNING_FLAG, which keeps run looping, and PAUSED_FLAG, which suppresses repaints in
     * run and all per-frame work in paint.
     */
    private static int inputFlags;
    private static long prevTime;
    private static long lastTime;
    /**
     * Milliseconds between the starts of the last two loop iterations, or 100 after the clock goes
     * backwards; paint adds it to elapsedTime.
     */
    private static long elapsedTicks;

    /**
     * Advanced once per loop iteration, except while difficulty is 4 and counters[0] is 31.
     */
    public static int frameCounter2;

    /**
     * Priority per track: a playing track is not replaced by one whose value here is smaller.
     */
    private static int[] trackTimes;

    private static int paintCount;

    private static boolean menuDirty;
    private static boolean dirty;
    private static int animStep;
    private static int animDelay;

    /**
     * First argument of every updateState call; paint replaces it with eventType when eventPending
     * is set.
     */
    public static int difficulty;
    /**
     * Value to move to, -1 when none; only used when eventPending is true.
     */
    private static int eventType;
    private static boolean eventPending;
    /**
     * Makes the next processed paint run phase 0 and reset frameCounter and elapsedTime.
     */
    private static boolean firstFrame;
    private static int frameCounter;
    private static long elapsedTime;
    /**
     * keyCodeToFlag bits of every key pressed since the last phase-1 updateState; paint clears it
     * right after that call.
     */
    public static int inputMask;
    /**
     * Holds at most the bit of the most recently pressed key, because keyPressed clears it before
     * setting; keyReleased removes that bit.
     */
    public static int keyDown;
    /**
     * Bits of keys released since the last phase-1 updateState, cleared together with inputMask.
     */
    private static int keyUpBits;

    /**
     * playTrack does nothing while this is false.
     */
    private static boolean audioReady;

    /**
     * counters[0] captured by hideNotify, or -1; showNotify uses it to pick the screen to resume
     * to.
     */
    private static int savedScreen = -1;
    private static int savedSub;
    private static int savedKeyA;
    private static int savedKeyB;
    /**
     * Track to restart in showNotify, -1 for none; the capture in paint and hideNotify only ever
     * stores 0 here.
     */
    private static int pendingTrack = -1;

    private static Player player;
    /**
     * -1 when nothing plays; set before the new player is created so a failed creation still
     * leaves the id recorded.
     */
    private static int playingTrack;

    private static byte[] resourceIndex; // full content of file 0 (the "packer")
    /**
     * The single open resource stream; resourceType names the file it reads and resourcePos counts
     * the bytes already consumed from it.
     */
    private static InputStream dataStream;
    private static int resourceType;
    private static int resourcePos;
    /**
     * While positive, each paint decrements it and returns before any drawing or state work, so it
     * counts paints to skip.
     */
    private static int lastAction;
    /**
     * Set while the landscape message is shown, so the first portrait paint afterwards replays
     * hideNotify and showNotify.
     */
    private static boolean sizeWarning;

    /**
     * Starts with 2 as the first value passed to updateState and firstFrame set, so the first
     * processed paint runs phase 0 for it; lastTime is seeded so the first loop iteration measures
     * from construction.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        lastTime = System.currentTimeMillis();
        paintCount = 0;
        difficulty = 2;
        eventType = -1;
        eventPending = false;
        firstFrame = true;
        frameCounter = 0;
        elapsedTime = 0L;
        System.gc();
    }

    /**
     * Runs the run loop of GameMidlet.canvas on a new thread; each call starts another loop.
     */
    public static void startGame() {
        new Thread(GameMidlet.canvas).start();
    }

    /**
     * Does nothing for a negative id, an id at or above trackTotal, an empty slot, or while
     * audioReady is false; any exception from the media API is swallowed.
     */
    static void playTrack(int track) {
        if (track >= 0 && audioReady && track < trackTotal) {
            try {
                if (trackData[track] == null) {
                    return;
                }

                try {
                    // 400 is Player.STARTED, so the checks below only apply while another track is
                    // actually playing.
                    if (playingTrack >= 0 && player != null && player.getState() == 400) {
                        // A request for the track already playing is ignored, except tracks 5 and
                        // 6, which restart from the beginning.
                        if (playingTrack == track && !(track == 5 || track == 6)) {
                            return;
                        }

                        // Example: with trackTimes[2] = 1 and trackTimes[4] = 3, a request for
                        // track 2 while 4 plays is dropped, but track 4 would interrupt track 2.
                        if (trackTimes[track] < trackTimes[playingTrack]) {
                            return;
                        }
                    }

                    // The old player is released first so at most one Player exists at a time.
                    stopTrack();
                    playingTrack = track;

                    // The leading bytes of the data choose the content type passed to
                    // createPlayer; data matching neither header is handed over as MIDI.
                    if (trackData[track][0] == 82
                            && trackData[track][1] == 73
                            && trackData[track][2] == 70
                            && trackData[track][3] == 70) {
                        player = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), "audio/x-wav");
                    } else if (trackData[track][0] == 35
                            && trackData[track][1] == 33
                            && trackData[track][2] == 65
                            && trackData[track][3] == 77
                            && trackData[track][4] == 82) {
                        player = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), "audio/amr");
                    }
                    else {
                        player = Manager.createPlayer(new ByteArrayInputStream(trackData[track]), "audio/midi");
                    }

                    // 100 is Player.UNREALIZED; start then performs the remaining state steps
                    // itself.
                    if (player.getState() == 100) {
                        player.realize();
                    }

                    player.start();
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Steps the player down one state at a time and finally drops it; if any call throws, the
     * exception is swallowed and player keeps its old reference.
     */
    private static void stopTrack() {
        if (player != null) {
            try {
                playingTrack = -1;

                // 400 is STARTED, 300 PREFETCHED and 200 REALIZED; each yield gives the
                // implementation a chance to finish a state change that has not yet shown up.
                if (player.getState() == 400) {
                    player.stop();

                    if (player.getState() != 300) {
                        Thread.yield();
                    }
                }

                if (player.getState() == 300) {
                    player.deallocate();

                    if (player.getState() != 200) {
                        Thread.yield();
                    }
                }

                player.close();
                Thread.yield();
                player = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the id only while the player is in the STARTED state and the id is between 0 and 10;
     * otherwise -1.
     */
    private static int currentTrack() {
        if (player != null && playingTrack >= 0 && playingTrack < 11 && player.getState() == 400) {
            return playingTrack;
        } else {
            return -1;
        }
    }

    /**
     * A null stream makes close throw, which is caught; resetting resourcePos to 0 means the next
     * readResourceBlock reopens its file from the start.
     */
    private static void closeResourceStream() {
        try {
            dataStream.close();
        } catch (Exception e) { }
        dataStream = null; System.gc(); resourcePos = 0;
    }

    // turns a packed block into a table of 2-byte string offsets followed by the string data
    private static byte[] unpackResource(int index, boolean close) {
        // Input layout: byte 0 is the width w of each number, then the entry count, then the start
        // offset of each entry; each entry is followed by one byte that is not copied. Example
        // with w = 2 and entries "ab" and "c": data [2, 0,2, 0,0, 0,3, a,b,x, c,x] unpacks to
        // [0,6, 0,8, 0,9, a,b,c], and readString on it gives "ab" for id 0 and "c" for id 1.
        byte[] data = readResourceBlock(index, close);

        int numBlocks = 0;
        byte bytesPerBlockNum;
        bytesPerBlockNum = (byte) (data[0] & 0xFF);
        for (int i = 0; i < bytesPerBlockNum; i++) { numBlocks = (numBlocks << 8) + (data[i + 1] & 0xFF); }

        // With w = 2 this size is exactly the 2(n+1)-byte offset table plus the entry bytes; in
        // the example above 12 - 1 - 2 = 9.
        byte[] unpackd = new byte[data.length - 1 - numBlocks];
        // The output offset table has one more slot than there are entries, so entry i always
        // spans table values i and i+1.
        int destPos = (numBlocks + 1) << 1;

        int i = 0;
        for (; i < numBlocks; i++) {
            int idx0 = 0;
            for (int j = 0; j < bytesPerBlockNum; j++) { idx0 = (idx0 << 8) + (data[j + 3 + i * bytesPerBlockNum] & 0xFF); }
            // Stored offsets are relative to the first byte after the input offset table, which
            // begins at byte 3.
            idx0 += numBlocks * bytesPerBlockNum + 3;
            int idx1;
            if (i < numBlocks - 1) {
                idx1 = 0;
                for (int j = 0; j < bytesPerBlockNum; j++) { idx1 = (idx1 << 8) + (data[j + 3 + (i + 1) * bytesPerBlockNum] & 0xFF); }
                // Ends one byte before the next entry starts, which drops each entry's trailing
                // byte; the last entry likewise stops before the final byte of the block.
                idx1 += numBlocks * bytesPerBlockNum + 3 - 1;
            } else {
                idx1 = data.length - 1;
            }
            unpackd[i << 1] = (byte) (destPos >> 8);
            unpackd[(i << 1) + 1] = (byte) destPos;
            System.arraycopy(data, idx0, unpackd, destPos, idx1 - idx0);
            destPos += idx1 - idx0;
        }

        // Closing offset that marks where the last entry ends.
        unpackd[i << 1] = (byte) (destPos >> 8);
        // Offsets are kept as two bytes, so only positions below 65536 are stored exactly.
        unpackd[(i << 1) + 1] = (byte) destPos;

        return unpackd;
    }

    /**
     * Reads the big-endian offsets in slots id and id+1 of the table built by unpackResource and
     * decodes the bytes between them as UTF-8 before passing them through Sprite.formatText. A
     * negative id returns an empty string, an offset past the array returns the "!!! no string"
     * marker, and a decoding failure returns an empty string.
     */
    public static String readString(byte[] bytes, int stringId) {
        if (stringId < 0) {
            return "";
        }
        int start = ((bytes[stringId << 1] & 0xFF) << 8) | (bytes[(stringId << 1) + 1] & 0xFF);
        int end = ((bytes[(stringId + 1) << 1] & 0xFF) << 8) | (bytes[((stringId + 1) << 1) + 1] & 0xFF);
        if (start < bytes.length && end <= bytes.length) {
            try {
                return Sprite.formatText(new String(bytes, start, end - start, "UTF-8"));
            } catch (Exception e) {
                return "";
            }
        } else {
            return "!!! no string";
        }
    }

    /**
     * Same lookup as readString but without formatting and without the negative-id guard, so
     * callers pass ids of 0 or more.
     */
    public static String readRawString(byte[] bytes, int stringId) {
        int start = ((bytes[stringId << 1] & 0xFF) << 8) | (bytes[(stringId << 1) + 1] & 0xFF);
        int end = ((bytes[(stringId + 1) << 1] & 0xFF) << 8) | (bytes[((stringId + 1) << 1) + 1] & 0xFF);
        if (start < bytes.length && end <= bytes.length) {
            try {
                return new String(bytes, start, end - start, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        } else {
            return "!!! no string";
        }
    }

    /**
     * Skips by reading into a 1 KB scratch buffer and stops early at end of stream. Example: 2500
     * bytes are consumed as 1024, 1024 and 452.
     */
    private static void skipStream(InputStream stream, int bytesToSkip) throws IOException {
        byte[] blob = new byte[1024];
        while (bytesToSkip > 0) {
            int n = stream.read(blob, 0, Math.min(bytesToSkip, 1024));
            if (n < 0) {
                break;
            }
            bytesToSkip -= n;
        }
    }

    /**
     * Types 0 to 35 each select one named resource of the MIDlet's jar; getResourceAsStream gives
     * null when that resource is absent.
     */
    private static InputStream openResource(int type) {
        InputStream stream = null;
        String name;
        switch (type) {
            case 0 :
                name = "RES_GAMELOFT";
                break;
            case 1 :
                name = "RES_SYSTEM";
                break;
            case 2 :
                name = "RES_DLG";
                break;
            case 3 :
                name = "RES_FONT";
                break;
            case 4 :
                name = "RES_SOUNDS";
                break;
            case 5 :
                name = "RES_STRINGS";
                break;
            case 6 :
                name = "RES_STRINGS_2";
                break;
            case 7 :
                name = "RES_STRINGS_3";
                break;
            case 8 :
                name = "RES_STRINGS_4";
                break;
            case 9 :
                name = "RES_STRINGS_5";
                break;
            case 10 :
                name = "RES_WORLDMAP";
                break;
            case 11 :
                name = "RES_ROOM_2";
                break;
            case 12 :
                name = "RES_TEXBLOCK";
                break;
            case 13 :
                name = "RES_ROOM";
                break;
            case 14 :
                name = "RES_ROOM_A";
                break;
            case 15 :
                name = "RES_ROOM_B";
                break;
            case 16 :
                name = "RES_GLOBAL_SPRITES";
                break;
            case 17 :
                name = "RES_HILTON";
                break;
            case 18 :
                name = "RES_HOME";
                break;
            case 19 :
                name = "RES_TOILET";
                break;
            case 20 :
                name = "RES_BAR";
                break;
            case 21 :
                name = "RES_LOUVRE";
                break;
            case 22 :
                name = "RES_CHAMPS_ELYSEES";
                break;
            case 23 :
                name = "RES_EIFFEL";
                break;
            case 24 :
                name = "RES_TOMB_JAIL";
                break;
            case 25 :
                name = "RES_CHARACTER";
                break;
            case 26 :
                name = "RES_MANPARTS";
                break;
            case 27 :
                name = "RES_MANPARTS_2";
                break;
            case 28 :
                name = "RES_MANPARTS_3";
                break;
            case 29 :
                name = "RES_MANPARTS_5";
                break;
            case 30 :
                name = "RES_MANPARTS_6";
                break;
            case 31 :
                name = "RES_WOMANPARTS";
                break;
            case 32 :
                name = "RES_WOMANPARTS_1";
                break;
            case 33 :
                name = "RES_WOMANPARTS_2";
                break;
            case 34 :
                name = "RES_WOMANPARTS_4";
                break;
            case 35 :
                name = "RES_WOMANPARTS_5";
                break;
            default :
                name = "";
        }
        Class _class = GameMidlet.instance.getClass();
        stream = _class.getResourceAsStream(name);
        return stream;
    }

    // index entries are 10 bytes: file type at 0, size at 2, offset at 6
    private static byte[] readResourceBlock(int resourceIndex, boolean close) {
        // Reads one block from the jar file its index entry names. Files are read only forward: a
        // block lying before the current stream position is not read and null is returned, so
        // callers must request blocks of one file in ascending offset order, or pass close so the
        // next read starts from the beginning again.
        byte[] bytes = null;
        byte type = GameCanvas.resourceIndex[resourceIndex * 10];
        // Both fields are big-endian 32-bit values; for entry 3 the size sits in index bytes 32 to
        // 35 and the offset in bytes 36 to 39.
        int pos = (GameCanvas.resourceIndex[resourceIndex * 10 + 1 + 1 + 4] & 0xFF) << 24 | (GameCanvas.resourceIndex[resourceIndex * 10 + 1 + 1 + 4 + 1] & 0xFF) << 16 | (GameCanvas.resourceIndex[resourceIndex * 10 + 1 + 1 + 4 + 2] & 0xFF) << 8 | (GameCanvas.resourceIndex[resourceIndex * 10 + 1 + 1 + 4 + 3] & 0xFF);
        int size = (GameCanvas.resourceIndex[resourceIndex * 10 + 1 + 1] & 0xFF) << 24 | (GameCanvas.resourceIndex[resourceIndex * 10 + 1 + 1 + 1] & 0xFF) << 16 | (GameCanvas.resourceIndex[resourceIndex * 10 + 1 + 1 + 2] & 0xFF) << 8 | (GameCanvas.resourceIndex[resourceIndex * 10 + 1 + 1 + 3] & 0xFF);

        // resources 74 and 76 start one byte later than their index entry says
        if (resourceIndex == 74 || resourceIndex == 76) {
            pos++;
            size--;
        }

        // Moving to a block of another file closes the open stream, so alternating between two
        // files reopens each one from the start.
        if (resourceType != type) {
            if (dataStream != null) {
                closeResourceStream();
            }
            resourceType = type;
        }
        if (dataStream == null) { dataStream = openResource(type); resourcePos = 0; }

        if (pos - resourcePos >= 0) {
            // sequential resource read - use stream
            try {
                skipStream(dataStream, pos - resourcePos);
                bytes = new byte[size];
                dataStream.read(bytes, 0, bytes.length);
                // Example: with resourcePos 100, a block at offset 150 of size 40 skips 50 bytes,
                // reads 40 and leaves resourcePos at 190.
                if (close) { closeResourceStream(); } else { resourcePos += pos - resourcePos + size; }
            } catch (Exception e) {
            }
        }
        return bytes;
    }

    /**
     * Loads the resource index, then loops until RUNNING_FLAG is cleared, repainting synchronously
     * through serviceRepaints unless paused. When the loop ends it drops the player and destroys
     * the MIDlet.
     */
    public final void run() {
        inputFlags |= RUNNING_FLAG;
        try {
            Class cls = GameMidlet.instance.getClass();
            InputStream stream = cls.getResourceAsStream("0");
            // 2084 bytes hold 208 complete 10-byte entries; if loading fails, resourceIndex stays
            // allocated but only partly filled.
            resourceIndex = new byte[2084];
            stream.read(resourceIndex, 0, resourceIndex.length);
            stream.close();
        } catch (Exception e) { }
        while ((inputFlags & RUNNING_FLAG) != 0) {
            prevTime = lastTime;
            lastTime = System.currentTimeMillis();
            // A clock that went backwards is treated as a 100 ms step, which also skips the sleep
            // for that iteration.
            if ((elapsedTicks = lastTime - prevTime) < 0) {
                prevTime = lastTime;
                elapsedTicks = 100L;
            }
            if (!(difficulty == 4 && counters != null && counters.length != 0 && counters[0] == 31)) {
                frameCounter2++;
            }

            if ((inputFlags & PAUSED_FLAG) == 0) {
                repaint();
                serviceRepaints();
            }

            try {
                // Example: 30 ms since the previous iteration started gives a 50 ms sleep; 80 ms
                // or more gives none.
                if (elapsedTicks < FRAME_TIME_MS && elapsedTicks >= 0) {
                    Thread.sleep(FRAME_TIME_MS - elapsedTicks);
                }
            } catch (Exception e) {
            }
        }
        player = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(null);
        GameMidlet.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        Display d = Display.getDisplay(GameMidlet.instance);
        Displayable current = d.getCurrent();
        int w = current.getWidth();
        int h = current.getHeight();
        if (w > h) {
            // Remembers the current track only when nothing is pending yet and that track is 0;
            // any other playing track is forgotten once stopTrack runs.
            if (pendingTrack == -1 && (pendingTrack = currentTrack()) != 0) { pendingTrack = -1; }
            stopTrack();
            Graphics graphics = g;
            Displayable current2 = Display.getDisplay(GameMidlet.instance).getCurrent();
            int w2 = current2.getWidth();
            int h2 = current2.getHeight();
            Object font1 = null;
            Object font2 = null;
            Object font3 = null;
            Object font4 = null;
            Object font5 = null;
            Object font6 = null;
            // Fills a fixed 300 by 240 area black and centres six lines of text around mid-height,
            // 20 pixels apart; no game state is advanced while the display is wider than tall.
            graphics.setClip(0, 0, 300, 240);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 300, 240);
            graphics.setColor(0xFFFFFF);
            String str1 = "The game is";
            String str2 = "not supported in";
            String str3 = "landscape mode.";
            String str4 = "Please turn";
            String str5 = "your handset to";
            String str6 = "portrait mode.";
            graphics.drawString(str1, (w2 / 2), (h2 / 2) - 40, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(str2, (w2 / 2), (h2 / 2) - 20, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(str3, (w2 / 2), (h2 / 2), Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(str4, (w2 / 2), (h2 / 2) + 20, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(str5, (w2 / 2), (h2 / 2) + 40, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(str6, (w2 / 2), (h2 / 2) + 60, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.sizeWarning = true;
            return;
        }
        // Back in portrait after the message, the pause and resume handlers run once so audio and
        // the saved screen are handled as after an interruption.
        if (sizeWarning) {
            sizeWarning = false;
            hideNotify();
            showNotify();
        }
        if (lastAction > 0) {
            lastAction--;
            return;
        }

        // Nothing is processed until run has allocated the index, since paint can be called before
        // the thread gets that far.
        if (resourceIndex == null) { return; }

        if (((inputFlags & PAUSED_FLAG) == 0)) {
            screenGraphics = g;

            try {
                // Phase 0 runs before the first phase 1 of each new value and restarts the
                // per-screen frame and time counts.
                if (firstFrame) {
                    firstFrame = false;
                    frameCounter = 0;
                    elapsedTime = 0L;
                    updateState(difficulty, 0);
                }

                // Inputs are cleared only if phase 1 returns normally, so a key press is seen by
                // exactly one completed phase-1 call.
                updateState(difficulty, 1);
                inputMask = 0;
                keyUpBits = 0;
            } catch (Exception e) { }

            // Phase 2 is outside the try, so an exception from it propagates out of paint.
            updateState(difficulty, 2);

            // switch to the requested screen
            if (eventPending) {
                // Phase 3 runs for the outgoing value before the per-screen arrays are released;
                // leaving 98 keeps them.
                updateState(difficulty, 3);
                eventPending = false;
                firstFrame = true;
                if (difficulty != 98) {
                    sprites = null; stateBytes = null; flags = null; counters = null; images = null;
                }
                difficulty = eventType;
                eventType = -1;
            }

            // Counted only for processed paints, so pauses and skipped paints add nothing.
            paintCount++;
            frameCounter++;
            elapsedTime += elapsedTicks;
        }
    }

    public final void showNotify() {
        backgroundDrawn = true;
        // Without music, Actor.current is put in state 6 when counters exist, unless counters[0]
        // is 1.
        if (!musicOn && counters != null && counters[0] != 1) {
            Actor.current.setState(6);
        }
        if (Actor.mode == 3 && Actor.subMode == 8) {
            Actor.current.setState(3);
        }
        flagThree = true;
        // A saved screen moves counters[0] to 31 here, so with difficulty 4 the branch for 31
        // further down runs in this same call and decides where to go.
        if (savedScreen != -1) {
            resetMenuState();
            animStep = -1;
            animDelay = -1;
            stateBytes[3] = 1;
            counters[0] = 31;
        }
        else if (pendingTrack > -1 && difficulty != 4 && difficulty != 98) {
                playTrack(pendingTrack);
                pendingTrack = -1;
        }
        if (savedScreen != 9 && flags != null) {
            flags[4] = true;
        }

        {
            // Phase 6 and the unpause happen only if the pause bit was set, so repeated show
            // events resume once.
            if ((inputFlags & PAUSED_FLAG) != 0) {
                inputFlags &= ~PAUSED_FLAG;
                updateState(difficulty, 6);
            }
            setFullScreenMode(true);
            if (stateBytes != null) {
                if (difficulty == 3 && (stateBytes[0] == 0 || stateBytes[0] == 72)) {
                    stateBytes[1] = 1;
                } else if ((difficulty == 6 && (stateBytes[0] == 12 || stateBytes[0] == 1))) {
                    stateBytes[1] = 1;
                } else if (difficulty == 4) {

                    if (counters[0] == 12) {
                        stateBytes[1] = 1;
                    } else if (counters[0] == 13) {
                        stateBytes[1] = 1;
                    } else if (counters[0] == 14) {
                        stateBytes[1] = 0;
                    } else if (counters[0] == 16) {
                        stateBytes[1] = 1;
                    } else if (counters[0] == 18) {
                        stateBytes[1] = 1;
                    } else if (counters[0] == 21) {
                        stateBytes[1] = 0;
                    } else if (counters[0] == 27) {
                        stateBytes[1] = 1;
                    } else if (counters[0] == 31) {
                        // Screen 1, or 2 with a save present while not busy, is restored through
                        // restoreSaved; other saved screens 2, 4, 5 and 9, or any screen once
                        // ready is set, are re-entered with changeState and their sub value;
                        // everything else goes to 10.
                        if (savedScreen == 1 || (savedScreen == 2 && hasSave && !busy)) {
                            counters[0] = savedScreen;
                            restoreSaved();
                        } else if (savedScreen == 2) {
                            changeState(savedScreen);
                            counters[1] = savedSub;
                        } else if (ready || savedScreen == 9 || savedScreen == 5 || savedScreen == 4) {
                            changeState(savedScreen);
                            counters[1] = savedSub;
                        } else {
                            stateBytes[1] = 0;
                            changeState(10);
                        }
                    }
                }
            }
            // Marks menus and the view for redrawing after any resume.
            Actor.pauseFlag = false;
            menuDirty = true;
            dirty = true;
            active = true;
        }
    }

    /**
     * Stops audio, clears all key state so no key counts as held on return, records the screen to
     * resume, and pauses the loop with phase 7.
     */
    public final void hideNotify() {
        if (busy) {
            return;
        }
        if (pendingTrack == -1 && (pendingTrack = currentTrack()) != 0) { pendingTrack = -1; }
        stopTrack();
        keyDown = 0;
        keyUpBits = 0;
        inputMask = 0;

        if (counters != null && counters.length > 0) {
            if (counters[0] == 0 && Actor.current != null && Actor.mode != 3) {
                Actor.current.setState(0);
            }

            // Only values 0 to 5, 8, 9, 20, 23, 25 and 28 of counters[0] are remembered, and only
            // with difficulty 4 and modeFlag not 1.
            if (difficulty == 4
                    && counters[0] >= 0 && counters[0] <= 29 && counters[0] != 6 && counters[0] != 7
                    && counters[0] != 10 && counters[0] != 12 && counters[0] != 13 && counters[0] != 14
                    && counters[0] != 15 && counters[0] != 16 && counters[0] != 17 && counters[0] != 18
                    && counters[0] != 19 && counters[0] != 21 && counters[0] != 22 && counters[0] != 24
                    && counters[0] != 26 && counters[0] != 27 && counters[0] != 11 && counters[0] != 29
                    && modeFlag != 1) {
                savedScreen = counters[0];
                savedSub = counters[1];
                savedKeyA = animStep;
                savedKeyB = animDelay;
            } else if (counters[0] != 31) {
                savedScreen = -1;
                savedSub = -1;
            }
        } else {
            savedScreen = -1;
            savedSub = -1;
        }
        // Phase 7 is sent only on the transition into pause.
        if ((inputFlags & PAUSED_FLAG) == 0) {
            inputFlags |= PAUSED_FLAG;
            updateState(difficulty, 7);
        }
    }

    //--- input -----------------------------------------------------------

    protected final void keyPressed(int keyCode) {
        // Listed codes become 0, which keyCodeToFlag maps to no bit; negative codes are folded
        // onto their positive value, so -5 and 5 set the same bit.
        for (int i = 0; i < IgnoredKeys.codes.length; i++) {
            if (keyCode == IgnoredKeys.codes[i]) {
                keyCode = 0;
                break;
            }
        }
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // Example: 53 sets bit 32 in both inputMask and keyDown; a second key then replaces it in
        // keyDown but adds to inputMask.
        int mask = keyCodeToFlag(keyCode);
        inputMask |= mask;
        keyDown = 0;
        keyDown |= mask;
    }

    protected final void keyReleased(int keyCode) {
        for (int i = 0; i < IgnoredKeys.codes.length; i++) {
            if (keyCode == IgnoredKeys.codes[i]) {
                keyCode = 0;
                break;
            }
        }
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        int mask = keyCodeToFlag(keyCode);
        // Release bits accumulate until paint clears them; keyDown loses only the released key's
        // bit.
        keyUpBits |= mask;
        keyDown &= ~mask;
    }

    /**
     * Digit codes 48 to 57 (Canvas.KEY_NUM0 to KEY_NUM9) map to bits 1 to 512, 35 (KEY_POUND) and
     * 42 (KEY_STAR) to 1024 and 2048, the other listed codes to single higher bits, and any other
     * code to 0.
     */
    private static int keyCodeToFlag(int keyCode) {
        switch (keyCode) {
            case 1:                  return 16384;
            case 2:                  return 32768;
            case 5:                  return 65536;
            case 6:                  return 131072;
            case 8:                  return 524288;
            case 20:                 return 262144;
            case 21:                 return 4096;
            case 22:                 return 8192;
            case 24:                 return 1048576;
            case 35:                 return 1024;
            case 42:                 return 2048;
            case 48:                 return 1;
            case 49:                 return 2;
            case 50:                 return 4;
            case 51:                 return 8;
            case 52:                 return 16;
            case 53:                 return 32;
            case 54:                 return 64;
            case 55:                 return 128;
            case 56:                 return 256;
            case 57:                 return 512;
            default:                 return 0;
        }
    }

    /**
     * Graphics.setClip replaces the current clip rather than intersecting it.
     */
    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
}

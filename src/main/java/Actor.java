/*
 * Models one character on the map, with stat and state arrays and a fixed-point position, plus
 * shared static machinery: the stat table from /3, composite frames built from part images, a
 * speaker queue and message list, a scripted scene sequence, and HUD and text-box drawing. The
 * constructor loads stats, builds frames and claims a sprite slot; setAction, move and
 * setTilePosition then change the actor, and draw renders it in two passes each frame.
 * updateScript and updateEvents advance the step in GameState.storyFlags[0], placing characters and
 * queueing lines that setText lays out and drawHud shows. loadStats must run before any actor is
 * constructed, and loadParts before frames are built.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    /**
     * Per-actor stat values, sized from statCount. For loaded actors index 0 selects the frame set
     * (id = 7 + 2 * stats[0]). Index 1 is the string id of the name, 9 feeds the HUD meter and 11
     * mirrors the current action.
     */
    int[] stats;
    /**
     * Small per-actor fields by index: 0 id, 2 current action, 5 slot in MainCanvas.actors, 6 kind
     * written into the map tile, 7 facing override or -1, 13 level, 14 row in GameState.slotData,
     * 15 image slot of the frame set, and 20 equals 1 while active.
     */
    byte[] state;
    /**
     * Map position in fixed point with 8 fraction bits, so position >> 8 is the tile column or
     * row; an x of -255 or less takes the actor off the map in setTilePosition.
     */
    int[] position;
    /**
     * Screen rectangle from the last body-pass draw, reduced from fixed point to pixels.
     */
    int[] bounds;
    byte[] tileData;

    /**
     * Slot ids of scripted characters, passed to GameState.slotIndex, placeActor, copySlotPosition
     * and MainCanvas.setGuide by updateScript and updateEvents.
     */
    static int slotIntro = 1;
    static int slotRaider = 3;
    static int slotGuard = 6;
    static int slotLeader = 8;
    static int slotMage = 10;
    static int slotScout = 13;
    static int slotMonk = 14;
    private static int slotHealer = 15;
    /**
     * For each frame set, the next image slot that buildFrames or buildBaseFrames will fill; each
     * call stores it in state[15] and then increments it.
     */
    static byte[] nextImageSlots;
    /**
     * Byte lists read by loadData after the first list in the actor's data record, which is
     * skipped.
     */
    byte[] skillLevels;
    byte[] passives;

    /**
     * Normalized direction of the last move: lastMove is the raw input, and moveDelta is the same
     * input turned through GameState.rotationA and rotationB.
     */
    int[] moveDelta;
    int[] lastMove;
    /**
     * Reset to 0 whenever the actor whose sprite is MainCanvas.actors[0] calls move.
     */
    static long lastTick;
    /**
     * Countdowns indexed like stats, shared by all actors and recreated when a kind-0 actor is
     * constructed; -1 means idle, and tickCooldowns acts on an entry only when it is exactly 0.
     */
    static long[] cooldowns;
    byte[] buffer;
    /**
     * Set by the body pass of draw when the actor's bounds are on screen; the overlay pass draws
     * nothing for an actor whose flag is false.
     */
    boolean drawn;
    int phase;
    /**
     * Pending scene number, -1 when none; setSceneLock raises it to 50 and clears it only from 50.
     */
    static int nextScene = -1;
    /**
     * Actor that draw's overlay pass marks with the two-stage cursor from cursorSprites 18 and 17.
     */
    static Actor selected;
    /**
     * Overlay sprite for actions whose table row has an overlay frame; null while the current
     * action has none.
     */
    Enemy sprite;
    /**
     * Companion sprite placed at cursorSprites[18]'s points. It is created together with the
     * overlay and kept when the overlay is dropped.
     */
    private Enemy shadow;
    boolean dirty;
    /**
     * Read position in GameState.dataBlock, advanced by readBytes.
     */
    static int cursor;
    /**
     * Number of stats, from the first byte of the stat table; it sizes stats and cooldowns.
     */
    static int statCount;
    /**
     * Raw stat table and each record's start, filled by loadStats. A record is a 16-bit value,
     * then fields 1 to 5, then as many 4-byte ranges as field 5 says.
     */
    private static byte[] dataTable;
    private static int[] dataOffsets;
    static int[] damageScratch = new int[25];
    static int[] hitScratch = new int[168];
    /**
     * Text shown in the message box when drawHud is called with true; nothing is drawn while it is
     * null.
     */
    static String message;
    /**
     * Speaker slots of queued lines, filled from the front; -1 marks an empty entry and ends the
     * list for shiftQueue.
     */
    static int[] queue = new int[15];
    /**
     * Strings queued by queueMessage; several script steps wait for this to be empty before
     * advancing.
     */
    static Vector messages = new Vector();
    static long animTime;
    boolean moved;
    /**
     * Cached result of GameState.tileToScreen. It is recomputed when moved is set, when either
     * coordinate is 0, or on GameState.forceRedraw.
     */
    private int[] screenPos = new int[2];

    /**
     * Image indices that buildBaseFrames builds for frame sets 0 and 1; the two rows are equal,
     * and only these two frame sets have a row.
     */
    private static int[][] layoutTable = { { 0, 9, 17, 18, 19, 20, 21, 22, 23, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47 }, { 0, 9, 17, 18, 19, 20, 21, 22, 23, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 47 } };

    /**
     * Screen whose focus the menu keeps; updateScript focuses slot 11 instead when
     * MainCanvas.currentLocation differs from it.
     */
    static int sceneIndex;

    /**
     * Set after the first screen-2 placement has run, so that placement happens once.
     */
    static boolean introPlayed = false;
    static int pageIndex = 0;
    /**
     * Line being shown, its flags (speaker in the low 8 bits, 0x100 added by setText for a
     * speaker) and the game time when it was set.
     */
    static String currentText;
    static int textFlags;
    static long deadline;

    /**
     * Per-event timers; updateEvents zeroes entries 0 to 4 on every call that passes its checks.
     */
    static long[] timers = new long[16];

    /**
     * One-shot guards for script steps: firstSeen, firstMeet and firstBattle gate parts of step 24
     * and are re-armed at step 31 on screen 0, while firstRest makes the screen-1 intro start its
     * action once.
     */
    static boolean firstSeen = true;
    static boolean firstMeet = true;
    static boolean firstBattle = true;
    static boolean firstRest = true;
    /**
     * Must be true for the screen-1 intro in updateEvents; updateScript sets it again on every
     * screen-2 tick.
     */
    static boolean autoSave = true;

    /**
     * Set when the screen-1 intro has finished its action; it keeps the intro character placed at
     * point 1 on later ticks until a screen-2 tick clears it.
     */
    static boolean queuedIntro = false;

    /**
     * False until updateScript has set the menu focus once; finishStage clears it so the next
     * screen sets focus again.
     */
    static boolean menuOpened = false;
    /**
     * Cleared by resetState, which then sets entry 1; step 10 of the script sets entry 0.
     */
    static byte[] pendingFlags = new byte[4];

    static boolean[] unlocked = new boolean[4];
    static int lastChoice = -1;
    static boolean chapterDone = false;
    /**
     * One-shot trigger: when it is true at step 6 on screen 2 or step 17 on screen 0, the step
     * advances and the flag is cleared.
     */
    static boolean eventReady = false;
    static String hint;
    static boolean waiting = false;
    /**
     * Per-actor table of 8 rows of 5 bytes, created for kind 0 with the first byte of each row
     * zeroed.
     */
    byte[] itemTable;
    /**
     * Text block read by textOffset: after one leading byte comes a little-endian 16-bit offset
     * per entry.
     */
    static byte[] textData;
    static boolean lastSceneSet;
    /**
     * True from the moment the action menu is opened on a character until play is back at step
     * 0; the marker over the player waits for it.
     */
    static boolean dialogOpen;
    /**
     * Items of type 22 count against their cooldown only while this is set.
     */
    static boolean featureUnlocked;
    /**
     * Items of type 11 used so far; from 3 on they are refused.
     */
    static int actionLevel;
    static int itemCount;
    static int queueLimit;
    /**
     * Set when the pause menu's save-and-main-menu row is taken.
     */
    static boolean restartPending;
    /**
     * Segment count worked out by the HUD meter, never above 5.
     */
    static int pageCount;
    static boolean drawnHud;
    static int maxRows;
    /**
     * Height of the last text measured by wrapText, used to centre the message box text.
     */
    static int textHeight;
    /**
     * Set whenever queueMessage adds a line.
     */
    static boolean hasLog;
    int[] scriptState;

    static {
        final byte[] mask = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        lastSceneSet = true;
        drawnHud = false;
    }

    /**
     * True only while state[20] is 1. An actor with tile data and stats[10] of 127 also needs its
     * first tile byte to match MainCanvas.currentLocation, or state[19] set to 1.
     */
    final boolean isActive() {
        if (this.state[20] != 1 || (this.tileData != null && this.stats[10] == 127 && this.tileData[0] != MainCanvas.currentLocation && this.state[19] != 1)) {
            return false;
        }
        return true;
    }

    /**
     * Moves the actor and keeps its marker in the tileMap current, shifting the kind in state[6]
     * into the tile it stands on, so only kinds 0 to 31 fit. The old tile is taken from the
     * position before the update; for a fresh actor that is tile 0, where the constructor puts
     * every actor.
     */
    final void setTilePosition(final int x, final int y) {
        // bits 9-13 of a tile hold the kind of the actor standing on it
        final int oldTile = (this.position[0] >> 8) + (this.position[1] >> 8) * GameState.mapWidth;
        // 0xFFFFC1FF keeps every bit except 9 to 13, so the rest of the tile data survives the
        // clear.
        GameState.tileMap[oldTile] = (short)(GameState.tileMap[oldTile] & 0xFFFFC1FF);
        this.position[0] = x;
        this.position[1] = y;
        // Off-map positions stop here once the old marker is gone, so no new marker is written.
        if (x <= -255) {
            return;
        }
        final int newTile = (this.position[0] >> 8) + (this.position[1] >> 8) * GameState.mapWidth;
        // Cleared before the OR so that an earlier marker on the new tile cannot mix its bits with
        // this kind.
        GameState.tileMap[newTile] = (short)(GameState.tileMap[newTile] & 0xFFFFC1FF);
        GameState.tileMap[newTile] = (short)(GameState.tileMap[newTile] | (this.state[6] & 0xFF) << 9);
    }

    static void clearQueue() {
        for (int i = 0; i < 15; ++i) {
            Actor.queue[i] = -1;
        }
    }

    /**
     * Drops the head of the speaker queue and moves the rest up into a fresh array, so 4, 7, -1
     * becomes 7, -1. Copying stops at the first -1, so entries after a gap are lost.
     */
    static void shiftQueue() {
        final int[] array = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        if (Actor.queue[0] != -1) {
            Actor.queue[0] = -1;
        }
        int n3 = 0;
        for (int i = 1; i < 15 && Actor.queue[i] != -1; ++i) {
            array[n3++] = Actor.queue[i];
        }
        Actor.queue = array;
    }

    /**
     * Renders the actor in one of two passes. With b false it places the sprite from
     * MainCanvas.actors[state[5]], culls it against the view and draws the body and any action
     * overlay. With b true it draws the selection cursor over Actor.selected. The true pass relies
     * on drawn from the false pass, so the body pass must run first each frame.
     */
    final void draw(final Graphics graphics, final boolean b) {
        int[] a = { 0, 0 };
        final Enemy lc2 = MainCanvas.actorSprites[this.state[5]];
        // A screen coordinate of 0 also forces recomputing, which covers the first draw because
        // screenPos starts at 0, 0.
        if (this.moved || this.screenPos[0] == 0 || this.screenPos[1] == 0 || GameState.forceRedraw) {
            GameState.tileToScreen(this.position[0], this.position[1], a);
            this.screenPos = a;
        }
        else {
            a = this.screenPos;
        }
        this.moved = false;
        // Each action owns a 5-byte row of GameState.itemTable starting at 5 * action + 1.
        // setAction reads the row's first byte and this reads its last (index n + 4), so action 3
        // reads index 20; 255 means no overlay.
        final int n = 5 * (this.state[2] & 0xFF) + 1;
        final int n2;
        if ((n2 = (GameState.itemTable[n + 4] & 0xFF)) != 255) {
            // Both sprites are created once and reused; only their frame changes from one action
            // to the next.
            if (this.sprite == null) {
                this.sprite = new Enemy(MainCanvas.uiSheets[1], 0, -49, lc2);
            }
            if (this.shadow == null) {
                this.shadow = new Enemy(MainCanvas.uiSheets[1], 0, 0, null);
            }
            this.sprite.setAnim(n2);
            this.shadow.setAnim(n2);
        }
        else {
            // Only the overlay is dropped; the shadow stays for the next action that has an
            // overlay.
            this.sprite = null;
        }
        // Sprite coordinates are fixed point with 8 fraction bits, and the body sits 10 pixels
        // below the tile's screen point, so screen y 40 gives (40 + 10) << 8 = 12800.
        lc2.x = a[0] << 8;
        lc2.y = a[1] + 10 << 8;
        if (!b) {
            this.bounds = lc2.getPoints();
            this.bounds[0] >>= 8;
            this.bounds[1] >>= 8;
            this.bounds[2] >>= 8;
            this.bounds[3] >>= 8;
            this.drawn = false;
            // Only actors whose pixel bounds meet the view rectangle at 0, 10, 128 by 125 are
            // drawn, and drawn records the result for the overlay pass.
            if (GameState.clipVisible(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0, 10, 128, 125)) {
                this.drawn = true;
                // state[15] picks the image slot that buildFrames or buildBaseFrames filled for
                // this actor.
                lc2.label.palette = this.state[15];
                lc2.draw(graphics);
                GameState.drawActor(graphics, this);
                // Overlays show only while commandCode is 0, and only for actors whose kind equals
                // MainCanvas.currentLevel.
                if (this.sprite != null && MainCanvas.commandCode == 0 && MainCanvas.currentLevel == this.state[6]) {
                    graphics.setClip(0, 10, 128, 115);
                    // Overlay actions below 32 are shown through the shared cursorSprites[18] at
                    // frame 3, with the shadow drawn at its points. Higher ones draw the overlay
                    // sprite itself.
                    if (this.sprite.action < 32) {
                        GameState.drawEnemy(lc2, lc2.facing == 0);
                        final Enemy lc3;
                        (lc3 = MainCanvas.uiSprites[18]).setAnim(3);
                        lc3.frame = 1;
                        lc3.label.drawFrame(graphics, 3, 1, lc3.x >> 8, lc3.y >> 8, lc3.facing, 0, 0);
                        final int[] points = lc3.getPoints();
                        this.shadow.x = points[0];
                        this.shadow.y = points[1];
                        this.shadow.draw(graphics);
                        this.shadow.update();
                        // Setting cursorSprites[18].action back to -1 makes the selection cursor
                        // in the overlay pass start again from frame 2.
                        lc3.action = -1;
                    }
                    else {
                        this.sprite.draw(graphics);
                        this.sprite.update();
                    }
                }
            }
        }
        else {
            // Nothing was drawn in the body pass, so no cursor is drawn either.
            if (!this.drawn) {
                return;
            }
            final Actor ld = this;
            graphics.setClip(0, 10, 128, 115);
            if (ld == Actor.selected) {
                final Enemy lc4;
                int d;
                // Two-stage cursor. An action of -1 means it has not started, so frame 2 begins;
                // once frame 2 has finished, frame 3 follows. While a stage is under way d becomes
                // 255, which draws cursorSprites[17] on top at cursorSprites[18]'s points.
                if ((d = (lc4 = MainCanvas.uiSprites[18]).action) == -1) {
                    lc4.setAnim(2);
                }
                else {
                    if (lc4.isFinished() && d == 2) {
                        lc4.setAnim(3);
                    }
                    d = 255;
                }
                lc4.draw(graphics);
                // A finished cursor animation stays on its last frame instead of advancing.
                if (!lc4.isFinished()) {
                    lc4.update();
                }
                if (d == 255) {
                    final int[] points2 = lc4.getPoints();
                    final Enemy lc5;
                    (lc5 = MainCanvas.uiSprites[17]).x = points2[0];
                    lc5.y = points2[1];
                    lc5.draw(graphics);
                    if (!lc5.isFinished()) {
                        lc5.update();
                    }
                }
            }
        }
    }

    /**
     * Fills stats from the actor's record in GameState.dataBlock, then reads its byte lists. The
     * block begins with a count c, then c 16-bit entries, then a field-count byte and the stat
     * index of each field. Field 0 comes from the record's second byte. For each later field a
     * flag byte is read, and only when its low two bits are 0 does a value byte follow and get
     * stored.
     */
    private void loadData(final int n) {
        final int n2 = GameState.dataOffset(n, 0);
        this.stats[0] = GameState.dataBlock[n2 + 1];
        final int n3 = GameState.dataBlock[0] & 0xFF;
        // Example: with c = 3 the field count sits at index 7, and field i's stat index at 8 + i.
        final int n4 = GameState.dataBlock[1 + (n3 << 1)] & 0xFF;
        int f = GameState.dataOffset(n, 1);
        for (int i = 1; i < n4; ++i) {
            final int n5 = GameState.dataBlock[1 + (n3 << 1) + 1 + i] & 0xFF;
            // The flag is always consumed. A flag with either low bit set means the field has no
            // value, and the stat keeps what it had (0 for a new actor).
            if ((GameState.dataBlock[f++] & 0xFF & 0x3) == 0x0) {
                this.stats[n5] = GameState.dataBlock[f];
                ++f;
            }
        }
        // The byte lists are read through the static cursor from the record's -1 section; the
        // first list is read only to move past it.
        Actor.cursor = GameState.dataOffset(n, -1);
        readBytes();
        this.skillLevels = readBytes();
        this.passives = readBytes();
        final int n6;
        // stats[1] becomes the string id that drawHud shows as the name, so a base of 3 gives 151;
        // a negative base leaves it alone.
        if ((n6 = GameState.getStatBase(n)) >= 0) {
            this.stats[1] = 148 + n6;
        }
    }

    /**
     * Creates an actor of the given kind. Kind 0 resets the shared cooldowns and takes default
     * stats; other kinds load stats for level, and the id is then derived from them. Unless
     * fromSave is set, the actor takes a sprite in the first free MainCanvas.actors slot, and with
     * first set it also has its frames built.
     */
    Actor(int id, final int kind, final int level, final boolean fromSave, final boolean first) {
        // Any exception thrown during construction is swallowed, leaving the fields set up to that
        // point.
        try {
            this.bounds = new int[4];
            this.buffer = new byte[112];
            this.state = new byte[21];
            // -1 means no facing override for restartAction.
            this.state[7] = -1;
            this.stats = new int[Actor.statCount];
            this.moveDelta = new int[2];
            this.lastMove = new int[2];
            // Saved actors keep these fields at zero here.
            if (!fromSave) {
                this.state[4] = -1;
                this.state[6] = (byte)kind;
                this.state[18] = -1;
                // state[20] = 1 is what isActive requires.
                this.state[20] = 1;
            }
            // Kind 0 rebuilds the shared cooldown array, so constructing such an actor again
            // restarts every countdown.
            if (kind == 0) {
                Actor.cooldowns = new long[Actor.statCount];
                for (int i = 0; i < Actor.statCount; ++i) {
                    Actor.cooldowns[i] = -1L;
                }
                for (int i = 0; i < Actor.statCount; ++i) {
                    // Field 4 of each stat record is its starting value.
                    this.stats[i] = statInfo(i, 4);
                }
                // tickCooldowns acts on 17, 18, 20 and 21 once they count down to 0, and re-arms
                // them. Entries left at -1, such as 23, stay idle.
                Actor.cooldowns[20] = 30L;
                Actor.cooldowns[21] = 30L;
                Actor.cooldowns[18] = 30L;
                Actor.cooldowns[17] = 1L;
                Actor.cooldowns[14] = 0L;
                Actor.cooldowns[22] = 0L;
                Actor.cooldowns[24] = 0L;
                Actor.cooldowns[16] = 0L;
                Actor.cooldowns[19] = 0L;
                Actor.cooldowns[15] = 0L;
                Actor.cooldowns[9] = 0L;
                Actor.cooldowns[13] = 0L;
                // Eight 5-byte rows; only the first byte of each row is cleared.
                if (this.itemTable == null) {
                    this.itemTable = new byte[40];
                }
                for (int i = 0; i < 8; ++i) {
                    this.itemTable[i * 5] = 0;
                }
            }
            else if (!fromSave) {
                this.state[13] = (byte)level;
                this.loadData(level);
                // The passed id is replaced by one derived from stats[0]: stats[0] of 1 gives id
                // 9, so (id - 7) / 2 below equals stats[0].
                id = 7 + (this.stats[0] << 1);
                // Kind 1 on screen 1 and kind 3 on screen 3 start with stats[2] at 0, which
                // buildFrames turns into variant 1 of part 3.
                if (MainCanvas.currentLocation == 1 && kind == 1) {
                    this.stats[2] = 0;
                }
                if (MainCanvas.currentLocation == 3 && kind == 3) {
                    this.stats[2] = 0;
                }
            }
            if (!fromSave) {
                this.state[0] = (byte)id;
            }
            this.position = new int[2];
            this.position[0] = 0;
            this.position[1] = 0;
            // Index into the frame set, part and animation tables: ids 7 and 8 give 0, and ids 9
            // and 10 give 1.
            final int n = (id - 7) / 2;
            if (!fromSave) {
                // Dropping the cached part images makes buildFrames load them again for this
                // actor's stats.
                if (first) {
                    for (int i = 0; i < MainCanvas.partSheets[n].length; ++i) {
                        if (MainCanvas.partSheets[n][i] != null) {
                            MainCanvas.partSheets[n][i].images = null;
                        }
                    }
                    this.buildFrames(id, kind, true);
                }
                // Claims the first null entry of MainCanvas.actors. If none is free, state[5]
                // stays 0 and this actor drives slot 0's sprite.
                int j = 0;
                while (j < MainCanvas.actorSprites.length) {
                    if (MainCanvas.actorSprites[j] != null) {
                        ++j;
                        continue;
                    }
                    this.state[5] = (byte)j;
                    MainCanvas.actorSprites[j] = new Enemy(MainCanvas.frameSets[n], 0, 0, null);
                    // Slot 0 also gets an extra sprite in MainCanvas.spriteArray[0], built from
                    // the same frame set.
                    if (j == 0) {
                        MainCanvas.spriteArray[0] = new Enemy(MainCanvas.frameSets[n], 0, 0, null);
                    }
                    break;
                }
                // Same name-string rule as in loadData.
                final int statBase;
                if ((statBase = GameState.getStatBase(level)) >= 0) {
                    this.stats[1] = 148 + statBase;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Assembles a composite image set for this actor in frame set (n - 7) / 2 and stores it in the
     * next free image slot, recorded in state[15]. Each image j of the set either comes from a
     * shared base image (animFrames entry -1) or from one of four part tables, with the variant
     * chosen by the actor's stats.
     */
    final void buildFrames(final int n, final int n2, final boolean b) {
        final int n3 = (n - 7) / 2;
        final Label label = MainCanvas.frameSets[n3];
        // Slot numbers grow by one per call, so the first call after buildBaseFrames fills slot 1.
        final byte b5 = Actor.nextImageSlots[n3];
        int n4 = 0;
        this.state[15] = b5;
        if (label.images == null) {
            label.images = new Image[label.frameCount][][];
        }
        // array holds, per part, the 1-based variant, stat + 1, so a stat of -1 gives 0, the
        // fallback case; array2 holds the first loadImage argument. Parts 0, 2 and 3 take stats
        // 4/5, 6/7 and 2/3, and part 1 is always variant 1.
        final int[] array = new int[4];
        final int[] array2 = new int[4];
        for (int i = 0; i < 4; ++i) {
            array[i] = -1;
        }
        if (n2 == 0) {
            array[2] = this.stats[6] + 1;
            array2[2] = (this.stats[7] & 0xFF);
            array[3] = this.stats[2] + 1;
            array2[3] = (this.stats[3] & 0xFF);
            array[1] = 1;
            // Example: stats[7] of 3 with 10 frames in part 2 gives (3 + 40) % 10 = 3.
            array2[1] = ((this.stats[7] & 0xFF) + 40) % MainCanvas.partSheets[n3][2].frameCount;
            array[0] = this.stats[4] + 1;
            array2[0] = (this.stats[5] & 0xFF);
        }
        else {
            final Object unused = null;
            array[0] = this.stats[4] + 1;
            array2[0] = (this.stats[5] & 0xFF);
            array[2] = this.stats[6] + 1;
            array2[2] = (this.stats[7] & 0xFF);
            array[3] = this.stats[2] + 1;
            array2[3] = (this.stats[3] & 0xFF);
            array[1] = 1;
            array2[1] = ((this.stats[7] & 0xFF) + 40) % MainCanvas.partSheets[n3][2].frameCount;
        }
        // Counts how many images each part has supplied so far, which gives each image's index
        // within its variant.
        final int[] array3 = new int[4];
        final Label base = MainCanvas.frameSets[0];
        if (label.images[b5] == null) {
            label.images[b5] = new Image[label.count][2];
        }
        for (int j = 0; j < label.count; ++j) {
            final byte b6 = MainCanvas.partLists[n3][j];
            if (b6 == -1) {
                int n5;
                if (n3 == 0) {
                    n5 = j;
                }
                else {
                    n5 = j - 37 + 37;
                }
                // Indices 37 to 62 always come from slot 0 of frame set 0, loaded there first if
                // needed, so both sets share them.
                if (n5 >= 37 && n5 < 63) {
                    if (base.images == null || base.images[0] == null || base.images[0][n5] == null || base.images[0][n5][0] == null) {
                        base.loadImage(0, n5, n5, -1, 0, 3);
                    }
                    label.images[b5][j] = base.images[0][n5];
                }
                else {
                    // Indices below 37 use this set's own slot 0; indices 63 and up are left unset
                    // in the new slot.
                    int n9 = 1;
                    if (n5 >= 63) {
                        n9 = 0;
                    }
                    if (n9 != 0) {
                        if (label.images == null || label.images[0] == null || label.images[0][j] == null || label.images[0][j][0] == null) {
                            // If the other of frame sets 0 and 1 already holds the image, both
                            // halves are reused instead of loaded, and n4 records that copyFrames
                            // must run afterwards.
                            if (MainCanvas.frameSets[n3 == 0 ? 1 : 0].images != null && MainCanvas.frameSets[n3 == 0 ? 1 : 0].images[0] != null && MainCanvas.frameSets[n3 == 0 ? 1 : 0].images[0][j] != null && MainCanvas.frameSets[n3 == 0 ? 1 : 0].images[0][j][0] != null) {
                                label.images[0][j][0] = MainCanvas.frameSets[n3 == 0 ? 1 : 0].images[0][j][0];
                                label.images[0][j][1] = MainCanvas.frameSets[n3 == 0 ? 1 : 0].images[0][j][1];
                                n4 = 1;
                            }
                            else {
                                label.loadImage(0, j, j, -1, 0, 3);
                            }
                        }
                        label.images[b5][j] = label.images[0][j];
                    }
                }
            }
            else if (array[b6] == 0) {
                // A variant of 0 (stat -1) falls back to the image in the set's last slot,
                // frameCount - 1.
                final int n11 = label.frameCount - 1;
                if (!(label.images != null && label.images[n11] != null && label.images[n11][j] != null && label.images[n11][j][0] != null)) {
                    label.loadImage(0, j, j, -1, n11, 3);
                }
                if (label.images[b5] == null) {
                    label.images[b5] = new Image[label.count][2];
                }
                label.images[b5][j] = label.images[n11][j];
            }
            else {
                final Label label8 = MainCanvas.partSheets[n3][b6];
                final int n14 = array3[b6];
                final int n16 = array[b6];
                // Position in the part table is the running count plus the variant's block:
                // variant 2, with 6 images per variant and 2 already taken, gives 2 + 1 * 6 = 8.
                final int n15 = n14 + (array[b6] - 1) * MainCanvas.partCounts[n3][b6];
                // loadMode 11 forces a reload even when the image is cached.
                if (MainCanvas.screenState == 11 || label8.images == null || label8.images[0] == null || label8.images[0][n15] == null || label8.images[0][n15][0] == null) {
                    label8.loadImage(array2[b6], n15, n15, -1, 0, 3);
                }
                if (label.images[b5] == null) {
                    label.images[b5] = new Image[label.count][2];
                }
                label.images[b5][j] = label8.images[0][n15];
                // Advances this part's count so the next image from it takes the following index.
                ++array3[b6];
                array[b6] = n16;
            }
        }
        // After borrowing from the other set, images 0-1 and 3-11 of frame set 2 are copied into
        // frame set 1 at 23-24 and 38-46, with both halves of each.
        if (n4 != 0) {
            copyFrames(MainCanvas.frameSets[2], MainCanvas.frameSets[1], 0, 23, 2, 3);
            copyFrames(MainCanvas.frameSets[2], MainCanvas.frameSets[1], 3, 38, 9, 3);
        }
        // Marks the slot as used, so the next build for this frame set gets a fresh slot.
        ++Actor.nextImageSlots[n3];
    }

    /**
     * With b false, loads the four part tables of each of the two frame sets from resources /4 and
     * /5, then their frame lists from /6. With b true, releases and resets part tables already
     * loaded. After each loadLabel, the label's raw data fields are set to null.
     */
    static void loadParts(final boolean b) {
        if (!b) {
            MainCanvas.partSheets = new Label[2][];
        }
        for (int n4 = 0; n4 < 2; ++n4) {
            if (!b) {
                if (n4 == 0) {
                    GloftNYLF.openPack("/4");
                }
                else {
                    GloftNYLF.openPack("/5");
                }
                MainCanvas.partSheets[n4] = new Label[4];
            }
            for (int n6 = 0; n6 < 4; ++n6) {
                if (!b) {
                    MainCanvas.loadLabel(0 + n6, MainCanvas.partSheets[n4], n6, false, false, 1, false);
                    final Label label;
                    (label = MainCanvas.partSheets[n4][n6]).moduleData = null;
                    label.frameData = null;
                    label.animData = null;
                    label.moduleOffsets = null;
                    label.frameOffsets = null;
                    label.frameData = null;
                    label.animOffsets = null;
                    label.imageData = null;
                }
                else {
                    MainCanvas.partSheets[n4][n6].release();
                    MainCanvas.partSheets[n4][n6].reset();
                }
            }
            if (!b) {
                GloftNYLF.releaseResources();
            }
        }
        if (!b) {
            GloftNYLF.openPack("/6");
            final Label label2;
            // A frameCount of 1 marks frame lists not yet read, so /6 is parsed only once.
            if ((label2 = MainCanvas.partSheets[0][0]).frameCount == 1) {
                GloftNYLF.seekTo(0);
                final int readCount = GloftNYLF.readCount();
                label2.frameCount = readCount;
                label2.frameLists = new int[readCount][];
                final byte[] array = new byte[16];
                // Each record is 16 bytes, eight little-endian 16-bit values each passed through
                // GameState.decodeShort; bytes 0x34, 0x12 give 0x1234 before decoding.
                for (int n7 = 0; n7 < readCount; ++n7) {
                    GloftNYLF.readInto(array, 16);
                    label2.frameLists[n7] = new int[8];
                    for (int n8 = 0; n8 < 8; ++n8) {
                        label2.frameLists[n7][n8] = GameState.decodeShort((array[n8 << 1] & 0xFF) | (array[(n8 << 1) + 1] & 0xFF) << 8);
                    }
                }
                // Parts 0 to 2 of both frame sets share one frame-list array by reference, so a
                // change to one shows in all. Part 3 gets its own list from section 1 below.
                for (int n9 = 0; n9 < 2; ++n9) {
                    for (int n10 = 0; n10 < 4; ++n10) {
                        if (n10 != 3) {
                            MainCanvas.partSheets[n9][n10].frameLists = MainCanvas.partSheets[0][0].frameLists;
                            MainCanvas.partSheets[n9][n10].frameCount = readCount;
                        }
                    }
                }
                GloftNYLF.seekTo(1);
                final int readCount2 = GloftNYLF.readCount();
                final Label label3;
                (label3 = MainCanvas.partSheets[0][3]).frameCount = readCount2;
                label3.frameLists = new int[readCount2][];
                for (int n11 = 0; n11 < readCount2; ++n11) {
                    GloftNYLF.readInto(array, 16);
                    label3.frameLists[n11] = new int[8];
                    for (int n12 = 0; n12 < 8; ++n12) {
                        label3.frameLists[n11][n12] = GameState.decodeShort((array[n12 << 1] & 0xFF) | (array[(n12 << 1) + 1] & 0xFF) << 8);
                    }
                }
                for (int n13 = 0; n13 < 2; ++n13) {
                    MainCanvas.partSheets[n13][3].frameLists = MainCanvas.partSheets[0][3].frameLists;
                    MainCanvas.partSheets[n13][3].frameCount = readCount2;
                }
            }
            GloftNYLF.releaseResources();
        }
    }

    /**
     * Builds image slot 0 of frame set (n - 7) / 2 from only the image indices in layoutTable,
     * using the same part and variant rules as buildFrames. b asks the part tables for both image
     * halves (mask 3) rather than the first (mask 1). It writes slot 0 whatever
     * nextImageSlots says, and still increments it.
     */
    final void buildBaseFrames(final int n, final boolean b) {
        final int n2 = (n - 7) / 2;
        final Label label = MainCanvas.frameSets[n2];
        int n5 = 0;
        this.state[15] = 0;
        if (label.images == null) {
            label.images = new Image[label.frameCount][][];
        }
        final int[] array = new int[4];
        final int[] array2 = new int[4];
        array[2] = this.stats[6] + 1;
        array2[2] = (this.stats[7] & 0xFF);
        array[3] = this.stats[2] + 1;
        array2[3] = (this.stats[3] & 0xFF);
        array[1] = 1;
        array2[1] = ((this.stats[7] & 0xFF) + 40) % MainCanvas.partSheets[n2][2].frameCount;
        array[0] = this.stats[4] + 1;
        array2[0] = (this.stats[5] & 0xFF);
        final int[] array3 = new int[4];
        if (label.images[0] == null) {
            label.images[0] = new Image[label.count][2];
        }
        // n2 must be 0 or 1, the only rows of layoutTable.
        for (int n4 = 0; n4 < layoutTable[n2].length; ++n4) {
            final int n8 = layoutTable[n2][n4];
            final byte b2;
            if ((b2 = MainCanvas.partLists[n2][n8]) == -1) {
                if (label.images == null || label.images[0] == null || label.images[0][n8] == null || label.images[0][n8][0] == null) {
                    // Unlike buildFrames, only the first half of a shared image is taken from the
                    // other set here.
                    if (MainCanvas.frameSets[n2 == 0 ? 1 : 0].images != null && MainCanvas.frameSets[n2 == 0 ? 1 : 0].images[0] != null && MainCanvas.frameSets[n2 == 0 ? 1 : 0].images[0][n8] != null && MainCanvas.frameSets[n2 == 0 ? 1 : 0].images[0][n8][0] != null) {
                        label.images[0][n8][0] = MainCanvas.frameSets[n2 == 0 ? 1 : 0].images[0][n8][0];
                        n5 = 1;
                    }
                    else {
                        label.loadImage(0, n8, n8, -1, 0, 1);
                    }
                }
            }
            else {
                final Label label6 = MainCanvas.partSheets[n2][b2];
                final int n11 = array3[b2];
                final int n12 = array[b2];
                final int n13 = n11 + (array[b2] - 1) * MainCanvas.partCounts[n2][b2];
                if (MainCanvas.screenState == 11 || label6.images == null || label6.images[0] == null || label6.images[0][n13] == null || label6.images[0][n13][0] == null) {
                    if (b) {
                        label6.loadImage(array2[b2], n13, n13, -1, 0, 3);
                    }
                    else {
                        label6.loadImage(array2[b2], n13, n13, -1, 0, 1);
                    }
                }
                if (label.images[0] == null) {
                    label.images[0] = new Image[label.count][2];
                }
                label.images[0][n8] = label6.images[0][n13];
                ++array3[b2];
                array[b2] = n12;
            }
        }
        // A single image, index 0 of frame set 2, goes to index 23 of frame set 1, first half
        // only.
        if (n5 != 0) {
            copyFrames(MainCanvas.frameSets[2], MainCanvas.frameSets[1], 0, 23, 1, 1);
        }
        ++Actor.nextImageSlots[n2];
    }

    /**
     * Copies n3 image pairs from slot 0 of label, starting at index n, into slot 0 of label2
     * starting at n2, loading any missing source image first. Before that it points label's frame
     * list 0 at label2's list 2 for targets 25 to 27, and at list 5 otherwise. Mask bit 2 also
     * copies the second half of each pair, loading it with mask 2 if missing. label2's entries
     * must already exist.
     */
    private static void copyFrames(final Label label, final Label label2, int n, int n2, final int n3, final int n4) {
        if (n2 >= 25 && n2 <= 27) {
            label.frameLists[0] = label2.frameLists[2];
        }
        else {
            label.frameLists[0] = label2.frameLists[5];
        }
        for (int i = 0; i < n3; ++i) {
            if (label.images == null || label.images[0] == null || label.images[0][n] == null || label.images[0][n][0] == null) {
                label.loadImage(0, n, n, -1, 0, n4);
            }
            label2.images[0][n2][0] = label.images[0][n][0];
            if ((n4 & 0x2) != 0x0) {
                if (label.images[0][n][1] == null) {
                    label.loadImage(0, n, n, -1, 0, 2);
                }
                label2.images[0][n2][1] = label.images[0][n][1];
            }
            ++n;
            ++n2;
        }
    }

    /**
     * Adds n2 to stat n and clamps the result to fields 2 and 3 of the stat record, which are
     * signed bytes; only stat 24 has an upper limit of 1000000000. Example: with limits 0 and 100,
     * a value of 98 plus 4 gives 102, stored as 100.
     */
    final void addStat(final int n, final int n2) {
        final int a = statInfo(n, 2);
        int a2;
        if (n == 24) {
            a2 = 1000000000;
        }
        else {
            a2 = statInfo(n, 3);
        }
        final int n4 = a2;
        this.stats[n] += n2;
        if (this.stats[n] < a) {
            this.stats[n] = a;
        }
        if (this.stats[n] > n4) {
            this.stats[n] = n4;
        }
    }

    /**
     * Reads field n2 of stat n's record. An n2 of 0 or less gives the 16-bit little-endian value
     * at the start, 2 and 3 give signed bytes (the clamp limits), and other fields give unsigned
     * bytes at offset n2 + 1. Field 4 is the starting value and field 5 the number of 4-byte
     * ranges. loadStats must have run.
     */
    static int statInfo(final int n, final int n2) {
        final int n3 = Actor.dataOffsets[n];
        if (n2 > 0) {
            final int n4 = n3 + n2 + 1;
            if (n2 == 2 || n2 == 3) {
                return Actor.dataTable[n4];
            }
            return Actor.dataTable[n4] & 0xFF;
        }
        else {
            return (Actor.dataTable[n3] & 0xFF) | (Actor.dataTable[n3 + 1] & 0xFF) << 8;
        }
    }

    // looks the value up in the ranges stored with stat 9
    private static int levelForValue(final int n, final int n2) {
        // Ranges are scanned in stored order and the first whose signed bounds contain n2 wins;
        // each range is a 16-bit result followed by a low and a high byte. Returns -1 when none
        // matches, as with an empty range list.
        final int a = statInfo(9, 5);
        for (int i = 0; i < a; ++i) {
            final int n3 = Actor.dataOffsets[9] + 7 + (i << 2);
            final byte b = Actor.dataTable[n3 + 2];
            final byte b2 = Actor.dataTable[n3 + 3];
            final int n6 = (Actor.dataTable[n3] & 0xFF) | (Actor.dataTable[n3 + 1] & 0xFF) << 8;
            if (n2 >= b && n2 <= b2) {
                return n6;
            }
        }
        return -1;
    }

    /**
     * Reads the stat table from block 0 of /3 and indexes it. The first byte is statCount, and
     * records follow from byte 1, each 7 bytes plus 4 per range; a record at 1 with 2 ranges puts
     * the next one at 16. The constructor sizes stats by statCount, so this must run first.
     */
    static void loadStats() {
        GloftNYLF.openPack("/3");
        Actor.dataOffsets = new int[Actor.statCount = (Actor.dataTable = GloftNYLF.readResource(0))[0]];
        int n = 1;
        for (int i = 0; i < Actor.statCount; ++i) {
            Actor.dataOffsets[i] = n;
            n += Actor.dataTable[n + 6] << 2;
            n += 7;
        }
    }

    /**
     * Like setText, but for a speaker it clears the 0x100 bit that setText sets, leaving only the
     * speaker in textFlags.
     */
    static void showText(final String s, final int n) {
        setText(s, n);
        if (n >= 0) {
            Actor.textFlags &= ~0x100;
        }
    }

    /**
     * Makes currentText the shown line and lays it out into MainCanvas.frameTimes, which holds
     * each line's start offset, with MainCanvas.mapPageCount the line count. A leading '~' is
     * dropped, and s must not be empty since charAt(0) is read. An n of 0 or more is the speaker,
     * stored with 0x100; a negative n means no speaker and flags 0.
     */
    static void setText(final String currentText, final int n) {
        if ((Actor.currentText = currentText).charAt(0) == '~') {
            Actor.currentText = Actor.currentText.substring(1, Actor.currentText.length());
        }
        if (n >= 0) {
            Actor.textFlags = ((n & 0xFF) | 0x100);
        }
        else {
            Actor.textFlags = 0;
        }
        Actor.deadline = GameState.clock;
        MainCanvas.mapPage = 0;
        MainCanvas.frameTimes = null;
        // frameTimes gets room for length / 130 + 1 lines plus 5 spare entries, and entry 0 is the
        // first line's start.
        final int length = Actor.currentText.length();
        (MainCanvas.frameTimes = new int[(MainCanvas.mapPageCount = length / 130 + 1) + 5])[0] = 0;
        int menuLength = 0;
        // break the text into lines of at most 130 characters, at spaces
        while (MainCanvas.frameTimes[menuLength] < length) {
            ++menuLength;
            int n9;
            // Scans back from 130 characters ahead to the nearest space; if that point lies past
            // the end of the text, the scan is skipped.
            for (n9 = 130; MainCanvas.frameTimes[menuLength - 1] + n9 < length && Actor.currentText.charAt(MainCanvas.frameTimes[menuLength - 1] + n9) != ' '; --n9) {}
            // Example: 300 characters with a space at 125 start lines at 0 and 126. Each new line
            // begins right after its space, so the space itself is left out.
            if (MainCanvas.frameTimes[menuLength - 1] + n9 >= length) {
                MainCanvas.frameTimes[menuLength] = length;
            }
            else {
                MainCanvas.frameTimes[menuLength] = MainCanvas.frameTimes[menuLength - 1] + n9 + 1;
            }
        }
        MainCanvas.mapPageCount = menuLength;
    }

    /**
     * Moves the actor of slot n to script point n2, found through GameState.lookupSlot(39, n2) and
     * converted by GameState.posOf. If the actor is already there nothing happens. This
     * matters because updateScript calls it every tick, and a real move also clears
     * GameState.pendingEvents and asks for a redraw.
     */
    static void placeActor(final int n, final int n2) {
        final int a = GameState.slotIndex(n);
        final int a2 = GameState.lookupSlot(39, n2);
        final int[] array = new int[2];
        GameState.posOf(a2, array);
        if (array[0] == MainCanvas.actorArray[a].position[0] && array[1] == MainCanvas.actorArray[a].position[1]) {
            return;
        }
        MainCanvas.actorArray[a].setTilePosition(array[0], array[1]);
        MainCanvas.actorArray[a].position[0] = array[0];
        MainCanvas.actorArray[a].position[1] = array[1];
        // Refreshes the cached screen point directly, because draw keeps using the cache while
        // moved is false.
        GameState.tileToScreen(MainCanvas.actorArray[a].position[0], MainCanvas.actorArray[a].position[1], MainCanvas.actorArray[a].screenPos);
        MainCanvas.gameStarted = true;
        GameState.needsRedraw = true;
        GameState.pendingEvents.removeAllElements();
    }

    /**
     * Appends string n to messages and, when n2 is 0 or more, records speaker n2 in the first free
     * queue entry. A full queue of 15 drops the speaker but still adds the line, and a negative n2
     * adds a line with no queue entry.
     */
    static void queueMessage(final int n, final int n2) {
        if (n2 >= 0) {
            final int d = n2;
            for (int i = 0; i < 15; ++i) {
                if (Actor.queue[i] == -1) {
                    Actor.queue[i] = d;
                    break;
                }
            }
        }
        Actor.hasLog = true;
        final String s = GloftNYLF.getText(n);
        Actor.messages.addElement(s);
    }

    /**
     * Runs one tick of the scripted sequence. The step lives in GameState.storyFlags[0], and each
     * MainCanvas.currentLocation handles its own steps: characters go to script points through
     * placeActor and copySlotPosition, focus moves through MainCanvas.setGuide, and lines are
     * queued. Many steps advance in phases. The character's slot row gets a value in column 8 and
     * action 52 starts; the step then waits for messages to empty, and then for the sprite's
     * action to return to 0 before queueing dialogue.
     */
    static void updateScript() {
        if (MainCanvas.currentLocation == 2) {
            // First screen-2 tick only: the slotHealer character goes to point 8 and starts action
            // 25.
            if (!Actor.introPlayed) {
                placeActor(Actor.slotHealer, 8);
                copySlotPosition(Actor.slotHealer, 8);
                MainCanvas.actorArray[GameState.slotIndex(Actor.slotHealer)].setAction(25, 1, -1);
                Actor.introPlayed = true;
            }
            // Step 8 runs both this and the separate step-8 branch below, placing two characters.
            if (GameState.storyFlags[0] == 8) {
                placeActor(Actor.slotRaider, 0);
                copySlotPosition(Actor.slotRaider, 0);
            }
            if (GameState.storyFlags[0] == 5 || GameState.storyFlags[0] == 6 || GameState.storyFlags[0] == 30 || GameState.storyFlags[0] == 20 || GameState.storyFlags[0] == 21) {
                placeActor(Actor.slotRaider, 0);
                copySlotPosition(Actor.slotRaider, 0);
                // Focus moves unless it is already on this slot with the key held, so a held focus
                // is not restarted every tick.
                if (GameState.storyFlags[0] != 21 && (MainCanvas.guideTarget != Actor.slotRaider || !MainCanvas.keyHeld)) {
                    MainCanvas.setGuide(Actor.slotRaider, 0, 0, true);
                }
            }
            else if (GameState.storyFlags[0] == 42 || GameState.storyFlags[0] == 45 || GameState.storyFlags[0] == 40 || GameState.storyFlags[0] == 28) {
                placeActor(Actor.slotGuard, 1);
                copySlotPosition(Actor.slotGuard, 1);
                placeActor(Actor.slotMage, 5);
                copySlotPosition(Actor.slotMage, 5);
                placeActor(Actor.slotRaider, 9);
                copySlotPosition(Actor.slotRaider, 9);
                if (GameState.storyFlags[0] == 42 && (MainCanvas.guideTarget != Actor.slotRaider || !MainCanvas.keyHeld)) {
                    MainCanvas.setGuide(Actor.slotRaider, 0, 0, true);
                }
            }
            else if (GameState.storyFlags[0] == 46) {
                // Waits for the slotRaider sprite to finish action 26. It then queues the closing
                // lines, shows the last one at once, sets cooldown 24 to 360 and records screen 3
                // as the one whose focus the menu keeps.
                if (MainCanvas.actorSprites[GameState.slotIndex(Actor.slotRaider)].isFinished() && MainCanvas.actorSprites[GameState.slotIndex(Actor.slotRaider)].action == 26) {
                    MainCanvas.actorArray[GameState.slotIndex(Actor.slotRaider)].setAction(18, 1, -1);
                    queueMessage(617, Actor.slotRaider);
                    queueMessage(619, Actor.slotRaider);
                    queueMessage(620, Actor.slotRaider);
                    queueMessage(621, Actor.slotRaider);
                    queueMessage(622, -1);
                    queueMessage(623, -1);
                    setText(GloftNYLF.getText(623), -1);
                    Actor.cooldowns[24] = 360L;
                    MainCanvas.setGuide(11, 0, 0, false);
                    MainCanvas.frameCounter2 = 5;
                    Actor.sceneIndex = 3;
                }
            }
            else if (GameState.storyFlags[0] == 8) {
                placeActor(Actor.slotMage, 3);
                copySlotPosition(Actor.slotMage, 3);
            }
            else if (GameState.storyFlags[0] == 9) {
                // Column 8 of the character's slotData row is set before action 52 starts; the
                // step moves on to 10 only once messages is empty.
                GameState.slotData[MainCanvas.actorArray[GameState.slotIndex(Actor.slotMage)].state[14] & 0xFF][8] = 2;
                MainCanvas.actorArray[GameState.slotIndex(Actor.slotMage)].setAction(52, 1, -1);
                if (Actor.messages.size() == 0) {
                    GameState.storyFlags[0] = 10;
                    MainCanvas.gameStarted = false;
                }
            }
            else if (GameState.storyFlags[0] == 10) {
                // Sprite action 0 marks the end of action 52. The dialogue is then queued, and its
                // last line is shown at once.
                if (MainCanvas.actorSprites[GameState.slotIndex(Actor.slotMage)].action == 0) {
                    queueMessage(609, Actor.slotMage);
                    queueMessage(610, Actor.slotMage);
                    queueMessage(611, Actor.slotRaider);
                    queueMessage(613, Actor.slotMage);
                    queueMessage(614, Actor.slotRaider);
                    queueMessage(615, Actor.slotRaider);
                    queueMessage(616, Actor.slotRaider);
                    queueMessage(617, Actor.slotRaider);
                    queueMessage(618, Actor.slotRaider);
                    queueMessage(619, -1);
                    setText(GloftNYLF.getText(619), -1);
                    MainCanvas.gameStarted = true;
                    MainCanvas.setGuide(11, 0, 0, false);
                    GameState.cheatMode = false;
                    Actor.cooldowns[13] = 720L;
                    GameState.storyFlags[0] = 15;
                    MainCanvas.frameCounter2 = 2;
                    Actor.sceneIndex = 0;
                    Actor.pendingFlags[0] = 1;
                }
            }
            else if (GameState.storyFlags[0] == 22) {
                GameState.slotData[MainCanvas.actorArray[GameState.slotIndex(Actor.slotMage)].state[14] & 0xFF][8] = 6;
                MainCanvas.actorArray[GameState.slotIndex(Actor.slotMage)].setAction(52, 1, -1);
                if (Actor.messages.size() == 0) {
                    GameState.storyFlags[0] = 24;
                    MainCanvas.gameStarted = false;
                }
            }
            else if (GameState.storyFlags[0] == 24) {
                if (MainCanvas.actorSprites[GameState.slotIndex(Actor.slotMage)].action == 0) {
                    // The one-shot flags keep each part of step 24 from repeating on later ticks;
                    // step 31 on screen 0 re-arms them.
                    if (Actor.firstSeen) {
                        placeActor(0, 10);
                        copySlotPosition(0, 10);
                        MainCanvas.actorArray[GameState.slotIndex(Actor.slotMage)].setAction(25, 1, -1);
                        Actor.firstSeen = false;
                        MainCanvas.gameStarted = false;
                    }
                }
                if (MainCanvas.actorSprites[GameState.slotIndex(Actor.slotMage)].isFinished() && MainCanvas.actorSprites[GameState.slotIndex(Actor.slotMage)].action == 11 && Actor.firstMeet) {
                    queueMessage(610, Actor.slotMage);
                    MainCanvas.actorArray[GameState.slotIndex(Actor.slotRaider)].setAction(16, 1, -1);
                    MainCanvas.actorArray[GameState.slotIndex(Actor.slotMage)].setAction(18, 1, -1);
                    Actor.firstMeet = false;
                }
                // The step ends when slotRaider finishes action 26, moving to 23. Step 23 queues
                // three lines and moves on to 25 on the next tick.
                if (MainCanvas.actorSprites[GameState.slotIndex(Actor.slotRaider)].isFinished() && MainCanvas.actorSprites[GameState.slotIndex(Actor.slotRaider)].action == 26) {
                    MainCanvas.gameStarted = true;
                    if (Actor.firstBattle) {
                        MainCanvas.actorArray[GameState.slotIndex(Actor.slotRaider)].setAction(18, 1, -1);
                    }
                    Actor.firstBattle = false;
                    GameState.storyFlags[0] = 23;
                }
            }
            else if (GameState.storyFlags[0] == 23) {
                queueMessage(611, Actor.slotGuard);
                queueMessage(612, Actor.slotGuard);
                queueMessage(613, Actor.slotRaider);
                GameState.storyFlags[0] = 25;
            }
            else if (GameState.storyFlags[0] == 25) {
                placeActor(Actor.slotMage, 5);
                copySlotPosition(Actor.slotMage, 5);
                MainCanvas.actorArray[GameState.slotIndex(Actor.slotMage)].setAction(18, 1, -1);
                queueMessage(614, Actor.slotRaider);
                queueMessage(615, Actor.slotRaider);
                queueMessage(616, -1);
                setText(GloftNYLF.getText(616), -1);
                GameState.storyFlags[0] = 28;
                MainCanvas.setGuide(5, 0, 0, false);
            }
            else if (GameState.storyFlags[0] == 19) {
                placeActor(Actor.slotRaider, 0);
                copySlotPosition(Actor.slotRaider, 0);
                MainCanvas.setGuide(Actor.slotRaider, 0, 0, true);
                GameState.storyFlags[0] = 20;
            }
        }
        if (MainCanvas.currentLocation == 1) {
            // After the intro, or at any later step, the intro character is kept at point 1.
            if (Actor.queuedIntro || GameState.storyFlags[0] > 0) {
                placeActor(Actor.slotIntro, 1);
                copySlotPosition(Actor.slotIntro, 1);
            }
            if (GameState.storyFlags[0] == 29 && (MainCanvas.guideTarget != Actor.slotIntro || !MainCanvas.keyHeld)) {
                MainCanvas.setGuide(Actor.slotIntro, 0, 0, true);
            }
            if (GameState.storyFlags[0] == 41 && MainCanvas.guideTarget != 2) {
                MainCanvas.setGuide(2, 0, 0, false);
            }
        }
        // Every screen-2 tick re-arms firstRest and autoSave and clears queuedIntro; the intro in
        // updateEvents still needs sceneVars[1] to be 0.
        if (MainCanvas.currentLocation == 2) {
            Actor.firstRest = true;
            Actor.autoSave = true;
            Actor.queuedIntro = false;
            // eventReady moves step 6 on to 8 once and is then cleared.
            if (GameState.storyFlags[0] == 6 && Actor.eventReady) {
                Actor.eventReady = false;
                GameState.storyFlags[0] = 8;
                queueMessage(606, Actor.slotRaider);
                showText(GloftNYLF.getText(606), Actor.slotRaider);
                MainCanvas.setGuide(5, 0, 0, false);
            }
        }
        if (MainCanvas.currentLocation == 0) {
            // On screen 0 the slotLeader character is kept at point 0 on every tick.
            placeActor(Actor.slotLeader, 0);
            copySlotPosition(Actor.slotLeader, 0);
            if (GameState.storyFlags[0] == 15 || GameState.storyFlags[0] == 16 || GameState.storyFlags[0] == 17 || GameState.storyFlags[0] == 18) {
                MainCanvas.actorArray[GameState.slotIndex(Actor.slotGuard)].setAction(18, 0, -1);
                placeActor(Actor.slotGuard, 5);
                copySlotPosition(Actor.slotGuard, 5);
            }
            // Step 31 re-arms the step-24 flags and places slotScout at point 3.
            if (GameState.storyFlags[0] == 31) {
                Actor.firstSeen = true;
                Actor.firstMeet = true;
                Actor.firstBattle = true;
                MainCanvas.actorArray[GameState.slotIndex(Actor.slotScout)].setAction(18, 1, -1);
                placeActor(Actor.slotScout, 3);
                copySlotPosition(Actor.slotScout, 3);
                if (MainCanvas.guideTarget != Actor.slotScout || !MainCanvas.keyHeld) {
                    MainCanvas.setGuide(Actor.slotScout, 0, 0, true);
                }
            }
            if (GameState.storyFlags[0] == 17 && Actor.eventReady) {
                Actor.eventReady = false;
                GameState.storyFlags[0] = 18;
                queueMessage(604, Actor.slotGuard);
                MainCanvas.setGuide(Actor.slotGuard, 0, 0, true);
            }
            if (GameState.storyFlags[0] == 15 && MainCanvas.guideTarget != 29) {
                MainCanvas.setGuide(29, 0, 0, false);
            }
            // Steps 32 here and 47 on screen 3 switch MainCanvas.commandCode to 8 with hardMode
            // set.
            if (GameState.storyFlags[0] == 32) {
                MainCanvas.commandCode = 8;
                MainCanvas.cutsceneActive = true;
            }
        }
        if (MainCanvas.currentLocation == 3) {
            if (GameState.storyFlags[0] == 42 || GameState.storyFlags[0] == 45 || GameState.storyFlags[0] == 40 || GameState.storyFlags[0] == 22 || GameState.storyFlags[0] == 28) {
                placeActor(Actor.slotGuard, 6);
                copySlotPosition(Actor.slotGuard, 6);
            }
            if ((GameState.storyFlags[0] == 35 || GameState.storyFlags[0] == 34) && (MainCanvas.guideTarget != Actor.slotGuard || !MainCanvas.keyHeld)) {
                MainCanvas.setGuide(Actor.slotGuard, 0, 0, true);
            }
            if (GameState.storyFlags[0] == 46) {
                if (MainCanvas.guideTarget != Actor.slotIntro || !MainCanvas.keyHeld) {
                    MainCanvas.setGuide(Actor.slotIntro, 0, 0, true);
                }
                MainCanvas.actorArray[GameState.slotIndex(Actor.slotGuard)].setAction(18, 1, -1);
                MainCanvas.actorArray[GameState.slotIndex(Actor.slotGuard)].setAction(18, 1, -1);
                placeActor(Actor.slotIntro, 4);
                copySlotPosition(Actor.slotIntro, 4);
            }
            if (GameState.storyFlags[0] == 36) {
                placeActor(Actor.slotMage, 5);
                copySlotPosition(Actor.slotMage, 5);
                GameState.slotData[MainCanvas.actorArray[GameState.slotIndex(Actor.slotMage)].state[14] & 0xFF][8] = 0;
                MainCanvas.actorArray[GameState.slotIndex(Actor.slotMage)].setAction(52, 1, -1);
                if (Actor.messages.size() == 0) {
                    GameState.storyFlags[0] = 37;
                    MainCanvas.gameStarted = false;
                }
            }
            if (GameState.storyFlags[0] == 37 && MainCanvas.actorSprites[GameState.slotIndex(Actor.slotMage)].action == 0) {
                queueMessage(605, Actor.slotMage);
                queueMessage(606, Actor.slotGuard);
                queueMessage(607, Actor.slotMage);
                queueMessage(608, Actor.slotMage);
                queueMessage(609, Actor.slotMage);
                queueMessage(610, Actor.slotMage);
                queueMessage(611, Actor.slotMage);
                queueMessage(612, Actor.slotGuard);
                queueMessage(613, Actor.slotMage);
                queueMessage(614, -1);
                queueMessage(615, -1);
                setText(GloftNYLF.getText(615), -1);
                MainCanvas.setGuide(11, 0, 0, false);
                GameState.storyFlags[0] = 41;
                MainCanvas.frameCounter2 = 4;
                Actor.sceneIndex = 1;
                MainCanvas.gameStarted = true;
            }
            if (GameState.storyFlags[0] == 47) {
                MainCanvas.commandCode = 8;
                MainCanvas.cutsceneActive = true;
            }
            if (GameState.storyFlags[0] == 48) {
                GameState.slotData[MainCanvas.actorArray[GameState.slotIndex(Actor.slotGuard)].state[14] & 0xFF][8] = 3;
                MainCanvas.actorArray[GameState.slotIndex(Actor.slotGuard)].setAction(52, 1, -1);
                if (Actor.messages.size() == 0) {
                    GameState.storyFlags[0] = 49;
                    MainCanvas.gameStarted = false;
                }
            }
            if (GameState.storyFlags[0] == 49 && MainCanvas.actorSprites[GameState.slotIndex(Actor.slotGuard)].action == 0 && MainCanvas.actorSprites[0].action == 0) {
                final long currentTimeMillis = System.currentTimeMillis();
                while (System.currentTimeMillis() - currentTimeMillis < 1000L) {}
                queueMessage(611, -1);
                setText(GloftNYLF.getText(611), -1);
                GameState.storyFlags[0] = 50;
                MainCanvas.gameStarted = true;
            }
            // Once the last line is gone, step 51 asks MainCanvas to go back; on screen 3, steps
            // 51 and 52 then keep commandCode at 92 and clear the focus every tick.
            if (GameState.storyFlags[0] == 50 && Actor.messages.size() == 0) {
                GameState.storyFlags[0] = 51;
                MainCanvas.backRequested = true;
            }
        }
        if (MainCanvas.currentLocation == 3 && (GameState.storyFlags[0] == 51 || GameState.storyFlags[0] == 52)) {
            MainCanvas.subState = -1;
            MainCanvas.commandCode = 92;
            MainCanvas.animating = true;
        }
        // Runs once until menuOpened is cleared, and a guideTarget value of -2 postpones it. Focus
        // goes to slot 11 when the current screen is not sceneIndex, and otherwise back to
        // MainCanvas.guideTarget with the held-key state.
        if (!Actor.menuOpened && MainCanvas.guideTarget != -2) {
            if (MainCanvas.currentLocation != Actor.sceneIndex) {
                MainCanvas.setGuide(11, 0, 0, false);
            }
            else {
                MainCanvas.setGuide(MainCanvas.guideTarget, 0, 0, MainCanvas.keyHeld);
            }
            Actor.menuOpened = true;
        }
        if (GameState.storyFlags[0] == 51 || GameState.storyFlags[0] == 52) {
            MainCanvas.setGuide(-1, 0, 0, false);
        }
    }

    /**
     * Per-tick event check, skipped when b is true, while a command is running, or while
     * MainCanvas.nextAction is set. Of the five timers only index 1 has work: the screen-1 intro
     * at step 0. Timers 0 to 4 are zeroed on every call that passes the checks, including the
     * value resetState puts in timers[1].
     */
    static void updateEvents(final boolean b) {
        if (!b) {
            if (MainCanvas.commandCode != 0 || MainCanvas.nextAction != -1) {
                return;
            }
            for (int i = 0; i < 5; ++i) {
                switch (i) {
                    case 1: {
                        if (MainCanvas.currentLocation == 1 && GameState.storyFlags[1] == 0 && Actor.autoSave && GameState.storyFlags[0] == 0) {
                            // firstRest starts action 52 once; later ticks only wait for the
                            // sprite's action to return to 0.
                            if (Actor.firstRest) {
                                GameState.slotData[MainCanvas.actorArray[GameState.slotIndex(Actor.slotIntro)].state[14] & 0xFF][8] = 1;
                                MainCanvas.actorArray[GameState.slotIndex(Actor.slotIntro)].setAction(52, 1, -1);
                                Actor.firstRest = false;
                                MainCanvas.gameStarted = false;
                            }
                            if (MainCanvas.actorSprites[GameState.slotIndex(Actor.slotIntro)].action == 0) {
                                MainCanvas.gameStarted = true;
                                Actor.queuedIntro = true;
                                // sceneVars[1] = 1 stops the intro from running again, and
                                // queuedIntro makes updateScript keep the character at point 1.
                                GameState.storyFlags[1] = 1;
                                MainCanvas.setGuide(Actor.slotIntro, 0, 0, true);
                                queueMessage(600, Actor.slotIntro);
                                queueMessage(602, -1);
                                setText(GloftNYLF.getText(602), -1);
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                Actor.timers[i] = 0L;
            }
        }
    }

    /**
     * Resets per-session flags and counters. timers[1] is set from the game time before gameTime
     * is replaced: a game time of 1000 gives 1333, and then gameTime becomes 540000.
     */
    static void resetState() {
        for (int n = 0; n < 4; ++n) {
            Actor.pendingFlags[n] = 0;
        }
        Actor.pendingFlags[1] = 1;
        Actor.timers[1] = GameState.clock + 333L;
        GameState.clock = 540000L;
        GameState.clockRate = 100L;
        GameState.lastSelect = -1;
        // keyCounts is skipped while it is null.
        if (GameState.keyCounts != null) {
            for (int i = 0; i < GameState.keyCounts.length; ++i) {
                GameState.keyCounts[i] = 0;
            }
        }
    }

    /**
     * Handles every cooldown that has reached exactly 0 and re-arms it; entries are only tested
     * and reset here, not counted down. Entry 17 reads MainCanvas.actorArray[0]'s stats while the
     * others change this actor's, so the two agree only when this runs on actors2[0].
     */
    final void tickCooldowns() {
        for (int i = 0; i < Actor.statCount; ++i) {
            if (Actor.cooldowns[i] == 0L) {
                switch (i) {
                    case 17: {
                        // Stats are checked in the order 21, 20, 18, and the first above 90 wins:
                        // 95 in stat 21 with 99 in stat 20 gives choice 0. If none is above 90,
                        // lastChoice stays -1.
                        Actor.lastChoice = -1;
                        if (MainCanvas.actorArray[0].stats[21] > 90) {
                            Actor.lastChoice = 0;
                            MainCanvas.uiSprites[11].setAnim(66);
                        }
                        else if (MainCanvas.actorArray[0].stats[20] > 90) {
                            Actor.lastChoice = 1;
                            MainCanvas.uiSprites[11].setAnim(65);
                        }
                        else if (MainCanvas.actorArray[0].stats[18] > 90) {
                            Actor.lastChoice = 2;
                            MainCanvas.uiSprites[11].setAnim(29);
                        }
                        Actor.drawnHud = false;
                        Actor.cooldowns[17] = 1L;
                        break;
                    }
                    case 18: {
                        // Regeneration is skipped while sprite 0 plays the matching action (23 for
                        // stat 18, 25 for 20, 22 or 5 for 21), but the cooldown still restarts at
                        // 30.
                        if (MainCanvas.actorSprites[0].action != 23) {
                            this.addStat(18, 4);
                        }
                        Actor.cooldowns[18] = 30L;
                        break;
                    }
                    case 20: {
                        if (MainCanvas.actorSprites[0].action != 25) {
                            this.addStat(20, 2);
                        }
                        Actor.cooldowns[20] = 30L;
                        break;
                    }
                    case 21: {
                        if (MainCanvas.actorSprites[0].action != 22 && MainCanvas.actorSprites[0].action != 5) {
                            this.addStat(21, 3);
                        }
                        Actor.cooldowns[21] = 30L;
                        break;
                    }
                    case 23: {
                        // Stat 23 falls by one, clamped at its lower limit, and its cooldown
                        // restarts at 240.
                        this.addStat(23, -1);
                        Actor.cooldowns[23] = 240L;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Copies columns 1 and 2 of script point n2's slotData row into the row of slot n's actor
     * (state[14]); the script calls it after placeActor so the two records agree.
     */
    public static void copySlotPosition(final int n, final int n2) {
        final int a = GameState.lookupSlot(39, n2);
        final short n3 = GameState.slotData[a][1];
        final short n6 = GameState.slotData[a][2];
        GameState.slotData[MainCanvas.actorArray[GameState.slotIndex(n)].state[14] & 0xFF][1] = n3;
        GameState.slotData[MainCanvas.actorArray[GameState.slotIndex(n)].state[14] & 0xFF][2] = n6;
    }

    /**
     * Little-endian 16-bit offset of entry n in the table after textData's first byte, so n of 2
     * reads bytes 5 and 6.
     */
    static int textOffset(final int n) {
        return (Actor.textData[1 + (n << 1)] & 0xFF) | (Actor.textData[1 + (n << 1) + 1] & 0xFF) << 8;
    }

    /**
     * Start of sub-entry n2 within entry n. Reading begins one byte past the offset, and n2
     * sub-entries are skipped, each with 10 bytes before the part that GameState.skipEntry walks.
     */
    static int textEntry(final int n, final int n2) {
        int i = textOffset(n) + 1;
        for (int j = 0; j < n2; ++j) {
            i = GameState.skipEntry(null, Actor.textData, i + 10, true, false);
        }
        return i;
    }

    /**
     * True for command codes 0, 1, 2, 5, 6, 7, 11, 12 and 19.
     */
    static boolean isGameplayState() {
        if (MainCanvas.commandCode != 0 && MainCanvas.commandCode != 1 && MainCanvas.commandCode != 2 && MainCanvas.commandCode != 5 && MainCanvas.commandCode != 19 && MainCanvas.commandCode != 6 && MainCanvas.commandCode != 7 && MainCanvas.commandCode != 11 && MainCanvas.commandCode != 12) {
            return false;
        }
        return true;
    }

    /**
     * Fills an n3 by n4 box in colour n5 with a one-pixel n6 border. In command state 3 the border
     * lies outside the box: one row above and below, with the right edge at n + n3. Otherwise it
     * lies inside, so at 1, 11 with size 20 by 20 the right edge is x 20 and the bottom row y 30.
     */
    static void drawBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (MainCanvas.commandCode == 3) {
            graphics.setColor(n5);
            graphics.fillRect(n, n2 - 1, n3, n4 + 2);
            graphics.setColor(n6);
            graphics.fillRect(n, n2 - 1, n3, 1);
            graphics.fillRect(n, n2 + n4, n3, 1);
            graphics.fillRect(n, n2 - 1, 1, n4 + 2);
            graphics.fillRect(n + n3, n2 - 1, 1, n4 + 2);
        }
        else {
            graphics.setColor(n5);
            graphics.fillRect(n, n2, n3, n4);
            graphics.setColor(n6);
            graphics.fillRect(n, n2, n3, 1);
            graphics.fillRect(n, n2 + n4 - 1, n3, 1);
            graphics.fillRect(n, n2, 1, n4);
            graphics.fillRect(n + n3 - 1, n2, 1, n4);
        }
    }

    /**
     * With b false, draws the active slot's status bar: portrait, name and a five-segment meter
     * for stats[9]. With b true, draws message in a box instead, if one is set. Either way
     * drawnHud ends up set.
     */
    static void drawHud(final Graphics graphics, final boolean b) {
        graphics.setClip(0, 10, 128, 115);
        if (!b) {
            drawBox(graphics, 1, 11, 20, 20, 6073081, 0);
            drawBox(graphics, 20, 18, 107, 13, 3699934, 0);
            final Actor actor = MainCanvas.actorArray[GameState.selectedSlot];
            // The portrait uses the actor's own sprite and image slot, clipped to the 18 by 18
            // box.
            final byte b2 = actor.state[5];
            MainCanvas.actorSprites[b2].label.palette = actor.state[15];
            graphics.setClip(2, 12, 18, 18);
            MainCanvas.actorSprites[b2].label.drawFrame(graphics, 27, 0, 10, 47, 0, 0, 0);
            graphics.setClip(0, 10, 128, 115);
            final String s;
            // Slot 0 shows MainCanvas.characterName; other slots use the string id in stats[1].
            if (GameState.selectedSlot == 0) {
                s = MainCanvas.characterName;
            }
            else {
                s = GloftNYLF.getText(actor.stats[1]);
            }
            MainCanvas.textRenderer.drawText(graphics, s, 23, 20, 20, 0);
            graphics.setClip(0, 10, 128, 115);
            // Frame 36 is the meter's empty look, 32 when stats[9] is negative; the filled look is
            // always the next frame.
            int n5 = 36;
            if (actor.stats[9] < 0) {
                n5 = 32;
            }
            final int n6 = actor.stats[9];
            final int a = levelForValue(9, 0);
            final int a2 = levelForValue(9, 10);
            final int a3 = levelForValue(9, n6);
            for (int i = 0; i < 5; ++i) {
                MainCanvas.uiSheets[1].drawFrame(graphics, n5, 0, 86 + (i << 3), 21, 0, 0, 0);
            }
            // Negative values fill from x 86 a width of 31 * |v| / 100 + 8, so -50 gives 23
            // pixels.
            if (n6 < 0) {
                int n10 = 31 * Math.abs(n6) / 100;
                n10 += 8;
                graphics.setClip(86, 10, n10, 115);
                for (int i = 0; i < 5; ++i) {
                    MainCanvas.uiSheets[1].drawFrame(graphics, n5 + 1, 0, 86 + (i << 3), 21, 0, 0, 0);
                }
            }
            else if (n6 >= 5) {
                // Values 0 to 4 show only empty segments. From 5 up, v / 20 segments of 8 pixels
                // are filled. The range results from levelForValue are used as indices, and their
                // difference, capped at 5, becomes pageCount.
                int n10;
                if ((n10 = a3 - a2) > 5) {
                    n10 = 5;
                }
                Actor.pageCount = n10;
                int n11 = 0;
                final int n13 = n6 / 20;
                for (int i = 0; i < n13; ++i) {
                    n11 = 86 + (i << 3);
                    MainCanvas.uiSheets[1].drawFrame(graphics, n5 + 1, 0, n11, 21, 0, 0, 0);
                }
                if (n10 < 5) {
                    // partial segment for the current range
                    final int pos = Actor.dataOffsets[9] + 7 + (a3 - a + 1 << 2);
                    final byte b6 = Actor.dataTable[pos + 2];
                    final byte b7 = Actor.dataTable[pos + 3];
                    if (n13 == 0) {
                        n11 = 86;
                    }
                    else {
                        n11 += 8;
                    }
                    int n12;
                    // Width of the partial segment from the range's signed bounds, clamped at 0: v
                    // of 30 with bounds 20 and 40 gives 28 * 10 / 60 = 4 pixels.
                    if ((n12 = 28 * (n6 - b6) / (3 * (b7 - b6))) < 0) {
                        n12 = 0;
                    }
                    graphics.setClip(n11, 10, n12, 115);
                    MainCanvas.uiSheets[1].drawFrame(graphics, n5 + 1, 0, n11, 21, 0, 0, 0);
                }
            }
            Actor.animTime += MainCanvas.frameDelta;
        }
        else if (Actor.message != null) {
            int n14;
            // Box height grows by 10 pixels per 20 characters from 30, capped at 87, so 45
            // characters give 50.
            if ((n14 = 10 * (Actor.message.length() / 20 + 3)) > 87) {
                n14 = 87;
            }
            drawBox(graphics, 1, 30, 126, n14, 4231117, 0);
            // Text is centred vertically when wrapText's measured height leaves room, and
            // otherwise starts at the top.
            MainCanvas.textRenderer.drawText(graphics, Actor.message, 64, 25 + ((Actor.textHeight < n14 - 3) ? (n14 - Actor.textHeight) / 2 - 1 : 0) + 4, 17, 0);
            Actor.messages.size();
        }
        Actor.drawnHud = true;
    }

    /**
     * Grows the substring from n one character at a time while its measured width stays under n2.
     * It returns one past the end of the first prefix whose width reaches n2, or s.length() if
     * none does.
     */
    private static int fitChars(final String s, final int n, final int n2) {
        int n3 = n + 1;
        MainCanvas.textRenderer.measureFits(s.substring(n, n3));
        while (Label.lineWidth < n2 && n3 < s.length()) {
            MainCanvas.textRenderer.measureFits(s.substring(n, n3));
            ++n3;
        }
        return n3;
    }

    /**
     * Inserts line breaks so no line of s is wider than n pixels as measured by
     * MainCanvas.textRenderer, and records the result's height in textHeight. A line breaks at the
     * last ' ', newline or '|' before the overflowing character, which is replaced by a newline,
     * or by '^', newline, '^' when the '^' flag is set.
     */
    static String wrapText(String s, final int n) {
        int n3 = 0;
        int i = 1;
        outer:
        while (i < s.length()) {
            // The flag starts from measureFits' result and flips at every '^' passed while walking
            // back.
            boolean measureFits = MainCanvas.textRenderer.measureFits(s.substring(n3, i));
            if (Label.lineWidth >= n) {
                final char char1 = s.charAt(i);
                boolean check = char1 != ' ' && char1 != '\n';
                // walk back to the previous break character, toggling the '^' state on the way
                while (true) {
                    if (check) {
                        char k;
                        if (i >= 0 && (k = s.charAt(i)) != ' ' && k != '\n' && k != '|') {
                            measureFits ^= (k == '^');
                            check = false;
                            continue;
                        }
                        if (i + 1 < s.length() && i >= 0) {
                            s = new StringBuffer().append(s.substring(0, i)).append(measureFits ? "^\n^" : "\n").append(s.substring(i + 1, s.length())).toString();
                        }
                        // The walk reached the line start, so there is no break character; the
                        // line is split at the fitChars position instead.
                        if (i <= n3) {
                            final int end;
                            if ((end = fitChars(s, n3, n)) + 1 < s.length() && end >= 0) {
                                s = new StringBuffer().append(s.substring(0, end)).append("\n").append(s.substring(end + 1, s.length())).toString();
                            }
                            i = end;
                        }
                        // The next line starts after the inserted newline, one character further
                        // when a '^' follows it.
                        n3 = i + 1;
                        if (measureFits) {
                            ++n3;
                        }
                        i = n3 + 1;
                        continue outer;
                    }
                    --i;
                    check = true;
                }
            }
            ++i;
        }
        MainCanvas.textRenderer.measureFits(s);
        Actor.textHeight = Label.lineHeight;
        return s;
    }

    /**
     * true raises nextScene to at least 50 and never lowers it. false clears it only when it is
     * exactly 50, so a pending scene such as 60 survives.
     */
    static void setSceneLock(final boolean b) {
        if (b) {
            if (50 > Actor.nextScene) {
                Actor.nextScene = 50;
                return;
            }
        }
        else if (Actor.nextScene == 50) {
            Actor.nextScene = -1;
        }
    }

    /**
     * Replays the current action from its start, first restoring the facing override in state[7]
     * if one is set; setAction gets -1 so it keeps that facing.
     */
    final void restartAction() {
        final Enemy lc = MainCanvas.actorSprites[this.state[5] & 0xFF];
        if (this.state[7] != -1) {
            lc.facing = this.state[7];
        }
        this.setAction(this.state[2], -1, -1);
    }

    /**
     * Starts action n on this actor's sprite. A negative n becomes 0, the action is stored in
     * state[2] and stats[11], and its frame comes from the first byte of the action's 5-byte row
     * in GameState.itemTable, so action 3 reads index 16. The counters state[8], state[9] and
     * state[12] restart, and state[10] takes the sprite's frameFor value. An n2 of 0 or 1 sets the
     * facing; any other value keeps it.
     */
    final void setAction(final int n, final int n2, final int n3) {
        final Enemy lc;
        (lc = MainCanvas.actorSprites[this.state[5] & 0xFF]).action = -1;
        int n4 = n;
        if (n4 < 0) {
            n4 = 0;
        }
        this.state[2] = (byte)n4;
        this.stats[11] = n4;
        final int n5 = GameState.itemTable[1 + n4 * 5] & 0xFF;
        this.state[11] = (byte)n5;
        if (n4 == 16) {
            for (int i = 0; i <= 52; ++i) {
                System.out.println(new StringBuffer().append("aaa=").append(i).append(" ").append(GameState.itemTable[1 + i * 5] & 0xFF).append(" ").append(n5).toString());
            }
        }
        lc.setAnim(n5);
        this.state[8] = 0;
        this.state[9] = 0;
        this.state[10] = (byte)lc.frameFor(n5);
        this.state[12] = 0;
        if (n2 == 0) {
            lc.facing = 0;
        }
        else if (n2 == 1) {
            lc.facing = 1;
        }
    }

    /**
     * Reads one length-prefixed byte list at the static cursor: two bytes are skipped, then come a
     * length byte (0 to 255) and that many bytes. The cursor ends just past the list, so
     * consecutive calls read consecutive lists.
     */
    private static byte[] readBytes() {
        Actor.cursor += 2;
        final int n;
        final byte[] value = new byte[n = GameState.dataBlock[Actor.cursor++] & 0xFF];
        for (int i = 0; i < n; ++i) {
            value[i] = GameState.dataBlock[Actor.cursor++];
        }
        return value;
    }

    /**
     * Moves the actor by velocity (n, n2), in fixed-point units per second, over the last frame
     * time capped at 150 ms; n of 512 over 40 ms moves 20 units. For the actor on sprite slot 0, a
     * probe point 7 pixels to the side of the step is checked first. The position is written
     * directly, and the tile marker from setTilePosition is left as it was.
     */
    final void move(final int n, final int n2, final int n3, final int n4) {
        final Enemy lc;
        final int n5 = ((lc = MainCanvas.actorSprites[this.state[5] & 0xFF]) == MainCanvas.actorSprites[0]) ? 1 : 0;
        if (n3 != -1) {
            lc.setAnim(n3);
        }
        if (n4 != -1) {
            lc.facing = n4;
        }
        int n6;
        if ((n6 = (int)MainCanvas.frameDelta) > 150) {
            n6 = 150;
        }
        final int n7 = this.position[0] + n * n6 / 1000;
        final int n8 = this.position[1] + n2 * n6 / 1000;
        boolean b = false;
        if (n5 != 0) {
            final int[] array = { 0, 0 };
            GameState.tileToScreen(n7, n8, array);
            // The probe shifts +7 when n2 < 0 or n > 0 and -7 when n2 > 0 or n < 0, so n and n2
            // both positive cancel to 0.
            if (n2 < 0 || n > 0) {
                array[0] += 7;
            }
            if (n2 > 0 || n < 0) {
                array[0] -= 7;
            }
            // A result of -1 stops the move completely, leaving position and moved unchanged.
            if (GameState.blockedAt(array) == -1) {
                b = true;
            }
        }
        if (!b) {
            this.moved = true;
            // A false result from GameState.canMoveTo lets the step through. If the full step is
            // refused, x alone and then y alone are tried, so the actor slides along obstacles.
            if (!GameState.canMoveTo(n7, n8, 127)) {
                this.position[0] = n7;
                this.position[1] = n8;
            }
            else if (!GameState.canMoveTo(n7, this.position[1], 127)) {
                this.position[0] = n7;
            }
            else if (!GameState.canMoveTo(this.position[0], n8, 127)) {
                this.position[1] = n8;
            }
        }
        this.lastMove[0] = n;
        this.lastMove[1] = n2;
        GameState.normalize(this.lastMove);
        // moveDelta is the input turned by the 2 by 2 matrix held in rotationA and rotationB, with
        // 8 fraction bits, and then normalized.
        this.moveDelta[0] = (n * GameState.rotationA[0] + n2 * GameState.rotationB[0] >> 8);
        this.moveDelta[1] = (n * GameState.rotationA[1] + n2 * GameState.rotationB[1] >> 8);
        GameState.normalize(this.moveDelta);
        if (n5 != 0) {
            Actor.lastTick = 0L;
        }
    }

    /**
     * Ends the current stage: stores the game time for a pending record, resets sprite 0's frame
     * and refreshes GameState. Stage 26 sets up screen 2 directly through initLevel and clears
     * menuOpened, so updateScript sets focus again; any other stage sets MainCanvas.nextAction to
     * 0 instead.
     */
    static void finishStage() {
        if (GameState.pendingRecord != -1) {
            final int record = GameState.itemType(GameState.pendingRecord, 5);
            final int recordIndex = GameState.slotOf(record, -1);
            GameState.cooldowns[recordIndex] = GameState.clock;
        }
        MainCanvas.actorSprites[0].setAnim(0);
        GameState.pendingRecord = -1;
        GameState.refreshAll();
        if (MainCanvas.currentItemType == 26) {
            MainCanvas.gameMode = 2;
            MainCanvas.currentLocation = 2;
            MainCanvas.screenState = 8;
            MainCanvas.commandCode = 20;
            MainCanvas.fontSize = 1;
            MainCanvas.syncSaveRecord(true, false, false);
            MainCanvas.hasTitle = true;
            MainCanvas.selectedItem = 0;
            Actor.menuOpened = false;
            return;
        }
        MainCanvas.nextAction = 0;
    }
}

/*
 * The shared game state and the world helpers that MainCanvas and Actor call: the story flags,
 * the clock and money, the tables read from pack /3, the location's map with its collision and
 * camera, the actor slots, items and actions with their costs, and the drawing of the world, the
 * bars, the prompts and the loading screen. Play steps that are entered only from here: drawHint
 * opens the item menu (3), the action menu (4), the gift menu (16), the save question (35) or a
 * plain animation (85); openDialog opens the action menu; drawScene(g, b) starts the action chosen
 * in the gift menu (11); stepAction shows the target's answer (13); applyItem runs the item (5);
 * drawPrompt ends an item (finishStage) or an action (15), with the new-day wipe (18) or a short
 * wipe (19);
 * drawSlots builds a location at step 20 and hands on to the fade-in (86, or 87 for the same
 * location); tick starts the ending (screen 18).
 *
 * Data layouts, 16-bit values little-endian:
 * - /3 entry 4, dataBlock, the character records read by Actor.loadData: a record count c, c
 *   offsets of the records from the block start, a field count f and f stat indices. A record
 *   is its story role (what cellAt returns, 255 none), its frame set, its signed name base (-1
 *   none), a spare byte, then for fields 1 to f - 1 a flag byte followed by a value byte when the
 *   flag's low two bits are 0, then three byte lists of two spare bytes, a length and the bytes.
 * - /3 entry 12, itemTable: an action count, then per action its animation, whether it plays
 *   once and holds its last frame (1) or loops (0), the action that follows a held animation
 *   (255 none), a spare byte and the overlay frame (255 none).
 * - /3 entry 13, menuSpan, the item types: a type count, then per type its id, its minutes,
 *   the player animation cycles it takes, the minutes before it can be used again, its flags (1
 *   sends the player home, 2 starts a new day, 4 wipes the screen) and an effect list.
 * - /3 entry 14, the items: a count, then 10 bytes per item: its name text (16 bits), three
 *   spare bytes, its type, the player animation, the sound, a spare byte and the id of the place
 *   it sends the player to (255 none).
 * - An effect list: a count, then per effect a stat index and a signed 16-bit change; stat 24 is
 *   the money.
 * - /7 entry 1, mapData: 90-byte records of 45 shorts. [0] is the kind: 1 a character, 2 a
 *   place, 3 a camera zone, 39 a script point; [1] and [2] the tile (a zone's camera x and y in
 *   pixels), [3] the location and [4] the id (the character record, the place or zone id, the
 *   point number). A character has its kind in [5], its first action in [6], its facing in [7]
 *   and the script point it walks to with action 52 in [8]. A place has its animation in [5], its
 *   name text in [6], its first item in [7], its item count in [8], the tile offset where the
 *   player stands in [9] and [10], its flags in [11] (1 an exit, 2 a save point) and the player's
 *   animation where it has nothing to use in [12]. A zone has
 *   its width and height in [5] and [6].
 * - /7 entry 3, fillData, 3-byte records: (255, width, height) starts the next location's map,
 *   filled with tile 0; (x, y, tile) sets one tile, bit 7 of which blocks the way.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameState {
    // Story and clock
    /**
     * [0] is the story step and [1] the state of the first scene; read from /7 entry 5.
     */
    static byte[] storyFlags;
    /**
     * The game clock, 1000 to a game minute; 540000 is 9:00.
     */
    static long clock;
    /**
     * Percent of real time the clock runs at; items raise it until clockLimit.
     */
    static long clockRate = 100;
    /**
     * Clock value at which the running item ends.
     */
    static long clockLimit;
    /**
     * [49] holds the player's money before the last effect list was applied and [48] after it.
     */
    static int[] goldRoll = new int[50];
    /**
     * True when the menu's Continue was taken, so loading goes on with the saved game.
     */
    static boolean isNewGame;
    /**
     * Location that drawSlots is building, -1 when none.
     */
    static int pendingLevel = -1;
    static boolean cheatMode;
    static boolean hardMode;
    /**
     * Set when a saved game has been read back; drawSlots then takes the player from the record.
     */
    static boolean buttons;
    static int[] keyCounts;
    static int lastSelect = -1;
    /**
     * Longs kept in the saved game.
     */
    static long[] messageText = new long[64];
    static int menuCount;

    // Tables from /3
    static byte[] dataBlock;
    static byte[] itemTable;
    static byte[] menuSpan;
    static byte[] items;
    /**
     * Offset in menuSpan of each item type's record.
     */
    static int[] costTable;
    /**
     * Clock value at which each item type was last used, by type slot.
     */
    static long[] cooldowns;
    /**
     * Item ids of the open item menu, by row.
     */
    static int[] itemIds = new int[16];
    /**
     * Action row of each row of the gift menu.
     */
    static int[] lookupTable = new int[16];
    /**
     * Item being used, -1 for none.
     */
    static int pendingRecord = -1;
    static int rowCount;
    static int rowSteps;
    static int actionRow;
    static int actionCol;
    static int actionTargetX;
    static int actionTargetY;
    static boolean animDone = true;
    static boolean moveDone = true;
    static byte[] textData;
    static byte[] textIndex;
    static byte[] textRoot;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static int soundId;
    static boolean soundActive;

    // The map
    static byte[] mapData;
    static byte[] fillData;
    /**
     * The location's tiles: bits 0-6 the tile, bit 8 blocks the way, bits 9-13 the kind of the
     * actor standing there.
     */
    static short[] tileMap;
    static int mapWidth;
    static int mapHeight;
    static Label[] labels;
    /**
     * The tiles of every location, decoded from fillData by loadTiles.
     */
    static short[][] pathCache;
    private static int[] mapWidths = new int[4];
    private static int[] mapHeights = new int[4];
    /**
     * The location's map painted at scrollX, scrollY; painted again when the camera differs.
     */
    static Image tileCache;
    /**
     * Actors in drawing order, back to front; refreshLayers sorts them again.
     */
    static Actor[] objectCache;
    static int cameraX;
    static int cameraY;
    static int scrollX = -10000;
    static int scrollY = -10000;
    /**
     * Turns a move in map axes into screen axes, 8 fraction bits.
     */
    static int[] rotationA = {256, 128};
    static int[] rotationB = {-256, 128};

    // Actor slots and places
    static short[][] slotData;
    /**
     * The location's places and camera zones: id (below 30 a place), x and y in map pixels (a
     * place's tile corner, a zone's camera), width, height, the tile where the player stands,
     * animation, name text, first item, item count, flags and the player's animation there.
     */
    static short[][] objects;
    static int objectCount;
    static Enemy[] enemies;
    static int selectedSlot = -1;
    static int slotHint = -1;
    static int chosenSlot = -1;
    static int highlightSlot = -1;
    static byte targetSlot;
    static int[] targetPos = new int[2];
    static int slotPage;
    static boolean menuOpen;
    static boolean needsRedraw;
    static boolean forceRedraw;
    /**
     * Actors drawn in this frame, for the cursor pass of drawOverlay.
     */
    static Vector history = new Vector();
    /**
     * Money changes still shown above the player: {change, frames left}.
     */
    static Vector pendingEvents = new Vector();
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferWidth;
    static int bufferHeight;
    /**
     * [0] is the top bar's background, painted once.
     */
    static Image[] portraits = new Image[1];
    // The social menu entry shown at each level, and the clock minute tick counted down last (-1
    // after the clock is set anew).
    private static int[] menuPath = new int[3];
    private static long lastMinute = -1;
    private static boolean threadStarted;
    private static int loadedLevel = -1;

    // ---------------------------------------------------------------- clock and text helpers

    /**
     * h:mm, or h:mm:ss with seconds.
     */
    static String formatTime(long seconds, boolean withSeconds) {
        long minutes = seconds / 60;
        StringBuffer s = new StringBuffer().append(minutes / 60 % 24).append(':');
        if (minutes % 60 < 10) {
            s.append('0');
        }
        s.append(minutes % 60);
        if (withSeconds) {
            s.append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60);
        }
        return s.toString();
    }

    /**
     * Groups of three digits separated by commas: 1234567 gives 1,234,567.
     */
    static String formatMoney(int amount) {
        String digits = String.valueOf(Math.abs(amount));
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                s.append(',');
            }
            s.append(digits.charAt(i));
        }
        return amount < 0 ? "-" + s : s.toString();
    }

    /**
     * An RGB 565 colour as 0xRRGGBB.
     */
    static int decodeShort(int value) {
        int r = value >> 11 & 31;
        int g = value >> 5 & 63;
        int b = value & 31;
        return (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
    }

    /**
     * Scales v to length 256, keeping its direction; a zero vector stays zero.
     */
    static void normalize(int[] v) {
        int length = sqrt(v[0] * v[0] + v[1] * v[1]);
        if (length != 0) {
            v[0] = (v[0] << 8) / length;
            v[1] = (v[1] << 8) / length;
        }
    }

    private static int sqrt(int n) {
        int r = 0;
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    // A step of at most step from from towards to.
    private static int toward(int from, int to, int step) {
        return from + Math.max(-step, Math.min(step, to - from));
    }

    private static int u16(byte[] data, int offset) {
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
    }

    // ---------------------------------------------------------------- tables from /3

    /**
     * Section 0 is the record's start, 1 its field list and -1 its byte lists, past the fields.
     */
    static int dataOffset(int record, int section) {
        int start = u16(dataBlock, 1 + (record << 1));
        if (section == 0) {
            return start;
        }
        int offset = start + 4;
        if (section > 0) {
            return offset;
        }
        int fields = dataBlock[1 + ((dataBlock[0] & 0xFF) << 1)] & 0xFF;
        for (int i = 1; i < fields; i++) {
            if ((dataBlock[offset++] & 0x3) == 0) {
                offset++;
            }
        }
        return offset;
    }

    static int getStatBase(int record) {
        return dataBlock[dataOffset(record, 0) + 2];
    }

    /**
     * Field of an item: 5 is its type, 6 the player animation, 7 the sound and 9 the place.
     */
    static int itemType(int item, int field) {
        return items[1 + item * 10 + field] & 0xFF;
    }

    /**
     * With field -1 the slot of the item type, otherwise that field of its record: 1 its
     * minutes, 2 its animation cycles, 3 its wait in minutes, 4 its flags.
     */
    static int slotOf(int type, int field) {
        int slot = 0;
        while (slot < costTable.length - 1 && (menuSpan[costTable[slot]] & 0xFF) != type) {
            slot++;
        }
        return field < 0 ? slot : menuSpan[costTable[slot] + field] & 0xFF;
    }

    /**
     * Walks the effect list at offset and returns the offset past it.
     */
    static int skipEntry(Actor actor, byte[] data, int offset, boolean skip, boolean priceOnly) {
        int end = offset + 1 + 3 * (data[offset] & 0xFF);
        if (!skip) {
            pathCost(actor, data, offset, false, priceOnly);
        }
        return end;
    }

    /**
     * The price of the effect list at offset, what it takes from the money; unless priceOnly
     * it is also applied to the actor, and for the player the money before and after go to
     * goldRoll.
     */
    static int pathCost(Actor actor, byte[] data, int offset, boolean skip, boolean priceOnly) {
        int price = 0;
        int before = actor.stats[24];
        for (int i = 0; i < (data[offset] & 0xFF); i++) {
            int stat = data[offset + 1 + 3 * i] & 0xFF;
            int change = (short) u16(data, offset + 2 + 3 * i);
            if (stat == 24 && change < 0) {
                price -= change;
            }
            if (!priceOnly && !skip) {
                actor.addStat(stat, change);
            }
        }
        if (!priceOnly && !skip && actor == MainCanvas.actorArray[0]) {
            goldRoll[49] = before;
            goldRoll[48] = actor.stats[24];
            if (before != actor.stats[24]) {
                pendingEvents.addElement(new int[] {actor.stats[24] - before, 20});
            }
        }
        return price;
    }

    // ---------------------------------------------------------------- the map

    /**
     * Decodes fillData into the tiles of every location.
     */
    static void loadTiles() {
        pathCache = new short[4][];
        int location = -1;
        for (int i = 0; i + 2 < fillData.length; i += 3) {
            int a = fillData[i] & 0xFF;
            int b = fillData[i + 1] & 0xFF;
            int c = fillData[i + 2] & 0xFF;
            if (a == 255) {
                location++;
                mapWidths[location] = b;
                mapHeights[location] = c;
                pathCache[location] = new short[b * c];
            } else {
                pathCache[location][a + b * mapWidths[location]] = (short) (c & 0x7F | (c & 0x80) << 1);
            }
        }
    }

    /**
     * The tile under a map position, -1 off the map.
     */
    static int tileAt(int x, int y) {
        int tx = x >> 8;
        int ty = y >> 8;
        if (x < 0 || y < 0 || tx >= mapWidth || ty >= mapHeight) {
            return -1;
        }
        return tileMap[tx + ty * mapWidth];
    }

    /**
     * True when the tile at x, y blocks the way, or an actor of a kind above kind stands there
     * and actors count.
     */
    static boolean canEnter(int tile, int x, int y, int kind, boolean actors) {
        if (tile < 0 || (tile & 0x100) != 0) {
            return true;
        }
        return actors && (tile >> 9 & 0x1F) > kind;
    }

    /**
     * True when a move to x, y is blocked by the map or by an actor of a kind up to kinds.
     */
    static boolean canMoveTo(int x, int y, int kinds) {
        int kind = tileAt(x, y) >> 9 & 0x1F;
        return isBlocked(x, y) || kind != 0 && kind <= kinds;
    }

    static boolean isBlocked(int x, int y) {
        int tile = tileAt(x, y);
        return tile < 0 || (tile & 0x100) != 0;
    }

    /**
     * The tile under a screen point, -1 when the point is off the map.
     */
    static int blockedAt(int[] screen) {
        int wx = screen[0] + cameraX - (mapHeight * 14);
        int wy = screen[1] + cameraY - 10;
        // The inverse of toScreen: x - y = wx * 256 / 14, x + y = wy * 256 / 7.
        int diff = (wx << 8) / 14;
        int sum = (wy << 8) / 7;
        return tileAt((sum + diff) / 2, (sum - diff) / 2);
    }

    /**
     * Keeps a map position inside the map, at least half a tile from its border.
     */
    static void clampPos(int[] pos) {
        pos[0] = Math.max(128, Math.min(pos[0], (mapWidth << 8) - 128));
        pos[1] = Math.max(128, Math.min(pos[1], (mapHeight << 8) - 128));
    }

    /**
     * Map position (8.8 tiles) to map pixels: tiles are 28 by 14 pixels, x runs down to the
     * right and y down to the left.
     */
    static void toScreen(int x, int y, int[] out) {
        out[0] = ((x - y) * 14 >> 8) + mapHeight * 14;
        out[1] = (x + y) * 7 >> 8;
    }

    /**
     * Map position to screen pixels through the camera; the view starts 10 pixels down.
     */
    static void tileToScreen(int x, int y, int[] out) {
        toScreen(x, y, out);
        out[0] -= cameraX;
        out[1] += 10 - cameraY;
    }

    /**
     * The camera zone holding a point in map pixels, -1 for none.
     */
    static int findHitbox(int[] pos) {
        for (int i = 0; i < objectCount; i++) {
            short[] zone = objects[i];
            if (zone[0] >= 30 && pos[0] >= zone[1] && pos[0] < zone[1] + zone[3] && pos[1] >= zone[2] && pos[1] < zone[2] + zone[4]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the rectangle x0, y0 to x1, y1 meets the view at vx, vy of size vw by vh.
     */
    static boolean clipVisible(int x0, int y0, int x1, int y1, int vx, int vy, int vw, int vh) {
        return x1 >= vx && x0 < vx + vw && y1 >= vy && y0 < vy + vh;
    }

    // ---------------------------------------------------------------- actor slots

    /**
     * Reads the character records and item tables from /3 and makes the rows of the map records
     * and the characters, each an actor with its row in state[14] and its home in tileData; the
     * speaker queue starts empty.
     */
    static void initSlots() {
        GloftNYLF.openPack("/3");
        dataBlock = GloftNYLF.readResource(4);
        itemTable = GloftNYLF.readResource(12);
        menuSpan = GloftNYLF.readResource(13);
        items = GloftNYLF.readResource(14);
        GloftNYLF.releaseResources();
        costTable = new int[menuSpan[0] & 0xFF];
        cooldowns = new long[costTable.length];
        for (int slot = 0, offset = 1; slot < costTable.length; slot++) {
            costTable[slot] = offset;
            offset = skipEntry(null, menuSpan, offset + 5, true, false);
        }
        Actor.clearQueue();
        lastMinute = -1;
        slotData = new short[mapData.length / 90][45];
        for (int row = 0; row < slotData.length; row++) {
            for (int k = 0; k < 45; k++) {
                slotData[row][k] = (short) u16(mapData, row * 90 + (k << 1));
            }
        }
        int next = 1;
        // Slot 0 of each frame set is the player's (Actor.buildBaseFrames); the characters take
        // the slots after it.
        Actor.nextImageSlots[0] = Actor.nextImageSlots[1] = 1;
        for (int row = 0; row < slotData.length && next < MainCanvas.actorArray.length; row++) {
            short[] rec = slotData[row];
            if (rec[0] == 1) {
                Actor actor = new Actor(7, rec[5], rec[4], false, true);
                actor.state[14] = (byte) row;
                actor.tileData = new byte[] {(byte) rec[3], (byte) rec[1], (byte) rec[2]};
                MainCanvas.actorArray[next++] = actor;
            }
        }
    }

    /**
     * Index in MainCanvas.actorArray of the actor with character id, -1 for none; the player is
     * id 0.
     */
    static int slotIndex(int id) {
        for (int i = 0; i < MainCanvas.actorArray.length; i++) {
            if (MainCanvas.actorArray[i] != null && MainCanvas.actorArray[i].state[13] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Row of the record of that kind with id n in the current location, -1 for none.
     */
    static int lookupSlot(int kind, int n) {
        for (int row = 0; row < slotData.length; row++) {
            if (slotData[row][0] == kind && slotData[row][4] == n && slotData[row][3] == MainCanvas.currentLocation) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Map position of the middle of a row's tile.
     */
    static void posOf(int row, int[] out) {
        out[0] = slotData[row][1] << 8 | 128;
        out[1] = slotData[row][2] << 8 | 128;
    }

    /**
     * The story role of character id, -1 for a character without one.
     */
    static int cellAt(int id) {
        int role = dataBlock[dataOffset(id, 0)] & 0xFF;
        return role == 255 ? -1 : role;
    }

    /**
     * A place of the location with id targetSlot, chosen at random, -1 for none.
     */
    static int randomSlot() {
        int count = 0;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i][0] == targetSlot) {
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        int pick = Math.abs(GloftNYLF.random.nextInt() % count);
        for (int i = 0; i < objectCount; i++) {
            if (objects[i][0] == targetSlot && pick-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Map position where the player stands to use place slot, null for none.
     */
    static int[] spotFor(int slot) {
        if (slot < 0) {
            return null;
        }
        return new int[] {objects[slot][5] << 8 | 128, objects[slot][6] << 8 | 128};
    }

    /**
     * Picks what the player at x, y can use: the nearest character within a tile and a half,
     * else the place whose spot it stands on, an exit being the chosen slot.
     */
    static void setTarget(int x, int y) {
        Actor.dialogOpen = false;
        selectedSlot = -1;
        slotHint = -1;
        chosenSlot = -1;
        int best = 385;
        for (int i = 1; i < MainCanvas.actorArray.length; i++) {
            Actor actor = MainCanvas.actorArray[i];
            if (actor != null && actor.isActive() && actor.position[0] > -255) {
                int d = Math.abs(actor.position[0] - x) + Math.abs(actor.position[1] - y);
                if (d < best) {
                    best = d;
                    selectedSlot = i;
                }
            }
        }
        Actor.selected = selectedSlot >= 0 ? MainCanvas.actorArray[selectedSlot] : null;
        if (selectedSlot < 0) {
            for (int i = 0; i < objectCount; i++) {
                if (objects[i][0] < 30 && objects[i][5] == x >> 8 && objects[i][6] == y >> 8) {
                    if ((objects[i][11] & 1) != 0) {
                        chosenSlot = i;
                    } else {
                        slotHint = i;
                    }
                }
            }
        }
    }

    // Puts an actor at a map position, its old tile being taken as that position too, since an
    // actor off the map has none.
    private static void place(Actor actor, int x, int y) {
        actor.position[0] = x;
        actor.position[1] = y;
        actor.setTilePosition(x, y);
        actor.moved = true;
    }

    /**
     * Takes every actor off the map and clears what the player had picked.
     */
    static void resetPlayers() {
        for (int i = 0; i < MainCanvas.actorArray.length; i++) {
            Actor actor = MainCanvas.actorArray[i];
            if (actor == null) {
                continue;
            }
            if (tileMap != null && actor.position[0] > -255) {
                actor.setTilePosition(-256, -256);
            }
            actor.position[0] = -256;
            actor.position[1] = -256;
        }
        selectedSlot = -1;
        slotHint = -1;
        chosenSlot = -1;
        Actor.selected = null;
        objectCache = null;
    }

    /**
     * Drops the location: its tiles, places, camera and painted map.
     */
    static void resetWorld() {
        tileMap = null;
        objects = new short[0][];
        objectCount = 0;
        enemies = null;
        tileCache = null;
        cameraX = 0;
        cameraY = 0;
        scrollX = -10000;
        history.removeAllElements();
        pendingEvents.removeAllElements();
    }

    /**
     * Builds location level for play step 20, one page a frame: its tiles, its places and zones,
     * its characters and the player, then the camera; the last page hands on to the fade-in.
     */
    static void drawSlots(Graphics g, int level) {
        switch (slotPage) {
            case 0:
                pendingLevel = level;
                resetPlayers();
                resetWorld();
                mapWidth = mapWidths[level];
                mapHeight = mapHeights[level];
                tileMap = new short[pathCache[level].length];
                System.arraycopy(pathCache[level], 0, tileMap, 0, tileMap.length);
                break;
            case 1:
                objects = new short[slotData.length][];
                enemies = new Enemy[slotData.length];
                for (int row = 0; row < slotData.length; row++) {
                    short[] rec = slotData[row];
                    if (rec[3] != level || rec[0] != 2 && rec[0] != 3) {
                        continue;
                    }
                    short[] o = new short[13];
                    o[0] = rec[4];
                    if (rec[0] == 3) {
                        o[1] = rec[1];
                        o[2] = rec[2];
                        o[3] = rec[5];
                        o[4] = rec[6];
                    } else {
                        int[] p = new int[2];
                        toScreen(rec[1] << 8 | 128, rec[2] << 8 | 128, p);
                        o[1] = (short) (p[0] - 14);
                        o[2] = (short) (p[1] - 7);
                        o[5] = (short) (rec[1] + rec[9]);
                        o[6] = (short) (rec[2] + rec[10]);
                        o[7] = rec[5];
                        o[8] = rec[6];
                        o[9] = rec[7];
                        o[10] = rec[8];
                        o[11] = rec[11];
                        o[12] = rec[12];
                        enemies[objectCount] = new Enemy(MainCanvas.uiSheets[4], 0, 0, null);
                        enemies[objectCount].setAnim(rec[5]);
                    }
                    objects[objectCount++] = o;
                }
                break;
            case 2:
                for (int i = 1; i < MainCanvas.actorArray.length; i++) {
                    Actor actor = MainCanvas.actorArray[i];
                    if (actor == null) {
                        continue;
                    }
                    short[] rec = slotData[actor.state[14] & 0xFF];
                    if (rec[3] == level) {
                        place(actor, rec[1] << 8 | 128, rec[2] << 8 | 128);
                        actor.setAction(rec[6], rec[7], -1);
                    }
                }
                Actor player = MainCanvas.actorArray[0];
                if (buttons) {
                    buttons = false;
                    readSave();
                    place(player, MainCanvas.readInt(MainCanvas.levelData, 27), MainCanvas.readInt(MainCanvas.levelData, 31));
                } else {
                    int[] p = new int[2];
                    posOf(lookupSlot(39, 0), p);
                    place(player, p[0], p[1]);
                }
                player.setAction(0, 0, -1);
                break;
            case 3:
                int[] p = new int[2];
                toScreen(MainCanvas.actorArray[0].position[0], MainCanvas.actorArray[0].position[1], p);
                int zone = findHitbox(p);
                if (zone >= 0) {
                    cameraX = objects[zone][1];
                    cameraY = objects[zone][2];
                }
                forceRedraw = true;
                needsRedraw = true;
                menuOpen = true;
                break;
            default:
                // The fade-in of the same location again leaves the scene for the next frame. The
                // location is ready, so messages hand play back to step 0 from now on.
                MainCanvas.nextAction = (byte) (level == loadedLevel ? 87 : 86);
                MainCanvas.gameMode = 0;
                loadedLevel = level;
                pendingLevel = -1;
                return;
        }
        drawLoading(g, slotPage + 1, 5);
        slotPage++;
    }

    /**
     * Continue: the rest of the saved game, read back from MainCanvas.levelData field for field
     * as MainCanvas.syncSaveRecord writes it (the location, the counters, the cooldowns and the
     * scene index it has read back itself), and the player dressed again in the saved looks.
     */
    private static void readSave() {
        byte[] data = MainCanvas.levelData;
        lastMinute = -1;
        Actor player = MainCanvas.actorArray[0];
        for (int i = 0; i < Actor.statCount; i++) {
            player.stats[i] = data[2 + i];
        }
        player.stats[24] = MainCanvas.readInt(data, 35);
        clock = MainCanvas.readLong(data, 40);
        System.arraycopy(data, 48, storyFlags, 0, 2);
        System.arraycopy(data, 50, Actor.pendingFlags, 0, 4);
        for (int i = 0; i < 4; i++) {
            Actor.unlocked[i] = data[58 + i] != 0;
        }
        for (int i = 0; i < 16; i++) {
            Actor.timers[i] = MainCanvas.readLong(data, 62 + (i << 3));
        }
        System.arraycopy(data, 238, player.itemTable, 0, player.itemTable.length);
        for (int i = 0; i < messageText.length; i++) {
            messageText[i] = MainCanvas.readLong(data, 278 + (i << 3));
        }
        for (int i = 0; i < 168; i++) {
            Actor.hitScratch[i] = data[815 + i];
        }
        Actor.textFlags = MainCanvas.readInt(data, 983);
        StringBuffer text = new StringBuffer();
        for (int i = 987; i < 1187 && data[i] != 0; i++) {
            text.append((char) (data[i] & 0xFF));
        }
        Actor.currentText = text.toString();
        StringBuffer name = new StringBuffer();
        for (int i = 1520; i < 1530 && data[i] != -127; i++) {
            name.append((char) (data[i] & 0xFF));
        }
        MainCanvas.characterName = name.toString();
        // The characters' entries follow in the order of their actor index.
        int base = 1530;
        for (int i = 1; i < MainCanvas.actorArray.length && base < 2314; i++) {
            Actor actor = MainCanvas.actorArray[i];
            if (actor == null || actor.tileData == null || data[base] != i) {
                continue;
            }
            for (int stat = 0; stat < 24; stat++) {
                actor.stats[stat] = data[base + 1 + stat];
            }
            actor.stats[1] = data[base + 2] + 145 & 0xFF;
            System.arraycopy(data, base + 25, actor.state, 0, 21);
            System.arraycopy(data, base + 46, actor.tileData, 0, 3);
            base += 49;
        }
        Actor.chapterDone = data[2366] == 1;
        Actor.eventReady = data[2367] == 1;
        MainCanvas.guideTarget = data[2368];
        MainCanvas.keyHeld = data[2369] == 1;
        hardMode = data[2370] == 1;
        Actor.pageIndex = data[2371];
        MainCanvas.actorSprites[0].label = MainCanvas.frameSets[player.stats[0]];
        MainCanvas.startLevel(player, 0);
    }

    // ---------------------------------------------------------------- items and actions

    /**
     * Starts item id: the player plays its animation for the type's cycles while the clock runs
     * on to the end of its minutes, then play step 5 applies it.
     */
    static void applyItem(int id) {
        pendingRecord = id;
        int type = itemType(id, 5);
        int minutes = slotOf(type, 1);
        clockLimit = clock + minutes * 1000L;
        clockRate = 100 + minutes * 100 / 3;
        rowCount = slotOf(type, 2);
        rowSteps = 0;
        MainCanvas.actorSprites[0].setAnim(itemType(id, 6));
        soundId = itemType(id, 7);
        soundActive = true;
        if ((slotOf(type, 4) & 1) != 0) {
            MainCanvas.inputBlocked = true;
        }
        if (type == 11) {
            Actor.actionLevel++;
        }
        MainCanvas.nextAction = 5;
    }

    /**
     * One frame of the player's action on the selected character: walking to the spot the action
     * names beside it, then its animation; when both are done the character answers, if the
     * action has an answer, through step 13.
     */
    static void stepAction() {
        Actor player = MainCanvas.actorArray[0];
        Actor target = MainCanvas.actorArray[selectedSlot];
        Enemy sprite = MainCanvas.actorSprites[0];
        if (!moveDone) {
            int step = 768 * (int) Math.min(MainCanvas.frameDelta, 150) / 1000;
            int[] goal = {target.position[0] + ((byte) actionTargetX << 4), target.position[1] + ((byte) actionTargetY << 4)};
            for (int k = 0; k < 2; k++) {
                player.position[k] = toward(player.position[k], goal[k], step);
            }
            sprite.facing = target.position[0] - target.position[1] < player.position[0] - player.position[1] ? 1 : 0;
            player.moved = true;
            moveDone = player.position[0] == goal[0] && player.position[1] == goal[1];
        }
        if (!animDone) {
            animDone = sprite.isFinished();
        }
        if (animDone && moveDone) {
            int offset = Actor.textEntry(actionRow, actionCol);
            if ((Actor.textData[offset + 9] & 0xFF) != 255) {
                target.setAction(Actor.textData[offset + 9] & 0xFF, -1, -1);
            }
            int answer = u16(Actor.textData, offset + 3);
            if (answer != 0) {
                Actor.message = GloftNYLF.getText(answer);
                MainCanvas.nextAction = 13;
            }
        }
    }

    // ---------------------------------------------------------------- menus

    /**
     * Opens the action menu for the selected character; false only marks the dialog closed.
     */
    static void openDialog(Graphics g, boolean open) {
        Actor.dialogOpen = open;
        if (open) {
            MainCanvas.actionPointer = 0;
            drawHint(g, 4);
        }
    }

    // Fills the menu rows with the names of the entries of action table entry.
    private static void openMenu(int entry, int level) {
        menuPath[level] = entry;
        int count = Actor.textData[Actor.textOffset(entry)] & 0xFF;
        MainCanvas.initMenu(count, 0, false);
        for (int i = 0; i < count; i++) {
            MainCanvas.menuIds[i] = u16(Actor.textData, Actor.textEntry(entry, i));
        }
        MainCanvas.menuItemCount = count;
        MainCanvas.selectedItem = 0;
    }

    /**
     * Opens the menu of play step 3, the items of the place the player stands at, or of step 4,
     * the action menu at the level MainCanvas.actionPointer has reached: a row chosen there
     * either opens the next level (the gift menu of step 16 at the third) or starts its action
     * at step 11.
     */
    static void drawHint(Graphics g, int step) {
        if (step == 3) {
            short[] place = objects[slotHint];
            if ((place[11] & 2) != 0) {
                MainCanvas.subState = 0;
                MainCanvas.nextAction = 35;
                return;
            }
            if (place[10] == 0) {
                MainCanvas.actorSprites[0].setAnim(place[12]);
                MainCanvas.nextAction = 85;
                return;
            }
            MainCanvas.initMenu(place[10], 0, true);
            for (int i = 0; i < place[10]; i++) {
                itemIds[i] = place[9] + i;
                MainCanvas.menuIds[i] = u16(items, 1 + itemIds[i] * 10);
            }
            itemIds[place[10]] = itemIds[place[10] - 1];
            MainCanvas.menuItemCount = place[10] + 1;
            MainCanvas.selectedItem = 0;
            MainCanvas.nextAction = 3;
            return;
        }
        int level = MainCanvas.actionPointer;
        if (level == 0) {
            for (int i = 0; i < 3; i++) {
                MainCanvas.actionQueue[i] = -1;
            }
            openMenu(0, 0);
            MainCanvas.nextAction = (byte) step;
            return;
        }
        int row = MainCanvas.actionQueue[level - 1];
        int next = Actor.textData[Actor.textEntry(menuPath[level - 1], row) + 2] & 0xFF;
        if (next == 255) {
            actionRow = menuPath[level - 1];
            actionCol = row;
            MainCanvas.nextAction = 11;
        } else if (level < 2) {
            openMenu(next, level);
            MainCanvas.nextAction = (byte) step;
        } else {
            // The gift menu lists the gifts the player can pay for; lookupTable keeps their rows.
            menuPath[2] = next;
            int count = 0;
            for (int i = 0; i < (Actor.textData[Actor.textOffset(next)] & 0xFF); i++) {
                int offset = Actor.textEntry(next, i);
                if (MainCanvas.actionQueue[1] != 0 || pathCost(MainCanvas.actorArray[0], Actor.textData, offset + 10, true, true) <= MainCanvas.actorArray[0].stats[24]) {
                    lookupTable[count] = i;
                    MainCanvas.menuIds[count++] = u16(Actor.textData, offset);
                }
            }
            int[] ids = new int[count];
            System.arraycopy(MainCanvas.menuIds, 0, ids, 0, count);
            MainCanvas.initMenu(count, 0, false);
            System.arraycopy(ids, 0, MainCanvas.menuIds, 0, count);
            MainCanvas.selectedItem = 0;
            MainCanvas.nextAction = 16;
        }
    }

    /**
     * Back in a nested menu: the level MainCanvas.actionPointer has gone back to is shown again
     * at step, and going back from the first level closes the dialog through step 15.
     */
    static void fillScreen(Graphics g, int step) {
        drawAll(g, false, true);
        if (MainCanvas.actionPointer < 0) {
            MainCanvas.actionPointer = 0;
            openDialog(g, false);
            MainCanvas.nextAction = 15;
            return;
        }
        MainCanvas.actionQueue[MainCanvas.actionPointer] = -1;
        openMenu(menuPath[MainCanvas.actionPointer], MainCanvas.actionPointer);
        MainCanvas.nextAction = (byte) step;
    }

    /**
     * After the gift menu's choice: the scene is drawn again without the menu and the chosen
     * action starts at step 11.
     */
    static void drawScene(Graphics g, boolean withBars) {
        drawAll(g, false, withBars);
        actionRow = menuPath[2];
        actionCol = MainCanvas.actionQueue[MainCanvas.actionPointer];
        MainCanvas.nextAction = 11;
    }

    /**
     * Play step 7: the clock and money after an item or an action, until confirmed; an item
     * then ends through Actor.finishStage, a new day with a wipe at step 18 and the location built
     * again, a short wipe at step 19; an action ends at step 15.
     */
    static void drawPrompt(Graphics g) {
        paintPrompt(g);
        if (!MainCanvas.actionConfirmed) {
            return;
        }
        if (pendingRecord != -1) {
            int flags = slotOf(itemType(pendingRecord, 5), 4);
            Actor.finishStage();
            if ((flags & 6) != 0 && MainCanvas.nextAction == 0) {
                MainCanvas.stateTimer = 0;
                MainCanvas.nextAction = (byte) ((flags & 2) != 0 ? 18 : 19);
            }
        } else {
            MainCanvas.nextAction = 15;
        }
    }

    private static void paintPrompt(Graphics g) {
        g.setClip(0, 0, 128, 128);
        Actor.drawBox(g, 24, 50, 80, 28, 4231117, 16777215);
        MainCanvas.textRenderer.drawText(g, formatTime(clock * 60 / 1000, false), 64, 53, 17, 0);
        MainCanvas.textRenderer.drawText(g, formatMoney(MainCanvas.actorArray[0].stats[24]) + "$", 64, 64, 17, 0);
    }

    // ---------------------------------------------------------------- the frame

    /**
     * One frame of the world: the game-minute countdowns, the characters' actions and
     * animations, and the ending once the last story step is reached.
     */
    static void tick() {
        long minute = clock / 1000;
        if (lastMinute >= 0 && minute > lastMinute && Actor.cooldowns != null) {
            for (int i = 0; i < Actor.cooldowns.length; i++) {
                if (Actor.cooldowns[i] > 0) {
                    Actor.cooldowns[i] = Math.max(0, Actor.cooldowns[i] - (minute - lastMinute));
                }
            }
        }
        lastMinute = minute;
        // The player's animation runs in every step; the characters act only in play steps.
        MainCanvas.actorSprites[0].update();
        if (!Actor.isGameplayState()) {
            return;
        }
        for (int i = 1; i < MainCanvas.actorArray.length; i++) {
            Actor actor = MainCanvas.actorArray[i];
            if (actor == null || actor.position[0] <= -255) {
                continue;
            }
            Enemy sprite = MainCanvas.actorSprites[actor.state[5]];
            int action = actor.state[2] & 0xFF;
            if (action == 52) {
                int[] goal = new int[2];
                posOf(lookupSlot(39, slotData[actor.state[14] & 0xFF][8]), goal);
                int step = 512 * (int) Math.min(MainCanvas.frameDelta, 150) / 1000;
                actor.setTilePosition(toward(actor.position[0], goal[0], step), toward(actor.position[1], goal[1], step));
                actor.moved = true;
                if (actor.position[0] == goal[0] && actor.position[1] == goal[1]) {
                    actor.setAction(0, -1, -1);
                }
            } else if (itemTable[2 + 5 * action] == 1 && sprite.isFinished()) {
                int next = itemTable[3 + 5 * action] & 0xFF;
                if (next != 255) {
                    actor.setAction(next, -1, -1);
                }
                continue;
            }
            sprite.update();
        }
        if (storyFlags[0] == 57 && MainCanvas.commandCode == 0 && Actor.messages.size() == 0 && MainCanvas.nextAction < 0) {
            bufferWidth = 128;
            bufferHeight = 128;
            MainCanvas.screenState = 18;
            MainCanvas.subState = -1;
            MainCanvas.drawPending = true;
        }
    }

    /**
     * Sorts the drawn actors back to front.
     */
    static void refreshLayers() {
        Actor[] order = new Actor[MainCanvas.actorArray.length];
        int n = 0;
        for (int i = 0; i < order.length; i++) {
            Actor actor = MainCanvas.actorArray[i];
            if (actor != null && actor.position[0] > -255 && actor.isActive()) {
                int j = n++;
                while (j > 0 && order[j - 1].position[0] + order[j - 1].position[1] > actor.position[0] + actor.position[1]) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = actor;
            }
        }
        objectCache = new Actor[n];
        System.arraycopy(order, 0, objectCache, 0, n);
    }

    /**
     * Paints the location's tiles into tileCache when the camera has moved or a redraw is asked,
     * and copies it to the view.
     */
    static void drawWorld(Graphics g) {
        if (tileCache == null) {
            tileCache = Image.createImage(128, 115);
        }
        if (tileMap != null && (scrollX != cameraX || scrollY != cameraY || needsRedraw)) {
            Graphics t = tileCache.getGraphics();
            t.setColor(0);
            t.fillRect(0, 0, 128, 115);
            int[] p = new int[2];
            for (int ty = 0; ty < mapHeight; ty++) {
                for (int tx = 0; tx < mapWidth; tx++) {
                    toScreen(tx << 8 | 128, ty << 8 | 128, p);
                    int x = p[0] - cameraX;
                    int y = p[1] - cameraY;
                    if (x < -14 || x > 142 || y < -7 || y > 122) {
                        continue;
                    }
                    int tile = tileMap[tx + ty * mapWidth];
                    t.setColor((tile & 0x100) != 0 ? 0x5A4632 : (tile & 1) == 0 ? 0x3C7850 : 0x46875A);
                    t.fillTriangle(x - 14, y, x, y - 7, x + 14, y);
                    t.fillTriangle(x - 14, y, x, y + 7, x + 14, y);
                }
            }
            scrollX = cameraX;
            scrollY = cameraY;
        }
        g.setClip(0, 10, 128, 115);
        g.drawImage(tileCache, 0, 10, 0);
    }

    /**
     * The world with everything on it: the map, the places and the characters back to front,
     * each drawn character noted in history.
     */
    static void drawScene(Graphics g) {
        drawWorld(g);
        for (int i = 0; i < objectCount; i++) {
            if (objects[i][0] < 30 && enemies[i] != null) {
                enemies[i].x = objects[i][1] + 14 - cameraX << 8;
                enemies[i].y = objects[i][2] + 17 - cameraY << 8;
                enemies[i].draw(g);
            }
        }
        if (objectCache == null) {
            refreshLayers();
        }
        history.removeAllElements();
        for (int i = 0; i < objectCache.length; i++) {
            g.setClip(0, 10, 128, 115);
            objectCache[i].draw(g, false);
        }
    }

    static void drawActor(Graphics g, Actor actor) {
        history.addElement(actor);
    }

    /**
     * Puts the shared bubble sprite over a character's sprite, on the side it faces.
     */
    static void drawEnemy(Enemy sprite, boolean facingRight) {
        Enemy bubble = MainCanvas.uiSprites[18];
        bubble.x = sprite.x + (facingRight ? 2560 : -2560);
        bubble.y = sprite.y - 12544;
        bubble.facing = facingRight ? 0 : 1;
    }

    /**
     * Clears the redraw requests once a full frame has been drawn.
     */
    static void flushDraw() {
        needsRedraw = false;
        forceRedraw = false;
    }

    /**
     * What lies over the world, which drawScene has just painted again: the cursor over the
     * picked character, the letterbox bars of a cutscene, the prompt of step 7, the answer of step
     * 13 and the money changes rising over the player.
     */
    static void drawOverlay(Graphics g) {
        for (int i = 0; i < history.size(); i++) {
            ((Actor) history.elementAt(i)).draw(g, true);
        }
        if (MainCanvas.panelTop > 0) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.fillRect(0, 0, 128, MainCanvas.panelTop);
            g.fillRect(0, MainCanvas.panelBottom, 128, MainCanvas.panelTop);
        }
        if (MainCanvas.commandCode == 7) {
            paintPrompt(g);
        }
        if (MainCanvas.commandCode == 13 && Actor.message != null) {
            Actor.drawHud(g, true);
        }
        int[] p = new int[2];
        Actor player = MainCanvas.actorArray[0];
        tileToScreen(player.position[0], player.position[1], p);
        for (int i = pendingEvents.size() - 1; i >= 0; i--) {
            int[] event = (int[]) pendingEvents.elementAt(i);
            g.setClip(0, 10, 128, 115);
            MainCanvas.textRenderer.drawText(g, (event[0] > 0 ? "+" : "") + formatMoney(event[0]) + "$", p[0], p[1] - 40 - (20 - event[1]), 33, 1);
            if (--event[1] <= 0) {
                pendingEvents.removeElementAt(i);
            }
        }
    }

    /**
     * The top bar: the clock on the left and the player's money on the right; clockOnly paints
     * the clock alone.
     */
    static void drawBar(Graphics g, boolean clockOnly) {
        if (portraits[0] == null) {
            portraits[0] = Image.createImage(128, 10);
            Graphics b = portraits[0].getGraphics();
            b.setColor(1585787);
            b.fillRect(0, 0, 128, 10);
            b.setColor(16777215);
            b.drawLine(0, 9, 127, 9);
        }
        g.setClip(0, 0, clockOnly ? 48 : 128, 10);
        g.drawImage(portraits[0], 0, 0, 0);
        MainCanvas.textRenderer.drawText(g, formatTime(clock * 60 / 1000, false), 2, 0, 20, 0);
        if (!clockOnly && MainCanvas.actorArray[0] != null) {
            MainCanvas.textRenderer.drawText(g, formatMoney(MainCanvas.actorArray[0].stats[24]) + "$", 126, 0, 24, 0);
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * The bottom bar with the soft-key labels.
     */
    static void drawPanel(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 119, 128, 9);
        MainCanvas.drawSoftkeyLabels();
    }

    /**
     * Everything again: the world in play or the hero in character creation, and with bars the
     * top bar in play and the bottom bar; resetView also places the characters anew.
     */
    static void drawAll(Graphics g, boolean resetView, boolean bars) {
        if (resetView) {
            forceRedraw = true;
            needsRedraw = true;
            refreshLayers();
        }
        if (MainCanvas.screenState == 8 && tileMap != null) {
            drawScene(g);
        }
        // Character creation shows the hero as the options dress it.
        if (MainCanvas.screenState == 11) {
            Actor hero = MainCanvas.actorArray[0];
            Enemy sprite = MainCanvas.actorSprites[hero.state[5]];
            sprite.label.palette = hero.state[15];
            sprite.drawAt(g, 28 << 8, 100 << 8, 0);
        }
        if (bars) {
            if (MainCanvas.screenState == 8) {
                drawBar(g, false);
            }
            drawPanel(g);
        }
    }

    static void redraw(Graphics g) {
        drawAll(g, true, true);
    }

    static void refreshAll() {
        forceRedraw = true;
        needsRedraw = true;
        objectCache = null;
    }

    /**
     * Progress bar of the game loading screen: step of total.
     */
    static void drawLoading(Graphics g, int step, int total) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 100, 128, 8);
        g.setColor(16711680);
        g.fillRect(14, 102, 100 * Math.min(step, total) / total, 4);
    }

    /**
     * Start-up: loads the font into MainCanvas.textRenderer from /9 and starts the sound server.
     */
    static void prepareTitle() {
        Label[] font = new Label[1];
        GloftNYLF.openPack("/9");
        MainCanvas.loadLabel(0, font, 0, false, false, -1, true);
        GloftNYLF.releaseResources();
        MainCanvas.textRenderer = font[0];
        if (!threadStarted) {
            threadStarted = true;
            new Thread(soundPlayer).start();
        }
    }
}

/*
 * Runs one game step per tick: when the Actor state allows it, tick fires event 2 and then updates
 * the controller. Events are looked up in the entries table, where 6-byte headers point to runs of
 * 10-byte opcode records that spawnEntities feeds to runOpcode. Shared static arrays, chiefly
 * gameVars, hold 19-byte per-actor records from offset 150, along with flag bytes that gate
 * one-time actions.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    private static long frameTime = 0;
    private static byte[] rawData;
    private static byte[] extraData;
    private static byte[] workData;
    public static boolean[] flags;
    public static int[] counters;
    private static int[][] grid;
    private static short[] shortTable;
    public static Actor[] actors;
    public static int[] actorPriorities;
    public static byte[] entries;
    public static int blockTail;
    /**
     * Set to 1 by event 2; tick clears it in its one-time block, which stops opcode 154 from
     * running in that frame.
     */
    private static int pendingOp;
    private static int bossFlag;
    private static Actor activeDialog;
    private static short dialogResult;
    public static byte[] gameVars;
    public static byte[] actorData;
    private static byte[] levelTable;
    public static int delayTicks;
    private static int clockMillis;
    private static int bitFlags;
    public static int difficulty;

    // Passes the three values to the first actor whose id matches.
    static void sendToSprite(int opcode, int arg, int second, int third) {
        // Only the first counters[3] slots are scanned and null slots are skipped, so a later
        // actor with the same id never gets the message.
        for (int i = 0; i < counters[3]; i++) {
            if (actors[i] != null && actors[i].id == opcode) {
                actors[i].handleMessage(arg, second, third);
                return;
            }
        }
    }
    
    // Marks the actor picked by the current level table entry as the active one.
    private static void selectSprite() {
        // Each level entry is 8 bytes holding four big-endian unsigned shorts; for example,
        // gameVars[2161] = 2 reads bytes 16 to 23.
        int base = gameVars[2161] << 3;
        int s1 = (levelTable[base] & 0xFF) << 8 | (levelTable[base + 1] & 0xFF);
        int s2 = (levelTable[base + 2] & 0xFF) << 8 | (levelTable[base + 2 + 1] & 0xFF);
        int s3 = (levelTable[base + 4] & 0xFF) << 8 | (levelTable[base + 4 + 1] & 0xFF);
        int s4 = (levelTable[base + 6] & 0xFF) << 8 | (levelTable[base + 6 + 1] & 0xFF);
        // When difficulty is 8, nothing changes and the earlier selection and activeDialog stay as
        // they were.
        if (difficulty != 8) {
            for (int i = 0; i < counters[3]; i++) {
                if (actors[i] != null) actors[i].selected = false;
            }
            activeDialog = null;
            int chosen = -1;
            // s2 is checked before s3, so when both equal delayTicks the actor chosen is s1.
            if (s2 == delayTicks) chosen = s1;
            else if (s3 == delayTicks) chosen = s4;
            if (chosen != -1 && findUnitById(chosen) != -1) {
                activeDialog = actors[findUnitById(chosen)];
                activeDialog.selected = true;
            }
        }
    }
    
    public static void tick() {
        if (Actor.running && Actor.initialized && Actor.mode == 0 && counters[0] != 1) {
            if (Actor.pendingEvent > 0) runOpcode(161, Actor.pendingEvent, -1, -1, -1);
            // The current actor's attributes[12] picks its 19-byte record in gameVars, which
            // starts at 150.
            actorPriorities[10] = gameVars[150 + Actor.current.attributes[12] * 19];
            triggerEvent(2);
            // Setting 1809 to 2 and 2001 to 1 makes this condition false from then on, so the
            // block runs at most once.
            if (gameVars[87] != 127 && gameVars[1901] == 12 && gameVars[2001] == 0 && gameVars[1809] != 2) {
                gameVars[1809] = 2;
                gameVars[2001] = 1;
                pendingOp = 0;
            }
            if (pendingOp == 1 && gameVars[36] < 70) runOpcode(154, Actor.current.attributes[14], -1, -1, -1);
        
            Actor.controller.update(Actor.mode);
            if (dialogResult == 1 || dialogResult == -1) changeState(11);
            Actor.needsUpdate = false;
        
        }
    }
    
    private static void triggerEvent(int eventId) {
        switch (eventId) {
            case 2: pendingOp = 1; break;
            default: break;
        }
        gameVars[33] = (byte) eventId;             // set last triggered event
        // Each 6-byte header holds a record index, a record count and an event id; blockTail gives
        // the number of headers.
        for (int i = 0; i < blockTail * 6; i += 6) {
            int entityEvent;
            if ((entityEvent = (entries[i + 4] & 0xFF) << 8 | (entries[i + 4 + 1] & 0xFF)) == eventId) {
                if (eventId == 5) bossFlag = 1;
                // Passing blockTail as the group skips the header block, so with blockTail 3 and
                // index 2 the records start at 2*10 + 3*6 = 38.
                spawnEntities((entries[i] & 0xFF) << 8 | (entries[i + 1] & 0xFF)
                , (entries[i + 2] & 0xFF) << 8 | (entries[i + 2 + 1] & 0xFF), entries, blockTail);
            }
        }
    }
    
    private static void resetState2() {
        gameVars[34] = 50;
        gameVars[35] = 50;
        gameVars[36] = 40;
        gameVars[37] = 50;
        gameVars[38] = 5;
        gameVars[39] = 5;
        gameVars[40] = 5;
        gameVars[41] = 5;
        gameVars[42] = 0;
        gameVars[43] = 5;
        gameVars[44] = 5;
        gameVars[45] = 0;
        clockMillis = 32100000;
        gameVars[86] = 127;
        gameVars[2159] = 1;
        gameVars[87] = 127;
        gameVars[88] = 127;
        gameVars[109] = -1;
        gameVars[110] = 127;
        // actorData holds 201-byte records; for 603 bytes this sets offset 14 in three gameVars
        // records, at 164, 183 and 202.
        int count = actorData.length / 201;
        for (int i = 0; i < count; i++) {
            gameVars[150 + i * 19 + 14] = 50;
        }
        gameVars[97] = 0;
        gameVars[99] = 0;
        gameVars[100] = 0;
        bitFlags = 0;
        gameVars[98] = 0;
        gameVars[2150] = 3;
        // The defaults are written first, so when gameVars[78] is 1 the save record is synced with
        // the reset values.
        if (gameVars[78] == 1) syncSaveRecord(true);
    }
    
    public static boolean spawnEntity(int index, byte[] data, int group, int slot) {
        int base;
        // Slot is a 10-byte step after the record start; index 1, group 2, slot 3 gives 10 + 12 +
        // 30 = 52.
        int pos = (base = index * 10 + group * 6) + slot * 10;
        int id = (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
        runOpcode(id, (data[pos + 2] & 0xFF) << 8 | (data[pos + 2 + 1] & 0xFF)
        , (data[pos + 4] & 0xFF) << 8 | (data[pos + 4 + 1] & 0xFF), (data[pos + 6] & 0xFF) << 8
        | (data[pos + 6 + 1] & 0xFF), (data[pos + 8] & 0xFF) << 8 | (data[pos + 8 + 1] & 0xFF));
        // The opcode has already been run by this point, even when id is 0; the return value only
        // reports whether the slot was non-empty.
        if (id == 0) return false;
        return true;
    }
    
    public static void spawnEntities(int index, int count, byte[] data, int group) {
        int start = index * 10 + group * 6;
        for (int i = 0; i < count; i++) {
            int pos = start + i * 10;
            // The short casts turn raw values of 0x8000 and above into negative numbers before
            // they reach runOpcode.
            short a1 = (short) ((data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF));
            short a2 = (short) ((data[pos + 2] & 0xFF) << 8 | (data[pos + 2 + 1] & 0xFF));
            short a3 = (short) ((data[pos + 4] & 0xFF) << 8 | (data[pos + 4 + 1] & 0xFF));
            short a4 = (short) ((data[pos + 6] & 0xFF) << 8 | (data[pos + 6 + 1] & 0xFF));
            short a5 = (short) ((data[pos + 8] & 0xFF) << 8 | (data[pos + 8 + 1] & 0xFF));
            // When a record with arg 148 matches flags[0] (116 if set, 128 if not), the loop stops
            // before running it and skips the rest of the run.
            if (a1 == 116 && flags[0] && a2 == 148 || a1 == 128 && !flags[0] && a2 == 148) break;
            runOpcode(a1, a2, a3, a4, a5);
        }
    }
}

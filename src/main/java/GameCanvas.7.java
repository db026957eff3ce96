/*
 * Runs keyframed scripts stored as little-endian byte blocks, and each script moves the camera or
 * an actor and issues game commands. Each script is one row across the parallel entry arrays.
 * stepScript counts that row's frames, and when the count reaches a block's frame number it runs
 * the block's ops, most of which forward to runOpcode under another number. It then plans
 * per-frame deltas that later frames add until the next block. stepGroup steps rows entryCursor to
 * entryCursor + groupSize - 1 and keeps the camera on focusActor, playScript repeats it until they
 * all end, and updateFreeSprites steps the other active rows.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * All state and every method shown are static, so every script, actor table and camera value is
 * shared by the whole program rather than held per canvas.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Shared generator; op 85 draws from it to choose one randomPool entry.
     */
    private static Random random = new Random();
    /**
     * Half of the width and half of the height (screenHeight below) are taken when ops 12 centre a
     * point: 240 / 2 = 120 and 247 / 2 = 123 with integer division.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 247;
    private static long moveInterval = 12L;
    private static long frameTime = 0L;
    private static int columnCount = 4;
    private static byte[] helpBytes;
    private static byte[] animData;
    private static byte[] itemIconData;
    private static byte[] flagData;
    /**
     * flags[0] chooses between ops 111 and 113: the first forwards its command only when it is
     * true, the second only when it is false.
     */
    public static boolean[] flags;
    /**
     * Index 0 equal to 2 gates the camera ops 11 and 12, index 32 bounds the actor search in
     * findObjectById, and op 86 sets index 50 to 120.
     */
    public static int[] counters;
    private static int[][] layoutTable;
    /**
     * Camera position in sixteenths of a pixel with the sign flipped, the same convention as
     * savedOffsetX: a type 1 script heading for x = 100 aims cameraX at -(100 << 4) = -1600.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Copy of the camera offset. Ops 11 and 12 write only this pair, while type 1 motion and focus
     * tracking keep it equal to cameraX and cameraY.
     */
    private static int savedOffsetX = 0;
    private static int savedOffsetY = 0;
    /**
     * Number of entry rows updateFreeSprites scans; every parallel entry array must have at least
     * this many elements.
     */
    private static int spriteCount;
    /**
     * One byte stream holding every script. A block is a 16-bit frame number, an op-count byte,
     * then that many ops, each an opcode byte followed by its little-endian arguments.
     */
    private static byte[] entryData;
    /**
     * Rows updateFreeSprites may step; rows inside the current group are stepped by stepGroup
     * whatever this holds.
     */
    private static boolean[] activeFlags;
    /**
     * Frames elapsed per script. It is never reset between blocks here, so each block's frame
     * number is a running total from the script's start, not a gap since the previous block.
     */
    private static int[] entryValues;
    /**
     * What a script moves: 1 the camera, 2 its entryNodesA actor, 3 its entryNodesB actor; other
     * values plan and apply no motion.
     */
    private static byte[] entryTypes;
    /**
     * Bit 1 lets the planned deltas be applied on frames between blocks; bit 2 makes
     * updateFreeSprites call loadObject instead of releaseObject once the script has ended.
     */
    private static byte[] entrySubtypes;
    /**
     * Offset of the block most recently executed, set just before entryParamB moves on to the next
     * block.
     */
    private static int[] entryParamA;
    /**
     * Offset of the block being waited for, or -1 once execution has reached or passed
     * entryParamC.
     */
    private static int[] entryParamB;
    /**
     * End offset of the script's data in entryData; a block that finishes at or beyond it ends the
     * script.
     */
    private static int[] entryParamC;
    /**
     * Per-frame x step in sixteenths (entryParamE holds y), zeroed after every block and
     * recomputed for the stretch to the next one.
     */
    private static int[] entryParamD;
    private static int[] entryParamE;
    /**
     * Actor a type 2 script moves; ops 21 to 24 act on the row's entry here.
     */
    private static Actor[] entryNodesA;
    /**
     * Actor a type 3 script moves; ops 41 to 44 act on the row's entry here.
     */
    private static Actor[] entryNodesB;
    /**
     * The group stepGroup runs is rows entryCursor to entryCursor + groupSize - 1.
     */
    private static int groupSize;
    private static int entryCursor;
    /**
     * When non-null, stepGroup pins the camera to this actor after every step. Ops 11 and 12 clear
     * it, and type 1 deltas are planned only while it is null.
     */
    private static Actor focusActor;
    /**
     * Offset from focusActor set by op 13 and subtracted in stepGroup's camera formula; unlike the
     * op 11 and 21 coordinates it is stored without the << 4 shift.
     */
    private static int dragX;
    private static int dragY;
    /**
     * Indexed through actorSlots2; findObjectById scans the first counters[32] slots and matches
     * attributes[14] against the wanted id.
     */
    public static Actor[] actors;
    public static int[] actorSlots2;
    /**
     * Elements 7 and 1 supply the ids that findObjectById substitutes for 998 and 999.
     */
    public static int[] actorPriorities;
    /**
     * Candidate values for op 85: op 83 allocates it with a fixed capacity and op 84 appends until
     * that capacity is reached.
     */
    private static int[] randomPool;
    /**
     * Count of filled randomPool slots; op 83 resets it, op 84 raises it, and op 85 takes its pick
     * modulo this count.
     */
    private static int randomPoolSize;
    /**
     * Pairs read by op 99's fifth argument: element 2n offsets one image index and 2n + 1 the
     * other. cellOffsetsB is used instead when the actor's attributes[0] is non-zero.
     */
    public static int[] cellOffsetsA;
    public static int[] cellOffsetsB;
    private static int edgeState;
    /**
     * Op 68 sets it to any short; op 124 moves it from 1 to 2 before its forwarded call.
     */
    private static int inputLock;
    /**
     * Carries op 104's fifth argument, since runOpcode takes only a command number and four
     * arguments.
     */
    private static int extraParam;
    /**
     * Elements 4 to 7 mirror attributes 4 to 7 whenever op 99 targets the player, truncated to a
     * byte.
     */
    public static byte[] gameVars;
    /**
     * In each applyPalette call the paletteA row is chosen by bit index / 16 and the colorTable
     * row by bit index % 16.
     */
    private static int[][] paletteA;
    private static int[][] colorTable;

    // Advances one script by a frame; returns true once the script has ended.
    private static boolean stepScript(int index) {
        // The -1 marker is written on an earlier call, so the frame that runs a script's last
        // block still returns false and true comes from the call after it; an ended script no
        // longer counts frames.
        if (entryParamB[index] == -1) {
            return true;
        }
        // The frame is counted before the compare, so a block numbered 1 fires on the script's
        // first call. Block numbers must rise from block to block, since a number at or below the
        // current count never compares equal.
        entryValues[index]++;
        // Frame number of the waiting block, a signed little-endian short from its first two
        // bytes; bytes 0x2C then 0x01 give 300.
        short size = (short)((entryData[entryParamB[index] + 1] & 255) << 8 | entryData[entryParamB[index]] & 255);
        if (entryValues[index] == size) {
            // Skip the frame number; the next byte says how many ops follow, and each case below
            // advances pos past exactly the argument bytes it reads so the next op starts aligned.
            int pos = entryParamB[index] + 2;
            int opCount = entryData[pos++] & 255;
            // Opcode arguments are little-endian 16-bit (or 32-bit) values
            for (int op = 0; op < opCount; op++) {
                int opcode;
                // Each case decodes its own arguments; most hand them to runOpcode under a
                // different command number, padding unused slots with -1.
                switch (opcode = entryData[pos++] & 255) {
                    case 11:
                        {
                            // Target x and y in pixels. They are only applied while counters[0] is
                            // 2, but the four bytes are consumed either way so later ops stay
                            // aligned.
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            if (counters[0] == 2) {
                                // The shift turns pixels into sixteenths and the sign is flipped,
                                // as in cameraX: x = 10 gives -160. Clearing focusActor stops
                                // stepGroup from overriding this offset with the followed actor.
                                savedOffsetX = -(first << 4);
                                savedOffsetY = -(second << 4);
                                focusActor = null;
                            }
                            break;
                        }
                    case 12:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            if (counters[0] == 2) {
                                // Turns the point to centre on into a top-left corner: x = 200
                                // gives 200 - 120 = 80, stored as -(80 << 4) = -1280.
                                int tx = first - screenWidth / 2;
                                int ty = second - screenHeight / 2;
                                savedOffsetX = -(tx << 4);
                                savedOffsetY = -(ty << 4);
                                focusActor = null;
                            }
                            break;
                        }
                    case 13:
                        {
                            // The byte after the opcode is skipped unread; the two shorts then
                            // become the offset stepGroup subtracts while an actor is followed.
                            pos++;
                            int value = 0;
                            dragX = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            dragY = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            break;
                        }
                    case 21:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // Places the row's A actor directly in sixteenths. When a type 2
                            // script reaches the block holding this op, the actor lands exactly
                            // here even if truncated per-frame deltas fell short.
                            entryNodesA[index].posX = first << 4;
                            entryNodesA[index].posY = second << 4;
                            break;
                        }
                    case 22:
                        {
                            // One unsigned byte, 0 to 255, passed to setAction; an actor whose
                            // kind is 4 has attributes[28] set to 3 before the call.
                            int value = entryData[pos++] & 255;
                            if (entryNodesA[index].kind == 4) {
                                entryNodesA[index].attributes[28] = 3;
                            }
                            entryNodesA[index].setAction(value);
                            break;
                        }
                    case 23:
                        {
                            // Four bytes, least significant first. Bit 0x800000 acts as a switch:
                            // when present the value only sets marked, otherwise every set bit is
                            // ORed into stateBits.
                            int value = (entryData[pos + 3] & 255) << 24 | (entryData[pos + 2] & 255) << 16 | (entryData[pos + 1] & 255) << 8 | entryData[pos] & 255;
                            pos += 4;
                            if ((value & 0x800000) != 0) {
                                entryNodesA[index].marked = true;
                            } else {
                                entryNodesA[index].stateBits |= value;
                            }
                            break;
                        }
                    case 24:
                        {
                            int value = (entryData[pos + 3] & 255) << 24 | (entryData[pos + 2] & 255) << 16 | (entryData[pos + 1] & 255) << 8 | entryData[pos] & 255;
                            pos += 4;
                            if ((value & 0x800000) != 0) {
                                entryNodesA[index].marked = false;
                            } else {
                                // A value carrying 0x800000 clears marked and leaves stateBits
                                // untouched.
                                entryNodesA[index].stateBits &= ~value;
                            }
                            break;
                        }
                    case 31:
                        {
                            // Four argument bytes are stepped over with no effect, keeping pos
                            // aligned for the next op.
                            int value = 0;
                            pos += 2;
                            int value2 = 0;
                            pos += 2;
                            break;
                        }
                    case 32:
                        {
                            // Two argument bytes are stepped over with no effect.
                            int value = 0;
                            pos += 2;
                            break;
                        }
                    case 34:
                        {
                            // Ops 34, 35 and 36 differ only in how many shorts they pass to
                            // sendToSprite; the absent ones are sent as -1.
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            sendToSprite(first, second, -1, -1);
                            break;
                        }
                    case 35:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            sendToSprite(first, second, third, -1);
                            break;
                        }
                    case 36:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short fourth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            sendToSprite(first, second, third, fourth);
                            break;
                        }
                    case 37:
                        {
                            // The argument is itself the runOpcode command number, so a script can
                            // reach any command; ops 38 and 39 add one and two arguments.
                            short sequence = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(sequence, -1, -1, -1, -1);
                            break;
                        }
                    case 38:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(first, second, -1, -1, -1);
                            break;
                        }
                    case 39:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(first, second, third, -1, -1);
                            break;
                        }
                    case 41:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // Same as op 21 but for the B actor, which type 3 scripts move.
                            entryNodesB[index].posX = first << 4;
                            entryNodesB[index].posY = second << 4;
                            break;
                        }
                    case 42:
                        {
                            // Unlike op 22 there is no kind check, so attributes[28] is left as it
                            // is.
                            int value = entryData[pos++] & 255;
                            entryNodesB[index].setAction(value);
                            break;
                        }
                    case 43:
                        {
                            // Mirror of op 23 for the B actor, with the same 0x800000 switch
                            // between marked and stateBits.
                            int value = (entryData[pos + 3] & 255) << 24 | (entryData[pos + 2] & 255) << 16 | (entryData[pos + 1] & 255) << 8 | entryData[pos] & 255;
                            pos += 4;
                            if ((value & 0x800000) != 0) {
                                entryNodesB[index].marked = true;
                            } else {
                                entryNodesB[index].stateBits |= value;
                            }
                            break;
                        }
                    case 44:
                        {
                            // Mirror of op 24 for the B actor.
                            int value = (entryData[pos + 3] & 255) << 24 | (entryData[pos + 2] & 255) << 16 | (entryData[pos + 1] & 255) << 8 | entryData[pos] & 255;
                            pos += 4;
                            if ((value & 0x800000) != 0) {
                                entryNodesB[index].marked = false;
                            } else {
                                entryNodesB[index].stateBits &= ~value;
                            }
                            break;
                        }
                    case 50:
                        {
                            // Fully general call: the first short is the command number and three
                            // arguments follow.
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var3 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var4 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(var1, var2, var3, var4, -1);
                            break;
                        }
                    case 51:
                        {
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var3 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(139, var1, var2, var3, -1);
                            break;
                        }
                    case 52:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(130, first, -1, -1, -1);
                            break;
                        }
                    case 53:
                        {
                            // The fourth short goes to command 180 first, then the first three go
                            // to command 133; the two calls keep this order.
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var3 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var4 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(180, var4, -1, -1, -1);
                            runOpcode(133, var1, var2, var3, -1);
                            break;
                        }
                    case 54:
                        {
                            int value = 0;
                            // Like op 53 with three shorts: the third feeds command 180, and
                            // command 133 gets -1 where op 53 passes its first short.
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var3 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(180, var3, -1, -1, -1);
                            runOpcode(133, -1, var1, var2, -1);
                            break;
                        }
                    case 55:
                        {
                            // Ops 55 to 80, except 68, read their shorts and forward them
                            // unchanged and in order to one fixed command, such as 55 to command
                            // 132, 66 to 181 and 78 to 143.
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var3 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(132, var1, var2, var3, -1);
                            break;
                        }
                    case 56:
                        // No arguments are read, so pos already points at the next opcode.
                        runOpcode(134, -1, -1, -1, -1);
                        break;
                    case 57:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(152, first, -1, -1, -1);
                            break;
                        }
                    case 60:
                        runOpcode(108, -1, -1, -1, -1);
                        break;
                    case 65:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(199, first, -1, -1, -1);
                            break;
                        }
                    case 66:
                        {
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var3 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(181, var1, var2, var3, -1);
                            break;
                        }
                    case 67:
                        {
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(186, var1, var2, -1, -1);
                            break;
                        }
                    case 68:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // Stores the short as it is; op 124 later tests for the value 1.
                            inputLock = first;
                            break;
                        }
                    case 69:
                        {
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var3 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(189, var1, var2, var3, -1);
                            break;
                        }
                    case 70:
                        {
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(190, var1, var2, -1, -1);
                            break;
                        }
                    case 71:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(191, first, -1, -1, -1);
                            break;
                        }
                    case 72:
                        runOpcode(192, -1, -1, -1, -1);
                        break;
                    case 73:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(138, first, -1, -1, -1);
                            break;
                        }
                    case 74:
                        {
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var3 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(194, var1, var2, var3, -1);
                            break;
                        }
                    case 75:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(195, first, -1, -1, -1);
                            break;
                        }
                    case 76:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(196, first, -1, -1, -1);
                            break;
                        }
                    case 77:
                        runOpcode(197, -1, -1, -1, -1);
                        break;
                    case 78:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(143, first, second, -1, -1);
                            break;
                        }
                    case 79:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(151, first, second, -1, -1);
                            break;
                        }
                    case 80:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(168, first, second, -1, -1);
                            break;
                        }
                    case 81:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // The actor is looked up by id; a second value of 0 sets
                            // attributes[28] to 3 and any other value sets it to 0.
                            Actor actor = findObjectById(first);
                            if (second == 0) {
                                actor.attributes[28] = 3;
                            } else {
                                actor.attributes[28] = 0;
                            }
                            break;
                        }
                    case 83:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // The old array is dropped before the new one is made, and System.gc
                            // only requests a collection; the count restarts at 0, so earlier
                            // entries are gone.
                            randomPool = null;
                            System.gc();
                            randomPool = new int[first];
                            randomPoolSize = 0;
                            break;
                        }
                    case 84:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // Values beyond the capacity are dropped silently; the pool is never
                            // resized here.
                            if (randomPoolSize < randomPool.length) {
                                randomPool[randomPoolSize] = first;
                                randomPoolSize++;
                            }
                            break;
                        }
                    case 85:
                        {
                            short var1 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var2 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short var3 = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // Masking with 0x7FFFFFFF clears the sign bit so the index is never
                            // negative: nextInt() = -5 becomes 2147483643, and with 3 entries
                            // 2147483643 % 3 = 0 picks the first. The pool must hold at least one
                            // value, since % 0 throws ArithmeticException.
                            int pick = (random.nextInt() & 2147483647) % randomPoolSize;
                            int value = randomPool[pick];
                            // The drawn value takes the place of op 53's second argument to
                            // command 133, after var3 has gone to command 180.
                            runOpcode(180, var3, -1, -1, -1);
                            runOpcode(133, var1, value, var2, -1);
                            break;
                        }
                    case 86:
                        {
                            // counters[50] is set before the argument is read. The argument is
                            // 1-based and clamped, so 0 or -4 both become 1 and reach command 133
                            // as 0.
                            counters[50] = 120;
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            if (first < 1) {
                                first = 1;
                            }
                            runOpcode(133, -3, first - 1, -1, -1);
                            break;
                        }
                    case 87:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(216, first, -1, -1, -1);
                            break;
                        }
                    case 88:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            edgeState = first;
                            break;
                        }
                    case 99:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short fourth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short fifth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short sixth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short seventh = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short eighth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // A negative first short selects Actor.player; otherwise the id is
                            // looked up and must match an actor, since the result is used at once.
                            // Second, third and fourth apply only when first is above 0, so they
                            // never touch the player or id 0.
                            Actor actor = first < 0 ? Actor.player : findObjectById(first);
                            // Attributes 1 and then 3 are written before the third argument is
                            // handled, because the bit index computed there reads both.
                            if (second > -1 && first > 0) {
                                actor.attributes[1] = second;
                            }
                            if (fourth > -1 && first > 0) {
                                actor.attributes[3] = fourth;
                            }
                            if (third > -1 && first > 0) {
                                // Image index from the third argument: third + 36 when
                                // attributes[0] is 0, otherwise third + 60; third = 2 gives 38 or
                                // 62.
                                int value = actor.attributes[0] == 0 ? third + 36 : third + 60;
                                actor.attributes[2] = third;
                                // Bit index spread over three 32-bit mask words
                                int value2;
                                // attributes[1] = 2 and attributes[3] = 5 give 5 + 32 = 37, which
                                // falls in the middle word as bit 37 - 32 = 5.
                                if ((value2 = actor.attributes[3] + (actor.attributes[1] << 4)) < 32) {
                                    Actor.maskLow[value] |= 1 << value2;
                                } else if (value2 < 64) {
                                    Actor.maskMid[value] |= 1 << value2 - 32;
                                } else {
                                    Actor.maskHigh[value] |= 1 << value2 - 64;
                                }
                                // Each image index is loaded once, and the loaded flag records it
                                // so later ops and drawShape skip the load.
                                if (!Actor.loaded[value]) {
                                    Actor.loaded[value] = true;
                                    Actor.load(value);
                                }
                            }
                            // Attribute 5 is stored before the fifth argument is handled, because
                            // that block's bit index reads it; for the player it is also copied to
                            // gameVars[5].
                            if (sixth > -1) {
                                actor.attributes[5] = sixth;
                                if (first < 0) {
                                    gameVars[5] = (byte)sixth;
                                }
                            }
                            if (fifth > -1) {
                                // Fifth picks a pair from the cell offset table: element 2n is
                                // added to base 42 (or 65) and element 2n + 1 to base 48 (or 70),
                                // giving two image indices that receive the same bit.
                                int value = actor.attributes[0] == 0 ? 42 + cellOffsetsA[fifth << 1] : 65 + cellOffsetsB[fifth << 1];
                                int value2 = actor.attributes[0] == 0 ? 48 + cellOffsetsA[(fifth << 1) + 1] : 70 + cellOffsetsB[(fifth << 1) + 1];
                                actor.attributes[4] = fifth;
                                if (first < 0) {
                                    gameVars[4] = (byte)fifth;
                                }
                                int value3;
                                // Both indices use attributes[5] + 16 × attributes[1], so value3
                                // and value4 are always equal; attributes 5 and 1 of 3 and 2 give
                                // 35.
                                if ((value3 = actor.attributes[5] + (actor.attributes[1] << 4)) < 32) {
                                    Actor.maskLow[value] |= 1 << value3;
                                } else if (value3 < 64) {
                                    Actor.maskMid[value] |= 1 << value3 - 32;
                                } else {
                                    Actor.maskHigh[value] |= 1 << value3 - 64;
                                }
                                int value4;
                                if ((value4 = actor.attributes[5] + (actor.attributes[1] << 4)) < 32) {
                                    Actor.maskLow[value2] |= 1 << value4;
                                } else if (value4 < 64) {
                                    Actor.maskMid[value2] |= 1 << value4 - 32;
                                } else {
                                    Actor.maskHigh[value2] |= 1 << value4 - 64;
                                }
                                if (!Actor.loaded[value]) {
                                    Actor.loaded[value] = true;
                                    Actor.load(value);
                                }
                                if (!Actor.loaded[value2]) {
                                    Actor.loaded[value2] = true;
                                    Actor.load(value2);
                                }
                                // Bit 35 selects paletteA[2] and colorTable[3]; both images are
                                // loaded by the checks just above, so images[] is filled for them.
                                Actor.images[value].applyPalette(value3, paletteA[value3 / 16], colorTable[value3 % 16]);
                                Actor.images[value2].applyPalette(value4, paletteA[value4 / 16], colorTable[value4 % 16]);
                            }
                            // Eighth is stored before seventh is handled, because seventh's bit
                            // index reads attributes[7].
                            if (eighth > -1) {
                                actor.attributes[7] = eighth;
                                if (first < 0) {
                                    gameVars[7] = (byte)eighth;
                                }
                            }
                            if (seventh > -1) {
                                // Base 54 when attributes[0] is 0, otherwise 75, following the
                                // same pattern as the other image groups.
                                int value = actor.attributes[0] == 0 ? seventh + 54 : seventh + 75;
                                actor.attributes[6] = seventh;
                                if (first < 0) {
                                    gameVars[6] = (byte)seventh;
                                }
                                int value2;
                                if ((value2 = actor.attributes[7] + (actor.attributes[1] << 4)) < 32) {
                                    Actor.maskLow[value] |= 1 << value2;
                                } else if (value2 < 64) {
                                    Actor.maskMid[value] |= 1 << value2 - 32;
                                } else {
                                    Actor.maskHigh[value] |= 1 << value2 - 64;
                                }
                                if (!Actor.loaded[value]) {
                                    Actor.loaded[value] = true;
                                    Actor.load(value);
                                }
                                Actor.images[value].applyPalette(value2, paletteA[value2 / 16], colorTable[value2 % 16]);
                            }
                            // Called once at the end of op 99, whether or not any argument caused
                            // an image to load.
                            closeResourceStream();
                            break;
                        }
                    case 100:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // Ops 100 and 101 make the identical call: command 133 with -2 as its
                            // first argument and the two shorts after it.
                            runOpcode(133, -2, first, second, -1);
                            break;
                        }
                    case 101:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(133, -2, first, second, -1);
                            break;
                        }
                    case 102:
                        {
                            // Ops 102 to 127 mostly read their shorts and forward them in order to
                            // one fixed command, such as 102 to command 103 and 110 to command
                            // 114; 104, 109, 111, 113 and 124 add extra steps.
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(103, first, second, third, -1);
                            break;
                        }
                    case 103:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(106, first, -1, -1, -1);
                            break;
                        }
                    case 104:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short fourth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short fifth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // extraParam is written before the call so the fifth short is in place
                            // while command 107 runs.
                            extraParam = fifth;
                            runOpcode(107, first, second, third, fourth);
                            break;
                        }
                    case 105:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(110, first, second, -1, -1);
                            break;
                        }
                    case 106:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(111, first, second, -1, -1);
                            break;
                        }
                    case 107:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(112, first, -1, -1, -1);
                            break;
                        }
                    case 108:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(113, first, -1, -1, -1);
                            break;
                        }
                    case 109:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short fourth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short fifth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // Three commands in this order: the first two shorts go to command
                            // 110, the fourth and fifth to command 111, and the third goes last,
                            // to command 113.
                            runOpcode(110, first, second, -1, -1);
                            runOpcode(111, fourth, fifth, -1, -1);
                            runOpcode(113, third, -1, -1, -1);
                            break;
                        }
                    case 110:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(114, first, second, -1, -1);
                            break;
                        }
                    case 111:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short fourth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // Conditional call: the first short names the command, which runs only
                            // when flags[0] is true; all four shorts are consumed either way.
                            if (flags[0]) {
                                runOpcode(first, second, third, fourth, -1);
                            }
                            break;
                        }
                    case 112:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(127, first, second, -1, -1);
                            break;
                        }
                    case 113:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short fourth = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            // Inverse condition: command 128 runs with all four shorts only when
                            // flags[0] is false.
                            if (!flags[0]) {
                                runOpcode(128, first, second, third, fourth);
                            }
                            break;
                        }
                    case 114:
                        {
                            short branch = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(109, branch, -1, -1, -1);
                            break;
                        }
                    case 115:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(117, first, second, third, -1);
                            break;
                        }
                    case 116:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(123, first, -1, -1, -1);
                            break;
                        }
                    case 117:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(135, first, second, third, -1);
                            break;
                        }
                    case 118:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(125, first, second, third, -1);
                            break;
                        }
                    case 119:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(162, first, second, third, -1);
                            break;
                        }
                    case 120:
                        runOpcode(163, -1, -1, -1, -1);
                        break;
                    case 121:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(100, first, second, -1, -1);
                            break;
                        }
                    case 122:
                        {
                            short slot = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short anim = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(118, slot, anim, -1, -1);
                            break;
                        }
                    case 123:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(119, first, second, third, -1);
                            break;
                        }
                    case 124:
                        {
                            // inputLock moves from 1 to 2 before the arguments are read; any other
                            // value is left alone.
                            if (inputLock == 1) {
                                inputLock = 2;
                            }
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short third = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(120, first, second, third, -1);
                            break;
                        }
                    case 125:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(122, first, second, -1, -1);
                            break;
                        }
                    case 126:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(165, first, second, -1, -1);
                            break;
                        }
                    case 127:
                        {
                            short first = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            short second = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                            pos += 2;
                            runOpcode(131, first, second, -1, -1);
                            break;
                        }
                    // An unknown opcode consumes only its own byte, so the data must give it no
                    // arguments or those bytes would be read as the next opcodes.
                    default:
                        break;
                }
            }
            // Block done: both deltas are cleared, so the object stays still unless the next block
            // starts with a matching move, and this block's start is remembered.
            entryParamD[index] = 0;
            entryParamE[index] = 0;
            entryParamA[index] = entryParamB[index];
            // Finishing at or past entryParamC ends the script, and the next call returns true.
            if (pos >= entryParamC[index]) {
                entryParamB[index] = -1;
            } else {
                entryParamB[index] = pos;
                // Per-frame step towards the position given by the next block
                int elapsed = entryValues[index];
                // Frame number of the next block, so target - elapsed is the frames left and must
                // be non-zero for the divisions below. That block's first opcode sits at pos + 3
                // and its first two shorts at pos + 4 and pos + 6.
                short target = (short)((entryData[pos + 1] & 255) << 8 | entryData[pos] & 255);
                switch (entryTypes[index]) {
                    case 1:
                        // Camera motion is planned only while no actor is followed, and only when
                        // the next block opens with op 11 or 12.
                        if (focusActor == null) {
                            if (entryData[pos + 3] == 11) {
                                int tx = (short)((entryData[pos + 4 + 1] & 255) << 8 | entryData[pos + 4] & 255) << 4;
                                int ty = (short)((entryData[pos + 6 + 1] & 255) << 8 | entryData[pos + 6] & 255) << 4;
                                // Target x = 100 gives tx = 1600; with cameraX at -320 and 30
                                // frames left, (-1600 + 320) / 30 = -42 per frame, truncated
                                // toward zero.
                                entryParamD[index] = (-tx - cameraX) / (target - elapsed);
                                entryParamE[index] = (-ty - cameraY) / (target - elapsed);
                            } else if (entryData[pos + 3] == 12) {
                                // The op 12 target is centred first, as in its case above: x = 200
                                // becomes (200 - 120) << 4 = 1280.
                                int tx = (short)((entryData[pos + 4 + 1] & 255) << 8 | entryData[pos + 4] & 255) - screenWidth / 2 << 4;
                                int ty = (short)((entryData[pos + 6 + 1] & 255) << 8 | entryData[pos + 6] & 255) - screenHeight / 2 << 4;
                                entryParamD[index] = (-tx - cameraX) / (target - elapsed);
                                entryParamE[index] = (-ty - cameraY) / (target - elapsed);
                            }
                        }
                        break;
                    case 2:
                        if (entryData[pos + 3] == 21) {
                            int tx = (short)((entryData[pos + 4 + 1] & 255) << 8 | entryData[pos + 4] & 255) << 4;
                            int ty = (short)((entryData[pos + 6 + 1] & 255) << 8 | entryData[pos + 6] & 255) << 4;
                            // Actor steps are not negated: moving from posX 0 to x = 50 (800 in
                            // sixteenths) over 16 frames adds 50 per frame.
                            entryParamD[index] = (tx - entryNodesA[index].posX) / (target - elapsed);
                            entryParamE[index] = (ty - entryNodesA[index].posY) / (target - elapsed);
                        }
                        break;
                    case 3:
                        if (entryData[pos + 3] == 41) {
                            int tx = (short)((entryData[pos + 4 + 1] & 255) << 8 | entryData[pos + 4] & 255) << 4;
                            int ty = (short)((entryData[pos + 6 + 1] & 255) << 8 | entryData[pos + 6] & 255) << 4;
                            entryParamD[index] = (tx - entryNodesB[index].posX) / (target - elapsed);
                            entryParamE[index] = (ty - entryNodesB[index].posY) / (target - elapsed);
                        }
                        break;
                    default:
                        break;
                }
            }

        } else if ((entrySubtypes[index] & 1) != 0) {
            switch (entryTypes[index]) {
                case 1:
                    // Camera motion also refreshes savedOffsetX and savedOffsetY so the two pairs
                    // stay equal.
                    cameraX += entryParamD[index];
                    cameraY += entryParamE[index];
                    savedOffsetX = cameraX;
                    savedOffsetY = cameraY;
                    break;
                case 2:
                    entryNodesA[index].posX += entryParamD[index];
                    entryNodesA[index].posY += entryParamE[index];
                    break;
                case 3:
                    entryNodesB[index].posX += entryParamD[index];
                    entryNodesB[index].posY += entryParamE[index];
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Steps every script in the current group once and reports whether all have ended. updateUnits
     * runs before the scripts and camera following after them, so an op 11 or 13 run this frame
     * already affects the result.
     */
    private static boolean stepGroup() {
        updateUnits();
        boolean done = true;
        for (int i = 0; i < groupSize; i++) {
            // The &= form calls stepScript on every pass even after done is false, so each script
            // advances; an empty group returns true at once.
            done &= stepScript(entryCursor + i);
        }
        if (focusActor != null) {
            // The camera is the negated actor position minus the drag: posX 1600 with dragX 0
            // gives cameraX -1600.
            cameraX = -focusActor.posX - dragX;
            cameraY = -focusActor.posY - dragY;
            savedOffsetX = cameraX;
            savedOffsetY = cameraY;
        }
        return done;
    }

    // Steps every active script outside the current group
    private static void updateFreeSprites() {
        for (int i = 0; i < spriteCount; i++) {
            boolean stepped;
            if (activeFlags[i] && ((i < entryCursor) || (i >= entryCursor + groupSize))) {
                // stepScript keeps returning true on every call after a script ends, so this
                // branch repeats on each call for as long as activeFlags[i] stays set.
                if (stepped = stepScript(i)) {
                    // Bit 2 of entrySubtypes selects loadObject with true; without it the row goes
                    // to releaseObject.
                    if ((entrySubtypes[i] & 2) != 0) {
                        loadObject(i, true);
                    } else {
                        releaseObject(i);
                    }
                }
            }
        }
    }

    /**
     * Runs the current group to completion within this one call, then calls updateUnits once more,
     * changeState(0) and stopSequence in that order. The loop calls only stepGroup, so it ends
     * only when every group script has passed its last block.
     */
    private static void playScript() {
        while (true) {
            if (stepGroup()) {
                break;
            }
        }
        updateUnits();
        changeState(0);
        stopSequence();
    }

    /**
     * Only id 43 does anything: commands 135, 198 and 130 with fixed arguments, in that order; any
     * other id is ignored.
     */
    private static void runEvent(int id) {
        switch (id) {
            case 43:
                runOpcode(135, 0, 43, 3, -1);
                runOpcode(198, 0, 0, 0, -1);
                runOpcode(130, 1, -1, -1, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Maps 998 and 999 to the ids held in actorPriorities[7] and [1], then scans the first
     * counters[32] slots for the first actor whose attributes[14] equals the id. It returns null
     * when none matches, and with duplicate ids the earliest slot wins.
     */
    static Actor findObjectById(int id) {
        switch (id) {
            case 998:
                id = actorPriorities[7];
                break;
            case 999:
                id = actorPriorities[1];
                break;
            default:
                break;
        }
        for (int i = 0; i < counters[32]; i++) {
            if (actors[actorSlots2[i]].attributes[14] == id) {
                return actors[actorSlots2[i]];
            }
        }
        return null;
    }

    /**
     * Loads image id on first use and marks it loaded, then applies the palette for frame: frame
     * 35 uses paletteA[2] and colorTable[3]. Both paths end in the same applyPalette call.
     */
    private static void drawShape(int id, int frame) {
        if (Actor.loaded[id]) {
            Actor.images[id].applyPalette(frame, paletteA[frame / 16], colorTable[frame % 16]);
            return;
        }
        Actor.loaded[id] = true;
        Actor.load(id);
        Actor.images[id].applyPalette(frame, paletteA[frame / 16], colorTable[frame % 16]);
    }

}

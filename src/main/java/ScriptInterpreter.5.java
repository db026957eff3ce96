/**
 * Script opcode dispatcher.
 */
public final class ScriptInterpreter
{
    /**
     * Execute a single opcode with up to 4 arguments.
     *
     * Named parameters:
     *   opcode = instruction code
     *   p1     = first argument
     *   p2     = second argument
     *   p3     = third argument
     *   p4     = fourth argument (-1 if unused)
     */
    static void executeOpcode(int opcode, int p1, int p2, int p3, int p4)
    {
        // Dispatches one script instruction against the static state held in GameState, Actor and
        // GameScreens. Several cases call executeOpcode again with a rebuilt argument list: 104,
        // 105, 116, 128, 182, 197, 200 and 220. Unused arguments are passed as -1. Many cases
        // share the condition pair: conditions[0] holds the running test result and conditions[1]
        // marks OR mode as set by 112. An opcode without a case reaches the default and changes
        // nothing.
        switch (opcode)
        {
        // ==============================================================
        // Forward entity p1 and the opcode itself to notifyEntity.
        // ==============================================================
        case 10: case 11: case 12:
        case 20: case 21: case 22: case 23: case 24: case 25:
            {
                // The opcode itself goes in as the second argument, so notifyEntity can tell the
                // nine grouped opcodes apart. The last two arguments are always -1 here.
                notifyEntity(p1, opcode, -1, -1);
                break;
            }

        // ==============================================================
        // Dialog p2.
        //   p1 = 0: end the current dialog and continue with p2.
        //   p1 = 1: openDialog(p2, false).
        //   p1 = 2: openDialog(p2, true).
        // ==============================================================
        case 100:
            {
                // Only p1 values 0, 1 and 2 do anything; any other value reaches the final break
                // with no state change.
                if (p1 == 0)
                {
                    // waiting is raised before the dialog ends; 153 and 154 are the cases here
                    // that clear it again.
                    GameState.waiting = true;

                    // The player is touched only when one exists: dirty is raised and the player
                    // moves by its current speed. 114 and 127 use the same step before they end a
                    // dialog.
                    if (Actor.playerActor != null)
                    {
                        Actor.playerActor.dirty = true;
                        Actor.playerActor.moveBy(Actor.playerActor.speed + 0);
                    }

                    // Dialogs 70, 76 and 81 switch to state 2 while vars[0] is 2.
                    if (GameState.vars[0] == 2
                        && (p2 == 76 || p2 == 81 || p2 == 70))
                    {
                        // changeState runs before endDialog, so the dialog ends with the new state
                        // already in force. Example: vars[0] = 2 with p2 = 76 switches to state 2
                        // first, while p2 = 75 skips the switch.
                        GameState.changeState(2);
                    }

                    GameState.endDialog(p2);
                    break;
                }

                // p1 = 1 and p1 = 2 differ only in the boolean passed to openDialog; 114 and 127
                // make the same split.
                if (p1 == 1)
                {
                    GameState.openDialog(p2, false);
                    break;
                }

                if (p1 == 2)
                {
                    GameState.openDialog(p2, true);
                    break;
                }

                break;
            }

        // ==============================================================
        // Pass p1 and p2 to GameState.applyEffect.
        // ==============================================================
        case 101:
            GameState.applyEffect(p1, p2);
            break;

        // ==============================================================
        // Show text p1 with vars[6] = p2 and vars[7] = p3.
        // ==============================================================
        case 103:
            // Unlike 133, the text id is used as given, without the % 1000 reduction, and vars[6]
            // and vars[7] are written straight from p2 and p3 rather than from a speaker. Screen 1
            // opens last, once the lines and values are in place.
            GameScreens.splitLines(GameState.readText(GameState.textData, p1));
            GameState.vars[6] = p2;
            GameState.vars[7] = p3;
            GameScreens.setScreenState(1);
            break;

        // ==============================================================
        // Show text p1 via opcode 133 with mode -2.
        // ==============================================================
        case 104:
            // Goes back in through 133 with p1 = -2. Text p1 is read from textData at p1 % 1000,
            // vars[6] becomes -2, and vars[7] becomes -1 because the forwarded p3 is -1.
            executeOpcode(133, -2, p1, -1, -1);
            break;

        // ==============================================================
        // Show text p1 via opcode 133 with mode -2.
        // ==============================================================
        case 105:
            // Takes the same path as 104, so the two opcodes behave the same.
            executeOpcode(133, -2, p1, -1, -1);
            break;

        // ==============================================================
        // Allocate a records table with p1 slots.
        // ==============================================================
        case 106:
            // The old reference is dropped before System.gc is requested, so the previous table
            // can be collected before the new one is allocated. 109, 118, 120 and 195 follow the
            // same order.
            GameState.records = null;
            System.gc();
            // Each of the p1 rows gets its own 5-int array. Columns 0-3 are filled by 107 or 186,
            // and column 4 holds a tag. A negative p1 makes the allocation throw
            // NegativeArraySizeException.
            GameState.records = new int[p1][];
            for (int i = 0; i < p1; i++)
                GameState.records[i] = new int[5];
            // vars[8] is the index of the next free row; 107 and 186 write there and then advance
            // it.
            GameState.vars[8] = 0;
            break;

        // ==============================================================
        // Append a record entry to the records table.
        // Tag = GameState.recordTag.
        // ==============================================================
        case 107:
            {
                // An unused fourth argument (-1) is stored as 0 in column 3.
                if (p4 == -1)
                    p4 = 0;

                // When the table is full or not yet allocated, the first write throws and the
                // exception is swallowed. vars[8] is then not advanced, so nothing is added.
                try
                {
                    // Column 0 keeps only the last three decimal digits, e.g. p1 = 1234 stores
                    // 234. p2 lands in column 2 and p3 in column 1, the reverse of argument order.
                    GameState.records[GameState.vars[8]][0] = p1 % 1000;
                    GameState.records[GameState.vars[8]][2] = p2;
                    GameState.records[GameState.vars[8]][1] = p3;
                    GameState.records[GameState.vars[8]][3] = p4;
                    // Column 4 takes the tag most recently set by 205.
                    GameState.records[GameState.vars[8]][4]
                        = GameState.recordTag;
                    GameState.vars[8]++;
                }
                catch (Exception e)
                {
                    // silently ignore out-of-bounds record adds
                }

                break;
            }

        // ==============================================================
        // Open screen 4 for the focused (or default) actor.
        // vars[51] gets stats[13] of an actor of kind 5.
        // ==============================================================
        case 108:
            {
                // The focused actor chosen by 154 is preferred. When focusId is negative,
                // defaultId is used, and when that is negative too the opcode does nothing.
                int entityId = 0;

                if (Actor.focusId >= 0)
                    entityId = Actor.focusId;
                else
                    entityId = Actor.defaultId;

                if (entityId >= 0)
                {
                    GameState.vars[51] = 0;
                    // actorIndex maps the entity id to its slot in GameState.actors. vars[51] is
                    // cleared first, so an actor of any kind other than 5 leaves it at 0.
                    Actor actor = GameState.actors[GameState.actorIndex(entityId)];

                    if (actor.kind == 5)
                        GameState.vars[51] = actor.stats[13];

                    GameState.vars[9] = 0;
                    GameScreens.setScreenState(4);
                }

                break;
            }

        // ==============================================================
        // Allocate the queue buffer with p1 slots.
        // ==============================================================
        case 109:
            GameState.queue = null;
            System.gc();
            // The queue is shared by 110, 111, 117, 162 and 163. Its previous contents are
            // discarded and every slot of the new array starts at 0.
            GameState.queue = new int[p1];
            break;

        // ==============================================================
        // Load GameState.vars[10] from various sources.
        //   p1 constants:
        //     0-1  : the value p1
        //     2    : the value p2
        //     3    : queue[p2]
        //     4    : conditions[0] (0/1)
        //     5    : bytes[p2] (81 = gold)
        //     6    : vars[35]
        //     7    : partyIds[p2]
        //     8    : gold
        //     11   : coins
        // ==============================================================
        case 110:
            {
                // A negative p1 also takes this branch, like 0 and 1, and stores p1 itself, e.g.
                // p1 = -3 gives vars[10] = -3.
                if (p1 < 2)
                {
                    GameState.vars[10] = p1;
                    break;
                }

                if (p1 == 2)
                {
                    GameState.vars[10] = p2;
                    break;
                }

                if (p1 == 3)
                {
                    // Reads a slot of the queue allocated by 109, so p2 must be below its length.
                    GameState.vars[10]
                        = GameState.queue[p2];
                    break;
                }

                if (p1 == 4)
                {
                    // Turns the current test result into 0 or 1, so it can be compared or stored
                    // like any other value.
                    if (GameState.conditions[0])
                        GameState.vars[10] = 1;
                    else
                        GameState.vars[10] = 0;
                    break;
                }

                if (p1 == 5)
                {
                    // Byte 81 is special-cased to read gold instead of bytes[81]. 111 and 117 make
                    // no such exception.
                    if (p2 == 81)
                    {
                        GameState.vars[10] = GameState.gold;
                        break;
                    }

                    // bytes holds signed bytes, so this source yields values from -128 to 127.
                    GameState.vars[10]
                        = GameState.bytes[p2];
                    break;
                }

                if (p1 == 6)
                {
                    // vars[35] is the index found by 163.
                    GameState.vars[10] = GameState.vars[35];
                    break;
                }

                if (p1 == 7)
                {
                    GameState.vars[10]
                        = GameState.partyIds[p2];
                    break;
                }

                if (p1 == 8)
                {
                    GameState.vars[10] = GameState.gold;
                    break;
                }

                if (p1 == 11)
                {
                    GameState.vars[10] = GameState.coins;
                    break;
                }

                // p1 values 9, 10 and anything above 11 match no source and leave vars[10]
                // unchanged.
                if (p1 > 8)
                    break;

                break;
            }

        // ==============================================================
        // Load GameState.vars[11] from various sources (as in 110,
        // without the gold case for byte 81).
        // ==============================================================
        case 111:
            {
                // Mirrors 110 source for source but writes vars[11], the right-hand operand that
                // 113 compares against vars[10].
                if (p1 < 2)
                {
                    GameState.vars[11] = p1;
                    break;
                }

                if (p1 == 2)
                {
                    GameState.vars[11] = p2;
                    break;
                }

                if (p1 == 3)
                {
                    GameState.vars[11]
                        = GameState.queue[p2];
                    break;
                }

                if (p1 == 4)
                {
                    if (GameState.conditions[0])
                        GameState.vars[11] = 1;
                    else
                        GameState.vars[11] = 0;
                    break;
                }

                if (p1 == 5)
                {
                    // Here byte 81 reads bytes[81] like any other index.
                    GameState.vars[11]
                        = GameState.bytes[p2];
                    break;
                }

                if (p1 == 6)
                {
                    GameState.vars[11] = GameState.vars[35];
                    break;
                }

                if (p1 == 7)
                {
                    GameState.vars[11]
                        = GameState.partyIds[p2];
                    break;
                }

                if (p1 == 8)
                {
                    GameState.vars[11] = GameState.gold;
                    break;
                }

                if (p1 == 11)
                {
                    GameState.vars[11] = GameState.coins;
                    break;
                }

                if (p1 > 8)
                    break;

                break;
            }

        // ==============================================================
        // Set the condition combining mode.
        //   p1: 0 = AND mode, 1 = OR mode.
        // ==============================================================
        case 112:
            {
                // The two flags always get opposite values. The starting result is the neutral
                // value for the chosen mode: true for AND and false for OR. So the first 113 or
                // bit test decides the result on its own. Other p1 values leave both flags as they
                // were.
                switch (p1)
                {
                case 0:
                    GameState.conditions[0] = true;
                    GameState.conditions[1] = false;
                    break;

                case 1:
                    GameState.conditions[0] = false;
                    GameState.conditions[1] = true;
                    break;
                }

                break;
            }

        // ==============================================================
        // Compare GameState.vars[10] with GameState.vars[11].
        //   p1: 0 = equal, 1 = not equal, 2 = less-than, 3 = greater-than.
        // Result combined into conditions[0].
        // ==============================================================
        case 113:
            {
                // Each comparison folds into conditions[0]. In OR mode a true comparison sets it
                // true and a false one leaves it alone. In AND mode it stays true only if it was
                // already true and the comparison holds. Example: 112 with p1 = 0, then 113 p1 = 0
                // with vars[10] = vars[11] = 5 gives true; a following 113 p1 = 2 testing 5 < 5
                // gives false. A p1 outside 0-3 leaves the result unchanged.
                switch (p1)
                {
                case 0:
                    // OR-mode branch: a failed comparison keeps whatever the earlier tests
                    // produced.
                    if (GameState.conditions[1])
                    {
                        if (GameState.vars[10] == GameState.vars[11])
                        {
                            GameState.conditions[0] = true;
                            break;
                        }

                        break;
                    }
                    else if (GameState.vars[10] == GameState.vars[11]
                        && GameState.conditions[0] == true)
                    {
                        GameState.conditions[0] = true;
                        break;
                    }

                    // Reached in AND mode when the comparison fails or the running result was
                    // already false.
                    GameState.conditions[0] = false;
                    break;

                case 1:
                    if (GameState.conditions[1])
                    {
                        if (GameState.vars[10] != GameState.vars[11])
                        {
                            GameState.conditions[0] = true;
                            break;
                        }

                        break;
                    }
                    else if (GameState.vars[10] != GameState.vars[11]
                        && GameState.conditions[0] == true)
                    {
                        GameState.conditions[0] = true;
                        break;
                    }

                    GameState.conditions[0] = false;
                    break;

                case 2:
                    if (GameState.conditions[1])
                    {
                        if (GameState.vars[10] < GameState.vars[11])
                        {
                            GameState.conditions[0] = true;
                            break;
                        }

                        break;
                    }
                    else if (GameState.vars[10] < GameState.vars[11]
                        && GameState.conditions[0] == true)
                    {
                        GameState.conditions[0] = true;
                        break;
                    }

                    GameState.conditions[0] = false;
                    break;

                case 3:
                    if (GameState.conditions[1])
                    {
                        if (GameState.vars[10] > GameState.vars[11])
                        {
                            GameState.conditions[0] = true;
                            break;
                        }

                        break;
                    }
                    else if(GameState.vars[10] > GameState.vars[11]
                        && GameState.conditions[0] == true)
                    {
                        GameState.conditions[0] = true;
                        break;
                    }

                    GameState.conditions[0] = false;
                    break;
                }

                break;
            }

        // ==============================================================
        // Conditional dialog, taken when GameState.conditions[0] is true.
        //   p1 = 0 or 3: end the current dialog and continue with p2.
        //   p1 = 1: openDialog(p2, false).
        //   p1 = 2: openDialog(p2, true).
        // ==============================================================
        case 114:
            {
                // Acts only when the last test chain left conditions[0] true; otherwise nothing
                // happens. 127 is the counterpart for a false result.
                if (GameState.conditions[0])
                {
                    if (p1 == 0 || p1 == 3)
                    {
                        // playerActor must be set when this branch runs.
                        Actor.playerActor.dirty = true;
                        Actor.playerActor.moveBy(
                            Actor.playerActor.speed + 0);
                        GameState.endDialog(p2);
                        // lockedA is cleared first and then set only for p1 = 3, while p1 = 0 sets
                        // waiting instead. So p1 = 0 leaves lockedA false and waiting true, and p1
                        // = 3 leaves lockedA true and waiting unchanged.
                        GameState.lockedA = false;

                        if (p1 == 0)
                            GameState.waiting = true;
                        else
                            GameState.lockedA = true;

                        break;
                    }

                    if (p1 == 1)
                    {
                        GameState.openDialog(p2, false);
                        break;
                    }

                    if (p1 == 2)
                    {
                        GameState.openDialog(p2, true);
                        break;
                    }
                }

                break;
            }

        // ==============================================================
        // Pass p1 to GameState.applySetting.
        // ==============================================================
        case 115:
            GameState.applySetting(p1);
            break;

        // ==============================================================
        // If GameState.conditions[0] is true, run opcode p1 with
        // p2-p4 as its arguments.
        // ==============================================================
        case 116:
            {
                // Shifts the arguments left by one, so the nested opcode gets p2, p3, p4 and -1.
                // Example: 116 with p1 = 101, p2 = 3, p3 = 4 calls applyEffect(3, 4) when
                // conditions[0] is true.
                if (GameState.conditions[0])
                    executeOpcode(p1, p2, p3, p4, -1);

                break;
            }

        // ==============================================================
        // Store a value into queue[p3], sources chosen by p1 as in 110
        // (0-7).
        // ==============================================================
        case 117:
            {
                // p3 is the destination slot and must lie inside the queue from 109. Values are
                // stored as full ints, unlike 162, which narrows its results to a byte.
                if (p1 < 2)
                {
                    GameState.queue[p3] = p1;
                    break;
                }

                if (p1 == 2)
                {
                    GameState.queue[p3] = p2;
                    break;
                }

                if (p1 == 3)
                {
                    GameState.queue[p3]
                        = GameState.queue[p2];
                    break;
                }

                if (p1 == 4)
                {
                    if (GameState.conditions[0])
                        GameState.queue[p3] = 1;
                    else
                        GameState.queue[p3] = 0;
                    break;
                }

                if (p1 == 5)
                {
                    // Reads bytes[p2] without the gold exception that 110 applies to byte 81.
                    GameState.queue[p3]
                        = GameState.bytes[p2];
                    break;
                }

                if (p1 == 6)
                {
                    GameState.queue[p3] = GameState.vars[35];
                    break;
                }

                if (p1 == 7)
                {
                    GameState.queue[p3]
                        = GameState.partyIds[p2];
                    break;
                }

                // p1 values above 7 store nothing.
                break;
            }

        // ==============================================================
        // Allocate the entries table with p2 two-value slots.
        // ==============================================================
        case 118:
            GameState.entries = null;
            System.gc();
            // vars[12] keeps only the last three decimal digits of p1, and counter is reset to -1
            // along with the new table.
            GameState.vars[12] = p1 % 1000;
            GameState.counter = -1;
            // Each of the p2 slots is a two-int pair, filled later by 119.
            GameState.entries = new int[p2][];
            for (int i = 0; i < p2; i++)
                GameState.entries[i] = new int[2];
            break;

        // ==============================================================
        // Fill entry p1 with (p2 % 1000, p3).
        // ==============================================================
        case 119:
            // The slot must already exist from 118. The first value keeps only its last three
            // digits, e.g. p2 = 2005 stores 5.
            GameState.entries[p1][0] = p2 % 1000;
            GameState.entries[p1][1] = p3;
            break;

        // ==============================================================
        // Prepare the name list and open screen 6.
        //   p1 > -1 : NPC entity (name and style)
        //   p1 == -1: default name
        //   p1 == -2: style -2
        // ==============================================================
        case 120:
            {
                // Phase 1 moves to 2 here; any other phase is left as it is.
                if (GameState.phase == 1)
                    GameState.phase = 2;

                GameState.names = null;
                System.gc();
                // A fresh 16-entry name list replaces the old one. Only names[0] is filled below,
                // so the other entries stay null.
                GameState.names = new String[16];
                GameState.nameMode = p2;
                GameState.nameArg = p3;

                if (p1 > -1)
                {
                    Actor n = GameState.getActor(p1);
                    if (n != null)
                    {
                        // nameMode holds p2, so the timer is started at 30 only when p2 is -1.
                        if (GameState.nameMode == -1)
                            GameState.timer = 30;

                        GameState.nameStyle = n.stats[22];

                        // Read the name string for this actor.
                        int nameOfs;

                        // The name offset comes from the actor's face record, which spans 201
                        // entries per value of stats[12]. A negative entry is lifted into 0-255 by
                        // adding 256, e.g. -56 becomes 200.
                        if ((nameOfs = GameState.faces[
                            n.stats[12] * 201]) < 0)
                            nameOfs += 256;

                        GameState.names[0] = GameState.readText(
                            GameState.nameText, nameOfs);
                    }
                    else
                    {
                        // A missing actor gets placeholder text, so names[0] is not left null.
                        GameState.names[0] = "INVALID NPC NAME";
                    }
                }
                else if (p1 == -1)
                {
                    if (GameState.nameMode == -1)
                        GameState.timer = 30;

                    GameState.nameStyle = -1;
                    GameState.names[0] = GameState.defaultName();
                }
                else if (p1 == -2)
                {
                    // For -2, names[0] stays null. A p1 below -2 changes neither the style nor the
                    // name.
                    GameState.nameStyle = -2;
                }

                // Screen 6 opens for every p1, once the list has been rebuilt.
                GameScreens.setScreenState(6);
                break;
            }

        // ==============================================================
        // Store p1 into GameState.slots[p2].
        //   p1 == 997: GameState.slots[p2] = bytes[66].
        // ==============================================================
        case 122:
            // 997 is replaced by bytes[66]. 133 matches that same byte against stats[12], and 222
            // uses it to pick a 19-byte block.
            if (p1 == 997)
                GameState.slots[p2] = GameState.bytes[66];
            else
                GameState.slots[p2] = p1;
            break;

        // ==============================================================
        // Store p1 into bytes[32].
        // ==============================================================
        case 123:
            // The cast keeps the low 8 bits, e.g. p1 = 300 stores 44.
            GameState.bytes[32] = (byte)p1;
            break;

        // ==============================================================
        // Increment bytes[32].
        // ==============================================================
        case 124:
            // bytes[32] is a signed byte, so incrementing 127 wraps to -128.
            GameState.bytes[32]++;
            break;

        // ==============================================================
        // Store a value into bytes[p3], sources chosen by p1:
        //     0-1: p1, 2: p2, 3: queue[p2],
        //     4: conditions[0], 5: bytes[p2], 6: vars[35],
        //     7: partyIds[p2], 8: 0, 9: bytes[p2]+10 (max 99),
        //     10: bytes[p2]-10 (min 1).
        // ==============================================================
        case 125:
            {
                // Values are narrowed to a signed byte when stored, e.g. p1 = 2 with p2 = 200
                // stores -56. A negative p1 takes this first branch and stores itself.
                if (p1 < 2)
                {
                    GameState.bytes[p3] = (byte)p1;
                    break;
                }

                if (p1 == 2)
                {
                    GameState.bytes[p3] = (byte)p2;
                    break;
                }

                if (p1 == 3)
                {
                    GameState.bytes[p3] = (byte)GameState.queue[p2];
                    break;
                }

                if (p1 == 4)
                {
                    if (GameState.conditions[0])
                        GameState.bytes[p3] = 1;
                    else
                        GameState.bytes[p3] = 0;
                    break;
                }

                if (p1 == 5)
                {
                    GameState.bytes[p3]
                        = GameState.bytes[p2];
                    break;
                }

                if (p1 == 6)
                {
                    GameState.bytes[p3] = (byte)GameState.vars[35];
                    break;
                }

                if (p1 == 7)
                {
                    GameState.bytes[p3] = (byte)GameState.partyIds[
                        p2];
                    break;
                }

                if (p1 == 8)
                {
                    GameState.bytes[p3] = 0;
                    break;
                }

                if (p1 == 9)
                {
                    int val = 0;
                    // The sum is computed in int before the cap, e.g. 95 + 10 = 105 is stored as
                    // 99.
                    val = GameState.bytes[p2] + 10;

                    if (val > 99)
                        val = 99;

                    GameState.bytes[p3] = (byte)val;
                    break;
                }

                if (p1 == 10)
                {
                    int val = 0;
                    // Example: 5 - 10 = -5 is raised to 1, while 50 - 10 stores 40.
                    val = GameState.bytes[p2] - 10;

                    if (val < 1)
                        val = 1;

                    GameState.bytes[p3] = (byte)val;
                    break;
                }

                // p1 values above 10 store nothing.
                break;
            }

        // ==============================================================
        // Add p1 hours + p2 minutes to clockMs.
        // ==============================================================
        case 126:
            // The products are computed in int arithmetic. Example: p1 = 2, p2 = 30 adds 7,200,000
            // + 1,800,000 = 9,000,000 ms. A p1 above 596 overflows int before the sum is added.
            GameState.clockMs += p1 * 3600000
                + p2 * 60000;
            break;

        // ==============================================================
        // Conditional dialog, taken when GameState.conditions[0] is false.
        //   p1 = 0: call playerActor.moveBy(speed), then endDialog(p2).
        //   p1 = 1: openDialog(p2, false).
        //   p1 = 2: openDialog(p2, true).
        // ==============================================================
        case 127:
            {
                // Acts only when conditions[0] is false. Its p1 = 0 path sets neither waiting nor
                // lockedA, unlike 100 and 114.
                if (GameState.conditions[0] == false)
                {
                    if (p1 == 0)
                    {
                        // playerActor must be set on this path.
                        Actor.playerActor.dirty = true;
                        Actor.playerActor.moveBy(
                            Actor.playerActor.speed + 0);
                        GameState.endDialog(p2);
                        break;
                    }

                    if (p1 == 1)
                    {
                        GameState.openDialog(p2, false);
                        break;
                    }

                    if (p1 == 2)
                    {
                        GameState.openDialog(p2, true);
                        break;
                    }
                }

                break;
            }

        // ==============================================================
        // If GameState.conditions[0] is false, run opcode p1 with
        // p2-p4 as its arguments.
        // ==============================================================
        case 128:
            {
                // Same argument shift as 116, taken when the result is false instead of true.
                if (!GameState.conditions[0])
                    executeOpcode(p1, p2, p3, p4, -1);

                break;
            }

        // ==============================================================
        // Read text p1; the result is not used.
        // ==============================================================
        case 129:
            GameState.readText(GameState.textData, p1);
            break;

        // ==============================================================
        // Save saveA into bytes[1900], store p1 in saveB and switch to
        // scene 98 with mode 4.
        // ==============================================================
        case 130:
            // saveA is narrowed to a byte when stored in bytes[1900]; 153 writes -1 to the same
            // byte.
            GameState.bytes[1900] = (byte)GameState.saveA;
            GameState.saveB = p1;
            setScene(98, 4);
            break;

        // ==============================================================
        // Set playerActor direction and speed, then move.
        //   p1 = direction, p2 = speed.
        // ==============================================================
        case 131:
            // Speed is assigned before moveBy, so the move uses the new speed p2.
            if (Actor.playerActor != null)
            {
                Actor.playerActor.direction = p1;
                Actor.playerActor.speed = p2;
                Actor.playerActor.moveBy(
                    Actor.playerActor.speed + 0);
            }

            break;

        // ==============================================================
        // Copy stats[22] of entity p1 into stats[10],
        // then set stats[11] = p2 % 1000 and stats[13] = p3.
        // ==============================================================
        case 132:
            {
                Actor e = GameState.getActor(p1);
                if (e != null)
                {
                    // stats[22] is the value 133 copies into vars[6]. p2 keeps only its last three
                    // digits. 191 later sets stats[11] and stats[13] back to -1.
                    e.stats[10] = e.stats[22];
                    e.stats[11] = p2 % 1000;
                    e.stats[13] = p3;
                }

                break;
            }

        // ==============================================================
        // Show a text on screen 1.
        //   p1 = entity ID (>-1) or text source mode (-1 .. -7)
        //   p2 = text ID (7777 selects a fixed text)
        //   p3 = value for vars[7]
        // ==============================================================
        case 133:
            {
                // Dispatch to the correct string table based on p1 mode.
                if (p2 == 7777)
                {
                    // Text 7777 takes priority over every p1 mode. The resource 71 table is loaded
                    // once and cached in mapText, and its entry 36 is shown.
                    if (GameState.mapText == null)
                        GameState.mapText = GameState.loadResource(
                            71, true);

                    GameScreens.splitLines(GameState.readText(
                        GameState.mapText, 36));
                }
                else if (p1 > -3)
                {
                    // Covers entity ids, -1 and -2. Only the last three digits of p2 select the
                    // text, e.g. 1042 reads entry 42.
                    GameScreens.splitLines(GameState.readText(
                        GameState.textData, p2 % 1000));
                }
                else if (p1 == -3)
                {
                    // Help text is stored in pairs: entry 2*p2 is the title placed in names[0],
                    // and entry 2*p2 + 1 is the body. Example: p2 = 5 reads body 11 and title 10.
                    int x = p2 << 1;

                    if (GameState.helpText == null)
                        GameState.helpText = GameState.loadResource(
                            70, true);

                    GameScreens.splitLines(GameState.readText(
                        GameState.helpText, x + 1));
                    GameState.names[0] = GameState.readText(
                        GameState.helpText, x);
                }
                else if (p1 == -4)
                {
                    String s;

                    // A null result from readText leaves the current screen lines as they were.
                    if ((s = GameState.readText(
                        GameState.helpIndex, p2)) != null)
                    {
                        GameScreens.splitLines(s);
                    }
                }
                else if (p1 == -6)
                {
                    // Loaded from resource 66 on first use and cached in menuText after that.
                    if (GameState.menuText == null)
                        GameState.menuText = GameState.loadResource(
                            66, true);

                    String s;

                    if ((s = GameState.readText(
                        GameState.menuText, p2)) != null)
                    {
                        GameScreens.splitLines(s);
                    }
                }
                else if (p1 == -7)
                {
                    // Entries come in groups of three per p2. Entry 3*p2 + 1 is read and its
                    // result is not kept. Entry 3*p2 becomes the name only when a name list
                    // exists. Modes -5 and below -7 read no text at all.
                    GameState.readText(GameState.menuData, p2 * 3 + 1);
                    String s = null;
                    int t = p2 * 3;

                    if (GameState.names != null)
                        GameState.names[0] = GameState.readText(
                            GameState.menuData, t);
                }

                // Second pass: picks the speaker for the same p1 and fills vars[6], vars[30] and
                // names[0].
                if (p1 > -1)
                {
                    Actor n = GameState.getActor(p1);
                    if (n != null)
                    {
                        // Only a timer value of -1, as 180 can set, restarts it at 30; a running
                        // timer is kept.
                        if (GameState.timer == -1)
                            GameState.timer = 30;

                        GameState.vars[6] = n.stats[22];
                        // Each party entry owns a 19-byte block starting at bytes[150 + stats[12]
                        // * 19], and its first byte goes into vars[30]. Example: stats[12] = 2
                        // reads bytes[188]. 135, 189, 190 and 222 use the same blocks.
                        GameState.vars[30] = GameState.bytes[150
                            + n.stats[12] * 19];

                        int nameOfs;

                        if ((nameOfs = GameState.faces[
                            n.stats[12] * 201]) < 0)
                            nameOfs += 256;

                        GameState.names[0] = GameState.readText(
                            GameState.nameText, nameOfs);
                    }
                }
                else if (p1 == -1)
                {
                    if (GameState.timer == -1)
                        GameState.timer = 30;

                    GameState.vars[6] = -1;
                    GameState.names[0] = GameState.defaultName();
                }
                else if (p1 == -2)
                {
                    GameState.vars[6] = -2;
                }
                else if (p1 == -3)
                {
                    GameState.vars[6] = -3;
                }
                else if (p1 == -6)
                {
                    GameState.vars[6] = -6;
                }
                else if (p1 == -7)
                {
                    GameState.vars[6] = -7;
                }
                else if (p1 == -4)
                {
                    // Scans the first vars[3] actor slots for a kind-4 actor whose stats[12]
                    // equals bytes[66]. When several match, the last one scanned sets vars[6],
                    // vars[30] and the name. When none match, vars[6] keeps its previous value.
                    for (int i = 0; i < GameState.vars[3]; i++)
                    {
                        Actor n;

                        if ((n = GameState.actors[i]) != null)
                        {
                            if (n.kind == 4 && n.stats[12]
                                == (int)GameState.bytes[66])
                            {
                                if (GameState.timer == -1)
                                    GameState.timer = 30;

                                GameState.vars[6] = n.stats[22];
                                GameState.vars[30] = GameState.bytes[
                                    150 + n.stats[12] * 19];

                                int nameOfs;

                                if ((nameOfs = GameState.faces[
                                    n.stats[12] * 201]) < 0)
                                    nameOfs += 256;

                                GameState.names[0]
                                    = GameState.readText(
                                        GameState.nameText,
                                        nameOfs);
                            }
                        }
                    }
                }

                // Help-text mode -3 forces vars[7] to 0. Every other mode takes p3, which is -1
                // when reached through 104 or 105.
                if (p1 != -3)
                    GameState.vars[7] = p3;
                else
                    GameState.vars[7] = 0;

                // Screen 1 opens whether or not any text was found.
                GameScreens.setScreenState(1);
                break;
            }

        // ==============================================================
        // If hasStatChanges() reports 1, set statusMode = 1, reset the
        // clock time and open screen 9.
        // ==============================================================
        case 134:
            {
                int changed = 0;

                // Only a return value of exactly 1 opens screen 9; 192 uses the same check before
                // it syncs the stat values.
                if ((changed = GameScreens.hasStatChanges())
                    == 1)
                {
                    GameState.statusMode = 1;
                    GameState.clockFlag = true;
                    GameState.clockTime = 0;
                    GameScreens.setScreenState(9);
                }

                break;
            }

        // ==============================================================
        // Modify bytes[p2] by p3.
        //   p1: 0 = add, 1 = subtract, 2 = multiply, 3 = divide.
        //   p2 == 9999: the byte at 150 + partyIds[2] * 19, kept in
        //   [-100, 100].
        //   p2 in 34..45: kept in [0, 100], flagsBits marks overflow.
        // ==============================================================
        case 135:
            {
                // 9999 targets the first byte of the 19-byte block for partyIds[2], e.g.
                // partyIds[2] = 1 gives bytes[169]. Adding and subtracting keep the result within
                // [-100, 100].
                if (p2 == 9999)
                {
                    int pp = 150 + GameState.partyIds[2]
                        * 19;
                    int gh = 0;

                    switch (p1)
                    {
                    case 0:
                        // The sum is computed in int before anything is stored. Example: 90 + 20 =
                        // 110 is stored as 100, and -95 + (-10) = -105 is stored as -100.
                        if ((gh = GameState.bytes[pp] + p3) > 100)
                        {
                            GameState.bytes[pp] = 100;
                            break;
                        }

                        if (gh < -100)
                        {
                            GameState.bytes[pp] = -100;
                            break;
                        }

                        GameState.bytes[pp]
                            += p3;
                        break;

                    case 1:
                        if ((gh = GameState.bytes[pp] - p3) < -100)
                        {
                            GameState.bytes[pp] = -100;
                            break;
                        }

                        if (gh > 100)
                        {
                            GameState.bytes[pp] = 100;
                            break;
                        }

                        GameState.bytes[pp]
                            -= p3;
                        break;

                    case 2:
                        // Multiplying checks only the upper bound, e.g. 30 * 4 = 120 is stored as
                        // 100.
                        if ((gh = GameState.bytes[pp] * p3) > 100)
                        {
                            GameState.bytes[pp] = 100;
                            break;
                        }

                        GameState.bytes[pp]
                            *= p3;
                        break;

                    case 3:
                        GameState.bytes[pp]
                            /= p3;
                        break;

                    }
                }
                else if (p2 >= 34 && p2 <= 45)
                {
                    // For bytes 34 to 45, going out of range is first marked with 101 or -1 and
                    // then clamped after the switch. That records the direction in flagsBits[p2 -
                    // 34], whose index runs from 0 to 11.
                    int gh = 0;

                    switch (p1)
                    {
                    case 0:
                        if ((gh = GameState.bytes[p2] + p3) > 100)
                        {
                            // 101 lies outside the legal range, so the check after the switch
                            // turns it into 100 and sets flag 1.
                            GameState.bytes[p2] = 101;
                            break;
                        }

                        GameState.bytes[p2]
                            += p3;
                        break;

                    case 1:
                        if ((gh = GameState.bytes[p2] - p3) < 0)
                        {
                            GameState.bytes[p2] = -1;
                            break;
                        }

                        GameState.bytes[p2]
                            -= p3;
                        break;

                    case 2:
                        if ((gh = GameState.bytes[p2] * p3) > 100)
                        {
                            GameState.bytes[p2] = 101;
                            break;
                        }

                        GameState.bytes[p2]
                            *= p3;
                        break;

                    case 3:
                        GameState.bytes[p2]
                            /= p3;
                        break;

                    }

                    // Flag 1 means the value hit the top and flag 2 the bottom. Example: bytes[40]
                    // = 95 plus 10 becomes 100 with flagsBits[6] = 1, and 3 minus 5 becomes 0 with
                    // flagsBits[6] = 2. Apart from the zero-add case below, a value that stays in
                    // range leaves its flag as it was.
                    if (GameState.bytes[p2] > 100)
                    {
                        GameState.bytes[p2] = 100;
                        GameState.flagsBits[p2 - 34]
                            = 1;
                    }

                    if (GameState.bytes[p2] < 0)
                    {
                        GameState.bytes[p2] = 0;
                        GameState.flagsBits[p2 - 34]
                            = 2;
                    }

                    // Adding 0 also records flag 2, even though the value does not move.
                    if (p1 == 0 && p3 == 0)
                        GameState.flagsBits[p2 - 34] = 2;
                }
                else
                {
                    // Any other index changes with no bounds, and the compound operators narrow
                    // back to a signed byte, e.g. 120 + 10 stores -126. A p1 outside 0-3 changes
                    // nothing.
                    switch (p1)
                    {
                    case 0:
                        GameState.bytes[p2]
                            += p3;
                        break;

                    case 1:
                        GameState.bytes[p2]
                            -= p3;
                        break;

                    case 2:
                        GameState.bytes[p2]
                            *= p3;
                        break;

                    case 3:
                        GameState.bytes[p2]
                            /= p3;
                        break;

                    }
                }

                break;
            }

        // ==============================================================
        // Set dialogFlag and open screen 1, then continue as 138.
        // ==============================================================
        case 207:
            // 207 opens screen 1 and then runs on into 138's code, so it also applies the p1 >= 1
            // step.
            GameState.dialogFlag = 1;
            GameScreens.setScreenState(1);
            // falls through

        // ==============================================================
        // For p1 >= 1: vars[50] = 50 and bytes[109] = p1 - 1.
        // ==============================================================
        case 138:
            // A p1 of 0 or below changes nothing; p1 = 3 stores 2 in bytes[109]. 214 follows the
            // same pattern with 20 and bytes[110].
            if (p1 >= 1)
            {
                GameState.vars[50] = 50;
                GameState.bytes[109] = (byte)(p1 - 1);
            }

            break;

        // ==============================================================
        // Set entity p1's direction = p2 and speed = p3, then move.
        // ==============================================================
        case 139:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    // Speed is set before the move, so moveBy uses the new p3. 224 sets the same
                    // two fields without moving.
                    n.speed = p3;
                    n.direction = p2;
                    n.moveBy(0 + n.speed);
                }

                break;
            }

        // ==============================================================
        // Set entity p1's state = p2 if its stats[14] equals p1.
        // ==============================================================
        case 140:
            {
                Actor n = GameState.getActor(p1);
                // The state changes only when the actor's stats[14] holds the same number as p1.
                if (n != null && n.stats[14] == p1)
                    n.state = p2;

                break;
            }

        // ==============================================================
        // Set the camera position; in state 2 also the camera target
        // (entity p1), with the position centred on the view.
        // ==============================================================
        case 142:
            // Outside vars[0] = 2, the raw p2 and p3 are kept and the camera target is left as it
            // was.
            GameState.cameraX = p2;
            GameState.cameraY = p3;

            if (GameState.vars[0] == 2)
            {
                // Subtraction binds tighter than the shift, so the value is (p2 - viewWidth / 2)
                // << 4. Example: p2 = 20 with viewWidth = 10 gives 15 << 4 = 240.
                GameState.cameraTarget = GameState.actors[GameState.actorIndex(p1)];
                GameState.cameraX = GameState.cameraX - GameState.viewWidth / 2 << 4;
                GameState.cameraY = GameState.cameraY - GameState.viewHeight / 2 << 4;
            }

            break;

        // ==============================================================
        // No-op.
        // ==============================================================
        case 143:
            break;

        // ==============================================================
        // Store p1 and p2 as signed 16-bit values in vars[33] and vars[34].
        // ==============================================================
        case 144:
            // Values above 32768 are read as negative 16-bit numbers, e.g. 65535 becomes -1 and
            // 40000 becomes -25536. 32768 itself stays positive.
            if (p1 > 32768)
                p1 -= 65536;

            if (p2 > 32768)
                p2 -= 65536;

            GameState.vars[33] = p1;
            GameState.vars[34] = p2;
            break;

        // ==============================================================
        // Set entity p1's stats[18] = p2, stats[19] = p3.
        // ==============================================================
        case 145:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    // 146 adds these offsets to the position it targets.
                    n.stats[18] = p2;
                    n.stats[19] = p3;
                }

                break;
            }

        // ==============================================================
        // Send entity p1 towards entity p2 (8888 = player), offset by
        // its stats[18]/stats[19]; stats[15] becomes 3.
        // ==============================================================
        case 146:
            {
                Actor n = GameState.getActor(p1);

                // 8888 is swapped for the player's id before the target actor is looked up, so
                // playerActor must then be set.
                if (p2 == 8888)
                    p2 = Actor.playerActor.id;

                if (n != null)
                {
                    // A new two-int target is built from the target actor's current x and y plus
                    // this actor's stats[18] and stats[19] offsets. Example: a target at (160, 96)
                    // with offsets (16, 0) gives (176, 96). The previous stats[15] is kept in
                    // stats[16] before it becomes 3; 166 does the same with 6.
                    n.target = new int[2];
                    n.target[0] = GameState.actors[GameState.actorIndex(p2)].x
                        + n.stats[18];
                    n.target[1] = GameState.actors[GameState.actorIndex(p2)].y
                        + n.stats[19];
                    n.stats[16] = n.stats[15];
                    n.stats[15] = 3;
                }

                break;
            }

        // ==============================================================
        // Pass p1 to GameScreens.prepareScreen and refresh.
        // ==============================================================
        case 218:
            // After the refresh, control runs on into case 147, whose break ends the opcode.
            GameScreens.prepareScreen(p1);
            GameScreens.refresh();
            // falls through

        // ==============================================================
        // No-op.
        // ==============================================================
        case 147:
            break;

        // ==============================================================
        // Set scriptFlag to p1 != 0.
        // ==============================================================
        case 150:
            // Any non-zero p1, negatives included, sets the flag.
            if (p1 == 0)
                GameState.scriptFlag = false;
            else
                GameState.scriptFlag = true;
            break;

        // ==============================================================
        // Set entity p1's anchor to (p2, p3).
        // ==============================================================
        case 151:
            // The anchor is written straight into the actor slot that actorIndex resolves for p1.
            GameState.actors[GameState.actorIndex(p1)].anchorX = p2;
            GameState.actors[GameState.actorIndex(p1)].anchorY = p3;
            break;

        // ==============================================================
        // Add p1 to GameState.gold, clamped to [0, 999999].
        // ==============================================================
        case 152:
            // The sum is applied first and clamped after it. Example: 999,990 + 20 gives 999,999,
            // and 100 - 250 gives 0. vars[44] and goldChanged are set even when clamping left the
            // value the same. 200 awards gold through this opcode.
            if ((GameState.gold += p1) < 0)
                GameState.gold = 0;
            else if (GameState.gold > 999999)
                GameState.gold = 999999;

            GameState.vars[44] = 12;
            GameState.goldChanged = true;
            break;

        // ==============================================================
        // Keep saveA in savedA, clear bytes[1900] and switch to scene 98
        // with mode 8.
        // ==============================================================
        case 153:
            // bytes[1900] is set to -1 here, where 130 stores saveA. waiting is cleared after
            // setScene returns.
            GameState.savedA = GameState.saveA;
            GameState.bytes[1900] = -1;
            setScene(98, 8);
            GameState.waiting = false;
            break;

        // ==============================================================
        // Focus entity p1 (-1 = partyIds[1]) and open screen 5.
        // ==============================================================
        case 154:
            {
                // partyIds[1] is used when p1 is -1. The actor is resolved through getActor,
                // indexOfActor and the actors array. focusId and focusActor are both set, so 108,
                // 155 and 182 see the same actor.
                int leader = GameState.partyIds[1];

                if (p1 != -1)
                {
                    Actor n = GameState.actors[GameState.indexOfActor(
                        GameState.getActor(p1))];
                    Actor.focusId = n.id;
                    Actor.focusActor = n;
                }
                else
                {
                    Actor n = GameState.actors[GameState.indexOfActor(
                        GameState.getActor(leader))];
                    Actor.focusId = n.id;
                    Actor.focusActor = n;
                }

                // waiting and lockedA, which 100 and 114 may have set, are both cleared after
                // screen 5 opens.
                GameScreens.setScreenState(5);
                GameState.waiting = false;
                GameState.lockedA = false;
                break;
            }

        // ==============================================================
        // Store the event values p1-p3 and the focused actor's stats[12].
        // ==============================================================
        case 155:
            GameState.eventType = p1;
            GameState.eventTarget = p2;
            GameState.eventValue = p3;

            // focusKind changes only when a focus actor and the actor array both exist; otherwise
            // it keeps its old value.
            if (Actor.focusActor != null && GameState.actors != null)
            {
                Actor n = GameState.actors[GameState.indexOfActor(Actor.focusActor)];
                GameState.focusKind = n.stats[12];
            }

            break;

        // ==============================================================
        // Clear the event values.
        // ==============================================================
        case 156:
            // Putting -1 in all three values undoes what 155 stored.
            GameState.eventType = -1;
            GameState.eventTarget = -1;
            GameState.eventValue = -1;
            break;

        // ==============================================================
        // Set bit p2 (1-8) in bytes[p1].
        // ==============================================================
        case 157:
            {
                int mask;

                // Bits are numbered from 1, so p2 = 3 gives the mask 1 << 2 = 4. -1 marks an
                // out-of-range p2, and p2 outside 1-8 changes nothing.
                if (p2 <= 8 && p2 >= 1)
                    mask = 1 << p2 - 1;
                else
                    mask = -1;

                if (mask != -1)
                    GameState.bytes[p1] |= mask;

                break;
            }

        // ==============================================================
        // Clear bit p2 (1-8) in bytes[p1].
        // ==============================================================
        case 158:
            {
                int mask;

                if (p2 <= 8 && p2 >= 1)
                    mask = 1 << p2 - 1;
                else
                    mask = -1;

                // ~mask keeps every bit except the chosen one, e.g. p2 = 3 clears the bit of value
                // 4.
                if (mask != -1)
                    GameState.bytes[p1] &= ~mask;

                break;
            }

        // ==============================================================
        // Test if bit p2 (1-8) is set in bytes[p1].
        //   If set: conditions[0] = conditions[1] || conditions[0].
        //   Otherwise: conditions[0] = false.
        // ==============================================================
        case 159:
            {
                int set = 0;
                int mask;

                if (p2 <= 8 && p2 >= 1)
                    mask = 1 << p2 - 1;
                else
                    mask = -1;

                // set becomes 1 only when the bit is set; an out-of-range p2 always counts as not
                // set.
                if (mask != -1 && (GameState.bytes[p1] & mask) == mask)
                    set = 1;

                if (set == 1)
                {
                    // When the bit is set, the result becomes conditions[1] || conditions[0]: OR
                    // mode always gives true and AND mode keeps the earlier result. A clear bit
                    // forces false in either mode, unlike 113, which leaves an OR result untouched
                    // on a failed test.
                    if (!GameState.conditions[1] && !GameState.conditions[0])
                        GameState.conditions[0] = false;
                    else
                        GameState.conditions[0] = true;
                }
                else
                {
                    GameState.conditions[0] = false;
                }

                break;
            }

        // ==============================================================
        // Dispatch the records whose two 16-bit values are read from
        // keyTable at p1 * 6.
        // ==============================================================
        case 160:
            // Each 6-byte key row holds two big-endian unsigned 16-bit values, at offsets 0-1 and
            // 2-3. The & 255 strips the sign before the shift, e.g. bytes 0x01 and 0x2C give 300.
            GameScreens.dispatchRecords(
                (GameState.keyTable[p1 * 6] & 255)
                    << 8
                    | GameState.keyTable[p1 * 6
                        + 1] & 255,
                (GameState.keyTable[p1 * 6 + 2]
                    & 255) << 8
                    | GameState.keyTable[p1 * 6
                        + 2 + 1] & 255,
                GameState.keyTable, GameState.pathAOffset);
            break;

        // ==============================================================
        // Same as 160, reading from pathsB with pathBOffset.
        // ==============================================================
        case 161:
            // Same decoding as 160, applied to the pathsB rows and passed with pathBOffset.
            GameScreens.dispatchRecords(
                (GameState.pathsB[p1 * 6] & 255)
                << 8
                | GameState.pathsB[p1 * 6
                    + 1] & 255,
                (GameState.pathsB[p1 * 6 + 2]
                & 255) << 8
                | GameState.pathsB[p1 * 6
                    + 2 + 1] & 255,
                GameState.pathsB, GameState.pathBOffset);
            break;

        // ==============================================================
        // Arithmetic on a queue slot, truncated to a byte.
        //   p1 = 0: queue[p2] + p3
        //   p1 = 1: queue[p2] - p3
        //   p1 = 2: queue[p2] * p3
        //   p1 = 3: queue[p2] / p3
        // ==============================================================
        case 162:
            // Results are narrowed to a signed byte before they are stored back, e.g. 120 + 10
            // stores -126. A p1 outside 0-3 leaves the slot unchanged.
            switch (p1)
            {
            case 0:
                GameState.queue[p2]
                    = (byte)(GameState.queue[p2] + p3);
                break;

            case 1:
                GameState.queue[p2]
                    = (byte)(GameState.queue[p2] - p3);
                break;

            case 2:
                GameState.queue[p2]
                    = (byte)(GameState.queue[p2] * p3);
                break;

            case 3:
                GameState.queue[p2]
                    = (byte)(GameState.queue[p2] / p3);
                break;

            }

            break;

        // ==============================================================
        // Find the queue slot with the highest value
        // and store its index in GameState.vars[35]. Linear search with
        // first-match tiebreak on strictly-greater comparison.
        // ==============================================================
        case 163:
            {
                int bestIndex = -1;
                int newSel = -1;

                // The first slot is always taken, because bestIndex starts at -1. After that only
                // a strictly larger value moves the choice, e.g. {3, 7, 7} gives index 1. An empty
                // queue leaves vars[35] at -1. With p1 = 6, opcodes 110, 111, 117 and 125 read
                // this index back.
                for (int i = 0; i < GameState.queue.length; i++)
                {
                    if (bestIndex == -1 || newSel < GameState.queue[i])
                    {
                        newSel = GameState.queue[i];
                        bestIndex = i;
                    }
                }

                GameState.vars[35] = bestIndex;
                break;
            }

        // ==============================================================
        // Set entity p1's stats[20] = p2, stats[21] = p3.
        // ==============================================================
        case 164:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    n.stats[20] = p2;
                    n.stats[21] = p3;
                }

                break;
            }

        // ==============================================================
        // For p1 == 0: copy bytes[86] into slots[p2] when it is valid,
        // otherwise reset bytes[86] to 127.
        // ==============================================================
        case 165:
            {
                if (p1 == 0)
                {
                    // p1 = 0 makes the index 86. bytes[86] is copied only when it is non-negative
                    // and not 127. Example: -3 is replaced by 127 and slots[p2] is left alone.
                    if (GameState.bytes[p1 + 86] != 127
                        && GameState.bytes[p1 + 86] >= 0)
                    {
                        GameState.slots[p2]
                            = GameState.bytes[p1 + 86];
                    }
                    else
                    {
                        GameState.bytes[p1 + 86] = 127;
                    }
                }

                break;
            }

        // ==============================================================
        // Move entity p1 via moveBy(p2).
        //   p3 = 1: set stats[16] = stats[15], stats[15] = 6.
        // ==============================================================
        case 166:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    // The move happens before the state change, so moveBy still sees the old
                    // stats[15]. With p3 = 1, the old state is kept in stats[16] and dirty is
                    // cleared.
                    n.moveBy(p2);

                    if (p3 == 1)
                    {
                        n.stats[16] = n.stats[15];
                        n.stats[15] = 6;
                        n.dirty = false;
                    }
                }

                break;
            }

        // ==============================================================
        // Move playerActor via moveBy(p1).
        // ==============================================================
        case 167:
            Actor.playerActor.moveBy(p1);
            break;

        // ==============================================================
        // Set entity p1's stats[26] = p2, stats[27] = 0.
        // ==============================================================
        case 168:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    // stats[27] restarts at 0 whenever stats[26] is set; 226 does the same with a
                    // random stats[26].
                    n.stats[26] = p2;
                    n.stats[27] = 0;
                }

                break;
            }

        // ==============================================================
        // Set entity p1's stats[24] = p2, stats[25] = 0.
        // ==============================================================
        case 169:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    // Likewise, stats[25] restarts at 0 with each new stats[24].
                    n.stats[24] = p2;
                    n.stats[25] = 0;
                }

                break;
            }

        // ==============================================================
        // Set entity p1's stats[23] = p2.
        // ==============================================================
        case 170:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                    n.stats[23] = p2;

                break;
            }

        // ==============================================================
        // If p1 = 1, set cursorMode = p2.
        // Otherwise set cursorX = p2, cursorY = p3.
        // ==============================================================
        case 171:
            // 182 writes these same cursor fields from a rewards row.
            if (p1 == 1)
                Actor.cursorMode = p2;
            else
            {
                Actor.cursorX = p2;
                Actor.cursorY = p3;
            }
            break;

        // ==============================================================
        // Set a slider value:
        //   p1 = 1: sliderA.setValue(p2)
        //   otherwise: sliderB.setValue(p2)
        // ==============================================================
        case 172:
            // Any p1 other than 1 selects sliderB.
            if (p1 == 1)
                GameState.sliderA.setValue(p2);
            else
                GameState.sliderB.setValue(p2);
            break;

        // ==============================================================
        // If p1 = 1, set cursorFlag = p2.
        // Otherwise set scrollX = p2, scrollY = p3.
        // ==============================================================
        case 173:
            if (p1 == 1)
                Actor.cursorFlag = p2;
            else
            {
                Actor.scrollX = p2;
                Actor.scrollY = p3;
            }
            break;

        // ==============================================================
        // Set entity p1's animation frame = p2.
        // ==============================================================
        case 175:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                    n.animFrame = p2;

                break;
            }

        // ==============================================================
        // Move entity p1 to playerActor's current position.
        // ==============================================================
        case 176:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    // Goes through setX and setY, whereas 201 and 209 assign x and y directly.
                    n.setX(Actor.playerActor.x);
                    n.setY(Actor.playerActor.y);
                }

                break;
            }

        // ==============================================================
        // Set the value of entity p1's inventory to p2.
        // ==============================================================
        case 177:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    n.inventory.setValue(p2);
                }

                break;
            }

        // ==============================================================
        // No-op.
        // ==============================================================
        case 178:
            break;

        // ==============================================================
        // Reset global rate/offset values to default (1,1,1)/(0,0).
        //   rateA = rateB = rateC = 1; offsetA = offsetB = 0.
        // ==============================================================
        case 179:
            // All five values are reset before updateCamera runs, so the camera is recomputed from
            // the defaults.
            GameState.rateA = 1;
            GameState.rateB = 1;
            GameState.rateC = 1;
            GameState.offsetA = 0;
            GameState.offsetB = 0;
            updateCamera();
            break;

        // ==============================================================
        // Set the global timer to p1.
        // ==============================================================
        case 180:
            // 133 restarts the timer at 30 only when it holds -1.
            GameState.timer = p1;
            break;

        // ==============================================================
        // Set movement configuration.
        //   p1 = category, p2 = 0 resets alphaMode, p3 = sub-type/value.
        // Category 2 (p1=2): sets moveMode=11 with moveSpeed=p3.
        // Categories 0-1: select the move mode by sub-type.
        // ==============================================================
        case 181:
            {
                // alphaMode is reset only when p2 is 0. This happens before, and apart from, the
                // p1 category.
                switch (p2)
                {
                case 0:
                    GameState.alphaMode = 0;
                    break;
                }

                switch (p1)
                {
                case 0:
                    // p1 = 0 and p1 = 1 mirror each other. Sub-types 0, 1, 2, 3 and 5 select modes
                    // 0/1, 3/4, 5/6, 7/8 and 12/13. Sub-type 4 turns sound on for category 0 and
                    // off for category 1. Unlisted sub-types leave moveMode unchanged.
                    switch (p3)
                    {
                    case 0:
                        GameState.moveMode = 0;
                        break;

                    case 1:
                        GameState.moveMode = 3;
                        // moveStart and moveEnd both get the same speed value: fast here, slow for
                        // sub-type 2 and normal for sub-type 5.
                        GameState.moveEnd
                            = (GameState.moveStart
                                = GameState.speedFast);
                        break;

                    case 2:
                        GameState.moveMode = 5;
                        GameState.moveEnd
                            = (GameState.moveStart
                                = GameState.speedSlow);
                        break;

                    case 3:
                        GameState.moveMode = 7;
                        break;

                    case 4:
                        GameState.soundOn = true;
                        break;

                    case 5:
                        GameState.moveMode = 12;
                        GameState.moveEnd
                            = (GameState.moveStart
                                = GameState.speedNormal);
                        break;

                    }

                    break;

                case 1:
                    switch (p3)
                    {
                    case 0:
                        GameState.moveMode = 1;
                        break;

                    case 1:
                        GameState.moveMode = 4;
                        GameState.moveEnd
                            = (GameState.moveStart
                                = GameState.speedFast);
                        break;

                    case 2:
                        GameState.moveMode = 6;
                        GameState.moveEnd
                            = (GameState.moveStart
                                = GameState.speedSlow);
                        break;

                    case 3:
                        GameState.moveMode = 8;
                        break;

                    case 4:
                        GameState.soundOn = false;
                        break;

                    case 5:
                        GameState.moveMode = 13;
                        GameState.moveEnd
                            = (GameState.moveStart
                                = GameState.speedNormal);
                        break;
                    }

                    break;

                case 2:
                    // Here p3 is taken as moveSpeed rather than as a sub-type, and moveStart and
                    // moveEnd both get speedFast.
                    GameState.moveMode = 11;
                    GameState.moveEnd = (GameState.moveStart
                        = GameState.speedFast);
                    GameState.moveSpeed = p3;
                    break;
                }

                break;
            }

        // ==============================================================
        // Load a 10-byte row from the packed rewards table.
        //   p1 = reward index.
        // The row depends on the counter of party member partyIds[1] for
        // this index; its values go to the cursor/scroll settings and
        // sliders, and its delta is applied through opcode 135.
        // ==============================================================
        case 182:
            {
                int index = p1;
                // The last byte of rewards serves two roles. It is the start of the 10-byte rows,
                // and it limits which index bytes read a gap. Each index byte gives that index's
                // first row number. maxLevel is the gap to the next index's number when index is
                // below dataStart - 1, and 1 otherwise. Example: rewards[p1] = 4 and rewards[p1 +
                // 1] = 7 allow levels 1 to 3.
                byte dataStart = GameState.rewards[
                    GameState.rewards.length - 1];
                int maxLevel = 1;

                if (index < GameState.rewards[
                    GameState.rewards.length - 1] - 1)
                {
                    maxLevel = (GameState.rewards[index + 1]
                        & 255) - (GameState.rewards[
                            index] & 255);
                }

                byte level = 1;
                // The counter of party member partyIds[1] for this index is raised and capped at
                // maxLevel, so repeated calls climb one level each, e.g. 1, 2, 3, 3 with maxLevel
                // 3. With no member, or a negative index, level stays 1.
                if (GameState.partyIds[1] > -1 && index > -1)
                {
                    GameState.counters[
                        GameState.partyIds[1]][index]++;

                    if (GameState.counters[
                        GameState.partyIds[1]][index]
                        >= maxLevel)
                    {
                        GameState.counters[
                            GameState.partyIds[1]][index]
                            = (byte)maxLevel;
                    }

                    level = GameState.counters[
                        GameState.partyIds[1]][index];
                }

                // The row starts at dataStart + (first row + level - 1) * 10. Example: dataStart
                // 50, rewards[p1] = 4 and level 2 give byte 100.
                int row = dataStart + ((GameState.rewards[p1]
                    & 255) + (level - 1)) * 10;
                Actor.cursorX = GameState.rewards[row];
                Actor.cursorY = GameState.rewards[row + 1];
                GameState.sliderA.setValue(GameState.rewards[row + 2]);
                Actor.cursorFlag = GameState.rewards[row + 3];
                GameState.sliderB.setValue(GameState.rewards[row + 4]);
                // focusActor must be set, since its stats[34] becomes 3 on every reward.
                Actor.focusActor.stats[34] = 3;
                Actor.scrollX = GameState.rewards[row + 5];
                Actor.scrollY = GameState.rewards[row + 6];
                // du is byte 7 of the row. For index 105 the check below limits it: a current
                // value of -5 with du = 8 would give 3, so du becomes 5 and the value ends at 0. A
                // positive current value is changed by du as it stands.
                int du = GameState.rewards[row + 7];
                int fu = 0;

                // Index 105 never raises a non-positive value above zero.
                if (p1 == 105
                    && (fu = GameState.bytes[150
                        + GameState.partyIds[2] * 19]
                        + du) > 0
                    && GameState.bytes[
                        150 + GameState.partyIds[2] * 19]
                        <= 0)
                    du = -GameState.bytes[150
                        + GameState.partyIds[2] * 19];

                // Applied through 135's 9999 path, an add clamped to [-100, 100]. The extra 135
                // calls that follow change bytes 42 and 43, which lie in the 34-45 range and so
                // update flagsBits.
                executeOpcode(135, 0, 9999, du, -1);

                // Indices 66 and 93 subtract 3 from bytes[43]. 106 and 52 subtract 5 from
                // bytes[43] and add 5 or 3 to bytes[42].
                if (p1 == 66 || p1 == 93)
                    executeOpcode(135, 1, 43, 3, -1);

                if (p1 == 106)
                {
                    executeOpcode(135, 1, 43, 5, -1);
                    executeOpcode(135, 0, 42, 5, -1);
                }

                if (p1 == 52)
                {
                    executeOpcode(135, 1, 43, 5, -1);
                    executeOpcode(135, 0, 42, 3, -1);
                }

                Actor.scrollMode = GameState.rewards[row + 9];

                // vars[36] is set to 35 only when it is zero or negative; a positive value is
                // kept.
                if (GameState.vars[36] <= 0)
                    GameState.vars[36] = 35;

                break;
            }

        // ==============================================================
        // Change the game state.
        // ==============================================================
        case 183:
            GameState.changeState(p1);
            break;

        // ==============================================================
        // Clear the game state.
        // ==============================================================
        case 184:
            GameState.clearState();
            break;

        // ==============================================================
        // Append a record built from table entry p2.
        //   p1 = record value (mod 1000), p2 = table entry.
        // The other values are read from packed bytes in
        // GameState.tableData at (p2 * 16 + 0..7).
        // ==============================================================
        case 186:
            // Uses the same row layout as 107, but the values come from the 16-byte tableData
            // record p2. Column 1 is the big-endian value at offsets 2-3 times 5, column 3 the
            // value at 6-7, and column 4 the value at 0-1 instead of recordTag. Example: bytes
            // 0x00 and 0x0A at offsets 2-3 store 50.
            try
            {
                GameState.records[
                    GameState.vars[8]][0]
                    = p1
                    % 1000;
                // Column 2 gets p2 + 1000, e.g. entry 7 stores 1007, whereas 107 stores its p2
                // unchanged.
                GameState.records[
                    GameState.vars[8]][2] = p2
                    + 1000;
                GameState.records[
                    GameState.vars[8]][1]
                    = ((GameState.tableData[
                        (p2 << 4) + 2]
                        & 255)
                        << 8
                        | GameState.tableData[(p2 << 4) + 2
                            + 1]
                        & 255)
                    * 5;
                GameState.records[
                    GameState.vars[8]][3]
                    = (GameState.tableData[
                        (p2 << 4) + 6]
                        & 255)
                        << 8
                        | GameState.tableData[(p2 << 4) + 6
                            + 1]
                        & 255;
                GameState.records[
                    GameState.vars[8]][4]
                    = (GameState.tableData[
                        (p2 << 4)]
                        & 255)
                        << 8
                        | GameState.tableData[(p2 << 4) + 1]
                        & 255;
                // The row count advances only after all five columns are written. A full or
                // missing table throws on the first write and adds nothing.
                GameState.vars[8]++;
            }
            catch (Exception e)
            {
                // silently ignore exceptions
            }

            break;

        // ==============================================================
        // Set entity p1's stats[31] = p2.
        // ==============================================================
        case 187:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                    n.stats[31] = p2;

                break;
            }

        // ==============================================================
        // Set the layout mode to p1.
        // ==============================================================
        case 188:
            GameState.layoutMode = p1;
            break;

        // ==============================================================
        // Apply arithmetic to bytes[150 + stats[12] * 19 + 14] of entity p1.
        //   p2 (subOp): 0 = add, 1 = subtract, 2 = multiply, 3 = divide.
        //   p3 = operand.
        // ==============================================================
        case 189:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    // Targets offset 14 of the actor's 19-byte block. The compound operators
                    // narrow back to a signed byte, e.g. 120 + 10 stores -126. Sub-ops outside 0-3
                    // change nothing.
                    switch (p2)
                    {
                    case 0:
                        GameState.bytes[150
                            + n.stats[12] * 19
                            + 14] += p3;
                        break;

                    case 1:
                        GameState.bytes[150
                            + n.stats[12] * 19
                            + 14] -= p3;
                        break;

                    case 2:
                        GameState.bytes[150
                            + n.stats[12] * 19
                            + 14] *= p3;
                        break;

                    case 3:
                        GameState.bytes[150
                            + n.stats[12] * 19
                            + 14] /= p3;
                        break;
                    }

                    break;
                }
            }
            break;

        // ==============================================================
        // Store p2 into bytes[150 + stats[12] * 19 + 14] of entity p1.
        // ==============================================================
        case 190:
            {
                // Writes the same byte as 189, narrowed to a signed byte, e.g. p2 = 200 stores
                // -56.
                Actor n = GameState.getActor(p1);
                if (n != null)
                    GameState.bytes[150 + n.stats[12]
                        * 19 + 14] = (byte)p2;
                break;
            }

        // ==============================================================
        // Set entity p1's stats[11] = stats[13] = -1.
        // ==============================================================
        case 191:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    // Undoes the stats[11] and stats[13] values set by 132.
                    n.stats[11] = -1;
                    n.stats[13] = -1;
                }

                break;
            }

        // ==============================================================
        // If stats changed, clamp bytes[34..45] to [0, 100] and copy them
        // into vars[18..29].
        // ==============================================================
        case 192:
            {
                // The change check runs first. flagsChanged[0..3] are cleared both before and
                // after the sync, so this opcode always leaves all four at 0.
                int r = GameScreens.hasStatChanges();
                GameState.flagsChanged[0] = 0;
                GameState.flagsChanged[1] = 0;
                GameState.flagsChanged[2] = 0;
                GameState.flagsChanged[3] = 0;

                if (r == 1)
                {
                    // The twelve bytes 34-45 are clamped into [0, 100] and mirrored into
                    // vars[18..29], and only changes among the first four are flagged. Example:
                    // bytes[36] = 105 becomes 100, and if vars[20] held 90 it becomes 100 with
                    // flagsChanged[2] = 1.
                    for (int i = 0; i < 12; i++)
                    {
                        if (GameState.bytes[i + 34] > 100)
                            GameState.bytes[i + 34] = 100;
                        else if (GameState.bytes[i + 34] < 0)
                            GameState.bytes[i + 34] = 0;

                        if (GameState.vars[i + 18]
                            != GameState.bytes[i + 34])
                        {
                            if (i < 4)
                                GameState.flagsChanged[i] = 1;

                            GameState.vars[i + 18]
                                = GameState.bytes[i + 34];
                        }
                    }

                    String recov = "";
                    GameState.pendingText = recov;

                    if (recov != "")
                        GameScreens.showPendingMessage();

                    GameState.flagsChanged[0] = 0;
                    GameState.flagsChanged[1] = 0;
                    GameState.flagsChanged[2] = 0;
                    GameState.flagsChanged[3] = 0;
                    break;
                }

                break;
            }

        // ==============================================================
        // Set screen state 11.
        // ==============================================================
        case 193:
            GameScreens.setScreenState(11);
            break;

        // ==============================================================
        // No-op.
        // ==============================================================
        case 194:
            break;

        // ==============================================================
        // Allocate the random pool with p1 slots.
        // ==============================================================
        case 195:
            GameState.randomPool = null;
            System.gc();
            // poolCount is reset along with the allocation, so 196 starts filling from slot 0.
            GameState.randomPool = new int[p1];
            GameState.poolCount = 0;
            break;

        // ==============================================================
        // Append p1 to the random pool if not full.
        // ==============================================================
        case 196:
            // Values beyond the pool's capacity are dropped without notice.
            if (GameState.poolCount < GameState.randomPool.length)
            {
                GameState.randomPool[GameState.poolCount] = p1;
                GameState.poolCount++;
            }

            break;

        // ==============================================================
        // Select a random item from the random pool and
        // dispatch opcode 100 with it.
        // ==============================================================
        case 197:
            {
                // The mask clears the sign bit, so the remainder lies in 0 to poolCount - 1. At
                // least one value must have been appended since 195, because a zero poolCount
                // makes the remainder throw ArithmeticException. The chosen value passes through
                // 100 with p1 = 0, which ends the current dialog and continues with it.
                int xyz = ((GameState.random.nextInt()
                    & 2147483647) % GameState.poolCount);
                executeOpcode(100, 0,
                    GameState.randomPool[xyz], -1, -1);
                break;
            }

        // ==============================================================
        // Set byte[97] = p1 and choose moveTemp[1..2] for it, update the
        // player's appearance bytes, reload its sprites and redraw the
        // four frames of the player sprite.
        // ==============================================================
        case 198:
            {
                int cx = p1;

                // p1 = 0 takes moveTemp[1..2] from bytes[1505] and bytes[1507]. p1 = 1-4 takes
                // them from columns 1 and 3 of dirTable row p1. Any other p1 takes savedRegs[1]
                // and savedRegs[2] as stored by 223.
                switch (p1)
                {
                case 0:
                    GameState.moveTemp[1]
                        = GameState.bytes[
                            1505];
                    GameState.moveTemp[2]
                        = GameState.bytes[1507];
                    break;

                case 4:
                case 1:
                case 2:
                case 3:
                    GameState.moveTemp[1]
                        = GameState.dirTable[cx][1];
                    GameState.moveTemp[2]
                        = GameState.dirTable[cx][3];
                    break;

                default:
                    GameState.moveTemp[1] = GameState.savedRegs[1];
                    GameState.moveTemp[2] = GameState.savedRegs[2];
                    break;
                }

                // bytes[97] keeps the selection, and 223 saves it in savedLook.
                GameState.bytes[97] = (byte)p1;

                // p1 = 0 restores bytes[4..7] from the copies in bytes[92..95]. Any other p1 first
                // backs bytes[4..7] up into bytes[92..95], then replaces bytes[5] and bytes[7]
                // with moveTemp[1] and moveTemp[2], narrowed to bytes.
                if (p1 == 0)
                {
                    Actor.playerActor.stats[4]
                        = (GameState.bytes[4]
                        = GameState.bytes[92]);
                    Actor.playerActor.stats[6]
                        = (GameState.bytes[6]
                        = GameState.bytes[94]);
                    Actor.playerActor.stats[5]
                        = (GameState.bytes[5]
                        = GameState.bytes[93]);
                    Actor.playerActor.stats[7]
                        = (GameState.bytes[7]
                        = GameState.bytes[95]);
                }
                else
                {
                    GameState.bytes[92]
                        = GameState.bytes[4];
                    GameState.bytes[93]
                        = GameState.bytes[5];
                    GameState.bytes[94]
                        = GameState.bytes[6];
                    GameState.bytes[95]
                        = GameState.bytes[7];

                    Actor.playerActor.stats[5]
                        = (GameState.bytes[5]
                        = (byte)GameState.moveTemp[1]);
                    Actor.playerActor.stats[7]
                        = (GameState.bytes[7]
                        = (byte)GameState.moveTemp[2]);
                }

                // Whichever branch ran, bytes 2-7 and 9 are copied into the matching player stats,
                // so the actor and the byte store agree.
                Actor.playerActor.stats[2]
                    = GameState.bytes[2];
                Actor.playerActor.stats[3]
                    = GameState.bytes[3];
                Actor.playerActor.stats[4]
                    = GameState.bytes[4];
                Actor.playerActor.stats[5]
                    = GameState.bytes[5];
                Actor.playerActor.stats[6]
                    = GameState.bytes[6];
                Actor.playerActor.stats[7]
                    = GameState.bytes[7];
                Actor.playerActor.stats[9]
                    = GameState.bytes[9];

                // Sprite slots 36 to 109 are reset before the four placeEntity calls below.
                for (int i = 36; i < 110; i++)
                {
                    if (Actor.sprites[i] != null)
                        Actor.sprites[i].reset();
                }

                System.gc();

                int x = 0;
                int y = 0;

                // The four placements share the y offset bytes[1] << 4. Their x bases depend on
                // bytes[0]: 36, 42, 48 and 54 when it is 0, otherwise 60, 65, 70 and 75. Example:
                // bytes[0] = 0, bytes[2] = 10, bytes[3] = 4 and bytes[1] = 2 place at (46, 36).
                // The middle two read a pair of face-table entries, at bytes[4] << 1 and the index
                // after it.
                x = GameState.bytes[2]
                    + (GameState.bytes[0] == 0
                    ? 36 : 60);
                y = GameState.bytes[3];
                GameState.placeEntity(x, y
                    + (GameState.bytes[1] << 4));

                x = (GameState.bytes[0] == 0
                    ? GameState.faceTableA[
                    GameState.bytes[4] << 1]
                    : GameState.faceTableB[
                        GameState.bytes[4] << 1])
                    + (GameState.bytes[0] == 0
                    ? 42 : 65);
                y = GameState.bytes[5];
                GameState.placeEntity(x, y
                    + (GameState.bytes[1] << 4));

                x = (GameState.bytes[0] == 0
                    ? GameState.faceTableA[
                    (GameState.bytes[4] << 1) + 1]
                    : GameState.faceTableB[
                        (GameState.bytes[4] << 1) + 1])
                    + (GameState.bytes[0] == 0
                    ? 48 : 70);
                y = GameState.bytes[5];
                GameState.placeEntity(x, y
                    + (GameState.bytes[1] << 4));

                x = GameState.bytes[6]
                    + (GameState.bytes[0] == 0
                    ? 54 : 75);
                y = GameState.bytes[7];
                GameState.placeEntity(x, y
                    + (GameState.bytes[1] << 4));

                GameState.updateView();

                Sprite sprite = Actor.sprites[
                    Actor.playerActor.spriteIndex];
                // partyStats refers to the player's own stats array, not a copy, because Java
                // assigns array references.
                GameState.partyStats
                    = Actor.playerActor.stats;
                // rendering is true only while frames 0-3 of the player's sprite are drawn into
                // GameState.frames, and it is cleared afterwards.
                GameState.rendering = true;

                sprite.drawFrame(GameState.frames, 0,
                    720, 0);
                sprite.drawFrame(GameState.frames, 1,
                    720, 0);
                sprite.drawFrame(GameState.frames, 2,
                    720, 0);
                sprite.drawFrame(GameState.frames, 3,
                    720, 0);

                GameState.rendering = false;
                break;
            }

        // ==============================================================
        // p1 >= 0: search tableValues[] for p1.
        //   If found, pass tableKeys/tableOffsets of that entry to
        //   setViewOffset.
        // ==============================================================
        case 199:
            {
                if (p1 >= 0)
                {
                    int found = -1;

                    // Every slot is checked and a later match overwrites an earlier one, so the
                    // last matching index wins. A p1 below 0, or no match, changes nothing.
                    for (int i = 0; i < Actor.tableKeys.length;
                        i++)
                    {
                        if (Actor.tableValues[i]
                            == p1)
                            found = i;
                    }

                    if (found != -1)
                    {
                        GameState.selectedIndex = found;
                        // Both values are negated and 416 is added to the second, e.g. key 100 and
                        // offset 50 pass (-100, 366).
                        setViewOffset(
                            -1 * Actor.tableKeys[found],
                            -1 * Actor.tableOffsets[found]
                            + 416);
                    }
                }

                break;
            }

        // ==============================================================
        // Award gold through opcode 152.
        //   p1 = 0: 300 + bytes[44]*3 + bytes[40]*3
        //   p1 = 1: 500 + 5*bytes[39] + 2*bytes[38]
        // ==============================================================
        case 200:
            {
                int n = 0;

                if (p1 == 0)
                {
                    // Example: bytes[44] = 10 and bytes[40] = 20 give 300 + 30 + 60 = 390. The sum
                    // is added through 152, so the gold cap and change flag apply.
                    n = 300
                        + GameState.bytes[44]
                        * 3
                        + GameState.bytes[40]
                        * 3;
                    executeOpcode(152, n, -1, -1, -1);
                    break;
                }

                if (p1 == 1)
                {
                    // Example: bytes[39] = 4 and bytes[38] = 10 give 500 + 20 + 20 = 540. Negative
                    // bytes lower the amount below the base.
                    n = 500
                        + 5 * GameState.bytes[39]
                        + 2 * GameState.bytes[38];
                    executeOpcode(152, n, -1, -1, -1);
                    break;
                }

                break;
            }

        // ==============================================================
        // Set entity p1's X = p2 << 4, Y = p3 << 4.
        // ==============================================================
        case 201:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    // Shifting by 4 multiplies by 16, e.g. p2 = 3 stores 48. The fields are
                    // assigned directly rather than through setX and setY as in 176.
                    n.x = p2 << 4;
                    n.y = p3 << 4;
                }

                break;
            }

        // ==============================================================
        // Set screen state to 20.
        // ==============================================================
        case 202:
            GameScreens.setScreenState(20);
            break;

        // ==============================================================
        // Store bytes[87] into slots[p1] unless it is 127, 0, 5 or 6;
        // otherwise store bytes[88] unless it is 127 or 0.
        // ==============================================================
        case 203:
            {
                // bytes[87] is preferred. When it holds one of the four excluded values, bytes[88]
                // is used unless it is 127 or 0; otherwise slots[p1] stays unchanged. Example:
                // bytes[87] = 5 and bytes[88] = 3 store 3.
                if (GameState.bytes[87] != 127
                    && GameState.bytes[87] != 0
                    && GameState.bytes[87] != 5
                    && GameState.bytes[87] != 6)
                {
                    GameState.slots[p1]
                        = (int)GameState.bytes[87];
                }
                else if (GameState.bytes[88] != 127
                    && GameState.bytes[88] != 0)
                    {
                        GameState.slots[p1]
                            = (int)GameState.bytes[88];
                }
                else
                {
                    break;
                }

                break;
            }

        // ==============================================================
        // Test that bit p2 (1-8) is not set in bytes[p1].
        //   If not set: conditions[0] = conditions[1] || conditions[0].
        //   If set: conditions[0] = false.
        // ==============================================================
        case 204:
            {
                int m;
                int l = 0;

                if (p2 <= 8 && p2 >= 1)
                {
                    m = 1 << p2 - 1;
                }
                else
                {
                    m = -1;
                }

                // An out-of-range p2 counts as not set, so the test then behaves as for a clear
                // bit.
                if (m != -1 && (GameState.bytes[p1]
                    & m) == m)
                {
                    l = 1;
                }

                if (l == 0)
                {
                    // This is the inverse of 159: a clear bit gives conditions[1] ||
                    // conditions[0], and a set bit forces false.
                    if (GameState.conditions[1]
                        || GameState.conditions[0])
                    {
                        GameState.conditions[0] = true;
                    }
                    else
                    {
                        GameState.conditions[0] = false;
                    }
                }
                else
                {
                    GameState.conditions[0] = false;
                }

                break;
            }

        // ==============================================================
        // Set the record tag to p1.
        // ==============================================================
        case 205:
            // 107 reads this into column 4 of each later record.
            GameState.recordTag = p1;
            break;

        // ==============================================================
        // Add p1 to GameState.coins, clamped to [0, 9999].
        // ==============================================================
        case 206:
            // Clamps like 152 but sets neither vars[44] nor a change flag. Example: 9,990 + 50
            // stores 9,999.
            if ((GameState.coins += p1) < 0)
                GameState.coins = 0;
            else if (GameState.coins > 9999)
                GameState.coins = 9999;
            break;

        // ==============================================================
        // If the game time (days, clockMs) is past (startDays, startMs),
        //   set conditions[0] = true, GameState.bytes[70] = 3.
        // Otherwise conditions[0] = false, GameState.bytes[70] = 4.
        // ==============================================================
        case 208:
            // Both sides are whole times in milliseconds: days times 86,400,000 plus the clock.
            // The result overwrites conditions[0] whatever mode 112 set, and bytes[70] records 3
            // or 4. Equal times count as not past.
            if ((GameState.days * 86400000)
                + GameState.clockMs > (GameState.startDays
                * 86400000) + GameState.startMs)
            {
                GameState.conditions[0] = true;
                GameState.bytes[70] = 3;
            }
            else
            {
                GameState.conditions[0] = false;
                GameState.bytes[70] = 4;
            }

            break;

        // ==============================================================
        // Set playerActor's X = p1 << 4, Y = p2 << 4.
        // ==============================================================
        case 209:
            // Same 16-times scaling as 201, applied to playerActor, which must be set.
            Actor.playerActor.x = p1 << 4;
            Actor.playerActor.y = p2 << 4;
            break;

        // ==============================================================
        // Store p1-p3 in vars[41..43], set vars[49] and update
        // availability. A pending choice of 1 replaces them and opens
        // screen 11.
        // ==============================================================
        case 210:
            GameState.vars[41] = p1;
            GameState.vars[42] = p2;
            GameState.vars[43] = p3;
            GameState.vars[49] = 1;
            // updateAvailability runs with the values from p1-p3 before pendingChoice is checked.
            ScreenRenderer.updateAvailability(false);

            // A pending choice of 1 overrides vars[41..43] and sets conditions[10]. pendingChoice
            // is reset to 0 in every case.
            if (GameState.pendingChoice == 1)
            {
                GameState.vars[43] = 110;
                GameState.vars[41] = -1;
                GameState.vars[42] = 27;
                GameState.conditions[10] = true;
                GameScreens.setScreenState(11);
            }

            GameState.pendingChoice = 0;
            // Nothing follows the switch, so this return has the same effect as a break.
            return;

        // ==============================================================
        // No-op.
        // ==============================================================
        case 212:
            break;

        // ==============================================================
        // No-op.
        // ==============================================================
        case 213:
            break;

        // ==============================================================
        // For p1 >= 1: vars[50] = 20 and bytes[110] = p1 - 1.
        // ==============================================================
        case 214:
            if (p1 >= 1)
            {
                GameState.vars[50] = 20;
                GameState.bytes[110] = (byte)(p1 - 1);
            }

            break;

        // ==============================================================
        // Set bit p1 in flagBits, then refresh the HUD if bytes[78] is 1.
        // ==============================================================
        case 215:
            // p1 is a bit number, e.g. p1 = 3 sets the bit of value 8.
            GameState.flagBits |= 1 << p1;

            if (GameState.bytes[78] == 1)
                GameState.refreshHud();

            break;

        // ==============================================================
        //   p1 = -2: activate the menu.
        //   p1 = -1: deactivate the menu.
        //   otherwise: set byte[2161] = p1; call redrawAll.
        // ==============================================================
        case 216:
            // -1 clears menu.active. -2 sets it only when the menu exists and is inactive. Every
            // other value, other negatives included, is narrowed into bytes[2161] and triggers a
            // full redraw.
            switch (p1)
            {
            case -1:
                if (GameState.menu != null)
                    GameState.menu.active = false;
                break;

            case -2:
                if (GameState.menu != null && GameState.menu.active
                    == false)
                    GameState.menu.active = true;
                break;

            default:
                GameState.bytes[2161] = (byte)p1;
                GameScreens.redrawAll();
            }

            break;

        // ==============================================================
        // Link two entities: each one's stats[32] holds the other's ID.
        // ==============================================================
        case 217:
            {
                Actor n = GameState.getActor(p1);
                Actor n2 = GameState.getActor(p2);
                // Both actors must exist, or neither is changed.
                if (n != null && n2 != null)
                {
                    n.stats[32] = p2;
                    n2.stats[32] = p1;
                }
                break;
            }

        // ==============================================================
        // If GameState.bytes[78] == 1, refresh the HUD.
        // ==============================================================
        case 219:
            if (GameState.bytes[78] == 1)
                GameState.refreshHud();
            break;

        // ==============================================================
        // The first time bit p1 is set in bitmask, show text p1 through
        // opcode 133 with mode -6.
        // ==============================================================
        case 220:
            {
                int i = p1;
                // This runs only once per bit: once bit p1 is set, the text is not shown again.
                // Example: p1 = 2 checks and sets the bit of value 4. The text goes through 133 in
                // mode -6, menuText entry p1, with vars[7] = 2.
                int tolerance = 1 << i;

                if ((GameState.bitmask & tolerance) != tolerance)
                {
                    GameState.bitmask
                        |= 1 << i;
                    executeOpcode(133, -6, i, 2, -1);
                }

                break;
            }

        // ==============================================================
        // Set byte[112] = 1 if p1 != 0, else 0.
        // ==============================================================
        case 221:
            // Any non-zero p1 stores 1.
            if (p1 == 0)
                GameState.bytes[112] = 0;
            else
                GameState.bytes[112] = 1;
            break;

        // ==============================================================
        // Increment the counter at bytes[150 + bytes[66] * 19 + 17],
        // keeping a copy in bytes[68].
        // ==============================================================
        case 222:
            // bytes[66] picks the 19-byte block and offset 17 holds the counter. bytes[68] ends up
            // holding the incremented value, and as a signed byte 127 wraps to -128.
            GameState.bytes[68]
                = GameState.bytes[150
                + GameState.bytes[66] * 19
                + 17];
            GameState.bytes[68]++;
            GameState.bytes[150 + GameState.bytes[66]
                * 19 + 17] = GameState.bytes[68];
            break;

        // ==============================================================
        // Prepare the editing state, load its sheets and flags and open
        // screen 24.
        // ==============================================================
        case 223:
            {
                // bytes[97] is the look chosen by 198, and bytes[5] and bytes[7] hold the values
                // 198 writes from moveTemp, so both are kept before editing starts.
                GameState.savedLook = GameState.bytes[97];
                GameState.moveTemp[1] = (int)GameState.bytes[5];
                GameState.moveTemp[2] = (int)GameState.bytes[7];
                GameState.editPage = 1;
                GameState.editRow = 1;
                GameState.editColumn = 0;
                GameState.editValues[1] = 0;
                // New scratch arrays are created on every call, so any previous editing state is
                // dropped.
                GameState.tempSlots = new int[3];
                GameState.tempCounts = new int[5];
                Actor.loadedActors = new boolean[110];
                GameState.activeSlots = new boolean[110];

                // Marks each sprite slot from 30 to 109 that is currently loaded.
                for (int i3 = 30; i3 < 110; i3++)
                {
                    if (Actor.sprites[i3] != null)
                    {
                        GameState.activeSlots[i3] = true;
                    }
                }

                for (int i3 = 0; i3 < 10; i3++)
                {
                    // The chained assignment copies bytes[0..9] into both savedRegs and
                    // savedRegs2, giving two equal snapshots. savedRegs is passed to loadParty,
                    // and 198 reads it for p1 outside 0-4.
                    GameState.savedRegs2
                        [i3 + 0]
                        = GameState.savedRegs[i3
                        + 0]
                        = GameState.bytes[i3 + 0];
                }

                ScreenRenderer.loadParty(0,
                    GameState.savedRegs);

                // Each sheet is loaded only when it is still null, so repeated calls reuse it.
                if (GameState.spriteSheet == null)
                    GameState.spriteSheet
                        = GameState.loadSheet(140,
                            1, false);

                if (GameState.tileSheet == null)
                    GameState.tileSheet
                        = GameState.loadSheet(141,
                            65535, false);

                if (GameState.iconSheet == null)
                    GameState.iconSheet
                        = GameState.loadSheet(142, 31,
                            false);

                GameState.subState = 1;
                GameState.busy = false;

                // Groups 2, 4, 6 and 8 get their first 6, 15, 6 and 4 flags set true.
                for (int i3 = 0; i3 < 6; i3++)
                {
                    ScreenRenderer.setFlag(2, i3,
                        true);
                }

                for (int i3 = 0; i3 < 15; i3++)
                {
                    ScreenRenderer.setFlag(4, i3,
                        true);
                }

                for (int i3 = 0; i3 < 6; i3++)
                {
                    ScreenRenderer.setFlag(6, i3,
                        true);
                }

                for (int i3 = 0; i3 < 4; i3++)
                {
                    ScreenRenderer.setFlag(8, i3,
                        true);
                }

                // bitFlags[0] is always true. bitFlags[1..4] mirror the bits of value 1, 2, 4 and
                // 8 in bytes[98], e.g. bytes[98] = 5 sets bitFlags[1] and bitFlags[3].
                GameState.bitFlags[0] = true;

                if ((GameState.bytes[98] & 1) == 1)
                {
                    GameState.bitFlags[1] = true;
                }
                else
                {
                    GameState.bitFlags[1] = false;
                }

                if ((GameState.bytes[98] & 2) == 2)
                {
                    GameState.bitFlags[2] = true;
                }
                else
                {
                    GameState.bitFlags[2] = false;
                }

                if ((GameState.bytes[98] & 4) == 4)
                {
                    GameState.bitFlags[3] = true;
                }
                else
                {
                    GameState.bitFlags[3] = false;
                }

                if ((GameState.bytes[98] & 8) == 8)
                {
                    GameState.bitFlags[4] = true;
                }
                else
                {
                    GameState.bitFlags[4] = false;
                }

                // The array sizes depend on bytes[0]: 16 and 6 when it is 0, otherwise 15 and 5.
                if (GameState.bytes[0] == 0)
                {
                    GameState.flagsA = new boolean[16];
                    GameState.flagsB = new boolean[6];
                }
                else
                {
                    GameState.flagsA = new boolean[15];
                    GameState.flagsB = new boolean[5];
                }

                // For each true bitFlags entry, dirTable row i marks flagsA at its column 0 and
                // flagsB at its column 2. Row 0 always applies because bitFlags[0] is true. Rows
                // 1-4 are the rows whose columns 1 and 3 are read by 198.
                for (int i3 = 0; i3 < 5; i3++)
                {
                    if (GameState.bitFlags[i3] == true)
                    {
                        GameState.flagsA[
                            GameState.dirTable[i3]
                            [0]] = true;
                        GameState.flagsB[
                            GameState.dirTable[i3]
                            [2]] = true;
                    }
                }

                // Screen 24 opens only after all the state above is in place.
                GameScreens.setScreenState(24);
                break;
            }

        // ==============================================================
        // Set entity p1's direction = p2 and speed = p3 without moving.
        // ==============================================================
        case 224:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    n.speed = p3;
                    n.direction = p2;
                }

                break;
            }

        // ==============================================================
        // Show panel p1.
        // ==============================================================
        case 225:
            GameScreens.showPanel(p1, 2, 2, 1);
            break;

        // ==============================================================
        // Random value: entity p1 gets
        //   stats[26] = p2 + (abs(rand) % p3), stats[27] = 0.
        // ==============================================================
        case 226:
            {
                Actor n = GameState.getActor(p1);
                if (n != null)
                {
                    // The mask clears the sign bit, so stats[26] falls in p2 to p2 + p3 - 1 for a
                    // positive p3, e.g. p2 = 10, p3 = 5 gives 10-14. p3 must be non-zero for the
                    // remainder.
                    n.stats[26] = p2 + (GameState.random.nextInt()
                        & 2147483647) % p3;
                    n.stats[27] = 0;
                }

                break;
            }

        // ==============================================================
        // Clear the pause flag.
        case 239: GameState.paused = false; GameState.pauseTicks = 0; break;

        // ==============================================================
        // Set the pause flag with 10 ticks.
        case 238: GameState.paused = true; GameState.pauseTicks = 10; break;

        // ==============================================================
        // Unknown opcodes are ignored.
        // ==============================================================
        default:
            break;
        }
    }

}

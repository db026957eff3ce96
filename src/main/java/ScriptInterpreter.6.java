/**
 * Runs one tick of a byte-coded timeline for one slot, which drives the camera, an actor or an NPC
 * as chosen by Game.kinds for that slot. The slot's position in Game.script points at a record: a
 * little-endian 16-bit tick value, a count byte, then that many opcodes, each followed by its
 * arguments. When the slot's tick counter equals the record's value, the record's opcodes run in
 * order. They set Game fields directly or forward to executeOpcode and notifyEntity, and then the
 * slot moves on to the next record, or to -1 once Game.endPos is reached. If the next record opens
 * with a move opcode, a per-tick step toward its target is computed now and added on later ticks
 * while bit 0 of Game.entityFlags is set, so the slot glides there.
 */
public final class ScriptInterpreter {

    // Advances the script of the given slot by one tick; returns true once that script has ended.
    static boolean stepScript(int index) {
        // A position of -1 marks a finished slot. It is set further down once the read position
        // reaches Game.endPos, and from then on each call returns true at once without touching
        // the counter.
        if (Game.scriptPos[index] == -1) {
            return true;
        }
        // The tick counter is incremented before the compare and is never reset in this method, so
        // every record's tick value is measured on the same running count. A record fires only if
        // its value is larger than the counter was when that record became current, because the
        // counter passes each number just once.
        Game.waitTime[index]++;
        // The first two bytes of a record are the tick value, low byte first, each masked with
        // 0xff so a byte's sign can't spill into the other half. Bytes 0x2C then 0x01 give 0x012C,
        // or 300, and the short cast makes 0xFF 0xFF read as -1.
        short duration = (short) ((Game.script[Game.scriptPos[index] + 1] & 0xff) << 8 | Game.script[Game.scriptPos[index]] & 0xff);
        // Only an exact match fires the record; on every other tick the else branch below applies
        // the steps that were computed when the previous record fired.
        if (Game.waitTime[index] == duration) {
            // Skips the two tick bytes; the unsigned byte after them is the number of opcodes in
            // this record.
            int pos = Game.scriptPos[index] + 2;
            int count = Game.script[pos++] & 0xff;
            // Opcodes carry no length field, so each case must advance pos by exactly the bytes
            // its arguments take. A code with no case here consumes nothing, and its argument
            // bytes would then be read as opcodes.
            for (int op = 0; op < count; op++) {
                int opcode;
                // The opcode is one unsigned byte; unless a case says otherwise, its arguments use
                // the same little-endian signed short layout as the tick value.
                switch (opcode = Game.script[pos++] & 0xff) {
                    // Places the camera: both values are scaled by 16 with a shift of four and
                    // negated into Game.offsetX and Game.offsetY, so an x of 10 gives an offset of
                    // -160. This happens only while Game.states[0] is 2, but the four argument
                    // bytes are consumed either way, which keeps pos aligned.
                    case 11: {
                        short arg1 = (short)((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short)((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        if (Game.states[0] == 2) {
                            Game.offsetX = -(arg1 << 4);
                            Game.offsetY = -(arg2 << 4);
                            // Clearing Game.target is what lets a kind-1 slot compute glide steps
                            // further down, since that code runs only while the target is null.
                            Game.target = null;
                        }
                        break;
                    }
                    case 12: {
                        short arg1 = (short)((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short)((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        if (Game.states[0] == 2) {
                            // As in opcode 11, but the given point becomes the view's center: half
                            // of Game.viewWidth and Game.viewHeight is subtracted first. With a
                            // view width of 240 and an x of 300, scrollX is 180 and Game.offsetX
                            // becomes -2880.
                            int scrollX = arg1 - (Game.viewWidth / 2);
                            int scrollY = arg2 - (Game.viewHeight / 2);
                            Game.offsetX = -(scrollX << 4);
                            Game.offsetY = -(scrollY << 4);
                            Game.target = null;
                        }
                        break;
                    }
                    case 13: {
                        // One byte is skipped unread, then two shorts go into Game.scrollX and
                        // Game.scrollY unscaled. Unlike opcodes 11 and 12, there is no check of
                        // Game.states[0].
                        pos++;
                        int first = 0;
                        Game.scrollX = (short)((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        Game.scrollY = (short)((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        break;
                    }
                    case 21: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Moves the actor at this slot's own index in Game.actors to the given
                        // point, scaled by 16. The kind-2 glide code below looks for this opcode
                        // at the head of the next record.
                        Game.actors[index].x = arg1 << 4;
                        Game.actors[index].y = arg2 << 4;
                        break;
                    }
                    case 22: {
                        // The animation number is a single unsigned byte, so this opcode's
                        // argument is one byte long.
                        int first = Game.script[pos++] & 0xff;
                        // For actors of kind 4, attrs[28] is set to 3 before setAnim runs, so
                        // setAnim already sees the new value.
                        if (Game.actors[index].kind == 4) {
                            Game.actors[index].attrs[28] = 3;
                        }
                        Game.actors[index].setAnim(first);
                        break;
                    }
                    case 23: {
                        // Builds a 32-bit mask from four little-endian bytes, lowest first.
                        int first = (Game.script[pos + 3] & 0xff) << 24 | (Game.script[pos + 2] & 0xff) << 16 | (Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff;
                        pos += 4;
                        // Bit 0x800000 sets inactive to true here, while opcode 24 sets it to
                        // false, and flags are left unchanged. It is not OR'd in or cleared.
                        if ((first & 0x800000) != 0) {
                            Game.actors[index].inactive = true;
                            break;
                        }
                        // Otherwise each set bit of the mask is OR'd into the actor's flags, and
                        // bits that were already set stay set.
                        Game.actors[index].flags |= first;
                        break;
                    }
                    case 24: {
                        int first = (Game.script[pos + 3] & 0xff) << 24 | (Game.script[pos + 2] & 0xff) << 16 | (Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff;
                        pos += 4;
                        if ((first & 0x800000) != 0) {
                            Game.actors[index].inactive = false;
                            break;
                        }
                        // Clears each bit set in the mask from the actor's flags, the reverse of
                        // opcode 23; other bits are kept.
                        Game.actors[index].flags &= ~first;
                        break;
                    }
                    case 31: {
                        int first = 0;
                        // Four argument bytes are skipped with no effect other than moving pos
                        // past them.
                        pos += 2;
                        int second = 0;
                        pos += 2;
                        break;
                    }
                    case 32: {
                        int first = 0;
                        // Two argument bytes are skipped with no effect.
                        pos += 2;
                        break;
                    }
                    case 34: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Passes two script values to notifyEntity and pads the two unused places
                        // with -1; opcodes 35 and 36 fill one and two more places.
                        notifyEntity(arg1, arg2, -1, -1);
                        break;
                    }
                    case 35: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        notifyEntity(arg1, arg2, arg3, -1);
                        break;
                    }
                    case 36: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        notifyEntity(arg1, arg2, arg3, arg4);
                        break;
                    }
                    // Here the script supplies the code passed to executeOpcode, and the remaining
                    // four places are -1. Opcodes 38, 39 and 50 pass one, two and three more
                    // script values.
                    case 37: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(arg1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(arg1, arg2, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(arg1, arg2, arg3, -1, -1);
                        break;
                    }
                    case 41: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Same as opcode 21 but for the slot's entry in Game.npcs; the kind-3
                        // glide code looks for this opcode.
                        Game.npcs[index].x = arg1 << 4;
                        Game.npcs[index].y = arg2 << 4;
                        break;
                    }
                    case 42: {
                        // Reads a one-byte animation number like opcode 22, but without the kind-4
                        // check.
                        int first = Game.script[pos++] & 0xff;
                        Game.npcs[index].setAnim(first);
                        break;
                    }
                    case 43: {
                        int first = (Game.script[pos + 3] & 0xff) << 24 | (Game.script[pos + 2] & 0xff) << 16 | (Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff;
                        pos += 4;
                        // Same bit-0x800000 handling as opcode 23, applied to the NPC: that bit
                        // sets inactive and leaves flags alone, and any other mask is OR'd in.
                        if ((first & 0x800000) != 0) {
                            Game.npcs[index].inactive = true;
                            break;
                        }
                        Game.npcs[index].flags |= first;
                        break;
                    }
                    case 44: {
                        int first = (Game.script[pos + 3] & 0xff) << 24 | (Game.script[pos + 2] & 0xff) << 16 | (Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff;
                        pos += 4;
                        // Mirrors opcode 24 for the NPC: bit 0x800000 clears inactive, and
                        // otherwise the mask's bits are cleared from flags.
                        if ((first & 0x800000) != 0) {
                            Game.npcs[index].inactive = false;
                            break;
                        }
                        Game.npcs[index].flags &= ~first;
                        break;
                    }
                    case 50: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Hands four script values to executeOpcode, the first taken as the code;
                        // the last place is -1.
                        executeOpcode(arg1, arg2, arg3, arg4, -1);
                        break;
                    }
                    // From here on most opcodes are fixed wrappers. The script values are
                    // forwarded to executeOpcode under a constant code, 139 here, with unused
                    // places set to -1.
                    case 51: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(139, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 52: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(130, arg1, -1, -1, -1);
                        break;
                    }
                    case 53: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Two calls in a fixed order: code 180 with the fourth value runs first,
                        // then code 133 with the first three, so whatever 180 changes is already
                        // in place when 133 runs.
                        executeOpcode(180, arg4, -1, -1, -1);
                        executeOpcode(133, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 54: {
                        int first = 0;
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Same pairing as opcode 53 but with three values. The 133 call gets -1 in
                        // its first place, and the script's first two values shift into its second
                        // and third places.
                        executeOpcode(180, arg3, -1, -1, -1);
                        executeOpcode(133, -1, arg1, arg2, -1);
                        break;
                    }
                    case 55: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(132, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 56: {
                        // Takes no argument bytes, so pos is not advanced; opcodes 60, 72, 77 and
                        // 120 are the same in this respect.
                        executeOpcode(134, -1, -1, -1, -1);
                        break;
                    }
                    case 57: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(152, arg1, -1, -1, -1);
                        break;
                    }
                    case 60: {
                        executeOpcode(108, -1, -1, -1, -1);
                        break;
                    }
                    case 65: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(199, arg1, -1, -1, -1);
                        break;
                    }
                    case 66: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(181, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 67: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(186, arg1, arg2, -1, -1);
                        break;
                    }
                    case 68: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Stores the value straight into Game.mode; opcode 124 reads this field
                        // and turns 1 into 2.
                        Game.mode = arg1;
                        break;
                    }
                    case 69: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(189, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 70: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(190, arg1, arg2, -1, -1);
                        break;
                    }
                    case 71: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(191, arg1, -1, -1, -1);
                        break;
                    }
                    case 72: {
                        executeOpcode(192, -1, -1, -1, -1);
                        break;
                    }
                    case 73: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(138, arg1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(194, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 75: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(195, arg1, -1, -1, -1);
                        break;
                    }
                    case 76: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(196, arg1, -1, -1, -1);
                        break;
                    }
                    case 77: {
                        executeOpcode(197, -1, -1, -1, -1);
                        break;
                    }
                    case 78: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(143, arg1, arg2, -1, -1);
                        break;
                    }
                    case 79: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(151, arg1, arg2, -1, -1);
                        break;
                    }
                    case 80: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(168, arg1, arg2, -1, -1);
                        break;
                    }
                    case 81: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Looks up the actor by the script's id through Game.findActor. A second
                        // value of 0 sets attrs[28] to 3, and any other value sets it to 0; opcode
                        // 22 writes the same field and value for kind-4 actors.
                        Actor actor = Game.findActor(arg1);
                        if (arg2 == 0) {
                            actor.attrs[28] = 3;
                            break;
                        }
                        actor.attrs[28] = 0;
                        break;
                    }
                    case 83: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // The old table is released before System.gc() and the new allocation, so
                        // the old array is no longer referenced while the new one is made.
                        // tableCount restarts at zero so that opcode 84 fills from the start, and
                        // a negative size makes new int[] throw NegativeArraySizeException.
                        Game.table = null;
                        System.gc();
                        Game.table = new int[arg1];
                        Game.tableCount = 0;
                        break;
                    }
                    case 84: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Appends one value while room remains. Once tableCount equals the length
                        // set by opcode 83, further values are dropped without error, but their
                        // bytes are still consumed.
                        if (Game.tableCount < Game.table.length) {
                            Game.table[Game.tableCount] = arg1;
                            Game.tableCount++;
                            break;
                        }
                        break;
                    }
                    case 85: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Picks an entry at random; masking with 0x7fffffff clears the sign bit so
                        // the remainder is never negative. With nextInt returning 7 and tableCount
                        // 3, the index is 1. A tableCount of 0 makes % throw ArithmeticException,
                        // so opcode 84 must have added at least one entry first.
                        int first = (Game.random.nextInt() & 0x7fffffff) % Game.tableCount;
                        int second = Game.table[first];
                        // Same call pair as opcode 53, with the drawn table value in the second
                        // place of the 133 call.
                        executeOpcode(180, arg3, -1, -1, -1);
                        executeOpcode(133, arg1, second, arg2, -1);
                        break;
                    }
                    case 86: {
                        // Game.states[50] is set to 0x78 before the argument is read, whatever the
                        // argument turns out to be.
                        Game.states[50] = 0x78;
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Values below 1 are raised to 1, so the value passed on, one less than
                        // the script's, is never negative: 0 and 1 both pass 0, and 5 passes 4.
                        if (arg1 < 1) {
                            arg1 = 1;
                        }
                        executeOpcode(133, -3, arg1 - 1, -1, -1);
                        break;
                    }
                    case 87: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(216, arg1, -1, -1, -1);
                        break;
                    }
                    case 88: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        Game.chapter = arg1;
                        break;
                    }
                    case 99: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg5 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg6 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg7 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg8 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // A negative id selects the shared Actor.empty instead of a lookup, while
                        // zero still goes through findActor. The other seven values go to attrs[1]
                        // through attrs[7] in order, and a negative value means that part is left
                        // unchanged.
                        Actor actor = arg1 < 0 ? Actor.empty : Game.findActor(arg1);
                        // attrs[1], attrs[2] and attrs[3] are written only for a positive id, so
                        // neither Actor.empty nor id 0 gets them.
                        if (arg2 > -1 && arg1 > 0) {
                            actor.attrs[1] = arg2;
                        }
                        // attrs[3] is written before the attrs[2] block because that block builds
                        // its bit index from attrs[3]; with the order swapped, the old value would
                        // be used.
                        if (arg4 > -1 && arg1 > 0) {
                            actor.attrs[3] = arg4;
                        }
                        if (arg3 > -1 && arg1 > 0) {
                            // The mask slot is the script value plus 36 when attrs[0] is 0, and
                            // plus 60 otherwise.
                            int first = actor.attrs[0] == 0 ? arg3 + 36 : arg3 + 60;
                            actor.attrs[2] = arg3;
                            int second;
                            // The bit index is attrs[3] plus 16 times attrs[1]. Indexes 0 to 31 go
                            // to maskA, 32 to 63 go to maskB at index minus 32, and 64 up go to
                            // maskC at index minus 64. With attrs[1] 2 and attrs[3] 5 the index is
                            // 37, which sets bit 5 of maskB.
                            if ((second = actor.attrs[3] + (actor.attrs[1] << 4)) < 32) {
                                Actor.maskA[first] |= 1 << second;
                            } else if (second < 64) {
                                Actor.maskB[first] |= 1 << second - 32;
                            } else {
                                Actor.maskC[first] |= 1 << second - 64;
                            }
                            // markDirty runs only when the slot's dirty flag was false, and the
                            // flag is set first, so a slot that is already marked isn't passed
                            // again.
                            if (!Actor.dirty[first]) {
                                Actor.dirty[first] = true;
                                Actor.markDirty(first);
                            }
                        }
                        // attrs[5] is written ahead of the attrs[4] block, which reads it. This
                        // part and the ones after it don't require a positive id. With a negative
                        // id the value is also copied, narrowed to a byte, into
                        // Game.partySlots[5].
                        if (arg6 > -1) {
                            actor.attrs[5] = arg6;
                            if (arg1 < 0) {
                                Game.partySlots[5] = (byte)arg6;
                            }
                        }
                        if (arg5 > -1) {
                            // Two mask slots come from Game.frameX, or from Game.frameY when
                            // attrs[0] isn't 0, using the pair of entries at twice the script
                            // value. The even entry is offset by 42 or 65, and the odd entry by 48
                            // or 70, so a value of 3 reads entries 6 and 7.
                            int first = actor.attrs[0] == 0 ? 42 + Game.frameX[arg5 << 1] : 65 + Game.frameY[arg5 << 1];
                            int second = actor.attrs[0] == 0 ? 48 + Game.frameX[(arg5 << 1) + 1] : 70 + Game.frameY[(arg5 << 1) + 1];
                            actor.attrs[4] = arg5;
                            if (arg1 < 0) {
                                Game.partySlots[4] = (byte)arg5;
                            }
                            int third;
                            // Both slots get the same bit, attrs[5] plus 16 times attrs[1], split
                            // across the three masks as in the attrs[2] block.
                            if ((third = actor.attrs[5] + (actor.attrs[1] << 4)) < 32) {
                                Actor.maskA[first] |= 1 << third;
                            } else if (third < 64) {
                                Actor.maskB[first] |= 1 << third - 32;
                            } else {
                                Actor.maskC[first] |= 1 << third - 64;
                            }
                            int fourth;
                            if ((fourth = actor.attrs[5] + (actor.attrs[1] << 4)) < 32) {
                                Actor.maskA[second] |= 1 << fourth;
                            } else if (fourth < 64) {
                                Actor.maskB[second] |= 1 << fourth - 32;
                            } else {
                                Actor.maskC[second] |= 1 << fourth - 64;
                            }
                            // Each of the two slots is checked against its own dirty flag, so one
                            // may be passed to markDirty while the other isn't.
                            if (!Actor.dirty[first]) {
                                Actor.dirty[first] = true;
                                Actor.markDirty(first);
                            }
                            if (!Actor.dirty[second]) {
                                Actor.dirty[second] = true;
                                Actor.markDirty(second);
                            }
                            // Each slot's layer frame is set from the bit index and the row and
                            // column entries at index / 16 and index % 16; an index of 37 reads
                            // rowTable[2] and colTable[5].
                            Actor.layers[first].setFrame(third, Game.rowTable[third / 16], Game.colTable[third % 16]);
                            Actor.layers[second].setFrame(fourth, Game.rowTable[fourth / 16], Game.colTable[fourth % 16]);
                        }
                        // attrs[7] comes before the attrs[6] block for the same reason attrs[5]
                        // comes before attrs[4]: the bit index below reads it.
                        if (arg8 > -1) {
                            actor.attrs[7] = arg8;
                            if (arg1 < 0) {
                                Game.partySlots[7] = (byte)arg8;
                            }
                        }
                        if (arg7 > -1) {
                            // The slot offset is 54 when attrs[0] is 0 and 75 otherwise. The bit
                            // is attrs[7] plus 16 times attrs[1], and the slot is marked dirty and
                            // given a frame like the attrs[4] slots.
                            int first = actor.attrs[0] == 0 ? arg7 + 54 : arg7 + 75;
                            actor.attrs[6] = arg7;
                            if (arg1 < 0) {
                                Game.partySlots[6] = (byte)arg7;
                            }
                            int second;
                            if ((second = actor.attrs[7] + (actor.attrs[1] << 4)) < 32) {
                                Actor.maskA[first] |= 1 << second;
                            } else if (second < 64) {
                                Actor.maskB[first] |= 1 << second - 32;
                            } else {
                                Actor.maskC[first] |= 1 << second - 64;
                            }
                            if (!Actor.dirty[first]) {
                                Actor.dirty[first] = true;
                                Actor.markDirty(first);
                            }
                            Actor.layers[first].setFrame(second, Game.rowTable[second / 16], Game.colTable[second % 16]);
                        }
                        // Game.refresh runs once at the end whichever parts were applied, even
                        // when all seven values were negative.
                        Game.refresh();
                        break;
                    }
                    case 100: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Forwards to code 133 with -2 in its first place; opcodes 53, 54, 85 and
                        // 86 reach the same code with other first values.
                        executeOpcode(133, -2, arg1, arg2, -1);
                        break;
                    }
                    case 101: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Reads and forwards exactly as opcode 100 does.
                        executeOpcode(133, -2, arg1, arg2, -1);
                        break;
                    }
                    case 102: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(103, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 103: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(106, arg1, -1, -1, -1);
                        break;
                    }
                    case 104: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg5 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // executeOpcode takes a code and four values, so the fifth script value is
                        // stored in Game.extra before the call instead.
                        Game.extra = arg5;
                        executeOpcode(107, arg1, arg2, arg3, arg4);
                        break;
                    }
                    case 105: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(110, arg1, arg2, -1, -1);
                        break;
                    }
                    case 106: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(111, arg1, arg2, -1, -1);
                        break;
                    }
                    case 107: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(112, arg1, -1, -1, -1);
                        break;
                    }
                    case 108: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(113, arg1, -1, -1, -1);
                        break;
                    }
                    case 109: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg5 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // Three calls in this order: 110 with the first two values, 111 with the
                        // fourth and fifth, and 113 with the third. The effect is the same as
                        // opcodes 105, 106 and 108 run one after another.
                        executeOpcode(110, arg1, arg2, -1, -1);
                        executeOpcode(111, arg4, arg5, -1, -1);
                        executeOpcode(113, arg3, -1, -1, -1);
                        break;
                    }
                    case 110: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(114, arg1, arg2, -1, -1);
                        break;
                    }
                    case 111: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // All four values are read before the test, so pos advances the same
                        // whether or not Game.flags[0] lets the call run; the first value is the
                        // code.
                        if (Game.flags[0]) {
                            executeOpcode(arg1, arg2, arg3, arg4, -1);
                            break;
                        }
                        break;
                    }
                    case 112: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(127, arg1, arg2, -1, -1);
                        break;
                    }
                    case 113: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg4 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        // The inverse test: code 128 runs with all four values only while
                        // Game.flags[0] is false.
                        if (!Game.flags[0]) {
                            executeOpcode(128, arg1, arg2, arg3, arg4);
                            break;
                        }
                        break;
                    }
                    case 114: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(109, arg1, -1, -1, -1);
                        break;
                    }
                    case 115: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(117, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 116: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(123, arg1, -1, -1, -1);
                        break;
                    }
                    case 117: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(135, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 118: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(125, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 119: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(162, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 120: {
                        executeOpcode(163, -1, -1, -1, -1);
                        break;
                    }
                    case 121: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(100, arg1, arg2, -1, -1);
                        break;
                    }
                    case 122: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(118, arg1, arg2, -1, -1);
                        break;
                    }
                    case 123: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(119, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 124: {
                        // A Game.mode of 1 is promoted to 2 before the arguments are read; other
                        // modes are left as they are.
                        if (Game.mode == 1) {
                            Game.mode = 2;
                        }
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg3 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(120, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 125: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(122, arg1, arg2, -1, -1);
                        break;
                    }
                    case 126: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(165, arg1, arg2, -1, -1);
                        break;
                    }
                    case 127: {
                        short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        short arg2 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                        pos += 2;
                        executeOpcode(131, arg1, arg2, -1, -1);
                        break;
                    }
                }
            }
            // Steps are zeroed each time a record fires, so a slot whose next record doesn't open
            // with a move opcode stays still until that record fires.
            Game.stepX[index] = 0;
            Game.stepY[index] = 0;
            // lastPos keeps the start of the record that just ran.
            Game.lastPos[index] = Game.scriptPos[index];
            // Reaching or passing Game.endPos ends the script, and the next call then returns
            // true.
            if (pos >= Game.endPos[index]) {
                Game.scriptPos[index] = -1;
            } else {
                Game.scriptPos[index] = pos;
                // The peek below reads the next record's layout: its tick value at pos, its opcode
                // count at pos + 2, and its first opcode at pos + 3, with that opcode's two shorts
                // at pos + 4 and pos + 6. Only that first opcode is checked.
                int time = Game.waitTime[index];
                short arg1 = (short) ((Game.script[pos + 1] & 0xff) << 8 | Game.script[pos] & 0xff);
                // The step per tick is the distance to the target divided, with integer division,
                // by the ticks left: arg1 minus the current counter. An actor moving from x 0 to a
                // scaled target of 160 over 4 ticks gets a step of 40. Any remainder is lost, but
                // the opcode itself sets the exact point when the next record fires.
                switch (Game.kinds[index]) {
                    case 1: {
                        // The camera glides only while Game.target is null, which opcodes 11 and
                        // 12 ensure.
                        if (Game.target == null) {
                            if (Game.script[pos + 3] == 11) {
                                int targetX = (short)((Game.script[pos + 4 + 1] & 0xff) << 8 | Game.script[pos + 4] & 0xff) << 4;
                                int targetY = (short)((Game.script[pos + 6 + 1] & 0xff) << 8 | Game.script[pos + 6] & 0xff) << 4;
                                // Camera offsets are stored negated, so the target is -targetX and
                                // the step runs from Game.cameraX toward it: from 0 toward an x of
                                // 10 over 4 ticks, the step is -40.
                                Game.stepX[index] = (-targetX - Game.cameraX) / (arg1 - time);
                                Game.stepY[index] = (-targetY - Game.cameraY) / (arg1 - time);
                                break;
                            }
                            if (Game.script[pos + 3] == 12) {
                                // Centered form: half the view size is subtracted before scaling,
                                // matching what opcode 12 will set.
                                int targetX = (short)((Game.script[pos + 4 + 1] & 0xff) << 8 | Game.script[pos + 4] & 0xff) - (Game.viewWidth / 2) << 4;
                                int targetY = (short)((Game.script[pos + 6 + 1] & 0xff) << 8 | Game.script[pos + 6] & 0xff) - (Game.viewHeight / 2) << 4;
                                Game.stepX[index] = (-targetX - Game.cameraX) / (arg1 - time);
                                Game.stepY[index] = (-targetY - Game.cameraY) / (arg1 - time);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // For actors the target is opcode 21's point, and the distance is measured
                        // from the actor's current x and y.
                        if (Game.script[pos + 3] == 21) {
                            int targetX = (short)((Game.script[pos + 4 + 1] & 0xff) << 8 | Game.script[pos + 4] & 0xff) << 4;
                            int targetY = (short)((Game.script[pos + 6 + 1] & 0xff) << 8 | Game.script[pos + 6] & 0xff) << 4;
                            Game.stepX[index] = (targetX - Game.actors[index].x) / (arg1 - time);
                            Game.stepY[index] = (targetY - Game.actors[index].y) / (arg1 - time);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // NPC slots glide toward opcode 41's point in the same way.
                        if (Game.script[pos + 3] == 41) {
                            int targetX = (short)((Game.script[pos + 4 + 1] & 0xff) << 8 | Game.script[pos + 4] & 0xff) << 4;
                            int targetY = (short)((Game.script[pos + 6 + 1] & 0xff) << 8 | Game.script[pos + 6] & 0xff) << 4;
                            Game.stepX[index] = (targetX - Game.npcs[index].x) / (arg1 - time);
                            Game.stepY[index] = (targetY - Game.npcs[index].y) / (arg1 - time);
                            break;
                        }
                        break;
                    }
                }
            }
        } else if ((Game.entityFlags[index] & 0x1) != 0) {
            // Between records the precomputed steps are added each tick, but only while bit 0 of
            // the slot's Game.entityFlags is set. Otherwise the slot waits in place, and the next
            // record's opcode moves it straight to the target.
            switch (Game.kinds[index]) {
                case 1: {
                    Game.cameraX += Game.stepX[index];
                    Game.cameraY += Game.stepY[index];
                    // The accumulated camera position is copied into the offsets every tick, so
                    // the drawn offset follows cameraX and cameraY.
                    Game.offsetX = Game.cameraX;
                    Game.offsetY = Game.cameraY;
                    break;
                }
                case 2: {
                    // The actor's x and y stay in the same 16-times scale that opcode 21 writes,
                    // so the step adds directly.
                    Game.actors[index].x += Game.stepX[index];
                    Game.actors[index].y += Game.stepY[index];
                    break;
                }
                case 3: {
                    Game.npcs[index].x += Game.stepX[index];
                    Game.npcs[index].y += Game.stepY[index];
                    break;
                }
            }
        }
        // False is returned both on ticks that fire a record and on ticks that only glide,
        // including the tick that reaches Game.endPos; true comes on the call after.
        return false;
    }
}

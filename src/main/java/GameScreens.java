/*
 * Groups static screen, clock and interaction routines that keep no state of their own and instead
 * read and write the shared GameState and Actor statics. The panel drawers paint fixed boxes and
 * text onto GameState.screenGraphics, and drawSprites walks the actor list in the order that
 * rebuildDrawOrder and sortByPriority leave in sortIndex. The game clock lives in clockMillis and
 * clockDays. advanceClock moves it and applies hourly stat changes, syncClock steps it toward a
 * target, and each change of the five-minute bucket dispatches the type-0 event records. Those
 * records are packed big-endian tables that dispatchRecords and dispatchRecord turn into
 * ScriptInterpreter.executeOpcode calls. chooseReaction turns an action on Actor.activeActor into
 * a reaction id, text and queued opcodes, and setScreenState switches the screen mode and prepares
 * the menu fields for it.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreens {
    /**
     * Draws the input panel and advances the blink timer state[11] by clockStep on every call,
     * whatever is shown. When message differs from the empty literal it is printed in place of the
     * input text. Otherwise, with state[9] at 1, the text blinks between a masked form and the
     * plain form, and in every other case the plain input text is shown.
     */
    public static void drawTextPanel() {
        GameState.font.setStyle(0);
        if (GameState.state[3] == 1) {
            GameState.screenGraphics.setColor(16301056);
        } else {
            GameState.screenGraphics.setColor(15395050);
        }
        // The panel spans x 26 to 214 and y 60 to 84. The label from string 167 is drawn at x 28
        // and the value at x 157, both on baseline y 71, the same layout the option and day panels
        // use at other heights.
        ScreenRenderer.drawPanel(GameState.screenGraphics, 26, 60, 188, 24, 12243688, 2965845);
        GameState.font.drawText(GameState.screenGraphics, GameState.getString(GameState.stringTable, 167), 28, 71, 6);
        // state[11] accumulates elapsed clock steps and is the phase that the blink test below
        // reads. It is reset only in the state[9] branch, so in the other branches it keeps
        // growing.
        int[] iArr = GameState.state;
        iArr[11] = (int) (iArr[11] + GameState.clockStep);
        if (GameState.message != "") {
            GameState.font.drawText(GameState.screenGraphics, GameState.message, 157, 71, 3);
        } else if (GameState.state[9] == 1) {
            // The masked form is shown only while state[11] is below 500 and maskEnabled is 1.
            // From 500 until the wrap past 1000 the plain text is drawn, which gives a blink with
            // two halves of about equal length.
            if (GameState.state[11] < 500 && GameState.maskEnabled == 1) {
                String masked = null;
                // Replaces the character at cursor position state[8] with '?'. For example,
                // "ABCDEFGH" with state[8] = 2 becomes "AB?DEFGH". inputText must be at least
                // state[8] + 1 characters long, or substring throws
                // StringIndexOutOfBoundsException.
                if (GameState.state[8] < 8) {
                    String firstPart = GameState.inputText.substring(0, GameState.state[8]);
                    String concat = firstPart + "?";
                    masked = concat + GameState.inputText.substring(GameState.state[8] + 1, GameState.inputText.length());
                } else if (GameState.state[8] == 8) {
                    masked = GameState.inputText.substring(0, GameState.state[8]);
                } else {
                    masked = GameState.inputText;
                }
                GameState.font.drawText(GameState.screenGraphics, masked, 157, 71, 3);
            } else {
                GameState.font.drawText(GameState.screenGraphics, GameState.inputText, 157, 71, 3);
            }
            // The wrap comes after drawing and only once the timer passes 1000. A large clockStep
            // can therefore carry the timer well past 1000 before it returns to 0.
            if (GameState.state[11] > 1000) {
                GameState.state[11] = 0;
            }
        } else {
            GameState.font.drawText(GameState.screenGraphics, GameState.inputText, 157, 71, 3);
        }
    }

    /**
     * Draws the option row at y 32 with label string 166 and an icon at (162, 44). Icon frame 128
     * is used when globals[0] is 0 and frame 127 otherwise. globals[0] is the same byte that
     * chooseReaction reads as playerSide and drawDayPanel uses to pick its strings.
     */
    public static void drawOptionPanel() {
        GameState.font.setStyle(0);
        ScreenRenderer.drawPanel(GameState.screenGraphics, 26, 32, 188, 24, 12243688, 2965845);
        GameState.font.drawText(GameState.screenGraphics, GameState.getString(GameState.stringTable, 166), 28, 43, 6);
        if (GameState.globals[0] == 0) {
            GameState.iconSprite.draw(GameState.screenGraphics, 128, 162, 44, 0, 0, 0);
        } else {
            GameState.iconSprite.draw(GameState.screenGraphics, 127, 162, 44, 0, 0, 0);
        }
    }

    /**
     * Draws the wait box centred on x 120 with string 169. Only while state[3] is 3 does it add a
     * two-frame animation at (187, 148). The frame alternates between 7 and 8 every 6 animTick
     * counts: animTick 0 to 5 gives frame 7 and 6 to 11 gives frame 8.
     */
    public static void drawWaitPanel(boolean z) {
        boolean z2 = GameState.state[3] == 3;
        GameState.font.setStyle(0);
        ScreenRenderer.drawPanel(GameState.screenGraphics, 60, 116, 120, 24, 12243688, 2965845);
        if (z2) {
            GameState.animSprite.draw(GameState.screenGraphics, 7 + ((GameState.animTick / 6) % 2), 187, 148, 0, 0, 0);
        }
        GameState.font.drawText(GameState.screenGraphics, GameState.getString(GameState.stringTable, 169), 120, 127, 3);
    }

    /**
     * Redraws the party-slot highlight, then clears the one-shot triggers pendingSlot, slotFlagA
     * and slotFlagB so that each request causes one redraw. If any trigger or redrawNeeded is set,
     * the frame and slot 0 are drawn first. A pending slot then paints over the same swatch at
     * (148, 224) with its own colour and makes itself the selected slot.
     */
    public static void drawHighlightAndReset() {
        GameState.font.setStyle(1);
        if (GameState.redrawNeeded || GameState.slotFlagA == 1 || GameState.slotFlagB == 1 || GameState.pendingSlot != -1) {
            ScreenRenderer.drawFrame(92, 189, 140, 86, 8, 16777215, 16777215);
            // Masking with 16777215 keeps only the low 24 bits of the palette entry, so any bits
            // above the RGB part cannot reach setColor through drawFilledBox.
            int i = GameState.palette[GameState.partyIndices[0]][0] & 16777215;
            GameState.setSelectedSlot(0);
            ScreenRenderer.drawFilledBox(GameState.screenGraphics, 148, 224, 28, 16, i);
        }
        if (GameState.pendingSlot != -1) {
            int i2 = GameState.pendingSlot;
            int i3 = 0;
            // Slot 0 takes its colour from column 0 of palette and every other slot from column 1
            // of altPalette. Both are indexed by the party member stored in partyIndices for that
            // slot, so pendingSlot must be a valid index into partyIndices.
            if (i2 == 0) {
                i3 = GameState.palette[GameState.partyIndices[i2]][0] & 16777215;
            } else {
                i3 = GameState.altPalette[GameState.partyIndices[i2]][1] & 16777215;
            }
            GameState.setSelectedSlot(i2);
            ScreenRenderer.drawFilledBox(GameState.screenGraphics, 148, 224, 28, 16, i3);
        }
        // The reset happens even when nothing was drawn, so a trigger set earlier in this frame is
        // used up here and must be raised again to draw once more.
        GameState.pendingSlot = -1;
        GameState.slotFlagB = 0;
        GameState.slotFlagA = 0;
    }

    /**
     * state[15] packs two values: the selector index in the bits above the lowest (state[15] >> 1)
     * and the side in the lowest bit. For example, 7 gives index 3 and side 1. prepareSelector
     * runs before both are applied, and after rendering, lastX and lastY are copied back to
     * state[14] and state[13] for code that reads the cursor position.
     */
    public static void drawSelector() {
        GameState.prepareSelector();
        GameState.selector.setIndex(GameState.state[15] >> 1);
        GameState.selector.side = GameState.state[15] % 2;
        GameState.selector.render(GameState.screenGraphics);
        GameState.state[14] = GameState.selector.lastX;
        GameState.state[13] = GameState.selector.lastY;
    }

    /**
     * Draws the row at y 88. Its value is string dayOffset + 136 when globals[0] is 0 and
     * dayOffset + 141 otherwise, so the two variants sit five entries apart: dayOffset 2 picks 138
     * or 143. dayOffset must stay in a range whose entries exist in stringTable.
     */
    public static void drawDayPanel() {
        GameState.font.setStyle(0);
        ScreenRenderer.drawPanel(GameState.screenGraphics, 26, 88, 188, 24, 12243688, 2965845);
        int i = GameState.dayOffset;
        if (GameState.globals[0] == 0) {
            GameState.font.drawText(GameState.screenGraphics, GameState.getString(GameState.stringTable, i + 136), 157, 99, 3);
        } else {
            GameState.font.drawText(GameState.screenGraphics, GameState.getString(GameState.stringTable, i + 141), 157, 99, 3);
        }
        GameState.font.drawText(GameState.screenGraphics, GameState.getString(GameState.stringTable, 168), 28, 99, 6);
    }

    /**
     * Formats clockMillis as a 12-hour string with no space before the suffix. For example,
     * 32100000 ms is below 43200000 and so AM; 32100000 / 3600000 gives hour 8, and the remainder
     * of 3300000 gives 55 minutes, so the result is "8:55AM". Minutes below 10 get a leading zero,
     * and hour 0 is shown as 12, so 0 ms gives "12:00AM".
     */
    public static String formatClockTime() {
        int i = GameState.clockMillis;
        boolean z = false;
        // Only values strictly above one day are folded back. Exactly 86400000 stays, passes the
        // PM test below and formats as "12:00PM".
        if (i > 86400000) {
            i -= 86400000;
        }
        if (i >= 43200000) {
            i -= 43200000;
            z = true;
        }
        int i2 = i / 3600000;
        int i3 = i - (i2 * 3600000);
        int i4 = i2 == 0 ? 12 : i2;
        int i5 = i3 / 60000;
        return new StringBuffer().append("").append(i4).append(":").append(i5 < 10 ? "0" : "").append(i5)
                .append(z ? "PM" : "AM").toString();
    }

    /**
     * Adds i milliseconds (a negative i moves back) to the game clock and carries whole days into
     * clockDays. One call folds at most one day, so i should stay within plus or minus 86400000 to
     * keep clockMillis in range. It then applies hourly stat changes while globals[2160] is
     * positive and state[0] is not 9. Last, it fires the type-0 events if the five-minute bucket
     * changed.
     */
    public static void advanceClock(int i) {
        GameState.clockMillis += i;
        if (GameState.clockMillis > 86400000) {
            GameState.clockMillis -= 86400000;
            GameState.clockDays++;
            // On a day rollover the values 2 and 4 in globals[2051] step down to 1 and 3. Other
            // values are left unchanged, and a backward rollover does not touch this byte.
            if (GameState.globals[2051] == 2) {
                GameState.globals[2051] = 1;
            }
            if (GameState.globals[2051] == 4) {
                GameState.globals[2051] = 3;
            }
        }
        if (GameState.clockMillis < 0) {
            GameState.clockMillis += 86400000;
            GameState.clockDays--;
        }
        // i2 counts the hour boundaries this step has passed. It is capped at 5 before any stat is
        // changed.
        if (GameState.globals[2160] > 0 && GameState.state[0] != 9) {
            int i2 = 0;
            // minuteMarker latches when the minute-of-hour reads 0, so repeated calls that land
            // inside minute 0 count that hour only once. The latch reopens as soon as the minute
            // reaches 1 or more.
            if (((GameState.clockMillis % 3600000) / 60000) == 0 && GameState.minuteMarker == 0) {
                i2 = 0 + 1;
                GameState.minuteMarker = 1;
            } else if (GameState.minuteMarker == 1 && ((GameState.clockMillis % 3600000) / 60000) >= 1) {
                GameState.minuteMarker = 0;
            }
            // Also counts an hour when the previous minute-of-hour plus the minute part of this
            // step exceeds 60. For example, starting at minute 55 and adding 10 minutes gives 65,
            // which counts. Only minutes below an hour in i enter this sum, so a step of exactly
            // one hour adds nothing here.
            if (((GameState.clockMillis - i) % 3600000) / 60000 + ((i % 3600000) / 60000) > 60) {
                i2++;
            }
            if (i2 > 0) {
                // The cap keeps a large jump, for example after a long skip, from adding more than
                // five hours' worth of change at once.
                if (i2 > 5) {
                    i2 = 5;
                }
                // Each counted hour adds 2 to each of globals[34] to [37]. globals[35] gains one
                // more per hour when globals[34] is at 70 or above, and globals[36] gains one more
                // when globals[37] is. For example, one hour with globals[34] = 75 adds 3 to
                // globals[35] and 2 to each of the other three.
                int i3 = i2 * 2;
                int i4 = i2 * 2;
                int i5 = i2 * 2;
                int i6 = i2 * 2;
                if (GameState.globals[37] >= 70) {
                    i5 += i2;
                }
                if (GameState.globals[34] >= 70) {
                    i3 += i2;
                }
                // The sums are cast back to byte, so a result above 127 wraps to a negative value
                // before the loop below checks the range.
                byte[] bArr = GameState.globals;
                bArr[35] = (byte) (bArr[35] + i3);
                byte[] bArr2 = GameState.globals;
                bArr2[34] = (byte) (bArr2[34] + i4);
                byte[] bArr3 = GameState.globals;
                bArr3[36] = (byte) (bArr3[36] + i5);
                byte[] bArr4 = GameState.globals;
                bArr4[37] = (byte) (bArr4[37] + i6);
                // Values above 100 are brought back to 100. Each of the four is then copied into
                // state[18] to [21], which is the snapshot that hasStatChanges compares against,
                // so these four no longer report as changed.
                for (int i7 = 0; i7 < 4; i7++) {
                    if (GameState.globals[i7 + 34] > 100) {
                        GameState.globals[i7 + 34] = 100;
                    } else if (GameState.globals[i7 + 34] < 0) {
                        GameState.globals[i7 + 34] = 100;
                    }
                    GameState.state[i7 + 18] = GameState.globals[i7 + 34];
                }
                // reactionText ends up as the text of the highest-numbered stat among the four
                // that is at 70 or more, because a later match overwrites an earlier one. It stays
                // empty when none qualifies.
                GameState.reactionText = "";
                for (int i8 = 0; i8 < 4; i8++) {
                    if (GameState.globals[i8 + 34] >= 70) {
                        GameState.reactionText = GameState.getText(GameState.reactionTexts, i8);
                    }
                }
                // The first four statFlags are cleared only when an hourly change was applied on
                // this call.
                GameState.statFlags[0] = 0;
                GameState.statFlags[1] = 0;
                GameState.statFlags[2] = 0;
                GameState.statFlags[3] = 0;
            }
        }
        // state[31] holds the last five-minute bucket, clockMillis / 300000. When the bucket
        // changes, type-0 events are dispatched once. A step that jumps over several buckets, such
        // as an 11-minute syncClock step, still fires them only once.
        if (GameState.state[31] != GameState.clockMillis / 300000) {
            GameState.state[31] = GameState.clockMillis / 300000;
            dispatchEventsFor(0);
        }
    }

    /**
     * While clockSyncPending is set, each call moves the clock toward targetMillis and targetDays.
     * It steps 11 minutes while more than 11 minutes remain and 1 minute while more than 1 minute
     * remains, then snaps to the target and clears the flag. For example, 30 minutes away takes
     * two 11-minute steps, seven 1-minute steps and then a snap. Every step goes through
     * advanceClock, so hourly stat changes and five-minute events happen during the catch-up.
     */
    public static void syncClock() {
        int abs = Math.abs((GameState.targetMillis + (GameState.targetDays * 86400000)) - (GameState.clockMillis + (GameState.clockDays * 86400000)));
        if (GameState.clockSyncPending) {
            if (abs > 660000) {
                advanceClock(660000);
            } else if (abs > 60000) {
                advanceClock(60000);
            } else {
                GameState.clockMillis = GameState.targetMillis;
                GameState.clockDays = GameState.targetDays;
                GameState.clockSyncPending = false;
            }
        }
    }

    /**
     * Sets globals[70] and globals[2118] to 1 and records a time window. eventMillis and eventDays
     * become the current clock plus i, and eventEndMillis and eventEndDays lie six hours (21600000
     * ms) after that. Each is folded back into a single day with its day count adjusted. For
     * example, at 20:00 with i = 3600000 the window opens at 21:00 the same day and ends at 03:00
     * on the next.
     */
    public static void setPendingTimes(int i) {
        GameState.globals[70] = 1;
        GameState.globals[2118] = 1;
        int i2 = i;
        GameState.eventMillis = GameState.clockMillis;
        GameState.eventDays = GameState.clockDays;
        GameState.eventMillis += i2;
        if (GameState.eventMillis > 86400000) {
            GameState.eventMillis -= 86400000;
            GameState.eventDays++;
        }
        if (GameState.eventMillis < 0) {
            GameState.eventMillis += 86400000;
            GameState.eventDays--;
        }
        // The six-hour length and the one-day carry are fixed here; only the start offset comes
        // from the caller. chooseReaction passes one hour.
        int i3 = 21600000;
        int i4 = 1;
        GameState.eventEndMillis = GameState.eventMillis;
        GameState.eventEndDays = GameState.eventDays;
        GameState.eventEndMillis += i3;
        if (GameState.eventEndMillis > 86400000) {
            GameState.eventEndMillis -= 86400000;
            GameState.eventEndDays += i4;
        }
        if (GameState.eventEndMillis < 0) {
            GameState.eventEndMillis += 86400000;
            GameState.eventEndDays -= i4;
        }
    }

    /**
     * Runs opcode 161 with the current actor's eventId when that actor is due, then stores its
     * eventKey and the current time. It is due when intervalMinutes is 0 or less, when it has
     * never fired (-1), when its event key changed, or when the time since the last run reaches
     * intervalMinutes plus jitterMinutes. That time is wrapped across midnight: from 23:50 to
     * 00:10 it is (600000 - 85800000 + 86400000) % 86400000 = 20 minutes. loadEntity must have set
     * Actor.currentIndex and the interval fields first.
     */
    public static void sendUpdateIfDue() {
        if (GameState.lastTriggerTimes != null && (Actor.intervalMinutes <= 0 || GameState.lastTriggerTimes[Actor.currentIndex] == -1 || GameState.lastEventKeys[Actor.currentIndex] != Actor.eventKey || (GameState.clockMillis - GameState.lastTriggerTimes[Actor.currentIndex] + 86400000) % 86400000 >= (Actor.intervalMinutes + Actor.jitterMinutes) * 60000)) {
            ScriptInterpreter.executeOpcode(161, Actor.eventId, -1, -1, -1);
            GameState.lastEventKeys[Actor.currentIndex] = Actor.eventKey;
            GameState.lastTriggerTimes[Actor.currentIndex] = GameState.clockMillis;
        }
    }

    /**
     * Reads actor i's 16-byte record at offset i * 16 in actorData into the Actor statics that
     * sendUpdateIfDue reads. Each field is a big-endian unsigned 16-bit value: jitter at byte 2,
     * interval at 4, eventId at 8, dataHead at 10, dataTrail at 12 and dataTail at 14. Interval
     * and jitter are multiplied by 5 on load, so a stored 3 becomes 15 minutes. actorData must
     * hold at least (i + 1) * 16 bytes.
     */
    public static void loadEntity(int i) {
        Actor.currentIndex = i;
        Actor.dataHead = ((GameState.actorData[(i << 4) + 10] & 255) << 8) | (GameState.actorData[(i << 4) + 10 + 1] & 255);
        Actor.dataTail = ((GameState.actorData[(i << 4) + 14] & 255) << 8) | (GameState.actorData[(i << 4) + 14 + 1] & 255);
        Actor.eventId = ((GameState.actorData[(i << 4) + 8] & 255) << 8) | (GameState.actorData[(i << 4) + 8 + 1] & 255);
        Actor.dataTrail = ((GameState.actorData[(i << 4) + 12] & 255) << 8) | (GameState.actorData[(i << 4) + 12 + 1] & 255);
        Actor.intervalMinutes = (((GameState.actorData[(i << 4) + 4] & 255) << 8) | (GameState.actorData[(i << 4) + 4 + 1] & 255)) * 5;
        Actor.jitterMinutes = (((GameState.actorData[(i << 4) + 2] & 255) << 8) | (GameState.actorData[(i << 4) + 2 + 1] & 255)) * 5;
    }

    /**
     * When touchKey is non-zero, splits reactionText into lines and switches to screen mode 1 with
     * state[6] = -5 and state[7] = 0. Otherwise the pending text is dropped. setScreenState saves
     * the old mode in state[1] but leaves state[6] and state[7] as written here.
     */
    public static void showPendingMessage() {
        if (GameState.touchKey != 0) {
            splitLines(GameState.reactionText);
            GameState.state[6] = -5;
            GameState.state[7] = 0;
            setScreenState(1);
        } else {
            GameState.reactionText = "";
        }
    }

    /**
     * Draws 147 horizontal lines from y 42 to 188. Each line's colour is computed by
     * ScreenRenderer.blendColor from i2, i and the row's position out of 147. The inset shrinks
     * row by row: row 0 has inset 16 (x 104 to 136), row 73 gives 16 - ((49 << 4) / 100) = 9, and
     * row 146 gives 1 (x 89 to 151). A rounded shape in colour i2 is then filled at y 173.
     */
    static void drawGradientPanel(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        for (int i9 = 0; i9 < 147; i9++) {
            int i10 = 16 - ((((i9 * 100) / 147) << 4) / 100);
            graphics.setColor(ScreenRenderer.blendColor(i2, i, i9, 147));
            graphics.drawLine(88 + i10, i9 + 42, 152 - i10, i9 + 42);
        }
        graphics.setColor(i2);
        graphics.fillRoundRect(88, 173, 64, 32, 64, 32);
    }

    // Splits the text at ']' into GameState.lines, starting at line 1 and using at most 15 lines.
    static void splitLines(String str) {
        // Clearing the reference and calling System.gc() before the new allocation asks for the
        // old lines to be collected first. The new array has 16 slots, and slot 0 is left null
        // because filling starts at 1.
        GameState.lines = null;
        System.gc();
        GameState.lines = new String[16];
        int i = 1;
        int length = str.length();
        for (int i2 = 0; i2 < length; i2++) {
            if (str.charAt(i2) != ']') {
                String[] strArr = GameState.lines;
                if (strArr[i] != null) {
                    strArr[i] = strArr[i] + str.charAt(i2);
                } else {
                    strArr[i] = "" + str.charAt(i2);
                }
            } else if (i < 15) {
                i++;
            }
        }
        GameState.state[4] = i;
        GameState.state[5] = 1;
    }

    /**
     * Counts break markers: each '|', each real newline character, and each two-character escape
     * made of a backslash followed by n or N. For example, the text a|b followed by a backslash, n
     * and c counts 2. The length check stops a trailing backslash from reading past the end, and
     * an escape pair is counted once, at its backslash.
     */
    static int countLineBreaks(String str) {
        int i = 0;
        int length = str.length();
        for (int i2 = 0; i2 < length; i2++) {
            if (str.charAt(i2) == '|' || ((i2 != length - 1 && str.charAt(i2) == '\\' && (str.charAt(i2 + 1) == 'n' || str.charAt(i2 + 1) == 'N')) || str.charAt(i2) == '\n')) {
                i++;
            }
        }
        return i;
    }

    /**
     * Returns the squared distance after dropping the low 4 bits of each axis difference, which
     * matches the >> 4 conversion from world to screen units in drawSprites. For example,
     * differences of 100 and 50 become 6 and 3, giving 36 + 9 = 45. Differences below 16 count as
     * 0.
     */
    static int squaredDistance(int i, int i2, int i3, int i4) {
        int abs = Math.abs(i - i3) >> 4;
        int abs2 = Math.abs(i2 - i4) >> 4;
        return (abs * abs) + (abs2 * abs2);
    }

    /**
     * Quicksorts the inclusive range i to i2 of sortIndex so that sortKeys[sortIndex[k]] ascends;
     * sortKeys itself is never reordered. The pivot is the key at the middle position, and after
     * the scans cross, the parts on each side are sorted recursively. Callers must pass bounds
     * inside sortIndex, and entries with equal keys may end in any order.
     */
    static void sortByPriority(int i, int i2) {
        int i3 = i;
        int i4 = i2;
        int i5 = GameState.sortKeys[GameState.sortIndex[(i + i2) / 2]];
        // The loop is a single partition pass. The if branch advances the left scan; the else
        // branch runs the right scan, swaps and checks whether the scans have crossed.
        while (true) {
            // The left scan stops at i2 and the right scan at i, so a run of keys that are all
            // below or all above the pivot cannot run outside the range.
            if (i3 < i2 && GameState.sortKeys[GameState.sortIndex[i3]] < i5) {
                i3++;
            } else {
                while (i4 > i && i5 < GameState.sortKeys[GameState.sortIndex[i4]]) {
                    i4--;
                }
                if (i3 <= i4) {
                    int i6 = GameState.sortIndex[i3];
                    GameState.sortIndex[i3] = GameState.sortIndex[i4];
                    GameState.sortIndex[i4] = i6;
                    i3++;
                    i4--;
                }
                if (i3 > i4) {
                    if (i < i4) {
                        sortByPriority(i, i4);
                    }
                    if (i3 < i2) {
                        sortByPriority(i3, i2);
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Sets state[0] to the screen mode i and applies that mode's menu setup. For every mode except
     * 3, the previous mode is saved in state[1]. Entering mode 3 instead ensures the player stands
     * on walkable ground and leaves state[1] as it was. Afterwards refreshMenu is cleared unless
     * the new mode is 1, 6, 10, 11, 12, 13, 14, 16, 22, 24 or 26, and redrawNeeded is always set.
     */
    static void setScreenState(int i) {
        GameState.pendingRefresh = false;
        if (i != 3) {
            GameState.state[1] = GameState.state[0];
        } else if (!Actor.isWalkable(Actor.player.worldX, Actor.player.worldY, true)) {
            // Search outward in diagonal steps for the nearest walkable spot.
            int i3 = 0;
            int i4 = 0;
            int i5 = 0;
            int i6 = 0;
            int i7 = 0;
            int i8 = 0;
            boolean z = false;
            // Tries the four diagonal corners at a growing distance, adding 5 to the step at the
            // start of each round of four. The first candidates are (+80, -80), (+80, +80), (-80,
            // +80) and (-80, -80) world units from the player, then the same at 160. Straight up,
            // down and sideways are never tried. The search gives up once the step reaches 200,
            // and the player then stays where it was.
            while (!z && i8 < 200) {
                if (i4 == 0) {
                    i8 += 5;
                    i3 = 0 + (i8 << 4);
                    i5 = 0 - (i8 << 4);
                    i4++;
                } else if (i4 == 1) {
                    i3 = 0 + (i8 << 4);
                    i5 = 0 + (i8 << 4);
                    i4++;
                } else if (i4 == 2) {
                    i3 = 0 - (i8 << 4);
                    i5 = 0 + (i8 << 4);
                    i4++;
                } else if (i4 == 3) {
                    i3 = 0 - (i8 << 4);
                    i5 = 0 - (i8 << 4);
                    i4 = 0;
                }
                i6 = i3 + Actor.player.worldX;
                i7 = i5 + Actor.player.worldY;
                if (Actor.isWalkable(i6, i7, true)) {
                    z = true;
                    Actor.player.worldX = i6;
                    Actor.player.worldY = i7;
                }
                // Clearing the offsets each pass keeps every candidate relative to the player's
                // starting position, because the player is moved only on success.
                i3 = 0;
                i5 = 0;
            }
        }
        // Per-mode menu setup. menuPosA and menuPosB take one of a few fixed pairs, and modes
        // without a case keep their previous values.
        switch (i) {
            case 0:
                GameState.menuPosA = 112;
                GameState.menuPosB = 21;
                break;
            // Mode 11 sets menu state 3 and then falls through into the mode-1 setup, so its own
            // menuPos writes are repeated there.
            case 11:
                GameState.setMenuState(3);
                GameState.menuPosA = -1;
                GameState.menuPosB = 2;
                // falls through
            case 1:
                GameState.menuPosA = -1;
                GameState.menuPosB = 2;
                // In menuMode 1, entering mode 1 clears state[22], [23], [24], [26] and [27],
                // resets the battle view and drops choices. state[25] is left alone. In any other
                // menu mode it only flags the menu for refresh and redraw.
                if (GameState.menuMode == 1) {
                    GameState.state[22] = 0;
                    GameState.state[23] = 0;
                    GameState.state[24] = 0;
                    GameState.state[26] = 0;
                    GameState.state[27] = 0;
                    ScreenRenderer.resetBattle();
                    GameState.choices = null;
                } else {
                    GameState.refreshMenu = true;
                    GameState.redrawMenu = true;
                }
                break;
            case 4:
            case 5:
                GameState.menuPosA = 1;
                GameState.menuPosB = 5;
                break;
            case 6:
                GameState.menuPosA = 1;
                GameState.menuPosB = 5;
                // Mode 6 allocates one choice slot more than there are menu entries, so
                // menuEntries must already be set.
                GameState.choices = new String[GameState.menuEntries.length + 1];
                GameState.refreshMenu = true;
                GameState.redrawMenu = true;
                break;
            case 7:
                ScreenRenderer.resetCursor();
                GameState.menuPosA = 1;
                break;
            case 10:
                GameState.menuPosA = 1;
                GameState.menuPosB = 5;
                GameState.menuFlags[3] = 6;
                GameState.refreshMenu = true;
                GameState.redrawMenu = true;
                break;
            // Modes 12, 13, 14 and 16 flag the menu for refresh and redraw, then fall through to
            // the setup shared with 15, 18, 19, 21 and 27. The checks on i further down add the
            // parts specific to 12, 13 and 14.
            case 12:
            case 13:
            case 14:
            case 16:
                GameState.refreshMenu = true;
                GameState.redrawMenu = true;
                // falls through
            case 15:
            case 18:
            case 19:
            case 21:
            case 27:
                GameState.menuFlags[1] = 1;
                GameState.menuFlags[2] = 0;
                GameState.menuPosA = 1;
                GameState.menuPosB = 5;
                GameState.menuFlags[3] = 2;
                // Mode 14 clears menuFlags[1] again and resets pendingCount. Modes 12 and 13 reset
                // spawnCount. The other modes in this group keep only the shared setup.
                if (i == 14) {
                    GameState.menuFlags[1] = 0;
                    GameState.pendingCount = 0;
                    break;
                }
                if (i != 12 && i != 13) {
                    break;
                }
                GameState.spawnCount = 0;
                break;
            case 17:
                GameState.menuFlags[1] = 0;
                GameState.menuFlags[2] = 0;
                GameState.menuPosA = 1;
                GameState.menuPosB = 5;
                // Bit 3 (value 8) of flagBits makes mode 17 use menuFlags[3] = 1 instead of 0.
                if ((GameState.flagBits & 8) != 0) {
                    GameState.menuFlags[3] = 1;
                    break;
                }
                GameState.menuFlags[3] = 0;
                break;
            case 20:
                GameState.menuFlags[1] = 0;
                GameState.menuFlags[2] = 0;
                GameState.menuPosA = 1;
                GameState.menuPosB = 5;
                GameState.menuFlags[3] = 33;
                break;
            case 22:
            case 24:
                GameState.menuPosA = 1;
                GameState.menuPosB = 5;
                GameState.refreshMenu = true;
                GameState.redrawMenu = true;
                break;
            case 25:
                ScreenRenderer.resetCursor();
                GameState.menuFlags[1] = 0;
                GameState.menuFlags[2] = 0;
                GameState.menuPosA = 1;
                GameState.menuPosB = 5;
                GameState.menuFlags[3] = 102;
                break;
            case 26:
                GameState.menuPosA = 1;
                GameState.menuPosB = 2;
                GameState.refreshMenu = true;
                GameState.redrawMenu = true;
                break;
            default:
                break;
        }
        // The old mode was saved to state[1] before this write, except on entry to mode 3. The
        // refreshMenu test below therefore checks the new mode.
        GameState.state[0] = i;
        if (!(GameState.state[0] == 1 || GameState.state[0] == 6 || GameState.state[0] == 10 || GameState.state[0] == 24 || GameState.state[0] == 22 || GameState.state[0] == 26 || GameState.state[0] == 12 || GameState.state[0] == 13 || GameState.state[0] == 14 || GameState.state[0] == 16 || GameState.state[0] == 11)) {
            GameState.refreshMenu = false;
        }
        GameState.redrawNeeded = true;
    }

    /**
     * Draws actors in the order that rebuildDrawOrder leaves in sortIndex (positions into
     * actorOrder), then the marker overlays. The last marker's screen position is stored in
     * state[37] and state[38]. World coordinates become screen pixels by adding the camera offset
     * and shifting right by 4: worldX 1600 with cameraX -320 gives 1280 >> 4 = 80.
     */
    public static void drawSprites(Graphics graphics) {
        GameState.rebuildDrawOrder();
        int i = 0;
        // state[2] is the number of sortIndex entries to walk.
        while (i < GameState.state[2]) {
            Actor actor = GameState.actors[GameState.actorOrder[GameState.sortIndex[i]]];
            // An active actor is drawn if its mode is non-zero, or its mode is 0 and its kind is
            // 1. Within that, category-1 actors are drawn only while the menu is being redrawn,
            // while state[0] is 2, or when they are flagged or of kind 1.
            if (actor.isActive() && (actor.mode != 0 || (actor.mode == 0 && actor.kind == 1))) {
                if (actor.category != 1 || GameState.redrawMenu || GameState.state[0] == 2 || ((actor.category == 1 && actor.flagged) || (actor.category == 1 && actor.kind == 1))) {
                    actor.drawn = true;
                    // An exception from one actor's draw is caught so the rest of the list is
                    // still drawn. drawn has already been set to true for that actor.
                    try {
                        actor.draw(graphics);
                    } catch (Exception unused) {
                    }
                }
                if (actor.category == 1) {
                    int i2 = (actor.worldX + GameState.cameraX) >> 4;
                    int i3 = (actor.worldY + GameState.cameraY) >> 4;
                    int i4 = i3;
                    // For category-1 actors other than kind 1, the marker sits 70 pixels higher
                    // but never above y 40. For example, screen y 90 gives 20, which is raised to
                    // 40.
                    if (actor.kind != 1 && (i4 = i3 - 70) < 40) {
                        i4 = 40;
                    }
                    // The marker appears only on a selected actor while globals[2159] is 1, x lies
                    // within the 240-pixel width and Actor.busy is 0. Kind 26 moves it 20 pixels
                    // down. It cycles through frames 9 to 13 with animTick.
                    if (actor.selected && GameState.globals[2159] == 1 && i2 >= 0 && i2 < 240 && Actor.busy == 0) {
                        if (actor.kind == 26) {
                            i4 += 20;
                        }
                        GameState.state[37] = i2;
                        GameState.state[38] = i4;
                        GameState.animSprite.draw(graphics, 9 + (GameState.animTick % 5), i2, i4, 0, 0, 0);
                    }
                }
            } else if (Actor.selectedId == actor.id) {
                int i5 = (actor.worldX + GameState.cameraX) >> 4;
                int i6 = (actor.worldY + GameState.cameraY) >> 4;
                if ((GameState.state[0] != 3 && GameState.state[0] != 2 && GameState.state[0] == 0 && (Actor.controlMode == 0 || Actor.controlMode == 1)) || (GameState.state[0] == 1 && GameState.state[6] == -2)) {
                    if (!actor.hidden) {
                        GameState.animSprite.draw(graphics, 34 + (GameState.animTick % 5), i5 + actor.offsetX, i6 + actor.offsetY, 0, 0, 0);
                    }
                }
            } else if (actor.selected && GameState.globals[2159] == 1) {
                int i7 = (actor.worldX + GameState.cameraX) >> 4;
                int i8 = (actor.worldY + GameState.cameraY) >> 4;
                if (!actor.hidden) {
                    int i9 = i8;
                    if (actor.kind != 1 && (i9 = i8 - 70) < 40) {
                        i9 = 40;
                    }
                    if (actor.kind == 26) {
                        i9 += 20;
                    }
                    GameState.animSprite.draw(graphics, 9 + (GameState.animTick % 5), i7 + actor.offsetX, i9, 0, 0, 0);
                }
            }
            i++;
        }
        // A pending index takes priority. Its icon is drawn, the index is cleared so the next
        // frame does not repeat it, and the method returns before the hovered-actor marker.
        if (Actor.pendingIndex != -1) {
            Actor actor2 = GameState.actors[Actor.pendingIndex];
            Actor.pendingIndex = -1;
            int i10;
            int i11;
            // The point is moved on a 44-pixel grid by size values from params. With params[1]
            // equal to 64 they come from params[3] and params[2]; otherwise params[1] % 8 + 1 and
            // params[1] / 8 + 1 are used. For example, params[1] = 9 gives 2 and 2, so x moves by
            // ((44 << 4) + (44 << 4)) >> 1 = 704 and y by (22 << 4) = 352 world units.
            if (actor2.params[1] == 64) {
                i10 = actor2.worldX + (((((actor2.params[3] * 44) / 2) << 4) + (((actor2.params[2] * 44) / 2) << 4)) >> 1);
                i11 = actor2.worldY - (((actor2.params[3] * 44) / 4) << 4);
            } else {
                i10 = actor2.worldX + ((((((actor2.params[1] % 8) + 1) * 44) / 2 << 4) + ((((actor2.params[1] / 8) + 1) * 44) / 2 << 4)) >> 1);
                i11 = actor2.worldY - (((((actor2.params[1] % 8) + 1) * 44) / 4) << 4);
            }
            int i12 = (i10 + GameState.cameraX) >> 4;
            int i13 = (i11 + GameState.cameraY) >> 4;
            // The icon frame cycles through 360 to 364, advancing every two animTick counts, and
            // is drawn 10 pixels below the computed point.
            GameState.iconSprite.draw(graphics, 360 + ((GameState.animTick % 10) >> 1), i12, i13 + 10, 0, 0, 0);
            return;
        }
        // The hovered marker needs a hovered actor of category 5 and globals[2159] at 1. It is
        // skipped in modes 1 and 2, and in mode 4 while state[51] is positive.
        if (GameState.hoveredActor == null || GameState.hoveredActor.category != 5 || GameState.globals[2159] != 1 || ((GameState.state[0] == 4 && GameState.state[51] > 0) || GameState.state[0] == 2 || GameState.state[0] == 1)) {
            return;
        }
        int i28;
        int i29;
        if (GameState.hoveredActor.params[1] == 64) {
            i28 = GameState.hoveredActor.worldX + (((((GameState.hoveredActor.params[3] * 44) / 2) << 4) + (((GameState.hoveredActor.params[2] * 44) / 2) << 4)) >> 1);
            i29 = GameState.hoveredActor.worldY - (((GameState.hoveredActor.params[3] * 44) / 4) << 4);
        } else {
            i28 = GameState.hoveredActor.worldX + ((((((GameState.hoveredActor.params[1] % 8) + 1) * 44) / 2 << 4) + ((((GameState.hoveredActor.params[1] / 8) + 1) * 44) / 2 << 4)) >> 1);
            i29 = GameState.hoveredActor.worldY - (((((GameState.hoveredActor.params[1] % 8) + 1) * 44) / 4) << 4);
        }
        // The screen position is stored even when isObscured reports the point as covered and
        // nothing is drawn.
        GameState.state[37] = (i28 + GameState.cameraX) >> 4;
        GameState.state[38] = (i29 + GameState.cameraY) >> 4;
        if (!Actor.isObscured(i28, i29)) {
            GameState.animSprite.draw(graphics, 9 + (GameState.animTick % 5), GameState.state[37], GameState.state[38], 0, 0, 0);
        }
    }

    /**
     * Ticks each active actor among the first state[3] slots and marks it pendingUpdate, skipping
     * null slots. An inactive actor that still has pendingUpdate set gets one callback: onExit for
     * category 4, after its params are published in lastParams, or onRest for category-1 actors
     * other than kind 1. The flag is then cleared. Other inactive actors keep the flag. The player
     * update is skipped while state[0] is 2.
     */
    public static void updateEntities() {
        for (int i = 0; i < GameState.state[3]; i++) {
            if (GameState.actors[i] != null) {
                if (GameState.actors[i].isActive()) {
                    GameState.actors[i].tick();
                    GameState.actors[i].pendingUpdate = true;
                } else if (GameState.actors[i].pendingUpdate) {
                    if (GameState.actors[i].category == 4) {
                        GameState.lastParams = GameState.actors[i].params;
                        GameState.actors[i].onExit();
                        GameState.actors[i].pendingUpdate = false;
                    }
                    if (GameState.actors[i].category == 1 && GameState.actors[i].kind != 1) {
                        GameState.actors[i].onRest();
                        GameState.actors[i].pendingUpdate = false;
                    }
                }
            }
        }
        if (GameState.state[0] != 2) {
            Actor.updatePlayer();
        }
    }

    /**
     * Returns 1 when any of the twelve stats globals[34] to [45] differs from its snapshot in
     * state[18] to [29], or has a positive pendingStat entry, and 0 otherwise. advanceClock
     * refreshes only the first four snapshots, so a change in globals[38] to [45] stays reported
     * until its snapshot is updated.
     */
    public static int hasStatChanges() {
        int i = 0;
        for (int i2 = 0; i2 < 12; i2++) {
            if (GameState.globals[i2 + 34] != GameState.state[i2 + 18] || GameState.pendingStat[i2] > 0) {
                i = 1;
            }
        }
        return i;
    }

    /**
     * Gives the player a one-point path 20 units (state[36], scaled by 16) from actor along the x
     * axis: +x when facing is 1 and -x for any other facing, at the same y. For example, worldX
     * 1000 with facing 1 gives 1320. Afterwards the path restarts at index 0 and actor becomes
     * Actor.activeActor, which chooseReaction reads.
     */
    public static void moveCharacter(Actor actor, int i) {
        GameState.state[36] = 20;
        Actor.player.path = null;
        System.gc();
        Actor.player.path = new int[2];
        if (Actor.player.facing == 1) {
            Actor.player.path[0] = actor.worldX + (GameState.state[36] << 4);
        } else {
            Actor.player.path[0] = actor.worldX - (GameState.state[36] << 4);
        }
        Actor.player.path[1] = actor.worldY;
        int[] iArr = new int[4];
        // pathBuffer is copied into a fixed 4-element array, so it must hold at most 4 entries or
        // the copy throws ArrayIndexOutOfBoundsException.
        for (int i2 = 0; i2 < Actor.player.pathBuffer.length; i2++) {
            iArr[i2] = Actor.player.pathBuffer[i2];
        }
        // When the point is not walkable, pathBuffer is put back from the copy taken before the
        // check, actorMoved is set and only the speed changes. A walkable point gets action 3 as
        // well as the speed.
        if (!Actor.isWalkable(Actor.player.path[0], Actor.player.path[1], true)) {
            for (int i3 = 0; i3 < Actor.player.pathBuffer.length; i3++) {
                Actor.player.pathBuffer[i3] = iArr[i3];
            }
            GameState.actorMoved = true;
            Actor.player.setSpeed(i);
        } else {
            Actor.player.setAction(3);
            Actor.player.setSpeed(i);
        }
        Actor.player.pathIndex = 0;
        Actor.activeActor = actor;
    }

    /**
     * Returns 1 if bit i3 is set in one of actor i's flag bytes, and 0 otherwise. The byte is
     * globals[150 + unit * 19 + 15 + (i2 - 1)], where unit is params[12] of the actor that
     * findActor(i) returns. i2 = 1 and 2 therefore select offsets 15 and 16 of the unit's 19-byte
     * block. For example, unit 3, i2 = 2 and bit 5 test value 32 in globals[223].
     */
    public static int hasFlag(int i, int i2, int i3) {
        int i4 = 1 << i3;
        int i5 = 150 + (GameState.findActor(i).params[12] * 19) + 15 + (i2 - 1);
        int i6 = 0;
        if ((GameState.globals[i5] & i4) == i4) {
            i6 = 1;
        }
        return i6;
    }

    /**
     * Uses the same addressing as hasFlag. i4 = 1 sets the bit and any other value clears it, and
     * the other seven bits of the byte are left unchanged. Setting bit 7 makes the stored byte
     * negative.
     */
    public static void setFlag(int i, int i2, int i3, int i4) {
        int i5 = 1 << i3;
        int i6 = 150 + (GameState.findActor(i).params[12] * 19) + 15 + (i2 - 1);
        if (i4 == 1) {
            GameState.globals[i6] |= i5;
            return;
        }
        GameState.globals[i6] &= ~i5;
    }

    // Picks the active actor's reaction to the chosen action and queues the matching script opcodes.
    public static void chooseReaction(int action, int option) {
        // The six move flags are reset to a fixed pattern on every call, before any decision is
        // made.
        Actor.moveFlag1 = 1;
        Actor.moveFlag2 = 0;
        Actor.moveFlag3 = 1;
        Actor.moveFlag4 = 1;
        Actor.moveFlag5 = 0;
        Actor.moveFlag6 = 1;
        // reactionArgs gathers this reaction's inputs: [2] the unit row, [1] the actor id, [4] the
        // action, [5] the option and [6] the unit's affinity byte. For actions below 4 it also
        // records [9], a unitTable column; [8] and [11] are filled further down.
        Actor target = Actor.activeActor;
        GameState.reactionArgs[2] = target.params[12];
        GameState.reactionArgs[1] = target.params[14];
        GameState.reactionArgs[4] = action;
        GameState.reactionArgs[5] = option;
        GameState.reactionArgs[6] = GameState.globals[150 + GameState.reactionArgs[2] * 19];
        if (action < 4) {
            // unitTable holds one 201-byte row per unit, and the column read is
            // columnTable[option] + 32. For example, unit 2 with columnTable value 5 reads byte 2
            // * 201 + 37 = 439.
            int columnIndex = GameState.columnTable[option] + 32;
            GameState.reactionArgs[9] = GameState.unitTable[GameState.reactionArgs[2] * 201 + columnIndex];
        }
        // params[28] of the active actor is set to 3 whatever reaction follows.
        target.params[28] = 3;
        // reactionId and reactionTime start at -1, meaning none. reactionExtra starts empty, and
        // branches below fill these in.
        GameState.reactionId = -1;
        GameState.reactionTime = -1;
        GameState.reactionExtra = "";
        byte stat45 = GameState.globals[45];
        byte stat44 = GameState.globals[44];
        byte stat36 = GameState.globals[36];
        byte stat39 = GameState.globals[39];
        byte stat42 = GameState.globals[42];
        byte stat41 = GameState.globals[41];
        byte stat38 = GameState.globals[38];
        byte playerSide = GameState.globals[0];
        // actor is the GameState.actors entry found for activeActor. Its params[12] selects the
        // unit row and block, and its params[14] is the id passed to hasFlag and setFlag.
        Actor actor = GameState.actors[GameState.actorIndexOf(Actor.activeActor)];
        int actorId = actor.params[14];
        int unitIndex = actor.params[12];
        byte trait20 = GameState.unitTable[unitIndex * 201 + 20];
        byte trait21 = GameState.unitTable[unitIndex * 201 + 21];
        byte trait22 = GameState.unitTable[unitIndex * 201 + 22];
        byte trait19 = GameState.unitTable[unitIndex * 201 + 19];
        byte unitSide = GameState.unitTable[unitIndex * 201 + 1];
        byte trait30 = GameState.unitTable[unitIndex * 201 + 30];
        // otherSide is 1 when the unit's side byte (column 1) differs from globals[0].
        int otherSide = 0;
        if (unitSide != playerSide) {
            otherSide = 1;
        }
        byte firstThreshold = GameState.unitTable[unitIndex * 201 + 26];
        byte secondThreshold = GameState.unitTable[unitIndex * 201 + 27];
        int specialUnit = 0;
        // Units 2 and 3 are marked as specialUnit. Several branches below also test them directly
        // together with globals[2003].
        if (unitIndex == 2 || unitIndex == 3) {
            specialUnit = 1;
        }
        // The unit's 19-byte block at globals[150 + unit * 19] supplies affinity at offset 0 and
        // the values at offsets 13, 14 and 17. Offsets 15 and 16 are the flag bytes.
        byte affinity = GameState.globals[150 + actor.params[12] * 19];
        byte unitStat14 = GameState.globals[150 + actor.params[12] * 19 + 14];
        byte unitStat13 = GameState.globals[150 + actor.params[12] * 19 + 13];
        byte unitStat17 = GameState.globals[150 + actor.params[12] * 19 + 17];
        int flag1Bit0 = hasFlag(actorId, 1, 0);
        int flag1Bit1 = hasFlag(actorId, 1, 1);
        int passedFirst;
        // The first gate passes when affinity exceeds column 26, bit 0 of flag byte 1 is clear and
        // the unit is on the other side. The second needs affinity above column 27 with bit 0 set
        // and bit 1 clear. Each result is also stored in bit 2 or bit 3 of flag byte 1. For
        // example, affinity 40, column 26 = 35, bit 0 clear and other side give passedFirst = 1.
        if (affinity > firstThreshold && flag1Bit0 == 0 && otherSide == 1) {
            passedFirst = 1;
            setFlag(actorId, 1, 2, 1);
        } else {
            passedFirst = 0;
            setFlag(actorId, 1, 2, 0);
        }
        int passedSecond;
        if (affinity > secondThreshold && flag1Bit1 == 0 && flag1Bit0 == 1 && otherSide == 1) {
            passedSecond = 1;
            setFlag(actorId, 1, 3, 1);
        } else {
            passedSecond = 0;
            setFlag(actorId, 1, 3, 0);
        }
        // These snapshots are taken before any branch changes flags, so a setFlag inside a branch
        // does not alter later tests in the same call. Actions 6 and 11 call hasFlag again
        // instead.
        int flag1Bit6 = hasFlag(actorId, 1, 6);
        int flag2Bit0 = hasFlag(actorId, 2, 0);
        int flag2Bit1 = hasFlag(actorId, 2, 1);
        int flag2Bit2 = hasFlag(actorId, 2, 2);
        int flag2Bit3 = hasFlag(actorId, 2, 3);
        // Bit 4 of flag byte 2 is set once offset 17 is positive, and this method never clears it.
        if (unitStat17 > 0) {
            setFlag(actorId, 2, 4, 1);
        }
        int flag2Bit5 = hasFlag(actorId, 2, 5);
        int high41 = 0;
        int high39 = 0;
        int high44 = 0;
        int high36 = 0;
        int high45 = 0;
        int high42 = 0;
        int veryHigh41 = 0;
        // Threshold bits from the global stats: 30 for globals[45], [41], [44] and [42], 40 for
        // globals[39], and 70 for globals[36] and, as veryHigh41, for globals[41].
        if (stat45 >= 30) {
            high45 = 1;
        }
        if (stat41 >= 30) {
            high41 = 1;
        }
        if (stat41 >= 70) {
            veryHigh41 = 1;
        }
        if (stat39 >= 40) {
            high39 = 1;
        }
        if (stat44 >= 30) {
            high44 = 1;
        }
        if (stat36 >= 70) {
            high36 = 1;
        }
        if (stat42 >= 30) {
            high42 = 1;
        }
        int hostile = 0;
        int friendly = 0;
        int lowStat14 = 0;
        int highStat14 = 0;
        // Unit-level bits: hostile when affinity is negative, friendly from 30 up, lowStat14 at 20
        // or below and highStat14 from 50 up at offset 14. Values from 21 to 49 set neither of the
        // last two.
        if (affinity < 0) {
            hostile = 1;
        }
        if (affinity >= 30) {
            friendly = 1;
        }
        if (unitStat14 <= 20) {
            lowStat14 = 1;
        }
        if (unitStat14 >= 50) {
            highStat14 = 1;
        }
        int selAction = GameState.reactionArgs[4];
        int selOption = GameState.reactionArgs[5];
        int columnValue = GameState.reactionArgs[9];
        int reaction = -1;
        // The first stage maps the action, and for actions 1 and 4 also the option, to a reaction
        // number and usually a reactionTime. An action outside 0 to 15 or an unlisted option
        // leaves reaction at -1, which matches no case in the second stage. Action 4 still sets a
        // time of 39.
        switch (selAction) {
            case 0:
                reaction = 0;
                GameState.reactionTime = 30;
                break;
            case 1:
                switch (selOption) {
                    case 0:
                        reaction = 8;
                        GameState.reactionTime = 95;
                        break;
                    case 1:
                        reaction = 7;
                        GameState.reactionTime = 27;
                        break;
                    case 2:
                        reaction = 9;
                        GameState.reactionTime = 46;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                reaction = 2;
                GameState.reactionTime = 39;
                break;
            case 3:
                reaction = 5;
                GameState.reactionTime = 30;
                break;
            case 4:
                switch (selOption) {
                    case 0:
                        reaction = 17;
                        break;
                    case 1:
                        reaction = 18;
                        break;
                    case 2:
                        reaction = 19;
                        break;
                    case 3:
                        reaction = 20;
                        break;
                    case 4:
                        reaction = 30;
                        break;
                    default:
                        break;
                }
                GameState.reactionTime = 39;
                break;
            case 5:
                reaction = 12;
                break;
            case 6:
                // Action 6 picks reaction 14 or 13 from a fresh read of bit 2 of flag byte 2, the
                // bit that reaction 13 sets on success.
                if (hasFlag(actorId, 2, 2) == 1) {
                    reaction = 14;
                    GameState.reactionTime = 32;
                    break;
                }
                reaction = 13;
                GameState.reactionTime = 30;
                break;
            case 7:
                reaction = 15;
                GameState.reactionTime = 30;
                break;
            case 8:
                reaction = 21;
                GameState.reactionTime = 48;
                break;
            case 9:
                reaction = 22;
                GameState.reactionTime = 48;
                break;
            case 10:
                reaction = 23;
                GameState.reactionTime = 49;
                break;
            case 11:
                // Action 11 gives reaction 10 until bit 5 of flag byte 2 is set, which reaction
                // 10's affinity branch does, and reaction 11 after that.
                if (hasFlag(actorId, 2, 5) == 0) {
                    reaction = 10;
                    GameState.reactionTime = 39;
                    break;
                }
                reaction = 11;
                GameState.reactionTime = 30;
                break;
            case 12:
                reaction = 26;
                GameState.reactionTime = 7;
                break;
            case 13:
                reaction = 25;
                GameState.reactionTime = 34;
                break;
            case 14:
                reaction = 27;
                GameState.reactionTime = 22;
                break;
            case 15:
                reaction = 28;
                GameState.reactionTime = 77;
                break;
            default:
                break;
        }
        // reactionArgs[8] keeps the reaction number, including -1.
        GameState.reactionArgs[8] = reaction;
        int textIndex = -1;
        // globals[1904] at 1 becomes 2 when reaction 19 is chosen with more than 29 coins, and
        // drops to 0 on any other outcome. Other values of this byte are left alone.
        if (reaction == 19 && GameState.coins > 29 && GameState.globals[1904] == 1) {
            GameState.globals[1904] = 2;
        } else if (GameState.globals[1904] == 1) {
            GameState.globals[1904] = 0;
        }
        // The second stage sets reactionId and a text index. Each case is an ordered chain where
        // the first matching test wins, so reordering the ifs changes results. textIndex -1 means
        // no text, -100 keeps whatever reactionExtra the branch set, and any other value is looked
        // up in responseTexts afterwards.
        switch (reaction) {
            case 0:
                if (hostile == 1) {
                    GameState.reactionId = 67;
                    textIndex = 0;
                    break;
                }
                if (trait21 == 1 && high45 == 1) {
                    GameState.reactionId = 88;
                    textIndex = 59;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 1 && lowStat14 == 1) {
                    GameState.reactionId = 84;
                    textIndex = 1;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 2 && lowStat14 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 2;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 90;
                    textIndex = 1;
                    break;
                }
                if (high36 == 1 && trait20 == 0) {
                    GameState.reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (flag1Bit6 == 1) {
                    GameState.reactionId = 83;
                    break;
                }
                if (lowStat14 == 1) {
                    GameState.reactionId = 39;
                    textIndex = 1;
                    break;
                }
                if (passedSecond == 1 || passedFirst == 1) {
                    GameState.reactionId = 71;
                    if (passedFirst == 1) {
                        textIndex = 4;
                        break;
                    }
                    textIndex = 63;
                    break;
                }
                // Reaction 0 comes only from action 0, so reactionArgs[9] was filled for this
                // call. When no earlier test matches, that column value picks the reply, and
                // reactionExtra repeats lastReactionText.
                if (columnValue == 4) {
                    GameState.reactionId = 50;
                    GameState.reactionExtra = GameState.lastReactionText;
                    textIndex = -100;
                    break;
                }
                if (columnValue == 1) {
                    GameState.reactionId = 49;
                    GameState.reactionExtra = GameState.lastReactionText;
                    textIndex = -100;
                    break;
                }
                if (columnValue == 0 && trait21 == 1) {
                    GameState.reactionId = 81;
                    GameState.reactionExtra = GameState.lastReactionText;
                    textIndex = -100;
                    break;
                }
                if (columnValue == 0 && highStat14 == 1) {
                    GameState.reactionId = 80;
                    GameState.reactionExtra = GameState.lastReactionText;
                    textIndex = -100;
                    break;
                }
                if (columnValue == 0 && high39 == 1) {
                    GameState.reactionId = 78;
                    GameState.reactionExtra = GameState.lastReactionText;
                    textIndex = -100;
                    break;
                }
                if (columnValue == 0 && unitStat13 >= 30) {
                    GameState.reactionId = 79;
                    GameState.reactionExtra = GameState.lastReactionText;
                    textIndex = -100;
                    break;
                }
                if (columnValue == 0) {
                    GameState.reactionId = 40;
                    GameState.reactionExtra = GameState.lastReactionText;
                    textIndex = -100;
                    break;
                }
                if (columnValue == 2 && trait21 == 1) {
                    GameState.reactionId = 88;
                    GameState.reactionExtra = GameState.lastReactionText;
                    textIndex = -100;
                    break;
                }
                if (columnValue == 2) {
                    GameState.reactionId = 102;
                    GameState.reactionExtra = GameState.lastReactionText;
                    textIndex = -100;
                    break;
                }
                GameState.reactionId = 39;
                GameState.reactionExtra = "THIS SHOULDNT HAPPEN, SHOULD HAVE A TEXT REACTION" + GameState.lastReactionText;
                textIndex = -1;
                break;
            case 2:
                if (hostile == 1) {
                    GameState.reactionId = 60;
                    textIndex = 0;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 1 && lowStat14 == 1) {
                    GameState.reactionId = -1;
                    textIndex = 8;
                    break;
                }
                if (high45 == 1 && trait21 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 45;
                    break;
                }
                if (flag2Bit0 == 1 || flag2Bit1 == 1) {
                    GameState.reactionId = 60;
                    textIndex = 6;
                    break;
                }
                // stat42 > affinity compares a global stat byte directly with this unit's affinity
                // byte.
                if (trait21 == 0 && stat42 > affinity && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 72;
                    textIndex = 47;
                    break;
                }
                if (lowStat14 == 1) {
                    GameState.reactionId = 75;
                    textIndex = 48;
                    break;
                }
                if (high45 == 1 && highStat14 == 1) {
                    GameState.reactionId = 69;
                    textIndex = 50;
                    break;
                }
                if (friendly == 1 && lowStat14 == 0) {
                    GameState.reactionId = 76;
                    textIndex = 51;
                    break;
                }
                if (flag2Bit3 == 0 && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 77;
                    textIndex = 54;
                    break;
                }
                GameState.reactionId = 69;
                textIndex = 51;
                break;
            case 5:
                if (hostile == 1) {
                    GameState.reactionId = 105;
                    textIndex = 9;
                    break;
                }
                if (high45 == 1 && (flag2Bit0 == 1 || flag2Bit1 == 1)) {
                    GameState.reactionId = 60;
                    textIndex = 52;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 1 && lowStat14 == 1) {
                    GameState.reactionId = 28;
                    textIndex = 9;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 75;
                    textIndex = 9;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 2 && lowStat14 == 1) {
                    GameState.reactionId = 84;
                    textIndex = 1;
                    break;
                }
                if (high45 == 1 && trait21 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 45;
                    break;
                }
                if (high45 == 1 && flag2Bit2 == 1) {
                    GameState.reactionId = 74;
                    textIndex = 55;
                    break;
                }
                if (flag2Bit0 == 1 || flag2Bit1 == 1) {
                    GameState.reactionId = 28;
                    textIndex = 9;
                    break;
                }
                GameState.reactionId = 39;
                textIndex = 56;
                break;
            case 7:
                if (flag2Bit0 == 1 || flag2Bit1 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 62;
                    break;
                }
                if (high36 == 1 && trait20 == 0) {
                    GameState.reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (hostile == 1) {
                    GameState.reactionId = 62;
                    textIndex = 62;
                    break;
                }
                if (high45 == 1 && trait21 == 1) {
                    GameState.reactionId = -1;
                    textIndex = 61;
                    break;
                }
                if (high44 == 0 && trait21 == 1) {
                    GameState.reactionId = 88;
                    textIndex = 60;
                    break;
                }
                if (passedSecond == 1 || passedFirst == 1) {
                    GameState.reactionId = 71;
                    if (passedFirst == 1) {
                        textIndex = 4;
                        break;
                    }
                    textIndex = 63;
                    break;
                }
                if (high44 == 1) {
                    GameState.reactionId = 41;
                    textIndex = 57;
                    break;
                }
                if (highStat14 == 1) {
                    GameState.reactionId = 41;
                    textIndex = 57;
                    break;
                }
                if (friendly == 1) {
                    GameState.reactionId = 41;
                    textIndex = 57;
                    break;
                }
                GameState.reactionId = 83;
                textIndex = 57;
                break;
            case 8:
                if (flag2Bit1 == 1 || flag2Bit0 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 62;
                    break;
                }
                if (trait20 == 0 && high36 == 1) {
                    GameState.reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (hostile == 1) {
                    GameState.reactionId = 62;
                    textIndex = 60;
                    break;
                }
                if (high45 == 1 && trait21 == 1) {
                    GameState.reactionId = 60;
                    textIndex = 61;
                    break;
                }
                if (high44 == 0 && trait21 == 1) {
                    GameState.reactionId = 88;
                    textIndex = 60;
                    break;
                }
                if (passedFirst == 1 || passedSecond == 1) {
                    GameState.reactionId = 71;
                    if (passedFirst == 1) {
                        textIndex = 4;
                        break;
                    }
                    textIndex = 63;
                    break;
                }
                if (highStat14 == 1 && veryHigh41 == 1) {
                    GameState.reactionId = 41;
                    textIndex = -100;
                    break;
                }
                if (friendly == 1 && veryHigh41 == 1) {
                    GameState.reactionId = 41;
                    textIndex = -100;
                    break;
                }
                GameState.reactionId = 83;
                textIndex = 57;
                break;
            case 9:
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 1) {
                    GameState.reactionId = 84;
                    textIndex = 10;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 3) {
                    GameState.reactionId = 90;
                    textIndex = 10;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 2) {
                    GameState.reactionId = 60;
                    textIndex = 10;
                    break;
                }
                if (hostile == 1) {
                    GameState.reactionId = 60;
                    textIndex = 62;
                    break;
                }
                if (high45 == 1 && trait21 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 61;
                    break;
                }
                if (passedSecond == 1 || passedFirst == 1) {
                    GameState.reactionId = 71;
                    if (passedFirst == 1) {
                        textIndex = 4;
                        break;
                    }
                    textIndex = 63;
                    break;
                }
                if (highStat14 == 1 && veryHigh41 == 1) {
                    GameState.reactionId = 41;
                    textIndex = 57;
                    break;
                }
                if (friendly == 1 && veryHigh41 == 1) {
                    GameState.reactionId = 41;
                    textIndex = 57;
                    break;
                }
                GameState.reactionId = 83;
                textIndex = 57;
                break;
            case 10:
                // At affinity 20 or more, reaction 10 sets bit 5 of flag byte 2, after which
                // action 11 maps to reaction 11.
                if (affinity >= 20) {
                    GameState.reactionId = 30;
                    textIndex = 12;
                    setFlag(actorId, 2, 5, 1);
                    break;
                }
                if (flag2Bit3 == 0) {
                    GameState.reactionId = 83;
                    textIndex = 13;
                    break;
                }
                if (affinity < 20) {
                    GameState.reactionId = 83;
                    textIndex = 14;
                    break;
                }
                GameState.reactionId = -1;
                textIndex = 11;
                break;
            case 11: {
                // unitKind reads the same params[12] value as unitIndex.
                int unitKind = actor.params[12];
                // While globals[2003] is below 7, units 2 and 3 are answered with text 32 before
                // any other test.
                if (GameState.globals[2003] < 7 && (unitIndex == 2 || unitIndex == 3)) {
                    GameState.reactionId = 87;
                    textIndex = 32;
                    break;
                }
                if (hostile == 1) {
                    GameState.reactionId = 67;
                    textIndex = 0;
                    break;
                }
                if (trait22 == 1) {
                    GameState.reactionId = 87;
                    break;
                }
                if (GameState.globals[86] == unitIndex) {
                    GameState.reactionId = 87;
                    textIndex = 28;
                    break;
                }
                if (otherSide == 0 && affinity <= 80) {
                    GameState.reactionId = 87;
                    textIndex = 15;
                    break;
                }
                if (high45 == 1 && trait21 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 16;
                    break;
                }
                if (lowStat14 == 1) {
                    GameState.reactionId = 83;
                    textIndex = 17;
                    break;
                }
                // 127 in globals[87] is the value that resetGameState stores and reaction 14
                // restores. Any other value that is not this unit leads to text 18.
                if (GameState.globals[87] != 127 && GameState.globals[87] != unitIndex) {
                    GameState.reactionId = 83;
                    textIndex = 18;
                    break;
                }
                if (otherSide == 0 && affinity >= 81 && (unitKind == 31 || unitKind == 32)) {
                    // This grant opens a one-hour window through setPendingTimes, which also sets
                    // globals[2118] to 1, and increments offset 17 of the unit's block.
                    setPendingTimes(3600000);
                    GameState.reactionId = 48;
                    GameState.reactionExtra = GameState.getText(GameState.eventTexts, 12);
                    GameState.globals[150 + actor.params[12] * 19 + 17]++;
                    textIndex = -100;
                    break;
                }
                if (unitStat14 < 50) {
                    GameState.reactionId = 48;
                    textIndex = 28;
                    break;
                }
                if (unitKind != 31 && unitKind != 32) {
                    GameState.reactionId = 87;
                    textIndex = 27;
                    break;
                }
                if (unitStat14 < 50 && unitKind != 31 && unitKind != 32) {
                    setPendingTimes(3600000);
                    GameState.reactionId = 50;
                    GameState.reactionExtra = GameState.getText(GameState.eventTexts, 12);
                    GameState.globals[150 + actor.params[12] * 19 + 17]++;
                    textIndex = -100;
                    break;
                }
                // globals[1510] lets this grant through once and is set to 1 on first use.
                if (GameState.globals[1510] == 0) {
                    GameState.globals[1510] = 1;
                    setPendingTimes(3600000);
                    GameState.reactionId = 50;
                    GameState.reactionExtra = GameState.getText(GameState.eventTexts, 12);
                    textIndex = -100;
                    GameState.globals[150 + actor.params[12] * 19 + 17]++;
                    break;
                }
                // With globals[2118] at 1 the reply is reaction 29 with event text 12. Otherwise
                // reactionId stays -1, and the actor's own event runs at the end.
                if (GameState.globals[2118] == 1) {
                    GameState.reactionId = 29;
                    GameState.reactionExtra = GameState.getText(GameState.eventTexts, 12);
                    textIndex = -100;
                }
                break;
            }
            case 12:
                // Reaction 12 sets neither an id nor a text and only requests a menu redraw.
                // Because reactionId stays -1, the actor's params[23] event runs at the end.
                textIndex = -100;
                GameState.redrawMenu = true;
                break;
            case 13:
                // Success for reaction 13 requires, in order: not hostile, trait22 not 1, bit 3 of
                // flag byte 2 set and the other side, affinity above 30, globals[87] at 127, the
                // unit not in globals[86], unit 31 or 32, then bit 5 of byte 2 and bits 0 and 1 of
                // byte 1. Success sets bit 2 and clears bit 0 of byte 2, and records the unit in
                // globals[87].
                if (GameState.globals[2003] < 7 && (unitIndex == 2 || unitIndex == 3)) {
                    GameState.reactionId = 87;
                    textIndex = 33;
                    break;
                }
                if (hostile == 1) {
                    GameState.reactionId = -1;
                    break;
                }
                if (trait22 == 1) {
                    GameState.reactionId = -1;
                    break;
                }
                if (flag2Bit3 == 0 || otherSide == 0) {
                    GameState.reactionId = 39;
                    textIndex = 21;
                    break;
                }
                if (affinity <= 30) {
                    GameState.reactionId = 39;
                    textIndex = 22;
                    break;
                }
                if (GameState.globals[87] != 127) {
                    GameState.reactionId = 39;
                    textIndex = 18;
                    break;
                }
                if (GameState.globals[86] == unitIndex) {
                    GameState.reactionId = 39;
                    textIndex = 50;
                    break;
                }
                if (unitIndex != 31 && unitIndex != 32) {
                    GameState.reactionId = 87;
                    textIndex = 27;
                    break;
                }
                if (flag2Bit5 == 0) {
                    GameState.reactionId = 87;
                    textIndex = 5;
                    break;
                }
                if (flag1Bit0 == 0) {
                    GameState.reactionId = 87;
                    textIndex = 4;
                    break;
                }
                if (flag1Bit1 == 0) {
                    GameState.reactionId = 87;
                    textIndex = 63;
                    break;
                }
                if (unitIndex != 2 && (unitIndex != 3 || GameState.globals[2003] < 7)) {
                    GameState.reactionId = 44;
                    textIndex = -100;
                    setFlag(actorId, 2, 2, 1);
                    setFlag(actorId, 2, 0, 0);
                    GameState.globals[87] = (byte) unitIndex;
                    break;
                }
                GameState.reactionId = 44;
                textIndex = -100;
                setFlag(actorId, 2, 2, 1);
                setFlag(actorId, 2, 0, 0);
                GameState.globals[87] = (byte) unitIndex;
                if (GameState.globals[2003] == 7) {
                    GameState.globals[2003] = 8;
                }
                break;
            case 14:
                // Reaction 14 reverses reaction 13's success. It clears bit 0 of byte 1 and bit 2
                // of byte 2, sets bit 0 of byte 2, restores globals[87] to 127 and stores the unit
                // in globals[88]. When globals[2003] is 6, it also runs opcodes 133, 138 and 216.
                GameState.reactionId = 85;
                textIndex = 23;
                setFlag(actorId, 1, 0, 0);
                setFlag(actorId, 2, 2, 0);
                setFlag(actorId, 2, 0, 1);
                GameState.globals[87] = 127;
                GameState.globals[88] = (byte) unitIndex;
                if (GameState.globals[2003] == 6) {
                    ScriptInterpreter.executeOpcode(133, -3, 8, -1, -1);
                    ScriptInterpreter.executeOpcode(138, 49, -1, -1, -1);
                    ScriptInterpreter.executeOpcode(216, 32, -1, -1, -1);
                }
                break;
            case 17:
                if (trait21 == 1 && high45 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 29;
                    break;
                }
                if (unitStat13 >= 70) {
                    GameState.reactionId = 92;
                    textIndex = 30;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 1 && lowStat14 == 1) {
                    GameState.reactionId = 84;
                    textIndex = 1;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 31;
                    textIndex = 1;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 2 && lowStat14 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 2;
                    break;
                }
                if (high36 == 1 && trait20 == 0) {
                    GameState.reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (passedSecond == 1 || passedFirst == 1) {
                    GameState.reactionId = 71;
                    if (passedFirst == 1) {
                        textIndex = 4;
                        break;
                    }
                    textIndex = 63;
                    break;
                }
                // Reactions 17, 18 and 19 require 25, 30 and 40 coins but charge 5, 10 and 20, and
                // set state[44] to 12 on purchase. Reaction 20 requires 70 and charges 50. For
                // example, 27 coins for reaction 17 leaves 22.
                if (GameState.coins < 25) {
                    GameState.reactionId = 34;
                    textIndex = 36;
                    break;
                }
                GameState.reactionId = 96;
                GameState.coins -= 5;
                GameState.state[44] = 12;
                break;
            case 18:
                if (trait21 == 1 && high45 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 29;
                    break;
                }
                if (high36 == 1 && trait20 == 0) {
                    GameState.reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (passedSecond == 1 || passedFirst == 1) {
                    GameState.reactionId = 71;
                    if (passedFirst == 1) {
                        textIndex = 4;
                        break;
                    }
                    textIndex = 63;
                    break;
                }
                if (GameState.coins < 30) {
                    GameState.reactionId = 34;
                    textIndex = 36;
                    break;
                }
                GameState.reactionId = 100;
                GameState.coins -= 10;
                GameState.state[44] = 12;
                break;
            case 19:
                if (trait21 == 1 && high45 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 29;
                    break;
                }
                if (high36 == 1 && trait20 == 0) {
                    GameState.reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (passedSecond == 1 || passedFirst == 1) {
                    GameState.reactionId = 71;
                    if (passedFirst == 1) {
                        textIndex = 4;
                        break;
                    }
                    textIndex = 63;
                    break;
                }
                if (GameState.coins < 40) {
                    GameState.reactionId = 34;
                    textIndex = 36;
                    break;
                }
                GameState.reactionId = 94;
                GameState.coins -= 20;
                GameState.state[44] = 12;
                break;
            case 20:
                if (GameState.coins < 70) {
                    GameState.reactionId = 34;
                    textIndex = 36;
                    break;
                }
                GameState.reactionId = 101;
                GameState.reactionExtra = "";
                textIndex = -100;
                GameState.coins -= 50;
                GameState.state[44] = 12;
                break;
            case 21:
                if (hostile == 1) {
                    GameState.reactionId = 67;
                    textIndex = 16;
                    break;
                }
                if (trait21 == 1 && high45 == 1) {
                    GameState.reactionId = 67;
                    break;
                }
                if (unitStat13 >= 70) {
                    GameState.reactionId = 46;
                    break;
                }
                if (flag2Bit3 == 0) {
                    GameState.reactionId = 39;
                    textIndex = 21;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 1 && lowStat14 == 1) {
                    GameState.reactionId = 45;
                    textIndex = 8;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 59;
                    textIndex = 1;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 2 && lowStat14 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 2;
                    break;
                }
                if (high36 == 1 && trait20 == 0) {
                    GameState.reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (unitStat13 >= 30 && otherSide == 1) {
                    GameState.reactionId = 46;
                    break;
                }
                if (trait21 == 1 && affinity <= 30) {
                    GameState.reactionId = 60;
                    break;
                }
                if (trait19 == 3 && lowStat14 == 1 && affinity <= 30) {
                    GameState.reactionId = 64;
                    textIndex = 1;
                    break;
                }
                if (high41 == 1 && affinity <= 30) {
                    GameState.reactionId = 66;
                    break;
                }
                if (affinity < 30) {
                    GameState.reactionId = 65;
                    textIndex = 22;
                    break;
                }
                if (trait19 == 2 && lowStat14 == 1) {
                    GameState.reactionId = 60;
                    break;
                }
                if (trait19 == 1 && lowStat14 == 1) {
                    GameState.reactionId = 45;
                    textIndex = 8;
                    break;
                }
                if (trait21 == 0 && stat42 > affinity) {
                    GameState.reactionId = 58;
                    break;
                }
                if (trait21 == 0 && high42 == 1 && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 58;
                    break;
                }
                GameState.reactionId = 45;
                break;
            case 22:
                // For units 2 and 3 while globals[2003] is 5 or 6, reactions 22 and 23 move that
                // value on. It becomes 6, with text 34 and opcodes 138 and 216, while globals[87]
                // holds another value. Once globals[87] is 127 it becomes 7, with text 35, bit 0
                // of flag byte 1 set and opcode 138.
                if ((GameState.globals[2003] == 5 || GameState.globals[2003] == 6) && (unitIndex == 2 || unitIndex == 3)) {
                    if (GameState.globals[87] != 127) {
                        GameState.reactionId = 65;
                        textIndex = 34;
                        GameState.globals[2003] = 6;
                        ScriptInterpreter.executeOpcode(138, 50, -1, -1, -1);
                        ScriptInterpreter.executeOpcode(216, 40, -1, -1, -1);
                        break;
                    }
                    GameState.reactionId = 47;
                    setFlag(actor.params[14], 1, 0, 1);
                    textIndex = 35;
                    GameState.globals[2003] = 7;
                    ScriptInterpreter.executeOpcode(138, 52, -1, -1, -1);
                    break;
                }
                if (hostile == 1) {
                    GameState.reactionId = 67;
                    textIndex = 22;
                    break;
                }
                if (trait21 == 1 && high45 == 1) {
                    GameState.reactionId = 67;
                    break;
                }
                if (unitStat13 >= 70) {
                    GameState.reactionId = 46;
                    setFlag(actor.params[14], 1, 0, 1);
                    break;
                }
                if (flag2Bit3 == 0) {
                    GameState.reactionId = 39;
                    textIndex = 21;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 1 && lowStat14 == 1) {
                    GameState.reactionId = 63;
                    textIndex = 1;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 59;
                    textIndex = 1;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 2 && lowStat14 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 2;
                    break;
                }
                if (high36 == 1 && trait20 == 0) {
                    GameState.reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (unitStat13 >= 30 && otherSide == 1) {
                    GameState.reactionId = 46;
                    setFlag(actor.params[14], 1, 0, 1);
                    break;
                }
                if (passedSecond == 1 || passedFirst == 1) {
                    GameState.reactionId = 47;
                    setFlag(actor.params[14], 1, 0, 1);
                    break;
                }
                // Reaction 22 compares affinity with the unit's first threshold (column 26), where
                // reaction 21 uses a fixed 30.
                if (trait21 == 1 && affinity <= firstThreshold) {
                    GameState.reactionId = 60;
                    break;
                }
                if (trait19 == 3 && lowStat14 == 1 && affinity <= firstThreshold) {
                    GameState.reactionId = 64;
                    textIndex = 1;
                    break;
                }
                if (high41 == 1 && affinity <= firstThreshold) {
                    GameState.reactionId = 66;
                    break;
                }
                if (affinity <= firstThreshold) {
                    GameState.reactionId = 65;
                    textIndex = 24;
                    break;
                }
                if (trait19 == 2 && lowStat14 == 1) {
                    GameState.reactionId = 60;
                    break;
                }
                if (trait19 == 1 && lowStat14 == 1) {
                    GameState.reactionId = 45;
                    textIndex = 8;
                    setFlag(actor.params[14], 1, 0, 1);
                    break;
                }
                if (trait21 == 0 && stat42 > affinity) {
                    GameState.reactionId = 58;
                    setFlag(actor.params[14], 1, 0, 1);
                    break;
                }
                if (trait21 == 0 && high42 == 1 && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 58;
                    setFlag(actor.params[14], 1, 0, 1);
                    break;
                }
                GameState.reactionId = 45;
                setFlag(actor.params[14], 1, 0, 1);
                break;
            case 23:
                if ((GameState.globals[2003] == 5 || GameState.globals[2003] == 6) && (unitIndex == 2 || unitIndex == 3)) {
                    if (GameState.globals[87] != 127) {
                        GameState.reactionId = 65;
                        textIndex = 34;
                        GameState.globals[2003] = 6;
                        ScriptInterpreter.executeOpcode(138, 50, -1, -1, -1);
                        ScriptInterpreter.executeOpcode(216, 40, -1, -1, -1);
                        break;
                    }
                    GameState.reactionId = 47;
                    setFlag(actor.params[14], 1, 0, 1);
                    textIndex = 35;
                    GameState.globals[2003] = 7;
                    ScriptInterpreter.executeOpcode(138, 52, -1, -1, -1);
                    break;
                }
                if (hostile == 1) {
                    GameState.reactionId = 67;
                    textIndex = 22;
                    break;
                }
                if (trait21 == 1 && high45 == 1) {
                    GameState.reactionId = 67;
                    break;
                }
                if (unitStat13 >= 70) {
                    GameState.reactionId = -1;
                    setFlag(actorId, 1, 1, 1);
                    break;
                }
                if (flag2Bit3 == 0) {
                    GameState.reactionId = 67;
                    textIndex = 21;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 1 && lowStat14 == 1) {
                    GameState.reactionId = 63;
                    textIndex = 1;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 59;
                    textIndex = 1;
                    break;
                }
                if ((flag2Bit0 == 1 || flag2Bit1 == 1) && trait19 == 2 && lowStat14 == 1) {
                    GameState.reactionId = 67;
                    textIndex = 2;
                    break;
                }
                if (high36 == 1 && trait20 == 0) {
                    GameState.reactionId = 83;
                    textIndex = 3;
                    break;
                }
                if (unitStat13 >= 30 && otherSide == 1) {
                    GameState.reactionId = -1;
                    setFlag(actorId, 1, 1, 1);
                    break;
                }
                if (passedSecond == 1) {
                    GameState.reactionId = 55;
                    setFlag(actorId, 1, 1, 1);
                    break;
                }
                // Reaction 23 mixes a fixed 70 with the unit's second threshold (column 27). It
                // also refuses while bit 0 of flag byte 1 is clear, and most of its successes set
                // bit 1 of that byte.
                if (trait21 == 1 && affinity <= 70) {
                    GameState.reactionId = 60;
                    break;
                }
                if (trait19 == 3 && lowStat14 == 1 && affinity <= 70) {
                    GameState.reactionId = 64;
                    textIndex = 1;
                    break;
                }
                if (high41 == 1 && affinity <= secondThreshold) {
                    GameState.reactionId = 66;
                    break;
                }
                if (affinity <= secondThreshold || flag1Bit0 == 0) {
                    GameState.reactionId = 65;
                    textIndex = 24;
                    break;
                }
                if (trait19 == 2 && lowStat14 == 1) {
                    GameState.reactionId = 60;
                    break;
                }
                if (trait19 == 1 && lowStat14 == 1) {
                    GameState.reactionId = 55;
                    textIndex = 8;
                    setFlag(actorId, 1, 1, 1);
                    break;
                }
                if (trait21 == 0 && stat42 > affinity) {
                    GameState.reactionId = 56;
                    setFlag(actorId, 1, 1, 1);
                    break;
                }
                if (trait21 == 0 && high42 == 1 && trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 56;
                    setFlag(actorId, 1, 1, 1);
                    break;
                }
                if (unitStat17 >= 3) {
                    GameState.reactionId = 55;
                    setFlag(actorId, 1, 1, 1);
                    break;
                }
                GameState.reactionId = 55;
                setFlag(actorId, 1, 1, 1);
                break;
            case 25:
                if (specialUnit == 1) {
                    GameState.reactionId = 66;
                    textIndex = 26;
                    break;
                }
                if (veryHigh41 == 1) {
                    GameState.reactionId = 87;
                    textIndex = -100;
                    break;
                }
                if (trait21 == 1) {
                    GameState.reactionId = 52;
                    textIndex = -100;
                    break;
                }
                if (lowStat14 == 1 && trait19 == 3) {
                    GameState.reactionId = 90;
                    textIndex = -100;
                    break;
                }
                if (lowStat14 == 1 && trait19 == 1) {
                    GameState.reactionId = 84;
                    textIndex = -100;
                    break;
                }
                if (lowStat14 == 1 && trait19 == 2) {
                    GameState.reactionId = 67;
                    textIndex = -100;
                    break;
                }
                GameState.reactionId = 93;
                textIndex = -100;
                break;
            case 26:
                GameState.reactionId = 66;
                textIndex = 58;
                break;
            case 27:
                if (trait22 == 1) {
                    GameState.reactionId = 40;
                    textIndex = 31;
                    break;
                }
                if (specialUnit == 1) {
                    GameState.reactionId = 66;
                    break;
                }
                // Unit side 1 against player side 0 gives reaction 70. Otherwise globals[38],
                // checked against limits that depend on column 30, decides the outcome. For
                // example, column 30 = 2 with globals[38] = 50 gives reaction 52 with text 31.
                if (unitSide == 1 && playerSide == 0) {
                    GameState.reactionId = 70;
                    break;
                }
                if (trait30 == 2 && stat38 < 61) {
                    GameState.reactionId = 52;
                    textIndex = 31;
                    break;
                }
                if (trait30 == 1 && stat38 < 31) {
                    GameState.reactionId = 52;
                    textIndex = 31;
                    break;
                }
                if (trait21 == 1 && stat38 <= 30) {
                    GameState.reactionId = 52;
                    textIndex = 31;
                    break;
                }
                if (stat38 <= 30) {
                    GameState.reactionId = 51;
                    break;
                }
                if (trait21 == 1 && stat38 >= 31) {
                    GameState.reactionId = 53;
                    break;
                }
                if (trait19 == 3 && lowStat14 == 1) {
                    GameState.reactionId = 54;
                    break;
                }
                GameState.reactionId = 99;
                break;
            case 28:
                GameState.reactionId = 106;
                // Reaction 28 adds 25 coins and shows no text.
                GameState.coins += 25;
                break;
            case 30:
                GameState.reactionId = 102;
                GameState.reactionExtra = "a fancy gift is given";
                textIndex = -100;
                break;
            default:
                break;
        }
        // responseTexts is loaded on first use through loadTexts(71, true) and kept for later
        // calls.
        if (textIndex != -1 && textIndex != -100) {
            if (GameState.responseTexts == null) {
                GameState.responseTexts = GameState.loadTexts(71, true);
            }
            GameState.reactionExtra = GameState.getText(GameState.responseTexts, textIndex);
        } else if (textIndex != -100) {
            GameState.reactionExtra = "";
        }
        // Bit 3 of flag byte 2 is set after every reaction. The flag2Bit3 snapshot read earlier in
        // this call is not affected.
        setFlag(GameState.reactionArgs[1], 2, 3, 1);
        if (GameState.reactionId != -1) {
            GameState.reactionArgs[11] = GameState.reactionId;
            // Only a reactionExtra that differs from the empty literal replaces lastReactionText,
            // so branches that reuse lastReactionText keep the last real text.
            if (GameState.reactionExtra != "") {
                GameState.lastReactionText = GameState.reactionExtra;
            }
            // Opcode 171 is run with the reaction time, or with 47 when no time was set. Opcode
            // 182 with the reaction id follows, and the player gets action 5.
            if (GameState.reactionTime != -1) {
                ScriptInterpreter.executeOpcode(171, 1, GameState.reactionTime, -1, -1);
            } else {
                ScriptInterpreter.executeOpcode(171, 1, 47, -1, -1);
            }
            ScriptInterpreter.executeOpcode(182, GameState.reactionId, -1, -1, -1);
            Actor.player.setAction(5);
        }
        // With no reaction id, the actor's own params[23] event runs through opcode 161, the same
        // opcode sendUpdateIfDue uses, and the player still gets action 5.
        if (GameState.reactionId == -1) {
            ScriptInterpreter.executeOpcode(161, target.params[23], -1, -1, -1);
            Actor.player.setAction(5);
        }
    }

    /**
     * Executes i2 consecutive 10-byte records, each holding five big-endian 16-bit values: opcode
     * then four arguments, cast to signed short so values of 32768 and above arrive negative.
     * Records start at i * 10 + i3 * 6, past an i3-entry table of 6-byte headers. For example,
     * record 4 with 7 headers begins at byte 82.
     */
    public static void dispatchRecords(int i, int i2, byte[] bArr, int i3) {
        int i4 = (i * 10) + (i3 * 6);
        for (int i5 = 0; i5 < i2; i5++) {
            int i6 = i4 + (i5 * 10);
            short s = (short) (((bArr[i6] & 255) << 8) | (bArr[i6 + 1] & 255));
            short s2 = (short) (((bArr[i6 + 2] & 255) << 8) | (bArr[i6 + 2 + 1] & 255));
            short s3 = (short) (((bArr[i6 + 4] & 255) << 8) | (bArr[i6 + 4 + 1] & 255));
            short s4 = (short) (((bArr[i6 + 6] & 255) << 8) | (bArr[i6 + 6 + 1] & 255));
            short s5 = (short) (((bArr[i6 + 8] & 255) << 8) | (bArr[i6 + 8 + 1] & 255));
            // Stops the rest of the block at the first record with opcode 116 and first argument
            // 148 while boolFlags[0] is true, or opcode 128 with argument 148 while it is false.
            // That record itself is not executed.
            if ((s == 116 && GameState.boolFlags[0] && s2 == 148) || (s == 128 && !GameState.boolFlags[0] && s2 == 148)) {
                return;
            }
            ScriptInterpreter.executeOpcode(s, s2, s3, s4, s5);
        }
    }

    /**
     * Executes record i3 of the block that starts at record i, using the same layout as
     * dispatchRecords but reading values unsigned (0 to 65535). The opcode runs even when it is 0,
     * and the method returns false exactly in that case.
     */
    public static boolean dispatchRecord(int i, byte[] bArr, int i2, int i3) {
        int i4 = (i * 10) + (i2 * 6);
        int i5 = i4 + (i3 * 10);
        int i6 = ((bArr[i5] & 255) << 8) | (bArr[i5 + 1] & 255);
        ScriptInterpreter.executeOpcode(i6, ((bArr[i5 + 2] & 255) << 8) | (bArr[i5 + 2 + 1] & 255), ((bArr[i5 + 4] & 255) << 8) | (bArr[i5 + 4 + 1] & 255), ((bArr[i5 + 6] & 255) << 8) | (bArr[i5 + 6 + 1] & 255), ((bArr[i5 + 8] & 255) << 8) | (bArr[i5 + 8 + 1] & 255));
        if (i6 == 0) {
            return false;
        }
        return true;
    }

    /**
     * Restores the starting values: stats globals[34] to [45], the clock at 32100000 ms (8:55AM),
     * 127 in globals[86], [87], [88] and [110], and offset 14 of every unit block set to 50.
     * clockDays is not touched. When globals[78] is 1, the stored settings are loaded after these
     * defaults, so they can override them.
     */
    public static void resetGameState() {
        GameState.globals[34] = 50;
        GameState.globals[35] = 50;
        GameState.globals[36] = 40;
        GameState.globals[37] = 50;
        GameState.globals[38] = 5;
        GameState.globals[39] = 5;
        GameState.globals[40] = 5;
        GameState.globals[41] = 5;
        GameState.globals[42] = 0;
        GameState.globals[43] = 5;
        GameState.globals[44] = 5;
        GameState.globals[45] = 0;
        GameState.clockMillis = 32100000;
        GameState.globals[86] = 127;
        GameState.globals[2159] = 1;
        GameState.globals[87] = 127;
        GameState.globals[88] = 127;
        GameState.globals[109] = -1;
        GameState.globals[110] = 127;
        // The unit count comes from unitTable's 201-byte rows, so unitTable must already be
        // loaded. For example, a 6432-byte table gives 32 units, and offset 164 is offset 14 of
        // block 0.
        int length = GameState.unitTable.length / 201;
        for (int i = 0; i < length; i++) {
            GameState.globals[(i * 19) + 164] = 50;
        }
        GameState.globals[97] = 0;
        GameState.globals[99] = 0;
        GameState.globals[100] = 0;
        GameState.flagBits = 0;
        GameState.globals[98] = 0;
        GameState.globals[2150] = 3;
        if (GameState.globals[78] == 1) {
            GameState.loadSettings(true);
        }
    }

    /**
     * Runs every event whose type equals i. eventTable starts with eventCount 6-byte headers
     * holding, as big-endian 16-bit values, the first record index, the record count and the type.
     * The type is written to globals[33] before any record runs, type 2 also sets actionMode to 1,
     * and type 5 sets forceRefresh before each matching event. advanceClock uses type 0.
     */
    public static void dispatchEventsFor(int i) {
        if (i == 2) {
            GameState.actionMode = 1;
        }
        GameState.globals[33] = (byte) i;
        // i2 moves through the header bytes in steps of 6, so exactly eventCount headers are
        // checked, and every matching event runs in table order.
        for (int i2 = 0; i2 < GameState.eventCount * 6; i2 += 6) {
            int i3 = ((GameState.eventTable[i2 + 4] & 255) << 8) | (GameState.eventTable[i2 + 4 + 1] & 255);
            if (i3 == i) {
                if (i == 5) {
                    GameState.forceRefresh = 1;
                }
                dispatchRecords(((GameState.eventTable[i2] & 255) << 8) | (GameState.eventTable[i2 + 1] & 255), ((GameState.eventTable[i2 + 2] & 255) << 8) | (GameState.eventTable[i2 + 2 + 1] & 255), GameState.eventTable, GameState.eventCount);
            }
        }
    }

    /**
     * Reads the 8-byte entry at globals[2161] * 8 in clickTable, made of two pairs of entity id
     * and key. Unless mapId is 8, every actor is unselected and hoveredActor is cleared. The
     * entity paired with touchKey, first pair checked first, then becomes hovered and selected if
     * entityIndex finds it. For example, entry (12, 5, 14, 6) with touchKey 6 selects entity 14.
     */
    public static void selectHoveredEntity() {
        int i = GameState.globals[2161] << 3;
        int i2 = ((GameState.clickTable[i] & 255) << 8) | (GameState.clickTable[i + 1] & 255);
        int i3 = ((GameState.clickTable[i + 2] & 255) << 8) | (GameState.clickTable[i + 2 + 1] & 255);
        int i4 = ((GameState.clickTable[i + 4] & 255) << 8) | (GameState.clickTable[i + 4 + 1] & 255);
        int i5 = ((GameState.clickTable[i + 6] & 255) << 8) | (GameState.clickTable[i + 6 + 1] & 255);
        if (GameState.mapId != 8) {
            for (int i6 = 0; i6 < GameState.state[3]; i6++) {
                if (GameState.actors[i6] != null) {
                    GameState.actors[i6].selected = false;
                }
            }
            GameState.hoveredActor = null;
            int i7 = -1;
            if (i3 == GameState.touchKey) {
                i7 = i2;
            } else if (i5 == GameState.touchKey) {
                i7 = i4;
            }
            if (i7 != -1 && GameState.entityIndex(i7) != -1) {
                GameState.hoveredActor = GameState.actors[GameState.entityIndex(i7)];
                GameState.hoveredActor.selected = true;
            }
        }
    }

    /**
     * Fills the fixed 240 by 320 area with colour 0, which is black in RGB.
     */
    public static void drawScreenBlack(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }
}

/**
 * Runs a character setup menu as a state machine in handleState, with all state kept in static
 * GameState fields. Index 8 allocates the menu arrays, sprites and letter groups in two phases,
 * and 0 prepares the screen. Index 1 handles input for the sub-state held in stateStack[0], 2
 * draws it, and 3 drops the per-menu tables. menuState[3] is the selected row, and saveData[0..9]
 * hold the character built so far. Flags such as redraw, cursorMoved, updateFlag and clearPending
 * carry work from the input pass to the draw pass, and index 8 must run before 1 or 2 because they
 * read the arrays it creates.
 */
public final class ScriptInterpreter {

    /**
     * Each call does one phase's work and returns, so the caller sets the order. Inside phases 1
     * and 2 the input code rewrites stateStack[0] to move between sub-states: the menu (0), the
     * text panel (1), actor rebuild (11), panel setup (12) and saving (31).
     */
    private static void handleState(int stateIndex) {
        switch (stateIndex) {
            case 0: {
                // Sets screen type 1 with argument 0x6D, the same pair (109) that confirming a
                // typed name restores, then fills the whole 240x320 surface with colour 0.
                GameState.prepareScreenChange();
                GameScreens.resetGameState();
                GameState.screenType = 1;
                GameState.screenArg = 0x6D;

                GameState.loadCharacterType(0);
                GameState.screenGraphics.setColor(0);
                GameState.screenGraphics.fillRect(0, 0, 240, 320);
                return;
            }

            case 1: {
                // Sub-state 11 has no break, so after rebuilding the actors it falls into
                // sub-state 0 and the menu input is handled in the same call.
                switch (GameState.stateStack[0]) {
                    case 11: {
                        // loadPending is set by phase 3 and by the save step; only then are preset
                        // values reloaded, and this reload always uses preset 0.
                        if (GameState.loadPending == 1) {
                            GameState.playSound(0);

                            GameState.partIndex = 0;

                            // presets alternate between the two character types, 11 bytes each
                            int partSource = (1 + 0 * 2) * 11;
                            // With partIndex 0, type 0 gives offset 0 and type 1 keeps offset 11.
                            if (GameState.saveData[0] == 0) {
                                partSource = GameState.partIndex * 2 * 11;
                            }

                            // The nine preset bytes at +2..+10 fill saveData[1..9], and the bytes
                            // at +2, +4, +6, +8 and +10 also seed cursorPos[0..4], which rows
                            // 11-14 later step and copy back. Bytes +0 and +1 of a preset are not
                            // read here.
                            GameState.cursorPos[0] = GameState.saveData[1] = GameState.partTable[partSource + 2];
                            GameState.saveData[2] = GameState.partTable[partSource + 3];

                            GameState.cursorPos[1] = GameState.saveData[3] = GameState.partTable[partSource + 4];
                            GameState.saveData[4] = GameState.partTable[partSource + 5];

                            GameState.cursorPos[2] = GameState.saveData[5] = GameState.partTable[partSource + 6];
                            GameState.saveData[6] = GameState.partTable[partSource + 7];

                            GameState.cursorPos[3] = GameState.saveData[7] = GameState.partTable[partSource + 8];
                            GameState.saveData[8] = GameState.partTable[partSource + 9];

                            GameState.cursorPos[4] = GameState.saveData[9] = GameState.partTable[partSource + 10];

                            GameState.redraw = true;
                            GameState.stateStack[0] = 11;
                            GameState.pendingSave = 1;
                            GameState.cursorMoved = 1;
                            // Clearing loadPending makes the preset reload happen only once per
                            // request.
                            GameState.loadPending = 0;
                        }

                        // The actor set is rebuilt from scratch each time sub-state 11 runs, which
                        // the input code requests after every change of type, preset or a value on
                        // rows 8-14.
                        Actor.clearActors();
                        Actor.resetActorTable();

                        int[] actorData = {3, 0, 42, 260, 0, 3, 0, 1};

                        // The main actor is built from this fixed eight-value record at index 0,
                        // and slots 30 to 79 are loaded before prepareActors runs.
                        GameState.actor = new Actor(actorData, 0);
                        for (int slot = 30; slot < 80; slot++) {
                            Actor.loadActor(slot);
                        }

                        GameState.prepareActors();
                        // menuState[15] is halved for setSkinColor (6 from phase 8 gives 3), and
                        // menuState[13] and [14] supply direction and frame.
                        GameState.actor.setSkinColor(GameState.menuState[15] >> 1);
                        GameState.actor.direction = GameState.menuState[13];
                        GameState.actor.frame = GameState.menuState[14];
                        // The next update pass goes straight to the menu; this pass still reaches
                        // it by falling through.
                        GameState.stateStack[0] = 0;
                    }

                    case 0: {
                        // menuState[9] stays 0 unless name entry is active in this frame, where it
                        // is set to 1 below.
                        GameState.menuState[9] = 0;

                        // Only row 1 lets name entry start, and the typing logic runs only while
                        // nameMode is 1 on that row.
                        if (GameState.menuState[3] == 1) {
                            if (GameState.nameMode == 1) {
                                GameState.menuState[9] = 1;
                                // displayName is set to the empty literal while typing, and the
                                // save step checks for that literal to decide whether nameText is
                                // saved instead of a default name.
                                GameState.displayName = "";

                                // menuState[10] is an idle timer summed from tickDelta. It runs
                                // once a group has been pressed ([6] not -1) while the letter is
                                // still open, and it also runs after an erase at position 0 ([6]
                                // == -2 and [8] == 0).
                                if (GameState.menuState[6] != -1 && (GameState.charFull == 0 || GameState.menuState[6] == -2 && GameState.menuState[8] == 0)) {
                                    GameState.menuState[10] = (int) (GameState.menuState[10] + GameState.tickDelta);
                                }

                                // after a second without input the current letter is fixed
                                if (GameState.menuState[10] >= 1000) {
                                    // Once the timer has lapsed, charFull stays 1 each frame and
                                    // the cursor [8] moves past a filled slot. It stops on a '-'
                                    // slot or at 8, so an eight-letter name leaves [8] at 8.
                                    GameState.charFull = 1;

                                    if (GameState.menuState[8] < 8 && GameState.nameText.charAt(GameState.menuState[8]) != '-') {
                                        GameState.menuState[8]++;
                                    }
                                } else {
                                    GameState.charFull = 0;
                                }

                                // keys select a letter group; -2 erases, -3 confirms
                                int inputCode = -1;
                                // The switch tests for equality, so a frame with two keys held
                                // maps to -1 and types nothing. Single keys 4 through 512 map to
                                // groups 0 to 7; for example 32 gives group 3 (J K L).
                                switch (GameState.keysPressed) {
                                    case 4:
                                        inputCode = 0;
                                        break;
                                    case 8:
                                        inputCode = 1;
                                        break;
                                    case 16:
                                        inputCode = 2;
                                        break;
                                    case 32:
                                        inputCode = 3;
                                        break;
                                    case 64:
                                        inputCode = 4;
                                        break;
                                    case 128:
                                        inputCode = 5;
                                        break;
                                    case 256:
                                        inputCode = 6;
                                        break;
                                    case 512:
                                        inputCode = 7;
                                        break;
                                    case 4096:
                                        GameState.playSound(7);
                                        inputCode = -3;
                                        break;
                                    case 8192:
                                        // On the untouched placeholder '?-------' this key leaves
                                        // name entry, resets the entry fields and restores the
                                        // default name for the current type. On any other text it
                                        // becomes an erase (-2).
                                        if (GameState.nameText.equals("?-------")) {
                                            GameState.nameMode = 0;
                                            GameState.menuState[6] = -1;
                                            GameState.menuState[10] = 0;
                                            GameState.menuState[8] = 0;
                                            GameState.menuState[7] = 0;
                                            GameState.menuState[9] = 0;
                                            GameState.menuState[10] = 0;

                                            if (GameState.saveData[0] == 0) {
                                                GameState.displayName = GameState.defaultNameA;
                                            } else {
                                                GameState.displayName = GameState.defaultNameB;
                                            }

                                            GameState.needsRedraw = true;
                                            break;
                                        }
                                        inputCode = -2;
                                        break;
                                    default:
                                        break;
                                }

                                // menuState[5] is the group just pressed, [6] the previous group,
                                // [7] the letter index in the group and [8] the name position,
                                // from 0 to 8.
                                if (inputCode > -1) {
                                    GameState.menuState[5] = inputCode;

                                    // While charFull is 0 the current letter is still open.
                                    // Repeating the group cycles its letters in place, a first key
                                    // at position 0 after a reset fills slot 0, and any other new
                                    // group moves to the next slot.
                                    if (GameState.charFull == 0) {
                                        // Example: pressing group 0 three times from a fresh start
                                        // writes A, then B, then C. A fourth press makes [7] 3,
                                        // which hits '!' and wraps to A. Groups with four letters
                                        // wrap when [7] reaches their length of 4.
                                        if (GameState.menuState[5] == GameState.menuState[6] && inputCode != 8) {
                                            GameState.menuState[7]++;

                                            if (GameState.menuState[7] >= GameState.letterTable[GameState.menuState[5]].length
                                                    || GameState.letterTable[GameState.menuState[5]][GameState.menuState[7]] == '!') {
                                                GameState.menuState[7] = 0;
                                            }

                                            GameState.menuState[10] = 0;

                                            // Positions 0 to 6 are spliced into the
                                            // eight-character text. Position 7 is the last slot,
                                            // so the tail is dropped and the letter appended.
                                            if (GameState.menuState[8] < 7) {
                                                GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8])
                                                        + GameState.letterTable[GameState.menuState[5]][GameState.menuState[7]]
                                                        + GameState.nameText.substring(GameState.menuState[8] + 1, GameState.nameText.length());
                                            } else {
                                                GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8])
                                                        + GameState.letterTable[GameState.menuState[5]][GameState.menuState[7]];
                                            }
                                        } else if (GameState.menuState[8] == 0 && GameState.menuState[6] < 0) {
                                            // Reached for the first key after entering name mode
                                            // or erasing back to the start. The letter goes into
                                            // slot 0 using the current [7], which every reset path
                                            // leaves at 0.
                                            GameState.menuState[10] = 0;

                                            if (GameState.menuState[8] < 7) {
                                                GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8])
                                                        + GameState.letterTable[GameState.menuState[5]][GameState.menuState[7]]
                                                        + GameState.nameText.substring(GameState.menuState[8] + 1, GameState.nameText.length());
                                            } else {
                                                GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8])
                                                        + GameState.letterTable[GameState.menuState[5]][GameState.menuState[7]];
                                            }
                                        } else if (GameState.menuState[8] < 7) {
                                            // A different group while a letter is open commits
                                            // that letter and starts the new one at the next slot
                                            // with index 0. At position 7 this branch is skipped,
                                            // so a new group there only updates [6].
                                            GameState.menuState[8]++;
                                            GameState.menuState[10] = 0;
                                            GameState.menuState[7] = 0;

                                            GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8]) + GameState.letterTable[GameState.menuState[5]][GameState.menuState[7]]
                                                    + GameState.nameText.substring(GameState.menuState[8] + 1, GameState.nameText.length());
                                        }
                                    } else {
                                        // After the timer lapses the cursor has already moved on,
                                        // so the new letter goes at [8] with index 0 and is open
                                        // again. At [8] == 8 the name is full and the key does
                                        // nothing.
                                        if (GameState.menuState[8] < 8) {
                                            GameState.menuState[10] = 0;
                                            GameState.menuState[7] = 0;
                                            GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8]) + GameState.letterTable[GameState.menuState[5]][GameState.menuState[7]]
                                                    + GameState.nameText.substring(GameState.menuState[8] + 1, GameState.nameText.length());
                                            GameState.charFull = 0;
                                        }
                                    }

                                    // Recording the group lets the next press tell a repeat from a
                                    // new group.
                                    GameState.menuState[6] = GameState.menuState[5];
                                }

                                // If the cursor sits on a '-' slot, erase first steps back onto
                                // the last letter, then blanks the slot it is on (at 8, the eighth
                                // character). Finally it steps back one more place, so a following
                                // letter key, seen as a new group, advances onto the blanked slot.
                                if (inputCode == -2) {
                                    char currentChar = '-';
                                    if (GameState.menuState[8] < 8) {
                                        currentChar = GameState.nameText.charAt(GameState.menuState[8]);
                                    }

                                    // Example: 'AB------' with [8] at 1 blanks 'B', giving
                                    // 'A-------', and [8] becomes 0. A second erase blanks 'A'
                                    // and, with nothing left to step back to, restores '?-------'
                                    // with [6] at -1.
                                    if (currentChar == '-' && GameState.menuState[8] > 0) {
                                        GameState.menuState[8]--;
                                        GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8]) + "-"
                                                + GameState.nameText.substring(GameState.menuState[8] + 1, GameState.nameText.length());
                                    }

                                    if (GameState.menuState[8] < 8) {
                                        GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8]) + "-"
                                                + GameState.nameText.substring(GameState.menuState[8] + 1, GameState.nameText.length());
                                    } else {
                                        // At [8] == 8 there is no slot 8, so the eighth character
                                        // is replaced instead.
                                        GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8] - 1) + "-";
                                    }

                                    GameState.menuState[10] = 0;
                                    GameState.menuState[7] = 0;
                                    GameState.charFull = 0;

                                    boolean movedBack = false;
                                    if (GameState.menuState[8] > 0) {
                                        GameState.menuState[8]--;
                                        movedBack = true;
                                    }

                                    // -2 marks the state just after an erase; at position 0 it
                                    // also keeps the idle timer running.
                                    GameState.menuState[6] = -2;

                                    if (GameState.menuState[8] == 0 && !movedBack) {
                                        GameState.nameText = "?-------";
                                        GameState.menuState[6] = -1;
                                    }
                                }

                                // Confirm does nothing on the placeholder text.
                                if (inputCode == -3 && !GameState.nameText.equals("?-------")) {
                                    GameState.nameMode = 0;
                                    GameState.clearPending = 1;

                                    // The text is cut down to the typed letters, keeping the
                                    // character under the cursor only if it is a letter. For
                                    // example 'ABC-----' with [8] at 2 or at 3 both give 'ABC'; at
                                    // [8] == 8 all eight characters stay.
                                    if (GameState.menuState[8] < 8) {
                                        if (GameState.nameText.charAt(GameState.menuState[8]) != '-') {
                                            GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8] + 1);
                                        } else {
                                            GameState.nameText = GameState.nameText.substring(0, GameState.menuState[8]);
                                        }
                                    }

                                    // Screen 1/109 is restored, and the entry fields go back to
                                    // their starting values so a later entry starts fresh.
                                    GameState.screenType = 1;
                                    GameState.screenArg = 109;
                                    GameState.redraw = true;

                                    GameState.menuState[6] = -1;
                                    GameState.menuState[10] = 0;
                                    GameState.menuState[8] = 0;
                                    GameState.menuState[7] = 0;
                                    GameState.menuState[9] = 0;
                                    GameState.menuState[10] = 0;
                                }
                            } else {
                                // On the name row outside typing, any bit of 0x40020 starts name
                                // entry with the placeholder text and screen 13/3. Because
                                // nameMode becomes 1 here, the row navigation below does not also
                                // act on the same key in this frame.
                                if ((GameState.keysPressed & 0x40020) > 0) {
                                    GameState.nameMode = 1;
                                    GameState.nameText = "?-------";

                                    GameState.screenType = 13;
                                    GameState.screenArg = 3;
                                    GameState.redraw = true;
                                }

                                // 4096 opens the text panel through sub-state 12. stateStack[8]
                                // records 31 as the sub-state the panel returns to, and that
                                // sub-state writes the save.
                                if ((GameState.keysPressed & 4096) > 0) {
                                    GameState.playSound(7);
                                    GameState.stateStack[0] = 12;
                                    GameState.stateStack[8] = 31;

                                    GameState.menuState[0] = 17;
                                    GameState.menuState[1] = 20;
                                    GameState.redraw = true;
                                } else if ((GameState.keysPressed & 8192) > 0) {
                                    // Unlike the same key on the other rows, this path asks for
                                    // scene 98/3 without first reloading character type 0.
                                    GameState.sceneRequest = true;
                                    ScriptInterpreter.setScene(98, 3);
                                }
                            }
                        } else {
                            // Same panel-then-save path as on the name row.
                            if ((GameState.keysPressed & 4096) > 0) {
                                GameState.playSound(7);
                                GameState.stateStack[0] = 12;
                                GameState.stateStack[8] = 31;

                                GameState.menuState[0] = 17;
                                GameState.menuState[1] = 20;
                                GameState.redraw = true;
                            }

                            // Character type 0 is reloaded before scene 98/3 is requested.
                            if ((GameState.keysPressed & 8192) > 0) {
                                GameState.sceneRequest = true;
                                GameState.loadCharacterType(0);
                                ScriptInterpreter.setScene(98, 3);
                            }
                        }

                        // Row navigation only runs outside name entry, and menuState[4] keeps the
                        // row held before any change. With any bit of 0x40020 set, row 3 saves,
                        // rows 8-10 move to 12-14 and back by 4 (for example 9 becomes 13), and
                        // other rows do nothing.
                        if ((GameState.keysPressed & 0x40020) > 0 && GameState.nameMode == 0) {
                            GameState.menuState[4] = GameState.menuState[3];

                            switch (GameState.menuState[3]) {
                                case 3:
                                    GameState.saveChanges();
                                    break;
                                case 8:
                                case 9:
                                case 10:
                                    GameState.updateFlag = 1;
                                    GameState.menuState[3] += 4;
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                    GameState.updateFlag = 1;
                                    GameState.menuState[3] -= 4;
                                    break;
                            }
                        } else if ((GameState.keysPressed & 0x4004) > 0 && GameState.nameMode == 0) {
                            GameState.updateFlag = 1;
                            GameState.menuState[4] = GameState.menuState[3];

                            // The 0x4004 mask steps back: rows 1-3 drop by one, rows 4-7 all go to
                            // 3, rows 8-10 go to 5-7, and rows 11-14 go to 4-7 (for example 12
                            // becomes 5). Row 0 does not move.
                            if (GameState.menuState[3] > 0 && GameState.menuState[3] < 4) {
                                GameState.menuState[3]--;
                            } else if (GameState.menuState[3] > 3 && GameState.menuState[3] < 8) {
                                GameState.menuState[3] = 3;
                            } else if (GameState.menuState[3] > 7 && GameState.menuState[3] < 11) {
                                GameState.menuState[3] -= 3;
                            } else if (GameState.menuState[3] > 10 && GameState.menuState[3] < 15) {
                                GameState.menuState[3] -= 7;
                            }

                            GameState.redraw = true;
                        } else if ((GameState.keysPressed & 0x20100) > 0 && GameState.nameMode == 0) {
                            GameState.updateFlag = 1;
                            GameState.menuState[4] = GameState.menuState[3];

                            // The 0x20100 mask goes the other way: rows 0-3 step to 1-4, row 4
                            // jumps to 11, and rows 5-7 go to 8-10. Rows 8 to 14 do not move.
                            if (GameState.menuState[3] < 4) {
                                GameState.menuState[3]++;
                            } else if (GameState.menuState[3] == 4) {
                                GameState.menuState[3] += 7;
                            } else if (GameState.menuState[3] > 4 && GameState.menuState[3] < 8) {
                                GameState.menuState[3] += 3;
                            }

                            GameState.redraw = true;
                        } else if ((GameState.keysPressed & 0x8010) > 0 && GameState.nameMode == 0) {
                            // The 0x8010 mask steps the selected row's value down. cursorMoved
                            // asks the draw pass for a row repaint unless menuState[4], the row
                            // last recorded, is 1.
                            if (GameState.menuState[4] != 1) {
                                GameState.cursorMoved = 1;
                            }

                            GameState.menuState[4] = GameState.menuState[3];

                            switch (GameState.menuState[3]) {
                                case 0:
                                    // Row 0 flips the type between 0 and 1. displayName swaps to
                                    // that type's default unless it is empty, meaning a typed name
                                    // is in use, and preset 0 of the new type is then reloaded.
                                    if (GameState.saveData[0] == 0) {
                                        GameState.saveData[0] = 1;
                                        if (GameState.displayName != "") {
                                            GameState.displayName = GameState.defaultNameB;
                                        }
                                    } else {
                                        GameState.saveData[0] = 0;
                                        if (GameState.displayName != "") {
                                            GameState.displayName = GameState.defaultNameA;
                                        }
                                    }

                                    GameState.partIndex = 0;
                                    if (GameState.partIndex < 0) {
                                        GameState.partIndex = (GameState.partTable.length / 11 >> 1) - 1;
                                    }

                                    int partSource = (1 + GameState.partIndex * 2) * 11;
                                    if (GameState.saveData[0] == 0) {
                                        partSource = GameState.partIndex * 2 * 11;
                                    }

                                    GameState.cursorPos[0] = GameState.saveData[1] = GameState.partTable[partSource + 2];
                                    GameState.saveData[2] = GameState.partTable[partSource + 3];

                                    GameState.cursorPos[1] = GameState.saveData[3] = GameState.partTable[partSource + 4];
                                    GameState.saveData[4] = GameState.partTable[partSource + 5];

                                    GameState.cursorPos[2] = GameState.saveData[5] = GameState.partTable[partSource + 6];
                                    GameState.saveData[6] = GameState.partTable[partSource + 7];

                                    GameState.cursorPos[3] = GameState.saveData[7] = GameState.partTable[partSource + 8];
                                    GameState.saveData[8] = GameState.partTable[partSource + 9];

                                    GameState.cursorPos[4] = GameState.saveData[9] = GameState.partTable[partSource + 10];

                                    // loadCharacterType follows the new type, and sub-state 11
                                    // rebuilds the actors on the next update.
                                    GameState.loadCharacterType(GameState.saveData[0]);
                                    GameState.redraw = true;
                                    GameState.stateStack[0] = 11;
                                    break;
                                case 4:
                                    // Rows 4-7 wrap, so stepping down from 4 lands on 7.
                                    GameState.menuState[3] = 7;
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    GameState.menuState[3]--;
                                    break;
                                case 2:
                                    // Row 2 steps the preset through 0..4 with wrap-around and
                                    // reloads saveData[1..9] and cursorPos from it, replacing any
                                    // edits made on rows 8-14.
                                    GameState.partIndex--;
                                    if (GameState.partIndex < 0) {
                                        GameState.partIndex = 4;
                                    }

                                    // partSource is the variable declared under case 0, which Java
                                    // scopes to the whole switch block, so this case depends on
                                    // that declaration. Example: preset 2 reads from offset
                                    // (1+4)*11 = 55 for type 1 and from 44 for type 0.
                                    partSource = (1 + GameState.partIndex * 2) * 11;
                                    if (GameState.saveData[0] == 0) {
                                        partSource = GameState.partIndex * 2 * 11;
                                    }

                                    GameState.cursorPos[0] = GameState.saveData[1] = GameState.partTable[partSource + 2];
                                    GameState.saveData[2] = GameState.partTable[partSource + 3];

                                    GameState.cursorPos[1] = GameState.saveData[3] = GameState.partTable[partSource + 4];
                                    GameState.saveData[4] = GameState.partTable[partSource + 5];

                                    GameState.cursorPos[2] = GameState.saveData[5] = GameState.partTable[partSource + 6];
                                    GameState.saveData[6] = GameState.partTable[partSource + 7];

                                    GameState.cursorPos[3] = GameState.saveData[7] = GameState.partTable[partSource + 8];
                                    GameState.saveData[8] = GameState.partTable[partSource + 9];

                                    GameState.cursorPos[4] = GameState.saveData[9] = GameState.partTable[partSource + 10];

                                    GameState.redraw = true;
                                    GameState.stateStack[0] = 11;
                                    break;
                                case 8:
                                    // saveData[2] cycles through 0..5 for type 0 and 0..4 for type
                                    // 1, and going below 0 wraps to the top value.
                                    GameState.saveData[2]--;

                                    if (GameState.saveData[2] < 0) {
                                        if (GameState.saveData[0] == 0) {
                                            GameState.saveData[2] = 5;
                                        } else if (GameState.saveData[0] == 1) {
                                            GameState.saveData[2] = 4;
                                        }
                                    }

                                    GameState.stateStack[0] = 11;
                                    break;
                                case 9:
                                    // saveData[4] runs through 0..14, skipping 5, 10 and 13 for
                                    // type 0 and 8 for type 1. Example: type 0 at 6 steps to 5 and
                                    // is skipped to 4, and 0 wraps to 14, which no skip rule
                                    // affects.
                                    GameState.saveData[4]--;

                                    if (GameState.saveData[0] == 0 && (GameState.saveData[4] == 5 || GameState.saveData[4] == 10 || GameState.saveData[4] == 13)) {
                                        GameState.saveData[4]--;
                                    } else if (GameState.saveData[0] == 1 && GameState.saveData[4] == 8) {
                                        GameState.saveData[4]--;
                                    }

                                    if (GameState.saveData[4] < 0) {
                                        GameState.saveData[4] = 14;
                                    }

                                    GameState.stateStack[0] = 11;
                                    break;
                                case 10:
                                    // saveData[6] uses the same ranges as saveData[2], but type 0
                                    // skips 4, so 5 steps straight to 3.
                                    GameState.saveData[6]--;

                                    if (GameState.saveData[6] == 4 && GameState.saveData[0] == 0) {
                                        GameState.saveData[6]--;
                                    }

                                    if (GameState.saveData[6] < 0) {
                                        if (GameState.saveData[0] == 0) {
                                            GameState.saveData[6] = 5;
                                        } else if (GameState.saveData[0] == 1) {
                                            GameState.saveData[6] = 4;
                                        }
                                    }

                                    GameState.stateStack[0] = 11;
                                    break;
                                case 11:
                                    // Rows 11-14 step cursorPos[0] in 0..4 and cursorPos[1..3] in
                                    // 0..15, wrapping at both ends, then copy the result as a byte
                                    // into saveData[1], [3], [5] or [7].
                                    GameState.cursorPos[0]--;
                                    if (GameState.cursorPos[0] < 0) {
                                        GameState.cursorPos[0] = 4;
                                    }

                                    GameState.saveData[1] = (byte) GameState.cursorPos[0];
                                    GameState.stateStack[0] = 11;
                                    break;
                                case 12:
                                    GameState.cursorPos[1]--;
                                    if (GameState.cursorPos[1] < 0) {
                                        GameState.cursorPos[1] = 15;
                                    }

                                    GameState.saveData[3] = (byte) GameState.cursorPos[1];
                                    GameState.stateStack[0] = 11;
                                    break;
                                case 13:
                                    GameState.cursorPos[2]--;
                                    if (GameState.cursorPos[2] < 0) {
                                        GameState.cursorPos[2] = 15;
                                    }

                                    GameState.saveData[5] = (byte) GameState.cursorPos[2];
                                    GameState.stateStack[0] = 11;
                                    break;
                                case 14:
                                    GameState.cursorPos[3]--;
                                    if (GameState.cursorPos[3] < 0) {
                                        GameState.cursorPos[3] = 15;
                                    }

                                    GameState.saveData[7] = (byte) GameState.cursorPos[3];
                                    GameState.stateStack[0] = 11;
                                    break;
                            }
                        } else if ((GameState.keysPressed & 0x10040) > 0 && GameState.nameMode == 0) {
                            // The 0x10040 mask mirrors the block above, stepping the selected
                            // value up with the same ranges and skips.
                            if (GameState.menuState[4] != 1) {
                                GameState.cursorMoved = 1;
                            }

                            GameState.menuState[4] = GameState.menuState[3];
                            switch (GameState.menuState[3]) {
                                case 0:
                                    if (GameState.saveData[0] == 0) {
                                        GameState.saveData[0] = 1;
                                        if (GameState.displayName != "") {
                                            GameState.displayName = GameState.defaultNameB;
                                        }
                                    } else {
                                        GameState.saveData[0] = 0;
                                        if (GameState.displayName != "") {
                                            GameState.displayName = GameState.defaultNameA;
                                        }
                                    }

                                    // Same type flip and preset 0 reload as in the step-down
                                    // block.
                                    GameState.partIndex = 0;
                                    if (GameState.partIndex < 0) {
                                        GameState.partIndex = (GameState.partTable.length / 11 >> 1) - 1;
                                    }

                                    // This declaration belongs to this switch block and is the one
                                    // case 2 below uses.
                                    int partSource = (1 + GameState.partIndex * 2) * 11;
                                    if (GameState.saveData[0] == 0) {
                                        partSource = GameState.partIndex * 2 * 11;
                                    }

                                    GameState.cursorPos[0] = GameState.saveData[1] = GameState.partTable[partSource + 2];
                                    GameState.saveData[2] = GameState.partTable[partSource + 3];

                                    GameState.cursorPos[1] = GameState.saveData[3] = GameState.partTable[partSource + 4];
                                    GameState.saveData[4] = GameState.partTable[partSource + 5];

                                    GameState.cursorPos[2] = GameState.saveData[5] = GameState.partTable[partSource + 6];
                                    GameState.saveData[6] = GameState.partTable[partSource + 7];

                                    GameState.cursorPos[3] = GameState.saveData[7] = GameState.partTable[partSource + 8];
                                    GameState.saveData[8] = GameState.partTable[partSource + 9];

                                    GameState.cursorPos[4] = GameState.saveData[9] = GameState.partTable[partSource + 10];

                                    GameState.loadCharacterType(GameState.saveData[0]);
                                    GameState.redraw = true;
                                    GameState.stateStack[0] = 11;
                                    break;
                                case 2:
                                    // Example: partIndex 4 steps to 5, which wraps to 0.
                                    GameState.partIndex++;
                                    if (GameState.partIndex >= 5) {
                                        GameState.partIndex = 0;
                                    }

                                    partSource = (1 + GameState.partIndex * 2) * 11;
                                    if (GameState.saveData[0] == 0) {
                                        partSource = GameState.partIndex * 2 * 11;
                                    }

                                    GameState.cursorPos[0] = GameState.saveData[1] = GameState.partTable[partSource + 2];
                                    GameState.saveData[2] = GameState.partTable[partSource + 3];

                                    GameState.cursorPos[1] = GameState.saveData[3] = GameState.partTable[partSource + 4];
                                    GameState.saveData[4] = GameState.partTable[partSource + 5];

                                    GameState.cursorPos[2] = GameState.saveData[5] = GameState.partTable[partSource + 6];
                                    GameState.saveData[6] = GameState.partTable[partSource + 7];

                                    GameState.cursorPos[3] = GameState.saveData[7] = GameState.partTable[partSource + 8];
                                    GameState.saveData[8] = GameState.partTable[partSource + 9];

                                    GameState.cursorPos[4] = GameState.saveData[9] = GameState.partTable[partSource + 10];

                                    GameState.redraw = true;
                                    GameState.stateStack[0] = 11;
                                    break;
                                // Rows 4 to 6 step to 5-7, and 7 wraps to 4.
                                case 4:
                                case 5:
                                case 6:
                                    GameState.menuState[3]++;
                                    break;
                                case 7:
                                    GameState.menuState[3] = 4;
                                    break;
                                case 8:
                                    GameState.saveData[2]++;

                                    // maxArmorValue is an exclusive bound, 6 for type 0 and 5 for
                                    // type 1, so saveData[2] at 5 on type 0 wraps to 0.
                                    int maxArmorValue = GameState.saveData[0] == 0 ? 6 : 5;
                                    if (GameState.saveData[2] >= maxArmorValue) {
                                        GameState.saveData[2] = 0;
                                    }

                                    GameState.stateStack[0] = 11;
                                    break;
                                case 9:
                                    GameState.saveData[4]++;

                                    // Example: type 0 at 12 steps to 13, which is skipped to 14;
                                    // one more press gives 15, which wraps to 0.
                                    if (GameState.saveData[0] == 0 && (GameState.saveData[4] == 5 || GameState.saveData[4] == 10 || GameState.saveData[4] == 13)) {
                                        GameState.saveData[4]++;
                                    } else if (GameState.saveData[0] == 1 && GameState.saveData[4] == 8) {
                                        GameState.saveData[4]++;
                                    }

                                    if (GameState.saveData[4] >= 15) {
                                        GameState.saveData[4] = 0;
                                    }

                                    GameState.stateStack[0] = 11;
                                    break;
                                case 10:
                                    GameState.saveData[6]++;

                                    // Example: type 0 at 3 steps to 4, which is skipped to 5; the
                                    // next press reaches 6 and wraps to 0.
                                    if (GameState.saveData[6] == 4 && GameState.saveData[0] == 0) {
                                        GameState.saveData[6]++;
                                    }

                                    maxArmorValue = GameState.saveData[0] == 0 ? 6 : 5;
                                    if (GameState.saveData[6] >= maxArmorValue) {
                                        GameState.saveData[6] = 0;
                                    }

                                    GameState.stateStack[0] = 11;
                                    break;
                                case 11:
                                    // Example: cursorPos[0] at 4 steps to 5 and wraps to 0;
                                    // cursorPos[1..3] wrap at 16 instead.
                                    GameState.cursorPos[0]++;
                                    if (GameState.cursorPos[0] >= 5) {
                                        GameState.cursorPos[0] = 0;
                                    }

                                    GameState.saveData[1] = (byte) GameState.cursorPos[0];
                                    GameState.stateStack[0] = 11;
                                    break;
                                case 12:
                                    GameState.cursorPos[1]++;
                                    if (GameState.cursorPos[1] >= 16) {
                                        GameState.cursorPos[1] = 0;
                                    }

                                    GameState.saveData[3] = (byte) GameState.cursorPos[1];
                                    GameState.stateStack[0] = 11;
                                    break;
                                case 13:
                                    GameState.cursorPos[2]++;
                                    if (GameState.cursorPos[2] >= 16) {
                                        GameState.cursorPos[2] = 0;
                                    }

                                    GameState.saveData[5] = (byte) GameState.cursorPos[2];
                                    GameState.stateStack[0] = 11;
                                    break;
                                case 14:
                                    GameState.cursorPos[3]++;
                                    if (GameState.cursorPos[3] >= 16) {
                                        GameState.cursorPos[3] = 0;
                                    }

                                    GameState.saveData[7] = (byte) GameState.cursorPos[3];
                                    GameState.stateStack[0] = 11;
                                    break;
                            }
                        }
                        // Ends sub-state 0 and also sub-state 11, which reached this code by
                        // falling through.
                        break;
                    }

                    // Sub-state 12 sets up the text panel and falls into sub-state 1, so the panel
                    // gets its first update in the same call. stateStack[1] = 0 makes a later
                    // sub-state 31 take its save step.
                    case 12: {
                        GameState.screenType = 1;
                        GameState.screenArg = 5;

                        ScreenRenderer.initTextPanel();
                        GameState.stateStack[3] = 2;
                        GameState.stateStack[1] = 0;
                        GameState.stateStack[0] = 1;
                        GameState.redraw = true;
                    }

                    case 1: {
                        // redraw is saved and restored around updateTextPanel, so that call cannot
                        // change whether the next draw is a full one.
                        boolean tmp = GameState.redraw;
                        ScreenRenderer.updateTextPanel(GameState.frameTime);
                        GameState.redraw = tmp;

                        // Any bit of 0x41020 closes the panel with screen 1/12 and moves to the
                        // sub-state stored in stateStack[8], which is 31 when the panel was opened
                        // from the menu.
                        if ((GameState.keysPressed & 0x41020) > 0) {
                            GameState.redraw = true;
                            GameState.stateStack[0] = GameState.stateStack[8];
                            GameState.screenType = 1;
                            GameState.screenArg = 12;
                            GameState.playSound(7);
                        }

                        // 0x2000 closes the panel back to the menu without saving. If both masks
                        // match, this one wins because it is applied last.
                        if ((GameState.keysPressed & 0x2000) > 0) {
                            GameState.stateStack[0] = 0;
                            GameState.screenType = 1;
                            GameState.screenArg = 12;
                            GameState.redraw = true;
                            break;
                        }
                        break;
                    }

                    case 31: {
                        switch (GameState.stateStack[1]) {
                            // stateStack[1] picks the step. Step 0 writes the new character and
                            // starts scene 98/4, and step 1 returns to sub-state 11 to rebuild the
                            // preview.
                            case 0: {
                                GameState.prepareScreenChange();
                                GameScreens.resetGameState();
                                String saveName = null;

                                // An empty displayName means a name was typed, so nameText is
                                // saved; otherwise the default name for the current type is used.
                                if (GameState.displayName == "") {
                                    saveName = GameState.nameText;
                                } else if (GameState.saveData[0] == 0) {
                                    saveName = GameState.defaultNameA;
                                } else {
                                    saveName = GameState.defaultNameB;
                                }

                                // saveData[10..29] is cleared first so a shorter name leaves zeros
                                // after it. The twenty bytes hold ten characters, and a typed name
                                // is at most eight.
                                for (int slot = 0; slot < 20; slot++) {
                                    GameState.saveData[10 + slot] = 0;
                                }

                                // name is stored as little-endian UTF-16 code units
                                for (int nameIndex = 0; nameIndex < saveName.length(); nameIndex++) {
                                    char nameChar = saveName.charAt(nameIndex);
                                    // Example: 'A' (0x41) is written as 0x41 followed by 0x00.
                                    GameState.saveData[10 + nameIndex * 2] = (byte) nameChar;
                                    GameState.saveData[10 + nameIndex * 2 + 1] = (byte) (nameChar >> 8);
                                }

                                try {
                                    // Starting values for the new game: position 250,250 with
                                    // direction and state 0. loadPending is set so the next
                                    // sub-state 11 reloads preset 0.
                                    GameState.playerX = 250;
                                    GameState.playerY = 250;
                                    GameState.playerDir = 0;
                                    GameState.playerState = 0;
                                    GameState.saveData[86] = (byte) 127;
                                    GameState.loadPending = 1;
                                    GameState.sceneStep = 3;

                                    // saveData[2..7] and [9] are mirrored into [90..96], skipping
                                    // saveData[8], and [0..9] are copied into [1500..1509]. Any
                                    // exception inside this block is discarded, and the steps
                                    // after it still run.
                                    GameState.saveData[90] = GameState.saveData[2];
                                    GameState.saveData[91] = GameState.saveData[3];
                                    GameState.saveData[92] = GameState.saveData[4];
                                    GameState.saveData[93] = GameState.saveData[5];
                                    GameState.saveData[94] = GameState.saveData[6];
                                    GameState.saveData[95] = GameState.saveData[7];
                                    GameState.saveData[96] = GameState.saveData[9];
                                    GameState.saveData[1500] = GameState.saveData[0];
                                    GameState.saveData[1501] = GameState.saveData[1];
                                    GameState.saveData[1502] = GameState.saveData[2];
                                    GameState.saveData[1503] = GameState.saveData[3];
                                    GameState.saveData[1504] = GameState.saveData[4];
                                    GameState.saveData[1505] = GameState.saveData[5];
                                    GameState.saveData[1506] = GameState.saveData[6];
                                    GameState.saveData[1507] = GameState.saveData[7];
                                    GameState.saveData[1508] = GameState.saveData[8];
                                    GameState.saveData[1509] = GameState.saveData[9];
                                } catch (java.lang.Exception e) {
                                }

                                // applySavedSetting runs only when saveData[78] is 1.
                                if (GameState.saveData[78] == 1) {
                                    GameState.applySavedSetting();
                                }

                                // sceneStep is set again outside the try, so it is 3 even if the
                                // block above stopped early.
                                GameState.sceneStep = 3;
                                ScriptInterpreter.setScene(98, 4);
                                break;
                            }

                            case 1: {
                                GameState.stateStack[0] = 11;
                                break;
                            }
                        }
                        // redraw is set after either step so the next draw pass repaints fully.
                        GameState.redraw = true;
                        break;
                    }
                }
                return;
            }

            case 2: {
                // needsRedraw latches a redraw request. It becomes true whenever redraw is true
                // and is only rewritten when sub-state 0 draws the instruction lines.
                if (!GameState.needsRedraw) {
                    GameState.needsRedraw = GameState.redraw;
                }

                // Only sub-states 0 and 1 have drawing code here.
                switch (GameState.stateStack[0]) {
                    case 1: {
                        // On a full redraw the screen and preview are repainted before the panel
                        // is drawn over them.
                        if (GameState.redraw) {
                            GameState.drawFullScreen();
                            GameScreens.drawPreview();
                        }

                        GameState.drawBox(0, 0, 5, 88, 230, 146, 3, true);
                        GameState.drawBox(0xEEF7FF, 0xEEF7FF, 5, 88, 230, 146, 3, false);
                        ScreenRenderer.drawPanelText(GameState.screenGraphics, 20);
                        ScreenRenderer.drawInstruction(GameState.screenGraphics, 0);
                        ScreenRenderer.drawInstruction(GameState.screenGraphics, 1);

                        GameState.redraw = false;
                        break;
                    }

                    case 0:
                        {
                            // A full redraw replaces the partial updates below for this frame.
                            // Clearing redraw here also affects the value needsRedraw takes
                            // further down.
                            if (GameState.redraw) {
                                GameState.drawFullScreen();
                                GameState.redraw = false;
                            } else {
                                // The name is repainted every frame while typing, and once more
                                // after a confirm through clearPending.
                                if (GameState.nameMode == 1) {
                                    GameScreens.drawName();
                                }

                                if (GameState.clearPending == 1) {
                                    GameScreens.drawName();
                                    GameState.clearPending = 0;
                                }

                                // cursorMoved and updateFlag are consumed here, and the repaint
                                // depends on the row. Rows 4-7 redraw the selection, rows 8-10
                                // only set highlightFlag, and rows 11-14 set selectedSlot to the
                                // row minus 11 before drawColorSlots.
                                if (GameState.cursorMoved == 1 || GameState.updateFlag == 1) {
                                    GameState.cursorMoved = 0;
                                    GameState.updateFlag = 0;

                                    switch (GameState.menuState[3]) {
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                            GameState.drawMenuSelection(GameState.screenGraphics);
                                            break;
                                        case 8:
                                        case 9:
                                        case 10:
                                            GameState.highlightFlag = 1;
                                            break;
                                        case 11:
                                            GameState.selectedSlot = 0;
                                            GameScreens.drawColorSlots();
                                            break;
                                        case 12:
                                            GameState.selectedSlot = 1;
                                            GameScreens.drawColorSlots();
                                            break;
                                        case 13:
                                            GameState.selectedSlot = 2;
                                            GameScreens.drawColorSlots();
                                            break;
                                        case 14:
                                            GameState.selectedSlot = 3;
                                            GameScreens.drawColorSlots();
                                            break;
                                    }
                                }
                            }

                            // On rows 8-14 a white patch at 149,252 is cleared. Rows 8-10 also
                            // draw arrowSprite frame 7 or 8, switching every six frames:
                            // frameCounter 0-5 gives 7 and 6-11 gives 8.
                            if (GameState.menuState[3] > 7 && GameState.menuState[3] < 11) {
                                GameState.screenGraphics.setColor(0xffffff);
                                GameState.screenGraphics.fillRect(149, 252, 28, 21);

                                GameState.arrowSprite.drawFrame(GameState.screenGraphics, (7 + (GameState.frameCounter / 6) % 2), 184, 282, 0, 0, 0);
                            } else if (GameState.menuState[3] > 10 && GameState.menuState[3] < 15) {
                                GameState.screenGraphics.setColor(0xffffff);
                                GameState.screenGraphics.fillRect(149, 252, 28, 21);
                            }

                            // yOffset bobs the arrows on a four-frame cycle through bobOffsets.
                            int yOffset = GameState.bobOffsets[GameState.frameCounter % 4];
                            // The arrow over the selected item sits at x = 30 + 60 * column, so
                            // rows 4-7 give 30, 90, 150 and 210, rows 8-10 use columns 1-3, and
                            // rows 11-14 use columns 0-3. The black 14x12 patch under it is
                            // cleared before each draw so the bobbing arrow leaves no trail.
                            if (GameState.menuState[3] > 3 && GameState.menuState[3] < 8) {
                                int x = (30 + ((GameState.menuState[3] - 4) * 60));

                                GameState.screenGraphics.setColor(0x000000);
                                GameState.screenGraphics.fillRect(x - 7, 168, 14, 12);

                                ScreenRenderer.drawArrow(GameState.screenGraphics, x, 174 - yOffset, 10, 2, 4, 0x405468);
                            } else if (GameState.menuState[3] > 7 && GameState.menuState[3] < 11) {
                                int x = (30 + ((GameState.menuState[3] - 7) * 60));

                                GameState.screenGraphics.setColor(0x000000);
                                GameState.screenGraphics.fillRect(x - 7, 168, 14, 12);

                                ScreenRenderer.drawArrow(GameState.screenGraphics, x, 174 - yOffset, 10, 0, 4, 0x405468);

                                GameState.screenGraphics.setColor(0xffffff);

                                // The side patches at x 91 and 223 are cleared once on entering
                                // rows 8-10. Writing menuState[4] stops the repeat and also
                                // changes the value the cursorMoved check in the input pass reads.
                                if (GameState.menuState[4] != GameState.menuState[3]) {
                                    GameState.screenGraphics.fillRect(91, 225, 12, 14);
                                    GameState.screenGraphics.fillRect(223, 225, 12, 14);

                                    GameState.menuState[4] = GameState.menuState[3];
                                }
                            } else if (GameState.menuState[3] > 10 && GameState.menuState[3] < 15) {
                                int x = (30 + ((GameState.menuState[3] - 11) * 60));

                                GameState.screenGraphics.setColor(0x000000);
                                GameState.screenGraphics.fillRect(x - 7, 168, 14, 12);

                                ScreenRenderer.drawArrow(GameState.screenGraphics, x, 174 - yOffset, 10, 0, 4, 0x405468);

                                GameState.screenGraphics.setColor(0xffffff);
                                // Rows 11-14 clear the side patches every frame and draw two
                                // arrows at y 231 that bob in opposite directions.
                                GameState.screenGraphics.fillRect(91, 225, 12, 14);
                                GameState.screenGraphics.fillRect(223, 225, 12, 14);

                                ScreenRenderer.drawArrow(GameState.screenGraphics, 98 - yOffset, 231, 10, 3, 4, 0x405468);
                                ScreenRenderer.drawArrow(GameState.screenGraphics, 226 + yOffset, 231, 10, 1, 4, 0x405468);
                            }

                            // Rows 0 to 3 redraw their own item every frame, and the other rows
                            // draw nothing here.
                            switch (GameState.menuState[3]) {
                                case 0:
                                    GameScreens.drawCharacterHeader();
                                    GameState.headerSprite.drawFrame(GameState.screenGraphics, 206, 162, 36, 0, 0, 0);
                                    break;
                                case 1:
                                    GameScreens.drawName();
                                    // The blinking arrow beside the name uses the same frame 7/8
                                    // swap and is hidden while typing.
                                    if (GameState.nameMode != 1) {
                                        GameState.arrowSprite.drawFrame(GameState.screenGraphics, (7 + (GameState.frameCounter / 6) % 2), 222, 92, 0, 0, 0);

                                    }
                                    break;

                                case 2:
                                    GameScreens.drawFighterChoice();
                                    GameState.headerSprite.drawFrame(GameState.screenGraphics, 355, 114, 94, 0, 0, 0);
                                    GameState.headerSprite.drawFrame(GameState.screenGraphics, 355, 201, 94, 1, 0, 0);
                                    break;

                                case 3:

                                    GameScreens.drawSaveOption(false);
                                    break;
                            }

                            if (GameState.nameMode != 1) {
                                if (GameState.needsRedraw) {
                                    ScreenRenderer.drawInstruction(GameState.screenGraphics, 2);
                                    ScreenRenderer.drawInstruction(GameState.screenGraphics, 3);
                                    GameState.needsRedraw = GameState.redraw;
                                }
                            } else {
                                // While typing, instructions 8 and 7 are shown once any letter is
                                // in. With the placeholder text, the strip from y 293 is cleared
                                // and instruction 3 is shown instead.
                                if (!GameState.nameText.equals("?-------")) {
                                    ScreenRenderer.drawInstruction(GameState.screenGraphics, 8);
                                    ScreenRenderer.drawInstruction(GameState.screenGraphics, 7);
                                } else {
                                    GameState.clearArea(GameState.screenGraphics, 0, 293, 240, 320);
                                    ScreenRenderer.drawInstruction(GameState.screenGraphics, 3);
                                }
                            }

                            // The preview is drawn last, and then the frame is flushed.
                            GameScreens.drawPreview();
                            GameState.flushScreen();
                            break;
                        }
                }
                break;
            }

            case 3: {
                // After these tables are dropped, phase 8 step 1 must run again before the menu
                // uses them, and loadPending makes the next sub-state 11 reload preset 0.
                GameState.cursorPos = null;
                GameState.partOffsets = null;
                GameState.letterTable = null;

                GameState.loadPending = 1;
                break;
            }

            case 8: {
                // Phase 0 must come before phase 1, because phase 1 writes into the stateStack and
                // menuState arrays created here.
                switch (GameState.phase) {
                    case 0: {
                        GameState.sprites = new Sprite[3];
                        GameState.stateStack = new byte[9];
                        GameState.menuState = new int[16];

                        GameState.sprites[0] = GameState.loadSprite(140, 1, false);
                        GameState.sprites[1] = GameState.loadSprite(141, 0xFFFF, false);
                        GameState.sprites[2] = GameState.loadSprite(142, 0x1F, false);

                        // menuState[15] = 6 gives skin colour 3 when sub-state 11 halves it.
                        GameState.menuState[15] = 6;

                        GameState.stateA = 0;
                        GameState.stateB = 0;
                        GameState.stateC = 0;
                        GameState.stateD = 0;
                        GameState.stateE = 0;
                        GameState.stateF = 0;

                        GameState.saveBuffer = null;
                        break;
                    }

                    case 1: {
                        // Clears saveData[112], then creates the five-entry cursorPos that rows
                        // 11-14 and the preset loader share.
                        GameState.saveData[112] = 0;

                        GameState.cursorPos = new int[5];
                        // letter groups for name entry; '!' marks an unused slot
                        GameState.letterTable = new char[9][4];

                        GameState.letterTable[0][0] = 'A';
                        GameState.letterTable[0][1] = 'B';
                        GameState.letterTable[0][2] = 'C';
                        GameState.letterTable[0][3] = '!';

                        GameState.letterTable[1][0] = 'D';
                        GameState.letterTable[1][1] = 'E';
                        GameState.letterTable[1][2] = 'F';
                        GameState.letterTable[1][3] = '!';

                        GameState.letterTable[2][0] = 'G';
                        GameState.letterTable[2][1] = 'H';
                        GameState.letterTable[2][2] = 'I';
                        GameState.letterTable[2][3] = '!';

                        GameState.letterTable[3][0] = 'J';
                        GameState.letterTable[3][1] = 'K';
                        GameState.letterTable[3][2] = 'L';
                        GameState.letterTable[3][3] = '!';

                        GameState.letterTable[4][0] = 'M';
                        GameState.letterTable[4][1] = 'N';
                        GameState.letterTable[4][2] = 'O';
                        GameState.letterTable[4][3] = '!';

                        GameState.letterTable[5][0] = 'P';
                        GameState.letterTable[5][1] = 'Q';
                        GameState.letterTable[5][2] = 'R';
                        // Groups 5 and 7 fill all four slots and have no '!', so the cycling code
                        // wraps them by length instead.
                        GameState.letterTable[5][3] = 'S';

                        GameState.letterTable[6][0] = 'T';
                        GameState.letterTable[6][1] = 'U';
                        GameState.letterTable[6][2] = 'V';
                        GameState.letterTable[6][3] = '!';

                        GameState.letterTable[7][0] = 'W';
                        GameState.letterTable[7][1] = 'X';
                        GameState.letterTable[7][2] = 'Y';
                        GameState.letterTable[7][3] = 'Z';

                        // Group 8 sets only index 0; its other slots keep the default char value
                        // 0, not '!'.
                        GameState.letterTable[8][0] = ' ';

                        // All 15 entries start at 0. Entries 0, 1 and 3 become -1, entry 2 becomes
                        // 73, entries 11-14 are computed below, and entries 4-10 stay 0.
                        GameState.partOffsets = new int[15];

                        GameState.partOffsets[0] = -1;
                        GameState.partOffsets[3] = -1;

                        GameState.partOffsets[2] = 73;

                        for (int slot = 11; slot <= 14; slot++) {
                            // Example: slot 11 gives 164 + 13 + 2 = 179, and each later slot adds
                            // 12, ending at 215 for slot 14.
                            GameState.partOffsets[slot] = 164 + ((slot - 10) * 12 + 1) + 2;
                        }

                        GameState.partOffsets[1] = -1;
                        GameState.stateStack[0] = 11;

                        // displayName starts as type 0's default (string 173), which matches the
                        // saveData[0] = 0 set below; string 174 is type 1's default.
                        GameState.displayName = GameState.getString(GameState.stringData, 173);
                        GameState.defaultNameA = GameState.getString(GameState.stringData, 173);
                        GameState.defaultNameB = GameState.getString(GameState.stringData, 174);

                        // menuState[6] = -1 means no group has been pressed yet, so the name-entry
                        // timer stays idle.
                        GameState.menuState[6] = -1;
                        GameState.saveData[0] = 0;

                        // Starting in sub-state 11 makes the first update build the actors before
                        // the menu runs.
                        GameState.stateStack[0] = 11;
                        GameState.redraw = true;
                        break;
                    }
                }
                return;
            }
        }
    }
}

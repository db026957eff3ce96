/*
 * Runs a world-map area picker as a state machine keyed by a phase code: phase 8 loads assets one
 * loadStep at a time, 0 sets up soft keys, unlock markers and the starting cursor, 1 handles
 * input, 2 draws, and 3 releases everything. All state lives in static Game fields, so phase 8
 * must have allocated menuState, counts, sprites and backgrounds before phases 0–2 touch them.
 * Picking an area or backing out goes through setScene, which records the next scene and flags the
 * change. initEntity and notifyEntity set up script entities from the packed entityData bytes and
 * pass events to actors found by id.
 */
import javax.microedition.lcdui.Image;

public final class ScriptInterpreter {

    /**
     * menuState slots used here: [0] mode (0 map cursor, 1 sub-list open), [2] cursor column, [5]
     * cursor row, [7] selected entry, [9] entry whose list is open, [10] its grid position, [3]
     * list length.
     */
    private static void runState(int state) {
        switch (state) {
            case 0:
                Game.softKeyLeft = 1;
                Game.softKeyRight = 5;
                Ui.resetCursor();
                Game.menuState[0] = 0;
                Game.redraw = true;
                // Both option arrays are rebuilt on every setup; slots 0–4 mirror flag bits and
                // slots 6 and 7 are always 1.
                Game.optionsA = null;
                Game.optionsA = new int[8];
                Game.optionsB = null;
                Game.optionsB = new int[8];
                Game.optionsA[6] = Game.optionsA[7] = 1;
                Game.optionsB[6] = Game.optionsB[7] = 1;
                // Bits map as 2→0, 4→1, 8→3, 16→2 and 1→4, so bits 8 and 16 land in swapped slots.
                if ((Game.flagsA & 2) != 0) Game.optionsA[0] = 1;
                if ((Game.flagsA & 4) != 0) Game.optionsA[1] = 1;
                if ((Game.flagsA & 8) != 0) Game.optionsA[3] = 1;
                if ((Game.flagsA & 16) != 0) Game.optionsA[2] = 1;
                if ((Game.flagsA & 1) != 0) Game.optionsA[4] = 1;
                if ((Game.flagsB & 2) != 0) Game.optionsB[0] = 1;
                if ((Game.flagsB & 4) != 0) Game.optionsB[1] = 1;
                if ((Game.flagsB & 8) != 0) Game.optionsB[3] = 1;
                if ((Game.flagsB & 16) != 0) Game.optionsB[2] = 1;
                if ((Game.flagsB & 1) != 0) Game.optionsB[4] = 1;
                // An area not listed in the switch leaves -1, which then takes the first branch
                // below and gives column -1 % 3 = -1 in Java.
                Game.areaIndex = -1;
                switch (Game.selectedArea) {
                    case 0: case 3: case 5: Game.areaIndex = 0; break;
                    case 1: case 2: Game.areaIndex = 4; break;
                    case 4: Game.areaIndex = 3; break;
                    case 6: Game.areaIndex = 2; break;
                    case 7: Game.areaIndex = 1; break;
                }
                Game.menuState[7] = (byte) Game.areaIndex;
                // Converts the entry to the grid: entries 0–2 give column = entry on row 0, entry
                // 3 gives column 1 row 1, and 4 or more give column 0 row 2; for example area 4
                // maps to entry 3, so column 1, row 1.
                if (Game.menuState[7] < 3) {
                    Game.menuState[2] = (byte) (Game.menuState[7] % 3);
                    Game.menuState[5] = 0;
                } else if (Game.menuState[7] == 3) {
                    Game.menuState[2] = 1;
                    Game.menuState[5] = 1;
                } else {
                    Game.menuState[2] = 0;
                    Game.menuState[5] = 2;
                }
                // Area 0 maps to entry 0 but is placed at column 2 of row 0 instead.
                if (Game.selectedArea == 0) {
                    Game.menuState[2] = 2;
                    Game.menuState[5] = 0;
                }
                Ui.moveCursor(1);
                Logic.update();
                // With this save code the cursor is pinned to entry 0, and phase 1 also skips all
                // direction handling.
                if (Game.saveCode == 32100000) {
                    Game.menuState[5] = 0;
                    Game.menuState[2] = 0;
                    Game.menuState[7] = 0;
                }
                // The chapter overrides only the selected entry, not the column and row set above;
                // chapter 4 and any value not listed keep the area's entry.
                switch (Game.chapter) {
                    case 3: case 5:
                        Game.menuState[7] = 2;
                        break;
                    case 0: case 1: case 2:
                        Game.menuState[7] = 0;
                        break;
                    case 6:
                        Game.menuState[7] = 4;
                        break;
                }
                break;

            case 1:
                switch (Game.menuState[0]) {
                    case 0:
                        // Kept so a redraw is requested only when the selected entry differs after
                        // input.
                        byte prevSelection = Game.menuState[7];
                        if (Game.saveCode != 32100000) {
                            // Cursor column is menuState[2], row is menuState[5]
                            if ((Game.keyMask & (16 | 32768)) > 0) {
                                Game.inputHandled = true;
                                if (Game.menuState[5] == 1 || Game.menuState[5] == 2) {
                                    Game.menuState[2] = 0;
                                    Game.menuState[5]--;
                                } else if (Game.menuState[5] == 0 && Game.menuState[2] > 0) {
                                    Game.menuState[2]--;
                                } else if (Game.menuState[5] > 0) {
                                    Game.menuState[5]--;
                                } else {
                                    Game.menuState[2] = 2;
                                }
                                Ui.moveCursor(-1);
                            }
                            // Second group: (column 2, row 0) goes to (0,0), rows 0 and 1
                            // otherwise go to (2,0), and row 2 moves to row 0 keeping its column.
                            if ((Game.keyMask & (64 | 65536)) > 0) {
                                Game.inputHandled = true;
                                if (Game.menuState[5] == 0 && Game.menuState[2] == 2) {
                                    Game.menuState[5] = 0;
                                    Game.menuState[2] = 0;
                                } else if (Game.menuState[5] < 2) {
                                    Game.menuState[5] = 0;
                                    Game.menuState[2] = 2;
                                } else {
                                    Game.menuState[5] = 0;
                                }
                                Ui.moveCursor(1);
                            }
                            // Third group: rows 0 and 2 jump to (2,0), calling moveCursor(0)
                            // before the shared moveCursor(-1); on row 1 the column steps left,
                            // wrapping 0 to 2.
                            if ((Game.keyMask & (256 | 131072)) > 0) {
                                Game.inputHandled = true;
                                if (Game.menuState[5] == 2 || Game.menuState[5] == 0) {
                                    Game.menuState[5] = 0;
                                    Game.menuState[2] = 2;
                                    Ui.moveCursor(0);
                                } else if (Game.menuState[2] > 0) {
                                    Game.menuState[2]--;
                                } else {
                                    Game.menuState[2] = 2;
                                }
                                Ui.moveCursor(-1);
                            }
                            // Fourth group: (2,0) jumps to (0, row 2); otherwise the column steps
                            // right, wrapping 2 to 0.
                            if ((Game.keyMask & (4 | 16384)) > 0) {
                                Game.inputHandled = true;
                                if (Game.menuState[5] == 0 && Game.menuState[2] == 2) {
                                    Game.menuState[5] = 2;
                                    Game.menuState[2] = 0;
                                    Ui.moveCursor(0);
                                } else if (Game.menuState[2] < 2) {
                                    Game.menuState[2]++;
                                } else {
                                    Game.menuState[2] = 0;
                                }
                                Ui.moveCursor(1);
                            }
                        }
                        // Checked even when the save code blocks movement; restores selectedArea
                        // from sceneData[2150] and requests scene 98 with parameter 4.
                        if ((Game.keyMask & 8192) > 0) {
                            Game.sceneChanged = true;
                            Game.selectedArea = Game.sceneData[2150];
                            setScene(98, 4);
                        }
                        else if ((Game.keyMask & (32 | 4096 | 262144)) > 0) {
                            // An entry with several choices opens its list once unlocked
                            boolean hasChoices = false;
                            // menuEntries holds four ints per entry: string id, sub-entry count,
                            // x, y; entry 3 therefore starts at index 12 and its count is at 13.
                            int subCount = Game.menuEntries[(Game.menuState[7] << 2) + 1];
                            if (subCount > 1) {
                                // The entry's string id picks which flagsA bit unlocks its list;
                                // with a count of 0 or 1 the list never opens.
                                switch (Game.menuEntries[Game.menuState[7] << 2]) {
                                    case 29: hasChoices = (Game.flagsA & 2) != 0; break;
                                    case 39: hasChoices = (Game.flagsA & 16) != 0; break;
                                    case 48: hasChoices = (Game.flagsA & 32) != 0; break;
                                    case 57: hasChoices = (Game.flagsA & 64) != 0; break;
                                    case 61: hasChoices = (Game.flagsA & 128) != 0; break;
                                }
                            }
                            // Entry 7 always opens its list; the grid position is stored as column
                            // + row*3, so column 1 on row 1 gives 4.
                            if (hasChoices || Game.menuState[7] == 7) {
                                Game.menuState[9] = Game.menuState[7];
                                Game.menuState[10] = (byte) (Game.menuState[2] + Game.menuState[5] * 3);
                                Ui.resetCursor();
                                Game.menuState[3] = (byte) subCount;
                                Game.menuState[0] = 1;
                                Game.redraw = true;
                            } else {
                                // Without an open list the entry jumps straight to scene 98 with
                                // its area; a string id not listed here, such as 61, does nothing.
                                switch (Game.menuEntries[Game.menuState[7] << 2]) {
                                    case 29: Game.selectedArea = 6; setScene(98, 4); break;
                                    case 39: Game.selectedArea = 3; setScene(98, 4); break;
                                    case 48: Game.selectedArea = 1; setScene(98, 4); break;
                                    case 57: Game.selectedArea = 5; setScene(98, 4); break;
                                    case 60: Game.selectedArea = 0; setScene(98, 4); break;
                                }
                            }
                        }
                        if (prevSelection != Game.menuState[7]) {
                            Game.redraw = true;
                        }
                        break;
                }
                break;

            case 2:
                // In list mode the map, cursor and markers are not drawn; only the list redraw
                // further down runs.
                if (Game.menuState[0] != 1) {
                    // Background, map, title panel, name panel and soft keys are drawn only when a
                    // redraw is pending.
                    if (Game.redraw) {
                        Game.setClip(Game.buffer, 0, 0, 240, 320);
                        Game.buffer.drawImage(Game.backgrounds[0], 0, 0, 0);
                        Game.mapSprite.draw(Game.buffer, 0, 0, 0, 0, 0, 0);
                        Ui.drawPanel(Game.buffer, 73, 1, 95, 24, 12377852, 3951968);
                        Game.font.setColor(0);
                        Game.font.drawText(Game.buffer, "NEW YORK CITY", 120, 12, 3);
                        Ui.drawPanel(Game.buffer, 25, 270, 190, 24, 12377852, 3951968);
                        Game.font.setColor(0);
                        Game.font.drawText(Game.buffer, Game.getString(Game.menuData, Game.menuEntries[Game.menuState[7] << 2]), 120, 280, 3);
                        if (Game.menuState[0] == 1) {
                            Ui.drawList(Game.buffer, Game.menuData,
                                    Game.menuEntries[(Game.menuState[9] << 2) + 1],
                                    Game.menuEntries[Game.menuState[9] << 2],
                                    Game.menuEntries[Game.menuState[9] << 2] + 1, true);
                        }
                        Ui.drawSoftKey(Game.buffer, 0);
                        Ui.drawSoftKey(Game.buffer, 1);
                    }
                    // The cursor sprite blinks: frames 0–5 of every 12 draw it and frames 6–11 do
                    // not.
                    if (Game.menuState[0] == 0 && Game.frameCounter / 6 % 2 == 0) {
                        Game.sprites[0].draw(Game.buffer, Game.menuState[7], 120, 91, 0, 0, 0);
                    } else if (Game.menuState[0] == 1 && Game.frameCounter / 6 % 2 == 0) {
                        Game.sprites[0].draw(Game.buffer, Game.menuState[9], 120, 91, 0, 0, 0);
                    }
                    // Four ints per entry, so the entry count is the array length shifted right by
                    // 2.
                    int entryTotal = Game.menuEntries.length >> 2;
                    for (int e = 0; e < entryTotal; e++) {
                        int x = Game.menuEntries[(e << 2) + 2];
                        int y = Game.menuEntries[(e << 2) + 3];
                        // Entries 1 and 3 never get a marker, and neither does any entry whose
                        // optionsA slot is nonzero; optionsA is 8 long, so at most 8 entries can
                        // be checked.
                        if (e == 1 || e == 3) {
                            continue;
                        }
                        Game.optionsA[5] = 0;
                        if (Game.optionsA[e] != 0) {
                            continue;
                        }
                        // Entry 2's marker sits 15 pixels below its point; the others are also
                        // shifted 135 pixels right.
                        if (e == 2) {
                            Game.sprites[0].draw(Game.buffer, 6, x, y + 15, 0, 0, 0);
                        } else {
                            Game.sprites[0].draw(Game.buffer, 6, x + 135, y + 15, 0, 0, 0);
                        }
                    }
                }
                // The sub-list is drawn again only while it is open and a redraw is pending.
                if (Game.redraw && Game.menuState[0] == 1) {
                    Ui.drawList(Game.buffer, Game.menuData,
                            Game.menuEntries[(Game.menuState[9] << 2) + 1],
                            Game.menuEntries[Game.menuState[9] << 2],
                            Game.menuEntries[Game.menuState[9] << 2] + 1, true);
                }
                // Cleared so static content is drawn once per change rather than on every frame.
                Game.redraw = false;
                break;

            // Teardown calls release on mapSprite, so it assumes loading reached step 2.
            case 3:
                Game.optionsA = null;
                Game.optionsB = null;
                Actor.clearAll();
                Game.mapSprite.release();
                Game.mapSprite = null;
                Game.sprites = null;
                Game.backgrounds = null;
                Game.menuState = null;
                Game.counts = null;
                break;

            // One load step runs per call, driven by loadStep; step 0 must come first because
            // steps 1 and 2 write into the arrays it allocates.
            case 8:
                switch (Game.loadStep) {
                    case 0:
                        Game.sprites = new Sprite[2];
                        Game.backgrounds = new Image[1];
                        Game.menuState = new byte[11];
                        Game.counts = new int[1];
                        break;
                    case 1:
                        try {
                            // The background is loaded only once; a failed load is swallowed and
                            // leaves the slot null.
                            if (Game.backgrounds[0] == null) {
                                Game.backgrounds[0] = Image.createImage("/worldmap_bg.png");
                            }
                        } catch (Exception ignored) {
                        }
                        break;
                    case 2:
                        Game.sprites[0] = Game.loadSprite(73, 1, false);
                        Game.mapSprite = Game.loadSprite(32, 1, true);
                        break;
                }
                break;
        }
    }

    /**
     * Scene 98 also clears the pending from, to and step values and stores the parameter; any
     * other scene only sets nextScene. sceneDirty marks that a change is waiting.
     */
    public static void setScene(int nextScene, int sceneParam) {
        Game.nextScene = nextScene;
        if (nextScene == 98) {
            Game.pendingFrom = -1;
            Game.pendingTo = -1;
            Game.pendingStep = -1;
            Game.sceneParam = sceneParam;
        }
        Game.sceneDirty = true;
    }

    /**
     * Each record starts at entityOffsets[index]; after 2 leading bytes, types 2 and 3 read a
     * 16-bit id, then 2 more bytes are skipped and entityEnd marks where reading stopped.
     * entityNext points at the next record's start.
     */
    static void initEntity(int index, boolean persistent) {
        Game.resetEntity(index);
        Game.entityActive[index] = true;
        Game.entityTargetA[index] = -1;
        Game.entityTargetB[index] = -1;
        Game.entityNext[index] = Game.entityOffsets[index + 1];
        Game.entityX[index] = 0;
        Game.entityY[index] = 0;
        int pos = Game.entityOffsets[index] + 2;
        switch (Game.entityTypes[index]) {
            case 2: {
                // Link to the actor with the matching id
                short targetId = (short) ((Game.entityData[pos + 1] & 255) << 8 | Game.entityData[pos] & 255);
                pos += 2;
                // Every actor in the first counts[3] slots with a matching id is linked, so the
                // last match wins; those in states 1–4 also receive event 22.
                for (int k = 0; k < Game.counts[3]; k++) {
                    if (Game.actors[k] != null && Game.actors[k].id == targetId) {
                        Game.linkedActors[index] = Game.actors[k];
                        if (Game.actors[k].state == 1 || Game.actors[k].state == 2
                                || Game.actors[k].state == 4 || Game.actors[k].state == 3) {
                            Game.actors[k].handleEvent(22, -1, -1);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Create a new actor
                short targetId = (short) ((Game.entityData[pos + 1] & 255) << 8 | Game.entityData[pos] & 255);
                pos += 2;
                // counts[0] is post-incremented, giving each new actor the next sequence number;
                // the entity index is passed in its parameter array.
                Game.entityActors[index] = new Actor(new int[]{2, index, 0, 0, 0,
                        targetId, 0, 0, -1}, Game.counts[0]++);
                break;
            }
        }
        pos += 2;
        Game.entityEnd[index] = pos;
        if (persistent) {
            Game.entityFlags[index] |= 2;
        } else {
            // -3 is ~2, so only the persistence bit is cleared and the other flags are kept.
            Game.entityFlags[index] &= -3;
        }
    }

    /**
     * Delivers the event to the first actor with the matching id only; if none matches, nothing
     * happens.
     */
    static void notifyEntity(int id, int arg1, int arg2, int arg3) {
        for (int k = 0; k < Game.counts[3]; k++) {
            if (Game.actors[k] != null && Game.actors[k].id == id) {
                Game.actors[k].handleEvent(arg1, arg2, arg3);
                return;
            }
        }
    }

}

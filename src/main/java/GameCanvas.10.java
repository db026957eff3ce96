/*
 * Holds the game's shared state in static fields and runs static helpers over it: flag bits and
 * advice lookups read from the save data and unit tables, actor updating, depth-sorting and
 * drawing with selection markers, state switches that set soft keys and menu state, and splitting
 * messages into lines. Each frame drawActors calls sortActors, which fills sortKeys and lets
 * quickSort reorder sortOrder, and then walks the actors in that order. setState stores the new
 * state in gameVars[0] and, for most states, the old one in gameVars[1], and drawing and updating
 * branch on that state. setMessage fills messageLines from index 1 up, and callers then write the
 * speaker name into index 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int frameStep = 0;
    public static int horizontalInsets = GameCanvas.leftInset + GameCanvas.rightInset;
    private static long frameDelay = 20L;
    private static long lastFrameTime = 0L;
    private static byte[] resourceData;
    private static byte[] mapData;
    public static byte[] nameTexts;
    private static byte[] tileData;
    private static byte[] spriteData;
    public static byte[] levelData;
    private static byte[] adviceTexts;
    private static byte[] scriptData;
    private static byte[] eventData;
    private static byte[] menuState;
    /**
     * Shared variables by slot: the code here uses 0 for the current state, 1 for the previous
     * state, 2 for the count of visible actors, 3 for the count of actor slots, 4 and 5 for the
     * message line count and position, 6 for the message speaker, and 37 and 38 for the last
     * marker's screen position.
     */
    public static int[] gameVars;
    private static byte[][] byteTables;
    private static int[][] intTables;
    private static String[] menuLabels = null;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static Image bufferImage = null;
    private static short[] shortTable;
    public static Actor[] actors;
    public static Actor currentActor;
    /**
     * Positions in actors of the actors considered for drawing; sortKeys is indexed by position in
     * this array, and sortOrder holds those positions in draw order.
     */
    public static int[] visibleIndices;
    private static int[] sortOrder;
    private static int[] sortKeys;
    private static int[][] listEntries;
    public static String[] messageLines;
    private static int messageTimer;
    private static int[] pendingChanges;
    private static String pendingMessage;
    private static int confirmMode;
    private static int adviceType;
    private static int listScroll;
    private static int listCursor;
    private static boolean redrawAll;
    private static boolean showAllUnits;
    private static boolean transitionPending;
    private static Actor selectedBuilding;
    public static boolean moveFailed;
    private static int[] screenBounds;
    private static int sortStart;
    /**
     * Unit blocks of 19 bytes start at offset 150; single bytes outside them, such as 34 to 45 and
     * 2159, are read directly by the methods below.
     */
    public static byte[] saveData;
    public static int tick;
    private static boolean stateChanged;
    private static int softKeyLeft;
    private static int softKeyRight;
    /**
     * Records of 201 bytes per unit; byte 0 is an unsigned index into nameTexts.
     */
    public static byte[] unitData;
    private static byte[] mapInfo;
    public static Sprite effectSprites;
    public static Sprite markerSprites;
    public static int messagePending;
    private static int optionFlags;

    // Each unit has a block of 19 bytes in the save data; flag bytes start at offset 15 of it.
    private static void setFlagBit(int actorIndex, int slot, int bit, int value) {
        // Example: unit index 2, slot 2, bit 3 gives offset 150 + 38 + 15 + 1 = 204 and mask 8.
        int mask = 1 << bit;
        int offset = 150 + getActor(actorIndex).attributes[12] * 19 + 15 + (slot - 1);
        // Any value other than 1 clears the bit.
        if (value == 1) {
            saveData[offset] |= mask;
            return;
        }
        saveData[offset] &= ~mask;
    }

    /**
     * Reads the same byte that setFlagBit writes and returns 1 when the bit is set, else 0.
     */
    private static int getFlagBit(int actorIndex, int slot, int bit) {
        int mask = 1 << bit;
        int offset = 150 + getActor(actorIndex).attributes[12] * 19 + 15 + (slot - 1);
        int result = 0;
        if ((saveData[offset] & mask) == mask) {
            result = 1;
        }
        return result;
    }

    public static void approachActor(Actor other, int task) {
        // 20 shifted left by 4 is 320 world units, which is 20 screen pixels, because world
        // coordinates carry 4 fractional bits.
        gameVars[36] = 20;
        Actor.player.waypoint = null;
        System.gc();
        Actor.player.waypoint = new int[2];
        // Facing 1 puts the waypoint to the right of the other actor; any other facing puts it to
        // the left.
        if (Actor.player.facing == 1) {
            Actor.player.waypoint[0] = other.x + (gameVars[36] << 4);
        } else {
            Actor.player.waypoint[0] = other.x - (gameVars[36] << 4);
        }
        Actor.player.waypoint[1] = other.y;
        // The loop copies every element of pathState into a four-element array, so pathState must
        // have no more than four entries.
        int[] savedPath = new int[4];
        for (int i = 0; i < Actor.player.pathState.length; i++) {
            savedPath[i] = Actor.player.pathState[i];
        }
        // When the spot is rejected, pathState goes back to its copy, so the failed check leaves
        // it as it was before.
        if (!Actor.canPlace(Actor.player.waypoint[0], Actor.player.waypoint[1], true)) {
            for (int i = 0; i < Actor.player.pathState.length; i++) {
                Actor.player.pathState[i] = savedPath[i];
            }
            // The player still gets the task, but without action 3, and callers can read
            // moveFailed to see that no approach was started.
            moveFailed = true;
            Actor.player.setTask(task);
        } else {
            Actor.player.setAction(3);
            Actor.player.setTask(task);
        }
        Actor.player.actionTimer = 0;
        Actor.target = other;
    }

    public static void showAdvice() {
        Actor actor = Actor.target;
        gameVars[6] = actor.attributes[22];
        gameVars[7] = 0;
        gameVars[30] = saveData[150 + actor.attributes[12] * 19];
        int nameIndex;
        // Bytes are signed, so adding 256 reads the name index as unsigned, for example -56
        // becomes 200.
        if ((nameIndex = unitData[actor.attributes[12] * 201]) < 0) {
            nameIndex += 256;
        }
        byte firstGauge = saveData[36];
        byte referenceValue = saveData[42];
        byte secondGauge = saveData[37];
        int flagActor = actor.attributes[14];
        int unitIndex = actor.attributes[12];
        byte ignoresFirstGauge = unitData[unitIndex * 201 + 20];
        byte ignoresReference = unitData[unitIndex * 201 + 21];
        byte preference = unitData[unitIndex * 201 + 19];
        byte unitValue = saveData[150 + actor.attributes[12] * 19];
        byte unitLevel = saveData[150 + actor.attributes[12] * 19 + 14];
        int flag0 = getFlagBit(flagActor, 2, 0);
        int flag1 = getFlagBit(flagActor, 2, 1);
        int flag2 = getFlagBit(flagActor, 2, 2);
        int flag3 = getFlagBit(flagActor, 2, 3);
        int isFavorite = 0;
        if (saveData[87] == unitIndex) {
            isFavorite = 1;
        }
        int gaugeHigh = 0;
        // Gauges, value and level are turned into 0/1 flags against fixed thresholds: 70 for the
        // gauge, 30 and below 0 for the value, 20 or less for the level.
        if (firstGauge >= 70) {
            gaugeHigh = 1;
        }
        int valueNegative = 0;
        int valueHigh = 0;
        int levelLow = 0;
        if (unitValue < 0) {
            valueNegative = 1;
        }
        if (unitValue >= 30) {
            valueHigh = 1;
        }
        if (unitLevel <= 20) {
            levelLow = 1;
        }
        byte requiredSlot = unitData[unitIndex * 201 + 28];
        byte requiredAmount = unitData[unitIndex * 201 + 29];
        byte adviceIndex = -1;
        // A shortfall in the required resource comes first: saveData[38 + slot] below the unit's
        // required amount gives advice type 3, and the slot number itself serves as the text
        // index.
        if (saveData[requiredSlot + 38] < requiredAmount) {
            adviceType = 3;
            adviceIndex = requiredSlot;
        } else {
            adviceType = 1;
            // The branches below run in priority order, so only the first matching condition picks
            // the text.
            if (gaugeHigh == 1 && ignoresFirstGauge == 0) {
                adviceIndex = 8;
                adviceType = 2;
            } else if (secondGauge >= 70) {
                adviceIndex = 9;
                adviceType = 2;
            } else if (valueNegative == 1) {
                adviceIndex = 10;
            } else if (flag3 == 0) {
                adviceIndex = 12;
            } else if (ignoresReference == 0 && referenceValue > unitValue) {
                adviceIndex = 11;
            } else if (flag0 != 1 && flag1 != 1 || levelLow != 1 || preference != 1) {
                if (flag0 != 1 && flag1 != 1 || levelLow != 1 || preference != 2) {
                    if (flag0 != 1 && flag1 != 1 || levelLow != 1 || preference != 3) {
                        // Favourite and flag 2 come before value and preference; the low-level
                        // variant of each condition is checked before the general one.
                        if (isFavorite == 1 && levelLow == 1) {
                            adviceIndex = 16;
                        } else if (isFavorite == 1) {
                            adviceIndex = 17;
                        } else if (flag2 == 1 && levelLow == 1) {
                            adviceIndex = 20;
                        } else if (flag2 == 1) {
                            adviceIndex = 21;
                        } else if (valueHigh == 1) {
                            adviceIndex = 22;
                        } else if (preference == 1 && levelLow == 1) {
                            adviceIndex = 23;
                        } else if (preference == 2 && levelLow == 1) {
                            adviceIndex = 24;
                        } else if (preference == 3 && levelLow == 1) {
                            adviceIndex = 25;
                        } else if (preference == 1) {
                            adviceIndex = 26;
                        } else if (preference == 2) {
                            adviceIndex = 27;
                        } else if (preference == 3) {
                            adviceIndex = 28;
                        }
                    } else {
                        adviceIndex = 15;
                    }
                } else {
                    adviceIndex = 14;
                }
            } else {
                adviceIndex = 13;
            }
            // When no branch matched, for example a preference outside 1 to 3, text 12 is used.
            if (adviceIndex == -1) {
                adviceIndex = 12;
            }
        }
        gameVars[6] = actor.attributes[22];
        // The message timer is set before setMessage replaces messageLines, and the name is
        // written after it because setMessage allocates a new array.
        messageTimer = 30;
        setMessage(getText(adviceTexts, adviceIndex));
        messageLines[0] = getText(nameTexts, nameIndex);
    }

    /**
     * Checks only the two gauges at saveData 36 and 37; the first one also starts an effect and
     * sets player action 5. Returns true only when an advice message was shown.
     */
    public static boolean checkCriticalAdvice(Actor actor) {
        int adviceIndex = -1;
        if (saveData[36] >= 70) {
            adviceIndex = 8;
            startEffect(182, 83, -1, -1, -1);
            Actor.player.setAction(5);
        } else if (saveData[37] >= 70) {
            adviceIndex = 9;
        }
        if (adviceIndex != -1) {
            int nameIndex;
            if ((nameIndex = unitData[actor.attributes[12] * 201]) < 0) {
                nameIndex += 256;
            }
            gameVars[6] = actor.attributes[22];
            messageTimer = 30;
            setMessage(getText(adviceTexts, adviceIndex));
            messageLines[0] = getText(nameTexts, nameIndex);
            return true;
        }
        return false;
    }

    /**
     * Returns 1 when any of the 12 bytes saveData[34..45] differs from its copy in
     * gameVars[18..29], or when the matching pendingChanges entry is positive; for example, i = 0
     * compares saveData[34] with gameVars[18].
     */
    private static int statsChanged() {
        int changed = 0;
        for (int i = 0; i < 12; i++) {
            if (saveData[i + 34] != gameVars[i + 18] || pendingChanges[i] > 0) {
                changed = 1;
            }
        }
        return changed;
    }

    private static void updateActors() {
        // Only the first gameVars[3] slots are updated, and empty slots are skipped; the global
        // update is skipped while the state is 2.
        for (int i = 0; i < gameVars[3]; i++) {
            if (actors[i] != null) {
                actors[i].update();
            }
        }
        if (gameVars[0] != 2) {
            Actor.updateAll();
        }
    }

    // Sorts the visible actors by layer, then row, then column, then id.
    private static void sortActors() {
        // Key layout: layer in bits 28 and up, y pixel in bits 18 and up, x pixel in bits 8 and
        // up, low 8 bits of id. Example: layer 1, y 320, x 160, id 5 gives
        // (1<<28)+(20<<18)+(10<<8)+5. The order holds while both pixel values stay below 1024.
        for (int i = 0; i < gameVars[2]; i++) {
            sortKeys[i] = (actors[visibleIndices[i]].layer << 28) + (actors[visibleIndices[i]].y >> 4 << 18)
                    + (actors[visibleIndices[i]].x >> 4 << 8) + (actors[visibleIndices[i]].id & 0xff);
        }
        // Only sortOrder is rearranged, starting from sortStart; the keys stay where they are.
        quickSort(sortStart, gameVars[2] - 1);
        for (int i = 0; i < gameVars[2]; i++) {
            actors[visibleIndices[i]].behind = false;
        }
        // Each category 1 actor that comes after a category 3 or 4 actor in draw order is flagged
        // as behind.
        for (int i = 0; i < gameVars[2]; i++) {
            if (actors[visibleIndices[sortOrder[i]]].category == 3 || actors[visibleIndices[sortOrder[i]]].category == 4) {
                for (int j = i + 1; j < gameVars[2]; j++) {
                    if (actors[visibleIndices[sortOrder[j]]].category == 1) {
                        actors[visibleIndices[sortOrder[j]]].behind = true;
                    }
                }
            }
        }
    }

    private static void drawActors(Graphics graphics) {
        sortActors();
        for (int i = 0; i < gameVars[2]; i++) {
            Actor actor;
            // Layer 0 actors are drawn only when they are type 1.
            if ((actor = actors[visibleIndices[sortOrder[i]]]).isVisible()
                    && (actor.layer != 0 || actor.layer == 0 && actor.type == 1)) {
                // Category 1 actors are hidden unless all units are shown, the state is 2, they
                // are behind another actor, or they are type 1.
                if (actor.category != 1 || showAllUnits || gameVars[0] == 2 || actor.category == 1 && actor.behind
                        || actor.category == 1 && actor.type == 1) {
                    actor.drawn = true;
                    // An exception from one actor's draw is caught so the rest of the frame still
                    // draws.
                    try {
                        actor.draw(graphics);
                    } catch (Exception ignored) {}
                }
                if (actor.category == 1) {
                    // World coordinates become screen pixels by adding the camera offset and
                    // shifting right by 4.
                    int screenX = actor.x + cameraX >> 4;
                    int screenY;
                    int markerY = screenY = actor.y + cameraY >> 4;
                    // Markers for actors other than type 1 sit 70 pixels above the actor but never
                    // above y 50; for example, screen y 100 gives 30, which is raised to 50.
                    if (actor.type != 1 && (markerY = screenY - 70) < 50) {
                        markerY = 50;
                    }
                    // Needs the marker option byte saveData[2159] set to 1, an x inside 0 to 239,
                    // and no overlay.
                    if (actor.selected && saveData[2159] == 1 && screenX >= 0 && screenX < 240
                            && Actor.overlayState == 0) {
                        if (actor.type == 26) {
                            markerY += 20;
                        }
                        gameVars[37] = screenX;
                        gameVars[38] = markerY;
                        // Frames 9 to 13 cycle with the tick.
                        markerSprites.draw(graphics, 9 + tick % 5, screenX, markerY, 0, 0, 0);
                    }
                }
            } else if (Actor.selectedId == actor.id) {
                int screenX = actor.x + cameraX >> 4;
                int screenY = actor.y + cameraY >> 4;
                // This reduces to state 0 with phase 0 or 1, or state 1 with speaker -2; frames 34
                // to 38 cycle.
                if ((gameVars[0] != 3 && gameVars[0] != 2 && gameVars[0] == 0 && (Actor.phase == 0 || Actor.phase == 1)
                        || gameVars[0] == 1 && gameVars[6] == -2) && !actor.hidden) {
                    markerSprites.draw(graphics, 34 + tick % 5, screenX + actor.offsetX, screenY + actor.offsetY, 0, 0, 0);
                }
            } else if (actor.selected && saveData[2159] == 1) {
                int screenX = actor.x + cameraX >> 4;
                int screenY = actor.y + cameraY >> 4;
                if (!actor.hidden) {
                    int markerY = screenY;
                    if (actor.type != 1 && (markerY = screenY - 70) < 50) {
                        markerY = 50;
                    }
                    if (actor.type == 26) {
                        markerY += 20;
                    }
                    markerSprites.draw(graphics, 9 + tick % 5, screenX + actor.offsetX, markerY, 0, 0, 0);
                }
            }
        }
        // The flash index is cleared at once, so each request shows a single frame, and the early
        // return skips the building marker in that frame.
        if (Actor.flashIndex != -1) {
            Actor actor = actors[Actor.flashIndex];
            Actor.flashIndex = -1;
            int centerX;
            int centerY;
            // attributes[1] of 64 takes the footprint from attributes[2] and [3]; otherwise it is
            // packed as %8+1 and /8+1. Example 10: sizes 3 and 2 give an x offset of (1056+704)>>1
            // = 880 units, which is 55 pixels, and a y offset of -528, which is 33 pixels up.
            if (actor.attributes[1] == 64) {
                centerX = actor.x + ((actor.attributes[3] * 44 / 2 << 4) + (actor.attributes[2] * 44 / 2 << 4) >> 1);
                centerY = actor.y - (actor.attributes[3] * 44 / 4 << 4);
            } else {
                centerX = actor.x + (((actor.attributes[1] % 8 + 1) * 44 / 2 << 4)
                        + ((actor.attributes[1] / 8 + 1) * 44 / 2 << 4) >> 1);
                centerY = actor.y - ((actor.attributes[1] % 8 + 1) * 44 / 4 << 4);
            }
            int screenX = centerX + cameraX >> 4;
            int screenY = centerY + cameraY >> 4;
            // Frames 360 to 364, each held for two ticks.
            effectSprites.draw(graphics, 360 + (tick % 10 >> 1), screenX, screenY, 0, 0, 0);
            return;
        }
        // Shown only for a category 5 building when markers are enabled, outside states 1 and 2,
        // and in state 4 only while gameVars[51] is 0 or less.
        if (selectedBuilding != null && selectedBuilding.category == 5 && saveData[2159] == 1
                && (gameVars[0] != 4 || gameVars[51] <= 0) && gameVars[0] != 2 && gameVars[0] != 1) {
            int centerX;
            int centerY;
            if (selectedBuilding.attributes[1] == 64) {
                centerX = selectedBuilding.x + ((selectedBuilding.attributes[3] * 44 / 2 << 4)
                        + (selectedBuilding.attributes[2] * 44 / 2 << 4) >> 1);
                centerY = selectedBuilding.y - (selectedBuilding.attributes[3] * 44 / 4 << 4);
            } else {
                centerX = selectedBuilding.x + (((selectedBuilding.attributes[1] % 8 + 1) * 44 / 2 << 4)
                        + ((selectedBuilding.attributes[1] / 8 + 1) * 44 / 2 << 4) >> 1);
                centerY = selectedBuilding.y - ((selectedBuilding.attributes[1] % 8 + 1) * 44 / 4 << 4);
            }
            int markerX = centerX;
            int markerY = centerY;
            gameVars[37] = markerX + cameraX >> 4;
            gameVars[38] = markerY + cameraY >> 4;
            // The marker is skipped over blocked ground or outside screenBounds, and it is drawn
            // 25 pixels left and 5 up from the centre.
            if (!Actor.isBlocked(markerX, markerY) && Actor.isInRect(gameVars[37], gameVars[38], screenBounds)) {
                markerSprites.draw(graphics, 9 + tick % 5, gameVars[37] - 25, gameVars[38] - 5, 0, 0, 0);
            }
        }
    }

    static void setState(int state) {
        transitionPending = false;
        // Entering state 3 does not record the previous state; instead it moves the player off a
        // blocked spot.
        if (state != 3) {
            gameVars[1] = gameVars[0];
        } else if (!Actor.canPlace(Actor.player.x, Actor.player.y, true)) {
            // Search outward along the diagonals for a free spot for the player.
            int radius = 0;
            int offsetX = 0;
            int offsetY = 0;
            int found = 0;
            int direction = 0;
            // Radius grows by 5 before each round of four diagonal corners at radius*16 units, so
            // the first round checks (+80,-80), (+80,+80), (-80,+80) and (-80,-80); past radius
            // 200 the search stops and the player stays put.
            while (found == 0 && radius < 200) {
                if (direction == 0) {
                    radius += 5;
                    offsetX = 0 + (radius << 4);
                    offsetY = 0 - (radius << 4);
                    direction++;
                } else if (direction == 1) {
                    offsetX = 0 + (radius << 4);
                    offsetY = 0 + (radius << 4);
                    direction++;
                } else if (direction == 2) {
                    offsetX = 0 - (radius << 4);
                    offsetY = 0 + (radius << 4);
                    direction++;
                } else if (direction == 3) {
                    offsetX = 0 - (radius << 4);
                    offsetY = 0 - (radius << 4);
                    direction = 0;
                }
                int candidateX = offsetX + Actor.player.x;
                int candidateY = offsetY + Actor.player.y;
                if (Actor.canPlace(candidateX, candidateY, true)) {
                    found = 1;
                    Actor.player.x = candidateX;
                    Actor.player.y = candidateY;
                }
                offsetX = 0;
                offsetY = 0;
            }
        }
        switch (state) {
            case 0:
                softKeyLeft = 112;
                softKeyRight = 21;
                break;
            // Prepares state 3, then falls through to the soft keys and confirm handling of state
            // 1.
            case 11:
                prepareState(3);
                softKeyLeft = -1;
                softKeyRight = 2;
            case 1:
                softKeyLeft = -1;
                softKeyRight = 2;
                // With confirmMode 1, gameVars 22 to 24, 26 and 27 and the menu are cleared;
                // otherwise a full redraw with all units is requested.
                if (confirmMode == 1) {
                    gameVars[22] = 0;
                    gameVars[23] = 0;
                    gameVars[24] = 0;
                    gameVars[26] = 0;
                    gameVars[27] = 0;
                    clearMenu();
                    menuLabels = null;
                } else {
                    redrawAll = true;
                    showAllUnits = true;
                }
                break;
            case 4:
            case 5:
                softKeyLeft = 1;
                softKeyRight = 5;
                break;
            case 6:
                softKeyLeft = 1;
                softKeyRight = 5;
                menuLabels = new String[listEntries.length + 1];
                redrawAll = true;
                showAllUnits = true;
                break;
            case 7:
                resetInput();
                softKeyLeft = 1;
                break;
            case 10:
                softKeyLeft = 1;
                softKeyRight = 5;
                menuState[3] = 6;
                redrawAll = true;
                showAllUnits = true;
                break;
            // States 12, 13, 14 and 16 request a full redraw and then fall through to the shared
            // menu setup.
            case 12:
            case 13:
            case 14:
            case 16:
                redrawAll = true;
                showAllUnits = true;
            case 15:
            case 18:
            case 19:
            case 21:
            case 27:
                menuState[1] = 1;
                menuState[2] = 0;
                softKeyLeft = 1;
                softKeyRight = 5;
                menuState[3] = 2;
                // State 14 also resets the cursor and menuState[1]; states 12 and 13 reset the
                // scroll.
                if (state == 14) {
                    menuState[1] = 0;
                    listCursor = 0;
                    break;
                }
                if (state != 12 && state != 13) {
                    break;
                }
                listScroll = 0;
                break;
            case 17:
                menuState[1] = 0;
                menuState[2] = 0;
                softKeyLeft = 1;
                softKeyRight = 5;
                // Bit value 8 of optionFlags selects menu page 1 instead of 0.
                if ((optionFlags & 8) != 0) {
                    menuState[3] = 1;
                    break;
                }
                menuState[3] = 0;
                break;
            case 20:
                menuState[1] = 0;
                menuState[2] = 0;
                softKeyLeft = 1;
                softKeyRight = 5;
                menuState[3] = 33;
                break;
            case 22:
            case 24:
                softKeyLeft = 1;
                softKeyRight = 5;
                redrawAll = true;
                showAllUnits = true;
                break;
            case 25:
                resetInput();
                menuState[1] = 0;
                menuState[2] = 0;
                softKeyLeft = 1;
                softKeyRight = 5;
                menuState[3] = 102;
                break;
            case 26:
                softKeyLeft = 1;
                softKeyRight = 2;
                redrawAll = true;
                showAllUnits = true;
                break;
            default:
                break;
        }
        gameVars[0] = state;
        // redrawAll survives only for the listed states, so a redraw request from a menu state
        // does not carry into other states.
        if (gameVars[0] != 1 && gameVars[0] != 6 && gameVars[0] != 10 && gameVars[0] != 24 && gameVars[0] != 22
                && gameVars[0] != 26 && gameVars[0] != 12 && gameVars[0] != 13 && gameVars[0] != 14
                && gameVars[0] != 16 && gameVars[0] != 11) {
            redrawAll = false;
        }
        stateChanged = true;
    }

    /**
     * Sorts sortOrder[low..high] by the keys it points to, partitioning around the key of the
     * middle entry, then recursing on each side that still has two or more entries.
     */
    private static void quickSort(int low, int high) {
        int left = low;
        int right = high;
        int pivot = sortKeys[sortOrder[(low + high) / 2]];
        while (true) {
            // The left index stops at high and the right at low, so the scans stay inside the
            // range.
            if (left < high && sortKeys[sortOrder[left]] < pivot) {
                left++;
                continue;
            }
            for (; right > low && pivot < sortKeys[sortOrder[right]]; right--) {}
            if (left <= right) {
                int swap = sortOrder[left];
                sortOrder[left] = sortOrder[right];
                sortOrder[right] = swap;
                left++;
                right--;
            }
            if (left > right) {
                if (low < right) {
                    quickSort(low, right);
                }
                if (left < high) {
                    quickSort(left, high);
                }
                return;
            }
        }
    }

    /**
     * Compares by reference over the first gameVars[3] slots and returns -1 when the actor is
     * absent.
     */
    private static int indexOfActor(Actor actor) {
        for (int i = 0; i < gameVars[3]; i++) {
            if (actors[i] == actor) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first slot whose id matches, skipping empty slots, or -1 when the array is
     * missing or has no match.
     */
    static int findActorById(int id) {
        if (actors != null) {
            for (int i = 0; i < gameVars[3]; i++) {
                if (actors[i] != null && actors[i].id == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    static int distanceSquared(int x1, int y1, int x2, int y2) {
        // Both differences are shifted to pixels first, so the result is in pixels squared and
        // fractions are dropped; for example, differences of 48 and 64 give 3 and 4, so 25.
        int dx = Math.abs(x1 - x2) >> 4;
        int dy = Math.abs(y1 - y2) >> 4;
        return dx * dx + dy * dy;
    }

    // Counts line breaks: '|', a literal "\n" or "\N", or a newline character.
    private static int countLines(String text) {
        int count = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            // The backslash check skips the last character, so a trailing backslash is not
            // counted; "a|b\nc" written with a literal backslash counts 2.
            if (text.charAt(i) == '|' || i != length - 1 && text.charAt(i) == '\\'
                    && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N') || text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    // Splits the text at ']' into messageLines, starting at line 1; line 0 is kept for the speaker name.
    static void setMessage(String text) {
        messageLines = null;
        System.gc();
        messageLines = new String[16];
        int line = 1;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) != ']') {
                if (messageLines[line] != null) {
                    messageLines[line] = new StringBuffer().append(messageLines[line]).append(text.charAt(i)).toString();
                } else {
                    messageLines[line] = new StringBuffer().append("").append(text.charAt(i)).toString();
                }
            } else if (line < 15) {
                line++;
            }
        }
        // Stores the index of the last line; "A]B" gives lines[1]="A", lines[2]="B" and a count of
        // 2, while empty text gives 1 with every line null.
        gameVars[4] = line;
        gameVars[5] = 1;
    }

    private static void drawGradientPanel(Graphics graphics, int fadeColor, int baseColor, int left, int top, int width,
            int height, int arcWidth, int arcHeight) {
        // Draws 139 rows whose inset shrinks from 16 to 1, with the colour blended by row; row 0
        // spans x 104 to 136 and row 138 spans x 89 to 151. The rounded cap below closes the
        // shape.
        for (int row = 0; row < 139; row++) {
            int inset = 16 - (row * 100 / 139 << 4) / 100;
            graphics.setColor(blendColor(baseColor, fadeColor, row, 139));
            graphics.drawLine(inset + 88, row + 42, 152 - inset, row + 42);
        }
        graphics.setColor(baseColor);
        graphics.fillRoundRect(88, 168, 64, 27, 64, 27);
    }

    private static void showPendingMessage() {
        // With a message pending, it is shown through state 1 with speaker -5; otherwise the
        // stored text is cleared.
        if (messagePending != 0) {
            setMessage(pendingMessage);
            gameVars[6] = -5;
            gameVars[7] = 0;
            setState(1);
            return;
        }
        pendingMessage = "";
    }

    // Each map has a 16-byte record of big-endian 16-bit values.
    private static void loadMapInfo(int mapIndex) {
        // Offsets in the record: 2 and 4 hold the turn and time limits, both multiplied by 5; 8
        // and 12 hold the origin; 10 and 14 hold the size. For example, bytes 0x01 0x2C read as
        // 300, which becomes 1500.
        Actor.mapIndex = mapIndex;
        Actor.mapWidth = (mapInfo[(mapIndex << 4) + 10] & 0xff) << 8 | mapInfo[(mapIndex << 4) + 10 + 1] & 0xff;
        Actor.mapHeight = (mapInfo[(mapIndex << 4) + 14] & 0xff) << 8 | mapInfo[(mapIndex << 4) + 14 + 1] & 0xff;
        Actor.originX = (mapInfo[(mapIndex << 4) + 8] & 0xff) << 8 | mapInfo[(mapIndex << 4) + 8 + 1] & 0xff;
        Actor.originY = (mapInfo[(mapIndex << 4) + 12] & 0xff) << 8 | mapInfo[(mapIndex << 4) + 12 + 1] & 0xff;
        Actor.timeLimit = ((mapInfo[(mapIndex << 4) + 4] & 0xff) << 8 | mapInfo[(mapIndex << 4) + 4 + 1] & 0xff) * 5;
        Actor.turnLimit = ((mapInfo[(mapIndex << 4) + 2] & 0xff) << 8 | mapInfo[(mapIndex << 4) + 2 + 1] & 0xff) * 5;
    }
}

/*
 * Runs one numbered phase of the game's screen state machine: phase 0 resets a freshly loaded
 * stage, 1 updates the world and the current screen from the pressed-key bits, 2 draws the frame,
 * 3 saves and suspends, 6 redraws the wardrobe background and clears transitions, and 8 performs
 * the load step chosen by GameState.loadStep. Almost all state is in static fields of GameState
 * and Actor, so the phases talk through flags: input code sets values such as travelConfirmed,
 * eventReset, pendingEvent or transitionType, and the draw phase later acts on them and clears
 * them. screenVars[0] is the current screen, screenVars[1] the screen to return to, and
 * menuState[1] plus menuState[2] selects the highlighted menu row. Load step 3 turns the stage's
 * script bytes into offset tables, and load step 117 arms the opening transition that phase 1
 * starts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptInterpreter {

    /**
     * Phase values other than 0, 1, 2, 3, 6 and 8 fall through the switch and do nothing. Both
     * phase 1 and phase 2 can leave early with return, so code placed after the switch would not
     * run on every call.
     */
    private static void runPhase(int phase) {
        switch (phase) {
            case 0 -> {
                // Phase 0 puts the camera at the origin, closes the list view, clears the focused
                // actor, and makes the player the camera target with control and HUD on. The
                // stageCounters array is rebuilt with 22 entries, entries 1 and 7 set to -1 and
                // all others 0.
                GameState.cameraX = 0;
                GameState.cameraY = 0;
                GameState.lastCameraX = GameState.cameraX;
                GameState.lastCameraY = GameState.cameraY;
                GameState.screenVars[36] = 20;
                GameState.listOpen = 0;
                GameState.listCursor = 0;
                GameState.backgroundCached = false;
                Actor.focusActorId = -1;
                (GameState.stageCounters = new int[22])[1] = -1;
                GameState.stageCounters[7] = -1;
                GameState.stageCleared = false;
                GameState.cameraTarget = Actor.player;
                GameState.playerControl = 1;
                GameState.hudEnabled = 1;
                GameState.stageTimer = 0;
                // Script state is reset before module 3 is loaded, so whatever the module sets up
                // starts from cleared script fields rather than those of the previous stage.
                resetScriptState();
                GameScreens.loadModule(3);
                // Member states are zeroed, then each member's value is copied from save data into
                // screenVars starting at index 18. With three members, saveData[34], [35] and [36]
                // land in screenVars[18], [19] and [20].
                for (int member = 0; member < GameState.memberCount; member++) {
                    GameState.memberStates[member] = 0;
                }
                for (int member = 0; member < GameState.memberCount; member++) {
                    GameState.screenVars[member + 18] = GameState.saveData[member + 34];
                }
                // saveSettings runs only when saveData[78] is 1; phases 1 and 3 use the same
                // guard, so any other value skips the write at each of these points.
                if (GameState.saveData[78] == 1) {
                    GameState.saveSettings();
                }
                // The soft-key pair 112 and 21 (written 0x15 further down) is the pair that most
                // menu exits below restore when play resumes.
                GameState.softKeyLeft = 112;
                GameState.softKeyRight = 21;
                GameState.needsRepaint = true;
                // Both slot tables hold 77 entries; slotTimes starts each entry at -1L rather than
                // 0, so a time of 0 stays distinguishable from an unset slot.
                GameState.stageSlots = new int[77];
                GameState.slotTimes = new long[77];
                for (int slot = 0; slot < 77; slot++) {
                    GameState.slotTimes[slot] = -1L;
                }
                // One byte buffer is made for each of the screenVars[32] stage buffers, and every
                // one gets the length stored in the last element of bufferSizes; an empty
                // bufferSizes would throw here.
                GameState.stageBuffers = new byte[GameState.screenVars[32]][];
                for (int buffer = 0; buffer < GameState.screenVars[32]; buffer++) {
                    GameState.stageBuffers[buffer] = new byte[GameState.bufferSizes[GameState.bufferSizes.length - 1]];
                }
                // The stage's bit is set in visitedStages, so stage 3 sets bit value 8; Java masks
                // the shift count to five bits, so indexes of 32 or more reuse low bits. The stage
                // index is also stored in saveData[2150] as a byte.
                GameState.visitedStages |= 1 << GameState.stageIndex;
                GameState.saveData[2150] = (byte) GameState.stageIndex;
                GameScreens.initCamera();
                // Stage 3 forces stageVariant to 1, and entering any other stage while the variant
                // is 1 sets it back to 0; other variant values are kept.
                if (GameState.stageIndex == 3) {
                    GameState.stageVariant = 1;
                } else if (GameState.stageIndex != 3 && GameState.stageVariant == 1) {
                    GameState.stageVariant = 0;
                }
                // A stageEvent of 1 is consumed on stage entry; any other value is carried into
                // the stage unchanged.
                if (GameState.stageEvent == 1) {
                    GameState.stageEvent = 0;
                }
                // screenVars[50] is a countdown read by the soft-key code at the end of phase 2,
                // which acts only while it is positive; -1 keeps it idle until the list view
                // resets it to 0.
                GameState.screenVars[50] = -1;
                // Stages 1, 3, 5 and 6 each start a sound here; other stage indexes start none.
                switch (GameState.stageIndex) {
                    case 1 -> GameState.playSound(8);
                    case 3 -> GameState.playSound(1);
                    case 5 -> GameState.playSound(9);
                    case 6 -> GameState.playSound(10);
                }
            }
            case 1 -> {
                // saveData[1854] equal to 1 is handled once: after either branch it is set to 2,
                // so the next frame skips this block.
                switch (GameState.saveData[1854]) {
                    case 1 -> {
                        // In trial mode the platform is notified, scene 101 is entered, and
                        // saveData[114] is set to 1 and written alone through saveEntries;
                        // otherwise the font is reloaded and scene 98 is entered with resumeSaved
                        // false.
                        if (GameState.trialMode) {
                            DeviceInfo.notifyPlatform("", 0);
                            setScene(101, 101);
                            GameState.saveData[114] = 1;
                            GameState.saveEntries(new int[]{114}, GameState.saveData);
                        } else {
                            // The font is released before it is replaced, and only when one is
                            // loaded, so a null mainFont stays null instead of being loaded here.
                            if (null != GameState.mainFont) {
                                GameState.mainFont.release();
                                GameState.mainFont = null;
                                GameState.mainFont = GameState.loadFont(35, 7, true);
                            }
                            GameState.resumeSaved = false;
                            setScene(98, 3);
                        }
                        GameState.saveData[1854] = 2;
                        if (GameState.saveData[78] == 1) {
                            GameState.saveSettings();
                        }
                    }
                }
                // menuState[0] is 10 right after load step 117; this starts transition type 4 at
                // step 5 of 5 and then clears menuState[0] to 0, so the screen handling below runs
                // in the same frame.
                switch (GameState.menuState[0]) {
                    case 10 -> {
                        GameState.transitionType = 4;
                        GameState.transitionStep = 5;
                        GameState.transitionLength = 5;
                        GameState.menuState[0] = 0;
                    }
                }
                switch (GameState.menuState[0]) {
                    case 0 -> {
                        // While a popup is active on any screen but 31, the 0x40020 bits request a
                        // skip; screen 31 is excluded because it uses the same bits to resume.
                        if (GameState.popupActive == 1 && GameState.screenVars[0] != 31
                                && (GameState.keysPressed & 0x40020) > 0) {
                            GameState.skipRequested = true;
                        }
                        // Screens 8, 9, 23, 28, 29 and 30 have no case here, so no input is
                        // handled for them in this phase.
                        switch (GameState.screenVars[0]) {
                            case 0 -> {
                                // Screen 0 updates actors, advances game time, updates dialog and
                                // then the world, in that order, before looking at the menu key.
                                GameScreens.updateActors();
                                // Time advances by frameDelta times 60; a frameDelta of 50 adds
                                // 3000, truncated to int.
                                GameScreens.advanceTime((int) (GameState.frameDelta * 60L));
                                GameScreens.updateDialog();
                                GameState.updateWorld();
                                // The menu key first closes an open list; otherwise the main menu
                                // opens only while screenVars[44] is not positive, the countdown
                                // that paid travel sets to 12 and the draw phase decrements.
                                if (GameState.menuKeyEnabled && (GameState.keysPressed & 0x2000) > 0) {
                                    if (GameState.listOpen == 1) {
                                        GameState.listOpen = 0;
                                        GameState.listCursor = 0;
                                    } else if (GameState.screenVars[44] <= 0) {
                                        ScreenRenderer.openMainMenu();
                                        GameState.menuReturnScreen = 0;
                                        GameScreens.setScreen(10);
                                        GameState.menuState[1] = 0;
                                    }
                                }
                            }
                            case 1 -> {
                                GameScreens.updateDialog();
                                // During a tutorial the 0x1000 bit sets dialogSkipped, which makes
                                // phase 2 draw the fade and hide the tutorial soft key.
                                if ((GameState.keysPressed & 0x1000) > 0 && GameState.tutorialActive) {
                                    GameState.dialogSkipped = true;
                                }
                                // When the dialog has finished, either the dialog closes
                                // (nextScript -1) or the next script is jumped to and play resumes
                                // on screen 0. The early return skips the rest of phase 1,
                                // including the cheat-level time keys.
                                if (GameState.dialogFinished) {
                                    GameState.dialogFinished = false;
                                    if (GameState.nextScript == -1) {
                                        GameState.closeDialog();
                                    } else {
                                        GameState.jumpToScript(GameState.nextScript);
                                        GameScreens.updateDialog();
                                        GameScreens.setScreen(0);
                                        GameState.resumeGame();
                                    }
                                    GameState.dialogSkipped = false;
                                    return;
                                }
                                // In dialog mode 1 the advance bits request a skip; otherwise they
                                // move screenVars[5], the index of the line shown from
                                // dialogLines, forward and force a full redraw.
                                if ((GameState.keysPressed & 0x40020) > 0) {
                                    if (GameState.dialogMode == 1) {
                                        GameState.skipRequested = true;
                                    } else {
                                        GameState.screenVars[5]++;
                                        GameState.fullRedraw = true;
                                    }
                                } else if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.handleBackKey();
                                }
                                // Once the line index passes screenVars[4], the dialog ends: the
                                // speaker pose is cleared and, in mode 1, the mode returns to 0
                                // and all member states are reset.
                                if (GameState.screenVars[5] > GameState.screenVars[4]) {
                                    GameState.speakerPose = -1;
                                    if (GameState.dialogMode == 1) {
                                        GameState.dialogMode = 0;

                                        for (int member = 0; member < GameState.memberCount; ++member) {
                                            GameState.memberStates[member] = 0;
                                        }
                                    }

                                    // Exit mode 2 or 3 goes to screen 0 and resets the mode; mode
                                    // 1 resets the mode and returns to screenVars[1]; mode 0
                                    // returns to screenVars[1]. Any other mode leaves the screen
                                    // unchanged, so the dialog stays open.
                                    if (GameState.dialogExitMode != 2 && GameState.dialogExitMode != 3) {
                                        if (GameState.dialogExitMode == 1) {
                                            GameState.dialogExitMode = 0;
                                            GameScreens.setScreen(GameState.screenVars[1]);
                                        } else if (GameState.dialogExitMode == 0) {
                                            GameScreens.setScreen(GameState.screenVars[1]);
                                        }
                                    } else {
                                        GameState.dialogExitMode = 0;
                                        GameScreens.setScreen(0);
                                    }
                                }
                            }
                            case 2 -> {
                                GameScreens.updateActors();
                                GameState.updateWorld();
                                GameState.updateCutscene();
                                if (GameState.tutorialActive && (GameState.keysPressed & 0x2000) > 0
                                        && GameState.screenVars[44] <= 0) {
                                    GameState.handleBackKey();
                                }
                            }
                            case 3 -> {
                                // Screen 3 lasts one pass: it zeroes stats[28] of every kind-4
                                // actor among the first screenVars[3] slots, updates dialog and
                                // switches to screen 0.
                                for (int index = 0; index < GameState.screenVars[3]; index++) {
                                    Actor actor;
                                    if ((actor = GameState.actors[index]) != null && actor.kind == 4) {
                                        actor.stats[28] = 0;
                                    }
                                }

                                GameScreens.updateDialog();
                                GameScreens.setScreen(0);
                            }
                            case 4 -> {
                                // With screenVars[51] positive the destinations form a list and
                                // the selection in screenVars[9] wraps: with 3 destinations,
                                // moving down from 2 gives 3, which exceeds 2 and becomes 0, and
                                // moving up from 0 gives 2.
                                if (GameState.screenVars[51] > 0) {
                                    if ((GameState.keysPressed & 0x20100) > 0) {
                                        GameState.screenVars[9]++;
                                        if (GameState.screenVars[9] > GameState.screenVars[8] - 1) {
                                            GameState.screenVars[9] = 0;
                                        }
                                    } else if ((GameState.keysPressed & 0x4004) > 0) {
                                        GameState.screenVars[9]--;
                                        if (GameState.screenVars[9] < 0) {
                                            GameState.screenVars[9] = GameState.screenVars[8] - 1;
                                        }
                                    }
                                } else if ((GameState.keysPressed & 0x4004) > 0) {
                                    GameState.playCursorSound();
                                    GameState.screenVars[9] = 0;
                                } else if ((GameState.keysPressed & 0x10040) > 0) {
                                    if (GameState.screenVars[8] > 1) {
                                        GameState.playCursorSound();
                                        GameState.screenVars[9] = 1;
                                    }
                                } else if ((GameState.keysPressed & 0x20100) > 0) {
                                    if (GameState.screenVars[8] > 2) {
                                        GameState.playCursorSound();
                                        GameState.screenVars[9] = 2;
                                    }
                                } else if ((GameState.keysPressed & 0x8010) > 0 && GameState.screenVars[8] > 3) {
                                    GameState.playCursorSound();
                                    GameState.screenVars[9] = 3;
                                }
                                // The 0x2000 bit leaves travel to screenVars[1]; since the confirm
                                // test follows, both can act in one frame.
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameScreens.setScreen(GameState.screenVars[1]);
                                }
                                // Confirm only sets travelConfirmed; the trip itself runs in phase
                                // 2, once travelTimer has grown past 300 by frameDelta.
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.travelConfirmed = 1;
                                }
                            }
                            case 5 -> {
                                if (GameState.shopStep == 0) {
                                    // The shop only takes input while shopStep is 0. funds is
                                    // stats[14] of the companion actor, and readValue(funds, 2, 5)
                                    // gates column 3 on page 3.
                                    int funds = GameState.actors[GameState.indexOfActor(Actor.companion)].stats[14];
                                    // Subtraction binds before the shift, so pageOffset is
                                    // (screenVars[15] - 1) * 4: page 2 gives 4 and the item list
                                    // read is shopItems[screenVars[14] + 4]. itemCount stays 0 on
                                    // page 0, where no list is read.
                                    int pageOffset = GameState.screenVars[15] - 1 << 2;
                                    int itemCount = 0;
                                    if (GameState.screenVars[15] > 0) {
                                        itemCount = GameState.shopItems[GameState.screenVars[14] + pageOffset].length;
                                    }
                                    // At focus level 0 the 0x20100 bits move the column to 2
                                    // unless the column or the page is already 2; at level 1 they
                                    // move screenVars[17] back with wrap to the last item; at
                                    // level 2 they move shopItemCursor back with wrap to itemCount
                                    // - 1.
                                    if ((GameState.keysPressed & 0x20100) > 0) {
                                        GameState.playCursorSound();
                                        if (GameState.screenVars[16] == 0) {
                                            if (GameState.screenVars[14] != 2 && GameState.screenVars[15] != 2) {
                                                GameState.screenVars[14] = 2;
                                            }
                                        } else if (GameState.screenVars[16] == 1) {
                                            GameState.screenVars[17]--;
                                            if (GameState.screenVars[17] < 0) {
                                                GameState.screenVars[17] = GameState.shopItems[GameState.screenVars[14] + pageOffset].length - 1;
                                            }
                                        } else if (GameState.screenVars[16] == 2 && --GameState.shopItemCursor < 0) {
                                            GameState.shopItemCursor = itemCount - 1;
                                        }
                                    }
                                    // The 0x4004 bits mirror that: level 0 moves to column 0,
                                    // level 1 moves screenVars[17] forward and wraps past the last
                                    // item to 0, level 2 moves shopItemCursor forward and wraps
                                    // past itemCount - 1 to 0.
                                    if ((GameState.keysPressed & 0x4004) > 0) {
                                        GameState.playCursorSound();
                                        if (GameState.screenVars[16] == 0) {
                                            if (GameState.screenVars[14] != 0) {
                                                GameState.screenVars[14] = 0;
                                            }
                                        } else if (GameState.screenVars[16] == 1) {
                                            GameState.screenVars[17]++;
                                            if (GameState.screenVars[17] > GameState.shopItems[GameState.screenVars[14] + pageOffset].length - 1) {
                                                GameState.screenVars[17] = 0;
                                            }
                                        } else if (GameState.screenVars[16] == 2 && ++GameState.shopItemCursor > itemCount - 1) {
                                            GameState.shopItemCursor = 0;
                                        }
                                    }
                                    // Column 1 can be chosen only at focus level 0, and on page 2
                                    // only when sellerName is not the empty literal.
                                    if ((GameState.keysPressed & 0x10040) > 0 && GameState.screenVars[16] == 0
                                            && GameState.screenVars[14] != 1
                                            && (GameState.screenVars[15] != 2 || GameState.sellerName != "")) {
                                        GameState.playCursorSound();
                                        GameState.screenVars[14] = 1;
                                    }
                                    // Column 3 adds a further rule: on page 3 it is refused when
                                    // readValue(funds, 2, 5) returns 1.
                                    if ((GameState.keysPressed & 0x8010) > 0 && GameState.screenVars[16] == 0
                                            && GameState.screenVars[14] != 3
                                            && (GameState.screenVars[15] != 2 || GameState.sellerName != "")
                                            && (GameState.screenVars[15] != 3 || GameScreens.readValue(funds, 2, 5) != 1)) {
                                        GameState.playCursorSound();
                                        GameState.screenVars[14] = 3;
                                    }
                                    // Every confirm clears the shop message, records the chosen
                                    // column in shopAction and sets shopStep to 1 with a zero
                                    // timer, which stops shop input until shopStep returns to 0.
                                    // Only the final branch also clears shopDelay and stores
                                    // screenVars[17] as shopItemIndex.
                                    if ((GameState.keysPressed & 0x41020) > 0) {
                                        GameState.shopMessage = "";
                                        GameState.playCursorSound();
                                        if (GameState.screenVars[15] == 0) {
                                            GameState.shopTimer = 0L;
                                            GameState.shopStep = 1;
                                            GameState.shopAction = GameState.screenVars[14];
                                        } else if (GameState.screenVars[15] == 1
                                                && GameState.screenVars[16] == 0
                                                && (GameState.screenVars[14] == 0 || GameState.screenVars[14] == 1)) {
                                            GameState.shopAction = GameState.screenVars[14];
                                            GameState.shopTimer = 0L;
                                            GameState.shopStep = 1;
                                        } else if (GameState.screenVars[15] == 2 && GameState.screenVars[16] == 0 && GameState.screenVars[14] == 0
                                                || GameState.screenVars[15] == 3 && GameState.screenVars[14] == 3 && GameState.screenVars[16] == 0
                                                && GameScreens.readValue(funds, 2, 5) == 1) {
                                            GameState.shopTimer = 0L;
                                            GameState.shopStep = 1;
                                            GameState.shopAction = GameState.screenVars[14];
                                        } else {
                                            GameState.shopDelay = 0L;
                                            GameState.shopTimer = 0L;
                                            GameState.shopStep = 1;
                                            GameState.shopAction = GameState.screenVars[14];
                                            GameState.shopItemIndex = GameState.screenVars[17];
                                        }
                                    }
                                    // The back bits step out one level at a time: focus 2 or 1
                                    // returns to level 0 and resets its cursor; at level 0 on page
                                    // 0 the shop closes to screen 0 and clears saveData[1904] if
                                    // it was 1; on any other page the page returns to 0.
                                    if ((GameState.keysPressed & 0x2000) > 0) {
                                        GameState.playCursorSound();
                                        if (GameState.screenVars[16] == 2) {
                                            GameState.screenVars[16] = 0;
                                            GameState.shopItemCursor = 0;
                                        } else if (GameState.screenVars[16] == 1) {
                                            GameState.screenVars[16] = 0;
                                            GameState.screenVars[17] = 0;
                                        } else if (GameState.screenVars[15] == 0) {
                                            GameState.screenVars[14] = 0;
                                            GameState.shopDelay = 0L;
                                            GameScreens.setScreen(0);
                                            if (GameState.saveData[1904] == 1) {
                                                GameState.saveData[1904] = 0;
                                            }
                                        } else {
                                            GameState.screenVars[15] = 0;
                                        }
                                    }
                                }
                            }
                            case 6 -> {
                                // The topic index in screenVars[13] wraps in both directions over
                                // topicList, and topicScroll resets whenever it moves.
                                if ((GameState.keysPressed & 0x4004) > 0) {
                                    GameState.screenVars[13]--;
                                    if (GameState.screenVars[13] < 0) {
                                        GameState.screenVars[13] = GameState.topicList.length - 1;
                                    }
                                    GameState.topicScroll = 0;
                                }

                                if ((GameState.keysPressed & 0x20100) > 0) {
                                    GameState.screenVars[13]++;
                                    if (GameState.screenVars[13] > GameState.topicList.length - 1) {
                                        GameState.screenVars[13] = 0;
                                    }
                                    GameState.topicScroll = 0;
                                }

                                // Either bit group runs the chosen topic's script id from
                                // topicList[i][1] after switching to the return screen, then
                                // resets the index and scroll; a talkState of 2 becomes 1.
                                if ((GameState.keysPressed & 0x1000) > 0 || (GameState.keysPressed & 0x40020) > 0) {
                                    GameScreens.setScreen(GameState.screenVars[1]);
                                    GameState.runTopic(GameState.topicList[GameState.screenVars[13]][1], false);
                                    if (GameState.talkState == 2) {
                                        GameState.talkState = 1;
                                    }
                                    GameState.screenVars[13] = 0;
                                    GameState.playSound(7);
                                    GameState.topicScroll = 0;
                                }
                            }
                            case 7 -> {
                                // The list view sets soft keys 1 and -1 on every pass, overriding
                                // whatever an earlier screen left.
                                GameState.softKeyLeft = 1;
                                GameState.softKeyRight = -1;
                                // On tab 1 the member cursor wraps: moving up from 0 goes to
                                // memberCount - 1 and moving down from the last member goes to 0.
                                if (GameState.listTab == 1) {
                                    if ((GameState.keysPressed & 0x4004) > 0) {
                                        GameState.playCursorSound();
                                        GameState.listDirty = 1;
                                        if (GameState.memberCursor > 0) {
                                            GameState.memberCursor--;
                                        } else {
                                            GameState.memberCursor = GameState.memberCount - 1;
                                        }
                                    }
                                    if ((GameState.keysPressed & 0x20100) > 0) {
                                        GameState.playCursorSound();
                                        GameState.listDirty = 1;
                                        if (GameState.memberCursor < GameState.memberCount - 1) {
                                            GameState.memberCursor++;
                                        } else {
                                            GameState.memberCursor = 0;
                                        }
                                    }
                                }

                                // On tab 2 the menu helper is updated with six rows, and confirm
                                // acts only when screenVars[46] holds a member index of 0 or more.
                                if (GameState.listTab == 2 && GameState.screenVars[0] == 7) {
                                    ScreenRenderer.updateMenu(6);

                                    if ((GameState.keysPressed & 0x40020) > 0 && GameState.screenVars[46] >= 0) {
                                        int member = GameState.screenVars[46];
                                        GameState.saveData[66] = (byte) GameState.screenVars[46];
                                        // Member records in save data are 19 bytes starting at
                                        // 150: byte 0 is read as the level and byte 17 is copied
                                        // to saveData[68]. Member 2's record starts at 188, so its
                                        // byte 17 is saveData[205].
                                        GameState.saveData[68] = GameState.saveData[150 + GameState.screenVars[46] * 19 + 17];
                                        int eligible = 1;
                                        byte level = GameState.saveData[150 + member * 19];
                                        int tired = 0;
                                        // tired is 1 once saveData[45] reaches 30.
                                        if (GameState.saveData[45] >= 30) {
                                            tired = 1;
                                        }
                                        // Any one of these makes the member ineligible: actorTable
                                        // entry 17 of its 201-entry record is not -1, entry 22 is
                                        // 1, level below 11, being the member stored in
                                        // saveData[86], or tired.
                                        if (GameState.actorTable[member * 201 + 17] != -1
                                                || GameState.actorTable[member * 201 + 22] == 1
                                                || level < 11
                                                || GameState.saveData[86] == member
                                                || tired == 1) {
                                            eligible = 0;
                                        }
                                        // saveData[1806] below 7 also blocks it.
                                        if (GameState.saveData[1806] < 7) {
                                            eligible = 0;
                                        }
                                        // Combined with the earlier saveData[86] test, eligibility
                                        // survives only when saveData[86] is 127; saveData[87]
                                        // naming the member blocks it as well.
                                        if (GameState.saveData[86] != 127 && GameState.saveData[86] != member
                                                || GameState.saveData[87] == member) {
                                            eligible = 0;
                                        }
                                        int special;
                                        // special needs saveData[70] not positive and bit 8 of
                                        // progressFlags set.
                                        if (GameState.saveData[70] <= 0 && (GameState.progressFlags & 8) != 0) {
                                            special = 1;
                                        } else {
                                            special = 0;
                                        }

                                        // Eligible with special opens screen 21, eligible alone
                                        // opens screen 18, and an ineligible member leaves the
                                        // list unchanged.
                                        if (eligible == 1 && special == 1) {
                                            GameScreens.setScreen(21);
                                        } else if (eligible == 1) {
                                            GameScreens.setScreen(18);
                                        }
                                    }
                                }

                                // The back bits close the list and return to the main menu, screen
                                // 10, with menuState[2] cleared.
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.listOpen = 0;
                                    GameState.listCursor = 0;
                                    GameState.softKeyLeft = 112;
                                    GameState.softKeyRight = 0x15;
                                    GameScreens.setScreen(10);
                                    GameState.menuState[2] = 0;
                                }
                                // Both side bit groups reset the list cursor and clear
                                // listBackgroundDirty; they do not change the tab here.
                                if ((GameState.keysPressed & 0x8010) > 0) {
                                    GameState.listBackgroundDirty = 0;
                                    GameState.playCursorSound();
                                    GameState.listCursor = 0;
                                }
                                if ((GameState.keysPressed & 0x10040) > 0) {
                                    GameState.listBackgroundDirty = 0;
                                    GameState.playCursorSound();
                                    GameState.listCursor = 0;
                                }
                                // On the item tab, moving up from row 0 with a previous page goes
                                // to row 4 of that page; otherwise the cursor moves up only while
                                // above 0.
                                if ((GameState.keysPressed & 0x4004) > 0) {
                                    if (GameState.listTab == 0
                                            && GameState.listCursor == 0
                                            && GameState.listPage > 0) {
                                        GameState.listPage--;
                                        GameState.listCursor = 4;
                                        GameState.listDirty = 1;
                                    } else if (GameState.listCursor > 0) {
                                        GameState.listCursor--;
                                        GameState.listDirty = 1;
                                    }
                                }
                                // On the item tab, at the last row of a page the code looks for
                                // the last used entry and turns the page only if more entries
                                // exist; other tabs stop at tabLengths[tab] - 1 without wrapping.
                                if ((GameState.keysPressed & 0x20100) > 0) {
                                    if (GameState.listTab == 0) {
                                        GameState.listDirty = 1;
                                        if (GameState.listCursor >= GameState.listPageSize - 1) {
                                            int lastEntry = -1;

                                            // The scan runs from the end of listEntries and stops
                                            // at the first value that is not -1. For {3, 4, 5, -1,
                                            // -1} lastEntry is 5, so a listEntryCount of 8 turns
                                            // the page; if every entry is -1, lastEntry stays -1
                                            // and any count of 0 or more turns it.
                                            for (int entry = GameState.listEntries.length - 1; lastEntry == -1 && entry > -1;
                                                 entry--) {
                                                lastEntry = GameState.listEntries[entry];
                                            }

                                            if (GameState.listEntryCount > lastEntry) {
                                                GameState.listPage++;
                                                GameState.listCursor = 0;
                                                GameState.listDirty = 1;
                                            }
                                        } else {
                                            GameState.listCursor++;
                                        }
                                    } else if (GameState.listCursor < GameState.tabLengths[GameState.listTab] - 1) {
                                        GameState.listDirty = 1;
                                        GameState.listCursor++;
                                    }
                                }
                            }
                            case 10 -> {
                                // The main menu is prepared and updated with menuOptionCount rows
                                // before the tutorial check, so the check sees this frame's
                                // cursor.
                                ScreenRenderer.prepareMenu();
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                // During a tutorial the cursor does not rest on row 4 when
                                // menuState[7] is 3 or 5: it moves on to 5 or back to 3.
                                if (GameState.tutorialActive && GameState.menuState[1] == 4 && GameState.menuState[7] == 3) {
                                    GameState.menuState[1]++;
                                } else if (GameState.tutorialActive && GameState.menuState[1] == 4 && GameState.menuState[7] == 5) {
                                    GameState.menuState[1]--;
                                }

                                GameState.popupActive = 0;
                                // Back restores soft keys 112 and 21. When the menu was opened
                                // over screen 1 or 2, the saved screen, return screen, menu return
                                // and player facing and animation are restored; the animation is
                                // applied only outside tutorials and cutscenes.
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.softKeyLeft = 112;
                                    GameState.softKeyRight = 0x15;
                                    if (GameState.savedScreen == 1 || GameState.savedScreen == 2) {
                                        if (GameState.savedFacing != -1) {
                                            Actor.player.facing = GameState.savedFacing;
                                        }
                                        GameState.savedFacing = -1;
                                        GameScreens.setScreen(GameState.savedScreen);
                                        GameState.screenVars[1] = GameState.savedReturnScreen;
                                        GameState.menuReturnScreen = GameState.savedMenuReturn;
                                        if (GameState.savedAnimation != -1) {
                                            if (!GameState.tutorialActive && !GameState.cutsceneActive) {
                                                Actor.player.setAnimation(GameState.savedAnimation);
                                            }
                                            GameState.savedAnimation = -1;
                                        }
                                        GameState.savedMenuReturn = -1;
                                        GameState.savedScreen = -1;
                                        GameState.savedReturnScreen = -1;
                                        // This break leaves the screen switch, so the confirm
                                        // handling below is skipped on the frame the saved screen
                                        // is restored.
                                        break;
                                    }
                                    // Play resumes only when the menu was opened from screen 0;
                                    // screen 0 is shown either way.
                                    if (GameState.menuReturnScreen == 0) {
                                        GameState.resumeGame();
                                    }
                                    GameScreens.setScreen(0);
                                }

                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // Rows 0 and 1 open the list on tab 1 or tab 0, row 2 opens
                                    // options, 3 opens screen 13, 4 leaves for scene 98 outside
                                    // tutorials, 5 opens screen 12, and 6 returns to play.
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0 -> {
                                            GameState.listOpen = 1;
                                            GameState.listBackgroundDirty = 1;
                                            GameState.listTab = 1;
                                            GameScreens.setScreen(7);
                                        }
                                        case 1 -> {
                                            GameState.listOpen = 1;
                                            GameState.listBackgroundDirty = 1;
                                            GameState.listTab = 0;
                                            GameScreens.setScreen(7);
                                        }
                                        case 2 -> {
                                            ScreenRenderer.openOptions(GameState.extendedOptions);
                                            GameScreens.setScreen(22);
                                        }
                                        case 3 -> GameScreens.setScreen(13);
                                        // Row 4 stores the current stage in returnStage and sets
                                        // saveData[1900] to -1 before entering scene 98; in a
                                        // tutorial it does nothing.
                                        case 4 -> {
                                            if (!GameState.tutorialActive) {
                                                GameState.returnStage = GameState.stageIndex;
                                                GameState.saveData[1900] = -1;
                                                setScene(98, 8);
                                            }
                                        }
                                        case 5 -> GameScreens.setScreen(12);
                                        case 6 -> {
                                            GameState.softKeyLeft = 112;
                                            GameState.softKeyRight = 0x15;
                                            GameScreens.setScreen(0);
                                        }
                                    }

                                    // The confirm sound plays for any row, including row 4 in a
                                    // tutorial where nothing else happens.
                                    GameState.playSound(7);
                                }
                            }
                            case 11 -> {
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // An eventResult of 1 or -1 is cleared on confirm. Setting
                                    // eventReset makes phase 2 call closeEvent, and eventPhase 1
                                    // becomes 2, which phase 2 finishes once another screen shows.
                                    if (GameState.eventResult == 1 || GameState.eventResult == -1) {
                                        GameState.eventResult = 0;
                                    }

                                    // The event returns to screenVars[1], restoring the view
                                    // first, unless that return screen is 11 itself, in which case
                                    // screen 0 is used.
                                    if (GameState.screenVars[1] != 11) {
                                        GameState.restoreView();
                                        GameScreens.setScreen(GameState.screenVars[1]);
                                    } else {
                                        GameScreens.setScreen(0);
                                    }

                                    GameState.pendingEvent = -1;
                                    GameState.eventReset = 1;
                                    if (GameState.eventPhase == 1) {
                                        GameState.eventPhase = 2;
                                    }
                                }
                            }
                            case 12 -> {
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0 -> {
                                            GameState.playSound(7);
                                            // XOR with 1 flips soundOn between 0 and 1; the new
                                            // value is saved only when saveData[78] is 1.
                                            GameState.soundOn ^= 1;
                                            if (GameState.saveData[78] == 1) {
                                                GameState.saveSettings();
                                            }
                                        }
                                        // Row 1 and the back bits both return to the main menu
                                        // with menuReturnScreen 12 and menu row 0.
                                        case 1 -> {
                                            GameState.playSound(7);
                                            GameState.softKeyLeft = 112;
                                            GameState.softKeyRight = 0x15;
                                            GameState.menuState[1] = 0;
                                            GameState.menuReturnScreen = 12;
                                            GameScreens.setScreen(10);
                                        }
                                    }
                                }

                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.menuReturnScreen = 12;
                                    GameScreens.setScreen(10);
                                }
                            }
                            case 13 -> {
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        // Row 0 reloads the font, sets resumeSaved and enters
                                        // scene 98, applies settings when saveData[78] is 0, and
                                        // restarts the stage, in that order.
                                        case 0 -> {
                                            if (null != GameState.mainFont) {
                                                GameState.mainFont.release();
                                                GameState.mainFont = null;
                                                GameState.mainFont = GameState.loadFont(35, 7, true);
                                            }

                                            GameState.playSound(7);
                                            GameState.resumeSaved = true;
                                            setScene(98, 3);

                                            if (GameState.saveData[78] == 0) {
                                                GameState.applySettings(false);
                                            }
                                            GameState.restartStage();
                                        }
                                        case 1 -> {
                                            GameState.softKeyLeft = 112;
                                            GameState.softKeyRight = 0x15;
                                            GameState.menuState[1] = 0;
                                            GameState.menuReturnScreen = 13;
                                            GameState.playSound(7);
                                            GameScreens.setScreen(10);
                                        }
                                    }
                                }

                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.menuReturnScreen = 13;
                                    GameScreens.setScreen(10);
                                }
                            }
                            case 14 -> {
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                // resetStep 0 waits for a choice. Row 0 saves settings and starts
                                // a count; if the menu was paused over screen 1 it switches to
                                // screen 1 with return screen 2.
                                if (GameState.resetStep == 0) {
                                    if ((GameState.keysPressed & 0x41020) > 0) {
                                        switch (GameState.menuState[1] + GameState.menuState[2]) {
                                            case 0 -> {
                                                GameState.playSound(7);
                                                GameState.saveSettings();
                                                GameState.resetStep++;
                                                GameState.needsRepaint = true;
                                                GameState.fullRedraw = true;
                                                if (GameState.pausedScreen == 1) {
                                                    GameScreens.setScreen(1);
                                                    GameState.screenVars[1] = 2;
                                                }
                                            }
                                            case 1 -> {
                                                GameState.playSound(7);
                                                GameState.menuState[1] = 0;
                                                GameState.menuReturnScreen = 14;
                                                GameScreens.setScreen(10);
                                            }
                                        }

                                        GameState.softKeyLeft = 112;
                                        GameState.softKeyRight = 0x15;
                                    }
                                } else {
                                    // Once started, resetStep grows every pass and screen 0 is
                                    // shown after it passes 10, so the message drawn in phase 2
                                    // stays for ten passes.
                                    GameState.needsRepaint = true;
                                    if (++GameState.resetStep > 10) {
                                        GameScreens.setScreen(0);
                                    }
                                }
                                // The back bits are checked even while the count runs, so they can
                                // leave to the main menu before it ends.
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.menuReturnScreen = 14;
                                    GameScreens.setScreen(10);
                                }
                            }
                            case 15 -> {
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // Row 0 opens screen 17; row 1 goes back to the list with soft
                                    // keys 112 and 125.
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0 -> GameScreens.setScreen(17);
                                        case 1 -> {
                                            GameState.softKeyLeft = 112;
                                            GameState.softKeyRight = 0x7d;
                                            GameScreens.setScreen(7);
                                        }
                                    }
                                }
                            }
                            case 16 -> {
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.playSound(7);
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0 -> {
                                            // saveResult is cleared before module 5 is loaded, and
                                            // scene 98 is entered only if it is still 0
                                            // afterwards.
                                            GameState.saveResult = 0;
                                            GameScreens.loadModule(5);
                                            if (GameState.saveResult == 0) {
                                                setScene(98, 8);
                                            }
                                        }
                                        case 1 -> {
                                            GameState.softKeyLeft = 112;
                                            GameState.softKeyRight = 0x15;
                                            // Row 1 returns to the list when it is open, otherwise
                                            // to the main menu with return screen 16.
                                            if (GameState.listOpen == 1) {
                                                GameScreens.setScreen(7);
                                            } else {
                                                GameState.menuState[1] = 0;
                                                GameState.menuReturnScreen = 16;
                                                GameScreens.setScreen(10);
                                            }
                                        }
                                    }
                                }
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.menuReturnScreen = 16;
                                    GameScreens.setScreen(10);
                                }
                            }
                            case 17 -> {
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.softKeyLeft = 112;
                                    GameState.softKeyRight = 0x15;
                                    GameScreens.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // Confirm sets saveData[67] to 3 and the clock to 6 * 3600000
                                    // = 21,600,000, the same unit as travel times written as
                                    // minutes times 60000. screenVars[0] is set directly instead
                                    // of through setScreen before opcode 133 runs.
                                    GameState.saveData[67] = 3;
                                    GameScreens.setClock(6 * 3600000);
                                    GameState.softKeyLeft = 112;
                                    GameState.softKeyRight = 0x7d;
                                    GameState.listOpen = 0;
                                    GameState.needsRepaint = true;
                                    GameState.screenVars[0] = 0;
                                    executeOpcode(133, -3, 30, 0, -1);
                                }
                            }
                            case 18 -> {
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                // Screens 18 and 19 both go back to the list on either input; they
                                // differ only in the right soft key, 21 on back and 125 on
                                // confirm.
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.softKeyLeft = 112;
                                    GameState.softKeyRight = 0x15;
                                    GameScreens.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.softKeyLeft = 112;
                                    GameState.softKeyRight = 0x7d;
                                    GameScreens.setScreen(7);
                                }
                            }
                            case 19 -> {
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.softKeyLeft = 112;
                                    GameState.softKeyRight = 0x15;
                                    GameScreens.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.softKeyLeft = 112;
                                    GameState.softKeyRight = 0x7d;
                                    GameScreens.setScreen(7);
                                }
                            }
                            case 20 -> {
                                // Screen 20 updates a four-row menu and only handles back to
                                // screen 0; its drawing happens in phase 2's list-closed branch.
                                ScreenRenderer.updateMenu(4);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameScreens.setScreen(0);
                                }
                            }
                            case 21 -> {
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.softKeyLeft = 112;
                                    GameState.softKeyRight = 0x15;
                                    GameScreens.setScreen(7);
                                }
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    // Row 0 opens screen 18 and row 1 opens screen 15.
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0 -> GameScreens.setScreen(18);
                                        case 1 -> GameScreens.setScreen(15);
                                    }
                                }
                            }
                            case 22 -> {
                                // Extended options show four rows, otherwise two.
                                ScreenRenderer.updateMenu(GameState.extendedOptions ? 0x04 : 0x02);
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.menuReturnScreen = 22;
                                    GameScreens.setScreen(10);
                                    GameState.fullRedraw = true;
                                } else if ((GameState.menuState[1] + GameState.menuState[2]) == 0) {
                                    if ((GameState.keysPressed & 0x59070) > 0) {
                                        GameState.optionConfirmed = false;
                                        GameState.needsRepaint = true;
                                        ScreenRenderer.applyOptions();
                                        if (GameState.optionsChanged) {
                                            GameState.playSound(7);
                                        }
                                    }
                                } else if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.optionConfirmed = true;
                                    GameState.needsRepaint = true;
                                    ScreenRenderer.applyOptions();
                                    GameState.playSound(7);
                                }
                            }
                            case 24 -> {
                                // step becomes +1 or -1 when a bit group applies to the current
                                // slot and drives the colour change below; it stays 0 for moves
                                // between slots.
                                int step = 0;
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    // Back leaves the wardrobe without accepting it; applyWardrobe
                                    // runs with wardrobeAccepted false and screen 2 is shown.
                                    GameState.needsRepaint = true;
                                    GameState.wardrobeAccepted = false;
                                    ScreenRenderer.applyWardrobe();
                                    GameScreens.setScreen(2);
                                } else if ((GameState.keysPressed & 0x1000) > 0) {
                                    // The 0x1000 bit opens the confirm screen 27 only when the
                                    // outfit at outfitIndex is unlocked.
                                    if (GameState.unlockedOutfits[GameState.outfitIndex]) {
                                        GameState.needsRepaint = true;
                                        GameState.playSound(7);
                                        GameScreens.setScreen(27);
                                    }
                                } else if ((GameState.keysPressed & 0x20100) > 0) {
                                    // Slot moves wrap over 0 to 2: down from 2 gives 0 and up from
                                    // 0 gives 2.
                                    GameState.needsRepaint = true;
                                    if (++GameState.wardrobeSlot >= 3) {
                                        GameState.wardrobeSlot = 0;
                                    }
                                } else if ((GameState.keysPressed & 0x4004) > 0) {
                                    GameState.needsRepaint = true;
                                    if (--GameState.wardrobeSlot < 0) {
                                        GameState.wardrobeSlot = 2;
                                    }
                                } else if ((GameState.keysPressed & 0x10040) > 0) {
                                    if (GameState.wardrobeSlot != 0) {
                                        step = 1;
                                    }
                                } else if ((GameState.keysPressed & 0x40020) > 0) {
                                    if (GameState.wardrobeSlot == 0) {
                                        step = 1;
                                    }
                                } else if ((GameState.keysPressed & 0x8010) > 0 && GameState.wardrobeSlot != 0) {
                                    step = -1;
                                }

                                if (step != 0) {
                                    int randomized = 0;
                                    GameState.wardrobeChanged = 1;
                                    GameState.wardrobeLastSlot = GameState.wardrobeSlot;
                                    Actor.showPlayerStats = false;
                                    switch (GameState.wardrobeSlot) {
                                        case 0 -> {
                                            GameState.needsRepaint = true;
                                            // Slot 0 does not step one value: it stores
                                            // wardrobeValues[0] + step and sets new random colours
                                            // for both parts, so the plain write-back after the
                                            // switch is skipped.
                                            GameState.wardrobeValue = GameState.wardrobeValues[GameState.wardrobeSlot] + step;
                                            randomized = 1;

                                            // pick random colours that differ from both stored palettes
                                            for (int part = 0; part < 2; part++) {
                                                int base;
                                                int colour;
                                                do {
                                                    if (part == 0) {
                                                        base = 5;
                                                    } else {
                                                        base = 7;
                                                    }
                                                } while ((colour = (GameState.random.nextInt() & 0x7fffffff) % 16)
                                                        == GameState.actorTable[base + 1] || colour == GameState.actorTable[base + 202]);

                                                byte value = (byte) colour;
                                                // (part << 1) + 5 writes outfitData[5] and [7].
                                                // outfitData[5] and [7] are written again from
                                                // wardrobeValues after the switch.
                                                GameState.outfitData[(part << 1) + 5] = value;
                                                GameState.wardrobeValues[part + 1] = value;
                                            }
                                        }
                                        case 1 -> {
                                            // Slot 1 steps its value and wraps, 16 to 0 and -1 to
                                            // 15, and keeps stepping past values equal to
                                            // actorTable[6] or [207]. From 14 with step +1 and
                                            // actorTable[6] equal to 15, it skips 15 and lands on
                                            // 0.
                                            GameState.wardrobeValue = GameState.wardrobeValues[GameState.wardrobeSlot];

                                            do {
                                                if ((GameState.wardrobeValue += step) > 15) {
                                                    GameState.wardrobeValue = 0;
                                                }

                                                if (GameState.wardrobeValue < 0) {
                                                    GameState.wardrobeValue = 15;
                                                }
                                            } while (GameState.wardrobeValue == GameState.actorTable[6]
                                                    || GameState.wardrobeValue == GameState.actorTable[207]);

                                            // Regardless of step, paletteIndices[2] moves down by
                                            // one, wraps from -1 to 15, and is stored in
                                            // saveData[5].
                                            GameState.paletteIndices[2] = GameState.paletteIndices[2] - 1;
                                            if (GameState.paletteIndices[2] < 0) {
                                                GameState.paletteIndices[2] = 15;
                                            }

                                            GameState.saveData[5] = (byte) GameState.paletteIndices[2];
                                        }
                                        case 2 -> {
                                            // Slot 2 does the same stepping against actorTable[8]
                                            // and [209], then moves paletteIndices[3] down by one
                                            // with wrap and stores it in saveData[7].
                                            GameState.wardrobeValue = GameState.wardrobeValues[GameState.wardrobeSlot];

                                            do {
                                                if ((GameState.wardrobeValue += step) > 15) {
                                                    GameState.wardrobeValue = 0;
                                                }

                                                if (GameState.wardrobeValue < 0) {
                                                    GameState.wardrobeValue = 15;
                                                }
                                            } while (GameState.wardrobeValue == GameState.actorTable[8]
                                                    || GameState.wardrobeValue == GameState.actorTable[209]);

                                            GameState.paletteIndices[3] = GameState.paletteIndices[3] - 1;
                                            if (GameState.paletteIndices[3] < 0) {
                                                GameState.paletteIndices[3] = 15;
                                            }

                                            GameState.saveData[7] = (byte) GameState.paletteIndices[3];
                                        }
                                    }

                                    if (randomized == 0) {
                                        GameState.wardrobeValues[GameState.wardrobeSlot] = GameState.wardrobeValue;
                                    }

                                    // After any change the outfit index returns to 0, soft keys
                                    // become 1 and 5, outfitData[5] and [7] are set from slots 1
                                    // and 2, and the renderer and player outfit are refreshed.
                                    GameState.outfitIndex = 0;
                                    GameState.needsRepaint = true;
                                    GameState.softKeyLeft = 1;
                                    GameState.softKeyRight = 5;
                                    GameState.outfitData[5] = (byte) GameState.wardrobeValues[1];
                                    GameState.outfitData[7] = (byte) GameState.wardrobeValues[2];
                                    ScreenRenderer.setOutfitPart(GameState.wardrobeSlot, GameState.outfitData);
                                    ScreenRenderer.redrawWardrobe();
                                    GameState.refreshOutfit();
                                }
                            }
                            case 25 -> {
                                // Confirm sets six player option flags and companion stats[28] to
                                // 3, then runs opcode 182 with the chosen row before the player
                                // animation is set to 5.
                                ScreenRenderer.updateMenu(8);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    Actor.optionMove = 1;
                                    Actor.optionJump = 0;
                                    Actor.optionRun = 1;
                                    Actor.optionTalk = 1;
                                    Actor.optionItems = 0;
                                    Actor.optionSave = 1;
                                    Actor.companion.stats[28] = 3;
                                    executeOpcode(182, GameState.menuState[1] + GameState.menuState[2], -1, -1, -1);
                                    Actor.player.setAnimation(5);
                                    GameScreens.setScreen(0);
                                }

                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameScreens.setScreen(0);
                                }
                            }
                            case 26 -> {
                                // Back from settings opens options, screen 22, with return screen
                                // 26.
                                if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.menuState[1] = 0;
                                    GameState.menuReturnScreen = 26;
                                    ScreenRenderer.openOptions(GameState.extendedOptions);
                                    GameScreens.setScreen(22);
                                    GameState.fullRedraw = true;
                                }
                                // The setting cursor wraps over 0 to 2 in both directions and
                                // forces a repaint.
                                if ((GameState.keysPressed & 0x10040) > 0) {
                                    if (++GameState.settingCursor > 2) {
                                        GameState.settingCursor = 0;
                                    }
                                    GameState.needsRepaint = true;
                                }
                                if ((GameState.keysPressed & 0x8010) > 0) {
                                    if (--GameState.settingCursor < 0) {
                                        GameState.settingCursor = 2;
                                    }
                                    GameState.needsRepaint = true;
                                }
                            }
                            case 27 -> {
                                ScreenRenderer.updateMenu(GameState.menuOptionCount);
                                if ((GameState.keysPressed & 0x41020) > 0) {
                                    GameState.playSound(7);
                                    switch (GameState.menuState[1] + GameState.menuState[2]) {
                                        case 0 -> {
                                            GameState.wardrobeAccepted = true;
                                            ScreenRenderer.applyWardrobe();
                                            // Row 0 accepts the outfit and stores its index in
                                            // saveData[97]; outfit 0 also copies saveData[4]
                                            // through [7] to saveData[1504] through [1507].
                                            GameState.saveData[97] = (byte) GameState.outfitIndex;

                                            if (GameState.outfitIndex == 0) {
                                                GameState.saveData[1504] = GameState.saveData[4];
                                                GameState.saveData[1505] = GameState.saveData[5];
                                                GameState.saveData[1506] = GameState.saveData[6];
                                                GameState.saveData[1507] = GameState.saveData[7];
                                            }

                                            // cacheStats and cachingSprites are set before the
                                            // four prerender calls and cleared after them; load
                                            // step 116 uses the same order.
                                            Sprite sprite = Actor.sprites[Actor.player.spriteIndex];
                                            GameState.cacheStats = Actor.player.stats;
                                            GameState.cachingSprites = true;
                                            sprite.prerender(GameState.screenGraphics, 0, 720, 0);
                                            sprite.prerender(GameState.screenGraphics, 1, 720, 0);
                                            sprite.prerender(GameState.screenGraphics, 2, 720, 0);
                                            sprite.prerender(GameState.screenGraphics, 3, 720, 0);
                                            GameState.cachingSprites = false;
                                            GameScreens.setScreen(2);
                                        }
                                        case 1 -> {
                                            GameState.needsRepaint = true;
                                            // Row 1 and the back bits return to the wardrobe,
                                            // screen 24, with a repaint.
                                            GameScreens.setScreen(24);
                                        }
                                    }
                                } else if ((GameState.keysPressed & 0x2000) > 0) {
                                    GameState.needsRepaint = true;
                                    GameScreens.setScreen(24);
                                }
                            }
                            case 31 -> {
                                // The resume bits restore the soft keys, screen and return screen
                                // saved when the pause started, replay a saved sound if one is
                                // held, and mark every layer for redraw.
                                if ((GameState.keysPressed & 0x40020) > 0) {
                                    GameState.softKeyLeft = GameState.pausedSoftLeft;
                                    GameState.softKeyRight = GameState.pausedSoftRight;
                                    GameState.screenVars[0] = GameState.pausedScreen;
                                    GameState.screenVars[1] = GameState.pausedReturnScreen;
                                    if (GameState.pausedSound > -1) {
                                        GameState.playSound(GameState.pausedSound);
                                        GameState.pausedSound = -1;
                                    }
                                    GameState.repaintAll = true;
                                    GameState.needsRepaint = true;
                                    GameState.overlayDirty = true;
                                }
                            }
                        }
                    }
                }
                // At cheat level 4, the 0x400 bit adds 3,600,000 and the 0x800 bit adds 600,000 to
                // game time.
                if (GameState.cheatLevel == 4) {
                    if ((GameState.keysPressed & 0x400) > 0) {
                        GameScreens.advanceTime(60 * 60000);
                    }
                    if ((GameState.keysPressed & 0x800) > 0) {
                        GameScreens.advanceTime(10 * 60000);
                    }
                }
            }
            case 2 -> {
                try {
                    // On the pause screen nothing is drawn unless a repaint, full redraw or
                    // overlay update is pending.
                    if (GameState.screenVars[0] == 31 && !GameState.needsRepaint && !GameState.fullRedraw
                            && !GameState.overlayDirty) {
                        return;
                    }
                    switch (GameState.menuState[0]) {
                        case 0 -> {
                            // The list view redraws its background only when a repaint is pending
                            // or the background is already marked; screenVars[50] is reset to 0 so
                            // the soft-key countdown no longer sits at -1.
                            if (GameState.listOpen == 1) {
                                if (!GameState.needsRepaint && GameState.listBackgroundDirty != 1) {
                                    GameState.listBackgroundDirty = 0;
                                } else {
                                    GameState.listBackgroundDirty = 1;
                                }

                                Graphics g = GameState.screenGraphics;
                                GameState.screenVars[50] = 0;

                                if (GameState.listBackgroundDirty == 1) {
                                    g.setColor(6291570);
                                    g.fillRect(0, 26, 240, 268);
                                    g.setColor(6291570);
                                    g.drawLine(0, 26, 240, 26);
                                }

                                // Tab 0 draws items, tab 1 members plus soft key 1, tab 2 the
                                // profile; other tab values draw no content.
                                switch (GameState.listTab) {
                                    case 0 -> GameState.drawItemTab();
                                    case 1 -> {
                                        GameState.drawMemberTab();
                                        ScreenRenderer.drawSoftKey(g, 1);
                                    }
                                    case 2 -> GameState.drawProfileTab();
                                }

                                if (!GameState.needsRepaint) {
                                    GameState.needsRepaint = true;
                                    GameState.needsRepaint = false;
                                }

                                // Only tab 1 draws a title, text 29 of menuTexts centred at x 120,
                                // and only on a background redraw or repaintAll.
                                if (GameState.listBackgroundDirty == 1 || GameState.repaintAll) {
                                    GameState.mainFont.setStyle(1);
                                    switch (GameState.listTab) {
                                        case 1 -> {
                                            GameState.titleFont.setStyle(0);
                                            GameState.titleFont.drawString(g, GameState.getTitle(GameState.menuTexts, 29), 120, 12, 3);
                                        }
                                    }
                                    GameState.listTitleDirty = 0;
                                }

                                GameState.listBackgroundDirty = 0;
                            } else if (GameState.screenVars[0] == 20) {
                                if (GameState.needsRepaint) {
                                    ScreenRenderer.drawShopHeader(GameState.screenGraphics, false);
                                    GameState.mainFont.setStyle(1);
                                    GameState.mainFont.drawString(GameState.screenGraphics, "_E - LOFT_", 120, 12, 3);
                                }
                                if (GameState.repaintAll) {
                                    GameState.screenGraphics.setColor(GameState.panelColor);
                                    GameState.screenGraphics.fillRect(0, 152, 240, 32);
                                    GameState.screenGraphics.fillRect(0, 72, 240, 48);
                                    GameState.mainFont.setStyle(0);
                                    GameState.mainFont.drawLines(GameState.screenGraphics,
                                            "Cost|$" + GameState.prices[GameState.menuState[2] + GameState.menuState[1]], 180, 80, 3);
                                }
                            } else if (GameState.talkState != 1) {
                                // eventPhase 2, set when an event screen is confirmed, is finished
                                // here once another screen shows: the phase returns to 0 and the
                                // event is closed through ScreenRenderer.closeEvent.
                                if (GameState.eventPhase == 2 && GameState.screenVars[0] != 11) {
                                    GameState.eventPhase = 0;
                                    GameState.eventReset = 1;
                                    GameState.pendingEvent = -1;
                                    if (GameState.eventReset == 1) {
                                        GameState.pendingEvent = -1;
                                        GameState.eventReset = 0;
                                        ScreenRenderer.closeEvent();
                                    }
                                    if (GameState.pendingEvent != -1) {
                                        GameState.screenVars[49] = 0;
                                        GameState.screenVars[41] = GameState.pendingEvent;
                                        ScreenRenderer.openEvent(true);
                                        byte eventStage = GameState.saveData[101 + (GameState.pendingEvent - 4)];
                                        GameState.screenVars[43] = 4 + (GameState.pendingEvent - 4) * 6 + eventStage;
                                        GameScreens.setScreen(11);
                                    }
                                } else if (GameState.screenVars[0] == 24) {
                                    ScreenRenderer.drawWardrobe(GameState.screenGraphics);
                                } else if (GameState.screenVars[0] == 27) {
                                    if (GameState.needsRepaint) {
                                        ScreenRenderer.drawWardrobe(GameState.screenGraphics);
                                    }
                                    ScreenRenderer.drawPanel(GameState.screenGraphics, 4, 112, 232, 110, 0, 15661055);
                                    ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.systemTexts, GameState.menuOptionCount, 123,
                                            8, true);
                                    if (GameState.needsRepaint) {
                                        GameState.needsRepaint = false;
                                    }
                                } else {
                                    // The scene is redrawn when no cached background exists or a
                                    // redraw is pending; low detail draws the scene alone,
                                    // otherwise background and world are drawn.
                                    if (!GameState.backgroundCached || GameState.fullRedraw || GameState.backgroundDirty
                                            || GameState.overlayDirty) {
                                        if (GameState.lowDetail) {
                                            GameScreens.drawScene(GameState.screenGraphics);
                                        } else {
                                            GameState.drawBackground(GameState.screenGraphics);
                                            GameScreens.drawWorld(GameState.screenGraphics);
                                        }
                                        GameState.fullRedraw = false;
                                        GameState.backgroundDirty = true;
                                    }
                                    // Actor positions are sixteenths of a pixel; the sum is taken
                                    // before the shift, so posX 1600 with cameraX 0 gives x 100.
                                    int playerX = Actor.player.posX + GameState.cameraX >> 4;
                                    int playerY = Actor.player.posY + GameState.cameraY >> 4;

                                    // The emote is drawn 60 pixels above the player on screens
                                    // other than 2, 3 and 5 and in a player mode other than 2, 4,
                                    // 5 and 6; its frame cycles through 2 to 6 with frameCounter.
                                    // emoteTimer is then zeroed, so the emote shows only on passes
                                    // where something set it again.
                                    if (Actor.emoteTimer > 0 && GameState.screenVars[0] != 2 && GameState.screenVars[0] != 5
                                            && GameState.screenVars[0] != 3 && Actor.playerMode != 2) {
                                        if (Actor.playerMode != 5 && Actor.playerMode != 6 && Actor.playerMode != 4) {
                                            GameState.effectSprite.drawFrame(GameState.screenGraphics, 0x02
                                                    + GameState.frameCounter % 5, playerX, playerY - 60, 0, 0, 0);
                                        }
                                        Actor.emoteTimer = 0;
                                    }

                                    if (GameState.screenFlags[6]) {
                                        // The whole test reduces to screenVars[0] equal to 1 with
                                        // screenVars[6] equal to -2.
                                        if ((GameState.screenVars[0] != 3 && GameState.screenVars[0] != 2
                                                && GameState.screenVars[0] == 0
                                                && (Actor.playerMode == 0 || Actor.playerMode == 1)
                                                || GameState.screenVars[0] == 1
                                                && GameState.screenVars[6] == -2) && GameState.screenVars[0] == 1
                                                && GameState.screenVars[6] == -2) {
                                            GameState.effectSprite.drawFrame(GameState.screenGraphics, 0x02
                                                    + GameState.frameCounter % 5, playerX, playerY - 60, 0, 0, 0);
                                        }
                                        // When screenVars[39] and [40] equal the target in [37]
                                        // and [38], the off-screen arrow is turned off.
                                        if (GameState.screenVars[39] == GameState.screenVars[37]
                                                && GameState.screenVars[40] == GameState.screenVars[38]) {
                                            GameState.screenFlags[4] = false;
                                        }
                                    }

                                    // The arrow is drawn only when the target at screenVars[37]
                                    // and [38] lies outside the 240 by 320 screen and the screen
                                    // is not 1 or 2; screenFlags[4] is then cleared, so something
                                    // must set it again on each pass it should show.
                                    if (GameState.screenFlags[4]) {
                                        int[] bounds = {0, 0, 240, 320};
                                        int arrowX = 120;
                                        int arrowY = 160;
                                        int direction = 0;

                                        // point an arrow at the target when it is off screen
                                        if (!Actor.isInside(GameState.screenVars[37], GameState.screenVars[38], bounds)
                                                && GameState.screenVars[0] != 1 && GameState.screenVars[0] != 2) {
                                            // Vertical checks run first and horizontal ones
                                            // overwrite the direction. A target at (-50, 400) gets
                                            // y 290 from the vertical check, then x 30 and
                                            // direction 1, so the left arrow frames starting at
                                            // 0x13 are drawn at (30, 290).
                                            if (GameState.screenVars[38] < 0) {
                                                arrowY = 60;
                                                direction = 3;
                                            } else if (GameState.screenVars[38] > 320) {
                                                arrowY = 290;
                                                direction = 4;
                                            }

                                            if (GameState.screenVars[37] < 0) {
                                                arrowX = 30;
                                                direction = 1;
                                            } else if (GameState.screenVars[37] > 240) {
                                                arrowX = 210;
                                                direction = 2;
                                            }

                                            switch (direction) {
                                                case 1 -> GameState.effectSprite.drawFrame(GameState.screenGraphics, 0x13
                                                        + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                case 2 -> GameState.effectSprite.drawFrame(GameState.screenGraphics, 0x1D
                                                        + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                case 3 -> GameState.effectSprite.drawFrame(GameState.screenGraphics, 0x18
                                                        + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                                case 4 -> GameState.effectSprite.drawFrame(GameState.screenGraphics, 0x0E
                                                        + GameState.frameCounter % 5, arrowX, arrowY, 0, 0, 0);
                                            }
                                        }

                                        GameState.screenFlags[4] = false;
                                    }

                                    // Transition type 1 sets the clip to the viewport when it is
                                    // clipped before the scene is drawn.
                                    if (GameState.transitionType == 1) {
                                        if (GameState.viewportClipped) {
                                            GameState.setClip(GameState.screenGraphics, 0, GameState.viewportTop,
                                                    GameState.viewportWidth, GameState.viewportHeight);
                                        }
                                        GameScreens.drawScene(GameState.screenGraphics);
                                    }

                                    Graphics g = GameState.screenGraphics;
                                    switch (GameState.transitionType) {
                                        case 0 -> {
                                            GameState.transitionType = -1;
                                            GameState.needsRepaint = true;
                                        }
                                        case 1 -> {
                                            if (GameState.screenVars[0] != 26) {
                                                GameScreens.drawScene(g);
                                            } else {
                                                GameState.needsRepaint = true;
                                            }
                                        }
                                        case 3, 4 -> {
                                            // Types 3 and 4 draw black bars from top and bottom.
                                            // Type 4 with step 5 of 5 gives height 5 * 160 / 5 =
                                            // 160, covering the screen, then 128, 96, 64 and 32 as
                                            // the step drops; type 3 uses length minus step, so
                                            // its bars grow, and at step 0 it becomes type 1.
                                            int height = (GameState.transitionType == 4 ? GameState.transitionStep
                                                    : GameState.transitionLength - GameState.transitionStep) * 160 / GameState.transitionLength;
                                            g.setColor(0);
                                            g.fillRect(0, 0, 240, height);
                                            g.fillRect(0, 320 - height, 240, height);
                                            // Steps are not counted down on the pause screen, so a
                                            // running transition freezes while paused.
                                            if (GameState.screenVars[0] != 31) {
                                                GameState.transitionStep--;
                                            }
                                            if (GameState.transitionStep == 0) {
                                                if (GameState.transitionType == 3) {
                                                    GameState.transitionType = 1;
                                                } else {
                                                    GameState.transitionType = -1;
                                                }
                                            }
                                        }
                                        case 5, 6, 9, 10 -> {
                                            // Types 5, 6, 9 and 10 draw a bar from the left edge;
                                            // type 10 uses the step, the others length minus step,
                                            // and type 9 divides by one less than the length. Type
                                            // 9 with length 5 at step 1 gives (5 - 1) * 240 / 4 =
                                            // 240, the full width.
                                            int width = (GameState.transitionType == 10 ? GameState.transitionStep
                                                    : GameState.transitionLength - GameState.transitionStep) * 240
                                                    / (GameState.transitionLength - (GameState.transitionType == 9 ? 1 : 0));
                                            g.setColor(0);
                                            g.fillRect(0, 0, width, 320);
                                            if (GameState.screenVars[0] != 31) {
                                                GameState.transitionStep--;
                                            }
                                            if (GameState.transitionStep == 0) {
                                                GameState.transitionType = -1;
                                            }
                                        }
                                        // Type 7 turns fading on and leaves the type set; type 8
                                        // turns it off and ends the transition.
                                        case 7 -> GameState.fadeActive = true;
                                        case 8 -> {
                                            GameState.transitionType = -1;
                                            GameState.fadeActive = false;
                                        }
                                        case 11 -> {
                                            // Type 11 closes bars over the first half and opens
                                            // them over the second. With length 10, steps 9 to 6
                                            // give heights 32 to 128; at step 5 the scene is drawn
                                            // while transitionHold counts down, and after that 160
                                            // falls back to 32 by step 1.
                                            if (GameState.transitionStep == GameState.transitionLength >> 1 && GameState.transitionHold > 0) {
                                                GameScreens.drawScene(g);
                                                if (GameState.screenVars[0] != 31) {
                                                    GameState.transitionHold--;
                                                }
                                            } else {
                                                int height;
                                                if (GameState.transitionStep > GameState.transitionLength >> 1) {
                                                    height = (GameState.transitionLength - GameState.transitionStep) * 160 / (GameState.transitionLength >> 1);
                                                } else {
                                                    height = GameState.transitionStep * 160 / (GameState.transitionLength >> 1);
                                                }
                                                g.setColor(0);
                                                g.fillRect(0, 0, 240, height);
                                                g.fillRect(0, 320 - height, 240, height);
                                                if (GameState.screenVars[0] != 31) {
                                                    GameState.transitionStep--;
                                                }
                                                if (GameState.transitionStep == 0) {
                                                    GameState.transitionType = -1;
                                                    GameState.transitionHold = 0;
                                                }
                                            }
                                        }
                                        case 12, 13 -> {
                                            // Types 12 and 13 draw a black circle centred at (120,
                                            // 160); type 13 shrinks with the step, type 12 grows
                                            // with length minus step and divides by one less. Type
                                            // 13 with length 8 draws only the scene on its first
                                            // step, then a circle of 4 * 320 / 8 = 160 at step 4.
                                            int size = (GameState.transitionType == 13 ? GameState.transitionStep
                                                    : GameState.transitionLength - GameState.transitionStep) * 320
                                                    / (GameState.transitionLength - (GameState.transitionType == 12 ? 1 : 0));
                                            if (GameState.transitionType == 13 && GameState.transitionStep == GameState.transitionLength
                                                    || GameState.transitionType == 12 && GameState.transitionStep == 1) {
                                                GameScreens.drawScene(g);
                                            } else {
                                                g.setColor(0);
                                                g.fillRoundRect(120 - (size >> 1), 160 - (size >> 1), size, size, size, size);
                                            }
                                            if (GameState.screenVars[0] != 31) {
                                                GameState.transitionStep--;
                                            }
                                            if (GameState.transitionStep == 0) {
                                                GameState.transitionType = -1;
                                            }
                                        }
                                    }

                                    Graphics view = GameState.screenGraphics;
                                    switch (GameState.screenVars[0]) {
                                        case 1 -> {
                                            // The dialog box needs mode 0 and loaded dialogLines;
                                            // the current line is wrapped to 172 pixels.
                                            if (GameState.dialogMode == 0 && GameState.dialogLines != null) {
                                                String text;
                                                int lineCount;
                                                if ((lineCount = GameScreens.countLines(text = GameState.mainFont.wrap(
                                                        GameState.dialogLines[GameState.screenVars[5]], 172))) < 2) {
                                                    lineCount++;
                                                }

                                                lineCount++;
                                                int boxY = 160;
                                                // The box centre depends on screenVars[7]: 201 for
                                                // 0; for 1 it is 101 or 61 plus half the line
                                                // height, so 3 lines from 61 give 97; for 2 it is
                                                // 210 raised by 12 per line beyond 3, so 5 lines
                                                // give 186. Other values keep 160.
                                                switch (GameState.screenVars[7]) {
                                                    case 0 -> boxY = 201;
                                                    case 1 -> {
                                                        int baseY;
                                                        if (GameState.screenVars[6] == -2) {
                                                            baseY = 101;
                                                        } else {
                                                            baseY = 61;
                                                        }
                                                        boxY = baseY + (lineCount * 24 >> 1);
                                                    }
                                                    case 2 -> {
                                                        boxY = 210;
                                                        if (lineCount > 3) {
                                                            boxY = 210 - ((lineCount - 3) * 24 >> 1);
                                                        }
                                                    }
                                                }

                                                // When screenVars[6] is -2 and no type-1 transition
                                                // runs, the player animation is set to 0 before the
                                                // box is drawn.
                                                if (GameState.screenVars[6] == -2
                                                        && GameState.transitionType != 1) {
                                                    Actor.player.setAnimation(0);
                                                }

                                                // The box top is the centre minus 12 per line plus 1
                                                // and its height is 14 per line plus 34; 3 lines
                                                // centred at 201 give top 166 and height 76.
                                                GameState.drawWindow(view, 8, boxY - (lineCount * 24 >> 1) + 1, 223,
                                                        lineCount * 14 + 12 + 22, null, null, -1, 16, 8);

                                                // Speakers from -1 upward get a name row from
                                                // dialogLines[0]; actor speakers at 0 or more also
                                                // get the affinity gauge read from their stats[12].
                                                if (GameState.screenVars[6] > -2) {
                                                    if (GameState.screenVars[6] > -1) {
                                                        ScreenRenderer.drawAffinity(view, 158,
                                                                boxY - (lineCount * 24 >> 1) + 6, GameState.screenVars[30],
                                                                GameState.actors[GameState.screenVars[6]].stats[12]);
                                                        GameState.mainFont.setStyle(1);
                                                    }

                                                    GameState.mainFont.setStyle(0);
                                                    GameState.mainFont.drawString(view, GameState.dialogLines[0], 36,
                                                            boxY - (lineCount * 24 >> 1) - 3, 36);

                                                    // The clip limits the portrait to a 35-pixel band,
                                                    // fixed at y 35 for placement 1 and above the box
                                                    // otherwise, and is reset to the full screen
                                                    // afterwards.
                                                    if (GameState.screenVars[7] == 1) {
                                                        GameState.setClip(view, 0, 35, 240, 35);
                                                    } else {
                                                        GameState.setClip(view, 0,
                                                                boxY - (lineCount * 24 >> 1) - 28, 240, 35);
                                                    }
                                                    // Kind-4 actors draw a portrait whose variant comes
                                                    // from actorTable at their stats[12] record; speaker
                                                    // -1 draws the player with saveData[0].
                                                    if (GameState.screenVars[6] > -1
                                                            && GameState.actors[GameState.screenVars[6]].kind == 4) {
                                                        GameState.actors[GameState.screenVars[6]].drawPortrait(view,
                                                                GameState.speakerPose,
                                                                GameState.actorTable[GameState.actors[GameState.screenVars[6]].stats[12] * 201 + 1],
                                                                22,
                                                                boxY - (lineCount * 24 >> 1) + 32);
                                                    } else if (GameState.screenVars[6] == -1) {
                                                        Actor.player.drawPortrait(view, GameState.speakerPose, GameState.saveData[0], 22,
                                                                boxY - (lineCount * 24 >> 1) + 32);
                                                    }

                                                    GameState.setClip(view, 0, 0, 240, 320);
                                                }

                                                // Speaker -3 gets its own name offset and icon 112;
                                                // -7 and -5 use menu texts 24 and 23 with icon 124;
                                                // -6 and -2 use text 25 with icon 166. Other
                                                // negative values below -1 draw no header.
                                                if (GameState.screenVars[6] == -3) {
                                                    GameState.mainFont.setStyle(0);
                                                    GameState.mainFont.drawString(view, GameState.dialogLines[0], 42,
                                                            boxY - (lineCount * 24 >> 1) - 7 + 6 - 3, 36);
                                                    GameState.iconSprite.drawFrame(view, 112, 18,
                                                            boxY - (lineCount * 24 >> 1) - 10, 0, 0, 0);
                                                } else if (GameState.screenVars[6] != -6 && GameState.screenVars[6] != -2) {
                                                    if (GameState.screenVars[6] == -7) {
                                                        GameState.mainFont.setStyle(0);
                                                        GameState.mainFont.drawString(view, GameState.getText(GameState.menuTexts, 24), 29,
                                                                boxY - (lineCount * 24 >> 1) - 7 + 6 + 8, 36);
                                                        GameState.mainFont.drawString(view, GameState.dialogLines[0], 219,
                                                                boxY - (lineCount * 24 >> 1) - 7 + 6 + 8, 40);
                                                        GameState.iconSprite.drawFrame(view, 124, 18,
                                                                boxY - (lineCount * 24 >> 1) + 10, 0, 0, 0);
                                                    } else if (GameState.screenVars[6] == -5) {
                                                        GameState.mainFont.setStyle(0);
                                                        GameState.mainFont.drawString(view, GameState.getText(GameState.menuTexts, 23), 30,
                                                                boxY - (lineCount * 24 >> 1) - 7 + 6 + 5, 36);
                                                        GameState.iconSprite.drawFrame(view, 124, 13,
                                                                boxY - (lineCount * 24 >> 1) + 6, 0, 0, 0);
                                                    }
                                                } else {
                                                    GameState.mainFont.setStyle(0);
                                                    GameState.mainFont.drawString(view, GameState.getText(GameState.menuTexts, 25), 35,
                                                            boxY - (lineCount * 24 >> 1) - 7 + 6 + 6 - 9, 36);
                                                    GameState.iconSprite.drawFrame(view, 166, 18,
                                                            boxY - (lineCount * 24 >> 1) + 8 - 9, 0, 0, 0);
                                                }

                                                GameState.mainFont.setStyle(1);

                                                // Speaker -6 lifts the body text by 9 pixels to
                                                // match its shorter header.
                                                if (GameState.screenVars[6] == -6) {
                                                    GameState.mainFont.drawLines(view, text, 24,
                                                            boxY - (lineCount * 24 >> 1) + 7 - 9 + 20, 20);
                                                } else {
                                                    GameState.mainFont.drawLines(view, text, 24,
                                                            boxY - (lineCount * 24 >> 1) + 7 + 20, 20);
                                                }
                                                if (GameState.screenVars[6] == -6) {
                                                    GameState.cursorActor.drawAt(view, 232, boxY + 40, 0, 0, 0);
                                                } else {
                                                    GameState.cursorActor.drawAt(view, 232, boxY + 40, 0, 0, 0);
                                                }
                                            }
                                        }
                                        case 4 -> {
                                            // Travel texts are loaded on first use and kept for
                                            // later visits.
                                            if (GameState.travelTexts == null) {
                                                GameState.travelTexts = GameState.loadTexts(72, true);
                                            }
                                            // The trip runs once travelTimer, growing by
                                            // frameDelta, passes 300 after confirmation. The timer
                                            // and the confirm flag are reset afterwards in both
                                            // outcomes.
                                            if (GameState.travelConfirmed != 0 && (GameState.travelTimer += GameState.frameDelta) > 300L) {
                                                int remaining = GameState.money
                                                        - GameState.destinations[GameState.screenVars[9]][3];
                                                // A trip with a positive cost is refused when it
                                                // would leave less than 20: money 50 against cost 40
                                                // leaves 10, so the screen returns and opcode 133
                                                // runs instead.
                                                if (remaining < 20 && GameState.destinations[GameState.screenVars[9]][3] > 0) {
                                                    GameScreens.setScreen(GameState.screenVars[1]);
                                                    executeOpcode(133, -2, 7777, 0, -1);
                                                } else {
                                                    // Travel minutes become milliseconds, so 120 minutes
                                                    // add 7,200,000; past 86,400,000 a day is carried.
                                                    // 23:00, or 82,800,000, plus 120 minutes gives
                                                    // 90,000,000, which wraps to 3,600,000 on the next
                                                    // day; exactly 86,400,000 does not wrap.
                                                    int travelTime = GameState.destinations[GameState.screenVars[9]][1]
                                                            * 60000;
                                                    GameState.clockTime = GameState.currentTime;
                                                    GameState.clockDay = GameState.currentDay;
                                                    if ((GameState.clockTime += travelTime) > 86400000) {
                                                        GameState.clockTime -= 86400000;
                                                        GameState.clockDay++;
                                                    }

                                                    GameState.clockChanged = true;
                                                    // Cost is paid from money, and a nonzero cost starts
                                                    // the 12-pass alert countdown in screenVars[44].
                                                    GameState.money -= GameState.destinations[GameState.screenVars[9]][3];
                                                    if (GameState.destinations[GameState.screenVars[9]][3] != 0) {
                                                        GameState.screenVars[44] = 12;
                                                    }
                                                    executeOpcode(206, 1, -1, -1, -1);
                                                    GameScreens.setScreen(GameState.screenVars[1]);
                                                    // A target of 1000 or more travels to stage target
                                                    // mod 1000 and returns to screen 0 with animation 2;
                                                    // a smaller target is run as a script id.
                                                    if (GameState.destinations[GameState.screenVars[9]][2] >= 1000) {
                                                        GameScreens.travelTo(GameState.destinations[GameState.screenVars[9]][2] % 1000);
                                                        GameScreens.setScreen(0);
                                                        Actor.player.setAnimation(2);
                                                    } else {
                                                        GameState.runScript(GameState.destinations[GameState.screenVars[9]][2]);
                                                    }
                                                }

                                                GameState.travelTimer = 0L;
                                                GameState.travelConfirmed = 0;
                                            }
                                            // In list mode the width comes from the longest name:
                                            // a longest value of 30 gives 30 * 6 + 8 = 188, and
                                            // since 188 + 82 exceeds 240 it is cut by 30 to 158.
                                            // Each button is that width plus 15, capped at 100.
                                            if (GameState.screenVars[51] > 0) {
                                                int longest = 0;
                                                for (int index = 0; index < GameState.screenVars[8]; index++) {
                                                    String name;
                                                    if ((name = GameState.getText(GameState.travelTexts, GameState.destinations[index][0])).length() > longest) {
                                                        longest = name.length() + 3;
                                                    }
                                                }

                                                int width = longest * 6 + 8;
                                                if (width + 60 + 22 > 240) {
                                                    width -= width + 60 + 22 - 240;
                                                }

                                                for (int index = 0; index < GameState.screenVars[8]; index++) {
                                                    int buttonWidth = width + 15 > 100 ? 100 : width + 15;

                                                    // Only the selected row shows its cost panel, when
                                                    // positive, and its icon; rows are spaced 26 pixels
                                                    // while the cost panel and icon use 28.
                                                    if (index == GameState.screenVars[9]) {
                                                        GameState.mainFont.setStyle(1);
                                                        if (GameState.destinations[index][3] > 0) {
                                                            ScreenRenderer.drawPanel(view, 20, 144
                                                                    + index * 28 + 19, 40, 21, 2182534, 5281000);
                                                            GameState.iconSprite.drawFrame(view, 0, 22, 144
                                                                    + index * 28 + 26, 0, 0, 0);
                                                            GameState.mainFont.drawString(view, " " + GameState.destinations[index][3], 28, 144
                                                                    + index * 28 + 14 + 14, 6);
                                                        }
                                                        ScreenRenderer.drawButton(view, 60, 144
                                                                + index * 26 + 1, buttonWidth, 28, true);
                                                        int icon = GameState.destinations[index][4];
                                                        GameState.iconSprite.drawFrame(view, icon, buttonWidth + 60 + 15, 160 + index
                                                                * 28 + 1, 0, 0, 0);
                                                    } else {
                                                        ScreenRenderer.drawButton(view, 60, 144
                                                                + index * 26, buttonWidth, 28, false);
                                                    }
                                                    GameState.mainFont.setStyle(1);
                                                    GameState.drawFittedText(view, GameState.getText(GameState.travelTexts, GameState.destinations[index][0]),
                                                            GameState.mainFont, 68, 144 + index * 26 + 14, buttonWidth - 16,
                                                            true, 6);
                                                }
                                            } else {
                                                // Outside list mode at most four destinations are
                                                // placed around a cross, at (45, 136), (72, 163),
                                                // (45, 190) and (18, 163); further destinations are
                                                // not drawn.
                                                GameState.loadTravelGraphics();
                                                if (GameState.saveData[0] == 1) {
                                                    GameState.iconFont.setStyle(1);
                                                } else {
                                                    GameState.iconFont.setStyle(0);
                                                }
                                                int iconX = 0;
                                                int iconY = 0;
                                                int bubbleX = -1;
                                                int bubbleY = -1;
                                                int shown = GameState.screenVars[8];
                                                if (GameState.screenVars[8] > 4) {
                                                    shown = 4;
                                                }
                                                for (int index = 0; index < shown; index++) {
                                                    switch (index) {
                                                        case 0 -> {
                                                            iconX = 45;
                                                            iconY = 136;
                                                        }
                                                        case 1 -> {
                                                            iconX = 72;
                                                            iconY = 163;
                                                        }
                                                        case 2 -> {
                                                            iconX = 45;
                                                            iconY = 190;
                                                        }
                                                        case 3 -> {
                                                            iconX = 18;
                                                            iconY = 163;
                                                        }
                                                    }
                                                    GameState.iconSprite.drawFrame(view,
                                                            GameState.destinations[index][4], iconX, iconY, 0, 0, 0);
                                                }

                                                GameState.mainFont.setStyle(0);

                                                // The selected slot gets a name bubble whose last
                                                // argument is 2 before confirmation and 1 after;
                                                // bubbleX and bubbleY anchor the time and cost
                                                // bubbles. A selection above 3 leaves them at -1.
                                                switch (GameState.screenVars[9]) {
                                                    case 0 -> {
                                                        iconX = 45;
                                                        iconY = 136;
                                                        if (GameState.travelConfirmed == 0) {
                                                            ScreenRenderer.drawBubble(view, 62, 120, 140, 22, 2);
                                                        } else {
                                                            ScreenRenderer.drawBubble(view, 62, 120, 140, 22, 1);
                                                        }
                                                        view.setColor(1870806);
                                                        GameState.drawFittedText(view, "" + GameState.getText(GameState.travelTexts, GameState.destinations[0][0]),
                                                                GameState.mainFont, 147, 131, 108, true, 3);
                                                        bubbleX = 62;
                                                        bubbleY = 120;
                                                    }
                                                    case 1 -> {
                                                        iconX = 72;
                                                        iconY = 163;
                                                        if (GameState.travelConfirmed == 0) {
                                                            ScreenRenderer.drawBubble(view, 90, 149, 140, 22, 2);
                                                        } else {
                                                            ScreenRenderer.drawBubble(view, 90, 149, 140, 22, 1);
                                                        }
                                                        GameState.drawFittedText(view, "" + GameState.getText(GameState.travelTexts, GameState.destinations[1][0]),
                                                                GameState.mainFont, 175, 160, 108, true, 3);
                                                        bubbleX = 90;
                                                        bubbleY = 149;
                                                    }
                                                    case 2 -> {
                                                        iconX = 45;
                                                        iconY = 190;
                                                        if (GameState.travelConfirmed == 0) {
                                                            ScreenRenderer.drawBubble(view, 62, 178, 140, 22, 2);
                                                        } else {
                                                            ScreenRenderer.drawBubble(view, 62, 178, 140, 22, 1);
                                                        }
                                                        GameState.drawFittedText(view, "" + GameState.getText(GameState.travelTexts, GameState.destinations[2][0]),
                                                                GameState.mainFont, 147, 189, 108, true, 3);
                                                        bubbleX = 62;
                                                        bubbleY = 178;
                                                    }
                                                    case 3 -> {
                                                        iconX = 18;
                                                        iconY = 163;
                                                        if (GameState.travelConfirmed == 0) {
                                                            ScreenRenderer.drawBubble(view, 36, 149, 140, 22, 2);
                                                        } else {
                                                            ScreenRenderer.drawBubble(view, 36, 149, 140, 22, 1);
                                                        }
                                                        GameState.drawFittedText(view, "" + GameState.getText(GameState.travelTexts, GameState.destinations[3][0]),
                                                                GameState.mainFont, 121, 160, 108, true, 3);
                                                        bubbleX = 36;
                                                        bubbleY = 149;
                                                    }
                                                }

                                                GameState.mainFont.setStyle(1);
                                                ScreenRenderer.drawBubble(view, bubbleX, bubbleY - 21, 120, 19, 0);
                                                GameState.iconSprite.drawFrame(view, 1, bubbleX + 9, bubbleY - 12, 0, 0, 0);
                                                // Travel minutes are shown as two-digit hours and
                                                // minutes: 135 becomes 02:15.
                                                int minutes = GameState.destinations[GameState.screenVars[9]][1] % 60;
                                                int hours = GameState.destinations[GameState.screenVars[9]][1] / 60;
                                                String minuteText = minutes < 10 ? "0" + minutes : "" + minutes;
                                                String hourText = hours < 10 ? "0" + hours : "" + hours;
                                                GameState.mainFont.drawString(view, hourText + ":" + minuteText, bubbleX + 35, bubbleY - 12, 3);
                                                GameState.iconSprite.drawFrame(view, GameState.destinations[GameState.screenVars[9]][4], iconX, iconY, 0, 0, 0);

                                                // A positive cost adds a cost bubble shifted 5
                                                // pixels right of the time bubble.
                                                if (GameState.destinations[GameState.screenVars[9]][3] > 0) {
                                                    bubbleX += 5;
                                                    ScreenRenderer.drawBubble(view, bubbleX + 60, bubbleY - 2 - 19, 60, 19, 0);
                                                    GameState.iconSprite.drawFrame(view, 0, bubbleX + 105, bubbleY - 19, 0, 0, 0);
                                                    GameState.mainFont.setStyle(0);
                                                    GameState.mainFont.drawString(view, "" + GameState.destinations[GameState.screenVars[9]][3], bubbleX + 90, bubbleY - 13, 6);
                                                    GameState.mainFont.setStyle(1);
                                                }
                                            }
                                        }
                                        case 5 -> ScreenRenderer.drawShop(view);
                                        case 6 -> ScreenRenderer.drawTopics(view);
                                        case 11 -> {
                                            // The event screen pauses the player, marks the
                                            // background cached, and draws in one of two styles
                                            // chosen by screenFlags[10], which is false for events
                                            // 8 and 11 or an eventResult of -1.
                                            GameState.backgroundCached = true;
                                            Actor.player.paused = true;
                                            GameState.screenFlags[10] = true;
                                            if (GameState.screenVars[41] == 11 || GameState.screenVars[41] == 8 || GameState.eventResult == -1) {
                                                GameState.screenFlags[10] = false;
                                            }
                                            GameState.setClip(view, 0, 26, 240, 294);
                                            view.setColor(GameState.eventBackgroundColor);
                                            view.fillRect(0, 26, 240, 294);
                                            view.setColor(0);
                                            view.drawLine(0, 26, 240, 26);
                                            view.setColor(0);
                                            view.fillRoundRect(4, 26, 232, 265, 4, 4);
                                            view.setColor(GameState.screenFlags[10] ? 16777215 : 16403789);
                                            view.fillRoundRect(5, 27, 230, 12, 4, 4);
                                            view.setColor(GameState.screenFlags[10] ? 11523311 : 8730166);
                                            view.fillRect(5, 36, 230, 8);
                                            view.setColor(GameState.screenFlags[10] ? GameState.headerColor : 11875894);
                                            view.fillRect(5, 36, 230, 4);
                                            int titleIndex = GameState.screenFlags[10] ? 26 : 27;
                                            GameState.mainFont.setStyle(GameState.screenFlags[10] ? 1 : 0);
                                            GameState.mainFont.drawString(view, GameState.getText(GameState.menuTexts, titleIndex), 120, 33, 3);
                                            view.setColor(GameState.screenFlags[10] ? 11523311 : 11875894);
                                            view.fillRoundRect(5, 211, 230, 57, 4, 4);
                                            GameState.fillGradient(5, 42, 229, 172, GameState.screenFlags[10] ? 464436 : 2754569,
                                                    GameState.screenFlags[10] ? 537191 : 5376532, 0, false, false);
                                            // Event texts are loaded on first use; screenVars[43],
                                            // set when the event was queued, picks the text.
                                            if (GameState.eventTexts == null) {
                                                GameState.eventTexts = GameState.loadTexts(63, true);
                                            }
                                            GameState.mainFont.setStyle(GameState.screenFlags[10] ? 1 : 0);
                                            GameState.mainFont.drawWrapped(view, GameState.getText(GameState.eventTexts, GameState.screenVars[43]), 120, 240, 224, 3);
                                            ScreenRenderer.drawStatusBar(view);
                                            ScreenRenderer.drawSoftKey(view, 0);
                                            if (GameState.screenFlags[10]) {
                                                GameScreens.drawGlow(view, 468819, 10593895, 88, 42, 64, 147, 32, 16);
                                            } else {
                                                GameScreens.drawGlow(view, 4594209, 5994634, 88, 42, 64, 147, 32, 16);
                                            }
                                            if (GameState.screenFlags[10]) {
                                                GameState.iconSprite.drawFrame(view, 289 + GameState.frameCounter % 5, 120, 126, 0, 0, 0);
                                            }
                                            // screenVars[42] ends as 47 when it was nonzero and
                                            // screenFlags[10] is false, and as 42 otherwise; it is
                                            // passed as the pose to drawPortrait.
                                            if (GameState.screenVars[42] != 0 && !GameState.screenFlags[10]) {
                                                if (GameState.screenVars[42] == 0 || !GameState.screenFlags[10]) {
                                                    GameState.screenVars[42] = 47;
                                                }
                                            } else {
                                                GameState.screenVars[42] = 42;
                                            }
                                            // A saveData[0] of 1 shifts the portrait 4 pixels
                                            // right.
                                            if (GameState.saveData[0] == 1) {
                                                Actor.player.drawPortrait(view, GameState.screenVars[42], GameState.saveData[0], 124, 196);
                                            } else {
                                                Actor.player.drawPortrait(view, GameState.screenVars[42], GameState.saveData[0], 120, 196);
                                            }
                                            if (GameState.screenFlags[10]) {
                                                GameState.iconSprite.drawFrame(view, 294 + GameState.frameCounter % 3, 29, 34, 0, 0, 0);
                                                GameState.iconSprite.drawFrame(view, 294 + GameState.frameCounter % 3, 211, 34, 0, 0, 0);
                                                GameState.iconSprite.drawFrame(view, 294 + GameState.frameCounter % 3, 120, 282, 0, 0, 0);
                                            } else {
                                                GameState.iconSprite.drawFrame(view, 332, 14, 32, 0, 0, 0);
                                                GameState.iconSprite.drawFrame(view, 332, 27, 32, 0, 0, 0);
                                                GameState.iconSprite.drawFrame(view, 332, 40, 32, 0, 0, 0);
                                                GameState.iconSprite.drawFrame(view, 332, 223, 32, 0, 0, 0);
                                                GameState.iconSprite.drawFrame(view, 332, 210, 32, 0, 0, 0);
                                                GameState.iconSprite.drawFrame(view, 332, 197, 32, 0, 0, 0);
                                                GameState.iconSprite.drawFrame(view, 332, 102, 277, 0, 0, 0);
                                                GameState.iconSprite.drawFrame(view, 165, 121, 277, 0, 0, 0);
                                                GameState.iconSprite.drawFrame(view, 332, 138, 277, 0, 0, 0);
                                            }
                                        }
                                    }
                                    // Status bar drawing is skipped in low detail.
                                    if (!GameState.lowDetail) {
                                        ScreenRenderer.drawStatusBar(GameState.screenGraphics);
                                    }

                                    // focused stays null when Actor.focusActorId matches no actor.
                                    Actor focused = null;
                                    int focusIndex;
                                    if ((focusIndex = GameState.indexOfActorId(Actor.focusActorId)) > -1) {
                                        focused = GameState.actors[focusIndex];
                                    }
                                    // Off screen 0, the nameplate is drawn on dialog and shop
                                    // screens unless a kind-4 focused actor's actorTable value
                                    // matches the speaker's stats[12]; on other screens it needs a
                                    // kind-4 focused actor, no event screen and no type-1
                                    // transition. Screen 0, or a pending repaint outside screen
                                    // 11, always draws it.
                                    if (GameState.screenVars[0] != 0
                                            && (!GameState.needsRepaint || GameState.screenVars[0] == 11)) {
                                        if (GameState.screenVars[0] == 5 || GameState.screenVars[0] == 1) {
                                            GameState.nameplateShown = true;
                                            if (GameState.screenVars[0] != 1 || focused == null || focused.kind != 4
                                                    || GameState.screenVars[6] < 0
                                                    || GameState.actorTable[focused.stats[12] * 201] == GameState.actors[GameState.screenVars[6]].stats[12]) {
                                                ScreenRenderer.drawNameplate(GameState.screenGraphics);
                                            }
                                        } else if (focused != null && GameState.screenVars[0] != 11
                                                && focused.kind == 4 && GameState.transitionType != 1) {
                                            ScreenRenderer.drawNameplate(GameState.screenGraphics);
                                        }
                                    } else {
                                        GameState.nameplateShown = true;
                                        ScreenRenderer.drawNameplate(GameState.screenGraphics);
                                    }

                                    // popupInit makes initPopup run once per popup; while a popup
                                    // shows, both soft keys are hidden with -1.
                                    if (GameState.popupActive == 1) {
                                        if (GameState.popupInit) {
                                            GameState.popupInit = false;
                                            ScreenRenderer.initPopup();
                                        }
                                        ScreenRenderer.drawPopup(GameState.screenGraphics);
                                        GameState.softKeyLeft = -1;
                                        GameState.softKeyRight = -1;
                                    }

                                    // resetInput 1 is a one-shot request: it clears inputText and
                                    // the four inputDigits.
                                    if (GameState.resetInput == 1) {
                                        GameState.resetInput = 0;
                                        GameState.inputText = "";
                                        if (GameState.inputText != "") {
                                            GameScreens.submitInput();
                                        }
                                        GameState.inputDigits[0] = 0;
                                        GameState.inputDigits[1] = 0;
                                        GameState.inputDigits[2] = 0;
                                        GameState.inputDigits[3] = 0;
                                    }

                                    // Outside the event screen, a pending reset closes the event
                                    // and clears the queue; a queued event opens screen 11 with
                                    // text 4 + (event - 4) * 6 + stage. Event 6 at stage 2, read
                                    // from saveData[103], gives text 18.
                                    if (GameState.screenVars[0] != 11) {
                                        if (GameState.eventReset == 1) {
                                            GameState.pendingEvent = -1;
                                            GameState.eventReset = 0;
                                            ScreenRenderer.closeEvent();
                                        }

                                        if (GameState.pendingEvent != -1) {
                                            GameState.screenVars[41] = GameState.pendingEvent;
                                            byte eventStage = GameState.saveData[101 + (GameState.pendingEvent - 4)];
                                            GameState.screenVars[43] = 4 + (GameState.pendingEvent - 4) * 6 + eventStage;
                                            GameScreens.setScreen(11);
                                        }
                                    }

                                    // The alert runs while screenVars[44] counts down off menu
                                    // screens, or for one extra blink pass. Its frame is 180 +
                                    // ((12 - count) >> 1): a count of 12 shows 180 and 1 shows
                                    // 185.
                                    if (GameState.screenVars[44] > 0 && !GameState.isMenuScreen(GameState.screenVars[0])
                                            || GameState.alertBlink) {
                                        GameState.needsRepaint = true;
                                        GameState.overlayDirty = true;
                                        GameState.restoreArea(GameState.screenGraphics, 0, 0, 30, 26);
                                        GameState.drawTitleBar(GameState.screenGraphics, 0, 0, 240, 26);

                                        if (!GameState.alertBlink) {
                                            GameState.iconSprite.drawFrame(GameState.screenGraphics, 188, 8, 5, 0, 0, 0);
                                            GameState.iconSprite.drawFrame(GameState.screenGraphics, 180 + (12
                                                    - GameState.screenVars[44] >> 1), 24, 5, 0, 0, 0);
                                        } else {
                                            GameState.iconSprite.drawFrame(GameState.screenGraphics, 0, 8, 5, 0, 0, 0);
                                            ScreenRenderer.drawStatusBar(GameState.screenGraphics);
                                        }
                                        GameState.screenVars[44]--;

                                        // The blink pass follows the pass where the count reaches
                                        // 0, and the next pass clears it again.
                                        if (GameState.screenVars[44] <= 0 && !GameState.alertBlink) {
                                            GameState.alertBlink = true;
                                        } else {
                                            GameState.alertBlink = false;
                                        }

                                        GameState.setClip(GameState.screenGraphics, 0, GameState.viewportTop,
                                                GameState.viewportWidth, GameState.viewportHeight);
                                    } else {
                                        GameState.overlayDirty = false;
                                    }
                                }
                            }
                            // Settings draw over whatever this branch produced; the menu screens
                            // below each force a repaint and use break to leave the draw switch
                            // straight to the fade and soft-key code.
                            if (GameState.screenVars[0] == 26) {
                                ScreenRenderer.drawSettings(GameState.screenGraphics, true);
                            }
                            // The main menu restores the view and stops the player animation
                            // unless the player mode is 4 or 6.
                            if (GameState.screenVars[0] == 10) {
                                GameState.restoreView();
                                if (Actor.playerMode != 6 && Actor.playerMode != 4) {
                                    Actor.player.setAnimation(0);
                                }
                                GameState.needsRepaint = true;
                                ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.menuTexts, 6, 0, 1, false);
                                break;
                            }
                            if (GameState.screenVars[0] == 12) {
                                GameState.needsRepaint = true;
                                ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.menuTexts, GameState.menuOptionCount, 15, 7, true);
                                break;
                            }
                            // While the save countdown runs, screen 14 shows a message box with
                            // system text 113 instead of its menu.
                            if (GameState.screenVars[0] == 14) {
                                GameState.needsRepaint = true;
                                if (GameState.resetStep == 0) {
                                    ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.menuTexts, 6, 9, 7, true);
                                    break;
                                }
                                GameState.drawMessageBox(GameState.screenGraphics, 0x1A, 50, 190, 44, 9);
                                GameState.mainFont.setStyle(1);
                                GameState.mainFont.drawString(GameState.screenGraphics, GameState.getText(GameState.systemTexts, 113), 120, 72, 1);
                                break;
                            }
                            if (GameState.screenVars[0] == 16) {
                                GameState.needsRepaint = true;
                                ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.menuTexts, GameState.menuOptionCount, 14, 7, true);
                                break;
                            }
                            if (GameState.screenVars[0] == 13) {
                                GameState.needsRepaint = true;
                                ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.menuTexts, 6, 16, 7, true);
                                break;
                            }
                            if (GameState.screenVars[0] == 15) {
                                GameState.needsRepaint = true;
                                ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.menuTexts, GameState.menuOptionCount, 11, 7, true);
                                break;
                            }
                            if (GameState.screenVars[0] == 18) {
                                GameState.needsRepaint = true;
                                ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.menuTexts, GameState.menuOptionCount, 10, 7, true);
                                break;
                            }
                            if (GameState.screenVars[0] == 19) {
                                GameState.needsRepaint = true;
                                ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.menuTexts, GameState.menuOptionCount, 17, 7, true);
                                break;
                            }
                            if (GameState.screenVars[0] == 21) {
                                GameState.needsRepaint = true;
                                ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.menuTexts, GameState.menuOptionCount, 18, 10, true);
                                break;
                            }
                            if (GameState.screenVars[0] == 17) {
                                GameState.needsRepaint = true;
                                ScreenRenderer.drawMenu(GameState.screenGraphics, GameState.warningTexts, GameState.menuOptionCount, 48, 27, true);
                                break;
                            }
                            if (GameState.screenVars[0] == 22) {
                                Actor.player.setAnimation(0);
                                GameState.needsRepaint = true;
                                ScreenRenderer.drawOptions(GameState.screenGraphics);
                                break;
                            }
                            // The pause screen draws the status bar, then resets the clip to the
                            // whole screen before the stripes.
                            if (GameState.screenVars[0] == 31) {
                                ScreenRenderer.drawStatusBar(GameState.screenGraphics);
                                GameState.screenGraphics.setClip(0, 0, 240, 320);
                                GameState.screenGraphics.setColor(0);

                                // dim the paused screen with horizontal stripes
                                for (int y = 0; y < 320; y += 4) {
                                    GameState.screenGraphics.fillRect(0, y, 240, 2);
                                }
                            }
                        }
                    }
                    // The fade is drawn while fading outside the list view, or while a tutorial
                    // dialog is skipped.
                    if (GameState.fadeActive && GameState.listOpen != 1 || GameState.dialogSkipped) {
                        GameState.drawFade(GameState.screenGraphics);
                    }
                    // Soft keys are redrawn for screens up to 9, except 4 and 5 unless the
                    // screenVars[50] countdown is positive; each countdown pass clears the corner
                    // area at (190, 293) and draws key 4. Higher screens draw keys 0 and 1,
                    // leaving out 0 on screen 26 and 1 on screen 11.
                    if (GameState.screenVars[0] <= 9
                            && (GameState.screenVars[0] != 4 && GameState.screenVars[0] != 5 || GameState.screenVars[50] > 0)) {
                        if (GameState.screenVars[0] == 1) {
                            if (GameState.screenVars[50] > 0) {
                                GameState.screenVars[50]--;
                                GameState.restoreArea(GameState.screenGraphics, 190, 293, 50, 27);
                                if (GameState.screenVars[0] != 2) {
                                    ScreenRenderer.drawSoftKey(GameState.screenGraphics, 4);
                                }
                            } else {
                                ScreenRenderer.drawSoftKey(GameState.screenGraphics, 5);
                            }
                            if (GameState.tutorialActive && !GameState.dialogSkipped) {
                                ScreenRenderer.drawSoftKey(GameState.screenGraphics, 6);
                            }
                        } else if (GameState.screenVars[0] != 0 && GameState.menuState[0] != 10) {
                            // Screens 1 to 6 draw the menu key when it is enabled outside screens
                            // 2 and 6 and scene 98; otherwise tutorial keys or the countdown key.
                            if (GameState.screenVars[0] < 7) {
                                if (GameState.menuKeyEnabled
                                        && GameState.screenVars[0] != 2
                                        && GameState.screenVars[0] != 6
                                        && GameState.currentScene != 98) {
                                    GameState.restoreArea(GameState.screenGraphics, 190, 293, 50, 27);
                                    if (GameState.screenVars[50] > 0) {
                                        ScreenRenderer.drawSoftKey(GameState.screenGraphics, 0);
                                    }
                                    ScreenRenderer.drawSoftKey(GameState.screenGraphics, 1);
                                } else if (GameState.tutorialActive && !GameState.dialogSkipped) {
                                    ScreenRenderer.drawSoftKey(GameState.screenGraphics, 5);
                                    ScreenRenderer.drawSoftKey(GameState.screenGraphics, 6);
                                } else if (GameState.currentScene != 98) {
                                    if (GameState.screenVars[50] > 0) {
                                        GameState.screenVars[50]--;
                                        GameState.restoreArea(GameState.screenGraphics, 190, 293, 50, 27);
                                        if (GameState.screenVars[0] != 2) {
                                            ScreenRenderer.drawSoftKey(GameState.screenGraphics, 4);
                                        }
                                    } else if (GameState.screenVars[0] != 2) {
                                        ScreenRenderer.drawSoftKey(GameState.screenGraphics, 0);
                                    }
                                }
                            }
                        } else if (GameState.screenVars[50] > 0) {
                            GameState.screenVars[50]--;
                            GameState.restoreArea(GameState.screenGraphics, 190, 293, 50, 27);
                            if (GameState.screenVars[0] != 2) {
                                ScreenRenderer.drawSoftKey(GameState.screenGraphics, 4);
                            }
                        } else {
                            ScreenRenderer.drawSoftKey(GameState.screenGraphics, 5);
                        }
                    } else {
                        if (GameState.screenVars[0] != 26) {
                            ScreenRenderer.drawSoftKey(GameState.screenGraphics, 0);
                        }
                        if (GameState.screenVars[0] != 11) {
                            ScreenRenderer.drawSoftKey(GameState.screenGraphics, 1);
                        }
                    }

                    if (GameState.needsRepaint) {
                        GameState.needsRepaint = false;
                    }
                    return;
                } catch (Exception drawError) {
                    // a failed frame is skipped
                    return;
                }
            }
            case 3 -> {
                // Phase 3 saves settings under the same saveData[78] guard before suspending.
                if (GameState.saveData[78] == 1) {
                    GameState.saveSettings();
                }
                GameState.suspendGame();
            }
            case 6 -> {
                // Phase 6 repaints the background behind the wardrobe screens and cancels any
                // transition unless the paused return screen was 2.
                if (GameState.screenVars[0] == 24 || GameState.screenVars[0] == 27) {
                    GameState.drawBackground(GameState.screenGraphics);
                }
                if (GameState.pausedReturnScreen != 2) {
                    GameState.transitionType = -1;
                }
            }
            case 8 -> {
                // Each call runs one load step chosen by loadStep; steps not listed, including 6
                // to 115, load resource loadStep - 6.
                switch (GameState.loadStep) {
                    case 0 -> {
                        // Step 0 replaces the screen, script and actor tables with fresh arrays,
                        // so values from a previous stage do not survive; menuState has 8 entries
                        // and screenVars 52.
                        GameState.menuState = new byte[8];
                        GameState.screenFlags = new boolean[11];
                        GameState.screenVars = new int[52];
                        GameState.actors = new Actor[200];
                        GameState.scriptVars = new int[100];
                        GameState.scriptStack = new int[10];
                        Actor.pathCache = new int[60][];
                        Actor.pathCount = 0;

                        // The icon font is loaded as set 2 when saveData[0] is 1, otherwise as set
                        // 1.
                        if (GameState.saveData[0] == 1) {
                            GameState.iconFont
                                    = GameState.loadFont(34, 2, true);
                        } else {
                            GameState.iconFont
                                    = GameState.loadFont(34, 1, true);
                        }
                    }
                    case 1 -> {
                        // Layout data is read before the stage is loaded, and layoutOffset is used
                        // afterwards.
                        GameState.layoutData = GameState.loadBytes(74, false);
                        GameState.tileData
                                = GameState.loadBytes(76, true);
                        GameState.loadStage(GameState.stageIndex);
                        GameState.tileGraphics
                                = GameState.loadGraphic(77, true);
                        GameState.entryX = new byte[15];
                        GameState.entryY = new byte[15];
                        GameState.exitX = new byte[15];
                        GameState.exitY = new byte[15];
                        GameState.exitRate = new byte[15];
                        GameState.entryDir = new byte[15];

                        // Each stage has 15 three-byte entries followed by 15 three-byte exits, 45
                        // bytes later. Slot 2 reads entry bytes at offset + 6, 7 and 8 and exit
                        // bytes at offset + 51, 52 and 53; the third entry byte is the direction
                        // and the third exit byte the rate.
                        for (int slot = 0; slot < 15; slot++) {
                            GameState.entryX[slot] = (byte) GameState.layoutData[GameState.layoutOffset + slot * 3];
                            GameState.entryY[slot] = (byte) GameState.layoutData[GameState.layoutOffset + slot * 3 + 1];
                            GameState.exitX[slot] = (byte) GameState.layoutData[GameState.layoutOffset + 45 + slot * 3];
                            GameState.exitY[slot]
                                    = (byte) GameState.layoutData[GameState.layoutOffset + 45 + slot * 3 + 1];
                            GameState.exitRate[slot] = (byte) (GameState.layoutData[GameState.layoutOffset + 45 + slot
                                    * 3 + 2] * 100 / 100);
                            GameState.entryDir[slot]
                                    = (byte) GameState.layoutData[GameState.layoutOffset + slot * 3 + 2];
                        }
                    }
                    case 2 -> {
                        // The back buffer is made once and reused by later stages. With height
                        // 267, viewportClipped comes out true; the buffer is 328 by 364 plus
                        // viewportTop.
                        if (GameState.backBuffer == null) {
                            GameState.viewportWidth = 240;
                            GameState.viewportHeight = 267;
                            GameState.viewportClipped
                                    = GameState.viewportTop > 0 || GameState.viewportWidth != 240 || GameState.viewportHeight != 320;
                            GameState.bufferWidth = 328;
                            GameState.bufferHeight = 364;
                            GameState.backBuffer = Image.createImage(GameState.bufferWidth,
                                    GameState.bufferHeight + GameState.viewportTop);
                        }
                    }
                    case 3 -> {
                        // Each stage owns four consecutive resources from 78 + stage * 4: for
                        // stage 2, 86 holds scripts, 87 and 88 map data, and 89 texts.
                        byte[] data = GameState.loadBytes(78 + (GameState.stageIndex << 2), false);

                        GameState.scriptCount = 0;
                        short pos = 1;
                        // Byte 0 is the group count; each group has a little-endian 16-bit id and
                        // a size byte. Data starting {2, 0x10, 0x00, 3, 0x11, 0x00, 2} gives ids
                        // 16 and 17, sizes 3 and 2, scriptCount 5, and leaves pos at 7.
                        GameState.scriptGroupIds = new short[GameState.scriptGroupCount = data[0] & 0xff];
                        GameState.scriptGroupSizes = new byte[GameState.scriptGroupCount];

                        for (int group = 0; group < GameState.scriptGroupCount; group++) {
                            GameState.scriptGroupIds[group] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
                            short sizePos = (short) (pos + 2);
                            pos = (short) (sizePos + 1);
                            GameState.scriptGroupSizes[group] = data[sizePos];
                            GameState.scriptCount += GameState.scriptGroupSizes[group];
                        }

                        // Every per-script table is sized from scriptCount; scriptOffsets has one
                        // more entry so each script's end is the next script's start.
                        GameState.scriptOffsets = new short[GameState.scriptCount + 1];
                        GameState.scriptDone = new boolean[GameState.scriptCount];
                        GameState.scriptTimers = new int[GameState.scriptCount];
                        GameState.scriptTypes = new byte[GameState.scriptCount];
                        GameState.scriptArgs = new byte[GameState.scriptCount];
                        GameState.scriptPosX = new int[GameState.scriptCount];
                        GameState.scriptPosY = new int[GameState.scriptCount];
                        GameState.scriptWait = new int[GameState.scriptCount];
                        GameState.scriptStep = new int[GameState.scriptCount];
                        GameState.scriptLoop = new int[GameState.scriptCount];
                        GameState.scriptActors = new Actor[GameState.scriptCount];
                        GameState.scriptTargets = new Actor[GameState.scriptCount];
                        GameState.activeScript = 0;
                        GameState.scriptData = data;

                        int script = 0;

                        for (int group = 0; group < GameState.scriptGroupCount; group++) {
                            for (int member = 0; member < GameState.scriptGroupSizes[group]; member++) {
                                // Each script starts with type and argument bytes; types 2 and 3
                                // carry two more bytes, then a little-endian 16-bit block count.
                                // Positions are kept in short, so offsets above 32767 wrap
                                // negative.
                                GameState.scriptOffsets[script] = pos;
                                byte type = data[pos];
                                GameState.scriptTypes[script] = type;
                                GameState.scriptArgs[script] = data[pos + 1];

                                short countPos = (short) (pos + 2);
                                if (type == 2 || type == 3) {
                                    countPos += 2;
                                }

                                short blockCount = (short) ((data[countPos + 1] & 0xff) << 8 | data[countPos] & 0xff);
                                pos = (short) (countPos + 2);

                                // skip over every opcode with its arguments to find where the next script starts
                                for (int block = 0; block < blockCount; block++) {
                                    // Each block has two leading bytes and then an opcode count
                                    // byte.
                                    short opcodeCountPos = (short) (pos + 2);
                                    pos = (short) (opcodeCountPos + 1);
                                    byte opcodeCount = data[opcodeCountPos];
                                    for (int opcode = 0; opcode < opcodeCount; opcode++) {
                                        short opcodePos = pos;
                                        pos++;
                                        // Each opcode is one byte plus the argument bytes listed
                                        // here, so opcode 35 takes 7 bytes in all; opcodes not
                                        // listed take no arguments.
                                        switch (data[opcodePos]) {
                                            case 11 -> pos += 4;
                                            case 12 -> pos += 4;
                                            case 13 -> pos += 5;
                                            case 21 -> pos += 4;
                                            case 22 -> pos++;
                                            case 23 -> pos += 4;
                                            case 24 -> pos += 4;
                                            case 31 -> pos += 4;
                                            case 32 -> pos += 2;
                                            case 34 -> pos += 4;
                                            case 35 -> pos += 6;
                                            case 36 -> pos += 8;
                                            case 37 -> pos += 2;
                                            case 38 -> pos += 4;
                                            case 39 -> pos += 6;
                                            case 41 -> pos += 4;
                                            case 42 -> pos++;
                                            case 43 -> pos += 4;
                                            case 44 -> pos += 4;
                                            case 50 -> pos += 8;
                                            case 51 -> pos += 6;
                                            case 52 -> pos += 2;
                                            case 53 -> pos += 8;
                                            case 54 -> pos += 6;
                                            case 55 -> pos += 6;
                                            case 57 -> pos += 2;
                                            case 58 -> pos += 6;
                                            case 59 -> pos += 6;
                                            case 62 -> pos += 2;
                                            case 64 -> pos += 2;
                                            case 65 -> pos += 2;
                                            case 66 -> pos += 6;
                                            case 67 -> pos += 4;
                                            case 68 -> pos += 2;
                                            case 69 -> pos += 6;
                                            case 70 -> pos += 4;
                                            case 71 -> pos += 2;
                                            case 73 -> pos += 2;
                                            case 74 -> pos += 6;
                                            case 75 -> pos += 2;
                                            case 76 -> pos += 2;
                                            case 78 -> pos += 4;
                                            case 79 -> pos += 6;
                                            case 80 -> pos += 4;
                                            case 81 -> pos += 4;
                                            case 82 -> pos += 2;
                                            case 83 -> pos += 2;
                                            case 84 -> pos += 2;
                                            case 85 -> pos += 6;
                                            case 86 -> pos += 2;
                                            case 87 -> pos += 2;
                                            case 88 -> pos += 2;
                                            case 99 -> pos += 16;
                                            case 100 -> pos += 4;
                                            case 101 -> pos += 4;
                                            case 102 -> pos += 6;
                                            case 103 -> pos += 2;
                                            case 104 -> pos += 10;
                                            case 105 -> pos += 4;
                                            case 106 -> pos += 4;
                                            case 107 -> pos += 2;
                                            case 108 -> pos += 2;
                                            case 109 -> pos += 10;
                                            case 110 -> pos += 4;
                                            case 111 -> pos += 8;
                                            case 112 -> pos += 4;
                                            case 113 -> pos += 8;
                                            case 114 -> pos += 2;
                                            case 115 -> pos += 6;
                                            case 116 -> pos += 2;
                                            case 117 -> pos += 6;
                                            case 118 -> pos += 6;
                                            case 119 -> pos += 6;
                                            case 121 -> pos += 4;
                                            case 122 -> pos += 4;
                                            case 123 -> pos += 6;
                                            case 124 -> pos += 6;
                                            case 125 -> pos += 4;
                                            case 126 -> pos += 4;
                                            case 127 -> pos += 4;
                                        }
                                    }
                                }

                                script++;
                            }
                        }
                        // The final entry marks the end of the last script.
                        GameState.scriptOffsets[GameState.scriptCount] = pos;
                    }
                    case 4 -> {
                        // The map data's last byte is kept as mapTrailer, module 1 is loaded, and
                        // then the next resource is handed to loadMap.
                        byte[] data = GameState.loadBytes(78 + (GameState.stageIndex << 2) + 1, false);
                        GameState.mapData = data;
                        GameState.mapTrailer = data[GameState.mapData.length - 1];
                        GameScreens.loadModule(1);
                        GameState.loadMap(GameState.loadBytes(78 + (GameState.stageIndex << 2) + 2, false));
                    }
                    case 5 -> GameState.stageTexts
                            = GameState.loadTexts(78 + (GameState.stageIndex << 2) + 3, true);
                    // Sprites are prepared and the player's sprite is prerendered for indices 0 to
                    // 3 with the caching flag set only around those calls.
                    case 116 -> {
                        GameState.prepareSprites();
                        Sprite sprite = Actor.sprites[Actor.player.spriteIndex];
                        GameState.cacheStats = Actor.player.stats;
                        GameState.cachingSprites = true;
                        sprite.prerender(GameState.screenGraphics, 0, 720, 0);
                        sprite.prerender(GameState.screenGraphics, 1, 720, 0);
                        sprite.prerender(GameState.screenGraphics, 2, 720, 0);
                        sprite.prerender(GameState.screenGraphics, 3, 720, 0);
                        GameState.cachingSprites = false;
                    }
                    case 117 -> {
                        // Both markers share one shape array and both cursor actors share another;
                        // the selection marker shows frame 2 and the cursor frame 0. cursorActor
                        // is what phase 2 draws at the corner of the dialog box.
                        int[] markerShape = {7, 0, 0, 0, 0};
                        int[] cursorShape = {11, 0, 0, 0, 0};
                        GameState.leftMarker = new Actor(markerShape, 0);
                        GameState.rightMarker = new Actor(markerShape, 0);
                        GameState.cursorActor = new Actor(cursorShape, 0);
                        (GameState.selectionMarker = new Actor(cursorShape, 0)).setFrame(2);
                        GameState.cursorActor.setFrame(0);

                        // Setting menuState[0] to 10 makes the next input phase start the opening
                        // bar transition.
                        GameState.menuState[0] = 10;
                    }
                    default -> Actor.loadResource(GameState.loadStep - 6);
                }
            }
        }
    }
}

/*
 * Runs the per-tick logic and painting for three screens: a splash screen that loads resources, a
 * main menu with its sub-pages, and an external key screen. It also forwards four other screen ids
 * to their own handlers. updateScreen takes a screen id and a message: 0 initialises, 1 updates
 * once per tick and 2 paints. Screen 3 also accepts 8, which runs one staged setup step chosen by
 * DrawPanel.stage. The main menu keeps all its state in the shared DrawPanel fields: menuState[0]
 * is the current sub-state, menuState[1] plus menuState[2] is the highlighted entry, and
 * menuState[8] is where a confirmation box leads. loadStep drives the loader screen 98 in batches
 * until it is finished, then switches to DrawPanel.nextScene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-screen update and paint handlers: the splash screen with resource
 * loading, the main menu with its sub-pages, and the external key screen.
 */
public final class ScriptInterpreter {

    /**
     * Dispatches on the screen id i and passes the message j through. Screens 4, 6, 8 and 98 go to
     * other handlers with j unchanged. Screens 2, 3 and 101 are handled inline, and any other
     * message value is ignored.
     */
    public static void updateScreen(final int i, final int j) {
        switch (i) {
            // Main menu. States 30, 31, 32, 34 and 36 run once: they set up the soft keys and
            // cursor, then fall through into their steady states 0, 1, 2, 4 and 6 in the same
            // tick. States 60, 61, 70 and 71 act once and then move to another state.
            case 3:
                int l = j;
                switch (j) {
                    // Initialisation chooses the first state. When skipPrompt is set, the
                    // first-run two-choice box is skipped and the main list opens directly.
                    case 0:
                        DrawPanel.font.setMode(0);
                        DrawPanel.inGame = false;
                        DrawPanel.leftSoftKey = -1;
                        DrawPanel.rightSoftKey = -1;
                        // menuParams[3] = 1 starts the short countdown in state 1, which calls
                        // setPhase(0) on the second update tick.
                        if (DrawPanel.skipPrompt) {
                            DrawPanel.menuState[0] = 31;
                            DrawPanel.menuParams[3] = 1;
                        } else {
                            // Opens the two-choice box in state 30. Confirming it leads to state
                            // 32, and menuParams[0] = 10 marks this box so that state 0 ignores
                            // the back key while it is shown.
                            DrawPanel.menuState[0] = 30;
                            DrawPanel.menuState[8] = 32;
                            DrawPanel.menuParams[0] = 10;
                            DrawPanel.menuParams[1] = 18;
                        }
                        int settingValue = 0;
                        // DeviceInfo is given the 240x320 screen before isTouchDevice is queried,
                        // so the touch check runs after setup.
                        DeviceInfo.setup(GloftNYLF.instance, GloftNYLF.display, 240, 320);
                        DrawPanel.touchDevice = DeviceInfo.isTouchDevice();
                        DrawPanel.menuScroll = 0;
                        // Touch devices get seven main-menu entries and other devices get six. The
                        // setting stored in saveData[1511] is 0 on touch devices and 1 on others.
                        if (DrawPanel.touchDevice) {
                            DrawPanel.menuItemCount = 7;
                            settingValue = 0;
                        } else {
                            DrawPanel.menuItemCount = 6;
                            settingValue = 1;
                        }
                        // The record is written only when the stored byte differs, so entering the
                        // menu normally causes no storage write.
                        if (settingValue != DrawPanel.saveData[1511]) {
                            DrawPanel.saveData[1511] = (byte) settingValue;
                            DrawPanel.saveRecords(new int[]{1511}, DrawPanel.saveData);
                        }
                        break;

                    case 1:
                        switch (DrawPanel.menuState[0]) {
                            // Sets up a two-entry box with the cursor on entry 1. menuState[3]
                            // holds the entry count.
                            case 30:
                                DrawPanel.leftSoftKey = -1;
                                DrawPanel.rightSoftKey = 5;
                                ScreenRenderer.resetCursor();
                                DrawPanel.menuState[3] = 2;
                                DrawPanel.menuState[1] = 1;
                                DrawPanel.menuState[0] = 0;

                            case 0:
                                // On any bit of mask 0x41020, the state jumps to the target stored
                                // in menuState[8]. GameObject.selection is cleared first.
                                ScreenRenderer.handleCursorKey(DrawPanel.menuItemCount);
                                if ((DrawPanel.keyState & 0x41020) > 0) {
                                    GameObject.selection = -1;
                                    DrawPanel.menuState[0] = DrawPanel.menuState[8];
                                    // For the first-run box (target 32), entry 0 turns sound on
                                    // and entry 1 turns it off.
                                    if (DrawPanel.menuState[8] == 32) {
                                        switch (DrawPanel.menuState[1]) {
                                            case 0:
                                                DrawPanel.soundOn = true;
                                                break;

                                            case 1:
                                                DrawPanel.soundOn = false;
                                                break;
                                        }
                                    }
                                    // When the target is 36, entry 0 goes to the main list (31)
                                    // and any other entry goes to 36.
                                    if (DrawPanel.menuState[8] == 36) {
                                        switch (DrawPanel.menuState[1]) {
                                            case 0:
                                                DrawPanel.menuState[0] = 31;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                }
                                else if ((DrawPanel.keyState & 0x2000) > 0 && DrawPanel.lastKey == 3 && DrawPanel.menuParams[0] != 10) {
                                    DrawPanel.menuState[0] = 31;
                                    break;
                                }
                                break;

                            // Sets up the main list.
                            case 31:
                                DrawPanel.leftSoftKey = -1;
                                DrawPanel.rightSoftKey = 5;
                                ScreenRenderer.resetCursor();
                                // Example: a touch device with saveData[2164] == 1 gives 5 - 0 - 0
                                // = 5 entries. A non-touch device with any other value gives 5 - 1
                                // - 1 = 3 entries.
                                DrawPanel.menuState[3] = (byte)(5 - (DrawPanel.touchDevice ? 0 : 1) - (DrawPanel.saveData[2164] != 1 ? 1 : 0));
                                // The cursor is moved to the top only when saveData[2164] is
                                // nonzero. Otherwise menuState[1] keeps whatever resetCursor or
                                // the caller left in it.
                                if (DrawPanel.saveData[2164] != 0) {
                                    DrawPanel.menuState[1] = 0;
                                }
                                DrawPanel.menuState[0] = 1;

                            case 1:
                                // Countdown started by skipPrompt. With menuParams[3] == 1, tick
                                // one raises it to 2. Tick two resets it to 0 and calls
                                // setPhase(0). A value of 0 disables the countdown.
                                if (DrawPanel.menuParams[3] > 0) {
                                    if (DrawPanel.menuParams[3] < 2) {
                                        DrawPanel.menuParams[3]++;
                                    } else {
                                        DrawPanel.menuParams[3] = 0;
                                        DrawPanel.setPhase(0);
                                    }
                                }
                                ScreenRenderer.handleInput();
                                ScreenRenderer.handleCursorKey(DrawPanel.menuItemCount);
                                if ((DrawPanel.keyState & 0x41020) > 0) {
                                    // Map the cursor position to a menu entry, skipping entries that are hidden
                                    int item = DrawPanel.menuState[1] + DrawPanel.menuState[2];
                                    // Example: saveData[2164] == 0 on a non-touch device with the
                                    // cursor on row 2. Row 2 becomes 3 here, then 4 because the
                                    // device is not touch, then 5 below, so the row opens entry
                                    // 5's box.
                                    if (item > -1 && DrawPanel.saveData[2164] == 0) {
                                        item++;
                                    }
                                    if (item > 2 && !DrawPanel.touchDevice) {
                                        item++;
                                    }
                                    // Any value of 4 reaching this step, however it got there, is
                                    // moved to 5.
                                    if (item == 4) {
                                        item++;
                                    }
                                    switch (item) {
                                        // Entry 0 saves, then picks the menu set from saveData[0].
                                        // It then switches to the loader screen 98: with 6 when
                                        // saveData[2164] is zero, otherwise with 4 after copying
                                        // saveData[2150] into savedLevel.
                                        case 0:
                                            DrawPanel.trySave(false);
                                            if (DrawPanel.saveData[0] == 1) {
                                                DrawPanel.setMenu(1);
                                            } else {
                                                DrawPanel.setMenu(0);
                                            }
                                            if (DrawPanel.saveData[2164] == 0) {
                                                setScene(98, 6);
                                            } else {
                                                DrawPanel.savedLevel = DrawPanel.saveData[2150];
                                                setScene(98, 4);
                                            }
                                            break;

                                        case 1:
                                            // Entry 1 goes straight to the loader when
                                            // saveData[2164] is zero. Otherwise it opens a
                                            // confirmation box whose result is handled by state
                                            // 61.
                                            if (DrawPanel.saveData[2164] == 0) {
                                                setScene(98, 6);
                                            } else {
                                                DrawPanel.menuState[0] = 30;
                                                // menuState[9] is only ever compared with zero, in
                                                // state 32. Storing any nonzero state here stops
                                                // state 32 from calling setPhase(0).
                                                DrawPanel.menuState[9] = DrawPanel.menuState[0];
                                                DrawPanel.menuState[8] = 61;
                                                DrawPanel.menuParams[0] = 124;
                                                DrawPanel.menuParams[1] = 19;
                                            }
                                            break;

                                        case 2:
                                            // Entry 2 opens the sub-menu (state 36).
                                            DrawPanel.menuState[0] = 36;
                                            DrawPanel.menuState[9] = DrawPanel.menuState[0];
                                            break;

                                        case 3:
                                            // On touch devices, entry 3 switches to the external
                                            // key screen 101 and persists saveData[114] = 1. On
                                            // other devices it opens the same sub-menu as entry 2.
                                            if (DrawPanel.touchDevice) {
                                                DrawPanel.clearMenu();
                                                DeviceInfo.showMessage("", 0);
                                                setScene(101, 101);
                                                DrawPanel.saveData[114] = 1;
                                                DrawPanel.saveRecords(new int[]{114}, DrawPanel.saveData);
                                            } else {
                                                DrawPanel.menuState[0] = 36;
                                            }
                                            break;

                                        case 4:
                                            // Opens the 30-page viewer (state 34). The menu is
                                            // cleared first.
                                            DrawPanel.menuState[0] = 34;
                                            DrawPanel.menuState[9] = DrawPanel.menuState[0];
                                            DrawPanel.clearMenu();
                                            break;

                                        case 5:
                                            // Opens a two-entry box whose result is applied by
                                            // state 60.
                                            DrawPanel.menuState[0] = 30;
                                            DrawPanel.menuState[9] = DrawPanel.menuState[0];
                                            DrawPanel.menuState[8] = 60;
                                            DrawPanel.menuParams[0] = 19;
                                            DrawPanel.menuParams[1] = 19;
                                            break;
                                    }
                                    // setPhase(7) runs after every chosen entry except entry 1.
                                    if (item != 1) {
                                        DrawPanel.setPhase(7);
                                    }
                                }
                                break;

                            // Sets up the blinking wait screen. setPhase(0) runs only if
                            // menuState[9] is still zero, meaning no main-list entry has been
                            // chosen since menuState was allocated.
                            case 32:
                                if (DrawPanel.menuState[9] == 0) {
                                    DrawPanel.setPhase(0);
                                }
                                DrawPanel.leftSoftKey = -1;
                                DrawPanel.rightSoftKey = -1;
                                ScreenRenderer.resetCursor();
                                DrawPanel.menuState[0] = 2;

                            case 2:
                                // Any bit of mask 0x40020 leaves the wait screen for the main
                                // list.
                                if ((DrawPanel.keyState & 0x40020) > 0) {
                                    DrawPanel.menuState[0] = 31;
                                    break;
                                }
                                break;

                            // Sets up the 30-page viewer at page 0. fullRedraw is set so the paint
                            // step draws the first page.
                            case 34:
                                DrawPanel.leftSoftKey = 1;
                                DrawPanel.rightSoftKey = 2;
                                DrawPanel.fullRedraw = true;
                                ScreenRenderer.resetCursor();
                                DrawPanel.helpPage = 0;
                                DrawPanel.menuState[0] = 4;
                                DrawPanel.clearMenu();
                                DrawPanel.setPhase(0);

                            case 4:
                                // The back mask sets state 36, but the page keys below are still
                                // read in the same tick.
                                if ((DrawPanel.keyState & 0x2000) > 0) {
                                    DrawPanel.menuState[0] = 36;
                                }
                                // Pages wrap in both directions. Forward from 29 goes to 0 and
                                // back from 0 goes to 29. Each turn requests a full redraw,
                                // because the page is painted only on full redraws.
                                if ((DrawPanel.keyState & 0x10040) > 0) {
                                    if (++DrawPanel.helpPage > 29) {
                                        DrawPanel.helpPage = 0;
                                    }
                                    DrawPanel.fullRedraw = true;
                                }
                                if ((DrawPanel.keyState & 0x8010) > 0) {
                                    if (--DrawPanel.helpPage < 0) {
                                        DrawPanel.helpPage = 29;
                                    }
                                    DrawPanel.fullRedraw = true;
                                    break;
                                }
                                break;

                            // A three-page viewer with the same keys as state 4. aboutPage wraps
                            // within 0..2.
                            case 5:
                                if ((DrawPanel.keyState & 0x2000) > 0) {
                                    DrawPanel.menuState[0] = 36;
                                }
                                if ((DrawPanel.keyState & 0x10040) > 0) {
                                    if (++DrawPanel.aboutPage > 2) {
                                        DrawPanel.aboutPage = 0;
                                    }
                                    DrawPanel.fullRedraw = true;
                                }
                                if ((DrawPanel.keyState & 0x8010) > 0) {
                                    if (--DrawPanel.aboutPage < 0) {
                                        DrawPanel.aboutPage = 2;
                                    }
                                    DrawPanel.fullRedraw = true;
                                    break;
                                }
                                break;

                            // Builds the sub-menu and falls into state 6.
                            case 36:
                                ScreenRenderer.enterMenu(DrawPanel.inGameMenu);
                                DrawPanel.menuState[0] = 6;

                            case 6:
                                // Entry count: 6 when inGameMenu is set. Otherwise 4 when
                                // saveData[2164] is zero, else 5.
                                ScreenRenderer.handleCursorKey(DrawPanel.inGameMenu ? 6 : DrawPanel.saveData[2164] == 0 ? 4 : 5);
                                // Back returns to the main list with the cursor set to 4. State 31
                                // resets it to 0 only when saveData[2164] is nonzero.
                                if ((DrawPanel.keyState & 0x2000) > 0) {
                                    DrawPanel.fullRedraw = true;
                                    DrawPanel.menuState[1] = 4;
                                    DrawPanel.menuState[0] = 31;
                                    break;
                                }
                                // The highlighted entry is cursor plus scroll. Entry 1 opens the
                                // three-page viewer (state 5) from page 0.
                                if (DrawPanel.menuState[1] + DrawPanel.menuState[2] == 1) {
                                    if ((DrawPanel.keyState & 0x41020) > 0) {
                                        DrawPanel.leftSoftKey = 1;
                                        DrawPanel.rightSoftKey = 2;
                                        DrawPanel.fullRedraw = true;
                                        DrawPanel.aboutPage = 0;
                                        ScreenRenderer.resetCursor();
                                        DrawPanel.menuState[0] = 5;
                                        break;
                                    }
                                }
                                else if (DrawPanel.menuState[1] + DrawPanel.menuState[2] == 3) {
                                    // Entry 3 asks for confirmation through states 71 and 72.
                                    if ((DrawPanel.keyState & 0x41020) > 0) {
                                        DrawPanel.menuState[0] = 71;
                                        break;
                                    }
                                }
                                else if (DrawPanel.menuState[1] + DrawPanel.menuState[2] == 0) {
                                    // Entry 0 reacts to the wider mask 0x59070. It contains every
                                    // bit of the select mask 0x41020 and of the page-turn masks
                                    // 0x10040 and 0x8010.
                                    if ((DrawPanel.keyState & 0x59070) > 0) {
                                        DrawPanel.musicPlaying = false;
                                        DrawPanel.fullRedraw = true;
                                        ScreenRenderer.releaseUnusedSprites();
                                        if (DrawPanel.soundOn) {
                                            DrawPanel.setPhase(7);
                                            break;
                                        }
                                    }
                                }
                                else if (DrawPanel.menuState[1] + DrawPanel.menuState[2] == 2 && (DrawPanel.keyState & 0x41020) > 0) {
                                    DrawPanel.menuState[0] = 34;
                                    break;
                                }
                                break;

                            case 60:
                                // Applies the result of entry 5's box. Entry 1 leaves the setting
                                // unchanged, and any other entry flips the lowest bit of
                                // settingToggle. Both cases return to the main list.
                                if (DrawPanel.menuState[1] + DrawPanel.menuState[2] == 1) {
                                    DrawPanel.menuState[0] = 31;
                                    break;
                                }
                                DrawPanel.settingToggle ^= 1;
                                DrawPanel.menuState[0] = 31;
                                break;

                            case 61:
                                // Entry 1 cancels back to the main list. Any other entry starts
                                // the loader with 6, the same path entry 1 takes when
                                // saveData[2164] is zero.
                                if (DrawPanel.menuState[1] + DrawPanel.menuState[2] == 1) {
                                    DrawPanel.menuState[0] = 31;
                                } else {
                                    setScene(98, 6);
                                }
                                break;

                            case 70:
                                // Confirmed reset. DrawPanel and the game state are reset, then
                                // the sub-menu is shown again.
                                DrawPanel.reset();
                                GameScreens.resetGameState();
                                DrawPanel.menuState[0] = 36;
                                break;

                            case 71:
                                // Two-entry confirmation box with the cursor on entry 1.
                                // menuParams[0] = 124 is the box id that the paint step passes to
                                // drawBox.
                                DrawPanel.leftSoftKey = -1;
                                DrawPanel.rightSoftKey = 5;
                                ScreenRenderer.resetCursor();
                                DrawPanel.menuState[3] = 2;
                                DrawPanel.menuState[1] = 1;
                                DrawPanel.menuParams[0] = 124;
                                DrawPanel.menuParams[1] = 19;
                                DrawPanel.menuState[0] = 72;
                                break;

                            case 72:
                                ScreenRenderer.handleCursorKey(DrawPanel.menuItemCount);
                                // Only entry 0 confirms, leading to state 70. Entry 1 or the back
                                // mask returns to the sub-menu.
                                if ((DrawPanel.keyState & 0x41020) > 0) {
                                    if (DrawPanel.menuState[1] == 0) {
                                        DrawPanel.menuState[0] = 70;
                                        break;
                                    }
                                    DrawPanel.menuState[0] = 36;
                                }
                                else if ((DrawPanel.keyState & 0x2000) > 0) {
                                    DrawPanel.menuState[0] = 36;
                                }
                                break;
                        }
                        break;

                    case 2:
                        // Painting step. The title image is redrawn only on a full redraw. Anchor
                        // 17 is Graphics.TOP | Graphics.HCENTER, so x = 120 centres it on the
                        // 240-pixel width.
                        Graphics graphics = DrawPanel.gfx;
                        if (DrawPanel.fullRedraw) {
                            graphics.drawImage(DrawPanel.images[0], 120, 0, 17);
                        }
                        switch (DrawPanel.menuState[0]) {
                            case 0:
                                ScreenRenderer.drawBox(graphics, DrawPanel.menuParams[0]);
                                break;

                            case 1:
                                ScreenRenderer.drawMenuList(graphics, DrawPanel.menuText, DrawPanel.menuItemCount, 22, 23, true);
                                break;

                            case 2:
                                DrawPanel.font.setMode(0);
                                // The text shows on 5 of every 10 ticks (remainders 5 to 9). The
                                // box is redrawn on every paint so the text is erased during the
                                // other 5.
                                if (DrawPanel.tickCount % 10 > 4) {
                                    DrawPanel.drawBox(DrawPanel.gfx, 38, 148, 165, 22);
                                    DrawPanel.menuFont.setMode(0);
                                    DrawPanel.menuFont.drawString(DrawPanel.gfx, DrawPanel.getString(DrawPanel.menuText, 7), 120, 153, 1);
                                } else {
                                    DrawPanel.drawBox(DrawPanel.gfx, 38, 148, 165, 22);
                                }
                                break;

                            case 4:
                                // The page is drawn only on a full redraw: a 1-pixel black frame,
                                // a white fill, the header panel, both arrows, then text entry 62
                                // + helpPage. Page 0 therefore shows entry 62 and the counter
                                // "1/30".
                                if (DrawPanel.fullRedraw) {
                                    graphics.drawImage(DrawPanel.images[0], 120, 0, 17);
                                    graphics.setColor(0);
                                    graphics.fillRect(22, 138, 196, 155);
                                    graphics.setColor(0xffffff);
                                    graphics.fillRect(23, 139, 194, 153);
                                    ScreenRenderer.drawPanel(graphics, 25, 105, 190, 24, 12243688, 2965845);
                                    DrawPanel.drawText(DrawPanel.getText(DrawPanel.menuText, 117), 111);
                                    DrawPanel.font.setMode(1);
                                    DrawPanel.arrowSprite.draw(graphics, 2, 2, 202, 0, 0, 0);
                                    DrawPanel.arrowSprite.draw(graphics, 3, 238, 202, 0, 0, 0);
                                    DrawPanel.font.drawWrapped(graphics, DrawPanel.getText(DrawPanel.menuText, 62 + DrawPanel.helpPage), 120, 209, 235, 3);
                                    DrawPanel.font.drawWrapped(graphics, (new StringBuffer()).append("").append(DrawPanel.helpPage + 1).append("/").append("30").toString(), 120, 284, 240, 3);
                                }
                                // The right soft key is cleared on every paint of the viewer,
                                // replacing the 2 set in state 34.
                                DrawPanel.rightSoftKey = -1;
                                break;

                            case 5:
                                ScreenRenderer.drawPageDialog(DrawPanel.gfx, DrawPanel.inGameMenu);
                                break;

                            case 6:
                                ScreenRenderer.drawMenuItems(DrawPanel.gfx);
                                break;

                            case 72:
                                ScreenRenderer.drawBox(DrawPanel.gfx, DrawPanel.menuParams[0]);
                                break;
                        }
                        // Soft keys are drawn only on full redraws. The left key (0) is skipped in
                        // states 2, 4 and 5. The right key (1) is drawn only in states 4, 5 and 6.
                        if (DrawPanel.fullRedraw) {
                            if (DrawPanel.menuState[0] != 2 && DrawPanel.menuState[0] != 4 && DrawPanel.menuState[0] != 5) {
                                ScreenRenderer.drawSoftKey(DrawPanel.gfx, 0);
                            }
                            if (DrawPanel.menuState[0] == 6 || DrawPanel.menuState[0] == 4 || DrawPanel.menuState[0] == 5) {
                                ScreenRenderer.drawSoftKey(DrawPanel.gfx, 1);
                            }
                        }
                        // Both redraw flags are cleared after every paint. The next partial paint
                        // then skips the background and the parts drawn only on full redraws.
                        DrawPanel.fullRedraw = false;
                        DrawPanel.partialRedraw = false;
                        break;

                    case 3:
                        break;

                    case 8:
                        // Staged setup, one step per call. Stage 0 reallocates the menu arrays;
                        // the new menuState is all zeros, so menuState[9] starts at zero. Stage 1
                        // reloads the font when frameImages[2] is null. Stage 2 loads the title
                        // image, and if loading throws, images[0] stays null.
                        switch (DrawPanel.stage) {
                            case 0:
                                DrawPanel.clearMenu();
                                DrawPanel.sprites = new Sprite[1];
                                DrawPanel.images = new Image[2];
                                DrawPanel.menuState = new byte[10];
                                DrawPanel.menuParams = new int[4];
                                break;

                            case 1:
                                if (DrawPanel.font.frameImages[2] == null) {
                                    DrawPanel.font.release();
                                    DrawPanel.font = null;
                                    DrawPanel.font = DrawPanel.loadSprite(35, 7, false);
                                }
                                break;

                            case 2:
                                try {
                                    DrawPanel.images[0] = Image.createImage("/menutitle.png");
                                } catch (Exception e) {
                                }
                                break;
                        }
                        break;
                }
                break;

            // Splash screen.
            case 2:
                int k = j;
                switch (j) {
                    case 0:
                        // Clears the whole 240x320 area, loads the splash sprite into a one-slot
                        // array and restarts the splash timer.
                        DrawPanel.clearArea(DrawPanel.gfx, 0, 0, 240, 320);
                        DrawPanel.sprites = new Sprite[1];
                        DrawPanel.sprites[0] = DrawPanel.loadSprite(0, 1, false);
                        DrawPanel.splashTime = 0L;
                        break;

                    case 1:
                        // Loads one group of resources per call, then waits out the splash screen
                        try {
                            // One resource group is loaded per call. loadingStage is advanced only
                            // after the switch, inside the try. A stage that throws therefore
                            // keeps its value and is retried on the next call. Once past 4, the
                            // default branch keeps running while the counter keeps rising.
                            switch (DrawPanel.loadingStage) {
                                case 0:
                                    DrawPanel.saveData[78] = 1;
                                    break;

                                case 1:
                                    // Resources 1 to 16 become int tables through toIntArray, and
                                    // resources 17 to 21 through unpackInts.
                                    DrawPanel.dataTables = new int[16][];
                                    for (int t = 0; t < 16; t++) {
                                        DrawPanel.dataTables[t] = DrawPanel.toIntArray(DrawPanel.loadResource(t + 1, false));
                                    }

                                    DrawPanel.extraTables = new int[5][];
                                    for (int t = 0; t < 5; t++) {
                                        DrawPanel.extraTables[t] = DrawPanel.unpackInts(DrawPanel.loadResource(t + 17, false));
                                    }

                                    DrawPanel.tileData = DrawPanel.loadResource(22, false);
                                    DrawPanel.mapData = DrawPanel.loadResource(23, false);
                                    DrawPanel.layerData = DrawPanel.loadResource(24, false);
                                    DrawPanel.collisionData = DrawPanel.loadResource(25, false);
                                    DrawPanel.objectData = DrawPanel.loadResource(26, false);
                                    DrawPanel.paramData = DrawPanel.loadResource(27, false);
                                    // paramCount is the last byte of resource 27, masked to
                                    // 0..255. An empty array would throw here, and the catch would
                                    // leave this stage to run again.
                                    DrawPanel.paramCount = DrawPanel.paramData[DrawPanel.paramData.length - 1] & 255;
                                    // Creates three slots, each set from EngineData.slotValues at
                                    // the same index.
                                    Sprite.initSlots(3);
                                    for (int slot = 0; slot < 3; slot++) {
                                        Sprite.setSlot(slot, EngineData.slotValues[slot]);
                                    }
                                    break;

                                case 2:
                                    DrawPanel.font = DrawPanel.loadSprite(35, 7, false);
                                    Sprite.sharedData = DrawPanel.loadResource(36, false);
                                    DrawPanel.menuFont = DrawPanel.loadSprite(37, 7, false);
                                    // remapModule(module, 0, -1, -1) is applied to every module of
                                    // the menu font.
                                    for (int module = 0; module < DrawPanel.menuFont.moduleCount; module++) {
                                        DrawPanel.menuFont.remapModule(module, 0, -1, -1);
                                    }

                                    DrawPanel.cursorSprite = DrawPanel.loadSprite(28, 1, false);
                                    DrawPanel.cursorSprite.visible = false;
                                    // GameObject.loadFlag is set back to false after the cursor
                                    // sprite load and again after the pointer sprite load.
                                    GameObject.loadFlag = false;
                                    DrawPanel.pointerSprite = DrawPanel.loadSprite(29, 1, false);
                                    DrawPanel.pointerSprite.setFrame(0);
                                    GameObject.loadFlag = false;
                                    DrawPanel.iconSprite = DrawPanel.loadSprite(30, 1, false);
                                    DrawPanel.arrowSprite = DrawPanel.loadSprite(31, 1, false);
                                    DrawPanel.effectSprite = DrawPanel.loadSprite(33, 1, false);
                                    break;

                                case 3:
                                    // Eleven text banks come from resources 38 to 48. Only the
                                    // last, bank 10, is loaded with the flag set to true.
                                    DrawPanel.textBankCount = 11;
                                    DrawPanel.textBanks = new byte[11][];
                                    for (int bank = 0; bank < 11; bank++) {
                                        boolean flag = false;
                                        if (bank == 10) {
                                            flag = true;
                                        }
                                        DrawPanel.textBanks[bank] = DrawPanel.loadResource(bank + 38, flag);
                                    }
                                    break;

                                case 4:
                                    // Text resources 50 to 57 and 59 to 61 are loaded. The result
                                    // for 61 is not stored.
                                    DrawPanel.menuText = DrawPanel.loadText(50, false);
                                    DrawPanel.commonText = DrawPanel.loadText(51, false);
                                    DrawPanel.itemText = DrawPanel.loadText(52, false);
                                    DrawPanel.dialogText = DrawPanel.loadText(53, false);
                                    DrawPanel.tipText = DrawPanel.loadText(54, false);
                                    DrawPanel.storyText = DrawPanel.loadText(55, false);
                                    DrawPanel.questText = DrawPanel.loadText(56, false);
                                    DrawPanel.characterText = DrawPanel.loadText(57, false);
                                    DrawPanel.locationText = DrawPanel.loadText(59, false);
                                    DrawPanel.shopText = DrawPanel.loadText(60, false);
                                    DrawPanel.loadText(61, true);
                                    break;

                                default:
                                    // The splash stays until splashTime passes 4000. Then a save
                                    // is tried with false, retried with true if that fails, and
                                    // the loader screen 98 is started with 3.
                                    if (DrawPanel.splashTime > 4000L) {
                                        if (!DrawPanel.trySave(false)) {
                                            DrawPanel.trySave(true);
                                        }
                                        setScene(98, 3);
                                    }
                                    break;
                            }
                            DrawPanel.loadingStage++;
                        } catch (Exception e) {
                        }
                        break;

                    case 2:
                        try {
                            // Paints a black full screen with the splash sprite at its centre
                            // (120, 160). Any exception while drawing is ignored.
                            DrawPanel.gfx.setColor(0);
                            DrawPanel.gfx.fillRect(0, 0, 240, 320);
                            DrawPanel.sprites[0].draw(DrawPanel.gfx, 0, 120, 160, 0, 0, 0);
                        } catch (Exception e) {
                        }
                        break;

                    case 3:
                        // Leaving the splash drops its sprite. The menu set is then chosen from
                        // saveData[0], the same way as main-menu entry 0.
                        DrawPanel.sprites[0] = null;
                        if (DrawPanel.saveData[0] == 1) {
                            DrawPanel.setMenu(1);
                        } else {
                            DrawPanel.setMenu(0);
                        }
                        break;
                }
                break;

            case 4:
                runPhase(j);
                break;

            case 6:
                handleState(j);
                break;

            case 8:
                runState(j);
                break;

            case 98:
                loadStep(j);
                break;

            case 101:
                // System.gc runs on every message this screen receives, update and paint alike.
                System.gc();
                switch (j) {
                    case 1:
                        int keyCode = 0;
                        // Maps the held keys to one code for DeviceInfo.checkKey, and the first
                        // matching mask wins. For example, holding both 0x20 and 0x2000 gives 25,
                        // not 26. With no match, 0 is passed.
                        if ((DrawPanel.keyState & 0x40020) > 0 || (DrawPanel.keyState & 0x1000) > 0) {
                            keyCode = 25;
                        } else if ((DrawPanel.keyState & 0x4004) > 0) {
                            keyCode = 21;
                        } else if ((DrawPanel.keyState & 0x20100) > 0) {
                            keyCode = 32;
                        } else if ((DrawPanel.keyState & 0x8010) > 0) {
                            keyCode = 23;
                        } else if ((DrawPanel.keyState & 0x10040) > 0) {
                            keyCode = 24;
                        } else if ((DrawPanel.keyState & 0x2000) > 0) {
                            keyCode = 26;
                        }
                        // After checkKey accepts a key, skipPrompt is set so the main menu opens
                        // straight on its list, and the loader is started with 3. inEvent then
                        // makes the next call only clear itself, skipping the check for one tick.
                        if (!DrawPanel.inEvent) {
                            if (DeviceInfo.checkKey(keyCode)) {
                                DrawPanel.skipPrompt = true;
                                setScene(98, 3);
                                DrawPanel.inEvent = true;
                            }
                        } else {
                            DrawPanel.inEvent = false;
                        }
                        break;

                    case 2:
                        // DeviceInfo paints first. Text entry 175 is then drawn on top: in font
                        // mode 0 at y = 140 when the state is 0, in mode 1 at y = 155 when it is
                        // 2, and not at all otherwise.
                        DeviceInfo.draw(DrawPanel.gfx);
                        if (DeviceInfo.getState() == 0) {
                            DrawPanel.font.setMode(0);
                            DrawPanel.font.drawString(DrawPanel.gfx, DrawPanel.getString(DrawPanel.menuText, 175), 120, 140, 3);
                        } else if (DeviceInfo.getState() == 2) {
                            DrawPanel.font.setMode(1);
                            DrawPanel.font.drawString(DrawPanel.gfx, DrawPanel.getString(DrawPanel.menuText, 175), 120, 155, 3);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Loader screen: message 0 prepares the load, 1 advances it and 2 paints. The load itself runs
     * through DrawPanel.loadNext, driven by stage and stageCount.
     */
    private static void loadStep(final int i) {
        switch (i) {
            case 0:
                DrawPanel.resetAll();
                DrawPanel.initNext();
                // Masking with 0x7fffffff makes the random value non-negative, so the tip index is
                // always in 0..14.
                DrawPanel.tipIndex = (DrawPanel.random.nextInt() & 0x7fffffff) % 15;
                DrawPanel.refresh();
                // The tip bank is loaded only long enough to copy out entry 50 + tipIndex (for
                // example 57 for index 7). The table reference is then dropped.
                DrawPanel.tipText = DrawPanel.loadText(54, true);
                DrawPanel.currentTip = DrawPanel.getText(DrawPanel.tipText, DrawPanel.tipIndex + 50);
                DrawPanel.tipText = null;
                break;

            case 1:
                // Once loading is finished, the loader waits for mask 0x40020 if waitForKey is
                // set; otherwise it switches at once. Either way it enters nextScene with message
                // 0.
                if (DrawPanel.loadFinished) {
                    if (DrawPanel.waitForKey) {
                        if ((DrawPanel.keyState & 0x40020) > 0) {
                            setScene(DrawPanel.nextScene, 0);
                        }
                    } else {
                        setScene(DrawPanel.nextScene, 0);
                    }
                    break;
                }

                // A negative stage is first set to 0, and that call loads nothing. Loading starts
                // on the next call.
                if (DrawPanel.stage < 0) {
                    DrawPanel.stage = 0;
                    break;
                }

                // Run about a third of the remaining stages, for at most 500 ms per call
                int j = DrawPanel.stage + DrawPanel.stageCount / 3;
                // Example: stageCount 30 and stage 0 give a limit of 10. The loop stops when stage
                // passes 10, reaches 30, or after 500 ms. The loop depends on loadNext advancing
                // stage; otherwise only the time limit ends it.
                long l = System.currentTimeMillis();
                long l1 = 0L;
                do {
                    if (DrawPanel.stage > j || DrawPanel.stage >= DrawPanel.stageCount || l1 >= 500L) {
                        break;
                    }
                    DrawPanel.loadNext();
                    // Once stage exceeds stageCount - 5, each call runs just one loadNext. With 30
                    // stages, this applies from stage 26 onward.
                    if (DrawPanel.stage > DrawPanel.stageCount - 5) {
                        break;
                    }
                    l1 = System.currentTimeMillis() - l;
                    // A clock that moves backwards would give a negative elapsed time. Its
                    // absolute value is used so the 500 ms limit still applies.
                    if (l1 < 0L) {
                        l1 = -l1;
                    }
                } while (true);
                break;

            case 2:
                // Painting delegates the whole loader screen to drawAll.
                DrawPanel.drawAll(DrawPanel.gfx);
                break;
        }
    }
}

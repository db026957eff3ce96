/*
 * A full-screen MIDP canvas that runs the game loop and holds static screen routines that share
 * static state. run() repaints about every 142 ms while screenState stays non-negative, then
 * destroys the app. Each screen routine reads keyStates, where a negative entry triggers that
 * key's action. The confirm handlers change screenState, commandCode and related flags to move to
 * another screen. enterScreen records a target's slot and screen position in animFrames2.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    private static long lastTime;
    private static long codeValue;
    private static short[] pressedKeys;
    static int screenState;
    static int subState;
    static int lastAction;
    static boolean animating;
    private static boolean drawPending;
    private static boolean animating2;
    private static boolean dirty = false;
    static Enemy[] actors;
    static Label[] frameSets;
    static Label[][] cellItems;
    static byte[][] animFrames;
    static byte[][] frameCounts;
    static Actor[] actors2;
    static Label[] buttons;
    static byte commandCode;
    static int actionCount;
    static int actionPointer;
    private static int pendingKey = -1;
    static int frameCounter2 = 0;
    static int actionTicks;
    static int menuIndex;
    static Label textRenderer;
    private static Image iconImage;
    static boolean hasTitle;
    private static int highlightRow;
    private static int highlight;
    private static int lastHighlight;
    private static boolean hasDetails;
    private static boolean gameActive;
    private static int gameTimer;
    private static boolean fireHeld;
    /**
     * Read as x,y pairs per entry index i, at i<<1 and (i<<1)+1, when placing the blinking marker
     * on the title screen.
     */
    private static int[] colorSequence;
    static boolean backRequested;
    static int currentLevel;
    private static int levelScore;
    private static boolean hasHighScore;
    /**
     * enterScreen writes slots 0 to 6: actor index, enemy slot, object slot, x, y and two zeroed
     * counters. Slots 0 to 2 hold -1 when unused, so the array needs at least seven entries.
     */
    private static short[] animFrames2;
    private static boolean inputBlocked;
    public static int coins;
    public static boolean keyHeld;
    /**
     * levelData2, minStats and rowSpacing give the max, min and step of each of the six stats that
     * randomizeStats rolls. Every rowSpacing entry must be nonzero.
     */
    private static int[] levelData2;
    private static int[] minStats;
    private static int[] rowSpacing;
    static Graphics screenGraphics;
    private long frameStart;
    /**
     * Allocated with 15 entries in the constructor, so indices 0 to 14 are valid.
     */
    private static byte[] keyStates;
    private static boolean paused;
    private static long elapsedTime;
    private boolean isDirty = false;
    private static long lastFrameTime;
    private static boolean isFirstRun;
    private static boolean actionConfirmed;
    static boolean isPrivacyShown;

    /**
     * Draws a right-pointing triangle 6 pixels wide and 8 tall, with its tip at x 16 and y + 4.
     */
    private static void drawArrow(Graphics g, int y) {
        g.fillTriangle(10, y, 10, y + 8, 16, y + 4);
    }

    /**
     * Two-choice dialog, redrawn in pieces. lastHighlight == -1 forces the whole box to be drawn
     * again. A change of highlight repaints only the two rows, so an idle frame draws nothing.
     */
    private static void drawMenu(Graphics g, boolean flag) {
        String menuItems = null;
        int viewH = 0;
        hasDetails = false;
        if (animating) {
            lastHighlight = -1;
        }
        // On first entry or after showNotify, the default choice is 1, or 0 for commandCode 35 or
        // screen 11.
        if (gameActive || animating2) {
            gameActive = false;
            highlight = 1;
            if (commandCode == 35 || MainCanvas.screenState == 11) {
                highlight = 0;
            }
        }
        if (lastHighlight == -1 && MainCanvas.screenState != 11) {
            menuItems = "";
            viewH = 17;
            if (Actor.hint != null) {
                menuItems = Actor.wrapText(Actor.hint, 105);
                viewH = 17 + Actor.textHeight;
            }
            // With no hint, viewH is 17, so boxH = 51 and boxY = 10 + (64 >> 1) + 4 = 46. The
            // divider falls at lineY 56 and the rows start at gameTimer 60 and 75.
            int boxH = 4 + viewH + 30;
            int boxY = 10 + ((115 - boxH) >> 1);
            boxY += 4;
            int midY = 0 + boxY;
            int lineY = midY + viewH - 7;
            Actor.drawBox(g, 4, boxY, 120, boxH, 0x408FCD, 0);
            g.setColor(0x3069B9);
            g.drawLine(16, lineY, 112, lineY);
            textRenderer.drawString(g, menuItems, 64, midY + 7, 17, 0);
            gameTimer = lineY + 4;
        }
        if (highlight != lastHighlight && MainCanvas.screenState != 11) {
            for (int i = 0; i < 2; i++) {
                g.setColor(i == highlight ? 0x50B4E0 : 0x408FCD);
                g.fillRect(5, gameTimer + (i * 15), 118, 15);
                g.setColor(0xFFFFFF);
                if (MainCanvas.screenState == 17) {
                    if (highlight == 0) {
                        drawArrow(g, 75);
                    }
                    if (highlight == 1) {
                        drawArrow(g, 91);
                    }
                } else {
                    if (highlight == 0) {
                        drawArrow(g, 67);
                    }
                    if (highlight == 1) {
                        drawArrow(g, 82);
                    }
                }
                // The row labels are text ids 134 and 135.
                textRenderer.drawString(g, GloftNYLF.getText(134 + i), 64,
                        (gameTimer + (i * 15)) + 1 + 4 - 2, 17, 0);
            }
            lastHighlight = highlight;
        }
        // Confirming only when neither key 1 nor key 2 is active. Confirm sets gameActive and
        // animating, so the next call resets the highlight and redraws the box. The return keeps
        // the toggle below from running.
        if ((keyStates[1] >= 0) && (keyStates[2] >= 0)) {
            if ((((actionConfirmed) || (keyStates[14] < 0)) && (MainCanvas.screenState != 6))
                    || ((keyStates[13] < 0) && (MainCanvas.commandCode == 32))) {
                Actor.hint = null;
                hasDetails = true;
                gameActive = true;
                lastHighlight = -1;
                highlightRow = -1;
                animating = true;
            }
            return;
        }
        // up or down pressed: toggle between the two entries
        highlight = 1 - highlight;
    }

    /**
     * Picks one of four levels and starts it on confirm. Called once per frame, it also clears any
     * enterScreen marker.
     */
    private static void drawTitleScreen(Graphics g) {
        enterScreen(-1, 0, 0, false);
        // The level wraps around within 0 to 3. At 0, key 1 goes to 3; at 3, key 2 goes to 0.
        if (keyStates[1] < 0) {
            if (currentLevel > 0) {
                currentLevel--;
            } else {
                currentLevel = 3;
            }

        }
        if (keyStates[2] < 0) {
            if (currentLevel < 3) {
                currentLevel++;
            } else {
                currentLevel = 0;
            }

        }
        g.setColor(0);
        // Clears the strip at y 99 to 127 before the label is drawn again.
        g.fillRect(0, 99, 128, 29);
        new StringBuffer(GloftNYLF.getText(102 + currentLevel));
        // Levels whose pendingFlags entry is 0 get text 206 in parentheses.
        if (Actor.pendingFlags[currentLevel] == 0) {
            textRenderer.drawString(g, new StringBuffer().append("(").append(GloftNYLF.getText(206)).append(")").toString(), 64, 107 + (Label.lineSpacing + textRenderer.fontHeight << 1) - 7 - 14, 17, 0);
        }

        // Draws only for the index equal to Actor.sceneIndex, and not when stateFlags[0] is 55 or
        // 57. Frame 68 shows when actionTicks % 8 is 5 to 7 and frame 69 the other five ticks, so
        // the marker blinks. The y nudge is +1 for index 0, +3 for index 3 and +2 otherwise.
        for (int i = 0; i < 4; i++) {
            if ((i != Actor.sceneIndex) || (GameState.stateFlags[0] == 55)) {
                continue;
            }
            if (GameState.stateFlags[0] != 57) {
                if (i == 0) {
                    if (actionTicks % 8 >= 5) {
                        buttons[1].drawFrame(g, 68, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 1, 0, 0, 0);
                    } else {
                        buttons[1].drawFrame(g, 69, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 1, 0, 0, 0);
                    }
                } else if (i == 3) {
                    if (actionTicks % 8 >= 5) {
                        buttons[1].drawFrame(g, 68, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 3, 0, 0, 0);
                    } else {
                        buttons[1].drawFrame(g, 69, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 3, 0, 0, 0);
                    }
                } else if (actionTicks % 8 >= 5) {
                    buttons[1].drawFrame(g, 68, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 2, 0, 0, 0);
                } else {
                    buttons[1].drawFrame(g, 69, 0, colorSequence[i << 1] - 4, colorSequence[(i << 1) + 1] + 2, 0, 0, 0);
                }
            }
            break;
        }

        // Confirm enters screen 8 only for a level whose pendingFlags entry is 1, and it records
        // that level in frameCounter2. Key 13 enters screen 8 whatever the level, and leaves
        // frameCounter2 unchanged.
        if ((actionConfirmed) || (keyStates[14] < 0)) {
            if (Actor.pendingFlags[currentLevel] == 1) {
                frameCounter2 = currentLevel;
                screenState = 8;
                commandCode = 20;
                hasTitle = true;
                menuIndex = 0;
            }
        } else if (keyStates[13] < 0) {
            screenState = 8;
            commandCode = 20;
            hasTitle = true;
            menuIndex = 0;
        }
        drawSoftkeyLabels();
        wrapMenuIndex();
    }

    private static void drawAt(Graphics g, int x, int y, int type) {
        // Set before the early returns, so every call blocks input even when nothing is drawn.
        inputBlocked = true;
        if (levelScore > 0) {
            return;
        }
        if (canDraw()) {
            // Type 61 is kept at y 37 or lower on screen, and every type is capped at y 105.
            if ((type == 61) && (y < 37)) {
                y = 37;
            }
            // Outside screen 9 the clip covers only rows 10 to 124. The full clip is restored
            // after drawing.
            if (screenState == 9) {
                g.setClip(0, 0, 128, 128);
            } else {
                g.setClip(0, 10, 128, 115);
            }
            if (y > 105) {
                y = 105;
            }
            if (frameCounter2 == 2) {
                // On level 2, two exact anchor points are moved down to y 99.
                if ((x == 62) && (y == 80)) {
                    x = 58;
                    y = 99;
                }
                if ((x == 15) && (y == 81)) {
                    x = 8;
                    y = 99;
                }
            }
            System.out.println(new StringBuffer().append("AAAAAAAAAAAAAAAAAA=").append(x).append(" ").append(y).toString());
            buttons[1].drawFrame(g, type, 0, x, y, 0, 0, 0);
            g.setClip(0, 0, 128, 128);
        }
    }

    private static boolean canDraw() {
        // Drawing needs commandCode 0 or screen 9, and also either hasHighScore or a negative
        // elapsedTime.
        if (((commandCode != 0) && (screenState != 9)) || ((!hasHighScore) && (0L <= elapsedTime))) {
            return false;
        }
        return true;
    }

    /**
     * Screen id -1 clears the markers without setting a new target. coins and keyHeld change only
     * for a valid id, except that id 11 needs frameCounter2 to match Actor.sceneIndex. When
     * stateFlags[0] is 34 they change for any id, -1 included.
     */
    static void enterScreen(int screenId, int posX, int posY, boolean held) {
        if ((screenId != -1) && ((screenId != 11) || (frameCounter2 == Actor.sceneIndex)) || (GameState.stateFlags[0] == 34)) {
            coins = screenId;
            keyHeld = held;
        }
        Actor.menuOpened = false;
        animFrames2[0] = -1;
        animFrames2[1] = -1;
        animFrames2[2] = -1;
        if (screenId >= 0) {
            if (!held) {
                int i = GameState.objectCount - 1;
                int id = screenId;
                int actorIdx = 0;
                // find the object whose id matches, or -1
                while (actorIdx <= i) {
                    if (GameState.objects[actorIdx][0] == id) {
                        break;
                    }
                    actorIdx++;
                }
                if (actorIdx > i) {
                    actorIdx = -1;
                }
                int slot = actorIdx;
                // Object ids below 30 are enemies. Their map position is stored in 8-bit fixed
                // point, hence the << 8.
                if (GameState.objects[slot][0] < 30) {
                    animFrames2[1] = (short) slot;
                    Enemy enemy;
                    (enemy = GameState.enemies[slot]).x = GameState.objects[slot][1] << 8;
                    enemy.y = GameState.objects[slot][2] << 8;
                    int[] coordArr = enemy.getBounds();
                    // Half the sum of bounds[0] and bounds[2], taken out of fixed point by one
                    // shift of 9. For example, 2560 + 3584 = 6144 gives 6144 >> 9 = 12.
                    int posX2 = coordArr[2] + coordArr[0];
                    posX2 >>= 9;
                    animFrames2[3] = (short) posX2;
                    int posY2 = coordArr[1];
                    posY2 >>= 8;
                    animFrames2[4] = (short) posY2;
                } else {
                    animFrames2[2] = (short) slot;
                    // Other objects get a fixed offset from their map position: +14 on x and -19
                    // on y.
                    animFrames2[3] = (short) (GameState.objects[slot][1] + 14);
                    animFrames2[4] = (short) (GameState.objects[slot][2] - 7 - 12);
                }
            } else {
                animFrames2[0] = (short) GameState.findActor(screenId);
                // With no such actor, the method returns with all three slots at -1 and does not
                // set inputBlocked.
                if (animFrames2[0] == -1) {
                    return;
                }
                Actor actor = actors2[animFrames2[0]];
                int[] coordArray = {0, 0};
                GameState.toScreen(actor.position[0], actor.position[1], coordArray);
                animFrames2[3] = (short) coordArray[0];
                animFrames2[4] = (short) (coordArray[1] - 49);
            }
            animFrames2[5] = 0;
            animFrames2[6] = 0;
            inputBlocked = true;
        }
    }

    /**
     * Drops the cached frames of every cell item on the actor's layer, so buildFrames rebuilds
     * them. The base frame is 7 + 2 * layer, so layer 1 gives 9.
     */
    public static void startLevel(Actor actor, int frameIdx) {
        int baseFrame = 7 + (actor.stats[0] << 1);

        int layer = actor.stats[0];
        int[] info = {0, 2, 3, 1};
        int[] frequencies = {0, 2};

        for (int i = 0; i < cellItems[layer].length; i++) {
            if (cellItems[layer][i] != null) {
                cellItems[layer][i].frameCache = null;
            }
        }
        System.out.println("mmmmmmmmmmmmm");
        actor.buildFrames(baseFrame, true);
    }

    /**
     * Rolls stats[2] to stats[7] from the six min, max and step tables. With keepFirst set, the
     * rolls for i 0 and 1 are skipped and stats[2] and stats[3] keep their values.
     */
    private static void randomizeStats(Actor actor, boolean keepFirst) {
        int layer = actor.stats[0];
        int frameSubIdx = -1;
        int frameIdx = 0;
        int randomSeed = 0;
        long currentTimeMillis = System.currentTimeMillis();

        for (int i = 0; i < 6; i++) {
            if ((i != 0) && (i != 1) || (keepFirst)) {
                if (((i == 0) || (i == 1)) && (keepFirst)) {
                    continue;
                }
                if ((i == 2) || (i == 3)) {
                    frameSubIdx = 0;
                } else {
                    if ((i == 4) || (i == 5)) {
                        frameSubIdx = 2;
                    }
                }
            } else {
                frameSubIdx = 3;
            }

            if (frameSubIdx != -1) {
                frameIdx = (cellItems[layer][frameSubIdx]).frameDataSize / frameCounts[layer][frameSubIdx];
                System.out.println(new StringBuffer().append("XXXXXXXXXXXXXXXXX=").append(frameIdx).toString());
            }

            // pick a random value from min to max in steps of the given spacing
            int range = (levelData2[i] - minStats[i]) / rowSpacing[i] + 1;
            Random rand;
            (rand = new Random()).setSeed(currentTimeMillis);
            randomSeed = Math.abs(rand.nextInt() % range);
            // Each roll uses a new Random. The first is seeded from the clock and each later one
            // from the previous generator's output.
            currentTimeMillis = rand.nextInt();
            actor.stats[2 + i] = minStats[i] + rowSpacing[i] * randomSeed;
            // A roll of 2 for stats[4] is replaced by 0.
            if ((i == 2) &&
                    (actor.stats[2 + i] == 2)) {
                actor.stats[2 + i] = 0;
            }

        }
    }

    /**
     * screenGraphics must be assigned before this is called.
     */
    static void fillScreen(int color) {
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 128, 128);
    }

    MainCanvas() {
        // screenState 0 keeps run() looping, and subState starts at -1.
        super.setFullScreenMode(true);
        keyStates = new byte[15];
        hasTitle = true;
        MainCanvas.screenState = 0;
        MainCanvas.subState = -1;
    }

    public final void hideNotify() {
        // While paused, run() keeps looping but skips repainting. Clearing the keys keeps a key
        // held at hide time from firing later.
        paused = true;
        clearKeyStates();
        GloftNYLF.onCanvasHidden();
    }

    public final void showNotify() {
        // A commandCode of 17 becomes 32 on return, and lastAction records -2 if animating and -1
        // otherwise.
        if (commandCode == 17) {
            commandCode = 32;
            if (animating) {
                lastAction = -2;
            } else {
                lastAction = -1;
            }
        }
        fireHeld = true;
        clearKeyStates();
        isFirstRun = true;
        // animating and animating2 make drawMenu redraw its box and reset its highlight on the
        // next frame.
        animating = true;
        paused = false;
        animating2 = true;
        lastFrameTime = System.currentTimeMillis();
        drawPending = true;
        // On screen 8 with no command pending, the scene is redrawn at once.
        if ((MainCanvas.screenState == 8) && (commandCode == 0)) {
            backRequested = true;
            GameState.redraw(screenGraphics);
        }
    }

    /**
     * Setting screenState negative ends the loop and calls destroyApp(true).
     */
    public final void run() {
        isDirty = true;
        while (MainCanvas.screenState >= 0) {
            frameStart = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            // hold each frame for at least 142 ms unless the clock jumped
            long elapsed;
            // The wait is skipped when elapsed is negative or 1000 ms or more. A frame that ran
            // long, or a clock that moved back, then gets no extra delay. Otherwise the loop
            // yields until 142 ms have passed, about 7 frames a second.
            if ((((elapsed = System.currentTimeMillis() - frameStart) < 1000L) && (elapsed >= 0L))) {
                while (System.currentTimeMillis() - frameStart < 142L) {
                    Thread.yield();
                }
            }
        }
        GloftNYLF.instance.destroyApp(true);
    }
}

/*
 * Handles key input and draws the soft-key labels and a logo, keeping everything in static fields
 * that other classes read and set. While active is set, keyPressed drives a four-entry menu.
 * Otherwise it turns raw key codes into slots of keyStates through mapKeyToIndex, and keyReleased
 * and updateKeyStates then age those slots. drawSoftkeyLabels picks its two labels from
 * screenState, subState, commandCode and Actor.hint. screenGraphics must be set before any
 * drawing, or before fire is pressed in stage 8.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    private static short[] pressedKeys;

    static int screenState;

    static int subState;

    static int lastAction;

    private static boolean drawPending;

    static Sprite[][] cellItems;

    static byte[][] animFrames;

    static Actor[] actors2;

    static byte commandCode;

    static Sprite textRenderer;

    private static Image logoImage;

    static int[] menuIds = new int[16];

    private static int[] menuIndices = new int[6];

    private static boolean active;

    /**
     * Menu cursor, kept in the range 0 to 3 by the wrap-around in keyPressed.
     */
    private static int cursorPos;

    private static int highlightRow;

    private static boolean fireHeld;

    static boolean backRequested;

    static int currentLevel;

    static Graphics screenGraphics;

    /**
     * One counter per slot from mapKeyToIndex, 15 slots in all. Positive means pressed and counts
     * updates, negative means released, and 0 means idle. The cap of 126 keeps the count inside a
     * byte.
     */
    private static byte[] keyStates;

    private static boolean autoPlayActive;

    /**
     * Time of the last accepted press, used for a 500 ms debounce. Starting at -1 lets the first
     * press always pass.
     */
    private long idleTimestamp = -1L;

    /**
     * When set to 1, drawSoftkeyLabels draws nothing, so an overlay drawn in keyPressed is not
     * painted over.
     */
    private static int drawSkip;

    private static boolean actionConfirmed;

    private static boolean confirmExit;

    protected final void keyPressed(int keyCode)
    {
        // In menu mode every key except -7 is handled here and then returns, so keyStates is left
        // untouched.
        if (active && keyCode != -7) {
            if (keyCode == -1 || keyCode == 50) {
                      // Moving up from 0 gives -1, which wraps to 3; moving down from 3 gives 4,
                      // which wraps to 0.
                      if (--cursorPos < 0)  cursorPos = 3;
                  }
            if (keyCode == -2 || keyCode == 56) {
    if (++cursorPos == 4) cursorPos = 0;
                  }
            if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
                if (cursorPos == 0) {
                    highlightRow = 0;
                    GloftNYLF.soundOn = !GloftNYLF.soundOn;
                    GloftNYLF.applySound();
                    GloftNYLF.setVolume(0);
                    if (GloftNYLF.soundOn) {
                        GloftNYLF.soundOn = !GloftNYLF.soundOn;
                        GloftNYLF.applySound();
                        GloftNYLF.setVolume(0);
                        GloftNYLF.soundOn = !GloftNYLF.soundOn;
                        GloftNYLF.applySound();
                        GloftNYLF.setVolume(0);
                    }
                    // This simplifies to menuIndices[1] - 4, so a value of 7 writes to menuIds[3].
                    int index = 3 - (7 - menuIndices[1]);
                    if (GloftNYLF.soundOn)  {
                        menuIds[index] = 215;
                    } else  {
                        menuIds[index] = 219;
                        GloftNYLF.applySound();
                    }
                } else if (cursorPos == 1) {
                    active = false;
                    screenState = 15;
                    lastAction = -1;
                } else if (cursorPos == 2) {
                    active = false;
                    screenState = 14;
                    lastAction = -1;
                } else {
                    active = false;
                    confirmExit = true;
                    screenState = 17;
                    drawPending = true;
                    commandCode = 100;
                }
            }
            System.out.println(new StringBuffer().append("bbbbbbb=").append(keyCode).toString());
            return;
        }
        if (keyCode == -7) {
            // Presses of -7 that come within 500 ms of the last accepted press are dropped.
            if (System.currentTimeMillis() - idleTimestamp <= 500L) return;
            idleTimestamp = System.currentTimeMillis();
        }
        if (GameState.stage != 8) drawSkip = 0;
        if ((keyCode == 53 || keyCode == -5) && GameState.stage == 8) {
            backRequested = true;
        }
        if (backRequested) drawSkip = 0;
        if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
            fireHeld = true;
            // Fire keys get their own debounce, and -7 is not among them, so each key passes at
            // most one check.
            if (System.currentTimeMillis() - idleTimestamp <= 500L) return;
            idleTimestamp = System.currentTimeMillis();
            // Draws a filled box with string 175 straight onto screenGraphics. drawSkip = 1 then
            // stops the labels from covering it.
            if (GameState.stage == 8 && !autoPlayActive && commandCode == 3) {
                drawSkip = 1;
                screenGraphics.setColor(5289184);
                screenGraphics.fillRect(10, 45, 108, 30);
                textRenderer.draw(screenGraphics, GloftNYLF.getString(175), 38, 55, 0, 0);
            }
        }
        // Only the newest key counts. After this reset, the lines below always leave the mapped
        // slot at 1.
        clearKeyStates();
        byte keyIndex = mapKeyToIndex(keyCode);
       if (keyStates[keyIndex] > 0) return;
                if(keyStates[keyIndex] < 0)keyStates[keyIndex] = 0;
                  if(keyStates[keyIndex] < 126) keyStates[keyIndex] = (keyStates[keyIndex] += 1);
     }

    protected final void keyReleased(int keyCode)
    {
        // Shared slots mean that releasing '2' or -1 both mark slot 1. Unknown codes fall into
        // slot 0.
        byte keyIndex = mapKeyToIndex(keyCode);
         // a negative count marks a key that has been released
         if(keyStates[keyIndex] > 0)keyStates[keyIndex] = (byte) (-keyStates[keyIndex]);
    }

    private static byte mapKeyToIndex(int keyCode)
    {
        // Returns a slot in the range 0 to 14 to match the 15-entry loops. Direction codes and
        // digit codes share slots, so for example both -3 and 52 give 3.
        if (keyCode == -7 || keyCode == -21 || keyCode == 21) return 13;
          if (keyCode == -6 || keyCode == -22 || keyCode == 22) return 14;
          if (keyCode == -1) return 1;
          if (keyCode == -3) return 3;
          if (keyCode == -4) return 4;
          if (keyCode == -2) return 2;
          if (keyCode == -5) return 5;
          if (keyCode == 35) return 12;
          if (keyCode == 42) return 11;
          if (keyCode == 48) return 6;
          if (keyCode == 49) return 7;
          if (keyCode == 50) return 1;
          if (keyCode == 51) return 8;
          if (keyCode == 52) return 3;
          if (keyCode == 53) return 5;
          if (keyCode == 54) return 4;
          if (keyCode == 55) return 9;
          if (keyCode == 56) return 2;
          if (keyCode == 57) return 10;
          return 0;
    }

    /**
     * Call this once per update. A new press at 1 becomes 2 and is then negated to -2, and on the
     * next call it is cleared to 0, so a press is seen for a single update.
     */
    private static void updateKeyStates()
    {
        for (int i = 0; i < 15; i++)
        {
            if (i == 5) {
                actionConfirmed = false;
                // This is checked before the slot is advanced, so it only catches a press or
                // release that happened since the last call.
                if (keyStates[i] == 1 || keyStates[i] == -1) actionConfirmed = true;
            }
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                    continue;
                }
                if (keyStates[i] < 126) {
                    keyStates[i]++;
                    // On screen 8 with commandCode 0, slots below 13 are not negated. They keep
                    // counting up to 126 for as long as the key is held.
                    if (screenState == 8 && commandCode == 0) {
                        if (i >= 13) {
                            keyStates[i] = (byte) (-keyStates[i]);
                        }
                    } else {
                        keyStates[i] = (byte) (-keyStates[i]);
                    }
                }
            }
        }
    }

    private static void clearKeyStates()
    {
        for (int i = 0; i < 15; i++) {
            keyStates[i] = 0;
        }
    }

    static void drawSoftkeyLabels()
    {
        String s1 = " ";
        // s1 becomes the right label, which is copied into s2. Screens 3, 16 and 17, and screen 11
        // when it has a hint or a positive commandCode, always get a blank.
        if (screenState != 3 && screenState != 16 && screenState != 17 && (screenState != 11 || Actor.hint == null && commandCode <= 0)) {
            if (screenState == 14 || screenState == 15) {
                s1 = GloftNYLF.getString(232);
            } else if (commandCode == 74 || commandCode == 17 || (screenState == 10 && subState == 13)) {
                 s1 = " ";
            }else if ((screenState == 10 && subState != 13) || (screenState == 11 && Actor.hint == null && commandCode != 90) || commandCode == 32 || commandCode == 3 || commandCode == 4 || commandCode == 34 || commandCode == 16 || (screenState == 9 && commandCode == 31)) {
                s1 = GloftNYLF.getString(193);
            } else if (screenState == 6) {
                 s1 = " ";
            } else if (screenState == 8 && commandCode != 0) {
                 s1 = " ";
            } else if (screenState == 5 || screenState == 21) {
                 s1 = " ";
            } else if (screenState != 8) {
                 s1 = "";
            }
        } else {
            s1 = " ";
        }
        String s2 = s1;
        String s3 = " ";
        // s3 is the left label. The order of these tests matters, because the first match wins.
        if (screenState == 16 || screenState == 17 || (screenState == 11 && Actor.hint != null) || (screenState == 10 && subState == 13) || screenState == 3 || (screenState != 9 && commandCode == 91)) {
            s3 = GloftNYLF.getString(234);
        } else if (screenState == 14 || screenState == 5 || screenState == 21) {
             s3 = " ";
        } else if (commandCode == 74) {
                s3 = GloftNYLF.getString(195);
        } else if (screenState == 15 || commandCode == 17) {
                s3 = GloftNYLF.getString(194);
        } else if (screenState == 11 && Actor.hint == null) {
            if (commandCode <= 0) s3 = GloftNYLF.getString(178);
            if(commandCode == 90) {
                s3 = GloftNYLF.getString(234);
            }
        } else if ((commandCode == 3 || commandCode == 4 || commandCode == 34 || commandCode == 16 || commandCode == 32 || commandCode == 92 || (commandCode == 35 && Actor.hint != null)) || (screenState == 6 || (screenState == 13 && lastAction < 4))) {
                s3 = GloftNYLF.getString(195);
        } else if (screenState == 6) {
                s3 = GloftNYLF.getString(221);
        } else if (screenState == 8 && commandCode != 0) {
                s3 = " ";
        } else if (screenState == 9 && Actor.pendingFlags[currentLevel] == 1 && commandCode == 31) {
                s3 = GloftNYLF.getString(195);
        } else if (screenState != 10 && screenState != 8) {
                s3 = "";
        }
        if (drawSkip != 1)
        {
            // Labels are also hidden in stage 8 after a back request when commandCode is 3 or 34,
            // unless autoPlayActive is set.
            if (GameState.stage != 8 || !backRequested || autoPlayActive || (commandCode != 3 && commandCode != 34))
            {
                if (screenState == 6)  {
                    textRenderer.draw(screenGraphics, s3, 2, 127, 36, 1);
                } else  {
                    textRenderer.draw(screenGraphics, s3, 2, 127, 36, 0);
                }
                textRenderer.draw(screenGraphics, s2, 126, 127, 40, 0);
            }
        }
    }

    /**
     * Always returns 1. The logo is not drawn while the menu is active or an exit is being
     * confirmed.
     */
    private static int drawLogo(Graphics graphics) {
        if (active || confirmExit) return 1;
        // The logo is loaded only once, from item 1 of resource "/0", and is cached in logoImage
        // for later calls.
        if (logoImage == null) {
            GloftNYLF.loadResource("/0");
            byte[] array = GloftNYLF.readResource(1);
            GloftNYLF.releaseResource();
            logoImage = Image.createImage(array, 0, array.length);
        }
        MainCanvas.fillScreen(12182003);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the image is centred on x = 64.
        graphics.drawImage(logoImage, 64, 2, 17);
        return 1;
    }

}

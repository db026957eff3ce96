/*
 * A character-creation screen for a MIDP canvas game, run by one static method that the caller
 * drives with a phase code. Phase 8 allocates the shared arrays and builds the tables in steps
 * chosen by loadStep, so it has to run before the other phases touch menuState, editState or
 * keyChars. Each tick, phase 1 reads keyState and edits saveData, colorIndices and the name
 * buffer, and phase 2 paints the result. menuState[0] selects the sub-screen: 0 is the editor, 11
 * rebuilds the preview, 12 and 1 are help, and 31 starts the game. Flags such as fullRedraw,
 * valueChanged and cursorMoved carry work from the input phase to the paint phase.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas implements Runnable
{
  private static int rightEdge = 247;
  private static int edgeSpan = 64;
  /**
   * A static field read through a cast null reference never dereferences the null, so this adds
   * the class fields directly; rightLimit, for example, is 247 + 64 + edgePadding.
   */
  public static int leftLimit = ((GameCanvas) null).leftEdge + ((GameCanvas) null).edgeSpan;
  public static int rightLimit = ((GameCanvas) null).rightEdge + ((GameCanvas) null).edgeSpan + ((GameCanvas) null).edgePadding;
  private static int rowHeight = 12;
  private static int rowOffset = 38;
  private static int panelTop = 140;
  private static int panelCenter = 120;
  private static int columnWidth = 60;
  private static long lastTick = 0L;
  private static int frameCount = 4;
  private static byte[] textData;
  private static byte[] imageData;
  private static byte[] mapData;
  private static byte[] soundData;
  private static Sprite[] sprites;
  /**
   * Index 0 is the current sub-screen, index 1 the sub-step of state 31, and index 8 the
   * sub-screen that the help screen's confirm keys go to.
   */
  private static byte[] menuState;
  /**
   * Index 3 is the cursor row (0 to 14) and index 4 the row before the last move. Index 5 is the
   * key group just pressed, and index 6 the previous one, with -1 for none and -2 after a delete.
   * Index 7 is the letter within the group, index 8 the cursor position in the name, index 10 the
   * hold timer, and indexes 13 to 15 position and pace the preview actor.
   */
  public static int[] editState;
  private static int loadStep;
  private static Actor previewActor;
  private static String[] menuTexts = null;
  public static int scrollX = 0;
  public static int scrollY = 0;
  private static int boundsLeft = 0;
  private static int boundsTop = 0;
  private static int boundsRight = 0;
  private static int boundsBottom = 0;
  private static Actor targetActor = null;
  /**
   * Read as bounceOffsets[tickCount % 4], so it must hold at least four entries; it gives the
   * per-frame nudge of the pointer triangles.
   */
  private static int[] bounceOffsets;
  /**
   * Five entries that mirror saveData[1], [3], [5], [7] and [9], so the slider rows can step an
   * int and write it back as a byte.
   */
  private static int[] colorIndices;
  private static int cursorMoved;
  /**
   * Set by input when the cursor moves; phase 2 clears it after a partial repaint.
   */
  private static int valueChanged;
  private static int nameCommitted;
  private static int sliderColumn;
  /**
   * Set instead of painting when a row from 8 to 10 changes.
   */
  private static int rowDirty;
  private static int editorReady;
  private static int[] rowPositions;
  /**
   * Letters reachable from each of the nine key groups; a group of three ends with '!'.
   */
  private static char[][] keyChars;
  private static String playerName;
  private static String defaultNameA;
  private static String defaultNameB;
  /**
   * Eight-slot name buffer in which '-' marks an empty slot; "?-------" means nothing has been
   * typed yet.
   */
  private static String nameInput;
  private static int nameEntryMode;
  /**
   * Preset row from 0 to 4; it wraps at both ends.
   */
  private static int presetIndex;
  private static int resetPending;
  /**
   * Becomes 1 once the hold timer reaches 1000, so the next key press writes at the next slot
   * instead of cycling letters.
   */
  private static int charConfirmed;
  /**
   * Latched from fullRedraw so the footer is repainted on the frame after a full redraw clears
   * that flag.
   */
  private static boolean footerDirty;
  /**
   * [0] is the variant (0 or 1), [1..9] the appearance values, and [10..29] the name at two bytes
   * per character. At game start [90..96] and [1500..1509] receive copies.
   */
  public static byte[] saveData;
  private static Graphics screen;
  /**
   * Added to editState[10] each tick, so the time a key is held decides when its character is
   * confirmed.
   */
  private static long frameDelta;
  public static int tickCount;
  private static boolean fullRedraw;
  private static int transitionType;
  private static int transitionDelay;
  private static int helpPage;
  /**
   * Rows of 11 bytes, two rows per preset: the even row serves variant 0 and the odd row variant
   * 1. Bytes 2 to 10 of a row are copied into saveData[1..9].
   */
  private static byte[] presetTable;
  public static Sprite arrowSprite;
  public static Sprite iconSprite;
  public static int lives;
  private static int health;
  private static int maxHealth;
  private static int score;
  public static int stage;
  private static boolean returnRequested;
  public static int keyState;

  // Character editor: phase 0 opens, 1 handles input, 2 paints, 3 releases, 8 loads resources.
  private static void handleEditor(int phase) {
    // The label lets nested branches leave the whole phase switch at once, skipping any later key
    // checks for that tick.
    dispatch: switch (phase) {
    case 0:
      loadSave();
      initState();
      transitionType = 1;
      transitionDelay = 109;
      initColors(0);
      screen.setColor(0);
      screen.fillRect(0, 0, 240, 300);
      return;
    case 1:
      switch (menuState[0]) {
      case 11:
        {
          // resetPending is set by phase 3 and at game start, so the first rebuild afterwards
          // restores preset 0. For variant 0 the offset is 0; for variant 1 the odd row gives
          // (0*2+1)*11 = 11.
          if (resetPending == 1) {
            playTrack(0);
            presetIndex = 0;
            int offset = ((0 << 1) + 1) * 11;
            if (saveData[0] == 0) {
              offset = (presetIndex << 1) * 11;
            }
            // Odd slots 1, 3, 5, 7 and 9 also go into colorIndices so both copies start equal;
            // even slots are held only in saveData.
            colorIndices[0] = saveData[1] = presetTable[offset + 2];
            saveData[2] = presetTable[offset + 3];
            colorIndices[1] = saveData[3] = presetTable[offset + 4];
            saveData[4] = presetTable[offset + 5];
            colorIndices[2] = saveData[5] = presetTable[offset + 6];
            saveData[6] = presetTable[offset + 7];
            colorIndices[3] = saveData[7] = presetTable[offset + 8];
            saveData[8] = presetTable[offset + 9];
            colorIndices[4] = saveData[9] = presetTable[offset + 10];
            fullRedraw = true;
            menuState[0] = 11;
            editorReady = 1;
            valueChanged = 1;
            resetPending = 0;
          }
          // The preview actor is rebuilt from scratch each time state 11 runs, which happens after
          // every appearance change.
          Actor.resetAll();
          Actor.initAll();
          int[] actorParams = { 3, 0, 42, 243, 0, 3, 0, 1 };
          previewActor = new Actor(actorParams, 0);
          // Clears actor slots 30 through 79 so nothing else remains beside the preview.
          for (int slot = 30; slot < 80; slot++) {
            Actor.clearSlot(slot);
          }
          closeResourceStream();
          // editState[15] is set to 6 during loading, so the preview steps by 3.
          previewActor.setStep(editState[15] >> 1);
          previewActor.x = editState[13];
          previewActor.y = editState[14];
          // Returning to sub-screen 0 and then falling through into case 0 lets the same tick also
          // handle input.
          menuState[0] = 0;
        }
      case 0:
        // Cleared every tick and set again only while a name is being typed.
        editState[9] = 0;
        // Row 1 is the name row; only there do keys start name entry.
        if (editState[3] == 1) {
          if (nameEntryMode == 1) {
            editState[9] = 1;
            playerName = "";
            // The hold timer runs only after a letter key has been pressed and while its character
            // is not yet confirmed, or just after a delete at the first slot.
            if (editState[6] != -1 && (charConfirmed == 0 || editState[6] == -2 && editState[8] == 0)) {
              editState[10] = (int) (editState[10] + frameDelta);
            }
            // a key held long enough confirms the current character
            if (editState[10] >= 1000) {
              charConfirmed = 1;
              // The cursor moves on only if the current slot is filled, and it stops at 8, one
              // past the last slot.
              if (editState[8] < 8 && nameInput.charAt(editState[8]) != '-') {
                editState[8]++;
              }
            } else {
              charConfirmed = 0;
            }
            // Maps each single-bit keyState value to a key group 0 to 7, -3 to accept, -2 to
            // delete, and -1 to nothing; a combined keyState matches no case and gives -1.
            int keyIndex = -1;
            switch (keyState) {
            case 4:
              keyIndex = 0;
              break;
            case 8:
              keyIndex = 1;
              break;
            case 16:
              keyIndex = 2;
              break;
            case 32:
              keyIndex = 3;
              break;
            case 64:
              keyIndex = 4;
              break;
            case 128:
              keyIndex = 5;
              break;
            case 256:
              keyIndex = 6;
              break;
            case 512:
              keyIndex = 7;
              break;
            case 4096:
              playTrack(7);
              keyIndex = -3;
              break;
            case 8192:
              // With an empty buffer this key leaves name entry and restores the variant's default
              // name instead of deleting.
              if (nameInput.equals("?-------")) {
                nameEntryMode = 0;
                editState[6] = -1;
                editState[10] = 0;
                editState[8] = 0;
                editState[7] = 0;
                editState[9] = 0;
                editState[10] = 0;
                if (saveData[0] == 0) {
                  playerName = defaultNameA;
                } else {
                  playerName = defaultNameB;
                }
                footerDirty = true;
                break;
              }
              keyIndex = -2;
              break;
            default:
              break;
            }
            if (keyIndex > -1) {
              editState[5] = keyIndex;
              if (charConfirmed == 0) {
                // Pressing the same group again cycles its letters. Key group 0 pressed four times
                // gives A, B, C, then finds '!' at index 3 and wraps back to A.
                if (editState[5] == editState[6] && keyIndex != 8) {
                  editState[7]++;
                  if (editState[7] >= keyChars[editState[5]].length || keyChars[editState[5]][editState[7]] == '!') {
                    editState[7] = 0;
                  }
                  editState[10] = 0;
                  // At slot 7 there is no tail to keep, so only the prefix and the new letter are
                  // joined.
                  if (editState[8] < 7) {
                    nameInput = new StringBuffer().append(nameInput.substring(0, editState[8]))
                        .append(keyChars[editState[5]][editState[7]])
                        .append(nameInput.substring(editState[8] + 1, nameInput.length())).toString();
                  } else {
                    nameInput = new StringBuffer().append(nameInput.substring(0, editState[8]))
                        .append(keyChars[editState[5]][editState[7]]).toString();
                  }
                } else if (editState[8] == 0 && editState[6] < 0) {
                  editState[10] = 0;
                  if (editState[8] < 7) {
                    nameInput = new StringBuffer().append(nameInput.substring(0, editState[8]))
                        .append(keyChars[editState[5]][editState[7]])
                        .append(nameInput.substring(editState[8] + 1, nameInput.length())).toString();
                  } else {
                    nameInput = new StringBuffer().append(nameInput.substring(0, editState[8]))
                        .append(keyChars[editState[5]][editState[7]]).toString();
                  }
                } else if (editState[8] < 7) {
                  editState[8]++;
                  editState[10] = 0;
                  editState[7] = 0;
                  nameInput = new StringBuffer().append(nameInput.substring(0, editState[8]))
                      .append(keyChars[editState[5]][editState[7]])
                      .append(nameInput.substring(editState[8] + 1, nameInput.length())).toString();
                }
              } else if (editState[8] < 8) {
                editState[10] = 0;
                editState[7] = 0;
                nameInput = new StringBuffer().append(nameInput.substring(0, editState[8]))
                    .append(keyChars[editState[5]][editState[7]])
                    .append(nameInput.substring(editState[8] + 1, nameInput.length())).toString();
                charConfirmed = 0;
              }
              // Remembered so the next press can tell a repeat of this group from a new one.
              editState[6] = editState[5];
            }
            // delete the last character
            if (keyIndex == -2) {
              // If the cursor sits on an empty slot it first steps back onto the last letter. With
              // "AB------" and the cursor on 'B' at 1, slot 1 is blanked to "A-------" and the
              // cursor moves to 0.
              char current = '-';
              if (editState[8] < 8) {
                current = nameInput.charAt(editState[8]);
              }
              if (current == '-' && editState[8] > 0) {
                editState[8]--;
                nameInput = new StringBuffer().append(nameInput.substring(0, editState[8])).append("-")
                    .append(nameInput.substring(editState[8] + 1, nameInput.length())).toString();
              }
              if (editState[8] < 8) {
                nameInput = new StringBuffer().append(nameInput.substring(0, editState[8])).append("-")
                    .append(nameInput.substring(editState[8] + 1, nameInput.length())).toString();
              } else {
                // At position 8 the cursor is past the end, so the last character is replaced
                // instead.
                nameInput = new StringBuffer().append(nameInput.substring(0, editState[8] - 1)).append("-")
                    .toString();
              }
              editState[10] = 0;
              editState[7] = 0;
              charConfirmed = 0;
              int moved = 0;
              if (editState[8] > 0) {
                editState[8]--;
                moved = 1;
              }
              editState[6] = -2;
              // Deleting at slot 0 without moving empties the buffer and resets the last key to
              // "none".
              if (editState[8] == 0 && moved == 0) {
                nameInput = "?-------";
                editState[6] = -1;
              }
            }
            // accept the entered name
            if (keyIndex == -3 && !nameInput.equals("?-------")) {
              nameEntryMode = 0;
              nameCommitted = 1;
              if (editState[8] < 8) {
                if (nameInput.charAt(editState[8]) != '-') {
                  nameInput = nameInput.substring(0, editState[8] + 1);
                } else {
                  nameInput = nameInput.substring(0, editState[8]);
                }
              }
              transitionType = 1;
              transitionDelay = 109;
              fullRedraw = true;
              editState[6] = -1;
              editState[10] = 0;
              editState[8] = 0;
              editState[7] = 0;
              editState[9] = 0;
              editState[10] = 0;
            }
          } else {
            // Entering name mode here sets nameEntryMode to 1, so the row-confirm check further
            // down, which needs mode 0, does not also act on this press.
            if ((keyState & 0x40020) > 0) {
              nameEntryMode = 1;
              nameInput = "?-------";
              transitionType = 13;
              transitionDelay = 3;
              fullRedraw = true;
            }
            // Opens help with 31 as its confirm target, so confirming from help goes on to start
            // the game.
            if ((keyState & 0x1000) > 0) {
              playTrack(7);
              menuState[0] = 12;
              menuState[8] = 31;
              editState[0] = 17;
              editState[1] = 20;
              fullRedraw = true;
            } else if ((keyState & 0x2000) > 0) {
              returnRequested = true;
              switchScreen(98, 3);
            }
          }
        } else {
          if ((keyState & 0x1000) > 0) {
            playTrack(7);
            menuState[0] = 12;
            menuState[8] = 31;
            editState[0] = 17;
            editState[1] = 20;
            fullRedraw = true;
          }
          if ((keyState & 0x2000) > 0) {
            returnRequested = true;
            initColors(0);
            switchScreen(98, 3);
          }
        }
        // On the confirm keys, row 3 hands off to confirmEntry and leaves. Rows 8 to 10 jump down
        // four to 12 to 14, and rows 12 to 14 jump back up four; other rows leave without change.
        if ((keyState & 0x40020) > 0 && nameEntryMode == 0) {
          editState[4] = editState[3];
          switch (editState[3]) {
          case 3:
            confirmEntry();
            break dispatch;
          case 8:
          case 9:
          case 10:
            cursorMoved = 1;
            editState[3] += 4;
            break;
          case 12:
          case 13:
          case 14:
            cursorMoved = 1;
            editState[3] -= 4;
            break;
          default:
            break dispatch;
          }
        } else {
          // Moves up: rows 1 to 3 move by one, rows 4 to 7 go to 3, rows 8 to 10 to 5 to 7, and
          // rows 11 to 14 to 4 to 7. Row 12, for example, becomes 5.
          if ((keyState & 0x4004) > 0 && nameEntryMode == 0) {
            cursorMoved = 1;
            editState[4] = editState[3];
            if (editState[3] > 0 && editState[3] < 4) {
              editState[3]--;
            } else if (editState[3] > 3 && editState[3] < 8) {
              editState[3] = 3;
            } else if (editState[3] > 7 && editState[3] < 11) {
              editState[3] -= 3;
            } else if (editState[3] > 10 && editState[3] < 15) {
              editState[3] -= 7;
            }
            fullRedraw = true;
            break dispatch;
          }
          // Moves down: rows 0 to 3 move by one, row 4 goes to 11, rows 5 to 7 to 8 to 10; rows 8
          // and above stay.
          if ((keyState & 0x20100) > 0 && nameEntryMode == 0) {
            cursorMoved = 1;
            editState[4] = editState[3];
            if (editState[3] < 4) {
              editState[3]++;
            } else if (editState[3] == 4) {
              editState[3] += 7;
            } else if (editState[3] > 4 && editState[3] < 8) {
              editState[3] += 3;
            }
            fullRedraw = true;
            break dispatch;
          }
          // Steps the current row's value down, wrapping at the bottom; each change to an
          // appearance value returns to sub-screen 11 to rebuild the preview.
          if ((keyState & 0x8010) > 0 && nameEntryMode == 0) {
            // valueChanged is raised unless the previous row was 1, the name row.
            if (editState[4] != 1) {
              valueChanged = 1;
            }
            editState[4] = editState[3];
            switch (editState[3]) {
            case 0:
              {
                // Row 0 flips the variant, picks that variant's default name unless one is being
                // typed, and reloads preset 0 for it.
                if (saveData[0] == 0) {
                  saveData[0] = 1;
                  if (playerName != "") {
                    playerName = defaultNameB;
                  }
                } else {
                  saveData[0] = 0;
                  if (playerName != "") {
                    playerName = defaultNameA;
                  }
                }
                presetIndex = 0;
                if (0 < 0) {
                  presetIndex = (presetTable.length / 11 >> 1) - 1;
                }
                int offset = ((presetIndex << 1) + 1) * 11;
                if (saveData[0] == 0) {
                  offset = (presetIndex << 1) * 11;
                }
                colorIndices[0] = saveData[1] = presetTable[offset + 2];
                saveData[2] = presetTable[offset + 3];
                colorIndices[1] = saveData[3] = presetTable[offset + 4];
                saveData[4] = presetTable[offset + 5];
                colorIndices[2] = saveData[5] = presetTable[offset + 6];
                saveData[6] = presetTable[offset + 7];
                colorIndices[3] = saveData[7] = presetTable[offset + 8];
                saveData[8] = presetTable[offset + 9];
                colorIndices[4] = saveData[9] = presetTable[offset + 10];
                initColors(saveData[0]);
                fullRedraw = true;
                menuState[0] = 11;
                break;
              }
            case 2:
              {
                // Preset cycles 0 to 4; stepping down from 0 wraps to 4.
                if (--presetIndex < 0) {
                  presetIndex = 4;
                }
                int offset = ((presetIndex << 1) + 1) * 11;
                if (saveData[0] == 0) {
                  offset = (presetIndex << 1) * 11;
                }
                colorIndices[0] = saveData[1] = presetTable[offset + 2];
                saveData[2] = presetTable[offset + 3];
                colorIndices[1] = saveData[3] = presetTable[offset + 4];
                saveData[4] = presetTable[offset + 5];
                colorIndices[2] = saveData[5] = presetTable[offset + 6];
                saveData[6] = presetTable[offset + 7];
                colorIndices[3] = saveData[7] = presetTable[offset + 8];
                saveData[8] = presetTable[offset + 9];
                colorIndices[4] = saveData[9] = presetTable[offset + 10];
                fullRedraw = true;
                menuState[0] = 11;
                break;
              }
            // Rows 4 to 7 only move the cursor along the row, with 4 wrapping to 7.
            case 4:
              editState[3] = 7;
              break;
            case 5:
            case 6:
            case 7:
              editState[3]--;
              break;
            // Range is 0 to 5 for variant 0 and 0 to 4 for variant 1; going below 0 wraps to the
            // top.
            case 8:
              saveData[2] = (byte) (saveData[2] - 1);
              if (saveData[2] < 0) {
                if (saveData[0] == 0) {
                  saveData[2] = 5;
                } else if (saveData[0] == 1) {
                  saveData[2] = 4;
                }
              }
              menuState[0] = 11;
              break;
            case 9:
              saveData[4] = (byte) (saveData[4] - 1);
              // Skipped values are checked before the wrap, so for variant 0 a value of 6 steps to
              // 5 and then on to 4.
              if (saveData[0] == 0 && (saveData[4] == 5 || saveData[4] == 10 || saveData[4] == 13)) {
                saveData[4]--;
              } else if (saveData[0] == 1 && saveData[4] == 8) {
                saveData[4]--;
              }
              if (saveData[4] < 0) {
                saveData[4] = 14;
              }
              menuState[0] = 11;
              break;
            case 10:
              saveData[6] = (byte) (saveData[6] - 1);
              // Variant 0 skips 4, so 5 steps straight to 3; below 0 wraps to 5 or 4 by variant.
              if (saveData[6] == 4 && saveData[0] == 0) {
                saveData[6]--;
              }
              if (saveData[6] < 0) {
                if (saveData[0] == 0) {
                  saveData[6] = 5;
                } else if (saveData[0] == 1) {
                  saveData[6] = 4;
                }
              }
              menuState[0] = 11;
              break;
            case 11:
              // The first slider has five values, 0 to 4; the other three have sixteen, 0 to 15.
              colorIndices[0] = colorIndices[0] - 1;
              if (colorIndices[0] < 0) {
                colorIndices[0] = 4;
              }
              saveData[1] = (byte) colorIndices[0];
              menuState[0] = 11;
              break;
            case 12:
              colorIndices[1] = colorIndices[1] - 1;
              if (colorIndices[1] < 0) {
                colorIndices[1] = 15;
              }
              saveData[3] = (byte) colorIndices[1];
              menuState[0] = 11;
              break;
            case 13:
              colorIndices[2] = colorIndices[2] - 1;
              if (colorIndices[2] < 0) {
                colorIndices[2] = 15;
              }
              saveData[5] = (byte) colorIndices[2];
              menuState[0] = 11;
              break;
            case 14:
              colorIndices[3] = colorIndices[3] - 1;
              if (colorIndices[3] < 0) {
                colorIndices[3] = 15;
              }
              saveData[7] = (byte) colorIndices[3];
              menuState[0] = 11;
              break;
            default:
              break;
            }
            break dispatch;
          }
          // Steps the current row's value up; it mirrors the decrement branch with the opposite
          // wrap.
          if ((keyState & 0x10040) > 0 && nameEntryMode == 0) {
            if (editState[4] != 1) {
              valueChanged = 1;
            }
            editState[4] = editState[3];
            switch (editState[3]) {
            case 0:
              {
                if (saveData[0] == 0) {
                  saveData[0] = 1;
                  if (playerName != "") {
                    playerName = defaultNameB;
                  }
                } else {
                  saveData[0] = 0;
                  if (playerName != "") {
                    playerName = defaultNameA;
                  }
                }
                presetIndex = 0;
                if (0 < 0) {
                  presetIndex = (presetTable.length / 11 >> 1) - 1;
                }
                int offset = ((presetIndex << 1) + 1) * 11;
                if (saveData[0] == 0) {
                  offset = (presetIndex << 1) * 11;
                }
                colorIndices[0] = saveData[1] = presetTable[offset + 2];
                saveData[2] = presetTable[offset + 3];
                colorIndices[1] = saveData[3] = presetTable[offset + 4];
                saveData[4] = presetTable[offset + 5];
                colorIndices[2] = saveData[5] = presetTable[offset + 6];
                saveData[6] = presetTable[offset + 7];
                colorIndices[3] = saveData[7] = presetTable[offset + 8];
                saveData[8] = presetTable[offset + 9];
                colorIndices[4] = saveData[9] = presetTable[offset + 10];
                initColors(saveData[0]);
                fullRedraw = true;
                menuState[0] = 11;
                break dispatch;
              }
            case 2:
              {
                if (++presetIndex >= 5) {
                  presetIndex = 0;
                }
                int offset = ((presetIndex << 1) + 1) * 11;
                if (saveData[0] == 0) {
                  offset = (presetIndex << 1) * 11;
                }
                colorIndices[0] = saveData[1] = presetTable[offset + 2];
                saveData[2] = presetTable[offset + 3];
                colorIndices[1] = saveData[3] = presetTable[offset + 4];
                saveData[4] = presetTable[offset + 5];
                colorIndices[2] = saveData[5] = presetTable[offset + 6];
                saveData[6] = presetTable[offset + 7];
                colorIndices[3] = saveData[7] = presetTable[offset + 8];
                saveData[8] = presetTable[offset + 9];
                colorIndices[4] = saveData[9] = presetTable[offset + 10];
                fullRedraw = true;
                menuState[0] = 11;
                break dispatch;
              }
            case 4:
            case 5:
            case 6:
              editState[3]++;
              break dispatch;
            // Row 7 wraps back to 4 on the way up.
            case 7:
              editState[3] = 4;
              break dispatch;
            case 8:
              saveData[2] = (byte) (saveData[2] + 1);
              // For variant 1, a value of 4 becomes 5, reaches the limit and wraps to 0.
              if (saveData[2] >= (saveData[0] == 0 ? 6 : 5)) {
                saveData[2] = 0;
              }
              menuState[0] = 11;
              break dispatch;
            case 9:
              saveData[4] = (byte) (saveData[4] + 1);
              // On the way up, the same 5, 10 and 13 are stepped over when saveData[0] is 0, and 8
              // otherwise. Going past 14 wraps to 0.
              if (saveData[0] == 0 && (saveData[4] == 5 || saveData[4] == 10 || saveData[4] == 13)) {
                saveData[4]++;
              } else if (saveData[0] == 1 && saveData[4] == 8) {
                saveData[4]++;
              }
              if (saveData[4] >= 15) {
                saveData[4] = 0;
              }
              menuState[0] = 11;
              break dispatch;
            case 10:
              saveData[6] = (byte) (saveData[6] + 1);
              // Variant 0 skips 4, so 3 steps to 5, and one more press reaches 6 and wraps to 0.
              if (saveData[6] == 4 && saveData[0] == 0) {
                saveData[6]++;
              }
              if (saveData[6] >= (saveData[0] == 0 ? 6 : 5)) {
                saveData[6] = 0;
              }
              menuState[0] = 11;
              break dispatch;
            case 11:
              colorIndices[0] = colorIndices[0] + 1;
              if (colorIndices[0] >= 5) {
                colorIndices[0] = 0;
              }
              saveData[1] = (byte) colorIndices[0];
              menuState[0] = 11;
              break dispatch;
            case 12:
              colorIndices[1] = colorIndices[1] + 1;
              if (colorIndices[1] >= 16) {
                colorIndices[1] = 0;
              }
              saveData[3] = (byte) colorIndices[1];
              menuState[0] = 11;
              break dispatch;
            case 13:
              colorIndices[2] = colorIndices[2] + 1;
              if (colorIndices[2] >= 16) {
                colorIndices[2] = 0;
              }
              saveData[5] = (byte) colorIndices[2];
              menuState[0] = 11;
              break dispatch;
            case 14:
              colorIndices[3] = colorIndices[3] + 1;
              if (colorIndices[3] >= 16) {
                colorIndices[3] = 0;
              }
              saveData[7] = (byte) colorIndices[3];
              menuState[0] = 11;
              break;
            default:
              break;
            }
          }
        }
        break;
      // Opens help, then falls through into case 1 so its first frame is handled at once.
      case 12:
        transitionType = 1;
        transitionDelay = 5;
        openHelp();
        menuState[3] = 2;
        menuState[1] = 0;
        menuState[0] = 1;
        fullRedraw = true;
      case 1:
        {
          // updateHelp may change fullRedraw; the saved value is restored so the flag set by input
          // survives.
          boolean savedRedraw = fullRedraw;
          updateHelp(helpPage);
          fullRedraw = savedRedraw;
          // The confirm keys leave help for the target stored in menuState[8]. The back key below
          // runs after this check, so if both are held the editor wins.
          if ((keyState & 0x41020) > 0) {
            fullRedraw = true;
            menuState[0] = menuState[8];
            transitionType = 1;
            transitionDelay = 12;
            playTrack(7);
          }
          if ((keyState & 0x2000) > 0) {
            menuState[0] = 0;
            transitionType = 1;
            transitionDelay = 12;
            fullRedraw = true;
            break dispatch;
          }
          break;
        }
      case 31:
        // Opening help sets the sub-step to 0, so this state starts the game as soon as it is
        // reached.
        switch (menuState[1]) {
        case 0:
          {
            loadSave();
            initState();
            Object pending = null;
            String name;
            // playerName is set to "" while a name is typed, so in that case the typed buffer is
            // used; otherwise the variant's default name is used.
            if (playerName == "") {
              name = nameInput;
            } else if (saveData[0] == 0) {
              name = defaultNameA;
            } else {
              name = defaultNameB;
            }
            // Clears 20 bytes, room for ten characters; a typed name is at most eight.
            for (int index = 0; index < 20; index++) {
              saveData[index + 10] = 0;
            }
            // store the name as two bytes per character
            for (int index = 0; index < name.length(); index++) {
              char ch = name.charAt(index);
              // Low byte first, then high byte: 'A' stores 65 then 0.
              saveData[10 + (index << 1)] = (byte) ch;
              saveData[10 + (index << 1) + 1] = (byte) (ch >> 8);
            }
            // Any exception in this block is discarded, and whatever was assigned before it stays
            // set.
            try {
              health = 250;
              maxHealth = 250;
              score = 0;
              stage = 0;
              saveData[86] = 127;
              resetPending = 1;
              lives = 3;
              // Appearance bytes 2 to 7 and 9 go to 90 to 96, and 1500 to 1509 receive the variant
              // and all nine appearance bytes.
              saveData[90] = saveData[2];
              saveData[91] = saveData[3];
              saveData[92] = saveData[4];
              saveData[93] = saveData[5];
              saveData[94] = saveData[6];
              saveData[95] = saveData[7];
              saveData[96] = saveData[9];
              saveData[1500] = saveData[0];
              saveData[1501] = saveData[1];
              saveData[1502] = saveData[2];
              saveData[1503] = saveData[3];
              saveData[1504] = saveData[4];
              saveData[1505] = saveData[5];
              saveData[1506] = saveData[6];
              saveData[1507] = saveData[7];
              saveData[1508] = saveData[8];
              saveData[1509] = saveData[9];
            } catch (Exception ignored) {}
            // The extra save runs only when saveData[78] is 1.
            if (saveData[78] == 1) {
              markFlagAndSave();
            }
            lives = 3;
            switchScreen(98, 4);
            break;
          }
        case 1:
          menuState[0] = 11;
          break;
        default:
          break;
        }
        fullRedraw = true;
        break dispatch;
      default:
        break;
      }
      return;
    case 2:
      // footerDirty only goes from false to true here, so a full redraw leaves the footer marked
      // until it is painted.
      if (!footerDirty) {
        footerDirty = fullRedraw;
      }
      switch (menuState[0]) {
      case 0:
        {
          if (fullRedraw) {
            redrawAll();
            fullRedraw = false;
          } else {
            if (nameEntryMode == 1) {
              drawNameField();
            }
            if (nameCommitted == 1) {
              drawNameField();
              nameCommitted = 0;
            }
            if (valueChanged == 1 || cursorMoved == 1) {
              valueChanged = 0;
              cursorMoved = 0;
              // Partial repaint by row: rows 4 to 7 redraw the row options, rows 8 to 10 defer
              // through rowDirty, and rows 11 to 14 redraw the slider whose column is the row
              // minus 11.
              switch (editState[3]) {
              case 4:
              case 5:
              case 6:
              case 7:
                drawRowOptions(screen);
                break;
              case 8:
              case 9:
              case 10:
                rowDirty = 1;
                break;
              case 11:
                sliderColumn = 0;
                drawColorSlider();
                break;
              case 12:
                sliderColumn = 1;
                drawColorSlider();
                break;
              case 13:
                sliderColumn = 2;
                drawColorSlider();
                break;
              case 14:
                sliderColumn = 3;
                drawColorSlider();
                break;
              default:
                break;
              }
            }
          }
          // Rows 8 to 10 show a blinking icon that switches between frames 7 and 8 every six
          // ticks: ticks 0 to 5 give 7 and ticks 6 to 11 give 8.
          if (editState[3] > 7 && editState[3] < 11) {
            screen.setColor(16777215);
            screen.fillRect(149, 231, 28, 24);
            iconSprite.draw(screen, 7 + tickCount / 6 % 2, 184, 263, 0, 0, 0);
          } else if (editState[3] > 10 && editState[3] < 15) {
            screen.setColor(16777215);
            screen.fillRect(149, 231, 28, 24);
          }
          int bounce = bounceOffsets[tickCount % 4];
          if (editState[3] > 3 && editState[3] < 8) {
            // Columns are 60 apart, so rows 4 to 7 put the pointer at x = 30, 90, 150 and 210;
            // rows 8 to 10 use row minus 7, giving 90 to 210.
            int x = 30 + (editState[3] - 4) * 60;
            screen.setColor(0);
            screen.fillRect(x - 7, 158, 14, 12);
            drawTriangle(screen, x, 164 - bounce, 10, 2, 4, 4215912);
          } else if (editState[3] > 7 && editState[3] < 11) {
            int x = 30 + (editState[3] - 7) * 60;
            screen.setColor(0);
            screen.fillRect(x - 7, 158, 14, 12);
            drawTriangle(screen, x, 164 - bounce, 10, 0, 4, 4215912);
            screen.setColor(16777215);
            // The side boxes are cleared only on the first frame after the cursor moves;
            // editState[4] then records that this is done.
            if (editState[4] != editState[3]) {
              screen.fillRect(93, 208, 12, 14);
              screen.fillRect(220, 208, 12, 14);
              editState[4] = editState[3];
            }
          } else if (editState[3] > 10 && editState[3] < 15) {
            int x = 30 + (editState[3] - 11) * 60;
            screen.setColor(0);
            screen.fillRect(x - 7, 158, 14, 12);
            drawTriangle(screen, x, 164 - bounce, 10, 0, 4, 4215912);
            screen.setColor(16777215);
            screen.fillRect(93, 208, 12, 14);
            screen.fillRect(220, 208, 12, 14);
            drawTriangle(screen, 105 - bounce, 214, 10, 3, 4, 4215912);
            drawTriangle(screen, bounce + 220, 214, 10, 1, 4, 4215912);
          }
          switch (editState[3]) {
          case 0:
            drawTitleBar();
            arrowSprite.draw(screen, 206, 162, 34, 0, 0, 0);
            break;
          case 1:
            drawNameField();
            if (nameEntryMode != 1) {
              iconSprite.draw(screen, 7 + tickCount / 6 % 2, 220, 88, 0, 0, 0);
            }
            break;
          case 2:
            drawPreview();
            arrowSprite.draw(screen, 355, 113, 90, 0, 0, 0);
            arrowSprite.draw(screen, 355, 201, 90, 1, 0, 0);
            break;
          case 3:
            drawPanel(false);
            break;
          default:
            break;
          }
          // The footer has three forms: the normal footer when not typing, the typing keys when
          // the buffer holds letters, and a cleared band with one entry when it is empty.
          if (nameEntryMode != 1) {
            if (footerDirty) {
              drawMenu(screen, 2);
              drawMenu(screen, 3);
              footerDirty = fullRedraw;
            }
          } else if (!nameInput.equals("?-------")) {
            drawMenu(screen, 8);
            drawMenu(screen, 7);
          } else {
            clearArea(screen, 0, 273, 240, 300);
            drawMenu(screen, 3);
          }
          flushScreen();
          if (editState[3] > 7 && editState[3] < 11) {
            int offset = bounceOffsets[tickCount % 4];
            drawTriangle(screen, 16 - offset, 214, 10, 3, 4, 4215912);
            drawTriangle(screen, offset + 75, 214, 10, 1, 4, 4215912);
          }
          break;
        }
      case 1:
        // The help screen repaints its background and flushes only on a full redraw; its box and
        // texts are drawn every frame.
        if (fullRedraw) {
          redrawAll();
          flushScreen();
        }
        drawBox(0, 0, 5, 88, 230, 136, 3, true);
        drawBox(15661055, 15661055, 5, 88, 230, 136, 3, false);
        drawHeaderIfNeeded(screen, 20);
        drawMenu(screen, 0);
        drawMenu(screen, 1);
        fullRedraw = false;
        break dispatch;
      default:
        break;
      }
      return;
    case 3:
      // Dropping these arrays forces phase 8 to rebuild them; resetPending makes the next preview
      // rebuild reload preset 0.
      colorIndices = null;
      rowPositions = null;
      keyChars = null;
      resetPending = 1;
      break;
    case 8:
      // loadStep picks the part of loading done in this call: step 0 allocates arrays and sprites,
      // and step 1 builds the input tables and names.
      switch (loadStep) {
      case 0:
        sprites = new Sprite[3];
        menuState = new byte[9];
        editState = new int[16];
        sprites[0] = loadSprite(140, 1, false);
        sprites[1] = loadSprite(141, 65535, false);
        sprites[2] = loadSprite(142, 31, false);
        // Halved to 3 when the preview actor's step is set.
        editState[15] = 6;
        scrollX = 0;
        scrollY = 0;
        boundsLeft = 0;
        boundsTop = 0;
        boundsRight = 0;
        boundsBottom = 0;
        targetActor = null;
        return;
      case 1:
        saveData[112] = 0;
        colorIndices = new int[5];
        // characters reachable from each key; '!' ends a shorter group
        (keyChars = new char[9][4])[0][0] = 'A';
        keyChars[0][1] = 'B';
        keyChars[0][2] = 'C';
        keyChars[0][3] = '!';
        keyChars[1][0] = 'D';
        keyChars[1][1] = 'E';
        keyChars[1][2] = 'F';
        keyChars[1][3] = '!';
        keyChars[2][0] = 'G';
        keyChars[2][1] = 'H';
        keyChars[2][2] = 'I';
        keyChars[2][3] = '!';
        keyChars[3][0] = 'J';
        keyChars[3][1] = 'K';
        keyChars[3][2] = 'L';
        keyChars[3][3] = '!';
        keyChars[4][0] = 'M';
        keyChars[4][1] = 'N';
        keyChars[4][2] = 'O';
        keyChars[4][3] = '!';
        keyChars[5][0] = 'P';
        keyChars[5][1] = 'Q';
        keyChars[5][2] = 'R';
        keyChars[5][3] = 'S';
        keyChars[6][0] = 'T';
        keyChars[6][1] = 'U';
        keyChars[6][2] = 'V';
        keyChars[6][3] = '!';
        keyChars[7][0] = 'W';
        keyChars[7][1] = 'X';
        keyChars[7][2] = 'Y';
        keyChars[7][3] = 'Z';
        keyChars[8][0] = ' ';
        (rowPositions = new int[15])[0] = -1;
        rowPositions[3] = -1;
        rowPositions[2] = 73;
        for (int row = 11; row <= 14; row++) {
          rowPositions[row] = 164 + ((row - 10) * 12 + 1) + 2;
        }
        rowPositions[1] = -1;
        menuState[0] = 11;
        // playerName and the variant-0 default come from the same text entry, 173; the variant-1
        // default comes from 174.
        playerName = getText(textData, 173);
        defaultNameA = getText(textData, 173);
        defaultNameB = getText(textData, 174);
        editState[6] = -1;
        // Starts on variant 0 in sub-screen 11, so the first input tick builds the preview.
        saveData[0] = 0;
        menuState[0] = 11;
        fullRedraw = true;
        return;
      default:
        return;
      }
    default:
      return;
    }
  }
}

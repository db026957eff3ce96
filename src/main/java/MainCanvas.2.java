/*
 * Holds the game's shared static state and implements menu row drawing, menu key handling and
 * persistence of settings and the saved game in the MIDP record store. Menu state lives in
 * menuIndices (highlighted row and row count), menuIds (label id per row) and actionQueue with
 * actionPointer, which records up to three nested choices. handleMenuInput moves and confirms the
 * index and pushes choices, while drawInventoryRow renders one row from the same arrays and sets
 * cursor and hint flags. The byte helpers pack integers big-endian into the fixed 2375-byte
 * levelData, which syncSaveRecord fills from player, actor and GameState data and stores as the
 * first record of store 0, or reads back; loadSettings does the same for settingsBuffer in store
 * 1. Each store access works on the first enumerated record and closes the store in a finally
 * block.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable {
    static boolean gameStarted = false;
    /**
     * Chooses the screen the menu code lays out for; states 6, 9, 13 and 16 change how rows are
     * drawn and wrapped below.
     */
    static int screenState;
    static int subState;
    static int lastAction;
    private static boolean animating;
    private static long lastTime;
    private static boolean dirty = false;
    static Enemy[] actors;
    static Label[] frameSets;
    static Label[][] cellItems;
    static Actor[] actors2;
    static Label[] buttons;
    /**
     * When 3, the last row and the back key both go back instead of confirming; see
     * handleMenuInput.
     */
    static byte commandCode;
    static byte nextAction;
    private static long timeStamp;
    static byte selectedIndex;
    /**
     * Index into actionQueue of the choice now being made, rising as menus nest.
     */
    static int actionPointer;
    /**
     * The three nested menu choices, -1 until chosen; drawInventoryRow reads the first to decide
     * which rows get an arrow.
     */
    static byte[] actionQueue = {-1, -1, -1};
    private static short[] shortTable;
    static int frameCounter2 = 0;
    static int checksum = 0;
    static Label textRenderer;
    private static Image logoImage;
    private static Image cursorImage;
    private static Image iconImage;
    private static boolean forceExit;
    static int[] menuIds = new int[16];
    static String messageText;
    /**
     * Element 0 is the highlighted row and element 1 the row count; no other elements are read
     * here.
     */
    private static int[] menuIndices = new int[6];
    static int[] goldAmount = null;
    static int menuCount;
    static String currentCaption;
    private static byte optionMode;
    private static boolean hasSaveData;
    static int menuLength;
    private static boolean hasError;
    private static int cursorX;
    private static int cursorY;
    private static boolean hintVisible;
    private static boolean autoScroll;
    private static int menuX;
    private static int menuTop;
    private static int menuWidth;
    private static int rowHeight;
    private static int columnWidth;
    private static int lastChoice;
    static byte fontSize;
    /**
     * Byte 0 carries optionMode; the whole buffer is the single record of store 1.
     */
    private static byte[] settingsBuffer;
    /**
     * Image of the saved-game record, 2375 bytes, laid out by the fixed offsets used in
     * syncSaveRecord.
     */
    static byte[] levelData;
    static boolean backRequested;
    private static short[] animFrames2;
    public static int coins;
    public static boolean keyHeld;
    static Graphics screenGraphics;
    /**
     * A negative entry fires its action: 1 moves up, 2 moves down, 13 is back and 14 is confirm.
     */
    private static byte[] keyStates;
    private static long lastFrameTime;
    private static boolean fullVersion;
    private static boolean actionConfirmed;
    static boolean hardMode;
    static boolean isPrivacyShown;

    /**
     * Draws menu row `row` from the menu geometry fields and, as side effects, may rewrite menuIds
     * and sets forceExit, the cursor position and the hint flags.
     */
    private static void drawInventoryRow(int row, boolean showArrow) {
        if (screenState == 6) {
            if (fullVersion && menuIndices[1] == 6) {
                menuIds[2] = 212;
                if (GloftNYLF.useAltLayout) {
                    menuIds[1] = 215;
                } else {
                    menuIds[1] = 219;
                }
            } else if (fullVersion && menuIndices[1] == 7) {
                menuIds[3] = 212;
                if (GloftNYLF.useAltLayout) {
                    menuIds[2] = 215;
                } else {
                    menuIds[2] = 219;
                }
            }
        }

        // Ids 215 and 219 never reach drawing in the first seven slots; they become 190 here,
        // including any assigned just above.
        for(int slot = 0; slot < 7; ++slot) {
            if (menuIds[slot] == 215 || menuIds[slot] == 219) {
                menuIds[slot] = 190;
            }
        }

        int textX = menuX;
        // columnWidth serves as the spacing between rows: with menuTop 20, rowHeight 10 and
        // columnWidth 12, row 2 lands at y 55.
        int rowY = menuTop + rowHeight + row * columnWidth + 1;
        if (menuWidth == 124 && screenState != 13) {
            textX -= 11;
        }

        // Id 212 draws an icon instead of text and parks the cursor beside it.
        if (menuIds[row] == 212) {
            System.out.println(new StringBuffer().append("ddddddddddddddd=").append(row).append("  ").append(212).toString());
            screenGraphics.drawImage(iconImage, textX + 1 + 13, rowY + 2, 0);
            if (cursorImage != null && optionMode != 1) {
                // Centres on a 128-pixel width: menuWidth 124 gives 251 / 2 - 16 = 109.
                cursorX = (128 + menuWidth - 1) / 2 - 1 - 15;
                cursorY = rowY + 2;
                hintVisible = true;
                autoScroll = true;
            }
        } else {
            autoScroll = false;
            // Screens 13 and 16 draw no text for ordinary rows.
            if (screenState != 13 && screenState != 16) {
                if (screenState == 9) {
                    textX += 14;
                    textRenderer.draw(screenGraphics, GloftNYLF.getLabel(menuIds[row]), textX - 5, rowY + 1, 20, 0);
                } else {
                    // The id is replaced in menuIds itself, so every later draw of this row also
                    // shows 218.
                    if (screenState == 6 && menuIds[row] == 216) {
                        menuIds[row] = 218;
                    }

                    textX += 14;
                    textRenderer.draw(screenGraphics, GloftNYLF.getLabel(menuIds[row]), textX, rowY + 1, 20, 0);
                }
            }
        }

        // The flag reflects the row drawn last; with stats[24] at 60, row 1 (limit 100) sets it
        // while rows 0 and 2 clear it.
        if (lastChoice == 1 && actionPointer == 1 && (row == 0 && actors2[0].stats[24] < 20 || row == 1 && actors2[0].stats[24] < 100 || row == 2 && actors2[0].stats[24] < 50)) {
            forceExit = true;
        } else {
            forceExit = false;
        }

        if (showArrow && row < menuIndices[1]) {
            int arrowAllowed = 1;
            int code;
            if (actionPointer == 1) {
                // Combinations of first choice and row that have no follow-up menu
                int[] noArrowCodes = new int[]{32, 48, 1, 17, 33, 2, 18, 34, 50, 3, 19, 35, 51};
                // The first choice sits in the low four bits and the row above them: first choice
                // 2 on row 1 gives 18, which is listed, so no arrow.
                code = actionQueue[0] + (row << 4);

                for(int k = 0; k < noArrowCodes.length; ++k) {
                    if (noArrowCodes[k] == code) {
                        arrowAllowed = 0;
                        break;
                    }
                }
            }

            if (arrowAllowed != 0) {
                textRenderer.draw(screenGraphics, ">", menuX + 1 + menuWidth - 8, rowY + 1, 20, 0);
            }
        }

        // Option mode 1 never shows the hint, whatever the row set.
        if (optionMode == 1) {
            hintVisible = false;
        }

    }

    /**
     * Steps menuIndices[0] on up or down, then wraps it with (i + n) % n, so -1 with n = 5 becomes
     * 4 and 5 becomes 0.
     */
    private static void wrapMenuIndex() {
        if (keyStates[1] < 0) {
            --menuIndices[0];
        }

        if (keyStates[2] < 0) {
            ++menuIndices[0];
        }

        // Screen 6 wraps over two fewer rows than the count, so the last two rows are never
        // highlighted.
        int shortCount = menuIndices[1] - 2;
        if (screenState != 6) {
            menuIndices[0] = (menuIndices[0] + menuIndices[1]) % menuIndices[1];
        } else {
            menuIndices[0] = (menuIndices[0] + shortCount) % shortCount;
        }
    }

    /**
     * Handles confirm, back and up/down for the current menu; topLevel decides whether confirm
     * sets nextAction or records a nested choice in actionQueue.
     */
    private static void handleMenuInput(boolean topLevel) {
        if (actionConfirmed || keyStates[14] < 0) {
            boolean selecting = topLevel;
            // With commandCode 3 the last row acts as back at the top level; a nested menu does
            // nothing on confirm there.
            if (menuIndices[0] == menuIndices[1] - 1 && commandCode == 3) {
                if (selecting) {
                    nextAction = 0;
                    backRequested = true;
                }
            } else if (selecting) {
                lastAction = commandCode;
                nextAction = 34;
            } else {
                // The third choice under first and second choices 0 is stored through
                // GameState.lookupTable rather than as the raw index.
                if (actionPointer == 2 && actionQueue[0] == 0 && actionQueue[1] == 0) {
                    actionQueue[actionPointer] = (byte)GameState.lookupTable[selectedIndex];
                } else {
                    actionQueue[actionPointer] = selectedIndex;
                }

                // The scene is redrawn only after the queue entry has been stored.
                GameState.drawScene(screenGraphics, false);
            }
        }

        if (keyStates[13] < 0) {
            if (topLevel) {
                if (commandCode == 3) {
                    nextAction = 0;
                    backRequested = true;
                } else if (actionPointer <= 0) {
                    nextAction = (byte)15;
                } else {
                    --actionPointer;
                    GameState.fillScreen(screenGraphics, 4);
                }
            } else {
                --actionPointer;
                GameState.fillScreen(screenGraphics, 4);
            }
        }

        // Up wraps from row 0 to the last row; with 4 rows, 0 becomes 3.
        if (keyStates[1] < 0) {
            if (menuIndices[0] > 0) {
                --menuIndices[0];
            } else {
                menuIndices[0] = menuIndices[1] - 1;
            }

            // After the wrap the index is always in range, so this guard leaves it unchanged.
            selectedIndex = (byte)(menuIndices[0] >= 0 ? menuIndices[0] : 0);
        }

        if (keyStates[2] < 0) {
            if (menuIndices[0] < menuIndices[1] - 1) {
                ++menuIndices[0];
            } else {
                menuIndices[0] = 0;
            }

            // Down wraps from the last row to 0, and the clamp likewise never changes the result.
            selectedIndex = (byte)(menuIndices[0] < menuIndices[1] - 1 ? menuIndices[0] : menuIndices[1] - 1);
        }

    }

    /**
     * Big-endian: 300 is stored as bytes 1 and 44.
     */
    private static void writeShort(short value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value >>> 8);
        buffer[offset + 1] = (byte)value;
    }

    /**
     * Masks each byte, so the result is unsigned 0 to 65535; a stored -1 reads back as 65535 until
     * cast to short.
     */
    private static int readShort(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 8 | buffer[offset + 1] & 255;
    }

    /**
     * High byte first, the same order readInt expects.
     */
    private static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value >> 24);
        buffer[offset + 1] = (byte)(value >>> 16);
        buffer[offset + 2] = (byte)(value >>> 8);
        buffer[offset + 3] = (byte)value;
    }

    static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    /**
     * Shifts by 56, 48 and so on down to 0, so byte k holds bits 63 - 8k down to 56 - 8k.
     */
    private static void writeLong(long value, byte[] buffer, int offset) {
        for(int k = 0; k < 8; ++k) {
            buffer[offset + k] = (byte)((int)(value >>> 56 - (k << 3)));
        }

    }

    /**
     * Inverse of writeLong; each byte is masked before widening so sign bits do not spread into
     * higher bytes.
     */
    static long readLong(byte[] buffer, int offset) {
        return (long)(buffer[offset] & 255) << 56 | (long)(buffer[offset + 1] & 255) << 48 | (long)(buffer[offset + 2] & 255) << 40 | (long)(buffer[offset + 3] & 255) << 32 | (long)(buffer[offset + 4] & 255) << 24 | (long)(buffer[offset + 5] & 255) << 16 | (long)(buffer[offset + 6] & 255) << 8 | (long)(buffer[offset + 7] & 255);
    }

    // Settings live in record store 1; its first byte is the option mode.
    private static boolean loadSettings(boolean write, boolean probe) {
        // write without probe saves optionMode; any other combination reads it back. Returns false
        // on an empty store, a zero-length record or any exception, such as a record longer than
        // settingsBuffer.
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            // Opened with create true, so the first call makes an empty store.
            store = RecordStore.openRecordStore(new StringBuffer().append("My Life in New York").append(1).toString(), true);
            records = store.enumerateRecords(null, null, false);
            if (!probe && write) {
                settingsBuffer[0] = optionMode;
                if (records.hasNextElement()) {
                    // Only the first record is ever replaced; later records are left untouched.
                    store.setRecord(records.nextRecordId(), settingsBuffer, 0, settingsBuffer.length);
                } else {
                    store.addRecord(settingsBuffer, 0, settingsBuffer.length);
                }
            } else {
                try {
                    byte[] record;
                    // On an empty store nextRecordId throws, which the catch below reports as no
                    // settings.
                    if ((record = store.getRecord(records.nextRecordId())).length >= 1) {
                        System.arraycopy(record, 0, settingsBuffer, 0, record.length);
                        optionMode = settingsBuffer[0];
                        if (probe) {
                            return true;
                        }
                    } else {
                        return false;
                    }
                } catch (InvalidRecordIDException ex) {
                    records.reset();
                    return false;
                }
            }

            return true;
        } catch (Exception ex) {
            return false;
        } finally {
                    // The enumeration is destroyed and the store closed on every path, the early
                    // returns included.
                    if (records != null) {
                        records.destroy();
                    }

                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreException ignored) {
                        }
                    }

        }
    }

    /**
     * Writes a blank save: with fontSize 0, syncSaveRecord stores the buffer with byte 0 zero,
     * which later probes report as no save.
     */
    private static void initSaveBuffer() {
        try {
            levelData = new byte[2375];
            // Offset 2368 is the coins byte in the save layout.
            levelData[2368] = -2;
            fontSize = 0;
            syncSaveRecord(true, false, false);
        } catch (Exception ex) {
        }

    }

    // The saved game lives in record store 0 as one fixed-size record.
    static boolean syncSaveRecord(boolean write, boolean probe, boolean skipRestore) {
        // A write on screen 8 while saveFlags[0] is 0 skips the store entirely and reports
        // success.
        if (write && screenState == 8 && GameState.saveFlags != null && GameState.saveFlags[0] == 0) {
            return true;
        } else {
            // write without probe packs state into levelData and stores it; otherwise the first
            // record is loaded. probe only reports whether byte 0 is non-zero, and skipRestore
            // loads the buffer without copying fields back.
            RecordStore store = null;
            RecordEnumeration records = null;

            try {
                if (levelData == null) {
                    levelData = new byte[2375];
                }

                store = RecordStore.openRecordStore(new StringBuffer().append("My Life in New York").append(0).toString(), true);
                records = store.enumerateRecords(null, null, false);
                if (!probe && write) {
                    Actor player;
                    int index;
                    // fontSize doubles as the save marker in byte 0; when it is 0 the buffer is
                    // written as it stands and the method returns false.
                    if (fontSize == 0) {
                        levelData[0] = fontSize;
                        if (records.hasNextElement()) {
                            store.setRecord(records.nextRecordId(), levelData, 0, levelData.length);
                        } else {
                            store.addRecord(levelData, 0, levelData.length);
                        }
                        return false;
                    } else {
                        levelData[0] = fontSize;
                        player = actors2[0];

                        // Stat 9 of each actor goes to 2346 + index, so indices up to 19 fill
                        // bytes 2347 to 2365, just before the flag bytes at 2366.
                        for(index = 1; index < actors2.length; ++index) {
                            int slot;
                            if ((slot = GameState.findSlot(index)) >= 0) {
                                levelData[2346 + index] = (byte)actors2[slot].stats[9];
                            }
                        }

                        if (Actor.chapterDone) {
                            levelData[2366] = 1;
                        } else {
                            levelData[2366] = 0;
                        }

                        if (Actor.eventReady) {
                            levelData[2367] = 1;
                        } else {
                            levelData[2367] = 0;
                        }

                        // coins is truncated to one byte.
                        levelData[2368] = (byte)coins;
                        if (keyHeld) {
                            levelData[2369] = 1;
                        } else {
                            levelData[2369] = 0;
                        }

                        if (GameState.hardMode) {
                            levelData[2370] = 1;
                        } else {
                            levelData[2370] = 0;
                        }

                        // Player stats start at offset 2; a statCount up to 25 ends them before
                        // the position at 27.
                        for(index = 0; index < Actor.statCount; ++index) {
                            levelData[2 + index] = (byte)player.stats[index];
                        }

                        // Positions at 27 and 31, stats[24] at 35, frameCounter2 at 39, gold at
                        // 40, flags at 48 to 61, then 16 timers from 62 to 189, 24 cooldowns from
                        // 190 to 237 and items from 238.
                        writeInt(player.position[0], levelData, 27);
                        writeInt(player.position[1], levelData, 31);
                        writeInt(player.stats[24], levelData, 35);
                        levelData[39] = (byte)frameCounter2;
                        writeLong(GameState.goldAmount, levelData, 40);
                        System.arraycopy(GameState.saveFlags, 0, levelData, 48, 2);
                        System.arraycopy(Actor.pendingFlags, 0, levelData, 50, 4);

                        for(index = 0; index < 4; ++index) {
                            levelData[58 + index] = Actor.unlocked[index] ? (byte)1 : (byte)0;
                        }

                        for(index = 0; index < 16; ++index) {
                            writeLong(Actor.timers[index], levelData, 62 + (index << 3));
                        }

                        for(index = 0; index < 24; ++index) {
                            writeShort((short)Actor.cooldowns[index], levelData, 190 + (index << 1));
                        }

                        System.arraycopy(player.itemTable, 0, levelData, 238, player.itemTable.length);

                        // Up to 64 longs from 278 to 789; slots past messageText's length keep
                        // whatever bytes levelData already held.
                        for(index = 0; index < 64; ++index) {
                            if (index < GameState.messageText.length) {
                                writeLong(GameState.messageText[index], levelData, 278 + (index << 3));
                            }
                        }

                        for(index = 0; index < 168; ++index) {
                            levelData[815 + index] = (byte)Actor.hitScratch[index];
                        }

                        writeInt(Actor.textFlags, levelData, 983);

                        // Up to 200 characters at 987, zero-padded; only the low byte of each char
                        // is kept.
                        for(index = 0; index < 200; ++index) {
                            if (Actor.currentText != null && index < Actor.currentText.length()) {
                                levelData[987 + index] = (byte)Actor.currentText.charAt(index);
                            } else {
                                levelData[987 + index] = 0;
                            }
                        }

                        // Caption bytes 1520 to 1529, padded with -127 rather than zero.
                        for(index = 0; index < 10; ++index) {
                            if (index < currentCaption.length()) {
                                levelData[1520 + index] = (byte)currentCaption.charAt(index);
                            } else {
                                levelData[1520 + index] = -127;
                            }
                        }

                        int saved = 0;

                        // Actors with tile data are packed into 49-byte entries from 1530: index
                        // byte, 24 stats, 21 state bytes and 3 tile bytes; 16 entries end at 2313,
                        // before the checksum at 2324.
                        for(int actorIndex = 1; actorIndex < actors2.length; ++actorIndex) {
                            Actor actor = actors2[actorIndex];
                            int base = 1530 + saved * 49;
                            if (actor == null || actor.tileData == null) {
                                continue;
                            }

                            // Only 16 actor entries fit in the record
                            if (saved >= 16) {
                                // Returning here leaves the store unwritten for this call, though
                                // the finally block still closes it.
                                return false;
                            }

                            levelData[base] = (byte)actorIndex;

                            for(int stat = 0; stat < 24; ++stat) {
                                levelData[base + 1 + stat] = (byte)actor.stats[stat];
                                if (stat == 1) {
                                    // The second stat is stored less 145
                                    byte[] buffer = levelData;
                                    int pos = base + 1 + stat;
                                    // A stat of 200 is stored as byte 55.
                                    buffer[pos] = (byte) (buffer[pos] - 145);
                                }
                            }

                            System.arraycopy(actor.state, 0, levelData, base + 25, 21);

                            for(int tile = 0; tile < 3; ++tile) {
                                levelData[base + 46 + tile] = actor.tileData[tile];
                            }

                            ++saved;
                        }

                        // Checksum, animation shorts and scene index fill 2324 to 2345;
                        // animFrames2 must hold at most seven entries to stay below 2342.
                        writeInt(checksum, levelData, 2324);

                        for(index = 0; index < animFrames2.length; ++index) {
                            writeShort(animFrames2[index], levelData, 2328 + (index << 1));
                        }

                        writeInt(Actor.sceneIndex, levelData, 2342);
                        // pageIndex is kept as one byte at 2371.
                        levelData[2371] = (byte)Actor.pageIndex;
                        if (records.hasNextElement()) {
                            store.setRecord(records.nextRecordId(), levelData, 0, levelData.length);
                        } else {
                            store.addRecord(levelData, 0, levelData.length);
                        }
                    }
                } else {
                    try {
                        byte[] record;
                        // A record shorter than 2375 bytes counts as no save; a longer one
                        // overflows levelData and is caught below as a failure.
                        if ((record = store.getRecord(records.nextRecordId())).length >= 2375) {
                            System.arraycopy(record, 0, levelData, 0, record.length);
                            // Cooldowns are restored on every successful read, probes included,
                            // once Actor.cooldowns exists.
                            if (Actor.cooldowns != null) {
                                for(int k = 0; k < 24; ++k) {
                                    Actor.cooldowns[k] = readShort(levelData, 190 + (k << 1));
                                }
                            }

                            if (probe) {
                                // A probe also sets fontSize from byte 0 and returns whether it is
                                // non-zero.
                                if ((fontSize = levelData[0]) != 0) {
                                    return true;
                                }

                                return false;
                            }

                            // Only these fields are copied back here; the rest of the record stays
                            // in levelData.
                            if (!skipRestore) {
                                // frameCounter2 comes back as a signed byte, so values above 127
                                // return negative.
                                frameCounter2 = levelData[39];
                                checksum = readInt(levelData, 2324);

                                for(int k = 0; k < animFrames2.length; ++k) {
                                    animFrames2[k] = (short)readShort(levelData, 2328 + (k << 1));
                                }

                                Actor.sceneIndex = readInt(levelData, 2342);
                                GameState.buttons = true;
                            }

                            return true;
                        }

                        return false;
                    } catch (InvalidRecordIDException ex) {
                        records.reset();
                        return false;
                    }
                }

                return true;
            } catch (Exception ex) {
                return false;
            } finally {
                    if (records != null) {
                        records.destroy();
                    }

                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreException ignored) {
                        }
                    }

            }
        }
    }
}

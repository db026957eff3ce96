/*
 * Turns touch points into key presses and menu selections for the game's screens, and draws the
 * touch overlays. Two hit-test tables share the work: cellTable holds fixed on-screen key cells,
 * and spriteSlots holds per-screen touch regions filled by allocateSprites and addSprite. Each
 * update call either counts down a queued key or runs handleKey, which tests the cells first and
 * otherwise dispatches on GameController.screenMode to checkTouch, checkSwipe and
 * applyScrollAction. These write their results into GameController's static fields. onPress
 * prepares a unit drag on screen mode 13 that handleKey completes on release, and all state is
 * static, so every instance shares it.
 */
import javax.microedition.lcdui.Graphics;

final class TouchKeypad {
   /**
    * Sizes are given in units of a 400-wide layout and scaled to ScreenConfig.screenWidth with
    * integer division, so this one is 130 at width 800 and 39 at width 240.
    */
   static final int keySizeA = 65 * ScreenConfig.screenWidth / 400;
   static final int drawCellAt = 45 * ScreenConfig.screenWidth / 400;
   static final int drawCell = 48 * ScreenConfig.screenWidth / 400;
   static final int keySizeD = 46 * ScreenConfig.screenWidth / 400;
   static final int keySizeE = 92 * ScreenConfig.screenWidth / 400;
   static final int keySizeF = 41 * ScreenConfig.screenWidth / 400;
   static final int keySizeG = 64 * ScreenConfig.screenWidth / 400;
   static final int keySizeH = 35 * ScreenConfig.screenWidth / 400;
   static final int keySizeI = 76 * ScreenConfig.screenWidth / 400;
   static final int keySizeJ = 35 * ScreenConfig.screenWidth / 400;
   private static int marginTop = 20 * ScreenConfig.screenWidth / 400;
   /**
    * iconOffsetX and iconOffsetY serve as the width and height of the slot that layoutButtons
    * places at (164, 254).
    */
   private static int iconOffsetX = 71 * ScreenConfig.screenWidth / 400;
   private static int iconOffsetY = 103 * ScreenConfig.screenWidth / 400;
   /**
    * layoutButtons passes panelWidth, panelOffsetY, panelHeight and panelGap to addSprite in that
    * order, so they act as the panel slot's x, y, width and height.
    */
   static final int panelWidth = 192 * ScreenConfig.screenWidth / 400;
   static final int panelHeight = 138 * ScreenConfig.screenWidth / 400;
   static final int panelGap = 51 * ScreenConfig.screenWidth / 400;
   private static int panelOffsetY = 119 * ScreenConfig.screenWidth / 400;
   static final int highlightWidth = 170 * ScreenConfig.screenWidth / 400;
   static final int highlightHeight = 180 * ScreenConfig.screenWidth / 400;
   static final int labelHeight = 25 * ScreenConfig.screenWidth / 400;
   static final int cellWidth = 45 * ScreenConfig.screenWidth / 400;
   static final int cellHeight = 40 * ScreenConfig.screenWidth / 400;
   static final int cellSpacing = 5 * ScreenConfig.screenWidth / 400;
   static final int textPadding = 5 * ScreenConfig.screenWidth / 400;
   private static int smallMargin = 20 * ScreenConfig.screenWidth / 400;
   /**
    * handleKey uses these as the y coordinate of the cells it places in screen mode 32, indexed by
    * stateValues[3]. Unlike the sizes around them, they are not scaled.
    */
   private static int[] columnOffsets = new int[]{96, 115, 146, 164, 197, 215, 215, 233, 233, 252, 252, 272, 272};
   private static int gutter = 8 * ScreenConfig.screenWidth / 400;
   /**
    * This equals keySizeA and is the width of the five left-column cells that screen mode 7 opens.
    */
   static final int halfKeySizeA = keySizeA;
   /**
    * Half the cell width, so a label drawn at x 5 + labelOffsetX sits at the centre of a cell
    * starting at x 5; labelOffsetY does the same vertically within a row.
    */
   private static int labelOffsetX = halfKeySizeA >> 1;
   /**
    * Five rows and six gutters share the height left after drawCellAt: with width 400 and height
    * 240, (240 - 48 - 45) / 5 = 29.
    */
   private static int rowHeight = (ScreenConfig.screenHeight - 6 * gutter - drawCellAt) / 5;
   private static int labelOffsetY = rowHeight >> 1;
   /**
    * Each row top is one gutter and one row height below the previous one, so the example above
    * gives 8, 45, 82, 119 and 156.
    */
   private static int rowY1 = gutter;
   private static int rowY2 = rowY1 + gutter + rowHeight;
   private static int rowY3 = rowY2 + gutter + rowHeight;
   private static int rowY4 = rowY3 + gutter + rowHeight;
   private static int rowY5 = rowY4 + gutter + rowHeight;
   static final int buttonWidth = 60 * ScreenConfig.screenWidth / 400;
   static final int buttonHeight = 60 * ScreenConfig.screenWidth / 400;
   static final int buttonHalfWidth = buttonWidth >> 1;
   static final int buttonHalfHeight = buttonHeight >> 1;
   private static int rowSpacing = 40 * ScreenConfig.screenWidth / 400;
   private static int screenRowA = 100 * ScreenConfig.screenWidth / 400;
   static final int okWidth = 135 * ScreenConfig.screenWidth / 400;
   static final int okHeight = 47 * ScreenConfig.screenWidth / 400;
   static final int okMargin = 20 * ScreenConfig.screenWidth / 400;
   static final int borderWidth = 5 * ScreenConfig.screenWidth / 400;
   static final int menuWidth = ScreenConfig.screenWidth - (borderWidth << 1);
   static final int quarterWidth = ScreenConfig.screenWidth >> 2;
   static final int quarterHeight = ScreenConfig.screenHeight >> 2;
   static final int threeQuarterWidth = ScreenConfig.screenWidth * 3 >> 2;
   static final int halfQuarterWidth = ScreenConfig.screenWidth >> 2;
   static final int halfQuarterHeight = ScreenConfig.screenHeight >> 2;
   static final int eighthWidth = ScreenConfig.screenWidth >> 2;
   static final int wideButtonWidth = 200 * ScreenConfig.screenWidth / 400;
   static final int wideButtonHeight = 120 * ScreenConfig.screenWidth / 400;
   static final int innerMargin = 10 * ScreenConfig.screenWidth / 400;
   /**
    * stepA and stepB are one eighth of GameController.scrollDistance; applyScrollAction uses them
    * as the per-call scroll step in screen modes 16 and 18.
    */
   static final int frameCountA = GameController.scrollDistance;
   private static int stepA = frameCountA >> 3;
   static final int frameCountB = GameController.scrollDistance;
   private static int stepB = frameCountB >> 3;
   static final int titleY = 126 * ScreenConfig.screenWidth / 400;
   private static int iconSlotA = 16 * ScreenConfig.screenWidth / 400;
   private static int iconSlotB = 16 * ScreenConfig.screenWidth / 400;
   static final int titleWidth = titleY + 10 * ScreenConfig.screenWidth / 400 + 26;
   static final int iconGap = 11 * ScreenConfig.screenWidth / 400;
   static final int keyGapS = -7 * ScreenConfig.screenWidth / 400;
   /**
    * These are (x, y) touch coordinates that this class reads but only ever resets to -1. Pair 7/8
    * is tested against cells and slots, pair 3/4 must lie inside the swipe area, and pairs 1/2 and
    * 5/6 are the other points checkSwipe measures against.
    */
   static int cursorSlot1 = -1;
   static int cursorSlot2 = -1;
   static int cursorSlot3 = -1;
   static int cursorSlot4 = -1;
   static int cursorSlot5 = -1;
   static int cursorSlot6 = -1;
   static int cursorSlot7 = -1;
   static int cursorSlot8 = -1;
   /**
    * These input flags are read here and never written. pressedThisFrame picks the press branches,
    * while hasTouchHeld and hasKeyHeld pick hover-only and swipe handling.
    */
   static boolean hasTouchHeld = false;
   static boolean hasKeyHeld = false;
   static boolean pressedThisFrame = false;
   /**
    * In screen mode 7, a press inside touchSprite toggles inTouchMode, which opens or closes the
    * five-key column drawn by drawDisplay. Closing that column sets sessionStarted.
    */
   public static Sprite touchSprite = null;
   public static boolean inTouchMode = false;
   public static boolean sessionStarted = false;
   /**
    * Slot under the point after the last checkTouch, or -1 on a miss. lastHoveredIndex keeps the
    * last hit and is not cleared on a miss.
    */
   static int hoveredIndex = -1;
   static int lastHoveredIndex = -1;
   /**
    * Starts as -1 (hoveredIndex's initial value); checkTouch sets it to the slot that was pressed.
    */
   static int selectedIndex = hoveredIndex;
   /**
    * Cell hit by the last handleKey, or -1. update clears it and requests a redraw.
    */
   static int matchedCellIndex = -1;
   /**
    * A queued key. checkTouch or handleKey stores its code and hold count, and update sends it
    * once pendingFrames has counted below zero.
    */
   private static int pendingKeyCode = -1;
   private static boolean pendingKeyActive = false;
   /**
    * onPress sets this to the spriteId of a picked kind-5 unit, or to -1.
    */
   public static int pendingSpriteId = -1;
   private static int pendingFrames = -1;
   /**
    * Slot that drawSelection last drew highlighted, so the next call can restore it to plain.
    */
   static int highlightedIndex = -1;
   /**
    * onPress stores the touched world x in selectedRow and y in selectedCol, then may replace them
    * with the pixel position of the chosen cell. selectedCellPos holds that cell's column and row.
    */
   public static int selectedRow = -1;
   public static int selectedCol = -1;
   private static int[] selectedCellPos = new int[2];
   /**
    * dragActive marks a press on screen mode 13 that still awaits its release. dragLocked makes
    * onPress ignore presses while handleKey finishes that drag.
    */
   private static boolean dragActive = false;
   private static boolean dragLocked = false;
   /**
    * addSprite fills the slots in order up to spriteCapacity; spriteCount counts the filled ones,
    * and checkTouch scans only those.
    */
   static Sprite[] spriteSlots = null;
   private static int spriteCount;
   private static int spriteCapacity;
   /**
    * True while the focused unit walks to a dragged target. update waits for the walk to finish
    * and then calls resetSelection.
    */
   public static boolean inputLocked = false;
   /**
    * Receives the synthesised keyPressed/keyReleased pairs. Because it is static, the last
    * TouchKeypad constructed sets it for all instances.
    */
   private static GameController gameState;
   private static int[] keyCodes = new int[]{1, 6, 2, 5, 49, 51, 55, 57};
   // per cell: x, y, width, height, key code, active flag, hold frames
   private static int[][] cellTable = new int[][]{{-1, -1, -1, -1, 48, 0, 0}, {-1, -1, -1, -1, 49, 0, 0}, {-1, -1, -1, -1, 50, 0, 0}, {-1, -1, -1, -1, 51, 0, 0}, {-1, -1, -1, -1, 52, 0, 0}, {-1, -1, -1, -1, 53, 0, 0}, {-1, -1, -1, -1, 54, 0, 0}, {-1, -1, -1, -1, 55, 0, 0}, {-1, -1, -1, -1, 56, 0, 0}, {-1, -1, -1, -1, 57, 0, 0}, {-1, -1, -1, -1, '#', 0, 0}, {-1, -1, -1, -1, 42, 0, 0}, {-1, -1, -1, -1, ScreenConfig.offsetX, 0, 0}, {-1, -1, -1, -1, ScreenConfig.offsetY, 0, 0}};
   public static int lastKeyCode = -1;

   /**
    * Stores the shared controller and marks no cell selected with (-1, -1). The array is
    * re-created only if it is null.
    */
   public TouchKeypad(GameController controller) {
      gameState = controller;
      if(selectedCellPos == null) {
         selectedCellPos = new int[2];
      }

      selectedCellPos[0] = -1;
      selectedCellPos[1] = -1;
   }

   /**
    * Discards any earlier slots and starts an empty table of the given capacity. It also forgets
    * the hover and cancels a queued key, so an index from the old table is not reused.
    */
   public static void allocateSprites(int capacity) {
      spriteSlots = null;
      spriteSlots = new Sprite[capacity];
      spriteCapacity = capacity;
      spriteCount = 0;
      hoveredIndex = -1;
      pendingKeyCode = -1;
      pendingKeyActive = false;
   }

   /**
    * Drops any recorded hover (1) or scroll request (2 or 3) held in pendingAction.
    */
   public static void clearPending() {
      GameController.pendingAction = 0;
   }

   /**
    * Drops the slot table. After this, checkTouch reports no hover and addSprite adds nothing
    * until allocateSprites runs again; layoutAlphabetKeys builds its keys only while the table is
    * null.
    */
   public static void clearSprites() {
      spriteSlots = null;
   }

   /**
    * Adds a slot with key code 53 and hold -1, so its key is sent during the press itself.
    */
   public final void addSpriteDefault(int x, int y, int width, int height, int keyCode) {
      addSprite(x, y, width, height, 53, -1);
   }

   /**
    * Appends one slot, and ignores the call once spriteCount reaches spriteCapacity or before any
    * table exists. holdFrames -1 sends the key during the press; 0 or more queues it for update.
    */
   public static void addSprite(int x, int y, int width, int height, int keyCode, int holdFrames) {
      if(spriteCount != spriteCapacity && spriteSlots != null) {
         spriteSlots[spriteCount] = new Sprite(x, y, width, height, keyCode, holdFrames);
         ++spriteCount;
      }
   }

   /**
    * The scan takes the first filled slot that contains the point, so lower slots win where
    * regions overlap. While a queued key still has frames left (pendingFrames > 0), the call
    * returns and keeps the previous hover.
    */
   private void checkTouch(int touchX, int touchY) {
      if(pendingFrames > 0) {
         return;
      }

      hoveredIndex = -1;
      if(spriteSlots == null) {
         return;
      }

      for(int slot = 0; slot < spriteCount; ++slot) {
         if(spriteSlots[slot].contains(touchX, touchY)) {
            hoveredIndex = slot;
            lastHoveredIndex = slot;
            break;
         }
      }

      if(hoveredIndex < 0) {
         return;
      }

      // A press either queues the slot's key for update (holdFrames 0 or more) or sends press and
      // release at once. A touch held without a held key records only pendingAction 1, which the
      // highlight drawers check.
      if(pressedThisFrame) {
         if(spriteSlots[hoveredIndex].holdFrames > -1) {
            pendingFrames = spriteSlots[hoveredIndex].holdFrames;
            pendingKeyCode = spriteSlots[hoveredIndex].keyCode;
            pendingKeyActive = true;
         } else {
            int keyCode = spriteSlots[hoveredIndex].keyCode;
            gameState.keyPressed(keyCode);
            gameState.keyReleased(keyCode);
         }

         selectedIndex = hoveredIndex;
      } else if(hasTouchHeld && !hasKeyHeld) {
         GameController.pendingAction = 1;
      }

   }

   /**
    * Returns the sub-state of screen mode 13, or -1 before stateValues exists.
    */
   private static int currentMode() {
      return GameController.stateValues != null?GameController.stateValues[0]:-1;
   }

   /**
    * Uses strict bounds, so a point on any edge is outside; hitCell, by contrast, counts edges as
    * inside.
    */
   private static boolean inRect(int pointX, int pointY, int x, int y, int width, int height) {
      return pointX > x && pointX < x + width && pointY > y && pointY < y + height;
   }

   /**
    * Turns a drag that begins inside the rectangle into a scroll request. A difference of more
    * than 15 sets pendingAction 3 (back, only if scrollIndex > 0) or 2 (forward), and sets 0 at
    * either end of the list. Differences of 15 or less leave pendingAction unchanged. Example: in
    * mode 16 with cursorSlot1 300, cursorSlot5 280 and scrollIndex 2, the delta is 20, giving 3.
    */
   private void checkSwipe(int x, int y, int width, int height) {
      if(inRect(cursorSlot3, cursorSlot4, x, y, width, height)) {
         int delta;
         // Modes 16 and 18 measure along the first coordinate of the pairs and the default along
         // the second. Mode 7 ignores a swipe whose other point is still inside the rectangle.
         switch(GameController.screenMode) {
         case 7:
            delta = cursorSlot6 - cursorSlot4;
            if(inRect(cursorSlot5, cursorSlot6, x, y, width, height)) {
               return;
            }
            break;
         case 16:
            delta = cursorSlot1 - cursorSlot5;
            break;
         case 18:
            delta = cursorSlot1 - cursorSlot5;
            break;
         default:
            delta = cursorSlot2 - cursorSlot6;
         }

         if(delta > 15) {
            if(GameController.scrollIndex > 0) {
               GameController.pendingAction = 3;
            } else {
               GameController.pendingAction = 0;
            }
         } else if(delta < -15) {
            // Forward is allowed only while scrollIndex is below scrollLimit - pageSize; for
            // example, limit 10 and page 4 allow indexes 0 to 5.
            if(GameController.scrollIndex < GameController.scrollLimit - GameController.pageSize) {
               GameController.pendingAction = 2;
            } else {
               GameController.pendingAction = 0;
            }
         }

      }
   }

   /**
    * Keeps one entry highlighted in a list whose entries sit at table rows baseRow + index. When
    * the hover moves, it redraws the old entry plain with its plainLabelRow label, then draws
    * highlightFrame and the highlightLabelRow label on the current hover. A label row of -1 skips
    * that label.
    */
   public final void drawSelection(int table, int baseRow, int plainLabelRow, int highlightLabelRow, int highlightFrame) {
      if(highlightedIndex != hoveredIndex) {
         int previous = highlightedIndex;
         if(previous != -1) {
            GameController.drawCell(table, baseRow + previous, 0, 0);
            if(plainLabelRow != -1) {
               // Label ids come from cellIds at scrollIndex + index, with the mask keeping only
               // the low 28 bits.
               GameController.drawSprite(GameController.cellIds[GameController.scrollIndex + previous] & 268435455, table, plainLabelRow + previous, 0, 0);
            }
         }

         highlightedIndex = hoveredIndex;
      }

      int current = hoveredIndex;
      if(current != -1) {
         short spriteX = GameController.getSpriteX(table, baseRow + current, 2);
         short spriteY = GameController.getSpriteX(table, baseRow + current, 3);
         GameController.spriteSheets[6].draw(GameController.spriteSheet, highlightFrame, spriteX, spriteY, 0, 0, 0);
         if(highlightLabelRow != -1) {
            GameController.drawCellSprite(GameController.cellIds[GameController.scrollIndex + current] & 268435455, table, highlightLabelRow + current, 0, 0, 0);
         }
      }

   }

   /**
    * Called repeatedly during a scroll. Below the threshold it only adds scrollStep to
    * scrollOffset. On the call where |scrollOffset| equals the threshold, it shifts the index and
    * keeps moving; past it, the scroll ends and the step and pendingAction are cleared. The new
    * index is returned, not stored, so the caller must write it to scrollIndex.
    */
   public final int stepScroll(int threshold) {
      int index = GameController.scrollIndex;
      if(Math.abs(GameController.scrollOffset) < threshold) {
         GameController.scrollOffset += GameController.scrollStep;
      } else if(Math.abs(GameController.scrollOffset) == threshold) {
         int step;
         switch(GameController.screenMode) {
         case 18:
            // Mode 18 moves by a whole page, or by the entire list when the list is shorter than a
            // page.
            if(GameController.scrollLimit < GameController.pageSize) {
               step = GameController.scrollLimit;
            } else {
               step = GameController.pageSize;
            }
            break;
         default:
            step = 1;
         }

         // Example: threshold 24 and scrollStep -8 give offsets -8, -16 and -24; at -24 the index
         // grows by 1, capped at scrollLimit - 1, and the next call sees 32 and stops. The index
         // changes only when the offset lands exactly on ±threshold, so this depends on the
         // threshold being a multiple of the step.
         if(GameController.scrollOffset == threshold) {
            if((index -= step) < 0) {
               index = 0;
            }
         } else if(GameController.scrollOffset == -threshold && (index += step) > GameController.scrollLimit - step) {
            index = GameController.scrollLimit - step;
         }

         GameController.scrollOffset += GameController.scrollStep;
      } else {
         GameController.scrollActive = false;
         GameController.scrollOffset = 0;
         GameController.scrollStep = 0;
         GameController.needsRedraw = true;
         GameController.pendingAction = 0;
      }

      return index;
   }

   /**
    * Starts the scroll that checkSwipe requested: action 2 gives a negative step and action 3 a
    * positive one. A value of 1 or less leaves scrollStep at 0 and does not set scrollActive. The
    * step is stepA or stepB in modes 16 and 18, otherwise 24, and the action is always consumed.
    */
   private void applyScrollAction() {
      int step;
      switch(GameController.screenMode) {
      case 16:
         step = stepA;
         break;
      case 18:
         step = stepB;
         break;
      default:
         step = 24;
      }

      GameController.scrollStep = 0;
      if(GameController.pendingAction > 1) {
         GameController.scrollActive = true;
         if(GameController.pendingAction == 2) {
            GameController.scrollStep = -step;
         } else {
            GameController.scrollStep = step;
         }
      }

      GameController.pendingAction = 0;
   }

   /**
    * Cells take priority over screen logic, with cells 12 and 13 (which clearAllCells never
    * clears) tested before cells 0 to 11. Any cell hit, pressed or not, ends the call, so the
    * screen's slots get no hover while the point is over a cell. Otherwise the switch mostly calls
    * checkTouch and copies hoveredIndex into the field that screen reads, offset by scrollIndex in
    * scrolled lists; cases that break fall through to reset currentIndex.
    */
   private void handleKey() {
      boolean handled;
      matchedCellIndex = -1;

      for(int cell = 12; cell < cellTable.length; ++cell) {
         if(isCellActive(cell) && hitCell(cell, cursorSlot7, cursorSlot8)) {
            matchedCellIndex = cell;
            break;
         }
      }

      if(matchedCellIndex == -1) {
         for(int cell = 0; cell < 12; ++cell) {
            if(isCellActive(cell) && hitCell(cell, cursorSlot7, cursorSlot8)) {
               matchedCellIndex = cell;
               GameController.needsRedraw = true;
               break;
            }
         }
      }

      if(matchedCellIndex == -1) {
         handled = false;
      } else if(pressedThisFrame) {
         // The cell's hold count decides what happens. -1 (from setCellTouch) sends press and
         // release now and ends any drag; 0 or more (from setCell) queues the key for update.
         pendingFrames = cellTable[matchedCellIndex][6];
         if(pendingFrames > -1) {
            pendingKeyCode = cellTable[matchedCellIndex][4];
            pendingKeyActive = true;
         } else {
            int cell = matchedCellIndex;
            dragActive = false;
            gameState.keyPressed(cellTable[cell][4]);
            gameState.keyReleased(cellTable[cell][4]);
         }

         handled = true;
      } else {
         handled = true;
      }

      if(handled) {
         return;
      }

      switch(GameController.screenMode) {
      case 0:
         // Slots map onto mainMenu entries shifted by menuOffset. A slot past the end of the menu
         // clears menuHover, and pressing entry 0 calls showMenu.
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            if(hoveredIndex + GameController.menuOffset < GameController.mainMenu.length) {
               GameController.menuHover = hoveredIndex + GameController.menuOffset;
               if(pressedThisFrame && GameController.menuHover == 0) {
                  GameController.showMenu();
               }
               return;
            }

            GameController.menuHover = -1;
            return;
         }

         GameController.menuHover = -1;
         return;
      case 3:
      case 10:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            GameController.currentIndex = hoveredIndex;
            return;
         }

         GameController.currentIndex = -1;
         return;
      case 4:
         checkTouch(cursorSlot7, cursorSlot8);
         return;
      case 5:
      case 26:
      case 29:
         checkTouch(cursorSlot7, cursorSlot8);
         return;
      case 6:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            // When pressed, the first and last slots choose pageSelection 0 or 1, and the last one
            // then becomes slot 0 so the icon branch handles it. Slots below iconTable.length are
            // icons, the next six are tabs whose offset from iconTable.length becomes pageState,
            // and later slots are panels.
            if((hoveredIndex == spriteSlots.length - 1 || hoveredIndex == 0) && pressedThisFrame) {
               if(hoveredIndex == 0) {
                  GameController.pageSelection = 0;
               } else {
                  GameController.pageSelection = 1;
                  hoveredIndex = 0;
               }
            }

            if(hoveredIndex < GameController.iconTable.length) {
               if(GameController.pageState != 0) {
                  GameController.pageMode = 0;
               } else {
                  GameController.pageMode = 1;
               }

               GameController.pageFlag = 0;
               GameController.refreshPage();
               GameController.pageIndex = hoveredIndex;
               if(GameController.pageState == 2) {
                  GameController.dirtyFlags |= 4;
               }

               GameController.pageState = 0;
               spriteSlots[GameController.iconTable.length + 6 + 1].setBounds(panelWidth, panelOffsetY, panelHeight, panelGap);
               GameController.pageMode = -1;
               clearCell(4);
               clearCell(6);
               // Only icon 2122 gets touch cells 4 and 6, built around table-52 entries 19 and 20;
               // for any other icon both cells stay cleared.
               if(GameController.iconTable[GameController.pageIndex] == 2122) {
                  int[] leftRect = getSpriteBounds(52, 19);
                  // Each cell covers three times the sprite's width and twice its height, centred
                  // on the sprite: a sprite from (100, 50) to (120, 70) gives a cell at (80, 40)
                  // sized 60 by 40.
                  setCellTouch(4, leftRect[0] - (leftRect[2] - leftRect[0]), leftRect[1] - (leftRect[3] - leftRect[1] >> 1), (leftRect[2] - leftRect[0]) * 3, leftRect[3] - leftRect[1] << 1);
                  int[] rightRect = getSpriteBounds(52, 20);
                  setCellTouch(6, rightRect[0] - (rightRect[2] - rightRect[0]), rightRect[1] - (rightRect[3] - rightRect[1] >> 1), (rightRect[2] - rightRect[0]) * 3, rightRect[3] - rightRect[1] << 1);
               }
            } else if(hoveredIndex < GameController.iconTable.length + 6) {
               if(pressedThisFrame) {
                  clearCell(4);
                  clearCell(6);
                  GameController.pageFlag = 1;
                  GameController.pageIndex = -1;
                  // dirtyFlags is marked with 4 only when the tab actually changes.
                  if(GameController.pageState != hoveredIndex - GameController.iconTable.length) {
                     GameController.dirtyFlags |= 4;
                  }

                  GameController.pageState = hoveredIndex - GameController.iconTable.length;
                  GameController.refreshPage();
                  // Tab 0 uses cell pairs from entries 107 and 108 and gives the extra slots zero
                  // size. Other tabs use entries 33 and 34 and restore the first panel slot; the
                  // second panel slot is enabled only on tab 1 while statValues[13] is positive.
                  if(GameController.pageState == 0) {
                     GameController.pageMode = 1;
                     GameController.pageDetail = 0;
                     int[] leftRect = getSpriteBounds(52, 107);
                     setCellTouch(4, leftRect[0] - (leftRect[2] - leftRect[0]), leftRect[1] - (leftRect[3] - leftRect[1] >> 1), (leftRect[2] - leftRect[0]) * 3, leftRect[3] - leftRect[1] << 1);
                     int[] rightRect = getSpriteBounds(52, 108);
                     setCellTouch(6, rightRect[0] - (rightRect[2] - rightRect[0]), rightRect[1] - (rightRect[3] - rightRect[1] >> 1), (rightRect[2] - rightRect[0]) * 3, rightRect[3] - rightRect[1] << 1);
                     spriteSlots[GameController.iconTable.length + 6 + 2].setBounds(799, 479, 0, 0);
                     spriteSlots[GameController.iconTable.length + 6].setBounds(799, 479, 0, 0);
                     spriteSlots[GameController.iconTable.length + 6].setBounds(799, 479, 0, 0);
                  } else {
                     GameController.pageMode = 0;
                     int[] leftRect = getSpriteBounds(52, 33);
                     setCellTouch(4, leftRect[0] - (leftRect[2] - leftRect[0]), leftRect[1] - (leftRect[3] - leftRect[1] >> 1), (leftRect[2] - leftRect[0]) * 3, leftRect[3] - leftRect[1] << 1);
                     int[] rightRect = getSpriteBounds(52, 34);
                     setCellTouch(6, rightRect[0] - (rightRect[2] - rightRect[0]), rightRect[1] - (rightRect[3] - rightRect[1] >> 1), (rightRect[2] - rightRect[0]) * 3, rightRect[3] - rightRect[1] << 1);
                     spriteSlots[GameController.iconTable.length + 6].setBounds(799, 479, 0, 0);
                     spriteSlots[GameController.iconTable.length + 6].setBounds(799, 479, 0, 0);
                     spriteSlots[GameController.iconTable.length + 6 + 1].setBounds(panelWidth, panelOffsetY, panelHeight, panelGap);
                     if(GameController.pageState == 1) {
                        if(GameController.statValues[13] <= 0) {
                           spriteSlots[GameController.iconTable.length + 6 + 2].setBounds(799, 479, 0, 0);
                        } else {
                           spriteSlots[GameController.iconTable.length + 6 + 2].setBounds(panelWidth, highlightWidth, panelHeight, panelGap);
                        }
                     } else {
                        spriteSlots[GameController.iconTable.length + 6 + 2].setBounds(799, 479, 0, 0);
                     }
                  }

                  // Tab 2 additionally gives the first panel slot zero size.
                  if(GameController.pageState == 2) {
                     spriteSlots[GameController.iconTable.length + 6 + 1].setBounds(799, 479, 0, 0);
                  }

                  GameController.pageFlag = 2;
               }
            } else if(pressedThisFrame) {
               spriteSlots[GameController.iconTable.length + 6 + 1].setBounds(panelWidth, panelOffsetY, panelHeight, panelGap);
               clearCell(4);
               clearCell(6);
               GameController.pageIndex = -1;
               GameController.pageFlag = 2;
               if((GameController.pageMode = hoveredIndex - (GameController.iconTable.length + 6)) == 0) {
                  GameController.pageMode = 0;
                  if(GameController.pageState == 0) {
                     GameController.pageMode = 1;
                     GameController.pageDetail = 0;
                     int[] leftRect = getSpriteBounds(52, 107);
                     setCellTouch(4, leftRect[0] - (leftRect[2] - leftRect[0]), leftRect[1] - (leftRect[3] - leftRect[1] >> 1), (leftRect[2] - leftRect[0]) * 3, leftRect[3] - leftRect[1] << 1);
                     int[] rightRect = getSpriteBounds(52, 108);
                     setCellTouch(6, rightRect[0] - (rightRect[2] - rightRect[0]), rightRect[1] - (rightRect[3] - rightRect[1] >> 1), (rightRect[2] - rightRect[0]) * 3, rightRect[3] - rightRect[1] << 1);
                  } else {
                     int[] leftRect = getSpriteBounds(52, 33);
                     setCellTouch(4, leftRect[0] - (leftRect[2] - leftRect[0]), leftRect[1] - (leftRect[3] - leftRect[1] >> 1), (leftRect[2] - leftRect[0]) * 3, leftRect[3] - leftRect[1] << 1);
                     int[] rightRect = getSpriteBounds(52, 34);
                     setCellTouch(6, rightRect[0] - (rightRect[2] - rightRect[0]), rightRect[1] - (rightRect[3] - rightRect[1] >> 1), (rightRect[2] - rightRect[0]) * 3, rightRect[3] - rightRect[1] << 1);
                     if(GameController.pageState == 1) {
                        if(GameController.statValues[13] <= 0) {
                           spriteSlots[GameController.iconTable.length + 6 + 2].setBounds(799, 479, 0, 0);
                        } else {
                           spriteSlots[GameController.iconTable.length + 6 + 2].setBounds(panelWidth, highlightWidth, panelHeight, panelGap);
                        }
                     }
                  }
               } else {
                  if(GameController.pageMode == 1) {
                     GameController.pageDetail = 0;
                     int[] leftRect = getSpriteBounds(52, 107);
                     setCellTouch(4, leftRect[0] - (leftRect[2] - leftRect[0]), leftRect[1] - (leftRect[3] - leftRect[1] >> 1), (leftRect[2] - leftRect[0]) * 3, leftRect[3] - leftRect[1] << 1);
                     int[] rightRect = getSpriteBounds(52, 108);
                     setCellTouch(6, rightRect[0] - (rightRect[2] - rightRect[0]), rightRect[1] - (rightRect[3] - rightRect[1] >> 1), (rightRect[2] - rightRect[0]) * 3, rightRect[3] - rightRect[1] << 1);
                     if(GameController.pageState == 1) {
                        if(GameController.statValues[13] <= 0) {
                           spriteSlots[GameController.iconTable.length + 6 + 2].setBounds(799, 479, 0, 0);
                        } else {
                           spriteSlots[GameController.iconTable.length + 6 + 2].setBounds(panelWidth, highlightWidth, panelHeight, panelGap);
                        }
                     } else {
                        spriteSlots[GameController.iconTable.length + 6 + 2].setBounds(799, 479, 0, 0);
                     }
                  } else {
                     GameController.pageMode = 1;
                     GameController.pageDetail = 1;
                     int[] leftRect = getSpriteBounds(52, 126);
                     setCellTouch(4, leftRect[0] - (leftRect[2] - leftRect[0]), leftRect[1] - (leftRect[3] - leftRect[1] >> 1), (leftRect[2] - leftRect[0]) * 3, leftRect[3] - leftRect[1] << 1);
                     int[] rightRect = getSpriteBounds(52, 127);
                     setCellTouch(6, rightRect[0] - (rightRect[2] - rightRect[0]), rightRect[1] - (rightRect[3] - rightRect[1] >> 1), (rightRect[2] - rightRect[0]) * 3, rightRect[3] - rightRect[1] << 1);
                  }

                  if(GameController.pageState == 0) {
                     spriteSlots[GameController.iconTable.length + 6].setBounds(799, 479, 0, 0);
                  } else {
                     spriteSlots[GameController.iconTable.length + 6].setBounds(164, 254, iconOffsetX, iconOffsetY);
                  }
               }

               // The pressed panel slot itself gets the zero-size bounds at (799, 479) that
               // layoutButtons gives its empty slot.
               spriteSlots[hoveredIndex].setBounds(799, 479, 0, 0);
            }

            GameController.needsRedraw = true;
            return;
         }

         // With nothing under the point, the page index is cleared, and while pageFlag is 0 every
         // cell from 0 to 11 is cleared too.
         GameController.pageIndex = -1;
         if(GameController.pageFlag == 0) {
            clearAllCells();
            return;
         }
         return;
      case 7:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            GameController.currentIndex = hoveredIndex + GameController.scrollIndex;
         } else {
            GameController.currentIndex = -1;
         }

         // A press on touchSprite opens the five-key column (cells 1, 9, 7, 3 and 11 at x 5, one
         // per row) or closes it. Any other press forgets the swipe points.
         if(pressedThisFrame) {
            if(touchSprite.contains(cursorSlot7, cursorSlot8)) {
               if(!inTouchMode) {
                  setCellTouch(1, 5, rowY1, halfKeySizeA, rowHeight);
                  setCellTouch(9, 5, rowY2, halfKeySizeA, rowHeight);
                  setCellTouch(7, 5, rowY3, halfKeySizeA, rowHeight);
                  setCellTouch(3, 5, rowY4, halfKeySizeA, rowHeight);
                  setCellTouch(11, 5, rowY5, halfKeySizeA, rowHeight);
               } else {
                  clearAllCells();
                  sessionStarted = true;
               }

               inTouchMode = !inTouchMode;
               GameController.needsRedraw = true;
               return;
            }

            cursorSlot3 = -1;
            cursorSlot4 = -1;
            cursorSlot5 = -1;
            cursorSlot6 = -1;
            return;
         }
         return;
      case 8:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            GameController.currentIndex = hoveredIndex + GameController.scrollIndex;
            GameController.needsRedraw = true;
            return;
         }

         GameController.currentIndex = -1;
         return;
      case 13:
         switch(currentMode()) {
         case 0:
            // Sub-state 0 completes a drag started in onPress. Nothing happens while a limit is
            // set and limitValue is below getLimit(limitIndex).
            if(GameController.hasLimit && GameController.limitValue < GameController.getLimit(GameController.limitIndex)) {
               return;
            }

            int itemSlot;
            Unit transport;
            // Each item carried by the pending focus unit's transport has stats[4] lowered by one;
            // the pending focus is cleared afterwards.
            if((itemSlot = GameController.findItem(Unit.pendingFocusId)) >= 0 && (transport = GameController.spriteList[itemSlot].transport) != null && transport.items != null) {
               for(int item = 0; item < transport.items.length; ++item) {
                  if(transport.items[item] != null) {
                     --transport.items[item].stats[4];
                  }
               }
            }

            Unit.pendingFocusId = -1;
            if(dragActive) {
               Unit.focusLock = false;
               dragLocked = true;
               Unit focused = Unit.focusedUnit;
               // Only a focusMode of 3 or less, other than 2, can move. If
               // isPaused(selectedCellPos) is true, the drag is cancelled. Otherwise the unit
               // walks to selectedCellPos in mode 3 and inputLocked stays set until update sees
               // the walk end.
               if(Unit.focusMode <= 3 && Unit.focusMode != 2) {
                  if(GameController.isPaused(selectedCellPos)) {
                     dragActive = false;
                     inputLocked = false;
                     focused.setMode(0);
                     resetSelection();
                     dragLocked = false;
                     break;
                  }

                  dragActive = false;
                  // Shifting right by 4 divides a non-negative position by 16 to give the unit's
                  // cell, so posX 200 gives column 12.
                  int col = focused.posX >> 4;
                  int row = focused.posY >> 4;
                  focused.moveTo(GameController.cellToX(col, row), GameController.cellToY(col, row), selectedCellPos[0], selectedCellPos[1]);
                  focused.setMode(3);
                  Unit.focusActive = true;
                  Unit.focusTarget = -1;
                  inputLocked = true;
                  dragLocked = false;
                  return;
               }

               dragActive = false;
               inputLocked = false;
               resetSelection();
               dragLocked = false;
               break;
            }
            return;
         case 1:
         case 11:
            checkTouch(cursorSlot7, cursorSlot8);
            return;
         case 4:
            // With a sub-panel, the hover goes to stateValues[9]. A held touch over nothing, while
            // no slot is active, sets it to -1.
            if(GameController.hasSubPanel) {
               checkTouch(cursorSlot7, cursorSlot8);
               if(hoveredIndex != -1) {
                  GameController.stateValues[9] = hoveredIndex;
                  return;
               }

               if(GameController.activeSlot == -1 && hasTouchHeld) {
                  GameController.stateValues[9] = -1;
                  return;
               }
            }
            break;
         case 5:
            // While stateValues[17] is set, the hovered row, shifted by scrollIndex, goes to
            // stateValues[18], and a press applies any swipe recorded earlier.
            if(GameController.stateValues[17] != 0) {
               checkTouch(cursorSlot7, cursorSlot8);
               if(hoveredIndex != -1) {
                  GameController.stateValues[18] = GameController.scrollIndex + hoveredIndex;
               } else {
                  GameController.stateValues[18] = -1;
               }

               if(pressedThisFrame) {
                  applyScrollAction();
               }
            }
            break;
         case 15:
         case 27:
         case 38:
         case 43:
            checkTouch(cursorSlot7, cursorSlot8);
            if(hoveredIndex != -1) {
               GameController.flagBytes[1] = (byte)hoveredIndex;
               return;
            }

            GameController.flagBytes[1] = -1;
            return;
         case 50:
            checkTouch(cursorSlot7, cursorSlot8);
            if(hoveredIndex != -1) {
               GameController.currentIndex = hoveredIndex;
               return;
            }

            GameController.currentIndex = -1;
            return;
         default:
            break;
         }
         return;
      case 14:
         checkTouch(cursorSlot7, cursorSlot8);
         return;
      case 15:
         checkTouch(cursorSlot7, cursorSlot8);
         // While a choice is open, a press on one of the first five slots commits it as
         // choiceSelection. It marks dirtyFlags if the toggle was on or the choice changed, moves
         // slot 5 to (270, 238) at okWidth by okHeight, and clears cells 0 to 11.
         if(GameController.choiceState != 0) {
            if(hoveredIndex != -1) {
               if(pressedThisFrame && hoveredIndex < 5) {
                  if(GameController.toggleFlag) {
                     GameController.toggleFlag = !GameController.toggleFlag;
                     GameController.dirtyFlags |= 4;
                  } else if(GameController.choiceState != GameController.choiceIndex) {
                     GameController.dirtyFlags |= 4;
                  }

                  GameController.choiceState = GameController.choiceIndex;
                  GameController.choiceSelection = hoveredIndex;
                  GameController.choiceFlag = 0;
                  GameController.choiceCount = 0;
                  spriteSlots[5].setBounds(270, 238, okWidth, okHeight);
                  clearAllCells();
               }

               GameController.needsRedraw = true;
               return;
            }

            GameController.needsRedraw = true;
            return;
         }

         if(selectedIndex != -1) {
            GameController.needsRedraw = true;
            return;
         }
         return;
      case 16:
         // Hovering a slot selects that option and stops any scroll. While a key is held, the
         // swipe is measured; on a press with no scroll running, the recorded request is applied
         // and the swipe points are cleared.
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            GameController.selectedOption = hoveredIndex;
            GameController.optionFrame = 0;
            GameController.needsRedraw = true;
            GameController.scrollActive = false;
         }

         if(hasKeyHeld && !GameController.scrollActive) {
            checkSwipe(220, 190, 360, 270);
            return;
         }

         if(pressedThisFrame && !GameController.scrollActive) {
            applyScrollAction();
            cursorSlot3 = -1;
            cursorSlot4 = -1;
            cursorSlot5 = -1;
            cursorSlot6 = -1;
            return;
         }
         return;
      case 17:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            // In list mode 0, only a press moves currentIndex: it stores the previous index in
            // selectedIndex and loads iconId when listData exists. Other list modes track the
            // hover in listSelection.
            if(GameController.listMode == 0) {
               if(pressedThisFrame) {
                  if(selectedIndex != GameController.currentIndex) {
                     selectedIndex = GameController.currentIndex;
                  }

                  GameController.currentIndex = hoveredIndex + GameController.scrollIndex;
                  if(GameController.listData != null) {
                     GameController.iconId = GameController.cellIds[GameController.currentIndex];
                  }
               }
            } else {
               gameState.listSelection = hoveredIndex;
            }

            GameController.needsRedraw = true;
            return;
         }

         if(GameController.listMode != 0) {
            gameState.listSelection = -1;
            return;
         }
         break;
      case 18:
         // Same swipe handling as mode 16, over a different area and without slot hover.
         if(hasKeyHeld && !GameController.scrollActive) {
            checkSwipe(220, 290, 370, 170);
            return;
         }

         if(pressedThisFrame && !GameController.scrollActive) {
            applyScrollAction();
            cursorSlot3 = -1;
            cursorSlot4 = -1;
            cursorSlot5 = -1;
            cursorSlot6 = -1;
            return;
         }
         return;
      case 19:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            // Item mode 0 follows the hover unless itemLocked is set, and updates previewId when
            // preview data exists. Mode 2 follows the hover without a preview, and other modes
            // only redraw.
            if(GameController.itemMode == 0) {
               if(GameController.itemLocked) {
                  return;
               }

               GameController.currentIndex = hoveredIndex + GameController.scrollIndex;
               if(GameController.previewData != null) {
                  GameController.previewId = GameController.cellIds[GameController.currentIndex];
               }
            } else if(GameController.itemMode == 2) {
               GameController.currentIndex = hoveredIndex + GameController.scrollIndex;
            }

            GameController.needsRedraw = true;
            return;
         }

         GameController.currentIndex = -1;
         return;
      case 20:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            GameController.currentIndex = hoveredIndex + GameController.scrollIndex;
            return;
         }

         GameController.currentIndex = -1;
         GameController.needsRedraw = true;
         return;
      case 21:
         checkTouch(cursorSlot7, cursorSlot8);
         // While tabState equals tabCount, the hover picks the tab. In any other state, a last
         // press on one of the first three slots resets tabState to 0.
         if(GameController.tabState == GameController.tabCount) {
            if(hoveredIndex != -1) {
               GameController.tabSelection = hoveredIndex;
               GameController.currentIndex = hoveredIndex;
               return;
            }

            GameController.tabSelection = hoveredIndex;
            break;
         }

         if(selectedIndex != -1 && selectedIndex < 3) {
            GameController.tabState = 0;
            return;
         }
         return;
      case 22:
         checkTouch(cursorSlot7, cursorSlot8);
         // Like mode 21, but hover selection runs only while toolState equals toolCountA or
         // toolCountB.
         if(GameController.toolState != GameController.toolCountA && GameController.toolState != GameController.toolCountB) {
            if(selectedIndex != -1 && selectedIndex < 3) {
               GameController.toolState = 0;
               return;
            }
            return;
         }

         if(hoveredIndex != -1) {
            GameController.toolSelection = hoveredIndex;
            GameController.currentIndex = hoveredIndex;
            return;
         }

         GameController.toolSelection = hoveredIndex;
         break;
      case 23:
         checkTouch(cursorSlot7, cursorSlot8);
         // The hover is followed only while powerState equals toolCountB; otherwise a last press
         // on slot 0 or 1 resets powerState.
         if(GameController.powerState == GameController.toolCountB) {
            if(hoveredIndex != -1) {
               GameController.currentIndex = hoveredIndex;
               GameController.powerSelection = hoveredIndex;
               return;
            }

            GameController.currentIndex = -1;
            GameController.powerSelection = -1;
            return;
         }

         if(selectedIndex != -1 && selectedIndex < 2) {
            GameController.powerState = 0;
            return;
         }
         return;
      case 24:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            if(GameController.focusState == 0) {
               GameController.currentIndex = hoveredIndex;
            }

            GameController.needsRedraw = true;
         } else if(GameController.focusState == 0) {
            GameController.currentIndex = -1;
         }

         GameController.needsRedraw = true;
         return;
      case 27:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            // The hover, or -1, fills the current entry of itemSlots.
            GameController.itemSlots[GameController.itemSlotIndex] = hoveredIndex;
            return;
         }

         GameController.itemSlots[GameController.itemSlotIndex] = -1;
         return;
      case 28:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            GameController.selectedOption = hoveredIndex;
            GameController.optionFrame = 0;
            GameController.needsRedraw = true;
            GameController.scrollActive = false;
            switch(GameController.subMode) {
            case 0:
               GameController.currentIndex = hoveredIndex + GameController.scrollIndex;
               break;
            default:
               break;
            }
            return;
         }
         break;
      case 32:
         // While flagBytes[0] is 0, the hovered row becomes stateValues[3]. Rows 1 and 3 get the
         // single cell 5 at x 190, and every other row gets cells 4 and 6 at x 113 and 150, all at
         // that row's columnOffsets height. While flagBytes[0] is 1, the hover goes to
         // flagBytes[1].
         if(GameController.flagBytes[0] == 0) {
            checkTouch(cursorSlot7, cursorSlot8);
            if(hoveredIndex != -1) {
               GameController.stateValues[3] = hoveredIndex;
               int cellMode = 2;
               if(GameController.stateValues[3] != 0) {
                  if(GameController.stateValues[3] == 1) {
                     cellMode = 1;
                  } else if(GameController.stateValues[3] == 3) {
                     cellMode = 1;
                  }
               }

               if(cellMode == 1) {
                  clearCell(4);
                  clearCell(6);
                  setCellTouch(5, 190, columnOffsets[GameController.stateValues[3]], smallMargin, 15);
               } else {
                  clearCell(5);
                  setCellTouch(4, 113, columnOffsets[GameController.stateValues[3]], smallMargin, 15);
                  setCellTouch(6, 150, columnOffsets[GameController.stateValues[3]], smallMargin, 15);
               }

               GameController.spritesChanged = true;
            }
         }

         if(GameController.flagBytes[0] == 1) {
            checkTouch(cursorSlot7, cursorSlot8);
            if(hoveredIndex != -1) {
               GameController.flagBytes[1] = (byte)hoveredIndex;
               return;
            }
         }
         return;
      case 35:
         checkTouch(cursorSlot7, cursorSlot8);
         // Outside confirm states 1 and 2, a press on one of the first three slots, unless
         // confirmLocked is set, clears the toggle and records confirmSelection. In states 1 and
         // 2, the hover becomes the confirm choice.
         if(GameController.confirmState != 1 && GameController.confirmState != 2) {
            if(hoveredIndex != -1 && pressedThisFrame && hoveredIndex < 3 && !GameController.confirmLocked) {
               if(GameController.toggleFlag) {
                  GameController.toggleFlag = false;
               }

               GameController.confirmState = 0;
               GameController.confirmMode = 0;
               GameController.confirmSelection = hoveredIndex;
               return;
            }
            return;
         }

         if(hoveredIndex != -1) {
            GameController.confirmChoice = hoveredIndex;
            GameController.currentIndex = hoveredIndex;
            return;
         }

         GameController.confirmChoice = hoveredIndex;
         break;
      case 37:
         checkTouch(cursorSlot7, cursorSlot8);
         if(hoveredIndex != -1) {
            GameController.currentIndex = hoveredIndex + GameController.scrollIndex;
            return;
         }

         GameController.currentIndex = -1;
         return;
      case 38:
         checkTouch(cursorSlot7, cursorSlot8);
         int pressedKey;
         // A press on a slot passes that slot's key code to pendingItem and clears the hover; a
         // code of 0 counts as no press.
         if(!pressedThisFrame) {
            GameController.needsRedraw = true;
            pressedKey = 0;
         } else if(hoveredIndex != -1) {
            int slot = hoveredIndex;
            hoveredIndex = -1;
            GameController.needsRedraw = true;
            pressedKey = spriteSlots[slot].keyCode;
         } else {
            pressedKey = 0;
         }

         if(pressedKey != 0) {
            GameController.pendingItem = pressedKey;
         }
         return;
      default:
         return;
      }

      GameController.currentIndex = -1;
   }

   /**
    * Each call either advances a queued key or processes input. A queued key fires once
    * pendingFrames is below 0, so hold n fires on the (n + 2)th later call: hold 2 counts 2, 1, 0
    * and fires on the fourth. If the key came from a cell, both redraw flags are set.
    */
   public final void update() {
      if(pendingKeyActive) {
         if(pendingFrames > -1) {
            --pendingFrames;
            return;
         }

         pendingKeyActive = false;
         pendingFrames = -1;
         gameState.keyPressed(pendingKeyCode);
         gameState.keyReleased(pendingKeyCode);
         if(matchedCellIndex != -1) {
            matchedCellIndex = -1;
            GameController.needsRedraw = true;
            GameController.spritesChanged = true;
         }
      } else {
         if(matchedCellIndex != -1) {
            matchedCellIndex = -1;
            GameController.needsRedraw = true;
         }

         // With no press, touch or key held, the call only finishes a unit walk or passes a
         // still-active drag to handleKey, so screen mode 13 can act on the release.
         if(!pressedThisFrame && !hasTouchHeld && !hasKeyHeld) {
            if(inputLocked) {
               if(!Unit.focusedUnit.isMoving()) {
                  resetSelection();
               }
            } else if(dragActive) {
               handleKey();
            }
            return;
         }

         handleKey();
      }

   }

   /**
    * Forgets the selected point and cell, ends any drag or walk lock, and returns the focused
    * unit, if there is one, to mode 0.
    */
   public static void resetSelection() {
      selectedRow = -1;
      selectedCol = -1;
      selectedCellPos[0] = -1;
      selectedCellPos[1] = -1;
      dragActive = false;
      inputLocked = false;
      Unit focused;
      if((focused = Unit.focusedUnit) != null) {
         focused.setMode(0);
      }

      Unit.focusActive = false;
   }

   /**
    * Acts only on screen mode 13, sub-state 0, when unusedState is not 1. It records the touched
    * world point (touch plus cursorOffset) and its cell, then starts a drag that handleKey
    * finishes on release. A focusMode above 3, or equal to 2, clears the selection instead.
    */
   public final void onPress(int touchX, int touchY) {
      if(dragLocked) {
         return;
      }

      if(GameController.screenMode == 13 && currentMode() == 0 && GameController.unusedState != 1) {
         dragActive = false;
         inputLocked = false;
         if(Unit.focusMode > 3 || Unit.focusMode == 2) {
            selectedRow = -1;
            selectedCol = -1;
            selectedCellPos[0] = -1;
            selectedCellPos[1] = -1;
            return;
         }

         selectedRow = touchX + GameController.cursorOffsetX;
         selectedCol = touchY + GameController.cursorOffsetY;
         selectedCellPos = GameController.getCellPosition(selectedRow, selectedCol);
         dragActive = true;
         Unit best = null;
         int[] bestBounds = null;
         // The scan covers unitList entries below stateValues[39], from the highest index down,
         // and keeps live units with a non-zero selectable whose bounds contain the touch.
         int index = GameController.stateValues[39];

         // pick the touched unit whose centre is closest to the touch point
         while(--index >= 0) {
            Unit unit;
            if(!(unit = GameController.unitList[index]).dead && unit.selectable != 0) {
               int[] bounds = GameController.getUnitBounds(unit);
               if(GameController.containsPoint(touchX, touchY, bounds)) {
                  if(best == null) {
                     best = unit;
                     bestBounds = bounds;
                     continue;
                  }

                  // A centre is bounds[0] + half the width and bounds[1] + half the height, so
                  // bounds (100, 40, 30, 20) give (115, 50). On a tie, the earlier pick stays
                  // because the comparison is strict.
                  if(GameController.distanceSquared(touchX, touchY, bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1)) < GameController.distanceSquared(touchX, touchY, bestBounds[0] + (bestBounds[2] >> 1), bestBounds[1] + (bestBounds[3] >> 1))) {
                     best = unit;
                     bestBounds = bounds;
                  }
               }
            }
         }

         // Kind-5 entries of spriteList with stats[5] equal to 2 and flag 4096 set then compete,
         // hit-tested by their transport's bounds.
         index = GameController.stateValues[3];

         while(--index >= 0) {
            Unit unit;
            if((unit = GameController.spriteList[index]) != null && unit.kind == 5 && unit.stats[5] == 2 && (unit.flags & 4096) != 0) {
               int[] bounds = GameController.getUnitBounds(unit.transport);
               if(GameController.containsPoint(touchX, touchY, bounds)) {
                  if(best == null) {
                     best = unit;
                     bestBounds = bounds;
                     continue;
                  }

                  if(GameController.distanceSquared(touchX, touchY, bounds[0] + (bounds[2] >> 1), bounds[1] + (bounds[3] >> 1)) < GameController.distanceSquared(touchX, touchY, bestBounds[0] + (bestBounds[2] >> 1), bestBounds[1] + (bestBounds[3] >> 1))) {
                     best = unit;
                     bestBounds = bounds;
                  }
               }
            }
         }

         if(best != null) {
            // A kind-5 pick selects the first free cell of its stats[6] by stats[7] footprint,
            // with column offsets in the outer loop, and records its spriteId. If no cell is free,
            // the touched cell stays and pendingSpriteId keeps its old value.
            if(best.kind == 5) {
               for(int dx = 0; dx < best.stats[6]; ++dx) {
                  for(int dy = 0; dy < best.stats[7]; ++dy) {
                     int col = best.tileCol + dx;
                     int row = best.tileRow + dy;
                     if(GameController.isCellFree(col, row)) {
                        selectedCellPos[0] = col;
                        selectedCellPos[1] = row;
                        selectedRow = GameController.getCellX(selectedCellPos[0], selectedCellPos[1]);
                        selectedCol = GameController.getCellY(selectedCellPos[0], selectedCellPos[1]);
                        pendingSpriteId = best.spriteId;
                        return;
                     }
                  }
               }
               return;
            }

            pendingSpriteId = -1;
            // A kind-4 pick moves the selection to the first free neighbour, tried in the order
            // (col, row+1), (col+1, row), (col, row-1), (col-1, row). Other kinds, or no free
            // neighbour, keep the touched cell.
            if(best.kind == 4) {
               int col = best.tileCol;
               int row = best.tileRow;
               int[] neighbours = new int[]{col, row + 1, col + 1, row, col, row - 1, col - 1, row};

               for(int pair = 0; pair < neighbours.length; pair += 2) {
                  if(GameController.isCellFree(neighbours[pair], neighbours[pair + 1])) {
                     selectedCellPos[0] = neighbours[pair];
                     selectedCellPos[1] = neighbours[pair + 1];
                     selectedRow = GameController.getCellX(selectedCellPos[0], selectedCellPos[1]);
                     selectedCol = GameController.getCellY(selectedCellPos[0], selectedCellPos[1]);
                     return;
                  }
               }
            }
         } else {
            pendingSpriteId = -1;
         }
      }
   }

   /**
    * A cell counts only while its active flag is positive; the initial table and clearCell leave
    * the flag at 0.
    */
   private static boolean isCellActive(int cell) {
      return cellTable[cell][5] > 0;
   }

   /**
    * Deactivates the cell but keeps its rectangle, so getCellRect still returns the old bounds.
    */
   public static void clearCell(int cell) {
      cellTable[cell][5] = 0;
      cellTable[cell][6] = 0;
   }

   /**
    * Activates a cell whose key is sent through update after holdFrames counts down.
    */
   public static void setCell(int cell, int x, int y, int width, int height, int holdFrames) {
      cellTable[cell][0] = x;
      cellTable[cell][1] = y;
      cellTable[cell][2] = width;
      cellTable[cell][3] = height;
      cellTable[cell][5] = 1;
      cellTable[cell][6] = holdFrames;
   }

   /**
    * Activates a cell with hold -1, so handleKey sends its key on the press itself.
    */
   public static void setCellTouch(int cell, int x, int y, int width, int height) {
      cellTable[cell][0] = x;
      cellTable[cell][1] = y;
      cellTable[cell][2] = width;
      cellTable[cell][3] = height;
      cellTable[cell][5] = 1;
      cellTable[cell][6] = -1;
   }

   /**
    * Outlines the cell's rectangle in colour 0 with drawBox.
    */
   private static void drawCellItem(Graphics graphics, int cell, int style) {
      graphics.setColor(0);
      GameController.drawBox(graphics, cellTable[cell][0], cellTable[cell][1], cellTable[cell][2], cellTable[cell][3]);
   }

   /**
    * Edges count as inside, so a cell at x 10 with width 20 accepts x from 10 to 30. The active
    * flag is not tested here; handleKey checks isCellActive first.
    */
   public static boolean hitCell(int cell, int x, int y) {
      return x >= cellTable[cell][0] && x <= cellTable[cell][0] + cellTable[cell][2] && y >= cellTable[cell][1] && y <= cellTable[cell][1] + cellTable[cell][3];
   }

   /**
    * Only cells 0 to 11 are cleared; cells 12 and 13 keep their state.
    */
   public static void clearAllCells() {
      for(int cell = 0; cell < 12; ++cell) {
         clearCell(cell);
      }

   }

   /**
    * Builds the letter pad only while no slot table exists. Its 26 slots send codes 65 to 90 ('A'
    * to 'Z'), each queued with hold 2, in rows of eight centred in an 800-wide layout. The 27th
    * slot stays empty and checkTouch never scans it.
    */
   public final void layoutAlphabetKeys() {
      if(spriteSlots == null) {
         int headerHeight = GameController.spriteSheets[9].getHeight(39);
         int keyWidth = cellWidth;
         int keyHeight = cellHeight;
         int row = 0;
         int startX;
         // With screenWidth 400 a row is 8 × 45 + 7 × 5 = 395 wide, so startX is (800 - 395) >> 1
         // = 202.
         int x = startX = 800 - (keyWidth * 8 + 7 * cellSpacing) >> 1;
         // The first row starts below the header frame (sheet 9, frame 39), two paddings and one
         // label height.
         int y = headerHeight + textPadding * 2 + labelHeight;
         int column = 0;
         allocateSprites(27);

         for(int letter = 0; letter < 26; ++letter) {
            ++column;
            addSprite(x, y, keyWidth, keyHeight, letter + 65, 2);
            x += keyWidth + cellSpacing;
            // After eight keys the row wraps, so three full rows take 24 letters and the fourth
            // row holds the last two.
            if(column >= 8) {
               y += keyHeight + cellSpacing;
               x = startX;
               column = 0;
               if(++row >= 3) {
                  // the short last row is centred under the full rows
                  x = startX + 3 * (cellWidth + cellSpacing);
               }
            }
         }

         // A swipe or hover action left from the previous layout is dropped.
         GameController.pendingAction = 0;
      }

   }

   /**
    * Draws the five-key column opened in screen mode 7: it outlines cells 1, 9, 7, 3 and 11 and
    * centres labels matching their key codes 49, 57, 55, 51 and 42.
    */
   public final void drawDisplay(Graphics graphics) {
      if(inTouchMode) {
         drawCellItem(graphics, 1, 0);
         drawCellItem(graphics, 9, 0);
         drawCellItem(graphics, 7, 0);
         drawCellItem(graphics, 3, 0);
         drawCellItem(graphics, 11, 0);
         GameController.clearCell(0);
         GameController.drawText(graphics, "1", 5 + labelOffsetX, rowY1 + labelOffsetY, 3);
         GameController.drawText(graphics, "9", 5 + labelOffsetX, rowY2 + labelOffsetY, 3);
         GameController.drawText(graphics, "7", 5 + labelOffsetX, rowY3 + labelOffsetY, 3);
         GameController.drawText(graphics, "3", 5 + labelOffsetX, rowY4 + labelOffsetY, 3);
         GameController.drawText(graphics, "*", 5 + labelOffsetX, rowY5 + labelOffsetY, 3);
      }

   }

   /**
    * Returns a new array of x, y, width and height, so changing it does not alter the table.
    */
   public static int[] getCellRect(int cell) {
      int[] rect;
      (rect = new int[4])[0] = cellTable[cell][0];
      rect[1] = cellTable[cell][1];
      rect[2] = cellTable[cell][2];
      rect[3] = cellTable[cell][3];
      return rect;
   }

   /**
    * Fields 5 and 6 of the entry give the sheet and frame, and fields 2 and 3 give its position.
    * Callers here read the result as left, top, right, bottom and compute width as [2] - [0].
    */
   public static int[] getSpriteBounds(int table, int entry) {
      short[] entryData = GameController.spriteTable[table][entry];
      short sheet = entryData[5];
      short frame = entryData[6];
      Animation animation = GameController.spriteSheets[sheet];
      return GameController.getFrameRect(animation, frame, entryData[2], entryData[3], 0);
   }

   /**
    * Copies fields 2, 3, 5 and 6 of the entry as they are, without resolving the sheet and frame
    * the way getSpriteBounds does.
    */
   public static int[] getCellBounds(int table, int entry) {
      int[] bounds = new int[4];
      short[] entryData = GameController.spriteTable[table][entry];
      bounds[0] = entryData[2];
      bounds[1] = entryData[3];
      bounds[2] = entryData[5];
      bounds[3] = entryData[6];
      return bounds;
   }

   /**
    * Fills slots in the order that screen mode 6 in handleKey indexes. First come table-52 entries
    * 10 and 6, a fixed strip, and entry 7. Then six tabs at entries 41 to 46, sized from sheet 9
    * frame 111. Then the icon, panel and zero-size slots, and entry 11 last. Every slot sends key
    * 53 with hold 1.
    */
   public final void layoutButtons() {
      allocateSprites(8 + GameController.iconTable.length + 2);
      int[] bounds = getSpriteBounds(52, 10);
      addSprite(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 53, 1);
      bounds = getSpriteBounds(52, 6);
      addSprite(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 53, 1);
      addSprite(378, 70, 325, marginTop, 53, 1);
      bounds = getSpriteBounds(52, 7);
      addSprite(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 53, 1);
      int tabHeight = GameController.spriteSheets[9].getHeight(111);
      int tabWidth = GameController.spriteSheets[9].getWidth(111);

      for(int tab = 0; tab < 6; ++tab) {
         bounds = getSpriteBounds(52, tab + 41);
         addSprite(bounds[0], bounds[1], tabWidth, tabHeight, 53, 1);
      }

      addSprite(164, 254, iconOffsetX, iconOffsetY, 53, 1);
      addSprite(panelWidth, panelOffsetY, panelHeight, panelGap, 53, 1);
      addSprite(799, 479, 0, 0, 53, 1);
      bounds = getSpriteBounds(52, 11);
      addSprite(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 53, 1);
      GameController.pendingAction = 0;
   }

   /**
    * Uses fixed table 54 with rows from 19 and labels from 37. While a touch hovers (pendingAction
    * 1), it draws the hovered entry and its label plain. With no hover, it requests a redraw while
    * a key is held.
    */
   public final void drawTouchHighlight(int x, int y, int frame) {
      int labelRow = 37;
      int baseRow = 19;
      int table = 54;
      if(hoveredIndex == -1) {
         if(GameController.pendingAction == 1 && hasKeyHeld) {
            GameController.needsRedraw = true;
         }
      } else if(GameController.pendingAction == 1) {
         GameController.drawCell(table, baseRow + hoveredIndex, 0, 0);
         if(labelRow != -1) {
            GameController.drawSprite(GameController.cellIds[GameController.scrollIndex + hoveredIndex] & 268435455, table, labelRow + hoveredIndex, 0, 0);
         }
      }

   }

   /**
    * Works like drawTouchHighlight for any table, but draws sheet 6 frame 56, the frame drawPanel
    * uses for the chosen option, at the hovered entry's stored position.
    */
   public static void drawHighlight(int table, int baseRow, int labelRow, int frame, boolean scrollable, int offsetX, int offsetY, int color) {
      if(hoveredIndex == -1) {
         if(GameController.pendingAction == 1 && hasKeyHeld) {
            GameController.needsRedraw = true;
         }
      } else if(GameController.pendingAction == 1) {
         short spriteX = GameController.getSpriteX(table, baseRow + hoveredIndex, 2);
         short spriteY = GameController.getSpriteX(table, baseRow + hoveredIndex, 3);
         GameController.spriteSheets[6].draw(GameController.spriteSheet, 56, spriteX, spriteY, 0, 0, 0);
         if(labelRow != -1) {
            GameController.drawCellSprite(GameController.cellIds[GameController.scrollIndex + hoveredIndex] & 268435455, table, labelRow + hoveredIndex, 0, 0, 0);
         }
      }

   }

   /**
    * Draws the given sheet-6 frame at the position stored for row baseRow + index, without
    * checking the hover.
    */
   static void drawMarker(int index, int table, int baseRow, int frame) {
      short spriteX = GameController.getSpriteX(table, baseRow + index, 2);
      short spriteY = GameController.getSpriteX(table, baseRow + index, 3);
      GameController.spriteSheets[6].draw(GameController.spriteSheet, frame, spriteX, spriteY, 0, 0, 0);
   }

   /**
    * Draws a two-option panel centred in an 800 by 480 layout: a title frame with titleId's icon,
    * then two option boxes labelled by icons 2162 and 2163. The option whose offset from
    * flagBytes[2] equals flagBytes[1] gets frame 56 and the other gets 55. When flagBytes[1]
    * matches neither, both get 55.
    */
   public static void drawPanel(Graphics graphics, int titleId, int x, int y) {
      new Animation();
      Animation titleSheet = GameController.spriteSheets[7];
      int headerHeight = titleSheet.getHeight(129);
      int headerWidth = titleSheet.getWidth(129);
      int optionHeight = GameController.spriteSheets[6].getHeight(55);
      int optionWidth = GameController.spriteSheets[6].getWidth(55);
      // top centres the block vertically: with header height 40 and option height 30, (480 - 60 -
      // 60) >> 1 = 180, which puts the first option at 260 and the second at 180 + 40 + 30 + 60 =
      // 310.
      int top = 480 - (optionHeight << 1) - (headerHeight * 3 >> 1) >> 1;
      titleSheet.draw(graphics, 129, 400, top, 0, 0, 0);
      GameController.drawSpriteRect(GameController.getSpriteRect(GameController.getIconIndex(titleId)), 800 - headerWidth >> 1, top - (headerHeight >> 1), headerWidth, headerHeight, 1, 1, 0, 0, false);
      if(GameController.flagBytes[1] == GameController.flagBytes[2]) {
         GameController.spriteSheets[6].draw(graphics, 56, 400, top + headerHeight + headerHeight, 0, 0, 0);
         GameController.spriteSheets[6].draw(graphics, 55, 400, top + headerHeight + optionHeight + headerHeight * 3 / 2, 0, 0, 0);
      } else if(GameController.flagBytes[1] == GameController.flagBytes[2] + 1) {
         GameController.spriteSheets[6].draw(graphics, 55, 400, top + headerHeight + headerHeight, 0, 0, 0);
         GameController.spriteSheets[6].draw(graphics, 56, 400, top + headerHeight + optionHeight + headerHeight * 3 / 2, 0, 0, 0);
      } else {
         GameController.spriteSheets[6].draw(graphics, 55, 400, top + headerHeight + headerHeight, 0, 0, 0);
         GameController.spriteSheets[6].draw(graphics, 55, 400, top + headerHeight + optionHeight + headerHeight * 3 / 2, 0, 0, 0);
      }

      // Each label starts at (800 - headerWidth) >> 1, the header's left edge, and is raised by
      // half an option height so it is centred on its box.
      GameController.drawSpriteRect(GameController.getSpriteRect(GameController.getIconIndex(2162)), 800 - headerWidth >> 1, top + headerHeight + headerHeight - (optionHeight >> 1), optionWidth, optionHeight, 1, 1, 0, 1, false);
      GameController.drawSpriteRect(GameController.getSpriteRect(GameController.getIconIndex(2163)), 800 - headerWidth >> 1, top + headerHeight + optionHeight + headerHeight * 3 / 2 - (optionHeight >> 1), optionWidth, optionHeight, 1, 1, 0, 1, false);
      // redraw the selected option's label on top
      if(GameController.flagBytes[1] == GameController.flagBytes[2]) {
         GameController.drawSpriteRect(GameController.getSpriteRect(GameController.getIconIndex(2162)), 800 - headerWidth >> 1, top + headerHeight + headerHeight - (optionHeight >> 1), optionWidth, optionHeight, 1, 1, 0, 0, false);
         return;
      }

      if(GameController.flagBytes[1] == GameController.flagBytes[2] + 1) {
         GameController.drawSpriteRect(GameController.getSpriteRect(GameController.getIconIndex(2163)), 800 - headerWidth >> 1, top + headerHeight + optionHeight + headerHeight * 3 / 2 - (optionHeight >> 1), optionWidth, optionHeight, 1, 1, 0, 0, false);
      }
   }
}
